/*
 * Loads Facebook application rows from the web.entityView_facebookApps view and keeps them as
 * entities. The static lookups run one of three queries: by id, by cup, or by cup and domain. The
 * DataSet constructor copies the columns into fields. Each setter first changes the in-memory
 * field and then writes the same value to the web.facebookApps column through the inherited set
 * call. getCup looks the cup up again from the stored id on every call.
 */
package modules.web.core.impl;

import db.DataSet;
import db.Query;

import java.util.List;

import modules.common.EntityTable;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Cup;
import modules.cup.impl.CupImpl;
import modules.web.core.iface.FacebookApp;

@EntityTable("web.facebookApps")
public class FacebookAppImpl extends EntityImpl implements FacebookApp {

   private static final Query SQL = new Query(FacebookAppImpl.class, 0,
         "SELECT * " +
         "FROM web.entityView_facebookApps " +
         "WHERE id = %d");

   private static final Query byCup = new Query(FacebookAppImpl.class, 1,
         "SELECT * " +
         "FROM web.entityView_facebookApps " +
         "WHERE cupId = %d" );
   
   
   /**
    * The cup id fills the %d and the domain fills the quoted %s, so byDomain must pass its
    * arguments cup first and domain second.
    */
   private static final Query byDomainAndCup = new Query(FacebookAppImpl.class, 2,
         "SELECT * " +
         "FROM web.entityView_facebookApps " +
         "WHERE cupId = %d AND domain = '%s'");
   
   
   public static FacebookApp get(int id) {
      return (FacebookApp) SQL.getEntity(id);
   }

   public static List<FacebookApp> byCup(Cup cup) {
      return byCup.getEntities(FacebookApp.class, cup);
   }

   
   public static FacebookApp byDomain(String domain, Cup cup) {
      return (FacebookApp)byDomainAndCup.getEntity(cup, domain);
   }
   
   private static final long serialVersionUID = -2590302627556505484L;

	

	private String apiKey;
	private String secret;
	private String domain;
	/**
	 * Kept as a plain id, and no Cup object is held by this entity, so each getCup call runs a
	 * fresh lookup.
	 */
	private int cupId;
	
   
	public FacebookAppImpl(DataSet rs) {
	   super(rs);
      apiKey = rs.getString("apiKey");		
      secret = rs.getString("secret");		
		domain = rs.getString("domain");		
      cupId = rs.getInt("cupId");		
	}
	
	public String getApiKey() {
		return apiKey;
	}
	
	public void setApiKey(String newVal) {
		this.apiKey = newVal;
		set("web.facebookApps", "apiKey", newVal);
	}

	public String getSecret() {
		return secret;
	}
	
	public void setSecret(String newVal) {
		this.secret = newVal;
		set("web.facebookApps", "secret", newVal);
	}
	
	public String getDomain() {
		return domain;
	}
	
	public void setDomain(String newVal) {
		this.domain = newVal;
		set("web.facebookApps", "domain", newVal);
	}

   @Override
   public Cup getCup() {
      return (Cup) CupImpl.SQL.getEntity(cupId);
   }

}
