/*
 * Describes a stored Facebook application linked to a cup, with a readable and writable API key,
 * secret and domain.
 */
package modules.web.core.iface;

import modules.common.iface.Entity;
import modules.cup.iface.Cup;

public interface FacebookApp extends Entity {
   
   public Cup getCup();
      
   public String getApiKey();   
   public void setApiKey(String newVal);   

   public String getSecret();   
   public void setSecret(String newVal);   

   public String getDomain();   
   public void setDomain(String newVal);   
   
}
