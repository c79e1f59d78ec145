/*
 * Receives Axis notifications, some of them carrying the axis's current span.
 */
package renterio.schedulenew.axis;

public interface AxisListener {

	void refresh(AxisSpan getAxisSpan);

	void use(AxisSpan getAxisSpan);

	void begin();

	void end();

	void refresh();

}
