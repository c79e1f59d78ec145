/*
 * Checks email addresses against the blacklist of the request's cup, and produces or verifies the
 * numeric code that Blacklisted.secret derives from the cup and the address.
 */
package modules.web.tools;

import common.mail.Blacklisted;

import modules.web.core.WebRequest;

public class BlacklistTool {
  private WebRequest wr;
  
  public BlacklistTool(WebRequest web2Request) {
    this.wr = web2Request;
  }

  public boolean isValidCode(String email, int code) {
    return Blacklisted.secret(wr.getCup(), email) == code;
  }

  public boolean isBlacklisted(String email) {
    return Blacklisted.isBlacklisted(wr.getCup(), email);
  }

  public int getCode(String email) {
    return Blacklisted.secret(wr.getCup(), email);
  }
}
