package renterio.swtbling.widgets;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;

/**
 * Describes an element that has no control of its own (a drawn figure, a menu item) so a bubble
 * can point at it.
 */
public interface CustomElementDataProvider {

	/**
	 * The element's size in pixels.
	 */
	Point getSize();

	/**
	 * The control the element is drawn on.
	 */
	Control getPaintedElement();

	/**
	 * The element's top left corner, relative to the shell of the painted element.
	 */
	Point getLocation();
}
