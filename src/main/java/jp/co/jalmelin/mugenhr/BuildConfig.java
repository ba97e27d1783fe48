package jp.co.jalmelin.mugenhr;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
