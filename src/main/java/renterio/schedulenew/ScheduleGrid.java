/*
 * Lays out a horizontal row of Schedule controls, giving each one its own column in a GridLayout.
 * createControl builds a schedule by reflection, passing the viewer and a style. It then adds a
 * column, packs the grid and records the schedule, while removeSchedule reverses those steps.
 * refresh and show pass their argument on to each recorded schedule. setViewer must be called
 * before createControl, because the viewer is passed to every new schedule.
 */
package renterio.schedulenew;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

import renterio.schedulenew.axis.AxisSpan;
import renterio.schedulenew.component.ScheduleEntity;
import renterio.schedulenew.control.Schedule;

public class ScheduleGrid extends Composite {

	private List<Schedule>	schedules	= new ArrayList<Schedule>();
	private GridLayout		layout		= new GridLayout();
	private ScheduleViewer	viewer;

	public ScheduleGrid(Composite parent, int type) {
		super(parent, type);
		layout.marginBottom = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.marginTop = 0;
		setLayout(layout);

	}

	public void setViewer(ScheduleViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		// The width is a fixed 24 plus each schedule's width, and the height is always 100. For
		// example, schedules 300 and 200 wide give 524 by 100.
		int x  = 24;
		for (Schedule s : schedules) {
			x += s.computeSize(wHint, hHint).x;
		}

		return new Point(x, 100);
	}

	public <T extends Schedule> T createControl(Class<T> control, int type, boolean grabHorizontal) {
		// Redraw is suspended while the column count, the child and the layout change, so the grid
		// does not flicker.
		setRedraw(false);
		// The column is added before the child is created, so the new schedule gets a column of
		// its own.
		layout.numColumns++;
		setLayout(layout);
		T c = create(control, type);
		c.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER | GridData.GRAB_VERTICAL
				| (grabHorizontal ? GridData.FILL_HORIZONTAL : 0)));
		pack();
		getParent().layout();
		schedules.add(c);
		setRedraw(true);
		return c;
	}

	/**
	 * Needs a public constructor that takes a ScheduleViewer and a primitive int. Any reflection
	 * failure prints a stack trace and returns null.
	 */
	private <T> T create(Class<T> control, int type) {
		Constructor<T> ct;
		try {
			ct = control.getConstructor(ScheduleViewer.class, Integer.TYPE);
		} catch (SecurityException e) {
			e.printStackTrace();
			return null;
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return null;
		}
		try {
			return ct.newInstance(viewer, type);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		return null;
	}

	public void removeSchedule(Schedule schedule) {
		setRedraw(false);
		// The control is disposed and dropped from the list before the column count shrinks,
		// keeping the columns equal to the remaining children.
		schedule.dispose();
		schedules.remove(schedule);
		layout.numColumns--;
		setLayout(layout);
		pack();
		getParent().layout();
		setRedraw(true);
	}

	public void refresh(ScheduleEntity se) {
		for (Schedule s : schedules) {
			s.refresh(se);
		}
	}

	public void show(AxisSpan span) {
		for (Schedule s : schedules) {
			s.show(span);
		}
	}

	public List<Schedule> getSchedules() {
		return schedules;
	}

	public ScheduleViewer getScheduleViewer() {
		return viewer;
	}

	/**
	 * Only records the schedule. The column count and layout are left unchanged.
	 */
	public void addSchedule(Schedule schedule) {
		schedules.add(schedule);
	}
}
