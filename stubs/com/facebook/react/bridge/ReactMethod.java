// Stand-in for React Native's bridge, whose real classes load libreactnativejni and run only on a device.
package com.facebook.react.bridge;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a module's method that JavaScript may call. */
@Retention(RetentionPolicy.RUNTIME)
public @interface ReactMethod {
}
