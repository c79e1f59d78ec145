/*
 * Issues and looks up codes tied to a user, each with an expiry time and a used timestamp, all
 * stored in the temporaryCodes table. generateTemporaryCode builds a random code, inserts it with
 * its expiry and reads the row back through getTemporaryCode. Callers then check hasExpired and
 * hasBeenUsed before calling markAsUsed.
 */
package common;

import common.cache.Cached;
import common.cache.NoCup;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import modules.common.iface.User;
import modules.common.impl.UserImpl;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;

public class TemporaryCodes {

  @NoCup
  @Taint(Taints.log)
  private final static Query query_insertCode = new Query(TemporaryCodes.class, 0,
      "INSERT INTO temporaryCodes (code, userId, expirationTime) VALUES ('%s', %d, %d)");
  @NoCup
  @Cached(Taints.log)
  private final static Query query_getCode = new Query(TemporaryCodes.class, 1,
      "SELECT * FROM temporaryCodes WHERE code = '%s'");
  @NoCup
  @Taint(Taints.log)
  private final static Query query_markCodeAsUsed = new Query(TemporaryCodes.class, 2,
      "UPDATE temporaryCodes SET usedTime = EXTRACT(EPOCH FROM NOW())*1000 WHERE code = '%s'");

  public static class TemporaryCode {
    private String code;
    private int userId;
    private long expirationTime;
    private long usedTime;

    public TemporaryCode(DataSet ds) {
      this.code = ds.getString("code");
      this.userId = ds.getInt("userId");
      this.expirationTime = ds.getLong("expirationTime");
      this.usedTime = ds.getLong("usedTime");
    }

    public boolean hasExpired() {
      // Only a time strictly after expirationTime counts as expired; the exact expiry millisecond
      // is still valid.
      return System.currentTimeMillis() > expirationTime;
    }

    public boolean hasBeenUsed() {
      // The update query stores usedTime as epoch milliseconds, so any positive value means the
      // code was used.
      return usedTime > 0;
    }

    public User getUser() {
      return (User) UserImpl.SQL.getEntity(userId);
    }

    public String getEmail() {
      return getUser().getEmail();
    }

    public void markAsUsed() {
      // Updates only the database row; this object's usedTime stays as loaded, so hasBeenUsed
      // answers as before until the code is fetched again.
      query_markCodeAsUsed.executeQuery(code);
    }

    public String getCode() {
      return code;
    }
  }

  public static TemporaryCode generateTemporaryCode(User user) {
    // Default lifetime is 2 * 24 hours, so the code expires 48 hours from now.
    return generateTemporaryCode(user, 2 * 24, TimeUnit.HOURS);
  }

  public static TemporaryCode generateTemporaryCode(User user, long expireIn, TimeUnit unit) {
    // Fifty characters, limited to letters and digits, drawn with SecureRandom.
    String code = RandomStringUtils.random(50, 0, 0, true, true, null, new SecureRandom());
    // Expiry is the current time plus the lifetime in milliseconds; 48 hours adds 172800000.
    query_insertCode.executeQuery(code, user, System.currentTimeMillis() + unit.toMillis(expireIn));
    return getTemporaryCode(code);
  }

  public static TemporaryCode getTemporaryCode(String code) {
    // generated codes are always alphanumeric, anything else cannot match
    if (code == null || !StringUtils.isAlphanumeric(code))
      return null;
    DataSet ds = query_getCode.runQuery(code);
    // Only the first matching row is read; no row returns null, the same as an invalid code.
    if (ds.next()) {
      TemporaryCode c = new TemporaryCode(ds);
      return c;
    }
    return null;
  }

  /**
   * Private so the class holds only static members and is never instantiated.
   */
  private TemporaryCodes() {
  }

}
