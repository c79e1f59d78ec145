/*
 * Invoice settings page bound to CupInvoiceSettingsTemplate from CupInvoiceSettingsModel. It holds
 * the invoice number start, organisation and bank fields, a logo path chosen through a file
 * dialog, and a group of OCR options whose bindings all require useOCR to be true. A state
 * listener rebuilds a sample OCR number with OCR.make whenever a property or the selection
 * changes, and shows the exception message in the sample label when generation fails.
 */
package renterio.settings.dialog.holders.cup;

import static renterio.settings.object.ControlRegistrationBuilder.button;
import static renterio.settings.object.ControlRegistrationBuilder.combo;
import static renterio.settings.object.ControlRegistrationBuilder.spinner;
import static renterio.settings.object.ControlRegistrationBuilder.text;

import common.OCR;
import common.OCR.OCRException;
import common.T;
import common.Tuple;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import modules.cup.iface.Cup.Modules;
import modules.cup.iface.Cup.Resources;
import modules.regman.iface.RegClubForm.OCRControlMethod;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import renterio.Group;
import renterio.InputGrid;
import renterio.dialog.MessageDialog;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.label.EnumLabelProvider;
import renterio.settings.InputGridWithHelp;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.CupInvoiceSettingsModel;
import renterio.settings.dialog.models.CupInvoiceSettingsModel.CupInvoiceSettingsTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.IObjectStateListener;
import renterio.verifiers.VerifyRegexListener;

@SettingsRequireModule(Modules.invoices)
@SettingsPermission({ Resources.regman, Resources.cupAdmin })
@SettingsTags({"IBAN", "BIC", "Plusgiro", "Bankgiro"})
@SettingsTitle("Fakturor")
@SettingsPath("Anmälningar/Ekonomi/Fakturor")
public class CupInvoiceSettingsHolder extends ViewerSettingsHolder<CupInvoiceSettingsTemplate>
{
	public CupInvoiceSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(CupInvoiceSettingsModel.class));
	}

	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {

		/**
		 * Invoice Nr
		 */
		Spinner invoiceNrStart = inputGrid.createInputControl(T.T("Fakturanummerseriestart:"), Spinner.class, SWT.BORDER);
		// No minimum or maximum is set on this Spinner, so it keeps SWT's default range of 0 to
		// 100.
		register(spinner(invoiceNrStart).bindTo("invoiceNrStart"));
		
		/**
		 * Org data
		 */
		Text orgName = inputGrid.createInputControl(T.T("Organisationsnamn:"), Text.class, SWT.BORDER);
		register(text(orgName).bindTo("orgName"));

		Text orgNumber = inputGrid.createInputControl(T.T("Organisationsnr:"), Text.class, SWT.BORDER);
		register(text(orgNumber).bindTo("orgNumber"));
		
		Text orgBankgiro = inputGrid.createInputControl(T.T("Bankgiro:"), Text.class, SWT.BORDER);
		register(text(orgBankgiro).bindTo("orgBankgiro"));
		
		Text orgPostgiro = inputGrid.createInputControl(T.T("Plusgiro:"), Text.class, SWT.BORDER);
		register(text(orgPostgiro).bindTo("orgPostgiro"));
		
		Text orgIBAN = inputGrid.createInputControl(T.T("IBAN:"), Text.class, SWT.BORDER);
		register(text(orgIBAN).bindTo("orgIBAN"));
		
		Text orgBIC = inputGrid.createInputControl(T.T("BIC:"), Text.class, SWT.BORDER);
		register(text(orgBIC).bindTo("orgBIC"));
		
		Text orgVatRegNumber = inputGrid.createInputControl(T.T("Momsregnummer:"), Text.class, SWT.BORDER);
		register(text(orgVatRegNumber).bindTo("orgVatRegNumber"));

		Button orgIsRegisteredForCompanyTax = inputGrid.createInputControl("", Button.class, SWT.CHECK);
		orgIsRegisteredForCompanyTax.setText(T.T("Har F-skattesedel"));
		register(button(orgIsRegisteredForCompanyTax).bindTo("orgIsRegisteredForCompanyTax"));

		// Gives a text field and a button on one row; the tuple's first element is the field and
		// the second is the button.
		Tuple<Text, Button> tuple = inputGrid.createButtonInputControl(T.T("Logga:"), Text.class, SWT.BORDER);
		final Text imageUrl = tuple.getFirst();
		// Read-only, so the user can set the logo path only with the browse button below, which
		// writes it through setText.
		imageUrl.setEditable(false);
		register(text(imageUrl).bindTo("logoFilename"));
		final Button imageButton = tuple.getSecond();
		imageButton.setText(T.T("Bläddra..."));
		imageButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event)
			{
				// The dialog is parented on the active shell of the current display and is modal
				// to it.
				FileDialog dialog = new FileDialog(Display.getCurrent().getActiveShell());
				dialog.setText(T.T("Välj en logga"));
				// One filter entry lists all four extensions separated by semicolons, so the
				// dialog offers them together as a single choice.
				String[] filterExt = { "*.jpg;*.jpeg;*.png;*.gif" };
				dialog.setFilterExtensions(filterExt);
				final String filename = dialog.open();
				// FileDialog.open returns null when the user cancels, and then the field keeps its
				// previous value.
				if (filename != null)
				{
					// File.length returns 0 for a path that does not exist, so such a path passes
					// the size check.
					long filesize = new File(filename).length();
					// The limit is in bytes. A 60000-byte file is rejected and the field keeps its
					// old path, while a file of exactly 50000 bytes is accepted.
					if (filesize > 50000) {
						MessageDialog.openMessage("Stor fil", "Filen du valde är ganska stor, det hade varit trevligt om du valde en som är mindre än 50 kB!");
						return;
					}
					imageUrl.setText(filename);
				}
			}
		});
		
		Button b = inputGrid.createInputControl("NO LABEL", Button.class, SWT.CHECK);
		b.setText(T.T("Använd OCR-nummer på fakturor"));
		register(button(b).bindTo("useOCR"));
		// The local grid is replaced, so the OCR group and every control after it are laid out in
		// the indented grid and not in the outer one.
		inputGrid = inputGrid.createIndentedInputGrid();
		Group group = inputGrid.createInputControl("NO LABEL", Group.class, SWT.NONE);
		group.setText(T.T("Inställningar för OCR-nummer"));
		
		InputGridWithHelp ig = group.createBody(InputGridWithHelp.class, SWT.NONE);
		ig.bindHelp(inputGrid);

		Spinner ocrLength = ig.createInputControl(T.T("Antal siffror:"), Spinner.class, SWT.BORDER);
		// The length is limited to between 6 and 30 digits.
		ocrLength.setMinimum(6);
		ocrLength.setMaximum(30);
		// requireThat ties this binding to useOCR being true, and the same condition is repeated
		// on each OCR control below.
		register(spinner(ocrLength).bindTo("ocrLength").requireThat("useOCR", true));

		ComboViewer ocrControlMethod = ig.createInputViewer(T.T("Kontrollsiffror:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		ocrControlMethod.setContentProvider(new ArrayContentProvider());
		ocrControlMethod.setLabelProvider(new EnumLabelProvider(
				T.T("Bara en kontrollsiffra"),
				T.T("Både längdsiffra och kontrollsiffra"),
				T.T("Modulus 11 (norge)"),
				T.T("137 Referens (finland)")));
		
		ocrControlMethod.setInput(OCRControlMethod.values());
		// When the template holds no value for ocrControlMethod, OCRControlMethod.Check is used.
		register(combo(ocrControlMethod).bindTo("ocrControlMethod").defaultValue(OCRControlMethod.Check).requireThat("useOCR", true));

		Text ocrPrefix = ig.createInputControl(T.T("De första siffrorna skall vara:"), Text.class, SWT.BORDER);
		// Only digits can be typed. The pattern ends in *, so an empty prefix is still allowed.
		ocrPrefix.addVerifyListener(new VerifyRegexListener("[0-9]*"));
		register(text(ocrPrefix).bindTo("ocrPrefix").requireThat("useOCR", true));
		
		// The label starts empty and is filled only by the refresh method of the listener below.
		final CLabel example = ig.createInputControl(T.T("Exempel:"), CLabel.class, SWT.NONE);

		registerStateListener(new IObjectStateListener<CupInvoiceSettingsTemplate>() {
			@Override
			public void stateChanged(String key, Map<? extends CupInvoiceSettingsTemplate, ? extends Object> value) {
				// Only the first key of the map is used. If the map is empty, next() throws
				// NoSuchElementException.
				CupInvoiceSettingsTemplate template = value.keySet().iterator().next();
				refresh(template);
			}
			@Override
			public void selectionChanged(
					Collection<? extends CupInvoiceSettingsTemplate> objects) {
				// Uses the first selected template in the same way, and throws if the collection
				// is empty.
				CupInvoiceSettingsTemplate template = objects.iterator().next();
				refresh(template);
			}
			private void refresh(CupInvoiceSettingsTemplate template) {
				String ocr;
				try {
					// "1023" is a fixed sample number, so the label shows how the current prefix,
					// length and check method would format it.
					ocr = OCR.make(template.ocrPrefix, template.ocrLength, template.ocrControlMethod, "1023");
				} catch (OCRException e) {
					// An invalid combination of settings therefore appears as the exception text
					// in the example label, and no dialog is raised.
					ocr = e.getMessage();
				}
				example.setText(ocr);
			}
		});
	}
}
