package com.android.carhome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;

/**
 * Starts the web search activity in car dock mode and immediately finishes.
 */
public class StartVoiceSearchActivity extends Activity {
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent startWebSearchIntent = new Intent(RecognizerIntent.ACTION_WEB_SEARCH);
        // The "car_dock" key is the only marker this intent carries of the car dock mode the class
        // describes.
        startWebSearchIntent.putExtra("car_dock", true);
        
        // Launch the web search activity through the application
        ((CarHomeApplication) getApplication()).startActivitySafely(startWebSearchIntent);
        
        // Make this activity go away
        finish();
    }
}
