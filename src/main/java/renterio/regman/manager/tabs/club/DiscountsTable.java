/*
 * Lists the discounts of a club registration's receipt, with one row per discount factory showing
 * its description, count, summed amount and a delete button, followed by a total footer. setPost
 * empties the body inside a SyncRunnable and fetches the receipt through TaskManager. It then
 * keeps only the discount part of the receipt, groups the discounts by factory and builds the rows
 * in a second SyncRunnable. Each row's amount label is kept in sums so that the footer's SumText
 * can total it, and clear resets both the widgets and that list. Deleting a post-level discount
 * removes its factory and refreshes the viewer.
 */
package renterio.regman.manager.tabs.club;

import common.Util;
import common.task.TaskManager;

import db.TransAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.regman.iface.economy.Discount;
import modules.regman.iface.economy.DiscountFactory;
import modules.regman.iface.economy.Money;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.PostDiscountFactory;
import modules.regman.util.GetReceiptTask;
import modules.regman.util.ReceiptTaskResult;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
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
import renterio.main.HeaderComposite;
import renterio.regman.manager.viewers.PostViewer;
import renterio.util.GUI;

public class DiscountsTable extends HeaderComposite {

	/**
	 * Column count of the body grid. A discount row fills it with name, count, amount, delete
	 * button and a two-column filler, and the empty-state label and the footer divider each span
	 * all of it.
	 */
	private static final int SPAN = 6;

	/**
	 * Amount labels of the rows currently shown, which the footer total is connected to.
	 */
	private List<CTextLabel> sums = new ArrayList<CTextLabel>();
	private SelectionHandler sh;
	private PostViewer<?> viewer;
	private Composite body;

	public DiscountsTable(Composite parent, int style) {
		super(parent, style | 0x2000000 | 0x1000000);
		setHeaderText(common.T.T("Rabatter"));

		createHeader();

		body = createBody(Composite.class, SWT.NONE);
		GridLayout layout = new GridLayout(SPAN, false);
		GUI.removeMargings(layout);
		body.setLayout(layout);

		refreshHeaderBackground();
	}

	public void setSelectionHandler(SelectionHandler sh) {
		this.sh = sh;
	}

	public void setPost(final PostWrapper post, PostViewer<?> viewer) {
		this.viewer = viewer;
		// With a null post only the viewer is stored, and the rows already shown stay untouched.
		if (post == null)
			return;

		new SyncRunnable<Object>() {
			public Object run() {
				// Redraw stays off from clearing until the second block has rebuilt the body, so
				// the half-built state is not painted.
				setRedraw(false);
				DiscountsTable.this.clear();
				return null;
			}
		}.start();
		
		final RegClubPostWrapper cpw = (RegClubPostWrapper) post;
		
		GetReceiptTask task = new GetReceiptTask((RegClubPostWrapper) post);
		ReceiptTaskResult result = (ReceiptTaskResult) TaskManager.me().run(task);

		FormattedReceipt receipt = result.getReceipt();
		// After grouping by money type, the Discount child holds only discount entries. It is null
		// when the receipt has no discounts, which leads to an empty list.
		receipt.groupBy(Money.MoneyType.class);
		receipt = receipt.getChild(Money.MoneyType.Discount);
		
		List<Discount> discounts = null;
		if (receipt == null) {
			discounts = new ArrayList<Discount>();
		} else {
			discounts = Util.convertList(receipt.getReceipt().getMoneyLeaves());
		}

		// Buckets discounts by factory: discounts from factories A, A, B give A→[d1,d2] and
		// B→[d3], so two rows. Because it is a HashMap, row order follows the key set and not the
		// receipt order.
		final Map<DiscountFactory, List<Discount>> factories = new HashMap<DiscountFactory, List<Discount>>();
		for (Discount d : discounts) {
			if (!factories.containsKey(d.getFactory()))
				factories.put(d.getFactory(), new ArrayList<Discount>());
			factories.get(d.getFactory()).add(d);
		}

		new SyncRunnable<Object>() {
			public Object run() {
				// With no discounts, a single gray hint label spanning every column is shown and
				// no footer is built.
				if (factories.isEmpty()) {
					CLabel label = new CLabel(body, SWT.NONE);
					GridData data = new GridData();
					data.horizontalSpan = SPAN;
					label.setLayoutData(data);
					GUI.setGray(label);
					label.setText(common.T.T(
				"X har inga rabatter än. Lägg till en rabatt med knappen 'Lägg till rabatt'.",
					cpw.getName().format("<'name'>")));

				} else {
					for (DiscountFactory df : factories.keySet()) {
						createDiscount(df, factories.get(df), (RegClubPostWrapper) post);
					}
					createFooter();
				}
				body.layout();

				fixLayout();
				DiscountsTable.this.setRedraw(true);
				
				return null;
			}
		}.start();
	}

	private void createDiscount(final DiscountFactory df, List<Discount> discounts, RegClubPostWrapper post) {

		GridData data;
		CLabel label;
		CTextLabel text;

		data = new GridData();
		data.widthHint = 340;
		label = new CLabel(body, SWT.NONE);
		label.setText(getName(df, discounts));
		label.setLayoutData(data);

		data = new GridData();
		data.widthHint = 75;
		label = new CLabel(body, SWT.RIGHT);
		int sumCount = sumCount(discounts);
		int sumLimitedCount = sumLimitedCount(discounts);
		// When limited and plain counts differ, both are shown, for example limited 3 of 5
		// displays "3 of 5"; when they are equal, only the plain number appears.
		if (sumCount != sumLimitedCount)
			label.setText(common.T.T("X of Y", sumLimitedCount, sumCount));
		else
			label.setText("" + sumCount);
		label.setLayoutData(data);

		data = new GridData();
		data.widthHint = 60;
		text = new CTextLabel(body, SWT.RIGHT);
		double amount = 0.0;
		// Amounts are subtracted, so discounts with amounts 50 and 30 display -80.
		for (Discount d : discounts)
			amount -= d.amount();
		text.setText(common.T.moneyNoSymbol(amount, post.getJavaCurrency()));
		text.setLayoutData(data);
		sums.add(text);

		ImageButton button = new ImageButton(body, SWT.NONE);
		button.setImage("images/silk/delete.png");
		button.setToolTipText(common.T.T("Ta bort rabatt"));
		// only discounts set directly on the post can be removed here
		button.setEnabled(df instanceof PostDiscountFactory);
		// The removal and the viewer refresh run inside TransAction's fire, which is built with
		// the selection handler set through setSelectionHandler.
		button.addSelectionListener(new TransAction(sh) {
			protected boolean fire() {
				df.remove();
				DiscountsTable.this.viewer.refresh();
				return true;
			}
		}.getSelectionAction());

		// A filler spanning the last two columns takes the spare width and completes the row's six
		// cells.
		data = new GridData(GridData.GRAB_HORIZONTAL);
		data.horizontalSpan = 2;
		new Label(body, SWT.NONE).setLayoutData(data);
	}

	private int sumLimitedCount(List<Discount> discounts) {
		int count = 0;
		for (Discount d : discounts)
			count += d.limitedCount();
		return count;
	}

	private int sumCount(List<Discount> discounts) {
		int count = 0;
		for (Discount d : discounts)
			count += d.count();
		return count;
	}

	private void clear() {
		// Every child, footer included, is disposed, and sums is emptied so that the next footer
		// does not connect to disposed labels.
		for (Control c : body.getChildren())
			c.dispose();
		sums.clear();
	}

	private void createFooter() {
		GridData data;

		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = SPAN;
		data.heightHint = 2;
		new GradientComposite(body, SWT.NONE).setLayoutData(data);

		data = new GridData(GridData.HORIZONTAL_ALIGN_END);
		data.horizontalSpan = 2;
		CLabel label = new CLabel(body, SWT.RIGHT);
		GUI.setBold(label);
		label.setText(common.T.T("Totalt:"));
		label.setLayoutData(data);

		data = new GridData();
		data.widthHint = 60;
		SumText text = new SumText(body, SWT.RIGHT);
		// Connects to the labels of the current build, so createFooter must run after every
		// createDiscount call.
		text.connect(sums.toArray(new CTextLabel[0]));
		text.setLayoutData(data);
	}

	private void createHeader() {
		CLabel label;

		createHeaderControl(CLabel.class, SWT.NONE, false, 185);

		label = createHeaderControl(CLabel.class, SWT.CENTER, false, 75);
		GUI.setBold(label);
		label.setText(common.T.T("Antal:"));

		label = createHeaderControl(CLabel.class, SWT.CENTER, false, 75);
		GUI.setBold(label);
		label.setText(common.T.T("Summa:"));
	}

	private String getName(DiscountFactory df, List<Discount> discounts) {
		return df.getDescription();
	}

}
