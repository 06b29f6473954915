/*
 * Extends the base car home screen so that, after the inherited actions are set up, three more
 * actions are registered under fixed keys.
 */
package com.google.android.carhome;

public class CarHome extends com.android.carhome.CarHome {

    @Override
    protected void setupActions() {
        super.setupActions();
        getActionManager().registerAction("navigate", new NavigateAction(this));
        getActionManager().registerAction("freedrive", new FreeDriveAction(this));
        getActionManager().registerAction("voicesearch", new VoiceSearchActionGoogle(this));
    }
}
