/*
 * Declares an installed client with its platform and creation date, and logs its location pings,
 * user logins and traceroute results.
 */
package modules.common.iface;

import java.util.Date;

public interface ClientInstall extends Entity {
    public String getPlatform();
    public Date getCreated();
    public void logPing(double latitude, double longitude);
    public void logUserLogin(User user);
    public void logTraceRt(String hops, String result);
}
