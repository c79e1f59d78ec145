/*
 * A date picker composite: left and right arrow buttons step the date, and a hyperlink shows it as
 * yyyy-MM-dd and toggles a borderless pop-up shell that holds a day calendar and, when empty dates
 * are allowed, a clear button. Every path that changes the date (arrows, calendar pick, clear,
 * setCalendar, setFirstDate) ends in refresh, which redraws the link, enables or disables the
 * arrows and, while a date is set, notifies the registered calendar listeners. When setDays has
 * supplied marked days, the arrows jump between those days instead of stepping one day.
 */
package renterio;

import common.T;
import common.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.datepicker.SWTCalendarEvent;
import renterio.datepicker.SWTCalendarListener;
import renterio.datepicker.days.SWTDaysCalendar;
import renterio.util.GUI;

public class DateSelector extends Composite{
	private Hyperlink text;
	private Button selector;
	private Button next;
	private Button previous;
	/**
	 * Day calendar inside the pop-up; its own listener copies the picked date into the calendar
	 * field.
	 */
	private SWTDaysCalendar calendar2;
	/**
	 * All marked days from setDays, sorted ascending; when empty, the arrows move one calendar day
	 * at a time.
	 */
	private List<Calendar> calendars=new ArrayList<Calendar>();
	private boolean isEnabled=true;
	private Shell popup;
	private Label l1;
	private Label l2;
	/**
	 * Currently selected date; null only when the constructor style allows empty dates or the
	 * clear button or setCalendar(null) is used.
	 */
	private Calendar calendar;
	/**
	 * Lower bound for the previous arrow; defaults to the date created from millis 0.
	 */
	private Calendar firstDate;
	private java.util.List<SWTCalendarListener> listeners;
	private DateFormat format=new SimpleDateFormat("yyyy-MM-dd");
	private Composite sc;
	private ImageLinkButton clear_btn;
	public DateSelector(Composite parent,int type) {
		super(parent, type);
		// style bit 2: the selector may hold no date
		boolean allowNull=(type&2)==2;
	    sc=parent;
		listeners=new ArrayList<SWTCalendarListener>();
		
		if(allowNull)
			calendar=null;
		else {
			calendar=Calendar.getInstance();
			Util.cleanSmallTimes(calendar);
		}
		// previous is disabled while the selection equals this date, and setFirstDate moves
		// earlier selections up to it.
		firstDate=Util.createFromMillis(0L);
		// The pop-up is a child of the enclosing shell, not of this composite, so it can float
		// over other widgets; losing activation hides it.
		popup= new Shell(getShell(), SWT.NO_TRIM | SWT.TOOL);
		popup.addShellListener(new ShellAdapter() {
			@Override
			public void shellDeactivated(ShellEvent arg0) {
				if(popup.isVisible())
					popup.setVisible(false);
			}
		});
		ColumnGrid popup_cg=new ColumnGrid(popup, 0);
		popup_cg.removeMargins();
		calendar2=popup_cg.createControl(SWTDaysCalendar.class, SWT.FLAT, false);
		calendar2.addSWTCalendarListener(new SWTCalendarListener() {
			@Override
			public void dateChanged(SWTCalendarEvent event) {
				// Ignores vetoed events and re-picks of the current date, so listeners fire only
				// on a real change.
				if(event.doit&&!Util.equals(calendar, event.getCalendar())){
					calendar=event.getCalendar();
					refresh();
					popup.setVisible(false);
				}
			}
		});
		if(allowNull){
			clear_btn=popup_cg.createControl(ImageLinkButton.class, 0, false);
			clear_btn.setText(T.T("Rensa datum"));
			clear_btn.setImage("images/silk/delete.png");
			clear_btn.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					calendar=null;
					refresh();
					popup.setVisible(false);
				}
			});
		}
		popup_cg.pack();
		popup_cg.layout();
		GridLayout gl=new GridLayout();
		// style bit 4: extended layout with six columns
		gl.numColumns=(type&4)==4?6:4;
		setLayout(gl);
		GridData data=new GridData();
		data.grabExcessHorizontalSpace=true;
		data.widthHint=768;
		previous=new Button(this,	SWT.ARROW | SWT.LEFT);
		previous.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {}
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Arrows are disabled by refresh while no date is set, so getPreviousDay and
				// getNextDay always see a non-null calendar.
				calendar=getPreviousDay();
				refresh();
			}
		});
		text=new Hyperlink(this,25165824);
		text.setForeground(GUI.SWTColor(SWT.COLOR_TITLE_BACKGROUND));
		text.setUnderlined(true);
		text.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				if(popup.isVisible()){
					popup.setVisible(false);
				}
				else{
					// Opening the pop-up with no date defaults the picker to today with small time
					// fields cleared; the field is set without refresh.
					if(calendar==null){
						calendar=Calendar.getInstance();
						Util.cleanSmallTimes(calendar);
					}
					Point p=calendar2.computeSize(-1, -1);
					Point p2=text.getSize();
					Point location=text.toDisplay(p2.x/2, p2.y);
					Point p3=calendar2.getParent().computeSize(-1, -1);
					calendar2.setSize(p);
					if(clear_btn!=null)
						clear_btn.layout();
					calendar2.setCalendar(calendar);
					// Centres the pop-up under the link: a link 100 wide at display x 400 has its
					// centre at 450, so a 200-wide calendar starts at x 350; the height comes from
					// the pop-up's composite so the clear button fits too.
					popup.setBounds(location.x-p.x/2, location.y, p.x, p3.y);
					popup.setVisible(true);
					popup.setFocus();
				}
			}
		});
		next=new Button(this,	SWT.ARROW | SWT.RIGHT);
		next.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				calendar=getNextDay();
				refresh();
			}
		});
		refresh();
	}
	@Override
	public void dispose() {
		System.out.println("disposing dateselector");
		// The pop-up belongs to the outer shell, so it must be disposed here or it would outlive
		// this selector.
		popup.dispose();
		super.dispose();
	}
	@Override
	public void setFont(Font font) {
		super.setFont(font);
		// A composite's font is not passed to its children, so the link gets it explicitly.
		text.setFont(font);
	}
	/**
	 * Listeners are notified only in the non-null branch, so clearing the date does not fire
	 * dateChanged.
	 */
	private void refresh(){
		if(calendar==null){
			text.setText(T.T("No date selected"));
			next.setEnabled(false);
			previous.setEnabled(false);
			if(clear_btn!=null)
				clear_btn.setEnabled(false);
		}
		else {
			text.setText(format.format(calendar.getTime()));
			for (SWTCalendarListener listener : listeners)
				listener.dateChanged(getEvent());
			next.setEnabled(isEnabled);
			// previous stays off at firstDate so stepping back cannot pass the lower bound.
			previous.setEnabled(isEnabled && !Util.equals(calendar, firstDate));
			if(clear_btn!=null)
				clear_btn.setEnabled(true);
		}
		if(isEnabled){
			text.setForeground(GUI.SWTColor(SWT.COLOR_TITLE_BACKGROUND));
			text.setUnderlined(true);
			text.setEnabled(true);
		}
		else{
			text.setForeground(GUI.SWTColor(SWT.COLOR_DARK_GRAY));
			text.setUnderlined(false);
			text.setEnabled(false);
		}
		layout();
	}
	public void setFirstDate(Calendar firstDate) {
		this.firstDate = firstDate;
		// Clamps an earlier selection by moving the current Calendar object to firstDate's time in
		// place.
		if(calendar!=null&&calendar.before(firstDate))
			calendar.setTimeInMillis(firstDate.getTimeInMillis());
		refresh();
	}

	public void addDropDownMenuItem(String name, int type,SelectionListener sL){
	}
	public void addDropDownMenuSeparator(){
	}
	public void addSWTCalendarListener(SWTCalendarListener l){
		listeners.add(l);
	}
	public void removeSWTCalendarListener(SWTCalendarListener l){
		listeners.remove(l);
	}
	private SWTCalendarEvent getEvent(){

		Event event=new Event();
		event.widget=this;
		event.display=getDisplay();
		event.time=(int)System.currentTimeMillis();
		// Listeners get a clone, so changing the event's calendar cannot change this selector's
		// date.
		event.data=calendar.clone();
		return new SWTCalendarEvent(event);
	}
	/**
	 * Returns true only when the stored date changed; a non-null argument is cloned so later
	 * changes by the caller do not reach this selector.
	 */
	public boolean setCalendar(Calendar cal){
		if(cal==null){
			if(calendar!=null){
				calendar=null;
				refresh();
				return true;
			}
			return false;
		}
		if(!cal.equals(calendar)){
			calendar=(Calendar)cal.clone();
			refresh();
			return true;
		}
		return false;
	}
	@Override
	public void setEnabled(boolean enabled) {
		isEnabled=enabled;
		refresh();
	}
	@Override
	public void setBackground(Color color) {
		super.setBackground(color);
		if(l1!=null){
			l1.setBackground(color);
			l2.setBackground(color);
		}
		calendar2.setBackground(color);
		text.setBackground(color);
		
	}
	public Calendar getCalendar() {
		return calendar;
	}
	/**
	 * playDays and otherDays are coloured separately in the pop-up but merged into one sorted list
	 * for arrow navigation.
	 */
	public void setDays(java.util.List<Calendar> playDays,java.util.List<Calendar> otherDays){
		calendar2.setDays(playDays, otherDays);
		calendar2.setColors(GUI.SWTColor(GUI.RGB_GREEN_DARK), GUI.SWTColor(GUI.RGB_BLUE_DARK));
		calendars.clear();
		calendars.addAll(playDays);
		calendars.addAll(otherDays);
		Collections.sort(calendars);
	}
	/**
	 * With marked days, returns the first one strictly after the current date and wraps to the
	 * earliest: with days Mar 1 and Mar 5 and the current date Mar 5, next returns Mar 1.
	 */
	private Calendar getNextDay() {
		if(calendars.isEmpty()){
			// Without marked days, the current Calendar is moved forward one day in place and the
			// same object is returned.
			calendar.add(Calendar.DAY_OF_YEAR, 1);
			return calendar;
		}

		for (Calendar c : calendars)
			if(c.after(calendar))
				return c;
		return calendars.get(0);			
	}
	/**
	 * Walks a reversed copy to find the latest marked day strictly before the current date; if
	 * none, wraps to the latest, which is index 0 of the reversed list.
	 */
	private Calendar getPreviousDay() {
		if(calendars.isEmpty()){
			calendar.add(Calendar.DAY_OF_YEAR, -1);
			return calendar;
		}
		
		List<Calendar> calendars=new ArrayList<Calendar>(this.calendars);
		Collections.reverse(calendars);
		// Compares against a cleared copy, so a time-of-day on the current date cannot make the
		// same day count as earlier.
		Calendar calendar=(Calendar)this.calendar.clone();
		Util.cleanSmallTimes(calendar);
		for (Calendar c : calendars)
			if(c.before(calendar))
				return c;
		return calendars.get(0);			
	}
	@Override
	public void addListener(int eventType, final Listener listener) {
		// Selection listeners are routed through the calendar listeners, so they fire on each date
		// change with an empty Event.
		if(eventType==SWT.Selection){
			addSWTCalendarListener(new SWTCalendarListener() {
				@Override
				public void dateChanged(SWTCalendarEvent event) {
					listener.handleEvent(new Event());
				}
			});
		}
		else
			super.addListener(eventType, listener);
	}
	public Button getLeftButton(){
		return previous;
	}
	public Button getRigthButton(){
		return next;
	}

}
