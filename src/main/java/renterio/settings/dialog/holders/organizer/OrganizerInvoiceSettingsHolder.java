/*
 * Builds the form for an organizer's invoice address and billing preferences, and binds each
 * control to a property of the organizer template. doBuildUI creates the controls in display order
 * on the shared InputGrid and registers each one by property name. The holder then keeps control
 * values and the selected template in step. The texts, the invoice-channel combo and the notes
 * field all edit the same OrganizerModel template that the main organizer holder edits.
 */
package renterio.settings.dialog.holders.organizer;

import common.T;

import modules.cup.impl.OrganizerImpl;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.label.EnumLabelProvider;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.OrganizerModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsPath("Arrangör/Fakturaadress")
@SettingsTitle("Fakturaadress")
public class OrganizerInvoiceSettingsHolder extends ViewerSettingsHolder<OrganizerModel.OrganizerTemplate> {

	public OrganizerInvoiceSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(OrganizerModel.class));
	}

	@Override
	protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {
		// Every text field follows the same two steps: the grid creates a labelled control, then
		// register with bindTo names the template property the control reads and writes.
		Text invoiceAtt = inputGrid.createInputControl(T.T("Att:"), Text.class, SWT.BORDER);
		this.register(ControlRegistrationBuilder.text(invoiceAtt).bindTo("invoiceAtt"));

		Text invoiceAddressLine1 = inputGrid.createInputControl(T.T("Adressrad 1:"), Text.class, SWT.BORDER);
		this.register(ControlRegistrationBuilder.text(invoiceAddressLine1).bindTo("invoiceAddressLine1"));

		Text invoiceAddressLine2 = inputGrid.createInputControl(T.T("Adressrad 2:"), Text.class, SWT.BORDER);
		this.register(ControlRegistrationBuilder.text(invoiceAddressLine2).bindTo("invoiceAddressLine2"));

		Text invoiceStreet = inputGrid.createInputControl(T.T("Gatuadress:"), Text.class, SWT.BORDER);
		this.register(ControlRegistrationBuilder.text(invoiceStreet).bindTo("invoiceStreet"));

		Text invoicePostal = inputGrid.createInputControl(T.T("Postkod:"), Text.class, SWT.BORDER);
		this.register(ControlRegistrationBuilder.text(invoicePostal).bindTo("invoicePostal"));

		Text invoiceCity = inputGrid.createInputControl(T.T("Stad:"), Text.class, SWT.BORDER);
		this.register(ControlRegistrationBuilder.text(invoiceCity).bindTo("invoiceCity"));

		Text invoiceEmail = inputGrid.createInputControl(T.T("E-postadress:"), Text.class, SWT.BORDER);
		this.register(ControlRegistrationBuilder.text(invoiceEmail).bindTo("invoiceEmail"));

		// The combo is read-only, so the user can only pick one of the InvoiceBy enum values and
		// cannot type free text.
		ComboViewer invoiceBy = inputGrid.createInputViewer(T.T("Föredrar faktura via:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		// 25 visible items is more than the enum offers here, so the whole list opens without
		// scrolling.
		invoiceBy.getCombo().setVisibleItemCount(25);
		invoiceBy.setContentProvider(new ArrayContentProvider());
		// EnumLabelProvider receives one display text per choice, in the order of the values set
		// as input on the next line.
		invoiceBy.setLabelProvider(new EnumLabelProvider("-", "Vanlig post", "E-post", "Elektronisk handelsformat"));
		invoiceBy.setInput(OrganizerImpl.InvoiceBy.values());
		// When the template has no value yet, the binding falls back to InvoiceBy.Unknown.
		this.register(ControlRegistrationBuilder.combo(invoiceBy).bindTo("invoiceBy").defaultValue(OrganizerImpl.InvoiceBy.Unknown));
		((GridData) invoiceBy.getCombo().getParent().getLayoutData()).horizontalSpan = 1;

		// A separator splits the invoice details from the free-form internal notes below it.
		inputGrid.createSeparator();

		// SWT.MULTI allows line breaks, and the 250-pixel height hint below gives the notes room
		// for several lines.
		Text internalNotes = inputGrid.createInputControl(T.T("Interna anteckningar:"), Text.class, SWT.BORDER | SWT.MULTI);
		((GridData) internalNotes.getLayoutData()).heightHint = 250;
		this.register(ControlRegistrationBuilder.text(internalNotes).bindTo("internalNotes"));
	}

}
