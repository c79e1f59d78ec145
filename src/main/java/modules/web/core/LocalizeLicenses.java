/*
 * Maintenance routine that fills in missing localized names for referee licenses.
 */
package modules.web.core;

import db.Query;

import java.util.List;

import modules.common.iface.Language;
import modules.common.impl.EntityDescriptionWrapper;
import modules.referee.iface.License;

import org.apache.commons.lang.StringUtils;

public class LocalizeLicenses {


  private final static Query query_getForms = 
    new Query(LocalizeLicenses.class, 1, 
              "SELECT * FROM regman.view_forms " +
              "	WHERE class= %d " +
              "	AND subCupId IN (SELECT id FROM cm.subcups WHERE sportid = %d)");
  
  private static final Query query_getAllLicenses = 
    new Query(LocalizeLicenses.class, 52, 
              "SELECT * FROM cm.entityview_refereelicenses");
  
  public static void fixnames() {
    // For each license, the cup's default language picks the description to check, and a blank
    // name is filled from the license's own name; names that already exist are left unchanged.
    List<License> licenses = query_getAllLicenses.getEntities(License.class);
    for(License l: licenses) {
    	Language lang = l.getEdition().getCup().getDefaultLanguage();
    	EntityDescriptionWrapper edw = new EntityDescriptionWrapper(l, lang, l.getEdition().getCup());
    	String name = edw.getString(EntityDescriptionWrapper.EntityDescriptionContext.RefereeLicenseName);
    	if(StringUtils.isBlank(name)) {
    	  edw.setDescription(EntityDescriptionWrapper.EntityDescriptionContext.RefereeLicenseName, l.getNameString());
    	}
    	// Prints one dot per license as progress, then "done" at the end.
    	System.out.println(".");
    }
    System.out.println("done");
  }
}
