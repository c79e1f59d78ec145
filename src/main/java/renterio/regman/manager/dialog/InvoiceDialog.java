/*
 * Shows a dialog where the user ticks cost items in a club's receipt tree, previews the resulting
 * invoice rows in a tooltip, and creates invoices when the action runs. Ticking or clearing a node
 * adds or removes all of its money leaves in the shared money set. updateCheckState then
 * recomputes every node's checked and grayed state from that set, the preview row mapping is
 * rebuilt and updateMoney refreshes the total. validate enables the first button only when at
 * least one item is selected and, if the recipient is overridden, a name and email are given.
 * runTask turns the selection into invoice rows and makes either one invoice with a chosen due
 * date or separate invoices for registration fees, down payments and the rest, each with the
 * form's due settings.
 */
package renterio.regman.manager.dialog;

import common.ProgressListener;
import common.T;
import common.Util;
import common.Util.Converter;
import common.context.Context;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.common.iface.Currency;
import modules.common.iface.Language;
import modules.cup.iface.Cup;
import modules.regman.iface.Form;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.economy.Money;
import modules.regman.iface.economy.Money.MoneyType;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.MoneyImpl;
import modules.regman.impl.economy.Receipt;
import modules.regman.impl.economy.ReceiptUtil;
import modules.regman.impl.forms.team.TeamSubFormImpl;
import modules.regman.invoice.InvoiceException;
import modules.regman.invoice.InvoiceFactory;
import modules.regman.invoice.InvoiceRowKey;
import modules.regman.invoice.PostInvoiceRow;
import modules.regman.invoice.RenderedInvoiceRow;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.club.TeamCostSubPostWrapper.ExternalSource;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeColumn;

import renterio.ColumnGrid;
import renterio.DateSelector;
import renterio.InputGrid;
import renterio.datepicker.SWTCalendarEvent;
import renterio.datepicker.SWTCalendarListener;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.dialog.MessageDialog;
import renterio.providers.content.ReceiptProvider;
import renterio.util.GUI;

public class InvoiceDialog extends ActionTitleAreaDialog {

	/**
	 * Money leaves the user has selected. The check listener fills it, and updateMoney, validate
	 * and runTask read it. Because it is a set, ticking a node whose leaves are already partly
	 * selected adds only the missing ones.
	 */
	private Set<Money> money=new HashSet<Money>();

	// set to true while the tree is updating its check states
	private boolean updatingCheckState=false;

	private CheckboxTreeViewer tree;
	private FormattedReceipt receipt;
	private RegClubPostWrapper cpw;
	private Text totalCost;

	private Composite toolTipParent;

	private ToolTip bodyToolTip;

	private StyledText bodyTipText;

	/**
	 * Supplies the five tree columns for a FormattedReceipt node: description, cost, discount,
	 * already invoiced and remaining.
	 */
	private static class LabelProviderImpl extends LabelProvider implements ITableLabelProvider {
		@Override
		public String getText(Object object) {
			FormattedReceipt fr=(FormattedReceipt)object;
			return ReceiptUtil.getDescription(fr.getPivotObject());
		}
		

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		
		@Override
		public String getColumnText(Object object, int column) {

			FormattedReceipt fr=(FormattedReceipt)object;
			// Groups a clone rather than the node itself, then splits it by MoneyType so plain
			// costs and discounts are summed apart. A node with no discounts has no Discount
			// child.
			FormattedReceipt clone = fr.clone();
			clone.groupBy(MoneyType.class);

			FormattedReceipt costs = clone.getChild(MoneyType.Money);
			FormattedReceipt discounts = clone.getChild(MoneyType.Discount);

			// Amounts here use the cup's default currency, while the total field uses the
			// wrapper's currency.
			Currency c = Context.getContext().getCup().getDefaultCurrency();
			
			// Column 4 and beyond show amount minus invoiced, e.g. 500 with 200 already invoiced
			// shows 300.
			if (column==0) {
				return ReceiptUtil.getDescription(fr.getPivotObject());
			}
			else if (column==1) {
				// A node without plain cost items shows 0, whereas a missing discount leaves the
				// cell empty.
				if (costs==null)
					return "0";
				else
					return T.moneyNoSymbol(costs.getReceipt().amount(), c.getJavaCurrency());
			}
			else if (column==2) {
				if (discounts==null)
					return "";
				else
					return T.moneyNoSymbol(discounts.getReceipt().amount(), c.getJavaCurrency());
			}
			else if (column==3)
				return T.moneyNoSymbol(fr.getReceipt().invoiced(), c.getJavaCurrency());
			else
				return T.moneyNoSymbol(fr.getReceipt().amount() - fr.getReceipt().invoiced(), c.getJavaCurrency());
		}

		public void addListener(ILabelProviderListener listener) {
		}

		public void dispose() {
		}

		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		public void removeListener(ILabelProviderListener listener) {
		}
		
	}

	public InvoiceDialog(FormattedReceipt receipt, RegClubPostWrapper cpw) {
		this.receipt=receipt;
		this.cpw=cpw;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		createTopSeparator(parent);

		toolTipParent=parent;
		
		// RECREATE rebuilds the content each time the tooltip is shown, so it reflects the current
		// rows. Manual activation means it appears only through the explicit show calls below.
		bodyToolTip=new ToolTip(parent,ToolTip.RECREATE,true) {
			
			@Override
			protected Composite createToolTipContentArea(Event event,
					Composite parent) {

				ColumnGrid c=new ColumnGrid(parent,0);
				c.removeMargins();
				c.removeSpacing();

				Text t=c.createControl(Text.class,0,false);
				GUI.setBold(t);
				t.setBackground(GUI.SWTColor(GUI.RGB_YELLOW));
				t.setText(T.T("Fakturainnehåll:"));
				
				Cup cup=cpw.getForm().getEdition().getCup();
				Language lang=cpw.getLanguage();
				Currency currency=cpw.getCurrency();
				// Renders the rows field, the mapping last built from the selection. Before any
				// tick it is empty, so only the header line shows.
				List<RenderedInvoiceRow> previewRows=InvoiceFactory.previewRows(cup,lang,currency,rows);

				String text="\t"+T.T("Namn")+"\t"+T.T("Antal x Pris")+"\t"+T.T("Rabatter")+"\t"+T.T("Totalt")+"\n";
				
				for (RenderedInvoiceRow rir:previewRows) {
					// Each line starts with a tab and is indented three spaces per level, so a row
					// at indentation 2 gets six spaces before its name.
					String line="\t"+Util.pad("", " ", rir.indentation*3);
					line+=rir.articleName;
					line+="\t";
					// Rows without a total show only their name, and a missing count leaves the
					// count column blank.
					if (rir.totalAmount!=null) {
						line+=rir.articleCount==null?"":rir.articleCount+" x "+rir.singleAmount;
						line+="\t";
						line+=Util.coalesce(new String[]{rir.discountAmount,""});
						line+="\t";
						line+=Util.coalesce(new String[]{rir.totalAmount});
					}
					text=text+line+"\n";
				}
				
								
				bodyTipText=c.createControl(StyledText.class,SWT.WRAP,true);
				// Tab stops match the leading tab plus three tabs per line: name at 20, count and
				// price at 150, discounts at 225, total at 300.
				bodyTipText.setTabStops(new int[]{20,150,225,300});
				bodyTipText.setBackground(GUI.SWTColor(GUI.RGB_YELLOW));
				bodyTipText.setText(text);
				((GridData)bodyTipText.getLayoutData()).widthHint=350;
				
				return c;
			}
			
		};
		

		ColumnGrid grid=new ColumnGrid(parent,0);
		grid.setLayoutData(getBodyGridData());
		
		ColumnGrid cg=grid.createControl(ColumnGrid.class,0,false);
		cg.removeMargins();
		cg.removeSpacing();
		
		cg.createControl(CLabel.class, SWT.CENTER|SWT.BORDER, false).setText(T.T("Kostnader"));
		
		tree=cg.createViewer(CheckboxTreeViewer.class, SWT.BORDER|SWT.V_SCROLL, false, 350);
		tree.setContentProvider(new ReceiptProvider(false));
		tree.setLabelProvider(new LabelProviderImpl());
		tree.addCheckStateListener(new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				if (!updatingCheckState) {
					updatingCheckState=true;
					// Checking adds every money leaf under the node and unchecking removes all of
					// them, so clearing a grayed parent drops even its partly selected children.
					FormattedReceipt r=(FormattedReceipt)event.getElement();
					if (event.getChecked())
						money.addAll(r.getReceipt().getMoneyLeaves());
					else
						money.removeAll(r.getReceipt().getMoneyLeaves());
					// Rewrites the checked and grayed states of the whole tree from the money set.
					// This runs under the guard, so those updates are not handled as user checks.
					updateCheckState(receipt);
					updatingCheckState=false;
					// The converter maps entries that are not MoneyImpl to null before the row
					// mapping is rebuilt.
					List<MoneyImpl> moneyImpls = Util.filterList(money, new Converter<Money, MoneyImpl>() {
						@Override
						public MoneyImpl convert(Money s) {
							if (s instanceof MoneyImpl)
								return (MoneyImpl)s;
							return null;
						}
					});
					rows=InvoiceFactory.makeRowMapping(cpw.getMoneyWrapper().getTeamCosts(), new HashSet<MoneyImpl>(moneyImpls));
					updateMoney();
					// Hiding and showing again makes the RECREATE tooltip rebuild with the new
					// rows. It sits 20 pixels right of the tree, level with the tree's top
					// relative to the parent, e.g. tree at display y 140 and parent at 100 gives y
					// 40.
					bodyToolTip.hide();
					Point p = tree.getTree().toDisplay(0,0);
					Point pp = toolTipParent.toDisplay(0,0);
					bodyToolTip.show(new Point(tree.getTree().getBounds().width + 20,p.y-pp.y));
				}
			}
		});
		tree.setInput(receipt);
 		// Shows the preview while the pointer is over the tree and hides it on exit, at the same
 		// position used after a check change.
 		tree.getTree().addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseEnter(MouseEvent e) {
				Point p = tree.getTree().toDisplay(0,0);
				Point pp = toolTipParent.toDisplay(0,0);
				bodyToolTip.show(new Point(tree.getTree().getBounds().width + 20,p.y-pp.y));
			}
			@Override
			public void mouseExit(MouseEvent e) {
				bodyToolTip.hide();
			}
		});

		
		// Column order must match the indexes handled in LabelProviderImpl.getColumnText.
		TreeColumn tc=new TreeColumn(tree.getTree(),SWT.NONE);
		tc.setWidth(200);
		tc.setText(T.T("Namn"));

		tc=new TreeColumn(tree.getTree(),SWT.RIGHT);
		tc.setWidth(100);
		tc.setText(T.T("Kostnad"));

		tc=new TreeColumn(tree.getTree(),SWT.RIGHT);
		tc.setWidth(100);
		tc.setText(T.T("Rabatt"));


		tc=new TreeColumn(tree.getTree(),SWT.RIGHT);
		tc.setWidth(120);
		tc.setText(T.T("Redan fakturerat"));

		tc=new TreeColumn(tree.getTree(),SWT.RIGHT);
		tc.setWidth(120);
		tc.setText(T.T("Kvar att fakturera"));
		
		tree.getTree().setHeaderVisible(true);

		InputGrid ig=grid.createControl(InputGrid.class,0,false);
		
		totalCost=ig.createInputControl(T.T("Total kostnad:"),Text.class,SWT.READ_ONLY|SWT.BORDER);

		final Button overrideRecipientCheckbox = ig.createInputControl("NO LABEL", Button.class, SWT.CHECK);
		overrideRecipientCheckbox.setText("Ändra mottagare");
		
		final Text overrideNameTextbox = ig.createInputControl("Namn:", Text.class, SWT.BORDER);
		final Text overrideEmailTextbox = ig.createInputControl("Email:", Text.class, SWT.BORDER);
		
		overrideNameTextbox.setEnabled(false);
		// These fields are filled before the modify listeners are attached, so overrideName and
		// overrideEmail stay null until the user toggles the checkbox or types.
		overrideNameTextbox.setText(cpw.getContactName());
		overrideEmailTextbox.setEnabled(false);
		overrideEmailTextbox.setText(cpw.getContactEmail());
		
		overrideRecipientCheckbox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Turning the override on clears both fields for new input. Turning it off refills
				// them with the contact's values, and since setText fires the modify listeners,
				// the override fields then hold those values.
				overrideRecipient=overrideRecipientCheckbox.getSelection();
				if (overrideRecipient) {
					overrideNameTextbox.setEnabled(true);
					overrideNameTextbox.setText("");
					overrideEmailTextbox.setEnabled(true);
					overrideEmailTextbox.setText("");
				}
				else {
					overrideNameTextbox.setEnabled(false);
					overrideNameTextbox.setText(cpw.getContactName());
					overrideEmailTextbox.setEnabled(false);
					overrideEmailTextbox.setText(cpw.getContactEmail());
				}
				validate();
			}
		});
		overrideNameTextbox.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				overrideName=overrideNameTextbox.getText();
				validate();
			}
		});
		overrideEmailTextbox.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				overrideEmail=overrideEmailTextbox.getText();
				validate();
			}
		});
		
		
		final Button overrideDueDateCheckbox = ig.createInputControl("NO LABEL", Button.class, SWT.CHECK);
		overrideDueDateCheckbox.setText("Välj ett eget förfallodatum på fakturan");
		final DateSelector overrideDueDateDateSelector = ig.createInputControl("Annat förfallodatum:",DateSelector.class,0);
		overrideDueDateDateSelector.setEnabled(false);
		overrideDueDateDateSelector.setVisible(false);
		overrideDueDateCheckbox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Unticking only disables the selector and leaves it visible. runTask reads the
				// overrideDueDate flag, not the control's state.
				overrideDueDate=overrideDueDateCheckbox.getSelection();
				if (overrideDueDate) {
					overrideDueDateDateSelector.setEnabled(true);
					overrideDueDateDateSelector.setVisible(true);
				}
				else {
					overrideDueDateDateSelector.setEnabled(false);
				}
				validate();
			}
		});
		overrideDueDateDateSelector.addSWTCalendarListener(new SWTCalendarListener() {
			
			@Override
			public void dateChanged(SWTCalendarEvent event) {
				// Only a changed date updates dueDate, so ticking the box without picking a date
				// keeps the time the dialog was built.
				dueDate=event.getCalendar();
			}
		});

		
		getShell().setText(T.T("Ny faktura"));
		setTitle(T.T("Ny faktura"));
		setMessage(T.T("Välj vilka poster som ska vara del i den nya fakturan"));

		return null;
	}
	
	@Override
	protected boolean doPrepare(int buttonIndex) {
		// Only the first button, the one validate enables and disables, is accepted.
		if (buttonIndex==0)
			return true;
		return false;
	}
	
	private void validate() {
		// Checks run in order and the first failure wins: an empty selection is reported before a
		// missing recipient name or email.
		if (money.isEmpty()) {
			getButton(0).setEnabled(false);
			setErrorMessage(T.T("Fakturan måste innehålla minst en post!"));
		}
		else if (overrideRecipient && (StringUtils.isBlank(overrideName) || StringUtils.isBlank(overrideEmail))) {
			getButton(0).setEnabled(false);
			setErrorMessage(T.T("Ange mottagarens namn och epost!"));
		}
		else {
			getButton(0).setEnabled(true);
			setErrorMessage(null);
		}
	}
	
	@Override
	protected void init() {
		// Validating here disables the first button at start, since nothing is selected yet.
		tree.expandToLevel(2);
		validate();
	}
	
	@Override
	protected void runTask(ProgressListener progressListener, int index) {

		List<MoneyImpl> moneyImpls = Util.filterList(money, new Converter<Money, MoneyImpl>() {
			@Override
			public MoneyImpl convert(Money s) {
				if (s instanceof MoneyImpl)
					return (MoneyImpl)s;
				return null;
			}
		});

		RegClubForm<?> form=cpw.getForm();

		try {
			Receipt r=cpw.getMoneyWrapper().getTeamCosts();
			// With a custom due date, every selected item goes on a single invoice with zero due
			// days and dueDate's time.
			if (overrideDueDate || dueDate==null) {
				Map<InvoiceRowKey,PostInvoiceRow> rows=InvoiceFactory.makeRowMapping(r, new HashSet<MoneyImpl>(moneyImpls));
				// No invoice is made when the selection maps to no rows.
				if (rows.size()>0)
					InvoiceFactory.createInvoice(cpw, rows, 0, dueDate.getTime(), overrideName, overrideEmail);
				return;
			}


			// When the form's due settings differ, as isDueSettingsEqual(null) reports, grouping
			// by Form picks out the TeamSubFormImpl child. Its selected items get their own
			// invoice with the registration-fee due days and date.
			if (!form.isDueSettingsEqual(null)) {
				FormattedReceipt fr=r.getFormatted();
				fr.groupBy(Form.class);

				FormattedReceipt registrationFees = fr.getChildByClass(TeamSubFormImpl.class);
				if (registrationFees!=null) {
					// These locals shadow the dueDate field.
					int dueDays = form.getDueDays_registrationFee(null).getInt();
					Date dueDate = form.getDueDate_registrationFee(null).getDate();
					Receipt team_receipt = registrationFees.getReceipt();
					Map<InvoiceRowKey,PostInvoiceRow> rows=InvoiceFactory.makeRowMapping(team_receipt, new HashSet<MoneyImpl>(moneyImpls));
					if (rows.size()>0)
						InvoiceFactory.createInvoice(cpw, rows, dueDays, dueDate, overrideName, overrideEmail);
				}
			}

			FormattedReceipt fr=r.getFormatted();
			fr.groupBy(ExternalSource.class);
			
			// Down payments get their own invoice with the down-payment due days and no fixed due
			// date.
			FormattedReceipt downPaymentFees = fr.getChild(ExternalSource.DownPayment);
			if (downPaymentFees!=null) {
				int dueDays = form.getDueDays_downPayment(null).getInt();
				Receipt team_receipt = downPaymentFees.getReceipt();
				Map<InvoiceRowKey,PostInvoiceRow> rows=InvoiceFactory.makeRowMapping(team_receipt, new HashSet<MoneyImpl>(moneyImpls));
				if (rows.size()>0)
					InvoiceFactory.createInvoice(cpw, rows, dueDays, null, overrideName, overrideEmail);
			}

			// This last mapping is built from the whole team-cost receipt, not only from what the
			// groups above left out.
			int dueDays = form.getDueDays_other(null).getInt();
			Date dueDate = form.getDueDate_other(null).getDate();
			Map<InvoiceRowKey,PostInvoiceRow> rows=InvoiceFactory.makeRowMapping(r, new HashSet<MoneyImpl>(moneyImpls));
			if (rows.size()>0)
				InvoiceFactory.createInvoice(cpw, rows, dueDays, dueDate, overrideName, overrideEmail);

		} catch (InvoiceException e) {
			// Invoices created before the failure are not undone here; the user only sees the
			// exception message.
			MessageDialog.openMessage("Faktura","Misslyckades med att skapa faktura. Kontakta gärna TourneyDesk. \n Detaljer: "+e.getMessage());
		}
		
	}
	
	
	/**
	 * Sums what remains to invoice for each selected item, then revalidates. E.g. 100 with nothing
	 * invoiced plus 250 with 50 invoiced gives 300.
	 */
	private void updateMoney() {
		double amount=0;
		for (Money m:money) {
			amount+=m.amount()-m.invoiced();
		}
		totalCost.setText(T.money(amount,cpw.getJavaCurrency()));
		validate();
	}
	
	/**
	 * Walks the tree from the given node. All leaves selected makes the node checked, some makes
	 * it checked and grayed, none makes it unchecked. A node with no leaves counts as fully
	 * selected, since containsAll of an empty list is true. E.g. one of three leaves selected
	 * shows the node grayed.
	 */
	private void updateCheckState(FormattedReceipt receipt) {
		List<Money> leaves=receipt.getReceipt().getMoneyLeaves();
		if (!money.containsAll(leaves)) {
			boolean found=false;
			for (Money m:leaves) 
				if (money.contains(m)) {
					found=true;
					break;
				}
			if (found) {
				tree.setChecked(receipt, true);
				tree.setGrayed(receipt, true);
			}
			else {
				tree.setChecked(receipt, false);
				tree.setGrayed(receipt, false);
			}
		}
		else {
			tree.setChecked(receipt, true);
			tree.setGrayed(receipt, false);
		}

		for (FormattedReceipt fr:receipt.getChildren()) {
			updateCheckState(fr);
		}
	}
	
	/**
	 * Preview mapping from the last check change, read by the tooltip; it starts empty.
	 */
	private Map<InvoiceRowKey,PostInvoiceRow> rows=Collections.emptyMap();
	
	private boolean overrideRecipient;
	private String overrideName;
	private String overrideEmail;
	private boolean overrideDueDate;
	/**
	 * Defaults to the time the dialog was constructed.
	 */
	private Calendar dueDate=Calendar.getInstance();
	
}
