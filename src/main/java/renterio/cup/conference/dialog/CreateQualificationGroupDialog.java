/*
 * Builds qualification groups (conferences) for a local category from its free pseudo teams,
 * grouped by their pseudo division. The dialog area collects three inputs: a group size, the
 * pseudo places to use and, for each placement in a new group, the stage the team moves on to.
 * validate shows the resulting group count and the empty places. Before running, doPrepare opens
 * LotTargetStagesDialog, whose task runs last. runTask pads the team count with hidden fake teams
 * up to a multiple of the size and splits the groups into clusters with GroupCalc. It then fills
 * each cluster with whole divisions, deals and conflict-solves the teams, and manifests the
 * conferences.
 */
package renterio.cup.conference.dialog;

import algorithm.conference.ConferenceWrapper;
import algorithm.conflict.ConflictSolver;
import algorithm.conflict.Relation;
import algorithm.conflict.TeamConflictStrategy;
import algorithm.deal.ClusterDealer;
import algorithm.groupcalc.GroupCalc;

import common.CountMap;
import common.ProgressListener;
import common.T;
import common.Util;
import common.context.Context;
import common.name.Name;
import common.name.composite.CompositeName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.iface.Setting;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Category;
import modules.cup.iface.Conference;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Match;
import modules.cup.iface.PseudoTeam;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.Round;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.impl.ConferenceImpl;
import modules.cup.impl.PseudoTeamImpl;
import modules.cup.wrap.CachedMatch;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import renterio.CheckboxCombo;
import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.SelectionChangedListener;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.providers.content.CollectionContentProvider;
import renterio.providers.content.ExtraItemProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.providers.label.StandardLabelProvider;

/**
 * Creates qualification <tt>Conference</tt>s from the free pseudo-<tt>Team</tt>s of a category.
 * 
 * Lets the user set the group size, which positions to use and which <tt>Stage</tt> each placement continues to.
 * 
 */
public class CreateQualificationGroupDialog extends ActionTitleAreaDialog {

	/**
	 * Source of the free teams, and of the stage, edition and sub-cup given to every created
	 * conference and pseudo team.
	 */
	private LocalCategory category;
	private List<ComboViewer> stageCombos;
	/**
	 * Index k holds the stage for placement k + 1 in a new group, or null for no stage;
	 * newConference reads indexes 0 to size - 1.
	 */
	private List<Stage> targets;
	/**
	 * Created in doPrepare; its task runs at the end of runTask, so doPrepare must have succeeded
	 * first.
	 */
	private LotTargetStagesDialog dialog;
	private InputGrid grid;
	private Spinner sizeSpinner;
	/**
	 * Group size; validate treats 0 as no result, while runTask divides by it.
	 */
	private int size;
	private CheckboxCombo positionsCombo;
	private Text nbrGroupsText;
	/**
	 * Counts the free pseudo teams per pseudo place, e.g. three teams with place 2 give the entry
	 * (2, 3).
	 */
	private CountMap<Integer> positions;
	/**
	 * Entries ticked in positionsCombo; their keys select teams in getMappedTeams and their values
	 * are summed into team counts.
	 */
	private List<Entry<Integer, Integer>> checkedPositions;
	/**
	 * Extra first item of each stage combo; choosing it leaves that placement without a target
	 * stage.
	 */
	private static final String NO_STAGE = T.T("Laget går inte vidare");

	{
		targets = new ArrayList<Stage>();
		checkedPositions = new ArrayList<Entry<Integer, Integer>>();
		stageCombos = new ArrayList<ComboViewer>();
	}

	public CreateQualificationGroupDialog(LocalCategory category) {
		this.category = category;
	}

	protected Control createDialogArea(Composite parent) {
		createTopSeparator(parent);
		
		ColumnGrid cg = new ColumnGrid(parent, SWT.NONE);
		cg.setLayoutData(getBodyGridData());
		InputGrid ig = cg.createControl(InputGrid.class, SWT.NONE, false);
		cg.createControl(CLabel.class, SWT.NONE, false);
		sizeSpinner = ig.createInputControl(T.T("Storlek på kvalgrupperna:"), Spinner.class, SWT.BORDER);
		// Every change rebuilds the per-placement stage combos for the new size and recomputes the
		// group count.
		sizeSpinner.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				// An empty spinner keeps its last selection.
				if (sizeSpinner.getText().equals(""))
					size = sizeSpinner.getSelection();
				else
					size = Integer.parseInt(sizeSpinner.getText());
				refreshCombos();
				validate();
			}
		});
		sizeSpinner.setMaximum(10);
		positionsCombo = ig.createInputViewer(T.T("Vilka lag ska användas:"), CheckboxCombo.class, SWT.BORDER);
		positionsCombo.setContentProvider(new CollectionContentProvider());
		positionsCombo.setLabelProvider(new CheckboxComboLabelProvider(new StandardLabelProvider() {
			public String getText(Object object) {
				@SuppressWarnings("unchecked")
				Entry<Integer, Integer> i = (Entry<Integer, Integer>) object;
				return T.T("X:orna (Y st)", i.getKey(), i.getValue());
			}

		}, positionsCombo, T.T("Alla positioner")));
		positionsCombo.addCheckStateListener(new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				// Replaces the whole list with the currently checked entries rather than tracking
				// single changes.
				checkedPositions = Util.convertList(positionsCombo.getCheckedElementList());
				validate();
			}
		});
		nbrGroupsText = ig.createInputControl(T.T("Antal grupper:"), Text.class, SWT.READ_ONLY | SWT.BORDER);
		
		cg.createControl(CLabel.class, SWT.NONE, false).setText(T.T("Lagen går vidare till:"));
		grid = cg.createControl(InputGrid.class, SWT.NONE, false, 200);

		// Default group size, copied into the spinner by init.
		size = 2;

		getShell().setText(T.T("Skapa kvalgrupper"));
		setTitle(T.T("Skapa kvalgrupper"));
		setMessage(T.T("Skapa kvalgrupper/matcher automatiskt"));
		return null;
	}

	/**
	 * Collects the edition's stages into a set to drop duplicates, then orders them by ascending
	 * rank for the combos.
	 */
	private List<Stage> getStages() {
		Set<Stage> _stages = new HashSet<Stage>();
		for (Stage stage : category.getEdition().getStages())
			_stages.add(stage);
		List<Stage> stages = new ArrayList<Stage>(_stages);
		Collections.sort(stages, new Comparator<Stage>() {
			public int compare(Stage o1, Stage o2) {
				return o1.getRank() - o2.getRank();
			}
		});
		return stages;
	}

	/**
	 * Builds one stage combo per placement 1 to size in the cleared grid; each combo writes its
	 * choice into targets at index i - 1, the slot newConference reads for rank i.
	 */
	public void refreshCombos() {
		grid.clear();
		grid.setRedraw(false);
		for (int i = 1; i <= size; i++) {
			@SuppressWarnings("rawtypes")
			ComboViewer viewer = null;
			targets.add(null);
			viewer = grid.createInputViewer(T.T("X:an i gruppen", i), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
			viewer.setContentProvider(new ExtraItemProvider(new ListContentProvider()) {
				public Object[] getFirst() {
					return new Object[] { NO_STAGE };
				}
			});
			viewer.setLabelProvider(new NameableLabelProvider("<'name'>", viewer));
			viewer.setInput(getStages());

			// Both listeners capture this index: picking a Stage stores it in this slot, and the
			// String-typed listener, matching the NO_STAGE entry, clears it to null.
			final int index = i - 1;

			//@formatter:off
			viewer.addSelectionChangedListener(new SelectionChangedListener<Stage>() {
				public void selectionChanged(Stage object) {
					targets.set(index, object);
				}
			});
			viewer.addSelectionChangedListener(new SelectionChangedListener<String>() {
				public void selectionChanged(String object) {
					targets.set(index, null);
				}
			});
			//@formatter:on

			if (targets.size() == index)
				targets.set(index, null);
			// Shows the stage already held in targets for this slot, or NO_STAGE when it is null.
			if (targets.get(index) == null)
				viewer.setSelection(new StructuredSelection(NO_STAGE));
			else
				viewer.setSelection(new StructuredSelection(targets.get(index)));
			stageCombos.add(viewer);
			grid.setRedraw(true);
		}
	}

	/**
	 * The group count is sum / size rounded up, and the empty places fill the last group: 10 teams
	 * with size 4 give 3 groups and (4 - 2) % 4 = 2 places; 8 teams give 2 groups and 0 places,
	 * because the outer % turns 4 into 0.
	 */
	public void validate() {
		int sum = 0;

		for (Entry<Integer, Integer> entry : checkedPositions)
			sum += entry.getValue();
		// A size of 0 would divide by zero, so the text is cleared instead.
		if (size == 0) {
			nbrGroupsText.setText("");
			return;
		}
		nbrGroupsText.setText(T.T("X grupper (Y lediga platser)", (int) Math.ceil((double) sum / size),
				(size - (sum % size)) % size));
	}

	/**
	 * Only button 0 proceeds, and only if LotTargetStagesDialog closes with OK; the dialog is kept
	 * so that runTask can run its task.
	 */
	protected boolean doPrepare(int i) {
		if (i == 0) {
			dialog = new LotTargetStagesDialog(category);
			return dialog.open() == Dialog.OK;
		} else
			return false;
	}

	/**
	 * Fills positionsCombo with one entry per pseudo place among the category's free teams; free
	 * teams that are not pseudo teams are not counted.
	 */
	protected void init() {
		sizeSpinner.setSelection(size);
		sizeSpinner.setMinimum(1);
		positions = new CountMap<Integer>();
		for (BaseTeam team : category.getFreeTeams()) {
			if (team instanceof PseudoTeam) {
				PseudoTeam pt = (PseudoTeam) team;
				positions.add(pt.getPseudoPlace(), 1);
			}
		}
		positionsCombo.setInput(positions.entrySet());
		sizeSpinner.setSelection(2);
	}

	/**
	 * Keeps the free pseudo teams whose pseudo place is among the checked positions and groups
	 * them by pseudo division, the unit runTask places whole into a cluster.
	 */
	private Map<Division, Set<PseudoTeam>> getMappedTeams() {
		List<PseudoTeam> teams = Util.filterList(category.getFreeTeams(), new Util.Converter<BaseTeam, PseudoTeam>() {
			public PseudoTeam convert(BaseTeam s) {
				if (s instanceof PseudoTeam) {
					int pseudoPlace = ((PseudoTeam) s).getPseudoPlace();
					for (int i = 0; i < checkedPositions.size(); i++) {
						// The Integer key is unboxed against the int place, so the two compare by
						// value.
						if (checkedPositions.get(i).getKey() == pseudoPlace)
							return (PseudoTeam) s;
					}
				}
				return null;
			}
		});
		return Util.map(teams, new Util.Mapper<Division, PseudoTeam>() {
			public Division map(PseudoTeam thing) {
				return thing.getPseudoDivision();
			}
		});
	}

	/**
	 * A new qualification group of the chosen size. Placement k + 1 is driven by targets.get(k).
	 * With a stage, its pseudo team is created if missing and pointed at that stage. With no
	 * stage, an existing pseudo team is removed.
	 */
	private ConferenceWrapper newConference() {
		// Every group of a run shares the category's stage, edition and sub-cup.
		Conference c = EntityFactory.construct(ConferenceImpl.class, category, category.getStage(), category
				.getEdition(), category.getSubCup());
		c.setSize(size);
		ConferenceWrapper wrapper = new ConferenceWrapper(c);
		for (int k = 0; k < size; k++) {
			PseudoTeam pteam = PseudoTeamImpl.byConferenceAndRank(c, k + 1);
			if (targets.get(k) != null) {
				if (pteam == null) // have to create it
					pteam = EntityFactory.construct(PseudoTeamImpl.class, c, k + 1, category, category.getEdition(),
							category.getSubCup());
				pteam.setStage(targets.get(k));
			} else if (pteam != null) { // doesn't want a target, deleting
				pteam.remove();
			}
		}
		return wrapper;
	}

	/**
	 * Example: 10 checked teams with size 4 get 2 fake teams, making 12 teams and 3 groups; with 3
	 * checked positions the allowed cluster sizes are 3, 4 and 5.
	 */
	protected void runTask(ProgressListener pl, int button) {
		int nbrOfteams = 0;
		for (Entry<Integer, Integer> entry : checkedPositions)
			nbrOfteams += entry.getValue();

		int nbrOfFakeTeams = (size - (nbrOfteams % size)) % size;
		nbrOfteams += nbrOfFakeTeams;
		int nbrOfGroups = nbrOfteams / size;
		int nbrOfPositions = checkedPositions.size();

		// One progress unit per group, and one unit is worked per created conference.
		pl.begin("Skapar kvalgrupper", "Skapar kvalgrupper", nbrOfGroups);
		List<Integer> allowedGroupGroupSizes = new ArrayList<Integer>();
		for (int i = nbrOfPositions; i < nbrOfPositions * 2; i++) {
			allowedGroupGroupSizes.add(i);
		}
		GroupCalc calc = new GroupCalc();
		// usedGroups is the number of groups GroupCalc fits into clusters of the allowed sizes;
		// the remainder, rest, is built after the loop as one extra cluster.
		int usedGroups = calc.forceCalculateDown(nbrOfGroups, allowedGroupGroupSizes);
		int rest = nbrOfGroups - usedGroups;

		// Fake teams join this map under their own FakeDivision, so the dealing below treats them
		// like any other division.
		final Map<Division, Set<PseudoTeam>> teams = getMappedTeams();

		if (nbrOfFakeTeams > 0) {
			FakeDivision d = new FakeDivision();
			Set<PseudoTeam> fakeTeams = new HashSet<PseudoTeam>();
			for (int i = 0; i < nbrOfFakeTeams; i++)
				fakeTeams.add(new FakeTeam());
			teams.put(d, fakeTeams);
		}

		List<Division> divisions = new ArrayList<Division>(teams.keySet());
		// Larger divisions come first so that the greedy fill places the big ones while room is
		// left; the FakeDivision always sorts last.
		Collections.sort(divisions, new Comparator<Division>() {
			public int compare(Division o1, Division o2) {
				int result = teams.get(o2).size() - teams.get(o1).size();
				if (o1 instanceof FakeDivision)
					return 1;
				if (o2 instanceof FakeDivision)
					return -1;
				// Ties fall back to the rank of each division cast to Conference, so every real
				// pseudo division must be a Conference.
				if (result == 0)
					return ((Conference) o1).rank() - ((Conference) o2).rank();
				return result;
			}
		});

		// Short division-name format used to build the group names.
		String format = Context.getContext().getCup().getFormats().format("<*'division_short'*>");

		// Cluster i gets calc.getTeamCount(i) new conferences, filled from the divisions not yet
		// used.
		for (int i = 0; i < calc.getGroupCount(); i++) {
			List<ConferenceWrapper> conferences = new ArrayList<ConferenceWrapper>();
			for (int j = 0; j < calc.getTeamCount(i); j++) {
				conferences.add(newConference());
				pl.work(1);
			}
			/* dealing teams */
			String originName = "";
			List<BaseTeam> _teams = new ArrayList<BaseTeam>();
			// Takes whole divisions in sorted order whenever they fit the free places (conferences
			// × size minus the teams taken so far). For example, two groups of 4 with 5 teams
			// taken leave 3 places, so a division of 4 is skipped and a later one of 3 fits.
			for (Division d : new ArrayList<Division>(divisions))
				if (conferences.size() * size - _teams.size() >= teams.get(d).size()) {
					_teams.addAll(teams.get(d));
					// Removing taken divisions keeps later clusters from reusing them, which is
					// why the loop walks a copy; FakeDivision, whose getName returns null, adds no
					// name part.
					divisions.remove(d);
					if (!(d instanceof FakeDivision))
						originName += "/" + d.getName().format(format).replaceAll("Grp", "").replaceAll("Plj", "").trim();
				}
			// Drops the leading "/": name parts A and B give "A/B", and the groups are named "Kval
			// G.A/B 1" and "Kval G.A/B 2".
			originName = originName.substring(1);
			for (int j = 0; j < conferences.size(); j++)
				conferences.get(j).getSubject().setName("Kval G." + originName + " " + (j + 1));
			ClusterDealer<BaseTeam, ConferenceWrapper> dealer = new ClusterDealer<BaseTeam, ConferenceWrapper>();
			dealer.deal(_teams, conferences);

			/* solving conflicts */
			ConflictSolver<BaseTeam> solver = new ConflictSolver<BaseTeam>(
					new TeamConflictStrategy.PseudoTeamConflict(), new TeamConflictStrategy.PseudoTeamConflict2());

			// This Relation reports every pair as equal and never better, so only the two
			// pseudo-team conflict strategies drive the solver.
			solver.solve(conferences, new Relation<BaseTeam>() {
				public int compare(BaseTeam adam, BaseTeam eve) {
					return 0;
				}

				public boolean better(BaseTeam oldItem, BaseTeam newItem) {
					return false;
				}
			});
			// Manifested only after dealing and conflict solving have arranged the teams.
			for (ConferenceWrapper wrapper : conferences)
				wrapper.manifest();
		}

		// Groups that GroupCalc left over form one last cluster, solved with the first pseudo-team
		// conflict strategy only.
		if (rest > 0) {
			List<ConferenceWrapper> conferences = new ArrayList<ConferenceWrapper>();
			for (int i = 0; i < rest; i++) {
				conferences.add(newConference());
				pl.work(1);
			}
			/* dealing teams */
			String originName = "";
			List<BaseTeam> _teams = new ArrayList<BaseTeam>();
			for (Division d : new ArrayList<Division>(divisions))
				if (conferences.size() * size - _teams.size() >= teams.get(d).size()) {
					_teams.addAll(teams.get(d));
					divisions.remove(d);
					if (!(d instanceof FakeDivision))
						originName += "/" + d.getName().format(format).replaceAll("Grp", "").replaceAll("Plj", "").trim();
				}
			originName = originName.substring(1);
			for (int j = 0; j < conferences.size(); j++)
				conferences.get(j).getSubject().setName("Kval G." + originName + " " + (j + 1));

			ClusterDealer<BaseTeam, ConferenceWrapper> dealer = new ClusterDealer<BaseTeam, ConferenceWrapper>();
			dealer.deal(_teams, conferences);

			/* solving conflicts */
			ConflictSolver<BaseTeam> solver = new ConflictSolver<BaseTeam>(
					new TeamConflictStrategy.PseudoTeamConflict());
			solver.solve(conferences, new Relation<BaseTeam>() {
				public int compare(BaseTeam adam, BaseTeam eve) {
					return 0;
				}

				public boolean better(BaseTeam oldItem, BaseTeam newItem) {
					return false;
				}
			});
			for (ConferenceWrapper wrapper : conferences)
				wrapper.manifest();
		}

		// Runs the task of the LotTargetStagesDialog opened in doPrepare, after all groups exist.
		dialog.getTask().run(pl);
	}

	/** Placeholder division holding the fake teams that fill up the last group. */
	private class FakeDivision implements Division {
		public int getId() {
			return 0;
		}

		/**
		 * Equal to no entity, not even itself.
		 */
		public boolean equals(Entity e) {
			return false;
		}

		public void remove() {
		}

		public Setting getSetting(String name) {
			return null;
		}

		public Setting getSetting(Enum e) {
			return null;
		}

		public LocalCategory getLocalCategory() {
			return null;
		}

		public Stage getStage() {
			return null;
		}

		public Edition getEdition() {
			return null;
		}

		public SubCup getSubCup() {
			return null;
		}

		public Name getName() {
			return null;
		}

		public List<BaseTeam> getTeams() {
			return null;
		}

		public List<BaseTeam> getVisibleTeams() {
			return null;
		}

		public List<Round> getRounds() {
			return null;
		}

		public boolean isFinished() {
			return false;
		}

		public boolean isStarted() {
			return false;
		}

		public List<CachedMatch> getCachedMatches() {
			return null;
		}

		public List<Match> getMatches() {
			return null;
		}

		public int getCategoryId() {
			return 0;
		}

		public int getStageId() {
			return 0;
		}

	}

	/** Hidden placeholder team used to fill empty places in a group. */
	private class FakeTeam implements PseudoTeam {

		public Division getPseudoDivision() {
			return null;
		}

		public int getPseudoDivisionId() {
			return 0;
		}

		public int getPseudoPlace() {
			return 0;
		}

		public LocalCategory getLocalCategory() {
			return null;
		}

		public void setCategory(Category category) {
		}

		public Stage getStage() {
			return null;
		}

		public void setStage(Stage stage) {
		}

		public boolean isPseudo() {
			return true;
		}

		public Division getDivision() {
			return null;
		}

		public int getId() {
			return -1;
		}

		public Setting getSetting(String string) {
			return null;
		}

		/**
		 * Matches only the same instance, so the fake teams of one run stay distinct from each
		 * other.
		 */
		public boolean equals(Entity entity) {
			return entity == this;
		}

		public void remove() {
		}

		public SubCup getSubCup() {
			return null;
		}

		public Edition getEdition() {
			return null;
		}

		public Name getName() {
			return new CompositeName();
		}

		public int getRank() {
			return 0;
		}

		public RegistrationClub getRegClub() {
			return null;
		}

		public Setting getSetting(Enum e) {
			return null;
		}

		public int getCategoryId() {
			return 0;
		}

		public Team getRealTeam() {
			return null;
		}

		public boolean hasClones() {
			return false;
		}

		public Category getCategory() {
			return null;
		}

		public boolean isHidden() {
			return true;
		}

	}
}
