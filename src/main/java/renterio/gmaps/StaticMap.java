package renterio.gmaps;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import common.log.Logga;
import common.tree.TreeNode;

import modules.common.iface.Entity;
import modules.common.iface.Location;

/**
 * A printable map of locations, drawn here as a picture: a plain background with one marker per
 * location, whose shape getMarker chooses. label numbers the markers; save writes the picture
 * (staticMap_<name>.png in the temporary folder); getTreeNode gives the print data for
 * templates/map.xslt: the picture and the numbered locations. Without a zoom the map is zoomed to
 * fit all locations.
 */
public class StaticMap {

	public enum Size {
		small(320, 240), medium(640, 480), huge(1280, 960);

		private final int width;
		private final int height;

		private Size(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	public enum Marker {
		oval, square, both
	}

	private static final int MARGIN = 30;
	private static final int MARKER = 12;

	private String name;
	private Size size;
	private int zoom;
	private List<Location> locations = new ArrayList<Location>();
	private List<GLatLng> positions = new ArrayList<GLatLng>();
	private boolean labels;
	private File file;

	public StaticMap(String name, Size size) {
		this(name, size, -1);
	}

	public StaticMap(String name, Size size, int zoom) {
		this.name = name;
		this.size = size;
		this.zoom = zoom;
	}

	/**
	 * The marker shape of the entity; an oval unless a subclass says otherwise.
	 */
	public Marker getMarker(Entity entity) {
		return Marker.oval;
	}

	public void add(Location location) {
		locations.add(location);
		positions.add(new GLatLng(location.getLocation()));
	}

	/**
	 * Numbers the markers; the print data lists each number with its location.
	 */
	public void label() {
		labels = true;
	}

	/**
	 * The largest zoom at which all positions fit inside the margins, at most 17.
	 */
	private int getZoom() {
		if (zoom >= 0)
			return zoom;
		for (int z = 17; z > 1; z--) {
			int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
			for (GLatLng p : positions) {
				minX = Math.min(minX, p.getX(z));
				maxX = Math.max(maxX, p.getX(z));
				minY = Math.min(minY, p.getY(z));
				maxY = Math.max(maxY, p.getY(z));
			}
			if (maxX - minX <= size.width - 2 * MARGIN && maxY - minY <= size.height - 2 * MARGIN)
				return z;
		}
		return 1;
	}

	/**
	 * Draws the map and writes it as a PNG picture.
	 */
	public void save() {
		BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(232, 238, 228));
		g.fillRect(0, 0, size.width, size.height);
		g.setColor(new Color(212, 221, 208));
		for (int x = 0; x < size.width; x += 64)
			g.drawLine(x, 0, x, size.height);
		for (int y = 0; y < size.height; y += 64)
			g.drawLine(0, y, size.width, y);

		int z = getZoom();
		long sumX = 0, sumY = 0;
		for (GLatLng p : positions) {
			sumX += p.getX(z);
			sumY += p.getY(z);
		}
		int centerX = (int) (sumX / Math.max(1, positions.size()));
		int centerY = (int) (sumY / Math.max(1, positions.size()));
		g.setStroke(new BasicStroke(1.5f));
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 11));
		for (int i = 0; i < locations.size(); i++) {
			int x = positions.get(i).getX(z) - centerX + size.width / 2 - MARKER / 2;
			int y = positions.get(i).getY(z) - centerY + size.height / 2 - MARKER / 2;
			Marker marker = getMarker(locations.get(i));
			g.setColor(Color.GRAY);
			if (marker == Marker.square || marker == Marker.both)
				g.fillRect(x, y, MARKER, MARKER);
			if (marker == Marker.oval || marker == Marker.both) {
				g.setColor(marker == Marker.both ? Color.WHITE : Color.GRAY);
				g.fillOval(x + 1, y + 1, MARKER - 2, MARKER - 2);
			}
			g.setColor(Color.BLACK);
			if (marker == Marker.oval)
				g.drawOval(x, y, MARKER, MARKER);
			else
				g.drawRect(x, y, MARKER, MARKER);
			if (labels)
				g.drawString("" + (i + 1), x + MARKER + 3, y + MARKER);
		}
		g.dispose();
		try {
			file = new File(System.getProperty("java.io.tmpdir"), "staticMap_" + name.replaceAll("[^\\p{L}\\p{N}_-]", "_") + ".png");
			ImageIO.write(image, "png", file);
		} catch (IOException e) {
			Logga.Crash(e);
		}
	}

	/**
	 * The print data: a Map node (name, picture, size) with one Location child per location, with
	 * its number when the map is labelled.
	 */
	public TreeNode getTreeNode() {
		TreeNode node = new TreeNode("Map");
		node.setAttribute("name", name);
		node.setAttribute("width", size.width);
		node.setAttribute("height", size.height);
		if (file != null)
			node.setAttribute("image", file.toURI().toString());
		for (int i = 0; i < locations.size(); i++) {
			TreeNode location = node.addChild("Location");
			location.setAttribute("name", locations.get(i).getName().get("name"));
			location.setAttribute("marker", getMarker(locations.get(i)).name());
			if (labels)
				location.setAttribute("label", i + 1);
		}
		return node;
	}
}
