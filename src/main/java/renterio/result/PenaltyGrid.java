/*
 * Shows the teams of the current edition that have received cards, with per-team counts of red,
 * yellow and green cards and of unvalidated penalties, and lets the user inspect, remove or
 * re-number a selected team's cards. The constructor only builds widgets; setSelectionHandler must
 * run afterwards, because it installs the label providers, stores the handler that refresh and the
 * export read, and triggers the first load. refresh runs getTeams and feeds the team table;
 * selecting a team calls refreshCards, which fills the card table; selecting a card feeds
 * PenaltySettings and enables the card buttons. The sort combo and the unvalidated checkbox only
 * store their state in fields, which the team table's sorter and filter read on each refresh.
 */
package renterio.result;

import common.LocalTask;
import common.ProgressAdapter;
import common.ProgressListener;
import common.Util;
import common.cache.Cached;
import common.cache.Taints;
import common.log.Logga;
import common.sort.Weight;
import common.xls.XLS;

import db.DataSet;
import db.Query;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import modules.cup.iface.ActorEvent;
import modules.cup.iface.Team;
import modules.cup.iface.TournamentPenalty;
import modules.cup.impl.GreenCard;
import modules.cup.impl.RedCard;
import modules.cup.impl.TeamImpl;
import modules.cup.impl.TournamentPenaltyImpl;
import modules.cup.impl.YellowCard;
import modules.cup.wrap.MatchTimeWrapper;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;

import renterio.ColumnGrid;
import renterio.ImageButton;
import renterio.ImageLinkButton;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.SearchFilterControl;
import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.async.ASyncRunnable;
import renterio.async.AsyncSorter;
import renterio.async.AsyncTask;
import renterio.dialog.ChangeShirtNumberDialog;
import renterio.dialog.ProgressDialog;
import renterio.dialog.QuestionDialog;
import renterio.providers.ViewerHandler;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.content.DataSetContentProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableTableLabelProvider;
import renterio.providers.label.SimpleViewer;
import renterio.util.GUI;

public
class PenaltyGrid extends RowGrid {

    /**
     * Returns one row per edition team that has at least one actor event through matchActors. The
     * first three %d placeholders are card class ids, filled in refresh as red, yellow, green, and
     * the fourth is the edition. unread counts the team's tournament penalties with validated = 0.
     * The rest of the class reads these aliases as lowercase map keys, such as "redcards" and
     * "teamid".
     */
    @Cached(Taints.results)
    private static final Query getTeams = new Query(PenaltyGrid.class, 0,
            "SELECT teams.id AS teamId, " +
            "	(SELECT count(*) FROM cm.entityView_actorEvents AS e, cash.matchActors AS ma " +
            "			WHERE e.actor = ma.role AND e.matchId = ma.matchId AND ma.entityId = teams.id AND e.class = %d ) AS redCards, " +
            "	(SELECT count(*) FROM cm.entityView_actorEvents AS e, cash.matchActors AS ma " +
            "			WHERE e.actor = ma.role AND e.matchId = ma.matchId AND ma.entityId = teams.id AND e.class = %d ) AS yellowCards," +
            "	(SELECT count(*) FROM cm.entityView_actorEvents AS e, cash.matchActors AS ma " +
            "			WHERE e.actor = ma.role AND e.matchId = ma.matchId AND ma.entityId = teams.id AND e.class = %d ) AS greenCards, " +
            "	(SELECT count(*) FROM cm.tournamentPenalties WHERE tournamentPenalties.teamId = teams.id AND tournamentPenalties.validated = 0) AS unread" +
            "	FROM cm.entityView_teams AS teams" +
            "	WHERE teams.editionId = %d " +
            "		AND teams.id IN (SELECT ma.entityId " +
            "							FROM cm.entityView_actorEvents AS e, cash.matchActors AS ma " +
            "							WHERE e.actor = ma.role AND e.matchId = ma.matchId AND ma.entityId = teams.id) ");

    @Cached(Taints.results)
    private static final Query getCards = new Query(PenaltyGrid.class, 1,
            "SELECT * FROM cards");

    /**
     * Its selection is copied into unvalidatedFilter; the team filter reads that field, not the
     * widget.
     */
    private Button onlyUnvalidated;

    private TableViewer teamViewer;
    private TableViewer cardViewer;

    private PenaltySettings penaltySettings;

    private Button showRed;
    private Button showYellow;
    private ComboViewer sortViewer;

    private static final String NUMBER_OF_CARDS = common.T.T("Antal kort");
    private static final String NUMBER_OF_UNHANDLED = common.T.T("Antal ohanterade utvisningar");
    private static final String NUMBER_OF_GREEN = common.T.T("Antal ohanterade utvisningar");
    private static final String TEAM_NAME = common.T.T("Lagnamn");

    /**
     * Holds the label last picked in sortViewer. The team sorter compares it by reference against
     * the four label constants, and while it matches none of them every row gets an empty Weight.
     */
    private String filter;

    private boolean unvalidatedFilter;
    /**
     * Set only in setSelectionHandler; refresh and the export read the edition from it, so both
     * need that call to have happened first.
     */
    private SelectionHandler sh;
    private Image redCard;
    private Image yellowCard;
    private Image redFormYellowCard;
    private Image greenCard = GUI.loadImage("images/silk/hand_green_card_wide.png", false);
    /**
     * Background for red-card rows whose penalty is not yet validated.
     */
    private Color yellow;
    private CLabel cardLabel;
    private Button removeButton;
    private Button setShirtNrButton;

    public
    PenaltyGrid(Composite parent, int style) {
        super(parent, style);

        redCard = GUI.loadImage("images/silk/hand_red_card_wide.png", false);
        yellowCard = GUI.loadImage("images/silk/hand_yellow_card_wide.png", false);
        redFormYellowCard = GUI.loadImage("images/silk/hand_red_card_from_yellow_wide.png", false);
        yellow = GUI.SWTColor(GUI.RGB_YELLOW);

        setMargin(12);

        // The column grid holds the team section and then the card section, one below the other;
        // penaltySettings is created beside it and later receives the penalty of the selected red
        // card.
        ColumnGrid cg = createControl(ColumnGrid.class, 0, true, 0);
        penaltySettings = createControl(PenaltySettings.class, 0, true, 0);

        CLabel label = cg.createControl(CLabel.class, SWT.CENTER, false);
        GUI.setMedium(label);
        label.setText(common.T.T("Lag med kort"));

        RowGrid row = cg.createControl(RowGrid.class, 0, false);
        row.removeMargins();

        onlyUnvalidated = row.createControl(Button.class, SWT.CHECK, false);
        onlyUnvalidated.setText(common.T.T("Visa bara lag med utvisningar som inte är godkända"));
        // Stores the checkbox state and reloads through refresh, so the filter is applied to
        // freshly queried rows.
        onlyUnvalidated.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                unvalidatedFilter = onlyUnvalidated.getSelection();
                refresh();
            }
        });

        // An empty label that grabs the spare width, pushing the export link and refresh button to
        // the right.
        row.createControl(CLabel.class, SWT.RIGHT, true);

        ImageLinkButton link = row.createControl(ImageLinkButton.class, 0, false);
        link.setText(common.T.T("Exportera alla kort"));
        link.setImage("images/silk/page_white_excel.png");
        // Builds the workbook for the handler's edition and sub-cup inside the progress dialog's
        // task, then hands the save dialog and file writing to an ASyncRunnable.
        link.addSelectionListener(new SelectionAdapter() {
           @Override
            public void widgetSelected(SelectionEvent e) {
                ProgressDialog dialog = new ProgressDialog(new LocalTask() {

                    @Override
                    public void run(ProgressListener pl) {

                        final HSSFWorkbook workbook = XLS.exportCards(sh.getEdition(), sh.getSubCup());

                        new ASyncRunnable() {
                            @Override
                            public void run() {
                                FileDialog dialog = new FileDialog(new Shell(), SWT.SAVE);
                                dialog.setText(common.T.T("Spara som Excel-fil"));
                                dialog.setFilterExtensions(new String[] { "*.xls" });
                                String filename = dialog.open();
                                // A cancelled dialog returns null; the workbook is then written to
                                // a new temporary file named schedule…xls, so cancelling still
                                // produces a file and opens it.
                                if (filename == null) {
                                    try {
                                        Logga.Debug("Print", "Got a null filename, attempting to create a temporary instead");
                                        filename = File.createTempFile("schedule", ".xls").getAbsolutePath();
                                    } catch (IOException e) {
                                        Logga.Crash(e);
                                    }
                                }

                                // Adds the extension when the user typed a bare name, e.g. "cards"
                                // becomes "cards.xls"; the temporary file name already ends in
                                // .xls and is left as is.
                                if (!filename.endsWith(".xls")) {
                                    filename += ".xls";
                                }

                                try {
                                    FileOutputStream fo = new FileOutputStream(filename);
                                    workbook.write(fo);
                                    fo.flush();
                                    fo.close();
                                    // Opens the written file with the desktop's default
                                    // application for .xls files.
                                    Desktop.getDesktop().open(new File(filename));
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                    }
                });

                // The dialog is opened before run so its progress is visible while the export task
                // executes.
                dialog.open();
                dialog.run();


            }
        });

        label = row.createControl(CLabel.class, SWT.RIGHT, false);
        label.setText(common.T.T("Uppdatera:"));
        GUI.setGray(label);

        ImageButton refresh = row.createControl(ImageButton.class, 0, false);
        refresh.setImage("images/silk/refresh.png");
        refresh.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                PenaltyGrid.this.refresh();
            }
        });

        InputGrid ig = cg.createControl(InputGrid.class, 0, false);

        sortViewer = ig.createInputViewer(common.T.T("Sortera efter:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
        sortViewer.setContentProvider(new ArrayContentProvider());
        // Only re-sorts and re-filters the rows already loaded; no query runs.
        sortViewer.addSelectionChangedListener(new SelectionChangedListener<String>() {

            @Override
            public void selectionChanged(String object) {
                filter = object;
                teamViewer.refresh();
            }
        });
        sortViewer.setInput(new String[] { NUMBER_OF_CARDS, NUMBER_OF_GREEN, NUMBER_OF_UNHANDLED, TEAM_NAME });

        teamViewer = cg.createViewer(TableViewer.class, SWT.FULL_SELECTION | SWT.BORDER, true);
        teamViewer.setContentProvider(new DataSetContentProvider());
        // Counts are negated so larger counts sort first. For "number of cards", a team with 3 red
        // cards weighs (-3, …) and comes before one with 1 red card (-1, …), and yellow cards
        // break ties. The unhandled ordering puts unread first, then red, then yellow. Sorting by
        // team name loads the team entity once for each row it weighs.
        teamViewer.setSorter(new AsyncSorter() {
            @Override
            public Weight getWeight(Object object) {
                @SuppressWarnings("unchecked")
                Map<String, String> map = (Map<String, String>) object;

                if (filter == NUMBER_OF_CARDS) {
                    return new Weight(-Util.toInt(map.get("redcards")), -Util.toInt(map.get("yellowcards")));
                } else if (filter == NUMBER_OF_UNHANDLED) {
                    return new Weight(-Util.toInt(map.get("unread")), -Util.toInt(map.get("redcards")), -Util.toInt(map.get("yellowcards")));
                } else if (filter == NUMBER_OF_GREEN) {
                    return new Weight(-Util.toInt(map.get("greencards")));
                } else if (filter == TEAM_NAME) {
                    Team team = (Team) TeamImpl.SQL.getEntity(Util.toInt(map.get("teamid")));
                    return new Weight(team.getName().get("name"));
                }
                return new Weight();
            }
        });

        // When the checkbox is off, every row passes. When it is on, only rows whose unread count
        // is above zero pass; a row with unread "0" is hidden.
        teamViewer.addFilter(new ViewerFilter() {
            @Override
            public boolean select(org.eclipse.jface.viewers.Viewer viewer, Object parentElement, Object element) {
                @SuppressWarnings("unchecked")
                Map<String, String> map = (Map<String, String>) element;
                return !unvalidatedFilter || Util.toInt(map.get("unread")) > 0;
            }
        });

        teamViewer.addSelectionChangedListener(new SelectionChangedListener<Map<String, String>>() {
            @Override
            public void selectionChanged(Map<String, String> object) {
                refreshCards();
            }
        });

        // The column order must match the indices handled in the team label provider's getObject:
        // 0 name, 1 class, 2 green, 3 yellow, 4 red, 5 unread.
        TableColumn column = new TableColumn(teamViewer.getTable(), 0);
        column.setText(common.T.T("Namn"));
        column.setWidth(100);

        column = new TableColumn(teamViewer.getTable(), 0);
        column.setText(common.T.T("Klass"));
        column.setWidth(100);

        column = new TableColumn(teamViewer.getTable(), 0);
        column.setText(common.T.T("Gröna"));
        column.setWidth(100);

        column = new TableColumn(teamViewer.getTable(), 0);
        column.setText(common.T.T("Gula"));
        column.setWidth(100);

        column = new TableColumn(teamViewer.getTable(), 0);
        column.setText(common.T.T("Röda"));
        column.setWidth(100);

        column = new TableColumn(teamViewer.getTable(), 0);
        column.setText(common.T.T("Olästa utvisningar"));
        column.setWidth(100);

        teamViewer.getTable().setHeaderVisible(true);

        row = cg.createControl(RowGrid.class, 0, false);
        row.removeMargins();
        row.createControl(CLabel.class, 0, false).setText(common.T.T("Sök lagnamn:"));

        SearchFilterControl sfc = row.createControl(SearchFilterControl.class, 0, true);
        // The search field filters the team table by what the user types.
        sfc.addViewer(teamViewer);

        cardLabel = cg.createControl(CLabel.class, SWT.CENTER, false);
        GUI.setMedium(cardLabel);
        cardLabel.setText(common.T.T("Kort till -=Välj ett lag=-"));

        cardViewer = cg.createViewer(TableViewer.class, SWT.FULL_SELECTION | SWT.BORDER, true);
        cardViewer.setContentProvider(new ListContentProvider());
        // Orders cards by their match's date, then by the event time within the match.
        cardViewer.setSorter(new AsyncSorter() {
            @Override
            public Weight getWeight(Object object) {
                ActorEvent ae = (ActorEvent) object;
                MatchTimeWrapper mtw = new MatchTimeWrapper(ae.getMatch());
                return new Weight(mtw.getDate(), ae.getTime());
            }
        });

        RowGrid grid = cg.createControl(RowGrid.class, 0, false);
        grid.removeMargins();

        removeButton = grid.createControl(Button.class, 0, false);
        removeButton.setText(common.T.T("Ta bort..."));
        GUI.setImage(removeButton, "images/silk/delete.png");
        removeButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                // Anything that is not a RedCard is handled as a YellowCard.
                ActorEvent e = (ActorEvent) GUI.getSelection(cardViewer);

                if (e instanceof RedCard) {
                    RedCard card = (RedCard) e;

                    // When the red card's penalty lists yellow cards, three choices are offered: 0
                    // removes the red card and those yellows, 1 removes only the red card, and any
                    // other answer (cancel) removes nothing. Without linked yellows, only answer 0
                    // of the yes/no question removes the card.
                    if (!TournamentPenaltyImpl.getPenalty(card).getYellowCards().isEmpty()) {
                        int answer = QuestionDialog.openQuestion(common.T.T("Ta bort gula kort?"), common.T
                                .T("Vill du också ta bort de gula korten som var orsak\ntill det röda kortet?"),
                                common.T.T("Ja, ta bort de gula"), common.T.T("Nej, men ta bort det röda"), common.T.T("Avbryt"));
                        if (answer == 0) {
                            TournamentPenaltyImpl.removeRedCard(card, true);
                        } else if (answer == 1) {
                            TournamentPenaltyImpl.removeRedCard(card, false);
                        }
                    } else {
                        int answer = QuestionDialog.openQuestion(common.T.T("Ta bort rött kort?"), common.T.T("Är du säker på att du vill ta bort det röda kortet?"),
                                common.T.T("Ja"), common.T.T("Nej"));
                        if (answer == 0) {
                            TournamentPenaltyImpl.removeRedCard(card, false);
                        }
                    }
                } else {
                    YellowCard card = (YellowCard) e;

                    // When the yellow card takes part in a penalty, answer 0 removes every
                    // involved card including the red one, 1 removes only this yellow card, and
                    // cancel does nothing.
                    if (card.isInvolvedInPenalty()) {
                        int answer = QuestionDialog.openQuestion(common.T.T("Ta bort alla kort?"), common.T
                                .T("Vill du också ta bort de andra korten (inkl. ett rött) som är inblandade\n" + "i utvisningen?"),
                                common.T.T("Ja, ta bort alla"), common.T.T("Nej, men ta bort det gula"), common.T.T("Avbryt"));
                        if (answer == 0) {
                            TournamentPenaltyImpl.removeYellowCard(card, true);
                        } else if (answer == 1) {
                            TournamentPenaltyImpl.removeYellowCard(card, false);
                        }
                    } else {
                        int answer = QuestionDialog.openQuestion(common.T.T("Ta bort gult kort?"), common.T.T("Är du säker på att du vill ta bort det gula kortet?"),
                                common.T.T("Ja"), common.T.T("Nej"));
                        if (answer == 0) {
                            TournamentPenaltyImpl.removeYellowCard(card, false);
                        }
                    }
                }

                // Reloads the selected team's cards whatever the answer, which also clears the
                // card selection and disables the buttons.
                refreshCards();
            }
        });

        setShirtNrButton = grid.createControl(Button.class, 0, false);
        setShirtNrButton.setText(common.T.T("Byt Tröjnummer..."));
        GUI.setImage(setShirtNrButton, "images/silk/pencil.png");
        setShirtNrButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                ActorEvent e = (ActorEvent) GUI.getSelection(cardViewer);
                ChangeShirtNumberDialog dialog = new ChangeShirtNumberDialog(e);
                // The dialog's task runs synchronously here, with a progress adapter in place of a
                // visible progress dialog, and only when the dialog returns 0.
                if (dialog.open() == 0) {
                    dialog.getTask().run(new ProgressAdapter());
                }

                refreshCards();
            }
        });

        // Both card buttons stay disabled until a card is selected.
        removeButton.setEnabled(false);
        setShirtNrButton.setEnabled(false);

        // The first column only shows the card icon; the others line up with the six templates
        // given to the card label provider.
        column = new TableColumn(cardViewer.getTable(), 0);
        column.setText("");
        column.setWidth(60);

        column = new TableColumn(cardViewer.getTable(), 0);
        column.setText(common.T.T("Matchnr"));
        column.setWidth(100);

        column = new TableColumn(cardViewer.getTable(), 0);
        column.setText(common.T.T("Tid"));
        column.setWidth(100);

        column = new TableColumn(cardViewer.getTable(), 0);
        column.setText(common.T.T("Plats"));
        column.setWidth(100);

        column = new TableColumn(cardViewer.getTable(), 0);
        column.setText(common.T.T("Tröjnr"));
        column.setWidth(100);

        column = new TableColumn(cardViewer.getTable(), 0);
        column.setText(common.T.T("Längd"));
        column.setWidth(100);
        column.setToolTipText(common.T.T("Antal matchers avstängning"));

        cardViewer.getTable().setHeaderVisible(true);

        cardViewer.addSelectionChangedListener(new SelectionChangedListener<ActorEvent>() {

            @Override
            public void selectionChanged(ActorEvent object) {

                // Only a red card carries a tournament penalty to edit; for any other card, and
                // for an empty selection, the settings panel is cleared with null.
                if (object instanceof RedCard) {
                    RedCard card = (RedCard) object;

                    TournamentPenalty penalty = TournamentPenaltyImpl.getPenalty(card);
                    penaltySettings.setPenalty(penalty);
                } else {
                    penaltySettings.setPenalty(null);
                }

                // A null selection disables both buttons, so they never act on a missing card.
                removeButton.setEnabled(object != null);
                setShirtNrButton.setEnabled(object != null);
            }
        });
    }

    /**
     * Registers this grid with the handler as an anonymous viewer whose refresh reruns the team
     * query, and registers the card table as well. The label providers need the handler, so they
     * are installed here rather than in the constructor.
     */
    public void setSelectionHandler(SelectionHandler sh) {
        sh.addAnonymousViewer(new SimpleViewer(this) {

            @Override
            public void refresh() {
                PenaltyGrid.this.refresh();
            }

        });

        sh.addAnonymousViewer(cardViewer);

        // Only the first two columns use templates; columns 2 to 5 have empty templates and show
        // the raw count strings returned by getObject.
        teamViewer.setLabelProvider(new NameableTableLabelProvider(teamViewer, sh,
                "<*'team_simple'*>",
                "<'category.shortName'>",
                "",
                "",
                "",
                ""
                ) {

            @Override
            protected Object getObject(Object object, int column) {

                if (object == null) {
                    return null;
                }

                @SuppressWarnings("unchecked")
                Map<String, String> map = (Map<String, String>) object;

                // Both name and class columns resolve to the team entity, rendered through the
                // team_simple and category.shortName templates.
                if (column == 0 || column == 1) {
                    return TeamImpl.SQL.getEntity(Util.toInt(map.get("teamid")));
                } else if (column == 2) {
                    return map.get("greencards");
                } else if (column == 3) {
                    return map.get("yellowcards");
                } else if (column == 4) {
                    return map.get("redcards");
                } else if (column == 5) {
                    return map.get("unread");
                }

                // Any other column gets the row map unchanged.
                return object;
            }
        });

        cardViewer.setLabelProvider(new NameableTableLabelProvider(cardViewer, sh,
                "", // icon
                "<'match.nr'>",
                "<'match.date' switch='0=>|<key='match.date' format='fixDate..date(EEEE HH:mm)'>'>",
                "<*format='source(match.arena)' 'arena_short'*>",
                "<'shirtnr'>",
                "<'penalty.numberOfMatches'>") {

            @Override
            protected Object getObject(Object object, int column) {
                // Every card column works on the ActorEvent itself, and the templates read its
                // match, shirt number and penalty.
                return object;
            }

            @Override
            public Color doGetColumnBackground(Object object, int column) {

                // A red card whose penalty exists but is unvalidated gets the yellow background in
                // every column; everything else keeps the default background (null).
                if (object instanceof RedCard) {
                    RedCard card = (RedCard) object;
                    TournamentPenalty tp = TournamentPenaltyImpl.getPenalty(card);

                    if (tp != null && !tp.isValidated()) {
                        return yellow;
                    }
                }

                return null;
            }

            @Override
            public Image doGetColumnImage(Object object, int column) {

                // Icons are drawn only in the first column, chosen by card class; a red card given
                // for accumulated yellow cards gets its own icon.
                if (column == 0) {

                    if (object instanceof GreenCard) {
                        return greenCard;
                    } else if (object instanceof YellowCard) {
                        return yellowCard;
                    } else if (object instanceof RedCard) {
                        RedCard card = (RedCard) object;

                        if (card.isFromYellowCards()) {
                            return redFormYellowCard;
                        }

                        return redCard;
                    }
                }

                return null;
            }
        });

        // The handler is stored before refresh because the query reads sh.getEdition().
        penaltySettings.setSelectionHandler(sh);

        this.sh = sh;
        // Called on the sort combo before the first load runs.
        ViewerHandler.select(sortViewer);
        refresh();
    }

    /**
     * The query runs in runTask and the table input is set in updateGUI. The arguments fill the
     * placeholders in order: red, yellow and green class, then the edition.
     */
    public void refresh() {
        new AsyncTask() {

            DataSet teams;

            @Override
            protected void updateGUI() {
                teamViewer.setInput(teams);
            }

            @Override
            protected void runTask() {
                teams = getTeams.runQuery(RedCard.class, YellowCard.class, GreenCard.class, sh.getEdition());
            }
        }.start();
    }

    @SuppressWarnings("unchecked")
    public void refreshCards() {

        // Cards are gathered by type in no particular order; the card viewer's sorter orders them
        // by match date and time.
        List<ActorEvent> events = new ArrayList<>();

        Map<String, String> object = (Map<String, String>) GUI.getSelection(teamViewer);

        // With no team selected, the card table gets an empty list, is disabled, and the label
        // shows the pick-a-team prompt.
        if (object != null) {

            Team team = (Team) TeamImpl.SQL.getEntity(Util.toInt(object.get("teamid")));
            events.addAll(YellowCard.getCards(team));
            events.addAll(RedCard.getCards(team));
            events.addAll(GreenCard.getCards(team));

            cardViewer.getControl().setEnabled(true);
            cardLabel.setText(common.T.T("Kort till ") + team.getName().get("name"));
        } else {
            cardViewer.getControl().setEnabled(false);
            cardLabel.setText(common.T.T("Kort till -=Välj ett lag=-"));
        }

        cardViewer.setInput(events);

        // Setting new input drops any card selection, so both buttons are disabled to match.
        removeButton.setEnabled(false);
        setShirtNrButton.setEnabled(false);
    }

}
