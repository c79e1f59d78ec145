/*
 * Builds one schedule-wizard page where the user picks, for each play day of the edition, which
 * group-stage rounds and playoff steps may be scheduled on that day. Each play day gets its own
 * checkbox tree driven by a RoundProvider, plus counters that run as background tasks over the
 * getMatches result. The category combo, the per-day switches and the tree checks all write
 * settings or provider state, then refresh the trees and restart every counting task. createPage
 * must run before init, because init starts the tasks that createPage creates and sizes the shell
 * around the grid that createPage builds.
 */
package renterio.wizard.schedule.divide;

import com.google.common.base.Predicate;

import common.HashListMap;
import common.T;
import common.Util;
import common.cache.Cached;
import common.cache.Taints;
import common.context.Context;

import db.DataSet;
import db.Query;
import db.QueryFilter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.common.iface.Setting;
import modules.cup.iface.Category;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.iface.PlayoffStage;
import modules.cup.iface.Stage;
import modules.cup.impl.CategoryImpl;
import modules.cup.impl.StageImpl;
import modules.cup.impl.TournamentImpl;
import modules.schedule.impl.RoundSchedule;
import modules.schedule.impl.rounds.CategoryStage;
import modules.schedule.impl.rounds.ConferenceRoundRank;
import modules.schedule.impl.rounds.DivisionSize;
import modules.schedule.impl.rounds.PlayoffRoundRank;
import modules.schedule.impl.rounds.RoundRankCategory;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.CheckboxCombo;
import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.ScrolledComposite;
import renterio.SyncRunnable;
import renterio.async.AsyncTask;
import renterio.providers.content.ListContentProvider;
import renterio.providers.content.RoundProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.SyncNameableLabelProvider;
import renterio.swtbling.widgets.notifications.Bubble;
import renterio.swtbling.widgets.notifications.CenteringEdge;
import renterio.swtbling.widgets.notifications.VerticalLocation;
import renterio.util.GUI;
import renterio.wizard.IWizardPage;
import renterio.wizard.TipControl;
import renterio.wizard.schedule.ScheduleWizard;

public class RoundDayPage implements IWizardPage {
	
	/**
	 * Lists every match of the wizard's subcup and edition, ordered by round rank and then match
	 * round rank. The two %d placeholders line up with the subcup and edition arguments given at
	 * each runQuery call. autoSchedule is the AutoSchedule setting of the edition day matching the
	 * match's day and month; autoSchedule2 is the AutoSchedule setting of the division's category.
	 * COALESCE turns a missing setting row into 'true', so a day or category with no row counts as
	 * switched on.
	 */
	@Cached({ Taints.general, Taints.settings })
	private static final Query getMatches = new Query(RoundDayPage.class, 2123231,  
			  "SELECT m.*, d.stageId, d.size, r.rank, d.id AS divisionId, d.categoryId AS categoryId, " + 
			  "		COALESCE((SELECT s.value FROM settings AS s," + 
			  						"		cm.matchNumbers AS mnr," + 
			  						"		cm.editionDays AS ed\n" + 
			  			  	"		 WHERE s.name ='AutoSchedule' AND" +
			  			  				"		ed.id = s.entityId AND" + 
			  			  				"		ed.day = mnr.day AND" + 
			  			  				"		ed.month = mnr.month AND" + 
			  			  				"		ed.editionId = d.editionId AND" + 
			  			  				"		mnr.matchId = m.id), 'true') AS autoSchedule,\n" +
			  "		COALESCE((SELECT s.value FROM settings AS s" +
			  			  				"		WHERE s.name ='AutoSchedule' AND" + 
			  			  				"		d.categoryId = s.entityId), 'true') AS autoSchedule2" + 
			  "	FROM cm.entityView_matches AS m," +
			  			 " cm.rounds AS r," +
			  			 " cm.view_divisions AS d " + 
			  "	WHERE m.roundId = r.id AND" + 
			  		" r.divisionId = d.id AND " + 
			  		" d.subcupId = %d AND" +
			  		" d.editionId = %d" +  
			  "	ORDER BY r.rank, m.roundRank");

	/**
	 * Gives subcup, edition, pending match changes and play days to every part of this page.
	 */
	private ScheduleWizard wizard;
	
	/**
	 * Counts the matches the scheduler would handle but whose round is checked on no day. It fills
	 * the page-wide summary labels and the set of round keys that the trees highlight.
	 */
	public class NumberOfUnselectedMatchesTask extends AsyncTask {
		
		private int countFixed;
		private int countNotScheduled;
		/**
		 * Round keys of the counted matches; updateGUI hands this set to the page's unselected
		 * field.
		 */
		private Set<RoundRankCategory> rrcs; 
		
		private CLabel info; 
		private CLabel info2; 

		/**
		 * Shows the templates with -1 until the first run replaces them with real counts.
		 */
		public NumberOfUnselectedMatchesTask(CLabel info, CLabel info2) {
			this.info = info; 
			this.info2 = info2; 
			info.setText(T.T("Antal matcher som inte är iklickade: X", -1));
			info2.setText(T.T("(vara redan schemalagda: X)", -1));
		}

		@Override
		protected void runTask() {
			// All counters and the set are rebuilt from zero, so restarting the task never adds
			// onto an earlier result.
			countFixed = 0;
			countNotScheduled = 0; 
			rrcs = new HashSet<RoundRankCategory>();
			
			// Maps each round key to the edition days on which that round is checked.
			HashListMap<RoundRankCategory, EditionDay> map = 
					RoundSchedule.getRoundRankCategories(wizard.subcup, wizard.edition, true);
			DataSet ds = getMatches.runQuery(wizard.subcup, wizard.edition);

			while (ds.next()) {
				Stage stage = (Stage) StageImpl.SQL.getEntity(ds.getInt("stageId"));
				RoundRankCategory rrc = null; 
				// A division size of 0 marks a playoff row, keyed by stage and rank. Any other
				// size is a group round, keyed by stage, division size and rank. Both kinds are
				// paired with the row's category, so the key lines up with the keys in the map.
				if (ds.getInt("size") == 0) {
					PlayoffRoundRank prr = new PlayoffRoundRank((PlayoffStage) stage, ds.getInt("rank")); 
					Category cat = CategoryImpl.getCategoryFast(ds.getInt("categoryId"), wizard.edition.getId(), wizard.subcup.getId());
					rrc = new RoundRankCategory(prr, cat);  
				} else {
					DivisionSize disi = new DivisionSize(stage, ds.getInt("size"));
					ConferenceRoundRank crr = new ConferenceRoundRank(disi, ds.getInt("rank"));
					Category cat = CategoryImpl.getCategoryFast(ds.getInt("categoryId"), wizard.edition.getId(), wizard.subcup.getId());
					rrc = new RoundRankCategory(crr, cat);  
				}
				
				// The day list for this round is copied into a new list before it is read.
				List<EditionDay> mds = new ArrayList<EditionDay>(map.get(rrc));
				// Starts from the stored day setting; a pending change in the wizard below can
				// override it.
				boolean autoScheduleDay = ds.isTrue("autoSchedule") ; 
				
				Match m = (Match) ds.getEntity();
				
				// A match moved in this wizard session is judged by its new time: no time, or a
				// time outside the edition's days, counts as an auto-scheduled day; otherwise that
				// day's AutoSchedule setting decides, defaulting to true.
				if (wizard.changes.isChanged(ds.getEntity())) {
					Date date = wizard.changes.getMatchTime(m);
					if (date == null) {
						autoScheduleDay = true;
					} else {
						EditionDay day = wizard.edition.getEditionDay(date);
						if (day != null) {
							Setting s = day.getSetting("AutoSchedule");
							
							autoScheduleDay = s.isTrue(true);
						} else {
							autoScheduleDay = true;
						}
					} 
				}
				
				// A match counts when its category and its day are both auto-scheduled and its
				// round is checked on no day. Example: 5 such matches, 2 of them already timed,
				// gives countNotScheduled 5 and countFixed 2.
				if (ds.isTrue("autoSchedule2") && autoScheduleDay && mds.isEmpty()) {
					// A non-null time also marks the match as already scheduled, and that adds to
					// countFixed.
					Date date = wizard.changes.getHashedMatchTime(m, wizard.edition);
					if (date != null) {
						rrcs.add(rrc);
						countFixed++; 
						countNotScheduled++;
					} else {
						rrcs.add(rrc);
						countNotScheduled++;						
					}
				} 
			}
		}

		@Override
		protected void updateGUI() {
			// The labels may be disposed once the page is gone, so nothing is touched then.
			if (!info.isDisposed() && !info2.isDisposed()) {
				info.setText(T.T("Antal matcher som inte är iklickade: X", countNotScheduled));
				info2.setText(T.T("(X av dem är redan schemalagda)", countFixed, countNotScheduled));
				info.getParent().layout();
				// countFixed never exceeds countNotScheduled, so the button shows exactly when
				// countNotScheduled is above 0.
				showUnselectedButton.setVisible(countNotScheduled + countFixed > 0);
				
				unselected = rrcs; 
				
				// Trees only need repainting when highlighting is on, because the label provider
				// reads unselected only then.
				if (showUnselected) {
					for (CheckboxTreeViewer tree : trees) {
						tree.refresh();
					}
				}
			}
		}
		
		/**
		 * Any two instances compare equal, whatever their labels or counts.
		 */
		@Override
		public boolean equals(Object other) {
			if (other instanceof NumberOfUnselectedMatchesTask) { 
				return true;
			} else {
				return false; 
			}
		}
		
		/**
		 * Constant hash, consistent with equals treating all instances as one.
		 */
		@Override
		public int hashCode() {
			return 123987; 
		}
	}
	
	/**
	 * Counts, for one play day, how many matches its checked rounds could place there, and how
	 * many matches already timed on that day are left outside automatic scheduling.
	 */
	public class NumberOfMatchesTask extends AsyncTask {

		/**
		 * Matches whose round is checked on this day, including rounds also checked on other days.
		 */
		private int count;   
		/**
		 * Matches whose round is checked on this day alone: the lower bound shown in the label.
		 */
		private int uniqueCount; 
		/**
		 * Matches not handled by the day selection but already timed on this day.
		 */
		private int fixedCount;
		
		private CLabel info; 
		private CLabel info2; 
		
		private EditionDay day; 

		public NumberOfMatchesTask(EditionDay day, CLabel info, CLabel info2) {
			this.day = day; 
			this.info = info; 
			this.info2 = info2; 
		}

		/**
		 * Uses the same row-to-key mapping and pending-change override as the unselected count, so
		 * both counters read a row the same way.
		 */
		@Override
		protected void runTask() {
			count = 0;
			fixedCount = 0; 
			uniqueCount = 0; 
			
			HashListMap<RoundRankCategory, EditionDay> map = 
					RoundSchedule.getRoundRankCategories(wizard.subcup, wizard.edition, true);
			
			DataSet ds = getMatches.runQuery(wizard.subcup, wizard.edition);

			while (ds.next()) {
				Stage stage = (Stage) StageImpl.SQL.getEntity(ds.getInt("stageId"));
				RoundRankCategory rrc = null; 
				if (ds.getInt("size") == 0) {
					PlayoffRoundRank prr = new PlayoffRoundRank((PlayoffStage) stage, ds.getInt("rank")); 
					Category cat = CategoryImpl.getCategoryFast(ds.getInt("categoryId"), wizard.edition.getId(), wizard.subcup.getId());
					rrc = new RoundRankCategory(prr, cat);  
				} else {
					DivisionSize disi = new DivisionSize(stage, ds.getInt("size"));
					ConferenceRoundRank crr = new ConferenceRoundRank(disi, ds.getInt("rank"));
					Category cat = CategoryImpl.getCategoryFast(ds.getInt("categoryId"), wizard.edition.getId(), wizard.subcup.getId());
					rrc = new RoundRankCategory(crr, cat);  
				}
				
				List<EditionDay> mds = new ArrayList<EditionDay>(map.get(rrc));
				boolean autoScheduleDay = ds.isTrue("autoSchedule") ; 
				
				Match m = (Match) ds.getEntity();
				
				if (wizard.changes.isChanged(ds.getEntity())) {
					Date date = wizard.changes.getMatchTime(m);
					if (date == null) {
						autoScheduleDay = true;
					} else {
						// This local day shadows the field, which is why the comparisons below use
						// this.day.
						EditionDay day = wizard.edition.getEditionDay(date);
						if (day != null) {
							Setting s = day.getSetting("AutoSchedule");
							
							autoScheduleDay = s.isTrue(true);
						} else {
							autoScheduleDay = true;
						}
					} 
				}

				// Example: a round checked on Saturday and Sunday with 4 auto-scheduled matches
				// adds 4 to count on both days and 0 to uniqueCount on either, so each label shows
				// 0 - 4.
				if (mds.contains(this.day) && autoScheduleDay && ds.isTrue("autoSchedule2")) {
					count++;
					if (mds.size() == 1) {
						uniqueCount++;
					}
				} else if (mds.isEmpty() || !ds.isTrue("autoSchedule2")) {
					Date date = wizard.changes.getHashedMatchTime(m, wizard.edition);
					if (date != null) {
						EditionDay day = wizard.edition.getEditionDay(date);
						if (Util.equals(this.day, day)) {
							fixedCount ++; 
						}
					}
				}
			}
		}

		/**
		 * Fills the two templates: the uniqueCount to count range, and this day's date with
		 * fixedCount.
		 */
		@Override
		protected void updateGUI() {
			if (!info.isDisposed() && !info2.isDisposed()) {
				info.setText(T.T("Antal iklickade matcher:\nmellan X - Y", uniqueCount, count));
				info2.setText(T.T("urklickade, men schemalagda\nden X/Y: Z", day.getDay(), day.getMonth(), fixedCount));
			}
		}
		
		/**
		 * Equality and hash follow the day, matching the tasks map, which holds one task per day.
		 */
		@Override
		public boolean equals(Object other) {
			if (other instanceof NumberOfMatchesTask) { 
				return ((NumberOfMatchesTask) other).day.equals(day);
			} else {
				return false; 
			}
		}
		
		@Override
		public int hashCode() {
			return day.hashCode(); 
		}
	}
	
	/**
	 * Keeps expansion in step across the day trees: opening or closing an element in one tree does
	 * the same in every other tree.
	 */
	private class TreeStateListsner implements ITreeViewerListener {
		@Override
		public void treeExpanded(TreeExpansionEvent event) {
			for (CheckboxTreeViewer cbtv : trees) {
				// The tree that raised the event already has the new state, so it is skipped.
				if (!cbtv.equals(event.getTreeViewer())) {
					cbtv.setExpandedState(event.getElement(), true);
				}
			}
		}
		
		@Override
		public void treeCollapsed(TreeExpansionEvent event) {
			for (CheckboxTreeViewer cbtv : trees) {
				if (!cbtv.equals(event.getTreeViewer())) {
					cbtv.setExpandedState(event.getElement(), false);
				}
			}
		}
	}

	
	/**
	 * One provider and one tree per play day, both added in the same loop of createPage.
	 */
	private Set<RoundProvider> providers = new HashSet<RoundProvider>();
	private List<CheckboxTreeViewer> trees = new ArrayList<CheckboxTreeViewer>();
	private ColumnGrid grid; 
	private static final String BYSTAGE = T.T("Visa per stadie, grupp, omgång och till sist klass"); 
	private static final String BYCATEGORY = T.T("Visa per klass, stadie, grupp och till sist omgång"); 
	/**
	 * Count task for each play day's column, keyed by the day it counts.
	 */
	private Map<EditionDay, NumberOfMatchesTask> tasks = new HashMap<EditionDay, NumberOfMatchesTask>();
	private NumberOfUnselectedMatchesTask unselectedTask; 
	/**
	 * Set by the highlight checkbox; read by updateGUI and by each tree's label provider.
	 */
	private boolean showUnselected; 
	private Button showUnselectedButton; 
	/**
	 * Replaced as a whole by the unselected-count task each time it finishes.
	 */
	private Set<RoundRankCategory> unselected = new HashSet<RoundRankCategory>(); 

	public RoundDayPage(ScheduleWizard wizard) {
		this.wizard = wizard;
	}

	@Override
	public Control createPage(Composite parent) {
		// Clears viewers from any earlier build so listeners do not refresh widgets from an old
		// page.
		providers.clear();
		trees.clear();
		
		grid = new ColumnGrid(parent, SWT.NONE); 

		TipControl control = grid.createControl(TipControl.class, SWT.BORDER, false);
		control.setText(T.T("Här kan du välja vilken dag olika omgångar i gruppspelet och steg i slutspelet ska spelas.\n" + 
				"Det går att utgå antingen från de olika stadierna om alla klasser spelas samma dagar eller att utgå från klasserna" + 
				" om olika klasser t.ex. spelas olika helger."));
		InputGrid ig = grid.createControl(ColumnGrid.class, SWT.NONE, false).createControl(InputGrid.class, SWT.NONE, false);
		ig.removeMargins();
		
		CheckboxCombo combo = ig.createInputViewer(T.T("Vilka klasser:"), CheckboxCombo.class, SWT.NONE);
		combo.setContentProvider(new ListContentProvider());
		
		// Soccer lists show the field's short name next to the category name.
		String format = ""; 
		if (wizard.subcup.getSport().isSoccer()) {
			format = "<'name'> - <'settings.field.shortName'>"; 
		} else {
			format = "<'name'>"; 
		}
		
		CheckboxComboLabelProvider cclp = new CheckboxComboLabelProvider(new SyncNameableLabelProvider(format), combo, T.T("Alla klasser"));
		cclp.setLimits(0, 0);
		cclp.setComboTextProvider(new SyncNameableLabelProvider("<'shortName'>"));
		// Orders categories in the combo by their AutoScheduleOrder setting, smallest first.
		cclp.setComparator(new Comparator<Object>() {
			@Override
			public int compare(Object o1, Object o2) {
				Setting autoScheduleOrder1 = ((Category) o1).getSetting("AutoScheduleOrder");
				Setting autoScheduleOrder2 = ((Category) o2).getSetting("AutoScheduleOrder");

				return autoScheduleOrder1.getInt() - autoScheduleOrder2.getInt();
			}
		});
		combo.setLabelProvider(cclp);
		combo.setInput(TournamentImpl.get(wizard.edition, wizard.subcup).getLotCategories());
		// Each category starts checked unless its AutoSchedule setting is false.
		for (Category c : TournamentImpl.get(wizard.edition, wizard.subcup).getLotCategories()) {
			Setting autoSchedule = c.getSetting("AutoSchedule");
			combo.setChecked(c, autoSchedule.isTrue(true));
		}
		
		combo.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				Category c = (Category) event.getElement();
				Setting autoSchedule = c.getSetting("AutoSchedule");
				autoSchedule.set(event.getChecked());
				// A newly checked category gets the count of checked elements as its order.
				// Example: with three categories checked when the event fires, it gets order 3.
				if (event.getChecked()) {
					Setting autoScheduleOrder = c.getSetting("AutoScheduleOrder");
					autoScheduleOrder.set(combo.getCheckedElements().length);
				}
			}
		});
		// Pushes the checked categories into every provider, repaints the trees and restarts all
		// counts, skipping events whose stateMask equals 2.
		combo.getControl().addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				if (e.stateMask != 2) {
					for (RoundProvider rp : providers) {
						List<Category> categories = Util.convertList(combo.getCheckedElementList());
						rp.setCategories(categories);
					}
					for (CheckboxTreeViewer t : trees) {
						t.refresh();
					}
					for (AsyncTask task : tasks.values()) {
						task.start();;
					}
					
					unselectedTask.start();
				}
			}
		});
 
		ColumnGrid cg = ig.createInputControl(T.T("Välj utifrån:"), ColumnGrid.class, SWT.NONE); 
		final Button b1 = cg.createControl(Button.class, SWT.RADIO, false);
		b1.setText(BYSTAGE);
		final Button b2 = cg.createControl(Button.class, SWT.RADIO, false);
		b2.setText(BYCATEGORY);
		
		// SWT sends a selection event to the radio being cleared as well as to the one being set,
		// so only the newly selected button changes provider grouping.
		b1.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (b1.getSelection()) { 
					for (RoundProvider rp : providers) {
						rp.setByCategory(false);
					}
					
					for (CheckboxTreeViewer t : trees) {
						t.refresh();
					}
				}
				// Both radio listeners store b2's state, so the user setting is true when
				// category-first grouping is chosen.
				Setting setting = Context.getContext().getUser().getSetting("RoundDayPage.AutoScheduleOrder");
				setting.set(b2.getSelection());
			}
		});

		b2.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (b2.getSelection()) {
					for (RoundProvider rp : providers) {
						rp.setByCategory(true);
					}

					for (CheckboxTreeViewer t : trees) {
						t.refresh();
					}
				}
				Setting setting = Context.getContext().getUser().getSetting("RoundDayPage.AutoScheduleOrder");
				setting.set(b2.getSelection());
			}
		});
		
		grid.createControl(Label.class, SWT.SEPARATOR | SWT.HORIZONTAL, false);
		RowGrid row = grid.createControl(RowGrid.class, SWT.NONE, false);
		CLabel infoUnscheduledLabel = row.createControl(CLabel.class, SWT.NONE, false);
		CLabel infoFixedLabel = row.createControl(CLabel.class, SWT.NONE, false);
		showUnselectedButton = row.createControl(Button.class, SWT.CHECK, false);
		showUnselectedButton.setText(T.T("Markera matcher som inte är iklickade"));
		showUnselectedButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Repaints every tree so its label provider picks up the new highlight state.
				showUnselected = showUnselectedButton.getSelection();
				for (CheckboxTreeViewer tree : trees) {
					tree.refresh();
				}
				if (showUnselected) {
					expandUnselected(); 
				}
			}
		});
		
		// Created before the day loop because each tree's check listener restarts it.
		unselectedTask = new NumberOfUnselectedMatchesTask(infoUnscheduledLabel, infoFixedLabel); 

		ScrolledComposite sc = grid.createControl(ScrolledComposite.class, SWT.H_SCROLL, true);
		Composite body = new Composite(sc, SWT.NONE);
		sc.setContent(body);
		// One equal-width column per play day.
		GridLayout layout = new GridLayout(wizard.edition.getPlayDays().size(), true);
		
		body.setLayout(layout);
		final GridData data = new GridData(GridData.FILL_BOTH);
		
		// The stored day choices for each round are inverted into day-to-rounds lists so each
		// day's tree can be pre-checked.
		HashListMap<RoundRankCategory, EditionDay> _checked = RoundSchedule.getRoundRankCategories(wizard.subcup, wizard.edition);
		Map<EditionDay, List<RoundRankCategory>> checked = Util.turnListMap(_checked);
		
		for (final EditionDay day : wizard.edition.getPlayDays()) {
			cg = new ColumnGrid(body, SWT.NONE);
			cg.setLayoutData(data);
			RowGrid rg = cg.createControl(RowGrid.class, SWT.NONE, false);
			rg.removeMargins();
			rg.removeSpacing();
			CLabel label = rg.createControl(CLabel.class, SWT.CENTER, true);
			GUI.setBold(label);
			((GridData) label.getLayoutData()).horizontalIndent = 20;

			// Header such as 14/6 followed by the weekday abbreviation from SimpleDateFormat in
			// the default locale.
			label.setText(day.getDay() + "/" + day.getMonth() + " - " + 
					new SimpleDateFormat("EEE").format(day.getBeginningOfDay().getTime()));
			// The day's AutoSchedule setting backs both the checkbox and whether the tree can be
			// edited.
			final Setting autoSchedule = day.getSetting("AutoSchedule");
			final Button b = rg.createControl(Button.class, SWT.CHECK, false);
			b.setSelection(autoSchedule.isTrue(true));
			
			Hyperlink link = rg.createControl(Hyperlink.class, SWT.NONE, false);
			GUI.setSmall(link);
			link.setText("(?)");
			link.setForeground(GUI.SWTColor(new RGB(130, 130, 130)));
			link.setCursor(GUI.getCursor(SWT.CURSOR_HELP));
			Bubble.createBubble(
					link,
					T.T("Om du inte har knappen iklickad " + 
						"kommer schemaläggaren inte schemalägga matcher den här dagen. " + 
						"Alla matcher som redan är schemalagda till den här dagen kommer " + 
						"också lämnas på sin plats.")).setPositionRelativeParent(true)
					.setVerticalLocation(VerticalLocation.CENTER).setCenteringEdge(CenteringEdge.LEFT)
					.setFontHeight(12);
			
			final CheckboxTreeViewer cbtv = cg.createViewer(CheckboxTreeViewer.class, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER, true);
		
			// The provider shows only stages that have at least one match in the getMatches
			// result, or, when grouping by category, at least one match of that category.
			final RoundProvider provider = new RoundProvider(wizard.edition, wizard.subcup, day) {
				@Override
				public List<Stage> getStages(Edition edition) {
					return Util.filter(edition.getStages(), new Predicate<Stage>() {
						@Override
						public boolean apply(Stage input) {
							DataSet ds = getMatches.runQuery(wizard.subcup, wizard.edition);  
							ds.filter(
									new QueryFilter("stageId", "" + input.getId()));
					
							return !ds.isEmpty();
						}
					});
				}
				
				@Override
				public List<Stage> getStages(final Edition edition, final Category category) {
					return Util.filter(edition.getStages(), new Predicate<Stage>() {
						@Override
						public boolean apply(Stage input) {
							DataSet ds = getMatches.runQuery(wizard.subcup, wizard.edition);  
							ds.filter(
									new QueryFilter("stageId", "" + input.getId()),
									new QueryFilter("categoryId", "" + category.getId()));
							
							return !ds.isEmpty();
						}});
				}
			};
			
			List<Category> categories = Util.convertList(combo.getCheckedElementList());
			provider.setCategories(categories);
			
			providers.add(provider);
	
			// Any row selection is cleared straight away, so rows change only through their
			// checkboxes.
			cbtv.addSelectionChangedListener(new ISelectionChangedListener() {
				public void selectionChanged(SelectionChangedEvent event) {
					if (!((IStructuredSelection) event.getSelection()).isEmpty()) {
						cbtv.setSelection(new StructuredSelection());
					}
				}
			});
			trees.add(cbtv);
			// JFace needs the content provider in place before the input is set.
			cbtv.setContentProvider(provider);
			cbtv.setInput(wizard.edition);
			
			// Days with no stored rounds start with nothing checked.
			if (checked.containsKey(day)) {
				provider.setCheckedElements(checked.get(day));
			}
			
			cbtv.setLabelProvider(new SyncNameableLabelProvider("<'name'>") {
				@Override
				public Color getForeground(Object object) {
					// In highlight mode, rows holding unselected rounds get light-grey text.
					// Stages or category stages with no children are greyed as well.
					if (showUnselected && provider.contains(object, unselected)) {
						return GUI.SWTColor(GUI.RGB_GRAY_LIGHT);
					} else if ((object instanceof Stage || object instanceof CategoryStage) && provider.getChildren(object).length == 0) {
						return GUI.SWTColor(GUI.RGB_GRAY_LIGHT);
					} else {
						return null; 
					}
				}
				
				@Override
				public Color getBackground(Object object) {
					if (showUnselected && provider.contains(object, unselected)) {
						return GUI.SWTColor(SWT.COLOR_RED);
					} else {
						return null;
					}
				}
			});
			
			
			// The provider records the check before the counts restart, so the tasks see the new
			// state.
			cbtv.addCheckStateListener(new ICheckStateListener() {
				@Override
				public void checkStateChanged(CheckStateChangedEvent event) {
					provider.check(event.getElement(), event.getChecked());
					for (AsyncTask task : tasks.values()) {
						task.start();;
					}
					
					unselectedTask.start();
				}

			});

			cbtv.addTreeListener(new TreeStateListsner());
			
			// A tree is editable only while its day allows automatic scheduling; the checkbox
			// below saves the setting and toggles this.
			cbtv.getControl().setEnabled(autoSchedule.isTrue(true));
			b.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					autoSchedule.set(b.getSelection());
					cbtv.getControl().setEnabled(b.getSelection());
					for (AsyncTask task : tasks.values()) {
						task.start();;
					}

					unselectedTask.start();
				}
			});
			
			// Holds this day's two count labels with their help links, below the tree.
			cg = cg.createControl(ColumnGrid.class, SWT.NONE, false); 
			((GridData) cg.getLayoutData()).verticalIndent = -5;
			((GridData) cg.getLayoutData()).horizontalIndent = 5;
			
			cg.removeMargins();
			cg.removeSpacing();
			
			rg = cg.createControl(RowGrid.class, SWT.NONE, false);
			rg.removeMargins();
			
			CLabel info = rg.createControl(CLabel.class, GridData.HORIZONTAL_ALIGN_BEGINNING, false);
			// Shows -1 in both slots until the first NumberOfMatchesTask run replaces them.
			info.setText(T.T("Antal iklickade matcher:\nmellan X - Y", -1, -1));
			GUI.setSmall(info);
			link = rg.createControl(Hyperlink.class, SWT.NONE, false);
			GUI.setSmall(link);
			link.setText("(?)");
			link.setForeground(GUI.SWTColor(new RGB(130, 130, 130)));
			link.setCursor(GUI.getCursor(SWT.CURSOR_HELP));
			((GridData) link.getLayoutData()).horizontalIndent = 3;
			((GridData) link.getLayoutData()).verticalIndent = 2;
			Bubble.createBubble(
					link,
					T.T("Antalet matcher som kan schemaläggas den här dagen med de inställningarna du har nu. " + 
							"Om en match kan schemaläggas över flera dagar kommer den inte räknas med i det undre värdet.")).setPositionRelativeParent(true)
					.setVerticalLocation(VerticalLocation.CENTER).setCenteringEdge(CenteringEdge.LEFT)
					.setFontHeight(12);

			rg = cg.createControl(RowGrid.class, SWT.NONE, false);
			rg.removeMargins();
			
			CLabel info2 = rg.createControl(CLabel.class, GridData.HORIZONTAL_ALIGN_CENTER, false);
			info2.setText(T.T("urklickade, men schemalagda\nden X/Y: Z", day.getDay(), day.getMonth(), -1));
			GUI.setSmall(info2);
			link = rg.createControl(Hyperlink.class, SWT.NONE, false);
			GUI.setSmall(link);
			link.setText("(?)");
			link.setForeground(GUI.SWTColor(new RGB(130, 130, 130)));
			link.setCursor(GUI.getCursor(SWT.CURSOR_HELP));
			((GridData) link.getLayoutData()).horizontalIndent = 3;
			((GridData) link.getLayoutData()).verticalIndent = 2;
			Bubble.createBubble(
					link,
					T.T("Antalet matcher som redan är schemalagda den här dagen och som " +
							"kommer ligga kvar på samma tid och spelplats även efter " +
							"schemaläggningen. Detta inkluderar också klasser som du inte " +
							"valt att schemalägga men som redan är schemalagda.")).setPositionRelativeParent(true)
					.setVerticalLocation(VerticalLocation.CENTER).setCenteringEdge(CenteringEdge.LEFT)
					.setFontHeight(12);

			// Registered after the labels exist, because the task writes to them.
			tasks.put(day, new NumberOfMatchesTask(day, info, info2));
			
			// Restores the user's grouping choice on the radios and on every provider created so
			// far, so after the last day all providers follow it.
			Setting setting = Context.getContext().getUser().getSetting("RoundDayPage.AutoScheduleOrder");
			if (setting.isTrue()) {
				b2.setSelection(true);
				b1.setSelection(false);
			} else { 
				b2.setSelection(false);
				b1.setSelection(true);
			}
			for (RoundProvider rp : providers) {
				rp.setByCategory(setting.isTrue());
			}
			for (CheckboxTreeViewer t : trees) {
				t.refresh();
			}
		}

		return grid;
	}

	private void expandUnselected() {
	}

	@Override
	public void init() {
		// Widens the shell to at most 1200 by 850, limited by the display and 50 pixels short of
		// its height, then starts every count.
		final Rectangle r = Display.getCurrent().getBounds();
		GUI.setShellSize(grid.getShell(), Math.min(1200, r.width), Math.min(850, r.height - 50));
		grid.setVisible(true);
		grid.setRedraw(true);
		for (AsyncTask task : tasks.values()) {
			task.start();;
		}
		
		unselectedTask.start();
	}

	@Override
	public boolean leave() {
		// Hides the grid and narrows the shell back to a width of 700 when the user moves off this
		// page.
		new SyncRunnable<Object>() {
			@Override
			public Object run() {
				final Rectangle r = Display.getCurrent().getBounds();
				grid.setVisible(false);
				grid.setRedraw(false);
				GUI.setShellSize(grid.getShell(), 700, Math.min(850, r.height - 50));
				return null;
			}
		}.start();
		
		return true;
	}
	
	/**
	 * Same shell restore as leave, and it returns true.
	 */
	@Override
	public boolean run() {
		new SyncRunnable<Object>() {
			@Override
			public Object run() {
				final Rectangle r = Display.getCurrent().getBounds();
				grid.setVisible(false);
				grid.setRedraw(false);
				GUI.setShellSize(grid.getShell(), 700, Math.min(850, r.height - 50));
				return null;
			}
		}.start();

		return true;
	}

	/**
	 * The page is always shown in the wizard.
	 */
	@Override
	public boolean isHidden() {
		return false;
	}
}
