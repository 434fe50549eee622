package com.dradedor.cofidoc.utils;

/**
 * Names of the shared preferences file and of its keys.
 */
public class Constants {

    public static final String SHAREDPREF_KEY = "com.dradedor.cofidoc.PREFERENCES";
    public static final String SHAREDPREF_IS_DARK_MODE = "IS_DARK_MODE";
}
