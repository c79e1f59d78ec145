/*
 * Moves images between the desktop client and the web server. read fetches an image's 200-wide
 * rendition from the static host and memoizes it in a shared map. find reuses an already stored
 * image with the same MD5 hash. upload subsamples a local image, posts it to the upload service
 * under a new session for the current user, and returns the stored image with a 200x200 thumbnail.
 * progress asks the status service about an upload by the same id that was given to upload.
 */
package valberio.folder;

import common.ClientHttpRequest;
import common.Tuple;
import common.Util;
import common.context.Context;
import common.log.Logga;
import common.session.Session;
import common.session.SessionManager;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.web.website.iface.WebFile;
import modules.web.website.impl.WebFileImpl;
import modules.web.website.impl.WebImageImpl;

public class WebImageIO {

  /**
   * Shared by all callers and never evicted, so each fetched image stays in memory for the
   * lifetime of the process.
   */
  static private Map<WebImageImpl, Image> cache = Collections.synchronizedMap(new HashMap<WebImageImpl, Image>());

  static public Image read(WebImageImpl image) throws MalformedURLException, IOException {
    if (cache.containsKey(image))
      return cache.get(image);
    String path = "http://static." + Cup.Environment.getCurrent().baseDomain() + image.getWebPath().setWidth(200).getPath();
    System.err.println(path);
    Image i = ImageIO.read(new URL(path));
    cache.put(image, i);
    return i;
  }
  
  static public WebImageImpl find(String hash) {
    // Several stored files can share a hash; the first one that is an image is returned, and null
    // means there was no match or no image among the matches.
    List<WebFile> files = WebFileImpl.byMd5.getEntities(WebFile.class, hash);
    if (!files.isEmpty()) {
      Logga.Debug("WebImageIO", "Found " + files.size() + " file(s) by hash!");
      for (WebFile file : files)
        if (file instanceof WebImageImpl) {
          Logga.Debug("WebImageIO", "Found image by hash!");
          return (WebImageImpl)file;
        }
    }
    return null;
  }

  static public Tuple<WebImageImpl, BufferedImage> upload(String filename, String hash, ImageInputStream image, long id, Edition edition) throws IOException {
    int cupId = Context.getContext().getCupId();
    // With cup 12 and edition 3 the path starts /12,3,service/; without an edition it is
    // /12,service/.
    String url_string = "http://reg." + Cup.Environment.getCurrent().baseDomain() + "/" + cupId + (edition == null ? "" : "," + edition.getId()) + ",service/website.UploadFileService?raw=true&contentUpload=false&id=" + id + "&hash=" + hash;
    ClientHttpRequest request = new ClientHttpRequest(url_string);

    Session session = SessionManager.me().newSession();
    SessionManager.me().setUserId(session, Context.getContext().getUserId());
    // The cookie carries the id of a fresh session bound to the context's user, so the service
    // acts for that user.
    request.setCookie("CupManSessionId", session.getId());

    request.postCookies();

    BufferedImage resampledImage = resample(image, 1200, 1200);
    Logga.Debug("Image", "Uploading");
    request.setParameter(filename, filename, resampledImage);
    InputStream is = request.post();
    String s = Util.readStream(is);
    is.close();
    image.close();
    // resize stretches the image to exactly 200x200, so the thumbnail's aspect ratio is not
    // preserved.
    resampledImage = resize(resampledImage, 200, 200);

    Logga.Debug("Image", "Upload complete");
    System.gc();

    try {
      // The response body must be the new image id; a non-numeric body or a failed lookup becomes
      // an IOException.
      return Tuple.create(WebImageImpl.getImageById(Integer.parseInt(s)), resampledImage);
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  private static BufferedImage resample(ImageInputStream image, int w, int h) throws IOException {
    BufferedImage resampledImage = null;
    Iterator<ImageReader> readers = ImageIO.getImageReaders(image);
    if (!readers.hasNext())
      throw new IOException("No reader available for supplied image stream.");
    ImageReader reader = readers.next();
    ImageReadParam imageReaderParams = reader.getDefaultReadParam();
    reader.setInput(image);
    Dimension d1 = new Dimension(reader.getWidth(0), reader.getHeight(0));
    Dimension d2 = new Dimension(w, h);
    // A factor of n keeps every nth pixel in each direction, e.g. a 4000x3000 photo with a
    // 1200x1200 target gets 3 and reads as about 1334x1000.
    int subsampling = (int) scaleSubsamplingMaintainAspectRatio(d1, d2);
    imageReaderParams.setSourceSubsampling(subsampling, subsampling, 0, 0);
    resampledImage = reader.read(0, imageReaderParams);
    reader.dispose();
    return resampledImage;
  }

  private static long scaleSubsamplingMaintainAspectRatio(final Dimension d1, final Dimension d2) {
    long subsampling = 1;
    // Height is consulted only when the width already fits. The ratio is rounded, so 1700/1200
    // gives 1 (no reduction) and 1000x3000 gives round(2.5) = 3.
    if (d1.getWidth() > d2.getWidth())
      subsampling = Math.round(d1.getWidth() / d2.getWidth());
    else if (d1.getHeight() > d2.getHeight())
      subsampling = Math.round(d1.getHeight() / d2.getHeight());
    return subsampling;
  }

  public static BufferedImage resize(BufferedImage image, int width, int height) {
    // Type 0 is TYPE_CUSTOM, which the BufferedImage constructor rejects, so ARGB is used in that
    // case.
    int type = (image.getType() == 0) ? BufferedImage.TYPE_INT_ARGB : image.getType();
    java.awt.Image i = image.getScaledInstance(width, height, Image.SCALE_SMOOTH);
    BufferedImage resizedImage = new BufferedImage(width, height, type);
    Graphics2D g = resizedImage.createGraphics();
    g.setComposite(AlphaComposite.Src);
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.drawImage(i, 0, 0, width, height, null);
    g.dispose();
    return resizedImage;
  }

  public static int progress(long id) throws IOException {
    int cupId = Context.getContext().getCupId();
    URL url = null;
    String url_string = "http://reg." + Cup.Environment.getCurrent().baseDomain() + "/" + cupId + ",service/website.GetUploadStatusService?raw=true&id=" + id;
    url = new URL(url_string);

    InputStream is = url.openStream();
    String s = Util.readStream(is);
    is.close();
    try {
      // The status body is parsed as a number and truncated, e.g. "42.7" yields 42; unparsable
      // text becomes an IOException.
      return (int) Double.parseDouble(s);
    } catch (Exception e) {
      throw new IOException(e);
    } //try-catch
  }

  /**
   * Repeatedly resamples every .JPG file in a fixed local folder and writes the latest result to
   * hej.jpg in the working directory.
   */
  public static void main(String[] args) {
    List<Image> images = new ArrayList<Image>();
    while (true) {
      try {
        File folder = new File("C:\\Dropbox\\Exempelcupen bilder\\Invigning");
        for (File file : folder.listFiles()) {
          if (file.getName().endsWith(".JPG")) {
            ImageInputStream image = ImageIO.createImageInputStream(file);
            BufferedImage i = resample(image, 1200, 1200);
            images.add(i);
            System.out.println(file.getName());
            ImageIO.write(i, "jpg", new FileOutputStream(new File("hej.jpg")));
          }//if
        }//for
      } catch (IOException e) {
        e.printStackTrace();
      }//try-catch
    }//while
  }//main

}//class WebImageIO
