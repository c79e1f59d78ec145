/*
 * A row with a label showing a match through a label provider, followed by a show button and a
 * remove button. The label text is computed only in setLabelProvider and refresh, so the match
 * must be set before either call for it to be shown.
 */
package renterio.schedulenew.bundle.referee.control;

import common.T;

import modules.cup.iface.Match;
import modules.referee.iface.Referee;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import renterio.RowGrid;

public class RefereeControl extends RowGrid {

  private Button                show;
  private Button                remove;
  private CLabel                label;

  private Match                 match;
  private Referee               referee;

  /**
   * Stored as the base type but used as an ILabelProvider, so any other provider fails with a
   * ClassCastException when text is computed.
   */
  private IBaseLabelProvider provider;

  public RefereeControl(Composite parent, int type) {
    super(parent, type);

    // Removes spacing and margins so the label and buttons sit tight within the row.
    removeSpacing();
    removeMargins();

    // Only the label is created with the flag set to true, while both buttons use false.
    label = createControl(CLabel.class, SWT.NONE, true);
    show = createControl(Button.class, SWT.NONE, false);
    show.setText(T.T("Visa"));
    remove = createControl(Button.class, SWT.NONE, false);
    remove.setText(T.T("Ta bort"));
  }

  public void setReferee(Referee referee) {
    this.referee = referee;
  }

  public void setMatch(Match match) {
    this.match = match;
  }

  public void setLabelProvider(IBaseLabelProvider labelProvider) {
    provider = labelProvider;
    // Renders at once with the current match; calling setMatch later changes nothing until refresh
    // runs.
    label.setText(((ILabelProvider) provider).getText(match));
  }

  public void refresh() {
    // Requires setLabelProvider to have run first, since provider is null until then.
    label.setText(((ILabelProvider) provider).getText(match));
  }

}
