package com.solrebex.tsm;

import android.util.Log;

/**
 * Stand-in for the video renderer's debug logging: printf-style lines to the Android log while
 * the debug flag is on.
 */
public class Logging {
  private static final String TAG = "TSM";

  public static void LogDebugPrint(boolean isDebug, String format, Object... args) {
    if (isDebug) {
      Log.d(TAG, args.length == 0 ? format : String.format(format, args));
    }
  }
}
