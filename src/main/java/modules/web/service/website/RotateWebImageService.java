/*
 * Rotates a stored web image by a quarter turn either way or by a half turn, for a user holding
 * the webEditor resource on the image's cup. The service reads the image file, draws it through an
 * AffineTransform onto a new canvas, renames the image with an extra r before each dot and writes
 * the result in the format matching its extension. It then posts a REPLACE message for the image
 * and, for approved images, broadcasts a cache clear for the web file tag.
 */
package modules.web.service.website;

import common.Util;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.Taints;
import common.log.Logga;
import common.postbox.Postbox;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import modules.cup.iface.Cup;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;
import modules.web.website.impl.WebImageImpl;

public class RotateWebImageService implements Service {
    /**
     * Each constant holds the angle in radians that service passes to AffineTransform.rotate; the
     * direction parameter must equal a constant name exactly.
     */
    public enum Direction {
        left(-Math.PI/2),
        right(Math.PI/2),
        turn(Math.PI);

        private double radians;
        Direction(double radians) {
            this.radians = radians;
        }

        public double getRadians() {
            return radians;
        }
    }

    private WebRequest wr;

    public RotateWebImageService(WebRequest wr) {
        this.wr = wr;
    }

    @Override
    public void service(ServiceResponse resp, Map<String, String> params) {
        int imageId = Util.toInt(params.get("imageId"));
        // valueOf throws for an unknown or missing name, and this call sits outside the try, so
        // that exception leaves the method.
        Direction direction = Direction.valueOf(params.get("direction"));

        WebImageImpl webImage = WebImageImpl.getImageById(imageId);
        // When no image has this id, no status is set on the response.
        if (webImage != null) {
            if (!webImage.getCup().hasResource(wr.getUser(), Cup.Resources.webEditor)) {
                resp.setStatus(1, "You are not 'webEditor'");
                return;
            }
            try {
                FileInputStream fis = new FileInputStream(webImage.getFilePath());
                BufferedImage image = ImageIO.read(fis);
                fis.close();

                int w = image.getWidth();
                int h = image.getHeight();
                BufferedImage toStore = new BufferedImage(h, w, image.getType());
                Graphics2D g2 = toStore.createGraphics();

                // Rotating about the source centre (w/2, h/2) and then translating by these
                // offsets moves that centre to (h/2, w/2), the centre of the h-by-w canvas; for
                // w=400, h=300 the shift is (-50, 50), taking (200,150) to (150,200).
                double x = (h - w) / 2.0;
                double y = (w - h) / 2.0;

                AffineTransform at = AffineTransform.getTranslateInstance(x, y);
                at.rotate(direction.getRadians(), w/2.0, h/2.0);
                g2.drawRenderedImage(image, at);
                g2.dispose();

                String filename = webImage.getFilename();
                // Every dot gets an r before it, so photo.jpg becomes photor.jpg and a.b.png
                // becomes ar.br.png; the extension test below still sees the original ending.
                filename = filename.replace(".", "r.");
                webImage.setFilename(filename);

                String lowerName = webImage.getFilename().toLowerCase(Locale.ROOT);
                // Only jpg or jpeg, png and gif endings are written, each in its own format.
                if (lowerName.endsWith("jpg") || lowerName.endsWith("jpeg")) {
                    ImageIO.write(toStore, "jpg", new File(webImage.getFilePath()));
                }
                if (lowerName.endsWith("png")) {
                    ImageIO.write(toStore, "png", new File(webImage.getFilePath()));
                }
                if (lowerName.endsWith("gif")) {
                    ImageIO.write(toStore, "gif", new File(webImage.getFilePath()));
                }
                Postbox.me().send(webImage, "REPLACE");
                if (webImage.isApproved()) {
                    CacheManager.me().broadcastClear(new CacheKey(Taints.webFileTag));
                }
                resp.setStatus(0, "OK");
            } catch (IOException e) {
                Logga.Crash(e);
                resp.setStatus(1, e.toString());
            }

        }
    }
}
