package jp.co.calrabex.metapspack;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
