/*
 * Recolours a shield image as a standalone experiment, with all work in main. It loads
 * images/base/shield.png onto a 504×598 canvas with alpha and prints the HSB form of a few sample
 * colours. It then replaces pixels whose hue falls in a red band or a green band with the hues of
 * two chosen colours. Finally it writes images/shirt_result.png.
 */
package algorithm.shirt;

import java.awt.Color;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class ImageMain {

	public static void main(String[] args) {
		BufferedImage image = new BufferedImage(504, 598, BufferedImage.TYPE_4BYTE_ABGR);
		MediaTracker mt = new MediaTracker(new Label()); //is ImageObserver
		Image shieldImage = Toolkit.getDefaultToolkit().getImage("images/base/shield.png");
		mt.addImage(shieldImage, 1);
		try {
			// Toolkit.getImage loads asynchronously, so waiting here keeps drawImage from copying
			// an image that has not finished loading.
			mt.waitForAll();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		image.getGraphics().drawImage(shieldImage, 0, 0, null);
		image.getGraphics();
		float hsb[] = new float[3];
		Color.RGBtoHSB(247, 7, 14, hsb);
		System.out.println(Arrays.toString(hsb));
		Color.RGBtoHSB(38, 193, 0, hsb);
		System.out.println(Arrays.toString(hsb));
		Color.RGBtoHSB(163, 17, 41, hsb);
		System.out.println(Arrays.toString(hsb));
		Color.RGBtoHSB(0, 0, 0, hsb);
		System.out.println(Arrays.toString(hsb));

		float base_brightness = .9f;
		float base_saturation = 1.0f;

		Color color_2 = new Color(255, 0, 0);
		Color color_1 = new Color(0, 255, 0);
		
		float hsb_1[] = new float[3];
		float hsb_2[] = new float[3];
		Color.RGBtoHSB(color_1.getRed(), color_1.getGreen(), color_1.getBlue(), hsb_1);
		Color.RGBtoHSB(color_2.getRed(), color_2.getGreen(), color_2.getBlue(), hsb_2);

		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				int rgb = image.getRGB(x, y);
				Color color = new Color(rgb);
				hsb = new float[3];
				Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), hsb);

				// Hue wraps at 1.0, so red is matched within 0.2 of either end; pixels with zero
				// saturation are skipped because RGBtoHSB gives them hue 0 too.
				if ((Math.abs(hsb[0] - 0.0f) < 0.2 || Math.abs(hsb[0] - 1.0f) < 0.2) && hsb[1] != 0.0f) { //the red
					// Dark red pixels take color_2 only when color_1 is itself dark; otherwise red
					// pixels take color_1.
					if (hsb[2] < 0.5 && hsb_1[2] < 0.5) {
						// Saturation and brightness are shifted by how far the target is from the
						// base values and are clamped to 0..1; e.g. a pixel with brightness 0.4
						// and target brightness 1.0 becomes 0.4+1.0−0.9 = 0.5.
						image.setRGB(x, y, Color.HSBtoRGB(hsb_2[0], Math.max(0.0f, hsb[1] + hsb_2[1] - base_saturation), Math.min(1.0f, Math.max(0.0f, hsb[2] + hsb_2[2] - base_brightness))));
					} else {
						image.setRGB(x, y, Color.HSBtoRGB(hsb_1[0], Math.max(0.0f, hsb[1] + hsb_1[1] - base_saturation), Math.min(1.0f, Math.max(0.0f, hsb[2] + hsb_1[2] - base_brightness))));
					}
				} else if (Math.abs(hsb[0] - 0.27f) < 0.2) { //the green
					if (hsb[2] < 0.5 && hsb_2[2] < 0.5) {
						image.setRGB(x, y, Color.HSBtoRGB(hsb_1[0], Math.max(0.0f, hsb[1] + hsb_1[1] - base_saturation), Math.min(1.0f, Math.max(0.0f, hsb[2] + hsb_1[2] - base_brightness))));
					} else {
						image.setRGB(x, y, Color.HSBtoRGB(hsb_2[0], Math.max(0.0f, hsb[1] + hsb_2[1] - base_saturation), Math.min(1.0f, Math.max(0.0f, hsb[2] + hsb_2[2] - base_brightness))));
					}
				}
			}
		}

		try {
			ImageIO.write(image, "png", new File("images/shirt_result.png"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
