// Stand-in for React Native's bridge, whose real classes load libreactnativejni and run only on a device.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class ReactApplicationContext extends ContextWrapper {
  private final List<ActivityEventListener> listeners = new ArrayList<>();
  private Activity currentActivity;

  public ReactApplicationContext(Context context) {
    super(context.getApplicationContext());
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    listeners.add(listener);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  /** The host's part: its activity comes to the front. */
  public void onHostResume(Activity activity) {
    currentActivity = activity;
  }

  /** The host's part: its activity hands on each result it gets. */
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : listeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }
}
