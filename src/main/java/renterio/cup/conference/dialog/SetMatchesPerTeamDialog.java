/*
 * Prompts for how many matches each team in a conference should play, prefilled from the
 * conference's matchLimit setting. The entered value is exposed through the public matchesPerTeam
 * field. The modify listener updates that field on every edit, so a caller reads it after the
 * dialog closes.
 */
package renterio.cup.conference.dialog;

import common.T;
import common.Util;

import modules.common.iface.Setting;
import modules.cup.iface.Conference;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.verifiers.VerifyNumberListener;

public class SetMatchesPerTeamDialog extends TitleAreaDialog {

    /**
     * Public so that the opener can read the result; this class does not write it back to the
     * conference.
     */
    public int matchesPerTeam;

    private Conference conference;


    public SetMatchesPerTeamDialog(Shell shell, Conference conference) {
        super(shell);
        this.conference = conference;
    }

    @Override
    protected Control createDialogArea(Composite parent) {

        Label topSeparator = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
        topSeparator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        InputGrid grid = new InputGrid(parent, SWT.NONE);
        grid.setMargins(20, 20, 20, 20);
        grid.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_CENTER));

        // A null conference is accepted and behaves the same as a missing setting.
        Setting s = conference == null ? null : conference.getSetting("matchLimit");

        final Text matchCount = grid.createInputControl(T.T("Matcher/lag:"), Text.class, SWT.BORDER);
        matchCount.addVerifyListener(new VerifyNumberListener());
        matchCount.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                matchesPerTeam = Util.toInt(matchCount.getText());
            }
        });

        // A missing setting or a value of zero shows an empty field rather than 0. The listener is
        // attached above, before this setText call, so the prefilled value also reaches
        // matchesPerTeam.
        if (s == null || s.getInt() == 0) {
            matchCount.setText("");
        } else {
            matchCount.setText(s.getInt() + "");
        }

        getShell().setText(T.T("Välja antal matcher"));
        setTitle(T.T("Välja antal matcher"));
        setMessage(T.T("Välj antal matcher varje lag i gruppen ska spela"));

        return null;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);

    }



}
