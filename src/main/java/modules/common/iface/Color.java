package modules.common.iface;

import common.name.Name;

public interface Color extends Entity {

	/** Nice name for color such as 'Green, dark' */
	public Name getName();

	public String getNameString(Language language);
	public String getNameString();

	public void setName(String name);

	public int red();
	public int green();
	public int blue();

	/**
	 * The anti components have their own setter, setAntiRGB, so they can be set apart from red,
	 * green and blue.
	 */
	public int antiRed();
	public int antiGreen();
	public int antiBlue();
	public Color getAntiColor();

	public void setRGB(int red, int green, int blue);
	public void setAntiRGB(int red, int green, int blue);

	/**
	 * Get the color as a hex encoded string.
	 */
	public String getAsHex();
	
	/**
	 * Get the opposite color of this one as a hex encoded string.
	 */
	public String getAntiAsHex();

	public float[] getHSB();
	public float[] getAntiHSB();

	public double getLuma();

	public java.awt.Color toJavaColor();
}
