/*
 * Maps an install row into an entity holding device, push, package and legacy account fields, all
 * copied from the DataSet when the object is built. Static finders look installs up by uuid,
 * device uuid, legacy Facebook uid or cup package name through cached queries on
 * web.entityView_appInstalls. Setters store changes through easySet under the same column names
 * the constructor reads. The current user is not a column: it is resolved on each call through
 * AppUserSessions, the same registry that AppUserImpl.login writes to.
 */
package modules.web.app.impl;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.push.PushManager;

import db.DataSet;
import db.Query;

import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Cup;
import modules.web.app.AppUserSessions;
import modules.web.app.iface.AppInstall;
import modules.web.app.iface.AppUser;

@Cached(Taints.app) @Taint(Taints.app)
@EntityTable("web.appInstalls")
public class AppInstallImpl extends EntityImpl implements AppInstall
{
    /**
     * Starts a new install through EntityFactory, passing the uuid as its only construction
     * argument.
     */
    public static AppInstall construct(String uuid)
    {
        return EntityFactory.construct(AppInstallImpl.class, uuid);
    }

    /**
     * Yields at most one row: if several rows share a uuid, the one whose deviceUuid sorts highest
     * in descending order is returned.
     */
    @Cached(Taints.app)
    private static final Query query_byUUID = new Query(AppInstallImpl.class, 0,
            "SELECT * FROM web.entityView_appInstalls " +
            "WHERE uuid = '%s' " +
            "ORDER BY deviceUuid DESC LIMIT 1");
    public static AppInstall byUUID(String token)
    {
        return (AppInstall) query_byUUID.getEntity(token);
    }

    /**
     * Unlike the uuid lookup this query has no LIMIT, so one device uuid can return several
     * installs.
     */
    @Cached(Taints.app)
    private static final Query query_byDeviceUUID = new Query(AppInstallImpl.class, 1,
            "SELECT * FROM web.entityView_appInstalls " +
                    "WHERE deviceuuid = '%s'");
    public static List<AppInstall> byDeviceUUID(String deviceUuid)
    {
        return query_byDeviceUUID.getEntities(AppInstall.class, deviceUuid);
    }

    @Cached(Taints.app)
    private static final Query query_byFacebookUid = new Query(AppInstallImpl.class, 2,
            "SELECT * FROM web.entityView_appInstalls " +
                    "WHERE facebookuid = '%s'");
    /**
     * Matches installs whose package name is the literal "CupApp_" followed by the value the query
     * formats for the cup, so it only finds installs whose package name follows that pattern.
     */
    @Cached(Taints.app)
    private static final Query query_byCup = new Query(AppInstallImpl.class, 3,
            "SELECT * FROM web.entityView_appInstalls " +
                    "WHERE apppackagename = 'CupApp_%s'");

    public static List<AppInstall> byFacebookUid(String fbuid)
    {
        return query_byFacebookUid.getEntities(AppInstall.class, fbuid);
    }
    public static List<AppInstall> byCup(Cup cup)
    {
        return query_byCup.getEntities(AppInstall.class, cup);
    }

    /**
     * These fields are a snapshot taken in the constructor; the getters return them, and the
     * setters write through easySet, whose column keys (for example the lowercase "isblocked")
     * must match the names read here.
     */
    private String uuid;
    private String pushToken;
    private String pushMethod;
    private String deviceUuid;
    private String deviceModel;
    private String devicePlatform;
    private String deviceOSVersion;
    private String appPackageName;
    private String facebookUid;
    private int intendedLiveMatchId;
    private String username;
    private boolean isblocked;

    public AppInstallImpl(DataSet rs)
    {
        super(rs);
        this.uuid = rs.getString("uuid");
        this.pushToken = rs.getString("pushToken");
        this.pushMethod = rs.getString("pushMethod");
        this.deviceUuid = rs.getString("deviceUuid");
        this.deviceModel = rs.getString("deviceModel");
        this.devicePlatform = rs.getString("devicePlatform");
        this.deviceOSVersion = rs.getString("deviceOSVersion");
        this.appPackageName = rs.getString("appPackageName");
        this.facebookUid = rs.getString("facebookUid");
        this.intendedLiveMatchId = rs.getInt("intendedLiveMatchId");
        this.username = rs.getString("username");
        this.isblocked = rs.isTrue("isblocked");
    }

    @Override
    public String getUUID()
    {
        return uuid;
    }

    @Override
    public String getDeviceUUID()
    {
        return deviceUuid;
    }

    @Override
    public String getLegacyFacebookUid()
    {
        return facebookUid;
    }

    /**
     * Each column is written by a separate easySet call, in the same order as the parameters.
     */
    @Override
    public void setDevice(String deviceUuid, String deviceModel, String devicePlatform,
                          String deviceOSVersion)
    {
        easySet("deviceUuid", deviceUuid);
        easySet("deviceModel", deviceModel);
        easySet("devicePlatform", devicePlatform);
        easySet("deviceOSVersion", deviceOSVersion);
    }

    @Override
    public int getIntendedLiveMatchId()
    {
        return intendedLiveMatchId;
    }

    @Override
    public void setIntendedLiveMatchId(int id)
    {
        easySet("intendedLiveMatchId", id);
    }

    /**
     * No flag is stored; the answer depends on whether AppUserSessions currently links a user to
     * this install, so it can change between calls.
     */
    @Override
    public boolean isLoggedIn()
    {
        return getCurrentUser() != null;
    }

    @Override
    public AppUser getCurrentUser()
    {
        return AppUserSessions.getUser(this);
    }

    @Override
    public String getLegacyUserName()
    {
        return username;
    }

    @Override
    public String getAppPackageName()
    {
        return appPackageName;
    }

    @Override
    public void setAppPackageName(String pkg)
    {
        easySet("appPackageName", pkg);
    }

    /**
     * Token and method are written together so that getPushMethod always refers to the method that
     * belongs to the stored token.
     */
    @Override
    public void setPushToken(String pushToken, String pushMethod)
    {
        easySet("pushToken", pushToken);
        easySet("pushMethod", pushMethod);
    }

    @Override
    public String getPushToken()
    {
        return pushToken;
    }

    /**
     * Enum valueOf throws IllegalArgumentException when the stored text is not a constant name of
     * PushManager.Methods, and NullPointerException when it is null.
     */
    @Override
    public PushManager.Methods getPushMethod()
    {
        return PushManager.Methods.valueOf(pushMethod);
    }


    @Override
    public String getDevicePlatform()
    {
        return devicePlatform;
    }

    @Override
    public String getDeviceOSVersion()
    {
        return deviceOSVersion;
    }

    @Override
    public boolean isBlocked()
    {
        return isblocked;
    }

    @Override
    public void setIsBlocked(boolean isblocked)
    {
        easySet("isblocked", isblocked);
    }
}
