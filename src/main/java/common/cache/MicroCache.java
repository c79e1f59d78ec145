/*
 * Remembers when each page URL was last produced, so that a conditional request for a listed path
 * within limit milliseconds can be reported as cached. put records the current time for the URL.
 * isCached also needs an If-modified-since header and a path that contains one of the cacheds
 * strings.
 */
package common.cache;

import common.log.Logga;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import modules.web.WebPageCache;

public class MicroCache {

    private long limit;
    private Map<String, Long> microCache = new ConcurrentHashMap<String, Long>();
    private String[] cacheds;

    public MicroCache(long limit, String... cacheds) {
        this.limit = limit;
        this.cacheds = cacheds;
    }

    public boolean isCached(HttpServletRequest request) {
        if (request.getHeader("If-modified-since") != null) {
            for (String cached : cacheds) {
                if (request.getPathInfo().contains(cached)) {
                    String url = WebPageCache.getCacheUrl(request);
                    Long lastProduce = microCache.get(url);

                    // With limit 5000 and a put at time 1000, a request at 5999 hits and one at
                    // 6000 misses.
                    if (lastProduce != null && System.currentTimeMillis() < lastProduce + limit) {
                        Logga.Debug("MicroCache", "MicroCache hit: " + url);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public void put(HttpServletRequest request) {
        String url = WebPageCache.getCacheUrl(request);
        microCache.put(url, System.currentTimeMillis());
    }
}
