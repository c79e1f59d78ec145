/*
 * Builds the settings page for OCR reference numbers on registrations. A master checkbox comes
 * first, followed by an indented group with the digit count, the check-digit method and a fixed
 * digit prefix. Each input is bound by property name to the RegClubFormSettingsModel templates and
 * is tied to the checkbox through requireThat. An example label under the inputs is recomputed
 * through OCR.make whenever a bound property changes or the selected template changes, so it shows
 * the values held in the template rather than the raw widget contents.
 */
package renterio.settings.dialog.holders.regman;

import common.OCR;
import common.T;

import java.util.Collection;
import java.util.Map;

import modules.cup.iface.Cup;
import modules.regman.iface.RegClubForm;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import renterio.Group;
import renterio.InputGrid;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.label.EnumLabelProvider;
import renterio.settings.InputGridWithHelp;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.RegClubFormSettingsModel;
import renterio.settings.dialog.models.regman.RegClubFormSettingsModel.RegClubFormSettingsTemplate;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.settings.object.IObjectStateListener;
import renterio.verifiers.VerifyRegexListener;

/**
 * Innehåller alla inställningar för OCR-nummer
 */
@SettingsPath("Anmälningar/Ekonomi")
@SettingsTags({ "Ekonomi", "OCR" })
@SettingsTitle("OCR-nummer")
@SettingsPermission({ Cup.Resources.regman, Cup.Resources.cupAdmin })
@SettingsRequireModule(not = Cup.Modules.invoices)
public class EconomyOCRNumbersSettingsHolder extends ViewerSettingsHolder<RegClubFormSettingsModel.RegClubFormSettingsTemplate> {

	public EconomyOCRNumbersSettingsHolder(SuperModel supermodel) {
		
		// Hands the base class the RegClubFormSettingsModel taken from the shared supermodel;
		// every bindTo name below is resolved against that model's templates.
		super(supermodel, supermodel.model(RegClubFormSettingsModel.class));
	}

	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		
		/*
		 * OCR enabled button
		 */
		
		Button ocrEnabled = inputGrid.createInputControl("", Button.class, SWT.CHECK);
		ocrEnabled.setText(T.T("Använd OCR-nummer"));
		// Master switch; the three bindings below name ocrEnabled in requireThat, so their
		// availability follows this box.
		register(ControlRegistrationBuilder.button(ocrEnabled).
				bindTo("ocrEnabled"));
		
		/*
		 * Inställningar för OCR-nummers
		 */
		
		inputGrid = inputGrid.createIndentedInputGrid();
		
		Group group = inputGrid.createInputControl("NO LABEL", Group.class, SWT.NONE);
		group.setText(T.T("Inställningar för OCR-nummer"));
		
		InputGridWithHelp ig = group.createBody(InputGridWithHelp.class, SWT.NONE);
		ig.bindHelp(inputGrid);
		
		Spinner ocrLength = ig.createInputControl(T.T("Antal siffror:"), Spinner.class, SWT.BORDER);
		// The spinner itself keeps values entered here between 6 and 30 digits.
		ocrLength.setMinimum(6);
		ocrLength.setMaximum(30);
		register(ControlRegistrationBuilder.spinner(ocrLength).
				bindTo("ocrLength").
				requireThat("ocrEnabled", true));
		
		ComboViewer ocrControlMethod = ig.createInputViewer(T.T("Kontrollsiffror:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		ocrControlMethod.setContentProvider(new ArrayContentProvider());
		ocrControlMethod.setLabelProvider(new EnumLabelProvider(
				T.T("Bara en kontrollsiffra (Modulus 10)"),
				T.T("Både längdsiffra och kontrollsiffra (Modulus 10)"),
				T.T("Modulus 11 (norge)"),
				T.T("137 Referens (finland)")));
		// Offers every OCRControlMethod constant; Check is registered as the default value for the
		// binding.
		ocrControlMethod.setInput(RegClubForm.OCRControlMethod.values());
		register(ControlRegistrationBuilder.combo(ocrControlMethod).
				bindTo("ocrControlMethod").
				defaultValue(RegClubForm.OCRControlMethod.Check).
				requireThat("ocrEnabled", true));
		
		Text ocrPrefix = ig.createInputControl(T.T("De första siffrorna skall vara:"), Text.class, SWT.BORDER);
		// Rejects any edit that would put a non-digit into the prefix; the star quantifier also
		// lets the field be cleared completely.
		ocrPrefix.addVerifyListener(new VerifyRegexListener("[0-9]*"));
		register(ControlRegistrationBuilder.text(ocrPrefix).
				bindTo("ocrPrefix").
				requireThat("ocrEnabled", true));
		
		/*
		 * Exempel
		 */
		
		final CLabel example = ig.createInputControl(T.T("Exempel:"), CLabel.class, SWT.NONE);
		registerStateListener(new IObjectStateListener<RegClubFormSettingsTemplate>() {

			@Override
			public void stateChanged(String property, Map<? extends RegClubFormSettingsTemplate, ? extends Object> modifications) {
				
				// Only the first modified template drives the example; the map is expected to hold
				// at least one entry, since next() on an empty key set throws
				// NoSuchElementException.
				RegClubFormSettingsTemplate template = modifications.keySet().iterator().next();
				refresh(template);
			}

			@Override
			public void selectionChanged(Collection<? extends RegClubFormSettingsTemplate> objects) {
				
				// Same rule for selection: the example follows the first selected template, and
				// the collection must not be empty.
				RegClubFormSettingsTemplate template = objects.iterator().next();
				refresh(template);
			}

			private void refresh(RegClubFormSettingsTemplate template) {
				
				String ocr;
				try
				{
					// Builds a sample OCR from the template's prefix, length and method around the
					// fixed input "1023", so changing any of the three settings changes the
					// preview.
					ocr = OCR.make(template.ocrPrefix, template.ocrLength, template.ocrControlMethod, "1023");
				}
				catch (OCR.OCRException e)
				{
					// When OCR.make rejects the combination, its exception message is shown in the
					// label instead of a number, giving feedback inline.
					ocr = e.getMessage();
				}
				example.setText(ocr);
			}
		});
	}
}
