/*
 * Builds a collapsible header panel that shows either a start-week picker or, once the edition has
 * days, a tip and a link to the day settings, and it removes an edition day after checking what
 * depends on it. setSelectionHandler loads the edition and its days in an AsyncTask and then
 * rebuilds the body from those fields. removeEditionDay asks about fee periods, meal times and
 * scheduled matches in turn. Any refusal stops it before a single change is made. It then moves or
 * deletes the dependants, deletes the day and refreshes match caches.
 */
package renterio.main.overview;

import common.ProgressListener;
import common.T;
import common.Util;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.context.Context;
import common.name.composite.CompositeName;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.lodging.impl.RestaurantStayImpl;
import modules.regman.iface.LodgingAlternative;
import modules.regman.impl.LodgingAlternativeImpl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.ColumnGrid;
import renterio.RowGrid;
import renterio.SelectionHandler;
import renterio.async.AsyncTask;
import renterio.datepicker.SWTCalendarEvent;
import renterio.datepicker.SWTCalendarListener;
import renterio.datepicker.days.SWTDaysCalendar;
import renterio.datepicker.week.SWTWeekCalendar;
import renterio.dialog.QuestionDialog;
import renterio.main.HeaderComposite;
import renterio.settings.dialog.SettingsDialog;
import renterio.settings.dialog.holders.editionDay.EditionDaySettingsHolder;
import renterio.util.GUI;
import renterio.wizard.TipControl;

public class TimeOverviewControl extends HeaderComposite {
	
	/**
	 * Lists the ids of schedule entities starting within a time window at any location linked to
	 * the edition; the two %tQ slots take the window bounds as epoch milliseconds.
	 */
	@Cached({Taints.schedule, Taints.general})
	private final static Query getScheduledEntitiesInDay = new Query(TimeOverviewControl.class, 0, "SELECT se.entityId FROM cm.scheduleEntities AS se,"+
																	//TODO !!! Ändra till globala locationer här
																		"\t\t\t\t  cm.rel_editionLocations AS el"+
																		"\t\t WHERE se.starttime BETWEEN %tQ AND %tQ"+
																		"\tAND se.locationId = el.locationId AND el.editionId = %d");
	
	/**
	 * Carries the same taint keys that the cached day query is annotated with, since it deletes a
	 * single schedule entity by id.
	 */
	@Taint({Taints.schedule, Taints.general})
	private final static Query unschedule = new Query(TimeOverviewControl.class, 1, "SELECT cm.delete_scheduleEntities(0, %d)\n");

	/**
	 * Rebuilds the schedule match cache for every match of one edition, and also carries the
	 * schedule and general taints.
	 */
	@Taint({Taints.schedule, Taints.general})
	private final static Query update_matches = new Query(TimeOverviewControl.class, 2, "SELECT cash.update_schedule_matchCache(matchId) FROM cash.matches WHERE editionId = %d\n");
	
	/**
	 * Supplies the edition for every load and removal, so it must be set before refresh or
	 * removeEditionDay run.
	 */
	private SelectionHandler sh;
	private ColumnGrid body, tip;
	
	private Color green = GUI.SWTColor(GUI.RGB_GREEN_DARK);
	private Color blue = GUI.SWTColor(GUI.RGB_BLUE_DARK);
	
	private Hyperlink link;
	private Color background = GUI.SWTColor(GUI.RGB_BLUE);
	
	private SWTDaysCalendar dayCalendar;

	private Edition edition;
	/**
	 * Filled by refresh and read by refreshGUI; an empty list selects the start-week layout.
	 */
	private List<EditionDay> days;
	
	public TimeOverviewControl(Composite parent, int style) {
		super(parent, style | 0x10);
		setHeaderColor(background);
		
		body = createBody(ColumnGrid.class, 0);
		tip = createMinimizedBody(ColumnGrid.class, 0);
		
		//HEADER
		link = createHeaderControl(Hyperlink.class, 0, false);
		// Clicking the header link flips the expanded state, and setExpanded then swaps the link
		// text to match.
		GUI.makeLinky(link);
		link.setText(T.T("Visa tider"));

		link.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				setExpanded(!expanded);
			}
		});
		link.setBackground(getHeaderBackground());
		// Collapsing here also gives the link its initial text, because the overridden setExpanded
		// sets it.
		setExpanded(false);
	}
	
	public void setSelectionHandler(SelectionHandler sh) {
		this.sh = sh;
		
		// runTask stores the edition and days before updateGUI reads them, so refreshGUI never
		// sees fields left over from an earlier handler.
		new AsyncTask() {
			protected void updateGUI() {
				refreshGUI();
			}
			
			protected void runTask() {
				refresh();
			}
		}.start();
	}
	
	private void refresh() {
		edition = sh.getEdition();
		days = edition.getEditionDays();
	}

	private void refreshGUI() {
		// Both grids are cleared first so repeated refreshes replace the controls instead of
		// stacking them.
		body.clear();
		tip.clear();
		
		if (!days.isEmpty()) {
			
			TipControl atip = body.createControl(TipControl.class, SWT.BORDER, false);
			atip.setText(T.T("Vi håller på att bygga om lite. Alla inställningar kommer att samlas i en särskild inställningsruta."));			
			body.setPack(false);
			Hyperlink link = body.createControl(Hyperlink.class, 0, false);
			GUI.makeLinky(link);
			link.setForeground(GUI.SWTColor(SWT.COLOR_BLUE));
			link.setText(T.T("Gå till inställningarna för turneringsdagar"));
			// Opens the settings dialog at the edition-day page for the current handler.
			link.addHyperlinkListener(new HyperlinkAdapter() {
				public void linkActivated(HyperlinkEvent e) {
					SettingsDialog.open(sh, EditionDaySettingsHolder.class);
				}
			});
			body.setPack(true);

			setHeaderText(T.T("Turneringsdagar"));
			setExpanded(true);
		} else {
			setHeaderText(T.T("Startvecka"));

			CLabel label = body.createControl(CLabel.class, SWT.CENTER, false);
			GUI.setBold(label);
			label.setText(T.T("Välj startvecka i kalendern:"));
			
			RowGrid row = body.createControl(RowGrid.class, 0, false);
			row.setPack(false);
			// The empty labels placed before and after the 280-wide calendar flank it within the
			// row.
			row.createControl(Label.class, 0, true);

			SWTWeekCalendar calendar = row.createControl(SWTWeekCalendar.class, 0, false, 280);
			calendar.setCalendar(Util.createFromDate(edition.getStartDate()));
			row.createControl(Label.class, 0, true);
			row.removeMargins();
			
			// Only the week number and year of the picked date are kept; every other field comes
			// from the calendar Util builds from millisecond 0. For example, a pick in week 10 of
			// some year stores a date inside week 10 of that year, whatever weekday was clicked.
			calendar.addSWTCalendarListener(new SWTCalendarListener() {
				public void dateChanged(SWTCalendarEvent event) {
					Calendar c = event.getCalendar();
					Calendar calendar = Util.createFromMillis(0L);
					calendar.set(Calendar.WEEK_OF_YEAR, c.get(Calendar.WEEK_OF_YEAR));
					calendar.set(Calendar.YEAR, c.get(Calendar.YEAR));
					
					edition.setStartDate(calendar.getTime());
				}
			});
			
			TipControl tip = this.tip.createControl(TipControl.class, SWT.BORDER, false);
			tip.setText(T.T("Veckan du anger här används för att schemalägga matcherna i utgåvan. Om veckan du angett här redan varit, kommer den första matchen istället läggas i den kommande veckan. Om du ändrar vecka kommer det INTE påverka de matcher som redan är schemalagda."));
		}

		// Packing and re-laying out are needed because the body may have switched between the two
		// layouts.
		body.pack();
		fixLayout();
		this.layout();
	}
	
	
	private void refreshDayCalendar() {
		// Sorts the edition's days into play days and other days so the day calendar can mark the
		// two groups differently.
		List<EditionDay> days = sh.getEdition().getEditionDays();
		List<Calendar> playDays = new ArrayList<Calendar>();
		List<Calendar> otherDays = new ArrayList<Calendar>();
		for (EditionDay day : days) {
			if (day.isPlayday()) {
				playDays.add(Util.createFromDate(day.getDate()));
			} else {
				otherDays.add(Util.createFromDate(day.getDate()));
			}
		}
		dayCalendar.setDays(playDays, otherDays);
	}
	
	public void setExpanded(boolean expanded) {
		super.setExpanded(expanded);
		
		if (expanded)
			link.setText(T.T("Göm tider"));
		else
			link.setText(T.T("Visa tider"));
		

		// The parent is laid out again because the two link texts differ in length.
		link.getParent().layout();
	}
	
	
	private void removeEditionDay(EditionDay day, ProgressListener pl) {
		
		// Announces three checking phases, each opened by its own nested begin and closed by end
		// followed by work(1).
		pl.begin(T.T("Kontrollerar dag"), T.T("Kontrollerar att dagen inte används..."), 3);
		pl.begin(T.T("Kontrollerar boende...") , "", 0);
		
		List<LodgingAlternative> beginners = new ArrayList<LodgingAlternative>();
		List<LodgingAlternative> enders = new ArrayList<LodgingAlternative>();
		// A fee period can start or end on the removed day, and is collected under both lists when
		// it does both.
		for (LodgingAlternative la : LodgingAlternativeImpl.get(sh.getEdition())) {
			if (la.getStartDay() != null && la.getStartDay().equals(day)) {
				beginners.add(la);
			}
			if (la.getEndDay() != null && la.getEndDay().equals(day)) {
				enders.add(la);
			}
		}
		if (!beginners.isEmpty()) {
			// A start moves forward to the next day when there is one, otherwise back. With no
			// neighbour at all, no question is asked and the start is later set to null.
			EditionDay replacement = Util.coalesce(day.next(), day.previous());
			int answer = replacement == null ? 0 : QuestionDialog.openQuestion(T.T("Deltagaravgifter"), T.T("Några av dina deltagaravgifter börjar den X. Vill du byta så att de börjar den Y istället?",
			T.date_12july(day.getDate()), T.date_12july(replacement.getDate())), T.T("Ja"), T.T("Avbryt"));
			// Any answer above zero aborts the removal before anything has been changed; zero
			// continues.
			if (answer > 0) {
				return;
			}
		}
		
		if (!enders.isEmpty()) {
			// An end moves back to the previous day first, the reverse of the start rule, so the
			// period shrinks instead of growing.
			EditionDay replacement = Util.coalesce(day.previous(), day.next());
			int answer = replacement == null ? 0 : QuestionDialog.openQuestion(T.T("Deltagaravgifter"), T.T("Några av dina deltagaravgifter slutar den X. Vill du byta så att de slutar den Y istället?",
			T.date_12july(day.getDate()), T.date_12july(replacement.getDate())), T.T("Ja"), T.T("Avbryt"));
			if (answer > 0) {
				return;
			}
		}
		
		pl.end("");
		pl.work(1);

		pl.begin(T.T("Kontrollerar mattider...") , "", 0);

		// Checks for teams with meal times on the day; continuing means those meal times are lost.
		boolean lodgers = RestaurantStayImpl.existsLodgers(day);
		if (lodgers) {
			int answer = QuestionDialog.openQuestion(T.T("Mattider"), T.T("Det finns lag som har schemalagda mattider den X. Om du fortsätter kommer mattiderna att tas bort!",
			T.date_12july(day.getDate())), T.T("Fortsätt"), T.T("Avbryt"));
			if (answer > 0) {
				return;
			}
		}

		boolean lodgings = RestaurantStayImpl.existsLodgings(day);
		if (lodgings) {
			CompositeName name = new CompositeName();
			name.add("day", day.getName());
			
			

			int answer = QuestionDialog.openQuestion(T.T("Mattider"), T.T("Det finns boenden som har mattider den X. Om du fortsätter kommer mattiderna att tas bort!",
			T.date_12july(day.getDate())), T.T("Fortsätt"), T.T("Avbryt"));
			if (answer > 0) {
				return;
			}
		}

		pl.end("");
		pl.work(1);

		pl.begin(T.T("Kontrollerar schemaläggning...") , "", 0);
		
		// Only checks whether any match is scheduled in the day's window; the ids are fetched
		// again below once every question has been accepted.
		boolean exists = getScheduledEntitiesInDay.exist(day.getBeginningOfDay(), day.getEndOfDay(), sh.getEdition());
		if (exists) {
			int answer = QuestionDialog.openQuestion(T.T("Schemalagda matcher"), T.T("Det finns matcher som är schemalagda till den X. Om du fortsätter tas matcherna ur schemat och måste därför schemaläggas igen!",
			T.date_12july(day.getDate())), T.T("Fortsätt"), T.T("Avbryt"));
			if (answer > 0) {
				return;
			}
		}
		
		pl.end("");
		pl.work(1);
		pl.begin(T.T("Utför ändringar...") , "", 0);


		
		// The replacements are worked out with the same coalesce order used in the questions, so
		// each period gets the day the user was shown.
		EditionDay replacement = Util.coalesce(day.next(), day.previous());
		for (LodgingAlternative la : beginners) {
			la.setStartDay(replacement);
		}

		replacement = Util.coalesce(day.previous(), day.next());
		for (LodgingAlternative la : enders) {
			la.setEndDay(replacement);
		}
		
		
		DataSet ds = getScheduledEntitiesInDay.runQuery(day.getBeginningOfDay(), day.getEndOfDay(), sh.getEdition());
		while (ds.next()) {
			int id = ds.getInt();
			// Each scheduled entity is deleted one by one before the day itself is removed.
			unschedule.runQuery(id);
		}
		
		day.remove();

		//Now we have unscheduled everything. Update the cache
		update_matches.runQuery(sh.getEdition());

		// Clears the cache entries under the persistant taint for the current cup id on every
		// cache the manager reaches, not just locally.
		CacheManager.me().broadcastClear(new CacheKey(Context.getContext().getCupId(), Taints.persistant));
		
		pl.end("");
		pl.work(1);
	}
}
