/*
 * Collects a group size and a set of qualifying places, then builds end-of-stage groups
 * (conferences) from the category's free pseudo teams that hold those places. The spinner and
 * check-box listeners keep `size` and `checkedPositions` current, and each change calls
 * `validate`, which shows how many groups result and how many places stay empty. `runTask` reads
 * the same two fields. It pads the team count with placeholder teams up to a multiple of the size
 * and asks GroupCalc how to split the groups into batches. It then fills each batch with whole
 * pseudo divisions, largest first, seeds and deals those teams, and generates the matches. `init`
 * relies on the widgets made in `createDialogArea`.
 */
package renterio.cup.conference.dialog;

import algorithm.conference.ConferenceWrapper;
import algorithm.deal.ClusterDealer;
import algorithm.groupcalc.GroupCalc;
import algorithm.seed.TeamSeedStrategy;

import common.CountMap;
import common.ProgressListener;
import common.T;
import common.Util;
import common.Util.Converter;
import common.Util.Mapper;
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
import modules.cup.util.UpdateConferenceMatchesTask;
import modules.cup.wrap.CachedMatch;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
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
import renterio.dialog.ActionTitleAreaDialog;
import renterio.providers.content.CollectionContentProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.StandardLabelProvider;

/**
 * Simple algorithm for generating end groups.
 */
public class CreateEndGroupsDialog extends ActionTitleAreaDialog {
	
	/**
	 * Supplies the free teams, and the stage, edition and sub-cup handed to every conference
	 * created here.
	 */
	private LocalCategory category;
	private Spinner sizeSpinner;
	/**
	 * Group size shared by `validate` and `runTask`; it starts at 2 and then follows the spinner
	 * through its modify listener.
	 */
	private int size;
	private CheckboxCombo positionsCombo;
	private Text nbrGroupsText;
	/**
	 * Number of free pseudo teams per pseudo place; its entries (place → count) are the combo's
	 * input.
	 */
	private CountMap<Integer> positions;
	/**
	 * Ticked combo entries (place → count). This stays empty until the user ticks something, so
	 * until then `validate` shows zero groups and `runTask` finds no real teams.
	 */
	private List<Entry<Integer, Integer>> checkedPositions = new ArrayList<>();

	private static final String NO_STAGE = T.T("Laget går inte vidare");

	public CreateEndGroupsDialog(LocalCategory category) {
		this.category = category;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		
		createTopSeparator(parent);
		
		ColumnGrid cg = new ColumnGrid(parent, 0);
		
		cg.setLayoutData(getBodyGridData());
		
		InputGrid ig = cg.createControl(InputGrid.class, 0, false);
		
		cg.createControl(CLabel.class, 0, false);
		
		sizeSpinner = ig.createInputControl(T.T("Storlek på avslutningsgrupperna:"), Spinner.class,
				SWT.BORDER);
		// Prefers the typed text and falls back to the spinner's selection only while the text is
		// empty, then refreshes the summary.
		sizeSpinner.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent event) {
				if(sizeSpinner.getText().equals(""))
					size = sizeSpinner.getSelection();
				else
					size = Integer.parseInt(sizeSpinner.getText());
				validate();
			}
			
		});
		sizeSpinner.setMaximum(10);
		
		positionsCombo = ig.createInputViewer(T.T("Vilka lag ska användas:"), CheckboxCombo.class,
				SWT.BORDER);
		positionsCombo.setContentProvider(new CollectionContentProvider());
		// Each entry is labelled from its place key and its team count, and the wrapper adds a
		// separate "all" choice.
		positionsCombo.setLabelProvider(new CheckboxComboLabelProvider(
				new StandardLabelProvider() {

					@Override
					public String getText(Object object) {
						Entry<Integer, Integer> i = (Entry<Integer, Integer>) object;
						return T.T("X:orna (Y st)", i.getKey(), i.getValue());
					}
					
				}, positionsCombo, T.T("Alla positioner")));
		positionsCombo.addCheckStateListener(new ICheckStateListener() {
			
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				// Re-reads every checked entry on each change instead of applying only the toggled
				// one, so the list always mirrors the combo.
				checkedPositions = Util.convertList(positionsCombo.getCheckedElementList());
				validate();
			}
		});
		
		// Read-only summary, written only by `validate`.
		nbrGroupsText = ig.createInputControl(T.T("Antal grupper:"), Text.class, SWT.BORDER
				| SWT.READ_ONLY);

		size = 2;
		getShell().setText(T.T("Skapa avslutningsgrupper"));
		setTitle(T.T("Skapa avslutningsgrupper"));
		setMessage(T.T("Skapa avslutningsgrupper/matcher automatiskt"));
		
		return null;
	}

	/**
	 * Shows the group count and the empty places in the last group. For example, 7 teams with size
	 * 3 give ceil(7/3) = 3 groups and (3 − 7 % 3) % 3 = 2 empty places, while 6 teams give (3 − 0)
	 * % 3 = 0.
	 */
	public void validate() {
		int sum = 0;
		for(Entry<Integer, Integer> entry : checkedPositions) {
			sum += entry.getValue();
		}
		nbrGroupsText.setText(T.T("X grupper (Y lediga platser)", (int)Math.ceil((double)sum / (double)size), (size - (sum % size)) % size));
	}

	@Override
	protected boolean doPrepare(int button) {
		if(button == OK) 
			return true;
		return false;
	}

	@Override
	protected void init() {
		// A minimum of 1 keeps the spinner from selecting zero, which `validate` and `runTask`
		// divide and take remainders by.
		sizeSpinner.setMinimum(1);
		sizeSpinner.setSelection(size);
		positions = new CountMap<>();
		// Only PseudoTeam instances are counted, each adding 1 to its pseudo place.
		for(BaseTeam team : category.getFreeTeams()) {
			if(team instanceof PseudoTeam) {
				PseudoTeam pt = (PseudoTeam) team;
				positions.add(pt.getPseudoPlace(), 1);
			}
		}
		positionsCombo.setInput(positions.entrySet());
		sizeSpinner.setSelection(2);
	}
	
	/**
	 * Keeps the free pseudo teams whose pseudo place is among the checked entries and groups them
	 * by pseudo division. The converter yields null for every other team.
	 */
	private Map<Division, Set<PseudoTeam>> getMappedTeams() {
		List<PseudoTeam> teams = Util.filterList(category.getFreeTeams(), new Converter<BaseTeam, PseudoTeam>() {

			@Override
			public PseudoTeam convert(BaseTeam s) {
				if(s instanceof PseudoTeam) {
					int pseudoPlace = ((PseudoTeam) s).getPseudoPlace();
					for(int i = 0; i < checkedPositions.size(); i++) {
						// The Integer key is unboxed here, so values are compared and not
						// references.
						if(checkedPositions.get(i).getKey() == pseudoPlace) {
							return (PseudoTeam) s;
						}
					}
					return null;
				}
				return null;
			}
		});
		
		return Util.map(teams, new Mapper<Division, PseudoTeam>() {

			@Override
			public Division map(PseudoTeam thing) {
				return thing.getPseudoDivision();
			}
		});
	}

	/*
	 * Fills up the last group with fake teams, then creates the groups
	 * calculated by GroupCalc and deals the teams of whole divisions into them.
	 */
	@Override
	protected void runTask(ProgressListener pl, int button) {

		int nbrOfteams = 0;
		for(Entry<Integer, Integer> entry : checkedPositions) {
			nbrOfteams += entry.getValue();
		}
		
		// Placeholder teams that round the total up to a multiple of the size. For example, 7
		// teams at size 3 give 2 fake teams, 9 in all, and 3 groups.
		int nbrOfFakeTeams = (size - (nbrOfteams % size)) % size;
		nbrOfteams += nbrOfFakeTeams;
		int nbrOfGroups = nbrOfteams / size;
		int nbrOfPositions = checkedPositions.size();
		
		pl.begin(T.T("Skapar avslutningsgrupper"), T.T("Skapar avslutningsgrupper"), nbrOfGroups);
		
		// Allowed batch sizes run from the number of checked places up to twice that minus one; 2
		// places give [2, 3].
		List<Integer> allowedGroupGroupSizes = new ArrayList<>();
		for(int i = nbrOfPositions; i < nbrOfPositions * 2; i++) {
			allowedGroupGroupSizes.add(i);
		}

		GroupCalc calc = new GroupCalc();
		int usedGroups = calc.forceCalculateDown(nbrOfGroups, allowedGroupGroupSizes);
		// Groups that GroupCalc did not place in a batch are built afterwards, in one final batch.
		int rest = nbrOfGroups - usedGroups;
		
		Map<Division, Set<PseudoTeam>> teams = getMappedTeams();
		
		// The fake teams get their own placeholder division so they are handled as one block, like
		// the teams of a real division.
		if(nbrOfFakeTeams > 0) {
			FakeDivision d = new FakeDivision();
			Set<PseudoTeam> fakeTeams = new HashSet<>();
			
			for(int i = 0; i < nbrOfFakeTeams; i++)
				fakeTeams.add(new FakeTeam());
			teams.put(d, fakeTeams);
		}

		List<Division> divisions = new ArrayList<>(teams.keySet());
		// Orders divisions by team count, largest first, and always puts the fake division last.
		Collections.sort(divisions, new Comparator<Division>() {

			@Override
			public int compare(Division o1, Division o2) {
				int result = teams.get(o2).size() - teams.get(o1).size();
				if(o1 instanceof FakeDivision) {
					return 1;
				}
				if(o2 instanceof FakeDivision) {
					return -1;
				}
				if(result == 0) {
					// Equal sizes fall back to rank, which needs both divisions to be Conference
					// instances.
					return ((Conference)o1).rank() - ((Conference)o2).rank();
				}
				else {
					return result;
				}
			}
		});
		
		String format = Context.getContext().getCup().getFormats().format("<*'division_short'*>");

		// Each GroupCalc group is one batch, and its team count is the number of conferences
		// created for it. Progress advances once per conference.
		for(int i = 0; i < calc.getGroupCount(); i++) {
			
			List<ConferenceWrapper> conferences = new ArrayList<>();
			
			for(int j = 0; j < calc.getTeamCount(i); j++) {
				Conference c = EntityFactory.construct(ConferenceImpl.class, category, category.getStage(), category.getEdition(), category.getSubCup());
				c.setSize(size);
				conferences.add(new ConferenceWrapper(c));
				pl.work(1);
			}
			
			String originName = "";
			
			List<BaseTeam> _teams = new ArrayList<>();
			
			// Greedily takes every division whose whole team set still fits in the batch's
			// remaining capacity, iterating a copy so that `divisions` can shrink. For example, 2
			// conferences of size 3 hold 6 teams: from divisions of 3, 2 and 2 teams it takes 3
			// and 2, and the last 2 stay for a later batch.
			for(Division d : new ArrayList<Division>(divisions)) {
				if((conferences.size() * size) - _teams.size() >= teams.get(d).size()) {
					_teams.addAll(teams.get(d));
					divisions.remove(d);
					// The fake division is left out of the name because its getName returns null.
					if(!(d instanceof FakeDivision))
						originName = originName + "/" + d.getName().format(format).replaceAll("Grp", "").replaceAll("Plj", "").trim();
				}
			}
			// Drops the leading "/" that the concatenation above adds.
			originName = originName.substring(1);

			for(int j = 0; j < conferences.size(); j++) {
				// Each conference is named from the stage name, the joined division names and its
				// 1-based index within the batch.
				conferences.get(j).getSubject().setName(category.getStage().getNameString() + " " + originName + " " + (j + 1));
			}
			
			// Teams are seeded before dealing, so the dealer receives them in seed order.
			TeamSeedStrategy sort = TeamSeedStrategy.create(category);
			sort.execute(_teams);
			
			ClusterDealer<BaseTeam, ConferenceWrapper> dealer = new ClusterDealer<>();
			dealer.deal(_teams, conferences);
	
			for(ConferenceWrapper wrapper : conferences) {
				// Each wrapper is manifested before its conference's matches are generated.
				wrapper.manifest();
				UpdateConferenceMatchesTask.updateMatches(wrapper.getSubject(), pl);
			}
		}
		
		// Repeats the batch steps for the leftover groups, taking whatever divisions still fit.
		if(rest > 0) {
			List<ConferenceWrapper> conferences = new ArrayList<>();

			for(int i = 0; i < rest; i++) {
				Conference c = EntityFactory.construct(ConferenceImpl.class, category, category.getStage(), category.getEdition(), category.getSubCup());
				c.setSize(size);
				conferences.add(new ConferenceWrapper(c));
				pl.work(1);
			}

			String originName = "";
			
			List<BaseTeam> _teams = new ArrayList<>();
			
			for(Division d : new ArrayList<Division>(divisions)) {
				if((conferences.size() * size) - _teams.size() >= teams.get(d).size()) {
					_teams.addAll(teams.get(d));
					divisions.remove(d);
					if(!(d instanceof FakeDivision))
						originName = originName + "/" + d.getName().format(format).replaceAll("Grp", "").replaceAll("Plj", "").trim();
				}
			}
			originName = originName.substring(1);
			
			for(int i = 0; i < conferences.size(); i++) {
				conferences.get(i).getSubject().setName(category.getStage().getNameString() + " " + originName + " " + (i + 1));
			}
			
			TeamSeedStrategy sort = TeamSeedStrategy.create(category);
			sort.execute(_teams);
			
			ClusterDealer<BaseTeam, ConferenceWrapper> dealer = new ClusterDealer<>();
			dealer.deal(_teams, conferences);
	
			for(ConferenceWrapper wrapper : conferences) {
				wrapper.manifest();
				UpdateConferenceMatchesTask.updateMatches(wrapper.getSubject(), pl);
			}
		}
	}
	
	/**
	 * Placeholder division used only as the map key for the fake teams. Almost every getter
	 * returns null or 0, so only its type is used: the sort and the naming test for it with
	 * instanceof.
	 */
	private class FakeDivision implements Division {

		@Override
		public int getId() {
			return 0;
		}

		@Override
		public boolean equals(Entity e) {
			return false;
		}

		@Override
		public void remove() {
		}

		@Override
		public Setting getSetting(String name) {
			return null;
		}

		@Override
		public Setting getSetting(Enum e) {
			return null;
		}

		@Override
		public LocalCategory getLocalCategory() {
			return null;
		}

		@Override
		public Stage getStage() {
			return null;
		}

		@Override
		public Edition getEdition() {
			return null;
		}

		@Override
		public SubCup getSubCup() {
			return null;
		}

		@Override
		public Name getName() {
			return null;
		}

		@Override
		public List<BaseTeam> getTeams() {
			return null;
		}

		@Override
		public List<BaseTeam> getVisibleTeams() {
			return null;
		}

		@Override
		public List<Round> getRounds() {
			return null;
		}

		@Override
		public boolean isFinished() {
			return false;
		}

		@Override
		public boolean isStarted() {
			return false;
		}

		@Override
		public List<CachedMatch> getCachedMatches() {
			return null;
		}

		@Override
		public List<Match> getMatches() {
			return null;
		}

		@Override
		public int getCategoryId() {
			return 0;
		}

		@Override
		public int getStageId() {
			return 0;
		}
		
	}
	
	/**
	 * Placeholder team that fills the empty places of the last group. It reports itself as pseudo
	 * and hidden and has id -1.
	 */
	private class FakeTeam implements PseudoTeam {

		@Override
		public Division getPseudoDivision() {
			return null;
		}

		@Override
		public int getPseudoDivisionId() {
			return 0;
		}

		@Override
		public int getPseudoPlace() {
			return 0;
		}

		@Override
		public LocalCategory getLocalCategory() {
			return null;
		}

		@Override
		public void setCategory(Category category) {
		}

		@Override
		public Stage getStage() {
			return null;
		}

		@Override
		public void setStage(Stage stage) {
		}

		@Override
		public boolean isPseudo() {
			return true;
		}

		@Override
		public Division getDivision() {
			return null;
		}

		@Override
		public int getId() {
			return -1;
		}

		@Override
		public Setting getSetting(String name) {
			return null;
		}

		@Override
		public boolean equals(Entity e) {
			// Identity equality, so each fake team stays a distinct member of its set.
			return e == this;
		}

		@Override
		public void remove() {
		}

		@Override
		public SubCup getSubCup() {
			return null;
		}

		@Override
		public Edition getEdition() {
			return null;
		}

		@Override
		public Name getName() {
			// Returns an empty name rather than null, unlike the other getters.
			return new CompositeName();
		}

		@Override
		public int getRank() {
			return 0;
		}

		@Override
		public RegistrationClub getRegClub() {
			return null;
		}

		@Override
		public Setting getSetting(Enum e) {
			return null;
		}

		@Override
		public int getCategoryId() {
			return 0;
		}

		@Override
		public Team getRealTeam() {
			return null;
		}

		@Override
		public boolean hasClones() {
			return false;
		}

		@Override
		public Category getCategory() {
			return null;
		}

		@Override
		public boolean isHidden() {
			return true;
		}
		
	}
	
}
