/*
 * Builds an SWT panel for one conference: a title hyperlink whose drop-down menu holds the
 * conference actions, a checkbox table of team slots framed by four elite-marker strips, and
 * optional rows for area choice, matches per team and number of meetings. The constructor lays out
 * the widgets. setSelectionHandler installs the table's content and label providers, and it has to
 * run before setConference, because init casts the label provider and wraps matchCountDecorator.
 * setConference rebuilds the menu and calls init, whose AsyncTasks gather conference data in
 * runTask and apply it to the widgets in updateGUI. Changing the meeting count or the match limit
 * writes a conference setting, regenerates the matches through UpdateConferenceMatchesTask in a
 * ProgressDialog, and then refreshes the table and the match-count grid.
 */
package renterio.cup.conference;

import common.LocalTask;
import common.ProgressAdapter;
import common.ProgressListener;
import common.T;
import common.Util;
import common.privileges.HierarchyGuard;

import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.common.CommonAssociationRegister;
import modules.common.iface.Location;
import modules.common.iface.Setting;
import modules.common.iface.messages.MessageTemplate;
import modules.common.impl.EntityAddressWrapper;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.Edition;
import modules.cup.iface.LinkTeam;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.Stage;
import modules.cup.iface.Team;
import modules.cup.iface.TeamSlot;
import modules.cup.impl.LinkTeamImpl;
import modules.cup.util.UpdateConferenceMatchesTask;
import modules.regman.wrap.RootPostWrapper;
import modules.schedule.SchedulingUtil;
import modules.schedule.impl.ConferenceAreaWrapper;
import modules.schedule.impl.TeamAreaWrapper;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.forms.widgets.FormToolkit;

import renterio.ColumnGrid;
import renterio.DropDownHyperlink;
import renterio.ImageButton;
import renterio.RowGrid;
import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.action.SendMessageAction;
import renterio.async.AsyncTask;
import renterio.cup.LotPart;
import renterio.cup.conference.actions.ChangeNameAction;
import renterio.cup.conference.actions.ChangeRankAction;
import renterio.cup.conference.actions.ChangeSizeAction;
import renterio.cup.conference.actions.DecreaseSizeAction;
import renterio.cup.conference.actions.EliteDivisionAction;
import renterio.cup.conference.actions.FixTeamRankAction;
import renterio.cup.conference.actions.IncreaseSizeAction;
import renterio.cup.conference.actions.InheritInternalResultsDivisionAction;
import renterio.cup.conference.actions.InheritResultsDivisionAction;
import renterio.cup.conference.actions.RemoveAction;
import renterio.cup.conference.actions.SetPseudoTeamCountAction;
import renterio.cup.conference.colorers.ConferenceColorer;
import renterio.cup.conference.dialog.SetMatchesPerTeamDialog;
import renterio.cup.conference.dnd.ColorerControlDragSourceListener;
import renterio.cup.conference.dnd.ConferenceControlDropTargetListener;
import renterio.dialog.AddConferenceRoundDialog;
import renterio.dialog.ConferenceMapDialog;
import renterio.dialog.ProgressDialog;
import renterio.dialog.QuestionDialog;
import renterio.providers.content.ExtraItemProvider;
import renterio.providers.content.FormatManager;
import renterio.providers.content.ListContentProvider;
import renterio.providers.content.NumberContentProvider;
import renterio.providers.content.TeamSlotProvider;
import renterio.providers.label.LabelDecorator;
import renterio.providers.label.NameableLabelProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.sorters.TeamSlotRankSorter;
import renterio.util.GUI;

/**
 * Composite that shows and edits one conference; the small, xsmall and large modes only change the
 * height of the team table.
 */
public class ConferenceControl extends Composite {
	
	/**
	 * Extra first entry of the area combo; choosing it clears the conference area through the
	 * String selection listener in init.
	 */
	private static final String NO_AREA = T.T("(Välj ett område)");

	/**
	 * Ticking or unticking a row locks or unlocks that slot directly on the model; checkChecked
	 * does the reverse and copies each slot's lock state into the ticks.
	 */
	private static class CheckStateListener implements ICheckStateListener {
		public void checkStateChanged(CheckStateChangedEvent event) {
			TeamSlot tS = (TeamSlot) event.getElement();
			tS.lock(event.getChecked());
		}
	}
	/**
	 * NameableLabelProvider format for the slot rows; showRealTeams swaps it with REALTEAMLABEL
	 * and refreshes the table.
	 */
	private static final String BASETEAMLABEL = "<'subCup.individual' format='remove' post='<'players' post=' - '>'><*'baseTeam_simple'*><'origin.category.shortName' switch='<'category.shortName'>=>| (<'origin.category.shortName'><'origin.stage.name' pre=' '>)'><'hidden' format='remove' post=' (gömd)'>";
	private static final String REALTEAMLABEL = "<'subCup.individual' format='remove' post='<'realTeam.players' post=' - '>'><*'baseTeam_simple' format='source(realTeam)'*>";
	private CheckboxTableViewer teamTable;
	/**
	 * The three check items are recreated by createDropDownMenu and read by init's tasks;
	 * setConference builds the menu before calling init, so they exist when those tasks update
	 * them.
	 */
	private MenuItem eliteItem;
	private MenuItem inheritResultsItem;
	private MenuItem inheritInternalResultsItem;
	/**
	 * Shows the formatted conference title and hosts the drop-down menu that the cog button opens.
	 */
	private DropDownHyperlink nameLabel;
	
	private FormToolkit toolkit;
	private Conference conference; 
	/**
	 * Set by setSelectionHandler and used for content, labels, the edition, the cup and the menu
	 * actions.
	 */
	private SelectionHandler sh;
	// 0 = top, 1 = bottom, 2 = left, 3 = right
	private Composite[] eliteIndicators = new Composite[4];
	/**
	 * Created only when the area module is in use for the conference; stays null otherwise.
	 */
	private ComboViewer areaViewer;
	private RowGrid areaGrid;
	
	/**
	 * red and green mark a team whose area differs from or matches the conference area; redred
	 * marks a slot with fewer matches than expected.
	 */
	private Color red;
	private Color redred;
	private Color green;

	/**
	 * Optional source of row backgrounds; while it is null, doGetBackground returns null.
	 */
	private ConferenceColorer colorer;
	
	/**
	 * matchCountGrid exists from createControl on; the two inner grids and matchCountViewer are
	 * created again on each showMatchCountGrid(true), after the grid is cleared.
	 */
	private ColumnGrid matchCountGrid;
	private ColumnGrid matchCountGridTeams;
	private ColumnGrid extraMatchGrid;
	private ComboViewer matchCountViewer;
	private ImageButton matchCountRefreshButton;
	
	/**
	 * Passed through to the NameableLabelProvider built in setSelectionHandler.
	 */
	private NameableLabelProvider.Labels labels;

	/**
	 * This row is collapsed with heightHint 0 and opened with -1 by showVsCount; updateSize reads
	 * that hint to size the table.
	 */
	private RowGrid vsCountGrid;
	private Spinner vsSpinner;
	private ImageButton resetVsCount;
	/**
	 * Check item in the menu that mirrors whether the meeting-count row is open.
	 */
	private MenuItem vsCountMenuItem;
	
	/**
	 * Size mode: xsmall wins over small, and when both are false the mode is large; the control
	 * starts in xsmall.
	 */
	private boolean small;
	
	private boolean xsmall = true;

	/**
	 * Set by setLotPart; the advanced button calls showConference on it.
	 */
	public LotPart pp;
	private ImageButton dropDownButton;
	private ImageButton advancedButton;
	private boolean showRealTeams;
	
	private NameableLabelProvider labelProvider;
	
	/**
	 * Kept in a field so the decorator that init installs can run it first and then add its own
	 * suffixes.
	 */
	private LabelDecorator matchCountDecorator;
	
	public ConferenceControl(Composite parent, int type) {
		this(parent, type, new NameableLabelProvider.Labels());
	}
	
	/**
	 * The colours are made before createControl, and red and green are handed to GUI.disposer
	 * together with this control.
	 */
	public ConferenceControl(Composite parent, int type, NameableLabelProvider.Labels labels) {
		super(parent, type);
		this.labels = labels;
		red = GUI.SWTColor(GUI.RGB_RED_BLACK);
		redred = GUI.SWTColor(SWT.COLOR_RED);
		green = GUI.SWTColor(GUI.RGB_GREEN_BLACK);
		GUI.disposer(this, red,green);

		toolkit = GUI.getFormToolkit(this);
		createControl();
	}
	
	/**
	 * Each make* method sets both flags and then recomputes the table height for the new mode.
	 */
	public void makeLarge() {
		small = false;
		xsmall = false;
		updateSize();
	}
	
	public void makeXSmall() {
		xsmall = true;
		small = false;
		updateSize();
	}

	public void makeSmall() {
		small = true;
		xsmall = false;
		updateSize();
	}
	
	/**
	 * Picks a base height for the mode and takes from it the height of whichever option row is
	 * open, with the meeting-count row checked first. Bases: xsmall 74, or 130 with the match
	 * grid; small 174, or 250; large 350, or 375. Example: in small mode with only a 40-pixel
	 * match grid open, the table gets 250 - 40 = 210; with no row open it gets 174.
	 */
	private void updateSize() {
		if (xsmall) {
			if (((GridData) vsCountGrid.getLayoutData()).heightHint == -1) {
				((GridData) teamTable.getControl().getLayoutData()).heightHint = 74 - vsCountGrid.computeSize(-1,-1).y;
			} else if (!matchCountGrid.isDisposed() && ((GridData) matchCountGrid.getLayoutData()).heightHint == -1) {
				int heightHint = 130 - matchCountGrid.computeSize(-1,-1).y;
				((GridData) teamTable.getControl().getLayoutData()).heightHint = heightHint;
			} else {
				((GridData) teamTable.getControl().getLayoutData()).heightHint = 74;
			}			
		} else if (small) {
			if (((GridData) vsCountGrid.getLayoutData()).heightHint == -1) {
				((GridData) teamTable.getControl().getLayoutData()).heightHint = 174 - vsCountGrid.computeSize(-1,-1).y;
			} else if (!matchCountGrid.isDisposed() && ((GridData) matchCountGrid.getLayoutData()).heightHint == -1) {
				int heightHint = 250 - matchCountGrid.computeSize(-1,-1).y;
				((GridData) teamTable.getControl().getLayoutData()).heightHint = heightHint;
			} else {
				((GridData) teamTable.getControl().getLayoutData()).heightHint = 174;
			}			
		} else {
			if (((GridData) vsCountGrid.getLayoutData()).heightHint == -1) {
				((GridData) teamTable.getControl().getLayoutData()).heightHint = 350 - vsCountGrid.computeSize(-1,-1).y;
			} else if (!matchCountGrid.isDisposed() && ((GridData) matchCountGrid.getLayoutData()).heightHint == -1) {
				((GridData) teamTable.getControl().getLayoutData()).heightHint = 375 - matchCountGrid.computeSize(-1,-1).y;
			} else {
				((GridData) teamTable.getControl().getLayoutData()).heightHint = 350;

			}
		}
	}

	/**
	 * Must run once before setConference: it sets the content provider and the label provider, the
	 * latter holding the colour, background and match-count decorator logic, and registers the
	 * table with the handler.
	 */
	public void setSelectionHandler(SelectionHandler sh) {
		this.sh = sh;
		teamTable.setContentProvider(new TeamSlotProvider(sh));
		teamTable.getControl().addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// Clearing the selection when focus leaves means that only the focused table shows
				// a selected row.
				teamTable.setSelection(new StructuredSelection());
			}
		});
		labelProvider = new NameableLabelProvider(BASETEAMLABEL, teamTable, sh, labels) {
			// With the area module on, the colour is green when the team's area equals the
			// conference area and red when it differs; it is null when the conference, the slot or
			// the team has no area. Without the module, redred marks a slot with fewer matches
			// than expectedMatches, unless the conference reuses earlier meetings.
			@Override
			public Color doGetColor(Object object) {
				ConferenceAreaWrapper caw = new ConferenceAreaWrapper(conference);
				if (caw.isModuleUsed()) {
					Location area = caw.getArea();
					if (area != null) {
						TeamSlot ts = (TeamSlot) object;
						BaseTeam team = ts.getTeam();
						if (team != null) {
							Location teamArea = new TeamAreaWrapper(team).getArea();
							if (teamArea != null) {
								if (Util.equals(area, teamArea)) {
									return green;
								}
								return red;
							}
						}
					}
				} else {
					// A match limit of 0 means one round robin per meeting, so each slot expects
					// (size - 1) * vsCount matches. For example, 5 teams meeting once give 4.
					int matchLimit = expectedMatches();
					// The matches stored for this slot in the conference match data.
					int count = conference.getConferenceMatchData().getData((TeamSlot) object).getMatches().size();
					if (count < matchLimit && !conference.getInheritInternalResults()) {
						return redred;
					}
				}
				return null;
			}
			
			// The background comes from the colorer for the slot's team; empty slots and a missing
			// colorer give the default.
			@Override
			public Color doGetBackground(Object element) {
				if (colorer == null) {
					return null;
				}
				BaseTeam bt = ((TeamSlot) element).getTeam();
				if (bt == null) {
					return null;
				} 
				return colorer.getColor(bt, conference);
			}
		};
		// Appends a translated note with the actual count when a slot falls short. For example, an
		// expected 4 and only 2 stored matches add the note with 2; at 4 or more the label is
		// unchanged.
		labelProvider.setDecorator(matchCountDecorator = new LabelDecorator() {
			@Override
			public String decorate(String original, Object object) {
				int matchLimit = expectedMatches();
				int count = conference.getConferenceMatchData().getData((TeamSlot) object).getMatches().size();
				if (count < matchLimit) {
					return original + T.T(" (Bara X match(er):X)", count);
				}
				return original;
			}
		});
		teamTable.setLabelProvider(labelProvider);
		sh.addAnonymousViewer(teamTable);	
	}

	/**
	 * Returns early on a disposed control. Individual sports get a wider table (250 against 150)
	 * for the longer player labels.
	 */
	public void setConference(Conference conference) {
		if (isDisposed()) {
			return;
		}
		if (conference.getSubCup().getSport().isIndividual()) {
			((GridData) teamTable.getControl().getLayoutData()).widthHint = 250;
		} else {
			((GridData) teamTable.getControl().getLayoutData()).widthHint = 150;
		}
		// Both branches store the conference, rebuild the menu and resync the ticks. Only a
		// different conference takes init(true), which builds the area row and the extra
		// decorator; an equal one only reloads the data.
		if (conference.equals(this.conference)) {
			this.conference = conference;
			createDropDownMenu();
			init(false);
			checkChecked();
		} else {
			this.conference = conference;
			createDropDownMenu();
			init(true);
			checkChecked();
		}
	}


	/**
	 * GridLayout places children in creation order over three columns: the title row and the top
	 * strip span all three, then the left strip, the table and the right strip share one row, and
	 * the bottom strip, area grid, match-count grid and meeting-count row each span the width
	 * again.
	 */
	private void createControl() {
		GridLayout gl = new GridLayout(3,false);
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		setLayout(gl);
		
		Composite nameRow = new Composite(this, SWT.NONE);
		nameRow.setLayout(GUI.removeMargings(new FormLayout()));
		
		// The 45-pixel inset on each side leaves room for the two buttons at the right and keeps
		// the title centred.
		nameLabel = new DropDownHyperlink(nameRow, SWT.CENTER);
		nameLabel.setText(T.T("Gruppnamn"));
		FormData fd = new FormData();
		fd.left = new FormAttachment(0, 45);
		fd.right = new FormAttachment(100, -45);
		fd.top = new FormAttachment(0,0);
		fd.bottom = new FormAttachment(100, 0);
		nameLabel.setLayoutData(fd);
		
		dropDownButton = new ImageButton(nameRow, SWT.NONE);
		dropDownButton.setImage("images/silk/cog.png");
		fd = new FormData();
		fd.right = new FormAttachment(100, -5);
		dropDownButton.setLayoutData(fd);
		// The buttons are raised above the label in drawing order so the label does not cover
		// them.
		dropDownButton.moveAbove(nameLabel);
		dropDownButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				nameLabel.showMenu();
			}
		});
		dropDownButton.setToolTipText(T.T("Inställningar för gruppen"));
		
		advancedButton = new ImageButton(nameRow, SWT.NONE);
		advancedButton.setImage("images/silk/table.png");
		fd = new FormData();
		fd.right = new FormAttachment(dropDownButton, -5);
		advancedButton.setLayoutData(fd);
		advancedButton.moveAbove(nameLabel);
		advancedButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Relies on pp having been set through setLotPart.
				pp.showConference(conference);
			}
		});
		advancedButton.setToolTipText(T.T("Avancerad redigering av matcher och lag"));

		// This 3-pixel label fills the first cell of its row, and the full-width strip after it
		// wraps to the next row, so the label acts as a vertical gap.
		new Label(this, SWT.NONE).setLayoutData(new GridData(0, 3));
		
		eliteIndicators[0] = toolkit.createCompositeSeparator(this);
		eliteIndicators[2] = new Composite(this, SWT.NONE);
		eliteIndicators[2].setBackground(GUI.SWTColor(0x1F));
		
		teamTable = CheckboxTableViewer.newCheckList(this, SWT.BORDER);
		
		eliteIndicators[3] = new Composite(this, SWT.NONE);
		eliteIndicators[3].setBackground(GUI.SWTColor(0x0001));
		
		teamTable.addCheckStateListener(new CheckStateListener());
		// Rows are ordered by TeamSlotRankSorter.
		teamTable.setSorter(new TeamSlotRankSorter());

		eliteIndicators[1] = toolkit.createCompositeSeparator(this);

		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 3;
		data.heightHint = 20;
		nameRow.setLayoutData(data);
		
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.heightHint = 3;
		data.horizontalSpan = 3;
		// Top and bottom strips share one GridData: full width and 3 pixels tall; the left and
		// right strips share a 3-pixel-wide, vertical-fill one.
		eliteIndicators[0].setLayoutData(data);
		eliteIndicators[1].setLayoutData(data);
		
		data = new GridData(GridData.FILL_VERTICAL);
		data.widthHint = 3;
		eliteIndicators[2].setLayoutData(data);
		eliteIndicators[3].setLayoutData(data);

		// Starting size 150 by 174; setConference later changes the width hint and updateSize the
		// height hint.
		data = new GridData(150, 174);
		data.grabExcessHorizontalSpace = true;
		data.horizontalAlignment = SWT.FILL;
		
		teamTable.getTable().setLayoutData(data);

		// Filled by init(true) when the area module is used, otherwise disposed there.
		areaGrid = new RowGrid(this, SWT.NONE);
		data = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL);
		data.horizontalSpan = 3;
		areaGrid.setLayoutData(data);

		
		matchCountGrid = new ColumnGrid(this, SWT.NONE);
		matchCountGrid.setMarginRight(10);
		data = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL);
		data.horizontalSpan = 3;
		// Starts collapsed and hidden; showMatchCountGrid opens it.
		data.heightHint = 0;
		matchCountGrid.setLayoutData(data);
		
		matchCountGrid.setVisible(false);
		
		vsCountGrid = new RowGrid(this, SWT.NONE);
		data = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL);
		data.horizontalSpan = 3;
		data.heightHint = 0;
		vsCountGrid.setLayoutData(data);
		vsCountGrid.setPack(false);
		CLabel label = vsCountGrid.createControl(CLabel.class, SWT.NONE, false);
		label.setText(T.T("Antal möten:"));
		vsSpinner = vsCountGrid.createControl(Spinner.class, SWT.BORDER, true);
		// The effective current count is the stored setting, or the rule template's count when the
		// setting is 0. Example: template 2, setting 0, spinner moved to 3 gives 2 != 3, so 3 is
		// stored. A set match limit is reset to 0 before the regeneration runs, so the new matches
		// follow the meeting count. The combo then goes back to the 0 (auto) entry.
		vsSpinner.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
				Setting s = conference.getSetting("vsCount");
				int vsCount = s.getInt();
				if (vsCount == 0) {
					vsCount = conference.getLocalCategory().getRuleTemplate().getVsCount();
				}
				if (vsCount != vsSpinner.getSelection()) {
					s.set(vsSpinner.getSelection());
					ProgressDialog dialog = new ProgressDialog(new LocalTask() {
						@Override
						public void run(ProgressListener pl) {
							UpdateConferenceMatchesTask.updateMatches(conference, pl);
						}
					});
					Setting s2 = conference.getSetting("matchLimit");
					if (s2.hasValue()) {
						s2.set(0);
					}
					dialog.open();
					dialog.run();
					teamTable.refresh();
					if (matchCountViewer != null && !matchCountViewer.getControl().isDisposed()) {
						matchCountViewer.refresh();
						matchCountViewer.setSelection(new StructuredSelection(0));
						refreshMatchCountGrid();
					}
				}
			}
		});
		// The spinner allows 1 to 5 meetings; 0 (use the template) is reached only through the
		// reset button.
		vsSpinner.setMinimum(1);
		vsSpinner.setMaximum(5);
		resetVsCount = vsCountGrid.createControl(ImageButton.class, SWT.NONE, false);
		resetVsCount.setImage("images/silk/delete.png");
		resetVsCount.setToolTipText(T.T("Återställ antalet möten till standardvärdet"));
		// Reset closes the row, and showVsCount(false) clears a stored count and regenerates the
		// matches.
		resetVsCount.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				showVsCount(false);
			}
		});
	}
	
	/**
	 * Opening shows the row, ticks the menu item and loads the effective count into the spinner.
	 * Closing collapses the row and unticks the item, and only a stored count above 0 is cleared,
	 * followed by a match regeneration. vsCountMenuItem comes from createDropDownMenu, so a
	 * conference must have been set first.
	 */
	public void showVsCount(boolean show) {
		if (show) {
			((GridData) vsCountGrid.getLayoutData()).heightHint = -1;
			updateSize();
			vsCountMenuItem.setSelection(true);
			int vsCount = conference.getSetting("vsCount").getInt();
			if (vsCount == 0) {
				vsSpinner.setSelection(conference.getLocalCategory().getRuleTemplate().getVsCount());				
			} else {
				vsSpinner.setSelection(vsCount);
			}
		} else {
			((GridData) vsCountGrid.getLayoutData()).heightHint = 0;
			updateSize();
			vsCountMenuItem.setSelection(false);
			if (conference.getSetting("vsCount").getInt() > 0) {
				conference.getSetting("vsCount").set(0);
				ProgressDialog dialog = new ProgressDialog(new LocalTask() {
					@Override
					public void run(ProgressListener pl) {
						UpdateConferenceMatchesTask.updateMatches(conference, pl);
					}
				});
				dialog.open();
				dialog.run();
				teamTable.refresh();
			}	
		}
		// Laying out the parent as well lets the changed row height reach the surrounding layout.
		this.layout();
		this.getParent().layout();
	}

	/**
	 * firstTime builds the per-conference pieces (placeholder state, the area row or its removal,
	 * the extended decorator). Every call then starts three tasks, which set the match-count row,
	 * the inherit-results menu items, and the title, elite markers, meeting-count row and slots.
	 */
	public void init(boolean firstTime) {
		if (firstTime) {
			teamTable.getControl().setEnabled(false);
			eliteIndicators[0].setVisible(false);
			eliteIndicators[1].setVisible(false);
			eliteIndicators[2].setVisible(false);
			eliteIndicators[3].setVisible(false);
			// This placeholder stays until the title task's updateGUI replaces it.
			nameLabel.setText("-=Loading=-");
			nameLabel.setEnabled(false);
			
			
			final ConferenceAreaWrapper caw = new ConferenceAreaWrapper(conference);
			if (caw.isModuleUsed()) {
				areaGrid.removeMargins();
				CLabel label = areaGrid.createControl(CLabel.class, SWT.NONE, false);
				label.setText(T.T("Omr:"));
				GUI.setSmall(teamTable.getTable());
				areaViewer = areaGrid.createViewer(ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY, true, 110);
				// NO_AREA is put before the location list, so a conference without an area has an
				// entry to select.
				areaViewer.setContentProvider(new ExtraItemProvider(new ListContentProvider()) {
					@Override
					public Object[] getFirst() {
						return new Object[] {ConferenceControl.NO_AREA};
					}
				});
				areaViewer.setLabelProvider(new NameableLabelProvider("<'name'>", areaViewer));
				// runTask loads the arena areas of the edition and the current area into the
				// fields; updateGUI fills the combo from them.
				new AsyncTask() {
					
					private List<Location> locations;
					private Location area;
					
					@Override
					protected void updateGUI() {
						areaViewer.setInput(locations);
						if (area != null) {
							areaViewer.setSelection(new StructuredSelection(area));
						} else {
							areaViewer.setSelection(new StructuredSelection(ConferenceControl.NO_AREA));
						}
						// The listeners are added after the first setSelection, so showing the
						// stored area does not write it back. Picking a different Location stores
						// it and refreshes the table so doGetColor recolours the rows.
						areaViewer.addSelectionChangedListener(new SelectionChangedListener<Location>() {
							@Override
							public void selectionChanged(Location object) {
								if (!Util.equals(object, caw.getArea())) {
									caw.setArea(object);
									teamTable.refresh();
								}
							}
						});
						// Choosing the NO_AREA string clears a stored area, and only when one is
						// set.
						areaViewer.addSelectionChangedListener(new SelectionChangedListener<String>() {
							@Override
							public void selectionChanged(String object) {
								if (!Util.equals(null, caw.getArea())) {
									caw.setArea(null);
									teamTable.refresh();
								}
							}
						});
					}
					
					@Override
					protected void runTask() {
						locations = SchedulingUtil.getArenaAreas(sh.getEdition());
						area = caw.getArea();
					}
				}.start();

			} else {
				// Without the area module the grid is disposed and the layout redone to drop its
				// space.
				areaGrid.dispose();
				layout();
			}
			((NameableLabelProvider) teamTable.getLabelProvider()).setDecorator(new LabelDecorator() {
				@Override
				public String decorate(String original, Object object) {
					original = matchCountDecorator.decorate(original, object);
					TeamSlot slot = (TeamSlot) object;
					if (slot.getTeam() == null) {
						return original;
					}
					if (slot.getTeam() instanceof LinkTeam) {
						LinkTeam lt = (LinkTeam) slot.getTeam();
						if (lt.getLinkDivision().getStage().equals(conference.getStage())) {
							if (lt.getLinkDivision().getCategoryId() != conference.getLocalCategory().getId()) {
								return original + " " + T.T("(kopia från X)", lt.getLinkDivision().getLocalCategory().getShortName());								
							}
							return original + " " + T.T("(kopia)");
						}
					} 
					BaseTeam team = slot.getTeam();
					if (team instanceof Team) {
						Team _team = (Team) team;
						Location area = new TeamAreaWrapper(slot.getTeam()).getArea();
						String nation = "";
						if (_team.getNation() != null) {
							// For a team from the cup's own nation, the tag is the region of its
							// registered club from CommonAssociationRegister, if any, instead of a
							// nation code.
							if (Util.equals(_team.getNation(), new EntityAddressWrapper(sh.getCup()).getNation())) {
								CommonAssociationRegister.CommonAssociationEntry e = CommonAssociationRegister.find(_team.getRegClub());
								if (e != null) {
									String region = Util.coalesce(e.region ,"");
									// The region is padded with Util.pad and cut to its first four
									// characters.
									nation = Util.pad(region, " ", 4).substring(0, 4);	
								}
							} else {
								// Other nations use their code3 formatted name and fall back to
								// getCode when that comes out blank.
								nation = _team.getNation().getName().format("<'code3'>");
								if (StringUtils.isBlank(nation)) {
									nation = _team.getNation().getCode();
								}
							}
						}
						if (area != null) {
							String aname = area.getName().get("name");
							// Area names are cut to three characters; an empty name adds no
							// suffix, only the tag.
							if (aname.length() > 3) {
								aname = aname.substring(0, 3);
							}
							if (aname.length() > 0) {
								return (nation.isEmpty() ? "" : "[" + nation + "] ") +  original + " (" + aname + ")";
							}
							return (nation.isEmpty() ? "" : "[" + nation + "] ") +  original;
						}
						return (nation.isEmpty() ? "" : "[" + nation + "] ") +  original;
					}
					return original;
				}
			});
		}
		// The row is shown when the rule template hides table results, when a match limit is set,
		// or when a conference-type stage has no transition targets. updateGUI acts only when
		// showing or when the row is already visible, so a row that is hidden and stays hidden is
		// not laid out again.
		new AsyncTask() {
			private boolean showMatchCount;
			
			@Override
			protected void updateGUI() {
				if (!ConferenceControl.this.isDisposed() && (showMatchCount || matchCountGrid.isVisible())) {
					showMatchCountGrid(showMatchCount);
				}
			}
			
			@Override
			protected void runTask() {
				conference.getSetting("matchLimit").get();
				showMatchCount = conference.getLocalCategory().getRuleTemplate().getHideTableResults() || 
				conference.getMatchLimit() > 0 ||		 
				(conference.getStage().getTransition().getTargets().isEmpty() && conference.getStage().getType() == Stage.StageType.conference);
			}
		}.start();
		// The inherit options are enabled only when the stage rank is above 1.
		new AsyncTask() {
			
			boolean inheritResults;
			boolean inheritInternalResults;
			
			boolean enabled = false;
			
			@Override
			protected void runTask() {
				enabled = conference.getStage().getRank() > 1;
				inheritResults = conference.getInheritResults();
				inheritInternalResults = conference.getInheritInternalResults();
			}
			
			@Override
			protected void updateGUI() {
				// Either the control or the menu item may have been disposed before updateGUI
				// runs.
				if (ConferenceControl.this.isDisposed() || inheritResultsItem.isDisposed()) {
					return;
				}
				inheritResultsItem.setEnabled(enabled);
				inheritInternalResultsItem.setEnabled(enabled);
				inheritResultsItem.setSelection(inheritResults);
				inheritInternalResultsItem.setSelection(inheritInternalResults);
			}
		}.start();
		new AsyncTask() {
			String title;
			boolean elite;
			int vsCount;
			
			List<TeamSlot> slots;
			
			@Override
			protected void runTask() {
				// The title is the conference name formatted with the cup's conference_simple
				// format.
				title = conference.getName().format(sh.getEdition().getCup().getFormats().format("<*'conference_simple'*>"));
				elite = conference.getSetting("eliteDivision").isTrue();
				vsCount = conference.getSetting("vsCount").getInt();
				slots = conference.getSlots();
			}
			
			@Override
			protected void updateGUI() {
				if (ConferenceControl.this.isDisposed()) {
					return;
				}
				setRedraw(false);
				GUI.setSmall(nameLabel);
				// Titles shorter than 20 characters go back to the default font through
				// setFont(null); longer ones keep the small font.
				if (title.length() < 20) {
					nameLabel.setFont(null);
				}
				nameLabel.setText(title);

				if (elite) {
					eliteItem.setSelection(true);
					eliteIndicators[0].setVisible(true);
					eliteIndicators[1].setVisible(true);
					eliteIndicators[2].setVisible(true);
					eliteIndicators[3].setVisible(true);
				} else {
					eliteIndicators[0].setVisible(false);
					eliteIndicators[1].setVisible(false);
					eliteIndicators[2].setVisible(false);
					eliteIndicators[3].setVisible(false);
					eliteItem.setSelection(false);
				}
				// The menu tick stands for the current row state, so showVsCount runs only on a
				// change. Hiding with a stored count of 0 only collapses the row and does not
				// regenerate.
				if (vsCount > 0) {
					if (!vsCountMenuItem.getSelection()) {
						showVsCount(true);
					}
				} else {
					if (vsCountMenuItem.getSelection()) {
						showVsCount(false);
					}
				}
				teamTable.setInput(slots);
				teamTable.getControl().setEnabled(true);
				nameLabel.setEnabled(true);
				checkChecked();
				layout();
				setRedraw(true);
			}
		}.start();
	}
	
	/**
	 * Each open clears the grid and rebuilds a label, the matches-per-team combo and, once
	 * scheduling has started, a refresh button, followed by two column grids that
	 * refreshMatchCountGrid fills. Closing collapses and hides the grid.
	 */
	public void showMatchCountGrid(boolean show) {
		if (show) {
			final Setting s = conference.getSetting("matchLimit");
			
			matchCountGrid.setVisible(true);
			matchCountGrid.clear();

			
			RowGrid rg = matchCountGrid.createControl(RowGrid.class, SWT.NONE, false);
			rg.removeMargins();

			extraMatchGrid = matchCountGrid.createControl(ColumnGrid.class, SWT.NONE, false);
			extraMatchGrid.removeMargins();
			extraMatchGrid.removeSpacing();
			
			((GridData) extraMatchGrid.getLayoutData()).horizontalIndent = 12;
			matchCountGridTeams = matchCountGrid.createControl(ColumnGrid.class, SWT.NONE, false);
			matchCountGridTeams.removeMargins();
			matchCountGridTeams.removeSpacing();
			((GridData) matchCountGridTeams.getLayoutData()).horizontalIndent = 12;
			
			CLabel label = rg.createControl(CLabel.class, SWT.NONE, false);
			label.setText(T.T("Matcher/Lag:"));
			
			final RuleTemplate rt = conference.getLocalCategory().getRuleTemplate();
			
			matchCountViewer = rg.createViewer(ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY, true);
			// The combo gets "OTHER" last, and a stored limit above 6 first, so a value set
			// through the dialog still has an entry. For example, a limit of 9 adds 9 at the top.
			matchCountViewer.setContentProvider(new ExtraItemProvider(new NumberContentProvider()) {
				@Override
				public Object[] getLast() {
					return new Object[] {"OTHER"};
				}
				public Object[] getFirst(Object input) {
					if (s.hasValue() && s.getInt() > 6) {
						return new Object[] {s.getInt()};
					}
					return new Object[] {};
				}
			});
			matchCountViewer.getCombo().setVisibleItemCount(100);
			matchCountViewer.setLabelProvider(new StandardLabelProvider() {
				@Override
				public String getText(Object object) {
					// 0 is shown as the computed automatic count: 6 teams and 2 meetings give "10
					// (Auto)".
					if (object != null) {
						if ("OTHER".equals(object)) {
							return T.T("Annat...");
						}
						int value = (Integer) object; 
						if (value == 0) {
							int vsCount = conference.getSetting("vsCount").getInt(); 
							if (vsCount == 0) {
								vsCount = rt.getVsCount();
							}
							return "" + (conference.size() - 1) * vsCount + " (Auto)";	
						}
						return "" + value;
					}
					return "";
				}
			});
			matchCountViewer.setInput(new Integer[] {0, 6});
			matchCountViewer.setSelection(new StructuredSelection(s.getInt()));
			
			matchCountViewer.addSelectionChangedListener(new SelectionChangedListener<Integer>() {
				@Override
				public void selectionChanged(Integer object) {
					// Once scheduling has started, a new limit regenerates every match in the
					// group, and the user must confirm; cancelling puts the stored value back into
					// the combo. Before that, only the setting is written.
					if (object != null && object != s.getInt()) {
						if (sh.getEdition().hasStatusTag(sh.getSubCup(), Edition.EditionStatusTags.Scheduling_started.toString())) {
							int result = QuestionDialog.openQuestion(T.T("Nya matcher?"), 
									T.T("Fortsätter du kommer alla matcher i gruppen att skapas om!\nDet betyder att de också försvinner schemaläggningen"), 
									T.T("Fortsätt"), T.T("Avbryt"));
							if (result == 0) {
								s.set(object.intValue());
					        	ProgressDialog dialog = new ProgressDialog(new LocalTask() {
									@Override
									public void run(ProgressListener pl) {
										UpdateConferenceMatchesTask.updateMatches(conference, pl);
									}
					        	});
					        	dialog.open();
					        	dialog.run();
					        	
					        	// This s shadows the outer matchLimit setting and holds vsCount.
					        	// Clearing it first makes the following showVsCount(false) only
					        	// collapse the row, without a second regeneration.
					        	Setting s = conference.getSetting("vsCount");
					        	s.set(0);
					        	showVsCount(false);
					        	
						        teamTable.refresh();
						        refreshMatchCountGrid();
							} else {
								matchCountViewer.setSelection(new StructuredSelection(s.getInt()));
							}
						} else {
							s.set(object.intValue());
						}
					}
				}
			});
			
			// "OTHER" opens SetMatchesPerTeamDialog. On OK the value is stored and the matches are
			// regenerated, whether or not scheduling has started. The viewer is refreshed so that
			// getFirst can list a value above 6, and that value is selected; cancel puts back the
			// stored value.
			matchCountViewer.addSelectionChangedListener(new SelectionChangedListener<String>() {
				@Override
				public void selectionChanged(String object) {
					if (object != null) {
						SetMatchesPerTeamDialog dialog = new SetMatchesPerTeamDialog(null, conference);
						if (dialog.open() == Dialog.OK) {
				        	s.set(dialog.matchesPerTeam);
				        	ProgressDialog pd = new ProgressDialog(new LocalTask() {
								@Override
								public void run(ProgressListener pl) {
									UpdateConferenceMatchesTask.updateMatches(conference, pl);
								}
				        	});
				        	pd.open();
				        	pd.run();
				        	teamTable.refresh();
				        	matchCountViewer.refresh();
				        	matchCountViewer.setSelection(new StructuredSelection(s.getInt()));
				        	refreshMatchCountGrid();
				        } else {
				        	matchCountViewer.setSelection(new StructuredSelection(s.getInt()));				        	
				        }
					}
				}
			});

			if (sh.getEdition().hasStatusTag(sh.getSubCup(), Edition.EditionStatusTags.Scheduling_started.toString())) {
				matchCountRefreshButton  = rg.createControl(ImageButton.class, SWT.NONE, false);
				matchCountRefreshButton.setImageSync("images/silk/refresh.png");
				matchCountRefreshButton.setToolTipText(T.T("Skapa om  gruppens matcher"));
				matchCountRefreshButton.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						createNewMatches();
						teamTable.refresh();
					}
				});
			}

			// The row is opened with heightHint -1, and the grandparent, the parent and this
			// control are laid out so the new height takes effect.
			refreshMatchCountGrid();
			
			((GridData) matchCountGrid.getLayoutData()).heightHint = -1;
			getParent().getParent().layout();
			getParent().layout();
			layout();
		} else {
			((GridData) matchCountGrid.getLayoutData()).heightHint = 0;
			matchCountGrid.setVisible(false);
			getParent().getParent().layout();
			getParent().layout();
			layout();
		}
	}

	/**
	 * Asks for confirmation, then regenerates the matches and refreshes the table and the match
	 * grid. Returns true only when the user continued, and that result is passed through to
	 * MatchLimitIssuesTask.
	 */
	private boolean createNewMatches() {
		int result = QuestionDialog.openQuestion(T.T("Nya matcher?"), 
				T.T("Fortsätter du kommer lagen i matcherna som finns nu att ändras!"), 
				T.T("Fortsätt"), T.T("Avbryt"));
		if (result == 0) {
			ProgressDialog dialog = new ProgressDialog(new LocalTask() {
				@Override
				public void run(ProgressListener pl) {
					UpdateConferenceMatchesTask.updateMatches(conference, pl);
				}
			});
			dialog.open();
			dialog.run();

			teamTable.refresh();
			refreshMatchCountGrid();
			return true;
		}
		return false;
	}
	
	/**
	 * MatchLimitIssuesTask fills the match grids. Redraw is off during the update, and afterwards
	 * the table height is recomputed, the control packed and laid out again.
	 */
	public void refreshMatchCountGrid() {
		new MatchLimitIssuesTask(conference, matchCountGrid, matchCountGridTeams, extraMatchGrid) {
			@Override
			public boolean createNewMatches() {
				return ConferenceControl.this.createNewMatches();
			}
			
			@Override
			public void beforeUpdate() {
				setRedraw(false);
			}
			@Override
			public void afterUpdate() {
				updateSize();
				pack();
				getParent().getParent().layout(new Control[] { ConferenceControl.this });
				layout();
				setRedraw(true);
			}
		}.start();
	}
	
	/**
	 * Layout runs with redraw switched off so children are not painted in between positions.
	 */
	@Override
	public void layout() {
		setRedraw(false);
		super.layout();
		setRedraw(true);
	}

	/**
	 * Reads the slots in runTask and sets each row's tick to its lock state, skipping a table that
	 * has been disposed.
	 */
	private void checkChecked() {
		new AsyncTask() {
			private List<TeamSlot> slots;

			@Override
			protected void updateGUI() {
				if (!teamTable.getControl().isDisposed()) {
					for (TeamSlot tS : slots) {
						teamTable.setChecked(tS, tS.isLocked());
					}				
				}
			}
			
			@Override
			protected void runTask() {
				slots = conference.getSlots();
			}
		}.start();
	}

	/**
	 * Called on every setConference, so the old items are cleared and each action is bound to the
	 * current conference. The fields eliteItem, vsCountMenuItem and the inherit items are assigned
	 * anew here.
	 */
	private void createDropDownMenu() {
		nameLabel.clearMenu();

		MenuItem mi = nameLabel.createMenuItem(SWT.PUSH, T.T("Se lagen på karta..."));
		mi.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ConferenceMapDialog dialog = new ConferenceMapDialog(conference);
				dialog.open();
			}
		});
		
		nameLabel.createMenuItem(SWT.PUSH, T.T("Byt namn...")).addSelectionListener(new ChangeNameAction(sh, conference).getSelectionAction()); 
		FormatManager.createFormatActions(conference, nameLabel.getMenu(), sh);
		nameLabel.createMenuItem(SWT.PUSH, T.T("Byt rank på grupp...")).addSelectionListener(new ChangeRankAction(sh, conference).getSelectionAction());
		nameLabel.createSeparator();
		nameLabel.createMenuItem(SWT.PUSH, T.T("Ta bort")).addSelectionListener(new RemoveAction(sh, conference).getSelectionAction());
		nameLabel.createSeparator();
		nameLabel.createMenuItem(SWT.PUSH, T.T("Sätt storlek...")).addSelectionListener(new ChangeSizeAction(sh, conference).getSelectionAction());
		nameLabel.createMenuItem(SWT.PUSH, T.T("Öka storlek (+1)")).addSelectionListener(new IncreaseSizeAction(sh, conference).getSelectionAction());
		MenuItem item = nameLabel.createMenuItem(SWT.PUSH, T.T("Minska storlek (-1)"));
		item.addSelectionListener(new DecreaseSizeAction(sh, conference, item).getSelectionAction());
		nameLabel.createSeparator();
		vsCountMenuItem = nameLabel.createMenuItem(SWT.CHECK, T.T("Välj antal möten..."));
		vsCountMenuItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
				showVsCount(vsCountMenuItem.getSelection());
			}
		});
		mi = nameLabel.createMenuItem(SWT.PUSH, T.T("Lägg till runda..."));
		mi.addSelectionListener(new SelectionAdapter() {
    		@Override
    		public void widgetSelected(SelectionEvent e) {
    			AddConferenceRoundDialog dialog = new AddConferenceRoundDialog(conference);
    			if (dialog.open() == Dialog.OK) {
    				dialog.getTask().run(new ProgressAdapter());
    				sh.refresh();
    			}
    		}	
		});
		nameLabel.createSeparator();
		nameLabel.createMenuItem(SWT.PUSH, T.T("Antal lag som går vidare...")).addSelectionListener(new SetPseudoTeamCountAction(sh, conference).getSelectionAction());
		// The tick shows whether the conference has any LinkTeams. The listener is added only
		// after that tick is set. A click with none creates one LinkTeam per position 1 to size in
		// this stage, so a size of 4 gives 4; otherwise all existing ones are removed.
		final MenuItem mi2 = nameLabel.createMenuItem(SWT.CHECK, T.T("Använd lagkloner"));
		new AsyncTask() {
			boolean select = false; 
			@Override
			protected void updateGUI() {
				if (mi2.isDisposed()) {
					return;
				}
				mi2.setSelection(select);
				mi2.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						List<LinkTeam> lts = LinkTeamImpl.byConference(conference);
						if (lts.isEmpty()) {
							for (int i = 1; i <= conference.size(); i++) {
								LinkTeam lTeam = EntityFactory.construct(LinkTeamImpl.class, conference, i, conference.getLocalCategory(), conference.getEdition(), conference.getSubCup());
								lTeam.setStage(conference.getStage());
							}
						} else {
							for (LinkTeam lt : lts) {
								lt.remove();
							}
						}						
						sh.refresh();
					}
				});
			}
			@Override
			protected void runTask() {
				select = !LinkTeamImpl.byConference(conference).isEmpty();
			}
		}.start();
		nameLabel.createSeparator();
		eliteItem = nameLabel.createMenuItem(SWT.CHECK, T.T("Elitgrupp"));
		eliteItem.addSelectionListener(new EliteDivisionAction(sh, conference).getSelectionAction());
		inheritResultsItem = nameLabel.createMenuItem(SWT.CHECK, T.T("Räkna med tidigare tabellresultat"));
		inheritResultsItem.addSelectionListener(new InheritResultsDivisionAction(sh, conference).getSelectionAction());
		inheritInternalResultsItem = nameLabel.createMenuItem(SWT.CHECK, T.T("Använd tidigare möten"));
		inheritInternalResultsItem.addSelectionListener(new InheritInternalResultsDivisionAction(sh, conference).getSelectionAction());
		
		nameLabel.createSeparator();
		nameLabel.createMenuItem(SWT.PUSH, T.T("Ändra resultatordning...")).addSelectionListener(new FixTeamRankAction(sh, conference).getSelectionAction());
		nameLabel.createSeparator();
		SendMessageAction sma = new SendMessageAction(sh);
		sma.tag(conference, sh.getCup());
		sma.setSituation(MessageTemplate.MessageSituation.Team);
		
		List<RootPostWrapper> rcpws = new ArrayList<RootPostWrapper>();
		// Only members that are Team contribute a receiver: the post of their registered club.
		for (BaseTeam team : conference.getTeams()) {
			if (team instanceof Team) {
				rcpws.add(team.getRegClub().getPostWrapped());
			}
		}
		sma.setReceivers(rcpws);
		nameLabel.createMenuItem(SWT.PUSH, "Skicka meddelanden...").addSelectionListener(sma.getSelectionAction());

		// Privileged item that regenerates the matches directly, with no confirmation and no
		// progress dialog.
		if (HierarchyGuard.isGod()) {
			nameLabel.createMenuItem(SWT.PUSH, T.T("Uppdatera matcher...[GUD]"))
				.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						UpdateConferenceMatchesTask.updateMatches(conference, new ProgressAdapter());
					}
				});
		}
	}
	
	public Conference getConference() {
		return conference;
	}

	/**
	 * A nonzero match limit is used as it is; otherwise the count is (size - 1) times the meeting
	 * count, which falls back to the template's count when the setting is 0. Example: 8 teams and
	 * 2 meetings give 14.
	 */
	private int expectedMatches() {
		if (conference.getMatchLimit() != 0) {
			return conference.getMatchLimit();
		}
		int vsCount = conference.getSetting("vsCount").getInt();
		if (vsCount == 0) {
			vsCount = conference.getLocalCategory().getRuleTemplate().getVsCount();
		}
		return (conference.size() - 1) * vsCount;
	}

	/**
	 * refresh(true) also updates the labels, so the backgrounds are recomputed with the new
	 * colorer; passing null removes them.
	 */
	public void setColorer(ConferenceColorer table) {
		colorer = table; 
		if (table != null) {
			colorer.addViewer(teamTable);
		}
		teamTable.refresh(true);
	}

	/**
	 * The table becomes both a drag source and a drop target for move operations, carried as text.
	 */
	public void setLotPart(LotPart pp) {
		this.pp = pp;
		
		teamTable.addDragSupport(DND.DROP_MOVE, new Transfer[] {TextTransfer.getInstance()}, new ColorerControlDragSourceListener(this));
		teamTable.addDropSupport(DND.DROP_MOVE, new Transfer[] {TextTransfer.getInstance()}, new ConferenceControlDropTargetListener(this));
	}

	public CheckboxTableViewer getTeamTable() {
		return teamTable;
	}

	public ConferenceColorer getColorer() {
		return colorer;
	}

	/**
	 * Swaps between the two label formats and refreshes the rows to apply it.
	 */
	public void showRealTeams(boolean showRealTeams) {
		if (showRealTeams) {
			labelProvider.setFormat(REALTEAMLABEL);	
		} else {
			labelProvider.setFormat(BASETEAMLABEL);
		}
		teamTable.refresh();
	}
}
