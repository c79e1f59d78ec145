/*
 * Shows a grid of personal-data categories (rows) against cup editions (columns), where the user
 * ticks which data to schedule for erasure. Three side-by-side composites share each row: a fixed
 * left column of descriptions, a horizontally scrolling middle grid with one checkbox cell per
 * edition, and a fixed right column listing the affected fields. Each row's ErasureHandler reads
 * the current EditionErasure state and records checkbox changes in the dialog's added and removed
 * lists. Nothing is stored until runTask, which plans erasure one week ahead for added pairs,
 * unplans removed pairs and mails a summary to the current admin.
 */
package renterio.dialog;

import static renterio.util.GUI.RGB_GREEN;
import static renterio.util.GUI.RGB_RED;
import static renterio.util.GUI.RGB_YELLOW;
import static renterio.util.GUI.SWTColor;
import static renterio.util.GUI.removeMargings;
import static renterio.util.GUI.removeSpacing;
import static renterio.util.GUI.setBrightness;

import common.FieldObject;
import common.ProgressListener;
import common.T;
import common.Util;
import common.context.Context;
import common.mail.Mailer;

import db.Filter;
import db.Query;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import modules.cup.editionerasure.EditionErasure;
import modules.cup.editionerasure.EditionErasure.EditionErasureData;
import modules.cup.iface.CupAdmin;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import renterio.ColumnGrid;
import renterio.RowGrid;
import renterio.ScrolledComposite;
import renterio.util.GUI;

public class EditionErasureDialog extends ActionTitleAreaDialog {

	@Filter({"editionId=%d", "eraseAfterEdition=%d"})
	private static final Query getPlayerQuestions = new Query(EditionErasureDialog.class, 0,
		"SELECT playerQuestions.* FROM cm.editions, regman.playerQuestions WHERE editions.id = editionId AND cupId = %d AND needsConsent = 1");
	@Filter({"editionId=%d", "eraseAfterEdition=%d"})
	private static final Query getRefereeQuestions = new Query(EditionErasureDialog.class, 1,
		"SELECT refereeQuestions.* FROM cm.editions, regman.refereeQuestions WHERE editions.id = editionId AND cupId = %d AND needsConsent = 1");
	@Filter({"editionId=%d", "eraseAfterEdition=%d"})
	private static final Query getRegistrationQuestions = new Query(EditionErasureDialog.class, 2,
		"SELECT registrationQuestions.* FROM cm.editions, regman.registrationQuestions WHERE editions.id = editionId AND cupId = %d AND needsConsent = 1");
	/**
	 * Editions in the reverse of the order the cup returns them; each one becomes a column of the
	 * middle grid.
	 */
	private List<Edition> editions;

	private Composite leftTable;
	private Composite middleTable;
	private Composite rightTable;

	/**
	 * Pairs an edition with a data category. Fresh instances are built for every lookup, so list
	 * contains and remove only find a match if FieldObject compares by field values.
	 */
	private static class Data extends FieldObject {
		Edition edition;
		EditionErasureData data;

		public Data(Edition e, EditionErasureData d) {
			data = d;
			edition = e;
		}
	}

	/**
	 * Pending changes from checkbox clicks: added holds pairs to plan, and removed holds
	 * previously planned pairs to unplan. Through the listener a pair sits in at most one of the
	 * two lists.
	 */
	private List<Data> added = new ArrayList<Data>();
	private List<Data> removed = new ArrayList<Data>();

	public EditionErasureDialog() {
		editions = Context.getContext().getCup().getEditions();
		Collections.reverse(editions);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		createTopSeparator(parent);
		ColumnGrid grid = new ColumnGrid(parent, SWT.NONE);
		RowGrid rg = grid.createControl(RowGrid.class, SWT.NONE, false);
		leftTable = rg.createControl(Composite.class, SWT.NONE, false);
		ScrolledComposite scrolled = rg.createControl(ScrolledComposite.class, SWT.H_SCROLL, true);
		middleTable = new Composite(scrolled, SWT.NONE);
		scrolled.setContent(middleTable);
		rightTable = rg.createControl(Composite.class, SWT.NONE, false);

		leftTable.setLayout(new GridLayout(1, false));
		// Equal-width columns, one per edition, so header labels and checkbox cells added in the
		// same edition order line up column by column.
		middleTable.setLayout(new GridLayout(editions.size(), true));
		rightTable.setLayout(new GridLayout(1, false));

		createHeader();
		createRows();

		getShell().setText(T.T("Handle personal data"));
		setTitle(T.T("Handle personal data"));
		setMessage(
			T.T("This is an overview of the personal data you have gathered for the tournament.") +
			"\n " +
			T.T("You can schedule erasure of the data a week from now. It is always possible to come here again within a week to abort the erasure.")
		);
		return null;
	}

	private void createHeader() {
		// An empty cell keeps the first row of the left column level with the edition header row.
		@SuppressWarnings("unused")
		CLabel nothing = new CLabel(leftTable, SWT.NONE);
		for (Edition e : editions) {
			CLabel label = new CLabel(middleTable, SWT.CENTER);
			GridData data = new GridData(GridData.FILL_HORIZONTAL);
			data.widthHint = 50;
			label.setLayoutData(data);
			GUI.setBold(label);
			label.setText(e.getNameString());
		}
		// Header of the right column, added so that its rows stay level with the other two tables.
		new CLabel(rightTable, SWT.NONE).setText(T.T("Fields that will be cleared"));
	}

	public class ErasureHandler {
		private EditionErasureData data;

		public ErasureHandler(EditionErasureData data) {
			this.data = data;
		}

		/**
		 * A checkbox is enabled only while the data is not yet erased and the edition's last play
		 * day began before now. An edition without play days stays disabled.
		 */
		boolean isErasureEnabled(Edition e) {
			EditionErasure ee = new EditionErasure(e);
			EditionDay day = Util.last(e.getPlayDays());
			return !ee.isDataErased(data) && day != null && day.getBeginningOfDay().before(Util.createFromDate(new Date()));
		}

		/**
		 * Data that is already erased or already planned starts ticked.
		 */
		boolean isErasureSelected(Edition e) {
			EditionErasure ee = new EditionErasure(e);
			return ee.isDataErased(data) || ee.isDataPlanned(data);
		}

		/**
		 * On each click the listener updates the pending lists, then recolours the cell composite,
		 * checkbox and date label from the new state. Unchecking a pair that was only added in
		 * this session just drops it, while unchecking one planned earlier records it in removed
		 * so runTask unplans it. Example: a planned cell that is unchecked loses its colour and
		 * date, or turns red if overdue. Ticking it again clears it from removed and shows a date
		 * a week from now.
		 */
		SelectionListener getSelectionListener(final Edition e, final Button b, final Composite c, final CLabel l) {
			return new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					if (b.getSelection()) {
						Data ed = new Data(e, data);
						removed.remove(ed);
						if (!added.contains(ed))
							added.add(ed);
					}
					else {
						Data ed = new Data(e, data);
						if (added.contains(ed))
							added.remove(ed);
						else
							removed.add(ed);
					}
					RGB rgb = getBackgroundColor(e);
					if (rgb != null) {
						c.setBackground(SWTColor(getBackgroundColor(e)));
						b.setBackground(SWTColor(getBackgroundColor(e)));
						l.setBackground(SWTColor(getBackgroundColor(e)));
						l.setForeground(SWTColor(setBrightness(getBackgroundColor(e), 0.2f)));
						l.setText(getErasureDateString(e));
					}
					else {
						c.setBackground(null);
						b.setBackground(null);
						l.setBackground((Color)null);
						l.setForeground(null);
						l.setText(getErasureDateString(e));
					}
					// Lays the cell out again so the changed label text gets the right size.
					c.layout();
				}
			};
		}

		/**
		 * Chooses the text by the same priority as getBackgroundColor. A pending addition shows
		 * today plus seven days, erased data shows its erasure date, and planned data not being
		 * cancelled shows its planned date. Otherwise a months marker appears once the last play
		 * day plus data.months has passed, and an empty string in any other case.
		 */
		String getErasureDateString(Edition e) {
			EditionErasure ee = new EditionErasure(e);
			Data ed = new Data(e, data);
			if (added.contains(ed)) {
				Calendar c = Util.createFromDate(new Date());
				c.add(Calendar.DAY_OF_MONTH, 7);
				return new SimpleDateFormat("dd MMM - yy").format(c.getTime());
			}
			else if (ee.isDataErased(data)) {
				Date date = ee.getErasureDate(data);
				return new SimpleDateFormat("dd MMM - yy").format(date);
			}
			else if (ee.isDataPlanned(data) && !removed.contains(ed)) {
				Date date = ee.getPlannedDate(data);
				return new SimpleDateFormat("dd MMM - yy").format(date);
			}
			EditionDay day = Util.last(e.getPlayDays());
			if (day != null) {
				Calendar lastDay = day.getBeginningOfDay();
				Calendar today = Util.createFromDate(new Date());
				// Example: with months set to 12 and a last play day 14 months ago, the shifted
				// date lies before today, so the overdue marker is returned.
				lastDay.add(Calendar.MONTH, data.months);
				if (lastDay.before(today)) {
					return T.T("> X months", data.months);
				}
			}
			return "";
		}

		/**
		 * Yellow marks pending or planned erasure, green marks erased data, and red marks data
		 * kept longer than data.months after the last play day. Null leaves the default
		 * background.
		 */
		RGB getBackgroundColor(Edition e) {
			EditionErasure ee = new EditionErasure(e);
			Data ed = new Data(e, data);
			if (added.contains(ed))
				return RGB_YELLOW;
			else if (ee.isDataErased(data))
				return RGB_GREEN;
			else if (ee.isDataPlanned(data) && !removed.contains(ed))
				return RGB_YELLOW;
			else {
				EditionDay day = Util.last(e.getPlayDays());
				if (day != null) {
					Calendar lastDay = day.getBeginningOfDay();
					Calendar today = Util.createFromDate(new Date());
					lastDay.add(Calendar.MONTH, data.months);
					if (lastDay.before(today))
						return RGB_RED;
				}
			}
			return null;
		}
	}

	/**
	 * Adds a separator row across all three tables; in the middle one it spans every edition
	 * column.
	 */
	private void createSeparator() {
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		new Label(leftTable, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(data);
		Label middle = new Label(middleTable, SWT.SEPARATOR | SWT.HORIZONTAL);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = editions.size();
		middle.setLayoutData(data);
		data = new GridData(GridData.FILL_HORIZONTAL);
		new Label(rightTable, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(data);
	}

	/**
	 * Adds one description label, one cell per edition and one field list, keeping the three
	 * composites in step. Every piece uses height hint 38 so that rows line up across the separate
	 * tables.
	 */
	private void createRow(String description, String fields, ErasureHandler handler) {
		CLabel label = new CLabel(leftTable, SWT.NONE);
		label.setText(description);
		GridData data = new GridData();
		data.heightHint = 38;
		label.setLayoutData(data);
		for (Edition e : editions) {
			Button b;
			data = new GridData(GridData.FILL_HORIZONTAL);
			data.heightHint = 38;
			Composite c = new Composite(middleTable, SWT.NONE);
			c.setLayoutData(data);
			GridLayout layout = new GridLayout(1, false);
			removeMargings(layout);
			removeSpacing(layout);
			layout.marginTop = 6;
			layout.marginBottom = 3;
			c.setLayout(layout);
			data = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL);
			b = new Button(c, SWT.CHECK);
			b.setLayoutData(data);
			b.setEnabled(handler.isErasureEnabled(e));
			b.setSelection(handler.isErasureSelected(e));
			data = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL);
			data.verticalIndent = -3;
			label = new CLabel(c, SWT.NONE);
			label.setLayoutData(data);
			GUI.setXSmall(label);
			label.setText(handler.getErasureDateString(e));
			// The listener receives this cell's composite and label so it can recolour them after
			// each click.
			b.addSelectionListener(handler.getSelectionListener(e, b, c, label));
			RGB rgb = handler.getBackgroundColor(e);
			if (rgb != null) {
				c.setBackground(SWTColor(rgb));
				label.setBackground(SWTColor(rgb));
				label.setForeground(SWTColor(setBrightness(rgb, 0.2f)));
			}
		}
		data = new GridData();
		data.heightHint = 38;
		data.widthHint = 250;
		Label wlabel = new Label(rightTable, SWT.WRAP);
		GUI.setSmall(wlabel);
		GUI.setGray(wlabel);
		wlabel.setText(fields);
		wlabel.setLayoutData(data);
	}

	/**
	 * Rows and separators appear in the order they are created here. Each row gets its own handler
	 * bound to one erasure category.
	 */
	private void createRows() {

		createRow(
			T.T("Sensitive personal data - Contact person"),
			T.T("Answers to questions marked as sensitive data"),
			new ErasureHandler(EditionErasureData.personalDataContacts)
		);

		createRow(
			T.T("Sensitive personal data - Players"),
			T.T("Birthdate, Dispensations, Name - Special food, Answers to questions "),
			new ErasureHandler(EditionErasureData.personalDataPlayers)
		);

		createRow(
			T.T("Sensitive personal data - Referees"),
			T.T("Birthdates, Bank account info, Partners, Social security number"),
			new ErasureHandler(EditionErasureData.personalDataReferees)
		);

		createSeparator();

		createRow(
			T.T("Contact information - Contact person"),
			T.T("Name, Email, Phone number, Notes, Answers to questions with personal data"),
			new ErasureHandler(EditionErasureData.contactDataContacts)
		);

		createRow(
			T.T("Contact information - Leaders"),
			T.T("Name, Email, Phone number"),
			new ErasureHandler(EditionErasureData.contactDataLeaders)
		);

		createRow(
			T.T("Contact information - Referees"),
			T.T("Name, Email, Phone number, Address, Birthdate, Notes"),
			new ErasureHandler(EditionErasureData.contactDataReferees)
		);

		createSeparator();

		createRow(
			T.T("Email corresponance"),
			T.T("All emails receieved and sent"),
			new ErasureHandler(EditionErasureData.emails)
		);

		createSeparator();

		createRow(
			T.T("Tournament results - Player names"),
			T.T("Player names"),
			new ErasureHandler(EditionErasureData.statisticsPlayers)
		);
	}

	@Override
	protected boolean doPrepare(int progressController) {
		// Only progress controller 0 is prepared; any other value returns false.
		if (progressController == 0)
			return true;
		return false;
	}

	@Override
	protected void init() {
	}

	@Override
	protected void runTask(ProgressListener pl, int progressController) {
		// The planned date is the start of today plus seven days. The cells compute their date
		// from the current time without clearing the time of day, so both fall on the same day.
		Calendar calendar = Util.createFromDate(new Date());
		Util.cleanSmallTimes(calendar);
		calendar.add(Calendar.DAY_OF_WEEK, 7);


		String addedString = "";
		String removedString = "";
		
		// Every added pair is planned for that date and listed in the mail body, and every removed
		// pair is unplanned and listed as well.
		for (Data data : added) {
			EditionErasure ee = new EditionErasure(data.edition);
			ee.planErasure(data.data, calendar.getTime());
			addedString += data.edition.getNameString() + " " + data.data + " den " + new SimpleDateFormat("dd/MM yyyy").format(calendar.getTime()) + "\n";
		}
		for (Data data : removed) {
			EditionErasure ee = new EditionErasure(data.edition);
			ee.unplanErasure(data.data);
			removedString += data.edition.getNameString() + " " + data.data + "\n";
		}
		
		// The summary of both lists goes to the current admin's user email.
		CupAdmin admin = CupAdmin.getCurrent();
		Mailer.me().sendMail(
			Context.getContext().getCup().getNameString() + " k\u00f6rde EditionEraserDialog",
			"F\u00f6ljande schemalades f\u00f6r rensning: \n" + addedString + "F\u00f6ljande avbr\u00f6ts rensning: \n" + removedString,
			"notify@mail.example", "Jane Doe",
			admin.getUser().getEmail(), admin.getNameString()
		);
	}
}
