package vxg.mediaonvif.sdk;

/**
 * Build-time switches; every flag is off except LOG.
 */
public class DebugGuard {
    public static final boolean ONLY_ARMEABI = false;
    public static final boolean X64_LOAD_LIBRARY = false;
    public static final boolean EXTERNAL_LOAD_LIBRARY = false;
    public static final boolean LOG = true;
}
