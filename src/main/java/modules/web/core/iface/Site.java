/*
 * Describes a hosted site: its hostname, skin, wrapper and owning cup, its default and available
 * languages, and an embedding chosen per language. SitePaths pairs each named site section with a
 * fixed path, such as Profile with "/profile".
 */
package modules.web.core.iface;

import java.util.List;

import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.cup.iface.Cup;
import modules.web.core.impl.SiteEmbedding;

public interface Site extends Entity {
	
   public static enum SitePaths {
      
      Login("/login"),
      Profile("/profile")      
      ;
      
      private String path;
      
      private SitePaths(String path) {
         this.path = path;
      }
      
      public String getPath() {
         return path;
      }
      
   }
   
	public String getHostname();
	public void setHostname(String newVal);

	public String getSkin();
	public void setSkin(String newVal);
   
	public String getWrapper();
	public void setWrapper(String newVal);

	public Cup getCup();
	/**
	 * Takes a cup id, while getCup returns the resolved Cup.
	 */
	public void setCup(int cupId);
	
   public Language getDefaultLanguage();

   public List<Language> getLanguages();
   
   public SiteEmbedding getEmbedding(Language language);

}
