/*
 * Supplies a voice button whose label and click target depend on whether the recognizer's
 * preferred language supports voice actions. The constructor builds the set of supported language
 * tags from a Gservices setting or a default list, then sends an ordered language-details
 * broadcast. The result receiver for that broadcast records the preferred language, sets
 * mActionAvailable and relabels the button. onResume repeats the query, and both createView and
 * the receiver label through setButtonLabel. onAction launches either a web-search recognizer
 * intent or the Maps destination activity with a speak extra.
 */
package com.google.android.carhome;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.carhome.ActionInfo;
import com.android.carhome.ActionManager;
import com.android.carhome.CarHomeApplication;
import com.android.carhome.R;
import com.google.android.gsf.Gservices;

import java.util.HashSet;

/**
 * Action item that launches speech intents if some conditions are met. If not, start a Maps intent.
 */
public class VoiceSearchActionGoogle implements ActionManager.Action {
    /** Tag used for debugging/logging */
    protected static final String TAG = "VoiceSearchAction";

    /** Action token in the menu meta data. */
    protected static final String ACTION_TOKEN = "voicesearch";

    public static final String EXTRA_TARGET = "Target";

    public static final String TARGET_SPEAK = "Speak";

    private static final String DESTINATION_COMPONENT =
            "com.google.android.apps.maps/com.google.android.maps.driveabout.app.DestinationActivity";

    private com.android.carhome.CarHome mCarHome;

    private CarHomeApplication mApp;

    private LayoutInflater mInflater;

    private Resources mResources;

    /**
     * Stays null until the recognizer reports a preference.
     */
    private String mPreferredLanguage = null;

    /**
     * Language tags that have at least one action listed; filled once in the constructor.
     */
    private HashSet<String> mActionLanguage = new HashSet<String>();

    private static final String SEPARATOR = " ";

    private Handler mHandler;

    /**
     * Stays false until the receiver reports a preferred language found in mActionLanguage;
     * decides both the label and the launched intent.
     */
    private boolean mActionAvailable = false;

    private Button mView;

    private static final String GSERVICES_KEY_SUPPORTED_ACTIONS = "voice_search:supported_actions";

    /**
     * Entries are whitespace-separated, each a language tag, a colon and a comma list of actions.
     */
    private static final String DEFAULT_SUPPORTED_ACTIONS =
            "en-US:0,1,2,3,4 en-CA:0,1,2,3,4 en-GB:0,1,2,3,4 en-AU:0,1,2,3,4 en-NZ:0,1,2,3,4 en-IN:0,1,2,3,4"
                    + " en-001:0,1,2,3,4 cmn-Hans-CN: cmn-Hans-SG: ja-JP:";

    public VoiceSearchActionGoogle(com.android.carhome.CarHome carHome) {
        super();
        mCarHome = carHome;
        mHandler = new Handler();
        mApp = (CarHomeApplication) mCarHome.getApplication();
        Context ctx = mCarHome.getBaseContext();
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResources = ctx.getResources();
        ContentResolver resolver = carHome.getApplicationContext().getContentResolver();
        String supportedList =
                Gservices.getString(resolver, GSERVICES_KEY_SUPPORTED_ACTIONS,
                        DEFAULT_SUPPORTED_ACTIONS);

        String[] langs = supportedList.split("\\s+");
        for (String lang : langs) {
            // For "en-US:0,1,2,3,4" this gives two parts and five actions, so en-US is added. For
            // "ja-JP:", String.split drops the trailing empty part and leaves one part, so ja-JP
            // is skipped.
            String[] splits = lang.split(":");
            if (splits.length == 2) {
                String[] actions = splits[1].split(",");
                if (actions.length > 0) {
                    mActionLanguage.add(splits[0]);
                }
            }
        }
        updateButtonLabel();
    }

    private BroadcastReceiver mLanguageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast starts with RESULT_OK, so this holds unless a receiver earlier in the
            // chain changed the result code.
            if (getResultCode() == Activity.RESULT_OK) {
                Bundle results = getResultExtras(true);
                mPreferredLanguage =
                        results.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
                // If no preference came back, the lookup is for null, which this set never holds,
                // so the fallback stays.
                mActionAvailable = mActionLanguage.contains(mPreferredLanguage);
                setButtonLabel(true);
            }
        }
    };

    private void updateButtonLabel() {
        Intent detailsIntent =
                new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
        detailsIntent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, true);
        // mLanguageReceiver is the final receiver, run through mHandler after every other receiver
        // of the ordered broadcast; the initial code is RESULT_OK with no data or extras.
        mCarHome.sendOrderedBroadcast(detailsIntent, null, mLanguageReceiver, mHandler, Activity.RESULT_OK, null, null);
    }

    /**
     * @see com.android.carhome.ActionManager.Action#createView(android.view.ViewGroup,
     *      com.android.carhome.ActionInfo)
     */
    @Override
    public View createView(ViewGroup parent, ActionInfo actionInfo) {
        mView = (Button) mInflater.inflate(R.layout.button, parent, false);
        Drawable icon = mResources.getDrawable(R.drawable.ic_voicesearch);
        icon.setColorFilter(mApp.getTintingColorFilter());
        mView.setTextColor(mApp.getTintingColor());
        mView.setOnClickListener(mCarHome);
        mView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        mView.setTag(actionInfo);
        // Before the recognizer answers the button shows the fallback; the receiver updates it.
        setButtonLabel(false);
        return mView;
    }

    /**
     * Does nothing while no button exists; if the receiver answers before createView, the stored
     * flag still labels the button when it is built. invalidate is true only from the receiver,
     * which asks for a redraw with postInvalidate.
     */
    private void setButtonLabel(boolean invalidate) {
        if (mView != null) {
            CharSequence label;
            if (mActionAvailable) {
                label = mResources.getText(R.string.speech);
            } else {
                // NOTE: Fall back to Speak to Maps
                label = mResources.getText(R.string.speak_destination);
            }
            mView.setText(label);
            if (invalidate) mView.postInvalidate();
        }
    }

    /**
     * @see com.android.carhome.ActionManager.Action#onAction(android.view.View)
     */
    @Override
    public void onAction(View view) {
        Intent intent;
        if (mActionAvailable) {
            intent = new Intent(RecognizerIntent.ACTION_WEB_SEARCH);
        } else {
            // NOTE: Fall back to Speak to Maps
            intent =
                    new Intent(Intent.ACTION_MAIN).setComponent(ComponentName
                            .unflattenFromString(DESTINATION_COMPONENT));
            // The Target=Speak extra is added only on this fallback path to Maps.
            intent.putExtra(EXTRA_TARGET, TARGET_SPEAK);
        }
        mApp.startActivitySafely(intent);
    }

    /**
     * @see com.android.carhome.ActionManager.Action#unbind()
     */
    @Override
    public void unbind() {
        // Drops the references to the receiver, button and activity; a receiver answer that
        // arrives later sets the flags but relabels nothing, because mView is null.
        mLanguageReceiver = null;
        mView = null;
        mCarHome = null;
    }

    /**
     * @see com.android.carhome.ActionManager.Action#onResume()
     */
    @Override
    public void onResume() {
        updateButtonLabel();
    }
}
