/*
 * Builds a HostActivity and collects every module from both packages into a map keyed by getName.
 * It then makes three calls through reflection, printing what each callback receives and which
 * screen, if any, each call opened. Each opened screen is built from its recorded intent and
 * backed out of. Its result is then passed to the host, which forwards it to the React context.
 */
package com.cysavik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cyradex.counter.ChannelHelperPackage;
import com.cysavik.core.CysaVikPackage;
import com.cysavik.core.HostActivity;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The start: does React Native's part and no more. It loads the packages, finds the modules by
 * name and calls them as JavaScript does; a screen that a call opens is left with back. It asserts
 * nothing, and runs only when named: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

  /**
   * A later module with the same name replaces an earlier one.
   */
  private final Map<String, NativeModule> modules = new HashMap<>();
  private HostActivity host;

  @Test
  public void start() throws Exception {
    host = Robolectric.setupActivity(HostActivity.class);
    // Both packages share the host's single React context.
    for (ReactPackage reactPackage : Arrays.asList(new CysaVikPackage(), new ChannelHelperPackage()))
      for (NativeModule module : reactPackage.createNativeModules(host.reactContext))
        modules.put(module.getName(), module);

    // Each call consumes its own started screen before the next call runs, so the printed screens
    // line up with the calls.
    call("ChannelHelperModule", "getChannel", print("getChannel callback"));
    call("CysaVik", "selectImages", print("selectImages done"), print("selectImages cancel"));
    call("CysaVik", "launchCamera", print("launchCamera done"), print("launchCamera cancel"));
  }

  private static Callback print(String name) {
    // Each callback prints its name and its arguments through Arrays.toString.
    return args -> System.out.println(name + " gets " + Arrays.toString(args));
  }

  /** As JavaScript's NativeModules[module][method](...callbacks). */
  private void call(String module, String method, Object... callbacks) throws Exception {
    NativeModule target = modules.get(module);
    // Every public @ReactMethod with that name is invoked with all the callbacks as arguments. An
    // unknown module name leaves target null, and this line then fails.
    for (Method m : target.getClass().getMethods())
      if (m.getName().equals(method) && m.isAnnotationPresent(ReactMethod.class))
        m.invoke(target, callbacks);
    // getNext removes the recorded start, so a later call sees only the screen it opened itself.
    ShadowActivity.IntentForResult opened = shadowOf(host).getNextStartedActivityForResult();
    System.out.println(module + "." + method + " opens " + (opened == null ? "no screen" : opened.intent.getComponent().getClassName()));
    if (opened == null)
      return;
    Activity screen = Robolectric.buildActivity(Class.forName(opened.intent.getComponent().getClassName())
        .asSubclass(Activity.class), opened.intent).setup().get();
    // Back sets the screen's result code and intent, which the host then receives as though the
    // screen had finished normally.
    screen.onBackPressed();
    shadowOf(host).receiveResult(opened.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
  }
}
