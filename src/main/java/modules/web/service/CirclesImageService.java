/*
 * Draws a PNG of a filled circle with a centred label, taking pixel size, font size, label and
 * colour from request parameters. Each result is cached on disk under a name built from those
 * values, so later requests stream the stored file. The private helpers work on a shirt or shield
 * base image: they load it into an alpha buffer, recolour it by hue, scale it, and letter a shirt.
 */
package modules.web.service;

import common.Util;
import common.log.Logga;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

import modules.web.WebException;
import modules.web.core.WebRequest;

public class CirclesImageService implements Service {

	/** The largest size drawn; a circle is 17 unless asked for otherwise. */
	private static final int MAX_SIZE = 2000;

	private WebRequest wr;

	public CirclesImageService(WebRequest wr) {
		this.wr = wr;
	}
	
    @Override
	public void service(ServiceResponse resp, Map<String, String> params) {
		
		// Missing values fall back to 17 and 9; a non-numeric value throws NumberFormatException
		// out of the method before any status is set.
		int size = Integer.parseInt(Util.coalesce(params.get("size"), "17"));
		int fontSize = Integer.parseInt(Util.coalesce(params.get("fontSize"), "9"));
		if (size < 1 || size > MAX_SIZE) {
			resp.setStatus(1, "Illegal image size: " + size);
			return;
		}
		String nr = Util.coalesce(params.get("nr"), "99");

		String color = params.get("color");
		
		// With the defaults and no colour the name is images/circles/circle_17_9_99_null.png,
		// since a null colour joins as "null".
		String fileName = "images/circles/circle_" + size + "_" + fontSize + "_" + nr + "_" + color + ".png";
		
		// Only use the file cache when the request values cannot leave the cache directory
		String nameParts = nr + color;
		boolean cacheable = nameParts.indexOf('/') < 0 && nameParts.indexOf('\\') < 0;
		
		if (cacheable && new File(fileName).exists()) {
			
			resp.setContentType("image/png");
			resp.format = ServiceResponse.OutputFormat.Raw;
			
			try {
				
				FileInputStream fis = new FileInputStream(fileName);
				Util.copyStream(fis, resp.getOutputStream());
				fis.close();
				
			} catch (Exception e) {
				// A copy failure is only printed, and the method returns with whatever was already
				// sent.
				e.printStackTrace();
			}
			
			return;
			
		}
		
		
		
		int width = size;
		int height = size;
		
		Color bkgColor  = new Color(120, 235,120);
		// Any colour other than "red", including none, draws the default green, though each value
		// still gets its own cache file.
		if ("red".equals(color)) {
			bkgColor = new Color(255,120,120);
		}
		
		// Create buffered image object.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
		
        // Create graphics.
        Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		
		// ================================================================
		// Draw circle
		// ================================================================
		{
			// create an elipse shape
			Shape circle = new Ellipse2D.Float(0,0,width-1,height-1);
			
			// draw and fill the elipse
			g.setPaint(bkgColor);
			// The ellipse spans width-1 by height-1, so its right and bottom edges stay inside the
			// image; a size of 17 gives a 16-pixel diameter.
			g.fill(circle);
			
		}

		// ================================================================
		// Text
		// ================================================================
		{
			// set font for the graphic object
			g.setPaint(Color.black);
			
			Font font = new Font("Arial", Font.BOLD, fontSize);
			g.setFont(font);

		    Rectangle2D textBounds = g.getFontMetrics(font).getStringBounds(nr, g);
		    
		    // x is half the image width minus half the text width; the baseline is 2 pixels above
		    // the middle plus half the text height.
		    g.drawString(nr, width/2f - (float)textBounds.getWidth()/2, height/2f - 2 + (float)textBounds.getHeight()/2);
		}
		
		
		// ================================================================
		// Done with drawing
		// ================================================================
        g.dispose();
        
        
		try {
						
			resp.setContentType("image/png");
			resp.format = ServiceResponse.OutputFormat.Raw;
			if (cacheable) {
				// The file is written before the response, so an IOException here sends nothing
				// and reports status 1 instead.
				new File(fileName).getParentFile().mkdirs();
				ImageIO.write(image, "png", new File(fileName));
			}
			ImageIO.write(image, "png", resp.getOutputStream());
			
		} catch (IOException e) {
			resp.setStatus(1, "Failed saving/sending image due to: " + e.getMessage());
			return;
		}

	}

	/**
	 * Returns a new alpha buffer of the given size holding a smooth-scaled copy of the image.
	 */
	private static BufferedImage scale(BufferedImage image, int width, int height) {
		
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
		
		scaled.getGraphics().drawImage(image.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
		
		return scaled;
	}

	
	/**
	 * Only a shirt is changed. The number (default empty) is drawn in 100-point Arial centred on x
	 * 260 at baseline 230, and the upper-cased text (default "Tournament") in 40-point Trebuchet
	 * MS centred on x 260 at baseline 130. When both colours are equal, the text takes color_1's
	 * anti values instead of color_2.
	 */
	private static void customize(BufferedImage image, ClubImageService.ClubImageType type, modules.common.iface.Color color_1 , modules.common.iface.Color color_2, Map<String, String> params) {
		
		if (type == ClubImageService.ClubImageType.shirt) {

			String number = params.get("nr");
			String text = params.get("text");
			
			if (number == null) {
				number = "";
			}
			
			if (text == null) {
				text = "Tournament";
			}
			
			text = text.toUpperCase();
			
			Graphics2D g2d = (Graphics2D) image.getGraphics();
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			// Draw text
			
			if (color_1.equals(color_2)) {
				g2d.setColor(new Color(color_1.antiRed(), color_1.antiGreen(), color_1.antiBlue()));				
			} else {
				g2d.setColor(new Color(color_2.red(), color_2.green(), color_2.blue()));
			}
			
			
			
			g2d.setFont(new Font ("Arial", Font.BOLD, 100));
			g2d.drawString(number, 260-g2d.getFontMetrics().stringWidth(number)/2, 230);

			
			g2d.setFont(new Font("Trebuchet MS", Font.BOLD, 40));
			
			int width = g2d.getFontMetrics().stringWidth(text);

			AffineTransform at = new AffineTransform();
			// Width is measured before scaling: a 360-pixel text gets factor 0.5, text up to 180
			// wide keeps 1, and an empty text gives 180/0, which is infinity and also becomes 1.
			at.scale(Math.min(1, 180d / (double) width), Math.min(1, 180D / (double) width));
			g2d.setFont(g2d.getFont().deriveFont(at));
			
			g2d.drawString(text, 260-g2d.getFontMetrics().stringWidth(text)/2, 130);
			
			
		}
		

	}


	/**
	 * Maps the type to its base file and redraws the read image into a 4-byte ABGR buffer; a read
	 * failure is logged with the request and rethrown unchecked.
	 */
	private BufferedImage loadBaseImage(ClubImageService.ClubImageType type) {
		
		String filename = "";
		
		switch (type) {
		case shirt:
			filename = "images/base/shirt.png";
			break;
		case shield:
			filename = "images/base/shield.png";
			break;
		}
		
		
		try {
			
			Image i = ImageIO.read(new File(filename));

			BufferedImage image = new BufferedImage(i.getWidth(null), i.getHeight(null), BufferedImage.TYPE_4BYTE_ABGR);
			
			image.getGraphics().drawImage(i, 0, 0, null);

			
			
			return image;
			
		} catch (IOException e) {
			
			Logga.Crash(new WebException(e, wr));
			
			throw new RuntimeException(e);
			
		}
		
	}


	/**
	 * Pixels within 0.1 of green hue 0.27 take color_1's hue; saturated pixels within 0.1 of red
	 * hue 0, wrapping past 1, take color_2's hue, or color_1's anti values when both colours are
	 * equal. Saturation and brightness become pixel plus target minus 1, clamped to 0..1, so
	 * brightness 0.8 with target 0.6 ends at 0.4. A pixel darker than 0.5 swaps to the other
	 * colour when its own target is also darker than 0.5.
	 */
	private static void modifyColors(BufferedImage image, modules.common.iface.Color color_1, modules.common.iface.Color color_2) {
		
		float[] hsb_1 = color_1.getHSB();
		float[] hsb_2 = color_1.equals(color_2) ? color_1.getAntiHSB() : color_2.getHSB();
		
		float redHue = 0f;
		float greenHue = 0.27f;

		float tolerance = 0.1f;
		
		float borderBrightness = 0.5f;
		
		float baseSaturation = 1;
		float baseBrightness = 1;
		
		for (int x=0; x<image.getWidth(); x++) {
			for (int y=0; y<image.getHeight(); y++) {
				int rgb = image.getRGB(x, y);
				
				Color color = new Color(rgb);
				
			   
				float[] hsb = new float[3];
				Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), hsb);

				// Greys and fully transparent black read as hue 0 and saturation 0, so neither
				// test matches them; recoloured pixels come back from HSBtoRGB with full alpha.
				if (Math.abs(hsb[0] - greenHue) < tolerance) { // if GREEN
					
					
					if (hsb[2] < borderBrightness && hsb_1[2] < borderBrightness) {
						
						image.setRGB(x,y, Color.HSBtoRGB(hsb_2[0], Math.min(1, Math.max(0,hsb[1]+hsb_2[1]-baseSaturation)), Math.min(1, Math.max(0,hsb[2]+hsb_2[2]-baseBrightness))));

					} else {

						image.setRGB(x,y, Color.HSBtoRGB(hsb_1[0], Math.min(1, Math.max(0,hsb[1]+hsb_1[1]-baseSaturation)), Math.min(1, Math.max(0,hsb[2]+hsb_1[2]-baseBrightness))));

					}
					
					
				} else if ((Math.abs(hsb[0] - redHue) < tolerance || Math.abs(hsb[0] - redHue - 1) < tolerance) && hsb[1] != 0) { // if RED
					
					
					if (hsb[2] < borderBrightness && hsb_2[2] < borderBrightness) {
						
						image.setRGB(x,y, Color.HSBtoRGB(hsb_1[0], Math.min(1, Math.max(0,hsb[1]+hsb_1[1]-baseSaturation)), Math.min(1, Math.max(0,hsb[2]+hsb_1[2]-baseBrightness))));

					} else {

						image.setRGB(x,y, Color.HSBtoRGB(hsb_2[0], Math.min(1, Math.max(0,hsb[1]+hsb_2[1]-baseSaturation)), Math.min(1, Math.max(0,hsb[2]+hsb_2[2]-baseBrightness))));

					}

					
				}
				
			}
		}
		
	}
	
}
