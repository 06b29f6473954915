package com.android.carhome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.speech.RecognizerIntent;
import android.text.Annotation;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * This is the root activity of the Car Home app.
 * It acts as a container of a {@link Workspace} which contains the shortcuts
 * and actions.
 */
public class CarHome extends Activity implements View.OnClickListener, CarHomeModel.Callbacks,
        View.OnLongClickListener {
    // Log tag
    static final String TAG = "CarHome";

    // Timeout and retry numbers for the hints
    protected static final long HINT_HIDE_INTERVAL_MILLIS = 7000L;
    private static final int EXIT_HINT_COUNTER_MAX = 3;
    private static final int EXIT_HINT_COUNTER_RESET_DELAY = 4000;
    private static final long EXIT_HINT_HIDE_INTERVAL_MILLIS = 3000;

    // Handler Messages
    static final int MSG_EXIT_HINT_SHOW = 0;
    static final int MSG_EXIT_HINT_HIDE = 1;
    static final int MSG_EXIT_HINT_RESET_COUNT = 2;
    static final int MSG_SHOW_HINT = 3;

    // saved state keys
    private static final String STATE_LAST_HINT_INDEX = "carhome.state.last_hint_index";
    private static final String STATE_CURRENT_SCREEN = "carhome.state.current_screen";
    private static final String STATE_DISCLAIMER_SHOWN = "carhome.state.disclaimer_shown";
    private static final String STATE_SHOW_HINT = "carhome.state.show_hint";
    private static final String STATE_PENDING_CELL_SCREEN = "carhome.state.pending_cell_screen";
    private static final String STATE_PENDING_CELL_POSITION = "carhome.state.pending_cell_position";
    private static final String STATE_PENDING_CELL_ID = "carhome.state.pending_cell_id";

    // keys for Messages
    protected static final String KEY_HINT_ACTION = "carhome.msg.hint.action";
    protected static final String KEY_HINT_TEXT = "carhome.msg.hint.text";

    // ActivityForResults
    private static final int REQUEST_PICK_SHORTCUT = 1;
    private static final int REQUEST_CREATE_SHORTCUT = 2;
    private static final int REQUEST_PICK_APPLICATION_ALL = 3;
    private static final int REQUEST_PICK_APPLICATION_CAR = 4;

    // Extras sent to pickApplication
    private static final String ACTION_ADD_SHORTCUT = "add_shortcut";
    private static final String CAR_DOCK_COMPONENT =
            "com.android.cardock/com.android.cardock.CarDockActivity";

    // Dialog IDs
    static final int DIALOG_DISCLAMER_ID = 0;

    // Default screen
    static final int DEFAULT_SCREEN = 0;

    // static variables
    private static final Object sLock = new Object();
    private static int sScreen = DEFAULT_SCREEN;

    // application reference
    private CarHomeApplication mApp;

    // data model
    private CarHomeModel mModel;

    // child views of this carhome
    private Workspace mWorkspace;
    private Button mPreviousView;
    private Button mNextView;
    private DeleteZone mDeleteZone;
    private View mHintBubble;
    private ImageView mHintArrowDown;
    private ImageView mHintArrowUp;
    private TextView mHintBubbleText;

    private int mLastItemBindScreen;

    private Bundle mSavedState;
    private Bundle mSavedInstanceState;
    private CellLayout.CellInfo mPendingCellInfo;
    private ActionManager mActionManager;
    private LayoutInflater mInflater;
    private IconCache mIconCache;
    private DragController mDragController;
    private Handler mHandler;

    // misc
    private int mLastHintIndex = 0;
    private boolean mDisclaimerShown = false;
    private UiModeManager mUiModeManager;
    private boolean mCarModeEnabled = false;
    private boolean mReceiverRegistered = false;
    private int mLoaderState = LOADER_STATE_UNKNOWN;
    private static final int LOADER_STATE_UNKNOWN = 0;
    private static final int LOADER_STATE_SUCCESS = 1;
    private static final int LOADER_STATE_FAILURE = 2;
    private boolean mShowHint = true;
    private ArrayList<ItemInfo> mDesktopItems = new ArrayList<ItemInfo>();
    private SharedPreferences mPrefs;
    private Resources mResources;
    private boolean mRestoring;
    private boolean mWorkspaceLoading;
    private boolean mWaitingForResult;
    private String mCurrentWallpaper = null;
    private boolean mIsVoiceSearchAvailable;
    private int mExitHintCounter = 0;
    private boolean mExitHintVisible = false;
    private boolean mWasAlreadyVisible = false;

    /**
     * Inner class for the preference change listener.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mPrefChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
            // Only the tint key matters. The filter is rebuilt first. Then the workspace is
            // reloaded with isLaunching false, so item views are recreated with the new filter.
            // The views built once in setupViews are retinted by hand.
            if ("settings.tint_color".equals(key)) {
                mApp.setupTintingColorFilter(pref.getInt("settings.tint_color",
                        mResources.getColor(R.color.Automotive_Color_Text)));
                startWorkspaceLoad(false);

                tintButton(mNextView);
                tintButton(mPreviousView);
                tintHint();
                mDeleteZone.setColorFilter(mApp.getTintingColorFilter());
                mWorkspace.requestLayout(); // force repaint
            }
        }
    };

    /**
     * Inner class listening for the broadcast when the car mode ends.
     */
    private final BroadcastReceiver mDockReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Car mode ended. releaseReceiver is guarded, so the later call from onDestroy does
            // nothing.
            releaseReceiver();
            finish();
        }
    };

    /**
     * Inner class handling the redraw actions when the wallpaper has changed.
     */
    private final Runnable mUpdateWallpaperRunnable = new Runnable() {
        private static final String TRANSPARENT_BACKGROUND_TOKEN =
            "@android:color/transparent";

        public void run() {
            Drawable drw = null;
            String resName = mPrefs.getString("settings.wallpaper",
                TRANSPARENT_BACKGROUND_TOKEN);

            // Decoding runs only when the stored value differs from the one last applied.
            // onNewIntent clears mCurrentWallpaper to force a fresh decode.
            if (resName != null && !resName.equals(mCurrentWallpaper)) {
                final DisplayMetrics displayMetrics = mResources.getDisplayMetrics();
                WallpaperBitmapDrawable.WallpaperBitmapDecoder decoder = null;
                if (resName.startsWith("content://")) {
                    final Uri uri = Uri.parse(resName);
                    if (uri != null) {
                        decoder = resolveUriDecoder(uri);
                    }

                } else if (!TRANSPARENT_BACKGROUND_TOKEN.equals(resName)) {
                    // With null type and package, getIdentifier needs the full
                    // "package:type/entry" name. It returns 0 when nothing matches.
                    int resId = getResources().getIdentifier(resName, null, null);
                    if (resId != 0) {
                        decoder = new WallpaperBitmapDrawable.WallpaperResourceBitmapDecoder(
                                mResources, resId);
                    } else {
                        // not a resource: a file path or a file:// URI
                        decoder = resolveUriDecoder(Uri.parse(resName));
                    }
                }

                // try to create the drawable
                if (decoder != null) {
                    drw = WallpaperBitmapDrawable.create(decoder, displayMetrics);
                }

                // Stored even when decoding failed, so a bad value is not retried until it changes
                // or onNewIntent clears it.
                mCurrentWallpaper = resName;

                if (drw == null) {
                    drw = new ColorDrawable(Color.TRANSPARENT);
                }
                getWindow().setBackgroundDrawable(drw);

                // Clear the previous drawable's callback before the application holds the new one,
                // so the old drawable keeps no link to this window's views.
                final Drawable bdrw = mApp.getWallpaperDrawable();
                if (bdrw != null) {
                    bdrw.setCallback(null);
                }

                mApp.setWallpaperDrawable(drw);
            }
        }

        private WallpaperBitmapDrawable.WallpaperBitmapDecoder resolveUriDecoder(Uri uri) {
            if (uri == null) {
                return null;
            }

            final String theScheme = uri.getScheme();
            if (ContentResolver.SCHEME_CONTENT.equals(theScheme) ||
                ContentResolver.SCHEME_FILE.equals(theScheme)) {
                ParcelFileDescriptor pfd = null;
                try {
                    pfd = getContentResolver().openFileDescriptor(uri, "r");
                } catch (IOException e) {
                    return null;
                }

                if (pfd != null) {
                    return new WallpaperBitmapDrawable.WallaperParcelFileDescriptorBitmapDecoder(pfd);
                }

            } else {
                return new WallpaperBitmapDrawable.WallpaperFileBitmapDecoder(uri.toString());
            }

            return null;
        }
    };

    /**
     * Inner class handling the pick shortcut dialog call.
     */
    private final Runnable mPickShortcutRunnable = new Runnable() {
        public void run() {
            final Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
            pickIntent.putExtra(Intent.EXTRA_INTENT,
                    new Intent(Intent.ACTION_CREATE_SHORTCUT).addCategory(Intent.CATEGORY_CAR_MODE));
            pickIntent.putExtra(Intent.EXTRA_TITLE, getText(R.string.title_select_shortcut));

            Bundle bundle = new Bundle();

            // Names and icons are parallel lists: entry i of each describes one extra choice.
            // processShortcut recognises the result by the same string resources.
            ArrayList<String> shortcutNames = new ArrayList<String>();
            ArrayList<Intent.ShortcutIconResource> shortcutIcons =
                    new ArrayList<Intent.ShortcutIconResource>();

            shortcutNames.add(getString(R.string.shortcut_item_car_apps));
            shortcutIcons.add(Intent.ShortcutIconResource.fromContext(CarHome.this,
                    R.drawable.app_icon));
            shortcutNames.add(getString(R.string.shortcut_item_all_apps));
            shortcutIcons.add(Intent.ShortcutIconResource.fromContext(CarHome.this,
                    android.R.drawable.sym_def_app_icon));

            bundle.putStringArrayList(Intent.EXTRA_SHORTCUT_NAME, shortcutNames);
            bundle.putParcelableArrayList(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, shortcutIcons);
            pickIntent.putExtras(bundle);

            try {
                // Goes through the overridden startActivityForResult, so the workspace stays
                // locked until onActivityResult.
                startActivityForResult(pickIntent, REQUEST_PICK_SHORTCUT);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(CarHome.this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Inner class handling the broadcast for the random voice search hint call.
     */
    private final BroadcastReceiver mVoiceHintReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // This receiver runs last in an ordered broadcast started with RESULT_OK. Any other
            // code left by an earlier receiver drops the hint.
            final int resultCode = getResultCode();
            if (resultCode == RESULT_OK) {
                // getResultExtras(true) creates an empty bundle when no receiver set one, so
                // results is never null.
                final Bundle results = getResultExtras(true);
                final ArrayList<CharSequence> hintStrings =
                        results.getCharSequenceArrayList("android.speech.extra.HINT_STRINGS");

                if (hintStrings != null) {
                    final int hintSize = hintStrings.size();
                    if (hintSize > 0) {
                        int hintIndex = mLastHintIndex;
                        final Random rnd = new Random();

                        // assure that we do not show the same hint twice
                        if (hintSize == 1) {
                            hintIndex = 0;
                        } else {
                            // Redraws until the index differs from the last one shown. This ends
                            // because hintSize is at least 2 here. mLastHintIndex starts at 0, so
                            // the first pick among several hints is never index 0. Example: with
                            // three hints and last index 1, draws repeat until 0 or 2 comes up.
                            while (mLastHintIndex == hintIndex) {
                                hintIndex = rnd.nextInt(hintSize);
                            }
                        }

                        mLastHintIndex = hintIndex;
                        final CharSequence hint = hintStrings.get(hintIndex);

                        if (hint != null) {
                            // wrap the hint in localized quotation marks
                            final SpannableStringBuilder spannedHint =
                                    new SpannableStringBuilder(mResources
                                            .getString(R.string.hint_voice_search_quotation_start));
                            spannedHint.append(hint);

                            // iterate through the hint and bolden the voice search trigger phrase
                            final Object[] items =
                                    spannedHint.getSpans(0, spannedHint.length(), Object.class);

                            // The hint may carry Annotation spans. One with key "action" and value
                            // "true" marks the trigger phrase and is swapped for a bold span over
                            // the same range. The offsets already include the opening quotation
                            // mark appended first. Other spans are left as they are.
                            for (final Object item : items) {
                                if (item instanceof Annotation) {
                                    final Annotation annotation = (Annotation) item;
                                    if (annotation.getKey().equals("action")
                                            && annotation.getValue().equals("true")) {
                                        final int start = spannedHint.getSpanStart(annotation);
                                        final int end = spannedHint.getSpanEnd(annotation);

                                        spannedHint.removeSpan(item);
                                        spannedHint.setSpan(new StyleSpan(Typeface.BOLD), start,
                                                end, 0);
                                    }
                                }
                            }

                            spannedHint.append(mResources
                                    .getString(R.string.hint_voice_search_quotation_end));

                            // Handing the hint to the handler lets doShowHint place it. doShowHint
                            // drops it while the exit hint is visible.
                            final Message message = Message.obtain(mHandler, MSG_SHOW_HINT);
                            final Bundle data = new Bundle();
                            data.putString(KEY_HINT_ACTION, "voicesearch");
                            data.putCharSequence(KEY_HINT_TEXT, spannedHint);
                            message.setData(data);
                            mHandler.sendMessage(message);
                        }
                    }
                }
            }
        }
    };

    /**
     * Inner class running the hide hint bubble delay handler.
     */
    private final Runnable mHideHintRunnable = new Runnable() {
        public void run() {
            hideHintBubble();
        }
    };

    /**
     * Inner class listening for screen changes.
     */
    private final Workspace.OnScreenChangeListener mScreenChangeListener =
            new Workspace.OnScreenChangeListener() {
        public void onScreenChanged(int newScreen) {
            mShowHint = false;
            hideHintBubble();
        }
    };

    /**
     * Inner class listening for screen scrolling.
     */
    private final Workspace.OnTouchListener mScreenScrollListener =
            new Workspace.OnTouchListener() {
        public void onTouchEvent(MotionEvent event, int touchState) {
            mShowHint = false;
            hideHintBubble();
        }
    };

    /**
     * Inner class that handles the different messages relayed from the async communication.
     */
    public class CarHomeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_EXIT_HINT_SHOW:
                    doExitHintShow();
                    break;
                case MSG_EXIT_HINT_HIDE:
                    doExitHintHide();
                    break;
                case MSG_EXIT_HINT_RESET_COUNT:
                    doExitHintResetCount();
                    break;
                case MSG_SHOW_HINT:
                    doShowHint(msg.getData());
                    break;
                default:
                    Log.e(TAG, "received unknown message:" + msg);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // don't ever, ever, ever go to sleep while the car is on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);

        mApp = (CarHomeApplication) getApplication();
        mModel = mApp.setLauncher(this);
        mIconCache = mApp.getIconCache();

        // setup drag layer
        mDragController = new DragController(this);

        // handler for async communication
        mHandler = new CarHomeHandler();

        // car action manager
        mActionManager = new ActionManager();

        // retrieve resources
        mResources = getResources();

        // prepare our preferences
        mPrefs = getSharedPreferences("CarHome", MODE_PRIVATE);

        // update tinting color filter (can only be done after getting mPrefs)
        mApp.setupTintingColorFilter(mPrefs.getInt("settings.tint_color",
                mResources.getColor(R.color.Automotive_Color_Text)));

        // take layout from resources
        setContentView(R.layout.carhome);

        // relevant helpers
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mUiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        mCarModeEnabled = mUiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
        mIsVoiceSearchAvailable = getPackageManager().resolveActivity(
                new Intent(RecognizerIntent.ACTION_WEB_SEARCH), 0) != null;

        // set up views and register actions
        setupViews();
        setupActions();

        // register workspace listeners
        mWorkspace.addOnScreenChangeListener(mScreenChangeListener);
        mWorkspace.addOnTouchListener(mScreenScrollListener);

        // restoreState needs mWorkspace from setupViews, since a restored screen index is applied
        // to it.
        mSavedState = savedInstanceState;
        restoreState(mSavedState);

        // mSavedInstanceState is only set by onRestoreInstanceState, which the framework calls
        // after onCreate. Any value left here is dropped.
        if (mSavedInstanceState != null) {
            mSavedInstanceState = null;
        }

        // With a pending cell restored, loading waits for onResume. onActivityResult comes before
        // onResume, so a returned item is stored before the workspace is read.
        if (!mRestoring) {
            startWorkspaceLoad();
        }

        // register preference change listener
        mPrefs.registerOnSharedPreferenceChangeListener(mPrefChangeListener);

        showDisclaimer();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the night overlay for the new uiMode.
        adjustDayNighMode();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            // Losing focus forgets all counted presses and their pending decrements. The next
            // handleExitHint call then only marks the activity visible again.
            mHandler.removeMessages(MSG_EXIT_HINT_RESET_COUNT);
            mExitHintCounter = 0;
            mWasAlreadyVisible = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // window attributes and statusbar
        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // FLAG_FULLSCREEN is set or cleared on every resume, so a settings change applies without
        // recreating.
        if (mPrefs.getBoolean("settings.hide_statusbar", false)) {
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        getWindow().setAttributes(attrs);

        // day/night mode
        adjustDayNighMode();

        // reread preferences
        if (!mPrefs.getBoolean("settings.enable_hints", true)) {
            mShowHint = false;
        }

        // register car mode receiver
        initReceiver();

        // wallpaper
        mHandler.post(mUpdateWallpaperRunnable);

        // remember if we already showed a disclaimer to the user
        showDisclaimer();

        mWorkspace.requestLayout();

        // mRestoring is cleared only after the load has started. While it is set, the completeAdd
        // methods skip creating views, because this load brings the new item in. A failed load is
        // retried on each resume until loaderFinished reports success.
        if (mRestoring || mLoaderState == LOADER_STATE_FAILURE) {
            // reload the workspace when restoring or after a failed load
            startWorkspaceLoad();
            mRestoring = false;
        }

        // show voice hint, check that we are not currently reloading
        mActionManager.handleResume();
        // During a load the hint is left to finishBindingItems.
        if (!mWorkspaceLoading && mIsVoiceSearchAvailable) {
            showVoiceHint();
        }

        // handle exit button hint
        handleExitHint();
    }

    private void adjustDayNighMode() {
        // check night mode and set correct drawables
        boolean isInNightMode =
                (mResources.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                        == Configuration.UI_MODE_NIGHT_YES;
        final View nightLayer = findViewById(R.id.night);
        // fromDisc is the daytime opacity of the content background. Outside night mode, or
        // without a night layer, toDisc keeps this value.
        final float fromDisc = mResources.getFraction(R.fraction.background_transparency, 1, 1);
        float toDisc = fromDisc;

        if (isInNightMode) {
            if (nightLayer != null) {
                // Weight the nightmode transparency with the lightness of the tinting color.

                // retrieve brightness of tint color with valid range [0f; 1f]
                final int tintColor = mApp.getTintingColor();
                final int tintRed = Color.red(tintColor);
                final int tintGreen = Color.green(tintColor);
                final int tintBlue = Color.blue(tintColor);
                final float min = Math.min(tintRed, Math.min(tintGreen, tintBlue));
                final float max = Math.max(tintRed, Math.max(tintGreen, tintBlue));
                // HSL lightness of the tint. Example: 0xFF3366CC has min 51 and max 204, so (51 +
                // 204) / 2 / 255 = 0.5. White gives 1 and black gives 0.
                final float lightness = (min + max) / 2f / 255f;

                // do the calculation using hyperbolic paraboloid
                final float nightTransparency =
                    mResources.getFraction(R.fraction.night_transparency, 1, 1);
                final float transparency = nightTransparency * lightness;

                // upRight is 0 only when transparency is 1, which needs night_transparency 1 and a
                // white tint. The division below relies on it staying under 1.
                final float upLeft = (fromDisc - 1f) * (nightTransparency - 1f);
                final float upRight = (transparency - 1f);
                // Together the night layer and the content background let through (1 - fromDisc) *
                // (1 - nightTransparency) of the light behind them, whatever the tint, because (1
                // - transparency) * (1 - toDisc) equals that product. Example: fromDisc 0.5,
                // nightTransparency 0.8, white tint (lightness 1) give transparency 0.8, upLeft
                // 0.1, upRight -0.2 and toDisc 0.5. With lightness 0.5, transparency is 0.4,
                // upRight -0.6 and toDisc about 0.83, so a darker tint gets a thinner night layer
                // and a denser content background.
                toDisc = (upLeft + upRight) / upRight;

                // Only the alpha byte is set, so the layer is black at that opacity. Example:
                // transparency 0.8 gives 204 << 24 = 0xCC000000.
                final int alpha = ((int) (255f * transparency)) << 24;
                nightLayer.setBackgroundColor(alpha);
                nightLayer.setVisibility(View.VISIBLE);
            }
        } else if (nightLayer != null) {
            nightLayer.setVisibility(View.GONE);
        }

        final View contentView = findViewById(R.id.car_home);
        if (contentView != null) {
            // Set the alpha transparency for the home rendering.
            final int alpha = ((int) (255f * toDisc)) << 24;
            contentView.setBackgroundColor(alpha);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        // Forces mUpdateWallpaperRunnable in onResume to decode the wallpaper again, even if the
        // preference is unchanged.
        mCurrentWallpaper = null; // take advantage of the reload here

        final String action = intent.getAction();
        if (Intent.ACTION_MAIN.equals(action)) {
            // close open panels and dialogs
            closeDialogs();

            // Set when the activity came to the front rather than already being in front.
            final boolean fastForward =
                    (intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0;

            final boolean mainSceenShown = mWorkspace.isDefaultScreenShowing();
            if (!mainSceenShown) {
                // Send the user to the default screen
                mWorkspace.moveToDefaultScreen(!fastForward);
                return;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stop the loader before dropping the launcher reference and unbinding, so no bind
        // callback reaches views already torn down.
        stopWorkspaceLoad();
        mApp.setLauncher(null); // erase launcher reference

        unbindViews();
        closeDialogs();
        // releaseReceiver is guarded, so this does nothing if the dock receiver or exitCarMode
        // already released it.
        releaseReceiver();

        mPrefs.unregisterOnSharedPreferenceChangeListener(mPrefChangeListener);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopWorkspaceLoad();
    }

    /**
     * super is not called here. finishBindingItems calls super.onRestoreInstanceState after
     * binding, once the views it restores exist.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // We keep the state here to restore it after the workspace has been bound.
        mSavedInstanceState = savedInstanceState;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // save a couple of instance states
        outState.putInt(STATE_LAST_HINT_INDEX, mLastHintIndex);
        outState.putInt(STATE_CURRENT_SCREEN, mWorkspace.getCurrentScreen());
        outState.putBoolean(STATE_DISCLAIMER_SHOWN, mDisclaimerShown);
        outState.putBoolean(STATE_SHOW_HINT, mShowHint);

        // The pending cell survives recreation while a picker is open. The cell id is saved only
        // when the cell view exists.
        if (mPendingCellInfo != null) {
            outState.putInt(STATE_PENDING_CELL_SCREEN, mPendingCellInfo.screen);
            outState.putInt(STATE_PENDING_CELL_POSITION, mPendingCellInfo.position);
            if (mPendingCellInfo.cell != null) {
                outState.putInt(STATE_PENDING_CELL_ID, mPendingCellInfo.cell.getId());
            }
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Restores the previous state, if it exists.
     *
     * @param savedState The Bundle containing the last known instance state.
     */
    public void restoreState(Bundle savedState) {
        final int pendingScreen;
        if (savedState != null) {
            // -1 marks a missing key, because screen 0 is a valid value.
            int currentScreen = savedState.getInt(STATE_CURRENT_SCREEN, -1);
            if (currentScreen > -1) {
                mWorkspace.setCurrentScreen(currentScreen);
            }

            mLastHintIndex = savedState.getInt(STATE_LAST_HINT_INDEX);
            mDisclaimerShown = savedState.getBoolean(STATE_DISCLAIMER_SHOWN);
            mShowHint = savedState.getBoolean(STATE_SHOW_HINT);

            pendingScreen = savedState.getInt(STATE_PENDING_CELL_SCREEN, -1);
            // Only a pending cell sets mRestoring, which makes onCreate leave the load to
            // onResume.
            if (pendingScreen > -1) {
                mPendingCellInfo = new CellLayout.CellInfo();
                mPendingCellInfo.screen = pendingScreen;
                mPendingCellInfo.position = savedState.getInt(STATE_PENDING_CELL_POSITION);

                // We will restore the CellInfo.cell only after the workspace is repopulated
                mRestoring = true;
            }
        }
    }

    private void startWorkspaceLoad() {
        startWorkspaceLoad(true);
    }

    private void startWorkspaceLoad(boolean isLaunching) {
        mWorkspaceLoading = true;
        mModel.startLoader(this, isLaunching);
    }

    private void stopWorkspaceLoad() {
        // A load stopped before it was bound is started again at the next resume.
        if (mWorkspaceLoading) {
            mLoaderState = LOADER_STATE_FAILURE;
        }
        mWorkspaceLoading = false;
        mModel.stopLoader();
    }

    /**
     * Register broadcast receiver for the end of the car mode.
     */
    protected void initReceiver() {
        // The flag keeps registration to one. unregisterReceiver on a receiver that is not
        // registered throws IllegalArgumentException.
        synchronized (this) {
            if (!mReceiverRegistered) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(UiModeManager.ACTION_EXIT_CAR_MODE);
                registerReceiver(mDockReceiver, filter);
                mReceiverRegistered = true;
            }
        }
    }

    /**
     * Unregister broadcast receiver if it was initialized at all.
     */
    protected void releaseReceiver() {
        synchronized (this) {
            if (mReceiverRegistered) {
                unregisterReceiver(mDockReceiver);
                mReceiverRegistered = false;
            }
        }
    }

    /**
     * Shows the disclaimer if it has not been shown yet and the user settings
     * allow it.
     */
    private void showDisclaimer() {
        // caution: we allow only one concurrent disclaimer showing per session
        if(mPrefs.getBoolean("settings.always_show_disclaimer", true)) {
            // Runs from onCreate and every onResume. mDisclaimerShown is kept in saved state, so
            // the dialog appears neither on each resume nor after recreation. When the setting is
            // off, the flag is set without showing anything.
            if (!mDisclaimerShown) {
                showDialog(DIALOG_DISCLAMER_ID);
                mDisclaimerShown = true;
            }
        } else {
            mDisclaimerShown = true;
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {
            case DIALOG_DISCLAMER_ID:
                // showDialog reuses the dialog built once in onCreateDialog, so the checkbox is
                // refreshed from the preference each time.
                final CheckBox checkbox = (CheckBox) dialog.findViewById(R.id.disclaimer_checkbox);
                checkbox.setChecked(mPrefs.getBoolean(
                        "settings.always_show_disclaimer", true));
                break;
        }

        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_DISCLAMER_ID:
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                final View view = mInflater.inflate(R.layout.disclaimer, null);
                final TextView tos = (TextView) view.findViewById(R.id.disclaimer_tos);
                tos.setMovementMethod(LinkMovementMethod.getInstance());

                final Spannable spans = (Spannable) tos.getText();
                // The whole text of the terms view becomes one link, opening the string resource
                // as a URI.
                spans.setSpan(new ClickableSpan() {
                    public void onClick(View widget) {
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(getResources().getString(
                                R.string.disclaimer_tos_link)));
                        startActivity(intent);
                    }
                }, 0, tos.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                final CheckBox checkbox = (CheckBox) view.findViewById(R.id.disclaimer_checkbox);
                checkbox.setChecked(mPrefs.getBoolean(
                        "settings.always_show_disclaimer", true));
                // Cancelling the disclaimer closes Car Home. Only the accept button keeps it open
                // and stores the checkbox.
                builder.setView(view)
                        .setCancelable(true)
                        .setPositiveButton(R.string.btn_accept,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        setPreference("settings.always_show_disclaimer",
                                                checkbox.isChecked());
                                        dialog.dismiss();
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface d) {
                                finish();
                            }
                        });

                dialog = builder.create();
                break;
        }

        return dialog;
    }

    /**
     * Sets the preference right in the shared preferences object
     *
     * @param name The name of the preference.
     * @param value The value of the preference.
     */
    private void setPreference(String name, boolean value) {
        final SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(name, value);
        // commit writes synchronously and notifies mPrefChangeListener, which reacts only to the
        // tint key.
        editor.commit();
    }

    /**
     * Restores all the view references.
     */
    private void setupViews() {
        DragController dragController = mDragController;

        DragLayout dragLayout = (DragLayout) findViewById(R.id.car_home);
        dragLayout.setDragController(dragController);

        final Workspace workspace = (Workspace) dragLayout.findViewById(R.id.workspace);
        mWorkspace = workspace;

        final DeleteZone deleteZone = (DeleteZone) dragLayout.findViewById(R.id.delete_zone);
        mDeleteZone = deleteZone;

        mPreviousView = (Button) dragLayout.findViewById(R.id.previous_screen);
        mNextView = (Button) dragLayout.findViewById(R.id.next_screen);

        final Drawable[] previousDrawables = mPreviousView.getCompoundDrawables();
        final Drawable[] nextDrawables = mNextView.getCompoundDrawables();
        // Index 0 is the left and 2 the right compound drawable.
        workspace.setIndicators(previousDrawables[0], nextDrawables[2]);

        tintButton(mNextView);
        tintButton(mPreviousView);

        // disable haptic things on buttons
        mPreviousView.setHapticFeedbackEnabled(false);
        mNextView.setHapticFeedbackEnabled(false);

        // workspace setup
        workspace.setOnLongClickListener(this);
        workspace.setDragController(dragController);
        workspace.setCarHome(this);

        // delete zone setup
        deleteZone.setCarHome(this);
        deleteZone.setDragController(dragController);
        deleteZone.setColorFilter(mApp.getTintingColorFilter());

        // hint bubble
        mHintBubbleText = (TextView) findViewById(R.id.hint_bubble_text);
        mHintBubble = findViewById(R.id.hint_bubble);
        mHintArrowDown = (ImageView) findViewById(R.id.hint_arrow_down);
        mHintArrowUp = (ImageView) findViewById(R.id.hint_arrow_up);
        tintHint();

        // setup drag controller
        dragController.setDragScoller(workspace);
        dragController.setDragListener(deleteZone);
        dragController.setScrollView(dragLayout);
        dragController.setMoveTarget(workspace);
        dragController.addDropTarget(workspace);
        // Both the workspace and the delete zone accept drops. unbindViews removes the same
        // targets.
        dragController.addDropTarget(deleteZone);
    }

    /**
     * Hook up all the available actions.
     */
    protected void setupActions() {
        mActionManager.registerAction("exit", new ExitAction(this));
        mActionManager.registerAction("nightmode", new NightModeAction(this));
        mActionManager.registerAction("voicesearch", new VoiceSearchAction(this,
                mIsVoiceSearchAvailable));
        mActionManager.registerAction(ACTION_ADD_SHORTCUT, new AddShortcutAction(this));
    }

    /**
     * Exits the car mode and unloads the Car Home activity.
     */
    protected void exitCarMode() {
        // Releasing first keeps the exit-car-mode broadcast from calling finish a second time. The
        // disclaimer flag is reset so the next session shows it.
        releaseReceiver();
        mDisclaimerShown = false;
        finish();
        mUiModeManager.disableCarMode(UiModeManager.DISABLE_CAR_MODE_GO_HOME);
    }

    /**
     * Unbinds all the views.
     */
    private void unbindViews() {
        // Breaks the links from items, drawables and controllers back to this activity's views, so
        // a destroyed instance is not kept alive through them. Screens are unbound before
        // mWorkspace is set to null below.
        unbindDesktopItems();
        unbindScreens();
        mActionManager.unregisterAllActions();

        mDragController.setDragScoller(null);
        mDragController.setScrollView(null);
        mDragController.setDragListener(null);
        mDragController.removeDropTarget(mWorkspace);
        mDragController.removeDropTarget(mDeleteZone);
        mDragController = null;

        mDeleteZone.setCarHome(null);
        mDeleteZone.setDragController(null);
        mDeleteZone.setColorFilter(null);
        mDeleteZone = null;

        mWorkspace.setOnLongClickListener(null);
        mWorkspace.setDragController(null);
        mWorkspace.setCarHome(null);
        mWorkspace.removeAllViewsInLayout();
        mWorkspace.removeOnScreenChangeListener(mScreenChangeListener);
        mWorkspace.removeOnTouchListener(mScreenScrollListener);
        mWorkspace = null;

        DragLayout dragLayout = (DragLayout) findViewById(R.id.car_home);

        unbindIndicator(mNextView);
        unbindIndicator(mPreviousView);
        mNextView = null;
        mPreviousView = null;

        dragLayout.setDragController(null);
        dragLayout.removeAllViewsInLayout();

        mHintArrowDown.getDrawable().setCallback(null);
        mHintArrowDown.setColorFilter(null);
        mHintArrowUp.getDrawable().setCallback(null);
        mHintArrowUp.setColorFilter(null);
    }

    private void unbindIndicator(Button view) {
        if (view != null) {
            for (Drawable d : view.getCompoundDrawables()) {
                if (d != null) {
                    d.clearColorFilter();
                    d.setCallback(null);
                }
            }
            view.setOnClickListener(null);
        }
    }

    private void unbindDesktopItems() {
        for (ItemInfo item : mDesktopItems) {
            item.unbind();
        }
        mDesktopItems.clear();
    }

    private void unbindScreens() {
        if (mWorkspace != null) {
            final int screens = mWorkspace.getChildCount();
            for (int i = 0; i < screens; i++) {
                View child = mWorkspace.getChildAt(i);
                if (child instanceof CellLayout) {
                    CellLayout screen = (CellLayout) child;
                    screen.removeAllViewsInLayout();
                    screen.setOnLongClickListener(null);
                }
            }
        }
    }

    /**
     * Closes all panels and the disclaimer dialog and stops waiting for a result.
     */
    private void closeDialogs() {
        getWindow().closeAllPanels();

        try {
            dismissDialog(DIALOG_DISCLAMER_ID);
        } catch (Exception e) {
            // ignore, we may not have the dialog being shown
        }

        // Clearing mWaitingForResult unlocks long presses even if a picker result never arrives.
        mWaitingForResult = false;
    }

    /**
     * Called from the button to move to the previous screen.
     *
     * @param v The triggering button.
     */
    public void previousScreen(View v) {
        mWorkspace.scrollLeft();
    }

    /**
     * Called from the button to move to the next screen.
     *
     * @param v The triggering button.
     */
    public void nextScreen(View v) {
        mWorkspace.scrollRight();
    }

    /**
     * Sets the static screen index.
     *
     * @param screen The static screen index to set.
     */
    public static void setScreen(int screen) {
        // Static and shared by every instance, hence the lock.
        synchronized (sLock) {
            sScreen = screen;
        }
    }

    /**
     * Returns the current static screen. See {@link #setScreen(int)}.
     *
     * @return The current static screen number.
     */
    static int getScreen() {
        synchronized (sLock) {
            return sScreen;
        }
    }

    public boolean isWorkspaceLocked() {
        // Long presses are refused while items load, or while a picker started with a non-negative
        // request code has not returned.
        return mWorkspaceLoading || mWaitingForResult;
    }

    /**
     * @see CarHomeModel.Callbacks#getCurrentWorkspaceScreen()
     */
    public int getCurrentWorkspaceScreen() {
        // After onDestroy mWorkspace is null, and DEFAULT_SCREEN is reported.
        return mWorkspace != null ? mWorkspace.getCurrentScreen() : DEFAULT_SCREEN;
    }

    public void onClick(View view) {
        final Object tag = view.getTag();

        if (tag != null) {

            // tags on the view represent the action in the automotive launcher
            if (tag instanceof ActionInfo) {
                ActionInfo action = (ActionInfo) tag;
                if (!mActionManager.handleAction(action.action, view)) {
                    Log.e(TAG, "no action found for click on " + action.action);
                }
            } else if (tag instanceof ShortcutInfo) {
                mApp.startActivitySafely(((ShortcutInfo) tag).intent);
            }
        }
    }

    public boolean onLongClick(View view) {
        // ensure that the long click is not triggered while workspace is moving
        if (isWorkspaceLocked() || !mWorkspace.allowLongPress()) {
            return false;
        }

        boolean handled = false;
        ItemInfo info = (ItemInfo) view.getTag();

        if (info != null) {
            if (!info.fixed) {
                // disallow new long presses on workspace screens and perform a haptic
                // feedback to indicate the long press
                mWorkspace.setAllowLongPress(false);
                mWorkspace.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
                        HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING |
                                HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);

                // package data in that we can use in the drag layer
                final CellLayout.CellInfo cell = new CellLayout.CellInfo();
                cell.position = info.cellPosition;
                cell.screen = info.screen;
                cell.cell = view;

                // start the drag layout for the cell; 1000 is the action item type
                if (info.itemType == 1000 &&
                        ACTION_ADD_SHORTCUT.equals(((ActionInfo) info).action)) {
                    pickShortcut(cell);
                } else if (!info.fixed) {
                    hideHintBubble();
                    mWorkspace.startDrag(cell);
                }

                handled = true;
            }
        }

        return handled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // From Eclair on, the framework calls onBackPressed itself. On older releases it is called
        // here once per press, with repeats ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onBackPressed();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back presses do not close the activity, they only drive the exit hint.
     */
    @Override
    public void onBackPressed() {
        // handle exit button hint
        handleExitHint();
    }

    /**
     * Counts back presses in a sliding window. Every counted press schedules its own decrement
     * EXIT_HINT_COUNTER_RESET_DELAY ms later, so only presses younger than 4 s count. Example:
     * presses at 0 s, 1 s and 2 s reach 3 and show the exit hint. Presses at 0 s and 5 s never get
     * past 1, because the first is taken back at 4 s. Presses are ignored while the exit hint is
     * visible.
     */
    private void handleExitHint() {
        if (!mExitHintVisible) {
            // onResume also calls this. The first call after a resume, or after focus loss cleared
            // the flag, only marks the activity visible and does not count as a press.
            if (mWasAlreadyVisible) {
                // count the back presses
                mExitHintCounter++;
                // At the limit the message goes out with no delay, so doExitHintResetCount shows
                // the hint and starts the count over.
                if (mExitHintCounter >= EXIT_HINT_COUNTER_MAX) {
                    // enough presses, show the exit hint
                    mHandler.sendEmptyMessage(MSG_EXIT_HINT_RESET_COUNT);
                } else {
                    // reset the counter delayed when not receiving the next back button press in
                    // the given time
                    mHandler.sendEmptyMessageDelayed(MSG_EXIT_HINT_RESET_COUNT,
                        EXIT_HINT_COUNTER_RESET_DELAY);
                }
            } else {
                // the first call only marks the activity as visible
                mWasAlreadyVisible = true;
            }
        }
    }

    @Override
    public boolean onSearchRequested() {
        startSearch(null, false, null, true);
        return true;
    }

    /**
     * @see CarHomeModel.Callbacks#startBinding()
     */
    public void startBinding() {
        // Empties every screen before a new bind. mLastItemBindScreen is reset to -1 so the first
        // fill starts at screen 0.
        final Workspace workspace = mWorkspace;
        final int count = workspace.getChildCount();

        for (int i = 0; i < count; i++) {
            final ViewGroup parent = (ViewGroup) workspace.getChildAt(i);
            if (parent.getChildCount() > 0) {
                parent.removeAllViewsInLayout();
            }
        }

        mLastItemBindScreen = -1; // reset this for a new bind
    }

    /**
     * @see CarHomeModel.Callbacks#bindItems(ArrayList, int, int)
     */
    public void bindItems(ArrayList<ItemInfo> shortcuts, int start, int end) {
        // start and end are both inclusive indices into shortcuts. Items of any other type are
        // kept in mDesktopItems but get no view.
        final Workspace workspace = mWorkspace;
        int lastScreen = 0; // prepare return variable

        for (int i = start; i <= end; i++) {
            final ItemInfo item = shortcuts.get(i);
            lastScreen = item.screen;
            mDesktopItems.add(item);

            switch (item.itemType) {
                case 1: // application
                case 2: // shortcut
                    final View shortcut = createShortcut((ShortcutInfo) item);
                    workspace.addInScreen(shortcut, item.screen, item.cellPosition, false);
                    break;
                case 1000: // action
                    final View action = createAction(item);
                    if (action != null) {
                        workspace.addInScreen(action, item.screen, item.cellPosition, false);
                    } else {
                        Log.e(TAG, "no action found for "+ ((ActionInfo) item).action);
                    }
                    break;
            }
        }

        // Fills placeholders on the screens from the one after the previous chunk's last screen
        // through this chunk's last screen. Example: a chunk ending on screen 1 fills 0 and 1, and
        // a following chunk ending on screen 2 fills only 2. finishBindingItems fills whatever
        // screens remain.
        if (mLastItemBindScreen != lastScreen)
        {
            // fill up empty screens if we got more than one loop over the screens
            fillUpShortcuts(mLastItemBindScreen + 1, lastScreen);
            mLastItemBindScreen = lastScreen;
        }
    }

    /**
     * @see CarHomeModel.Callbacks#finishBindingItems()
     */
    public void finishBindingItems() {
        final Workspace workspace = mWorkspace;

        // fill up all remaining screens and relayout the workspace
        fillUpShortcuts(mLastItemBindScreen + 1, mWorkspace.getChildCount() - 1);
        workspace.requestLayout();

        // Set only when onCreate got saved state. Focus goes to the current screen once, then the
        // bundle is dropped.
        if (mSavedState != null) {
            if (!workspace.hasFocus()) {
                workspace.getChildAt(workspace.getCurrentScreen()).requestFocus();
            }

            mSavedState = null;
        }

        // The deferred super.onRestoreInstanceState runs now that the screens are bound. The
        // pending cell's view is then found again by its saved id on its screen.
        if (mSavedInstanceState != null) {
            super.onRestoreInstanceState(mSavedInstanceState);
            if (mPendingCellInfo != null) {
                int cellId = mSavedInstanceState.getInt(STATE_PENDING_CELL_ID);
                mPendingCellInfo.cell =
                    workspace.getChildAt(mPendingCellInfo.screen).findViewById(cellId);
            }
            mSavedInstanceState = null;
        }

        mWorkspaceLoading = false;

        // show a rotating voice hint
        if (mIsVoiceSearchAvailable) {
            showVoiceHint();
        }

        // Car Home still works outside car mode but says so once binding ends.
        if (!mCarModeEnabled) {
            Toast.makeText(this, R.string.carhome_not_in_carmode, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @see CarHomeModel.Callbacks#loaderFinished(boolean)
     */
    public void loaderFinished(boolean success) {
        // A failure makes the next onResume start the load again.
        mLoaderState = success ? LOADER_STATE_SUCCESS : LOADER_STATE_FAILURE;
    }

    /**
     * Tints a button with the current tint color from the apps settings.
     *
     * @param btn The button to tint.
     */
    private void tintButton(Button btn) {
        for (Drawable d : btn.getCompoundDrawables()) {
            if (d != null) {
                // mutate gives this button its own drawable state, so the filter does not reach
                // other users of the same resource drawable.
                d.mutate().setColorFilter(mApp.getTintingColorFilter());
            }
        }
        btn.setTextColor(mApp.getTintingColor());
    }

    /**
     * Tints the hint bubble with our tinting color filter
     */
    private void tintHint() {
        final int color = mApp.getTintingColor();

        // adjust the text color of the hint bubble to the current tint color
        mHintBubbleText.setTextColor(color);

        final TextView title = (TextView) findViewById(R.id.hint_bubble_title);
        // Keeps the title's own alpha and takes only the RGB of the tint. Example: title
        // 0x80FFFFFF and tint 0xFF3366CC give 0x803366CC.
        title.setTextColor((title.getTextColors().getDefaultColor() & 0xff000000) |
                (color & 0x00ffffff));

        final ColorFilter cf = mApp.getTintingColorFilter();
        mHintBubble.getBackground().setColorFilter(cf);
        mHintArrowDown.setColorFilter(cf);
        mHintArrowUp.setColorFilter(cf);
    }

    /**
     * Fills the free cells of the given screens with add shortcut actions.
     */
    private void fillUpShortcuts(int startScreen, int endScreen) {
        // Both bounds are inclusive. A screen index with no child is skipped, so endScreen may run
        // past the last screen. occupied is indexed by cell position, and every free cell gets a
        // placeholder.
        for (int screen = startScreen; screen <= endScreen; screen++) {
            final CellLayout cells = (CellLayout) mWorkspace.getChildAt(screen);

            if (cells != null) {
                final boolean[] occupied = cells.getOccupiedCells();

                for (int pos = 0; pos < occupied.length; pos++) {
                    if (!occupied[pos]) {
                        addShortcutActionInScreen(screen, pos, false);
                    }
                }
            }
        }
    }

    /**
     * Adds an action item representing the add shortcut button.
     *
     * @param screen The screen on which the action has to be placed.
     * @param pos The cell position on the screen.
     * @param insert Whether the action view should be insert at the pos position or just
     *               added to the end.
     */
    protected void addShortcutActionInScreen(int screen, int pos, boolean insert) {
        // The placeholder goes only into mDesktopItems and the view tree. Nothing is written to
        // the database, which is why removeCell does not delete it.
        final ActionInfo info = new ActionInfo(1000); // action item type
        info.screen = screen;
        info.cellPosition = pos;
        info.action = ACTION_ADD_SHORTCUT;
        // The current screen serves only as the parent for inflating layout params. The view goes
        // to the given screen.
        final ViewGroup group = ((ViewGroup)mWorkspace.getChildAt(mWorkspace.getCurrentScreen()));
        mDesktopItems.add(info);

        mWorkspace.addInScreen(mActionManager.createView(group, info), screen, pos, insert);
    }

    /**
     * Creates a view representing a shortcut.
     *
     * @param info The data structure describing the shortcut.
     *
     * @return A View inflated from layout/button.
     */
    View createShortcut(ShortcutInfo info) {
        return createShortcut(R.layout.button, (ViewGroup) mWorkspace.getChildAt(mWorkspace.getCurrentScreen()),
                info);
    }

    /**
     * Creates a view representing a shortcut inflated from the specified resource.
     *
     * @param layoutResId The id of the XML layout used to create the shortcut.
     * @param group The group the shortcut belong to.
     * @param info The data structure describing the shortcut.
     *
     * @return A View inflated from layoutResId.
     */
    View createShortcut(int layoutResId, ViewGroup group, ShortcutInfo info) {
        // Inflated without attaching; addInScreen places it. Icon and text take the tint, and this
        // activity handles clicks and long presses.
        Button view = (Button) mInflater.inflate(layoutResId, group, false);
        final Drawable d = new FastBitmapDrawable(info.getIcon(mIconCache));
        d.setColorFilter(mApp.getTintingColorFilter());
        view.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
        view.setText(info.title);
        view.setTextColor(mApp.getTintingColor());
        view.setTag(info);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);

        return view;
    }

    /**
     * Creates an action and returns the respective view.
     *
     * @param info The action definition.
     *
     * @return The view representing the action defined by the given info object.
     */
    private View createAction(ItemInfo info) {
        final ViewGroup group = ((ViewGroup) mWorkspace.getChildAt(mWorkspace.getCurrentScreen()));
        View action = mActionManager.createView(group, (ActionInfo) info);
        if (action != null) {
            action.setOnLongClickListener(this);
        }
        return action;
    }

    /**
     * Creates a new CarHome shortcut from a resolved activity info and together with a
     * CellInfo at the specified position.
     *
     * @see #completeAddShortcut(Intent, CellLayout.CellInfo)
     *
     * @param context The context used to resolve the application.
     * @param data The intent of the selected application.
     * @param cellInfo The cell the shortcut is placed in.
     */
    void completeAddApplication(Context context, Intent data, CellLayout.CellInfo cellInfo) {
        if (cellInfo.cell != null) {
            removeCell(cellInfo);
        }

        // The item always lands on the current screen, replacing the screen stored in cellInfo.
        cellInfo.screen = mWorkspace.getCurrentScreen();

        ShortcutInfo info = mModel.getShortcutInfo(context.getPackageManager(), data,
                context, null, -1, -1);
        if (info != null) {
            // NEW_TASK with RESET_TASK_IF_NEEDED opens the app in its own task, as a launch from a
            // home screen does.
            info.setActivity(data.getComponent(),
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            mWorkspace.addInScreen(createShortcut(info), cellInfo.screen, cellInfo.position,
                    isWorkspaceLocked());

            CarHomeModel.addOrMoveItemInDatabase(this, info, cellInfo.screen, cellInfo.position);
        } else {
            Log.e(TAG, "Couldn't find ActivityInfo for selected application: " + data);
        }
    }

    /**
     * Adds the shortcut described by the intent at the given cell.
     *
     * @param data The intent describing the shortcut.
     * @param cellInfo The cell the shortcut is placed in.
     */
    private void completeAddShortcut(Intent data, CellLayout.CellInfo cellInfo) {
        // remove that pesky little action shortcut
        if (cellInfo.cell != null) {
            removeCell(cellInfo);
        }

        ShortcutInfo info = mModel.addShortcut(this, data, cellInfo, false);
        // While restoring, the item is only stored. The load started in onResume reads it back and
        // creates its view.
        if (!mRestoring) {
            View view = createShortcut(info);
            mWorkspace.addInScreen(view, info.screen, info.cellPosition, isWorkspaceLocked());
        }
    }

    /**
     * Adds the shortcut described by the values at the given cell.
     *
     * @param values The values describing the shortcut.
     * @param cellInfo The cell the shortcut is placed in.
     */
    private void completeAddShortcut(ContentValues values, CellLayout.CellInfo cellInfo) {
        // remove that pesky little action shortcut
        if (cellInfo.cell != null) {
            removeCell(cellInfo);
        }

        ShortcutInfo info = mModel.addShortcut(this, values, cellInfo, false);
        if (!mRestoring) {
            View view = createShortcut(info);
            mWorkspace.addInScreen(view, info.screen, info.cellPosition, isWorkspaceLocked());
        }
    }

    /**
     * Adds an action to the desktop.
     *
     * @param values The values describing the action.
     * @param cellInfo The cell the action is placed in.
     */
    private void completeAddAction(ContentValues values, CellLayout.CellInfo cellInfo) {
        if (cellInfo.cell != null) {
            removeCell(cellInfo);
        }

        ActionInfo info = mModel.addAction(this, values, cellInfo, false);
        if (!mRestoring) {
            View view = createAction(info);
            mWorkspace.addInScreen(view, info.screen, info.cellPosition, isWorkspaceLocked());
        }
    }

    /**
     * Adds a new shortcut or action item to the pending cell.
     */
    private void completeAddItem(Parcelable parcel) {
        // Only ContentValues with itemType 1 (shortcut) or 1000 (action) are added. Other types
        // are ignored.
        if (parcel != null && parcel instanceof ContentValues) {
            final ContentValues values = (ContentValues) parcel;
            switch (values.getAsInteger("itemType")) {
                case 1:
                    completeAddShortcut(values, mPendingCellInfo);
                    break;
                case 1000:
                    completeAddAction(values, mPendingCellInfo);
                    break;
            }

        }
    }

    /**
     * Removes the view in the provided cellInfo and also removes its associated environment
     * from any persistent storage.
     *
     * @param cellInfo The cell info object specifying a cell which has to be removed.
     */
    private void removeCell(CellLayout.CellInfo cellInfo) {
        final ItemInfo item = (ItemInfo) cellInfo.cell.getTag();
        // The add-shortcut placeholder was never stored, so only real items are deleted from the
        // database. The view is removed from the current screen's layout, so the cell must be on
        // that screen.
        if (item != null && (item.itemType != 1000 ||
                !ACTION_ADD_SHORTCUT.equals(((ActionInfo) item).action))) {
            CarHomeModel.deleteItemFromDatabase(this, item);
        }

        final CellLayout layout = (CellLayout) mWorkspace.getChildAt(mWorkspace.getCurrentScreen());
        layout.removeView(cellInfo.cell);
    }

    public void bindAppsAdded(ArrayList<ApplicationInfo> apps) {
        // not needed
    }

    public void bindAppsUpdated(ArrayList<ApplicationInfo> apps) {
        mWorkspace.updateShortcuts(apps);
    }

    public void bindAppsRemoved(ArrayList<ApplicationInfo> apps, boolean permanent) {
        // Temporary removals keep the items on the workspace.
        if (permanent) {
            mWorkspace.removeItems(apps);
        }
    }

    /**
     * Prepares the shortcut picker dialog and attaches the pending cell information
     * to an internal variable.
     *
     * @param cellInfo The information of the cell for which the shortcut is requested.
     */
    private void pickShortcut(CellLayout.CellInfo cellInfo) {
        // Posting runs the picker after the long-press handling has returned.
        mPendingCellInfo = cellInfo;
        mHandler.post(mPickShortcutRunnable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        mWaitingForResult = false;

        // Results are used only while a cell is waiting. mWaitingForResult is cleared whatever the
        // outcome. Only REQUEST_CREATE_SHORTCUT clears the pending cell here.
        if (resultCode == RESULT_OK && mPendingCellInfo != null) {
            switch (requestCode) {
                case REQUEST_PICK_SHORTCUT:
                    processShortcut(data);
                    break;
                case REQUEST_CREATE_SHORTCUT:
                    completeAddShortcut(data, mPendingCellInfo);
                    mPendingCellInfo = null; // complete all pending operations
                    break;
                case REQUEST_PICK_APPLICATION_ALL:
                    completeAddApplication(this, data, mPendingCellInfo);
                    break;
                case REQUEST_PICK_APPLICATION_CAR:
                    // The car picker returns ACTION_CREATE_SHORTCUT with stored values for a
                    // favorite item, and an application intent otherwise.
                    if (data.getAction().equals(Intent.ACTION_CREATE_SHORTCUT)) {
                        Parcelable parcel = data.getParcelableExtra(
                                "com.android.carhome.EXTRA_SHORTCUT_VALUES");
                        if (parcel != null) {
                            completeAddItem(parcel);
                        }
                    } else {
                        completeAddApplication(this, data, mPendingCellInfo);
                    }
                    break;
            }
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Negative request codes expect no result, so they do not lock the workspace.
        if (requestCode >= 0) {
            mWaitingForResult = true;
        }
        super.startActivityForResult(intent, requestCode);
    }

    void processShortcut(Intent intent) {
        String allAplicationsShortcutName = mResources.getString(
                R.string.shortcut_item_all_apps);
        String carApplicationsShortcutName = mResources.getString(
                R.string.shortcut_item_car_apps);
        final String shortcutName =
                intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);

        final ArrayList<ComponentName> ignoreComponents = new ArrayList<ComponentName>();
        // The car dock activity is left out of both pickers.
        ignoreComponents.add(ComponentName.unflattenFromString(CAR_DOCK_COMPONENT));

        // The chosen name is matched against the two labels added by mPickShortcutRunnable.
        // Anything else is a real shortcut activity, started again to create the shortcut.
        if (allAplicationsShortcutName != null && allAplicationsShortcutName.equals(shortcutName)) {
            final Intent pickIntent = new Intent(CarHome.this, CarAppPicker.class);
            pickIntent.putExtra(Intent.EXTRA_INTENT, mApp.mAllAppsIntent);

            final Intent extraIntent =
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            final Parcelable[] extraIntents = {extraIntent};
            pickIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
            pickIntent.putExtra("com.android.carhome.EXTRA_SORT_ALL_EXTRA_INTENTS", true);
            pickIntent.putParcelableArrayListExtra("com.android.carhome.EXTRA_IGNORE_COMPONENTS",
                    ignoreComponents);
            startActivityForResult(pickIntent, REQUEST_PICK_APPLICATION_ALL);
        } else if (carApplicationsShortcutName != null &&
                carApplicationsShortcutName.equals(shortcutName)) {
            final Intent pickIntent = new Intent(CarHome.this, CarAppPicker.class);
            pickIntent.putExtra(Intent.EXTRA_INTENT, mApp.mCarAppsIntent);
            pickIntent.putParcelableArrayListExtra("com.android.carhome.EXTRA_IGNORE_COMPONENTS",
                    ignoreComponents);

            ArrayList<ContentValues> list = ConfigParser.parseFavorites(this, 3);
            if (list != null) {
                pickIntent.putParcelableArrayListExtra("com.android.carhome.EXTRA_ITEMS", list);
            }

            startActivityForResult(pickIntent, REQUEST_PICK_APPLICATION_CAR);
        } else {
            startActivityForResult(intent, REQUEST_CREATE_SHORTCUT);
        }
    }

    public Intent getPickApplicationIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_CAR_MODE);
    }

    public boolean isCarModeEnabled() {
        return mCarModeEnabled;
    }

    public Workspace getWorkspace() {
        return mWorkspace;
    }

    public ActionManager getActionManager() {
        return mActionManager;
    }

    private void showVoiceHint() {
        // Hints go out only while still allowed and on the default screen.
        if (mShowHint && isMainScreenShown()) {
            // send off the ordered broadcast
            final Intent intent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
            intent.putExtra("android.speech.extra.HINT_CONTEXT", 2);
            // Ordered, so mVoiceHintReceiver sees the result after every other receiver. RESULT_OK
            // is the initial code it checks.
            sendOrderedBroadcast(intent, null, mVoiceHintReceiver, null, RESULT_OK, null, null);
        }
    }

    private boolean isMainScreenShown() {
        return mWorkspace.getCurrentScreen() == DEFAULT_SCREEN;
    }

    private void showHintBubble(String action, CharSequence text) {
        List<View> views = mActionManager.getViews(action);
        if (views == null || views.isEmpty()) {
            return;
        }

        mHintBubbleText.setText(text);

        // anchor the hint at the last view of the action on the current screen
        int currentScreen = mWorkspace.getCurrentScreen();
        CellLayout group = (CellLayout) mWorkspace.getChildAt(currentScreen);
        View v = null;
        for (View view : views) {
            Object tag = view.getTag();
            if (tag instanceof ItemInfo) {
                ItemInfo info = (ItemInfo) tag;
                if (info.screen == currentScreen) {
                    v = view;
                }
            }
        }

        if (v == null) {
            return;
        }

        Rect anchor = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        final int cellPosition = ((ItemInfo) v.getTag()).cellPosition;
        final int cellCountHorizontal = group.getCountX();
        // Positions run row by row. Example: countX 4 and position 6 give column 2 and row 1.
        final int cellPositionHorizontal = cellPosition % cellCountHorizontal;
        final int cellPositionVertical = (cellPosition / cellCountHorizontal);
        final int offsetHorizontal =
                mResources.getDimensionPixelSize(R.dimen.hint_bubble_offset_horizontal);
        final int offsetVertical =
                mResources.getDimensionPixelSize(R.dimen.hint_bubble_offset_vertical);

        // determine the position of the hint bubble, either above or below the target view
        final boolean showUp = cellPositionVertical != group.getCountY() - 1;
        // The bubble sits below the anchor with the arrow pointing up. Only in the bottom row does
        // it go above, with the arrow pointing down.
        final View showArrow = showUp ? mHintArrowUp : mHintArrowDown;
        final View hideArrow = showUp ? mHintArrowDown : mHintArrowUp;
        showArrow.setVisibility(View.VISIBLE);
        hideArrow.setVisibility(View.INVISIBLE);

        // determine margin
        ViewGroup.MarginLayoutParams arrowParam =
                (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();
        // Centres the arrow on the anchor.
        arrowParam.leftMargin =
                anchor.centerX() - showArrow.getMeasuredWidth() / 2;

        ViewGroup.MarginLayoutParams param =
                (ViewGroup.MarginLayoutParams) mHintBubble.getLayoutParams();
        param.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        mHintBubble.measure(param.width, param.height);

        final int shadowWidth = mResources.getDimensionPixelSize(R.dimen.hint_bubble_shadow);
        if (showUp) {
            param.topMargin = anchor.bottom - offsetVertical;
            arrowParam.topMargin = param.topMargin
                    - showArrow.getMeasuredHeight() + shadowWidth;
        } else {
            final int hintHeight = mHintBubble.getMeasuredHeight();
            param.topMargin = anchor.top + offsetHorizontal - hintHeight;
            arrowParam.topMargin = anchor.top + offsetHorizontal - shadowWidth;
        }

        param.rightMargin = 0;
        // First column: the left edge sits offsetHorizontal inside the anchor's left edge. Last
        // column mirrors it: leftMargin + width = anchor.right - offsetHorizontal. Other columns
        // are centred on the anchor.
        if (cellPositionHorizontal == 0) {
            param.leftMargin = anchor.left + offsetHorizontal;
        } else if (cellPositionHorizontal == cellCountHorizontal - 1) {
            param.leftMargin = anchor.left - (mHintBubble.getMeasuredWidth()
                    - (anchor.width() - offsetHorizontal));
        } else {
            param.leftMargin = anchor.centerX() - mHintBubble.getMeasuredWidth() / 2;
        }

        // The bubble is positioned in any case but shown only if still allowed and on the default
        // screen. The flag is spent either way.
        if (mShowHint && isMainScreenShown()) {
            mHintBubble.setVisibility(View.VISIBLE);
        }
        mShowHint = false; // show only once
    }

    private void hideHintBubble() {
        if (mHintBubble != null && mHintBubble.getVisibility() == View.VISIBLE) {
            mHintBubble.setVisibility(View.GONE);
            mHintArrowDown.setVisibility(View.INVISIBLE);
            mHintArrowUp.setVisibility(View.INVISIBLE);
        }
    }

    private void doShowHint(Bundle data) {
        // Dropped while the exit hint is shown. The pending hide is cancelled, so every bubble
        // stays up the full HINT_HIDE_INTERVAL_MILLIS.
        if (mHintBubble != null && !mExitHintVisible && data != null) {
            mHandler.removeCallbacks(mHideHintRunnable);

            final String action = data.getString(KEY_HINT_ACTION);
            final CharSequence text = data.getCharSequence(KEY_HINT_TEXT);

            showHintBubble(action, text);
            mHandler.postDelayed(mHideHintRunnable, HINT_HIDE_INTERVAL_MILLIS);
        }
    }

    /**
     * Makes the exit button show as a hint for short periods of time.
     */
    private void doExitHintShow() {
        // Only the first exit view is used, and the workspace jumps to its screen.
        final List<View> views = mActionManager.getViews("exit");
        if (views != null && !views.isEmpty()) {
            mExitHintVisible = true;

            final View v = views.get(0);
            final int screen = ((ItemInfo) v.getTag()).screen;
            if (mWorkspace.getCurrentScreen() != screen) {
                mWorkspace.setCurrentScreen(screen);
            }

            // give focus to the exit hint button
            if (v.isInTouchMode()) {
                v.setFocusableInTouchMode(true);
            }

            // In touch mode a view takes focus only if focusable in touch mode, which is turned on
            // just above.
            if (v.isFocusableInTouchMode()) {
                v.requestFocusFromTouch();
            } else {
                v.requestFocus();
            }

            hideHintBubble();

            // hide the exit hint again after a delay
            mHandler.sendEmptyMessageDelayed(MSG_EXIT_HINT_HIDE, EXIT_HINT_HIDE_INTERVAL_MILLIS);
        }
    }

    private void doExitHintHide() {
        mExitHintVisible = false;

        final List<View> views = mActionManager.getViews("exit");
        if (views != null && !views.isEmpty()) {
            final View v = views.get(0);
            // Clearing focus ends the highlight started in doExitHintShow.
            v.clearFocus();
        }
    }

    private void doExitHintResetCount() {
        if (mExitHintCounter >= EXIT_HINT_COUNTER_MAX) {
            // enough back presses: show the exit hint and start counting anew
            mHandler.removeMessages(MSG_EXIT_HINT_RESET_COUNT);
            mHandler.sendEmptyMessage(MSG_EXIT_HINT_SHOW);
            mExitHintCounter = 0;
        } else {
            // Each delayed RESET_COUNT scheduled after a back press takes that one press back off
            // the count once its delay has passed. The counter is not cleared outright here.
            mExitHintCounter--;
        }
    }
}
