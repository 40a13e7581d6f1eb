package io.flutter.plugins;

import io.flutter.plugin.common.PluginRegistry;

import com.lordevel.plugin.md.uftmd.UftMdPlugin;

/**
 * Registers the app's plugins with the host activity.
 */
public final class GeneratedPluginRegistrant {
  public static void registerWith(PluginRegistry registry) {
    UftMdPlugin.registerWith(registry.registrarFor("com.lordevel.plugin.md.uftmd.UftMdPlugin"));
  }
}
