/*
 * Jetty handler wrapper that generates derived image files on disk for image requests under
 * /uploads. It returns without writing a body. Non-image targets, and targets outside /uploads,
 * are left untouched. File names starting with qr, staticMap or photostack are built by their
 * builder classes into the upload directory. Other names must carry comma-separated options after
 * the base name: `makeStuffAndSaveFile` applies them to the original image and saves the result
 * under the requested name. Any failure answers 404, or redirects to the original image on the
 * static host when a resize is refused, and then throws `FileNotFoundException`.
 */
package modules.web.core;

import common.Util;
import common.log.Logga;
import common.postbox.Postbox;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import modules.cup.iface.Cup;
import modules.web.website.iface.WebFile;
import modules.web.website.impl.WebFileImpl;

import org.mortbay.jetty.handler.HandlerWrapper;

import sun.awt.image.BufferedImageGraphicsConfig;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class WebImageHandler extends HandlerWrapper {

  @Override
  public void handle(String target, HttpServletRequest request, HttpServletResponse response, int dispatch)
      throws IOException, ServletException, FileNotFoundException
  {

    if (WebFileImpl.getFileType(target) != WebFileImpl.FileType.image) {
      return;
    }
    boolean hasRedirected = false;
    // For example, "/uploads/a/logo,200x100.jpg" gives filename "logo,200x100.jpg", origDir
    // "/uploads/a" and disk directory "web/assets/uploads/a".
    String filename = target.substring(target.lastIndexOf("/") + 1);
    String origDir = target.substring(0, target.lastIndexOf("/"));
    if (origDir.startsWith("/uploads")) {
      String dir = origDir.substring("/uploads".length());
      String _dir = dir;
      dir = "web/assets/uploads" + dir;

      // Compares canonical paths, so ".." segments or links that resolve outside the uploads
      // directory get a 404.
      if (!isInsideUploads(dir + "/" + filename)) {
        Util.setCacheHeaders(response, false);
        response.setStatus(404);
        throw new FileNotFoundException();
      }

      if (filename.startsWith("qr")) {
        try {
          QR qr = new QR(filename);
          qr.build(dir);
        } catch (IOException e) {
          e.printStackTrace();
        }
      } else if (filename.startsWith("staticMap")) {
        try {
          StaticMap map = new StaticMap(filename);
          map.build(dir);
        } catch (IOException e) {
          e.printStackTrace();
        }

      } else if (filename.startsWith("photostack")) {
        try {
          Photostack photostack = new Photostack(filename);
          photostack.build(dir);
        } catch (IOException e) {
          e.printStackTrace();
        }

      } else {
        WebFile webFile = WebFileImpl.getWebFile(dir + "/" + filename);

        // variants carry comma-separated options after the base name, e.g. name,200x100.jpg
        if (!filename.matches(".*?(,.*?)+\\..*?")) {

          // A name without options is never generated here. A ready file gets a "REQUEST" message
          // posted for it, and the response is still 404.
          if (webFile.isReady()) {
            Postbox.me().send(webFile, "REQUEST");
          }
          // request it again

          Util.setCacheHeaders(response, false);
          response.setStatus(404);
          throw new FileNotFoundException();
        }

        String[] file_ext = Util.splitFilename(filename);

        // For "logo,200x100.jpg": the pieces are "logo" and "200x100", the original is "logo.jpg",
        // and the option list is ["200x100"].
        String[] _parts = file_ext[0].split(",");

        String originalFilename = _parts[0] + "." + file_ext[1];

        List<String> parts = new ArrayList<String>(Arrays.asList(_parts));
        parts.remove(0);

        try {
          if (webFile.isReady()) {
            boolean resized = makeStuffAndSaveFile(dir, originalFilename, filename, parts);
            if (!resized) {
              Util.setCacheHeaders(response, false);
              // A refused resize redirects to the unmodified original. The exception thrown next
              // is caught below, where `hasRedirected` keeps the redirect status from being
              // replaced by 404.
              response.sendRedirect("https://static." + Cup.Environment.getCurrent().baseDomain() + origDir + "/" + originalFilename);
              hasRedirected = true;
              throw new FileNotFoundException("Could not resize. target=" + target);
            }
          } else {
            throw new Exception("Image not loaded");
          }
        } catch (Exception e) {
          e.printStackTrace();
          Util.setCacheHeaders(response, false);
          if (!hasRedirected) {
            response.setStatus(404);
          }
          throw new FileNotFoundException();
        }
      }
    }

  }

  // Returns false when an option asks for a size over 3000 pixels, or not smaller than the current
  // image. Options run in order on the image produced by the previous option, and the ratio is
  // recomputed each time. Options containing neither "x" nor "-" are ignored.
  private boolean makeStuffAndSaveFile(String dir, String originalFilename, String filename, List<String> parts) throws IOException
  {
    File originalFile = new File(dir + "/" + originalFilename);

    BufferedImage image = null;

    try {
      image = ImageIO.read(originalFile);
    } catch (IOException e) {
      // the open file was not loaded
      Logga.Debug("WebFile", "Looking for " + dir);
      WebFile file = WebFileImpl.getWebFile(dir + "/unknown");
      Logga.Debug("WebFile", "File was not found! Issuing a request for " + dir + "/ with id=" + file.getId());
      Postbox.me().send(file, "REQUEST");
      throw e;
    }

    if (parts.size() > 5) {
      throw new RuntimeException("Too many arguments.");
    }

    for (String part : parts) {
      // "WxH" scales to that size, and a missing side follows the aspect ratio. For an 800x600
      // original, "200x" gives 200x150 and "x150" gives 200x150. "0x0" means the original size,
      // which then fails the next check.
      if (part.contains("x")) {
        String[] wh = part.split("x");
        int width = -1;
        int height = -1;

        if (Util.isNumeric(wh[0])) {
          width = Util.toInt(wh[0]);
        }
        if (wh.length > 1) {
          if (Util.isNumeric(wh[1])) {
            height = Util.toInt(wh[1]);
          }
        }
        float ratio = (float) image.getWidth() / image.getHeight();

        // A token containing both "x" and "-" runs both blocks, one after the other.
        if (width == height) {
          if (width <= 0) { // width = 0 x 0

            width = image.getWidth();
            height = image.getHeight();
          }
        }

        if (width == -1) {
          width = (int) (height * ratio);
        }
        if (height == -1) {
          height = (int) (width / ratio);
        }
        if (width > 3000 || height > 3000) {
          return false;
        }
        // Both sides must be strictly smaller than the current image. The "-" form below also
        // accepts equal sides.
        if (width >= image.getWidth() || height >= image.getHeight()) {
          return false;
        }

        image = createCompatibleImage(image);
        image = resize(image, width, height);
      }

      // "W-H" fits inside a box while keeping the aspect ratio. For 800x600 and "200-200", the
      // width is min(200, 266.7), which is 200, and the height is min(200, 150), which is 150.
      if (part.contains("-")) {
        String[] wh = part.split("-");
        int width = -1;
        int height = -1;

        if (Util.isNumeric(wh[0])) {
          width = Util.toInt(wh[0]);
        }
        if (wh.length > 1) {
          if (Util.isNumeric(wh[1])) {
            height = Util.toInt(wh[1]);
          }
        }
        float ratio = (float) image.getWidth() / image.getHeight();
        if (width == -1 || height == -1) {

          if (width == -1) {
            width = (int) (height * ratio);
          }
          if (height == -1) {
            height = (int) (width / ratio);
          }
        } else {
          width = Math.round(Math.min(width, height * ratio));
          height = Math.round(Math.min(height, width / ratio));
        }
        if (width > 3000 || height > 3000) {
          return false;
        }
        if (width > image.getWidth() || height > image.getHeight()) {
          return false;
        }
        image = createCompatibleImage(image);
        image = resize(image, width, height);
      }

    }

    // The format is chosen by the name's ending, and "jp" is also written as JPEG. Any other
    // ending writes nothing, yet still returns true.
    if (filename.endsWith("jpg") || filename.endsWith("jp") || filename.endsWith("jpeg")) {
      ImageIO.write(image, "jpg", new File(dir + "/" + filename));
    }
    if (filename.endsWith("png")) {
      ImageIO.write(image, "png", new File(dir + "/" + filename));
    }
    if (filename.endsWith("gif")) {
      ImageIO.write(image, "gif", new File(dir + "/" + filename));
    }

    return true;
  }

  private static boolean isInsideUploads(String path) throws IOException {
    String base = new File("web/assets/uploads").getCanonicalPath();
    String resolved = new File(path).getCanonicalPath();
    return resolved.equals(base) || resolved.startsWith(base + File.separator);
  }

  // Maps an extension, case-insensitively, to the format name used for writing. bmp maps to "jpg",
  // and an unknown extension gives null.
  public static String getInformalName(String filename) {
    if (filename.toLowerCase().endsWith("jpg")) {
      return "jpg";
    }
    if (filename.toLowerCase().endsWith("jp")) {
      return "jpg";
    }
    if (filename.toLowerCase().endsWith("jpeg")) {
      return "jpg";
    }
    if (filename.toLowerCase().endsWith("png")) {
      return "png";
    }
    if (filename.toLowerCase().endsWith("bmp")) {
      return "jpg";
    }
    if (filename.toLowerCase().endsWith("gif")) {
      return "gif";
    }
    return null;
  }

  private static BufferedImage resize(BufferedImage image, int width, int height) {
    // Type 0 is `TYPE_CUSTOM`, which the `BufferedImage` constructor rejects, so ARGB is used
    // instead.
    int type = image.getType() == 0 ? BufferedImage.TYPE_INT_ARGB : image.getType();
    Image i = image.getScaledInstance(width, height, Image.SCALE_SMOOTH);
    BufferedImage resizedImage = new BufferedImage(width, height, type);
    Graphics2D g = resizedImage.createGraphics();
    // The `Src` composite copies pixels, alpha included, instead of blending them onto the empty
    // target.
    g.setComposite(AlphaComposite.Src);

    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.drawImage(i, 0, 0, width, height, null);
    g.dispose();
    return resizedImage;
  }

  // Redraws the image into a new one created by the source's own graphics configuration, keeping
  // the same size. Each resize step starts from this copy.
  private static BufferedImage createCompatibleImage(BufferedImage image) {
    GraphicsConfiguration gc = BufferedImageGraphicsConfig.getConfig(image);
    int w = image.getWidth();
    int h = image.getHeight();
    BufferedImage result = gc.createCompatibleImage(w, h);
    Graphics2D g2 = result.createGraphics();
    g2.drawRenderedImage(image, null);
    g2.dispose();

    return result;
  }

  // A 3x3 box blur in which each output pixel is the mean of its 9 neighbours. `EDGE_NO_OP` leaves
  // the one-pixel border unchanged, and the null destination makes `filter` create a new image.
  public static BufferedImage blurImage(BufferedImage image) {

    float ninth = 1.0f / 9.0f;
    float[] blurKernel = { ninth, ninth, ninth, ninth, ninth, ninth, ninth, ninth, ninth, };

    Map map = new HashMap();

    map.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    map.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    map.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    RenderingHints hints = new RenderingHints(map);
    BufferedImageOp op = new ConvolveOp(new Kernel(3, 3, blurKernel), ConvolveOp.EDGE_NO_OP, hints);
    return op.filter(image, null);
  }

}
