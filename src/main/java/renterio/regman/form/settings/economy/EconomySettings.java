/*
 * Settings panel for a club registration form's economy options: three checkboxes mapped to
 * boolean flags on the RegClubForm, a table of the form's discounts, and an area for the payment
 * description text. Checkbox handlers compare the widget with the form's flag and only write and
 * call the inherited listener when they differ, so an event that changes nothing sends no change
 * notice. The constructor builds widgets only; init loads the form into them and attaches the
 * discount button actions, so it must run before the panel is used. The table's selection is
 * mirrored in the selection field, which the remove action relies on.
 */
package renterio.regman.form.settings.economy;

import common.T;
import common.Tuple;

import db.TransAction;

import modules.common.impl.EntityDescriptionWrapper;
import modules.regman.iface.RegClubForm;
import modules.regman.impl.economy.FormDiscountFactory;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import renterio.ColumnGrid;
import renterio.ExpandableGroup;
import renterio.LangTextArea;
import renterio.RowGrid;
import renterio.SelectionChangedListener;
import renterio.dialog.MessageDialog;
import renterio.dialog.QuestionDialog;
import renterio.providers.content.EntityProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.regman.form.settings.FormPartSettings;

public class EconomySettings extends FormPartSettings
{

	private Button simple;
	private Button sendEconomyInfo;
	private Button account;
	private LangTextArea paymentInfo;
	private TableViewer discounts;
	
	/**
	 * Discount currently selected in the table, or null; edit and remove are enabled only while it
	 * is non-null.
	 */
	private FormDiscountFactory selection;
	private Button add;
	private Button edit;
	private Button remove;
	
	public EconomySettings(Composite parent, int style)
	{
		super(parent, style);
		
		ExpandableGroup group = createControl(ExpandableGroup.class, SWT.NONE, false);
		group.setText(T.T("Ekonomi"));
		ColumnGrid cg = group.createBody(ColumnGrid.class, SWT.NONE);
		simple = cg.createControl(Button.class, SWT.CHECK, false);
		simple.setText(T.T("Visa detaljerade poster för användarna"));
		simple.addSelectionListener( new SelectionAdapter(){
			public void widgetSelected(SelectionEvent event)
			{
				Button b = (Button) event.widget;
				RegClubForm cf = ((RegClubForm)(EconomySettings.this.form.getForm()));
				// Worked case: flag true and box just checked gives true == true, so the flag
				// becomes false and the listener fires; if they already differ, the form already
				// matches and nothing is written.
				if(cf.useSimpleEconomy().isTrue() == b.getSelection()) // the checkbox shows the opposite of simple economy
				{
					cf.useSimpleEconomy().set(!b.getSelection());
					listener.handleEvent(null);
					
				}
					
			}
		});
		sendEconomyInfo = cg.createControl(Button.class, SWT.CHECK, false);
		sendEconomyInfo.setText(T.T("Skicka med ekonomiinformation i bekräftelsemailet"));
		sendEconomyInfo.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				Button b = (Button) event.widget;
				RegClubForm cf = ((RegClubForm) EconomySettings.this.form.getForm());
				// Unlike the detailed-posts box, this one maps directly: checked means the flag is
				// true.
				if(cf.shouldSendEconomyInfoInConfirmation().isTrue() != b.getSelection())
				{
					cf.shouldSendEconomyInfoInConfirmation().set(b.getSelection());
					listener.handleEvent(null);
				}
				
			}
		});
		
		account = cg.createControl(Button.class, SWT.CHECK, false);
		account.setText(T.T("Be användarna om kontouppgifter."));
		account.addSelectionListener(new SelectionAdapter()
                {
                    public void widgetSelected(SelectionEvent event)
                    {
                        Button b = (Button) event.widget;
                        RegClubForm cf = ((RegClubForm) EconomySettings.this.form.getForm());
                        if(cf.shouldEnterBankingInfo().isTrue() != b.getSelection())
                        {
                            cf.shouldEnterBankingInfo().set(b.getSelection());
                            listener.handleEvent(null);
                        }
                    }
                });
		
		group = createControl(ExpandableGroup.class, SWT.NONE, false);
		group.setText(T.T("Rabatter"));
		cg = group.createBody(ColumnGrid.class,SWT.NONE);
		discounts = cg.createViewer(TableViewer.class, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL, false, 100);
		discounts.setLabelProvider(new StandardLabelProvider()
		{
			
			public String getText(Object object) 
			{
				FormDiscountFactory factory = ((FormDiscountFactory) object);
				return factory.getDescription();
			}
			
		});
		// Rows come from FormDiscountFactory.getFormDiscounts for the input set in init, which is
		// the form itself; each row shows getDescription.
		discounts.setContentProvider(new EntityProvider<FormDiscountFactory>(FormDiscountFactory.class, FormDiscountFactory.getFormDiscounts));
		discounts.addSelectionChangedListener(new SelectionChangedListener<FormDiscountFactory>()
		{
			
			public void selectionChanged(FormDiscountFactory object) 
			{
				selection = object;
				// A cleared selection arrives as null and disables both buttons again.
				edit.setEnabled(selection != null);
				remove.setEnabled(selection != null);
			}
		});
		RowGrid rg = cg.createControl(RowGrid.class, SWT.NONE, false);
		rg.removeMargins();
		((GridLayout)rg.getLayout()).makeColumnsEqualWidth = true;
		add = rg.createControl(Button.class, SWT.NONE, true);
		add.setText(T.T("Ny"));
		edit = rg.createControl(Button.class, SWT.NONE, true);
		edit.setText(T.T("Ändra"));
		edit.setEnabled(false);
		remove = rg.createControl(Button.class, SWT.NONE, true);
		remove.setText(T.T("Ta bort"));
		remove.setEnabled(false);
		
		group = createControl(ExpandableGroup.class, SWT.NONE, true);
		group.setText(T.T("Betalningsbeskrivning"));
		cg = group.createBody(ColumnGrid.class, SWT.NONE);
		paymentInfo = cg.createControl(LangTextArea.class, SWT.NONE, true, 200);
		// Each pair links a caption with a placeholder token for the payment id, the total cost
		// and the amount paid.
		paymentInfo.setLabels(
				    		Tuple.create(T.T("Betalnings-ID"), "<'id'>"),
				    		Tuple.create(T.T("Total kostnad"), "<'total'>"),
				    		Tuple.create(T.T("Inbetalt"), "<'payed'>")
				    	);
		
	}

	public String getLongDescription() 
	{
		return T.T("Här kan du lägga till rabatter och liknande. \n" +
				"Vill du ha den klubbansvarigas kontouppgifter kan du ge honom dena möjligheten genom att klicka i 'Be användarna om kontouppgifter'. De kommer då att få möjlighet att fylla i sina kontouppgifter då de är inloggade. \n" +
				"\n" +
				"Om klubbarna bara är intresserade av totalsumman av de kostnader de skall betala, kan du klicka ur 'Visa detaljerade poster för användarna'. " +
				"Detta leder till att ingen kostnadstabell visas längre, utan bara totalsumman och hur mycket som blivit betalat. " +
				"Det kan till exempel vara lämpligt om man inte har boende eller om man bara anmäler ett lag per anmälan.\n ");
	}

	public String getShortDescription() 
	{
		return "Här kan du lägga till rabatter och liknande. \n" +
		"Vill du ha den klubbansvarigas kontouppgifter kan du ge honom dena möjligheten. \n" +
		"\n" +
		"Om klubbarna bara är intresserade av totalsumman av de kostnader de skall betala, kan du klicka ur 'Visa detaljerade poster för användarna'.\n ";
	}

	public void init() 
	{
		RegClubForm cf = ((RegClubForm) form.getForm());
		account.setSelection(cf.shouldEnterBankingInfo().isTrue());
		sendEconomyInfo.setSelection(cf.shouldSendEconomyInfoInConfirmation().isTrue());

		// Inverted like the checkbox handler: detailed posts are shown when simple economy is off.
		simple.setSelection(!cf.useSimpleEconomy().isTrue());
		
		EntityDescriptionWrapper edw = new EntityDescriptionWrapper(cf);
		paymentInfo.setText(edw.getText(EntityDescriptionWrapper.EntityDescriptionContext.PaymentInfo));
		
		discounts.setInput(form.getForm());
		
		// The button actions are wired here rather than in the constructor because each
		// TransAction is built with form.sh, read from form at this point.
		remove.addSelectionListener(new TransAction(form.sh){

			protected boolean fire() 
			{
				int answer = QuestionDialog.openQuestion(T.T("Ta bort rabatt"), T.T("Är du säker på att du vill ta bort rabatten?"),
														 T.T("Ja, ta bort den"), T.T("Nej"));
				// Only an answer of 0 deletes; any other answer returns false and leaves the
				// discount in place.
				if(answer == 0)
				{
					// selection is non-null here because the remove button is enabled only while a
					// discount is selected.
					EconomySettings.this.selection.remove();
					// The removed discount must not stay selected, so the field is cleared and
					// both buttons disabled before the table reloads its rows.
					EconomySettings.this.selection = null;
					EconomySettings.this.remove.setEnabled(false);
					EconomySettings.this.edit.setEnabled(false);
					EconomySettings.this.discounts.refresh();
					return true;
				}
				return false;
			}}.getSelectionAction());
		
		add.addSelectionListener(new TransAction(form.sh){

			
			protected boolean fire() {
				// Adding only shows a message pointing to the settings dialog; no discount is
				// created.
				MessageDialog.openMessage("Deprecated", "Det går inte skapa rabatter här. Det är inställningsdialogen som gäller!");
				return true;
			}}.getSelectionAction());

		edit.addSelectionListener(new TransAction(form.sh){


			protected boolean fire() {
				// Editing likewise only shows a message; the selected discount is left unchanged.
				MessageDialog.openMessage("Deprecated", "Det går inte redigera rabatter här. Det är inställningsdialogen som gäller!");
				return true;			
			}}.getSelectionAction());
		
	}
}
