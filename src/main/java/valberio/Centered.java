/*
 * A contract for components positioned by their center point rather than their top-left corner.
 */
package valberio;

import java.awt.Point;

public interface Centered {
	void setCenter(Point center);

	Point getCenter();
}
