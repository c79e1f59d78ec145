/*
 * Draws a vertical time ruler on an SWT canvas and holds the time axis that scheduling components
 * map positions through. The inner TimeAxis keeps a visible window as an offset from midnight of a
 * chosen day plus a length, both in milliseconds, and converts linearly between pixel positions
 * and calendar times. It also writes dragged positions back into spans, with minute snapping. Zoom
 * buttons and mouse drags change the window, and when the composite is locked, finishing a drag or
 * zoom calls the inherited use(). The figure repaints through a listener registered on the axis,
 * and the window's end is kept at most 29 hours after midnight.
 */
package renterio.schedulenew.axis;

import common.Util;
import common.log.Logga;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

import renterio.async.ASyncRunnable;
import renterio.awt.ShapeButton;
import renterio.schedulenew.axis.AxisSpan.SpanType;
import renterio.schedulenew.component.ScheduleEntity;
import renterio.schedulenew.control.Schedule;
import renterio.schedulenew.snapon.SnapOn;
import renterio.util.GUI;

public class TimeAxisComposite extends Canvas {
	/**
	 * Millisecond units for second, minute, hour and day.
	 */
	public static final long S = 1000;
	public static final long M = 60*S;
	public static final long H = 60*M;
	public static final long D = 24*H;

	/**
	 * Candidate tick spacings in ascending order; drawTexts picks the smallest that still gets
	 * enough pixels.
	 */
	private static final long[] intervals = {M,5*M,15*M,30*M,1*H,2*H,4*H,8*H,1*D};
	private static DateFormat hformat = new SimpleDateFormat("HH:mm");
	private static DateFormat mformat = new SimpleDateFormat("mm");
	private static DateFormat dformat = new SimpleDateFormat("EEE-DD/MM");
	
	public class TimeAxis extends Axis {
		
		private class ZoomInListener extends SelectionAdapter {

			@Override
			public void widgetSelected(SelectionEvent event) {
				// The guard keeps the result positive: a 3 h span becomes 1 h, and a span of 2 h
				// or less is left alone.
				if (getTimeSpan() > 2*H) {
					setTimeSpan(getTimeSpan() - 2*H); // decrease time by 2 hours
					if (locked) use();
				}
			}
			
		}
		
		private class ZoomOutListener extends SelectionAdapter {

			@Override
			public void widgetSelected(SelectionEvent event) {
				// No upper check is made here, because setTimeSpan caps the span at 29 h and pulls
				// the start earlier when needed.
				setTimeSpan(getTimeSpan() + 2*H); // increase time by 2 hours
				if (locked) use();
			}
		}
		
		/**
		 * The first drag event only records the pointer and calls begin(); the handling happens on
		 * later events. The dragging flag is also read by drawBg to shade the background.
		 */
		private class MListener implements MouseMotionListener,MouseListener {
			private int lastY;
			private boolean dragging;
			public int button;
			
			public void mouseDragged(MouseEvent e) {
				if (!dragging) {
					lastY = e.y;
					dragging = true;
					begin();
				} else {
					if (button == 1) {
						// A 2 px dead zone ignores jitter, and the pan is twice the dragged time.
						// With 18 h over 540 px, 1 px is 2 min, so dragging 10 px up moves the
						// start 40 min later.
						if (lastY-e.y-2 > 0) { // up
							setStartTime(getStartTime()+lengthToTimeSpan(Math.abs(lastY-e.y))*2);
							lastY = e.y;
						} else if (lastY-e.y+2 < 0) { // down 
							setStartTime(getStartTime()-lengthToTimeSpan(Math.abs(lastY-e.y))*2);
							lastY = e.y;
						}
					} else if (button == 3) {
						// The right button zooms in fixed 20-minute steps once the pointer has
						// moved more than 5 px, whatever the distance. Dragging up shrinks the
						// span but never below 20 min.
						if (lastY-e.y-5 > 0) { // up
							if (getTimeSpan() > 20*M) setTimeSpan(getTimeSpan()-20*M);
							lastY = e.y;
						} else if (lastY-e.y+5 < 0) { // down 
							setTimeSpan(getTimeSpan()+20*M);
							lastY = e.y;
						}
					}
						
				}
				
			}

			public void mouseMoved(MouseEvent e) { }
			public void mouseClicked(MouseEvent event) { }
			public void mouseEntered(MouseEvent event) { }
			public void mouseExited(MouseEvent event) {
				// use() fires on exit only if a drag was under way, the axis is locked, and the
				// pointer is below the top 30 px. That strip holds the zoom label and buttons.
				boolean updateOnExit = dragging;
				dragging = false;
				setCursor(GUI.getCursor(SWT.CURSOR_HAND));
				end();
				canvas.repaint();
				if (updateOnExit && locked && event.y > 30) use();
			}
			public void mousePressed(MouseEvent e) {
				button = e.button;
				// The button is remembered here because MouseEvent.button is read from this stored
				// value during drags.
				if (button == 3) setCursor(GUI.getCursor(SWT.CURSOR_SIZENS));
			}
			public void mouseReleased(MouseEvent event) {
				dragging = false;
				setCursor(GUI.getCursor(SWT.CURSOR_HAND));
				end();
				canvas.repaint();
				if (locked && event.y > 30) use();
			}
			public void mouseDoubleClicked(MouseEvent event) {
				// A double click below the zoom strip uses the axis even when it is not locked.
				if (event.y > 30) use();
			}
			public void mouseHover(MouseEvent event) { }
		}
		
		public SelectionAdapter getZoomInListener() {
			return new ZoomInListener();
		}
		
		public SelectionAdapter getZoomOutListener() {
			return new ZoomOutListener();
		}
		
		public MListener getMListener() {
			return new MListener();
		}
		
		/**
		 * A live view of the axis window rather than stored values. Setting startTime only changes
		 * the day, since setToday truncates to midnight and leaves the offset as it is.
		 */
		private class ASpan implements AxisSpan {

			public Object get(SpanType type) {
				switch(type) {
					case timeSpan:
						return timeSpan;
					case startTime: 
						Calendar calendar = (Calendar)getToday().clone();
						// The int cast holds because the offset never exceeds 29 h (104,400,000
						// ms): setStartTime clamps it to 22 h, and setTimeSpan only lowers it.
						calendar.add(Calendar.MILLISECOND,(int)startTime);
						return calendar; // startTime is time of today
					default: return null;
				}
			}

			public boolean isFinal(SpanType type) {
				return false;
			}

			public void set(SpanType type, Object value, boolean saveNow) {
				switch(type) {
					case timeSpan: setTimeSpan((Long)value); break;
					case startTime: setToday((Calendar)value); break;
				}
			}

			/**
			 * Only start and span are specified, so show() and getPosition act on both and ignore
			 * other types.
			 */
			public boolean specifies(SpanType type) {
				return type.equals(SpanType.startTime) || type.equals(SpanType.timeSpan);  
			}

			public boolean isChanged() {
				return false;
			}

			/**
			 * Nothing is kept in the span itself, so clearing and committing have nothing to do.
			 */
			public void clear() {
				
			}
			
			public void manifest() {
				
			}

			@Override
			public boolean isSame(SpanType type, Object object) {
				// get(startTime) builds a fresh Calendar on each call, so the comparison is by
				// value through Util.equals.
				return Util.equals(get(type), object);
			}
			
		}
		
		/**
		 * Defaults show 07:00 of today through 01:00 of the next day.
		 */
		private long startTime = 7*H; // time of today
		private long timeSpan = 18*H;
		private Calendar today;
		private int topOffset;
		private int bottomOffset;
		
		/**
		 * Pixels between the top and bottom offsets, as a double so that the divisions below keep
		 * fractions.
		 */
		private double availiableSize() {
			return canvas.getSize().height-topOffset-bottomOffset;
		}
		
		/**
		 * A linear map: with an 18 h span over 540 px (30 px per hour), a start offset of 7 h and
		 * a top offset of 0, 10:00 today maps to 90 px.
		 */
		public int dateToPosition(Calendar date) {
			return (int)((availiableSize()/timeSpan) * (date.getTimeInMillis()-startTime-today.getTimeInMillis()) + topOffset);
		}

		public int timeSpanToLength(long timeSpan) {
			return (int)((availiableSize()/this.timeSpan) * timeSpan);
		}

		/**
		 * The inverse of dateToPosition; the result is truncated to whole milliseconds.
		 */
		public Calendar positionToDate(int position) {
			return Util.createFromMillis((long)(((position-topOffset)/availiableSize()) * timeSpan + today.getTimeInMillis() + startTime));
		}

		public long lengthToTimeSpan(int length) {
			return (long)((timeSpan/availiableSize()) * length);
		}
		
		public long getStartTime() {
			return startTime;
		}
		
		public void setStartTime(long startTime) {
			// The start is clamped to 0..22 h, then the span is cut so the window ends by 29 h
			// (05:00 next day). For example, a start of 20 h with an 18 h span leaves a 9 h span.
			this.startTime = Math.max(0, Math.min(startTime,22*H)); // clipped to 22 hours from midnight
			timeSpan = Math.min(timeSpan, 29*H-this.startTime);
			refresh();
		}

		public long getTimeSpan() {
			return timeSpan;
		}
		
		public void setTimeSpan(long timeSpan) {
			// A span that fits keeps the start. Otherwise the span is capped at 29 h and the start
			// moves earlier so the window ends exactly at 29 h; e.g. a 7 h start with a 24 h span
			// becomes a 5 h start.
			if (timeSpan + this.startTime < 29*H) {
				this.timeSpan = timeSpan;
			} else {
				this.timeSpan = Math.min(timeSpan, 29*H);
				this.startTime = 29*H - this.timeSpan; // push offset up 
			}
			refresh();
		}

		public Calendar getToday() {
			return today;
		}
		
		/**
		 * The stored day is always a midnight clone, so any non-midnight argument counts as a
		 * change. The caller's Calendar is never kept, and the first call with a null day always
		 * stores it.
		 */
		public void setToday(Calendar today) {
			if (!today.equals(this.today)) {
				Calendar evenDay = (Calendar)today.clone();
				evenDay.set(Calendar.MILLISECOND, 0);
				evenDay.set(Calendar.SECOND, 0);
				evenDay.set(Calendar.MINUTE, 0);
				evenDay.set(Calendar.HOUR_OF_DAY, 0);
				this.today = evenDay;
				refresh();
			}
		}

		/**
		 * Position and length stay 0 unless the span specifies both start and span and has a start
		 * value.
		 */
		public AxisPosition getPosition(AxisSpan span) {
			int position = 0;
			int length = 0;
			if (span.specifies(SpanType.startTime) && span.specifies(SpanType.timeSpan))
				if (span.get(SpanType.startTime) != null) {
					position = dateToPosition((Calendar)span.get(SpanType.startTime));
					length = timeSpanToLength((Long)span.get(SpanType.timeSpan));
				}
			return new AxisPosition(position,length);
		}

		public void setOffsets(int x, int y) {
			this.topOffset = x;
			this.bottomOffset = y;
		}

		/**
		 * The day is set first so the offset can be measured from its midnight. An offset of
		 * exactly 0 leaves the previous start unchanged. Setting the span last lets it pull the
		 * start earlier if the window would pass 29 h.
		 */
		public void show(AxisSpan span) {
			if (span.specifies(SpanType.startTime)) {
				setToday((Calendar)span.get(SpanType.startTime));
				long startTime = ((Calendar)span.get(SpanType.startTime)).getTimeInMillis()-getToday().getTimeInMillis();
				if (startTime != 0) setStartTime(startTime);
			}
			if (span.specifies(SpanType.timeSpan)) {
				setTimeSpan((Long)span.get(SpanType.timeSpan));
			}
		}

		public void update(AxisSpan span, AxisPosition position, SnapOn snapOn) {
			// A position of 0 means "none", as in getPosition, and leaves the start alone. Minutes
			// are floored to the snap step, so with a 15-minute step 10:37 becomes 10:30.
			if (position.getPosition() > 0) {
				Calendar cal = positionToDate(position.getPosition());
				cal.set(Calendar.MILLISECOND,0);
				cal.set(Calendar.SECOND,0);
				cal.set(Calendar.MINUTE,(cal.get(Calendar.MINUTE)/snapOn.getSnapOn())*snapOn.getSnapOn());
				
				span.set(SpanType.startTime,cal,false);
			}
			if (position.getLength() > 0) {
				span.set(SpanType.timeSpan, lengthToTimeSpan(position.getLength()),false);
			}
		}

		@Override
		public boolean update(Schedule schedule, ScheduleEntity se, AxisPosition position, SnapOn snapOn) {
			if (position.getPosition() > 0) {
				Calendar cal = positionToDate(position.getPosition());
				cal.set(Calendar.MILLISECOND,0);
				cal.set(Calendar.SECOND,0);
				// snapon the proper axis
				int minute = (cal.get(Calendar.MINUTE)/snapOn.getSnapOn())*snapOn.getSnapOn();
				cal.set(Calendar.MINUTE,minute);
				snapOn.snapOn(schedule,se, cal, Util.equals(schedule.getXAxis(), TimeAxisComposite.this.getAxis())?schedule.getYAxis():schedule.getXAxis());

				se.getAxisSpan().set(SpanType.startTime,cal,false);
			}
			if (position.getLength() > 0) {
				se.getAxisSpan().set(SpanType.timeSpan, lengthToTimeSpan(position.getLength()),false);
			}
			return true;
		}
		
		public AxisSpan getAxisSpan() {
			return new ASpan();
		}

		public List getDividers() {
			return new ArrayList();
		}

		@Override
		public boolean isOverlapping(AxisSpan adam, AxisSpan eve,boolean moveToFit) {
			if (adam == null) {
				Logga.Debug("TimeAxisComposite", "Adam was null!");
				return false;
			}
			if (eve == null) {
				Logga.Debug("TimeAxisComposite", "Eve was null!");
				return false;
			}
			if (adam.get(SpanType.startTime) == null) {
				Logga.Debug("TimeAxisComposite", "Adam has no starttime!");
				return false;
			}
			if (adam.get(SpanType.timeSpan) == null) {
				Logga.Debug("TimeAxisComposite", "Adam has no timeSpan!");
				return false;
			}
			if (eve.get(SpanType.startTime) == null) {
				Logga.Debug("TimeAxisComposite", "Eve has no startTime!");
				return false;
			}
			if (eve.get(SpanType.timeSpan) == null) {
				Logga.Debug("TimeAxisComposite", "Eve has no timeSpan!");
				return false;
			}

			long adamStart = ((Calendar)adam.get(AxisSpan.SpanType.startTime)).getTimeInMillis();
			long adamLength = Util.coalesce(new Long[]{(Long)adam.get(AxisSpan.SpanType.timeSpan),0L}) + Util.coalesce(new Long[]{(Long)adam.get(AxisSpan.SpanType.pause),0L});
			long eveStart = ((Calendar)eve.get(AxisSpan.SpanType.startTime)).getTimeInMillis();
			long eveLength = (Long)(eve.get(AxisSpan.SpanType.timeSpan)) + Util.coalesce(new Long[]{(Long)eve.get(AxisSpan.SpanType.pause),0L});
			// check for start of adam in eve
			if (adamStart+adamLength > eveStart && adamStart < eveStart) {
				if (moveToFit) ((Calendar)adam.get(AxisSpan.SpanType.startTime)).setTimeInMillis(eveStart-adamLength);
				return true;
			} else 
			// check for start of eve in adam
			if (eveStart+eveLength > adamStart && eveStart < adamStart) {
				if (moveToFit) ((Calendar)adam.get(AxisSpan.SpanType.startTime)).setTimeInMillis(eveStart+eveLength);
				return true;
			} else
			// check for adam inside eve
			if (adamStart+adamLength >= eveStart+eveLength && adamStart <= eveStart)
				return true;
			else
			// check for eve inside adam
			if (eveStart+eveLength >= adamStart+adamLength && eveStart <= adamStart)
				return true;
				return false;
		}

		@Override
		public AxisSpan attachSpanValues(AxisSpan span,AxisPosition position) {
			if (position.getPosition() > 0) {
				Calendar cal = positionToDate(position.getPosition());
				cal.set(Calendar.MILLISECOND,0);
				cal.set(Calendar.SECOND,0);
				span.set(SpanType.startTime,cal,false);
			}
			if (position.getLength() > 0) {
				span.set(SpanType.timeSpan, lengthToTimeSpan(position.getLength()),false);
			}
			return span;
		}
			
	}

	/**
	 * A 40 px wide draw2d figure that paints the ruler and zoom controls and feeds mouse input to
	 * the axis listener.
	 */
	private class TimeAxisCanvas extends Figure {

		private ShapeButton zoomIn;
		private ShapeButton zoomOut;
		private TimeAxis.MListener ml;
		
		private class AListener implements AxisListener {

			public void refresh(AxisSpan span) {
				// A refresh for a specific span simply repaints the whole ruler.
				refresh();
			}

			public void use(AxisSpan span) {
			}

			public void refresh() {
				new ASyncRunnable() {
					public void run() {
						TimeAxisCanvas.this.repaint();
					}
				};
			}

			@Override
			public void begin() {
			}

			@Override
			public void end() {
			}
			
		}
		
		public TimeAxisCanvas(TimeAxis axis) {
			ml = axis.getMListener();
			this.setPreferredSize(40,-1);
			this.addMouseListener(ml);
			this.addMouseMotionListener(ml);
			this.setCursor(GUI.getCursor(SWT.CURSOR_HAND));

			// Both buttons span y 15 to 27, inside the top 30 px strip that the mouse handlers
			// exclude from use().
			zoomIn = new ShapeButton(this, new Rectangle(5,15,12,12));
			zoomIn.setImage(GUI.getPlusImage(8, 18));
			zoomIn.addListener(axis.getZoomInListener());

			zoomOut = new ShapeButton(this, new Rectangle(22,15,12,12));
			zoomOut.setImage(GUI.getMinusImage(25, 18));
			zoomOut.addListener(axis.getZoomOutListener());

			axis.addListener(new AListener());
		}

		private void drawBg(Graphics g) {
			// The background is flat gray while dragging. Otherwise it is a gradient whose Pattern
			// is disposed right after the fill.
			if (ml.dragging) { //mousepressed
				g.setBackgroundColor(GUI.SWTColor(GUI.RGB_GRAY));
				g.fillRectangle(0, 0, this.getSize().width,this.getSize().height);
			} else {
				org.eclipse.swt.graphics.Pattern p =
					new org.eclipse.swt.graphics.Pattern(Display.getDefault(),0,0,this.getSize().width,this.getSize().height,GUI.SWTColor(GUI.RGB_GRAY),GUI.getSystemTriade()[1]);
				
				g.setBackgroundPattern(p);
				g.fillRectangle(0, 0, this.getSize().width,this.getSize().height);
				
				p.dispose();
			}
		}
		
		private void drawOutline(Graphics g) {
			g.setAlpha(150);
            g.setForegroundColor(GUI.SWTColor(GUI.RGB_GRAY));
			g.setLineWidth(Math.round(1f));
			g.drawRectangle(0, 0, getSize().width-1, this.getSize().height-1);
		}
		
		private void drawZoomControl(Graphics g) {
			g.setForegroundColor(GUI.SWTColor(GUI.RGB_BLACK));
			GUI.setFontSize(g, GUI.isWindows()?8:11);
			g.drawString("zoom", 6, 2);
            zoomIn.paint(g);
            zoomOut.paint(g);
		}
		
		private void drawTexts(Graphics g) {
			// Scanning from largest to smallest, each index is overwritten while the interval
			// still gets 25 px (labels) or 5 px (ticks), so it ends at the smallest qualifying
			// interval. If none qualifies it stays at one day. At 30 px per hour, ticks fall every
			// 15 min (7 px) and labels every hour (30 px).
			int textInterval = intervals.length-1; //look for smallest interval that gives text
			int lineInterval = intervals.length-1; //look for smallest interval that gives break line
			for (int i = intervals.length-1; i >= 0; i--) {
				if (axis.timeSpanToLength(intervals[i]) >= 25) textInterval = i;
				if (axis.timeSpanToLength(intervals[i]) >= 5) lineInterval = i;
			}
			// The start is rounded down to a tick multiple so that ticks land on whole intervals
			// from midnight.
			long start = axis.startTime - axis.startTime%intervals[lineInterval];
			
			g.setForegroundColor(GUI.SWTColor(GUI.RGB_GRAY));
			for (long i = 0; i < axis.timeSpan; i+=intervals[lineInterval]) {
				int position = axis.dateToPosition(Util.createFromMillis(i+start+axis.getToday().getTimeInMillis()));
				g.setAlpha(75);
				g.setLineWidth(Math.round(1.3f));
				g.drawLine(this.getSize().width-5,position,this.getSize().width,position);
				
				// Labelled ticks are longer; full hours show HH:mm at the left, and other labels
				// show minutes only, further right.
				if ((i+start) % intervals[textInterval] == 0) {
					g.setAlpha(125);
					g.setLineWidth(Math.round(2f));
					g.drawLine(this.getSize().width-7,position,this.getSize().width,position);
					if ((i+start) % H == 0) {
						g.setForegroundColor(GUI.SWTColor(GUI.RGB_BLACK));
						GUI.setFontSize(g, GUI.isWindows()?8:11);
						String text = hformat.format(new Date(axis.getToday().getTimeInMillis()+i+start));
						g.drawString(text,3,position-8);
					} else {
						g.setForegroundColor(GUI.SWTColor(GUI.RGB_BLACK));
						GUI.setFontSize(g, GUI.isWindows()?8:11);
						String text = mformat.format(new Date(axis.getToday().getTimeInMillis()+i+start));
						g.drawString(text,20,position-7);
					}
				}
			}
		}
		
		/**
		 * Each restoreState returns to the antialiased state saved by the second push, so every
		 * drawing step starts clean. The two pops then return to the caller's state.
		 */
		public void paint(Graphics g) {
			g.pushState();
			g.setAntialias(1);
			g.pushState();
			this.drawBg(g);
			g.restoreState();
			this.drawOutline(g);
			g.restoreState();
			this.drawTexts(g);
			g.restoreState();
            this.drawZoomControl(g);
			g.popState();
			g.popState();
		}
		
		
	}

	private TimeAxis axis;
	private TimeAxisCanvas canvas;
	/**
	 * When true, zoom buttons and finished drags call use().
	 */
	private boolean locked = false;
	
	public TimeAxisComposite(Composite parent, int type) {
		super(parent, SWT.DOUBLE_BUFFERED);
		
		axis = new TimeAxis();
		// The day starts as midnight of the current date, with the default 07:00 to 01:00 window.
		axis.setToday(Calendar.getInstance());

		canvas = new TimeAxisCanvas(axis);
		
        LightweightSystem lws = new LightweightSystem(this);
        lws.setContents(canvas);

	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}
	
	/**
	 * Size hints are ignored, and the figure's preferred size (40 px wide) is returned.
	 */
	public Point computeSize(int widthHint, int y, boolean changed) {
        Dimension d = canvas.getPreferredSize();
        return new Point(d.width,d.height);
	}
	
	public Axis getAxis() {
		return axis;
	}
}
