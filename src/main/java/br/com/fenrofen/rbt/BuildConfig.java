package br.com.fenrofen.rbt;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "pe.com.rbt.android";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "prodPeru";
    public static final int VERSION_CODE = 100043;
    public static final String VERSION_NAME = "PE-1.1.35";
    public static final String FLAVOR_enviroment = "prod";
    public static final String FLAVOR_ct = "peru";
}
