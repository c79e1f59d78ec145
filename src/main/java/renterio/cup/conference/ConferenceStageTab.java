/*
 * Builds and refreshes a cup's conference (group) stage tab: a row of action links, a "no results"
 * check box tied to the category's rule template, and a wrapping panel with one ConferenceControl
 * per Conference division. doCreateBody must run before doRefresh, because doRefresh uses the
 * stagePanel and resultButton that it creates. The anonymous viewer registered with the selection
 * handler calls doRefresh only while the tab is selected. The colorer is shared by every child
 * control and is cleared each time it is set.
 */
package renterio.cup.conference;

import common.LocalTask;
import common.ProgressListener;
import common.T;

import db.Query;

import java.util.List;

import modules.cup.iface.Conference;
import modules.cup.iface.Division;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.Stage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.ButtonGrid;
import renterio.ColumnGrid;
import renterio.ImageLinkButton;
import renterio.ScrolledComposite;
import renterio.cup.LotPart;
import renterio.cup.StageTab;
import renterio.cup.conference.actions.ClearAllDivisionsAction;
import renterio.cup.conference.actions.CreateConferenceAction;
import renterio.cup.conference.actions.CreateExtraMatchAction;
import renterio.cup.conference.actions.DealTeamsAction;
import renterio.cup.conference.actions.GenerateConferencesAction;
import renterio.cup.conference.actions.RemoveAllDivisionsAction;
import renterio.cup.conference.actions.SetPseudoTeamCountAction;
import renterio.cup.conference.colorers.ConferenceColorer;
import renterio.dialog.ProgressDialog;
import renterio.dialog.QuestionDialog;
import renterio.providers.label.NameableLabelProvider;
import renterio.providers.label.SimpleViewer;
import renterio.settings.dialog.SettingsDialog;
import renterio.settings.dialog.holders.rules.NoResultsSettingsHolder;
import renterio.util.GUI;

public class ConferenceStageTab extends StageTab {
	/**
	 * Selects the divisions of stages ranked above 1; the three %d placeholders take category,
	 * edition and subcup, in the order the call in the check box handler passes them.
	 */
	private final static Query getPlayoffDivisions = new Query (ConferenceStageTab.class, 0,
	"SELECT divisions.* FROM cm.view_divisions AS divisions, cm.stages" +
	"	WHERE stages.id = divisions.stageId AND stages.rank > 1 AND divisions.categoryId = %d AND divisions.editionId = %d AND divisions.subcupId = %d");


	/**
	 * Every child is cast to ConferenceControl in setColorer and doRefresh, so any other kind of
	 * child here would throw ClassCastException.
	 */
	private Composite stagePanel;

	public ConferenceStageTab (LotPart pp, Stage stage) {
		super (pp, stage);
	}

	@Override
	public Stage.StageType getStageType () {
		return Stage.StageType.conference;
	}


	private ConferenceColorer colorer;

	/**
	 * Clears the colorer before passing it to each existing child. doRefresh calls this with the
	 * current colorer, so the colorer is cleared on every refresh; a null colorer is simply passed
	 * on to each child.
	 */
	@Override
	public void setColorer (ConferenceColorer colorer) {
		this.colorer = colorer;
		if (this.colorer != null) {
			colorer.clear();
		}

		if (stagePanel != null) {
			for (Control c : stagePanel.getChildren()) {
				ConferenceControl cc = (ConferenceControl) c;
				cc.setColorer (colorer);
			}
		}
	}



	/**
	 * One label set shared by every ConferenceControl that doRefresh creates.
	 */
	private NameableLabelProvider.Labels conferenceLabels;
	private Button resultButton;


	public Composite doCreateBody (Composite parent) {
		// Refresh requests are dropped while the tab is not selected, so a hidden tab is rebuilt
		// only when it is refreshed again while selected.
		sh.addAnonymousViewer (new SimpleViewer (parent) {
			@Override public void refresh () {
				if (isSelected()) {
					doRefresh();
				}
			}
		});

		conferenceLabels = new NameableLabelProvider.Labels();

		ColumnGrid body = new ColumnGrid (parent, 0);


		// Top (buttons)
		ButtonGrid buttonRow = body.createControl (ButtonGrid.class, 0, false);
		buttonRow.setMargin (12);


		ImageLinkButton link = buttonRow.createControl (ImageLinkButton.class, 0, false);
		link.setText (T.T("Dela ut lag..."));
		link.setImage ("images/silk/cog.png");
		link.addSelectionListener (new DealTeamsAction (sh, pp).getSelectionAction());

		buttonRow.createSeparator();

		link = buttonRow.createControl (ImageLinkButton.class, 0, false);
		link.setImage ("images/silk/add.png");
		link.setText (T.T("Lägg till flera grupper..."));
		link.addSelectionListener (new GenerateConferencesAction (sh).getSelectionAction());

		link = buttonRow.createControl (ImageLinkButton.class, 0, false);
		link.setImage ("images/silk/add.png");
		link.setText (T.T("Lägg till en grupp..."));
		link.addSelectionListener (new CreateConferenceAction (sh).getSelectionAction());

		buttonRow.createSeparator();

		link = buttonRow.createControl (ImageLinkButton.class, 0, false);
		link.setImage ("images/silk/add.png");
		link.setText (T.T("Lag som går vidare..."));
		link.addSelectionListener (new SetPseudoTeamCountAction (sh).getSelectionAction());

		buttonRow.createSeparator();

		link = buttonRow.createControl (ImageLinkButton.class, 0, false);
		link.setImage ("images/silk/add.png");
		link.setText (T.T("Lägg till en extramatch..."));
		link.addSelectionListener (new CreateExtraMatchAction (sh).getSelectionAction());

		buttonRow.createSeparator();


		Hyperlink clearLot = buttonRow.createControl (Hyperlink.class, 0, false);
		clearLot.setText (T.T("Rensa grupper"));
		GUI.makeLinky (clearLot);
		GUI.setForeground (clearLot, GUI.SWTColor (GUI.RGB_RED_BLACK));
		clearLot.addHyperlinkListener (new ClearAllDivisionsAction (sh).getSelectionAction());

		buttonRow.createSeparator();
		Hyperlink clearGroups = buttonRow.createControl (Hyperlink.class, 0, false);
		clearGroups.setText (T.T("Ta bort alla grupper"));
		GUI.makeLinky (clearGroups);
		GUI.setForeground (clearGroups, GUI.SWTColor (GUI.RGB_RED_BLACK));
		clearGroups.addHyperlinkListener (new RemoveAllDivisionsAction (sh).getSelectionAction());

		buttonRow.createControl (CLabel.class, 0, true);

		resultButton = buttonRow.getFloat().createControl (Button.class, SWT.CHECK, false);
		// Starts with an empty category name; doRefresh replaces it with the category's short
		// name.
		resultButton.setText (T.T("Inga resultat i X", ""));
		resultButton.addSelectionListener (new SelectionAdapter() {
			@Override public void widgetSelected (SelectionEvent e) {
				// The check box is tri-state (grayed when the three rule flags differ). Checking it
				// hides all results; unchecking it shows results in all stages again.

				LocalCategory lc = category.getLocal (sh.getSubCup(), sh.getEdition(), stage);
				RuleTemplate rt = lc.getRuleTemplate();

				if (resultButton.getSelection()) {
					// Acts only if at least one of the three flags is still false; if all are
					// already true, checking changes nothing.
					if (rt.getHideTableResults() == false || rt.getHideMatchResults() == false || rt.lotOnlyFirstStage() == false) {
						List<Division> divisions = getPlayoffDivisions.getEntities (Division.class, category, sh.getEdition(), sh.getSubCup());
						// Asks for confirmation only when playoff divisions exist. Any answer
						// other than the first button ("Ja") returns before any flag is changed.
						if (divisions.isEmpty() == false) {
							int answer = QuestionDialog.openQuestion (T.T("Ta bort slutspel!"),
									T.T("Varning! Det finns grupper eller slutspel i klassen nu och om du fortsätter kommer de att tas bort.\nVill du fortsätta?"),
									T.T("Ja"), T.T("Nej"));
							if (answer > 0) {
								return;
							}

							// Removes the divisions one by one with a progress dialog that counts
							// one work unit per division, so three divisions give a total of three
							// units.
							ProgressDialog dialog = new ProgressDialog (new LocalTask() {
								@Override public void run (ProgressListener pl) {
									pl.begin (T.T("Tar bort grupper och slutspel"), T.T("Tar bort grupper och slutspel"), divisions.size());
									for (Division d : divisions) {
										d.remove();
										pl.work (1);
									}
									pl.end (null);
								}
							});
							dialog.open();
							dialog.run();
						}

						// The flags are set only after any removal, and then the category is set
						// again and the overview refreshed so the change shows.
						rt.setHideTableResults (true);
						rt.setHideMatchResults (true);
						rt.setLotOnlyFirstStage (true);
						pp.setCategory (category);
						pp.refreshOverview();
					}
				} else {
					// unchecked: show all results again
					if (rt.getHideTableResults() == true || rt.getHideMatchResults() == true || rt.lotOnlyFirstStage() == true) {
						rt.setHideMatchResults (false);
						rt.setLotOnlyFirstStage (false);
						rt.setHideTableResults (false);

						pp.setCategory (category);
						pp.refreshOverview();
					}
				}
			}
		});
		Hyperlink details = buttonRow.getFloat().createControl (Hyperlink.class, 0, false);
		GUI.makeLinky (details);
		GUI.setSmall (details);
		details.setText (T.T("(Avancerat)"));
		// Opens the advanced settings for NoResultsSettingsHolder; the runnable sets the category
		// again on the LotPart so it picks up edited rules.
		details.addHyperlinkListener (SettingsDialog.hyperlink (sh, NoResultsSettingsHolder.class, new Runnable() {
			public void run () {
				pp.setCategory (category);
			}
		}));


		// Main stage part
		ScrolledComposite sc = body.createControl (ScrolledComposite.class, SWT.V_SCROLL, true);
		stagePanel = new StageComposite (sc, 0);
		sc.setContent (stagePanel);

		// The RowLayout wraps conference controls into rows, using the width that
		// StageComposite.computeSize reports.
		RowLayout rl = new RowLayout();
		rl.spacing = 3;
		stagePanel.setLayout (rl);


		buttonRow.pack();

		return body;
	}


	// Wraps its rows to the width of the grandparent instead of the width hint
	public static class StageComposite extends Composite {
		public StageComposite (Composite parent, int style) {
			super (parent, style);
		}
		/**
		 * Ignores the width hint and uses the grandparent's width minus 60, so a grandparent 800
		 * pixels wide makes rows wrap at 740.
		 */
		public Point computeSize (int hint, int hint2) {
			Point p = super.computeSize (getParent().getParent().getSize().x - 60, hint2);
			return p;
		}
	}


	public void doRefresh () {
		if (category != null) {
			// Redraw is turned off on the scrolled parent while controls are rebuilt and turned
			// back on only at the end of this branch.
			stagePanel.getParent().setRedraw (false);
			if (colorer != null) {
				setColorer (colorer);
			}

			LocalCategory lc = category.getLocal (sh.getSubCup(), sh.getEdition(), stage);
			RuleTemplate rt = lc.getRuleTemplate();

			resultButton.setText (T.T("Inga resultat i X", category.getShortName()));
			resultButton.getParent().layout();
			// The box is checked only when all three flags are true.
			resultButton.setSelection (rt.getHideTableResults() && rt.getHideMatchResults() && rt.lotOnlyFirstStage());

			// When all three flags agree, the box is plain; when they differ, for example tables
			// hidden but match results shown, it is shown checked and grayed.
			if (rt.getHideTableResults() == rt.getHideMatchResults() && rt.getHideMatchResults() == rt.lotOnlyFirstStage()) {
				resultButton.setGrayed (false);
			} else {
				resultButton.setSelection (true);
				resultButton.setGrayed (true);
			}

			List<Division> divisions = lc.getDivisions();
			// maxSize becomes the size of the largest Conference; divisions that are not
			// Conferences are ignored, and it stays 0 if there are none.
			int maxSize = 0;
			for (Division d : divisions) {
				Conference c = null;
				if (d instanceof Conference && ((Conference) d).size() > maxSize) {
					maxSize = ((Conference) d).size();
				}
			}

			// Keeps controls whose conference is still in the list (matched with contains and
			// indexOf), gives them the list's instance, and removes that entry, so the next loop
			// sees only new divisions; all other controls are disposed.
			for (Control c : stagePanel.getChildren()) {

				Conference conference = ((ConferenceControl) c).getConference();
				if (divisions.contains (conference)) {
					((ConferenceControl) c).setConference ((Conference) divisions.get (divisions.indexOf (conference)));
					divisions.remove (conference);
				} else {
					c.dispose();
				}
			}

			// Creates a control for each remaining Conference, wiring in the LotPart, selection
			// handler, shared labels and colorer; divisions that are not Conferences get no
			// control.
			for (Division d : divisions) {
				Conference c = null;
				if (d instanceof Conference) {
					c = (Conference) d;
					ConferenceControl cc = new ConferenceControl (stagePanel, 0, conferenceLabels);
					cc.setLotPart (pp);
					cc.setSelectionHandler (sh);
					cc.setConference (c);
					cc.setColorer (colorer);
				} else {
					continue;
				}
			}

			// Controls are small only when no conference has more than 8 members and table results
			// are shown; a largest size of 6 with tables visible gives small controls, while 10,
			// or hidden tables, gives large ones.
			if (maxSize <= 8 && rt.getHideTableResults() == false) {
				for (Control c : stagePanel.getChildren()) {
					((ConferenceControl) c).makeSmall();
				}
			} else {
				for (Control c : stagePanel.getChildren()) {
					((ConferenceControl) c).makeLarge();
				}
			}

			stagePanel.layout();
			stagePanel.getParent().layout();
			stagePanel.getParent().setRedraw (true);
		} else {
			// With no category, every conference control is disposed and the panel is left empty.
			for (Control c : stagePanel.getChildren()) {
				c.dispose();
			}
		}
	}
}
