/*
 * Builds a GET request to one of a fixed set of rebuild endpoints on a fallback site, appends
 * URL-encoded query parameters to it, and then fetches the response body as text. Callers create
 * one instance per request, call setParam once for each parameter, and then call run.
 */
package common.backupsite;

import common.log.Logga;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class BackupRebuilder {

    public static final String cupStructure = "http://fallback.example/rebuild/cupStructure.php";
    public static final String match = "http://fallback.example/rebuild/match.php";
    public static final String division = "http://fallback.example/rebuild/division.php";
    public static final String categories = "http://fallback.example/rebuild/categories.php";
    public static final String divisions = "http://fallback.example/rebuild/divisions.php";
    public static final String matches = "http://fallback.example/rebuild/matches.php";
    public static final String conferenceTeams = "http://fallback.example/rebuild/conferenceTeams.php";
    private String urlString;

    public BackupRebuilder(String url) {
        this.urlString = url;
    }

    public void setParam(String key, int value) {
        setParam(key, "" + value);
    }

    public void setParam(String key, String value) {
        try {
            // The first parameter opens the query string with ? and later ones are joined with &,
            // so the order of setParam calls sets their order in the URL. For example,
            // setParam("a", 1) then setParam("b", "x y") on base U gives U?a=1&b=x+y.
            if (!urlString.contains("?")) {
                urlString += "?";
            } else {
                urlString += "&";
            }
            urlString += key + "=" + URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logga.Crash(e);
        }
    }

    public String run() throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
        String line;
        String response = "";
        // Each line is read without its terminator and gets \n appended, so a non-empty result
        // ends with a newline.
        while ((line = rd.readLine()) != null) {
            response += line + '\n';
        }
        rd.close();
        return response;
    }
}
