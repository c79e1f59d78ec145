/*
 * Builds a grid where each team week time of an edition and sub-cup can be paired with each
 * matching arena by a checkbox. setSelectionHandler does all the work: it reads the times with
 * their team counts, buckets them by weekday, fetches the arenas, then fills a header row with
 * arena names and a scrolled body with one group per weekday and one row per time. Each checkbox
 * shows whether a time-alternative row exists and, when toggled, creates or removes that entity
 * straight away. The constructor must have built the header and scrolled body before
 * setSelectionHandler adds to them.
 */
package renterio.wizard.beginlot.time;

import common.T;
import common.Util;

import db.DataSet;
import db.Query;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.cup.impl.TimeAlternativeImpl;
import modules.schedule.iface.Arena;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import renterio.ColumnGrid;
import renterio.Group;
import renterio.RowGrid;
import renterio.SelectionHandler;
import renterio.dialog.QuestionDialog;

public class TimeArenaControl extends ColumnGrid {
	/**
	 * Returns one row per distinct week time with the number of teams holding it, in ascending
	 * order, so times are added to each weekday set in time order.
	 */
	private static final Query getTimes = new Query(
			TimeArenaControl.class,
			0,
			"SELECT tt.weektime AS time, count(*) AS count FROM cm.rel_teamTimes AS tt,\n\t\tcm.entityView_teams AS t \n\t\tWHERE t.id = tt.teamId AND\n\t\tt.editionId = %d AND\n\t\tt.subcupId = %d\n\t\tGROUP BY tt.weekTime ORDER BY tt.weekTime ASC\n"
	);

	private static final Query query03 = new Query(
			TimeArenaControl.class,
			2,
			"SELECT * FROM cm.entityView_timeAlternatives \n\tWHERE weekTime = %d AND\n\t\tarenaId = %d AND\n\t\tsubCupId = %d AND\n\t\teditionId = %d\n"
	);

	/**
	 * Matches arenas at locations linked to the edition that have the capability whose id fills
	 * the %s slot; setSelectionHandler passes its arenaSize argument there.
	 */
	private static final Query getArenas = new Query(
			TimeArenaControl.class,
			3,
			"SELECT a.* FROM sched.entityView_arenas AS a,\n" +
			"\t\t\t\tcm.rel_editionLocations AS le,\n" +
			"\t\t\t\tcapabilities AS c,\n" +
			"\t\t\t\trel_locationCapabilities AS lc\n" +
			"\tWHERE a.id = le.locationId AND\n" +
			"\t\tle.editionId = %d AND\n" +
			"\t\tc.id = %s AND\n" +
			"\t\tlc.locationId = a.id AND\n" +
			"\t\tlc.capabilityId = c.id\n" +
			"\t\t\n"
	);

	/**
	 * Calendar.DAY_OF_WEEK values in Monday-first order, since Calendar numbers Sunday 1 and
	 * Monday 2, so index i of days and labels name the same weekday; e.g. a Sunday time has day 1,
	 * found at index 6.
	 */
	private static final int days[] = new int[]{ 2, 3, 4, 5, 6, 7, 1 };
	private static final String labels[] = new String[]{
		T.T("Måndagar"), //$NON-NLS-1$
		T.T("Tisdagar"), //$NON-NLS-1$
		T.T("Onsdagar"), //$NON-NLS-1$
		T.T("Torsdagar"), //$NON-NLS-1$
		T.T("Fredagar"), //$NON-NLS-1$
		T.T("Lördagar"), //$NON-NLS-1$
		T.T("Söndagar") //$NON-NLS-1$
	};

	/**
	 * Team count per week time, read back when each row is labelled.
	 */
	private Map<Date, Integer> counts = new HashMap<Date, Integer>();
	/**
	 * Calendar weekday to the times on that day; LinkedHashSet keeps the ascending query order and
	 * ignores a repeated date.
	 */
	private Map<Integer, Set<Date>> dates = new HashMap<Integer, Set<Date>>();
	private List<Arena> arenas;

	private RowGrid header;
	private ColumnGrid body;
	private ScrolledComposite sc;

	public TimeArenaControl(Composite parent, int style) {
		super(parent, style);
		header = this.createControl(RowGrid.class, 0, false);
		sc = this.createControl(ScrolledComposite.class, SWT.V_SCROLL, true);
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);
		// The body grid is parented to the scrolled composite and set as its content, so only it
		// scrolls while the header above stays in place.
		body = new ColumnGrid(sc, 0);
		sc.setContent(body);
	}

	public void setSelectionHandler(SelectionHandler sh, int arenaSize) {
		DataSet ds = getTimes.runQuery(sh.getEdition(), sh.getSubCup());
		List<Date> times = new ArrayList<Date>();
		//		ladda alla tid-datum hos lagen.
		while(ds.next()) {
			Date d = new Date(ds.getLong("time"));
			times.add(d);
			counts.put(d, ds.getInt("count"));
			//			sortera in i dates-mappen
			int day = Util.createFromDate(d).get(Calendar.DAY_OF_WEEK);
			if(!dates.containsKey(day))
				dates.put(day, new LinkedHashSet<Date>());
			dates.get(day).add(d);
		}

		sh.getSubCup().getSport();
		arenas = getArenas.getEntities(Arena.class, sh.getEdition(), arenaSize);

		//ladda alla spelplatser
		header.createControl(Label.class, 0, false, 120);
		header.createControl(Label.class, 0, true);

		for(Arena a : arenas) {
			CLabel label = header.createControl(CLabel.class, 0, false);
			label.setText(a.getName().format(sh.getCup().getFormats().format("<*'arena_short'*>")));
			header.createControl(Label.class, 0, true);
		}
		header.createControl(Label.class, 0, false, 25);	//utfyllnad i högerkanten.

		//fixa checkboxar
		for(int i = 0; i < days.length; i++) {
			// Weekdays with no team times get no group at all.
			if(dates.containsKey(days[i])) {
				Group g = body.createControl(Group.class, 0, false);
				g.setText(labels[i]);
				ColumnGrid cg = g.createBody(ColumnGrid.class, 0);
				cg.removeSpacing();

				for(final Date d : dates.get(days[i])) {
					RowGrid rg = cg.createControl(RowGrid.class, 0, false);
					rg.removeMargins();
					CLabel l = rg.createControl(CLabel.class, SWT.RIGHT, false, 100);
					// Shows the team count, then the padded HH:mm time with a trailing colon; e.g.
					// 3 teams at 18:30 give (3 st) followed by the time 18:30 and a colon.
					l.setText("(" + counts.get(d) + " st) " + Util.toUpperCase(new SimpleDateFormat("   HH:mm").format(d)+":") ); //$NON-NLS-1$ //$NON-NLS-2$
					rg.createControl(Label.class, 0, true);
					for(final Arena a : arenas) {
						final Button b = rg.createControl(Button.class, SWT.CHECK, false);
						// Starts checked only if a time alternative already exists for this time,
						// arena, sub-cup and edition.
						b.setSelection(query03.exist(d.getTime(), a, sh.getSubCup(), sh.getEdition()));
						rg.createControl(Label.class, 0, true);
						// d, a and b are final per iteration, so each listener acts on its own
						// time-arena pair.
						b.addSelectionListener(new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent e) {
								if(b.getSelection()) {
									// Constructing the entity stores the pairing at once; there is
									// no separate save step.
									EntityFactory.construct(TimeAlternativeImpl.class, d.getTime(), a, sh.getSubCup(), sh.getEdition());
								}
								else{
									// Only answer 0, the first of the two button labels given,
									// deletes; any other answer re-checks the box so it keeps
									// matching the stored row.
									if(QuestionDialog.openQuestion(
											T.T("Ta bort veckotid"), //$NON-NLS-1$
											T.T("Vill du verkligen ta bort veckotiden?"), //$NON-NLS-1$
											T.T("Ja"), //$NON-NLS-1$
											T.T("Nej")) == 0) { //$NON-NLS-1$
										Entity entity = query03.getEntity(d.getTime(), a, sh.getSubCup(), sh.getEdition());
										// When no row is found there is nothing to remove, and the
										// box simply stays unchecked.
										if(entity != null)
											entity.remove();
									}
									else
										b.setSelection(true);
								}
							}
						});
					}
				}
			}
		}
		// Width hint 350 lets the body compute its height, which the scrolled composite uses to
		// decide when to scroll.
		sc.setMinSize(body.computeSize(350, SWT.DEFAULT));
	}
}
