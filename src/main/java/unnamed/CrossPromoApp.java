/*
 * Mutable holder for one promoted app; each field stays null until its setter runs, and
 * CrossPromoAdapter reads only the name and icon URL when binding a row.
 */
package unnamed;

/**
 * One app of the cross-promotion list: its name, package and icon URL.
 */
public class CrossPromoApp {
    private String appName;
    private String appPackage;
    private String iconUrl;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public void setAppPackage(String appPackage) {
        this.appPackage = appPackage;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }
}
