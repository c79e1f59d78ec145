/*
 * Lets the user choose which editions and sub-cups of the current cup to include in printed
 * history, using two checkbox combos whose collapsed text summarises the checked set.
 * setSelectionHandler must be called before the dialog opens: it loads the full edition and
 * sub-cup lists from the handler's cup and sets the current choices to them. createDialogArea then
 * uses those lists as combo input and as the reference for the summaries. Each check change
 * rewrites the matching list, which getEditions and getSubcups return afterwards.
 */
package renterio.main.dialog;

import common.T;
import common.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import renterio.CheckboxCombo;
import renterio.InputGrid;
import renterio.SelectionHandler;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableLabelProvider;

public class ChooseEditionSubcupsDialog extends TitleAreaDialog {
    private CheckboxCombo editionsCombo;
    private CheckboxCombo subcupsCombo;

    /**
     * Current choices: they start as the cup's full lists and are replaced by the checked elements
     * on every check change.
     */
    private List<Edition> editions;
    private List<SubCup> subcups;
    /**
     * Full reference lists used by the summary text to tell "all", "few" and "all but some" apart.
     */
    private List<Edition> allEditions;
    private List<SubCup> allSubcups;
    /**
     * Handed to both label providers; it is still null at that point unless setSelectionHandler
     * was called first.
     */
    private SelectionHandler sh;

    public ChooseEditionSubcupsDialog(Shell shell) {
        super(shell);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        final Image image = new Image(Display.getDefault(), "cupman.ico");
        getShell().setImage(image);

        // Lunga spilplattor bak
        new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // Lägg in labels och comboboxar centrerade i ett grid med två
        // kolumner.
        final GridData data = new GridData(GridData.VERTICAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.FILL_HORIZONTAL);
        InputGrid column = new InputGrid(parent, SWT.NONE);
        column.setLayoutData(data);

        editionsCombo = column.createInputViewer(T.T("Välj utgåvor:"), CheckboxCombo.class, SWT.NONE);
        editionsCombo.setContentProvider(new ListContentProvider());
        subcupsCombo = column.createInputViewer(T.T("Välj sporter:"), CheckboxCombo.class, SWT.NONE);
        subcupsCombo.setContentProvider(new ListContentProvider());

        editionsCombo.setLabelProvider(new NameableLabelProvider("<'name'>", editionsCombo, sh) {
            public String getText(Object object) {
                // A Collection is the checked set being summarised; a single element falls through
                // to the normal name format.
                if (object instanceof Collection) {
                    @SuppressWarnings("unchecked")
                    List<Edition> selected = new ArrayList<Edition>((List) object);
                    // With 20 editions, all 20 checked gives "all"; fewer than 10 (20 / 2) gives a
                    // count for 8 or 9 and names for 7 or fewer; 10 to 19 lists what is missing,
                    // by count if more than 4 are missing. With no editions at all, containsAll is
                    // true and "all" is shown.
                    if (selected.containsAll(allEditions)) {
                        // All selected
                        return T.T("Alla tidigare utgåvor");
                    } else if (selected.size() < allEditions.size() / 2) {
                        // Less than half are selected
                        if (selected.size() > 7) {
                            return T.T("X st utav Y", selected.size(), allEditions.size());
                        } else {
                            return T.and(Util.getNamedList(selected, "<'name'>"));
                        }
                    } else {
                        // More than half is selected
                        List<Edition> all = new ArrayList<Edition>(allEditions);
                        all.removeAll(selected);
                        if (all.size() > 4) {
                            return T.T("Alla utom X st", all.size());
                        } else {
                            return T.T("Alla utom X", T.and(Util.getNamedList(all, "<'name'>")));
                        }
                    }
                }
                return super.getText(object);
            }
        });
        editionsCombo.setInput(editions);
        editionsCombo.addCheckStateListener(new ICheckStateListener() {
            @SuppressWarnings("unchecked")
            public void checkStateChanged(CheckStateChangedEvent event) {
                // Only fires on a user check change, so the editions list stays the full list
                // until a box is toggled.
                editions = Util.convertList(Arrays.asList(editionsCombo.getCheckedElements()));
            }
        });

        subcupsCombo.setLabelProvider(new NameableLabelProvider("<'name'>", subcupsCombo, sh) {
            public String getText(Object object) {
                if (object instanceof Collection) {
                    @SuppressWarnings("unchecked")
                    List<Edition> selected = new ArrayList<Edition>((List) object);
                    // Same rules as for editions, but names are listed up to 5 selected; e.g. with
                    // 12 sports and 6 checked, 6 is not below 12 / 2, so the 6 missing are shown
                    // by count.
                    if (selected.containsAll(allSubcups)) {
                        // All selected
                        return T.T("Alla sporter");
                    } else if (selected.size() < allSubcups.size() / 2) {
                        // Less than half are selected
                        if (selected.size() > 5) {
                            return T.T("X st utav Y", selected.size(), allSubcups.size());
                        } else {
                            return T.and(Util.getNamedList(selected, "<'name'>"));
                        }
                    } else {
                        // More than half is selected
                        List<SubCup> all = new ArrayList<SubCup>(allSubcups);
                        all.removeAll(selected);
                        if (all.size() > 4) {
                            return T.T("Alla utom X st", all.size());
                        } else {
                            return T.T("Alla utom X", T.and(Util.getNamedList(all, "<'name'>")));
                        }
                    }
                }
                return super.getText(object);
            }
        });
        subcupsCombo.setInput(subcups);
        // Unlike the editions combo, every sub-cup starts checked, which matches the initial
        // subcups list.
        subcupsCombo.setCheckedElements(subcups.toArray());
        subcupsCombo.addCheckStateListener(new ICheckStateListener() {
            @SuppressWarnings("unchecked")
            public void checkStateChanged(CheckStateChangedEvent event) {
                subcups = Util.convertList(Arrays.asList(subcupsCombo.getCheckedElements()));
            }
        });

        // Lunga spilplattor fram
        new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        getShell().setText(T.T("Välj utgåvor och sporter"));
        setTitle(T.T("Utgåvor/Sporter"));
        setMessage(T.T("Välj vilka utgåvor och sporter du vill skriva ut historik ifrån"));

        return null;
    }

    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "OK", true);
        createButton(parent, IDialogConstants.CANCEL_ID, T.T("Avbryt"), false);
    }

    public void setSelectionHandler(SelectionHandler sh) {
        this.sh = sh;
        // Reference lists and initial choices come from the same cup, so before any change each
        // choice covers everything.
        allEditions = sh.getCup().getEditions();
        allSubcups = sh.getCup().getSubCups();
        editions = sh.getCup().getEditions();
        subcups = sh.getCup().getSubCups();
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // Both outcomes only set the return code and close. The lists were updated as boxes
        // changed, so cancel does not restore them.
        if (buttonId == IDialogConstants.OK_ID) {
            setReturnCode(IDialogConstants.OK_ID);
            okPressed();
        } else {
            setReturnCode(IDialogConstants.CANCEL_ID);
            close();
        }
    }

    public List<Edition> getEditions() {
        return editions;
    }

    public List<SubCup> getSubcups() {
        return subcups;
    }
}
