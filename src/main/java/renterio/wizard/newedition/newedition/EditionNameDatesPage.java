/*
 * A wizard page where the user names a new edition and picks its start week. Where a previous
 * edition exists, it shows that edition's days moved one year forward, and the user can shift
 * them. The name field, the week calendar and the day-shift buttons each feed the shared fields
 * name_data, calendar and days, then rerun validate, which pushes error or warning text into the
 * wizard. The stored name and start week pass to the wizard from run and leave through
 * generateCalendar. A name already held by the wizard is treated as a revisit by both init and
 * leave.
 */
package renterio.wizard.newedition.newedition;

import common.T;
import common.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.Group;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.datepicker.SWTCalendarEvent;
import renterio.datepicker.SWTCalendarListener;
import renterio.datepicker.week.SWTWeekCalendar;
import renterio.dialog.MessageDialog;
import renterio.settings.dialog.models.EditionDaysModel.EditionDayTemplate;
import renterio.util.GUI;
import renterio.wizard.WizardPage;
import renterio.wizard.newedition.NewEditionBuilder;

public class EditionNameDatesPage extends WizardPage{

	/**
	 * Labels for how a day can be classed, kept as translated constants through T.T.
	 */
	private static final String NONE = T.T("(Inte turneringsdag)");
	private static final String PLAYDAY = T.T("Speldag (det spelas matcher)");
	private static final String OTHERDAY = T.T("Inte speldag (bara boende/mat)");

	private NewCreateEditionWizard wizard;
	private Text name;
	/**
	 * Mirror of the name field's text, kept current by the modify listener so validation and
	 * duplicate checks need not read the widget.
	 */
	private String name_data = "";
	/**
	 * One template per day of the previous edition, in the same order, filled once by init and
	 * then shifted in place by the < and > buttons.
	 */
	private List<EditionDayTemplate> days = new ArrayList<EditionDayTemplate>();
	/**
	 * Start of the chosen week, set only when the week calendar reports a change; generateCalendar
	 * hands out copies of it.
	 */
	private Calendar calendar;
	private Color red;
	private Color white;
	private Color green;
	private Color blue;

	private SWTWeekCalendar calWeek;
	private boolean isWeek;

	private ComboViewer viewer;

	private Composite stack;
	private StackLayout layout;

	private ColumnGrid weekGrid;
	private ColumnGrid daysGrid;
	
	public EditionNameDatesPage(NewCreateEditionWizard wizard){
		this.wizard = wizard;
	}

	/**
	 * Returns true when any of the wizard's last editions has a "name" entry equal to the current
	 * text, so "Sommar 2007" collides only with that exact string.
	 */
	private boolean hasOldEditionWithName() {
		for(Edition e : wizard.getLastEditions())
			if(e.getName().get("name").equals(name_data))
				return true;
		return false;
	}
	
	public boolean run(){

		wizard.setName(name_data);
		wizard.setCalendar(generateCalendar());

		return true;
	}

	/**
	 * The four colours are created here and passed with the group to GUI.disposer.
	 */
	public Control createControl(Group g){
		
		red = GUI.SWTColor(GUI.RGB_RED);
		white = GUI.SWTColor(SWT.COLOR_WHITE);
		green = GUI.SWTColor(GUI.RGB_GREEN_DARK);
		blue = GUI.SWTColor(GUI.RGB_BLUE_DARK);
		GUI.disposer(g, red,white,green,blue);

		ColumnGrid cg = g.createBody(ColumnGrid.class,0);

		g = cg.createControl(Group.class, 0, false);
		g.setText(T.T("Namn på utgåvan"));

		InputGrid ig = g.createBody(InputGrid.class, 0);
		ig.createInputControl(T.T("Arrangör:"), CLabel.class, SWT.BORDER)
		.setText(wizard.getCup().getOrganizer().getNameString());

		name = ig.createInputControl(T.T("Namn:"), Text.class, SWT.BORDER);
		name.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent event) {
				// An empty name and a duplicate name both turn the field red; any other text turns
				// it white, and the days table and validation are then refreshed.
				name_data = name.getText();
				if(name_data.equals(""))
					name.setBackground(red);
				else{
					if(hasOldEditionWithName()){
						name.setBackground(red);
					}
					else
						name.setBackground(white);
				}
				regenerateDaysTable();
				validate();
			}
		});

		g = cg.createControl(Group.class, 0, false);
		g.setText(T.T("Turneringstider"));
		ColumnGrid grid = g.createBody(ColumnGrid.class,0);

		stack = grid.createControl(Composite.class,0, false);
		layout = new StackLayout();
		stack.setLayout(layout);

		weekGrid = new ColumnGrid(stack,0);
		CLabel label = weekGrid.createControl(CLabel.class, 0, false);
		label.setText(T.T("Välj startvecka i kalendern:"));
		GUI.setBold(label);

		calWeek = weekGrid.createControl(SWTWeekCalendar.class, 0, false);
		calWeek.addSWTCalendarListener(new SWTCalendarListener(){
			public void dateChanged(SWTCalendarEvent event) {
				Calendar c = calWeek.getCalendar();
				// Builds the start from a calendar made from millis 0 and copies only the week
				// number and year from the picker, so the clicked weekday is not kept.
				calendar = Util.createFromMillis(0L);
				calendar.set(Calendar.WEEK_OF_YEAR, c.get(Calendar.WEEK_OF_YEAR));
				calendar.set(Calendar.YEAR, c.get(Calendar.YEAR));

				SimpleDateFormat sfd = new SimpleDateFormat("yyyy-EEE-HH:mm");
				System.out.println(sfd.format(calendar.getTime()));
				System.out.println(calendar.getTimeInMillis());

				validate();
			}
		});
		daysGrid = new ColumnGrid(stack,0);
		
		// The days grid is the visible layer of the stack; the week grid with its calendar lies
		// underneath it.
		layout.topControl = daysGrid;

		return cg;
	}

	public String getLabel(){
		return T.T("Välj namn och startdatum:");
	}

	public String getTipText(){
		return T.T("Ett bra namn på en utgåva baseras lättast på hur ofta du har utgåvor. Om du t.ex planerar att ha en sommar och en vinterturnering varje år lämpar sig \"Vinter 2007\" resp. \"Sommar 2007\". Man kan också använda sig utav förkortningarna VT (Vårtermin) och HT(Hösttermin) för att beskriva när utgåvan tar plats.\n\n T.ex. \"Slutspel VT 2007\", \"Sommarcupen 2007\" eller \"Säsong 3 2007\"\n\nVeckan du väljer används för att sortera utgåvorna i veckordning. Den underlättar också vissa inställningar som kan dyka upp senare i administrationsprocessen.\n ");
	}

	/**
	 * When the wizard holds no name yet, leaving is allowed without checking or storing anything;
	 * otherwise an empty name blocks the step with a dialog.
	 */
	public boolean leave() {
		if(wizard.getName() == null)
			return true;

		if(name_data.equals("")){
			MessageDialog.openMessage(
					T.T("Inget namn!"),
					T.T("Du måste ha ett namn på din edition för att få fortsätta"));
			return false;
		}

		Calendar c = generateCalendar();

		wizard.setName(name_data);
		wizard.setCalendar(c);

		return true;
	}

	private Calendar generateCalendar(){
		return (Calendar)calendar.clone();
	}

	/**
	 * Each previous day moves to the same month and day one year later, e.g. 15/06 2007 becomes
	 * 15/06 2008. The weekday usually changes; the < and > buttons realign it.
	 * A revisit keeps the days as they were left, shifts included.
	 */
	public void init() {

		Edition prevEdition = wizard.getLastEdition();
		if(prevEdition != null && days.isEmpty()){
			for(EditionDay day : prevEdition.getEditionDays()){
				EditionDayTemplate dt = new EditionDayTemplate();
				dt.year = day.getYear() + 1;
				dt.month = day.getMonth();
				dt.day = day.getDay();
				dt.isPlayDay = day.isPlayday();
				days.add(dt);
			}
		}

		// A name already in the wizard means the page is being revisited, so the stored week and
		// name are restored instead of today's date and a generated name.
		if(wizard.getName() != null){
			Calendar c = wizard.getCalendar();
			calWeek.setCalendar(c);
			name_data = wizard.getName();
			// Setting the text fires the field's modify listener, which colours the field,
			// rebuilds the table and validates.
			name.setText(name_data);
		}
		else{
			Calendar c = Calendar.getInstance();
			calWeek.setCalendar(c);
			name_data = NewEditionBuilder.generateNewEditionName(null, wizard.getLastEdition());
			name.setText(name_data);
		}
		regenerateDaysTable();
	}

	private void regenerateDaysTable(){

		// The table is rebuilt from scratch each time, so every shift or name edit redraws all
		// rows.
		daysGrid.clear();

		Edition prevEdition = wizard.getLastEdition();

		if(prevEdition != null){

			InputGrid ig = daysGrid.createControl(InputGrid.class, 0, false);
			RowGrid rg = ig.createInputControl(T.T("Förra utgåvan"), RowGrid.class, 0);
			rg.removeMargins();
			rg.removeSpacing();
			rg.createControl(CLabel.class, 0, false).setText(T.T("Nu"));
			rg.createControl(CLabel.class, 0, false).setText(" ");
			((GridData)rg.getParent().getChildren()[0].getLayoutData()).heightHint = 40;

			Button btn_back = rg.createControl(Button.class,SWT.PUSH, false);
			btn_back.setText("<");
			btn_back.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e) {
					// Moves every template back one day, e.g. Sunday 15/06 2008 becomes Saturday
					// 14/06 2008; the > button below does the same forward.
					for(EditionDayTemplate dt : days){
						Calendar cal = (Calendar)dt.getCalendar().clone();
						cal.add(Calendar.DAY_OF_YEAR,-1);
						dt.setCalendar(cal);
					}
					regenerateDaysTable();
				}
			});

			Button btn_forw = rg.createControl(Button.class,SWT.PUSH, false);
			btn_forw.setText(">");
			btn_forw.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e) {
					for(EditionDayTemplate dt : days){
						Calendar cal = (Calendar)dt.getCalendar().clone();
						cal.add(Calendar.DAY_OF_YEAR,1);
						dt.setCalendar(cal);
					}
					regenerateDaysTable();
				}
			});

			SimpleDateFormat df = new SimpleDateFormat("EEEE dd/MM yyyy");
			
			int index = -1;
			boolean hasFoundPlayDay = false;
			// Rows pair each previous day with the template at the same index, so days must hold
			// one entry per previous edition day.
			for(EditionDay day : prevEdition.getEditionDays()){
				index++;
				EditionDayTemplate dt = days.get(index);
				Date prevDate = day.getDate();
				Date newDate = dt.getDate();
				
				// Only the first play day in list order is shown in bold; later play days stay
				// plain.
				boolean firstPlayDay = dt.isPlayDay && !hasFoundPlayDay;
				
				CLabel label;
				label = ig.createInputControl(df.format(prevDate), CLabel.class, 0);
				label.setText(df.format(newDate));
				if(firstPlayDay)
					GUI.setBold(label);
				
				if(firstPlayDay) hasFoundPlayDay = true;
			}
		}


		// Both the grid and its parent are laid out again so the rebuilt rows get their size.
		daysGrid.layout(true,true);
		daysGrid.getParent().layout(true, true);
	}

	private void validate() {

		Calendar c = generateCalendar();
		// One week is added before comparing with today, so a start week counts as past only when
		// its following week has also begun; e.g. a start 10 days ago plus 7 still falls 3 days
		// before today and is rejected.
		c.add(Calendar.WEEK_OF_YEAR, 1);

		// Checks run in order and the first match decides the message: empty name, then duplicate
		// name, then whether any day templates exist.
		if(name_data.equals("")){
			wizard.setErrorMessage(T.T("Du måste ha ett namn på utgåvan!"));
			wizard.setWarningMessage(null);
			name.setFocus();
		}
		else if(hasOldEditionWithName()){
			wizard.setErrorMessage(T.T("En utgåva med det namnet finns redan!"));
			wizard.setWarningMessage(null);
		}
		else if(days.size() == 0){
			// With no templates the wizard's day list is emptied and only the start week is
			// judged.
			wizard.getDays().clear();

			if(c.before(Util.createFromDate(new Date()))){
				wizard.setErrorMessage(T.T("Veckan du skrivit in har redan varit!"));
				wizard.setWarningMessage(null);
			}
			else{
				wizard.setErrorMessage(null);
				wizard.setWarningMessage(null);
			}
		}
		else {
			// The wizard's day list is replaced with the current templates on each validation, so
			// it always reflects the latest shifts.
			wizard.getDays().clear();
			wizard.getDays().addAll(days);

			if(days.size() == 0){
				wizard.setWarningMessage(null);
				wizard.setErrorMessage(T.T("Du har inte valt några dagar till turneringen!"));	
			}
			else if(days.get(0).isPlayDay){
				wizard.setErrorMessage(null);
				wizard.setWarningMessage(T.T("Det är vanligt att dagen innan den första speldagen\nockså är en turneringsdag!"));
			}
			else{
				wizard.setWarningMessage(null);
				wizard.setErrorMessage(null);
			}
		}
	}

	public boolean isHidden() {
		return false;
	}

}
