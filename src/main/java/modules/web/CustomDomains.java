package modules.web;

import common.PasswordManager;
import common.Util;
import common.cache.Cached;
import common.cache.NoCache;
import common.cache.NoCup;
import common.cache.Taint;
import common.cache.Taints;
import common.log.Logga;
import common.task.BooleanResult;
import common.task.LocalWhenDeveloping;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskResult;

import db.DataSet;
import db.Query;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class CustomDomains {

    /**
     * Row view that keeps only the domain column of a customDomains result.
     */
    public static class CustomDomain {
        private String domain;

        public CustomDomain(DataSet ds){
            this.domain = ds.getString("domain");
        }

        public String getDomain() {
            return domain;
        }
    }

    /**
     * Insert for a new domain; the argument must already have its quotes doubled by escapeLiteral.
     */
    @Taint(Taints.web)
    private static final Query query_insert = new Query(CustomDomains.class, 1, "INSERT INTO web.customDomains (domain) VALUES ('%s')");

    /**
     * Doubles single quotes so a value fits inside a quoted SQL literal, e.g. a'b.com becomes
     * a''b.com; null stays null.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Inserts only when get finds no row, so repeated calls do not add the domain twice.
     * runImmediately queues a RunSingleDomainTask whether or not the row was new.
     */
    public static void add(String domain, boolean runImmediately) {
        if(!exists(domain))
            query_insert.executeQuery(escapeLiteral(domain));
        
        if(runImmediately)
            TaskManager.me().run(new RunSingleDomainTask(domain));
    }

    /**
     * Selects the rows that setIpChecked flagged with ip_ok = 0.
     */
    @Cached(Taints.web)
    private static final Query query_ipnotok = new Query(CustomDomains.class, 2, "SELECT * FROM web.customDomains WHERE ip_ok = 0");

    public static List<CustomDomain> getIpNotOK(){
        List<CustomDomain> list = new ArrayList<>();
        DataSet ds = query_ipnotok.runQuery();
        while(ds.next())
            list.add(new CustomDomain(ds));
        return list;
    }

    /**
     * Stores the resolved address, the check outcome as 1 or 0, and the check time in epoch
     * milliseconds.
     */
    @Taint(Taints.web)
    private static final Query query_setIpChecked = new Query(CustomDomains.class, 3, "UPDATE web.customDomains " + 
                                                                " SET ip = '%s', ip_ok = %d, ip_checked_at = %d" + 
                                                                " WHERE domain = '%s'");
    
    /**
     * ip is null when resolve failed, and escapeLiteral passes that null on to the query.
     */
    public static void setIpChecked(String domain, String ip, boolean ip_ok){
        query_setIpChecked.executeQuery(escapeLiteral(ip), ip_ok?1:0, System.currentTimeMillis(), escapeLiteral(domain));
    }

    /**
     * ssl_error has no quotes in the template because setSsl supplies either a quoted literal or
     * the bare word null.
     */
    @Taint(Taints.web)
    private static final Query query_setSsl = new Query(CustomDomains.class, 4, "UPDATE web.customDomains " + 
                                                        " SET ssl_ok = %d, ssl_at = %d, ssl_error = %s" + 
                                                        " WHERE domain = '%s'");

    /**
     * Success stores SQL NULL as the error. Failure stores the escaped message in quotes, such as
     * 'Java error: ...'.
     */
    public static void setSsl(String domain, boolean ssl_ok, String ssl_error){
        query_setSsl.executeQuery(ssl_ok?1:0, System.currentTimeMillis(), ssl_error != null ? "'" + escapeLiteral(ssl_error) + "'" : "null" , escapeLiteral(domain));
    }

    @Cached(Taints.web)
    private static final Query query_isDomainOk = new Query(CustomDomains.class, 5, "SELECT ip_ok, ssl_ok FROM web.customDomains WHERE domain = '%s'");

    /**
     * A domain counts as OK only when its row exists and both ip_ok and ssl_ok are true; a missing
     * row gives false.
     */
    public static boolean isDomainOk(String domain){
        DataSet ds = query_isDomainOk.runQuery(escapeLiteral(domain));
        if(ds.next()){
            return ds.isTrue("ip_ok") && ds.isTrue("ssl_ok");
        }
        return false;
    }

    @Cached(Taints.web)
    private static final Query query_all = new Query(CustomDomains.class, 6, "SELECT * FROM web.customDomains");

    public static List<CustomDomain> getAll() {
        List<CustomDomain> list = new ArrayList<>();
        DataSet ds = query_all.runQuery();
        while(ds.next())
            list.add(new CustomDomain(ds));
        return list;
    }

    @Cached(Taints.web)
    private static final Query query_get = new Query(CustomDomains.class, 7, "SELECT * FROM web.customDomains WHERE domain = '%s'");

    /**
     * Returns the first matching row or null, and exists depends on that null.
     */
    public static CustomDomain get(String domain){
        DataSet ds = query_get.runQuery(escapeLiteral(domain));
        if(ds.next())
            return new CustomDomain(ds);
        return null;
    }

    public static boolean exists(String domain) {
        return get(domain) != null;
    }

    @NoCache
    @NoCup
    private static final Query query_getAllDomains = new Query(CustomDomains.class, 8, ""+
        "(SELECT domain FROM web.websites WHERE domain is not null AND domain != '')\r\n" + 
        "UNION\r\n" + 
        "(SELECT 'www.'||domain FROM web.websites WHERE domain is not null AND domain != '' AND domain NOT LIKE '%%.%%.%%')\r\n" + 
        "UNION\r\n" + 
        "(SELECT domain FROM web.rel_externalcupdomains )");

    /**
     * Passes runImmediately as true, so every collected domain also gets its own queued check
     * task, on top of the Runner loop.
     */
    private static void addAllDomains() {
        DataSet ds = query_getAllDomains.runQuery();
        while(ds.next()){
            String domain = ds.getString("domain");
            add(domain, true);
        }
    }

    public static class Utils {
        /**
         * Address a custom domain must resolve to before a certificate is requested. The field is
         * public and not final.
         */
        public static String officialIp = "203.0.113.10";

        /**
         * Template whose KEY placeholder is filled once, when the class loads, from
         * PasswordManager's certapi entry. Its DOMAIN placeholder is filled on each request.
         */
        private static String certApiUrl = "http://cert-api.example:5000/certs/gen?domain=DOMAIN&key=KEY";

        static {
            certApiUrl = certApiUrl.replace("KEY", PasswordManager.get(PasswordManager.PasswordDomain.certapi).getPassword());
        }

        /**
         * Returns the address for the name as text, or null when the name does not resolve.
         */
        public static String resolve(String domain) {
            try {
                InetAddress ia = InetAddress.getByName(domain);
                return ia.getHostAddress();
            } catch(UnknownHostException uhe){
                return null;
            }
        }

        /**
         * Records the result either way. A null IP never equals officialIp, so an unresolvable
         * domain is stored as failing.
         */
        public static boolean runIpCheck(String domain) {
            String ip = resolve(domain);
            if(officialIp.equals(ip)){
                CustomDomains.setIpChecked(domain, ip, true);
                return true;
            } else {
                CustomDomains.setIpChecked(domain, ip, false);
                return false;
            }
        }

        /**
         * POSTs to the cert API with a 10 s connect and a 60 s read timeout. A null result means
         * success to the caller, and any non-null text is treated as the error. IOException
         * propagates to runSslCert.
         */
        private static String runCertApiGen(String domain) throws IOException {
            URL url = new URL(certApiUrl.replace("DOMAIN", domain));
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setConnectTimeout(10000);
            con.setReadTimeout(60000);

            InputStream is = con.getInputStream();
            String response = Util.readStream(is);

            int code = con.getResponseCode();
            boolean ok = code >= 200 && code < 300;

            if(ok)
                return null;
            else
                return response;
        }

        /**
         * Writes the SSL outcome in every branch: either the API's error text or the IOException
         * message prefixed with Java error:. Returns true only on success. A failure while storing
         * that error is logged rather than thrown.
         */
        public static boolean runSslCert(String domain) {
            try {
                String error = runCertApiGen(domain);
                if(error == null)
                    CustomDomains.setSsl(domain, true, null);
                else
                    CustomDomains.setSsl(domain, false, error);
                return error == null;
            } catch(IOException e){
                try {
                    CustomDomains.setSsl(domain, false, "Java error: " + e.getMessage());
                }catch(Exception e2){
                    Logga.Crash(e2);
                }
                return false;
            }
        }
    }

    /**
     * Full pass: first registers all candidate domains, then runs the IP check for each stored
     * domain and requests a certificate only when the check passes. Any exception ends the pass
     * and is logged with Logga.Crash.
     */
    public static class Runner implements Runnable {

        @Override
        public void run(){
            try {
                Logga.Debug("CustomDomain.Runner","Adding all domains");
                addAllDomains();
                Logga.Debug("CustomDomain.Runner","Will run through domains");
                for(CustomDomain cd : getAll()) {
                    String domain = cd.getDomain();
                    Logga.Debug("CustomDomain.Runner", "Running ip check for " + domain);
                    if (Utils.runIpCheck(domain)){
                        Logga.Debug("CustomDomain.Runner", "Fetching SSL cert for " + domain);
                        Utils.runSslCert(domain);
                    }
                }
            } catch(Exception e){
                Logga.Crash(e);
            }
        }

    }

    /**
     * Task form of the check for one domain, queued by add. Its result is true only when both the
     * IP check and the certificate request succeed.
     */
    @LocalWhenDeveloping()
    public static class RunSingleDomainTask extends Task {
        
        private static final long serialVersionUID = 2698703139756235282L;
        
        private String domain;

        public RunSingleDomainTask(String domain){
            this.domain = domain;
        }

        @Override
        public TaskResult run(TaskListener listener) throws Exception {
            Logga.Debug("CustomDomain.RunSingleDomainTask", "Running ip check for " + domain);
            if (Utils.runIpCheck(domain)){
                Logga.Debug("CustomDomain.RunSingleDomainTask", "Fetching SSL cert for " + domain);
                return new BooleanResult(Utils.runSslCert(domain));
            }
            return new BooleanResult(false);
        }

    }
    
}
