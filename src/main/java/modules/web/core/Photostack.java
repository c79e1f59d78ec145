/*
 * Builds a collage JPEG of web images scattered and tilted on a white canvas. The constructor
 * parses the file name into canvas size, scale factor and image ids. build then reads each image
 * from disk, scales it to fit a share of the canvas, and draws it with a border at a random
 * position and angle. The result is written under the same file name.
 */
package modules.web.core;

import common.Util;
import common.log.Logga;
import common.postbox.Postbox;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import modules.web.website.impl.WebImageImpl;

public class Photostack {

	private int width;
	private int height;

	private List<WebImageImpl> images = new ArrayList<WebImageImpl>();
	private String filename;

	/**
	 * Largest share of the canvas width and height that one photo may take; a file-name part
	 * "factor=75" sets it to 0.75.
	 */
	private float factor = 0.6f;

	public Photostack(String filename) {
		extractParts(filename);
		this.filename = filename;
	}

	/**
	 * Strips the "photostack" prefix plus one separator character and the extension, then reads
	 * comma-separated parts: "WxH" sets the canvas size, "factor=" sets the scale, and any other
	 * part is decoded by Util.from64Radix to an image id. Ids with no image are skipped.
	 */
	private void extractParts(String filename) {
		filename = filename.substring("photostack".length() + 1);
		filename = filename.substring(0, filename.lastIndexOf("."));
		String[] parts = filename.split(",");
		for (String part : parts) {
			if (part.matches("\\d+x\\d+")) {
				String[] dim = part.split("x");
				width = Integer.parseInt(dim[0]);
				height = Integer.parseInt(dim[1]);
			} else if (part.startsWith("factor=")) {
				factor = Float.parseFloat("0." + part.substring(7));
			} else {
				int id = Util.from64Radix(part);
				WebImageImpl img = WebImageImpl.getImageById(id);
				if (img != null) {
					images.add(img);
				}					
			}
		}
	}

	public void build(String dir) throws IOException {
		BufferedImage stackImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = stackImg.createGraphics();
		g.setComposite(AlphaComposite.Src);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.white);
		g.fillRect(0, 0, width, height);
		Random rand = new Random();

		// Stays true unless an image file cannot be read, in which case nothing is written.
		boolean write = true;

		for (WebImageImpl wii : images) {

			try {
				BufferedImage img = ImageIO.read(new File(wii.getFilePath()));

				if (img == null) {
					Logga.Crash(new RuntimeException("Image was null. id=" + wii.getId() + ". Path: " + wii.getFilePath()));
					continue;
				} else if (img.getWidth() == 0 || img.getHeight() == 0) {
					Logga.Crash(new RuntimeException("Image had zero width or height. id=" + wii.getId() + ". Path: " + wii.getFilePath()));
					continue;
				}


				int smallHeight = (int)(height * factor);
				int smallWidth = (int)(width * factor);

				// For example, a 400x300 canvas with factor 0.6 gives a 240x180 box; an 800x400
				// image would be 360 wide at height 180, so its width is capped at 240 and its
				// height recomputed to 120.
				smallWidth = Math.min((int)(((double)img.getWidth() / (double)img.getHeight()) * smallHeight), smallWidth);
				smallHeight = (int)(((double)img.getHeight() / (double)img.getWidth()) * smallWidth);

				if (smallWidth == 0 || smallHeight == 0) {
					throw new IllegalArgumentException(String.format("Target width (%d) or height (%d) is 0. height = %d, width = %d, factor = %f, img.getWidth() = %d, img.getHeight() = %d", smallWidth, smallHeight, height, width, factor, img.getWidth(), img.getHeight()));
				}



				int border = 2;


				// Half-diagonal of the bordered photo, so that a rotation about its centre stays
				// inside the canvas; for 240x120 with border 2 it is ceil(sqrt(122 squared + 62
				// squared)) = 137, giving centres with x from 137 to 263 and y from 137 to 163 on
				// a 400x300 canvas.
				int safe = (int)Math.ceil(Math.sqrt((smallWidth / 2 + border) * (smallWidth / 2 + border) + (smallHeight / 2 + border) * (smallHeight / 2 + border)));

				int minX = safe;
				int maxX = this.width - safe;
				int minY = safe;
				int maxY = this.height - safe;
				int randomAngle = 10;

				Graphics2D g2 = (Graphics2D) g.create();
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

				int x = (int)(rand.nextDouble() * (maxX-minX)) + minX;
				int y = (int)(rand.nextDouble() * (maxY-minY)) + minY;

				// Tilts the photo by a random angle between -5 and 5 degrees around its centre
				// point.
				g2.rotate(Math.toRadians(Math.random() * randomAngle - randomAngle / 2), x, y);

				// Converts the centre point to the top-left corner used for drawing.
				x -= smallWidth / 2;
				y -= smallHeight / 2;

				int width = smallWidth;
				int height = smallHeight;

				g2.setColor(Color.white);
				// Draws a white mat with a gray outline, then the scaled photo, then a white inner
				// line over the photo's edge.
				g2.fillRect(x-border, y-border, width + border*2, height + border*2);

				g2.setStroke(new BasicStroke(1));
				g2.setColor(Color.GRAY);
				g2.drawRect(x-border, y-border, width + border*2, height + border*2);

				Image scaled = img.getScaledInstance(width, height, Image.SCALE_SMOOTH);
				g2.drawImage(scaled, x, y, width, height, null);

				g2.setStroke(new BasicStroke(1));
				g2.setColor(Color.white);
				g2.drawRect(x, y, width, height);

				g2.dispose();
			} catch(IOException e) {
				// An unreadable file sends a "REQUEST" message for that image through the Postbox
				// and stops the collage from being written; the remaining images are still drawn.
				Postbox.me().send(wii, "REQUEST");
				write = false;
			}
		}
		g.dispose();

		if (write) {
			ImageIO.write(stackImg, "jpg", new File(dir + "/" + filename));
		}
	}

}
