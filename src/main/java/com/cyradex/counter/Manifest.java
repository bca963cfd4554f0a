/*
 * Holds one custom permission name, prefixed with the app package, for code to reference.
 */
package com.cyradex.counter;

public final class Manifest {
  public static final class permission {
    /**
     * 穿山甲申明的权限
     */
    public static final String TT_PANGOLIN = "com.cyradex.counter.openadsdk.permission.TT_PANGOLIN";
  }
}
