package modules.web;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Query;

public class DomainSecret {

    @Taint(Taints.web)
    private static final Query query_setDomainSecret = new Query(DomainSecret.class, 0, "SELECT web.set_domainSecret(0, '%s', '%s', '%s', '%s')");

    @Cached(Taints.web)
    private static final Query query_getDomainSecret = new Query(DomainSecret.class, 1, "SELECT * FROM web.domainSecrets WHERE domain = '%s'");

    /**
     * A name with fewer than two dot-separated parts, such as localhost, returns null without
     * querying. A missing row also returns null.
     */
    public static DomainSecret getDomainSecret(String domain) {
        String[] parts = domain.split("\\.");
        if(parts.length >= 2){
            domain = parts[parts.length-2] + "." + parts[parts.length-1];
            DataSet ds = query_getDomainSecret.runQuery(escapeLiteral(domain));
            if(ds.next())
                return new DomainSecret(ds);
            else
                return null;
        } else 
            return null;
    }

    public static void setDomainSecret(String domain, String fb_apikey, String fb_secret, String maps_apikey){
        // Uses runQuery because the SQL is a SELECT of a function call. Every value has its quotes
        // doubled first.
        query_setDomainSecret.runQuery(escapeLiteral(domain), escapeLiteral(fb_apikey), escapeLiteral(fb_secret), escapeLiteral(maps_apikey));
    }

    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    private String domain;
    private String fb_apikey;
    private String fb_secret;
    private String maps_apikey;

    public DomainSecret(DataSet ds){
        this.domain = ds.getString("domain");
        this.fb_apikey = ds.getString("fb_apikey");
        this.fb_secret = ds.getString("fb_secret");
        this.maps_apikey = ds.getString("maps_apikey");
    }

    public String getFacebookApiKey(){
        return fb_apikey;
    }

    public String getFacebookSecret(){
        return fb_secret;
    }

    public String getMapsApiKey(){
        return maps_apikey;
    }

    /**
     * Writes under the domain read from the row, so the change lands on the same record.
     */
    public void set(String fb_apikey, String fb_secret, String maps_apikey){
        this.fb_apikey = fb_apikey;
        this.fb_secret = fb_secret;
        this.maps_apikey = maps_apikey;
        setDomainSecret(domain, fb_apikey, fb_secret, maps_apikey);
    }

}
