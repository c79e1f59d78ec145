/*
 * Lets the user pick one of `Payment.PaymentMethod.ordinary()` in a read-only combo box. The pick
 * is kept in `method`, and the caller reads it through `getPaymentMethod` after the dialog closes.
 */
package renterio.regman.manager.dialog;

import common.T;

import modules.regman.iface.economy.Payment;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import renterio.InputGrid;
import renterio.SelectionChangedListener;
import renterio.providers.ViewerHandler;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.label.StandardLabelProvider;

public class PaymentMethodDialog extends TitleAreaDialog {
	private Payment.PaymentMethod method;
  
	public PaymentMethodDialog() {
		super(null);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(
				GridData.FILL_HORIZONTAL));

		GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_CENTER);
		InputGrid column = new InputGrid(parent, SWT.NONE);
		column.setLayoutData(data);

		ComboViewer viewer = column.createInputViewer(
				T.T("Inbetalningssätt:"), ComboViewer.class, SWT.READ_ONLY);
		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setLabelProvider(new StandardLabelProvider() {
	      public String getText(Object o) {
	        Payment.PaymentMethod pm = (Payment.PaymentMethod)o;
	        return pm.human();
	      }
		});
	  viewer.setInput(Payment.PaymentMethod.ordinary());
	  viewer.addSelectionChangedListener(new SelectionChangedListener<Payment.PaymentMethod>() {
	    public void selectionChanged(Payment.PaymentMethod object) {
	      // A null selection is ignored, so the last chosen method is kept.
	      if (object != null) {
	        method = object;
	      }
	    }
	  });
		ViewerHandler.select(viewer);

		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		getShell().setText(T.T("Betalningssätt"));
		setTitle(T.T("Betalningssätt"));
		setMessage(T.T("Hur betalades avgiften?"));

		return column;
	}
	
	/**
	 * Returns null if no method was ever selected.
	 */
	public Payment.PaymentMethod getPaymentMethod() {
	   return method;
	}

	/**
	 * Only OK and Cancel are offered, with OK as the default button.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
}
