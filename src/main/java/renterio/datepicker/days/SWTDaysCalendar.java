/*
 * Month-view date picker with a header row of previous and next arrow buttons, a month chooser and
 * a year spinner, placed above an SWTDaysDayChooser grid. The day chooser holds the real date. The
 * header widgets push month or year changes into it, and its date-change events flow back to
 * refresh the header. settingYearMonth mutes the header listeners while the header is updated from
 * code, which keeps the two sides from re-triggering each other. Listener registration, play and
 * other day lists, colors and menu listeners are handed straight to the day chooser.
 */
package renterio.datepicker.days;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;

import renterio.datepicker.RepeatingButton;
import renterio.datepicker.SWTCalendarEvent;
import renterio.datepicker.SWTCalendarListener;
import renterio.datepicker.SWTMonthChooser;

/**
 * A composite that lets the user set a date.  Includes
 * controls method for choosing the various date fields.
 * 
 * @see SWTDaysDayChooser
 */
public class SWTDaysCalendar extends Composite{
	/**
	 * Style bits callers may pass; only the bits inside RED_WEEKEND reach the day chooser.
	 * RED_WEEKEND contains RED_SUNDAY's bit, since 0x11000000 & 0x01000000 is nonzero.
	 */
	public static final int RED_SUNDAY = 0x01000000;
	public static final int RED_WEEKEND = 0x11000000;
	private boolean settingDate;
	private Spinner yearChooser;
	private SWTMonthChooser monthChooser;
	private SWTDaysDayChooser dayChooser;
	private boolean settingYearMonth;

	public SWTDaysCalendar(Composite parent){
		this(parent, SWT.FLAT);
	}
	
	public SWTDaysCalendar(Composite parent, int style) {
		// The mask 0xee7fffff clears bits 0x10000000, 0x01000000 and 0x00800000 (SWT.FLAT) before
		// the style reaches Composite. The full style is still used below for the buttons and the
		// day chooser.
		super(parent, style&0xee7fffff);
		Calendar t = Calendar.getInstance();
		GridLayout gridLayout;
		GridData gridData;
		
		gridLayout = new GridLayout();
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.horizontalSpacing = 2;
		gridLayout.verticalSpacing = 2;
		setLayout(gridLayout);
		
		Composite header = new Composite(this, SWT.NONE);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		header.setLayoutData(gridData);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		header.setLayout(gridLayout);
				
		final RepeatingButton previousButton =
			new RepeatingButton(header, 0x1000000 | SWT.ARROW | SWT.LEFT | (style&SWT.FLAT));
		previousButton.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL));
		previousButton.setRepeatDelay(100);
		
		previousButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				previousMonth();
			}
		});
		
		Composite monthComposite = new Composite(header, SWT.NONE);
		monthComposite.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER));
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		monthComposite.setLayout(gridLayout);
		header.setTabList(new Control[] {monthComposite});
		monthChooser = new SWTMonthChooser(monthComposite);
		monthChooser.setLayoutData(new GridData(GridData.FILL_VERTICAL));

		
		monthChooser.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				// Skipped while refreshYearMonth is updating the header, so a month set from code
				// does not push the same month back into the day chooser.
				if(!settingYearMonth)
					dayChooser.setMonth(monthChooser.getMonth());
			}
		});

		yearChooser = new Spinner(monthComposite, SWT.BORDER);
		yearChooser.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL));
		yearChooser.setMinimum(1);
		yearChooser.setMaximum(9999);
		yearChooser.setIncrement(1);
		yearChooser.setPageIncrement(10);
		yearChooser.setSelection(t.get(Calendar.YEAR));

		yearChooser.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				// Same guard as the month listener; a user change of the spinner moves the day
				// chooser to that year.
				if(!settingYearMonth)
					dayChooser.setYear(yearChooser.getSelection());
			}
		});
		
		final RepeatingButton nextButton =
			new RepeatingButton(header, 0x1000000 | SWT.ARROW | SWT.RIGHT | (style&SWT.FLAT));
		nextButton.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL));
		nextButton.setRepeatDelay(100);

		nextButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				nextMonth();
			}
		});

		// The caller's style is reduced to its red-day bits, and a border is always added.
		dayChooser = new SWTDaysDayChooser(this, SWT.BORDER|(style&RED_WEEKEND));
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 3;
		dayChooser.setLayoutData(gridData);
		dayChooser.addSWTCalendarListener(new SWTCalendarListener(){
			public void dateChanged(SWTCalendarEvent e){
				// Keeps the spinner and month chooser showing the year and month of whatever date
				// the day chooser reports.
				refreshYearMonth(e.getCalendar());
			}			
		});
		
		setTabList(new Control[] {header, dayChooser});
		setFont(parent.getFont());
	}

	public void setEnabled(boolean b) {
		super.setEnabled(b);
		yearChooser.setEnabled(b);
		monthChooser.setEnabled(b);
		dayChooser.setEnabled(b);
	}
	
	public void setCalendar(Calendar c) {
		// settingDate stays true for the whole update, and is reset in finally even if the update
		// throws. Listeners fired during the update can call isSettingDate to tell a date set from
		// code apart from a user pick.
		settingDate = true;
		try {
			refreshYearMonth(c);
			dayChooser.setCalendar(c);
		} finally{
			settingDate = false;
		}
	}
	
	/**
	 *  Updates year & month combos with values from a given Calendar.
	 */ 
	private void refreshYearMonth(Calendar c) {
		// Raised so the spinner and month chooser selection listeners ignore the two programmatic
		// changes that follow.
		settingYearMonth = true;
		yearChooser.setSelection(c.get(Calendar.YEAR));
		monthChooser.setMonth(c.get(Calendar.MONTH));
		settingYearMonth = false;
	}
	
	/**
	 * Increments the currently displayed month by one.
	 */
	public void nextMonth(){
		// Calendar.add carries into the year and clamps the day. For example, December plus one
		// month is January of the next year, and day 31 moved into a 30-day month becomes day 30.
		// The header is refreshed with its listeners muted before the new date is given to the day
		// chooser.
		Calendar c = dayChooser.getCalendar();
		c.add(Calendar.MONTH, 1);
		refreshYearMonth(c);
		dayChooser.setCalendar(c);
	}

	/**
	 * Move back the currently displayed month by one.
	 */
	public void previousMonth(){
		// Mirror of nextMonth. January minus one month is December of the previous year.
		Calendar c = dayChooser.getCalendar();
		c.add(Calendar.MONTH, -1);
		refreshYearMonth(c);
		dayChooser.setCalendar(c);
	}

	/**
	 * Get the currently selected date as a Calendar.
	 */
	public Calendar getCalendar(){
		return dayChooser.getCalendar();
	}
	
	public void addSWTCalendarListener(SWTCalendarListener l){
		dayChooser.addSWTCalendarListener(l);
	}

	public void removeSWTCalendarListener(SWTCalendarListener l){
		dayChooser.removeSWTCalendarListener(l);
	}
	
	public void addListener(int eventType, final Listener listener) {
		if (eventType == SWT.Selection){
			// SWT.Selection is mapped to date changes; other event types are registered normally.
			// The listener gets a new empty Event, not the date.
			addSWTCalendarListener(new SWTCalendarListener(){
				public void dateChanged(SWTCalendarEvent e){
					listener.handleEvent(new Event());
				}			
			});
		} else {
			super.addListener(eventType, listener);
		}
	}
	
	public void setLocale(Locale l){
		monthChooser.setLocale(l);
		dayChooser.setLocale(l);
		// After both choosers take the new locale, the spinner is re-set from the day chooser's
		// current year.
		yearChooser.setSelection(getCalendar().get(Calendar.YEAR));
	}

	public void setFont(Font font) {
		super.setFont(font);
		monthChooser.setFont(font);
		yearChooser.setFont(font);
		dayChooser.setFont(font);
	}

	/**
	 * True only inside setCalendar, which lets date listeners skip reacting to dates set from
	 * code.
	 */
	public boolean isSettingDate() {
		return settingDate;
	}
	
	public void setDays(List<Calendar> playDays, List<Calendar> otherDays){
		// Both lists are passed on unchanged. setColors supplies the matching colors in the same
		// order: play first, then other.
		dayChooser.setDays(playDays, otherDays);
	}
	
	public void setColors(Color play, Color other){
		dayChooser.setColors(play, other);
	}
	
	public void addMenuListener(MenuListener l){
		dayChooser.addMenuListener(l);
	}
}
