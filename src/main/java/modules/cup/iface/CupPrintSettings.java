/*
 * Print settings of a cup: optional background and corner image URLs, each with a presence check.
 */
package modules.cup.iface;

import modules.common.iface.Entity;

public interface CupPrintSettings extends Entity
{
	Cup getCup();
	void setBackgroundImage(String imageUrl);
	boolean hasBackgroundImage();
	String getBackgroundImage();
	void setCornerImage(String imageUrl);
	boolean hasCornerImage();
	String getCornerImage();
}
