package com.Bralatro.iMeter.sketch3;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
