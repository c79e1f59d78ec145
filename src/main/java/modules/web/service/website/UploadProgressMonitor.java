/*
 * Tracks upload progress per transaction id in a single shared instance: a fileupload
 * ProgressListener feeds byte counts into it, the upload service attaches the stored file's path,
 * URL and entity once known, and readers ask for a snapshot by id. All access to the map goes
 * through synchronized methods.
 */
package modules.web.service.website;

import java.util.HashMap;
import java.util.Map;

import modules.web.website.iface.WebFile;

import org.apache.commons.fileupload.ProgressListener;

public class UploadProgressMonitor {
  private static UploadProgressMonitor _instance;

  public static synchronized UploadProgressMonitor me() {
    if (_instance == null)
      _instance = new UploadProgressMonitor();

    return _instance;
  }

  public static class UploadProgressListener implements ProgressListener {
    private long id;

    public UploadProgressListener(long id) {
      this.id = id;
    }

    public void update(long bytesRead, long contentLength, int items) {
      UploadProgressMonitor.me().update(id, bytesRead, contentLength);
      try {
        // Each progress callback pauses the upload thread for 10 ms.
        Thread.sleep(10);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }
  
  public static class Progress {
    long done;
    long total;
    long startTime = System.currentTimeMillis();
    String filename;
    public long id;
    public String url;
    public WebFile file;

    /**
     * getProgress returns such copies so later updates don't change a caller's snapshot; the
     * WebFile reference itself is shared.
     */
    public Progress(Progress p) {
      done = p.done;
      total = p.total;
      startTime = p.startTime;
      file = p.file;
      filename = p.filename;
      url = p.url;
      id = p.id;
    }
    
    public Progress() {};
    
    public float getPercent() {
      // With a total of 0 the percent is 0; done 512 of 2048 gives 25.0.
      if (total == 0) return 0;
      return 100.0f * (float)done / (float)total;
    }
  }
  
  private Map<Long, Progress> uploads = new HashMap<Long, Progress>();
  public synchronized void update(long id, long bytesRead, long contentLength) {
    Progress p = uploads.get(id);
    if (p == null) {
      p = new Progress();
      p.startTime = System.currentTimeMillis();
      p.id = id;
      uploads.put(id, p);
    }
    
    p.done = bytesRead;
    p.total = contentLength;
  }
  
  public synchronized void finalize(long id, String filename, String url, WebFile webFile) {
    // Expects update to have created the entry already; otherwise p is null here.
    Progress p = uploads.get(id);
    p.file = webFile;
    p.filename = filename;
    p.url = url;
  }
  
  public synchronized Progress getProgress(long id) {
    Progress p = uploads.get(id);
    if (p != null) {
      p = new Progress(p);
    }
    return p;
  }
}
