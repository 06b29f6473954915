package com.android.carhome;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Action item that starts the voice search. The button is disabled when no activity handles
 * the web search intent.
 */
public class VoiceSearchAction implements ActionManager.Action {
    private Resources mResources;
    private LayoutInflater mInflater;
    private CarHome mCarHome;
    private CarHomeApplication mApp;
    private boolean mAvailable;

    /**
     * @param carHome The activity the buttons belong to.
     * @param available Whether an activity handles {@link RecognizerIntent#ACTION_WEB_SEARCH}.
     */
    public VoiceSearchAction(CarHome carHome, boolean available) {
        mCarHome = carHome;
        mAvailable = available;
        Context ctx = mCarHome.getBaseContext();
        mApp = (CarHomeApplication) mCarHome.getApplication();
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResources = ctx.getResources();
    }

    /**
     * @see com.android.carhome.ActionManager.Action#createView(android.view.ViewGroup,
     *      com.android.carhome.ActionInfo)
     */
    @Override
    public View createView(ViewGroup parent, ActionInfo actionInfo) {
        CharSequence label = mResources.getString(R.string.speech);
        Drawable icon = mResources.getDrawable(R.drawable.ic_voicesearch);
        icon.setColorFilter(mApp.getTintingColorFilter());
        Button view = (Button) mInflater.inflate(R.layout.button, parent, false);
        view.setText(label);
        view.setTextColor(mApp.getTintingColor());
        view.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        view.setTag(actionInfo);
        // Clicks go to the CarHome activity, which receives the ActionInfo through the view tag.
        view.setOnClickListener(mCarHome);
        // Without a recognizer the button stays but cannot be tapped.
        view.setEnabled(mAvailable);
        return view;
    }

    /**
     * @see com.android.carhome.ActionManager.Action#onAction(android.view.View)
     */
    @Override
    public void onAction(View view) {
        mApp.startActivitySafely(new Intent(RecognizerIntent.ACTION_WEB_SEARCH));
    }

    /**
     * @see com.android.carhome.ActionManager.Action#unbind()
     */
    @Override
    public void unbind() {
    }

    /**
     * @see com.android.carhome.ActionManager.Action#onResume()
     */
    @Override
    public void onResume() {
    }
}
