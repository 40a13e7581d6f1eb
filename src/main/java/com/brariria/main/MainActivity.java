/*
 * Hosts the Flutter app in a fragment-capable activity and registers the generated plugins as soon
 * as it is created.
 */
package com.brariria.main;

import android.os.Bundle;

import io.flutter.app.FlutterFragmentActivity;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class MainActivity extends FlutterFragmentActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    GeneratedPluginRegistrant.registerWith(this);
  }
}
