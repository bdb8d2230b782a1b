package com.lormetec.jczst;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
