/*
 * Lets the logged-in user pick a cup from the cups visible to them as administrator, using a
 * sorted combo with a quick filter, and keeps the picked cup for getCup. createDialogArea builds
 * the cup group; users the hierarchy guard treats as god also get buttons to create a cup or
 * browse all cups. createButtonBar replaces the standard buttons with a login label, a logout link
 * and a close button. Within this class the cup field is written only by the filter listener's
 * selection callback; the open button just calls okPressed.
 */
package renterio.main.dialog;

import common.T;
import common.context.Context;
import common.privileges.HierarchyGuard;

import java.util.List;

import modules.common.iface.User;
import modules.cup.iface.Cup;
import modules.cup.impl.CupImpl;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.ColumnGrid;
import renterio.Group;
import renterio.RowGrid;
import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.action.CreateCupAction;
import renterio.providers.ViewerHandler;
import renterio.providers.content.ListContentProvider;
import renterio.providers.content.ViewerMenuManager;
import renterio.providers.label.SyncNameableLabelProvider;
import renterio.util.GUI;
import renterio.verifiers.VerifyObjectListener;

/**
 * This dialog allows user to select a cup to work with/administrate
 */

public class ChooseCupDialogOLD extends TitleAreaDialog {
    /**
     * Null until the quick-filter listener reports a selection; getCup returns whatever was last
     * reported, however the dialog was closed.
     */
    private Cup cup = null;

    /**
     * Display.getCurrent() is null off the SWT UI thread, so the dialog must be constructed on
     * that thread.
     */
    public ChooseCupDialogOLD() {
        super(Display.getCurrent().getActiveShell());
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        final Image image = new Image(Display.getDefault(), "cupman.ico");
        getShell().setImage(image);

        // Lunga spilplattor bak
        new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        final GridData data = new GridData(GridData.VERTICAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.FILL_HORIZONTAL);
        ColumnGrid cg = new ColumnGrid(parent, SWT.NONE);
        cg.setLayoutData(data);

        final User user = Context.getContext().getUser();

        Group group = cg.createControl(Group.class, SWT.NONE, false);
        group.setText(T.T("Turnering:"));

        // Create grid
        RowGrid ig = group.createBody(RowGrid.class, SWT.NONE);

        // Combo
        CLabel lbl = ig.createControl(CLabel.class, SWT.NONE, false);
        lbl.setText(T.T("Välj turnering:"));
        final ComboViewer cupCombo = ig.createViewer(ComboViewer.class, SWT.BORDER, true);
        cupCombo.setContentProvider(new ListContentProvider());
        // The same format goes to the combo's label provider and to the filter's, so both format
        // cups alike; god users also see each cup's alphaName.
        String format = "<'name'>";
        if (HierarchyGuard.isGod(Context.getContext().getUserId())) {
            format = "<'name'> (GUD: <'alphaName'>)";
        }
        cupCombo.setLabelProvider(new SyncNameableLabelProvider(format));

        // QuickFilter...
        VerifyObjectListener vol = new VerifyObjectListener(new ListContentProvider(), new SyncNameableLabelProvider(format));
        cupCombo.getCombo().addVerifyListener(vol);

        // This callback, not the combo's own selection, is what fills the cup field that getCup
        // returns.
        vol.addSelectionChangedListener(new SelectionChangedListener<Cup>() {
            public void selectionChanged(Cup object) {
                System.err.println("CUP=" + object);
                cup = object;
            }

        });

        cupCombo.addFilter(vol.getFilter(cupCombo));

        // Orders cups by name, ignoring case; the casts hold because the combo's only input is the
        // cups list.
        cupCombo.setSorter(new ViewerSorter() {
            @Override
            public int compare(Viewer viewer, Object e1, Object e2) {
                return ((Cup) e1).getNameString().compareToIgnoreCase(((Cup) e2).getNameString());
            }
        });

        // The one list feeds both the filter listener and the combo, so both work over the same
        // elements.
        final List<Cup> cups = CupImpl.getVisibleCupsForAdmin(user);
	
        vol.setInput(cups);
        vol.setWrongColor(new RGB(255, 255, 255));

        cupCombo.setInput(cups);

        ViewerHandler.select(OpenDialog.class.getCanonicalName() + ".cup", cupCombo);
        cupCombo.refresh();

        // Button
        final Button openButton = ig.createControl(Button.class, SWT.PUSH, false);
        openButton.setText(T.T("Öppna"));
        openButton.setFocus();
        // Closes with OK without reading the combo; the result is the cup the filter listener last
        // reported.
        openButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                okPressed();
            }
        });

        // Also allow the user to press enter in list while a cup is selected
        cupCombo.getControl().addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                // Enter only moves focus to the open button, and only while something is selected;
                // the user then activates the button to open the cup.
                if (e.keyCode == SWT.CR && GUI.getSelection(cupCombo) != null) {
                    // =
                    // Enter
                    openButton.setFocus();
                }
            }
        });

        // The second group and its buttons exist only for god users.
        if (HierarchyGuard.isGod(user)) {
            group = cg.createControl(Group.class, SWT.NONE, false);
            group.setText(T.T("Globalt [GUD]:"));

            ColumnGrid globalCg = group.createBody(ColumnGrid.class, SWT.NONE);

            Button newCup = globalCg.createControl(Button.class, SWT.NONE, false);
            newCup.setText(T.T("Skapa ny cup"));
            newCup.addSelectionListener(new CreateCupAction().getSelectionAction());

            // In a developer context the create button stays visible but disabled, and its label
            // says why.
            if (Context.getContext().isDeveloperContext()) {
                newCup.setEnabled(false);
                newCup.setText(newCup.getText() + " [disabled i developercontexts]");
            }

            // Let users browse all cups
            Button showCups = globalCg.createControl(Button.class, SWT.NONE, false);
            showCups.setText(T.T("Visa alla cuper"));
            showCups.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    // Open dialog
                    CupsDialog dialog = new CupsDialog();
                    dialog.open();
                }
            });
        }

        // Lunga spilplattor fram
        new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // Context menu for the combo
        cupCombo.getControl().setMenu(new ViewerMenuManager(new SelectionHandler()).createContextMenu(cupCombo));

        getShell().setText(T.T("Välj turnering"));
        setTitle(T.T("Välj turnering"));
        setMessage(T.T("Vilken turnering vill du jobba med?"));

        // This is the last focus call, so the combo ends up focused, not the open button focused
        // earlier.
        cupCombo.getControl().setFocus();

        return null;
    }

    /**
     * Replaces the default OK/Cancel bar, so the dialog has no standard OK button. The open button
     * ends it with OK, while the logout link and the close button end it with cancel.
     */
    @Override
    protected Control createButtonBar(Composite parent) {
        final RowGrid rg = new RowGrid(parent, SWT.NONE);
        GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER);
        rg.setLayoutData(data);
        rg.setMarginTop(4);
        rg.setMarginBottom(4);

        CLabel label = rg.createControl(CLabel.class, SWT.NONE, false);
        User user = Context.getContext().getUser();
        String email = user.getEmail();
        // The e-mail of the context user is passed to the translated text as its argument.
        label.setText(T.T("Du är inloggad som X", email));

        final Hyperlink logout = rg.createControl(Hyperlink.class, SWT.NONE, false);
        GUI.makeLinky(logout);
        ((GridData) logout.getLayoutData()).verticalIndent = 4;
        logout.setText(T.T("Logga ut"));

        CLabel filler = rg.createControl(CLabel.class, SWT.NONE, true);
        Button cancel = rg.createControl(Button.class, SWT.NONE, false, 80);
        cancel.setText(T.T("Stäng av"));

        logout.addHyperlinkListener(new HyperlinkAdapter() {
            public void linkActivated(HyperlinkEvent e) {
                // deleteOnExit only marks the file, which is removed when the JVM exits; the file
                // stays in place for now.
                if( LoginFile.exists() ) {
                    LoginFile.deleteOnExit();
                }
                // CANCEL has the same value as IDialogConstants.CANCEL_ID, so the inherited
                // buttonPressed treats it as cancel and closes the dialog.
                buttonPressed(CANCEL);
            }
        });

        cancel.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                buttonPressed(CANCEL);
            }
        });

        return rg;
    }

    public Cup getCup() {
        return cup;
    }
}
