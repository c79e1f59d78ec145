/*
 * Lists the cost sub-posts of a club post's non-removed teams, one grid row per cost, and totals
 * them in a footer. setPost clears the body, collects the costs from every team not marked
 * "removed", then builds the rows and the footer. Each row's amount label goes into sums, and the
 * footer's SumText is connected to that list, so createFooter must run after every createPayment.
 * A row has an edit button for down-payment costs; otherwise it has a delete button that removes
 * the cost inside a TransAction and refreshes the viewer.
 */
package renterio.regman.manager.tabs.club;

import common.ProgressAdapter;
import common.T;
import common.Util;
import common.context.Context;

import db.TransAction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import modules.common.iface.Language;
import modules.regman.iface.Revision;
import modules.regman.iface.economy.Order;
import modules.regman.iface.economy.Payment;
import modules.regman.impl.economy.OrderImpl;
import modules.regman.impl.economy.Receipt;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.club.TeamCostSubPostWrapper;
import modules.regman.wrap.club.TeamCostSubPostWrapper.ExternalSource;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import renterio.CTextLabel;
import renterio.GradientComposite;
import renterio.ImageButton;
import renterio.SelectionHandler;
import renterio.SumText;
import renterio.SyncRunnable;
import renterio.dialog.QuestionDialog;
import renterio.main.HeaderComposite;
import renterio.regman.manager.dialog.DownPaymentDialog;
import renterio.regman.manager.viewers.PostViewer;
import renterio.util.GUI;

public class RegClubCostsTable extends HeaderComposite
	{
	/**
	 * Column count of the body grid; each cost row fills exactly seven cells: description, date,
	 * spacer, amount, spacer, button and a grabbing filler label.
	 */
	private static final int SPAN = 7;
	private Composite body;
	/**
	 * Amount labels of the current rows in creation order; clear empties the list so the next
	 * footer does not total disposed labels.
	 */
	private List<CTextLabel> sums = new ArrayList<CTextLabel>();
	private List<CTextLabel> rests = new ArrayList<CTextLabel>();
	private PostWrapper post;
	private SelectionHandler sh;
	private PostViewer<?> viewer;
	
	public RegClubCostsTable(Composite parent, int style)
		{
		super(parent, style | 0x2000000 | 0x1000000);
		this.setHeaderText(T.T("Tillagda kostnader"));
		this.createHeader();
		
		body = createBody(Composite.class, 0);
		GridLayout layout = new GridLayout(SPAN, false);
		GUI.removeMargings(layout);
		body.setLayout(layout);
		
		this.refreshHeaderBackground();
		}
	
	public void setPost(PostWrapper post, SelectionHandler sh, PostViewer<?> viewer)
		{
		// A null post returns at once and keeps the previous fields and widgets.
		if (post == null)
			return;
		
		this.sh = sh;
		this.post = post;
		this.viewer = viewer;

		new SyncRunnable<Object>() {
			@Override public Object run()
				{
				clear();
				return null;
				}
		}.start();
		
		// The post must be a RegClubPostWrapper, or this cast throws ClassCastException.
		final RegClubPostWrapper rcpw = (RegClubPostWrapper)post;
		final List<TeamCostSubPostWrapper> costposts = new ArrayList<TeamCostSubPostWrapper>();
		// Costs under a removed team are skipped even when the cost itself is not marked removed.
		for (TeamSubPostWrapper tspw : rcpw.getTeams().without("removed"))
			costposts.addAll(tspw.getCostPosts().without("removed"));
		
		new SyncRunnable<Object>() {
			@Override public Object run()
				{
				// With no costs, a single gray label spans all SPAN columns and no footer is
				// built.
				if (costposts.size() == 0)
					{
					CLabel label = new CLabel(body, SWT.NONE);
					GridData data = new GridData();
					data.horizontalSpan = SPAN;
					label.setLayoutData(data);
					GUI.setGray(label);
					label.setText(T.T("Inga tillagda kostnader"));
					}
				else
					{
					for (TeamCostSubPostWrapper p : costposts)
						createPayment(p, null, rcpw);

					createFooter(costposts, null, rcpw);
					}
				
				// Layout runs only after every row and the footer exist, so the grid measures all
				// cells at once.
				body.layout();
				fixLayout();
				return null;
				}
		}.start();
		}
	
	private void createPayment(final TeamCostSubPostWrapper cost, Receipt r, final RegClubPostWrapper cpw)
		{
		GridData data = new GridData();
		data.widthHint = 225;

		CLabel label = new CLabel(body, SWT.NONE);
		// The team name is rendered with the cup's format for the category pattern, then prefixed
		// to the cost description in the current language.
		String teamname =  cost.getParent()
								.getName()
								.format(Context.getContext()
											   .getCup()
											   .getFormats()
											   .format("<*'tspw_cat'*>"));
	
		label.setText(teamname + ": " + cost.getDescription(Context.getContext().getLanguage().get()));
		label.setLayoutData(data);
		
		data = new GridData();
		data.widthHint = 120;
		label = new CLabel(body, SWT.NONE);
		// The pattern prints day and month without zero padding, then the year and a 24-hour time,
		// for example a quarter past nine on day 3 of month 4 gives "3/4 …09:15".
		label.setText(new SimpleDateFormat("d/M yyyy HH:mm").format(cost.getPost().getRegistrationDate()));
		label.setLayoutData(data);

		new CLabel(body, SWT.NONE).setLayoutData(new GridData(45,5));

		data = new GridData();
		data.widthHint = 100;

		final CTextLabel text = new CTextLabel(body, SWT.RIGHT);
		// The raw cost is shown as its string form; SumText later totals these labels.
		text.setText(""+cost.getCost());
		text.setLayoutData(data);
		sums.add(text);


		new CLabel(body, SWT.NONE).setLayoutData(new GridData(50,5));

		// Down-payment costs get an edit button instead of a delete button; the dialog works on
		// the parent team, and its task runs and the viewer refreshes only when it closes with 0.
		if (cost.getExternalSource() == ExternalSource.DownPayment)
			{
			ImageButton button = new ImageButton(body, SWT.NONE);
			button.setImage("images/silk/pencil.png");
			button.setToolTipText(T.T("Edit downpayment"));
			button.addSelectionListener(new SelectionAdapter() {
				@Override public void widgetSelected(SelectionEvent e)
					{
					DownPaymentDialog dialog = new DownPaymentDialog(cost.getParent());
					if (dialog.open() == 0)
						{
						dialog.getTask().run(new ProgressAdapter());
						viewer.refresh();
						}
					}
				});
			}
		else
			{
			ImageButton button = new ImageButton(body, SWT.NONE);
			button.setImage("images/silk/delete.png");
			button.setToolTipText(T.T("Ta bort betalning"));
			// fire returns true only after a cost was changed, and false when the question is
			// declined.
			button.addSelectionListener(new TransAction(this.sh) {
				@Override public boolean fire()
					{
					if (cost.getExternalSource() == ExternalSource.Stripe)
						{
						int result = QuestionDialog.openQuestion(
								T.T("Repay administrative fee?"),
								T.T("Do you wish to repay the administrative fee?\nThe fee will be withdrawn from the tournament Stripe account!"), 
								T.T("Yes, Transfer the fee to the customer"), 
								T.T("No, Cancel"));
						
						if (result == 0)
							{
							// The amount is read before removal so the refund uses the value the
							// cost had.
							double amount = cost.getCost();
							
							Receipt r = cost.getMoneyWrapper().getReceipt();
							Payment p = cost.getMoneyWrapper().getMoney().getPayments().get(0);
							
							cost.remove();
							cost.setStatus(Revision.Status.APPROVED);
							
							// The receipt is rebalanced after the cost is removed, then the order
							// found for the first payment, either by payment or by refund, issues
							// a refund for that amount.
							r.balance();
							
							// The payment belongs either to an order or to a refund
							Order o = Util.coalesce(new Order[] {
										OrderImpl.byPayment(p),
										OrderImpl.byRefund(p)
									});
							
							o.createRefund(new HashSet(), amount, false);
							
							viewer.refresh();
							
							return true;
							}
						}
					else
						{
						int result = QuestionDialog.openQuestion(
								T.T("Ta bort inbetalning!"),
								T.T("Vill du verkligen ta bort inbetalningen.\nDet g\u00e5r inte att \u00e5ngra i efterhand!"), 
								T.T("Ja, ta bort"), 
								T.T("Nej, \u00e5ngra"));
						
						if (result == 0)
							{
							cost.remove();
							cost.setStatus(Revision.Status.APPROVED);
							viewer.refresh();
							return true;
							}
						}
						
					return false;
					}
				}.getSelectionAction());
			
			// The delete button is enabled only for costs with no external source.
			button.setEnabled(cost.getExternalSource() == ExternalSource.None);
			}
	
		data = new GridData(GridData.GRAB_HORIZONTAL);
		new Label(body, SWT.NONE).setLayoutData(data);
		}
	
	private void clear()
		{
		for (Control c : body.getChildren())
			c.dispose();
		
		sums.clear();
		rests.clear();
		}
	
	
	/**
	 * The footer draws a two-pixel gradient rule across all columns, then a bold total label
	 * spanning three columns so the SumText lands in the fourth, under the amounts.
	 */
	private void createFooter(List<TeamCostSubPostWrapper> costposts, Receipt r, RegClubPostWrapper cpw)
		{
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = SPAN;
		data.heightHint = 2;
		new GradientComposite(body, SWT.NONE).setLayoutData(data);
		
		data = new GridData(GridData.HORIZONTAL_ALIGN_END);
		data.horizontalSpan = 3;
		CLabel label = new CLabel(body, SWT.RIGHT);
		GUI.setBold(label);
		label.setText(T.T("Totalt:"));
		label.setLayoutData(data);
		
		data = new GridData(SWT.FILL, SWT.FILL, false, false);
		SumText text = new SumText(body, SWT.RIGHT);
		text.connect(sums.toArray(new CTextLabel[0]));
		text.setLayoutData(data);
		
		new CLabel(body, SWT.NONE).setLayoutData(new GridData(50,5));
		}

	/**
	 * Header cells are sized 75, 120, 40 and 75 pixels, with bold captions for the date and sum
	 * columns.
	 */
	private void createHeader()
		{
		this.createHeaderControl(CLabel.class, SWT.CENTER, false, 75);
		final CLabel label = this.createHeaderControl(CLabel.class, SWT.CENTER, false, 120);
		GUI.setBold(label);
		label.setText(T.T("Datum:"));
		this.createHeaderControl(CLabel.class, SWT.CENTER, false, 40);
		final CLabel header = this.createHeaderControl(CLabel.class, SWT.CENTER, false, 75);
		GUI.setBold(header);
		header.setText(T.T("Summa:"));
		}
	
	
	}
