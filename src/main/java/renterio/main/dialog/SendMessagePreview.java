/*
 * Shows a read-only preview of a message that has a subject and a body for each language, before
 * the message is sent. setContent must be called before the dialog opens, because createDialogArea
 * reads the map at once. A single entry gives one full-size preview under a generic heading.
 * Several entries give one bordered column per language, each headed by the language's name. The
 * bar offers Back as cancel and OK, so open() returns OK only when the user confirms.
 */
package renterio.main.dialog;

import static common.T.T;

import common.Tuple;

import java.util.Map;

import modules.common.iface.Language;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.RowGrid;
import renterio.util.GUI;

public class SendMessagePreview extends TitleAreaDialog {

    /**
     * Each language maps to a pair: getFirst is the subject and getSecond is the body, in the
     * order createPreview takes them.
     */
    private Map<Language, Tuple<String, String>> content;

    public SendMessagePreview(Shell shell) {
        super(shell);
    }

    public void setContent(Map<Language, Tuple<String, String>> content) {
        this.content = content;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(
                GridData.FILL_HORIZONTAL));

        final GridData data = new GridData(GridData.FILL_BOTH);
        RowGrid grid = new RowGrid(parent, 0);
        grid.setLayoutData(data);

        // With exactly one entry the language heading is dropped and the column grabs all the
        // space. An empty map goes to the loop and creates no preview at all.
        if (content.size() == 1) {
            ColumnGrid cg = grid.createControl(ColumnGrid.class, 0, true);

            Tuple<String, String> c = content.values().iterator().next();
            createPreview(cg, T("Innehåll"), c.getFirst(), c.getSecond());
        } else {
            for (Language l : content.keySet()) {
                // Multi-language columns are bordered and created with false and 250 instead of
                // true, so they do not stretch the way the single column does.
                ColumnGrid cg = grid.createControl(ColumnGrid.class, SWT.BORDER, false, 250);

                Tuple<String, String> c = content.get(l);
                // The heading is read from the language's name map under the key "name".
                createPreview(cg, l.getName().get("name"), c.getFirst(), c.getSecond());
            }
        }

        getShell().setText(T("Skicka meddelande"));
        setTitle(T("Bekräfta meddelande"));
        setMessage(T("Bekräfta att detta är meddelandet du vill skicka"));

        return null;
    }

    /**
     * Builds a centered heading, a one-line read-only subject field and a read-only body that
     * wraps, scrolls and takes the remaining height. The content parameter shadows the map field.
     */
    private void createPreview(ColumnGrid cg, String title, String subject, String content) {
        cg.createControl(CLabel.class, SWT.CENTER, false).setText(title);
        {
            Text text = cg.createControl(Text.class, SWT.READ_ONLY, false);
            GUI.setXSmall(text);
            text.setText(subject);
        }
        {
            Text text = cg.createControl(Text.class, SWT.READ_ONLY | SWT.V_SCROLL
                    | SWT.WRAP, true);
            GUI.setXSmall(text);
            text.setText(content);
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Neither button is made the default button, and Back is mapped to CANCEL_ID, so going
        // back reads as a cancel to the caller.
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.BACK_LABEL, false);
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
    }
}
