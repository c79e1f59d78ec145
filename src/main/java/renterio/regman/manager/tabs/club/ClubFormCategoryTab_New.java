/*
 * Builds and refreshes an SWT tab that shows a club's team registrations. The tab holds a
 * scrollable table of registered teams, buttons to add or move teams, a note about approval
 * messages with a settings link, and a table of withdrawn teams. It can also show a lodging and
 * special-food summary with a menu of lodging promises, followed by a list of team dependences.
 * createControl builds the widgets once; doRefresh reads data from the post wrapper and applies
 * widget changes inside SyncRunnable blocks. The usesFood and usesLodging flags, fixed in the
 * constructor, decide which sections are built and filled.
 */
package renterio.regman.manager.tabs.club;

import common.CountMap;
import common.ProgressAdapter;
import common.T;
import common.Util;
import common.context.Context;

import db.Query;
import db.TransAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.cup.iface.Cup;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.Revision;
import modules.regman.iface.TeamDependence;
import modules.regman.impl.forms.team.SpecialFoodFormImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.club.StandardPostWrapper;
import modules.regman.wrap.team.IndividualSpecialFoodSubPostWrapper;
import modules.regman.wrap.team.TeamDependenceWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.ColumnGrid;
import renterio.DropDownHyperlink;
import renterio.HiddenSpinner;
import renterio.RowGrid;
import renterio.ScrolledComposite;
import renterio.SyncRunnable;
import renterio.dialog.ProgressDialog;
import renterio.main.HeaderComposite;
import renterio.regman.manager.dialog.AddTeamDialog;
import renterio.regman.manager.dialog.MoveTeamsDialog;
import renterio.regman.manager.tabs.PostViewerTab;
import renterio.regman.manager.viewers.ClubFormPostViewer;
import renterio.settings.dialog.SettingsDialog;
import renterio.settings.dialog.holders.regman.TeamsApprovedMailSettingsHolder;
import renterio.util.GUI;

public class ClubFormCategoryTab_New extends PostViewerTab {
	
	/**
	 * Loads the lodging alternatives for one edition; createControl fills the %d with the edition
	 * of the viewer's wrapper.
	 */
	private static final Query getLodgingAlternatives = new Query(ClubFormCategoryTab_New.class, 1,
			"SELECT * FROM regman.entityView_lodgingAlternatives WHERE editionId = %d\n");

	/**
	 * Loaded only when usesLodging is true, so it stays null otherwise.
	 */
	List<LodgingAlternative> lodgingAlternatives;
	
	List<HiddenSpinner> counts = new ArrayList<HiddenSpinner>();
	public ClubFormPostViewer viewer;

	private Color highlight;

	private Color black;

	/**
	 * True when the form's special-food sub form offers at least one food; read once in the
	 * constructor, so a later change needs a new tab.
	 */
	private boolean usesFood;
	/**
	 * The lodging widgets below are created only when this is true, and doRefresh touches them
	 * only under the same flag.
	 */
	private boolean usesLodging;

	private HeaderComposite deps;
	private NewDependenceControl newControlDep;
	private ColumnGrid depColumn;
	private HeaderComposite lodgings;
	private ColumnGrid lodgingColumn;
	private Label lodgingLabel;

	private WithdrawnTeamsTable withdrawnTeams;

	private TeamsChosenLodgingTable chosenLodgingTable;
	private RowGrid promiseRow;
	private DropDownHyperlink editPromise;
	private RegisteredTeamsTable registeredTeamsTable;
	private CLabel messageLabel;
	private Hyperlink messageLink;


	@SuppressWarnings("deprecation")
	public ClubFormCategoryTab_New(ClubFormPostViewer viewer) {
		super(viewer, 0);
		
		this.viewer = viewer;
		// Both flags must be set before createControl runs, because they decide which sections it
		// creates.
		usesFood = !viewer.formWrapper.getForm().getTeamSubForm().getSpecialFoodSubForm().getAvailableFoods().isEmpty();
		usesLodging = viewer.formWrapper.sh.getCup().uses(Cup.Modules.lodging);
		
		black = GUI.SWTColor(SWT.COLOR_BLACK);
		highlight = GUI.SWTColor(SWT.COLOR_TITLE_BACKGROUND);
		GUI.disposer(viewer.getFolder(),black,highlight);
		
		setText(T.T("Laganm\u00e4lningar"));
	}

	@Override
	protected Control createControl(Composite parent) {
		ColumnGrid cg = new ColumnGrid(parent,SWT.NONE);
		cg.setMargin(24);
		
		if(usesLodging)
			lodgingAlternatives = getLodgingAlternatives.getEntities(LodgingAlternative.class,	viewer.formWrapper.sh.getEdition());
		
		// The registered-teams table sits in a horizontally scrolling container so wide rows do
		// not stretch the whole tab.
		ScrolledComposite sc = cg.createControl(ScrolledComposite.class, SWT.H_SCROLL,false);
		registeredTeamsTable = new RegisteredTeamsTable(sc, SWT.NONE);
		sc.setContent(registeredTeamsTable);
		
		
		RowGrid rg = cg.createControl(RowGrid.class, SWT.NONE,false);
		Button b = rg.createControl(Button.class, SWT.NONE,false);
		b.setText(T.T("L\u00e4gg till lag i anm\u00e4lan"));
		registerButton(b);
		GUI.setImage(b, "images/silk/add.png");
		// A result of 0 means the dialog was confirmed: its task then runs under a progress dialog
		// before the tab and the banners are refreshed. If the user asked to change the message
		// settings instead, the settings open and fire() calls itself, which opens a fresh
		// AddTeamDialog. Any other outcome returns false.
		b.addSelectionListener(new TransAction(viewer.formWrapper.sh) {
			@Override
			protected boolean fire() {
				AddTeamDialog dialog = new AddTeamDialog((StandardPostWrapper) post, sh);
				int result = dialog.open();
				if(result==0){
					ProgressDialog pd = new ProgressDialog(dialog.getTask());
					pd.open();
					pd.run();
					doRefresh();
					viewer.refreshBanners();
					return true;
				}
				else if(dialog.shouldChangeMessageSettings() ){
					SettingsDialog.open(viewer.formWrapper.sh,TeamsApprovedMailSettingsHolder.class);
					return fire();
				}
				else
					return false;
			}
		}.getSelectionAction());
		
		b = rg.createControl(Button.class, SWT.NONE,false);
		b.setText(T.T("Flytta lag mellan klasser"));
		registerButton(b);
		GUI.setImage(b, "images/silk/arrow_undo.png");
		b.addSelectionListener(new TransAction(viewer.formWrapper.sh) {
			@Override
			protected boolean fire() {
				// Unlike the add button, this runs the move task directly with a plain
				// ProgressAdapter, so no progress dialog is shown.
				MoveTeamsDialog dialog = new MoveTeamsDialog(sh, (RegClubPostWrapper) post);				
				if(dialog.open()==0){
					dialog.getTask().run(new ProgressAdapter());
					doRefresh();
					viewer.refreshBanners();
					return true;
				}
				return false;
			}
			
		}.getSelectionAction());
		
		// Left empty here; doRefresh sets its text according to whether approval confirmations are
		// sent.
		messageLabel = rg.createControl(CLabel.class, SWT.NULL,false);
		GUI.setGray(messageLabel,true);
		messageLink = rg.createControl(Hyperlink.class, SWT.NULL,false);
		((GridData)messageLink.getLayoutData()).verticalIndent = 2;
		GUI.makeLinky(messageLink);
		GUI.setSmall(messageLink);
		messageLink.setText(T.T("Settings"));
		messageLink.addHyperlinkListener(new HyperlinkAdapter(){
			@Override
			public void linkActivated(HyperlinkEvent event) {
				// The viewer is refreshed only when the settings dialog reports true.
				if(SettingsDialog.open(viewer.formWrapper.sh,TeamsApprovedMailSettingsHolder.class))
					viewer.refresh();
			}});
		
		// An empty label used as vertical space between sections.
		cg.createControl(CLabel.class, SWT.NULL,false); 
		withdrawnTeams = cg.createControl(WithdrawnTeamsTable.class, SWT.CENTER,false);
	
		withdrawnTeams.setHeaderText(T.T("Urdragna lag"));
		
		cg.createControl(CLabel.class, SWT.NULL,false); 
		if(usesLodging) {
			lodgings = cg.createControl(HeaderComposite.class, SWT.CENTER,false);
			lodgings.setHeaderText(T.T("Registrerat boende och specialmat f\u00f6r alla lag"));
			lodgingColumn = lodgings.createBody(ColumnGrid.class, SWT.NONE);
			
			lodgingLabel = lodgingColumn.createControl(Label.class, SWT.WRAP,false);
			
			promiseRow = lodgingColumn.createControl(RowGrid.class, SWT.NULL,false);
			promiseRow.removeMargins();
			promiseRow.removeSpacing();
			// The menu entries of this link are rebuilt on every doRefresh, one check item per
			// team.
			editPromise = promiseRow.createControl(DropDownHyperlink.class, SWT.NONE,false);
			((GridData)editPromise.getLayoutData()).verticalIndent = 2;
			editPromise.setText(T.T("Klicka h\u00e4r"));
			promiseRow.createControl(CLabel.class, SWT.NULL,false).setText(T.T(" f\u00f6r att ta bort eller l\u00e4gga till boendel\u00f6ften"));
			
			cg.createControl(CLabel.class, SWT.NULL,false);
		}
		
		deps = cg.createControl(HeaderComposite.class, SWT.LEFT_TO_RIGHT | SWT.CENTER,false);
		deps.setHeaderText(T.T("Lagrelationer"));
		deps.createHeaderControl(CLabel.class, 0, false, 150);
		CLabel label = deps.createHeaderControl(CLabel.class, SWT.NONE,false,200);
		label.setText(T.T("Lag som \u00e4r inblandade:"));
		GUI.setBold(label);
		label = deps.createHeaderControl(CLabel.class, SWT.CENTER,false,200);
		GUI.setSmall(label);
		GUI.setBold(label);
		label.setText(T.T("Spelare/Ledare/\u00d6vrigt"));
		deps.refreshHeaderBackground();
		depColumn = deps.createBody(ColumnGrid.class, SWT.NULL);
		depColumn.removeSpacing();
		// This control must stay the first child of depColumn, because doRefresh disposes every
		// child from index 1 onward.
		newControlDep = depColumn.createControl(NewDependenceControl.class, SWT.NONE,false);
		
		rg = cg.createControl(RowGrid.class, SWT.NONE,false);
		b = rg.createControl(Button.class, SWT.NONE,false);
		b.setText(T.T("L\u00e4gg till lagrelation"));
		registerButton(b);
		GUI.setImage(b, "images/silk/add.png");
		b.addSelectionListener(new TransAction(viewer.formWrapper.sh) {
			@Override
			protected boolean fire() {
				// The button only reveals the new-dependence control; nothing is saved until that
				// control is used.
				newControlDep.setVisible(true);
				return true;
			}
		}.getSelectionAction());
		
		// Each table refreshes the other when its team listener fires, so moving a team between
		// registered and withdrawn updates both views.
		registeredTeamsTable.addTeamListener(new Runnable(){

			@Override
			public void run() {
				withdrawnTeams.refresh();
			}});

		withdrawnTeams.addTeamListener(new Runnable(){
			@Override
			public void run() {
				registeredTeamsTable.refresh();
			}
		});
		return cg;
	}
	
	public void refreshTotal() {}
	private void clear() {
	}
	
	@Override
	public void doRefresh() {
		
		new SyncRunnable<Object>(){
			@Override
			public Object run() {
				ClubFormCategoryTab_New.this.clear();
				return null;
			}
		}.start();
		
		// The post is cast to StandardPostWrapper, so a post of any other type fails here with a
		// ClassCastException.
		final RegClubPostWrapper cpw = (StandardPostWrapper) this.post;
		// Lodging

		if(usesLodging){
			Map<LodgingAlternative, Integer> lodgings = cpw.getLodgings();
			String lodgingText = createLodgingText(lodgings);
			
			// Read before the SyncRunnable and held in a final local, because the anonymous class
			// can only capture final locals.
			final boolean lodgingPromises = cpw.getForm().getTeamSubForm().getLodgingSubForm().acceptsLodgingPromises().isTrue();
			new SyncRunnable<Object>(){
				@Override
				public Object run() {
					promiseRow.setVisible(lodgingPromises);
					editPromise.clearMenu();
					return null;
				}
			}.start();
			if(lodgingPromises){
				// This format is used to render each team's name in the promise menu items.
				final String format = viewer.formWrapper.sh.getCup().getFormats().format("<*'tspw_cat'*>");
				final Map<TeamSubPostWrapper, Boolean> promises = getLodgingPromises(cpw);
				new SyncRunnable<Object>(){
					@Override
					public Object run() {
						// Iterates a HashMap, so the menu order is not fixed. Ticking or unticking
						// an item writes the checkbox state to the team's PromisesLodging field,
						// marks the team APPROVED and refreshes the viewer.
						for(final TeamSubPostWrapper tspw : promises.keySet()){
							final MenuItem mi = editPromise.createMenuItem(SWT.CHECK, T.T("X lovar boende", tspw.getName().format(format)));
							mi.setSelection(promises.get(tspw));
							mi.addSelectionListener(new SelectionAdapter(){
								@Override
								public void widgetSelected(SelectionEvent e) {
									tspw.getPost().getValue(TeamSubPostWrapper.TeamFields.PromisesLodging).set(mi.getSelection());
									tspw.setStatus(Revision.Status.APPROVED);
									
									viewer.refresh();
								}});
						}
						return null;
					}
				}.start();
			}
			
			// The food summary is appended to the lodging text, so it appears only when lodging is
			// in use; the form decides between per-person and aggregated food counts.
			if(usesFood){
				if(cpw.getForm().useIndividualSpecialFood().isTrue()){
					lodgingText += createIndividualFoodText(cpw);
				} else {
					lodgingText += createFoodText(cpw.getSpecialFood());
				}
			}
			GUI.setText(lodgingLabel, lodgingText);
		}
		
		withdrawnTeams.setPost(cpw,viewer);
		newControlDep.setPost(cpw);
		// chosenLodgingTable is updated only when it exists and lodging is in use.
		if(usesLodging && chosenLodgingTable!=null)chosenLodgingTable.setPost(cpw,viewer);
		
		// The dependence wrapper is built before the UI block, which only turns its dependences
		// into controls.
		final TeamDependenceWrapper tdw = new TeamDependenceWrapper(cpw);
		
		new SyncRunnable<Object>(){
			@Override
			public Object run() {

				// the first child is the new-dependence control and is kept
				Control[] children = depColumn.getChildren();
				// Starting at 1 keeps the new-dependence control and disposes all earlier
				// dependency rows before they are rebuilt.
				for(int i = 1; i<children.length; i++){
					children[i].dispose();
				}
							
				for(TeamDependence td : tdw.getDependences()){
					DependencyControl dc = depColumn.createControl(DependencyControl.class, SWT.NONE,false);
					dc.setDependency(td);
				}
				// Lays out the parent of the dependence section, since adding or removing rows
				// changes its height.
				deps.getParent().layout();
				return null;
			}
		}.start();

		registeredTeamsTable.setPost(cpw, viewer.formWrapper.sh, viewer);
		
		// Read outside the UI block; the label then states whether approving a team sends a
		// message to its leaders.
		final boolean sendApproval = cpw.getForm().getTeamSubForm().shouldSendApprovalConfirmation().isTrue();
		new SyncRunnable<Object>(){
			@Override
			public Object run() {
				if(sendApproval)
					messageLabel.setText(T.T("Note: A message will be sent automatically to the leaders when you approve a team"));
				else
					messageLabel.setText(T.T("Note: NO message will be sent to the leaders when you approve teams"));
				messageLabel.getParent().layout(true, true);
				return null;
			}
		}.start();
		
	}
	
	/**
	 * Maps each team not tagged "removed" to its current PromisesLodging flag, which becomes the
	 * checked state of its menu item.
	 */
	private Map<TeamSubPostWrapper, Boolean> getLodgingPromises(RegClubPostWrapper cpw) {
		Map<TeamSubPostWrapper, Boolean> promises  = new HashMap<TeamSubPostWrapper, Boolean>(); 
		for(TeamSubPostWrapper tspw : cpw.getTeams().without("removed")){
			promises.put(tspw, tspw.getPost().getValue(TeamSubPostWrapper.TeamFields.PromisesLodging).isTrue());
		}
		return promises;
	}
	
	/**
	 * Counts special-food wishes across all non-removed teams and their non-removed individual
	 * entries. Each key is the meal alternative's name in the cup's default language, followed by
	 * the allergy in parentheses when one is given. For example, two "Gluten free" entries and one
	 * "Gluten free" with allergy "nuts" give the counts 2 and 1 under separate keys.
	 */
	private String createIndividualFoodText(RegClubPostWrapper rcpw) {
		CountMap<String> foods = new CountMap<String>();
		for(TeamSubPostWrapper tspw : rcpw.getTeams().without("removed")){
			for(IndividualSpecialFoodSubPostWrapper isfspw : tspw.getIndividualSpecialFoodPosts().without("removed")){
				String altname = isfspw.getMealAlternative().describeName(Context.getContext().getCup().getDefaultLanguage());
				String allergy = isfspw.getAllergy().get();
				String name = altname;
				if(!StringUtils.isEmpty(allergy)) name+=" ("+allergy+")";
				foods.increase(name);
			}
		}
		
		// Returns an empty string when there are no wishes, so appending it leaves the lodging
		// text unchanged.
		if(foods.isEmpty())return "";

		String s = "";

		// One line per distinct wish, each with its person count and ending in a newline.
		for (Map.Entry<String, Integer> entry : foods.entrySet()){
			s += T.T("X person(er):X \u00f6nskar Y",entry.getValue(),entry.getKey())+"\n";
		}

		return T.T("\n\nAv dessa finns f\u00f6ljande anm\u00e4ld specialmat: \nX",s);

	}
	
	
	/**
	 * Builds one line per special food with its registered count, joins the lines and adds a
	 * closing period. An empty map returns an empty string, so nothing is appended.
	 */
	private String createFoodText(Map<SpecialFoodFormImpl.SpecialFoods,Integer> map){
		
		if(map.isEmpty())return "";
		
		List<String> labels = new ArrayList<String>();
		for(SpecialFoodFormImpl.SpecialFoods food : map.keySet()){
			labels.add(T.T("X st anm\u00e4lda som Y", map.get(food), food.administrationName()));
		}
		String string = T.T("\n\nAv dessa finns f\u00f6ljande anm\u00e4ld specialmat: \nX", Util.join(labels.toArray(),"\n","\n")+'.');
		return string;
	}


	/**
	 * Describes the club's lodging bookings. When nothing is booked, the text names the
	 * non-removed teams that promised lodging, or says only that nothing is booked if none did.
	 * Otherwise it writes one "count of alternative" line per booked alternative, for example 3 of
	 * one hostel and 2 of one school.
	 */
	private String createLodgingText(Map<LodgingAlternative,Integer> map){
		
		RegClubPostWrapper cpw = (StandardPostWrapper) post;
	
		if(map.isEmpty()) {
			List<TeamSubPostWrapper> list = new ArrayList<TeamSubPostWrapper>();
			for(TeamSubPostWrapper tspw : cpw.getTeams().without("removed")){
				if(tspw.getPost().getValue(TeamSubPostWrapper.TeamFields.PromisesLodging).isTrue())
					list.add(tspw);
			}
			
			if(list.isEmpty()){
				return T.T("X har inte bokat n\u00e5got boende \u00e4nnu.",cpw.getName().get("name"));
			}
			
			String format = viewer.formWrapper.sh.getCup().getFormats().format("<*'tspw_cat'*>");
			// T.and combines the formatted team names into a single list inside the sentence.
			return T.T("X har inte bokat n\u00e5got boende \u00e4nnu, men har lovat att registrera boende till Y",cpw.getName().get("name"), T.and(Util.getNamedList(list, format)));
		}
		
		List<String> labels = new ArrayList<String>();
		for(LodgingAlternative la : map.keySet()){
			labels.add(T.T("X st av Y", map.get(la), la.getCompleteNameString()));
		}
		String string = T.T("X har totalt bokat:\nY.", cpw.getName().get("name"),Util.join(labels.toArray(),"\n","\n"));
		return string;
	}
}
