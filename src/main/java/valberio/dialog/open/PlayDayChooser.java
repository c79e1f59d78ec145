package valberio.dialog.open;

import common.T;
import common.context.Context;

import valberio.ChoicePanel;
import valberio.ValbeRioMain;
import valberio.MainPanel;
import valberio.NameableLabels;
import valberio.SearchChoicePanel;
import valberio.source.PlayDayFolder;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.JPanel;

import modules.cup.iface.EditionDay;
import modules.cup.impl.EditionDayImpl;
import modules.schedule.iface.Arena;
import modules.schedule.impl.ArenaImpl;

/**
 * Panel for choosing a play day and its arenas. A folder is opened for each
 * selected arena.
 */
public class PlayDayChooser extends JPanel {

	/** Dialog with this panel. */
	private OpenDialog dialog;

	/** Selection of arenas. */
	private List<Arena> selection;

	/** Day to load sources from. */
	private EditionDay day;

	/** Panel with the play days of the edition. */
	private ChoicePanel<EditionDay> dayPanel;

	/**
	 * Constructs the chooser panel showing the play days and the arenas of the
	 * selected day.
	 * @param openDialog dialog with this panel
	 */
	public PlayDayChooser(final OpenDialog openDialog) {
		dialog = openDialog;

		setLayout(new GridBagLayout());
		dayPanel = new ChoicePanel<>(true, false);
		GridBagConstraints gbc = new GridBagConstraints();
		// Minimum, preferred and maximum share a height of 45, so the day row stays that high. Its
		// width comes from fill and weightx.
		dayPanel.setMinimumSize(new Dimension(0, 45));
		dayPanel.setPreferredSize(new Dimension(0, 45));
		dayPanel.setMaximumSize(new Dimension(0, 45));
		gbc.gridy = 0;
		gbc.weightx = 1;
		gbc.insets = new Insets(0, 5, 20, 5);
		gbc.fill = GridBagConstraints.BOTH;
		add(dayPanel, gbc);
		Context.getContext().getCup();
		// Only days of the edition returned by ValbeRioMain.edition() are offered.
		List<EditionDay> days = EditionDayImpl.getAllByEdition.getEntities(EditionDay.class, ValbeRioMain.edition());
		dayPanel.setLabels(new NameableLabels<>("<'day'>/<'month'>"));
		dayPanel.setContent(days);

		SearchChoicePanel<Arena> arenaPanel = new SearchChoicePanel<>(T.T("Sök spelplan"));
		arenaPanel.setLabels(new NameableLabels<>("<*'arena_simple'*>"));
		gbc = new GridBagConstraints();
		gbc.gridy = 1;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		add(arenaPanel, gbc);

		dayPanel.setSelectionListener(new ChoicePanel.SelectionListener<EditionDay>() {
			public void selectionChanged(List<EditionDay> selection) {
				// With no day selected, the previous day and arena list are kept, but open is
				// disabled.
				if (selection.isEmpty()) {
					dialog.setWarning(T.T("Du måste välja en speldag!"));
					dialog.open.setEnabled(false);
				} else {
					// Only the first selected day is used.
					day = selection.get(0);
					arenaPanel.setContent(ArenaImpl.getActiveArenasByDay(day));
				}
			}
		});

		arenaPanel.setSelectionListener(new ChoicePanel.SelectionListener<Arena>() {
			public void selectionChanged(List<Arena> selection) {
				// run iterates this list. Open is enabled only when it is non-empty, so run always
				// gets at least one arena.
				PlayDayChooser.this.selection = selection;
				if (selection.isEmpty()) {
					dialog.setWarning(T.T("Du måste välja åtminstone en spelplan!"));
					dialog.open.setEnabled(false);
				} else if (selection.size() == 1) {
					dialog.setInformation(T.T("Klicka på öppna för att öppna den valda spelplatsen."));
					dialog.open.setEnabled(true);
				} else {
					dialog.setInformation(T.T("Klicka på öppna för att öppna de valda spelplatserna."));
					dialog.open.setEnabled(true);
				}
			}
		});
	}

	/**
	 * Adds a play day folder for each selected arena to the main panel.
	 * @param mainPanel to add source folders to
	 */
	public void run(MainPanel mainPanel) {
		// One folder is added per selected arena, all for the same day.
		for (Arena arena : selection) {
			PlayDayFolder folder = new PlayDayFolder(arena, day, mainPanel);
			mainPanel.add(folder);
		}
	}

	/**
	 * Refreshes the day selection when this page is opened.
	 */
	public void init() {
		dayPanel.refreshSelection();
	}
}
