/*
 * Robolectric tests that start a docked CarHome activity, find action buttons by token through its
 * action manager, click them, and check the effect: the UI mode, the night mode, the activity
 * started, or whether the activity finishes. Most tests start the DOCK subclass;
 * baseVoiceSearchStartsWebSearch starts the base CarHome instead. Outside state is staged before
 * the button is fetched or clicked: a receiver answering the language query, shared preferences,
 * packages and activities registered with the shadow package manager, and a content provider.
 * Started activities are read back one at a time from the shadow application.
 */
package com.android.carhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.TextView;

import com.android.carhome.widget.ToggleLevelButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/** The action buttons of the workspace, tapped as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ActionsTest {
    private static final String MAPS = "com.google.android.apps.maps";
    private static final ComponentName DESTINATION = new ComponentName(MAPS,
            "com.google.android.maps.driveabout.app.DestinationActivity");

    /**
     * The CarHome subclass most tests start; the base class is used only where a test names it.
     */
    private static final Class<? extends CarHome> DOCK = com.google.android.carhome.CarHome.class;

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final UiModeManager mUiMode =
            (UiModeManager) mContext.getSystemService(Context.UI_MODE_SERVICE);
    /**
     * Records activities started from the application; getNextStartedActivity hands them back one
     * by one, oldest first.
     */
    private final ShadowApplication mApp = shadowOf(RuntimeEnvironment.getApplication());

    /**
     * Kept so a test can drive the started activity's lifecycle and configuration afterwards.
     */
    private ActivityController<? extends CarHome> mController;

    private CarHome start(Class<? extends CarHome> cls) throws Exception {
        mController = CarHomeTestUtil.startDocked(cls);
        return mController.get();
    }

    private View button(String token) throws Exception {
        return button(start(DOCK), token);
    }

    private static View button(CarHome carHome, String token) {
        // getViews returns a list for the token; the tests use its first view.
        return carHome.getActionManager().getViews(token).get(0);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Stands in for the recognizer: answers the language question with the language. */
    private void replyLanguage(final String language) {
        // setResultExtras sets the result of the ordered broadcast, which is how a sender of
        // ACTION_GET_LANGUAGE_DETAILS reads the answer.
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final Bundle extras = new Bundle();
                extras.putString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, language);
                setResultExtras(extras);
            }
        }, new IntentFilter(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS));
    }

    @Test
    public void exitButtonOrBroadcastLeavesCarModeAndCloses() throws Exception {
        start(DOCK);
        // The broadcast alone must finish the activity; idleMainLooper delivers it before the
        // check.
        mContext.sendBroadcast(new Intent(UiModeManager.ACTION_EXIT_CAR_MODE));
        ShadowLooper.idleMainLooper();
        assertTrue(mController.get().isFinishing());
        // Tears the first instance down so the next button() call starts a fresh activity and the
        // exit button is tested on its own.
        mController.pause().stop().destroy();

        button("exit").performClick();
        assertTrue(mController.get().isFinishing());
        // Besides closing, the click must leave car mode, which shows as the normal mode type.
        assertEquals(Configuration.UI_MODE_TYPE_NORMAL, mUiMode.getCurrentModeType());
        mController.pause().stop().destroy();
    }

    @Test
    public void nightModeButtonCyclesAndNightLayerDarkens() throws Exception {
        // Night mode starts at YES, so the button first shows the night_yes label and each click
        // steps to the next entry of modes, wrapping back to YES.
        mUiMode.setNightMode(UiModeManager.MODE_NIGHT_YES);
        // The tint stored here sets the night layer's alpha checked below.
        mContext.getSharedPreferences("CarHome", Context.MODE_PRIVATE).edit()
                .putInt("settings.tint_color", 0xFF3366CC).commit();
        final ToggleLevelButton night = (ToggleLevelButton) button("nightmode");
        assertEquals(mContext.getString(R.string.ui_mode_night_yes), text(night));
        final int[] modes = {UiModeManager.MODE_NIGHT_NO, UiModeManager.MODE_NIGHT_AUTO,
                UiModeManager.MODE_NIGHT_YES};
        for (int level = 0; level < 3; level++) {
            night.performClick();
            assertEquals(modes[level], mUiMode.getNightMode());
        }

        // A button made in code rather than inflated: after setEntries and one click, its text is
        // the first entry, Day.
        final ToggleLevelButton built = new ToggleLevelButton(mContext);
        built.setEntries(new CharSequence[] {"Day", "Night"});
        built.performClick();
        assertEquals("Day", text(built));

        // Fetched before the configuration change and checked after it, so the same view must be
        // updated in place.
        final View layer = mController.get().findViewById(R.id.night);
        RuntimeEnvironment.setQualifiers("+night");
        mController.configurationChange(mContext.getResources().getConfiguration());
        assertEquals(View.VISIBLE, layer.getVisibility());
        // the tint's lightness is 0.5, so the layer takes half of night_transparency
        final float alpha = 0.5f * mContext.getResources()
                .getFraction(R.fraction.night_transparency, 1, 1);
        // Expects black with only an alpha byte: half the fraction, times 255, truncated and
        // shifted into the top 8 bits; a fraction of 0.6 would give 0.3, 76, 0x4C000000.
        assertEquals((int) (255f * alpha) << 24, ((ColorDrawable) layer.getBackground()).getColor());
        RuntimeEnvironment.setQualifiers("+notnight");
        mController.configurationChange(mContext.getResources().getConfiguration());
        assertEquals(View.GONE, layer.getVisibility());
    }

    @Test
    public void voiceSearchInSupportedLanguageStartsWebSearch() throws Exception {
        // A supported language keeps the generic speech label, and the click starts a web search.
        replyLanguage("en-US");
        final View voice = button("voicesearch");
        assertEquals(mContext.getString(R.string.speech), text(voice));
        voice.performClick();
        assertEquals(RecognizerIntent.ACTION_WEB_SEARCH, mApp.getNextStartedActivity().getAction());
    }

    @Test
    public void voiceSearchInOtherLanguageSpeaksToMapsUnlessGservicesListsIt() throws Exception {
        // With no provider registered yet, ja-JP gives the speak_destination label, and the click
        // starts DESTINATION with the Target extra set to Speak.
        replyLanguage("ja-JP");
        final View voice = button("voicesearch");
        assertEquals(mContext.getString(R.string.speak_destination), text(voice));
        voice.performClick();
        final Intent started = mApp.getNextStartedActivity();
        assertEquals(DESTINATION, started.getComponent());
        assertEquals("Speak", started.getStringExtra("Target"));

        // button() starts a fresh activity, which now finds the provider listing ja-JP and labels
        // the button speech again.
        Robolectric.setupContentProvider(GservicesProvider.class, "com.google.android.gsf.gservices");
        assertEquals(mContext.getString(R.string.speech), text(button("voicesearch")));
    }

    /** A services settings provider that has voice actions in Japanese only. */
    public static class GservicesProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String where, String[] args, String o) {
            final MatrixCursor cursor = new MatrixCursor(new String[] {"key", "value"});
            // Only the supported_actions key gets a row; any other key gets an empty cursor.
            if ("voice_search:supported_actions".equals(args[0])) {
                cursor.addRow(new Object[] {args[0], "ja-JP:0,1"});
            }
            return cursor;
        }

        /**
         * The tests never call the remaining operations, which give empty answers.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String w, String[] a) { return 0; }
    }

    @Test
    public void baseVoiceSearchStartsWebSearch() throws Exception {
        final ComponentName search = new ComponentName("com.example", "com.example.Search");
        // An activity handling ACTION_WEB_SEARCH is registered before start, so the base CarHome
        // enables its voice button.
        shadowOf(mContext.getPackageManager()).addActivityIfNotPresent(search);
        shadowOf(mContext.getPackageManager()).addIntentFilterForActivity(search,
                new IntentFilter(RecognizerIntent.ACTION_WEB_SEARCH));
        final View voice = button(start(CarHome.class), "voicesearch");
        assertTrue(voice.isEnabled());
        voice.performClick();
        assertEquals(RecognizerIntent.ACTION_WEB_SEARCH, mApp.getNextStartedActivity().getAction());
    }

    @Test
    public void navigateOpensMapsDestination() throws Exception {
        button("navigate").performClick();
        assertEquals(DESTINATION, mApp.getNextStartedActivity().getComponent());
    }

    @Test
    public void freeDriveDependsOnMapsVersion() throws Exception {
        final View freeDrive = button("freedrive");
        // Without the MAPS package installed, the click starts nothing.
        assertNull(freeDrive(freeDrive, 0));
        // Versions 4654 and 4655 lie on either side of the point where the started activity
        // changes from MapsActivity to NavigationActivity with the fd=true data.
        assertEquals(new ComponentName(MAPS, "com.google.android.maps.MapsActivity"),
                freeDrive(freeDrive, 4654).getComponent());
        final Intent started = freeDrive(freeDrive, 4655);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("com.google.android.maps.driveabout.app.NavigationActivity",
                started.getComponent().getClassName());
        assertEquals("google.navigation:fd=true", started.getDataString());
    }

    /** Taps Free Drive with this Maps version installed (0: none) and returns what started. */
    private Intent freeDrive(View button, int mapsVersion) {
        // Version 0 installs nothing, so the click sees no MAPS package.
        if (mapsVersion > 0) {
            final PackageInfo maps = new PackageInfo();
            maps.packageName = MAPS;
            maps.versionCode = mapsVersion;
            shadowOf(mContext.getPackageManager()).installPackage(maps);
        }
        button.performClick();
        // Runs whatever the click posted before the started activity is read;
        // getNextStartedActivity returns null when none was started.
        ShadowLooper.idleMainLooper();
        return mApp.getNextStartedActivity();
    }

    @Test
    public void startVoiceSearchActivityStartsCarDockSearchAndFinishes() {
        // setup takes the activity through create, start and resume, and it must be finishing by
        // the end, after starting the search with the car_dock extra.
        assertTrue(Robolectric.buildActivity(StartVoiceSearchActivity.class).setup().get()
                .isFinishing());
        final Intent started = mApp.getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_WEB_SEARCH, started.getAction());
        assertTrue(started.getBooleanExtra("car_dock", false));
    }
}
