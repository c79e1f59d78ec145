/*
 * Builds one wizard page for a single playoff stage, with one row per playoff category. In each
 * row the user picks which group-stage placings feed the bracket, whether to top it up with the
 * best teams of the next placing, and how many placement matches to play; on the last stage, the
 * user also picks whether leftover teams play closing matches. createPage pairs each category's
 * Template, the editable state read from the wizard, with a Row of widgets, fills the widgets and
 * runs validate once. Every widget listener updates its Template, calls validate to recompute the
 * team count and labels, then calls save, which writes every Template back to the wizard under
 * this page's playoffRank. init only toggles existing rows, so createPage must run before it.
 */
package renterio.wizard.lotnew.playoff;

import static common.LotUtil.getPlacementMatchCount;
import static common.Util.log2;
import static renterio.util.GUI.makeLinky;

import algorithm.groupcalc.GroupCalc;

import common.CountMap;
import common.LotUtil;
import common.LotUtil.PseudoSlot;
import common.T;
import common.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import modules.cup.iface.Category;
import modules.cup.iface.LocalCategory;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.CheckboxCombo;
import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.ScrolledComposite;
import renterio.SelectionChangedListener;
import renterio.providers.content.CollectionContentProvider;
import renterio.providers.content.NumberContentProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.util.GUI;
import renterio.wizard.IWizardPage;
import renterio.wizard.TipControl;
import renterio.wizard.lotnew.LotWizardNew;

public class ResultsPlayoffPage implements IWizardPage {

	/**
	 * Creates ResultsPlayoffPage
	 */
	public ResultsPlayoffPage(LotWizardNew wizard, ResultsPlayoffChapter chapter, int playoffRank, boolean lastStage) {
		this.wizard = wizard;
		// playoffRank selects the stage in every wizard getter and setter this page calls;
		// lastStage switches both the header's last column and the endgame branch of validate.
		this.playoffRank = playoffRank;
		this.lastStage = lastStage;
		this.chapter = chapter;
	}

	private LotWizardNew wizard;

	private GroupCalc groupCalc = new GroupCalc();

	private InputGrid grid;

	/**
	 * Template does not override equals or hashCode, so rows are keyed by identity. The map is
	 * cleared and refilled by createPage.
	 */
	private Map<Template, Row> rows = new HashMap<Template, Row>();

	private int playoffRank;

	private boolean lastStage;

	private ResultsPlayoffChapter chapter;

	/**
	 * Created in createPage and dereferenced in init, which therefore needs createPage to have run
	 * first.
	 */
	private Hyperlink advanced;

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public void init() {
		// Rows are not rebuilt here. A row whose category is no longer among the wizard's
		// categories is only hidden, and its Template is still written by save.
		for (Template template : rows.keySet()) {
			// Show / hide

			if (wizard.getCategories().contains(template.category.getCategory())) {
				rows.get(template).rg.setVisible(true);
			} else {
				rows.get(template).rg.setVisible(false);
			}
		}

		// The simplify link is offered only while the wizard has fewer than three playoffs.
		advanced.setVisible(wizard.getPlayoffCount() < 3);
	}

	/**
	 * Editable state for one category in this stage. teams is the stage's team count, pseudoPlaces
	 * the chosen group placings, placements the chosen placement-match level, and pseudoSlots maps
	 * each placing rank to what it supplies (availiable teams, best flag).
	 */
	private class Template {
		LocalCategory category;

		int teams;

		List<Integer> pseudoPlaces;

		int placements;

		boolean fill;

		boolean endgames;

		Map<Integer, PseudoSlot> pseudoSlots;
	}

	private class Row {
		CLabel teams;

		CheckboxCombo pseudoPlaces;

		ComboViewer placements;

		Button fill;

		Button endGames;

		RowGrid rg;

		public Label endGamesLabel;

		public Label playoffDescription;

		public Label placementDescription;

		/**
		 * Highlights both the row grid and its label cell so that the whole line is shaded.
		 */
		public void highlight() {
			GUI.highlight(rg);
			GUI.highlight(grid.getLabelControl(rg));
		}
	}

	@Override
	public boolean leave() {
		save();
		return true;
	}

	@Override
	public boolean run() {
		save();
		return true;
	}

	/**
	 * Called from every listener as well as from leave and run, so the wizard holds the current
	 * choices after each single change.
	 */
	private void save() {
		for (Template template : rows.keySet()) {
			wizard.setFillPlayoff(template.category, playoffRank, template.fill);
			wizard.setUseEndgames(template.category, playoffRank, template.endgames);
			wizard.setPlacements(template.category, playoffRank, template.placements);
			wizard.setPseudoPlaces(template.category, playoffRank, template.pseudoPlaces);
		}

	}

	@Override
	public Control createPage(Composite parent) {
		ColumnGrid body = new ColumnGrid(parent, SWT.NONE);
		body.setMargin(10);

		TipControl tip = body.createControl(TipControl.class, SWT.BORDER, false);
		tip.setTitle(T.T("Låt Cup Manager generera dina slutspel"));
		tip.setText(T.T("Varje slutspelstadie kommer presenteras som en egen sida där ni väljer vilka lag från gruppspelet som ska spela. "
						+ "Cup Manager kan också hjälpa till att jämna ut era stegar med de bästa x:orna vid behov. "
						+ "De lagen ni inte använder i ett stadie kommer  följa med till nästa sida och nästa stadie."));

		RowGrid rg = body.createControl(RowGrid.class, SWT.CENTER, false);

		rg.removeMargins();

		// Empty spacer given the same 150 width as the link on the right, so the title sits
		// centered between them.
		rg.createControl(CLabel.class, SWT.NONE, true, 150);
		CLabel title = rg.createControl(CLabel.class, SWT.CENTER, false);
		GUI.setLarge(title);
		title.setText(wizard.getPlayoffStageName(playoffRank));

		advanced = rg.createControl(Hyperlink.class, SWT.NONE, true, 150);
		advanced.setText(T.T("Förenkla"));
		((GridData) advanced.getLayoutData()).verticalIndent = 5;
		makeLinky(advanced);
		advanced.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				// Hands control back to the chapter with showAdvanced(false) rather than changing
				// this page itself.
				chapter.showAdvanced(false);
			}
		});

		ScrolledComposite sc = body.createControl(ScrolledComposite.class, SWT.VERTICAL, true);

		grid = new InputGrid(sc, SWT.NONE);

		grid.removeSpacing();

		sc.setContent(grid);
		createHeader();

		int i = 0;

		// Clearing first keeps a second createPage call from leaving Templates whose widgets no
		// longer exist.
		rows.clear();
		List<LocalCategory> categories = wizard.getPlayoffCategories(playoffRank);
		for (Category category : categories) {

			Template template = createTemplate(category);
			Row row = createRow();

			// Shades rows 0, 2, 4, … to stripe the table.
			if (i++ % 2 == 0) {
				row.highlight();
			}

			rows.put(template, row);

			setRowValues(row, template);

			attachListeners(row, template);

			// Run once up front so the match description, fill checkbox and endgame text reflect
			// the stored values before any user change.
			validate(row, template);

		}

		return body;
	}

	private void createHeader() {

		RowGrid rg = grid.createInputControl("", RowGrid.class, SWT.NONE);

		rg.removeVerticalMargins();

		CLabel l;

		l = rg.createControl(CLabel.class, SWT.WRAP | SWT.CENTER, false, 70);
		GUI.setSmall(l);
		l.setText("Antal\nlag");
		GUI.setBold(l);

		l = rg.createControl(CLabel.class, SWT.WRAP | SWT.CENTER, false, 260);
		GUI.setSmall(l);
		l.setText(T.T("Vilka lag från gruppspelet ska användas"));
		GUI.setBold(l);

		rg.createControl(CLabel.class, SWT.WRAP | SWT.CENTER, false, 30);

		l = rg.createControl(CLabel.class, SWT.WRAP | SWT.CENTER, false, 120);
		GUI.setSmall(l);
		l.setText(T.T("Placeringsmatcher"));
		GUI.setBold(l);

		rg.createControl(CLabel.class, SWT.WRAP | SWT.CENTER, false, 30);

		l = rg.createControl(CLabel.class, SWT.WRAP | SWT.CENTER, true);
		GUI.setSmall(l);
		GUI.setBold(l);
		// On the last stage the column heads closing matches; otherwise it names the next stage.
		if (lastStage) {
			l.setText(T.T("Avslutning"));
		} else {
			l.setText(wizard.getPlayoffStageName(playoffRank + 1));
		}

	}

	private Template createTemplate(Category category) {
		Template template = new Template();
		// This total team count of the category feeds the stage team count, pseudo places and
		// pseudo slots, which the wizard derives per stage.
		int teams = wizard.getTeamCount(category);
		template.category = category.getLocal(wizard.subcup, wizard.edition, wizard.edition.getInitialStage());
		template.teams = wizard.getPlayoffTeamCount(category, playoffRank, teams);
		template.fill = wizard.getFillPlayoff(category, playoffRank);
		template.endgames = wizard.getUseEndgames(category, playoffRank);
		template.placements = wizard.getPlacements(category, playoffRank);
		template.pseudoPlaces = wizard.getPseudoPlaces(category, playoffRank, teams);
		template.pseudoSlots = wizard.getPseudoSlots(category, playoffRank, teams);

		return template;
	}

	private Row createRow() {

		Row row = new Row();

		// The row's label cell is made to fill without grabbing extra width, so the category names
		// do not push the columns apart.
		row.rg = grid.createInputControl("", RowGrid.class, SWT.NONE);
		((GridData) grid.getLabelControl(row.rg).getLayoutData()).grabExcessHorizontalSpace = false;
		((GridData) grid.getLabelControl(row.rg).getLayoutData()).horizontalAlignment = SWT.FILL;
		((GridData) grid.getLabelControl(row.rg).getLayoutData()).verticalAlignment = SWT.FILL;

		/**
		 * Teams
		 */

		row.teams = row.rg.createControl(CLabel.class, SWT.CENTER, false, 70);
		((GridData) row.teams.getLayoutData()).verticalAlignment = GridData.CENTER;

		/**
		 * Pseudo places
		 */

		ColumnGrid cg = row.rg.createControl(ColumnGrid.class, SWT.CENTER, false, 160);
		cg.removeMargins();

		row.pseudoPlaces = cg.createViewer(CheckboxCombo.class, SWT.BORDER, false);
		GUI.setSmall(row.pseudoPlaces.getControl());
		row.pseudoPlaces.setContentProvider(new CollectionContentProvider());

		// Stays hidden unless validate finds that topping up with best teams applies; validate
		// also replaces this text.
		row.fill = cg.createControl(Button.class, SWT.CHECK, false);
		GUI.setSmall(row.fill);
		// Fyll med b用a x:orna 2:orna,4:orna,5:orna (37st)
		row.fill.setText(T.T("Fyll med bästa X:orna", 0));

		/**
		 * Arrow
		 */

		Label l = row.rg.createControl(Label.class, SWT.CENTER, false, 20);
		l.setText("⇒");
		GUI.setLarge(l);
		((GridData) l.getLayoutData()).verticalAlignment = GridData.CENTER;

		/**
		 * Games
		 */

		cg = row.rg.createControl(ColumnGrid.class, SWT.CENTER, false, 80);
		cg.removeMargins();
		cg.removeSpacing();

		row.playoffDescription = cg.createControl(Label.class, SWT.WRAP, false);
		((GridData) row.playoffDescription.getLayoutData()).verticalAlignment = GridData.CENTER;
		((GridData) row.playoffDescription.getLayoutData()).grabExcessVerticalSpace = true;
		GUI.setSmall(row.playoffDescription);
		// This text is replaced by validate, which createPage calls right after building the row.
		row.playoffDescription.setText("1/8-Final\n10 matcher");
		GUI.setBold(row.playoffDescription);

		l = row.rg.createControl(Label.class, SWT.SEPARATOR | SWT.VERTICAL | SWT.CENTER, false);
		((GridData) l.getLayoutData()).heightHint = 15;
		((GridData) l.getLayoutData()).widthHint = 30;

		/**
		 * Placements
		 */

		cg = row.rg.createControl(ColumnGrid.class, SWT.CENTER, false, 100);
		cg.removeMargins();
		cg.removeSpacing();

		row.placements = cg.createViewer(ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER, false);
		GUI.setSmall(row.placements.getControl());
		row.placements.setContentProvider(new NumberContentProvider());

		row.placementDescription = cg.createControl(Label.class, SWT.CENTER, false);
		GUI.setSmall(row.placementDescription);

		l = row.rg.createControl(Label.class, SWT.SEPARATOR | SWT.VERTICAL | SWT.CENTER, false);
		((GridData) l.getLayoutData()).heightHint = 15;
		((GridData) l.getLayoutData()).widthHint = 30;

		/**
		 * Endgames
		 */

		row.endGames = row.rg.createControl(Button.class, SWT.CHECK, false);

		row.endGamesLabel = row.rg.createControl(Label.class, SWT.WRAP, true);
		((GridData) row.endGamesLabel.getLayoutData()).verticalAlignment = GridData.CENTER;
		GUI.setSmall(row.endGamesLabel);
		// Replaced by validate, which either sets real text or hides the label.
		row.endGamesLabel.setText(T.T("X lag ska spela Y avslutningsmatcher", new Integer(-1), 0));

		return row;
	}

	private void attachListeners(final Row row, final Template template) {
		row.pseudoPlaces.addCheckStateListener(new ICheckStateListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				// The count returned by validate, which includes any fill teams, sets the new
				// choices for placements: 0 and (int) log2(count), e.g. count 8 gives {0, 3}.
				template.pseudoPlaces = Util.convertList(row.pseudoPlaces.getCheckedElementList());
				int count = validate(row, template);
				row.placements.refresh();
				save();
				row.placements.setInput(new Object[] { 0, (int) log2(count) });
			}
		});

		row.fill.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				template.fill = row.fill.getSelection();
				int count = validate(row, template);
				save();
				row.placements.setInput(new Object[] { 0, (int) log2(count) });
			}
		});

		row.placements.addSelectionChangedListener(new SelectionChangedListener<Integer>() {
			@Override
			public void selectionChanged(Integer object) {
				// Placements use the number itself as the selected value; it is stored directly.
				template.placements = object;
				validate(row, template);
				save();
			}
		});

		row.endGames.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				template.endgames = row.endGames.getSelection();
				validate(row, template);
				save();
			}
		});
	}

	private int validate(Row row, Template template) {

		/**
		 * What teams go on
		 */

		int count = 0;

		// Copied so that removing the chosen places leaves template.pseudoSlots intact. What
		// remains are the unchosen placings, in the source map's order.
		Map<Integer, PseudoSlot> slots = new LinkedHashMap<Integer, PseudoSlot>(template.pseudoSlots);

		for (int place : template.pseudoPlaces) {
			// Each chosen place must be a key of the copy and must appear once; a second or
			// unknown key makes remove return null.
			PseudoSlot slot = slots.remove(place);
			count += slot.availiable;
		}

		/**
		 * Can we fill with best?
		 */

		row.fill.setVisible(false);

		if (!slots.isEmpty()) {
			// Only the first unchosen placing in map order is offered as the source of best teams.
			PseudoSlot leftSlot = slots.values().iterator().next();
			if (LotUtil.useBest(count, leftSlot.availiable)) {
				// Adds up to the next power of two above count, e.g. count 6: (int) log2 6 = 2,
				// 2^3 = 8, so 2 needed. An exact count of 8 asks for 8 more, up to 16.
				int needed = (int) Math.pow(2, (int) Util.log2(count) + 1) - count;
				row.fill.setVisible(true);
				row.fill.setText(T.T("Fyll med (den bästa|de X bästa):X (Y:an|Y:orna):X", new Object[] { needed, leftSlot.rank }));
				if (template.fill) {
					count += needed;
				}
			}
		}

		/**
		 * Description
		 */

		int rank = (int) log2(count - 1);
		String description = "";

		row.placements.getControl().setEnabled(true);

		// With zero or one team there is no bracket, so the rank above is unused and the placement
		// choice is disabled.
		if (count == 1 || count == 0) {
			description += T.T("Inget slutspel");
			row.placements.getControl().setEnabled(false);
		} else {
			if (rank == 0) {
				description += T.T("Final");
			} else if (rank == 1) {
				description += T.T("Semifinal");
			} else if (rank == 2) {
				description += T.T("Kvartsfinal");
			} else {
				description += T.T("X-final", "1/" + (int) Math.pow(2, rank));
			}
		}

		description += "\n";
		// A knockout of n teams needs n−1 matches; max keeps a zero count from showing −1.
		description += T.T("X (match|matcher):X", Math.max(0, count - 1));

		row.playoffDescription.setText(description);

		/**
		 * Placemtns
		 */

		final int teamCount = count;

		// Rebuilt on every validate so that the labels capture the current count as teamCount.
		row.placements.setLabelProvider(new StandardLabelProvider() {
			@Override
			public String getText(Object value) {
				Integer rank = (Integer) value;
				if (rank == 0) {
					return T.T("Bara final (1-2)");
				} else if (rank == 1 && teamCount > 3) {
					return T.T("Final + Bronsmatch (1-4)");
				} else {
					// Level r covers places 1 to min(2^(r+1), teamCount), e.g. r 2 with 6 teams
					// gives "1-6". Level 1 with at most three teams also falls here, giving 1-3.
					return T.T("Plats 1-X", Math.min((int) Math.pow(2, rank + 1), teamCount));

				}
			}
		});

		// Placement matches are described only when a level above 0 is chosen and at least 4 teams
		// play.
		if (template.placements == 0 || count < 4) {
			description = "";
		} else {
			description = T.T("+ X match(er):X", getPlacementMatchCount(count, template.placements));
		}

		row.placementDescription.setText(description);

		/**
		 * Endgames
		 */

		if (!lastStage) {
			// Before the last stage no closing matches exist; the label only reports how many of
			// the stage's teams pass on to the next stage.
			row.endGames.setVisible(false);

			if (count < template.teams) {
				int rest = template.teams - count;
				row.endGamesLabel
						.setText(T.T("X lag går vidare till Y", rest, wizard.getPlayoffStageName(playoffRank + 1)));
			} else {
				row.endGamesLabel.setText(T.T("Inga lag går vidare till X", wizard.getPlayoffStageName(playoffRank + 1)));
			}
		} else {
			if (count == template.teams - 1) {
				// 3 teams in 4 team pool
				row.endGames.setVisible(false);
				row.endGamesLabel.setVisible(true);
				row.endGamesLabel.setText(T.T("Ett lag utan match!"));
			} else if (count < template.teams - 1) {
				// Leftover teams pair up, rounding up, e.g. 5 left gives ceil(2.5) = 3 closing
				// matches.
				int rest = template.teams - count;
				row.endGames.setVisible(true);
				row.endGamesLabel.setVisible(true);
				row.endGamesLabel.setText(T.T("X lag ska spela (en avslutningsmatch|Y avslutningsmatcher):Y", rest, (int) Math
						.ceil(rest / 2.0)));
				row.endGames.setSelection(template.endgames);
			} else {
				// Every team is in the bracket, so neither the checkbox nor the label applies.
				row.endGames.setVisible(false);
				row.endGamesLabel.setVisible(false);
			}
		}

		// Listeners use this count, which includes fill teams, to size the placement choices.
		return count;
	}

	public void setRowValues(Row row, final Template template) {

		String catName = template.category.getNameString();
		// Names over 17 characters are swapped for the short name to keep the label column narrow.
		if (catName.length() > 17) {
			catName = template.category.getShortName();
		}

		grid.setLabel(row.rg, catName + ":");
		grid.layout();

		row.teams.setText("" + template.teams);

		int teams = wizard.getTeamCount(template.category);

		// A stage with no teams keeps its selectors empty, unfilled and unselected.
		if (template.teams > 0) {

			row.pseudoPlaces.setInput(wizard.getPseudoSlotPlaces(template.category, playoffRank, teams));
			row.pseudoPlaces
					.setCheckedElements(wizard.getPseudoPlaces(template.category, playoffRank, teams).toArray());

			row.pseudoPlaces.setLabelProvider(new CheckboxComboLabelProvider(new StandardLabelProvider() {
				@Override
				public String getText(Object value) {
					Integer rank = (Integer) value;
					// Labels look up each offered place in pseudoSlots, so every place the wizard
					// offers must have a slot there.
					PseudoSlot slot = template.pseudoSlots.get(rank);
					if (slot.best) {
						return T.T("Bästa X:orna (Y st)", new Object[] { rank, slot.availiable });
					} else {
						return T.T("X:orna (Y st)", new Object[] { rank, slot.availiable });
					}

				}
			}));

			row.fill.setSelection(template.fill);
			row.endGames.setSelection(template.fill);
			// The initial choices are sized from the stage team count; after an edit, the
			// listeners size them from validate's count instead.
			row.placements.setInput(new Object[] { 0, (int) log2(template.teams) });
			row.placements.setSelection(new StructuredSelection(template.placements));
		}

	}

	/**
	 * The CountMap gives how many teams are taken from each slot; the texts for the slots are
	 * joined, followed by the total team count.
	 */
	public String describe(CountMap<PseudoSlot> slots) {

		List<String> terms = new ArrayList<String>();

		int count = 0;
		for (PseudoSlot slot : slots.keySet()) {
			// A slot reads as "of the best" when flagged best or when fewer than all of its
			// available teams are taken, e.g. 2 of 4 third places.
			boolean best = slot.best || slot.availiable != slots.get(slot);

			if (best) {
				terms.add(slots.get(slot) + " st utav de bästa " + slot.rank + ":orna");
			} else {
				terms.add(slot.rank + ":orna");
			}

			count += slots.get(slot);

		}

		return Util.join(terms, ",", T.T(" och ")) + " (" + T.T("X lag", count) + ")";
	}
}
