/*
 * Describes the look stored for a cup, with a getter and setter for each of these: logo position
 * and URL, background image and colour, top and title colours, extra CSS and a website link. The
 * owning cup is exposed both as an entity and as its raw id.
 */
package modules.web.core.iface;

import modules.common.iface.Entity;
import modules.cup.iface.Cup;

public interface WebDesign extends Entity {
   
   public Cup getCup();
   
   public int getCupId();
   
   public String getExternalLogoPosition();   
   public void setExternalLogoPosition(String newVal);
   
   public String getBackgroundImageUrl();
   public void setBackgroundImageUrl(String newVal);

   public String getBackgroundColor();
   public void setBackgroundColor(String newVal);

   public String getTopColor();
   public void setTopColor(String newVal);

   public String getTitleColor();
   public void setTitleColor(String newVal);

   public String getLogoUrl();
   public void setLogoUrl(String newVal);

   public String getExtraCSS();
   public void setExtraCSS(String newVal);
   
   public String getLinkToWebSite();
   public void setLinkToWebSite(String newVal);
   
}
