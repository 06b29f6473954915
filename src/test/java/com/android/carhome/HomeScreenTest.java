/*
 * Checks the CAR_DOCK home as a user first meets it: the disclaimer and its terms link, switching
 * screens by buttons, swipes, a new intent and recreation, tapping shortcuts, and the back-press
 * hint that focuses the exit item. Car mode is enabled before each test. start launches with a
 * CAR_DOCK MAIN intent and leaves the disclaimer for the test to answer, while startAccepted uses
 * CarHomeTestUtil.startDocked. Timed behaviour is driven by idling the main looper for set
 * durations. Each timing check therefore depends on how far the looper has advanced since the last
 * key press.
 */
package com.android.carhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Disclaimer, screens, shortcuts and exit hint, from the CAR_DOCK home's start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class HomeScreenTest {
    /**
     * Application context, used for preferences, system services and the started-activity checks.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * UiModeManager's car mode is switched on before each test.
     */
    @Before
    public void carMode() {
        ((UiModeManager) mApp.getSystemService(Context.UI_MODE_SERVICE)).enableCarMode(0);
    }

    private static ActivityController<com.google.android.carhome.CarHome> start() {
        // The intent carries CATEGORY_CAR_DOCK, as a dock launch would.
        return CarHomeTestUtil.start(com.google.android.carhome.CarHome.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_CAR_DOCK), null);
    }

    private static CarHome startAccepted() throws InterruptedException {
        return CarHomeTestUtil.startDocked(com.google.android.carhome.CarHome.class).get();
    }

    private static AlertDialog disclaimer() {
        // The disclaimer is expected to be the most recently shown dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void disclaimerAcceptStoresCheckBoxAndTermsLinkOpens() throws Exception {
        final ActivityController<com.google.android.carhome.CarHome> controller = start();
        final CarHome carHome = controller.get();
        final AlertDialog dialog = disclaimer();
        assertTrue(dialog.isShowing());

        final TextView tos = (TextView) dialog.findViewById(R.id.disclaimer_tos);
        final Spanned text = (Spanned) tos.getText();
        // Clicking the first clickable span in the terms text, as tapping the link would, must
        // start ACTION_VIEW on the string resource's URL.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(tos);
        final Intent link = shadowOf(carHome).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(mApp.getString(R.string.disclaimer_tos_link), link.getDataString());

        final CheckBox always = (CheckBox) dialog.findViewById(R.id.disclaimer_checkbox);
        // The checkbox starts checked; one click unchecks it, so accepting stores false under
        // settings.always_show_disclaimer.
        assertTrue(always.isChecked());
        always.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling for zero time runs only work already due, which lets the dismissal happen.
        idleFor(0);
        assertFalse(dialog.isShowing());
        assertFalse(carHome.isFinishing());
        assertFalse(mApp.getSharedPreferences("CarHome", Context.MODE_PRIVATE)
                .getBoolean("settings.always_show_disclaimer", true));

        CarHomeTestUtil.waitForWorkspace(carHome);
        controller.pause().stop().destroy();
        // Shown dialogs are counted before the second start; an equal count afterwards means no
        // new disclaimer appeared.
        final int shown = ShadowDialog.getShownDialogs().size();
        CarHomeTestUtil.waitForWorkspace(start().get());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void disclaimerBackClosesCarHome() throws Exception {
        final CarHome carHome = start().get();
        CarHomeTestUtil.waitForWorkspace(carHome);
        // Back on the disclaimer closes the dialog and also finishes the activity.
        disclaimer().onBackPressed();
        idleFor(0);
        assertFalse(disclaimer().isShowing());
        assertTrue(carHome.isFinishing());
    }

    @Test
    public void buttonsSwipeHomeAndRecreationChangeTheScreen() throws Exception {
        ActivityController<com.google.android.carhome.CarHome> controller = start();
        disclaimer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CarHome carHome = controller.get();
        CarHomeTestUtil.waitForWorkspace(carHome);
        final View previous = carHome.findViewById(R.id.previous_screen);
        final View next = carHome.findViewById(R.id.next_screen);
        // The first four clicks are on next and go 1, 2, 3 and then stay at 3, the last screen;
        // the four on previous go 2, 1, 0 and then stay at 0.
        final int[] expected = {1, 2, 3, 3, 2, 1, 0, 0};
        for (int i = 0; i < expected.length; i++) {
            (i < 4 ? next : previous).performClick();
            assertScreen(carHome, expected[i]);
        }

        // A swipe from x 600 to 200 moves forward one screen; the reverse moves back; a second
        // reverse on screen 0 changes nothing.
        swipe(carHome, 600, 200);
        assertScreen(carHome, 1);
        swipe(carHome, 200, 600);
        assertScreen(carHome, 0);
        swipe(carHome, 200, 600);
        assertScreen(carHome, 0);

        next.performClick();
        // A new MAIN intent brings the workspace back to screen 0.
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        assertScreen(carHome, 0);

        next.performClick();
        next.performClick();
        // Recreation keeps the current screen, here screen 2.
        controller = CarHomeTestUtil.recreate(controller);
        carHome = controller.get();
        CarHomeTestUtil.waitForWorkspace(carHome);
        assertScreen(carHome, 2);
    }

    /**
     * Also checks the arrow levels. The previous button's left drawable is at level 1 except on
     * screen 0, and the next button's right drawable is at level 1 except on screen 3; e.g. screen
     * 3 gives left 1 and right 0.
     */
    private static void assertScreen(CarHome carHome, int screen) {
        assertEquals(screen, carHome.getWorkspace().getCurrentScreen());
        final int left = ((TextView) carHome.findViewById(R.id.previous_screen))
                .getCompoundDrawables()[0].getLevel();
        final int right = ((TextView) carHome.findViewById(R.id.next_screen))
                .getCompoundDrawables()[2].getLevel();
        assertEquals(screen > 0 ? 1 : 0, left);
        assertEquals(screen < 3 ? 1 : 0, right);
    }

    /** A horizontal swipe across the middle of the root view, from x to toX. */
    private static void swipe(CarHome carHome, float x, float toX) {
        final View root = carHome.findViewById(R.id.car_home);
        // The root must already have a size, or the swipe would have no width to cross.
        assertTrue(root.getWidth() > 0);
        final long down = SystemClock.uptimeMillis();
        final float y = root.getHeight() / 2f;
        final int steps = 4;
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= steps; i++) {
            // Events are 20 ms apart and evenly spaced; from x 600 to 200 the points are 500, 400,
            // 300 and 200, with the last sent as ACTION_UP.
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20,
                    i < steps ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
                    x + (toX - x) * i / steps, y, 0));
        }
        // Runs the work queued by the gesture before the screen is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View cell(CarHome carHome, int screen, int position) {
        return ((CellLayout) carHome.getWorkspace().getChildAt(screen))
                .getChildAtPosition(position);
    }

    @Test
    public void tappingAShortcutStartsItOrSaysItIsGone() throws Exception {
        final CarHome carHome = startAccepted();
        // The music shortcut at screen 0, position 5 starts an APP_MUSIC intent in a new task.
        cell(carHome, 0, 5).performClick();
        final Intent music = shadowOf(mApp).getNextStartedActivity();
        assertTrue(music.hasCategory(Intent.CATEGORY_APP_MUSIC));
        assertTrue((music.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // With activity checking on, starting an intent that nothing resolves fails. The phone
        // shortcut at position 4 then shows the not-found toast, and the home keeps running.
        shadowOf(mApp).checkActivities(true);
        cell(carHome, 0, 4).performClick();
        assertEquals(mApp.getString(R.string.activity_not_found),
                ShadowToast.getTextOfLatestToast());
        assertFalse(carHome.isFinishing());
    }

    private static void back(CarHome carHome) {
        // A down and up pair, as a real back key sends.
        carHome.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        carHome.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Back presses count within a 4 s window. Presses at 0, 5 and 6 s never put three in one
     * window, but a fourth at 6 s does, so the workspace moves to screen 1 and exit takes focus.
     * Focus is still held at 2900 ms and gone by 3000 ms.
     */
    @Test
    public void threeBackPressesWithinFourSecondsFocusTheExitButton() throws Exception {
        final CarHome carHome = startAccepted();
        final View exit = cell(carHome, 1, 2);
        assertEquals("exit", ((ActionInfo) exit.getTag()).action);

        // the first press leaves the 4 s window before the next two come
        back(carHome);
        idleFor(5000);
        back(carHome);
        idleFor(1000);
        back(carHome);
        // Only two presses fall within the window here, so nothing has changed.
        assertEquals(0, carHome.getWorkspace().getCurrentScreen());
        assertFalse(exit.isFocused());

        back(carHome);
        assertEquals(1, carHome.getWorkspace().getCurrentScreen());
        assertTrue(exit.isFocused());
        idleFor(2900);
        assertTrue(exit.isFocused());
        idleFor(100);
        assertFalse(exit.isFocused());
        // The hint only focuses the exit item; it does not close the home.
        assertFalse(carHome.isFinishing());
    }
}
