package com.solrebex.tsm;

/**
 * Stand-in for the video renderer's helpers.
 */
public class Utils {

  /**
   * Smallest power of two not below x (texture sizes), e.g. 176 gives 256 and 256 stays 256.
   */
  public static int clp2(int x) {
    return x <= 1 ? 1 : Integer.highestOneBit(x - 1) << 1;
  }
}
