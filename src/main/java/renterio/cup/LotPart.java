/*
 * Builds the draw screen for the current edition and subcup: an overview stack item listing every
 * lot category, and a per-category item with a free-teams table, a reserve-teams table, a tab
 * folder of stage and conference tabs, and a side story panel. createStackItems must build the
 * widgets first, because show, createStageTabs and setCategory all write into bodyFolder,
 * overviewGrid and the viewers. Choosing a category from the menu or an overview link goes through
 * setCategory, which swaps the conference tabs and then resolves the stage. setStage and
 * updateTeams then reload the tables and the current stage tab. The category, stage and colorer
 * fields are the shared state that every tab and viewer reads.
 */
package renterio.cup;

import algorithm.conference.ConferencePlayoffLotterUtil;

import common.HashListMap;
import common.HashMatrix;
import common.LocalTask;
import common.LotUtil;
import common.ProgressListener;
import common.T;
import common.cache.Cached;
import common.cache.Taints;
import common.context.Context;

import db.Query;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.EntityFactory;
import modules.common.iface.messages.Mail;
import modules.common.iface.messages.Message;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Category;
import modules.cup.iface.Conference;
import modules.cup.iface.Cup;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.LinkTeam;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.impl.LocalCategoryImpl;
import modules.cup.impl.TournamentImpl;
import modules.regman.iface.PlayerQuestion;
import modules.regman.iface.Revision;
import modules.regman.impl.PlayerQuestionImpl;
import modules.regman.wrap.team.TeamSubPostWrapper;

import common.Util;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.ColumnGrid;
import renterio.ExpandableGroup;
import renterio.Icon;
import renterio.ImageButton;
import renterio.ImageLinkButton;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.ScrolledComposite;
import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.TabFolderWithClose;
import renterio.async.ASyncRunnable;
import renterio.async.AsyncTask;
import renterio.cup.conference.ConferenceEndStageTab;
import renterio.cup.conference.ConferenceQualificationStageTab;
import renterio.cup.conference.ConferenceStageTab;
import renterio.cup.conference.SingleConferenceComposite;
import renterio.cup.conference.SingleGroupConferenceStageTab;
import renterio.cup.conference.actions.DealTeamsAction;
import renterio.cup.conference.colorers.AreaColorer;
import renterio.cup.conference.colorers.ArrivalColorer;
import renterio.cup.conference.colorers.AssociationColorer;
import renterio.cup.conference.colorers.CityColorer;
import renterio.cup.conference.colorers.ConferenceColorer;
import renterio.cup.conference.colorers.DepartureColorer;
import renterio.cup.conference.colorers.NationColorer;
import renterio.cup.conference.colorers.PlayoffColorer;
import renterio.cup.conference.colorers.PostalAdminArea1Colorer;
import renterio.cup.conference.colorers.PostalAdminArea2Colorer;
import renterio.cup.conference.colorers.PostcodeColorer;
import renterio.cup.conference.colorers.RegionColorer;
import renterio.cup.conference.colorers.RegistrationCategoryColorer;
import renterio.cup.conference.colorers.ScheduleRuleColorer;
import renterio.cup.conference.colorers.TeamDependencyColorer;
import renterio.cup.conference.columns.AreaColumn;
import renterio.cup.conference.columns.ArrivalColumn;
import renterio.cup.conference.columns.CityColumn;
import renterio.cup.conference.columns.DistrictColumn;
import renterio.cup.conference.columns.LodgingColumn;
import renterio.cup.conference.columns.NationColumn;
import renterio.cup.conference.columns.PlayerQuestionColumn;
import renterio.cup.conference.columns.PostcodeColumn;
import renterio.cup.conference.columns.RegionColumn;
import renterio.cup.conference.columns.TeamTypeColumn;
import renterio.cup.conference.dialog.LoadGameTemplateDialog;
import renterio.cup.conference.dialog.SaveGameTemplateDialog;
import renterio.cup.league.LeagueStageTab;
import renterio.cup.overview.CategoryLotOverviewControl;
import renterio.cup.overview.LotOverviewLayout;
import renterio.cup.playoff.PlayoffStageTab;
import renterio.dialog.MergeCategoriesDialog;
import renterio.dialog.MessageDialog;
import renterio.dialog.ProgressDialog;
import renterio.dialog.ProgressDialog_New;
import renterio.dialog.QuestionDialog;
import renterio.main.HeaderComposite;
import renterio.main.ToolbarProgramPart;
import renterio.providers.ViewerHandler;
import renterio.providers.content.CollectionContentProvider;
import renterio.providers.content.EntityProvider;
import renterio.providers.content.ExtraItemProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.ColumnTableLabelProvider;
import renterio.providers.label.LabelDecorator;
import renterio.providers.label.NameableTableLabelProvider;
import renterio.providers.label.SimpleViewer;
import renterio.providers.label.StandardLabelProvider;
import renterio.regman.manager.column.Column;
import renterio.regman.manager.filters.SearchFilter;
import renterio.settings.dialog.SettingsDialog;
import renterio.settings.dialog.holders.stages.StageTemplateSettingsHolder;
import renterio.sorters.SuffixableSorter;
import renterio.util.GUI;
import renterio.wizard.WizardDialog;
import renterio.wizard.beginlot.BeginLotWizard;

/**
 * The program part for lottery.
 */
@SuppressWarnings("restriction")
public class LotPart extends ToolbarProgramPart{
	/**
	 * Sentinel shown first in the coloring combo. The label provider and the selection listener
	 * compare against it with ==, so it must stay this one instance.
	 */
	private static final String NO_COLORING = T.T("(Ingen f\u00e4rgl\u00e4ggning)");
	
	
	//Go-stage stuff
	private static final Query getRegClubs = new Query(LotPart.class, 123, "SELECT DISTINCT rc.* FROM cm.entityView_teams AS t, "+
			"\t\tclub.registrationClubs AS rc"+
			"\tWHERE t.clubid = rc.id AND t.editionId = %d AND t.subcupId = %d AND t.categoryId =%d");
	
	/**
	 * Counts the matches of one edition and subcup that are placed on the schedule. The two %d
	 * slots are filled in the order edition, then subcup. The clear-lot action uses it to refuse
	 * clearing while the count is above zero.
	 */
	@Cached(Taints.schedule) static final Query getScheduledMatchCount = new Query(LotPart.class, 23987, 
				"SELECT count(*) FROM sched.scheduleEntities, cm.matches, cm.rounds, cm.divisions" +
				"\t\tWHERE scheduleEntities.entityId = matches.id " +
				"\t\t\tAND matches.roundId = rounds.id " +
				"\t\t\tAND rounds.divisionId = divisions.id" +
				"\t\t\tAND divisions.editionId = %d" +
				"\t\t\tAND divisions.subcupId = %d");
	
	//right-side information panel content
	private ColumnGrid requests;
	
	/**
	 * Holds one tab per stage plus ad-hoc conference tabs. Its selection listener maps the chosen
	 * item back to a stage.
	 */
	private TabFolderWithClose bodyFolder;
	
	/**
	 * Keyed by stage and kept in step with the tabs map by createStageTabs. The LinkedHashMap
	 * keeps insertion order, so iteration follows the order in which tabs were built.
	 */
	private Map<Stage, StageTab> stageTabs = new LinkedHashMap<Stage, StageTab>();
	/**
	 * Reverse lookup from a tab item to its StageTab. Conference tab items are never put here,
	 * which is how the listeners tell the two kinds apart.
	 */
	private Map<TabItem, StageTab> tabs = new LinkedHashMap<TabItem, StageTab>();
	
	
	
	//Major swt stuff
	private ColumnGrid overviewComposite;
	/**
	 * Rebuilt from scratch by createOverview. Its children alternate between a category control
	 * and a RowGrid for an optional merge note.
	 */
	private ColumnGrid overviewGrid;
	private SashForm sash;
	private ColumnGrid singleStageComposite;
	public TableViewer freeTeamsViewer;
	public TableViewer notFreeTeamsViewer;
	/**
	 * Read-only combo listing NO_COLORING and every colorer from getColorers.
	 */
	private StructuredViewer colorCombo;
	/**
	 * Current colorer, or null when no coloring is chosen. setColorer pushes it to every stage
	 * tab, every conference composite and the free-teams background.
	 */
	private ConferenceColorer colorer;
	
	/**
	 * Selected category, or null while the overview is shown. updateTeams and updateTab do nothing
	 * while it is null.
	 */
	private Category category;
	/**
	 * Stage whose tab is active. setStage reads its name, so it must not be null there.
	 */
	public Stage stage;
	
	private HeaderComposite notFreeTeamsGroup;
	/**
	 * Label provider of the free-teams table. Besides the text, it colors the first column and
	 * keeps the sum viewer up to date.
	 */
	private ColumnTableLabelProvider ctlp;
	
	private StackItem chooseCategoryItem;
	
	public ColumnGrid legend;
	
	/**
	 * Progress preview of the single selected category, shown above the sash.
	 */
	private CategoryLotOverviewControl selectedCategoryOverview;
	
	/**
	 * Subcup last seen by show(). A change resets the part to the overview. runTask in updateTeams
	 * also reads this field rather than the handler's subcup.
	 */
	private SubCup subcup;
	
	private StackItem overviewItem;
	
	/**
	 * Both fields are overwritten whenever the rank-one conference tab is built. setCategory shows
	 * one or the other inside the composite tab.
	 */
	private SingleGroupConferenceStageTab singleConferenceTab;
	private ConferenceStageTab multiConferenceTab;

	/**
	 * Pairs a folder item with its conference composite. Leaving a category disposes the item but
	 * keeps the control, so item is replaced each time the category is selected again.
	 */
	private static class ConferenceTab{
		TabItem item;
		SingleConferenceComposite control;
		
		public ConferenceTab(TabItem item, SingleConferenceComposite control) {
			this.item = item;
			this.control = control;
		}
	}
	
	/**
	 * Open conference tabs, indexed by category and then by conference. Composites survive
	 * category switches and are reattached to fresh items when their category returns.
	 */
	private HashMatrix<Category, Conference, ConferenceTab> conferenceTabs = new HashMatrix<Category,Conference,ConferenceTab>();

	/**
	 * Its label is changed to name the selected category in setCategory.
	 */
	private ImageLinkButton autoLotCategory;

	/**
	 * Created only when the developer-context or cup-name check in createStackItems passes, and
	 * null otherwise. setCategory repeats the same check before touching it.
	 */
	private ImageLinkButton saveTemplate;

	private ImageLinkButton loadTemplate;

	private HeaderComposite freeTeamsGroup;
	@Override
	public void setSelectionHandler(SelectionHandler sh) {
		super.setSelectionHandler(sh);
	}
	
	@Override
	public Color getButtonColor() {
		// First colour of the system triad returned by GUI.
		return GUI.getSystemTriade()[0];
	}
	
	@Override
	public String getButtonLabel() {
		return T.T("Lotta");
	}
	
	/**
	 * Tabs are synced before the overview so that overview links find their stage tabs. A changed
	 * subcup clears the category and returns to the overview, but only once the content exists.
	 */
	@Override
	public void show() {//TODO when the subcup changes, recreate everything
		
		createStageTabs();
		createOverview();
		
		if(!Util.equals(sh.getSubCup(), subcup)){
			subcup = sh.getSubCup();
			if(isContentCreated()){
				setCategory(null);
				setSelection(overviewItem);
			}
		}
	}
	
	@Override
	public boolean prepare() throws Exception {
		// The BeginLotWizard runs only if the lot has not been started for this subcup. An open()
		// result of 0 tags both Lot_started and Scheduling_started. Any other result makes prepare
		// return false.
		if(!sh.getEdition().hasStatusTag(sh.getSubCup(), Edition.EditionStatusTags.Lot_started)){
			BeginLotWizard wizard = new BeginLotWizard(sh,sh.getEdition(), sh.getSubCup());
			
			WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell());
			dialog.setWizard(wizard);
			if(dialog.open() == 0){
				sh.getEdition().tagEditionStatus(sh.getSubCup(), Edition.EditionStatusTags.Lot_started);
				sh.getEdition().tagEditionStatus(sh.getSubCup(), Edition.EditionStatusTags.Scheduling_started);
			}else{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Refreshes the overview of all lottery categories (overviewGrid), and the preview of the
	 * currently selected category (selectedCategoryOverview)
	 */
	public void refreshOverview() {
		// selectedCategoryOverview is built in createStackItems, so this must not run before it.
		selectedCategoryOverview.refresh();
		
		for(Control c : overviewGrid.getChildren()){
			
			// Skips the RowGrid children that carry merge notes.
			if(c instanceof CategoryLotOverviewControl){
				CategoryLotOverviewControl cloc = (CategoryLotOverviewControl) c;
				
				cloc.refresh();
			}
		}
	}
	
	/**
	 * Clears overviewGrid and refills it with one control per lot category, plus an extra note row
	 * for merged categories. Each call also registers an anonymous viewer with the handler, so a
	 * handler refresh re-runs refreshOverview and prunes conference tabs.
	 */
	private void createOverview() {
		
		List<LocalCategory> categories = sh.getTournament().getLotCategories();
		overviewGrid.clear();
		
		sh.addAnonymousViewer(new SimpleViewer(overviewGrid){
			@Override
			public void refresh() {
				refreshOverview();
				if(category != null){
					for(Conference c : conferenceTabs.columns(category).keySet()){
						// A conference that reloads to null is treated as deleted. Its tab item
						// and composite are both disposed so nothing in the folder points at it.
						if(EntityFactory.reload(c) == null){
							ConferenceTab tab = conferenceTabs.removeKey(category, c);
							tab.item.dispose();
							tab.control.dispose();
						}
					}
					bodyFolder.layout();
				}
			}
		});
		// One layout object is shared by every category control, so their columns line up across
		// rows.
		final LotOverviewLayout layout = new LotOverviewLayout();
		
		for(final LocalCategory category : categories){
			final CategoryLotOverviewControl cloc = overviewGrid.createControl(CategoryLotOverviewControl.class, SWT.NONE, false);
			cloc.setCategory(category);
			cloc.setLayout(layout);
			cloc.addHyperlinkListener(new HyperlinkAdapter(){
				@Override
				public void linkActivated(HyperlinkEvent e) {
					// A draw may have added a stage since the tabs were built; it needs its tab.
					createStageTabs();
					// setCategory runs before the stage is chosen because it resets the stage from
					// whatever tab is selected.
					setCategory(category.getCategory());
					chooseCategoryItem.setWrappedSelection(category.getNameString());
					if(e.getHref() instanceof Stage){
						stageTabs.get(e.getHref()).select();
						setStage((Stage) e.getHref());
					}
				}
			});
			layout.addControl(cloc);
			
			RowGrid rg = overviewGrid.createControl(RowGrid.class, SWT.NONE, false);
			rg.removeMargins();
			rg.setMarginBottom(3);
			// Only categories of type GameSchedule get the merge note and the undo link. The
			// negative indent pulls the note up under the control it belongs to.
			if(category.getCategoryType() == LocalCategoryImpl.CategoryType.GameSchedule){
				((GridData) rg.getLayoutData()).verticalIndent = -4;
				final CLabel label = rg.createControl(CLabel.class, SWT.NONE, false);
				label.setText(T.T("* X is merged using all registrations from Y", category.getNameString(), common.Util.join(category.getRegistrationCategories(), "<'shortName'>", ", ", T.T(" and "))));
				GUI.setGray(label);
				
				final Hyperlink link = rg.createControl(Hyperlink.class, SWT.NONE, false);
				GUI.makeLinky(link);
				GUI.setForeground(link, GUI.SWTColor(GUI.RGB_RED_BLACK));
				link.setText(T.T("Undo merger..."));
				link.addHyperlinkListener(new HyperlinkAdapter(){
					public void linkActivated(org.eclipse.ui.forms.events.HyperlinkEvent e) {
						final String labels = common.Util.join(category.getRegistrationCategories(), "<'shortName'>", ", ", T.T(" and "));
						int answer = QuestionDialog.openQuestion(T.T("Undo merger..."), T.T("Are you sure you want to undo the merger between X?\nThis action will also clear all games in Y!", labels, category.getNameString()), T.T("Yes, undo the merger"), T.T("No, abort"));
						// Answer 0 is the first button, the confirming one.
						if(answer == 0){
							ProgressDialog_New pd = new ProgressDialog_New(new LocalTask() {
								@Override
								public void run(ProgressListener pl) {
									// The total equals the number of registration categories plus
									// three later steps. With two merged categories that gives 5
									// units: one per reset, then one after the team move, one
									// after the divisions are removed and one after the category
									// is removed.
									pl.begin(T.T("Undoing merger between X", labels),  T.T("Undoing merger between X", labels), category.getRegistrationCategories().size() + 3); //+3 for removal steps
									// Each source category goes back to a standalone Complete
									// category with an empty suffix and no lot category.
									for(LocalCategory regCat : category.getRegistrationCategories()){
										regCat.setCategoryType(LocalCategoryImpl.CategoryType.Complete);
										regCat.setRegistrationSuffix("");
										regCat.setLotCategory(null);
										pl.work(1);
									}
									
									// A nested progress phase with one unit per team.
									// updateManifestation is called on each team's sub-post
									// wrapper, after the source categories have been reset.
									pl.begin(T.T("Moving teams back", category.getNameString()), "", category.getTeams().size());
									for(Team t : category.getTeams()){
										t.getSubPostWrapper().updateManifestation();
										pl.work(1);
									}
									pl.end(null);
									pl.work(1);
									
									// The merged category is unbound and its divisions removed
									// before the category itself is removed.
									category.unbind();
									for(Division div : category.getDivisions()){
										div.remove();
									}
									pl.work(1);
									category.remove();
									pl.work(1);
									pl.end(null);
								}
							});
							// The task runs to completion before the overview is rebuilt, so the
							// removed category no longer appears.
							pd.open();
							pd.run();
							
							createOverview();
						}
					}
				});
			}
		}
		
		// Lays out the rebuilt children, then redraws the body so the new rows appear.
		overviewGrid.layout();
		body.redraw();
	}
	
	/**
	 * Syncs the tabs with the edition's stages and does nothing when both sets are equal.
	 * Otherwise it disposes tabs of vanished stages, then walks the current stages. Survivors get
	 * a new index and a refresh, and new stages get a fresh tab. The category is cleared
	 * afterwards, so callers that want to keep it, like the preview link, must set it again.
	 */
	private void createStageTabs(){
		Set<Stage> stages = sh.getEdition().getStages();
		Set<Stage> existing = new HashSet<Stage>(stageTabs.keySet());
		if(!stages.equals(existing)){
			Set<Stage> deathRow = new HashSet<Stage>(existing);
			deathRow.removeAll(stages);
			for(Stage stage : deathRow){
				tabs.remove(stageTabs.get(stage).getTabItem());
				stageTabs.get(stage).dispose();
				stageTabs.remove(stage);
			}
			Iterator<Stage> iterator = stages.iterator();
			// The index follows the iteration order of the edition's stage set.
			for(int i=0;i<stages.size();i++){
				Stage stage = iterator.next();
				

				if(existing.contains(stage)){
					stageTabs.get(stage).setIndex(i);
					stageTabs.get(stage).doRefresh();
				}else{
					// A new tab receives the current colorer and handler before createBody, so it
					// can use them while building its controls.
					StageTab stageTab = createStageTab(stage);
					stageTab.setColorer(colorer);
					stageTab.setSelectionHandler(sh);
					stageTab.setIndex(i);
					
					// Preforms actual creation specific to StageType
					stageTab.createBody(bodyFolder);
					
					tabs.put(stageTab.getTabItem(), stageTab);
					stageTabs.put(stage, stageTab);
				}
				
			}
			// Clears the category-specific conference tabs and falls back to the first stage in
			// the set.
			setCategory(null);
			setStage(stages.iterator().next());
		}
	}
	
	
	/**
	 * 
	 * @param stage The stage that needs a new/updated tab
	 * @return The created tab
	 */
	private StageTab createStageTab(Stage stage){
		// A conference stage with rank above 1 gets an end tab if its transition has no targets,
		// otherwise a qualification tab. Any other conference stage gets a composite holding both
		// a multi-conference and a single-group tab. Stage types not listed here yield null.
		switch(stage.getType()){//TODO if the folder is redrawn, what happens?
			case conference:
				if(stage.getRank() > 1){
					if(stage.getTransition().getTargets().isEmpty()){// no targets => end stage
						return new ConferenceEndStageTab(this, stage);
							
					}else{
						return new ConferenceQualificationStageTab(this, stage);
						
					}
				}
				singleConferenceTab = new SingleGroupConferenceStageTab(this, stage);
				multiConferenceTab  = new ConferenceStageTab(this, stage);
				
				CompositeStageTab tab = new CompositeStageTab(this, stage);
				tab.addTab(multiConferenceTab);
				tab.addTab(singleConferenceTab);
				
				return tab;
			case league:
				return new LeagueStageTab(this, stage);
			case playoff:
				return new PlayoffStageTab(this, stage);
		}
		return null;
	}

	@Override
	public void doRefresh() {
		// Re-setting the same colorer runs forceClear and pushes it to every tab again before the
		// teams are reloaded.
		if(colorer != null){//refresh key values etc.
			setColorer(colorer);
		}
		updateTeams();
	}

	@Override
	protected void settingsChanged() {
		// Stage templates may have changed, so the tabs are synced again before the overview is
		// rebuilt.
		createStageTabs(); // Recreates tabs with new TabType
		
		createOverview();
		selectedCategoryOverview.refresh();
	}


	/**
	 * The legend sits on top and the requests grid fills the remaining space. The sash starts this
	 * pane at weight 0.
	 */
	protected Composite createStoryPanel(Composite parent) { // right-side information panel
		ColumnGrid cg = new ColumnGrid(parent,SWT.BORDER);
		legend = cg.createControl(ColumnGrid.class, SWT.NONE, false);
		requests = cg.createControl(ColumnGrid.class, SWT.NONE, true);
		requests.setPack(false);
		
		GUI.setBackground(cg, GUI.SWTColor(SWT.COLOR_WHITE));
		
		return cg;
	}

	/**
	 * Redraw stays off for the whole swap. The previous category's conference items are disposed
	 * while their composites are kept hidden. The flag records whether one of them was the
	 * selected tab. After the new category's tabs and teams are set up, the stage is resolved from
	 * whatever tab ends up selected.
	 */
	public void setCategory(Category category) {
		setRedraw(false);
		boolean customSelected = false;
		if(this.category != null){
			for(ConferenceTab tab : conferenceTabs.columns(this.category).values()){
				if(!tab.item.isDisposed()){
					customSelected |= bodyFolder.getSelection() == tab.item;
					// Detaching the control before disposing the item keeps the composite alive
					// for later reuse.
					tab.control.setVisible(false);
					tab.item.setControl(null);
					tab.item.dispose();
				}
			}
		}
		this.category = category;
		if(category != null){
			sh.set(category);
			//when developing...
			if(Context.getContext().isDeveloperContext() || sh.getCup().getNameString().contains("\u00c5hus") || sh.getCup().getNameString().contains("Simamoti\u00f0")){

				saveTemplate.setText(T.T("Spara X som mall", category.getShortName()));
			}
			
			autoLotCategory.setText(T.T("Lotta X automatiskt", category.getShortName()));
			selectedCategoryOverview.setCategory(category.getLocal(sh.getSubCup(), sh.getEdition()));
			selectedCategoryOverview.layout();
			
			LocalCategory lc = category.getLocal(sh.getSubCup(), sh.getEdition());
			boolean onlyFirstStage = lc.getRuleTemplate().lotOnlyFirstStage();
			// The single-group tab is used when the rule template asks for a single conference and
			// the initial stage has fewer than two divisions. For example, one division gives
			// true, while two give the multi-conference tab.
			boolean singleConference = lc.getRuleTemplate().getSingleConference() && lc.withStage(sh.getEdition().getInitialStage()).getDivisions().size() < 2;
			for(StageTab tab : tabs.values()){
				if(tab instanceof CompositeStageTab){
					((CompositeStageTab)tab).showTab(singleConference? singleConferenceTab : multiConferenceTab);
				}
				tab.setCategory(category);
				// When the template draws only the first stage, tabs with rank above 1 are
				// disabled.
				if(tab.getStage().getRank() > 1){
					tab.setEnabled(!onlyFirstStage);
				}
			}
			
			for(final Conference c : conferenceTabs.columns(this.category).keySet()){
				// Conferences that still exist get a new item with their saved composite. Deleted
				// ones lose their composite.
				if(EntityFactory.reload(c) != null){
					ConferenceTab tab = conferenceTabs.get(this.category, c);
					String name = c.getName().format(Context.getContext().getCup().getFormats().format("<*'conference_simple'*>"));
					// The listener passed to createItem sets the conference's stage, selects that
					// stage's tab and forgets the conference.
					tab.item = bodyFolder.createItem(name, new SelectionAdapter(){
						@Override
						public void widgetSelected(SelectionEvent e) {
							setStage(c.getStage());
							bodyFolder.setSelection(stageTabs.get(c.getStage()).item);
							conferenceTabs.removeKey(c.getLocalCategory(), c);
						}
					});
					tab.item.setControl(tab.control);
					tab.control.setVisible(true);
				}else{
					ConferenceTab tab = conferenceTabs.removeKey(this.category, c);
					tab.control.dispose();
				}
			}
			bodyFolder.layout();
			bodyFolder.setSelection(bodyFolder.getSelection());
		}
		updateTeams();
		updateTab();
		
		updateRequests();
		
		// The previously selected conference item was disposed, so the folder falls back to its
		// first tab.
		if(customSelected){
			bodyFolder.selectFirst();
		}
		TabItem ti = bodyFolder.getSelection();
		// Only stage tabs are in the map, so a selected conference tab leaves the stage as it was.
		if(tabs.containsKey(ti)){
			setStage(tabs.get(ti).getStage());
		}
		
		bodyFolder.pack();
		bodyFolder.getParent().layout();

		setRedraw(true);
	}

	
	private void updateRequests() {
		// There is nothing to show without a category.
		if(category==null) return;
		new AsyncTask(){
			
			//TODO how do messages get attached to the RegistrationClub?!
			private HashListMap<RegistrationClub,Message> messages = new HashListMap<RegistrationClub,Message>();

			@Override
			protected void runTask() {
			}

			@SuppressWarnings("deprecation")
			@Override
			protected void updateGUI() {
				// updateGUI can run after the part is gone, so it checks that requests still
				// exists.
				if(requests == null) return;
				requests.setRedraw(false);
				Control[] controls = requests.getChildren();
				// Old children are disposed first so that groups do not pile up on repeated calls.
				for(int i=0;i<controls.length;i++){
					controls[i].dispose();
				}
				// One expandable group per club, with a bullet line and a wrapped body for each
				// message. A Mail adds its trimmed subject to the title.
				for(RegistrationClub rc : messages.keySet()){
					ExpandableGroup group = requests.createControl(ExpandableGroup.class, SWT.NONE, false);
					group.setHeaderText(rc.getName().get("name"));
					ColumnGrid cg = group.createBody(ColumnGrid.class, SWT.NONE);
					for(Message m : messages.get(rc)){
						CLabel label = cg.createControl(CLabel.class, SWT.NONE, false);
						String title = "\u2022 ";
						if(m instanceof Mail){
							title += ((Mail)m).getSubject().trim();
						}
						title+= " Fr\u00e5n "+m.getSenderName();
						label.setText(title+":");
						Label body = cg.createControl(Label.class, SWT.WRAP, false);
						body.setText(m.getMessageBody().getStrippedPlain().trim());
					}
					GUI.highlight(cg);
				}
				GUI.highlight(requests);
				
				// The panel is opened when there are messages or legend entries. It is never
				// closed here.
				if(!messages.isEmpty() || legend.getChildren().length > 0){
					showStoryPanel();
				
					//small update
					requests.getParent().getParent().layout(); // story panel
					requests.layout();
					
				}
				requests.setRedraw(true);
			}
			
		}.start();
	}

	/**
	 * Stores the stage and gives it to the handler. It then renames the free-teams header and
	 * reloads both tables and the stage tab.
	 */
	public void setStage(Stage stage) {
		this.stage = stage;
		sh.set(stage);
		
		freeTeamsGroup.setHeaderText(T.T("Fria/oanv\u00e4nda lag i X",stage.getName().get("name")));
		updateTeams();
		updateTab();
	}
	
	//TODO make sure that when the category changes, the sorter, viewer & label provider is set correctly.
	public void updateTeams(){
		//Free teams
		
		if(category != null && stage != null){
			
			//TODO do this off the dbmanager-thread
			
			freeTeamsViewer.setInput(new Object[]{category,sh.getSubCup(),sh.getEdition(),stage});
			
			// The input array is category, subcup, edition and stage. EntityProvider hands it to
			// the free-teams query, and the sum is refreshed after the input changes.
			ctlp.refreshSum();
			
			// runTask fills teams and updateGUI reads it afterwards. The header count and the
			// expanded state therefore follow the loaded list, and an empty list collapses the
			// group.
			new AsyncTask(){

				private List<TeamSubPostWrapper> teams;

				@Override
				protected void updateGUI() {
					notFreeTeamsGroup.setHeaderText(T.T("Inte godk\u00e4nda reservlag (X st)", teams.size()));
					notFreeTeamsViewer.setInput(teams);
					notFreeTeamsGroup.setExpanded(!teams.isEmpty());
					//TODO update sum!
				}

				@Override
				protected void runTask() {
					LocalCategory lc = category.getLocal(subcup, sh.getEdition());
					
					teams = lc.getReserveTeams();
					// Standby teams come first, in ascending standby place: places 2 and 5 give
					// 2-5=-3, so place 2 sorts first. All other teams follow in order of
					// registration date.
					Collections.sort(teams, new Comparator<TeamSubPostWrapper>() {
						@Override
						public int compare(TeamSubPostWrapper o1,
								TeamSubPostWrapper o2) {
							if(o1.isStandby() && o2.isStandby()){
								return o1.getStandbyPlace().get() - o2.getStandbyPlace().get();
							}else if(!o1.isStandby() && o2.isStandby()){
								return 1;
							}else if(!o2.isStandby() && o1.isStandby()){
								return -1;
							}else {
								return o1.getPost().getRegistrationDate().compareTo(o2.getPost().getRegistrationDate());
							}
						}						
					});
				}
				
			}.start();
			
		}
	}
	
	/**
	 * Refreshes only the active stage's tab and needs both a category and a stage.
	 */
	public void updateTab(){
		if(category != null && stage != null){
			stageTabs.get(stage).doRefresh();
		}
	}

	/**
	 * forceClear drops the colorer's earlier assignments before reuse. Tabs and conference
	 * composites of every category get the new value, and the free-teams table is refreshed to
	 * recolour its first column.
	 */
	public void setColorer(ConferenceColorer colorer) {
		this.colorer = colorer;
		if(colorer != null){
			colorer.forceClear();
		}
		for(StageTab tab : tabs.values()){
			tab.setColorer(colorer);
		}
		for(ConferenceTab tab : conferenceTabs.values()){
			tab.control.setColorer(colorer);
		}
		if(freeTeamsViewer != null){
			freeTeamsViewer.refresh();
		}
	}
	
	/**
	 * Builds the overview item and the choose-category item with their context actions. It then
	 * builds the preview row and a three-pane sash: free teams, the stage folder and the story
	 * panel. It ends with the overview selected.
	 */
	@Override
	protected void createStackItems() {
		
		//Overview item

		overviewItem = new StackItem(this,SWT.NONE);
		overviewItem.setText(T.T("\u00d6versikt"));
		overviewComposite = new ColumnGrid(body,SWT.NONE);
		overviewItem.setContent(overviewComposite);
		
		ScrolledComposite sc = overviewComposite.createControl(ScrolledComposite.class, SWT.V_SCROLL, true);
		
		// Laying out every child along with the grid makes all category rows resize together.
		overviewGrid = new ColumnGrid(sc, SWT.NONE){
			@Override
			public void layout(boolean changed) {
				super.layout(changed);
				for(Control c : getChildren()){
					((Composite)c).layout(changed);
				}
			}
		};
		overviewGrid.removeSpacing();
		overviewGrid.setPack(false);
		sc.setContent(overviewGrid);

		//Choose one category - item
		
		chooseCategoryItem = new StackItem(this, SWT.CASCADE);
		chooseCategoryItem.setText(T.T("V\u00e4lj klass"));
		singleStageComposite = new ColumnGrid(body,SWT.NONE);
		singleStageComposite.removeMargins();
		chooseCategoryItem.setContent(singleStageComposite);
		
		chooseCategoryItem.addMenuListener(new MenuAdapter(){
			
			@Override
			public void menuShown(MenuEvent e) {
				// The menu is rebuilt from the tournament's lot categories each time it opens. The
				// radio mark follows the handler's category, and each item's data holds the
				// Category that setCategory needs.
				chooseCategoryItem.clearMenu();
				List<LocalCategory> categories = TournamentImpl.get(sh.getEdition(), sh.getSubCup()).getLotCategories();

				for(LocalCategory category : categories){
					MenuItem item = chooseCategoryItem.createMenuItem(SWT.RADIO);
					item.setSelection(Util.equals(sh.getCategory(), category));
					item.setText(category.getNameString());
					item.setData(category.getCategory());
				}
			}
		});
		chooseCategoryItem.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A radio menu change fires for the item losing selection as well, so only the
				// newly selected one acts.
				if(((MenuItem) e.widget).getSelection()){
					setCategory((Category) e.widget.getData());
				}
			}
		});
		
		ImageLinkButton autoLot = overviewItem.createContextAction();
		autoLot.setText(T.T("Lotta alla klasser automatiskt"));
		autoLot.setImage("images/silk/cog.png");
		autoLot.addSelectionListener(new LotAllAction(sh, this).getSelectionAction());
		
		overviewItem.createContextActionSeparator();

		final ImageLinkButton merge = overviewItem.createContextAction();
		merge.setText(T.T("Merge two categories"));
		merge.setImage("images/silk/page_copy.png");
		merge.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				MergeCategoriesDialog dialog = new MergeCategoriesDialog(sh.getEdition(), sh.getSubCup());
				// Result 0 accepts the dialog. The dialog's own task is then run to completion
				// before the handler and the overview refresh.
				if(dialog.open() == 0){
					ProgressDialog_New pd = new ProgressDialog_New(dialog.getTask());
					pd.open();
					pd.run();
					
					sh.refresh();
					createOverview();
				}
			}
		});
		
		overviewItem.createContextActionSeparator();
		
		final ImageLinkButton clearLot = overviewItem.createContextAction();
		clearLot.setText(T.T("Rensa hela lottningen"));
		GUI.setForeground(clearLot, GUI.SWTColor(GUI.RGB_RED_BLACK));
		
		clearLot.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				int count = getScheduledMatchCount.getIntValue(sh.getEdition(),sh.getSubCup());
				// Any scheduled match blocks the clear and shows a message instead.
				if(count > 0){
					MessageDialog.openMessage(T.T("Schemalagda matcher!"),T.T("Du kan inte lotta turneringen automatiskt n\u00e4r du har schemalagda matcher. Vill du lotta om hela turneringen m\u00e5ste du rensa schemat f\u00f6rst!"));
					return;
				}

				// Two confirmations are asked, and both must return 0 before LotUtil.clearLot
				// runs.
				int answer = QuestionDialog.openQuestion(T.T("Rensa lottningen"),T.T("Vill du rensa hela lottningen?"), T.T("Ja"), T.T("Nej"));
				if(answer == 0){
					answer = QuestionDialog.openQuestion(T.T("Rensa lottningen"),T.T("\u00c4r du helt s\u00e4ker p\u00e5 att du vill rensa hela lottningen?"), T.T("Ja"), T.T("Nej"));
					if(answer == 0){
						ProgressDialog pd = new ProgressDialog(new LocalTask() {
							@Override
							public void run(ProgressListener pl) {
								LotUtil.clearLot(sh.getEdition(), sh.getSubCup(), pl);
							}
						});
						pd.open();
						pd.run();
					}
				}
				// Reached on cancel as well, so the overview is refreshed either way.
				sh.refresh();
				refreshOverview();
			}
		});
		
		
		
		overviewItem.createContextActionSeparator();
		
		final ImageLinkButton refresh = overviewItem.createContextAction();
		refresh.setText(T.T("Ladda om \u00f6versikt"));
		refresh.setImage("images/silk/refresh.png");
		refresh.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				createOverview();
			}
		});
		
		
		autoLot = chooseCategoryItem.createContextAction();
		autoLot.setText(T.T("Lotta alla klasser automatiskt"));
		autoLot.setImage("images/silk/cog.png");
		autoLot.addSelectionListener(new LotAllAction(sh, this).getSelectionAction());
		
		// Same condition as in setCategory. When it fails, saveTemplate and loadTemplate stay
		// null.
		if(Context.getContext().isDeveloperContext() || sh.getCup().getNameString().contains("\u00c5hus") || sh.getCup().getNameString().contains("Simamoti\u00f0")){
			chooseCategoryItem.createContextActionSeparator();
			
			saveTemplate = chooseCategoryItem.createContextAction();

			saveTemplate.setText(T.T("Spara X som mall", "klass"));
			saveTemplate.setImage("images/silk/disk.png");
			saveTemplate.addSelectionListener(new SaveGameTemplateDialog(sh).getAction(sh).getSelectionAction());
	
			loadTemplate = chooseCategoryItem.createContextAction();
			loadTemplate.setText(T.T("Ladda sparad mall", "klass"));
			loadTemplate.setImage("images/silk/disk.png");
			loadTemplate.addSelectionListener(new LoadGameTemplateDialog(sh).getAction(sh).getSelectionAction());
			
			chooseCategoryItem.createContextActionSeparator();
		}
		
		// Draws only the selected category. setCategory renames it to that category.
		autoLotCategory = chooseCategoryItem.createContextAction();
		autoLotCategory.setText(T.T("Lotta X automatiskt", "klass"));
		autoLotCategory.setImage("images/silk/cog.png");
		autoLotCategory.addSelectionListener(new DealTeamsAction(sh, this).getSelectionAction());
		
		LotOverviewLayout layout = new LotOverviewLayout();
		
		RowGrid selectedRow = singleStageComposite.createControl(RowGrid.class, SWT.NONE, false);
		selectedRow.setMargin(5);
		selectedCategoryOverview = selectedRow.createControl(CategoryLotOverviewControl.class, SWT.NONE, true);
		selectedCategoryOverview.removeNameColumn();
		selectedCategoryOverview.setLayout(layout);
		layout.addControl(selectedCategoryOverview);
		// A stage with no tab yet triggers a rebuild. createStageTabs clears the category, so the
		// current one is saved and restored around it.
		selectedCategoryOverview.addHyperlinkListener(new HyperlinkAdapter(){
			@Override
			public void linkActivated(HyperlinkEvent e) {
				if(e.getHref() instanceof Stage){
					// A stage added since the tabs were built gets its tab, keeping the category.
					if(!stageTabs.containsKey(e.getHref())){
						Category c = category;
						createStageTabs();
						setCategory(c);
					}
					bodyFolder.setSelection(stageTabs.get(e.getHref()).item);
					setStage((Stage) e.getHref());
				}
			}
		});
		// When the handler refreshes, the preview gets the current local category again.
		sh.addAnonymousViewer(new SimpleViewer(selectedCategoryOverview){
			@Override
			public void refresh() {
				if(category != null){
					selectedCategoryOverview.setCategory(category.getLocal(sh.getSubCup(), sh.getEdition()));
				}
			}
		});


		// On low screens a zero height hint plus hiding removes the preview row entirely.
		if(GUI.isLow()){
			((GridData) selectedRow.getLayoutData()).heightHint = 0;
			selectedRow.setVisible(false);
		}

		
		sash = singleStageComposite.createControl(SashForm.class, SWT.HORIZONTAL, true);
		sash.SASH_WIDTH = 12;
		
		ColumnGrid freeTeamsColumn = new ColumnGrid(sash,SWT.NONE);
		
		freeTeamsGroup = freeTeamsColumn.createControl(HeaderComposite.class, SWT.NONE, true, 500);
		freeTeamsGroup.setHeaderText(T.T("Fria/oanv\u00e4nda lag"));
		ColumnGrid cg = freeTeamsGroup.createBody(ColumnGrid.class, 0);
		
		
		InputGrid ig = cg.createControl(InputGrid.class, SWT.NONE, false);
		colorCombo = ig.createInputViewer(T.T("F\u00e4rgl\u00e4gg efter:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		// The wrapper puts NO_COLORING ahead of the list passed to setInput.
		colorCombo.setContentProvider(new ExtraItemProvider(new ListContentProvider()) { @Override public Object[] getFirst() {
			return new Object[]{NO_COLORING};
		}});
		colorCombo.setLabelProvider(new StandardLabelProvider(){
			@Override public String getText(Object object) {
				if(object == NO_COLORING){
					return NO_COLORING;
				}else{
					return ((ConferenceColorer)object).getLabel();
				}
			}});
		colorCombo.addSelectionChangedListener(new SelectionChangedListener<Object>(){
			@Override
			public void selectionChanged(Object object) {
				// Choosing none clears the colorer and folds the story panel only if a colorer was
				// set. Choosing a different colorer sets it and opens the panel. Choosing the
				// current one does nothing.
				if(object == NO_COLORING){
					if(LotPart.this.colorer != null){
						LotPart.this.setColorer(null);
						hideStoryPanel();
					}
				}else if(object != LotPart.this.colorer){
					LotPart.this.setColorer((ConferenceColorer) object);
					showStoryPanel();
				}
			}
		});
		colorCombo.setInput(getColorers());
		
		freeTeamsViewer = cg.createViewer(TableViewer.class, SWT.FULL_SELECTION | SWT.BORDER, true);
		sh.addAnonymousViewer(freeTeamsViewer);
		final SearchFilter sf = new SearchFilter();// TODO (LotPart) set search word from top filter
		freeTeamsViewer.addFilter(sf);
		// Rows come from the free-teams query through the input set in updateTeams.
		freeTeamsViewer.setContentProvider(new EntityProvider<BaseTeam>(BaseTeam.class, LocalCategoryImpl.query_getFreeTeams, sh));
		ScrolledComposite sum = cg.createControl(ScrolledComposite.class, SWT.BORDER, false);
		ctlp = new ColumnTableLabelProvider(T.T("Namn"),
				"<'subCup.individual' format='remove' post='<'players' post=' - '>'><*'baseTeam_simple'*> <'origin.category.shortName' switch='<'category.shortName'>=>| (<'origin.category.shortName'><'origin.stage.name' pre=' '>)'>",
				freeTeamsViewer, sh){
			@Override
			public Color doGetColumnBackground(Object element, int column) {
				// Only the first column, index 0 or below, is tinted by the colorer. Other columns
				// keep the default background.
				if(colorer != null && column <= 0){
					return colorer.getColor((BaseTeam) element, null);
				}else{
					return null;
				}
			}
		};
		ctlp.setDecorator(new LabelDecorator(){
			@Override
			public String decorate(String original, Object object) {
				// A link team whose link division belongs to the current stage gets a copy suffix.
				// The suffix names its source category when that differs from the selected one, so
				// category must be set while rows are drawn.
				if(object instanceof LinkTeam){
					LinkTeam lt = (LinkTeam) object;
					if(lt.getLinkDivision().getStage().equals(stage)){
						if(lt.getLinkDivision().getCategoryId() != category.getId()){
							return original +" "+ T.T("(kopia fr\u00e5n X)", lt.getLinkDivision().getLocalCategory().getShortName());
						}else{
							return original+" "+T.T("(kopia)");
						}
					}
				}
				return original;
			}
		});
		freeTeamsViewer.setLabelProvider(ctlp);
		ctlp.setColumns(getColumns());
		ctlp.setSumViewer(sum);
		freeTeamsViewer.setSorter(new SuffixableSorter());
		// Teams can be dragged between this table and the stage tabs as text transfers. The
		// listeners get this part for context.
		freeTeamsViewer.addDragSupport(DND.DROP_MOVE, new Transfer[] { TextTransfer.getInstance() }, new LotPartTeamDragSourceListener(this));
		freeTeamsViewer.addDropSupport(DND.DROP_MOVE, new Transfer[] { TextTransfer.getInstance() }, new LotPartTeamDropTargetListener(this));
		
		//Disabled teams
		notFreeTeamsGroup = freeTeamsColumn.createControl(HeaderComposite.class, SWT.RESIZE, true);
		notFreeTeamsGroup.setHeaderText(T.T("Inte godk\u00e4nda reservlag (X st)", "-"));
		cg = notFreeTeamsGroup.createBody(ColumnGrid.class, 0);
		notFreeTeamsGroup.setExpanded(false);
		notFreeTeamsViewer = cg.createViewer(TableViewer.class, SWT.FULL_SELECTION | SWT.BORDER, true, 100);
		notFreeTeamsViewer.setContentProvider(new CollectionContentProvider());
		sh.addAnonymousViewer(notFreeTeamsViewer);
		notFreeTeamsViewer.addFilter(sf);
		notFreeTeamsViewer.getTable().setHeaderVisible(true);
		TableColumn column = new TableColumn(notFreeTeamsViewer.getTable(), SWT.NONE);
		column.setWidth(100);
		column.setText("Name");
		column = new TableColumn(notFreeTeamsViewer.getTable(), SWT.NONE);
		column.setWidth(50);
		column.setText("RegNr"); // TODO (LotPart) fix numbers
		column = new TableColumn(notFreeTeamsViewer.getTable(), SWT.NONE);
		column.setWidth(150);
		column.setText("Status");
		// Three columns: name, club registration number and status. Only the status column is
		// computed.
		notFreeTeamsViewer.setLabelProvider(new NameableTableLabelProvider(notFreeTeamsViewer, sh, "<*'tspw_simple'*>", "<'club.registrationNumber'>", "") {
			@Override
			protected Object getObject(Object object, int column) {
				if(column == 2){
					TeamSubPostWrapper tspw = (TeamSubPostWrapper) object;
					// Posts whose action matches REMOVE fall through and show the wrapper object
					// itself. Others show either their standby place or their registration time.
					if(!tspw.actionMatches(Revision.Action.REMOVE)){
						if(tspw.isStandby()){
							return T.T("Reserv, plats X", tspw.getStandbyPlace().get());
						}else{
							return T.T("Anm\u00e4lt X",new SimpleDateFormat("dd MMM HH:mm").format(tspw.getPost().getRegistrationDate()));
						}
					}
				}
				return object;
			}
		});
		
		notFreeTeamsViewer.addDragSupport(DND.DROP_MOVE, new Transfer[] { TextTransfer.getInstance() }, new LotPartTeamPostDragSourceListener(this));
		notFreeTeamsViewer.addDropSupport(DND.DROP_MOVE, new Transfer[] { TextTransfer.getInstance() }, new LotPartTeamPostDropTargetListener(this));
		
		RowGrid rg = freeTeamsColumn.createControl(RowGrid.class, SWT.NONE, false);
		Icon icon = rg.createControl(Icon.class, SWT.NONE, false);
		GUI.setImage(icon, "images/silk/magnifier.png");
		final Text t = rg.createControl(Text.class, SWT.BORDER, true);
		final ImageButton ib = rg.createControl(ImageButton.class, SWT.NONE, false);
		// The clear button is enabled only while the field has text. The shared filter is updated
		// in an ASyncRunnable, which then refreshes both tables and the sum.
		t.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				if(t.getText().length() > 0) ib.setEnabled(true); else ib.setEnabled(false);
				t.getText().trim();
				new ASyncRunnable() {
					@Override
					public void run() {
						sf.setSearchString(t.getText());
						freeTeamsViewer.refresh(false);
						notFreeTeamsViewer.refresh(false);
						ctlp.refreshSum();
					}
				};
			}
		});
		ib.setImage("images/silk/delete.png");
		ib.setToolTipText(T.T("Sudda"));
		ib.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Setting empty text fires the modify listener, which resets the filter and
				// disables the button.
				t.setText("");
			}
		});
		ib.setEnabled(false);
		
		ColumnGrid bodyColumn = new ColumnGrid(sash,SWT.NONE);
		bodyColumn.removeMargins();
		
		bodyFolder = bodyColumn.createControl(TabFolderWithClose.class, SWT.NONE, true);
		bodyFolder.getExtraButton().setImage("images/silk/help_small.png");
		bodyFolder.getExtraButton().setToolTipText(T.T("L\u00e4gg till eller \u00e4ndra bland stadier..."));
		bodyFolder.getExtraButton().addSelectionListener(SettingsDialog.selection(sh, StageTemplateSettingsHolder.class));
		bodyFolder.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				TabItem ti = ((TabItem)e.item);
				if(tabs.containsKey(ti)){
					setStage(tabs.get(ti).getStage());
				}
				// A conference tab sets its conference's stage and passes its conference in again.
				if(ti.getControl() instanceof SingleConferenceComposite){
					SingleConferenceComposite scc = (SingleConferenceComposite) ti.getControl();
					setStage(scc.getConference().getStage());
					scc.setConference(scc.getConference());
				}
				// Every other visible child of the folder is hidden, so only the selected tab's
				// control remains visible.
				for(Control c : bodyFolder.getFolder().getChildren()){
					if(!c.isDisposed() && c.isVisible() && c != ti.getControl()){
						c.setVisible(false);
					}
				}
			}
		});
		
		createStoryPanel(sash);
		
		// Weights are free teams : folder : story panel, with the panel starting at 0. Thin
		// screens give the team list more room.
		if(GUI.isThin()) sash.setWeights(new int[]{18,32,0}); else sash.setWeights(new int[]{8,32,0});
		
		ViewerHandler.select("ConferenceStageViewer.coloring", colorCombo);
		setSelection(overviewItem);

	}
	
	/**
	 * Reuses an open tab for the conference if one exists. Otherwise it creates a new item and
	 * composite, wires in the colorer, handler and part, and files them under the conference's
	 * local category.
	 */
	public void showConference(Conference c) { //TODO "reserveringar" at some point
		setRedraw(false);
		if(conferenceTabs.containsKey(c.getLocalCategory(), c)){
			setStage(c.getStage());
			conferenceTabs.get(c.getLocalCategory(), c).control.setConference(c);
			bodyFolder.setSelection(conferenceTabs.get(c.getLocalCategory(), c).item);
		}else{
			final String name = c.getName().format(Context.getContext().getCup().getFormats().format("<*'conference_simple'*>"));
			
			final TabItem item = bodyFolder.createItem(name, new SelectionAdapter(){
				@Override
				public void widgetSelected(SelectionEvent e) {
					setStage(c.getStage());
					bodyFolder.setSelection(stageTabs.get(c.getStage()).item);
					conferenceTabs.removeKey(c.getLocalCategory(), c);
				}
			});
			final SingleConferenceComposite scc = new SingleConferenceComposite(bodyFolder.getFolder(), SWT.NONE);
			item.setControl(scc);
			scc.setColorer(colorer);
			scc.setSelectionHandler(sh);
			scc.setConference(c);
			scc.setProgramPart(this);
			scc.setMargin(15);
			conferenceTabs.put(c.getLocalCategory(), c, new ConferenceTab(item, scc));
			System.err.println("Show "+name+" in "+c.getLocalCategory().getShortName());
			setStage(c.getStage());
			bodyFolder.setSelection(item);
			bodyFolder.layout();
		}
		setRedraw(true);
	}


	public void showStoryPanel() {
		int[] weights = sash.getWeights();
		// Acts only when the panel is folded, meaning fewer than three weights or a third weight
		// of 0. It splits the middle weight 80/20, or 85/15 on thin screens. For example {8,32,0}
		// becomes {8,25,6}, because 25.6 and 6.4 are truncated.
		if(weights.length != 0 && (weights.length < 3 || weights[2] == 0)){
			if(GUI.isThin()) sash.setWeights(new int[]{weights[0],(int)(weights[1]*0.85),(int)(weights[1]*0.15)}); else sash.setWeights(new int[]{weights[0],(int)(weights[1]*0.8),(int)(weights[1]*0.2)});
		}
	}
	public void hideStoryPanel() {
		int[] weights = sash.getWeights();
		// Gives the panel's weight back to the middle pane, so {8,25,6} becomes {8,31,0}. It
		// expects three weights.
		sash.setWeights(new int[]{weights[0],weights[1]+weights[2],0});
	}

	public List<ConferenceColorer> getColorers() {
		// List order is the combo order. Region, nation, association and area colorers depend on
		// the cup's modules. Playoff coloring appears three times, for the semi, quarter and eigth
		// levels.
		List<ConferenceColorer> colorers = new ArrayList<ConferenceColorer>();
		if(sh.getCup().uses(Cup.Modules.international)){
			colorers.add(new RegionColorer(this));
			colorers.add(new NationColorer(this));
		}
		if(sh.getCup().uses(Cup.Modules.associationRegister)){
			colorers.add(new AssociationColorer(this));
		}
		colorers.add(new PostcodeColorer(this));
		colorers.add(new PostalAdminArea1Colorer(this));
		colorers.add(new PostalAdminArea2Colorer(this));
		colorers.add(new CityColorer(this));
		if(sh.getCup().uses(Cup.Modules.lodging)){
			colorers.add(new AreaColorer(this));
		}
		colorers.add(new ScheduleRuleColorer(this, sh));
		colorers.add(new TeamDependencyColorer(this));
		colorers.add(new ArrivalColorer(sh, this));
		colorers.add(new DepartureColorer(sh, this));

		colorers.add(new PlayoffColorer(this, sh, ConferencePlayoffLotterUtil.BranchLevels.semi));
		colorers.add(new PlayoffColorer(this, sh, ConferencePlayoffLotterUtil.BranchLevels.quarter));
		colorers.add(new PlayoffColorer(this, sh, ConferencePlayoffLotterUtil.BranchLevels.eigth));
		
		colorers.add(new RegistrationCategoryColorer(this));
		return colorers;
	}
	
	//Columns
	public List<Column> getColumns() {
		// Extra columns for the free-teams table, chosen by cup module. One player-question column
		// is added per question, and only for individual sports.
		List<Column> columns = new ArrayList<Column>();
		if(sh.getCup().uses(Cup.Modules.international)){
			columns.add(new NationColumn());
			columns.add(new RegionColumn());
		}
		if(sh.getCup().uses(Cup.Modules.associationRegister)){
			columns.add(new DistrictColumn());
		}
		columns.add(new PostcodeColumn());
		columns.add(new CityColumn());
		columns.add(new ArrivalColumn());
		if(sh.getCup().uses(Cup.Modules.lodging)){
			columns.add(new LodgingColumn());
			columns.add(new AreaColumn());
			columns.add(new TeamTypeColumn());
		}
		if(sh.getSubCup().getSport().isIndividual()){
			for(PlayerQuestion pq : PlayerQuestionImpl.getQuestions(sh.getEdition(), sh.getSubCup())){
				columns.add(new PlayerQuestionColumn(pq));
			}
		}
		return columns;
	}
}
