// Stand-in for the Flutter embedding, which no registry here serves: only the members that the app calls.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/** Flutter's tool generates this file; the app uses no plugins, so there is none to register. */
public final class GeneratedPluginRegistrant {
  public static void registerWith(FlutterEngine flutterEngine) {
  }
}
