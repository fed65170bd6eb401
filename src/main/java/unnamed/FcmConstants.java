package unnamed;

/**
 * Names shared by the notification promo: its preferences file, the launch intent's extras, and
 * the text shown where no native ad could be had.
 */
public final class FcmConstants {
    public static final String PREFS_NAME = "fcm_prefs";
    public static final String EXTRA_PACKAGE_NAME = "appPackageName";
    public static final String EXTRA_IMAGE_URL = "imageUrl";
    public static final String FALLBACK_MESSAGE = "More video apps are coming soon.";

    private FcmConstants() {
    }
}
