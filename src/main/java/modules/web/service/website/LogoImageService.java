/*
 * Renders a PNG for the site in one of two forms and both saves it under images/rendered and
 * streams it back as the response body. A logo is the website title drawn in bold Trebuchet MS,
 * scaled to fit the requested width and height. A banner is a base image from images/base with the
 * title written in its lower right corner, then resized to the requested box. The request
 * parameters are validated first (type, then size), and they also form the saved file's name
 * through generateFileName.
 */
package modules.web.service.website;

import common.Util;
import common.log.Logga;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import modules.cup.iface.SubCup;
import modules.web.WebException;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;

import org.apache.commons.lang.StringUtils;

/**
 * Each instance keeps the request it was built for, and service reads the website title from it.
 */
public class LogoImageService implements Service {
	/** The largest width and height drawn; the pages ask for logos of at most 980x110. */
	private static final int MAX_SIZE = 2000;

	private WebRequest wr;

	/**
	 * Draws a smooth-scaled copy into a new ABGR image of exactly width by height, so aspect ratio
	 * is not kept: a 1000x100 banner asked for at 500x100 is squeezed to half its width.
	 */
	private static BufferedImage scale(BufferedImage image, int width, int height) {
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
		scaled.getGraphics().drawImage(image.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
		return scaled;
	}

	/**
	 * Appends "_key_value" for each entry in the map's iteration order, turns slashes and dots
	 * into dashes, then removes any character outside the pattern's allowed set; for example
	 * {h=110, type=logo, w=980} gives logoImage_h_110_type_logo_w_980.
	 */
	private static String generateFileName(Map<String, String> map) {
		String name = "logoImage";
		for (String key : map.keySet())
			name += "_" + key + "_" + map.get(key);
		name = name.replace("/", "-");
		name = name.replace(".", "-");
		name = name.replace("..", "-");
		name = name.replaceAll("[^a-zA-Z0-9-_\\/]", "");
		return name;
	}

	/**
	 * The accepted values of the "type" parameter, matched by exact, case-sensitive name through
	 * valueOf.
	 */
	public static enum LogoImageType {
		logo, banner
	};

	public LogoImageService(WebRequest wr) {
		this.wr = wr;
	}

	@Override public void service(ServiceResponse resp, Map<String, String> params) {
		// Copying into a TreeMap makes keys iterate in sorted order, so generateFileName yields
		// one name per parameter set whatever order the caller's map had, and the caller's map is
		// left untouched.
		params = new TreeMap<String, String>(params);

		String text = wr.getWebSite().getTitle();
		String subtitle = "";
		
		SubCup sc = wr.getSubCup();
		if (sc == null) {
			List<SubCup> subCups = wr.getCup().getSubCups();
			if (!subCups.isEmpty())
				sc = subCups.get(0);
		}

		String _type = params.get("type");
		LogoImageType type = null;
		// valueOf throws for a missing (null) type as well as for an unknown name, and both end
		// with status 1 and nothing drawn.
		try {
			type = LogoImageType.valueOf(_type);
		} catch (Exception e) {
			resp.setStatus(1, "Illegal image type: " + _type);
			return;
		}

		String _width = params.get("w");
		String _height = params.get("h");
		// Both values must be numeric and each must lie in 1..MAX_SIZE: w=980,h=0 fails the
		// minimum test and w=2500 fails the maximum test.
		if (!Util.isNumeric(_width) || !Util.isNumeric(_height) || Math.min(Util.toIntSafe(_width), Util.toIntSafe(_height)) < 1
				|| Math.max(Util.toIntSafe(_width), Util.toIntSafe(_height)) > MAX_SIZE) {
			resp.setStatus(1, "Illegal image size: " + _width + "x" + _height);
			return;
		}
		int width  = new Integer(_width);
		int height = new Integer(_height);

		String _color_1 = params.get("c1");
		String _color_2 = params.get("c2");

		File f = new File("images/rendered/" + generateFileName(params) + ".png");
		if (f.exists()) {
		}

		// Draw image
		BufferedImage image = null;

		if (type == LogoImageType.logo) {
			image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = (Graphics2D)image.getGraphics();
			g2d.setColor(java.awt.Color.black);
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			// The title is measured once at 40pt, and these unscaled widths and heights are
			// multiplied by factor further down to place the scaled text.
			g2d.setFont(new Font("Trebuchet MS", Font.BOLD, 40));
			int textWidth = g2d.getFontMetrics().stringWidth(text);
			int textHeight = g2d.getFontMetrics().getHeight();
			int padding = 50;
			// 50 pixels are kept free on each side, so a width of 980 leaves 880 for the text.
			int paddedWidth = width - padding * 2;

			// Make text fit in height and width
			AffineTransform at = new AffineTransform();
			// The factor is the smaller of the width and height ratios, so the text fits both:
			// with 880 free, text 440 wide and 50 high, and height 110, the ratios are 2.0 and 2.2
			// and the factor is 2.0.
			double factor = (float)paddedWidth / textWidth;
			factor = Math.min(factor, (float)height / (float)textHeight);
			at.scale(factor, factor);
			g2d.setFont(g2d.getFont().deriveFont(at));

			// Draw upper text
			float y = g2d.getFontMetrics().getAscent() + 5.0f;
			// With no subtitle the baseline sits near the middle, using the unscaled text height:
			// 110/2 + 50/2 = 80.
			if (StringUtils.isBlank(subtitle))
				y = height / 2 + textHeight / 2;
			// Centres the scaled text horizontally: 980/2 - 440*2.0/2 = 50.
			g2d.drawString(text, (float)(width / 2 - textWidth * factor / 2),  y);

			// The right edge of the drawn title, to which the subtitle below is right-aligned, one
			// 30pt line under the scaled font's ascent.
			int rightPoint = (int)(width / 2 - textWidth * factor / 2 + textWidth * factor);
			int bottomPoint = g2d.getFontMetrics().getAscent();
			// Draw subtitle
			g2d.setFont(new Font("Trebuchet MS", Font.PLAIN, 30));
			g2d.drawString(subtitle, rightPoint - g2d.getFontMetrics().stringWidth(subtitle), 
					bottomPoint + g2d.getFontMetrics().getHeight());
		} else {
			// The title is placed 10 pixels from the right and its baseline 7 pixels above the
			// bottom of the base image, before scaling, so these offsets grow or shrink with the
			// resize.
			image = loadBaseBannerImage();
			Graphics2D g2d = (Graphics2D)image.getGraphics();
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setFont(new Font("Trebuchet MS", Font.PLAIN, 25));
			String slogan = wr.getWebSite().getTitle();
			g2d.drawString(slogan, image.getWidth() - g2d.getFontMetrics().stringWidth(slogan) - 10, image.getHeight() - 7);

			image = scale(image, width, height);
		}

		// Save to disk
		try {
			// mkdirs creates the directory when it is missing and returns false when it already
			// exists; the result is not needed.
			new File("images/rendered").mkdirs();
			// The disk copy is written before anything is sent, so a failing disk write ends with
			// status 1 and no image in the response.
			ImageIO.write(image, "png", new File("images/rendered/" + generateFileName(params) + ".png"));
			resp.setContentType("image/png");
			// Raw format makes the PNG bytes written next the whole response body.
			resp.format = ServiceResponse.OutputFormat.Raw;
			ImageIO.write(image, "png", resp.getOutputStream());
		} catch (IOException e) {
			resp.setStatus(1, "Failed saving/sending image due to: " + e.getMessage());
			return;
		}
	}

	/**
	 * Reads the base banner from a path relative to the working directory on every call; an
	 * IOException is logged and rethrown unchecked, so it is not handled by service's IOException
	 * catch.
	 */
	private BufferedImage loadBaseBannerImage() {
		String filename = "images/base/banner.png";
		try {
			BufferedImage image = ImageIO.read(new File(filename));
			return image;
		} catch (IOException e) {
			Logga.Crash(new WebException(e, wr));
			throw new RuntimeException(e);
		}
	}

	private static void modifyColors(BufferedImage image, modules.common.iface.Color color_1, modules.common.iface.Color color_2) {
		float[] hsb_1 = color_1.getHSB();
		float[] hsb_2 = color_1.equals(color_2) ? color_1.getAntiHSB() : color_2.getHSB();

		float red = 0.0f;
		float green = 0.27f;
		float hueEpsilon = 0.1f;

		float color1Thresh = 0.5f;
		float green0 = 1.0f;
		float gray0 = 1.0f;

		for (int x = 0; x < image.getWidth(); x++) {
			int[] alphas = image.getAlphaRaster().getPixels(x, 0, 1, image.getHeight(), (int[])null);
			for (int y = 0; y < image.getHeight(); y++) {
				int rgb = image.getRGB(x, y);
				Color pixel = new Color(rgb);
				float[] hsb = new float[3];

				Color.RGBtoHSB(pixel.getRed(), pixel.getGreen(), pixel.getBlue(), hsb);
				int alpha = alphas[y];
				if (Math.abs(hsb[0] - green) < hueEpsilon) {
					if (hsb[2] < color1Thresh && hsb_1[2] < color1Thresh)
						image.setRGB(x, y, color(hsb_2[0], 
								Math.min(1.0f, Math.max(0.0f, hsb[1] + hsb_2[1] - green0)),
								Math.min(1.0f, Math.max(0.0f, hsb[2] + hsb_2[2] - gray0)), alpha));
					else
						image.setRGB(x, y, color(hsb_1[0], 
								Math.min(1.0f, Math.max(0.0f, hsb[1] + hsb_1[1] - green0)),
								Math.min(1.0f, Math.max(0.0f, hsb[2] + hsb_1[2] - gray0)), alpha));
				} else if (Math.abs(hsb[0] - red) < hueEpsilon && hsb[1] != 0.0f) {
					if (hsb[2] < color1Thresh && hsb_2[2] < color1Thresh)
						image.setRGB(x, y, color(hsb_1[0],
								Math.min(1.0f, Math.max(0.0f, hsb[1] + hsb_1[1] - green0)), 
								Math.min(1.0f, Math.max(0.0f, hsb[2] + hsb_1[2] - gray0)), alpha));
					else
						image.setRGB(x, y, color(hsb_2[0],
								Math.min(1.0f, Math.max(0.0f, hsb[1] + hsb_2[1] - green0)),
								Math.min(1.0f, Math.max(0.0f, hsb[2] + hsb_2[2] - gray0)), alpha));
				}
			}
		}
	}

	private static int color(float h, float s, float b, int alpha) {
		Color color = new Color(Color.HSBtoRGB(h, s, b));
		return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha).getRGB();
	}

}
