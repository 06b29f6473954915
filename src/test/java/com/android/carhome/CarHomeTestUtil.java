package com.android.carhome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts CarHome as Android does and waits for its workspace loader, which reads the database
 * off the main thread.
 */
public final class CarHomeTestUtil {
    private CarHomeTestUtil() {
    }

    /**
     * Creates, starts and resumes the activity. The main looper runs between onCreate and
     * onResume, as on a device: VoiceSearchActionGoogle sends the same ordered broadcast from
     * both, and Robolectric fails when one result receiver has two broadcasts pending.
     */
    public static <T extends Activity> ActivityController<T> start(Class<T> activityClass,
            Intent intent, Bundle savedState) {
        return create(activityClass, intent, savedState).resume().visible();
    }

    /** Creates and starts the activity as {@link #start} does, but does not resume it. */
    public static <T extends Activity> ActivityController<T> create(Class<T> activityClass,
            Intent intent, Bundle savedState) {
        final ActivityController<T> controller =
                Robolectric.buildActivity(activityClass, intent).create(savedState);
        ShadowLooper.idleMainLooper();
        controller.start();
        if (savedState != null) {
            controller.restoreInstanceState(savedState);
        }
        return controller.postCreate(savedState);
    }

    /**
     * Turns car mode on, starts the home as the car dock does, accepts the disclaimer when a new
     * one shows and waits for the workspace.
     */
    public static <T extends CarHome> ActivityController<T> startDocked(Class<T> home)
            throws InterruptedException {
        ((UiModeManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.UI_MODE_SERVICE)).enableCarMode(0);
        final Dialog before = ShadowDialog.getLatestDialog();
        final ActivityController<T> controller = start(home,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_CAR_DOCK), null);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != before && dialog.isShowing()) {
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        waitForWorkspace(controller.get());
        return controller;
    }

    /**
     * Destroys the activity with its state saved and starts a new one from that state.
     */
    public static <T extends Activity> ActivityController<T> recreate(
            ActivityController<T> controller) {
        final Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        return start((Class<T>) controller.get().getClass(), controller.getIntent(), state);
    }

    public static void waitForWorkspace(CarHome carHome) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (!carHome.isWorkspaceLocked()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the workspace did not load");
    }
}
