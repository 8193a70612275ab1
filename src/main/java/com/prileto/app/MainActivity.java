/*
 * Hosts the Capacitor web bridge and registers the study timer plugin before super.onCreate builds
 * the bridge.
 */
package com.prileto.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(StudyTimerActivityPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
