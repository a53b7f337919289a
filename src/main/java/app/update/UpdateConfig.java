package app.update;

/**
 * Switch for the QQ score-upload pages (screens 39 and 37): while it is set, the points page shows
 * the exchange rule and cannot be paged, and its back key clears it.
 */
public final class UpdateConfig {
    /**
     * Static, so one switch is shared by every screen; false until set.
     */
    public static boolean enabled;
}
