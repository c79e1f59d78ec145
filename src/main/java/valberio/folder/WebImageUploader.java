/*
 * Uploads one local image file in the background and fills in its WebImageControl. doInBackground
 * registers the worker and uploads through WebImageIO. It then publishes the thumbnail, copies the
 * EXIF creation date onto the stored image and passes the image to the folder at the drop index.
 * done unregisters the worker and shows the final image. The static set of running uploaders lets
 * waitForUploaders block until every registered upload has finished.
 */
package valberio.folder;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;

import common.Tuple;
import common.log.Logga;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;
import javax.swing.SwingWorker;

import modules.cup.iface.Edition;
import modules.web.website.impl.WebImageImpl;

public class WebImageUploader extends SwingWorker<WebImageImpl, RenderedImage> {

  private String filename;
  private String hash;
  private File file;
  private RenderedImage image;
  private long id;
  private Edition edition;
  private WebImageControl control;
  private WebImageProgress progress;
  private ImageFolder folder;
  private int index;
  
  private static Set<WebImageUploader> runningUploaders = new HashSet<WebImageUploader>();
  
  /**
   * Holds the class lock while waiting; wait releases it, so done can remove entries, and
   * notifyAll wakes this loop to check again.
   */
  public static synchronized void waitForUploaders() {
    while (!runningUploaders.isEmpty())
      try {
        WebImageUploader.class.wait();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
  }

  private static synchronized void done(WebImageUploader loader) {
    runningUploaders.remove(loader);
    WebImageUploader.class.notifyAll();
  }

  private static synchronized void begin(WebImageUploader loader) {
    runningUploaders.add(loader);
  }
  
  public WebImageUploader(ImageFolder folder, int index, WebImageControl control, String filename, String hash, File file, Edition edition) {
    this.filename = filename;
    this.folder = folder;
    this.index = index;
    this.hash = hash;
    this.file = file;
    // A random non-negative id, passed to WebImageIO.upload, identifies this upload to the server.
    this.id = (long) (Math.random() * Long.MAX_VALUE);
    this.edition = edition;
    this.control = control;
  }

  @Override
  protected WebImageImpl doInBackground() throws Exception {
    begin(this);
    ImageInputStream image = ImageIO.createImageInputStream(file);
    Tuple<WebImageImpl, BufferedImage> i = WebImageIO.upload(filename, hash, image, id, edition);
    publish(new RenderedImage[] {i.getSecond()});

    // Copy the creation date from the EXIF metadata
    try {
      Metadata metadata = JpegMetadataReader.readMetadata(file);
      ExifIFD0Directory edir = metadata.getDirectory(ExifIFD0Directory.class);
      if (edir != null) {
        Date creation = edir.getDate(ExifIFD0Directory.TAG_DATETIME);
        if (creation != null) {
          i.getFirst().setCreation(creation);
          Logga.Debug("Upload", "Found date tag:" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(creation));
        }//if
      }//if
    } catch (Exception e) {
      Logga.Debug("Upload", "No meta for file " + filename + " due to " + e.getMessage());
    } catch (NoClassDefFoundError e) {
      Logga.Crash(e);
    }//try-catch
    
    folder.handleDrop(i.getFirst(), index);
    return i.getFirst();
  }
  
  @Override
  protected void process(List<RenderedImage> chunks) {
    // Only the first published thumbnail is shown, and progress is set to 100 because the upload
    // has already finished.
    control.setImage((Image) chunks.get(0));
    control.setProgress(100);
  }//process
  
  @Override
  protected void done() {
    // Unregistering comes before get, so waiters are released even when the upload failed.
    done(this);
    try {
      WebImageImpl image = get();
      control.setImage(image);
    } catch (Exception e) {
      e.printStackTrace();
    }//try-catch
  }//done

}//class WebImageUploader
