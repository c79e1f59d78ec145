/*
 * Reacts to cache invalidation keys by pushing updates to a fallback site, unless the server runs
 * in a developer server context. A webserver taint takes a snapshot of the current socket IPs and
 * schedules a post of those IPs one second later. A match or division taint starts a new thread
 * that asks the fallback site to rebuild that single match or division.
 */
package common.backupsite;

import common.cache.CacheKey;
import common.cache.CacheManagerListener;
import common.cache.Taints;
import common.context.Context;
import common.context.DeveloperServerContext;
import common.log.Logga;
import common.server.SocketMonitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BackupSiteCacheListener implements CacheManagerListener {

    private List<String> webServerIPs = new ArrayList<>();
    /**
     * Daemon timer, so a pending post does not keep the JVM alive; handle replaces it on each
     * webserver taint.
     */
    private Timer webServerUpdateTimer = new Timer(true);

    private class WebServerUpdateTask extends TimerTask {
        @Override
        public void run() {
            // Reads the field once, so if a later handle call assigns a new list, the list being
            // posted does not change.
            List<String> ips = webServerIPs;
            try {
                BackupPoster poster = new BackupPoster("http://fallback.example/rebuild/setServers.php");
                for (String ip : ips) {
                    poster.postLine(ip);
                }
                poster.run();
            } catch (IOException e) {
                Logga.Crash(e);
            }
        }
    }

    @Override
    public void handle(CacheKey key) {
    	if (Context.getContext() instanceof DeveloperServerContext)
    		return;
        try {
            if (key.taint == Taints.webserver) {
                webServerIPs = SocketMonitor.me().getIPs();
                // Cancelling the old timer drops a post that has not run yet, so a burst of
                // webserver taints within one second leads to one post of the latest IPs. A
                // cancelled Timer cannot accept new tasks, which is why a new one is created.
                webServerUpdateTimer.cancel();
                webServerUpdateTimer = new Timer(true);
                webServerUpdateTimer.schedule(new WebServerUpdateTask(), 1000);
            }
            if (key.taint == Taints.match_id) {
                // The key's first id is taken as the match id; each taint starts its own thread.
                int matchId = key.getId(0);
                new Thread(new MatchUpdateThread(matchId)).start();
            }
            if (key.taint == Taints.division_id) {
                int divisionId = key.getId(0);
                new Thread(new DivisionUpdateThread(divisionId)).start();
            }
        } catch (Exception e) {
            Logga.Crash(e);
        }
    }

    @Override
    public void reset() {
    }

    private class MatchUpdateThread implements Runnable {

        private int matchId;

        public MatchUpdateThread(int matchId) {
            this.matchId = matchId;
        }

        @Override
        public void run() {
            try {
                BackupRebuilder br = new BackupRebuilder(BackupRebuilder.match);
                br.setParam("matchId", matchId);
                br.run();
            } catch (Exception e) {
                Logga.Crash(e);
            }
        }
    }

    private class DivisionUpdateThread implements Runnable {
        private int divisionId;

        public DivisionUpdateThread(int divisionId) {
            this.divisionId = divisionId;
        }

        @Override
        public void run() {
            try {
                BackupRebuilder br = new BackupRebuilder(BackupRebuilder.division);
                br.setParam("divisionId", divisionId);
                br.run();
            } catch (Exception e) {
                Logga.Crash(e);
            }
        }
    }
}
