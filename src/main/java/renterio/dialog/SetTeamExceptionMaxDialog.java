/*
 * Dialog that edits the maximum number of over-age players allowed for one team in a category.
 * init prefills the field from the category wrapper, and each edit is trimmed into a string field.
 * The result is exposed through getExceptionMax rather than saved in runTask, which does nothing.
 * A blank field means the limit is cleared.
 */
package renterio.dialog;

import com.google.common.base.Optional;

import common.ProgressListener;
import common.T;

import modules.regman.util.CategoryOverageWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.verifiers.VerifyNumberListener;

public class SetTeamExceptionMaxDialog extends ActionTitleAreaDialog {

    private TeamSubPostWrapper tspw;
    /**
     * Trimmed field text; it stays null until the field is first modified.
     */
    private String exceptionMax;
    private Text exceptionMaxField;
    private CategoryOverageWrapper cow;

    public SetTeamExceptionMaxDialog(final CategoryOverageWrapper cow, final TeamSubPostWrapper tspw) {
        this.cow = cow;
        this.tspw = tspw;
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        createTopSeparator(parent);
        final InputGrid grid = new InputGrid(parent, SWT.NONE);
        grid.setLayoutData(getBodyGridData());
        this.exceptionMaxField = grid.createInputControl(T.T("Max. antal överåriga:"), Text.class, SWT.BORDER);
        this.exceptionMaxField.addVerifyListener(new VerifyNumberListener());
        this.exceptionMaxField.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(final ModifyEvent e) {
                exceptionMax = exceptionMaxField.getText().trim();
            }
        });
        getShell().setText(T.T("S\u00e4tt max. antal \u00f6ver\u00e5riga"));
        setTitle(T.T("S\u00e4tt max. antal \u00f6ver\u00e5riga"));
        setMessage(T.T("L\u00e4mna f\u00e4ltet tomt f\u00f6r att nollst\u00e4lla"));
        return null;
    }

    /**
     * @see renterio.dialog.ActionTitleAreaDialog#doPrepare(int)
     */
    @Override
    protected boolean doPrepare(final int current) {
        if (current == 0) {
            return true;
        }
        return false;
    }

    /**
     * @see renterio.dialog.ActionTitleAreaDialog#init()
     */
    @Override
    protected void init() {
        // setText on an SWT Text fires a modify event, so the prefilled value also reaches
        // exceptionMax even if the user changes nothing.
        final Optional<Integer> max = this.cow.getExceptionMaxForTeam(this.tspw);
        if (max.isPresent()) {
            this.exceptionMaxField.setText("" + max.get());
        } else {
            this.exceptionMaxField.setText("");
        }
    }

    /**
     * @see renterio.dialog.ActionTitleAreaDialog#runTask(common.ProgressListener, int)
     */
    @Override
    protected void runTask(final ProgressListener pl, final int current) {
    }

    public Optional<Integer> getExceptionMax() {
        // Null, empty and whitespace-only text all give absent, matching the message that an empty
        // field resets the value.
        if (StringUtils.isBlank(this.exceptionMax)) {
            return Optional.absent();
        }
        // Example: field text " 12 " is trimmed to "12" and returned as Optional.of(12); digits
        // beyond the int range make parseInt throw NumberFormatException.
        return Optional.of(Integer.parseInt(this.exceptionMax));
    }
}
