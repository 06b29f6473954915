/*
 * Drives the add-item flow of CarHome under Robolectric, from a real tap or long press on a
 * placeholder of screen 1 through to the stored result. Each helper returns what CarHome started,
 * and the next one consumes it: start or press returns the first start, answer sends a result for
 * a start and returns the next one, open builds the CarAppPicker from that start, and choose
 * clicks inside that same picker. The fields carry this state between helper calls, so open must
 * run before choose. Outcomes are checked in the views, in the workspace lock and in the
 * provider's rows, and restart shows they survive a new activity.
 */
package com.android.carhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** A placeholder of screen 1 filled through the shortcut picker and CarAppPicker. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AddItemTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Replaced by start, restart and the recreation test, so every helper acts on the current
     * activity.
     */
    private ActivityController<? extends CarHome> controller;
    private CarHome carHome;
    /**
     * Set by open and read by choose. labels keeps the entries in grid order, so an index into
     * labels is the grid position that choose clicks.
     */
    private Activity picker;
    private final List<String> labels = new ArrayList<>();

    @Test
    public void carAppChosenForPlaceholderLandsAndStays() throws Exception {
        final ComponentName radio = app("org.radio/.Main", "Radio", Intent.CATEGORY_CAR_MODE);
        app("org.audio/.Main", "Audio", Intent.CATEGORY_CAR_MODE);
        app("com.android.cardock/.CarDockActivity", "Dock", Intent.CATEGORY_CAR_MODE);
        // A short tap on placeholder 3 first offers a choice between the two lists named in
        // EXTRA_SHORTCUT_NAME, and the workspace stays locked until the pick ends.
        final IntentForResult pick = start(3, false);
        assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.intent.getAction());
        assertEquals(Arrays.asList("Car apps", "All apps"),
                pick.intent.getStringArrayListExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertTrue(carHome.isWorkspaceLocked());
        final IntentForResult car = open(answer(pick, name("Car apps")));
        assertEquals(ctx.getString(R.string.navigate), labels.get(0));
        // Nine entries come ahead of the installed car apps, which follow sorted by label; the
        // dock app registered above is not among them.
        assertEquals(Arrays.asList("Audio", "Radio"), labels.subList(9, labels.size()));
        answer(car, choose("Radio"));
        assertFalse(carHome.isWorkspaceLocked());
        // A new activity reads cell 3 back from the database, so the pick was stored and not only
        // shown.
        restart();
        assertEquals(radio, ((ShortcutInfo) item(3)).intent.getComponent());
    }

    @Test
    public void allAppsListsLauncherAndHomeAppsSortedAndCancelKeepsCell() throws Exception {
        app("org.zebra/.Main", "Zebra", Intent.CATEGORY_LAUNCHER);
        final ComponentName atlas = app("org.atlas/.Main", "Atlas", Intent.CATEGORY_HOME);
        // A long press also starts something. Cancelling it must leave the cell free for the short
        // tap that follows.
        answer(start(5, true), null);
        final IntentForResult all = open(answer(press(5, false), name("All apps")));
        // Apps with a LAUNCHER or a HOME category are both listed, sorted by label, and CarHome's
        // own entry is among them.
        assertEquals(Arrays.asList("Atlas", ctx.getString(R.string.app_name), "Zebra"), labels);
        // Whatever result the picker holds after back is sent as is; the cell must keep its
        // placeholder and the workspace must unlock.
        picker.onBackPressed();
        answer(all, shadowOf(picker).getResultIntent());
        assertUntouched(5);
        answer(open(answer(press(5, false), name("All apps"))), choose("Atlas"));
        assertEquals(atlas, ((ShortcutInfo) item(5)).intent.getComponent());
    }

    @Test
    public void createdShortcutLandsWithItsIconOrCancelKeepsCell() throws Exception {
        final Intent maker = new Intent(Intent.ACTION_CREATE_SHORTCUT).setPackage("org.maker");
        // The long press picks the maker, and the maker is then cancelled. Neither step may change
        // cell 4.
        answer(answer(start(4, true), maker), null);
        assertUntouched(4);
        final IntentForResult create = answer(press(4, false), maker);
        // A short tap followed by picking the maker starts it unchanged, with request code 2, the
        // code whose result carries the new shortcut.
        assertTrue(maker.filterEquals(create.intent) && create.requestCode == 2);
        final Intent target = new Intent(Intent.ACTION_VIEW).setPackage("org.maker");
        // A created shortcut can bring its icon as a bitmap, or, for cell 5 below, as a resource
        // reference. The row checks expect the first in the icon column and the second by name in
        // iconResource.
        answer(create, name("Home").putExtra(Intent.EXTRA_SHORTCUT_INTENT, target).putExtra(
                Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        answer(answer(press(5, false), maker), name("Work")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, target).putExtra(
                Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(ctx, R.drawable.ic_phone)));
        assertEquals(1, rows("title='Home' AND position=4 AND icon IS NOT NULL"));
        assertEquals(1, rows("title='Work' AND position=5 AND iconResource LIKE '%ic_phone'"));
        restart();
        assertEquals(target.toUri(0), ((ShortcutInfo) item(4)).intent.toUri(0));
        assertEquals("Work", ((ShortcutInfo) item(5)).title);
    }

    @Test
    public void recreatedWhilePickerOpenResultLandsInPendingCell() throws Exception {
        // Leaves CarHome waiting on the pick for cell 4, then destroys it with saved state, so
        // only the bundle records the pending cell.
        start(4, false);
        final Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        // As on a device, the result comes before the new activity resumes, and the car app
        // picker that it opens stops the activity before its load is bound.
        controller = CarHomeTestUtil.create(carHome.getClass(), controller.getIntent(), state);
        carHome = controller.get();
        // Request code 1 answers the first pick. The new activity must still tie it to cell 4, and
        // it starts the car app picker.
        carHome.onActivityResult(1, Activity.RESULT_OK, name("Car apps"));
        open(shadowOf(carHome).getNextStartedActivityForResult());
        // Stopping and restarting before the second result mirrors the picker covering CarHome
        // while its load runs.
        controller.resume().pause().stop();
        ShadowLooper.idleMainLooper();
        controller.restart();
        // Request code 4 carries the car app picker's choice; night mode is one of the picker's
        // own entries.
        carHome.onActivityResult(4, Activity.RESULT_OK,
                choose(ctx.getString(R.string.ui_mode_night_label)));
        controller.resume();
        CarHomeTestUtil.waitForWorkspace(carHome);
        assertEquals("nightmode", ((ActionInfo) item(4)).action);
        // Cell 1 still holds its fixed shortcut, so the load bound the rest of the screen around
        // the pending result.
        assertTrue(((ShortcutInfo) item(1)).fixed);
        assertEquals(1, rows("action='nightmode' AND screen=1 AND position=4"));
    }

    /** Starts CarHome in car mode, goes to screen 1 and presses the cell (none for -1). */
    private IntentForResult start(int position, boolean longPress) throws Exception {
        // The Google subclass is the CAR_DOCK home. The click moves to screen 1, and the
        // one-second idle lets the main looper run what that move posts before any cell is
        // pressed.
        controller = CarHomeTestUtil.startDocked(com.google.android.carhome.CarHome.class);
        carHome = controller.get();
        carHome.findViewById(R.id.next_screen).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return position < 0 ? null : press(position, longPress);
    }

    private void restart() throws Exception {
        controller.pause().stop().destroy();
        // Position -1 makes start press nothing, so the new activity only loads its cells from the
        // database.
        start(-1, false);
    }

    private ComponentName app(String name, String label, String category) throws Exception {
        final ComponentName component = ComponentName.unflattenFromString(name);
        final IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        final ShadowPackageManager pm = shadowOf(ctx.getPackageManager());
        // The label and the MAIN-plus-category filter make the activity visible to intent queries,
        // which is what the picker lists are built from.
        pm.addActivityIfNotPresent(component).nonLocalizedLabel = label;
        pm.addIntentFilterForActivity(component, filter);
        return component;
    }

    private View cell(int position) {
        // Workspace child 1 is screen 1, counting screens from 0.
        return ((CellLayout) carHome.getWorkspace().getChildAt(1)).getChildAtPosition(position);
    }

    private ItemInfo item(int position) {
        return (ItemInfo) cell(position).getTag();
    }

    private void assertUntouched(int position) {
        assertEquals("add_shortcut", ((ActionInfo) item(position)).action);
        assertFalse(carHome.isWorkspaceLocked());
    }

    /** Presses a cell of screen 1 with real touch events; returns what it started. */
    private IntentForResult press(int position, boolean longPress) {
        final View view = cell(position);
        final int[] xy = new int[2];
        view.getLocationInWindow(xy);
        final long t = SystemClock.uptimeMillis();
        // ACTION_DOWN and ACTION_UP are 0 and 1, so the loop sends exactly a down and then an up
        // at the cell's centre, both with the same down time.
        for (int action = MotionEvent.ACTION_DOWN; action <= MotionEvent.ACTION_UP; action++) {
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(),
                    action, xy[0] + view.getWidth() / 2f, xy[1] + view.getHeight() / 2f, 0));
            // For a long press, waiting the tap timeout plus the long-press timeout after the down
            // lets the long-press callback fire. 50 ms is well below that, so a tap stays a tap.
            ShadowLooper.idleMainLooper(longPress ? ViewConfiguration.getTapTimeout()
                    + ViewConfiguration.getLongPressTimeout() : 50, TimeUnit.MILLISECONDS);
            if (action == MotionEvent.ACTION_DOWN) { // a long press starts before the lift
                // A long press must already have started its activity while the finger is down; a
                // tap must not have.
                assertEquals(longPress, shadowOf(carHome).peekNextStartedActivityForResult() != null);
            }
        }
        // getNext takes the start off the shadow's queue, so later calls see only newer starts.
        return shadowOf(carHome).getNextStartedActivityForResult();
    }

    /** Sends the result (null: cancelled); returns what CarHome started next. */
    private IntentForResult answer(IntentForResult started, Intent data) {
        // The shadow matches the result to the earlier start by its intent. Idling runs what
        // CarHome does in reply, and the returned start is null when nothing new began.
        shadowOf(carHome).receiveResult(started.intent,
                data != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        ShadowLooper.idleMainLooper();
        return shadowOf(carHome).getNextStartedActivityForResult();
    }

    /**
     * The result a pick returns here carries only the chosen entry's label.
     */
    private static Intent name(String label) {
        return new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
    }

    /** Starts CarAppPicker as CarHome did and reads the labels of its entries. */
    private IntentForResult open(IntentForResult started) {
        // The picker is built from the exact intent CarHome used, so that intent's extras decide
        // what it lists.
        assertEquals(CarAppPicker.class.getName(), started.intent.getComponent().getClassName());
        picker = Robolectric.buildActivity(CarAppPicker.class, started.intent).setup().get();
        final GridView grid = (GridView) picker.findViewById(android.R.id.list);
        labels.clear();
        for (int i = 0; i < grid.getCount(); i++) {
            final TextView entry = (TextView) grid.getAdapter().getView(i, null, grid);
            // Index 1 of the compound drawables is the top one, so each entry must show an icon
            // above its label.
            assertNotNull(entry.getCompoundDrawables()[1]);
            labels.add(entry.getText().toString());
        }
        // Returning the same start lets open be chained straight into answer.
        return started;
    }

    /** Clicks the picker's entry with the label; returns the picker's result. */
    private Intent choose(String label) {
        ((GridView) picker.findViewById(android.R.id.list))
                .performItemClick(null, labels.indexOf(label), 0);
        // The result the picker set on the click becomes the data sent back to CarHome.
        return shadowOf(picker).getResultIntent();
    }

    /**
     * Counts the provider's rows that match a raw SQL where clause.
     */
    private int rows(String where) {
        try (Cursor c = ctx.getContentResolver().query(CarHomeProvider.CONTENT_URI, null, where,
                null, null)) {
            return c.getCount();
        }
    }
}
