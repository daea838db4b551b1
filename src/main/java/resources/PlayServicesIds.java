package resources;

/** String resource ids from Google Play services. */
public final class PlayServicesIds {
    /**
     * Compile-time constant, so Java inlines it into callers; if the resource id changes, callers
     * must be recompiled.
     */
    public static final int common_google_play_services_unknown_issue = 0x7f0e001f;
}
