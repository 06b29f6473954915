/*
 * Drives the Settings preference screen by tapping its list rows and dialog buttons while CarHome
 * runs, then checks both the SharedPreferences file named CarHome and what CarHome shows from it.
 * click finds a preference's row by identity in the list adapter and performs an item click,
 * failing when the key has no row; press clicks a dialog button, and both idle the main looper
 * afterwards. CarHome applies changed values when it resumes, so background pauses and resumes it
 * before reading the window background. Activities that Settings would start are launched by hand
 * from its recorded intents, and receiveResult hands their results back.
 */
package com.android.carhome.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.*;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceActivity;
import android.speech.RecognizerIntent;
import android.view.*;
import android.widget.*;

import com.android.carhome.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.*;
import java.util.ArrayList;
import java.util.List;

/**
 * The settings screen clicked as a user does, with CarHome running.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SettingsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE; this is the same preferences file CarHome reads.
     */
    private final SharedPreferences mPrefs = mContext.getSharedPreferences("CarHome", 0);

    /** Starts the dock's home; accepts the disclaimer if a new one shows. */
    private ActivityController<? extends CarHome> startCarHome() throws Exception {
        return CarHomeTestUtil.startDocked(com.google.android.carhome.CarHome.class);
    }

    private static Settings startSettings() {
        return CarHomeTestUtil.start(Settings.class, null, null).get();
    }

    /** Taps the preference's row. */
    private static void click(PreferenceActivity activity, String key) {
        // Idling first lets pending changes reach the list adapter before rows are searched.
        ShadowLooper.idleMainLooper();
        final ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by identity with the found Preference object, not by key.
            if (list.getAdapter().getItem(i) == activity.findPreference(key)) {
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Fails with the key as the message when no row holds that preference.
        fail(key);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static int multiply(Object filter) {
        // Tinting is checked through the LightingColorFilter's multiply colour, which carries the
        // tint.
        return ((LightingColorFilter) filter).getColorMultiply();
    }

    /** Resumes CarHome again and returns its window background. */
    private static Drawable background(ActivityController<? extends CarHome> home) {
        // Pausing and resuming makes CarHome apply the current preferences again.
        home.pause().resume();
        ShadowLooper.idleMainLooper();
        return home.get().getWindow().getDecorView().getBackground();
    }

    @Test
    public void tintFromPaletteAndPickerRecoloursCarHome() throws Exception {
        final CarHome carHome = startCarHome().get();
        final Settings settings = startSettings();
        click(settings, Settings.KEY_TINT_COLOR);
        final AlertDialog palette = dialog();
        // Choosing colour 03 and pressing OK stores it as the tint colour.
        palette.findViewById(R.id.color_03).performClick();
        press(palette, AlertDialog.BUTTON_POSITIVE);
        final int yellow = 0xFFFFEE33; // Automotive_Color_Palette_03
        assertEquals(yellow, mPrefs.getInt(Settings.KEY_TINT_COLOR, 0));
        CarHomeTestUtil.waitForWorkspace(carHome);
        final TextView next = carHome.findViewById(R.id.next_screen);
        // The first child of screen 0; its top compound drawable, index 1, carries the tint.
        final TextView item = (TextView) ((CellLayout) carHome.getWorkspace().getChildAt(0)).getChildAt(0);
        final ImageView delete = carHome.findViewById(R.id.delete_zone);
        assertEquals(yellow, next.getCurrentTextColor());
        assertEquals(yellow, multiply(item.getCompoundDrawables()[1].getColorFilter()));
        assertEquals(yellow, multiply(delete.getColorFilter()));

        // A long press opens the HSV picker; its OK stores the user colour, back to the palette.
        click(settings, Settings.KEY_TINT_COLOR);
        // A long press on colour 05 opens the HSV picker over the palette; its OK stores the user
        // colour.
        palette.findViewById(R.id.color_05).performLongClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0xFF33CCFF, mPrefs.getInt(Settings.KEY_USER_COLOR, 0));
        // After the picker closes, the palette is again the latest dialog.
        assertSame(palette, dialog());
        palette.findViewById(R.id.color_01).performClick();
        press(palette, AlertDialog.BUTTON_NEGATIVE); // Cancel keeps the old colour
        assertEquals(yellow, mPrefs.getInt(Settings.KEY_TINT_COLOR, 0));
        // Reopening the palette and pressing OK without a new choice keeps yellow.
        click(settings, Settings.KEY_TINT_COLOR);
        press(palette, AlertDialog.BUTTON_POSITIVE); // and so does OK after it
        assertEquals(yellow, mPrefs.getInt(Settings.KEY_TINT_COLOR, 0));
    }

    @Test
    public void wallpaperFromOwnChooserBecomesBackground() throws Exception {
        final var home = startCarHome();
        final Settings settings = startSettings();
        click(settings, Settings.KEY_WALLPAPER);
        // Settings starts a chooser for a result; the chooser's EXTRA_INTENT is the actual pick
        // intent.
        final Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The app's own activity that resolves the pick intent is found by name and started
        // directly, in place of the chooser.
        final String name = mContext.getPackageManager().resolveActivity(pick, 0)
                .activityInfo.name;
        final Activity wallpapers = CarHomeTestUtil.start(Class.forName(name).asSubclass(
                Activity.class), new Intent(pick).setClassName(mContext, name), null).get();
        ((Gallery) wallpapers.findViewById(R.id.gallery)).setSelection(1);
        ShadowLooper.idleMainLooper();
        wallpapers.findViewById(R.id.set).performClick();
        // The wallpaper activity's result code and intent go to Settings as the chooser's result,
        // and Settings stores the wallpaper's resource name.
        shadowOf(settings).receiveResult(chooser, shadowOf(wallpapers).getResultCode(),
                shadowOf(wallpapers).getResultIntent());
        assertEquals("com.android.carhome:drawable/wallpaper_night",
                mPrefs.getString(Settings.KEY_WALLPAPER, null));

        // Before a resume, the window background is still a plain ColorDrawable.
        assertTrue(home.get().getWindow().getDecorView().getBackground()
                instanceof ColorDrawable);
        assertTrue(background(home) instanceof WallpaperBitmapDrawable);
    }

    /** Serves files by path, as a gallery does; only openFile is called. */
    public static class Files extends CarHomeProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(u.getPath()), 0x10000000); // read only
        }
    }

    @Test
    public void wallpaperDecodesUriAndPathElseTransparent() throws Exception {
        // A real PNG from the resources, referred to by absolute path.
        final String file = new File("src/main/res/drawable/wallpaper_dusk.png").getAbsolutePath();
        Robolectric.setupContentProvider(Files.class, "files");
        final var home = startCarHome();
        // The stored value can be a content URI with the path appended or the plain path; both
        // decode to a wallpaper bitmap.
        for (String value : new String[] {"content://files" + file, file}) {
            mPrefs.edit().putString(Settings.KEY_WALLPAPER, value).commit();
            assertTrue(value, background(home) instanceof WallpaperBitmapDrawable);
        }
        // Robolectric decodes any missing file, so a missing content URI stands for a bad value.
        mPrefs.edit().putString(Settings.KEY_WALLPAPER, "content://files/x").commit();
        // A value that fails to load leaves a ColorDrawable with colour 0.
        assertEquals(0, ((ColorDrawable) background(home)).getColor());
    }

    @Test
    public void switchesAreStoredAndReadByCarHome() throws Exception {
        final var home = startCarHome();
        final Settings settings = startSettings();
        // One click on each switch row flips it from the default it starts at.
        click(settings, Settings.KEY_ALWAYS_SHOW_DISCLAIMER);
        click(settings, Settings.KEY_HIDE_STATUSBAR);
        click(settings, Settings.KEY_ENABLE_HINTS);
        assertFalse(mPrefs.getBoolean(Settings.KEY_ALWAYS_SHOW_DISCLAIMER, true));
        assertTrue(mPrefs.getBoolean(Settings.KEY_HIDE_STATUSBAR, false));
        assertFalse(mPrefs.getBoolean(Settings.KEY_ENABLE_HINTS, true));

        final int fullscreen = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        // The fullscreen flag is not set until CarHome resumes and reads the new value.
        assertEquals(0, home.get().getWindow().getAttributes().flags & fullscreen);
        background(home);
        assertEquals(fullscreen, home.get().getWindow().getAttributes().flags & fullscreen);

        home.pause().stop().destroy();
        final Dialog disclaimer = dialog();
        startCarHome();
        // After destroy and a new start, the latest dialog is still the old one, so no new
        // disclaimer was shown.
        assertSame(disclaimer, dialog());
    }

    @Test
    public void resetRebuildsDefaultsAndReloadsCarHome() throws Exception {
        final ShortcutInfo mine = new ShortcutInfo(); // a user's shortcut on screen 4
        mine.itemType = 1;
        mine.intent = new Intent(Intent.ACTION_DIAL);
        // Stored at screen index 3, position 0.
        CarHomeModel.addOrMoveItemInDatabase(mContext, mine, 3, 0);
        mPrefs.edit().putInt(Settings.KEY_TINT_COLOR, 0xff00ff00).commit();
        final ComponentName search = new ComponentName("com.example", "com.example.Search");
        // An activity handling ACTION_WEB_SEARCH is registered before CarHome starts.
        shadowOf(mContext.getPackageManager()).addActivityIfNotPresent(search);
        shadowOf(mContext.getPackageManager()).addIntentFilterForActivity(search,
                new IntentFilter(RecognizerIntent.ACTION_WEB_SEARCH));
        final CarHome carHome = startCarHome().get();
        final ViewGroup last = carHome.getWorkspace().findViewById(R.id.cell4);
        assertTrue(last.getChildAt(0).getTag() instanceof ShortcutInfo);
        mContext.registerReceiver(new BroadcastReceiver() { // the recognizer answers one hint
            @Override
            public void onReceive(Context context, Intent intent) {
                final Bundle extras = new Bundle();
                extras.putCharSequenceArrayList("android.speech.extra.HINT_STRINGS",
                        new ArrayList<CharSequence>(List.of("Navigate home")));
                setResultExtras(extras);
            }
        }, new IntentFilter(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS));

        final Settings settings = startSettings();
        // Reset asks for confirmation, and OK performs it.
        click(settings, "settings.reset_screens");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        try (Cursor c = mContext.getContentResolver().query(CarHomeProvider.CONTENT_URI,
                null, null, null, null)) {
            assertEquals(9, c.getCount()); // the defaults only
        }
        // Every preference is cleared, so the tint falls back to the default text colour.
        assertTrue(mPrefs.getAll().isEmpty());
        assertEquals(mContext.getColor(R.color.Automotive_Color_Text),
                ((TextView) carHome.findViewById(R.id.next_screen)).getCurrentTextColor());
        // hints are enabled, so the reloaded screen also shows the recognizer's hint
        final View bubble = carHome.findViewById(R.id.hint_bubble);
        // Polls up to 500 times, 10 ms apart (about 5 s), until the placeholder replaces the
        // user's shortcut and the hint bubble is visible.
        for (int i = 0; i < 500 && (last.getChildAt(0).getTag() instanceof ShortcutInfo
                || bubble.getVisibility() != View.VISIBLE); i++) {
            Thread.sleep(10); // the reload runs off the main thread
            ShadowLooper.idleMainLooper();
        }
        // The user's shortcut on the last screen is replaced by the add_shortcut placeholder.
        assertEquals("add_shortcut", ((ActionInfo) last.getChildAt(0).getTag()).action);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertTrue(((TextView) carHome.findViewById(R.id.hint_bubble_text)).getText()
                .toString().contains("Navigate home"));
    }

    @Test
    public void bluetoothLaunchAndAndroidSettings() throws Exception {
        final Settings settings = startSettings();
        click(settings, "settings.bt_launch");
        // BluetoothLaunchSettings is started from the intent Settings recorded.
        final BluetoothLaunchSettings bt = CarHomeTestUtil.start(BluetoothLaunchSettings.class,
                shadowOf(settings).getNextStartedActivity(), null).get();
        click(bt, "settings.bt_disconnect");
        // Picking the third entry of the disconnect list stores the string 5.
        dialog().getListView().performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();
        assertEquals("5", mPrefs.getString("settings.bt_disconnect", null));

        click(settings, "settings.system_settings");
        final Intent system = shadowOf(settings).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_SETTINGS, system.getAction());
        // Android's system settings are started in a new task.
        assertTrue((system.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
