/*
 * Shows a team post's non-removed lodgings that carry a down payment and lets the user lower the
 * team's total down payment. createDialogArea fills a two-column table, sums every non-removed
 * lodging's down payment into a read-only field, and bounds a spinner between that sum and the
 * current total. Spinner listeners copy the chosen value into updatedDownPayment, and runTask
 * writes it to the down-payment cost post only when it differs from the current amount.
 */
package renterio.regman.manager.dialog;

import common.ProgressListener;
import common.T;
import common.context.Context;

import modules.regman.iface.Revision;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.ReceiptUtil;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.providers.content.CollectionContentProvider;

public class DownPaymentDialog extends ActionTitleAreaDialog {

	private TableViewer tree;
	private TeamSubPostWrapper tspw;
	/**
	 * Spinner value to apply; seeded from the team post's down payment in createDialogArea and
	 * read by runTask.
	 */
	private int updatedDownPayment;

	private static class LabelProviderImpl extends LabelProvider implements
			ITableLabelProvider {

		@Override
		public String getText(Object object) {
			FormattedReceipt fr = (FormattedReceipt) object;
			return ReceiptUtil.getDescription(fr.getPivotObject());
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		/**
		 * Elements are cast to LodgingSubPostWrapper: column 0 is the lodging alternative's full
		 * name, column 1 its total down payment formatted without a symbol in the context's
		 * default currency, and any other column is empty.
		 */
		@Override
		public String getColumnText(Object object, int column) {
			if (column == 0)
				return ((LodgingSubPostWrapper) object).getLodgingAlternative()
						.getCompleteNameString();
			if (column == 1)
				return T.moneyNoSymbol(((LodgingSubPostWrapper) object)
						.getTotalDownPayment(), Context.getContext().getCup()
						.getDefaultCurrency().getJavaCurrency());
			return "";
		}

		@Override
		public void addListener(ILabelProviderListener listener) {
		}

		@Override
		public void dispose() {
		}

		@Override
		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		@Override
		public void removeListener(ILabelProviderListener listener) {
		}

	}

	public DownPaymentDialog(TeamSubPostWrapper tspw) {
		this.tspw = tspw;
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		createTopSeparator(parent);

		ColumnGrid grid = new ColumnGrid(parent, 0);
		grid.setLayoutData(getBodyGridData());
		ColumnGrid cg = grid.createControl(ColumnGrid.class, 0, false);
		cg.removeMargins();
		cg.removeSpacing();
		cg.createControl(CLabel.class, SWT.CENTER | SWT.BORDER, false).setText(
				T.T("Kostnader"));

		tree = cg.createViewer(TableViewer.class, SWT.BORDER
				| SWT.V_SCROLL, false, 350);
		tree.setContentProvider(new CollectionContentProvider());
		tree.setLabelProvider(new LabelProviderImpl());
		// Hides lodgings whose total down payment is zero or negative, so only lodgings that carry
		// a down payment are listed.
		tree.addFilter(new ViewerFilter() {

			@Override
			public boolean select(Viewer viewer, Object parentElement,
					Object element) {
				LodgingSubPostWrapper lspw = (LodgingSubPostWrapper) element;
				if (lspw.getTotalDownPayment() > 0)
					return true;
				return false;
			}

		});

		TableColumn tc = new TableColumn(tree.getTable(), SWT.NONE);
		tc.setWidth(300);
		tc.setText(T.T("Namn"));

		tc = new TableColumn(tree.getTable(), SWT.RIGHT);
		tc.setWidth(100);
		tc.setText(T.T("Downpayment"));

		// Same non-removed collection that is summed below, so the visible rows and the used total
		// come from one source.
		tree.setInput(tspw.getLodgings().without("removed"));
		tree.getTable().setHeaderVisible(true);

		InputGrid ig = cg.createControl(InputGrid.class, 0, false);

		Text totalUsed = ig.createInputControl(T.T("Total used downpayment:"),
				Text.class, SWT.BORDER | SWT.READ_ONLY);

		final Spinner total = ig.createInputControl(T
				.T("Total downpayment:"), Spinner.class, SWT.BORDER);

		// Sums every non-removed lodging, including any the filter hides; with lodgings at 200 and
		// 300 the used total is 500.
		int totalUsedValue = 0;
		for (LodgingSubPostWrapper lspw : tspw.getLodgings()
				.without("removed"))
			totalUsedValue += lspw.getTotalDownPayment();

		totalUsed.setText("" + totalUsedValue);

		// Casting to int drops any fraction of the amount; with an amount of 1000 and a used total
		// of 500, the spinner runs from 500 to 1000 in steps of 10 and starts at 1000.
		int totalValue = (int)tspw.getDownPaymentAmount();
		this.updatedDownPayment = (int)tspw.getDownPaymentAmount();
		total.setMaximum(totalValue);
		// The used total is the floor, so the down payment can only be reduced, never pushed below
		// what the lodgings already use.
		total.setMinimum(totalUsedValue);
		total.setIncrement(10);
		total.setSelection(totalValue);
		// Selection events cover arrow and keyboard stepping, while the modify listener below
		// catches typed text, so both paths keep updatedDownPayment current.
		total.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				updatedDownPayment = total.getSelection();
			}
			
		});

		total.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				updatedDownPayment = total.getSelection();
			}

		});

		getShell().setText(T.T("Downpayment"));
		setTitle(T.T("Downpayment"));
		setMessage(T.T("It is possible to reduce the downpayment if the total used downpayment is less than the total downpayment"));
		return null;
	}

	@Override
	protected boolean doPrepare(int step) {
		// Only step 0 is accepted; any other step returns false.
		if (step == 0)
			return true;

		return false;
	}

	private void validate() {
	}

	@Override
	protected void init() {
		validate();
	}

	@Override
	protected void runTask(ProgressListener progressListener, int step) {
		// Re-reads the current amount with the same int cast used to seed the spinner, so leaving
		// the spinner at its start value writes nothing.
		int totalValue = (int)tspw.getDownPaymentAmount();
		
		//Check if value is going to be changed
		if(totalValue != updatedDownPayment){
			// The new cost is set and the cost post marked APPROVED together, only inside this
			// changed-value branch.
			tspw.getDownPaymentCostPost().setCost(updatedDownPayment);
			tspw.getDownPaymentCostPost().setStatus(Revision.Status.APPROVED);
		}
	}


}
