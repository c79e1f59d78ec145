/*
 * Builds and runs the referee-assignment screen of a sashed program part. A button panel shows
 * unassigned-match and idle-referee counts and offers print, spreadsheet import/export and a lock
 * option. A referee tree can be filtered and sorted, a story panel holds a referee schedule, and a
 * body panel of tabs holds schedules and match tables. All panels share one RefereeManager, which
 * holds the selected referee, the warning counts and the transport-time limit; selectedDay and the
 * colour flags are read by the label provider, columns and filters on every refresh.
 * createStoryPanel hands the schedule viewer and referee tree to new RefereeSchedule and
 * RefereeManager objects, so it needs the body and button panels built first, and show() then
 * fills the widgets for the current edition and subcup.
 */
package renterio.schedulenew.bundle.referee;

import com.google.common.base.Predicate;

import common.HashListMap;
import common.LocalTask;
import common.ProgressListener;
import common.T;
import common.Util;
import common.cache.Cached;
import common.cache.CachedId;
import common.cache.Taints;
import common.context.Context;
import common.imports.XLSGridParser;
import common.imports.XLSParser;
import common.imports.XLSRefereeSwitchParser;
import common.log.Logga;
import common.sort.ScalePart;
import common.sort.Weight;
import common.xls.XLS;

import db.DataSet;
import db.Query;
import db.QueryFilter;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.common.UserEditionSettings;
import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.iface.Nation;
import modules.common.impl.EntityDescriptionWrapper;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.impl.CategoryImpl;
import modules.cup.impl.EditionDayImpl;
import modules.cup.wrap.MatchesPrintWrapper;
import modules.print.PrintReport;
import modules.referee.iface.Referee;
import modules.referee.iface.RefereeQuestion;
import modules.referee.iface.RefereeReview;
import modules.referee.impl.RefereePrintWrapper;
import modules.referee.impl.RefereeReviewImpl;
import modules.regman.iface.LocalRefereeForm;
import modules.regman.iface.StandardForm;
import modules.regman.impl.forms.referee.LocalRefereeFormImpl;
import modules.regman.wrap.referee.LocalRefereePostWrapper;
import modules.schedule.iface.ScheduleTab;
import modules.schedule.impl.ScheduleTabImpl;

import org.apache.commons.lang.ArrayUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.OfficeXmlFileException;
import org.apache.poi.ss.usermodel.Workbook;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.ButtonGrid;
import renterio.ColumnGrid;
import renterio.DateSelector;
import renterio.DropDownButton;
import renterio.DropDownHyperlink;
import renterio.DropDownImageButton;
import renterio.ExpandableGroup;
import renterio.Icon;
import renterio.ImageButton;
import renterio.ImageLinkButton;
import renterio.InputGrid;
import renterio.LegendControl;
import renterio.LoadingSpinner;
import renterio.RowGrid;
import renterio.ScrolledComposite;
import renterio.SearchFilterControl;
import renterio.SelectionChangedListener;
import renterio.SyncRunnable;
import renterio.TabFolderWithClose;
import renterio.async.ASyncRunnable;
import renterio.async.AsyncFilter;
import renterio.async.AsyncSorter;
import renterio.async.AsyncTask;
import renterio.datepicker.SWTCalendarEvent;
import renterio.datepicker.SWTCalendarListener;
import renterio.dialog.ExportFilterDialog;
import renterio.dialog.ExportRefereeGridFilterDialog;
import renterio.dialog.MessageDialog;
import renterio.dialog.PrintFilterDialog;
import renterio.dialog.ProgressDialog;
import renterio.dialog.ProgressDialog_New;
import renterio.dialog.QuestionDialog;
import renterio.filter.MultiFilter;
import renterio.filter.MultiFilterViewer;
import renterio.main.SashedProgramPart;
import renterio.providers.ViewerHandler;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.ColumnTableLabelProvider;
import renterio.providers.label.LabelDecorator;
import renterio.regman.manager.column.Column;
import renterio.regman.manager.filters.FilterCollection;
import renterio.regman.manager.filters.SearchFilter;
import renterio.regman.manager.imports.ImportMatchRefereeParserListenerImpl;
import renterio.schedulenew.MatchesTableViewer;
import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.SimpleSchedule;
import renterio.schedulenew.axis.AxisListener;
import renterio.schedulenew.axis.AxisSpan;
import renterio.schedulenew.axis.AxisSpanImp;
import renterio.schedulenew.bundle.CompositeScheduleComponentProvider;
import renterio.schedulenew.bundle.CompositeScheduleEntityProvider;
import renterio.schedulenew.bundle.cupmanager.LoadSchedulesTask;
import renterio.schedulenew.bundle.cupmanager.ScheduleTabSettings;
import renterio.schedulenew.bundle.referee.change.RefereeChangeComposite;
import renterio.schedulenew.bundle.referee.component.ReferreMatchComponent;
import renterio.schedulenew.bundle.referee.filters.ArenasFilter;
import renterio.schedulenew.bundle.referee.filters.LicensesFilter;
import renterio.schedulenew.bundle.referee.filters.NoMatchesFilter;
import renterio.schedulenew.bundle.referee.filters.RefereeCheckedInFilter;
import renterio.schedulenew.bundle.referee.filters.WarningsFilter;
import renterio.schedulenew.bundle.referee.review.RefereeReviewComposite;
import renterio.schedulenew.bundle.referee.sort.RefereeGroupScalePart;
import renterio.schedulenew.bundle.referee.sort.RefereeIdScalePart;
import renterio.schedulenew.bundle.referee.sort.RefereeLastNameScalePart;
import renterio.schedulenew.bundle.referee.sort.RefereeMatchCountDayScalePart;
import renterio.schedulenew.bundle.referee.sort.RefereeMatchCountScalePart;
import renterio.schedulenew.bundle.referee.sort.RefereeNameScalePart;
import renterio.schedulenew.component.ScheduleComponentProvider;
import renterio.schedulenew.component.ScheduleEntityProvider;
import renterio.schedulenew.control.Schedule;
import renterio.schedulenew.search.DaySearchResult;
import renterio.schedulenew.search.MatchListResult;
import renterio.schedulenew.search.MatchTableContent;
import renterio.schedulenew.search.RefereeSearchResult;
import renterio.settings.dialog.SettingsDialog;
import renterio.settings.dialog.holders.ScheduleTabSettingsHolder;
import renterio.swtbling.widgets.notifications.Bubble;
import renterio.swtbling.widgets.notifications.CenteringEdge;
import renterio.swtbling.widgets.notifications.VerticalLocation;
import renterio.util.ColorManager;
import renterio.util.GUI;
import renterio.wizard.WizardDialog;
import renterio.wizard.print.PrintWizard;

public class RefereePart extends SashedProgramPart
{
	public RefereePart()
	{
		super(0, 0);
	}
	
	@Override
	public Color getButtonColor()
	{
		return GUI.getSystemTriade()[0];
	}
	
	@Override
	public java.awt.Image loadImage()
	{
		return null;
	}

	@Override
	public String getButtonLabel()
	{
		return T.T("Domare");
	}

	@Override
	public boolean dispose()
	{
		return true;
	}
	
	/**
	 * Orders the referee tree by a Weight whose keys are compared in turn. The first key is the
	 * column the label provider has selected for sorting, when there is one. Then come the scale
	 * part chosen in the sort combo, the referee number and the lower-cased name. The last two
	 * keys break ties, so referees with equal primary values still come out in a fixed order.
	 */
	private class RefereeSorter extends AsyncSorter
	{
		@Override
		public Weight getWeight(Object object)
		{
			try
			{
				if (labelProvider.selectedScalePart != null)
				{
					Referee referee = (Referee)object;
					return new Weight(labelProvider.selectedScalePart.getComparable(referee),
							RefereePart.this.scalePart.getComparable(referee), referee.getRefereeNr(),
							referee.getName().get("name").toLowerCase());
				}
				Referee referee = (Referee)object;
				return new Weight(RefereePart.this.scalePart.getComparable(referee), referee.getRefereeNr(),
						referee.getName().get("name").toLowerCase());
			}
			catch (ClassCastException e)
			{
				// Any element that isn't a Referee gets an empty weight instead of aborting the
				// whole sort with the cast failure.
				return new Weight();
			}
		}
	}
	
	/**
	 * Loads the schedule tabs for this part. It passes the part's schedule viewer, tab folder, a
	 * fresh entity provider, selection handler, loading spinner and the shared tables, tab and
	 * schedule collections to the base task, and adds the referee-specific hooks below.
	 */
	private class LoadSchedulesTaskImpl extends LoadSchedulesTask
	{
		public LoadSchedulesTaskImpl(RefereePart part)
		{
			super(part.viewer, part.scheduleBody,
				  RefereePart.this.getScheduleEntityCreator(),
				  part.sh, part.spinner, part.tables, part.tabContents,
				  part.schedules);
		}

		@Override
		protected void schedulesOpened()
		{
			// Puts the Y axis of one opened schedule into use; schedules is a HashMap, so which
			// schedule comes first is not defined. With no schedules opened this step is skipped.
			if (!schedules.values().isEmpty())
			{
				schedules.values().iterator().next().getYAxis().use();
			}
			
			// The evaluation and change tabs are only added when the cup uses the matching module;
			// each call adds a new tab item for the single reused composite.
			if (Context.getContext().getCup().uses(Cup.Modules.refereeReviews))
			{
				createReviewTable(scheduleBody);
			}
			if (Context.getContext().getCup().uses(Cup.Modules.refereeChanges))
			{
				createChangesTable(scheduleBody);
			}
			
			// Redraw is switched off while the folder is packed and its parent laid out, so the
			// intermediate layout isn't painted, then switched back on.
			scheduleBody.setRedraw(false);
			scheduleBody.pack();
			scheduleBody.getParent().layout();
			scheduleBody.setRedraw(true);
		}
		
		@Override
		protected void registerSchedule(SimpleSchedule schedule)
		{
			// Each schedule's time axis is locked. Its Y axis gets a listener that turns the start
			// of the span being used into an edition day and makes it the selected day. If no
			// edition day is found for that time, setSelectedDay ignores the null and the old day
			// stays.
			schedule.getTimeAxisComposite().setLocked(true);
			schedule.getYAxis().addListener(new AxisListener()
			{
				public void begin() {}
				
				public void use(AxisSpan span)
				{
					Calendar calendar = (Calendar)span.get(AxisSpan.SpanType.startTime);
					setSelectedDay(sh.getEdition().getEditionDay(calendar.getTime()));
				}
				
				public void end() {}

				@Override
				public void refresh(){}

				@Override
				public void refresh(AxisSpan span){}
			});
		}
		
		/**
		 * Adds the colour legend to each schedule's control row. Red marks double booking or
		 * unavailable time, orange short transport time with a minutes spinner, brown the same
		 * nation or club as a team, and purple a wrong licence. A check-in toggle is added when
		 * the cup uses check-in.
		 */
		@Override
		protected void createControlRow(ButtonGrid rg, SimpleSchedule schedule)
		{
			LegendControl lc = rg.createControl(LegendControl.class, 0, false);
			lc.setText(T.T("Dubbelbokning el. \ninte tillgänglig tid"));
			lc.setImage("images/silk/user_red.png");
			
			lc = rg.createControl(LegendControl.class, 0, false);
			lc.setText(T.T("Transporttid\nmindre än:"));
			lc.setImage("images/silk/user_orange.png");
			
			// The spinner accepts 0 to 120 minutes, moves 10 per page and starts at 60. Each
			// change goes through setOrangeConflictTime, which keeps every row's spinner on the
			// same value.
			Spinner s = lc.createControl(Spinner.class, SWT.BORDER, false);
			GUI.setSmall(s);
			s.setMinimum(0);
			s.setMaximum(120);
			s.setPageIncrement(10);
			s.setSelection(60);
			
			s.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent arg0)
				{
					setOrangeConflictTime(s.getSelection());
				}
			});
			
			((GridData)s.getLayoutData()).verticalAlignment = GridData.CENTER;
			((GridData)s.getLayoutData()).grabExcessVerticalSpace = false;
			
			// Kept so setOrangeConflictTime can move the spinner in every schedule's row, not only
			// the one the user changed.
			yellowManSpinners.add(s);
			
			lc = rg.createControl(LegendControl.class, 0, false);
			lc.setText(T.T("Samma land/förening\nsom lag i match"));
			lc.setImage("images/silk/user_brown.png");

			lc = rg.createControl(LegendControl.class, 0, false);
			lc.setText(T.T("Fel licens"));
			lc.setImage("images/silk/user_purple.png");
			
			// The check box drives the red-cross image that marks referees without a check-in date
			// in the first column of the referee list.
			if (Context.getContext().getCup().uses(Cup.Modules.refereeCheckin))
			{
				RowGrid checkinRow = rg.createControl(RowGrid.class, SWT.NONE, false);
				checkinRow.removeMargins();
				checkinRow.setSpacing(2);
				final Button b = checkinRow.createControl(Button.class, SWT.CHECK, false);
				b.addSelectionListener(new SelectionAdapter()
				{
					public void widgetSelected(SelectionEvent e)
					{
						setCheckinWarningActive(b.getSelection());
					}
				});
				
				checkinRow.createControl(Icon.class, SWT.NONE, false).setBackgroundImage(GUI.loadImage("images/silk/user_red_cross.png", false));
				CLabel label = checkinRow.createControl(CLabel.class, SWT.NONE, false);
				GUI.setSmall(label);
				label.setText(T.T("Domare som\ninte checkat in"));
			}
			
			// One hidden loading spinner per row; setOrangeConflictTime shows all of them and the
			// RefereeManager's finish() override hides them again.
			LoadingSpinner spinner = rg.getFloat().createControl(LoadingSpinner.class, 64, false);
			spinner.setVisible(false);
			
			loadingSpinners.add(spinner);
		}

		@Override
		protected void matchTableRemoved(MatchesTableViewer table)
		{
		}
	}
	
	/**
	 * Applies a new transport-time limit in minutes. The equality check turns repeated calls into
	 * no-ops. If spinner A is set to 45, the manager takes 45 and spinner B is moved to 45; any
	 * event from B then finds 45 already stored and stops. A real change shows every loading
	 * spinner and refreshes the referee tree and the schedule viewer so the warning colours follow
	 * the new limit.
	 */
	public void setOrangeConflictTime(int selection)
	{
		if (refereeManager.getOrangeConflictTime() != selection)
		{
			refereeManager.setOrangeConflictTime(selection);
			for (Spinner s : yellowManSpinners)
			{
				if (s.getSelection() != selection)
				{
					s.setSelection(selection);
				}
			}
			
			for (LoadingSpinner s : loadingSpinners)
			{
				s.setVisible(true);
			}
			
			refereeViewer.refresh();
			viewer.refresh();
		}
	}
	
	/**
	 * Turns the check-in warning on or off in the manager and refreshes the tree and schedules;
	 * the label provider reads this flag to decide on the red-cross image.
	 */
	private void setCheckinWarningActive(boolean selection)
	{
		if (refereeManager.isCheckinWarningActive() != selection)
		{
			refereeManager.setCheckingWarningActive(selection);
			refereeViewer.refresh();
			viewer.refresh();
		}
	}

	/**
	 * Puts the central loading spinner on top of the tab folder and starts a fresh schedule load;
	 * show and settingsChanged both end here.
	 */
	public void showScheduleTabs()
	{
		spinner.moveAbove(scheduleBody);
		spinner.setVisible(true);
		new LoadSchedulesTaskImpl(this).start();
	}
	
	/**
	 * Makes day the one that every per-day column, the day filter and the day colour mode refer
	 * to. A null day is ignored, so the previous day stays selected. The label provider, tree and
	 * sum row are refreshed, and the filter and colour labels show the date as dd/MM. The
	 * day-based sorter exists only after an edition with days has been shown; when present it gets
	 * the new day and the sort combo is refreshed.
	 */
	public void setSelectedDay(EditionDay day)
	{
		if (day == null) return;
		selectedDay = day;
		labelProvider.refresh();
		refereeViewer.refresh();
		labelProvider.refreshSum();
		filterDayButton.setText(T.T("Bara domare som kan döma den X", new SimpleDateFormat("dd/MM").format(day.getDate())));
		colorWarningsTodayLabel.setText(T.T("den X", new SimpleDateFormat("dd/MM").format(day.getDate())));
		if (refereeDaySorter != null)
		{
			refereeDaySorter.setEditionDay(selectedDay);
			sortViewer.refresh();
		}
	}

	/**
	 * The schedule viewer built in createBodyPanel; it is refreshed whenever warning settings
	 * change and scrolled when a match table's date changes.
	 */
	private ScheduleViewer viewer;
	private RefereeSchedule refereeSchedule;

	/**
	 * All referees of an edition and subcup; its size is the denominator of the
	 * referees-without-matches count.
	 */
	private static final Query getReferees = new Query(RefereePart.class, 7,
													   "SELECT r.* FROM cm.entityView_Referees AS r " + 
													   		"\t\tWHERE r.editionId = %d AND" + 
													   			  "\t\t\t  r.subcupId = %d");
	/**
	 * Counts one referee's matches in an edition and subcup that are scheduled on the same day as
	 * a given time. The parameters are edition, subcup, referee and the day's start. %tQ writes
	 * that time as milliseconds since the epoch, and both it and the schedule start time are
	 * divided by 1000 before get_dayId, so both sides reach it in the same units.
	 */
	@Cached({Taints.schedule, Taints.general, Taints.referee_refereeId})
	@CachedId({-1, -1, 2})
	public static final Query getMatches = new Query(RefereePart.class, 123799,
													 "SELECT count(*) FROM cm.entityView_matches AS m, sched.scheduleEntities AS se, cm.rel_refereematches AS rm,\n" + 
	 										"\t\tcm.rounds AS r, cm.divisions AS d\n" + 
													"\tWHERE d.editionId = %d \n" + 
													"\t\tAND d.subCupId = %d \n" + 
													"\t\tAND r.divisionId = d.id \n" + 
													"\t\tAND m.roundId = r.id \n" + 
													"\t\tAND m.id = rm.matchId\n" + 
													"\t\tAND rm.refereeId = %d\n" + 
													"\t\tAND m.id = se.entityId \n" +
                                                    "       AND get_dayId(%tQ/1000) = get_dayId(se.startTime/1000)");

	/**
	 * Counts every match the referee is assigned to in the edition and subcup, whatever the day;
	 * the match count columns use it as the total.
	 */
	@Cached({Taints.referee_refereeId, Taints.general})
	@CachedId({2, -1})
	public static final Query getAllMatches = new Query(RefereePart.class, 1286442,
													 "SELECT count(*) FROM cm.entityView_matches AS m, cm.rel_refereematches AS rm,\n" + 
													 "\t\tcm.rounds AS r, cm.divisions AS d\n" + 
													 "\tWHERE d.editionId = %d \n" + 
													 "\t\tAND d.subCupId = %d \n" +
													 "\t\tAND r.divisionId = d.id \n" + 
													 "\t\tAND m.roundId = r.id \n" + 
													 "\t\tAND m.id = rm.matchId\n" + 
													 "\t\tAND rm.refereeId = %d\n");
	
	/**
	 * Counts all matches of the edition and subcup, the denominator next to the unassigned-match
	 * count.
	 */
	private static final Query getMatchCount = new Query(RefereePart.class, 4,
														 "SELECT count(*) AS count FROM cm.matches AS m," + 
															"\t\t\t\t\t\t\t\tcm.rounds AS r," + 
															"\t\t\t\t\t\t\t\tcm.divisions AS d" + 
														"\tWHERE m.roundId = r.id AND" + 
														  "\t\t  r.divisionId = d.id AND" + 
														  "\t\t  d.editionId = %d AND" + 
														  "\t\t  d.subcupId = %d");
	
	/**
	 * Counts, per category, the matches of the edition and subcup that have no row in the
	 * referee-match relation; updateInformation adds the rows up.
	 */
	@Cached({Taints.referee, Taints.general})
	private static final Query getMatchesWithNoReferees = new Query(
			RefereePart.class, 534,
			"SELECT count(*) AS count, d.categoryId AS cid FROM cm.matches AS m," + 
				"\t\t\t\t\t\t\t\t\tcm.rounds AS r," + 
				"\t\t\t\t\t\t\t\t\tcm.divisions AS d" + 
				"\tWHERE m.roundId = r.id AND" + 
				  "\t\t  r.divisionId = d.id AND" + 
				  "\t\t  d.editionId = %d AND" + 
				  "\t\t  d.subcupId = %d AND" + 
				  "\t\t  m.id NOT IN( SELECT matchId FROM cm.rel_refereeMatches WHERE matchId = m.id )" + 
				"\tGROUP BY d.categoryId");
	
	/**
	 * Referees of the edition and subcup that appear on no match of the edition; the third
	 * parameter is the edition again, for the subquery.
	 */
	@Cached({Taints.referee, Taints.general})
	private static final Query getRefereesWithNoMatches = new Query(
			RefereePart.class, 6,
			"SELECT r.* FROM cm.entityView_referees AS r " + 
				"\tWHERE r.editionId = %d AND" + 
				  "\t\t  r.subcupId = %d AND" + 
				  "\t\t  r.id NOT IN( " +
				  			"SELECT rm.refereeId FROM cm.rel_refereeMatches AS rm, cm.matches AS m," + 
							"\t\t\t\t\t\t\tcm.rounds AS r, cm.divisions AS d" + 
							" WHERE rm.matchId = m.id AND r.id = m.roundId" + 
								"\t\t\t\t\t\t\t\t\t\tAND r.divisionId = d.id AND d.editionId = %d)");
	
	/**
	 * Matches without referees that have a schedule entity, each with the edition day id of its
	 * start time, ordered by start. The example menu and the unassigned-match page of the full
	 * print use it.
	 */
	@Cached({Taints.schedule, Taints.general, Taints.referee})
	private static final Query getMatchWithNoReferees = new Query(RefereePart.class, 123979,
					 "SELECT m.*, cm.get_editionDayId(0,d.editionId,se.startTime) AS dayId FROM cm.entityView_matches AS m," + 
							"\t\t\t\t\t\t\t\t\tcm.rounds AS r," + 
							"\t\t\t\t\t\t\t\t\tcm.divisions AS d," + 
							"\t\t\t\t\t\t\t\t\tsched.scheduleEntities AS se" + 
							"\tWHERE m.roundId = r.id AND" + 
							  "\t\t  r.divisionId = d.id AND" + 
							  "\t\t  d.editionId = %d AND" + 
							  "\t\t  d.subcupId = %d AND" + 
							  "\t\t  m.id = se.entityId AND " + 
							  "\t\t  m.id NOT IN( SELECT matchId FROM cm.rel_refereeMatches WHERE matchId = m.id )" +
							"\tORDER BY se.startTime");
	
	
	
	/**
	 * Arenas linked to an edition through the edition-locations relation, in lft order.
	 */
	public static final Query getAllByEdition = new Query(RefereePart.class, 1239,
			 "SELECT a.* FROM sched.entityView_arenas AS a,\n" +
			 				"\t\t\t\tcm.rel_editionLocations AS el\n" +
			 		"\t\tWHERE a.id = el.locationId AND\n" + 
			 		"\t\t\t  el.editionId = %d ORDER BY lft\n");
	
	/**
	 * The referee tree; its filters, sorter and label provider are set up in createButtonPanel and
	 * read the flags below on every refresh.
	 */
	private TreeViewer refereeViewer;
	
	private Set<Spinner> yellowManSpinners = new HashSet<Spinner>();
	private Set<LoadingSpinner> loadingSpinners = new HashSet<LoadingSpinner>();
	
	private RefereeManager refereeManager;
	private ColumnTableLabelProvider labelProvider;
	/**
	 * Replaced by a RefereeSearchFilter in show. The search box listener reads this field each
	 * time it runs, so it always feeds whichever filter is currently installed.
	 */
	private SearchFilter filter = new SearchFilter();
	private InputGrid infoColumn;
	private CLabel matchNoRef;
	private CLabel refNoMatch;
	private Color red;
	private Color green;
	private Color yellow;
	private Color brown;
	private Color purple;
	private Image redCrossed;
	/**
	 * Empty until show's queued task fetches the cup's match name format; matchSelected formats
	 * match names with whatever value it holds at that moment.
	 */
	private String matchInformationFormat = "";
	
	private DropDownHyperlink showMatch;
	private Hyperlink showReferee;
	
	private TabFolderWithClose scheduleBody;
	
	/**
	 * Secondary sort key chosen in the combo; it starts as sort by name so the sorter has a key
	 * before show fills the combo.
	 */
	private ScalePart<Referee> scalePart;
	private ComboViewer sortViewer;
	/**
	 * Only set once an edition with days has been shown; setSelectedDay keeps its day in step with
	 * selectedDay.
	 */
	private RefereeMatchCountDayScalePart refereeDaySorter;
	
	private Entity currentEdition;
	private Entity currentSubcup;
	private Button filterDayButton;
	private Button colorWarningsButton;
	/**
	 * When true and a day is selected, the tree keeps only referees who have available time that
	 * day.
	 */
	private boolean filterDay;
	private EditionDay selectedDay;
	private MultiFilterRefereeViewer filterViewer;
	/**
	 * These maps and the tables list are the same instances handed to every LoadSchedulesTask
	 * built for this part.
	 */
	Map<Object, Control> tabContents = new HashMap<Object, Control>();
	Map<Object, SimpleSchedule> schedules = new HashMap<Object, SimpleSchedule>();
	/**
	 * Every open match table; the same list is given to the RefereeManager, and a table leaves it
	 * when its tab is closed.
	 */
	private List<MatchesTableViewer> tables = new ArrayList<MatchesTableViewer>();
	private LoadingSpinner spinner;
	
	private Button lockButton;
	private Image redUser = GUI.loadImage("images/silk/user_red.png", false);
	private Image orangeUser = GUI.loadImage("images/silk/user_orange.png", false);
	private Button colorWarningsAllDaysButton;
	private Button colorWarningsTodayButton;
	private Label colorWarningsTodayLabel;
	/**
	 * Whether list rows are coloured by warnings at all; colorWarningsToday narrows the colouring
	 * to the selected day.
	 */
	private boolean colorWarnings;
	private boolean colorWarningsToday;
	
	private RefereeChangeComposite changeComposite;
	private RefereeReviewComposite reviewComposite;
	
	/**
	 * Fills the part for the current edition and subcup. When both are unchanged it only
	 * refreshes. On the first call currentEdition is null, so equals fails and the full setup
	 * runs.
	 */
	@Override
	public void show()
	{
		if (sh.getEdition().equals(currentEdition) && sh.getSubCup().equals(currentSubcup))
		{
			viewer.refresh();
			refresh();
			return;
		}
		
		currentEdition = sh.getEdition();
		currentSubcup = sh.getSubCup();
		labelProvider.setColumnSettingKey(sh.getEdition(), "RefereePartColumns");
		
		// The tree's content provider receives the edition and subcup pair as input.
		refereeViewer.setInput(new Object[]{sh.getEdition(), sh.getSubCup()});
		updateInformation();
		
		// Sort choices for the combo; the per-day match count choice is only added when the
		// edition has days.
		List<ScalePart<Referee>> scaleParts = new ArrayList<ScalePart<Referee>>();
		scaleParts.add(new RefereeNameScalePart());
		scaleParts.add(new RefereeLastNameScalePart());
		scaleParts.add(new RefereeIdScalePart(sh.getEdition(), sh.getSubCup()));
		scaleParts.add(new RefereeGroupScalePart(sh.getEdition(), sh.getSubCup()));
		scaleParts.add(new RefereeMatchCountScalePart(sh.getEdition(), sh.getSubCup()));
		
		// The old search filter is removed before the new one is added, so only one search filter
		// is active on the tree.
		refereeViewer.removeFilter(filter);
		filter = new RefereeSearchFilter(sh.getEdition(), sh.getSubCup());
		refereeViewer.addFilter(filter);
		ViewerHandler.select(refereeViewer);
		
		if (!sh.getEdition().getEditionDays().isEmpty())
		{
			List<Calendar> playDays = new ArrayList<Calendar>();
			List<Calendar> otherDays = new ArrayList<Calendar>();
			
			for (EditionDay day : sh.getEdition().getEditionDays())
			{
				if (day.isPlayday())
				{
					playDays.add(Util.createFromDate(day.getDate()));
				}
				else
				{
					otherDays.add(Util.createFromDate(day.getDate()));
				}
			}
			refereeDaySorter = new RefereeMatchCountDayScalePart(sh.getEdition(), sh.getSubCup());
			scaleParts.add(refereeDaySorter);
		}
		
		sortViewer.setInput(scaleParts);
		ViewerHandler.select(sortViewer);
		
		// The match name format is fetched at low priority; until that runs,
		// matchInformationFormat stays empty.
		GUI.rm.queue(GUI.PRIORITY_NOT_IMPORTANT, new Runnable()
		{
			public void run()
			{
				matchInformationFormat = sh.getCup().getFormats().format("Match <'nr'> " +
					"<*'round_simple' pre='(' post=')' format='source(round)'*>" +
					") mellan <*'matchActor_simple' format='source(home)'*>" +
					" och <*'matchActor_simple' format='source(away)'*> i <'category.name'> " +
					"<*'division_simple' format='source(division)'*>");
			}
		});
		
		// Builds the filter choices: warnings overall and per play day, and the required licences
		// and arenas. It adds having or lacking matches overall and per play day, and check-in
		// state when that module is used. The day-based entries repeat for each play day, so three
		// play days add three warning filters and six match filters.
		FilterCollection<Referee, MultiFilter<Referee>> filters = new FilterCollection<Referee, MultiFilter<Referee>>();
		
		filters.add(new WarningsFilter(refereeManager, null), T.T("Varningar"), T.T("Domare med varningar"));
		for (EditionDay day : sh.getEdition().getPlayDays())
		{
			filters.add(new WarningsFilter(refereeManager, day), T.T("Varningar"), T.T("Domare med varningar den X/Y", day.getDay(), day.getMonth()));
		}
		
		filters.add(new LicensesFilter(sh.getEdition(), sh.getSubCup()), null, T.T("Välj licenser domarna måste ha"));
		filters.add(new ArenasFilter(sh.getEdition(), sh.getSubCup()), null, T.T("Välj vilka spelplatser domaren måste döma i"));
		
		filters.add(new NoMatchesFilter(sh.getEdition(), sh.getSubCup(), null, true), T.T("Matcher alla dagar"),
				T.T("Har matcher tilldelade"));
		
		filters.add(new NoMatchesFilter(sh.getEdition(), sh.getSubCup(), null, false), T.T("Matcher alla dagar"),
				T.T("Har inga matcher tilldelade"));
		
		for (EditionDay day : sh.getEdition().getPlayDays())
		{
			filters.add(new NoMatchesFilter(sh.getEdition(), sh.getSubCup(), day, true),
					T.T("Matcher den X/Y", day.getDay(), day.getMonth()), T.T("Har matcher tilldelade"));
			
			filters.add(new NoMatchesFilter(sh.getEdition(), sh.getSubCup(), day, false),
					T.T("Matcher den X/Y", day.getDay(), day.getMonth()), T.T("Har inga matcher tilldelade"));
		}
		
		if (sh.getCup().uses(Cup.Modules.refereeCheckin))
		{
			filters.add(new RefereeCheckedInFilter(true), T.T("Incheckade"));
			filters.add(new RefereeCheckedInFilter(false), T.T("Incheckade"));
		}
		
		filterViewer.setFilters(filters);
		filterViewer.refresh();
		showScheduleTabs();
		
		// The lock box mirrors the edition's Referee_Locked tag for this subcup.
		if (sh.getEdition().hasStatusTag(sh.getSubCup(), Edition.EditionStatusTags.Referee_Locked))
		{
			lockButton.setSelection(true);
		}
		else
		{
			lockButton.setSelection(false);
		}
	}

	/**
	 * Refreshes the counts, gives the tree a new input array so it reloads its referees, and syncs
	 * the lock box with the edition tag.
	 */
	@Override
	protected void doRefresh()
	{
		updateInformation();
		refereeViewer.setInput(new Object[]{sh.getEdition(), sh.getSubCup()});
		
		if (sh.getEdition().hasStatusTag(sh.getSubCup(), Edition.EditionStatusTags.Referee_Locked))
		{
			lockButton.setSelection(true);
		}
		else
		{
			lockButton.setSelection(false);
		}
	}

	/**
	 * Builds the story panel around a RefereeSchedule and creates the shared RefereeManager. It
	 * reads viewer and refereeViewer, so createBodyPanel and createButtonPanel must already have
	 * run. The composite always reports its parent's size, whatever the size hints.
	 */
	@Override
	protected Composite createStoryPanel(final Composite parent)
	{
		Composite composite = new Composite(parent, SWT.NONE){
			public Point computeSize(int wHint, int hHint)
			{
				return getParent().getSize();
			}
		};
		
		composite.setLayout(new FormLayout());
		
		refereeSchedule = new RefereeSchedule(viewer, composite, SWT.NONE);
		// finish() is overridden to hide every row's loading spinner once the manager is done,
		// undoing what setOrangeConflictTime showed.
		refereeManager = new RefereeManager(refereeSchedule,
											new ColorManager<Referee>(), refereeViewer,
											tables)
		{
			@Override
			public void finish()
			{
				for (LoadingSpinner spinner : loadingSpinners)
				{
					spinner.setVisible(false);
				}
			}
		};
		
		// Selecting a referee shows the story panel and lays out the grandparent again so the
		// panel gets its space.
		refereeViewer.addSelectionChangedListener(new ISelectionChangedListener()
		{
			public void selectionChanged(SelectionChangedEvent event)
			{
				showStoryPanel();
				parent.getParent().layout();
			}
		});
		
		// Double-clicking a referee opens a match table tab listing that referee's matches.
		refereeViewer.getTree().addMouseListener(new MouseAdapter()
		{
			public void mouseDoubleClick(MouseEvent e)
			{
				Referee referee = (Referee)GUI.getSelection(refereeViewer);
				if (referee != null)
				{
					createMatchTable(scheduleBody, new RefereeSearchResult(referee));
				}
			}
		});
		
		// The schedule providers are set only now because the component provider is built around
		// refereeManager, which was just created.
		viewer.setContentProvider(getScheduleEntityCreator());
		viewer.setComponentProvider(getScheduleComponentCreator());
		
		// The schedule sits 33 pixels below the top and 52 above the bottom of the panel and spans
		// its full width.
		FormData data = new FormData();
		data.top = new FormAttachment(0, 33);
		data.bottom = new FormAttachment(100, -52);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		
		refereeSchedule.setLayoutData(data);
		return composite;
	}

	/**
	 * Builds the tab folder that holds schedules and match tables, with a loading spinner laid
	 * over it. The colours and the red-cross image used by the referee list are loaded here.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected Composite createBodyPanel(final Composite parent)
	{
		redCrossed = GUI.loadImage("images/silk/user_red_cross.png", false);
		red = GUI.SWTColor(GUI.RGB_RED);
		green = GUI.SWTColor(GUI.RGB_GREEN);
		yellow = GUI.SWTColor(GUI.RGB_YELLOW);
		brown = GUI.SWTColor(GUI.RGB_BROWN_LIGHT);
		purple = GUI.SWTColor(GUI.RGB_PURPLE_LIGHT);
		
		GUI.disposer(parent, red, green, yellow);
		
		Composite back = new Composite(parent, SWT.NONE);
		FormLayout layout = new FormLayout();
		GUI.removeMargings(layout);
		back.setLayout(layout);
		
		spinner = new LoadingSpinner(back, 2);
		spinner.setText(T.T("Laddar scheman..."));
		GUI.highlight(spinner);
		
		scheduleBody = new TabFolderWithClose(back, SWT.NONE);
		
		// The schedule viewer lives in a hidden column inside the folder; the rest of the class
		// refreshes it and scrolls it to a chosen day.
		ColumnGrid column = new ColumnGrid(scheduleBody.getFolder(), SWT.NONE);
		viewer = column.createViewer(ScheduleViewer.class, SWT.NONE, true, 300);
		viewer.setSelectionHandler(sh);
		column.setVisible(false);
		
		// The folder's extra button opens a match table driven by the date selector.
		scheduleBody.getExtraButton().setImage("images/silk/table.png");
		scheduleBody.getExtraButton().setToolTipText(T.T("Öppna matchtabell"));
		scheduleBody.getExtraButton().addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				createMatchTable(scheduleBody);
			}
		});
		
		ImageButton editButton = scheduleBody.addEditButton();
		editButton.setImage("images/silk/pencil.png");
		editButton.setToolTipText(T.T("Välj vilka flikar som ska visas"));
		
		// The menu is rebuilt each time it opens so it shows the current tab settings; old items
		// are disposed first.
		final Menu menu =  DropDownImageButton.createMenuFor(editButton);
		DropDownImageButton.addPersistantMenuListener(
				editButton, menu, new MenuAdapter()
		{
			@Override
			public void menuShown(MenuEvent e)
			{
				for (MenuItem i : menu.getItems()) i.dispose();
				
				ScheduleTabSettings settings = UserEditionSettings
						.getSetting(sh.getEdition(), "scheduleTabs", ScheduleTabSettings.class);
				
				MenuItem item;
				item = new MenuItem(menu, SWT.CHECK);
				item.setText(T.T("Översikt"));
				item.setSelection(settings.showOverviewTab);
				item.addSelectionListener(new SelectionAdapter()
				{
					public void widgetSelected(SelectionEvent e)
					{
						// Each handler reads the settings again when clicked rather than using the
						// copy read when the menu opened. It toggles the stored value, saves it
						// and reloads the schedule tabs.
						ScheduleTabSettings settings = UserEditionSettings
								.getSetting(sh.getEdition(), "scheduleTabs", ScheduleTabSettings.class);
						settings.showOverviewTab = !settings.showOverviewTab;
						UserEditionSettings.setSetting(sh.getEdition(), "scheduleTabs", settings);
						
						new LoadSchedulesTaskImpl(RefereePart.this).start();
					}
				});
				
				item = new MenuItem(menu, SWT.CHECK);
				item.setText(T.T("Områden"));
				item.setSelection(settings.showAreaTabs);
				item.addSelectionListener(new SelectionAdapter()
				{
					public void widgetSelected(SelectionEvent e)
					{
						ScheduleTabSettings settings = UserEditionSettings
								.getSetting(sh.getEdition(), "scheduleTabs", ScheduleTabSettings.class);
						settings.showAreaTabs = !settings.showAreaTabs;
						UserEditionSettings.setSetting(sh.getEdition(), "scheduleTabs", settings);
						
						new LoadSchedulesTaskImpl(RefereePart.this).start();
					}
				});
				
				item = new MenuItem(menu, SWT.CHECK);
				item.setText(T.T("Plantyper"));
				item.setSelection(settings.showSizeTabs);
				item.addSelectionListener(new SelectionAdapter()
				{
					public void widgetSelected(SelectionEvent e)
					{
						ScheduleTabSettings settings = UserEditionSettings
								.getSetting(sh.getEdition(), "scheduleTabs", ScheduleTabSettings.class);
						settings.showSizeTabs = !settings.showSizeTabs;
						UserEditionSettings.setSetting(sh.getEdition(), "scheduleTabs", settings);
						
						new LoadSchedulesTaskImpl(RefereePart.this).start();
					}
				});
				
				// Groups with an empty name list their tabs one by one; any other group is a
				// single item toggled by its name in visibleTabs.
				List<String> groups = ScheduleTabImpl.getGroups(sh.getEdition());
				if (!groups.isEmpty())
				{
					new MenuItem(menu, SWT.SEPARATOR);

					for (final String group : groups)
					{
						if (Util.isNullOrEmpty(group))
						{
							for (final ScheduleTab tab :
								ScheduleTabImpl.getAllInGroup(sh.getEdition(), group))
							{
								item = new MenuItem(menu, SWT.CHECK);
								item.setText(tab.getName());
								item.setSelection(
										settings.visibleTabs.contains(tab.getName()));
								item.addSelectionListener(new SelectionAdapter()
								{
									public void widgetSelected(SelectionEvent e)
									{
										ScheduleTabSettings settings = UserEditionSettings
												.getSetting(sh.getEdition(), "scheduleTabs",
														ScheduleTabSettings.class);
										// A name missing from visibleTabs is added, a present one
										// removed, so each click flips that tab.
										if (!settings.visibleTabs.contains(tab.getName()))
										{
											settings.visibleTabs.add(tab.getName());
										}
										else
										{
											settings.visibleTabs.remove(tab.getName());
										}
										
										UserEditionSettings.setSetting(sh.getEdition(),
												"scheduleTabs", settings);
										
										new LoadSchedulesTaskImpl(RefereePart.this).start();
									}
								});
							}
						}
						else
						{
							item = new MenuItem(menu, SWT.CHECK);
							item.setText(group);
							item.setSelection(settings.visibleTabs.contains(group));
							item.addSelectionListener(new SelectionAdapter()
							{
								public void widgetSelected(SelectionEvent e)
								{
									ScheduleTabSettings settings = UserEditionSettings
											.getSetting(sh.getEdition(), "scheduleTabs",
													ScheduleTabSettings.class);
									if (!settings.visibleTabs.contains(group))
									{
										settings.visibleTabs.add(group);
									}
									else
									{
										settings.visibleTabs.remove(group);
									}
									UserEditionSettings.setSetting(sh.getEdition(),
											"scheduleTabs", settings);
									
									new LoadSchedulesTaskImpl(RefereePart.this).start();
								}
							});
						}
					}
				}

				new MenuItem(menu, SWT.SEPARATOR);
				
				item = new MenuItem(menu, SWT.NONE);
				item.setText(T.T("Egna flikar..."));
				item.addSelectionListener(SettingsDialog.selection(sh, ScheduleTabSettingsHolder.class));
			}
		});
		
		// The folder fills the panel. The spinner is inset 50 pixels at the sides and 100 at top
		// and bottom, and it starts visible above the folder.
		FormData data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(0, 0);
		data.bottom = new FormAttachment(100, 0);
		
		scheduleBody.setLayoutData(data);
		
		data = new FormData();
		data.left = new FormAttachment(0, 50);
		data.right = new FormAttachment(100, -50);
		data.top = new FormAttachment(0, 100);
		data.bottom = new FormAttachment(100, -100);
		
		spinner.setLayoutData(data);
		spinner.moveAbove(scheduleBody);
		spinner.setVisible(true);
		
		return back;
	}
	
	/**
	 * Opens a match table driven by the date selector and the selected day.
	 */
	private Control createMatchTable(TabFolderWithClose parent)
	{
		return createMatchTable(parent, null);
	}
	
	/**
	 * Opens a closable match table tab. With null content it gets a date selector of play days and
	 * follows selectedDay; with content it lists that content and takes its label as title. The
	 * table joins tables, so referee selection changes refresh it, and leaves it again when its
	 * tab is closed.
	 */
	private Control createMatchTable(TabFolderWithClose parent, MatchTableContent content)
	{
		ColumnGrid cg = new ColumnGrid(parent.getFolder(), SWT.NONE);
		cg.setMargin(12);
		
		RowGrid rg = cg.createControl(RowGrid.class, SWT.NONE, false);
		SearchFilterControl search = rg.createControl(SearchFilterControl.class, SWT.NONE, false, 200);
		
		rg.createControl(CLabel.class, SWT.NONE, true); // Spacer
		
		DateSelector ds = null;
		if (content == null)
		{
			// Only play days are offered; the second list passed to the selector stays empty.
			ds = rg.createControl(DateSelector.class, SWT.NONE, false);
			
			List<Calendar> playDays = new ArrayList<Calendar>();
			List<Calendar> otherDays = new ArrayList<Calendar>();
			
			for (EditionDay day : sh.getEdition().getEditionDays())
			{
				if (day.isPlayday())
				{
					playDays.add(Util.createFromDate(day.getDate()));
				}
			}
			
			ds.setDays(playDays, otherDays);
		}
		
		rg.createControl(CLabel.class, SWT.NONE, true); // Another spacer
		
		ImageLinkButton printButton =
			rg.createControl(ImageLinkButton.class, SWT.NONE, false);

		printButton.setText(T.T("Skriv ut matcher i tabellen"));
		printButton.setImage("images/silk/printer.png");
		
		final RefereeMatchesTable table =
			cg.createViewer(RefereeMatchesTable.class, SWT.BORDER, true);
		
		SearchFilter filter = new SearchFilter();
		search.setSearchFilter(filter);
		table.addFilter(filter);
		
		search.addViewer(table);
		
		CLabel sumLabel =
			cg.createControl(CLabel.class, SWT.BORDER, false);
		
		table.setSumLabel(sumLabel);
		
		// Registered so selection changes in the referee tree refresh this table too.
		tables.add(table);
		
		table.setSelectionHandler(sh);
		table.setRefereeManager(refereeManager);
		if (!sh.getEdition().getPlayDays().isEmpty())
		{
			table.setEditionDays(sh.getEdition().getPlayDays());
		}
		
		if (ds != null)
		{
			// A date change goes through setSelectedDay, so the whole part follows it, and the
			// schedule viewer scrolls to the picked time. The table uses selectedDay, not day. If
			// the date maps to no edition day, setSelectedDay ignores it and the table keeps the
			// previous day.
			ds.addSWTCalendarListener(new SWTCalendarListener()
			{
				public void dateChanged(SWTCalendarEvent event)
				{
					EditionDay day = sh.getEdition()
						.getEditionDay(event.getCalendar().getTime());
					setSelectedDay(day);
					table.setInput(new DaySearchResult(selectedDay, sh.getSubCup()));
					
					AxisSpanImp asi = new AxisSpanImp();
					asi.set(AxisSpan.SpanType.startTime, event.getCalendar(), false);
					viewer.show(asi);
				}
			});
			// Requires selectedDay to be set already, for example by a schedule's axis listener.
			ds.setCalendar(selectedDay.getBeginningOfDay());
			
			table.setInput(new DaySearchResult(selectedDay, sh.getSubCup()));
		}
		
		printButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				table.print();
			}
		});
		
		// Closing the tab removes the table from tables, so it stops being refreshed.
		final TabItem item = scheduleBody.createItem(T.T("Tabell"), new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				tables.remove(table);
			}
		});
		
		item.setControl(cg);
		scheduleBody.setSelection(item);
		
		table.getTable().setFocus();
		
		if (content != null)
		{
			table.setTitle(content.getLabel());
			table.setInput(content);
			
			parent.setTabContentText(cg, content.getLabel());
		}
		else
		{
			// A copy is needed because ds is assigned twice and so cannot be captured by the
			// listener.
			final DateSelector daySel = ds;
			// Whenever this tab is selected again, the date selector and input catch up with a day
			// picked elsewhere in the meantime.
			scheduleBody.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					if (scheduleBody.getSelection().getControl() == cg)
					{
						daySel.setCalendar(selectedDay.getBeginningOfDay());
						table.setInput(new DaySearchResult(selectedDay, sh.getSubCup()));
					}
				};
			});
		}
		
		return cg;
	}
	
	/**
	 * Adds a tab for the evaluation composite. The composite and its folder listener are made once
	 * and reused, while each call creates a new tab item for it. The composite calls show()
	 * whenever its tab becomes selected.
	 */
	private Control createReviewTable(TabFolderWithClose parent)
	{
		if (reviewComposite == null)
		{
			reviewComposite = new RefereeReviewComposite(parent.getFolder(), SWT.NONE);
			reviewComposite.setSelectionhandler(sh);
			
			parent.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					if (parent.getSelection().getControl() == reviewComposite)
					{
						reviewComposite.show();
					}
				}
			});
		}
		
		reviewComposite.setVisible(true);
		TabItem item = scheduleBody.createItem(T.T("Utvärderingar"), false);
		item.setControl(reviewComposite);

		return reviewComposite;
	}
	
	/**
	 * Same pattern as createReviewTable, for the referee changes composite.
	 */
	private Control createChangesTable(TabFolderWithClose parent)
	{
		if (changeComposite == null)
		{
			changeComposite = new RefereeChangeComposite(parent.getFolder(), SWT.NONE);
			changeComposite.setSelectionhandler(sh);
			
			parent.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					if (parent.getSelection().getControl() == changeComposite)
					{
						changeComposite.show();
					}
				}
			});
		}
		
		changeComposite.setVisible(true);
		TabItem item = scheduleBody.createItem(T.T("Byten"), false);
		item.setControl(changeComposite);

		return changeComposite;
	}

	/**
	 * Builds the left panel. A schedule group holds the counts, print, export, import and the lock
	 * option; a referee group holds filters, sort choice, day and colour options, the search box
	 * and the referee tree. The label provider and filters read selectedDay, filterDay, the colour
	 * flags and refereeManager at refresh time, so changing any of them only needs a refresh.
	 */
	@Override
	protected Composite createButtonPanel(Composite parent)
	{
		ColumnGrid grid = new ColumnGrid(parent, SWT.NONE);
		ExpandableGroup group = grid.createControl(ExpandableGroup.class, SWT.NONE, false);
		group.setText(T.T("Domarschema"));
		ColumnGrid column = group.createBody(ColumnGrid.class, SWT.NONE);

		infoColumn = column.createControl(InputGrid.class, SWT.NONE, false);
		
		RowGrid rg = infoColumn.createInputControl(T.T("Matcher utan domare:"), RowGrid.class, SWT.NONE);
		rg.removeMargins();
		
		// Shows unassigned over total matches; updateInformation fills it.
		matchNoRef = rg.createControl(CLabel.class, SWT.RIGHT, true);
		
		showMatch = rg.createControl(DropDownHyperlink.class, SWT.NONE, false);
		showMatch.setText(T.T("Visa exempel"));
		// The example menu is rebuilt on each opening from a fresh query. Matches are grouped by
		// edition day id, with one item per day titled with the weekday and day index. Choosing an
		// item opens a match table of that day's unassigned matches.
		showMatch.addMenuListener(new MenuAdapter()
		{
			@Override
			public void menuShown(MenuEvent e)
			{
				showMatch.clearMenu();
				
				DataSet ds = getMatchWithNoReferees.runQuery(sh.getEdition(), sh.getSubCup());
				final HashListMap<Integer, Match> matches = new HashListMap<Integer, Match>();
				while (ds.next())
				{
					matches.add(ds.getInt("dayId"), (Match)ds.getEntity());
				}
				
				for (Integer integer : matches.keySet())
				{
					// Copied to a final local so each item's listener keeps its own day.
					final int dayId = integer;
					EditionDay day = (EditionDay)EditionDayImpl.SQL.getEntity(dayId);
					final String title = day.getName().format("<'date' format='date(EEEE)..up'> " + T.T("Dag") + " <'index'>");
					
					MenuItem mi = showMatch.createMenuItem(SWT.NONE, title);
					mi.addSelectionListener(new SelectionAdapter()
					{
						public void widgetSelected(SelectionEvent e)
						{
							MatchListResult mlr = new MatchListResult(T.T("Matcher utan domare X", title), matches.get(dayId));
							createMatchTable(scheduleBody, mlr);
						}
					});
				}
				
			}
		});
		
		rg = infoColumn.createInputControl(T.T("Domare utan matcher:"), RowGrid.class, SWT.NONE);
		rg.removeMargins();
		
		refNoMatch = rg.createControl(CLabel.class, SWT.RIGHT, true);
		showReferee = rg.createControl(Hyperlink.class, SWT.NONE, false);
		GUI.makeLinky(showReferee);
		showReferee.setText(T.T("Visa exempel"));
		// Selects in the tree the one referee that getEntity returns for the
		// referees-without-matches query; the edition is passed twice because the subquery needs
		// it too.
		showReferee.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseUp(MouseEvent e)
			{
				Referee ref = (Referee)getRefereesWithNoMatches.getEntity(sh.getEdition(),
						sh.getSubCup(), sh.getEdition());
				
				refereeViewer.setSelection(new StructuredSelection(ref));
			}
		});
		
		RowGrid row = column.createControl(RowGrid.class, SWT.NONE, false);
		row.removeMargins();
		
		Button printButton = row.createControl(Button.class, SWT.NONE, true);
		printButton.setText(T.T("Skriv ut allt..."));
		printButton.setToolTipText(T.T("Skriv ut hela domartillsättningen"));
		GUI.setImage(printButton, "images/silk/printer.png");
		// Prints the full assignment for the referees that pass the tree's current filters.
		printButton.addSelectionListener(new SelectionAdapter()
		{
			@SuppressWarnings("unchecked")
			public void widgetSelected(SelectionEvent e)
			{
				final Shell shell = Display.getDefault().getActiveShell();

				final List<Referee> referees = new ArrayList<Referee>();
				// Top-level elements and their children are gathered from the content provider.
				// Every viewer filter is then applied in turn to that flat array, so only referees
				// the tree would show are printed.
				Object[] objects = ((SuperRefereeProvider)refereeViewer.getContentProvider()).getElements(refereeViewer.getInput());
				
				List<Object> os = new ArrayList<Object>(Arrays.asList(objects));
				for (Object o : objects)
				{
					os.addAll(Arrays.asList(((SuperRefereeProvider)refereeViewer.getContentProvider()).getChildren(o)));
				}
				objects = os.toArray();
				
				for (ViewerFilter filter : refereeViewer.getFilters())
				{
					objects = filter.filter(refereeViewer,
							                new Object[]{sh.getSubCup(), sh.getEdition()},
							                objects);
				}
				for (Object o : objects)
				{
					referees.add((Referee)o);
				}
				
				PrintFilterDialog filterDialog = new PrintFilterDialog(null, sh);
				filterDialog.filterCategories(false);
				filterDialog.filterStages(false);
				
				int result = filterDialog.open();
				
				// Dialog result 1 means cancel and nothing is printed.
				if (result == 1) return;
				
				final boolean useCache = result == 10;
				
				// Three templates are always used. Per-referee match and area pages are added when
				// arenas are not filtered, and receipt pages only when neither days nor arenas are
				// filtered.
				final List<String> templates = new ArrayList<String>();
				templates.add("templates/arenas_referee.xslt");
				templates.add("templates/days_referee.xslt");
				templates.add("templates/referee_matches_grid.xslt");
				if (!filterDialog.isArenasFiltered())
				{
					templates.add("templates/referee_matches.xslt");
					templates.add("templates/referee_areas.xslt");
				}
				if (!filterDialog.isDaysFiltered() && !filterDialog.isArenasFiltered())
				{
					templates.add("templates/referee_receipt.xslt");
					templates.add("templates/referee_receipt_list.xslt");
				}
				
				ProgressDialog pd = new ProgressDialog(new LocalTask()
				{
					public void run(ProgressListener pl)
					{
						PrintReport pr = new PrintReport(templates);
						pr.setFilter(filterDialog.getDomFilter());
						
						// A single referee gives a total of 0 rather than 1; more referees give
						// one unit of work each.
						pl.begin(T.T("Förbereder utskrifter"), T.T("Genererar data till utskrifter"), referees.size() == 1 ? 0 : referees.size());
						
						List<Match> matchesWithNoReferees = new ArrayList<Match>();
						
						// With day filtering, the unassigned-match query is filtered to each
						// chosen day id in turn and its rows collected. Otherwise every unassigned
						// scheduled match is included.
						if (filterDialog.isDaysFiltered())
						{
							DataSet ds = getMatchWithNoReferees.runQuery(sh.getEdition(), sh.getSubCup());
							for (EditionDay day : filterDialog.getDays())
							{
								ds.filter(new QueryFilter("dayId", day.getId() + ""));
								while (ds.next())
								{
									matchesWithNoReferees.add((Match)ds.getEntity());
								}
							}
						}
						else
						{
							matchesWithNoReferees.addAll(getMatchWithNoReferees.getEntities(
									Match.class, sh.getEdition(), sh.getSubCup()));
						}
						
						pr.addPrintData(new MatchesPrintWrapper(T.T("Matcher utan domare"),
								matchesWithNoReferees, sh.getCup()).getPrintData(null));

						for (Referee r : referees)
						{
							// A referee whose print data fails is logged and left out; progress
							// still advances by one.
							try
							{
								pr.addPrintData(new RefereePrintWrapper(r).getPrintData());
							}
							catch (Exception ex)
							{
								Logga.Crash(ex);
							}

							pl.work(1);
						}
						
						pl.end(null);
						
						// The print wizard is opened through an ASyncRunnable, parented on the
						// shell captured when the button was pressed.
						new ASyncRunnable()
						{
							public void run()
							{
								PrintWizard wizard = new PrintWizard(pr);
								WizardDialog dialog = new WizardDialog(shell);
								dialog.setWizard(wizard);
								dialog.open();
							}
						};
					}
				});
				pd.open();
				pd.run();
			}
		});
		
		final DropDownButton exportButton = row.createControl(DropDownButton.class, SWT.NONE, true);
		exportButton.setToolTipText(T.T("Exportera matcher till Excel"));
		exportButton.setText(T.T("Exportera..."));
		GUI.setImage(exportButton, "images/silk/page_white_excel.png");
		
		MenuItem item = exportButton.createMenuItem(SWT.NONE, T.T("Exportera Tabell"));
		// Exports referee assignments to an .xls workbook, grouped by category or by arena and day
		// as chosen in the filter dialog; a result of 0 means the dialog was confirmed.
		item.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				final Shell shell = Display.getDefault().getActiveShell();
				
				final ExportFilterDialog filters =
					new ExportFilterDialog(null, sh);
				
				if (filters.open() == 0)
				{
					ProgressDialog dialog = new ProgressDialog(new LocalTask()
					{	
						public void run(ProgressListener pl)
						{
							HSSFWorkbook hssfWb = null;
							// sortByCategory picks which XLS exporter builds the workbook; both
							// receive the same category, stage, day and arena choices and report
							// progress to pl.
							if (filters.sortByCategory())
								hssfWb = XLS.exportRefereeMatchesByCategory(sh.getEdition(),
									sh.getSubCup(), filters.getCategories(), filters.getStages(),
									filters.getDays(), filters.getArenas(), pl);
							else
								hssfWb = XLS.exportRefereeMatchesByArenaAndDay(sh.getEdition(),
								sh.getSubCup(), filters.getCategories(), filters.getStages(),
								filters.getDays(), filters.getArenas(), pl);
							
							final Workbook wb = hssfWb;
							
							new ASyncRunnable()
							{
								@Override
								public void run()
								{
									FileDialog dialog = new FileDialog(shell, SWT.SAVE);
									dialog.setText(T.T("Spara som Excel-fil"));
		
									dialog.setFilterExtensions(new String[]{"*.xls"});
									
									String filename = dialog.open();
		
									// A cancelled save dialog returns null, so the workbook goes
									// to a new temporary file instead.
									if (filename == null)
									{
										try
										{
											Logga.Debug("Print", "Got a null filename, attempting to create a temporary instead");
											filename = File.createTempFile("referee", ".xls").getAbsolutePath();
										}
										catch (IOException e1)
										{
											Logga.Crash(e1);
										}
									}
									
									// The extension is added when missing, so "plan" is saved as
									// "plan.xls".
									if (!filename.endsWith(".xls"))
									{
										filename += ".xls";
									}

									try
									{
										FileOutputStream fo = new FileOutputStream(filename);
										wb.write(fo);
										fo.flush();
										fo.close();

										// After writing, the file is opened with the desktop's
										// default application.
										Desktop.getDesktop().open(new File(filename));
									}
									catch (FileNotFoundException e1)
									{
										e1.printStackTrace();
									}
									catch (IOException e1)
									{
										e1.printStackTrace();
									}
								}
							};
						}
					});

					dialog.open();
					dialog.run();
					
				}
			}
		});

		item = exportButton.createMenuItem(SWT.NONE, T.T("Exportera Rutnät"));
		// Same flow as the table export, for the referee grid limited to the chosen days and
		// sizes.
		item.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				final Shell shell = Display.getDefault().getActiveShell();
				
				final ExportRefereeGridFilterDialog filters =
					new ExportRefereeGridFilterDialog(null, sh);
				
				if (filters.open() == 0)
				{
					ProgressDialog_New dialog = new ProgressDialog_New(new LocalTask()
					{	
						public void run(ProgressListener pl)
						{
							HSSFWorkbook wb = XLS.exportRefereeMatchGrid(sh.getEdition(),
									sh.getSubCup(), filters.getDays(), filters.getSizes(),
									pl);
							
							new ASyncRunnable()
							{
								@Override
								public void run()
								{
									FileDialog dialog = new FileDialog(shell, SWT.SAVE);
									dialog.setText(T.T("Spara som Excel-fil"));
		
									dialog.setFilterExtensions(new String[]{"*.xls"});
									
									String filename = dialog.open();
		
									if (filename == null)
									{
										try
										{
											Logga.Debug("Print", "Got a null filename, attempting to create a temporary instead");
											filename = File.createTempFile("referee", ".xls").getAbsolutePath();
										}
										catch (IOException e1)
										{
											Logga.Crash(e1);
										}
									}
									
									if (!filename.endsWith(".xls"))
									{
										filename += ".xls";
									}

									try
									{
										FileOutputStream fo = new FileOutputStream(filename);
										wb.write(fo);
										fo.flush();
										fo.close();

										Desktop.getDesktop().open(new File(filename));
									}
									catch (FileNotFoundException e1)
									{
										e1.printStackTrace();
									}
									catch (IOException e1)
									{
										e1.printStackTrace();
									}
								}
							};
						}
					});

					dialog.open();
					dialog.run();
					
				}	
			}
		});
		
		
		
		final DropDownButton importButton = row.createControl(DropDownButton.class, SWT.NONE, true);
		importButton.setText(T.T("Importera..."));
		importButton.setToolTipText(T.T("Importera domartillsättning"));
		GUI.setImage(importButton, "images/silk/page_white_excel.png");
		
		item = importButton.createMenuItem(SWT.NONE, T.T("Importera Tabell"));
		// Imports a referee assignment table from a spreadsheet inside a progress task, then
		// refreshes the tree, the schedule and the counts.
		item.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.OPEN);
		
				dialog.setText(T.T("Importera domartillsättning från excelfil"));
				// The first filter, "*", lists every file.
				dialog.setFilterExtensions(new String[]{"*","*.xls","*.xlsx"});
		
				final String filename = dialog.open();
				if (filename != null)
				{
					ProgressDialog pd = new ProgressDialog(new LocalTask()
					{
						public void run(ProgressListener pl)
						{
							XLSParser parser = new XLSParser();

							try
							{
								parser.parse(filename, new ImportMatchRefereeParserListenerImpl(sh.getEdition(), sh.getSubCup()), pl);
							}
							catch(OfficeXmlFileException ex)
							{
								// Apache POI throws OfficeXmlFileException when handed an OOXML
								// file where it expects the older binary format, so the user is
								// asked to save in that format; any other failure is logged.
								MessageDialog.openMessage(T.T("Fel format"), T.T("Tyvärr stödjer inte Cup Manager alla Office-format, pröva att spara filen som en excel 97 fil."));
							}
							catch (Exception e)
							{
								Logga.Crash(e);
							}
						}
					});
					
					pd.open();
					pd.runAsync(new ProgressDialog.ProgressDialogListener()
					{
						public void taskFinished(LocalTask task)
						{
							// This older progress dialog is closed explicitly before the views are
							// refreshed.
							pd.close();
							refereeViewer.refresh();
							refereeSchedule.getScheduleViewer().refresh();
							updateInformation();
						}
					});
				}			
			};
		});
		
		item = importButton.createMenuItem(SWT.NONE, T.T("Importera Rutnät"));
		// Grid import follows the table import's flow, using XLSGridParser with the edition and
		// subcup and the newer progress dialog.
		item.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.OPEN);
		
				dialog.setText(T.T("Importera domartillsättning från excelfil"));
				dialog.setFilterExtensions(new String[]{"*","*.xls","*.xlsx"});
		
				final String filename = dialog.open();
				if (filename != null)
				{
					ProgressDialog_New pd = new ProgressDialog_New(new LocalTask()
					{
						public void run(ProgressListener pl)
						{
							XLSGridParser parser = new XLSGridParser();

							try
							{
								parser.parse(filename, sh.getEdition(), sh.getSubCup(), pl);
							}
							catch(OfficeXmlFileException ex)
							{
								MessageDialog.openMessage(T.T("Fel format"), T.T("Tyvärr stödjer inte Cup Manager alla Office-format, pröva att spara filen som en excel 97 fil."));
							}
							catch (Exception e)
							{
								Logga.Crash(e);
							}
						}
					});
					
					pd.open();
					pd.runAsync(new ProgressDialog_New.ProgressDialogListener()
					{
						public void taskFinished(ProgressDialog_New dialog, LocalTask task)
						{
							refereeViewer.refresh();
							refereeSchedule.getScheduleViewer().refresh();
							updateInformation();
						}

						public void handleMessage(ProgressDialog_New dialog, String group, ProgressListener.ProgressPriority priority, String message, Serializable relatedObject) {}

						public void handleVariable(ProgressDialog_New dialog, String name, String value) {}
					});
				}			
			};
		});
		
		item = importButton.createMenuItem(SWT.NONE, T.T("Importera domarbyten"));
		// Imports referee changes with XLSRefereeSwitchParser, in the same flow as the grid
		// import.
		item.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.OPEN);
		
				dialog.setText(T.T("Importera domarbyten från excelfil"));
				dialog.setFilterExtensions(new String[]{"*","*.xls","*.xlsx"});
		
				final String filename = dialog.open();
				if (filename != null)
				{
					ProgressDialog_New pd = new ProgressDialog_New(new LocalTask()
					{
						public void run(ProgressListener pl)
						{
							XLSRefereeSwitchParser parser = new XLSRefereeSwitchParser();

							try
							{
								parser.parse(filename, sh.getEdition(), sh.getSubCup(), pl);
							}
							catch(OfficeXmlFileException ex)
							{
								MessageDialog.openMessage(T.T("Fel format"), T.T("Tyvärr stödjer inte Cup Manager alla Office-format, pröva att spara filen som en excel 97 fil."));
							}
							catch (Exception e)
							{
								Logga.Crash(e);
							}
						}
					});
					
					pd.open();
					pd.runAsync(new ProgressDialog_New.ProgressDialogListener()
					{
						public void taskFinished(ProgressDialog_New dialog, LocalTask task)
						{
							refereeViewer.refresh();
							refereeSchedule.getScheduleViewer().refresh();
							updateInformation();
						}

						public void handleMessage(ProgressDialog_New dialog, String group, ProgressListener.ProgressPriority priority, String message, Serializable relatedObject) {}

						public void handleVariable(ProgressDialog_New dialog, String name, String value) {}
					});
				}			
			};
		});
		
		RowGrid lockRow = column.createControl(RowGrid.class, SWT.NONE, false);
		lockRow.removeMargins();
		lockRow.createControl(CLabel.class, SWT.NONE, true);
		lockButton = lockRow.createControl(Button.class, SWT.CHECK, false);
		lockButton.setText(T.T("Ta bort domare från matcher som flyttas"));
		// Keeps the Referee_Locked tag and the box in step. Checking the box asks before tagging
		// the edition, and unchecking asks before removing the tag; a no answer puts the box back.
		// No question is asked when the tag already matches the box.
		lockButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if (lockButton.getSelection())
				{
					// Ask if we should lock the editions
					if (!sh.getEdition().hasStatusTag(sh.getSubCup(), Edition.EditionStatusTags.Referee_Locked))
					{
						int result = QuestionDialog.openQuestion(T.T("Ta bort domare från matcher som flyttas?"),
								T.T("Vill du att domartillsättningen automatiskt ska rensas för de matcher som flyttas i schemaläggningen?"),
								T.T("Ja"), T.T("Nej, Ångra"));
						
						// 0 is the first button, the yes answer.
						if (result == 0)
						{
							sh.getEdition().tagEditionStatus(sh.getSubCup(), Edition.EditionStatusTags.Referee_Locked);
						}
						else
						{
							lockButton.setSelection(false);
						}
					}
				}
				else
				{
					if (sh.getEdition().hasStatusTag(sh.getSubCup(), Edition.EditionStatusTags.Referee_Locked))
					{
						int result = QuestionDialog.openQuestion(T.T("Behåll domare i matcher som flyttas?"),
								T.T("Vill du att domartillsättningen till en match ska behållas även om matchen flyttas i schemat?"),
								T.T("Ja"), T.T("Nej, Ångra"));
						
						if (result == 0)
						{
							sh.getEdition().untagEditionStatus(sh.getSubCup(), Edition.EditionStatusTags.Referee_Locked);
						}
						else
						{
							lockButton.setSelection(true);
						}
					}
				}
			}
		});
		
		// Small grey help link whose bubble explains what the lock option does to moved matches.
		Hyperlink link = lockRow.createControl(Hyperlink.class, SWT.NONE, false);
		GUI.setSmall(link);
		link.setText("(?)");
		link.setForeground(GUI.SWTColor(new RGB(130, 130, 130)));
		link.setCursor(GUI.getCursor(SWT.CURSOR_HELP));
		((GridData)link.getLayoutData()).horizontalIndent = 3;
		((GridData)link.getLayoutData()).verticalIndent = 2;
		Bubble.createBubble(link, T.T("Är den här rutan ikryssad kommer domartillsättning till matcher som flyttas i schemat automatiskt att tas bort.\n" +
									  "Matcher som flyttas i schemat kommer alltså efter att de flyttats inte ha några domare tilsatta!"))
				.setPositionRelativeParent(true)
				.setVerticalLocation(VerticalLocation.CENTER)
				.setCenteringEdge(CenteringEdge.LEFT)
				.setFontHeight(12);
		
		group = grid.createControl(ExpandableGroup.class, SWT.NONE, true);
		group.setText(T.T("Domare"));
		
		ColumnGrid cg = group.createBody(ColumnGrid.class, SWT.NONE);
		
		InputGrid ig = cg.createControl(InputGrid.class, SWT.NONE, false);
		ig.removeMargins();
		
		filterViewer = ig.createInputControl(T.T("Visa bara:"), MultiFilterRefereeViewer.class, SWT.NONE);
		filterViewer.setMainControlToLayout(cg);
		// Any filter change only refreshes the tree; the tree's filter reads the filter viewer's
		// state.
		filterViewer.addChangedListener(new MultiFilterViewer.MultiFilterChangedListener<MultiFilter<?>>()
		{
			public void changed(Object primary, List<MultiFilter<?>> filters)
			{
				refereeViewer.refresh();
			}
		});
		
		sortViewer = ig.createInputViewer(T.T("Sortera efter:"), ComboViewer.class, SWT.READ_ONLY);
		sortViewer.getCombo().setVisibleItemCount(20);
		sortViewer.setContentProvider(new ListContentProvider());
		
		// Default sort key until show fills the combo and a choice is made.
		scalePart = new RefereeNameScalePart();
		
		sortViewer.addSelectionChangedListener(new SelectionChangedListener<ScalePart<Referee>>()
		{
			public void selectionChanged(ScalePart<Referee> object)
			{
				scalePart = object;
				refereeViewer.refresh();
			}
		});
		
		ColumnGrid filterGrid = ig.createInputControl("", ColumnGrid.class, SWT.NONE);
		filterGrid.removeMargins();
		filterGrid.removeSpacing();
		
		filterDayButton = filterGrid.createControl(Button.class, SWT.CHECK, false);
		filterDayButton.setText(T.T("Bara domare som kan döma den "));
		
		filterDayButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// Read at refresh time by the day filter added to the tree below; its label gets
				// the date from setSelectedDay.
				filterDay = filterDayButton.getSelection();
				refereeViewer.refresh();
			};
		});
		GUI.setSmall(filterDayButton);
		
		RowGrid colorRg = filterGrid.createControl(RowGrid.class, SWT.NONE, false);
		colorRg.removeMargins();
		colorRg.removeSpacing();
		
		colorWarningsButton = colorRg.createControl(Button.class, SWT.CHECK, false);
		colorWarningsButton.setText(T.T("Visa varningar"));
		GUI.setSmall(colorWarningsButton);
		
		colorWarningsAllDaysButton = colorRg.createControl(Button.class, SWT.RADIO, false);
		colorRg.removeMargins();
		
		Label label = colorRg.createControl(Label.class, SWT.NONE, false);
		label.setText(T.T("alla dagar "));
		GUI.setSmall(label);
		
		colorWarningsAllDaysButton.setSelection(false);
		colorWarningsAllDaysButton.setEnabled(false);
		
		colorWarningsTodayButton = colorRg.createControl(Button.class, SWT.RADIO, false);
		colorWarningsTodayLabel = colorRg.createControl(Label.class, SWT.NONE, true);
		colorWarningsTodayLabel.setText("den XX/YY");
		GUI.setSmall(colorWarningsTodayLabel);
		
		colorWarningsTodayButton.setSelection(false);
		colorWarningsTodayButton.setEnabled(false);
		
		// Turning colours on enables both radios and always starts in all-days mode. Turning them
		// off disables the radios but leaves colorWarningsToday as it is, since colorWarnings then
		// stops all colouring.
		colorWarningsButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				if (colorWarningsButton.getSelection())
				{
					colorWarningsAllDaysButton.setEnabled(true);
					colorWarningsTodayButton.setEnabled(true);
					colorWarningsAllDaysButton.setSelection(true);
					colorWarningsTodayButton.setSelection(false);
					colorWarningsToday = false;
				}
				else
				{
					colorWarningsAllDaysButton.setEnabled(false);
					colorWarningsTodayButton.setEnabled(false);
				}
				
				colorWarnings = colorWarningsButton.getSelection();
				refereeViewer.refresh();
			};
		});
		
		// Each radio listener sets colorWarningsToday from its own button, so either event on a
		// change of choice leaves the flag matching the today radio.
		colorWarningsTodayButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				colorWarningsToday = colorWarningsTodayButton.getSelection();
				refereeViewer.refresh();
			};
		});
		
		colorWarningsAllDaysButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				colorWarningsToday = !colorWarningsAllDaysButton.getSelection();
				refereeViewer.refresh();
			};
		});
		
		RowGrid buttonRow = cg.createControl(RowGrid.class, SWT.NONE, false);
		((GridData)buttonRow.getLayoutData()).horizontalIndent = 5;
		buttonRow.removeMargins();
		
		// Prints receipts and match lists for the referees currently visible in the tree.
		ImageButton printAll = buttonRow.createControl(ImageButton.class, SWT.NONE, false);
		printAll.setImage("images/silk/printer.png");
		printAll.setToolTipText(T.T("Skriv ut filtrerade domare i listan nedan"));
		printAll.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				printAllVisible();
			};
		});
		
		CLabel clabel = buttonRow.createControl(CLabel.class, SWT.NONE, false);
		GUI.setGray(clabel);
		
		refereeViewer = cg.createViewer(TreeViewer.class,
				                        SWT.FULL_SELECTION | SWT.BORDER, true);
		// The provider supplies referees with possible child referees; the print and
		// visible-referee code walk both levels.
		refereeViewer.setContentProvider(new SuperRefereeProvider(sh));
		
		// On a new referee, the manager's referee is set and the tree labels, every schedule and
		// every match table are refreshed, so partners and that referee's matches are shown. A
		// repeated or null selection does nothing.
		refereeViewer.addSelectionChangedListener(new SelectionChangedListener<Referee>()
		{
			public void selectionChanged(Referee object)
			{
				if (object != null)
				{
					if (Util.equals(refereeManager.getReferee(), object)) return;
					refereeManager.setReferee(object);
					refereeViewer.refresh(true);
					for (SimpleSchedule schedule : schedules.values())
					{
						schedule.repaint();
					}
					for (MatchesTableViewer table : tables)
					{
						table.refresh();
					}
				}
			}
		});
		
		refereeViewer.addFilter(filter);
		
		// With the day filter on and a day selected, keeps only referees with a time entry for
		// that day whose hasTime is true; otherwise every referee passes.
		refereeViewer.addFilter(new AsyncFilter(new ViewerFilter()
		{
			@Override
			public boolean select(org.eclipse.jface.viewers.Viewer viewer, Object parentElement, Object element)
			{
				if (filterDay && selectedDay != null)
				{
					Referee r = (Referee)element;
					Referee.RefereeTime rt = r.getTime(selectedDay);
					return rt != null && rt.hasTime();
				}
				return true;
			}
		}));
		
		ViewerFilter vf = filterViewer.getViewerFilter();
		// The multi-filter runs through AsyncFilter; when it finishes, the sum row is refreshed so
		// it counts the filtered rows.
		refereeViewer.addFilter(new AsyncFilter(vf, 5)
		{
			@Override
			public void handleFinish(boolean hasChanged)
			{
				labelProvider.refreshSum();
			}
		});

		// Sum row, attached to the label provider at the end.
		ScrolledComposite sum = cg.createControl(ScrolledComposite.class, SWT.BORDER, false);

		rg = cg.createControl(RowGrid.class, SWT.NONE, false);
		Icon i = rg.createControl(Icon.class, SWT.NONE, false);
		GUI.setImage(i, "images/silk/magnifier.png");
		final Text t = rg.createControl(Text.class, SWT.BORDER, true);
		final ImageButton ib = rg.createControl(ImageButton.class, SWT.NONE, false);
		
		// The clear button is enabled only while there is text. The search string is applied later
		// through an ASyncRunnable, and refresh(false) filters again without updating labels.
		t.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent event)
			{
				if (t.getText().length() > 0)
				{
					ib.setEnabled(true);
				}
				else
				{
					ib.setEnabled(false);
				}
				new ASyncRunnable()
				{
					public void run()
					{
						filter.setSearchString(t.getText());
						refereeViewer.refresh(false);
					};
				};
			}
		});
		
		ib.setImage("images/silk/delete.png");
		ib.setToolTipText(T.T("Sudda"));
		ib.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				t.setText("");
			}
		});
		ib.setEnabled(false);
		
		// Labels use the name format in a column titled Namn; the overrides add the check-in image
		// and the row colours.
		labelProvider = new ColumnTableLabelProvider("Namn", "<'name'>", refereeViewer, sh){
			@Override
			public Image doGetColumnImage(Object object, int column)
			{
				// Column 0 shows a red cross when check-in warnings are on and the referee has no
				// check-in date, either null or the epoch value 0.
				if (column == 0 && refereeManager.isCheckinWarningActive())
				{
					Referee referee = (Referee)object;
					Date date = referee.getLocalRefereePostWrapperBulk().getCheckinDate();
					if (date == null || date.getTime() == 0) return redCrossed;
				}
				return null;
			}
			
			@Override
			public Color doGetColumnBackground(Object object, int column)
			{
				// Picks the row colour by priority: red for double booking or unavailable time,
				// then yellow for short transport, then purple for licence errors, then brown for
				// same club or nation. In day mode only the selected day's counts count. A referee
				// with one short-transport and two licence warnings is yellow. When no warning
				// colour applies, partners of the selected referee are green.
				final Referee referee = (Referee)object;
				
				if (colorWarnings)
				{
					if (colorWarningsToday)
					{
						// Only show the warnings for the selected day
						if (refereeManager.getRedCountDay(referee, selectedDay) > 0 ||
							refereeManager.getRedTimeCountDay(referee, selectedDay) > 0)
						{
							return red;
						}
						
						if (refereeManager.getOrangeCountDay(referee, selectedDay) > 0)
						{
							return yellow;
						}
						
						if (refereeManager.getLicenseCount(referee, selectedDay) > 0)
						{
							return purple;
						}
						
						if (refereeManager.getClubCountDay(referee, selectedDay) > 0 ||
							refereeManager.getNationCount(referee, selectedDay) > 0)
						{
							return brown;
						}
					}
					else
					{
						if (refereeManager.getRedCount(referee) > 0 ||
								refereeManager.getRedTimeCount(referee) > 0)
							{
								return red;
							}
							else if (refereeManager.getOrangeCount(referee) > 0)
							{
								return yellow;
							}
							else if (refereeManager.getLicenseCount(referee) > 0)
							{
								return purple;
							}
							else if (refereeManager.getClubCount(referee) > 0 ||
									 refereeManager.getNationCount(referee) > 0)
							{
								return brown;
							}
					}
				}
				
				// Show partners in green
				if (refereeManager.getReferee() != null)
				{
					if (refereeManager.getReferee().getPartners().contains(referee))
					{
						return green;
					}
				}
				return null;
			}
		};
		
		// Appends a suffix to names. Partners of the selected referee get the partner suffix,
		// which takes precedence. Otherwise, with colours on, a double-booking count above zero
		// gives the booking suffix and a short-transport count the transport suffix, for the
		// selected day or all days as the colour mode says.
		labelProvider.setDecorator(new LabelDecorator()
		{
			public String decorate(String original, Object object)
			{
				if (object instanceof Referee)
				{
					Referee referee = (Referee)object;
					
					// Show partners
					if (refereeManager.getReferee() != null)
					{
						if (refereeManager.getReferee().getPartners().contains(referee))
						{
							return original + " " + T.T("(partner)");
						}
					}
					
					if (colorWarnings)
					{
						if (colorWarningsToday)
						{
							if (refereeManager.getRedCountDay(referee, selectedDay) > 0)
							{
								return original + " " + T.T("(dubbelbokning)");
							}
							else if (refereeManager.getOrangeCountDay(referee, selectedDay) > 0)
							{
								return original + " " + T.T("(kort transport)");
							}
						}
						else
						{
							if (refereeManager.getRedCount(referee) > 0)
							{
								return original + " " + T.T("(dubbelbokning)");
							}
							else if (refereeManager.getOrangeCount(referee) > 0)
							{
								return original + " " + T.T("(kort transport)");
							}
						}
					}
				}
				
				return original;
			}
		});
		
		// Setting the sorter refreshes the tree, and RefereeSorter dereferences labelProvider, so
		// the label provider must be in place first.
		refereeViewer.setLabelProvider(labelProvider);
		labelProvider.setSumViewer(sum);
		refereeViewer.setSorter(new RefereeSorter());
		labelProvider.setColumns(getColumns());
		return grid;
	}

	/**
	 * Prints receipt, receipt list and match pages for each referee visible in the tree. The data
	 * is built in a progress task, then the print wizard opens. A referee whose data fails is
	 * logged at debug level and left out.
	 */
	public void printAllVisible()
	{
		final Shell shell = Display.getDefault().getActiveShell();
		final List<Referee> referees = getVisibleReferees();

		ProgressDialog pd = new ProgressDialog(new LocalTask()
		{
			public void run(ProgressListener pl)
			{
				PrintReport pr = new PrintReport("templates/referee_receipt.xslt",
						"templates/referee_receipt_list.xslt",
						"templates/referee_matches.xslt");
				pl.begin(T.T("Förbereder utskrifter"), T.T("Genererar data till utskrifter"), referees.size() == 1 ? 0 : referees.size());
				
				for (Referee r : referees)
				{
					try
					{
						pr.addPrintData(new RefereePrintWrapper(r).getPrintData());
					}
					catch (Exception e)
					{
						Logga.Debug("PostViewer", "Failed creating print data due to " + e.getMessage());
					}

					pl.work(1);
				}
				
				pl.end(null);
				
				new ASyncRunnable()
				{
					public void run()
					{
						PrintWizard wizard = new PrintWizard(pr);
						WizardDialog dialog = new WizardDialog(shell);
						dialog.setWizard(wizard);
						dialog.open();
					}
				};
			}
		});
		pd.open();
		pd.run();
	}
	
	/**
	 * Returns selectedDay, or the edition's first play day while none is selected; the per-day
	 * columns use it for values and titles.
	 */
	private EditionDay getSelectedOrFirstDay()
	{
		EditionDay day = selectedDay;
		if (day == null)
		{
			day = Util.first(sh.getEdition().getPlayDays());
		}
		return day;
	}

	/**
	 * Collects the referees the tree shows through a SyncRunnable and returns its result. The tree
	 * is fully expanded first so children have items, and testFindItem returning non-null means
	 * the element is displayed. Children are only checked under a visible parent. The order is the
	 * content provider's, each parent followed by its visible children, not the tree's sort order.
	 */
	@SuppressWarnings("unchecked")
	private List<Referee> getVisibleReferees()
	{
		return new SyncRunnable<List<Referee>>()
		{
			public List<Referee> run()
			{
				List<Referee> posts = new ArrayList<Referee>();

				refereeViewer.expandAll();

				Object[] referees = ((ITreeContentProvider)refereeViewer.getContentProvider()).getElements(refereeViewer.getInput());
				for (Object referee : referees)
				{
					if (refereeViewer.testFindItem(referee) != null)
					{
						posts.add((Referee)referee);

						Object[] subreferees =((ITreeContentProvider)refereeViewer.getContentProvider()).getChildren(referee);
						for (Object subreferee : subreferees)
						{
							if (refereeViewer.testFindItem(subreferee) != null)
							{
								posts.add((Referee)subreferee);
							}
						}
					}
				}
				return posts;
			}
		}.start();
	}
	
	/**
	 * Lists the selectable columns keyed by group title, in display order within each group. The
	 * untitled group holds number, group number, nation and club. Evaluation columns come only
	 * with the evaluation module, and there is one question column per question of the referee
	 * form. A role column is added only when the form asks for the role.
	 */
	private HashListMap<String, Column> getColumns()
	{
		HashListMap<String, Column> columns = new HashListMap<String, Column>();
		
		columns.add("", new NbrColumn());
		columns.add("", new GroupNumberColumn());
		columns.add("", new NationColumn());
		columns.add("", new ClubColumn());
		
		// Review
		if (Context.getContext().getCup().uses(Cup.Modules.refereeReviews))
		{
			columns.add(T.T("Utvärdering"), new ReviewMarksColumn(Referee.RefereePositions.MainJudge.description(), Referee.RefereePositions.MainJudge));
			columns.add(T.T("Utvärdering"), new ReviewMarksColumn(T.T("Assisterande"), Referee.RefereePositions.AssistingJudge, Referee.RefereePositions.AssistingJudge2));
			columns.add(T.T("Utvärdering"), new ReviewAssessmentColumn());
			columns.add(T.T("Utvärdering"), new FilledInReviewColumn(Referee.RefereePositions.MainJudge.description(), Referee.RefereePositions.MainJudge));
			columns.add(T.T("Utvärdering"), new FilledInReviewColumn(T.T("Assisterande"), Referee.RefereePositions.AssistingJudge, Referee.RefereePositions.AssistingJudge2));
			columns.add(T.T("Utvärdering"), new CoachMatchCountColumn());
			columns.add(T.T("Utvärdering"), new FilledInReviewAsCoachColumn());
		}
		
		// Questions
		LocalRefereeForm form = LocalRefereeFormImpl.getForm(sh.getEdition(), sh.getSubCup());
		if (form != null)
		{
			for (RefereeQuestion q : form.getAllQuestions())
			{
				columns.add(T.T("Frågor"), new RefereeQuestionColumn(q));
			}
		}
		
		// Warning columns come in pairs: all days, then the selected day.
		columns.add(T.T("Varningar"), new WarningCountColumn());
		columns.add(T.T("Varningar"), new WarningCountDayColumn());
		columns.add(T.T("Varningar"), new ErrorCountColumn());
		columns.add(T.T("Varningar"), new ErrorCountDayColumn());
		columns.add(T.T("Varningar"), new TimeErrorCountColumn());
		columns.add(T.T("Varningar"), new TimeErrorCountDayColumn());
		columns.add(T.T("Varningar"), new ClubErrorCountColumn());
		columns.add(T.T("Varningar"), new ClubErrorCountDayColumn());
		columns.add(T.T("Varningar"), new NationErrorCountColumn());
		columns.add(T.T("Varningar"), new NationErrorCountDayColumn());
		columns.add(T.T("Varningar"), new LicenseErrorCountColumn());
		columns.add(T.T("Varningar"), new LicenseErrorCountDayColumn());
		
		columns.add(T.T("Antal matcher"), new MatchCountColumn());
		columns.add(T.T("Antal matcher"), new MatchCount2Column());
		columns.add(T.T("Domarinfo"), new StartEndColumn());
		columns.add(T.T("Domarinfo"), new AgeColumn());
		columns.add(T.T("Domarinfo"), new PersonNbrColumn());
		columns.add(T.T("Domarinfo"), new LicenseColumn());
		columns.add(T.T("Domarinfo"), new PartnersColumn());
		columns.add(T.T("Anteckningar"), new NotesColumn());
		columns.add(T.T("Anteckningar"), new TimeNotesColumn());
		
		// Possibly show "Role" column
		LocalRefereeForm refForm = LocalRefereeFormImpl.getForm(sh.getEdition(), sh.getSubCup());
		if (refForm != null && refForm.shouldAskForRefereeRole().isTrue())
		{
			columns.add(T.T("Domarinfo"), new RefereeRoleColumn());
		}
		
		return columns;
	}
	
	/**
	 * Formats the referee itself with the birthYear field.
	 */
	private class AgeColumn extends Column<Object>
	{
		@Override
		public String getFormat()
		{
			return "<'birthYear'>";
		}

		@Override
		public Object getObject(Object object)
		{
			return object;
		}

		@Override
		public String getTitle()
		{
			return T.T("Födelseår");
		}
	}
	
	private class PersonNbrColumn extends Column<Object>
	{
		@Override
		public String getFormat()
		{
			return "<'personNr'>";
		}

		@Override
		public Object getObject(Object object)
		{
			return object;
		}

		@Override
		public String getTitle()
		{
			return T.T("Personnummer");
		}
	}
	
	private class RefereeRoleColumn extends Column<Object>
	{
		@Override
		public String getFormat()
		{
			return "<'refereeRole'>";
		}
		
		@Override
		public Object getObject(Object object)
		{
			return object;
		}
		
		@Override
		public String getTitle()
		{
			return T.T("Roll");
		}
	}
	
	/**
	 * Returns the partner list, each entry shown through the name format.
	 */
	private class PartnersColumn extends Column<Object>
	{
		@Override
		public String getFormat()
		{
			return "<'name'>";
		}

		@Override
		public Object getObject(Object object)
		{
			Referee referee = (Referee)object;
			return referee.getPartners();
		}

		@Override
		public String getTitle()
		{
			return T.T("Partners");
		}
	}
	
	/**
	 * Returns the licence names as described for display in a referee context.
	 */
	private class LicenseColumn extends Column<Object>
	{
		@Override
		public String getFormat()
		{
			return "<'name'>";
		}

		@Override
		public Object getObject(Object object)
		{
			Referee referee = (Referee)object;
			List<String> names = EntityDescriptionWrapper
				.describeList(referee.getLicenses(),
				EntityDescriptionWrapper.EntityDescriptionContext.RefereeLicenseName);
			return names;
		}

		@Override
		public String getTitle()
		{
			return T.T("Licenser");
		}
	}
	
	/**
	 * Shows the Notes field of the referee's registration post.
	 */
	private class NotesColumn extends Column<Object>
	{
		@Override
		public String getFormat()
		{
			return "";
		}

		@Override
		public Object getObject(Object object)
		{
			Referee referee = (Referee)object;
			return referee.getLocalRefereePostWrapper().getPost()
				.getValue(StandardForm.StandardFields.Notes).get();
		}

		@Override
		public String getTitle()
		{
			return T.T("Anteckningar");
		}
	}
	
	/**
	 * Shows the time notes field from the local referee form.
	 */
	private class TimeNotesColumn extends Column<Object>
	{
		@Override
		public String getFormat()
		{
			return "";
		}

		@Override
		public Object getObject(Object object)
		{
			Referee referee = (Referee)object;
			LocalRefereePostWrapper lrpw = referee.getLocalRefereePostWrapper();
			return lrpw.getPost().getValue(LocalRefereeForm.LocalRefereeFields.TimeNotes).get();
		}

		@Override
		public String getTitle()
		{
			return T.T("Noteringar - Tider");
		}
	}
	
	/**
	 * Referee number as text; the group number column below works the same way.
	 */
	private class NbrColumn extends Column<Object>
	{
		@Override
		public String getFormat()
		{
			return "";
		}

		@Override
		public Object getObject(Object object)
		{
			Referee referee = (Referee)object;
			return "" + referee.getRefereeNr();
		}

		@Override
		public String getTitle()
		{
			return T.T("Domarnummer");
		}
	}
	
	public class GroupNumberColumn extends Column<Object>
	{
		@Override
		public String getFormat()
		{
			return "";
		}

		@Override
		public Object getObject(Object object)
		{
			Referee referee = (Referee)object;
			return "" + referee.getGroupNr();
		}

		@Override
		public String getTitle()
		{
			return T.T("Gruppnummer");
		}
	}

	/**
	 * Averages approved evaluations on the one-to-ten scale for the given positions, shown with
	 * one decimal and the min–max range, or "-" when there are none. Marks 6, 8 and 7 give a sum
	 * of 21 over 3, an average of 7 with range 6 to 8. min and max start at the scale's ends, 10
	 * and 0, so the first mark replaces both.
	 */
	public class ReviewMarksColumn extends Column<Object>
	{
		private Referee.RefereePositions[] positions;
		private String marksForTitle;
		
		public ReviewMarksColumn(String marksForTitle, Referee.RefereePositions... refereePostions)
		{
			this.positions = refereePostions;
			this.marksForTitle = marksForTitle;
		}
		
		@Override
		public String getFormat()
		{
			return "";
		}

		@Override
		public Object getObject(Object object)
		{
			Referee referee = (Referee)object;
			List<RefereeReview> reviews =
				RefereeReviewImpl.onlyApproved(RefereeReviewImpl.getRefereeReviews(referee));
			
			double sum = 0;
			int count = 0;
			double min = 10;
			double max = 0;
			
			for (RefereeReview rr : reviews)
			{
				if (rr.getReviewSettings().getPointScale() == RefereeReview.RefereeReviewScale.oneToTen &&
					ArrayUtils.contains(positions, rr.getPosition()))
				{
					count++;
					sum += rr.getMarks();
					if (rr.getMarks() < min) min = rr.getMarks();
					if (rr.getMarks() > max) max = rr.getMarks();
				}
			}
			
			if (count == 0) return "-";
			else return Util.round((sum / count), 1) + " (" + Util.round(min, 1) + "-" + Util.round(max, 1) + ")";
		}

		@Override
		public String getTitle()
		{
			return T.T("Betyg (1-10) för X", marksForTitle);
		}
		
		/**
		 * Sorts by average, then highest, then lowest mark; a referee with no matching evaluation
		 * sorts as 0.0.
		 */
		@Override
		public ScalePart<Object> getScalePart()
		{
			return new ScalePart<Object>()
			{
				public Comparable getComparable(Object o)
				{
					Referee referee = (Referee)o;
					List<RefereeReview> reviews =
						RefereeReviewImpl.onlyApproved(RefereeReviewImpl.getRefereeReviews(referee));
					
					double sum = 0;
					int count = 0;
					double min = 10;
					double max = 0;
					
					for (RefereeReview rr : reviews)
					{
						if (rr.getReviewSettings().getPointScale() == RefereeReview.RefereeReviewScale.oneToTen &&
							ArrayUtils.contains(positions, rr.getPosition()))
						{
							count++;
							sum += rr.getMarks();
							if (rr.getMarks() < min) min = rr.getMarks();
							if (rr.getMarks() > max) max = rr.getMarks();
						}
					}
					
					if (count == 0) return 0.0;
					else return new Weight(sum / count, max, min);
				}
			};
		}
	}
	
	/**
	 * Averages the ordinals of approved assessments on the word scale and rounds with Math.round
	 * to pick the Assessment value shown. Ordinals 1, 2 and 2 average 1.67 and show values()[2];
	 * "-" when there are none.
	 */
	public class ReviewAssessmentColumn extends Column<Object>
	{
		@Override
		public String getFormat()
		{
			return "";
		}

		@Override
		public Object getObject(Object object)
		{
			Referee referee = (Referee)object;
			List<RefereeReview> reviews =
				RefereeReviewImpl.onlyApproved(RefereeReviewImpl.getRefereeReviews(referee));
			
			double sum = 0;
			int count = 0;
			int min = 10;
			int max = 0;
			
			for (RefereeReview rr : reviews)
			{
				if (rr.getReviewSettings().getPointScale() == RefereeReview.RefereeReviewScale.weakToVeryGood)
				{
					count++;
					sum += rr.getAssessment().ordinal();
					if (rr.getAssessment().ordinal() < min) min = rr.getAssessment().ordinal();
					if (rr.getAssessment().ordinal() > max) max = rr.getAssessment().ordinal();
				}
			}
			
			if (count == 0) return "-";
			int ordinal = (int) Math.round(sum / count);
			return RefereeReviewImpl.Assessment.values()[ordinal];
		}
		
		/**
		 * Sorts by the unrounded average ordinal, then max and min; no assessments sort as 0.0.
		 */
		@Override
		public ScalePart<Object> getScalePart()
		{
			return new ScalePart<Object>()
			{
				public Comparable getComparable(Object o)
				{
					Referee referee = (Referee)o;
					List<RefereeReview> reviews =
						RefereeReviewImpl.onlyApproved(RefereeReviewImpl.getRefereeReviews(referee));
					
					double sum = 0;
					int count = 0;
					int min = 10;
					int max = 0;
					
					for (RefereeReview rr : reviews)
					{
						if (rr.getReviewSettings().getPointScale() == RefereeReview.RefereeReviewScale.weakToVeryGood) {
							count++;
							sum += rr.getAssessment().ordinal();
						}
						if (rr.getAssessment().ordinal() < min) min = rr.getAssessment().ordinal();
						if (rr.getAssessment().ordinal() > max) max = rr.getAssessment().ordinal();
					}
					if (count == 0) return 0.0;
					else return new Weight(sum / (double)count, max, min);
				}
			};
		}

		@Override
		public String getTitle()
		{
			return T.T("Betyg text");
		}
	}
	
	public class NationColumn extends Column<Object>
	{
		@Override
		public String getFormat()
		{
			return "";
		}

		/**
		 * Nation name from the registration post, or "-" when none is set.
		 */
		@Override
		public Object getObject(Object object)
		{
			Referee referee = (Referee)object;
			Nation n = referee.getLocalRefereePostWrapper().getNation();
			if (n == null) return "-";
			return n.getName().get("name");
		}

		@Override
		public String getTitle()
		{
			return T.T("Nationalitet");
		}
	}
	
	public class ClubColumn extends Column<Object>
	{
		@Override
		public String getFormat()
		{
			return "";
		}

		@Override
		public Object getObject(Object object)
		{
			Referee referee = (Referee)object;
			return "" + referee.getRefereeClub();
		}

		@Override
		public String getTitle()
		{
			return T.T("Klubbtillhörighet");
		}
	}
	
	/**
	 * Shows the referee's available time on the selected or first play day. A time whose from
	 * equals to is shown as busy. Otherwise it reads HH:mm - HH:mm, with a midnight end written
	 * 24:00, so 08:00 to the next midnight reads "08:00 - 24:00". Empty when the referee has no
	 * time that day.
	 */
	private class StartEndColumn extends Column<Object>
	{
		@Override
		public String getFormat()
		{
			return "";
		}

		@Override
		public Object getObject(Object object)
		{
			EditionDay day = selectedDay;
			if (day == null)
			{
				day = Util.first(sh.getEdition().getPlayDays());
			}
			
			Referee referee = (Referee)object;
			List<Referee.RefereeTime> times = referee.getTimes();
			for (Referee.RefereeTime time : times)
			{
				if (time.isSameDay(day.getBeginningOfDay()))
				{
					if (time.from == time.to)
					{
						return T.T("-= upptagen =-");
					}
					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
					String to = sdf.format(new Date(time.to));
					if (to.equals("00:00")) to = "24:00";
					return String.format("%s - %s", sdf.format(
							new Date(time.from)), to);
				}
			}
			
			return "";
		}

		@Override
		public String getTitle()
		{
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM");
			EditionDay day = selectedDay;
			if (day == null)
			{
				day = Util.first(sh.getEdition().getPlayDays());
			}
			return T.T("Tillgänglig tid (X)", sdf.format(day.getBeginningOfDay().getTime()));
		}
	}
	
	/**
	 * Shows matches on the selected or first play day over all matches. 2 of 5 reads "2 / 5", none
	 * that day reads "- / 5", and "-" alone means the referee has no matches at all.
	 */
	private class MatchCountColumn extends Column<Object>
	{
		@Override
		public String getFormat()
		{
			return "";
		}

		@Override
		public Object getObject(Object object)
		{
			// A null row yields empty text before any query runs.
			if (object == null) return "";
			
			EditionDay day = getSelectedOrFirstDay();
			
			Referee referee = (Referee)object;
			int count =
				getMatches.getIntValue(
						sh.getEdition(), sh.getSubCup(), referee,
						day.getBeginningOfDay());
			int total =
				getAllMatches.getIntValue(
						sh.getEdition(), sh.getSubCup(), referee);
			
			if (total == 0) return "-";

			return "" + (count == 0 ? "-" : count) + " / " + total;
		}

		@Override
		public String getTitle()
		{
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM");
			return T.T("Matcher (X)", sdf.format(getSelectedOrFirstDay().getBeginningOfDay().getTime()));
		}
	}
	
	/**
	 * Shows submitted evaluations for the given positions over the evaluation rows for those
	 * positions, for example "2/3".
	 */
	private class FilledInReviewColumn extends Column<Object>
	{
		private Referee.RefereePositions[] positions;
		private String marksForTitle;
		
		public FilledInReviewColumn(String marksForTitle, Referee.RefereePositions... refereePostions)
		{
			this.positions = refereePostions;
			this.marksForTitle = marksForTitle;
		}


		@Override
		public String getFormat()
		{
			return "";
		}

		@Override
		public Object getObject(Object object)
		{
			int reviewCount = 0;
			int rowCount = 0;
			List<RefereeReview> reviews =
				RefereeReviewImpl.onlySubmitted(
					RefereeReviewImpl.getRefereeReviews((Referee)object)
				);

			for (RefereeReview rev : reviews)
			{
				if (ArrayUtils.contains(positions, rev.getPosition()))
				{
					reviewCount++;
				}
			}

			List<RefereeReviewImpl.RefereeReviewRow> reviewRows =
				RefereeReviewImpl.getRefereeReviewRows((Referee)object);

			for (RefereeReviewImpl.RefereeReviewRow row : reviewRows)
			{
				if (ArrayUtils.contains(positions, row.position))
				{
					rowCount++;
				}
			}

			return "" + reviewCount + "/" + rowCount;
		}

		@Override
		public String getTitle()
		{
			return T.T("Ifyllda utvärderingar (domare) för X", marksForTitle);
		}

		/**
		 * Sorts on the referee's submitted evaluations, then evaluation rows, both counted across
		 * all positions.
		 */
		@Override
		public ScalePart<Object> getScalePart()
		{
			return new ScalePart<Object>()
			{
				public Comparable getComparable(Object o)
				{
					return new Weight(
							RefereeReviewImpl.onlySubmitted(
								RefereeReviewImpl.getRefereeReviews((Referee)o)).size(),
							RefereeReviewImpl.getRefereeReviewRows((Referee)o).size());
				}
			};
		}
	}
	

	/**
	 * Shows completed coach rows, those with a reviewId above 0, over all coach rows; sorted the
	 * same way.
	 */
	private class FilledInReviewAsCoachColumn extends Column<Object>
	{
		@Override
		public String getFormat()
		{
			return "";
		}

		@Override
		public Object getObject(Object object)
		{
			List<RefereeReviewImpl.RefereeReviewRow> rows =
				RefereeReviewImpl.getCoachReviews((Referee)object);
			
			List<RefereeReviewImpl.RefereeReviewRow> completed = Util.filter(rows, new Predicate<RefereeReviewImpl.RefereeReviewRow>()
			{
				public boolean apply(RefereeReviewImpl.RefereeReviewRow input)
				{
					return input.reviewId > 0;
				}
			});
			
			return completed.size() + "/" + rows.size();
		}

		@Override
		public String getTitle()
		{
			return T.T("Ifyllda utvärderingar (coach)");
		}

		@Override
		public ScalePart<Object> getScalePart()
		{
			return new ScalePart<Object>()
			{
				public Comparable getComparable(Object o)
				{
					List<RefereeReviewImpl.RefereeReviewRow> rows =
						RefereeReviewImpl.getCoachReviews((Referee)o);
					
					List<RefereeReviewImpl.RefereeReviewRow> completed = Util.filter(rows, new Predicate<RefereeReviewImpl.RefereeReviewRow>()
					{
						public boolean apply(RefereeReviewImpl.RefereeReviewRow input)
						{
							return input.reviewId > 0;
						}
					});
					
					return new Weight(completed.size(), rows.size());
				}
			};
		}
	}
	
	/**
	 * Number of evaluation rows for the referee, as text; sorted as the plain count.
	 */
	private class CoachMatchCountColumn extends Column<Object>
	{
		@Override
		public String getFormat()
		{
			return "";
		}

		@Override
		public Object getObject(Object object)
		{
			return "" +
				RefereeReviewImpl.getRefereeReviewRows((Referee)object).size();
		}
		
		@Override
		public String getTitle()
		{
			return T.T("Matcher med coach (domare)");
		}
		
		@Override
		public ScalePart<Object> getScalePart()
		{
			return new ScalePart<Object>()
			{
				public Comparable getComparable(Object o)
				{
					return RefereeReviewImpl.getRefereeReviewRows((Referee)o).size();
				}
			};
		}
	}
	
	/**
	 * Short-transport warnings over all days, taken from the manager.
	 */
	private class WarningCountColumn extends Column<Object>
	{
		@Override
		public String getFormat()
		{
			return "";
		}

		@Override
		public Object getObject(Object object)
		{
			Referee referee = (Referee)object;
			return refereeManager.getOrangeCount(referee);
		}

		@Override
		public String getTitle()
		{
			return T.T("Kort restid (gul gubbe)");
		}
	}
	
	/**
	 * Printable answer to one form question, titled with the question in the current context
	 * language.
	 */
	private class RefereeQuestionColumn extends Column<Object>
	{
		private RefereeQuestion q;
		
		public RefereeQuestionColumn(RefereeQuestion q)
		{
			this.q = q;
		}
		
		@Override
		public String getFormat()
		{
			return "";
		}

		@Override
		public Object getObject(Object object)
		{
			Referee referee = (Referee)object;
			return referee.getLocalRefereePostWrapper().getQuestionAnswer_printable(q);
		}

		@Override
		public String getTitle()
		{
			return q.getQuestion(Context.getContext().getLanguage().get());
		}
	}
	
	/**
	 * The per-day warning columns use the selected day, or the first play day, and put its dd/MM
	 * date in the title.
	 */
	private class WarningCountDayColumn extends Column<Object>
	{
		@Override
		public String getFormat()
		{
			return "";
		}

		@Override
		public Object getObject(Object object)
		{
			Referee referee = (Referee)object;
			return refereeManager.getOrangeCountDay(referee, getSelectedOrFirstDay());
		}

		@Override
		public String getTitle()
		{
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM");
			return T.T("Kort restid (X)", sdf.format(getSelectedOrFirstDay().getBeginningOfDay().getTime()));
		}
	}
	
	/**
	 * Double-booking count over all days.
	 */
	private class ErrorCountColumn extends Column<Object>
	{
		@Override
		public String getFormat()
		{
			return "";
		}

		@Override
		public Object getObject(Object object)
		{
			Referee referee = (Referee)object;
			return refereeManager.getRedCount(referee);
		}

		@Override
		public String getTitle()
		{
			return T.T("Dubbelbokning (röd gubbe)");
		}
	}
	
	private class ErrorCountDayColumn extends Column<Object>
	{
		@Override
		public String getFormat()
		{
			return "";
		}

		@Override
		public Object getObject(Object object)
		{
			Referee referee = (Referee)object;
			return refereeManager.getRedCountDay(referee, getSelectedOrFirstDay());
		}

		@Override
		public String getTitle()
		{
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM");
			return T.T("Dubbelbokning (X)", sdf.format(getSelectedOrFirstDay().getBeginningOfDay().getTime()));
		}
	}
	
	/**
	 * Unavailable-time count over all days.
	 */
	private class TimeErrorCountColumn extends Column<Object>
	{
		@Override
		public String getFormat()
		{
			return "";
		}

		@Override
		public Object getObject(Object object)
		{
			Referee referee = (Referee)object;
			return refereeManager.getRedTimeCount(referee);
		}

		@Override
		public String getTitle()
		{
			return T.T("Inte tillgänglig (röd gubbe)");
		}
	}
	
	private class TimeErrorCountDayColumn extends Column<Object>
	{
		@Override
		public String getFormat()
		{
			return "";
		}

		@Override
		public Object getObject(Object object)
		{
			Referee referee = (Referee)object;
			return refereeManager.getRedTimeCountDay(referee, getSelectedOrFirstDay());
		}

		@Override
		public String getTitle()
		{
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM");
			return T.T("Inte tillgänglig (X)", sdf.format(getSelectedOrFirstDay().getBeginningOfDay().getTime()));
		}
	}
	
	/**
	 * Same-club count over all days.
	 */
	private class ClubErrorCountColumn extends Column<Object>
	{
		@Override
		public String getFormat()
		{
			return "";
		}

		@Override
		public Object getObject(Object object)
		{
			Referee referee = (Referee)object;
			return refereeManager.getClubCount(referee);
		}

		@Override
		public String getTitle()
		{
			return T.T("Samma förening som lag (brun gubbe)");
		}
	}
	
	private class ClubErrorCountDayColumn extends Column<Object>
	{
		@Override
		public String getFormat()
		{
			return "";
		}

		@Override
		public Object getObject(Object object)
		{
			Referee referee = (Referee)object;
			return refereeManager.getClubCountDay(referee, getSelectedOrFirstDay());
		}

		@Override
		public String getTitle()
		{
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM");
			return T.T("Samma förening som lag (X)", sdf.format(getSelectedOrFirstDay().getBeginningOfDay().getTime()));
		}
	}
	
	/**
	 * Same-nation count over all days.
	 */
	private class NationErrorCountColumn extends Column<Object>
	{
		@Override
		public String getFormat()
		{
			return "";
		}

		@Override
		public Object getObject(Object object)
		{
			Referee referee = (Referee)object;
			return refereeManager.getNationCount(referee);
		}

		@Override
		public String getTitle()
		{
			return T.T("Samma land som lag (brun gubbe)");
		}
	}
	
	private class NationErrorCountDayColumn extends Column<Object>
	{
		@Override
		public String getFormat()
		{
			return "";
		}

		@Override
		public Object getObject(Object object)
		{
			Referee referee = (Referee)object;
			return refereeManager.getNationCount(referee, getSelectedOrFirstDay());
		}

		@Override
		public String getTitle()
		{
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM");
			return T.T("Samma land som lag (X)", sdf.format(getSelectedOrFirstDay().getBeginningOfDay().getTime()));
		}
	}
	
	/**
	 * Wrong-licence count over all days.
	 */
	private class LicenseErrorCountColumn extends Column<Object>
	{
		@Override
		public String getFormat()
		{
			return "";
		}

		@Override
		public Object getObject(Object object)
		{
			Referee referee = (Referee)object;
			return refereeManager.getLicenseCount(referee);
		}

		@Override
		public String getTitle()
		{
			return T.T("Fel licens (lila gubbe)");
		}
	}
	
	private class LicenseErrorCountDayColumn extends Column<Object>
	{
		@Override
		public String getFormat()
		{
			return "";
		}

		@Override
		public Object getObject(Object object)
		{
			Referee referee = (Referee)object;
			return refereeManager.getLicenseCount(referee, getSelectedOrFirstDay());
		}

		@Override
		public String getTitle()
		{
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM");
			return T.T("Fel licens (X)", sdf.format(getSelectedOrFirstDay().getBeginningOfDay().getTime()));
		}
	}
		
	/**
	 * Lists the referee's match count per play day in order, separated by spaces. Counts 2, 0 and
	 * 1 build " 2 0 1", and the leading space is cut to "2 0 1". "-" when the referee has no
	 * matches, empty when the edition has no play days.
	 */
	private class MatchCount2Column extends Column<Object>
	{
		@Override
		public String getFormat()
		{
			return "";
		}

		@Override
		public Object getObject(Object object)
		{
			Referee referee = (Referee)object;
			int total =
				getAllMatches.getIntValue(
						sh.getEdition(), sh.getSubCup(), referee);
			
			if (total == 0) return "-";
			List<EditionDay> days = sh.getEdition().getPlayDays();
			String count = "";
			for(EditionDay day : days)
			{
				int dayCount =
					getMatches.getIntValue(
						sh.getEdition(), sh.getSubCup(), referee,
						day.getBeginningOfDay());
				
				count += " " + dayCount;
			}
			
			if (count.isEmpty()) return "";
			else return count.substring(1);
		}

		@Override
		public String getTitle()
		{
			return T.T("Matcher alla dagar");
		}
	}

	/**
	 * Recomputes the two summary lines at long-running priority. Unassigned matches are added up
	 * over the per-category rows and set against all matches; referees without matches are set
	 * against all referees. Each example link is enabled only when its count is above zero.
	 */
	private void updateInformation()
	{
		GUI.rm.queue(GUI.PRIORITY_LONG_RUNNING, new Runnable()
		{
			public void run()
			{
				DataSet ds = getMatchesWithNoReferees.runQuery(sh.getEdition(), sh.getSubCup());
				
				Map<Category, Integer> counts = new HashMap<Category, Integer>();
				int sum = 0;
				while (ds.next())
				{
					counts.put((Category)CategoryImpl.SQL.getEntity(ds.getInt("cid")), ds.getInt("count"));
					sum += ds.getInt("count");
				}
				
				int total =
					getMatchCount.getIntValue(sh.getEdition(), sh.getSubCup());
				GUI.setText(matchNoRef, sum + "/" + total);
				if (sum > 0)
				{
					GUI.setEnabled(showMatch, true);
				}
				else
				{
					GUI.setEnabled(showMatch, false);
				}
						
				List<Referee> refs = getRefereesWithNoMatches.getEntities(Referee.class, sh.getEdition(), sh.getSubCup(), sh.getEdition());
				List<Referee> all = getReferees.getEntities(Referee.class, sh.getEdition(), sh.getSubCup());

				GUI.setText(refNoMatch, refs.size() + "/" + all.size());
				if (!refs.isEmpty())
				{
					GUI.setEnabled(showReferee, true);
				}
				else
				{
					GUI.setEnabled(showReferee, false);
				}
			}
		});
	}
	
	/**
	 * Schedule components come from an RSCP built on refereeManager, so this must be called after
	 * the manager exists. Selecting a match formats its name with matchInformationFormat in an
	 * AsyncTask.
	 */
	public ScheduleComponentProvider getScheduleComponentCreator()
	{
		CompositeScheduleComponentProvider cscp = new CompositeScheduleComponentProvider();
		
		cscp.addCreator(new RSCP(refereeManager)
		{
			@Override
			public void matchSelected(final ReferreMatchComponent match, final Schedule schedule)
			{
				class AT extends AsyncTask
				{
					private String string;

					@Override
					protected void runTask()
					{
						string = match.getScheduleEntity().getEntity().getName()
								.format(matchInformationFormat);
					}

					@Override
					protected void updateGUI()
					{
					}
				}

				new AT().start();
			};
		});
		
		return cscp;
	}
	
	/**
	 * Returns a new entity provider with an RSEP on each call; every schedule load asks for its
	 * own.
	 */
	public ScheduleEntityProvider getScheduleEntityCreator()
	{
		CompositeScheduleEntityProvider csep = new CompositeScheduleEntityProvider(sh);
		csep.addCreator(new RSEP());
		
		return csep;
	}

	/**
	 * After a settings change the part refreshes and reloads its schedule tabs.
	 */
	@Override
	protected void settingsChanged()
	{
		refresh();
		showScheduleTabs();
	}
}
