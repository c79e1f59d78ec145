/*
 * Migration that links legacy events and hearts, keyed by a social-network uid, to app user
 * entities. run first assigns a user to every event that has a facebookUid, then sets appUserId on
 * each heart row, and finally copies short access tokens from app installs onto app users with
 * matching uids. makeUser resolves or creates the user and registers sessions between that user
 * and the relevant app installs.
 */
package modules.web.core;

import common.ProgressAdapter;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import java.util.List;

import modules.EntityFactory;
import modules.web.app.AppUserSessions;
import modules.web.app.iface.AppInstall;
import modules.web.app.iface.AppUser;
import modules.web.app.impl.AppBaseEventImpl;
import modules.web.app.impl.AppInstallImpl;
import modules.web.app.impl.AppUserImpl;

import org.apache.commons.lang.StringUtils;

public class MigrateApp {

  private static final Query query_getEvents = new Query(MigrateApp.class, 0,
                                                         "SELECT * FROM cm.view_events WHERE facebookuid IS NOT NULL");
  
  private static final Query query_getHearts = new Query(MigrateApp.class, 1,
                                                         "SELECT * FROM web.hearts ");

  @Taint(Taints.app)
  private static final Query query_setHeartUser = new Query(MigrateApp.class, 2,
                                                            "UPDATE web.hearts SET appUserId = %d WHERE eventId = %d AND facebookUid = '%s' ");
  
  @Taint(Taints.app)
  private static final Query query_moveFbAccessTokens = new Query(MigrateApp.class, 3,
		  														  "UPDATE web.appUsers SET facebookAccessTokenShort = ai.facebookAccessTokenShort " +
                                                                                                        "FROM web.appInstalls AS ai " +
		  														                        "WHERE ai.facebookUid = appusers.facebookUid ");
  
  /**
   * A uid has two forms: one starting with "X" names an app install whose UUID follows the first
   * two characters, and any other value is taken as the social uid itself.
   */
  private static AppUser makeUser(String facebookUid) {


    if (facebookUid.startsWith("X")) {
      String appInstallUuid = facebookUid.substring(2);
      
      AppInstall appInstall = AppInstallImpl.byUUID(appInstallUuid);
      String fbuid = appInstall.getLegacyFacebookUid();
      
      // An install with no legacy uid gets a user made from the install and its legacy user name,
      // defaulting to "Unknown user", and a session only with that install.
      if (StringUtils.isBlank(fbuid)) {
        String username = appInstall.getLegacyUserName();
        if (StringUtils.isBlank(username)) {
          username = "Unknown user";
        }
        
        AppUser  user = AppUserImpl.getOrMake(appInstall, username);
        AppUserSessions.addSession(appInstall, user);
        return user;
      } else {
        // With a legacy uid, the user is keyed by that uid, and every install carrying it gets a
        // session, in addition to the install named in the X form.
        AppUser user = AppUserImpl.getOrMakeFromFacebookUid(fbuid);
        AppUserSessions.addSession(appInstall, user);
        List<AppInstall> installs = AppInstallImpl.byFacebookUid(fbuid);
        
        for (AppInstall ai : installs) {
          AppUserSessions.addSession(ai, user);
        }
        
        return user;
      }
    } else {
      AppUser user = AppUserImpl.getOrMakeFromFacebookUid(facebookUid);
      List<AppInstall> installs = AppInstallImpl.byFacebookUid(facebookUid);

      for (AppInstall ai : installs) {
        AppUserSessions.addSession(ai, user);
      }

      return user;
    }

  }

  public static void run() {
    DataSet eventds = query_getEvents.runQuery();
  
    ProgressAdapter pa = new ProgressAdapter();
    pa.begin("Events", "", eventds.getSize());
    
    while (eventds.next()) {
      String fbuid = eventds.getString("facebookUid");
      AppUser user = makeUser(fbuid);
      
      // Each row becomes its event entity, and the resolved user is set on it.
      AppBaseEventImpl event = (AppBaseEventImpl) EntityFactory.create(eventds);
      event.setAppUser(user);
      pa.work(1);
    }
    
    pa.end(null);
    
    DataSet heartds = query_getHearts.runQuery();
    pa.begin("Hearts", "", heartds.getSize());
    
    while (heartds.next()) {
      String fbuid = heartds.getString("facebookUid");
      AppUser user = makeUser(fbuid);
      int eventId = heartds.getInt("eventId");
      // Hearts are matched by event id and the raw uid column value, so an X-form value is matched
      // exactly as stored.
      query_setHeartUser.executeQuery(user.getId(), eventId, fbuid);
      List<AppInstall> installs = AppInstallImpl.byFacebookUid(fbuid);
      for (AppInstall ai : installs) {
        AppUserSessions.addSession(ai, user);
      }
      pa.work(1);
    }
    pa.end(null);
    
    // Runs last, after both loops have created the users that this update joins against.
    query_moveFbAccessTokens.executeQuery();
  }
}
