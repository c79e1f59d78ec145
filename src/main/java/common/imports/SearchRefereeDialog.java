/*
 * Asks the user to pick a replacement referee when an imported referee number matches nobody. The
 * message names the affected match by start time, day, month and arena. Below it is a search
 * field: once the trimmed text is longer than three characters, it is looked up as a referee
 * number in the given edition and subcup, and the zero or one result fills a two-column table.
 * Selecting a row stores that referee and enables the dialog's only button, OK, which starts
 * disabled. Callers open the dialog and then read getReferee.
 */
package common.imports;

import common.T;
import common.Util;
import common.context.Context;

import java.util.Collections;
import java.util.List;

import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.iface.SubCup;
import modules.cup.wrap.MatchTimeWrapper;
import modules.referee.iface.Referee;
import modules.referee.impl.RefereeImpl;
import modules.schedule.iface.Arena;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.SelectionChangedListener;
import renterio.providers.content.CollectionContentProvider;
import renterio.providers.label.NameableTableLabelProvider;

public class SearchRefereeDialog extends TitleAreaDialog
{
    private Text searchText;
    private TableViewer viewer;
    /**
     * Last referee selected in the table. It stays null until a row is selected, and getReferee
     * returns it however the dialog was closed.
     */
    private Referee referee;
    private Match match;
    /**
     * The referee number that matched nobody, shown in the message.
     */
    private String value;
    private Edition edition; 
    private SubCup subcup;
    /**
     * Match start in minutes of the day. For example, 585 is shown as 585/60 = 9 and 585%60 = 45,
     * each padded with "0" to two characters.
     */
    private long time;
    private EditionDay day;

    public SearchRefereeDialog(Edition edition, SubCup subcup, Match match, String value, long time, EditionDay day)
    {
        // Passing null gives the dialog no parent shell.
        super(null);
        this.match = match;
        this.value = value;
        this.edition = edition; 
        this.subcup = subcup;
        this.time = time;
        this.day = day;
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_BEGINNING
            | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL);
        ColumnGrid column = new ColumnGrid(parent, 0);
        column.setLayoutData(data);

        // The wrapper supplies the match location, and the cast requires that location to be an
        // Arena.
        MatchTimeWrapper mtw = new MatchTimeWrapper(match, edition);
        Arena arena = (Arena) mtw.getLocation();

        Label label = column.createControl(Label.class, SWT.WRAP, false);
        // The message is filled with the unmatched number, the start time as hours:minutes, the
        // day, the month and the arena name rendered with the cup's arena_simple format.
        label.setText(T.T(
            "Det finns ingen domare med X som nummer.\nSök upp en annan domare här nedanför om du vill använda en annan domare\ntill matchen kl Y den Z/W i {5}",

            value, String.format("%s:%s", Util.pad(time / 60, "0", 2), Util.pad(time % 60, "0", 2)), day.getDay(), day
                .getMonth(), arena.getName().format(
                Context.getContext().getCup().getFormats().format("<*'arena_simple'*>"))));

        InputGrid ig = column.createControl(InputGrid.class, 0, false);
        searchText = ig.createInputControl(T.T("Sök efter:"), Text.class, SWT.SEARCH);

        searchText.setMessage(T.T("Namn"));
        searchText.addModifyListener(new ModifyListener()
        {
            @Override
            public void modifyText(ModifyEvent event)
            {
                String search = searchText.getText();
                search = search.trim();
                // Four or more characters after trimming trigger a lookup; shorter text such as
                // "104" empties the table. viewer is assigned further down, which works because
                // this listener only fires once the user types.
                if (search.length() > 3)
                {
                    final String name = search;
                    List<Referee> entries = searchOrganisations(name);
                    viewer.setInput(entries);
                }
                else
                {
                    viewer.setInput(Collections.EMPTY_LIST);
                }
            }
        });

        viewer = column.createViewer(TableViewer.class, SWT.FULL_SELECTION | SWT.BORDER, true, 350);

        viewer.setContentProvider(new CollectionContentProvider());

        // The two formats line up with the Name and ID columns added below. getObject returns the
        // row object itself, so each format is applied directly to the referee.
        viewer.setLabelProvider(new NameableTableLabelProvider(viewer, "<'name'>", "<'refereeNr'>")
        {
            @Override
            protected Object getObject(Object object, int column)
            {
                return object;
            }
        });
        viewer.addSelectionChangedListener(new SelectionChangedListener<Referee>()
        {
            @Override
            public void selectionChanged(Referee object)
            {
                referee = object;
                // The OK button already exists when a selection can change, because JFace builds
                // the button bar after the dialog area. A cleared selection disables OK again.
                getButton(IDialogConstants.OK_ID).setEnabled(referee != null);
            }
        });

        TableColumn col = new TableColumn(viewer.getTable(), SWT.LEFT);
        col.setText(T.T("Namn"));
        col.setWidth(150);

        col = new TableColumn(viewer.getTable(), SWT.LEFT);
        col.setText(T.T("ID"));
        col.setWidth(150);

        viewer.getTable().setHeaderVisible(true);

        getShell().setText(T.T("Det fanns ingen domare"));
        setTitle(T.T("Det fanns ingen domare"));
        setMessage(T.T("Välj en annan domare"));

        return null;
    }

    protected List<Referee> searchOrganisations(String name)
    {
        // The text is used as an exact referee number within this edition and subcup, so the
        // result holds at most one referee.
        Referee r = RefereeImpl.byId(name, edition, subcup);
        if (r != null)
            return Collections.singletonList(r);
        return Collections.EMPTY_LIST;
    }
    
    @Override
    protected void createButtonsForButtonBar(Composite parent)
    {
        // No cancel button is created, and OK stays disabled until a referee is selected.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        getButton(IDialogConstants.OK_ID).setEnabled(false);
    }

    /**
     * Returns the last selected referee, or null if no row was ever selected.
     */
    public Referee getReferee()
    {
        return referee;
    }
}
