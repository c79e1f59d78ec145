/*
 * Reports the service healthy only when a fixed health-check user can be read from the database
 * and no file named "nohealth" exists in the working directory.
 */
package modules.web.core;

import common.cache.NoCache;

import db.Query;

import java.io.File;

import modules.common.iface.User;

public class HealthCheck {

  @NoCache
  private static Query query_healthTest = new Query(HealthCheck.class, 0,
                                                    "SELECT * FROM entityView_users WHERE email = 'healthcheck@user.example'");
  
  private static boolean dbtest() {
    User user = (User) query_healthTest.getEntity();
    return user != null;
  }
  
  private static boolean filetest() {
    // Creating this file marks the instance unhealthy without touching the database.
    return ! new File("nohealth").exists();
  }
  
  public static boolean healthy() {
    // Because of short-circuiting, the file test runs only after the database test passes.
    return dbtest() && filetest();
  }
}
