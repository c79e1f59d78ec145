/*
 * Edits the custom events of one location for a single day of an edition, as rows in an
 * eight-column grid. setSelectionHandler has to run first: it stores the handler and builds the
 * day combo, the body grid and the add button, all of which setLocation relies on. setLocation
 * loads the edition days asynchronously into the combo, and each day selection rebuilds the body
 * from the stored events of that edition, location and day. The add button appends an unsaved
 * input row whose save button creates the event and swaps the row for a stored-event row, which
 * writes later edits back to the event when a field loses focus.
 */
package renterio.location;

import common.T;
import common.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import modules.common.iface.CustomLocationEvent;
import modules.common.iface.Language;
import modules.common.iface.Location;
import modules.common.impl.CustomLocationEventImpl;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.EntityDescriptionWrapper.EntityDescriptionContext;
import modules.cup.iface.EditionDay;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.LangTextArea;
import renterio.LangTextField;
import renterio.RowGrid;
import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.async.AsyncTask;
import renterio.providers.ViewerHandler;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.util.GUI;
import renterio.verifiers.VerifyMaskListener;

public class CustomLocationEventsTable extends ColumnGrid implements LocationHolder {

	private LocationSettings settings;
	private SelectionHandler sh;
	private Location location;
	/**
	 * Day chosen in the combo; toUnixTime measures every entered time from its beginning, so rows
	 * can only be built after a selection.
	 */
	private EditionDay day;
	/**
	 * Events loaded by the last createBody; rows added later through save are not put in this
	 * list.
	 */
	private List<CustomLocationEvent> eventRows = new ArrayList<CustomLocationEvent>();
	/**
	 * Running row number, incremented by each stored-event row and decremented when one is
	 * removed; createBody resets it to 0.
	 */
	private int count;
	private ComboViewer dayCombo;
	private Composite body;
	private Button add;

	public CustomLocationEventsTable(Composite parent, int type) {
		super(parent, type);
		this.setSpacing(6);
	}

	@Override
	public void setLocation(Location location) {
		// The location is only stored here; it is read when events are loaded or constructed.
		this.location = location;
		new AsyncTask() {

			private List<EditionDay> editionDays;

			@Override
			protected void updateGUI() {
				// The combo is filled from the edition days fetched in runTask, then handed to
				// ViewerHandler.select.
				dayCombo.setInput(editionDays);
				ViewerHandler.select(dayCombo);
			}

			@Override
			protected void runTask() {
				// Reads sh, so setSelectionHandler must have been called before setLocation.
				editionDays = sh.getEdition().getEditionDays();
			}
		}.start();
	}

	private void createContents() {

		InputGrid ig = this.createControl(InputGrid.class,0,false);

		this.dayCombo = ig.createInputViewer(T.T("Dag under utg\u00e5van:"), ComboViewer.class, SWT.READ_ONLY);
		this.dayCombo.setContentProvider(new ListContentProvider());
		this.dayCombo.setLabelProvider(new StandardLabelProvider() {
			@Override
			public String getText(Object object) {
				EditionDay day = (EditionDay) object;
				return T.T("Dag X den Y",day.getIndex(),T.date_12july(day.getDate()));
			}
		});
		// Each new day replaces the whole body, so unsaved input rows of the previous day are
		// discarded.
		this.dayCombo.addSelectionChangedListener(new SelectionChangedListener<EditionDay>() {
			@Override
			public void selectionChanged(EditionDay object) {
				day = object;
				createBody();
				layout();
				// The outer grid and the body are laid out again because the body's children were
				// all replaced.
				body.layout();
			}
		});

		this.body = this.createControl(Composite.class,0,false);
		// Eight columns per row: a header, an input row and a stored-event row each fill exactly
		// eight cells.
		GridLayout gl = new GridLayout(8,false);
		GUI.removeSpacing(gl);
		this.body.setLayout(gl);

		RowGrid rg = this.createControl(RowGrid.class,0,false);

		this.add = rg.createControl(Button.class,0,false);
		GUI.setImage(this.add, "images/silk/add.png");
		this.add.setText(T.T("L\u00e4gg till evenemang"));
		this.add.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// New rows go into the body below the existing ones; the event exists only after
				// its save button is pressed.
				createEvent(body);
				layout();
			}
		});
	}

	private void createBody() {
		// Disposes the header and every row, both stored and unsaved, before the same header is
		// built again.
		for(Control c:this.body.getChildren())
			c.dispose();

		this.count = 0;
		this.eventRows.clear();

		GridData data = new GridData();
		data.widthHint = 24;

		GridData center = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL);
		GridData center2 = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL);
		// Spans the start field, the separator and the end field of each row.
		center2.horizontalSpan = 3;

		new Label(this.body,SWT.NONE).setLayoutData(data);
		CLabel label = new CLabel(this.body,SWT.NONE);
		label.setText(T.T("Evenemang:"));
		GUI.setBold(label);

		label = new CLabel(this.body,SWT.NONE);
		label.setText(T.T("Tidpunkt:"));
		label.setLayoutData(center2);
		GUI.setBold(label);

		label = new CLabel(this.body,SWT.NONE);
		label.setText(T.T("Beskrivning:"));
		label.setLayoutData(center);
		GUI.setBold(label);

		// Two empty cells fill the save and remove columns so the header comes to 1+1+3+1+2 = 8
		// cells.
		new Label(this.body,SWT.NONE).setText("");
		new Label(this.body,SWT.NONE).setText("");

		this.eventRows = CustomLocationEventImpl.getByEditionLocationDay(this.sh.getEdition(),this.location,this.day);

		// Each loaded event gets a numbered row through createEvent, which also increments count.
		for(CustomLocationEvent event : this.eventRows)
			this.createEvent(event,this.body);
	}

	private void createEvent(final Composite body) {

		// Empty first cell in place of the number that stored rows show.
		final CLabel label1 = new CLabel(body,SWT.NONE);
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL);
		data.widthHint = 60;
		data.heightHint = 24;

		GridData data2 = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.GRAB_HORIZONTAL);
		data2.widthHint = 36;

		GridData data3 = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.GRAB_HORIZONTAL);
		data3.widthHint = 36;

		GridData data4 = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL);
		data4.widthHint = 100;
		data4.heightHint = 100;

		final LangTextField title = new LangTextField(body,SWT.BORDER);
		title.setLayoutData(data);

		final Text timeText = new Text(body,SWT.CENTER | SWT.BORDER);
		// The placeholder "hh:mm" does not match the digit pattern, so save stays disabled until
		// both times are typed.
		timeText.setText("hh:mm");
		timeText.addVerifyListener(new VerifyMaskListener("%d%d:%d%d","hh:mm"));
		timeText.setLayoutData(data2);

		final CLabel label2 = new CLabel(body,SWT.NONE);
		label2.setText(" - ");

		final Text toText = new Text(body, SWT.CENTER | SWT.BORDER);
		toText.setText("hh:mm");
		toText.addVerifyListener(new VerifyMaskListener("%d%d:%d%d","hh:mm"));
		toText.setLayoutData(data3);

		final LangTextArea description = new LangTextArea(body, SWT.NONE);
		description.setLayoutData(data4);

		final Button save = new Button(body,SWT.NONE);
		final Button remove = new Button(body,SWT.NONE);
		GUI.setImage(save, "images/silk/disk.png");
		// Enabled only by the modify listener below, once all required fields are filled.
		save.setEnabled(false);

		save.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Map<Language,String> titles = title.getText();
				long startTime = toUnixTime(parse(timeText.getText()));
				long endTime = toUnixTime(parse(toText.getText()));
				// An end before the start is taken as past midnight: start 22:00 and end 01:30
				// give an end of 01:30 on the following day.
				if(endTime < startTime)
					endTime = plusOneDay(endTime);
				Map<Language,String> descriptions = description.getText();
				CustomLocationEvent event = CustomLocationEventImpl.construct(sh.getEdition(),location);
				EntityDescriptionWrapper edw = new EntityDescriptionWrapper(event);
				event.setStartTime(startTime);
				event.setEndTime(endTime);
				edw.setDescriptions(EntityDescriptionContext.CustomLocationEventTitle, titles);
				edw.setDescriptions(EntityDescriptionContext.CustomLocationEventDescription, descriptions);
				// The eight cells of the input row are disposed and a stored-event row is built in
				// their place, appended at the end of the body.
				label1.dispose();
				label2.dispose();
				title.dispose();
				timeText.dispose();
				toText.dispose();
				description.dispose();
				save.dispose();
				remove.dispose();
				createEvent(event,body);
				body.getParent().layout();
				body.layout();
				layout();
			}
		});

		GUI.setImage(remove, "images/silk/arrow_undo.png");
		remove.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Drops the unsaved row without creating an event.
				label1.dispose();
				label2.dispose();
				title.dispose();
				timeText.dispose();
				toText.dispose();
				description.dispose();
				save.dispose();
				remove.dispose();
				body.getParent().layout();
			}
		});

		ModifyListener ml = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Only the cup's default language is checked; other languages may stay blank.
				Language lang = sh.getCup().getDefaultLanguage();
				// Save needs a non-blank default-language title and description and both times in
				// the form dd:dd.
				save.setEnabled(!StringUtils.isBlank(title.getText().get(lang)) &&
						timeText.getText().matches("\\d\\d:\\d\\d") &&
						toText.getText().matches("\\d\\d:\\d\\d") &&
						!StringUtils.isBlank(description.getText().get(lang)));
			}
		};

		title.addModifyListener(ml);
		timeText.addModifyListener(ml);
		toText.addModifyListener(ml);
		// The area builds its tabs later, so addModifyListener would reach none of them. Modify
		// events of every tab reach the SWT.Modify listeners of the area itself.
		description.addListener(SWT.Modify, new Listener() {
			@Override
			public void handleEvent(Event event) {
				ml.modifyText(new ModifyEvent(event));
			}
		});
	}

	// Moves an end time that lies before the start time onto the following day
	private static long plusOneDay(long t) {
		// Adding to DAY_OF_YEAR keeps the hour and minute and moves the date forward by one day.
		Calendar cal = Util.getCalendar(new Date(t));
		cal.add(Calendar.DAY_OF_YEAR, 1);
		return cal.getTimeInMillis();
	}

	private long toUnixTime(long ms) {
		// Cloned so that adding the offset does not change the day's own beginning-of-day
		// calendar.
		Calendar cal = (Calendar) this.day.getBeginningOfDay().clone();
		// The result is epoch milliseconds of that day's start plus the offset from parse, for
		// example 34200000 for 09:30.
		cal.add(Calendar.MILLISECOND, (int) ms);
		return cal.getTimeInMillis();
	}

	private void createEvent(final CustomLocationEvent event,final Composite body) {

		// The number is taken before the row is built, so the first row is "1.".
		count++;

		final Label nr = new Label(body,SWT.NONE);
		nr.setText(count + ".");

		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL);
		data.widthHint = 60;
		data.heightHint = 24;

		GridData data2 = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.GRAB_HORIZONTAL);
		data2.widthHint = 36;

		GridData data3 = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.GRAB_HORIZONTAL);
		data3.widthHint = 36;

		GridData data4 = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL);
		data4.widthHint = 350;
		data4.heightHint = 100;

		GridData data5 = new GridData();
		// The remove button spans the two columns that hold save and remove in an input row.
		data5.horizontalSpan = 2;

		EntityDescriptionWrapper edw = new EntityDescriptionWrapper(event);

		final LangTextField title = new LangTextField(body,SWT.BORDER);
		title.setLayoutData(data);
		// Title and description are read in all languages through the wrapper's description
		// contexts.
		title.setText(edw.getDescriptions(EntityDescriptionContext.CustomLocationEventTitle));

		final Text timeText = new Text(body, SWT.CENTER | SWT.BORDER);
		timeText.addVerifyListener(new VerifyMaskListener("%d%d:%d%d","hh:mm"));
		timeText.setLayoutData(data2);
		timeText.setText(generate(event.getStartTime()));

		final CLabel sep = new CLabel(body,SWT.NONE);
		sep.setText(" - ");

		final Text toText = new Text(body, SWT.CENTER | SWT.BORDER);
		toText.addVerifyListener(new VerifyMaskListener("%d%d:%d%d","hh:mm"));
		toText.setLayoutData(data3);
		toText.setText(generate(event.getEndTime()));

		final LangTextArea descr = new LangTextArea(body, SWT.NONE);
		descr.setLayoutData(data4);
		descr.setText(edw.getDescriptions(EntityDescriptionContext.CustomLocationEventDescription));

		final Button remove = new Button(body, SWT.NONE);
		remove.setText(T.T("Ta bort"));
		GUI.setImage(remove, "images/silk/delete.png");
		remove.setLayoutData(data5);

		remove.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				nr.dispose();
				title.dispose();
				timeText.dispose();
				sep.dispose();
				toText.dispose();
				descr.dispose();
				remove.dispose();
				body.getParent().layout();
				// The controls are disposed first and then the event is removed; count drops by
				// one, and the remaining rows keep their numbers.
				event.remove();
				count--;
			}
		});

		title.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// Title and description are written back on focus loss, with no save button for
				// stored rows.
				new EntityDescriptionWrapper(event).setDescriptions(EntityDescriptionContext.CustomLocationEventTitle,title.getText());
			}
		});

		timeText.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// A valid time updates the event; anything else, such as a partly typed "1h:mm",
				// is replaced with the stored start time.
				if(timeText.getText().matches("\\d\\d:\\d\\d")) {
					long startTime = toUnixTime(parse(timeText.getText()));
					event.setStartTime(startTime);
				} else
					timeText.setText(generate(event.getStartTime()));
			}
		});
		toText.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				if(toText.getText().matches("\\d\\d:\\d\\d")) {
					long endTime = toUnixTime(parse(toText.getText()));
					long startTime = event.getStartTime();
					// Compared with the event's stored start, so an end earlier than that start is
					// moved to the next day, as in the save handler.
					if(endTime < startTime)
						endTime = plusOneDay(endTime);
					event.setEndTime(endTime);
				} else
					toText.setText(generate(event.getEndTime()));
			}
		});

		descr.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				new EntityDescriptionWrapper(event).setDescriptions(EntityDescriptionContext.CustomLocationEventDescription,descr.getText());
			}
		});
	}

	private long parse(String s) {
		// Input that does not match dd:dd gives 0, which is the beginning of the day.
		if(s.matches("\\d\\d:\\d\\d")) {
			int hour = Integer.parseInt(s.substring(0,2));
			int minute = Integer.parseInt(s.substring(3,5));
			// Minutes are not range-checked here: "09:30" gives 9 * 3600000 + 30 * 60000 =
			// 34200000, and "09:75" gives 36900000.
			return 1000 * 60 * 60 * hour + 1000 * 60 * minute;
		} else
			return 0;
	}

	private String generate(long time) {
		// The time of day comes from Util.getCalendar, so the calendar settings of that call
		// decide the hour shown.
		Calendar cal = Util.getCalendar(new Date(time));
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		// Hour and minute each pass through Util.pad with "0" and 2, giving the same dd:dd form
		// that the focus checks accept.
		return Util.pad(hour,"0",2) + ":" + Util.pad(minute,"0",2);
	}

	public void setSelectionHandler(SelectionHandler sh,LocationSettings settings) {
		this.sh = sh;
		this.settings = settings;
		// Builds the controls, so this method must be called once before setLocation and before
		// any day is selected.
		createContents();
	}
}
