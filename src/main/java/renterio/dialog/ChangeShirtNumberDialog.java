/*
 * Dialog that changes the shirt number stored on a card event. The text field accepts only digits,
 * and each edit stores the parsed value in shirtNr; button 0 is disabled while the field is empty.
 * init fills the field from the event and, for a yellow card that is involved in a penalty, shows
 * the cascade checkbox already ticked. For a red card, init only warns when its penalty has yellow
 * cards. runTask passes the number to TournamentPenaltyImpl, and passes cascade only for yellow
 * cards.
 */
package renterio.dialog;

import common.ProgressListener;
import common.T;
import common.Util;

import modules.cup.iface.ActorEvent;
import modules.cup.iface.TournamentPenalty;
import modules.cup.impl.RedCard;
import modules.cup.impl.TournamentPenaltyImpl;
import modules.cup.impl.YellowCard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.verifiers.VerifyNumberListener;

public class ChangeShirtNumberDialog extends ActionTitleAreaDialog {
  ActorEvent event;
  private int shirtNr;
  private Text nameField;
  private boolean cascade;
  private Button cascadeButton;

  public ChangeShirtNumberDialog(ActorEvent event) {
    this.event = event;
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    createTopSeparator(parent);

    InputGrid grid = new InputGrid(parent, SWT.NONE);
    grid.setLayoutData(getBodyGridData());

    nameField = grid.createInputControl(T.T("Tröjnummer:"), Text.class, SWT.BORDER);
    nameField.addVerifyListener(new VerifyNumberListener());
    nameField.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent arg0) {
        // shirtNr is updated before the empty check. While the field is blank, button 0 stays
        // disabled, so that value is not applied.
        shirtNr = Util.toInt(nameField.getText().trim());
        if (nameField.getText().trim().equals("")) {
          setErrorMessage(T.T("Du måste skriva in ett tröjnummer!"));
          getButton(0).setEnabled(false);
        } else {
          setErrorMessage(null);
          getButton(0).setEnabled(true);
        }
      }
    });

    // Because card could be linked
    cascadeButton = grid.createInputControl("", Button.class, SWT.CHECK);
    cascadeButton.setText(T.T("Byt på alla korten i utvisningen"));
    // Stays hidden until init finds a yellow card that is involved in a penalty.
    cascadeButton.setVisible(false);
    cascadeButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        cascade = cascadeButton.getSelection();
      }
    });

    getShell().setText(T.T("Byt spelare"));
    setTitle(T.T("Byt spelare/tröjnummer"));
    setMessage(T.T("Byt spelare på händelsen"));

    return null;
  }

  @Override
  protected boolean doPrepare(int index) {
    if (index == 0)
      return true;
    return false;
  }

  @Override
  protected void init() {
    // setText fires the modify listener, so shirtNr and the button state come from the existing
    // number even if the user makes no edit.
    nameField.setText(event.getShirtNumber() + "");
    nameField.forceFocus();
    if (event instanceof RedCard) {
      TournamentPenalty penalty = TournamentPenaltyImpl.getPenalty((RedCard) event);
      if (!penalty.getYellowCards().isEmpty()) {
        setMessage(T.T("Tröjnummret på alla de gula korten\nsom föregick det röda kortet kommer också att ändras!"));
      }
    } else {
      // The event must be a RedCard or a YellowCard; any other ActorEvent fails this cast.
      YellowCard card = (YellowCard) event;
      if (card.isInvolvedInPenalty()) {
        cascadeButton.setVisible(true);
        cascadeButton.setSelection(true);
        cascade = true;
      }
    }
  }

  @Override
  protected void runTask(ProgressListener pl, int index) {
    // Red cards take no cascade argument; the warning set in init covers the preceding yellow
    // cards.
    if (event instanceof RedCard)
      TournamentPenaltyImpl.setShirtNumber((RedCard) event, shirtNr);
    else
      TournamentPenaltyImpl.setShirtNumber((YellowCard) event, shirtNr, cascade);
  }
}
