/*
 * Gives React Native the single CysaVik native module when it builds its module list, plus an
 * empty list of view managers.
 */
package com.cysavik.core;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers CysaVikModule with React Native; this package supplies no view managers.
 */
public class CysaVikPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(
          ReactApplicationContext reactContext) {
      // Each call builds a new module, whose constructor registers its own activity listener and
      // replaces the static CysaVikModule.context.
      return Arrays.<NativeModule>asList(new CysaVikModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
      return Collections.emptyList();
  }
}
