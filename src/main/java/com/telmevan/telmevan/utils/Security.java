package com.telmevan.telmevan.utils;

/**
 * The three parts of the Google Play billing public key. These are placeholders that make no
 * valid key, so no purchase can be verified until the real parts are put in.
 */
public class Security {
    public static String getStartBit() {
        return "PLACEHOLDER_START";
    }

    public static String getMiddleBit() {
        return "PLACEHOLDER_MIDDLE";
    }

    public static String getEndBit() {
        return "PLACEHOLDER_END";
    }
}
