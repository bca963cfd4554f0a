package com.cysavik.util;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ActivityEventListener;

/**
 * An ActivityEventListener that does nothing, so a listener overrides only what it needs.
 */
public class BaseActivityEventListener implements ActivityEventListener {

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
  }

  @Override
  public void onNewIntent(Intent intent) {
  }
}
