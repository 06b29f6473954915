/*
 * Checks the first start of the CAR_DOCK home. The manifest must resolve the dock intent to the
 * Google subclass, the disclaimer must show, and once the load finishes screen 0 must hold the six
 * default favorites while the last screen holds only placeholders. The second test starts without
 * car mode and expects the toast that says so.
 */
package com.android.carhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The CAR_DOCK home starts with the disclaimer, then shows the default favorites and fills
 * every free cell with a placeholder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class CarHomeStartTest {

    @Test
    public void carDockHomeShowsDisclaimerThenFavorites() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        ((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE)).enableCarMode(0);
        final Intent dock = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_CAR_DOCK);
        final String home = context.getPackageManager().resolveActivity(dock, 0).activityInfo.name;
        assertEquals(com.google.android.carhome.CarHome.class.getName(), home);

        final CarHome carHome = CarHomeTestUtil.start(
                com.google.android.carhome.CarHome.class, dock, null).get();
        final AlertDialog disclaimer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(disclaimer.isShowing());
        assertNotNull(disclaimer.findViewById(R.id.disclaimer_tos));
        // The workspace loads while the disclaimer is still open; the disclaimer is never accepted
        // here.
        CarHomeTestUtil.waitForWorkspace(carHome);

        // Indexed by cell position: each cell's action name or intent URI must contain the string
        // at its position.
        final String[] expected = {"navigate", "freedrive", "voicesearch",
                "content://com.android.contacts/contacts", "tel:", "APP_MUSIC"};
        final CellLayout first = (CellLayout) carHome.getWorkspace().getChildAt(0);
        assertEquals(6, first.getChildCount());
        for (int i = 0; i < first.getChildCount(); i++) {
            final ItemInfo item = (ItemInfo) first.getChildAt(i).getTag();
            final String target = item instanceof ActionInfo ? ((ActionInfo) item).action
                    : ((ShortcutInfo) item).intent.toUri(0);
            assertTrue(target, target.contains(expected[item.cellPosition]));
        }
        // Screen 3 is the last one. It has no favorites, so every cell is an add_shortcut
        // placeholder.
        final CellLayout last = (CellLayout) carHome.getWorkspace().getChildAt(3);
        assertEquals(6, last.getChildCount());
        for (int i = 0; i < last.getChildCount(); i++) {
            assertEquals("add_shortcut", ((ActionInfo) last.getChildAt(i).getTag()).action);
        }
        // In car mode, no toast is shown.
        assertEquals(null, ShadowToast.getLatestToast());
    }

    @Test
    public void outsideCarModeSaysSo() throws Exception {
        // There is no CAR_DOCK category, and car mode is never turned on in this test.
        final CarHome carHome = CarHomeTestUtil.start(
                com.google.android.carhome.CarHome.class, new Intent(Intent.ACTION_MAIN), null).get();
        CarHomeTestUtil.waitForWorkspace(carHome);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.carhome_not_in_carmode),
                ShadowToast.getTextOfLatestToast());
    }
}
