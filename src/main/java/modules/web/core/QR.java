/*
 * Turns a file name into a QR image: the constructor reads a QR code entity id and an optional
 * size from the name's comma-separated parts, and build then encodes that entity's URL and writes
 * the picture under a given directory, in the format named by the file's extension.
 */
package modules.web.core;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import common.Util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import modules.EntityFactory;
import modules.common.iface.QrCode;
import modules.common.impl.QrCodeImpl;

/**
 * Builds the image of a QR code named in the file name, like StaticMap and Photostack: for
 * "qr,123,350x350.png" the QR code entity 123 is drawn at 350x350 pixels and written under the
 * target directory.
 */
public class QR {
	private String filename;
	private QrCode qrCode;
	private int width = 350;
	private int height = 350;

	public QR(String filename) {
		this.filename = filename;
		// Drops the extension, so the name must contain a dot; each part is then read on its own,
		// and a later size or id overrides an earlier one.
		String name = filename.substring(0, filename.lastIndexOf('.'));
		for (String part : name.split(",")) {
			if (part.matches("\\d+x\\d+")) {
				String[] dim = part.split("x");
				width = Integer.parseInt(dim[0]);
				height = Integer.parseInt(dim[1]);
			} else if (Util.isNumeric(part)) {
				qrCode = EntityFactory.get(Util.toInt(part), QrCodeImpl.class);
			}
		}
	}

	public void build(String dir) throws IOException {
		if (qrCode == null)
			throw new IOException("No QR code in " + filename);
		// Comparing canonical paths keeps a name such as ../x.png from writing outside the
		// directory.
		File base = new File(dir + "/").getCanonicalFile();
		File file = new File(dir + "/" + filename).getCanonicalFile();
		if (!file.getPath().startsWith(base.getPath() + File.separator))
			throw new IOException("Invalid QR file name: " + filename);

		BitMatrix matrix;
		try {
			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
			// Leaves a quiet zone of one module around the code.
			hints.put(EncodeHintType.MARGIN, 1);
			matrix = new QRCodeWriter().encode(qrCode.getUrl(), BarcodeFormat.QR_CODE, width, height, hints);
		} catch (WriterException e) {
			throw new IOException(e);
		}
		BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < matrix.getWidth(); x++)
			for (int y = 0; y < matrix.getHeight(); y++)
				image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
		// Creates any missing directories before the image is written.
		file.getParentFile().mkdirs();
		ImageIO.write(image, Util.splitFilename(filename)[1], file);
	}
}
