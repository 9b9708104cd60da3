package com.selletor.config;

/**
 * One status source: its folder, the name of the preference file and key that hold the time its
 * screen last recorded, and the notification posted for it.
 */
public class SaveSettings {

    private String statusFolderPath;
    private String preferenceKey;
    private int notificationId;
    private String notificationText;
    private int notificationIcon;

    /**
     * Every field is set once here and there are no setters, so one instance describes one source
     * for as long as it lives.
     */
    public SaveSettings(String statusFolderPath, String preferenceKey, int notificationId, String notificationText, int notificationIcon) {
        this.statusFolderPath = statusFolderPath;
        this.preferenceKey = preferenceKey;
        this.notificationId = notificationId;
        this.notificationText = notificationText;
        this.notificationIcon = notificationIcon;
    }

    public String getStatusFolderPath() {
        return statusFolderPath;
    }

    /**
     * Used both as the preference file name and as the key inside it.
     */
    public String getPreferenceKey() {
        return preferenceKey;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public String getNotificationText() {
        return notificationText;
    }

    public int getNotificationIcon() {
        return notificationIcon;
    }
}
