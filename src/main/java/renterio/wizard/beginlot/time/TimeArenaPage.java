/*
 * Wizard page that lets the user pair each team week time of the current edition and sub-cup with
 * arenas through a grid of checkboxes. createPage lays out a large title, a header row and a
 * vertically scrolled body, keeping the header, inner body and scroller in fields; init, which
 * must follow it, queries the times and team counts, sorts them by weekday, loads the arenas whose
 * capability id comes from the wizard's arenaSize setting, and fills both areas. Toggling a
 * checkbox creates or removes a time-alternative entity at once, with no confirmation.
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
import modules.cup.iface.RuleTemplate;
import modules.cup.impl.TimeAlternativeImpl;
import modules.schedule.iface.Arena;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import renterio.ColumnGrid;
import renterio.Group;
import renterio.RowGrid;
import renterio.util.GUI;
import renterio.wizard.IWizardPage;
import renterio.wizard.beginlot.BeginLotWizard;

public class TimeArenaPage implements IWizardPage {
	/**
	 * Distinct week times with their team counts in ascending order; that order carries into each
	 * weekday's LinkedHashSet.
	 */
	private static final Query getTimes = new Query(
			TimeArenaPage.class,
			0,
			"SELECT tt.weektime AS time, count(*) AS count FROM cm.rel_teamTimes AS tt,\n\t\tcm.entityView_teams AS t \n\t\tWHERE t.id = tt.teamId AND\n\t\tt.editionId = %d AND\n\t\tt.subcupId = %d\n\t\tGROUP BY tt.weekTime ORDER BY tt.weekTime ASC\n"
	);

	/**
	 * Looks up the time alternative for one week time, arena, sub-cup and edition; used both to
	 * preset a checkbox and to find the row to delete.
	 */
	private static final Query query03 = new Query(
			TimeArenaPage.class,
			2,
			"SELECT * FROM cm.entityView_timeAlternatives \n\tWHERE weekTime = %d AND\n\t\tarenaId = %d AND\n\t\tsubCupId = %d AND\n\t\teditionId = %d\n"
	);

	/**
	 * Arenas at locations tied to the edition that hold the capability whose id fills the %s slot.
	 */
	private static final Query getArenas = new Query(
			TimeArenaPage.class,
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
	 * Source of the selection handler, edition and general settings read in init and in the
	 * checkbox listeners.
	 */
	private BeginLotWizard wizard;
	private RowGrid header;
	private ColumnGrid body;
	private List<Arena> arenas;

	/**
	 * Calendar.DAY_OF_WEEK constants ordered Monday to Sunday, Calendar giving Sunday 1 and Monday
	 * 2, paired by index with labels so the groups appear Monday first.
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
	 * Week time to number of teams using it, shown in each row's caption.
	 */
	private Map<Date, Integer> counts = new HashMap<Date, Integer>();
	/**
	 * Weekday constant to its week times, kept in ascending query order.
	 */
	private Map<Integer, Set<Date>> dates = new HashMap<Integer, Set<Date>>();
	private ScrolledComposite sc;

	public TimeArenaPage(BeginLotWizard w) {
		this.wizard = w;
	}

	@Override
	public Control createPage(Composite parent) {
		// This local grid is the outer page returned to the wizard; the body field is set to the
		// inner scrolled grid further down, and init fills that one.
		ColumnGrid body = new ColumnGrid(parent, 0);
		body.setMargin(24);
		CLabel l = body.createControl(CLabel.class, 0x01000000, false);
		GUI.setLarge(l);
		l.setText(T.T("Tider - Spelplatser")); //$NON-NLS-1$
		this.header = body.createControl(RowGrid.class, 0, false);
		// Only the scrolled part takes the spare room and scrolls; the header stays above it.
		sc = body.createControl(ScrolledComposite.class, SWT.V_SCROLL, true);
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);
		this.body = new ColumnGrid(sc, 0);
		sc.setContent(this.body);
		return body;
	}

	@Override
	public void init() {

		// Uses header, body and sc, so createPage must already have run.
		DataSet ds = getTimes.runQuery(wizard.sh.getEdition(), wizard.sh.getSubCup());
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

		this.wizard.sh.getSubCup().getSport();
		// The wizard's arenaSize general setting is substituted as the capability id in getArenas.
		arenas = getArenas.getEntities(Arena.class, wizard.sh.getEdition(), wizard.getGeneralSetting(RuleTemplate.Settings.arenaSize).get());

		//ladda alla spelplatser
		header.createControl(Label.class, 0, false, 120);
		header.createControl(Label.class, 0, true);

		for(Arena a : arenas) {
			CLabel l = header.createControl(CLabel.class, 0, false);
			l.setText(a.getName().format(wizard.sh.getCup().getFormats().format("<*'arena_short'*>"))); //$NON-NLS-1$
			header.createControl(Label.class, 0, true);
		}
		header.createControl(Label.class, 0, false, 25);	//utfyllnad i högerkanten.

		//fixa checkboxar
		for(int i = 0; i < days.length; i++) {
			// A group is made only for weekdays with at least one team time; e.g. with times only
			// on Tuesday and Saturday, just two groups appear, Tuesday first.
			if(dates.containsKey(days[i])) {
				Group g = body.createControl(Group.class, 0, false);
				g.setText(labels[i]);
				ColumnGrid cg = g.createBody(ColumnGrid.class, 0);
				cg.removeSpacing();

				for(final Date d : dates.get(days[i])) {
					RowGrid rg = cg.createControl(RowGrid.class, 0, false);
					rg.removeMargins();
					CLabel l = rg.createControl(CLabel.class, SWT.RIGHT, false, 100);
					// Row caption: team count, then HH:mm with a trailing colon; e.g. 5 teams at
					// 09:00 give (5 st) followed by the time 09:00 and a colon.
					l.setText("(" + counts.get(d) + " st) " + Util.toUpperCase(new SimpleDateFormat("   HH:mm").format(d)+":") ); //$NON-NLS-1$ //$NON-NLS-2$
					rg.createControl(Label.class, 0, true);
					for(final Arena a : arenas) {
						final Button b = rg.createControl(Button.class, SWT.CHECK, false);
						// Checked only when a matching time alternative already exists.
						b.setSelection(query03.exist(d.getTime(), a, wizard.sh.getSubCup(), wizard.sh.getEdition()));
						rg.createControl(Label.class, 0, true);
						b.addSelectionListener(new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent e) {
								// Checking constructs the entity, which stores the pairing right
								// away.
								if(b.getSelection()) {
									EntityFactory.construct(TimeAlternativeImpl.class, d.getTime(), a, wizard.sh.getSubCup(), wizard.getEdition());
								}
								else{
									// Unchecking deletes at once with no question asked; if no row
									// is found nothing happens.
									Entity entity = query03.getEntity(d.getTime(), a, wizard.sh.getSubCup(), wizard.getEdition());
									if(entity != null)
										entity.remove();
								}
							}
						});
					}
				}
			}
		}
		// body here is the inner grid field; width hint 350 gives the height the scroller uses to
		// decide when to scroll.
		sc.setMinSize(body.computeSize(350, SWT.DEFAULT));
	}

	@Override
	public boolean leave() {
		// Never blocks navigation: save is called and true is returned.
		save();
		return true;
	}

	@Override
	public boolean run() {
		save();
		return true;
	}

	private void save() {
		/* Nothing happens here really. All changes are saved in real-time
		 * due to the fact that creating a time-arena-pair is an entity */
	}

	@Override
	public boolean isHidden() {
		return false;
	}
}
