/*
 * Renders a PNG strip of numbered circles: for each of 100 rows, drawCircle paints a green circle
 * on the left and a red one on the right, both labeled with the row index, and the image is
 * streamed raw in the response. Alongside are helpers for club pictures: loading a shirt or shield
 * base image, recoloring its green and red regions to two team colors, stamping a number and text
 * on shirts, and scaling while keeping alpha.
 */
package modules.web.service;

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
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

import modules.web.WebException;
import modules.web.core.WebRequest;

public class ManyCirclesImageService implements Service {

	private WebRequest wr;

	public ManyCirclesImageService(WebRequest wr) {
		this.wr = wr; 
	}

	/**
	 * Cell size shared by the image layout and drawCircle; the label offsets of 6 in drawCircle
	 * assume a 12-pixel cell.
	 */
	private static final int circleWidth = 12, circleHeight = 12;
	@Override
	public void service(ServiceResponse resp, Map<String, String> params) {
		
		int circleCount = 100;
		// The image is two cells wide and one cell tall per row, so 24x1200 pixels for 100 rows.
		int width = 2 * circleWidth;
		int height = circleCount * circleHeight;
		BufferedImage image = new BufferedImage(width, height,
				BufferedImage.TYPE_4BYTE_ABGR);
		
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		Color green = new Color(120, 235, 120); 
		Color red = new Color(255, 120, 120); 
		
		for (int i = 0; i < circleCount; i++){
			drawCircle(0, i * circleHeight, g, green, i + ""); 
			drawCircle(circleWidth, i * circleHeight, g, red, i + ""); 
		}
		
		try {
			resp.setContentType("image/png");
			resp.format = ServiceResponse.OutputFormat.Raw;
			ImageIO.write(image, "png", resp.getOutputStream());
		} catch (IOException e) {
			resp.setStatus(1, "Failed saving/sending image due to: "
					+ e.getMessage());
		}
	}
	
	public void drawCircle(float x, float y, Graphics2D g, Color bkgColor, String text) {
		System.out.println("Drawing circle at " + x + "," + y);
		// The diameter is one less than the cell, so the 1-pixel outline drawn around it stays
		// inside the 12-pixel cell.
		Shape circle = new Ellipse2D.Float(x, y, circleWidth - 1,
				circleHeight - 1);

		g.setPaint(bkgColor);
		g.fill(circle);
		g.setPaint(Color.darkGray);
		g.draw(circle);
		g.setPaint(Color.black); 
		// The font size is two thirds of the cell height: 12*2/3 = 8 points.
		Font font = new Font("Arial", Font.BOLD, circleHeight * 2 / 3);
		g.setFont(font);
		Rectangle2D textBounds = g.getFontMetrics(font).getStringBounds(text, g);
		// Centers the label on the cell center (x+6, y+6): half the text width is subtracted
		// horizontally, and the baseline sits half the text height below y+4. For a 10-pixel-wide
		// label at x=12, the text starts at 13.
		g.drawString(text, x + 6.0F - (float) textBounds.getWidth() / 2.0F, y + 6.0F - 2.0F + (float) textBounds.getHeight() / 2.0F); 
	}
	
	/** Scales an image into a new image that keeps the alpha channel. **/ 
	private static BufferedImage scale(BufferedImage image, int width, int height) {
		
		// getScaledInstance returns a plain Image, so it is drawn onto a fresh ABGR buffer to get
		// a BufferedImage back.
		BufferedImage scaled = new BufferedImage(width, height, 
				BufferedImage.TYPE_4BYTE_ABGR);
		
		Image i = image.getScaledInstance(width, height,
				java.awt.Image.SCALE_SMOOTH);

		scaled.getGraphics().drawImage(i, 0, 0, null);
		return scaled;
	}

	private static void customize(BufferedImage image,
			ClubImageService.ClubImageType type, modules.common.iface.Color color_1, modules.common.iface.Color color_2,
			Map<String, String> params) {

		// Only shirts are decorated; any other type leaves the image untouched. A missing nr draws
		// nothing, and a missing text falls back to a default label.
		if (type == ClubImageService.ClubImageType.shirt) {
			String number = params.get("nr");
			String text = params.get("text");
			if (number == null) {
				number = "";
			}
			if (text == null) {
				text = "Cup Manager";
			}
			// Force uppercase on the shirt text
			text = text.toUpperCase();
			Graphics2D g2d = (Graphics2D) image.getGraphics();
			g2d.setRenderingHint(
					RenderingHints.KEY_ANTIALIASING, 
			        RenderingHints.VALUE_ANTIALIAS_ON);
			// Compute inverse of color 1
			if (color_1.equals(color_2)) {
				// When both team colors match, the inverse keeps the text readable on the shirt;
				// otherwise color 2 is used.
				g2d.setColor(new Color(color_1.antiRed(),
						color_1.antiGreen(), color_1.antiBlue()));
			} else {
				g2d.setColor(new Color(color_2.red(), color_2.green(),
						color_2.blue()));
			}

			g2d.setFont(new Font("Arial", Font.BOLD, 100));
			// The number is centered on x=260, with its baseline at y=230, in 100-point bold.
			g2d.drawString(number, 260 - g2d.getFontMetrics().stringWidth(
					number)/2, 230);
			g2d.setFont(new Font("Trebuchet MS", Font.BOLD, 40));
			int width = g2d.getFontMetrics().stringWidth(text);
			
			AffineTransform at = new AffineTransform(); 
			
			// Shrinks the text uniformly to fit 180 pixels and never enlarges it: a 360-pixel
			// label gets factor 0.5, a 120-pixel one stays at 1.0. For empty text the width is 0,
			// 180.0/0 is infinity, and the factor stays 1.0.
			at.scale(Math.min(1.0, 180.0 / width), Math.min(1.0, 180.0/width));
			
			g2d.setFont(g2d.getFont().deriveFont(at));
			
			// Re-measures with the transformed font before centering on x=260, baseline 130.
			g2d.drawString(text, 260 - g2d.getFontMetrics().stringWidth(text)/2 , 130);
		}
	}

	private BufferedImage loadBaseImage(ClubImageService.ClubImageType type) {
		String filename = "";
		switch(type) {
		case shirt:
			filename = "images/base/shirt.png"; 
			break; 
			
		case shield:
			filename = "images/base/shield.png"; 
			break; 

		// Any type other than shirt or shield leaves no path, so the read fails and is handled by
		// the catch below.
		default:
			break;
		}
		
		try {
			Image i = ImageIO.read(new File(filename));
			// Copies the decoded picture into an ABGR buffer, so later pixel edits see the same
			// format whatever the file held.
			BufferedImage image = new BufferedImage(i.getWidth(null),
					i.getHeight(null), java.awt.image.BufferedImage.TYPE_4BYTE_ABGR);
			image.getGraphics().drawImage(i, 0, 0, null); // Forces mode to and
															// from.
			return image;
		} catch (IOException e) {
			// Read failures are logged with the request and rethrown unchecked, so callers never
			// get a partial image.
			Logga.Crash(new WebException(e, wr));
			throw new RuntimeException(e);
		}
	}

	/**
	 * Recolors a template whose regions are marked green and red: green pixels take color 1's hue
	 * and red pixels take color 2's. Saturation and brightness shift by the target's value minus
	 * 1.0, clamped to [0,1], which keeps the template's shading; for example, brightness 0.8 with
	 * target 0.6 becomes 0.4.
	 */
	private static void modifyColors(BufferedImage image, modules.common.iface.Color color_1, modules.common.iface.Color color_2) {
		
		float[] hsb_1 = color_1.getHSB(); 
		// When both colors are equal, the second region uses the inverted color so the two regions
		// stay distinct.
		float[] hsb_2 = color_1.equals(color_2) ? color_1.getAntiHSB() : color_2.getHSB(); 
		// Compensation 
		float redHue = 0f, greenHue = 0.27f, tolerance = 0.1f, 
				borderBrightness= 0.5f, baseSaturation = 1.0f, baseBrightness = 1.0f; 
				
		// Transform shirt to match colors
			for (int x = 0; x < image.getWidth(); x++) { 
				for (int y = 0; y < image.getHeight(); y++) {
					int rgb = image.getRGB(x, y);
					
					Color color = new Color(rgb);
					float[] hsb = new float[3];  
					Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), hsb);
					// Green means a hue within 0.1 of 0.27. Pixels darker than 0.5 are border
					// lines; if color 1 is also dark, they take color 2 so the border contrasts
					// with the fill.
					if (Math.abs(hsb[0] - greenHue) < tolerance) {
						// Low brightness means border color
						if (hsb[2] < borderBrightness && hsb_1[2] < borderBrightness)
							image.setRGB(x, y, Color.HSBtoRGB(hsb_2[0], Math.min(1, Math.max(0, hsb[1] + hsb_2[1]-baseSaturation)), Math.min(1, Math.max(0, hsb[2] + hsb_2[2] - baseBrightness))));
						else 
							image.setRGB(x, y, Color.HSBtoRGB(hsb_1[0], Math.min(1, Math.max(0, hsb[1] + hsb_1[1]-baseSaturation)), Math.min(1, Math.max(0, hsb[2] + hsb_1[2] - baseBrightness))));
					} else if ((Math.abs(hsb[0] - redHue) < tolerance || Math.abs(hsb[0] - redHue - 1) < tolerance) && hsb[1] != 0f) {
						// Red hue wraps around 0, so hues below 0.1 or above 0.9 both match;
						// zero-saturation pixels are skipped because greys report hue 0. Dark
						// borders take color 1 when color 2 is dark.
						if (hsb[2] < borderBrightness && hsb_2[2] < borderBrightness)
							image.setRGB(x, y, Color.HSBtoRGB(hsb_1[0], Math.min(1, Math.max(0, hsb[1] + hsb_1[1]-baseSaturation)), Math.min(1, Math.max(0, hsb[2] + hsb_1[2] - baseBrightness))));
						else 
							image.setRGB(x, y, Color.HSBtoRGB(hsb_2[0], Math.min(1, Math.max(0, hsb[1] + hsb_2[1]-baseSaturation)), Math.min(1, Math.max(0, hsb[2] + hsb_2[2] - baseBrightness))));
					} 
				}
			}
	}

}
