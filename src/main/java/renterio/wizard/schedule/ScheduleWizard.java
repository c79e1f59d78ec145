/*
 * Builds and runs the automatic scheduling wizard for one edition and subcup. The constructor adds
 * chapters in a fixed order. Rule, conference-day, arrival and team-relation chapters are added
 * only when database checks find data for them, and a finish chapter always comes last; its
 * progress page shows a grid of arena sizes by play day. start derives the advanced flag from the
 * categories' rule templates before the category chapter is shown. finish runs ConstraintScheduler
 * on the shared ScheduleChanges and reports through the listener stored by
 * setFinishProgressListener, whose messages carrying a Size or a Tuple of Size and EditionDay
 * recolour the matching grid cell.
 */
package renterio.wizard.schedule;

import algorithm.schedule.ConstraintScheduler;
import algorithm.schedule.FailedSchedulingException;

import common.HashMatrix;
import common.ProgressListener;
import common.Tuple;
import common.cache.Cached;
import common.cache.Taints;
import common.log.Logga;

import db.Query;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.common.iface.Setting;
import modules.cup.iface.Category;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.SubCup;
import modules.cup.impl.TournamentImpl;
import modules.regman.impl.TeamDependenceImpl;
import modules.schedule.iface.Size;
import modules.schedule.impl.ScheduleRuleImpl;
import modules.schedule.impl.SizeImpl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

import renterio.ColumnGrid;
import renterio.RowGrid;
import renterio.async.ASyncRunnable;
import renterio.schedulenew.bundle.cupmanager.ScheduleChanges;
import renterio.util.GUI;
import renterio.wizard.FinishChapter;
import renterio.wizard.FinishProgressPage;
import renterio.wizard.Wizard;
import renterio.wizard.schedule.divide.ConferenceTabuDayChapter;
import renterio.wizard.schedule.divide.DivideChapter;
import renterio.wizard.schedule.settings.ArrivalChapter;
import renterio.wizard.schedule.settings.CategoryChapter;
import renterio.wizard.schedule.settings.RulesChapter;
import renterio.wizard.schedule.settings.TeamRelationChapter;

/**
 * Scheduling wizard
 */
public class ScheduleWizard extends Wizard {
	
	/**
	 * Counts ArrivalTime values on the latest revision of the registration posts of clubs that
	 * have teams in the given edition and subcup; a positive count enables the arrival chapter.
	 */
	@Cached({Taints.general,Taints.regman,Taints.registrationClub})
	private static final Query hasArrivalTime = new Query(ScheduleWizard.class, 0,
		"SELECT count(*) FROM regman.values AS v," +
			"\t\t\tregman.posts AS p," +
			"\t\t\tclub.registrationClubs AS rc," +
			"\t\t\tcm.entityView_teams AS t" +
			"\t\tWHERE v.name = 'ArrivalTime' AND" +
			"\t\t\t  v.revisionId = p.lastRevisionId AND" +
			"\t\t\t  p.id = rc.postId AND" +
			"\t\t\t  t.clubId = rc.id AND" +
			"\t\t\t  t.editionId = %d AND" +
			"\t\t\t  t.subcupId = %d");

	/**
	 * Second source for the arrival chapter: counts posts on forms of one fixed class whose
	 * ancestor is a cup form for the given edition and subcup.
	 */
	@Cached({Taints.general,Taints.regman,Taints.registrationClub})
	private static final Query hasTeamArrivalTime = new Query(ScheduleWizard.class, 982,
		"SELECT count(*) FROM regman.posts, regman.forms AS timeForm, regman.cupForms" +
			"\tWHERE timeForm.ancestorId = cupForms.id AND cupForms.editionId = %d AND cupForms.subcupId= %d" +
			"\t\tAND timeForm.class = 201 AND posts.formId = timeForm.id");
	
	/**
	 * Counts conference tabu day links on the edition's days; only the edition id is bound, so the
	 * subcup plays no part in this check.
	 */
	@Cached(Taints.schedule)
	private static final Query hasConferenceTabus = new Query(ScheduleWizard.class, 1,
		"SELECT count(*) FROM cm.entityView_editionDays, sched.rel_conferenceTabuDays " +
			"\tWHERE id = editionDayId AND editionId = %d ");

	/**
	 * Shared with the chapters and passed to the ConstraintScheduler constructor in finish.
	 */
	public ScheduleChanges changes;
	public final Edition edition;
	public final SubCup subcup;

	/**
	 * Assigned only by setFinishProgressListener; finish uses it for both progress and failure
	 * reporting, so it has to be set before finish runs.
	 */
	private ProgressListener pl;
	/**
	 * Turned on in start when any category has advanced schedule settings, and otherwise changed
	 * only through setAdvanced.
	 */
	private boolean advanced;

	/** Create a scheduling wizard. */
	public ScheduleWizard(final Edition edition, final SubCup subcup, ScheduleChanges changes)
	{
		this.changes = changes;
		this.edition = edition;
		this.subcup = subcup;
		final FinishChapter chapter = new FinishChapter(this, GUI.getSystemTriade()[2]);
		chapter.tearPages();
		chapter.appendPages(new FinishProgressPage(chapter) {
			// Status cells keyed by (day, size); message looks them up with the tuple's second
			// element as the day and its first as the size, matching this key order.
			private HashMatrix<EditionDay, Size, CLabel> controls = new HashMatrix<EditionDay, Size, CLabel>();
			// One summary cell per arena size, placed in the column right after the size name.
			private Map<Size, CLabel> sizeControls = new HashMap<Size, CLabel>();
			
			@Override
			protected ProgressListener wrapProgressListener(final ProgressListener standardProgressListener) {
				// Forwards every call unchanged except message, which redraws grid cells instead
				// of forwarding when the value is a Tuple or a Size.
				return new ProgressListener() {

					@Override
					public void begin(String name, String description, int expectedLength) {
						standardProgressListener.begin(name, description, expectedLength);
					}

					@Override
					public void work(int length) {
						standardProgressListener.work(length);
					}

					@Override
					public void end(String optionalName) {
						standardProgressListener.end(optionalName);
					}
					
					@Override
					public void set(String name, String value) {
						standardProgressListener.set(name, value);
					}

					@Override
					public void set(String name, int value) {
						standardProgressListener.set(name, value);
					}
					
					@Override
					public void increase(String name, int value) {
						standardProgressListener.increase(name, value);
					}

					@Override
					public void message(final String group, ProgressPriority priority,
							final String message, final Serializable value) {
						// A Tuple value targets one day cell: group DONE, RUNNING or FAILED sets
						// green, blue or red plus a symbol, and any other group leaves the cell as
						// it is.
						if (value instanceof Tuple) {
							new ASyncRunnable() {
								public void run() {
									Tuple<Size,EditionDay> tuple = (Tuple<Size,EditionDay>)value;
									CLabel label = controls.get(tuple.getSecond(), tuple.getFirst());
									if(group.equals("DONE")) {
										label.setBackground(GUI.SWTColor(GUI.RGB_GREEN));
										label.setText("\u2713");
									} else if(group.equals("RUNNING")) {
										label.setBackground(GUI.SWTColor(GUI.RGB_BLUE));
										label.setText("\u2b6f");
									} else if(group.equals("FAILED")) {
										label.setBackground(GUI.SWTColor(GUI.RGB_RED));
										label.setText("\u2716");
									}
								}
							};
						} else if (value instanceof Size) {
							// A bare Size value updates that size's summary cell with the same
							// colours and symbols.
							new ASyncRunnable() {
								public void run() {
									CLabel label = sizeControls.get((Size)value);
									if(group.equals("DONE")) {
										label.setBackground(GUI.SWTColor(GUI.RGB_GREEN));
										label.setText("\u2713");
									} else if(group.equals("RUNNING")) {
										label.setBackground(GUI.SWTColor(GUI.RGB_BLUE));
										label.setText("\u2b6f");
									} else if(group.equals("FAILED")) {
										label.setBackground(GUI.SWTColor(GUI.RGB_RED));
										label.setText("\u2716");
									}
								}
							};
						} else standardProgressListener.message(group, priority, message, value);
					}

					@Override
					public int confirm(String question, String... choices) {
						return standardProgressListener.confirm(question, choices);
					}
				};
			}

			protected void createCustomControl(ColumnGrid cg) {
				// The LinkedHashSet drops repeated sizes, so categories sharing an arena size give
				// a single row, kept in first-seen order.
				Set<Size> sizes = new LinkedHashSet<Size>();
				List<EditionDay> days = edition.getPlayDays();

				for (Category category : TournamentImpl.get(edition, subcup).getLotCategories()) {
					RuleTemplate rt = category.getLocal(subcup, edition).getRuleTemplate();
					// The arena size is stored as an integer id in the rule template's setting and
					// resolved to its Size entity here.
					Size size = (Size) SizeImpl.SQL.getEntity(rt.getRuleSetting(RuleTemplate.Settings.arenaSize).getInt());
					sizes.add(size);
				}
				RowGrid rg = cg.createControl(RowGrid.class,0, false);
				rg.removeMargins();
				
				// create container for individual status control
				rg.createControl(CLabel.class, 0, true);
				Composite c = rg.createControl(Composite.class, 0, false);
				
				rg.createControl(CLabel.class, 0, true);
				// Two leading columns hold the size name and summary cell, then one column per
				// play day; with 3 play days the grid has 5 columns, filled row by row in creation
				// order.
				c.setLayout(new GridLayout(days.size()+2,false));
				// Blank cells over the name and summary columns, so the day headers line up with
				// the day cells below.
				new CLabel(c, SWT.NONE);
				new CLabel(c, SWT.NONE);
				for(EditionDay day : days) {
					CLabel l = new CLabel(c, SWT.CENTER | SWT.WRAP);
					l.setText(day.getName().format("<'day'>/<'month'>\n<'weekday'>"));
					GUI.setSmall(l);
					Setting s = day.getSetting("AutoSchedule");
					// Days whose AutoSchedule setting is not true are shown gray.
					if(!s.isTrue(true)) GUI.setGray(l);
					GridData data = new GridData(GridData.FILL_HORIZONTAL);
					data.widthHint = 50;
					l.setLayoutData(data);
				}
				// Each size row creates exactly days.size()+2 labels, which keeps it aligned with
				// the header row.
				for(Size size : sizes) {
					CLabel l = new CLabel(c, SWT.NONE);
					GUI.setSmall(l);
					l.setText(size.getName().get("name"));
					l = new CLabel(c, SWT.CENTER);
					GridData data = new GridData(GridData.FILL_HORIZONTAL);
					data.widthHint = 50;
					l.setLayoutData(data);
					
					GUI.setBold(l);
					sizeControls.put(size, l);
					for(EditionDay day : days) {
						l = new CLabel(c, SWT.CENTER);
						data = new GridData(GridData.FILL_HORIZONTAL);
						l.setLayoutData(data);
						GUI.setBold(l);
						controls.put(day,size,l);
					}
				}
			}
		});

		// The divide and category chapters are always added; the following ones depend on existing
		// data, and the finish chapter is added last.
		addChapter(new DivideChapter(this));
		addChapter(new CategoryChapter(this));

		if (!ScheduleRuleImpl.getRules(edition, subcup).isEmpty())
			addChapter(new RulesChapter(this));

		if (hasConferenceTabus.getIntValue(edition) > 0)
			addChapter(new ConferenceTabuDayChapter(this));

		// Either kind of arrival data is enough to add the arrival chapter.
		if (hasArrivalTime.getIntValue(edition, subcup) > 0 || hasTeamArrivalTime.getIntValue(edition, subcup) > 0)
			addChapter(new ArrivalChapter(this));

		if (TeamDependenceImpl.hasDependencies(edition, subcup))
			addChapter(new TeamRelationChapter(this));

		addChapter(chapter);
	}

	public String getLabel()
	{
		return common.T.T("Schemalägg automatiskt");
	}

	public void cancel()
	{
	}

	/* (non-Javadoc)
	 * @see renterio.wizard.Wizard#finish()
	 */
	public boolean finish()
	{
        try {
        	long t1 = System.currentTimeMillis();
            // Scheduling works on the same ScheduleChanges the chapters share, and the elapsed
            // time is logged at debug level.
            ConstraintScheduler scd = new ConstraintScheduler(changes);
            scd.execute(this.subcup, this.edition, pl);
        	long t2 = System.currentTimeMillis();
        	
        	Logga.Debug("Schedule", "It took " + (t2-t1)+" ms to run ConstraintScheduler");
            return true;
        } catch(FailedSchedulingException e) {
            Logga.Crash(e);
            e.handleFailure(pl);
            return false;
        }
	}

	/* (non-Javadoc)
	 * @see renterio.wizard.Wizard#start()
	 */
	@Override
	public void start() {

		// Check if we should enable advanced settings
		for (LocalCategory c : TournamentImpl.get(edition, subcup).getLotCategories()) {
			RuleTemplate rt = c.getRuleTemplate();
			// OR-accumulates, so one category with advanced settings is enough, and a true value
			// set earlier through setAdvanced is never cleared here.
			advanced |= rt.hasAdvancedScheduleSettings(c);
		}
		// CategoryChapter is always added in the constructor, so this lookup has a chapter to
		// find.
		getChapter(CategoryChapter.class).showAdvanced(advanced, false);
	}
	
	@Override
	public boolean setFinishProgressListener(ProgressListener pl) {
		this.pl = pl;
		return false;
	}

	/** @return <code>true</code> if advanced mode is enabled */
	public boolean isAdvanced() {
		return advanced;
	}
	
	/** Set the <code>advanced</code> state. */
	public void setAdvanced(boolean b) {
		this.advanced = b;
	}
}
