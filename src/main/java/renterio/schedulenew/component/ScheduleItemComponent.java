/*
 * Draws a schedule item as a gray block with its name in the header and gives it a remove entry in
 * the context menu. The bottom strip of the block is treated as a handle. The mouse listener
 * changes the cursor while the pointer is in that strip, and startDrag uses the same test to
 * decide which span values the dragged span marks as original.
 */
package renterio.schedulenew.component;

import modules.schedule.iface.ScheduleItem;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;

import renterio.DNDManager;
import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.axis.AxisSpan;
import renterio.schedulenew.axis.AxisSpanImp;
import renterio.schedulenew.component.actions.RemoveAction;
import renterio.schedulenew.control.Schedule;
import renterio.util.GUI;

public class ScheduleItemComponent extends ScheduleComponent<ScheduleItem> {

	public ScheduleItemComponent(ScheduleEntity<? extends ScheduleItem> scheduleEntity, ScheduleViewer viewer, Schedule schedule) {
		super(scheduleEntity, viewer, schedule);

		addMouseMotionListener(new MouseMotionListener() {
			public void mouseDragged(MouseEvent event) {
			}
			public void mouseEntered(MouseEvent event) {

				// The Point only carries the bottom edge. With location y 100 and height 40 the
				// limit is 137, so event.y of 138 or more counts as the bottom strip.
				if (event.y > new Point(0, getLocation().y + getSize().height).y - 3)
					setCursor(GUI.getCursor(7));
				else
					setCursor(null);
			}
			public void mouseExited(MouseEvent event) {
				setCursor(null);
			}
			public void mouseHover(MouseEvent event) {
			}
			public void mouseMoved(MouseEvent event) {
				if (event.y > new Point(0, getLocation().y + getSize().height).y - 3)
					setCursor(GUI.getCursor(7));
				else
					setCursor(null);
			}

		});

	}

	@Override
	public void startDrag(DragSourceEvent event, ScheduleViewer viewer) {
		// The entity is taken out of the viewer before the drag starts, and the drag carries the
		// span returned by AxisSpanImp.clone.
		viewer.remove(getScheduleEntity());
		AxisSpan as = AxisSpanImp.clone(getScheduleEntity().getAxisSpan());
		if (event.y > new Point(0, getLocation().y + getSize().height).y - 3) {
			// For a drag from the bottom strip, the start time is set again with the original flag
			// true and the time span with it false; outside the strip the cloned span is passed on
			// unchanged.
			as.set(AxisSpan.SpanType.startTime, as.get(AxisSpan.SpanType.startTime), true);
			as.set(AxisSpan.SpanType.timeSpan, as.get(AxisSpan.SpanType.timeSpan), false);
		}
		DNDManager.setDrag(getScheduleEntity(), getSchedule(), as);
	}

	@Override
	protected Color getBgColor() {
		return GUI.SWTColor(GUI.RGB_GRAY);
	}

	@Override
	public Object generateContent(Object key) {
		return "";
	}

	@Override
	protected void drawHeaderFg(Graphics g) {
		super.drawHeaderFg(g);
		// Thin components get only the inherited header; the others also draw the item name at
		// offset 38,3 in 8 point black, with alpha from calcAlpha(0.8F).
		if (!isThin()) {
			g.setAlpha(calcAlpha(0.8F));
			GUI.setFontSize(g, 8);
			g.setForegroundColor(GUI.SWTColor(GUI.RGB_BLACK));
			g.drawString(getScheduleEntity().getEntity().getNameString(), 38, 3);
		}
	}

	@Override
	public void doShowMenu() {
		// Index 0 puts the translated remove label first; choosing it runs a RemoveAction on this
		// component through the viewer's selection handler.
		createMenuItem(0, common.T.T("Ta bort ur schemat"), new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				(new RemoveAction(getScheduleViewer().getSelectionHandler(), ScheduleItemComponent.this)).run();
		}});
	}



}
