/*
 * Asks how many matches each team of a group should play and how many rounds those matches are
 * spread over. The caller passes the group size and a current round count, opens the dialog, then
 * reads the public matchLimit and roundCount fields. The widgets' listeners update those fields as
 * the user edits, and a round count of 0 is shown as automatic.
 */
package renterio.cup.conference.dialog;

import common.T;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

import renterio.InputGrid;
import renterio.SelectionChangedListener;
import renterio.providers.ViewerHandler;
import renterio.providers.content.NumberContentProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.wizard.TipControl;

public class MatchesPerTeamAndRoundCountDialog extends TitleAreaDialog {

    /**
     * Result fields read by the caller; the listeners write them directly, with no separate commit
     * step on OK.
     */
    public int matchLimit;
    public int roundCount;
    
    private int size;
    private Spinner matchLimitSpinner;
    private ComboViewer roundCountCombo;
    
    public MatchesPerTeamAndRoundCountDialog(Shell shell, int size, int roundCount) {
        super(shell);
        
        this.size = size;
        // The default is one match against every other team, so a group of 6 gives 5.
        this.matchLimit = size - 1;
        this.roundCount = roundCount;
    }
    
    @Override
    protected Control createDialogArea(Composite parent) {
        Label topSeparator = new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR);
        topSeparator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        InputGrid grid = new InputGrid(parent, SWT.NONE);
        grid.setMargins(20, 20, 20, 20);
        grid.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        TipControl tip = grid.createInputControl("NO LABEL", TipControl.class, SWT.BORDER);
        tip.setText(T.T("Här kan du välja hur många matcher varje lag ska spela.\nSystemet kommer själv välja matcher baserat på flera kriterier som baseras på\nvilken förening ett lagt tillhör till varfrån föreningarna kommer."));
        
        matchLimitSpinner = grid.createInputControl(T.T("Matcher/lag:"), Spinner.class, SWT.BORDER);
        // The range is 1 to 100, and the initial value matches the size - 1 default above.
        matchLimitSpinner.setMinimum(1);
        matchLimitSpinner.setMaximum(100);
        matchLimitSpinner.setSelection(size-1);
        matchLimitSpinner.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                matchLimit = matchLimitSpinner.getSelection();
                // Rebuilds the round choices from 0 and matchLimit + 1 and reselects through
                // ViewerHandler, so the round list follows the new match limit.
                roundCountCombo.setInput(new Object[] {0, matchLimit + 1});
                ViewerHandler.select(roundCountCombo);
            }
        });

        tip = grid.createInputControl("NO LABEL", TipControl.class, SWT.BORDER);
        tip.setText(T.T("Som standard kommer systemet automstiskt lägga alla matcher i lika många\n omgångar som lagen ska spela matcher.\n Det leder till att varje lag spelar en match i varje omgång."));
        
        roundCountCombo = grid.createInputViewer(T.T("Antal omgågar:"), ComboViewer.class, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
        roundCountCombo.setContentProvider(new NumberContentProvider());
        roundCountCombo.setLabelProvider(new StandardLabelProvider() {
            @Override
            public String getText(Object item) {
                Integer value = (Integer) item;
                // 0 is the automatic choice; any other value is shown as the number itself.
                if (value == 0) {
                    return "Automatiskt";
                }
                else {
                    return "" + value;
                }
            }
        });
        // Math.max keeps a passed-in roundCount larger than size available; for example, size 4
        // with roundCount 6 uses 6.
        roundCountCombo.setInput(new Object[] {0, Math.max(size, roundCount)});
        roundCountCombo.setSelection(new StructuredSelection(roundCount));
        roundCountCombo.addSelectionChangedListener(new SelectionChangedListener<Integer>() {
            public void selectionChanged(Integer object) {
                // A selection writes roundCount straight into the result field.
                roundCount = object;
            }
        });
        
        getShell().setText(T.T("Välj antal matcher och omgångar"));
        setTitle(T.T("Välj antal matcher och omgångar"));
        setMessage(T.T("Välj antal matcher varje lag i gruppen ska spela och\nhur många omgångar matcherna ska delas upp i"));
        
        return null;
    }
    
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
    }
}
