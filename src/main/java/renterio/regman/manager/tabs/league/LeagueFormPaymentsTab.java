/*
 * Builds a payments tab for a league registration post. The tab shows the team's costs and the
 * amount paid, plus a button that records either a payment of the outstanding balance or a refund
 * of everything paid. Below that come a payments table and, if the form asks for it, bank account
 * inputs. createControl builds the widgets and registers an anonymous viewer with
 * viewer.formWrapper.sh, so that outside refreshes re-set the post and redraw the tab. doRefresh
 * reads a Receipt from ClubMoneyWrapper and updates the widgets inside SyncRunnable blocks.
 */
package renterio.regman.manager.tabs.league;

import common.T;
import common.context.Context;

import db.TransAction;

import modules.regman.iface.LeagueForm;
import modules.regman.iface.economy.Payment;
import modules.regman.impl.economy.PaymentImpl;
import modules.regman.impl.economy.Receipt;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.wrap.club.LeaguePostWrapper;
import modules.regman.wrap.economy.ClubMoneyWrapper;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.ExpandableGroup;
import renterio.InputGrid;
import renterio.SyncRunnable;
import renterio.providers.content.posts.PostValueText;
import renterio.providers.label.SimpleViewer;
import renterio.regman.manager.dialog.PaymentMethodDialog;
import renterio.regman.manager.tabs.PostViewerTab;
import renterio.regman.manager.tabs.club.PaymentsTable;
import renterio.regman.manager.viewers.LeagueFormPostViewer;
import renterio.regman.manager.viewers.PostViewer;

public class LeagueFormPaymentsTab extends PostViewerTab {
	
	private LeagueFormPostViewer viewer;
	
	private Text costs;
	private Text payed;
	private Text rest;
	
	private Button button;
	
	private PaymentsTable payments;

	public LeagueFormPaymentsTab(LeagueFormPostViewer viewer) {
		super(viewer, SWT.NONE);
		this.viewer = viewer;
		setText(T.T("Betalningar"));
	}

	@Override
	protected Control createControl(Composite parent) {
		ColumnGrid cg = new ColumnGrid(parent, SWT.NONE);
		cg.setMargin(24);
		cg.setSpacing(24);
		
		ExpandableGroup group = cg.createControl(ExpandableGroup.class, SWT.NONE, false);
		group.setText(T.T("Betalningar:"));
		Composite c = group.createBody(Composite.class, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		c.setLayout(layout);
		
		GridData labelData = new GridData();
		labelData.widthHint = 120;
		
		GridData textData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		textData.widthHint = 60;
		
		GridData separatorData = new GridData(GridData.FILL_HORIZONTAL);
		separatorData.heightHint = 1;
		separatorData.horizontalSpan = 3;
		
		GridData buttonData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		buttonData.widthHint = 150;
		
		Label l = new Label(c, SWT.NONE);
		l.setText(T.T("Kostnader att betala:"));
		l.setLayoutData(labelData);
		costs = new Text(c, SWT.BORDER | SWT.READ_ONLY);
		// Empty filler cell in the third column keeps this row aligned with the next row, whose
		// third column holds the button, since the layout has three columns.
		new Label(c, SWT.NONE).setLayoutData(new GridData(GridData.GRAB_HORIZONTAL));
		costs.setLayoutData(textData);
		
		l = new Label(c, SWT.NONE);
		l.setText(T.T("Betalt:"));
		l.setLayoutData(labelData);
		payed = new Text(c, SWT.BORDER | SWT.READ_ONLY);
		button = new Button(c, SWT.NONE);
		button.setText(T.T("Registrera betalning..."));
		button.setLayoutData(buttonData);
		payed.setLayoutData(textData);	
		
		// fire returns false when the payment-method dialog is cancelled. It returns true once a
		// payment or a repayment has been handed to the receipt.
		button.addSelectionListener(new TransAction(viewer.formWrapper.sh) {
			@Override
			protected boolean fire() {
				LeaguePostWrapper lpw = (LeaguePostWrapper) LeagueFormPaymentsTab.this.post;
				ClubMoneyWrapper cmw = new ClubMoneyWrapper(lpw);
				// The receipt is read fresh on each click, so the amount is always based on the
				// post's current costs and payments.
				Receipt r = cmw.getTeamCosts();
				
				PaymentMethodDialog dialog = new PaymentMethodDialog();
				if(dialog.open() != Window.OK)
					return false;
				// The dialog opens before the case is chosen. With amount 500 and payed 200, a
				// payment of 300 goes through r.pay. With amount 500 and payed 500, a payment of
				// -500 goes through r.repay, refunding the full paid sum.
				if(r.payed() < r.amount()) {
					Payment payment = PaymentImpl.construct(lpw.getContactName(), lpw.getContactEmail(), LeagueFormPaymentsTab.this.post, r.amount() - r.payed());
					payment.setPaymentMethod(dialog.getPaymentMethod());
					payment.setRegistratorUser(Context.getContext().getUser());
					payment.setCurrency(sh.getCup().getDefaultCurrency());
					r.pay(payment);
					
				}
				else {
					// Negative amount equal to the whole paid sum, so the refund cancels every
					// earlier payment rather than only an overpaid part.
					Payment payment = PaymentImpl.construct(lpw.getContactName(), lpw.getContactEmail(), LeagueFormPaymentsTab.this.post, -r.payed());
					payment.setPaymentMethod(dialog.getPaymentMethod());
					payment.setRegistratorUser(Context.getContext().getUser());
					payment.setCurrency(sh.getCup().getDefaultCurrency());
					r.repay(payment);
				}
				return true;
			}
		}.getSelectionAction());
		
		payments = cg.createControl(PaymentsTable.class, SWT.NONE, false);
		
		// The banking section is only built when the form's shouldEnterBankingInfo is true. Each
		// field is registered with pwm under Forms.Main and bound to its post field by key.
		if(viewer.formWrapper.getForm().shouldEnterBankingInfo().isTrue()) {
			
			group = cg.createControl(ExpandableGroup.class, SWT.NONE, false);
			group.setText(T.T("Kontouppgifter:"));
			InputGrid ig = group.createBody(InputGrid.class, SWT.NONE);
			ig.setSpacing(1);
			
			PostValueText text = ig.createInputControl(T.T("Namn:"), PostValueText.class, SWT.BORDER);
			viewer.formWrapper.pwm.register(PostViewer.Forms.Main, text);
			text.setKey(RegClubFormImpl.RegClubFields.ContactName);
			
			text = ig.createInputControl(T.T("Bank:"), PostValueText.class, SWT.BORDER);
			viewer.formWrapper.pwm.register(PostViewer.Forms.Main, text);
			text.setKey(LeagueForm.LeagueFields.Bank);
			
			text = ig.createInputControl(T.T("Clearingnr:"), PostValueText.class, SWT.BORDER);
			viewer.formWrapper.pwm.register(PostViewer.Forms.Main, text);
			text.setKey(LeagueForm.LeagueFields.BankClearing);
			
			text = ig.createInputControl(T.T("Kontonr:"), PostValueText.class, SWT.BORDER);
			viewer.formWrapper.pwm.register(PostViewer.Forms.Main, text);
			text.setKey(LeagueForm.LeagueFields.BankAccount);
			
		}
		
		
		// Lets external refreshes re-apply the current post and redraw this tab, so costs and
		// payments stay in step with changes made elsewhere.
		viewer.formWrapper.sh.addAnonymousViewer(new SimpleViewer(cg) {
			
			@Override
			public void refresh() {
				LeagueFormPaymentsTab.this.setPost(LeagueFormPaymentsTab.this.post);
				LeagueFormPaymentsTab.this.refresh();
			}
		});
		
		return cg;
	}
	
	@Override
	public void doRefresh() {
		// Without a post there is nothing to show, and the widgets keep their previous contents.
		if(post == null)
			return;
		
		LeaguePostWrapper lpw = (LeaguePostWrapper) post;
		ClubMoneyWrapper cmw = new ClubMoneyWrapper(lpw);
		final Receipt r = cmw.getTeamCosts();
		
		// Widget updates run inside SyncRunnable, while the receipt is computed beforehand and
		// captured as a final local.
		new SyncRunnable<Object>() {
			public Object run() {
				costs.setText("" + r.amount());
				payed.setText("" + r.payed());
				
				// Button cases: fully paid with a positive amount offers a refund; a positive
				// amount not yet fully paid offers payment; an amount of zero or less disables the
				// button. For example, amount 0 and payed 0 leaves it disabled.
				if(r.payed() >= r.amount() && r.amount() > 0) {
					button.setEnabled(true);
					button.setText(T.T("Registrera återbetalning..."));
				}
				else if(r.amount() > 0) {
					button.setEnabled(true);
					button.setText(T.T("Registrera betalning..."));
				}
				else {
					button.setText(T.T("Registrera betalning..."));
					button.setEnabled(false);
				}
				return null;
			}
		}.start();
		
		payments.setPost(post, viewer.formWrapper.sh, viewer);
		// Re-lays out the table's parent after the table gets its post, so that the table's new
		// content is sized.
		new SyncRunnable<Object>() {
			public Object run() {
				payments.getParent().layout();
				return null;
			}
		}.start();
	}

}
