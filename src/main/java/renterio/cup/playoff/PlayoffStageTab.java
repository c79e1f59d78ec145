/*
 * Builds and refreshes the SWT tab for a playoff stage. doCreateBody lays out a button row of
 * create and clear actions, then a scrolled column holding a "no playoff" banner, a group of
 * conference controls and a group of playoff trees; it must run before doRefresh or showRealTeams,
 * which use the fields it sets. A viewer registered with the selection handler calls doRefresh
 * only while this tab is selected. doRefresh reconciles the existing child controls against the
 * local category's divisions, reusing matches, disposing the rest and creating controls for what
 * is left. The "show real teams" flag is shared by every conference and playoff control.
 */
package renterio.cup.playoff;

import common.T;
import common.Util;

import db.Prepare;
import db.Query;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.cup.iface.Conference;
import modules.cup.iface.Division;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Playoff;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.Stage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.ButtonGrid;
import renterio.ColumnGrid;
import renterio.ExpandableGroup;
import renterio.ImageLinkButton;
import renterio.RowGrid;
import renterio.ScrolledComposite;
import renterio.cup.LotPart;
import renterio.cup.StageTab;
import renterio.cup.conference.ConferenceControl;
import renterio.cup.conference.actions.RemoveAllDivisionsAction;
import renterio.cup.playoff.actions.CreateEndGroupAction;
import renterio.cup.playoff.actions.CreateQualificationGroupAction;
import renterio.cup.playoff.actions.CreateTree;
import renterio.providers.label.SimpleViewer;
import renterio.settings.dialog.SettingsDialog;
import renterio.settings.dialog.holders.rules.NoResultsSettingsHolder;
import renterio.util.GUI;

/**
 * This control implements a stagecontrol for "playoff" stages.
 */
public class PlayoffStageTab extends StageTab {

	/**
	 * Selects teams of one category, stage, edition and sub-cup that are not yet placed in any
	 * division; the four %d values follow that order.
	 */
	@Prepare public static final Query query01 = new Query(PlayoffStageTab.class, 1,
		"SELECT * FROM cm.view_teams \n" +
		"	WHERE cm.view_teams.categoryId = %d \n" + 
		"		AND cm.view_teams.stageId  = %d \n" +
		"		AND cm.view_teams.editionId= %d \n" +
		"		AND cm.view_teams.subCupId = %d \n" +
		"		AND cm.view_teams.id NOT IN \n" +
		"			( SELECT teamId FROM cm.view_teamDivisions " +
		"\t\t\t\t\t\t\t\t WHERE divisionId IS NOT NULL)\n");

	/**
	 * Its %d values come in the order category, sub-cup, edition, stage, which differs from the
	 * order in the other two queries.
	 */
	private static final Query getPlayoff = new Query(PlayoffStageTab.class, 2,
		"SELECT DISTINCT * FROM public.entities, cm.divisions, cm.playoffs \n" +
		"	WHERE cm.divisions.id = cm.playoffs.id \n" +
		"		AND cm.divisions.categoryId    = %d \n" +
		"		AND cm.divisions.subcupId  = %d \n" +
		"		AND cm.divisions.editionId   = %d  \n" +
		"		AND public.entities.id = cm.divisions.id \n" +
		"		AND cm.divisions.stageId = %d\n");
	
	
	/**
	 * Same filter as query01 over the division view, with %d order category, stage, edition,
	 * sub-cup, sorted by rank and then id.
	 */
	private static final Query getDivisions = new Query(PlayoffStageTab.class, 3,
		"SELECT cm.view_divisions.* \n" +
		"   FROM cm.view_divisions \n" + 
		"       WHERE cm.view_divisions.categoryId = %d \n" +
		"           AND cm.view_divisions.stageId    = %d \n" +
		"           AND cm.view_divisions.editionId  = %d \n" +
		"           AND cm.view_divisions.subCupId   = %d" +
		"\tORDER BY rank, id");
	

	private ColumnGrid body;
	public ColumnGrid playoffComposite;
	private Composite conferenceComposite;
	private ColumnGrid columnGrid;

	/** 
	 * The playoff controls, keyed by the playoff they show
	 */
	private Map<Playoff, PlayoffComposite> playoffControls = new HashMap<Playoff, PlayoffComposite>();
	private RowGrid noPlayoffGrid;
	private CLabel noPlayoffLabel;
	private ButtonGrid buttonRow;
	private ExpandableGroup conferenceGroup;
	private ExpandableGroup playoffGroup;
	/**
	 * Last state of the "Show real teams" checkbox, kept so that controls created later in
	 * doRefresh start in the same mode.
	 */
	private boolean showRealTeams;
	
	
	/*******************************************************************************************************************
	 * Codeblock 2: Stage control
	 ******************************************************************************************************************/
	

	public PlayoffStageTab(LotPart pp, Stage stage){
		super(pp, stage);
	}
	

	/*******************************************************************************************************************
	 * Codeblock 3: Interface implementation
	 ******************************************************************************************************************/

	@Override
	public Stage.StageType getStageType(){ return Stage.StageType.playoff; }
	
	
	@Override
	public Composite doCreateBody(Composite parent){
		body = new ColumnGrid(parent, SWT.NONE);
		
		// Row of options
		buttonRow = body.createControl(ButtonGrid.class, SWT.NONE, false);
		buttonRow.setMargin(12);
		
		// Create a viewer and attach it to SelectionHandler to get refreshes
		sh.addAnonymousViewer(new SimpleViewer(parent) {
			@Override
			public void refresh() {
				// only refresh if this control is selected.
				if(!PlayoffStageTab.this.isSelected()) return;
				PlayoffStageTab.this.doRefresh();
			}
		});

		
		ImageLinkButton ib;

		// Main options

		ib = buttonRow.createControl(ImageLinkButton.class, SWT.NONE, false);
		ib.setImage("images/silk/add.png");
		ib.setText(T.T("Lägg till slutspelsstege..."));
		ib.addSelectionListener(new CreateTree(sh).getSelectionAction());

		buttonRow.createSeparator();

		ib = buttonRow.createControl(ImageLinkButton.class, SWT.NONE, false);
		ib.setImage("images/silk/add.png");
		ib.setText(T.T("Lägg till kvalgrupp..."));
		ib.addSelectionListener(new CreateQualificationGroupAction(sh).getSelectionAction());

		ib = buttonRow.createControl(ImageLinkButton.class, SWT.NONE, false);
		ib.setImage("images/silk/add.png");
		ib.setText(T.T("Lägg till avslutningsgrupp..."));
		ib.addSelectionListener(new CreateEndGroupAction(sh).getSelectionAction());

		buttonRow.createSeparator();
		
		Hyperlink clearLot = buttonRow.createControl(Hyperlink.class, SWT.NONE, false);
		clearLot.setText(T.T("Rensa slutspel"));
		clearLot.addHyperlinkListener(new RemoveAllDivisionsAction(sh).getSelectionAction());
	    GUI.makeLinky(clearLot);
		GUI.setForeground(clearLot, GUI.SWTColor(GUI.RGB_RED_BLACK));
		
		buttonRow.createControl(CLabel.class, SWT.NONE, true);
		
		// Vertical scrolling wraps columnGrid, which holds the banner and both groups in that
		// order.
		ScrolledComposite sc = body.createControl(ScrolledComposite.class, SWT.V_SCROLL, true);
		columnGrid = new ColumnGrid(sc, SWT.NONE);
		sc.setContent(columnGrid);
		
		noPlayoffGrid = columnGrid.createControl(RowGrid.class, SWT.NONE, false);
		noPlayoffGrid.createControl(CLabel.class, SWT.NONE, true);
		noPlayoffLabel = noPlayoffGrid.createControl(CLabel.class, SWT.NONE, false);
		// The empty argument is a placeholder; doRefresh sets the text again with the category
		// name once the banner is shown.
		noPlayoffLabel.setText(T.T("Inga slutspel i X", ""));
		GUI.setLarge(noPlayoffLabel);
		Hyperlink details = noPlayoffGrid.createControl(Hyperlink.class, SWT.NONE, false);		
		GUI.makeLinky(details);
		GUI.setLarge(details);
		((GridData)details.getLayoutData()).verticalIndent = 2;
		details.setText(T.T("(Inställningar)"));
		// The runnable calls pp.setCategory with this tab's category field as it stands when the
		// runnable runs.
		details.addHyperlinkListener(SettingsDialog.hyperlink(sh, NoResultsSettingsHolder.class, new Runnable() {
			public void run() {
				pp.setCategory(category);
			}
		}));
		noPlayoffGrid.createControl(CLabel.class, SWT.NONE, true);		
		((GridData)noPlayoffGrid.getLayoutData()).heightHint = 0;
		// The banner starts collapsed because the heightHint above is 0; doRefresh sets -1
		// (SWT.DEFAULT) to show it at its natural height.
		noPlayoffGrid.setBackground(GUI.SWTColor(GUI.RGB_BLUE));
		
		conferenceGroup = columnGrid.createControl(ExpandableGroup.class, SWT.NONE, false); 
		conferenceGroup.setText(T.T("Slutspelgrupper")); 
		conferenceComposite = conferenceGroup.createBody(Composite.class, SWT.NONE);
		// The conference group starts hidden and collapsed; doRefresh shows it only when at least
		// one conference exists.
		conferenceGroup.setVisible(false);
		((GridData)conferenceGroup.getLayoutData()).heightHint = 0;
		RowLayout rl = new RowLayout(); rl.spacing = 3;
		conferenceComposite.setLayout(rl);
		
		playoffGroup = columnGrid.createControl(ExpandableGroup.class, SWT.NONE, true); 
		playoffGroup.setText(T.T("Slutspelsträd")); 
		playoffGroup.setVisible(false);
		playoffComposite = playoffGroup.createBody(ColumnGrid.class, SWT.NONE);
		GUI.highlight(playoffComposite);
		// The checkbox sits in the button row's float area and pushes its state to every tree and
		// conference through showRealTeams.
		final Button realTeams = buttonRow.getFloat().createControl(Button.class, SWT.CHECK, false);
		realTeams.setText(T.T("Show real teams"));
		realTeams.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				showRealTeams(realTeams.getSelection());
			}
		});
		return body;
	}
	
	/**
	 * Every child of conferenceComposite is cast to ConferenceControl, so nothing else may be
	 * added to that composite.
	 */
	private void showRealTeams(boolean showRealTeams) {
		this.showRealTeams = showRealTeams;
		for(PlayoffComposite pc : playoffControls.values()) {
			pc.showRealTeams(showRealTeams);
		}
		for(Control c : conferenceComposite.getChildren()) {
			((ConferenceControl) c).showRealTeams(showRealTeams);
		}
	}

	@Override
	public void doRefresh() {
		// Redraw stays off until the final layout pass so the disposals and re-creations below do
		// not flicker.
		body.setRedraw(false);
		// Without a category or stage, only the conference controls are disposed; playoff trees
		// and visibility settings are left as they are.
		if(category == null || stage == null) {
			for(Control c : conferenceComposite.getChildren()) c.dispose();
		} else {
			// The title shows both names only when they differ, so a category-specific name
			// "A-slutspel" for stage "Slutspel" gives "A-slutspel (Slutspel)".
			String stageCategoryName = stage.getName(sh.getEdition(), sh.getSubCup(), category).get("name");
			String stageName = stage.getName().get("name");
			if (!Util.equals(stageCategoryName, stageName)) {
				setTitle(stageCategoryName + " (" + stageName + ")");
			} else {
				setTitle(stageName);
			}
			
			LocalCategory lc = category.getLocal(sh.getSubCup(), sh.getEdition(), stage);
			RuleTemplate rt = lc.getRuleTemplate();			
			// A null rule template leaves playoff trees, banner and groups untouched.
			if(rt == null) {
				// If no rule has been picked, only clear the conference controls
				for(Control c : conferenceComposite.getChildren()) c.dispose();					
			} else if(stage.getRank() > 1 && rt.lotOnlyFirstStage() && lc.getDivisions().isEmpty()) {
				// This branch is for a later stage (rank above 1) whose rule template draws lots
				// only in the first stage and which has no divisions: both groups are hidden, the
				// button row collapses to height 0, and the banner shows the category name.
				playoffComposite.clear();
				for(Control c : conferenceComposite.getChildren()) c.dispose();
				noPlayoffLabel.setText(T.T("Inga slutspel i X", category.getNameString()));
				((GridData)noPlayoffGrid.getLayoutData()).heightHint = -1;
				((GridData)buttonRow.getLayoutData()).heightHint = 0;
				noPlayoffGrid.layout();
				playoffGroup.setVisible(false);
				conferenceGroup.setVisible(false);
			} else {
				// Normal case: the banner collapses, the button row returns to its natural height,
				// and the controls are reconciled in three passes.
				playoffGroup.setVisible(true);
				((GridData)noPlayoffGrid.getLayoutData()).heightHint = 0;
				((GridData)buttonRow.getLayoutData()).heightHint = -1;
				// Set when an existing conference is kept or a new one is created; it decides
				// whether the conference group is shown.
				boolean hasConferences = false;
				List<Division> divisions = lc.getDivisions();
				// Matching relies on Division equality; a kept control receives the instance from
				// the fresh list, and that entry is removed so the creation loop does not build it
				// again.
				for(Control c : conferenceComposite.getChildren()) {
					Conference conference = ((ConferenceControl)c).getConference();
					if(divisions.contains(conference)) {
						hasConferences = true;
						((ConferenceControl) c).setConference((Conference) divisions.get(divisions.indexOf(conference)));
						divisions.remove(conference);
					} else
						c.dispose(); // this conference should be removed
				}
				// Same reconciliation for the playoff trees; any tree whose division is no longer
				// in the list is disposed.
				for(Control c : playoffComposite.getChildren()) {
					Playoff playoff = ((PlayoffComposite)c).getPlayoff();
					if(divisions.contains(playoff)) {
						((PlayoffComposite) c).setPlayoff((Playoff) divisions.get(divisions.indexOf(playoff)));
						divisions.remove(playoff);
					} else
						c.dispose(); // this playoff should be removed
				}
				// Only divisions with no existing control remain here; conferences go into the
				// row-laid conference composite and every other division is cast to Playoff and
				// gets a centred tree.
				for(Division d : divisions) {
					if(d instanceof Conference) {
						hasConferences = true;
						Conference c = (Conference) d;
						if(c.getSetting("matchLimit").hasValue()) {
							ConferenceControl cc = new ConferenceControl(conferenceComposite, SWT.NONE);
							cc.setLotPart(pp);
							cc.setSelectionHandler(sh);
							cc.setConference(c);
							cc.showRealTeams(showRealTeams);
						} else {
							ConferenceControl cc = new ConferenceControl(conferenceComposite, SWT.NONE);
							cc.setLotPart(pp);
							cc.setSelectionHandler(sh);
							cc.setConference(c);
							cc.showRealTeams(showRealTeams);
						}
					} else {
						PlayoffComposite pc = playoffComposite.createControl(PlayoffComposite.class, SWT.NONE, false);
						((GridData)pc.getLayoutData()).grabExcessHorizontalSpace = false;
						((GridData)pc.getLayoutData()).horizontalAlignment = GridData.CENTER;
						pc.setLotPart(this, pp);
						pc.setSelectionHandler(sh);
						pc.setPlayoff((Playoff)d);
						pc.showRealTeams(showRealTeams);
						GUI.highlight(pc);
						// The map is keyed by the playoff, so showRealTeams reaches the new tree
						// through this entry.
						playoffControls.put((Playoff)d, pc);
					}
				}
				// A heightHint of 0 collapses the hidden group so it leaves no gap; -1 restores
				// its computed height.
				if(hasConferences) {
					conferenceGroup.setVisible(true);
					((GridData)conferenceGroup.getLayoutData()).heightHint = -1;
				} else {
					conferenceGroup.setVisible(false);
					((GridData)conferenceGroup.getLayoutData()).heightHint = 0;
				}
			}
		}
		// Packing sizes both containers to their current children, and the layout calls that
		// follow make the changed heightHints and visibility take effect before redraw is turned
		// back on.
		playoffComposite.pack();
		conferenceComposite.pack();
		body.getParent().layout();
		columnGrid.layout();
		columnGrid.getParent().layout();
		playoffComposite.getParent().layout();
		conferenceComposite.getParent().layout();
		body.layout();
		body.setRedraw(true);
	}	
}
