/*
 * Moves a chosen set of matches from one arena and day to another arena, day and start time. init
 * fills the table with the matches that changes holds for the source arena and day, checks the
 * unfinished ones and prefills the time. The combos and the time field store the target in fields,
 * and a counter shows how many matches are already at that target. On OK, which needs a parsed
 * time, runTask reschedules each checked match through changes and keeps the gaps between the
 * matches. init uses the viewers built by createDialogArea, so it must run after that method.
 */
package renterio.schedulenew.bundle.cupmanager.dialog;

import common.ProgressListener;
import common.T;
import common.Tuple;
import common.Util;
import common.sort.Weight;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.impl.EditionDayImpl;
import modules.schedule.iface.Arena;
import modules.schedule.impl.ArenaImpl;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.async.AsyncSorter;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.providers.content.EntityProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.providers.label.NameableTableLabelProvider;
import renterio.schedulenew.bundle.cupmanager.ScheduleChanges;
import renterio.util.GUI;
import renterio.verifiers.VerifyMaskListener;

public class MoveMatchesDialog extends ActionTitleAreaDialog {
    private Arena arena;
    private EditionDay day;
    private CheckboxTableViewer matchViewer;
    private Text timeText;
    private ComboViewer arenaCombo;
    private ComboViewer dayCombo;
    private SelectionHandler sh;
    private ScheduleChanges changes;
    private Text countText;
    /**
     * The matches to move. init sets it, and it is replaced on every check change.
     */
    private List<Match> checked;
    private Arena selectedArena;
    private EditionDay selectedDay;
    /**
     * Target hour (first) and minute (second) parsed from the time field; runTask reads it in that
     * order.
     */
    private Tuple<Integer, Integer> selectedTime;

    public MoveMatchesDialog(SelectionHandler sh, ScheduleChanges changes, Arena arena, EditionDay day) {
        this.sh = sh;
        this.arena = arena;
        this.day = day;
        this.changes = changes;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        createTopSeparator(parent);
        RowGrid rg = new RowGrid(parent, SWT.NONE);
        rg.setLayoutData(getBodyGridData());

        ColumnGrid cg = rg.createControl(ColumnGrid.class, SWT.NONE, true, 500);
        matchViewer = cg.createViewer(CheckboxTableViewer.class, SWT.BORDER | SWT.FULL_SELECTION, true, 300);
        matchViewer.setContentProvider(new ListContentProvider());
        matchViewer.setLabelProvider(new NameableTableLabelProvider(matchViewer, sh, "", "<*'matchActor_short' format='source(home)'*>", "<*'matchActor_short' format='source(away)'*>", "<'category.shortName'>", "") {
            @Override
            protected Object getObject(Object object, int column) {
                // Column 0 shows the match's time from the change set as HH:mm and column 4 a
                // marker for finished matches. The other columns pass the match to the column
                // templates.
                if (column == 0) {
                    Date date = changes.getHashedMatchTime((Match) object, sh.getEdition());
                    return new SimpleDateFormat("HH:mm").format(date);
                } else if (column == 4) {
                    Match m = (Match) object;
                    if (m.isFinished()) {
                        return T.T("F\u00e4rdigspelad");
                    }
                    return "";
                } else {
                    return object;
                }
            }

            @Override
            public Color doGetColumnBackground(Object object, int column) {
                Match m = (Match) object;
                if (m.isFinished()) {
                    return GUI.SWTColor(GUI.RGB_RED);
                } else {
                    return null;
                }
            }
        });
        matchViewer.addCheckStateListener(new ICheckStateListener() {
            @Override
            public void checkStateChanged(CheckStateChangedEvent event) {
                // Rebuilds the whole list from the viewer on each change, so checked always
                // follows the table's checkboxes.
                checked = Util.convertList(Arrays.asList(matchViewer.getCheckedElements()));
            }
        });

        TableColumn column = new TableColumn(matchViewer.getTable(), SWT.NONE);
        column.setWidth(100);

        column = new TableColumn(matchViewer.getTable(), SWT.NONE);
        column.setWidth(100);

        column = new TableColumn(matchViewer.getTable(), SWT.NONE);
        column.setWidth(100);

        cg = rg.createControl(ColumnGrid.class, SWT.NONE, true);
        InputGrid ig = cg.createControl(InputGrid.class, SWT.NONE, true);
        arenaCombo = ig.createInputViewer("Flytta till plats:", ComboViewer.class, SWT.READ_ONLY | SWT.DROP_DOWN);
        arenaCombo.setContentProvider(new EntityProvider<Arena>(Arena.class, ArenaImpl.byCupAndEdition));
        arenaCombo.getCombo().setVisibleItemCount(30);
        arenaCombo.setLabelProvider(new NameableLabelProvider("<*'arena_simple'*>", arenaCombo, sh));
        // Arenas sort by name, then parent index, then index; any other element gets one fixed
        // weight.
        arenaCombo.setSorter(new AsyncSorter() {
            @Override
            public Weight getWeight(Object object) {
                if (object instanceof Arena) {
                    Arena item = (Arena) object;
                    return new Weight(item.getName().get("name"), item.getParentIndex(), item.getIndex());
                } else {
                    return new Weight("AAAAAAAAAA");
                }
            }
        });
        // The arena list is loaded for the cup and edition of the source day.
        arenaCombo.setInput(new Object[]{day.getEdition().getCup(), day.getEdition()});
        arenaCombo.refresh();
        // Each arena choice updates the target and refreshes the count of matches already there;
        // the day combo below works the same way.
        arenaCombo.addSelectionChangedListener(new SelectionChangedListener<Arena>() {
            @Override
            public void selectionChanged(Arena object) {
                selectedArena = object;
                refreshMatchCounter();
            }
        });

        dayCombo = ig.createInputViewer("Flytta till dag:", ComboViewer.class, SWT.READ_ONLY | SWT.DROP_DOWN);
        dayCombo.setContentProvider(new EntityProvider<EditionDay>(EditionDay.class, EditionDayImpl.getAllByEdition));
        dayCombo.getCombo().setVisibleItemCount(30);
        dayCombo.setLabelProvider(new NameableLabelProvider("<'date' format='date(EEEE dd MMM)'>", dayCombo, sh));
        dayCombo.setInput((new Object[]{day.getEdition()}));
        dayCombo.refresh();
        dayCombo.addSelectionChangedListener(new SelectionChangedListener<EditionDay>() {
            @Override
            public void selectionChanged(EditionDay object) {
                selectedDay = object;
                refreshMatchCounter();
            }
        });

        countText = ig.createInputControl("Antal matcher som\nredan ligger d\u00e4r:", Text.class, SWT.READ_ONLY | SWT.BORDER);

        timeText = ig.createInputControl("F\u00f6rsta speltid:", Text.class, SWT.BORDER);
        // The mask limits input to the HH:mm shape, and each edit parses the text again into
        // selectedTime.
        timeText.addVerifyListener(new VerifyMaskListener("%d%d:%d%d", "HH:mm"));
        timeText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                selectedTime = Util.parseTimeToTuple(timeText.getText());
            }
        });

        getShell().setText(T.T("Flytta matcher"));
        setTitle(T.T("Flytta matcher till en annan plan"));
        setMessage(T.T("V\u00e4lj vilka matcher du vill flytta och till vilken spelplan du vill flytta dem"));
        return null;
    }

    public void validate() {
    }

    @Override
    protected boolean doPrepare(int button) {
        if (button == Dialog.OK) {
            // OK goes on only once selectedTime is set; with no time the task is not run.
            return selectedTime != null;
        }
        return false;
    }

    @Override
    protected void init() {
        // Preselects the source arena and day in the target combos.
        arenaCombo.setSelection(new StructuredSelection(arena));
        dayCombo.setSelection(new StructuredSelection(day));

        List<Match> matches = changes.getMatches(arena, day);
        matchViewer.setInput(matches);
        // The converter returns null for finished matches, so the filter keeps only unfinished
        // ones, and these start checked.
        List<Match> notFinished = Util.filterList(matches, new Util.Converter<Match, Match>() {
            @Override
            public Match convert(Match match) {
                if (match.isFinished()) {
                    return null;
                }
                return match;
            }
        });
        matchViewer.setCheckedElements(notFinished.toArray());

        // The time field starts at the first unfinished match's time. If there is no such match,
        // the field stays empty and selectedTime stays null until a time is typed.
        if (!notFinished.isEmpty()) {
            Date date = changes.getHashedMatchTime(notFinished.get(0), sh.getEdition());
            timeText.setText(new SimpleDateFormat("HH:mm").format(date));
        }

        // Sets checked directly because the check listener runs only on user changes, not on
        // setCheckedElements.
        checked = notFinished;
    }

    @Override
    protected void runTask(ProgressListener progress, int button) {
        progress.begin("Flyttar matcher", "Flyttar matcher...", checked.size());
        // The start point is the chosen day's beginning, with the hour and minute set to the typed
        // time.
        Calendar calendar = selectedDay.getBeginningOfDay();
        calendar.set(Calendar.HOUR_OF_DAY, selectedTime.getFirst());
        calendar.set(Calendar.MINUTE, selectedTime.getSecond());

        // Refresh is off while the batch runs and is turned back on after the last match.
        changes.setRefresh(false);
        // A prevTime of 0 marks the first match, which is placed exactly at the typed time.
        long prevTime = 0;
        for (Match m : checked) {
            long time = changes.getHashedMatchTime(m, sh.getEdition()).getTime();
            // Keep the original spacing between consecutive matches
            if (prevTime > 0) {
                // Example: source times 09:00, 09:40 and 10:30 with 13:00 typed give 13:00, 13:40
                // and 14:30. The calendar moves by each difference, which is negative when a match
                // comes before the previous one.
                calendar.add(Calendar.MILLISECOND, (int) (time - prevTime));
            }

            prevTime = time;

            // Arena and time are set in two separate schedule calls for each match.
            changes.schedule(m, selectedArena);
            changes.schedule(m, calendar);

            progress.work(1);
        }
        changes.setRefresh(true);
    }

    private void refreshMatchCounter() {
        // With no target arena or day, or with nothing scheduled there, the field shows the
        // no-matches text; otherwise it shows the count, for example 3 for three matches.
        if (selectedArena == null || selectedDay == null) {
            countText.setText(T.T("Inga schemalagda matcher"));
            return;
        }

        List<Match> matches = changes.getMatches(selectedArena, selectedDay);
        if (matches.isEmpty()) {
            countText.setText(T.T("Inga schemalagda matcher"));
        } else {
            countText.setText(T.T("X st", matches.size()));
        }
    }
}
