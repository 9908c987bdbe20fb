/*
 * Registers both native plugins before super.onCreate, so the Capacitor bridge that call builds
 * already knows them.
 */
package com.jalvanor.learning;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(StudyFilesPlugin.class);
        registerPlugin(SecureSessionPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
