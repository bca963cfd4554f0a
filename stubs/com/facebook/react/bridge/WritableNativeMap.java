// Stand-in for React Native's bridge, whose real classes load libreactnativejni and run only on a device.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

/** Held in a plain map; prints as {key=value, ...}. */
public class WritableNativeMap extends LinkedHashMap<String, Object> implements WritableMap {
  @Override
  public void putString(String key, String value) {
    put(key, value);
  }
}
