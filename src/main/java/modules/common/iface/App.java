/*
 * Declares the contract for a mobile app tied to a Cup. It covers the app's Android and Apple
 * names, the Apple certificate file path and password, and a camera switch. It also covers tab
 * titles per Language, install counts per platform and the iOS bundle version in review.
 */
package modules.common.iface;

import modules.cup.iface.Cup;

public interface App extends Entity {

	public Cup getCup();

    public String getAndroidName();
    public void setAndroidName(String androidName);

    public String getAppleName();
    public void setAppleName(String appleName);

    public String getAppleCertFilePath();
    public void setAppleCertFilePath(String appleCertFilePath);

    public String getApplePassword();
    public void setApplePassword(String applePassword);

    public boolean isCameraEnabled();
    public void setCameraEnabled(boolean cameraEnabled);
    
    /**
     * Each tab title is asked for in a given Language, so one app can show different titles per
     * client language.
     */
    public String getSponsorTabTitle(Language language);
    public String getNewsTabTitle(Language language);
    public String getOffersTabTitle(Language language);
    public String getMapTabTitle(Language language);
    public String getGroupsTabTitle(Language language);

    /**
     * Installs are counted separately per platform, as plain ints.
     */
    public int getAppleInstalls();
    public int getAndroidInstalls();

    public String getIosBundleVersionInReview();
    public void setIosBundleVersionInReview(String version);
}
