package com.Welberex.SnarkBusters2.Connect2Media;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
