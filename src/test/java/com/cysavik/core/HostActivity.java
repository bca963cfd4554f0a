package com.cysavik.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.ReactApplicationContext;

/** Stands for React Native's activity: the current one, handing its results to the modules. */
public class HostActivity extends Activity {
  public ReactApplicationContext reactContext;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    reactContext = new ReactApplicationContext(this);
    reactContext.onHostResume(this);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    reactContext.onActivityResult(this, requestCode, resultCode, data);
  }
}
