/*
 * ScheduleComponent drawn in system gray for its background, header and footer alike. The hover
 * and selection drawing hooks are left empty, so it adds no hover or selection highlight of its
 * own, and generateContent returns null for every key.
 */
package renterio.schedulenew.component;

import org.eclipse.draw2d.Graphics;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.control.Schedule;
import renterio.util.GUI;

public class GrayComponent extends ScheduleComponent {

	public GrayComponent(final ScheduleEntity scheduleEntity,
			final ScheduleViewer scheduleViewer, final Schedule schedule) {
		super(scheduleEntity, scheduleViewer, schedule);
	}

	@Override
	protected Color getBgColor() {
		return GUI.SWTColor(SWT.COLOR_GRAY);
	}

	@Override
	protected Color getFooterColor() {
		return GUI.SWTColor(SWT.COLOR_GRAY);
	}

	@Override
	protected Color getHeaderColor() {
		return GUI.SWTColor(SWT.COLOR_GRAY);
	}

	@Override
	public void drawHoover(final Graphics g) {}

	@Override
	public void drawSelected(final Graphics g) {}

	@Override
	public void drawSelectedNotHoover(final Graphics g) {}

	@Override
	public Object generateContent(final Object key) {
		return null;
	}

}
