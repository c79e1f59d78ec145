package renterio.datepicker.days;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;

import renterio.datepicker.SWTCalendarEvent;
import renterio.datepicker.SWTCalendarListener;

/**
 * The day grid of a month: a row of weekday names, then six weeks of day numbers starting on the
 * locale's first weekday. Clicking a day (or moving with the arrow keys) selects it and tells the
 * listeners; setting the date from code does not. Play days and other days can be given colors,
 * and the style bits SWTDaysCalendar.RED_SUNDAY / RED_WEEKEND draw Sundays / weekends in red.
 */
public class SWTDaysDayChooser extends Canvas {
	private static final int RED_SATURDAY = 0x10000000;

	private Calendar calendar;
	private Locale locale = Locale.getDefault();
	private boolean redSunday;
	private boolean redSaturday;
	private List<SWTCalendarListener> listeners = new ArrayList<SWTCalendarListener>();
	private List<Calendar> playDays = new ArrayList<Calendar>();
	private List<Calendar> otherDays = new ArrayList<Calendar>();
	private Color playColor;
	private Color otherColor;
	private Menu menu;

	public SWTDaysDayChooser(Composite parent, int style) {
		super(parent, (style & SWT.BORDER) | SWT.DOUBLE_BUFFERED);
		redSunday = (style & SWTDaysCalendar.RED_SUNDAY) != 0;
		redSaturday = (style & RED_SATURDAY) != 0;
		calendar = Calendar.getInstance(locale);
		setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));

		addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				paint(e.gc);
			}
		});
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				Calendar day = dayAt(e.x, e.y);
				if (day != null) {
					setFocus();
					select(day);
				}
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				Calendar day = dayAt(e.x, e.y);
				if (day != null && e.button == 1)
					dayDoubleClicked(day);
			}
		});
		addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				redraw();
			}

			@Override
			public void focusLost(FocusEvent e) {
				redraw();
			}
		});
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				int days = e.keyCode == SWT.ARROW_LEFT ? -1 : e.keyCode == SWT.ARROW_RIGHT ? 1
						: e.keyCode == SWT.ARROW_UP ? -7 : e.keyCode == SWT.ARROW_DOWN ? 7 : 0;
				if (days != 0) {
					Calendar day = getCalendar();
					day.add(Calendar.DAY_OF_MONTH, days);
					select(day);
				}
			}
		});
	}

	/**
	 * Called when a day is double-clicked (after the first click has selected it).
	 */
	protected void dayDoubleClicked(Calendar day) {
	}

	/**
	 * The background of a day, or null for none.
	 */
	protected Color getDayBackground(Calendar day) {
		if (contains(playDays, day))
			return playColor;
		if (contains(otherDays, day))
			return otherColor;
		return null;
	}

	/**
	 * Whether the list holds the same day (the time of day does not count).
	 */
	protected static boolean contains(List<Calendar> days, Calendar day) {
		for (Calendar c : days) {
			if (sameDay(c, day))
				return true;
		}
		return false;
	}

	protected static boolean sameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	private void select(Calendar day) {
		calendar.setTimeInMillis(day.getTimeInMillis());
		redraw();
		fireDateChanged(false, false);
	}

	/**
	 * Tells the listeners about the current date; doit and state are passed on in the event.
	 */
	protected void fireDateChanged(boolean doit, boolean state) {
		Event event = new Event();
		event.widget = this;
		event.doit = doit;
		event.data = getCalendar();
		SWTCalendarEvent calendarEvent = new SWTCalendarEvent(event, state);
		for (SWTCalendarListener listener : new ArrayList<SWTCalendarListener>(listeners))
			listener.dateChanged(calendarEvent);
	}

	public void addSWTCalendarListener(SWTCalendarListener listener) {
		listeners.add(listener);
	}

	public void removeSWTCalendarListener(SWTCalendarListener listener) {
		listeners.remove(listener);
	}

	public Calendar getCalendar() {
		return (Calendar) calendar.clone();
	}

	public void setCalendar(Calendar c) {
		calendar.setTimeInMillis(c.getTimeInMillis());
		redraw();
	}

	/**
	 * Shows the month (0 = January) of the current year; the day is kept where the month has it.
	 */
	public void setMonth(int month) {
		Calendar c = getCalendar();
		int day = c.get(Calendar.DAY_OF_MONTH);
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.MONTH, month);
		c.set(Calendar.DAY_OF_MONTH, Math.min(day, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
		select(c);
	}

	public void setYear(int year) {
		Calendar c = getCalendar();
		int day = c.get(Calendar.DAY_OF_MONTH);
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.YEAR, year);
		c.set(Calendar.DAY_OF_MONTH, Math.min(day, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
		select(c);
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
		Calendar c = Calendar.getInstance(locale);
		c.setTimeInMillis(calendar.getTimeInMillis());
		calendar = c;
		redraw();
	}

	public void setDays(List<Calendar> playDays, List<Calendar> otherDays) {
		this.playDays = new ArrayList<Calendar>(playDays);
		this.otherDays = new ArrayList<Calendar>(otherDays);
		redraw();
	}

	public void setColors(Color play, Color other) {
		this.playColor = play;
		this.otherColor = other;
		redraw();
	}

	/**
	 * Gives the days a context menu (opened on the day that was right-clicked, which is then the
	 * selected date); the listener fills it when it is shown.
	 */
	public void addMenuListener(MenuListener listener) {
		if (menu == null) {
			menu = new Menu(this);
			setMenu(menu);
		}
		menu.addMenuListener(listener);
	}

	private Point getCellSize() {
		GC gc = new GC(this);
		gc.setFont(getFont());
		Point size = gc.textExtent("00");
		gc.dispose();
		return new Point(size.x + 12, size.y + 6);
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		Point cell = getCellSize();
		Rectangle trim = computeTrim(0, 0, cell.x * 7, cell.y * 7);
		return new Point(wHint != SWT.DEFAULT ? wHint : trim.width, hHint != SWT.DEFAULT ? hHint : trim.height);
	}

	/**
	 * The first day shown: the locale's first weekday on or before the first of the month.
	 */
	private Calendar getFirstShownDay() {
		Calendar first = getCalendar();
		first.set(Calendar.DAY_OF_MONTH, 1);
		int offset = (first.get(Calendar.DAY_OF_WEEK) - first.getFirstDayOfWeek() + 7) % 7;
		first.add(Calendar.DAY_OF_MONTH, -offset);
		return first;
	}

	private Calendar dayAt(int x, int y) {
		Rectangle area = getClientArea();
		int column = x * 7 / Math.max(1, area.width);
		int row = y * 7 / Math.max(1, area.height) - 1;
		if (row < 0 || row > 5 || column < 0 || column > 6)
			return null;
		Calendar day = getFirstShownDay();
		day.add(Calendar.DAY_OF_MONTH, row * 7 + column);
		return day;
	}

	private void paint(GC gc) {
		Rectangle area = getClientArea();
		int cellWidth = area.width / 7;
		int cellHeight = area.height / 7;
		String[] weekdays = new DateFormatSymbols(locale).getShortWeekdays();
		Calendar day = getFirstShownDay();
		int month = calendar.get(Calendar.MONTH);

		gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
		for (int column = 0; column < 7; column++) {
			String name = weekdays[(calendar.getFirstDayOfWeek() - 1 + column) % 7 + 1];
			drawCentered(gc, name, column * cellWidth, 0, cellWidth, cellHeight);
		}
		gc.drawLine(0, cellHeight - 1, area.width, cellHeight - 1);

		for (int row = 1; row <= 6; row++) {
			for (int column = 0; column < 7; column++) {
				int x = column * cellWidth, y = row * cellHeight;
				Color background = getDayBackground(day);
				if (sameDay(day, calendar)) {
					gc.setBackground(getDisplay().getSystemColor(isFocusControl() ? SWT.COLOR_LIST_SELECTION : SWT.COLOR_WIDGET_NORMAL_SHADOW));
					gc.fillRectangle(x + 1, y + 1, cellWidth - 2, cellHeight - 2);
					if (background != null) {
						gc.setBackground(background);
						gc.fillRectangle(x + 3, y + 3, cellWidth - 6, cellHeight - 6);
					}
				} else if (background != null) {
					gc.setBackground(background);
					gc.fillRectangle(x + 1, y + 1, cellWidth - 2, cellHeight - 2);
				}
				int weekday = day.get(Calendar.DAY_OF_WEEK);
				int color = day.get(Calendar.MONTH) != month ? SWT.COLOR_GRAY
						: (redSunday && weekday == Calendar.SUNDAY) || (redSaturday && weekday == Calendar.SATURDAY) ? SWT.COLOR_RED
						: SWT.COLOR_LIST_FOREGROUND;
				gc.setForeground(getDisplay().getSystemColor(color));
				drawCentered(gc, "" + day.get(Calendar.DAY_OF_MONTH), x, y, cellWidth, cellHeight);
				day.add(Calendar.DAY_OF_MONTH, 1);
			}
		}
	}

	private void drawCentered(GC gc, String text, int x, int y, int width, int height) {
		Point size = gc.textExtent(text);
		gc.drawText(text, x + (width - size.x) / 2, y + (height - size.y) / 2, true);
	}
}
