/*
 * Defines how an AWT view gets the label, image and background colour for each element it shows.
 */
package renterio.main;

import java.awt.Color;
import java.awt.Image;

public interface AWTLabelProvider {
    String getLabel(Object element);
    Image getImage(Object element);
    Color getBackground(Object element);
}
