/*
 * Maps a color row holding an RGB triple and a second "anti" RGB triple, each stored as three int
 * columns. Setters update the fields and write every component back. The getters derive hex
 * strings, HSB arrays, luma and an AWT Color from the cached values. Static helpers fetch the
 * color named "blue" or one picked at random from all rows.
 */
package modules.common.impl;

import common.Util;
import common.name.Name;
import common.name.composite.CompositeName;

import db.DataSet;
import db.Filter;
import db.Query;

import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Color;
import modules.common.iface.Language;

@EntityTable("public.colors")
public class ColorImpl extends EntityImpl implements Color {
	private static final long	serialVersionUID	= -161074752778159499L;

	@Filter("id=%d")
	public final static Query	SQL					= new Query(ColorImpl.class, 0, "SELECT * FROM entityView_colors");

	public static final Query	getAll				= new Query(ColorImpl.class, 1, "SELECT * FROM entityView_colors");
	
	public static final Query byName = new Query(ColorImpl.class, 2, "SELECT * FROM entityView_colors WHERE name = '%s'");

	public static Color getStandardColor() {
		return byName.getEntity("blue");
	}
	
	public static Color getRandomColor() {
		List<Color> all = getAll.getEntities(Color.class);
		// Math.random() is below 1, so the product stays below the size and the modulo leaves it
		// unchanged. With no rows, the modulo by zero throws ArithmeticException.
		int index = (int)(Math.random()*all.size()) % all.size();
		return all.get(index);
	}

	private String				name;
	private int					red, green, blue, antiRed, antiGreen, antiBlue;

	public ColorImpl(DataSet rs) {
		super(rs);
		name = rs.getString("name");
		red = rs.getInt("red");
		green = rs.getInt("green");
		blue = rs.getInt("blue");
		antiRed = rs.getInt("antired");
		antiGreen = rs.getInt("antigreen");
		antiBlue = rs.getInt("antiblue");
	}

	@Override
	public String getNameString() {
		return name;
	}

	@Override
	public Name getName() {
		CompositeName name = new CompositeName();
		name.add("name", this.name);
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
		set("public.colors", "name", name);
	}

	@Override
	public int red() {
		return red;
	}

	@Override
	public int green() {
		return green;
	}

	@Override
	public int blue() {
		return blue;
	}

	@Override
	public void setAntiRGB(int r, int g, int b) {
		antiRed = r;
		antiGreen = g;
		antiBlue = b;
		set("public.colors", "antiRed", antiRed);
		set("public.colors", "antiGreen", antiGreen);
		set("public.colors", "antiBlue", antiBlue);
	}

	@Override
	public int antiBlue() {
		return antiBlue;
	}

	@Override
	public int antiGreen() {
		return antiGreen;
	}

	@Override
	public int antiRed() {
		return antiRed;
	}

	@Override
	public void setRGB(int red, int green, int blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		set("public.colors", "red", red);
		set("public.colors", "green", green);
		set("public.colors", "blue", blue);
	}

	@Override
	public String getAntiAsHex() {
		return Util.rgb2hex(antiRed, antiGreen, antiBlue);
	}

	@Override
	public String getAsHex() {
		return Util.rgb2hex(red, green, blue);
	}

	@Override
	public float[] getAntiHSB() {
		float[] hsb = new float[3];
		// RGBtoHSB fills the passed array with hue, saturation and brightness, each between 0 and
		// 1.
		java.awt.Color.RGBtoHSB(antiRed, antiGreen, antiBlue, hsb);
		return hsb;
	}

	@Override
	public float[] getHSB() {
		float[] hsb = new float[3];
		java.awt.Color.RGBtoHSB(red, green, blue, hsb);
		return hsb;
	}

	@Override
	public double getLuma() {
		// The weights sum to 1.0, but each channel is divided by 256, so white (255,255,255) gives
		// about 0.996 rather than 1. Pure green gives 0.59 × 255/256 ≈ 0.588.
		return (0.3 * (red / 256.0)) + (0.59 * (green / 256.0)) + (0.11 * (blue / 256.0));
	}

	@Override
	public java.awt.Color toJavaColor() {
		// The AWT constructor throws IllegalArgumentException for any component outside 0 to 255.
		return new java.awt.Color(red, green, blue);
	}

	@Override
	public String getNameString(Language language) {
		// The color's name is used as a static text key and resolved in the given language.
		return TextImpl.getStatic(getNameString()).get(language);
	}

	@Override
	public Color getAntiColor() {
		// Picks a fixed color by id from the sum of the anti components; a zero sum selects a
		// different id from the other cases.
		if ((antiBlue + antiGreen + antiRed) == 0)
			return EntityFactory.get(271, ColorImpl.class);
		if ((antiBlue + antiGreen + antiRed) == 765)
			return EntityFactory.get(272, ColorImpl.class);
		return EntityFactory.get(272, ColorImpl.class);
	}

}
