// Stand-in for React Native's bridge, whose real classes load libreactnativejni and run only on a device.
package com.facebook.react.bridge;

public interface WritableArray {
  void pushMap(WritableMap map);
}
