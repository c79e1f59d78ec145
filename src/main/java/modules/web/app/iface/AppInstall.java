/*
 * Describes one installation of the app: its uuid, device details, push token and method, package
 * name, blocked flag and the live match the install intends to follow. getCurrentUser and
 * isLoggedIn report which app user, if any, is linked to the install.
 */
package modules.web.app.iface;

import common.push.PushManager;

import modules.common.iface.Entity;

public interface AppInstall extends Entity
{
    String getUUID();

    String getDeviceUUID();

    String getLegacyFacebookUid();

    boolean isLoggedIn();

    AppUser getCurrentUser();

    /**
     * The four device values are always given together, so callers must supply every one of them
     * even when changing only one.
     */
    void setDevice(String deviceUuid, String deviceModel, String devicePlatform, String deviceOSVersion);

    int getIntendedLiveMatchId();

    void setIntendedLiveMatchId(int matchId);

    String getLegacyUserName();

    void setPushToken(String pushToken, String pushMethod);

    String getAppPackageName();
    void setAppPackageName(String appPackageName);

    String getPushToken();

    PushManager.Methods getPushMethod();

    String getDevicePlatform();

    String getDeviceOSVersion();

    boolean isBlocked();

    void setIsBlocked(boolean isblocked);
}
