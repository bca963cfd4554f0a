// Stand-in for React Native's bridge, whose real classes load libreactnativejni and run only on a device.
package com.facebook.react.bridge;

public interface WritableMap {
  void putString(String key, String value);
}
