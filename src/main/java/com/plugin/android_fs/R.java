package com.plugin.android_fs;

public final class R {
  private R() {}
}
