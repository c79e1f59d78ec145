/*
 * Removes a registration post after a Yes/No question, for two kinds of post: club registrations
 * and local referees. For a club registration it first checks the recorded payments and, if the
 * cup uses the invoices module, the active invoices, and refuses when money is involved. On Yes
 * the post is removed, its status set to APPROVED and its manifestation removed; for a club, each
 * active invoice is cancelled first. Any other kind of post returns false without a dialog.
 */
package renterio.action;

import common.T;

import db.TransAction;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.Cup;
import modules.regman.iface.Invoice;
import modules.regman.iface.Post;
import modules.regman.iface.Revision;
import modules.regman.iface.economy.Payment;
import modules.regman.impl.InvoiceImpl;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.economy.ClubMoneyWrapper;
import modules.regman.wrap.referee.LocalRefereePostWrapper;

import org.eclipse.jface.dialogs.IDialogConstants;

import renterio.SelectionHandler;
import renterio.dialog.MessageDialog;
import renterio.dialog.QuestionDialog;

public class RemovePostAction extends TransAction {

private Post post;

public RemovePostAction(SelectionHandler sh,Post post) {
  super(sh);
  this.post = post;
  }

protected boolean fire() {

  PostWrapper pw = post.wrap();
  if(pw instanceof RegClubPostWrapper) {
    RegClubPostWrapper rcpw = (RegClubPostWrapper)post.wrap();

    ClubMoneyWrapper cmw = new ClubMoneyWrapper(rcpw);

    List<Payment> payments = cmw.getPayments();

    // This list stays empty when the cup does not use invoices, so only the first payment rule
    // below can then block removal.
    List<Invoice> activeInvoices = new ArrayList<Invoice>();
    if(sh.getCup().uses(Cup.Modules.invoices)) {
      List<Invoice> invoices = InvoiceImpl.byRootPost(rcpw);
      for(Invoice i : invoices)
        if(i.isActive()) activeInvoices.add(i);
      }
    // Example: two payments whose payed() is 0 and no active invoices pass both checks. The same
    // two payments with one active invoice are refused by the second check, whatever payed()
    // returns.
    if(payments.size()>0 && cmw.payed()!=0. && activeInvoices.isEmpty()) {
      MessageDialog.openMessage(T.T("Betalningar"),T.T("Det finns betalningar inlagda i denna anmälan. Det går inte att ta bort anmälningar som har betalningar."));
      return false;
      }
    else if(payments.size()>0 && !activeInvoices.isEmpty()) {
      MessageDialog.openMessage(T.T("Betalningar"),T.T("Det finns betalningar inlagda på fakturor i denna anmälan. Det går inte att ta bort anmälningar som har betalda fakturor."));
      return false;
      }

    String invoiceText = "";
    // The warning that invoices will be cancelled is added to the question only when active
    // invoices exist.
    if(activeInvoices.size()>0) {
      invoiceText = T.T("\nAlla fakturor för anmälan kommer att makuleras.");
      }

    int response = QuestionDialog.openQuestion(
      T.T("Ta bort X!",post.getName().format("<'name'>")),
      T.T("Vill du verkligen ta bort X? ",post.getName().format("<'name'>")+invoiceText),
      IDialogConstants.YES_LABEL,IDialogConstants.NO_LABEL);

    // Only answer 0, the Yes button, changes anything; any other answer falls through to return
    // false, leaving invoices and post untouched.
    if(response==0) {

      if(activeInvoices.size()>0) {
        for(Invoice invoice : activeInvoices) {
          invoice.setStatus(Invoice.InvoiceStatus.CANCELLED);
          }
        }

      // remove, the APPROVED status and removeManifestation run in this order.
      // UndoRemovePostAction reverses them with front(ADD), APPROVED and manifest.
      rcpw.remove();
      rcpw.setStatus(Revision.Status.APPROVED);
      rcpw.removeManifestation();
      return true;
      }
    }
  else if(pw instanceof LocalRefereePostWrapper) {
    int response = QuestionDialog.openQuestion(
      T.T("Ta bort X!",post.getName().format("<'name'>")),
      T.T("Vill du verkligen ta bort X? ",post.getName().format("<'name'>")),
      IDialogConstants.YES_LABEL,IDialogConstants.NO_LABEL);

    // The referee branch has no payment or invoice checks; only the Yes answer is needed.
    if(response==0) {
      pw.remove();
      pw.setStatus(Revision.Status.APPROVED);
      pw.removeManifestation();

      return true;
      }
    }
  return false;
  }

public String getText() {
  return T.T("Ta bort X...",post.getName().format("<'name'>"));
  }
}
