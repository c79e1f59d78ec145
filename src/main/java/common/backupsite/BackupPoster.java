/*
 * Collects text lines in a buffer and sends them in one UTF-8 plain-text POST to a fixed URL,
 * returning the response body as a string. Lines are only stored by postLine; nothing goes out
 * until run is called.
 */
package common.backupsite;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts lines of text, one per line, to a page of the backup site and returns its answer.
 */
public class BackupPoster {

    private URL url;
    private StringBuilder body = new StringBuilder();

    public BackupPoster(String url) throws IOException {
        this.url = new URL(url);
    }

    /**
     * Each line gets a trailing newline, so the body always ends with one; the buffer is never
     * cleared, so a second run sends every earlier line again.
     */
    public void postLine(String line) {
        body.append(line).append('\n');
    }

    public String run() throws IOException {
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
        try (OutputStream out = con.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response sends the request; for an error status getInputStream throws an
        // IOException.
        try (InputStream in = con.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
