/*
 * Shows a price either as a whole-number spinner or as a text field with a small gray VAT note
 * drawn over it. When VAT or transaction fees are on, the price is edited in a grid built inside a
 * tooltip over the text. Every edit replaces price with a new Price and calls refreshText to
 * resync the text, spinner and note. It then re-fires SWT.Modify from this composite with the
 * Price in event.data. setCurrency must be called before the tip opens, since createTip reads the
 * currency.
 */
package renterio;

import common.T;
import common.Util;

import modules.common.iface.Currency;
import modules.regman.impl.economy.Price;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import renterio.util.GUI;
import renterio.verifiers.VerifyDecimalNumberListener;
import renterio.verifiers.VerifyNumberListener;

public class VatText extends Composite {
	
	private boolean updatingVatLabel;
	
	private Text text;
	private Spinner spinner;
	private InputGrid editComposite;
	private boolean useVat;
	private boolean useNoVatLimit;
	private boolean useTransactionFees;
	private ToolTipManager ttm;
	/**
	 * Never changed in place: each edit builds a new Price from the edited value and the old one's
	 * other fields.
	 */
	private Price price = new Price(0, 0, 0);
	/**
	 * Null until setCurrency. While it is null, formatMoney falls back to whole numbers, but
	 * createTip and getValueText need it to be set.
	 */
	private Currency currency;
	private CLabel vatLabel;
	private int transactionFee;

	/**
	 * True when the composite is less than 100 px wider than the note; refreshText then uses the
	 * short note and plain whole amounts.
	 */
	private boolean vatLabelTooLarge = false;
	
	/**
	 * Shared by the cost and net listeners in the tip, so writing one field from the other does
	 * not loop back.
	 */
	private boolean updatingCost = false;
	
	/**
	 * Read by the Verify listener on text; refreshText opens it only around its own setText.
	 */
	private boolean allowModify = true;
	
	public VatText(Composite parent, int style) {
		super(parent, SWT.NONE);
		
		FormLayout layout = new FormLayout();
		
		GUI.removeMargings(layout);
		GUI.removeSpacing(layout);
		
		setLayout(layout);		
				
		text = new Text(this, style);
		// The text is only changed programmatically; edits go through the tooltip
		text.addListener(SWT.Verify, new Listener() {
			@Override
			public void handleEvent(Event e) {
				if (!allowModify)
					e.doit = false;
			}
		});
		
		vatLabel = new CLabel(this, SWT.NONE);
		GUI.setGray(vatLabel, true);
		GUI.setSmall(vatLabel);
		
		spinner = new Spinner(this, style);
		// The spinner holds whole amounts from 0 to 999999, so a fractional amount never comes
		// from it.
		spinner.setMaximum(999999);
		spinner.addListener(SWT.Modify, new Listener() {
			
			private boolean modifying = false;
			
			@Override
			public void handleEvent(Event event) {				
				if (!modifying) {
					modifying = true;
					
					// With VAT on, spinner changes are ignored. Otherwise a selection of 150
					// becomes Price(150, old limit, old percentage) and is re-fired.
					if (!useVat) {
						price = new Price(spinner.getSelection(), price.noVatLimit, price.vatPercentage);
						refreshText();
						handleModifyEvent(event);
					}
					
					modifying = false;
				}
			}
		});
		
		// Text and spinner both stretch over the whole composite, so only the one on top in
		// z-order is seen.
		FormData data = new FormData();
		
		data.top = new FormAttachment(0, 0);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.bottom = new FormAttachment(100,0);
		
		text.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.bottom = new FormAttachment(100,0);
		
		spinner.setLayoutData(data);
		
		data = new FormData();
		// The note sits in the top-right corner, inset 2 px and drawn over the text; its height is
		// 2 px under its preferred size.
		data.top = new FormAttachment(0, 2);
		data.right = new FormAttachment(100, -2);
		data.bottom = new FormAttachment(100, -2);
		data.height = vatLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT).y - 2;
		
		vatLabel.setLayoutData(data);
		
		GUI.highlight(vatLabel);
		
		ttm = new ToolTipManager(text, 3, SWT.NONE, false, false);
		ttm.setMaxHeight(10000);
		ttm.setDisposeOnClose(true);
		ttm.setToolTipListener(new ToolTipManager.ToolTipListener() {
						
			@Override
			public void tipAboutToShow(ToolTipManager manager) {
				// A new InputGrid is built and filled on every showing, so the tip always starts
				// from the current price and flags.
				editComposite = ttm.createTip(InputGrid.class, SWT.NONE);
				GUI.highlight(editComposite);
				createTip(editComposite, ttm);
			}
		});		
		
		addControlListener(new ControlListener() {
			
			@Override
			public void controlResized(ControlEvent e) {				
				if (!updatingVatLabel) {					
					updatingVatLabel = true;

					// Measured before refreshText, so this reflects the note's previous text. For
					// example, a width of 250 with a note of 180 leaves 70, which is under 100, so
					// the short form is used.
					int size = vatLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
					
					vatLabelTooLarge = false;
					
					refreshText();
					
					if (VatText.this.getSize().x - size < 100) {
						vatLabelTooLarge = true;
						refreshText();
					}
					
					updatingVatLabel = false;
				}
			}
			
			@Override
			public void controlMoved(ControlEvent e) {
				
			}
		});
	}
	
	public void setUseVat(boolean useVat) {
		this.useVat = useVat;
		
		updateControl();
	}
	
	private void updateControl() {
		
		// The tip is enabled only when VAT or fees are on. Plain mode puts the spinner on top and
		// hides the note under the text.
		ttm.setEnabled(useVat || useTransactionFees);
		
		if (!useVat && !useTransactionFees) {
			spinner.moveAbove(text);
			vatLabel.moveBelow(text);
		}
		else {
			text.moveAbove(spinner);
			vatLabel.moveAbove(text);
		}
		
		refreshText();		
	}
	
	public void setUseNoVatLimit(boolean useNoVatLimit) {
		this.useNoVatLimit = useNoVatLimit;
		
		refreshText();
	}
	
	public void setUseTransactionFees(int transactionFee) {
		// A fee of zero or less turns fee mode off, but the value is still stored.
		this.useTransactionFees = transactionFee > 0;
		this.transactionFee = transactionFee;
		
		updateControl();
	}
	
	public void setCurrency(Currency currency) {
		this.currency = currency;
		
		refreshText();
	}
	
	public void setPrice(Price price) {
		this.price = price;
		
		refreshText();
	}
	
	public Price getPrice() {
		return price;
	}
	
	private void createTip(InputGrid editComposite, ToolTipManager ttm) {
		editComposite.clear();
		
		String label = "";
		
		if(useTransactionFees) {
			label = T.T("Kostnad utåt (inkl moms.):");
			 
			if(!useVat)
				label = T.T("Kostnad utåt:");
		}
		else {
			label = T.T("Kostnad (inkl moms.):");
			 
			if(!useVat)
				label = T.T("Kostnad:");
		}
			
		final Text costText = editComposite.createInputControl(label, Text.class, SWT.BORDER);

		((GridData) costText.getLayoutData()).minimumWidth = 100;
		
		// Decimal input is allowed only for currencies that use cents.
		if (currency.usesCents()) {
			costText.addVerifyListener(new VerifyDecimalNumberListener());
		}
		else
			costText.addVerifyListener(new VerifyNumberListener());
		
		// Initial values are set before any Modify listener is added, so filling the tip fires no
		// update.
		costText.setText(getValueText(price.amount));

		if(useTransactionFees) {
			final Text netText = editComposite.createInputControl(T.T("Er tillgodo (kortbetalning):"), Text.class, SWT.BORDER);
			
			if (currency.usesCents()) {
				netText.addVerifyListener(new VerifyDecimalNumberListener());
			}
			else
				netText.addVerifyListener(new VerifyNumberListener());
			
			// The net field starts at the current amount with the fee taken out.
			netText.setText(getValueText(Price.calculateCostWithoutFee(price.amount, transactionFee, currency)));
			
			netText.addListener(SWT.Modify, new Listener() {
				
				@Override
				public void handleEvent(Event event) {
					// costText.setText below fires the cost listener, and updatingCost makes that
					// listener return without recomputing net.
					if (!updatingCost) {
						updatingCost = true;
						
						double amount = Util.toDouble(netText.getText());
					
						// Only the first element of the returned array is kept, and it is used as
						// the cost including the fee.
						double costAmount = Price.calculateCostWithFee(amount, transactionFee, currency)[0];
						
						costText.setText(getValueText(costAmount));
						
						price = new Price(costAmount, price.noVatLimit, price.vatPercentage);
						
						refreshText();
						handleModifyEvent(event);
						
						updatingCost = false;
					}
				}
			});
			
			costText.addListener(SWT.Modify, new Listener() {
				
				@Override
				public void handleEvent(Event event) {					
					if (!updatingCost) {
						updatingCost = true;
						
						double amount = Util.toDouble(costText.getText());
					
						double withoutFee = Price.calculateCostWithoutFee(amount, transactionFee, currency);
						netText.setText(getValueText(withoutFee));
						
						price = new Price(amount, price.noVatLimit, price.vatPercentage);
						
						refreshText();
						handleModifyEvent(event);
						
						updatingCost = false;
					}
				}
			});
		}
		else {
			costText.addListener(SWT.Modify, new Listener() {
				
				@Override
				public void handleEvent(Event event) {
					double amount = Util.toDouble(costText.getText());
					
					price = new Price(amount, price.noVatLimit, price.vatPercentage);
					
					refreshText();
					handleModifyEvent(event);
				}
			});
		}
		
		if (useVat) {
			final Text vatText = editComposite.createInputControl(T.T("Moms (%):"), Text.class, SWT.BORDER);
			vatText.addVerifyListener(new VerifyNumberListener());
			
			vatText.setText(price.vatPercentage + "");
			
			vatText.addListener(SWT.Modify, new Listener() {
				public void handleEvent(Event event) {						
					int vatPercentage = Util.toInt(vatText.getText());
					
					price = new Price(price.amount, price.noVatLimit, vatPercentage);
					
					refreshText();
					handleModifyEvent(event);
				}
			});
			
			if (useNoVatLimit) {
				final Text noVatLimitText = editComposite.createInputControl(T.T("Momsfribelopp:"), Text.class, SWT.BORDER);
				noVatLimitText.addVerifyListener(new VerifyNumberListener());
				
				noVatLimitText.setText(((int)price.noVatLimit) + "");
				
				noVatLimitText.addListener(SWT.Modify, new Listener() {
					public void handleEvent(Event event) {
						double noVatLimit = Util.toDouble(noVatLimitText.getText());
						
						price = new Price(price.amount, noVatLimit, price.vatPercentage);
						
						refreshText();
						handleModifyEvent(event);
					}
				});
			}
		}
					
		editComposite.layout();
	
	}
	
	/**
	 * With cents, 12.5 gives "12.50", using the default locale's decimal sign; without cents, 12.9
	 * is cut to "12".
	 */
	private String getValueText(double value) {
		
		if (currency.usesCents()) {
			return "" + String.format("%.2f", value);
		}
		else
			return "" + ((int)value);
		
	}

	/**
	 * Reuses the incoming widget event, puts the current Price in data and re-fires it from this
	 * composite, so outside listeners read the value from event.data.
	 */
	private void handleModifyEvent(Event event) {
		event.data = price;
		
		notifyListeners(SWT.Modify, event);
	}
	
	private String formatMoney(double amount) {
		
		// Uses whole, truncated numbers when there is no currency, in plain spinner mode, or when
		// space is short; otherwise it uses money formatting for the currency.
		if (currency == null || !(useVat || useTransactionFees) || vatLabelTooLarge) {
			return "" + (int)amount;
		}
		
		System.err.println(amount);
		
		return T.money(amount, currency.getJavaCurrency());
	}
	
	private void refreshText() {
		
		String s = formatMoney(price.amount);
		
		// Text is set only when it changes, and allowModify is closed again right after.
		if (!Util.equals(text.getText(), s)) {
			allowModify = true;
			text.setText(s);
			allowModify = false;
		}
		
		// The spinner is synced only in plain mode; the amount is truncated, so 12.7 selects 12.
		if (!useVat && !useTransactionFees && !Util.equals((double) spinner.getSelection(), price.amount)) {
			spinner.setSelection((int) price.amount);
		}
		
		// The note has four forms: the percentage alone or with an asterisk when narrow, or the
		// full inclusive-VAT sentence with or without the limit when there is room.
		if (useVat) {
			if (vatLabelTooLarge) {
				if (useNoVatLimit && price.noVatLimit > 0) {
					vatLabel.setText(price.vatPercentage + "%" + "*");
				}
				else {
					vatLabel.setText(price.vatPercentage + "%");
				}
			}
			else {
				if (useNoVatLimit && price.noVatLimit > 0) {
					vatLabel.setText(T.T("(inkl. X% moms på belopp över Y)", price.vatPercentage, formatMoney(price.noVatLimit)));
				} 
				else {
					vatLabel.setText(T.T("(inkl. X% moms)", price.vatPercentage));
				}
			}
		}
		else
			vatLabel.setText("");
		
		layout();
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		text.setEnabled(enabled);		
		spinner.setEnabled(enabled);
		// When disabled, the note is hidden rather than grayed.
		vatLabel.setVisible(enabled);
	}
}
