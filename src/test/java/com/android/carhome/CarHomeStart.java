/*
 * Manual run that starts whatever activity the package manager resolves as the CAR_DOCK home,
 * prints the disclaimer texts and every cell of every screen, then draws the window into a PNG.
 * Starting the resolved class by name, rather than a fixed one, shows what a dock would actually
 * launch. Cells are printed by position, so empty ones appear as well.
 */
package com.android.carhome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts CarHome as a car dock does, under Robolectric as the Android host: car mode on, the
 * manifest's CAR_DOCK home launched. Prints what the screen shows and saves a screenshot to
 * target/carhome.png. Not part of the default test run; start it with
 * mvn -q test -Dtest=CarHomeStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CarHomeStart {

    @Test
    public void start() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        ((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE)).enableCarMode(0);

        final Intent dock = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_CAR_DOCK);
        final ResolveInfo home = context.getPackageManager().resolveActivity(dock, 0);
        System.out.println("CAR_DOCK home: " + home.activityInfo.name);
        // Making the intent explicit starts exactly the resolved class.
        dock.setClassName(home.activityInfo.packageName, home.activityInfo.name);
        final CarHome carHome = (CarHome) CarHomeTestUtil.start(
                Class.forName(home.activityInfo.name).asSubclass(Activity.class), dock, null)
                .get();

        final AlertDialog disclaimer = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("== Disclaimer ==");
        for (int id : new int[] {R.id.disclaimer_agreement, R.id.disclaimer_tos,
                R.id.disclaimer_checkbox}) {
            System.out.println(((TextView) disclaimer.findViewById(id)).getText());
        }
        // The disclaimer is accepted before waiting, as a user would accept it.
        disclaimer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CarHomeTestUtil.waitForWorkspace(carHome);

        final Workspace workspace = carHome.getWorkspace();
        for (int screen = 0; screen < workspace.getChildCount(); screen++) {
            System.out.println("== Screen " + (screen + 1) + " ==");
            final CellLayout cells = (CellLayout) workspace.getChildAt(screen);
            // One slot per grid cell, indexed by each view's stored position. Cells without a view
            // stay null and print with an empty label and target.
            final View[] byPosition = new View[cells.getCountX() * cells.getCountY()];
            for (int i = 0; i < cells.getChildCount(); i++) {
                final View view = cells.getChildAt(i);
                byPosition[((ItemInfo) view.getTag()).cellPosition] = view;
            }
            for (int position = 0; position < byPosition.length; position++) {
                final View view = byPosition[position];
                final Object tag = view == null ? null : view.getTag();
                final String label = view instanceof TextView
                        ? ((TextView) view).getText().toString() : "";
                String starts = "";
                if (tag instanceof ShortcutInfo) {
                    // Shortcuts print their intent URI, and actions print their action name.
                    starts = ((ShortcutInfo) tag).intent.toUri(0);
                } else if (tag instanceof ActionInfo) {
                    starts = "action " + ((ActionInfo) tag).action;
                }
                System.out.println("cell " + position + ": " + label + " -> " + starts);
            }
        }

        // The decor view covers the whole window, so the screenshot has the window's laid-out
        // size.
        final View root = carHome.getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory of the test run.
        final File file = new File("target/carhome.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
