/*
 * Builds the main organizer form, covering name, organization number with an optional suffix,
 * link, country, contact details and notes, and binds each field to the OrganizerModel template. A
 * read-only customer number field is not bound to any property. A state listener derives its text
 * from the org number and suffix each time the selection or either of those two properties
 * changes. The other controls follow the same create-then-register pattern on the shared
 * InputGrid, in display order.
 */
package renterio.settings.dialog.holders.organizer;

import common.T;
import common.Util;

import java.util.Collection;
import java.util.Map;

import modules.common.iface.Nation;
import modules.common.impl.NationImpl;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.RowGrid;
import renterio.providers.content.EntityProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.OrganizerModel;
import renterio.settings.dialog.models.OrganizerModel.OrganizerTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.settings.object.IObjectStateListener;

@SettingsPath("Arrangör")
@SettingsTitle("Arrangör")
public class OrganizerSettingsHolder extends ViewerSettingsHolder<OrganizerModel.OrganizerTemplate> {

	public OrganizerSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(OrganizerModel.class));
	}

	@Override
	protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {
		Text name = inputGrid.createInputControl(T.T("Namn:"), Text.class, SWT.BORDER);
		this.register(ControlRegistrationBuilder.text(name).bindTo("name"));

		// A RowGrid inside one grid cell places the org number, the suffix label and the suffix
		// field on a single line, and removeMargins keeps that row flush with the other fields.
		RowGrid rg = inputGrid.createInputControl(T.T("Org.nummer:"), RowGrid.class, 0);
		rg.removeMargins();

		Text orgNumber = rg.createControl(Text.class, SWT.BORDER, true);
		this.register(ControlRegistrationBuilder.text(orgNumber).bindTo("orgNumber"));

		rg.createControl(Label.class, 0, false).setText(T.T("Unikt suffix:"));

		final Text orgNumberSuffix = rg.createControl(Text.class, SWT.BORDER, false);
		((GridData) orgNumberSuffix.getLayoutData()).widthHint = 80;
		this.register(ControlRegistrationBuilder.text(orgNumberSuffix).bindTo("orgNumberSuffix"));

		// The customer number is only displayed, never bound, so nothing the user types here can
		// reach the template.
		final Text customerNrLabel = inputGrid.createInputControl(T.T("Kundnummer"), Text.class, SWT.BORDER
				| SWT.READ_ONLY);

		// The listener keeps the derived customer number current after both selection changes and
		// edits.
		this.registerStateListener(new IObjectStateListener<OrganizerTemplate>() {

			@Override
			public void stateChanged(String key, Map<? extends OrganizerTemplate, ? extends Object> values) {
				// Only edits to the two inputs of the customer number trigger a recompute, and the
				// edited templates are passed on as if they had just been selected.
				if (key.equals("orgNumber") || key.equals("orgNumberSuffix"))
					selectionChanged(values.keySet());
			}

			@Override
			public void selectionChanged(Collection<? extends OrganizerTemplate> objects) {
				System.err.println("OK");

				// Only the first template is used, so with several templates selected the field
				// shows the customer number of the first one.
				OrganizerTemplate ot = Util.first(objects);

				if (ot != null) {
					// A null org number becomes an empty string, and the suffix is appended with a
					// hyphen only when it is not blank. For example, org number 123456-7890 with
					// suffix 2 gives 123456-7890-2, while a blank suffix leaves 123456-7890
					// unchanged.
					String customerNr = Util.coalesceString(ot.orgNumber, "");

					if (!StringUtils.isBlank(ot.orgNumberSuffix))
						customerNr += "-" + ot.orgNumberSuffix;

					customerNrLabel.setText(customerNr);
				} else {
					// With no template to show, the field is cleared so it does not keep the
					// previous organizer's number.
					customerNrLabel.setText("");
				}

			}

		});

		// The link field is read-only, yet it is still bound so that it shows the template's
		// value.
		Text link = inputGrid.createInputControl(T.T("Organisatörslänk:"), Text.class, SWT.BORDER | SWT.READ_ONLY);
		this.register(ControlRegistrationBuilder.text(link).bindTo("link"));

		ComboViewer nation = inputGrid.createInputViewer(T.T("Land:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		nation.getCombo().setVisibleItemCount(25);
		nation.setContentProvider(new EntityProvider<Nation>(Nation.class, NationImpl.getAll));
		// Each nation is labelled by its name property.
		nation.setLabelProvider(new NameableLabelProvider("<'name'>", nation));
		nation.setInput(new Object[0]);
		// New or empty templates default to Sweden.
		this.register(ControlRegistrationBuilder.combo(nation).bindTo("nation").defaultValue(NationImpl.getSweden()));
		((GridData) nation.getCombo().getParent().getLayoutData()).horizontalSpan = 1;

		inputGrid.createSeparator();

		Text contactName = inputGrid.createInputControl(T.T("Kontaktperson:"), Text.class, SWT.BORDER);
		this.register(ControlRegistrationBuilder.text(contactName).bindTo("contactName"));

		Text contactEmail = inputGrid.createInputControl(T.T("Kontakt epost:"), Text.class, SWT.BORDER);
		this.register(ControlRegistrationBuilder.text(contactEmail).bindTo("contactEmail"));

		Text contactPhone = inputGrid.createInputControl(T.T("Kontakt telefon:"), Text.class, SWT.BORDER);
		this.register(ControlRegistrationBuilder.text(contactPhone).bindTo("contactPhone"));

		inputGrid.createSeparator();

		// Multi-line field for internal notes, with a 250-pixel height hint like the one on the
		// invoice page.
		Text internalNotes = inputGrid.createInputControl(T.T("Interna anteckningar:"), Text.class, SWT.BORDER | SWT.MULTI);
		((GridData) internalNotes.getLayoutData()).heightHint = 250;
		this.register(ControlRegistrationBuilder.text(internalNotes).bindTo("internalNotes"));

	}

}
