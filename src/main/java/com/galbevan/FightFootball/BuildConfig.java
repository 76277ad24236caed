package com.galbevan.FightFootball;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
