/*
 * Builds a tab for a league registration post with two sections. The first holds check boxes for
 * the form's available times, grouped by weekday, and is only built when the form contains the
 * time task or part. The second holds a rank field and a combo for picking an earlier edition
 * whose rank is copied into the field. Ticking times writes a comma-joined list of millisecond
 * timestamps into pwm. setButtonBackground then colours boxes blue where the last revision differs
 * from the one before it, and red where the value in pwm differs from the stored post value. The
 * constructor registers a PostValueControl under Forms.TimeForm so that pwm refreshes reach
 * doRefresh. isUpdating keeps the rank text listener and the combo listener from undoing each
 * other.
 */
package renterio.regman.manager.tabs.league;

import common.DateCommaSet;
import common.T;
import common.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import modules.cup.iface.Edition;
import modules.cup.iface.Stage;
import modules.cup.iface.Team;
import modules.regman.iface.LeagueForm;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.LeaguePostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.team.TimeSubPostWrapper;
import modules.regman.wrap.util.ClubHistoryWrapper;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.ExpandableGroup;
import renterio.RowGrid;
import renterio.SelectionChangedListener;
import renterio.SyncRunnable;
import renterio.providers.content.ExtraItemProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.content.posts.PostValueControl;
import renterio.providers.content.posts.PostValueEntityCombo;
import renterio.providers.content.posts.PostValueManager;
import renterio.providers.content.posts.PostValueText;
import renterio.providers.label.LabelDecorator;
import renterio.providers.label.NameableLabelProvider;
import renterio.regman.manager.tabs.PostViewerTab;
import renterio.regman.manager.viewers.LeagueFormPostViewer;
import renterio.regman.manager.viewers.PostViewer;
import renterio.util.GUI;
import renterio.verifiers.VerifyNumberListener;

public class LeagueFormRankTimeTab extends PostViewerTab {
	
	
	
	/**
	 * Set to true only while the combo listener writes a rank into the text field. The modify
	 * listener then leaves the combo selection as it is.
	 */
	private boolean isUpdating;
	/**
	 * Sentinel for a manually typed rank. The filter and selection listener compare it by
	 * identity, so the same instance must be used everywhere.
	 */
	private static final String NO_EDITION = T.T("(Manuell)");
	
	/**
	 * Maps each available time to its check box. It is filled in createControl, and
	 * setButtonBackground and doRefresh look up boxes by these dates.
	 */
	private Map<Date, Button> timeButtons = new HashMap<Date, Button>();
	
	
	private PostValueText rank;
	private PostValueEntityCombo rankEdition;
	
	private LeagueFormPostViewer viewer;
	
	/**
	 * Both colours are created in the constructor and passed to GUI.disposer together with the
	 * parent in createControl.
	 */
	private Color blue, red;
	
	public LeagueFormRankTimeTab(LeagueFormPostViewer viewer) {
		super(viewer, SWT.NONE);
		this.viewer = viewer;
		setText(T.T("Ranking/Tider"));
		
		blue = GUI.SWTColor(GUI.RGB_BLUE);
		red = GUI.SWTColor(GUI.RGB_RED);
		
		// Only refresh matters here; it runs doRefresh. setPost and setManager do nothing, and
		// dispose listeners are attached to the tab's parent.
		viewer.formWrapper.pwm.register(PostViewer.Forms.TimeForm, new PostValueControl() {
			
			@Override
			public void setPost(PostValueManager.PostTemplate post) {}
			
			@Override
			public void setManager(PostValueManager pvm) {}
			
			@Override
			public void refresh(boolean updateControl) {
				refresh();
				
			}
			
			@Override
			public void refresh() {
				doRefresh();
				
			}
			
			@Override
			public void addControlDisposeListener(DisposeListener disposeListener) {
				getParent().addDisposeListener(disposeListener);
			}
		});
		
	}

	@Override
	protected Control createControl(Composite parent) {
		GUI.disposer(parent, blue, red);
		
		ColumnGrid cg = new ColumnGrid(parent, SWT.NONE);
		cg.setMargin(24);
		cg.setSpacing(24);
		
		if(viewer.formWrapper.getForm().containsAny(LeagueForm.FormTasks.TimeTask, LeagueForm.FormParts.TimePart)) {
			
			// Indexed by Calendar day constants, SUNDAY=1 through SATURDAY=7, so index 0 stays
			// unused. The literal indices below match these constants, and rows are added Monday
			// first, Sunday last.
			ColumnGrid[] dayGrid = new ColumnGrid[8];
		
			ExpandableGroup group = cg.createControl(ExpandableGroup.class, SWT.NONE, false);
			group.setText(T.T("Tider"));
			RowGrid rg = group.createBody(RowGrid.class, SWT.NONE);
			
			dayGrid[Calendar.MONDAY] = rg.createControl(ColumnGrid.class, SWT.NONE, true);
			CLabel label = dayGrid[2].createControl(CLabel.class, SWT.CENTER, false);
			GUI.setBold(label);
			label.setText(T.T("Måndag"));
			
			dayGrid[Calendar.TUESDAY] = rg.createControl(ColumnGrid.class, SWT.NONE, true);
			label = dayGrid[3].createControl(CLabel.class, SWT.CENTER, false);
			GUI.setBold(label);
			label.setText(T.T("Tisdag"));
			
			dayGrid[Calendar.WEDNESDAY] = rg.createControl(ColumnGrid.class, SWT.NONE, true);
			label = dayGrid[4].createControl(CLabel.class, SWT.CENTER, false);
			GUI.setBold(label);
			label.setText(T.T("Onsdag"));
			
			dayGrid[Calendar.THURSDAY] = rg.createControl(ColumnGrid.class, SWT.NONE, true);
			label = dayGrid[5].createControl(CLabel.class, SWT.CENTER, false);
			GUI.setBold(label);
			label.setText(T.T("Torsdag"));
			
			dayGrid[Calendar.FRIDAY] = rg.createControl(ColumnGrid.class, SWT.NONE, true);
			label = dayGrid[6].createControl(CLabel.class, SWT.CENTER, false);
			GUI.setBold(label);
			label.setText(T.T("Fredag"));
			
			dayGrid[Calendar.SATURDAY] = rg.createControl(ColumnGrid.class, SWT.NONE, true);
			label = dayGrid[7].createControl(CLabel.class, SWT.CENTER, false);
			GUI.setBold(label);
			label.setText(T.T("Lördag"));
			
			dayGrid[Calendar.SUNDAY] = rg.createControl(ColumnGrid.class, SWT.NONE, true);
			label = dayGrid[1].createControl(CLabel.class, SWT.CENTER, false);
			GUI.setBold(label);
			label.setText(T.T("Söndag"));
			
			for(Date d : viewer.formWrapper.getForm().getTeamSubForm().getTimeSubForm().getAvailableTimes()) {
				// Each time lands in the column for its weekday. For example, a date on a
				// Wednesday goes to dayGrid[4], labelled with its hour and minute after leading
				// spaces.
				Button b = dayGrid[Util.createFromDate(d).get(Calendar.DAY_OF_WEEK)].createControl(Button.class, SWT.CHECK, false);
				b.setText(Util.toUpperCase(new SimpleDateFormat("   HH:mm").format(d)));
				b.addSelectionListener(new SelectionAdapter() {
					
					@Override
					public void widgetSelected(SelectionEvent e) {
						// The whole selection is rebuilt from every box, not just the one toggled.
						// For example, boxes for millisecond values 1000 and 2000 both ticked give
						// "1000,2000," and then "1000,2000" after trimming. The order follows
						// HashMap iteration.
						LeaguePostWrapper lpw = (LeaguePostWrapper) post;
						TimeSubPostWrapper tispw = lpw.getOnlyTeam().getTimePost();
						Set<Date> times = tispw.getTimes();
						Set<Date> revisedTimes = new HashSet<Date>();
						String timeString = "";
						for(Date d : timeButtons.keySet()) {
							if(timeButtons.get(d).getSelection() ) {
								revisedTimes.add(d);
								timeString += d.getTime() + ",";
							}
						}
						// drop the trailing separator, if any time is selected
						if(timeString.endsWith(","))
							timeString = timeString.substring(0, timeString.lastIndexOf(','));
						// When the ticked set equals the stored times, the stored raw value is
						// passed back unchanged. The value in pwm then matches the stored one
						// exactly, whatever order the rebuilt string would have had.
						if(revisedTimes.equals(times)) {
							viewer.formWrapper.pwm.change(PostValueManager.PostValueKey.make(TimeSubPostWrapper.TimeFields.Times), tispw, tispw.getPost().getValue(TimeSubPostWrapper.TimeFields.Times).get());
						}
						else {
							viewer.formWrapper.pwm.change(PostValueManager.PostValueKey.make(TimeSubPostWrapper.TimeFields.Times), tispw, timeString);
						}
						setButtonBackground();
					}
				});
				timeButtons.put(d, b);
				
			}
		}
		
		ExpandableGroup group = cg.createControl(ExpandableGroup.class, SWT.NONE, false);
		group.setText(T.T("Ranking"));
		RowGrid rg = group.createBody(RowGrid.class, SWT.NONE);
		
		rg.createControl(CLabel.class, SWT.NONE, false).setText(T.T("Ranking:"));
		// Rank is bound to the Team form and accepts numeric input only, through
		// VerifyNumberListener.
		rank = rg.createControl(PostValueText.class, SWT.BORDER  ,false, 60);
		viewer.formWrapper.pwm.register(PostViewer.Forms.Team, rank);
		rank.setKey(TeamSubPostWrapper.TeamFields.Rank);
		rank.addVerifyListener(new VerifyNumberListener());
		rank.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent arg0) {
				// Typing a rank by hand switches the combo back to the manual entry, unless the
				// text was set by the combo listener.
				if(isUpdating)
					return;
				rankEdition.getCombo().setSelection(new StructuredSelection(NO_EDITION));
				
			}
		} );
		rg.createControl(CLabel.class, SWT.NONE, false).setText(" från utgåva: ");
		rankEdition = rg.createControl(PostValueEntityCombo.class, SWT.READ_ONLY, true);
		rankEdition.setDefaultValue(NO_EDITION);
		// Keeps the manual entry and every edition other than the current one whose initial stage
		// exists and is a league stage.
		rankEdition.addFilter(new ViewerFilter() {
			
			@Override
			public boolean select(Viewer arg0, Object parent, Object object) {
				if(object == NO_EDITION)
					return true;
				
				Edition edition = (Edition) object;
				if(edition.getInitialStage() == null)
					return false;
				return
					!object.equals(viewer.formWrapper.sh.getEdition()) &&
					edition.getInitialStage().getType() == Stage.StageType.league;
			}
		});
		
		// Puts the manual entry ahead of the editions in the combo's list.
		rankEdition.getCombo().setContentProvider(new ExtraItemProvider(new ListContentProvider()) {
			public Object[] getFirst() {
				return new Object[] { NO_EDITION };
			}
		});
		
		NameableLabelProvider nlp = new NameableLabelProvider("<'name'>", rankEdition.getCombo());
		nlp.setDecorator(new LabelDecorator() {
			
			
			@Override
			public String decorate(String original, Object object) {
				// Adds the club's team name from that edition in parentheses when it differs from
				// the post's current name. Otherwise the edition's label is shown unchanged.
				if(object instanceof Edition) {
					Edition e = (Edition) object;
					LeaguePostWrapper lpw = (LeaguePostWrapper) post;
					ClubHistoryWrapper chw = new ClubHistoryWrapper(lpw.getRegClub().getNameClub());
					Team team = chw.getTeam(e, viewer.formWrapper.sh.getSubCup(),
							lpw.getOnlyTeam().getCategory());
					
					String name = team.getName().get("name");
					String lname = lpw.getName().get("name");
					if(lname.equals(name))
						return original;
					return original + " (" + name + ")";
				}
				return original;
			}
		});
		rankEdition.getCombo().setLabelProvider(nlp);
		viewer.formWrapper.pwm.register(PostViewer.Forms.Team, rankEdition);
		rankEdition.setKey(TeamSubPostWrapper.TeamFields.RankEdition);
		rankEdition.getCombo().getCombo().setVisibleItemCount(10);
		rankEdition.getCombo().addSelectionChangedListener(new SelectionChangedListener<Object>() {

			@Override
			public void selectionChanged(Object object) {
				if(isUpdating)
					return;
				// Null and the manual entry leave the rank text as it is. Only a real edition
				// fetches a rank.
				if(object == null || object == NO_EDITION)
					return;
				
				LeaguePostWrapper lpw = (LeaguePostWrapper) post;
				ClubHistoryWrapper chw = new ClubHistoryWrapper(lpw.getRegClub().getNameClub());
				// Looks up the club's rank for this team's category in the chosen edition. It is
				// written into the field with isUpdating set, so the modify listener does not
				// reset the combo.
				int rank = chw.getRank((Edition) object, viewer.formWrapper.sh.getSubCup(),
						lpw.getOnlyTeam().getCategory());
				isUpdating = true;
				LeagueFormRankTimeTab.this.rank.setText("" + rank);
				isUpdating = false;
				
			}
			
		});
		
		
		return cg;
	}
	
	
	

	@Override
	protected void doRefresh() {
		LeaguePostWrapper lpw = (LeaguePostWrapper) post;
		// A null post skips the whole refresh.
		if(lpw != null) {
			final ClubHistoryWrapper wrapper = new ClubHistoryWrapper(lpw.getRegClub().getNameClub());
			new SyncRunnable<Object>() {

				@Override
				public Object run() {
					// The combo input is the club's older editions for this sub-cup and team
					// category, and the filter above is applied on top of it.
					rankEdition.getCombo().setInput(wrapper.getOldEditions(viewer.formWrapper.sh.getSubCup(),
							lpw.getOnlyTeam().getCategory()));
					rankEdition.refresh();
					return null;
				}
			}.start();
			
			// Reads the times currently held by pwm, which setButtonBackground compares with the
			// stored post value. Unsaved ticks therefore survive a refresh.
			Set<Date> times = new DateCommaSet(viewer.formWrapper.pwm.getSetting(
					PostValueManager.PostValueKey.make(TimeSubPostWrapper.TimeFields.Times), lpw.getOnlyTeam().getTimePost()));
			final Set<Date> dates = times;
			
			new SyncRunnable<Object>(){

				@Override
				public Object run() {
					for(Date d : timeButtons.keySet())
						timeButtons.get(d).setSelection(dates.contains(d));
					setButtonBackground();
					return null;
				}
				
			}.start();
			
		}
	
	}
	
	/**
	 * Blue marks the symmetric difference between the stored times and the previous revision's
	 * times, for a revised post. For example, stored {A,B} and previous {B,C} give overlap {B}, so
	 * A and C turn blue. With no previous revision, every stored time turns blue. Red then marks
	 * the symmetric difference between the stored times and the value in pwm, and is applied last,
	 * so it overrides blue.
	 */
	private void setButtonBackground() {
		LeaguePostWrapper lpw = (LeaguePostWrapper) post;
		PostWrapper tpw = lpw.getOnlyTeam().getTimePost();
		
		
		// Clears old colours first, so boxes that no longer differ lose their highlight.
		for(Button b : timeButtons.values())
			b.setBackground(null);
		
		Set<Date> dates = new DateCommaSet(tpw.getPost().getValue(TimeSubPostWrapper.TimeFields.Times));
		
		if(viewer.formWrapper.pwm.isRevised(tpw,
				PostValueManager.PostValueKey.make(TimeSubPostWrapper.TimeFields.Times))) {
			Set<Date> currDates = new HashSet<Date>(dates);
			Set<Date> oldDates = new HashSet<Date>();
			if(tpw.getPost().getLastRevision().previous() != null)
				oldDates.addAll(new DateCommaSet(tpw.getPost().getLastRevision()
						.previous().getValue(TimeSubPostWrapper.TimeFields.Times)));
			
			
			Set<Date> temp = new HashSet<Date>(dates);
			temp.retainAll(oldDates);
			currDates.removeAll(temp);
			oldDates.removeAll(temp);
			for(Date d : currDates) 
				timeButtons.get(d).setBackground(blue);
			for(Date d : oldDates) 
				timeButtons.get(d).setBackground(blue);
		}
		if(viewer.formWrapper.pwm.isChanged(tpw,
				PostValueManager.PostValueKey.make(TimeSubPostWrapper.TimeFields.Times))) {
			Set<Date> currDates = new HashSet<Date>(dates);
			Set<Date> newDates = new HashSet<Date>(new DateCommaSet(
					viewer.formWrapper.pwm.getSetting(PostValueManager.PostValueKey.make(TimeSubPostWrapper.TimeFields.Times),
					tpw)));
			
			Set<Date> temp = new HashSet<Date>(dates);
			temp.retainAll(newDates);
			
			currDates.removeAll(temp);
			newDates.removeAll(temp);
			
			for(Date d : currDates) 
				timeButtons.get(d).setBackground(red);
			for(Date d : newDates) 
				timeButtons.get(d).setBackground(red);
			
		}
		
	}
	
	

}
