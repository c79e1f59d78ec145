/*
 * Holds an image row read from the images view as Base64 text plus an optional type. New image
 * bytes are written back by encoding them and storing both columns through the inherited set call.
 * File, byte array and output stream inputs all end in setImage(byte[], ImageType).
 */
package modules.common.impl;

import db.DataSet;
import db.Query;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import modules.common.EntityTable;
import modules.common.iface.EntityImage;

import org.postgresql.util.Base64;

@EntityTable("public.images")
public class EntityImageImpl extends EntityImpl implements EntityImage {
	public static final Query SQL = new Query(EntityImageImpl.class, 0,
			"SELECT * FROM entityView_images WHERE id = %d");
	private ImageType type;
	private String data;

	public EntityImageImpl(DataSet rs) {
		super(rs);
		data = rs.getString("imageData");
		String string = rs.getString("imageType");
		// An empty imageType column leaves type null instead of failing in valueOf.
		if (!string.equals(""))
			type = ImageType.valueOf(string);
	}

	@Override
	public String getData() {
		return data;
	}

	@Override
	public byte[] getImage() {
		return Base64.decode(data);
	}

	@Override
	public InputStream getImageStream() {
		return new ByteArrayInputStream(getImage());
	}

	@Override
	public ImageType getType() {
		return type;
	}

	@Override
	public void setImage(File file, ImageType type) {
		byte[] bytes = new byte[(int) file.length()];
		try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
			in.read(bytes);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		setImage(bytes, type);
	}

	@Override
	public void setImage(byte[] bytes, ImageType type) {
		data = Base64.encodeBytes(bytes);
		set("public.images", "imageData", data);
		setType(type);
	}

	@Override
	public OutputStream getImageOutputStream(final ImageType type) {
		// Collects written bytes in memory and only on close copies them into an array and stores
		// them via setImage, so nothing is saved if close is never called.
		return new OutputStream() {
			private List<Byte> bytes = new ArrayList<Byte>();

			@Override
			public void write(int b) throws IOException {
				bytes.add((byte) b);
			}

			@Override
			public void close() {
				byte[] ba = new byte[bytes.size()];
				for (int i = 0; i < bytes.size(); i++)
					ba[i] = bytes.get(i);
				setImage(ba, type);
			}
		};
	}

	private void setType(ImageType type) {
		this.type = type;
		set("public.images", "imageType", type.toString());
	}
}
