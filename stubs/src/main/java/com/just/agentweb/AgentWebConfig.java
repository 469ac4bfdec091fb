/*
 * Stand-in for the AgentWeb library (com.just.agentweb), which no registry reached here serves.
 */
package com.just.agentweb;

import android.content.Context;

import java.io.File;

public final class AgentWebConfig {

  private AgentWebConfig() {
  }

  /** Deletes what the app's cache directory holds. */
  public static void clearDiskCache(Context context) {
    File[] files = context.getCacheDir().listFiles();
    if (files != null) {
      for (File file : files) {
        delete(file);
      }
    }
  }

  private static void delete(File file) {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        delete(child);
      }
    }
    file.delete();
  }
}
