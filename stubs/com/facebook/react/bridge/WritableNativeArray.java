// Stand-in for React Native's bridge, whose real classes load libreactnativejni and run only on a device.
package com.facebook.react.bridge;

import java.util.ArrayList;

/** Held in a plain list; prints as [{...}, ...]. */
public class WritableNativeArray extends ArrayList<WritableMap> implements WritableArray {
  @Override
  public void pushMap(WritableMap map) {
    add(map);
  }
}
