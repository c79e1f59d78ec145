/*
 * Maps external domains to a cup and host type in web.rel_externalCupDomains. Lookups by domain
 * use one query whose Filter annotation carries the domain condition. add can also register the
 * domain in CustomDomains, which starts its IP and certificate checks.
 */
package modules.web;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Filter;
import db.Query;

import modules.cup.iface.Cup;
import modules.web.core.util.generator.UrlGenerator;

public class ExternalDomain {

	@Cached(Taints.persistant)
	@Filter("domain='%s'")
	private static final Query query_getExternalDomain = 
		new Query(ExternalDomain.class, 0, "SELECT * FROM web.rel_externalCupDomains");

	private static String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	public static boolean exists(String domain){
		return query_getExternalDomain.exist(escapeLiteral(domain));
	}

	public static DataSet get(String domain){
		return query_getExternalDomain.runQuery(escapeLiteral(domain));
	}

	@Cached(Taints.persistant)
	private static final Query query_getExternalDomainForCupHostType = 
		new Query(ExternalDomain.class, 1, "SELECT * FROM web.rel_externalCupDomains WHERE cupId = %d AND hostType = '%s'");

	/**
	 * Passes the Cup and HostType objects themselves to the query. Returns the domain of the first
	 * matching row, or null when there is none.
	 */
	public static String getExternalDomain(Cup cup, UrlGenerator.HostType hostType){
		DataSet ds = query_getExternalDomainForCupHostType.runQuery(cup, hostType);
		if(ds.next()){
			return ds.getString("domain");
		}
		return null;
	}

	@Taint(Taints.persistant)
	private static Query query_setExternalDomain = 
		new Query(ExternalDomain.class, 2, "INSERT INTO web.rel_externalCupDomains (domain, cupid, hosttype) " +
				  "VALUES ('%s', %d, '%s')");

	/**
	 * Inserts first. With addToCustomDomains true, the domain is also added to CustomDomains and
	 * its check is queued at once.
	 */
	public static void add(String domain, Cup cup, UrlGenerator.HostType hostType, boolean addToCustomDomains){
		query_setExternalDomain.executeQuery(escapeLiteral(domain), cup, escapeLiteral(hostType.toString()));
		if(addToCustomDomains){
			CustomDomains.add(domain, true);
		}
	}

}
