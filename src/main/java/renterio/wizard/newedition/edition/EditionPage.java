/*
 * Collects an edition's name and timing for CreateEditionWizard. The name field turns red when the
 * name is empty or matches an earlier edition. Two radio buttons switch a StackLayout between a
 * week picker, which sets the start week, and a days calendar whose right-click menu sorts each
 * day into the wizard's play-day or other-day collection. Every change calls validate, which sets
 * at most one of the wizard's error or warning messages. run and leave copy the name and a clone
 * of the calendar into the wizard, and init prefills the page from the wizard or from the previous
 * edition.
 */
package renterio.wizard.newedition.edition;

import common.T;
import common.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.Group;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.datepicker.SWTCalendarEvent;
import renterio.datepicker.SWTCalendarListener;
import renterio.datepicker.days.SWTDaysCalendar;
import renterio.datepicker.week.SWTWeekCalendar;
import renterio.dialog.MessageDialog;
import renterio.util.GUI;
import renterio.wizard.WizardPage;
import renterio.wizard.newedition.CreateEditionWizard;

public class EditionPage extends WizardPage
{
	private static final String NONE     = T.T("(Inte turneringsdag)");
	private static final String PLAYDAY  = T.T("Speldag (det spelas matcher)");
	private static final String OTHERDAY = T.T("Inte speldag (bara boende/mat)");
	private CreateEditionWizard wizard;
	private Text name;

	/**
	 * Starts empty, so validate reports a missing name until the user types one.
	 */
	private String    name_data = "";
	/**
	 * Assigned only in the week-calendar listener and read through generateCalendar.
	 */
	private Calendar  calendar;
	private Color red, white, green, blue;
	private SWTWeekCalendar calWeek;
	private SWTDaysCalendar calDays;
	private Button          week, days;
	private ComboViewer     viewer;
	private Composite       stack;
	private StackLayout     layout;
	private ColumnGrid      weekGrid, daysGrid;
	
	public EditionPage(CreateEditionWizard w)
	{
		wizard = w;
	}
	
	/**
	 * Compares with the "name" entry of each earlier edition's name; equals is exact and
	 * case-sensitive.
	 */
	private boolean hasOldEditionWithName()
	{
		for (Edition e : wizard.getLastEditions()) {
			if (e.getName().get("name").equals(name_data))
				return true;
			
		}
		return false;
	}
	
	@Override
	public boolean run()
	{
		// Stores a clone, so later changes to the week picker do not alter the calendar the wizard
		// already holds.
		wizard.setName(name_data);
		wizard.setCalendar(generateCalendar());
		return true;
	}

	@Override
	public Control createControl(Group g)
	{
		red   = GUI.SWTColor(GUI.RGB_RED);
		white = GUI.SWTColor(SWT.COLOR_WHITE);
		green = GUI.SWTColor(GUI.RGB_GREEN_DARK);
		blue  = GUI.SWTColor(GUI.RGB_BLUE_DARK);
		// The colours are handed to GUI.disposer together with g, which ties their release to that
		// group.
		GUI.disposer(g, red, white, green, blue);

		ColumnGrid cg = g.createBody(ColumnGrid.class, 0);
		
		// Name

		g = cg.createControl(Group.class, 0, false);
		g.setText(T.T("Namn på utgåvan"));
		
		InputGrid ig = g.createBody(InputGrid.class, 0);
		
		name = ig.createInputControl(T.T("Namn:"), Text.class, SWT.BORDER);
		name.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent event) {
				name_data = name.getText();
				// An empty or duplicate name turns the field red, anything else turns it white;
				// validate then sets the matching message.
				if (name_data.equals("")) {
					name.setBackground(red);
				}
				else
				if (hasOldEditionWithName()) {
					name.setBackground(red);
				}
				else {
					name.setBackground(white);
				}
				
				validate();
			}});

		// Time

		g = cg.createControl(Group.class, 0, false);
		g.setText(T.T("Turneringstider"));

		ColumnGrid grid = g.createBody(ColumnGrid.class, 0);
		week = grid.createControl(Button.class, SWT.RADIO, false);
		week.setText(T.T("Turneringen går över flera veckor (Seriespel)."));
		week.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				// Switching to week mode clears both day collections, so day choices do not carry
				// over; switching back to days mode keeps the collections as they are.
				layout.topControl = weekGrid;
				wizard.getPlayDays().clear();
				wizard.getOtherDays().clear();
				stack.layout();
				validate();
			}});
		
		days = grid.createControl(Button.class, SWT.RADIO, false);
		days.setText(T.T("Turneringen spelas under ett fåtal dagar."));
		// Days mode is preselected, which matches showing daysGrid first at the end of
		// createControl.
		days.setSelection(true);
		days.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				layout.topControl = daysGrid;
				stack.layout();
				validate();
			}});

		grid.createControl(CLabel.class, 0, false);
		
        stack = grid.createControl(Composite.class, 0, false);
        
		layout = new StackLayout();
		stack.setLayout(layout);

        weekGrid = new ColumnGrid(stack, 0);

		CLabel label = weekGrid.createControl(CLabel.class, 0, false);
		label.setText(T.T("Välj startvecka i kalendern:"));
		GUI.setBold(label);

		calWeek = weekGrid.createControl(SWTWeekCalendar.class, 0, false);
		calWeek.addSWTCalendarListener(new SWTCalendarListener(){
			public void dateChanged(SWTCalendarEvent event) {
				
				Calendar c = calWeek.getCalendar();
				// Starts from a calendar built from zero millis and copies only the week of the
				// year and the year, so the other fields keep that base's values.
				calendar = Util.createFromMillis(0);
				calendar.set(Calendar.WEEK_OF_YEAR, c.get(Calendar.WEEK_OF_YEAR));
				calendar.set(Calendar.YEAR, c.get(Calendar.YEAR));
				
				SimpleDateFormat sfd = new SimpleDateFormat("yyyy-EEE-HH:mm");
		
				System.out.println(sfd.format(calendar.getTime()));
				System.out.println(calendar.getTimeInMillis());
				
				validate();
		}});
		
        daysGrid = new ColumnGrid(stack, 0);

        label = daysGrid.createControl(CLabel.class, 0, false);
		label.setText(T.T("Välj dagar genom att högerklicka i kalendern:"));
		GUI.setBold(label);

		calDays = daysGrid.createControl(SWTDaysCalendar.class, 0, false);
		calDays.addSWTCalendarListener(new SWTCalendarListener(){
			public void dateChanged(SWTCalendarEvent event) {
				
				System.err.println ( event.data );
		}});
		calDays.setColors(green, blue);
		calDays.addMenuListener(new MenuListener(){

			public void menuHidden(MenuEvent event) {
			}

			public void menuShown(MenuEvent event) {
				// The menu is rebuilt each time it opens, with the old items disposed first, so
				// the radio states reflect the day selected now.
				final Menu menu = (Menu)event.widget;
				for(MenuItem mi : menu.getItems()) {
					mi.dispose();
				}
				final Calendar c = calDays.getCalendar();
				// c is passed through Util.cleanSmallTimes before it is used in contains, remove
				// and add, so every lookup and insert on the collections uses the same form.
				Util.cleanSmallTimes(c);
				
				MenuItem mi = new MenuItem(menu, SWT.RADIO);
				mi.setText(T.T("Inte turneringsdag"));
				// This item is checked only when the day is in neither collection.
				mi.setSelection(!wizard.getPlayDays().contains(c) && !wizard.getOtherDays().contains(c));
				mi.addSelectionListener(new SelectionAdapter(){
					public void widgetSelected(SelectionEvent e) {
						wizard.getPlayDays().remove(c);
						wizard.getOtherDays().remove(c);
						
						refreshDayCalendar();
						validate();
					}});

				mi = new MenuItem(menu, SWT.RADIO);
				mi.setText(T.T("Turneringsdag - Speldag"));
				mi.setSelection(wizard.getPlayDays().contains(c));
				mi.addSelectionListener(new SelectionAdapter(){
					public void widgetSelected(SelectionEvent e) {
						// The day is removed from both collections before it is added to one, so
						// it is never listed as both a play day and an other day.
						wizard.getPlayDays().remove(c);
						wizard.getOtherDays().remove(c);
						
						wizard.getPlayDays().add(c);

						refreshDayCalendar();
						validate();
					}});
				
				mi = new MenuItem(menu, SWT.RADIO);
				mi.setText(T.T("Turneringsdag - Inte speldag"));
				mi.setSelection(wizard.getOtherDays().contains(c));
				mi.addSelectionListener(new SelectionAdapter(){
					public void widgetSelected(SelectionEvent e) {
						wizard.getPlayDays().remove(c);
						wizard.getOtherDays().remove(c);
						
						wizard.getOtherDays().add(c);

						refreshDayCalendar();
						validate();
					}});
				
				
			}});
		

		RowGrid legend = daysGrid.createControl(RowGrid.class, 0, false);
		legend.setPack(false);
		// to nest with the color-labels
		legend.removeMargins();
		
		// play-color
		legend.createControl(CLabel.class, 0, false, 32).setBackground(green);
		legend.createControl(CLabel.class, 0, false).setText(T.T("Speldagar"));
		// other-color
		legend.createControl(CLabel.class, 0, false, 32).setBackground(blue);
		legend.createControl(CLabel.class, 0, false).setText(T.T("Övriga dagar"));
		
		// The days view is shown first, matching the preselected days radio.
		layout.topControl = daysGrid;
		
		return cg;
	}

	@Override
	public String getLabel()
	{
		return T.T("Välj namn och startdatum:");
	}

	@Override
	public String getTipText()
	{
		return T.T("Ett bra namn på en utgåva baseras lättast på hur ofta du har utgåvor." +
				" Om du t.ex planerar att ha en sommar och en vinterturnering varje år lämpar sig \"Vinter 2007\" resp. \"Sommar 2007\"." +
				" Man kan också använda sig utav förkortningarna VT (Vårtermin) och HT(Hösttermin) för att beskriva när utgåvan tar plats." +
				
				"\n\n T.ex. \"Slutspel VT 2007\", \"Sommarcupen 2007\" eller \"Säsong 3 2007\"" +
				
				"\n\nVeckan du väljer används för att sortera utgåvorna i veckordning." +
				" Den underlättar också vissa inställningar som kan dyka upp senare i administrationsprocessen." +
				"\n ");
	}
	
	@Override
	public boolean leave()
	{
		// When no name has been stored in the wizard yet, leaving is allowed without any checks.
		if (wizard.getName() == null)
			return true;
		
		if (name_data.equals("")) {
			MessageDialog.openMessage(T.T("Inget namn!"), T.T("Du måste ha ett namn på din edition för att få fortsätta"));
			return false;
		}
		

		Calendar c = generateCalendar();
		wizard.setName(name_data);
		wizard.setCalendar(c);
		return true;
	}

	private Calendar generateCalendar()
	{
		return (Calendar) calendar.clone();
	}

	@Override
	public void init()
	{
		// Setting the text fires the modify listener, so restoring a stored name also refreshes
		// the field colour and runs validate.
		if (wizard.getName() != null) {
			name.setText(wizard.getName());
			Calendar c = wizard.getCalendar();
			calWeek.setCalendar ( c );
		}
		else {
			Calendar c = Calendar.getInstance();
			calWeek.setCalendar ( c );
		}
		
		// Each of the previous edition's days is copied forward by one year into a cleared
		// collection. The first day visited positions the days calendar.
		Edition prevEdition = wizard.getLastEdition();
		if (prevEdition != null) {
			Calendar first = null;
			wizard.getPlayDays().clear();
			wizard.getOtherDays().clear();
			for (EditionDay day : prevEdition.getEditionDays()) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(day.getDate());
				cal.add(Calendar.YEAR, 1);
				if (day.isPlayday())
					wizard.getPlayDays().add(cal);
				else
					wizard.getOtherDays().add(cal);
				if (first == null)
					first = cal;
			}
			if (first != null)
				calDays.setCalendar(first);
		}
		refreshDayCalendar();
	}

	private void refreshDayCalendar()
	{
		// Passes both collections to the days calendar, which shows them in the green and blue set
		// by setColors.
		calDays.setDays(wizard.getPlayDays(), wizard.getOtherDays());
	}

	private void validate()
	{
		// c is one week after the chosen start. If the start was 10 days ago, c falls 3 days ago
		// and week mode reports a past week; if the start was 5 days ago, c falls 2 days ahead and
		// is accepted.
		Calendar c = generateCalendar();
		c.add(Calendar.WEEK_OF_YEAR, 1);
		// The checks run in a fixed order: empty name, duplicate name, past week in week mode, no
		// days chosen, and finally the first-day warning. Only the first one that matches sets a
		// message.
		if (name_data.equals("")) {
			wizard.setErrorMessage(T.T("Du måste ha ett namn på utgåvan!"));
			wizard.setWarningMessage(null);
			name.setFocus();
		}
		else {
		if (hasOldEditionWithName()) {
			wizard.setErrorMessage(T.T("En utgåva med det namnet finns redan!"));
			wizard.setWarningMessage(null);
		}
		else
		if (week.getSelection()) {
			if (c.before(Util.createFromDate(new Date()))) {
				wizard.setErrorMessage(T.T("Veckan du skrivit in har redan varit!"));
				wizard.setWarningMessage(null);
			}
			else {
				wizard.setErrorMessage(null);
				wizard.setWarningMessage(null);
			}
		}
		else
		if (wizard.getDayCount() == 0) {
			wizard.setWarningMessage(null);
			wizard.setErrorMessage(T.T("Du har inte valt några dagar till turneringen!"));
		}
		else
		if (wizard.isFistDayPlayDay()) {
			wizard.setErrorMessage(null);
			wizard.setWarningMessage(T.T("Det är vanligt att dagen innan den första speldagen\nockså är en turneringsdag!"));
		}
		else {
			// Every check passed, so both messages are cleared.
			wizard.setWarningMessage(null);
			wizard.setErrorMessage(null);
		}
		}
	}

	@Override
	public boolean isHidden() {
		return false;
	}
}
