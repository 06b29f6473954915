/*
 * Drives drag and drop on the CAR_DOCK home with real touch events sent to the root view, then
 * checks the views in their new cells and the rows the content provider stores. setUp starts the
 * docked activity; each test finds cells by screen and position, long-presses one to pick it up,
 * moves it and releases it. Idling the main looper runs delayed work such as the long-press
 * callback and edge scrolling. restart tears the activity down and starts a new one, so the later
 * checks read what was stored rather than what was in memory. touch records the gesture's down
 * time, so every gesture must begin with ACTION_DOWN.
 */
package com.android.carhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * Items are moved and deleted by dragging them with real touch events through
 * DragLayout, DragController, Workspace and DeleteZone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class DragTest {
    /**
     * Kept so restart can take this same activity through pause, stop and destroy before starting
     * a new one.
     */
    private ActivityController<com.google.android.carhome.CarHome> mController;
    private CarHome mCarHome;
    private View mRoot;
    /**
     * Down time of the current gesture: touch sets it on ACTION_DOWN, and the later MOVE and UP
     * events reuse it so they form one gesture.
     */
    private long mDownTime;

    @Before
    public void setUp() throws Exception {
        start();
    }

    /** Starts the CAR_DOCK home and accepts the disclaimer when it shows. */
    private void start() throws Exception {
        mController = CarHomeTestUtil.startDocked(com.google.android.carhome.CarHome.class);
        mCarHome = mController.get();
        // The root view: every touch is dispatched to it, and centre measures against it.
        mRoot = mCarHome.findViewById(R.id.car_home);
    }

    private void restart() throws Exception {
        mController.pause().stop().destroy();
        // Runs whatever the old activity left queued on the main looper before the new one starts.
        shadowOf(Looper.getMainLooper()).idle();
        start();
    }

    private View at(int screen, int position) {
        // Screens are the workspace's children, each a CellLayout.
        return ((CellLayout) mCarHome.getWorkspace().getChildAt(screen))
                .getChildAtPosition(position);
    }

    private View deleteZone() {
        return mCarHome.findViewById(R.id.delete_zone);
    }

    /** @return The centre of a view in the coordinates of the DragLayout. */
    private int[] centre(View view) {
        final int[] v = new int[2];
        final int[] r = new int[2];
        view.getLocationInWindow(v);
        mRoot.getLocationInWindow(r);
        // Both window positions are subtracted, so the point is relative to the root; e.g. a view
        // 100 px wide at window x 300, with the root at x 0, gives x 350.
        return new int[] {v[0] - r[0] + view.getWidth() / 2, v[1] - r[1] + view.getHeight() / 2};
    }

    private void touch(int action, int[] point) {
        final long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            mDownTime = now;
        }
        // The down time stays fixed for the whole gesture while the event time moves forward.
        final MotionEvent event = MotionEvent.obtain(mDownTime, now, action, point[0], point[1], 0);
        mRoot.dispatchTouchEvent(event);
        event.recycle();
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Touches the view and holds until the long press fires. */
    private void longPress(View view) {
        touch(MotionEvent.ACTION_DOWN, centre(view));
        // Moving the looper 100 ms past the system long-press timeout runs the posted long-press
        // callback, which picks the item up.
        idle(ViewConfiguration.getLongPressTimeout() + 100);
    }

    private void dropAt(int[] point) {
        // The MOVE to the drop point comes before the UP, so the drag is over that point when it
        // is released.
        touch(MotionEvent.ACTION_MOVE, point);
        touch(MotionEvent.ACTION_UP, point);
        // Work posted by the drop runs before the test checks the views and the rows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** @return "screen/position" of the stored row, or null when there is none. */
    private String stored(long id) {
        // Selects the row by _id; an empty cursor gives null, which is how a deleted item shows.
        // The try block closes the cursor.
        try (Cursor c = mCarHome.getContentResolver().query(CarHomeProvider.CONTENT_URI, null,
                "_id=" + id, null, null)) {
            return c.moveToFirst() ? c.getInt(c.getColumnIndexOrThrow("screen")) + "/"
                    + c.getInt(c.getColumnIndexOrThrow("position")) : null;
        }
    }

    private static String target(View view) {
        final ItemInfo item = (ItemInfo) view.getTag();
        // Action items compare by action name and shortcuts by their intent URI. Checks made after
        // restart, when every view is new, can therefore still identify the items.
        return item instanceof ActionInfo ? ((ActionInfo) item).action
                : ((ShortcutInfo) item).intent.toUri(0);
    }

    @Test
    public void moveSwapsCellsAndIsStored() throws Exception {
        // On the default screen 0, position 3 holds contacts and position 1 freedrive, as the
        // checks after restart confirm.
        final View contacts = at(0, 3);
        final View freedrive = at(0, 1);
        final long contactsId = ((ItemInfo) contacts.getTag()).id;
        final long freedriveId = ((ItemInfo) freedrive.getTag()).id;
        // The delete zone stays hidden until a drag starts.
        assertEquals(View.GONE, deleteZone().getVisibility());

        longPress(contacts);
        assertEquals(View.VISIBLE, deleteZone().getVisibility());
        dropAt(centre(freedrive));

        // Dropping on an occupied cell swaps the two items: the dragged view takes the target
        // cell, and the target's view moves to the source cell.
        assertSame(contacts, at(0, 1));
        assertSame(freedrive, at(0, 3));
        assertEquals(View.VISIBLE, contacts.getVisibility());
        assertEquals(View.GONE, deleteZone().getVisibility());
        assertEquals("0/1", stored(contactsId));
        assertEquals("0/3", stored(freedriveId));

        restart();
        // Contacts is matched by substring; the message shows the actual target when the check
        // fails.
        assertTrue(target(at(0, 1)), target(at(0, 1)).contains("contacts"));
        assertEquals("freedrive", target(at(0, 3)));
    }

    @Test
    public void dragToRightEdgeMovesToNextScreen() throws Exception {
        final View phone = at(0, 4);
        final long id = ((ItemInfo) phone.getTag()).id;
        final int[] start = centre(phone);

        longPress(phone);
        // Holding 5 px from the root's right edge scrolls the workspace; after 500 ms screen 1 is
        // current.
        touch(MotionEvent.ACTION_MOVE, new int[] {mRoot.getWidth() - 5, start[1]});
        idle(500);
        assertEquals(1, mCarHome.getWorkspace().getCurrentScreen());
        // Another 500 ms passes before centre measures the drop target on screen 1.
        idle(500);
        // Position 4 of screen 1 holds an add_shortcut placeholder, as the check after restart
        // confirms.
        final View placeholder = at(1, 4);
        dropAt(centre(placeholder));

        assertSame(phone, at(1, 4));
        assertSame(placeholder, at(0, 4));
        assertEquals("1/4", stored(id));

        restart();
        // The phone shortcut's intent URI begins with the tel: scheme.
        assertEquals("tel:", target(at(1, 4)).substring(0, 4));
        assertEquals("add_shortcut", target(at(0, 4)));
    }

    @Test
    public void dropOnDeleteZoneDeletesItem() throws Exception {
        final View music = at(0, 5);
        final long id = ((ItemInfo) music.getTag()).id;

        longPress(music);
        final View zone = deleteZone();
        // The zone has only just become visible; idling first lets queued work run, so centre
        // measures it where it is shown.
        shadowOf(Looper.getMainLooper()).idle();
        final int[] point = centre(zone);
        touch(MotionEvent.ACTION_MOVE, point);
        // Hovering over the zone selects it, checked here before the release.
        assertTrue(zone.isSelected());
        touch(MotionEvent.ACTION_UP, point);
        shadowOf(Looper.getMainLooper()).idle();

        // The dragged view leaves its parent, an add_shortcut placeholder takes position 5, and
        // the provider no longer has the row.
        assertNull(music.getParent());
        assertEquals("add_shortcut", target(at(0, 5)));
        assertEquals(View.GONE, zone.getVisibility());
        assertFalse(zone.isSelected());
        assertNull(stored(id));

        restart();
        assertEquals("add_shortcut", target(at(0, 5)));
    }

    @Test
    public void dropOnFixedItemIsRefused() throws Exception {
        final View music = at(0, 5);
        final int[] start = centre(music);
        longPress(music);
        // Music is held at the right edge for 1000 ms, long enough to scroll to screen 1 and let
        // it settle.
        touch(MotionEvent.ACTION_MOVE, new int[] {mRoot.getWidth() - 5, start[1]});
        idle(1000);
        final View settings = at(1, 1);
        // Settings at position 1 of screen 1 is fixed, so the drop is refused: both items stay put
        // and the stored row keeps 0/5.
        dropAt(centre(settings));
        assertSame(music, at(0, 5));
        assertSame(settings, at(1, 1));
        assertEquals("0/5", stored(((ItemInfo) music.getTag()).id));
    }

    @Test
    public void fixedItemDoesNotDragAndDropOutsidePutsBack() throws Exception {
        // Exit sits on screen 1 at position 2 and is marked fixed.
        mCarHome.getWorkspace().setCurrentScreen(1);
        shadowOf(Looper.getMainLooper()).idle();
        final View exit = at(1, 2);
        assertTrue(((ItemInfo) exit.getTag()).fixed);

        longPress(exit);
        // A long press on a fixed item starts no drag, so the delete zone stays hidden and
        // releasing leaves the item in its cell.
        assertEquals(View.GONE, deleteZone().getVisibility());
        touch(MotionEvent.ACTION_UP, centre(exit));
        assertSame(exit, at(1, 2));

        // the left edge scrolls one screen back; released there, off the workspace, it goes home
        final View night = at(1, 0);
        // 5 px from the left edge, at the height of the night item.
        final int[] edge = {5, centre(night)[1]};
        longPress(night);
        touch(MotionEvent.ACTION_MOVE, edge);
        idle(500);
        assertEquals(0, mCarHome.getWorkspace().getCurrentScreen());
        touch(MotionEvent.ACTION_UP, edge);
        // Although screen 0 is now current, the item is back in its own cell on screen 1 and shown
        // again.
        assertSame(night, at(1, 0));
        assertEquals(View.VISIBLE, night.getVisibility());
    }
}
