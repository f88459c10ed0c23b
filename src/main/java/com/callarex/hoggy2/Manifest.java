package com.callarex.hoggy2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * The permission name is the application id plus a permission suffix.
   */
  public static final class permission {
    public static final String C2D_MESSAGE = "com.callarex.hoggy2.permission.C2D_MESSAGE";
  }
}
