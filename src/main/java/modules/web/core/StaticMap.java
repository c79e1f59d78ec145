/*
 * Renders a static map image to disk from a request file name. The constructor parses the name
 * into image size, scale, zoom and a list of entity ids, and sorts each resolved entity into a
 * location, station or commercial-location list. build then turns those lists into a Google Static
 * Maps URL with markers, downloads the image into the named file under a given directory, and logs
 * the call with its timing and status. The parsed fields are the only state the two steps share.
 */
package modules.web.core;

import com.google.common.io.Closeables;

import common.PasswordManager;
import common.Util;
import common.log.Logga;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.iface.Location;
import modules.common.iface.Station;
import modules.common.impl.EntityAddressWrapper;
import modules.web.advertisers.iface.CommercialLocation;

public class StaticMap {
/**
 * Key for the map service, read once when the class loads; it is added to every map URL and passed
 * to the request log.
 */
private static final String MAP_APIKEY = PasswordManager.get(PasswordManager.PasswordDomain.googlemaps).getPassword();
private String filename;
    private List<Location> locations = new ArrayList<Location>();
    private List<Station> stations = new ArrayList<Station>();
    private List<CommercialLocation> commercialLocations = new ArrayList<CommercialLocation>();
    /**
     * Defaults used when the file name carries no size, scale or zoom. A zoom of -1 means no zoom
     * parameter is sent, which leaves the framing to the service.
     */
    private int width = 640;
    private int height = 400;
    private int scale = 2;
    private int zoom = -1;

    public StaticMap(String filename) {
        extractParts(filename);
        this.filename = filename;
    }

    private void extractParts(String filename) {
        // Drops "staticMap" plus one separator character, then the extension. For example
        // "staticMap_320x200,scale=1,42.png" becomes "320x200,scale=1,42", which splits into a
        // size, a scale and entity id 42.
        filename = filename.substring("staticMap".length() + 1);
        filename = filename.substring(0, filename.lastIndexOf("."));
        String[] parts = filename.split(",");
        for (String part : parts) {
            // Anything that is not a size, scale or zoom part is treated as an entity id. The
            // first matching interface wins, and entities of none of the three types are dropped.
            if (part.matches("\\d+x\\d+")) {
                String[] dim = part.split("x");
                width = Integer.parseInt(dim[0]);
                height = Integer.parseInt(dim[1]);
            } else if (part.startsWith("scale=")) {
                scale = Util.toInt(part.substring(6));
            } else if (part.startsWith("zoom=")) {
                zoom = Util.toInt(part.substring(5));
            } else {
                Entity e = EntityFactory.get(Util.toInt(part));
                if (e instanceof Location) {
                    locations.add((Location) e);
                } else if (e instanceof Station) {
                    stations.add((Station) e);
                } else if (e instanceof CommercialLocation) {
                    commercialLocations.add((CommercialLocation) e);
                }
            }
        }

    }

    public void build(String dir) throws IOException {
        FileOutputStream fos = null;
        InputStream stream = null;
        long start = System.currentTimeMillis();
        // Built before the try so the finally block can log the URL even when resolving the target
        // or connecting fails; code stays 0 when no response arrives.
        String _url = getMapUrl(locations, stations, commercialLocations, width, height, scale, zoom);
        int code = 0;
        try {
            // Throws before any connection is opened if the name resolves outside dir.
            File file = resolveTarget(dir, filename);
            URL url = new URL(_url);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(60000);
            con.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.4 (KHTML, like Gecko) Chrome/22.0.1229.79 Safari/537.4");

            // The status is read before the file is opened, so it is known for the log.
            code = con.getResponseCode();
            fos = new FileOutputStream(file);
            stream = con.getInputStream();

            Util.copyStream(stream, fos);

        } finally {
            Closeables.closeQuietly(fos);
            Closeables.closeQuietly(stream);
           long end = System.currentTimeMillis();
            Logga.LogRequest(_url, start, end, code, "", "", "StaticMap", MAP_APIKEY);
        }
    }

    private static String getMapUrl(List<Location> locations, List<Station> stations, List<CommercialLocation> commercialLocations, int width, int height, int scale, int zoom) {
        String url = "http://maps.googleapis.com/maps/api/staticmap?";
        url += "&" + "size=" + width + "x" + height;
        url += "&" + "visual_refresh=true";
        url += "&" + "sensor=false";
        url += "&" + "scale=" + scale;
        if (zoom > -1) {
            url += "&" + "zoom=" + zoom;
        }
        url += "&" + "key=" + MAP_APIKEY;
        for (Location l : locations) {
            EntityAddressWrapper eaw = new EntityAddressWrapper(l.getLocation());
            url += getMarkerParam(".", "gray", eaw.getLatitude(), eaw.getLongitude());
        }
        // Stations are numbered from 1, and commercial locations continue the same count. So two
        // stations and one commercial location get labels 1 and 2 (blue) and 3 (red), while plain
        // locations all get "." in gray.
        int label = 1;
        for (Station station : stations) {
            url += getMarkerParam("" + label++, "blue", station.getLatitude(), station.getLongitude());
        }
        for (CommercialLocation location : commercialLocations) {
            EntityAddressWrapper eaw = new EntityAddressWrapper(location);
            url += getMarkerParam("" + label++, "red", eaw.getLatitude(), eaw.getLongitude());
        }
        return url;

    }

    private static File resolveTarget(String dir, String name) throws IOException {
        // Both paths are canonicalised so ".." and links are resolved before comparing. For
        // example, dir "/maps" with name "../x.png" gives "/x.png", which fails the prefix check.
        // The trailing separator keeps "/maps2/..." from passing as inside "/maps".
        File base = new File(dir + "/").getCanonicalFile();
        File file = new File(dir + "/" + name).getCanonicalFile();
        String basePath = base.getPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        if (!file.getPath().startsWith(basePath)) {
            throw new IOException("Invalid map file name: " + name);
        }
        return file;
    }

    private static String getMarkerParam(String label, String color, double latitude, double longitude) {
        // %7C is the URL-encoded "|" that separates the colour, label and coordinates of one
        // marker.
        return "&markers=" + "color:" + color + "%7Clabel:" + label + "%7C" + latitude + "," + longitude;
    }
}
