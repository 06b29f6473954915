/*
 * Checks how CarHome reacts to package broadcasts for one fake radio app whose icon is a single
 * colour, so the centre pixel of a cell's icon shows which install it was drawn from. setUp
 * registers the app and stores a shortcut to it on screen 2 before CarHome starts. Each test then
 * starts CarHome, changes the package manager, sends a broadcast and idles the main looper, so
 * receivers and reloads run before views and rows are checked. EXTRA_REPLACING separates a removal
 * that is part of an update from a real removal.
 */
package com.android.carhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Package broadcasts reach the running CarHome; removed apps leave the workspace and the
 * database, updated apps show their current icon and label.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppChangesTest {
    private static final String PKG = "org.example.radio";
    private static final ComponentName RADIO = new ComponentName(PKG, PKG + ".Radio");

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager mPm = shadowOf(mApp.getPackageManager());
    private CarHome mCarHome;

    @Before
    public void setUp() {
        ((UiModeManager) mApp.getSystemService(Context.UI_MODE_SERVICE)).enableCarMode(0);
        installRadio("Radio", Color.RED);
        final IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        mPm.addIntentFilterForActivity(RADIO, filter);
        // stored as the all-apps pick stores it, on screen 2
        final ShortcutInfo shortcut = new ShortcutInfo();
        shortcut.setActivity(RADIO, Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcut.title = "Radio";
        // Screen 2, cell 0, which both tests read through cell(0).
        CarHomeModel.addOrMoveItemInDatabase(mApp, shortcut, 2, 0);
    }

    private void installRadio(String label, int color) {
        // When called again, this returns the existing info, and the update replaces it, so the
        // same component appears with a new label and icon.
        final ActivityInfo info = mPm.addActivityIfNotPresent(RADIO);
        info.nonLocalizedLabel = label;
        info.icon = 0x7f010001;
        mPm.addOrUpdateActivity(info);
        // The icon id resolves to a single-colour drawable, which iconColor reads back.
        mPm.addDrawableResolution(PKG, info.icon, new ColorDrawable(color));
    }

    private void startCarHome() throws Exception {
        mCarHome = CarHomeTestUtil.startDocked(com.google.android.carhome.CarHome.class).get();
    }

    private void send(String action, boolean replacing) {
        // The package: URI names the changed package, as the system's package broadcasts do.
        mApp.sendBroadcast(new Intent(action, Uri.parse("package:" + PKG))
                .putExtra(Intent.EXTRA_REPLACING, replacing));
        ShadowLooper.idleMainLooper();
    }

    private TextView cell(int position) {
        final CellLayout screen = (CellLayout) mCarHome.getWorkspace().getChildAt(2);
        for (int i = 0; i < screen.getChildCount(); i++) {
            // Looks a view up by its stored cell position; if no view has that position, the test
            // fails.
            if (((ItemInfo) screen.getChildAt(i).getTag()).cellPosition == position) {
                return (TextView) screen.getChildAt(i);
            }
        }
        throw new AssertionError("no view at " + position);
    }

    private static int iconColor(TextView view) {
        // Index 1 is the top drawable, and because its source is a single colour, the centre pixel
        // is that colour.
        final Bitmap icon = ((FastBitmapDrawable) view.getCompoundDrawables()[1]).getBitmap();
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }

    private int storedRows() {
        try (Cursor c = mApp.getContentResolver().query(CarHomeProvider.CONTENT_URI, null,
                CarHomeProvider.COLUMN_INTENT + " LIKE ?", new String[] {"%" + PKG + "%"}, null)) {
            return c.getCount();
        }
    }

    @Test
    public void removedAppLeavesWorkspaceAndDatabase() throws Exception {
        startCarHome();
        assertEquals("Radio", cell(0).getText().toString());

        // With EXTRA_REPLACING true, the removal belongs to an update, so the shortcut must stay.
        send(Intent.ACTION_PACKAGE_REMOVED, true); // an update: the shortcut stays
        assertTrue(cell(0).getTag() instanceof ShortcutInfo);

        mPm.removePackage(PKG);
        send(Intent.ACTION_PACKAGE_REMOVED, false);
        // After a real removal, the cell turns back into a placeholder, the screen keeps all six
        // cells, and no row for the package remains.
        assertEquals("add_shortcut", ((ActionInfo) cell(0).getTag()).action);
        assertEquals(6, ((CellLayout) mCarHome.getWorkspace().getChildAt(2)).getChildCount());
        assertEquals(0, storedRows());
    }

    @Test
    public void updatedAppShowsItsIconAndLabel() throws Exception {
        // a favorite into the same app with its own title and icon keeps them
        final ContentValues own = new ContentValues();
        own.put(CarHomeProvider.COLUMN_ITEM_TYPE, 1);
        own.put(CarHomeProvider.COLUMN_TITLE, "Traffic");
        own.put(CarHomeProvider.COLUMN_INTENT, new Intent(Intent.ACTION_MAIN)
                .setComponent(RADIO).toUri(0));
        own.put(CarHomeProvider.COLUMN_ICON_RESOURCE, "com.android.carhome:drawable/ic_phone");
        final CellLayout.CellInfo cell = new CellLayout.CellInfo();
        cell.screen = 2;
        cell.position = 1;
        ((CarHomeApplication) mApp).setLauncher(null).addShortcut(mApp, own, cell, false);
        startCarHome();
        assertEquals(Color.RED, iconColor(cell(0)));
        // The favorite's own icon colour is only recorded; the test needs it to stay the same
        // after the updates.
        final int ownColor = iconColor(cell(1));

        installRadio("FM Radio", Color.BLUE);
        // A change refreshes the label and icon of the plain app shortcut but leaves the
        // favorite's own title and icon alone.
        send(Intent.ACTION_PACKAGE_CHANGED, false);
        assertEquals("FM Radio", cell(0).getText().toString());
        assertEquals(Color.BLUE, iconColor(cell(0)));
        assertEquals("Traffic", cell(1).getText().toString());
        assertEquals(ownColor, iconColor(cell(1)));

        installRadio("Radio 3", Color.GREEN);
        // An add that replaces, as an update sends it, refreshes the shortcut as well.
        send(Intent.ACTION_PACKAGE_ADDED, true);
        assertEquals("Radio 3", cell(0).getText().toString());
        assertEquals(Color.GREEN, iconColor(cell(0)));
    }
}
