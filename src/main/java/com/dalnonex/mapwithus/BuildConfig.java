package com.dalnonex.mapwithus;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
