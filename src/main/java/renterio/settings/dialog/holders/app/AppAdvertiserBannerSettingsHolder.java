/*
 * Builds the form for a single app banner in the advertiser banners model. It offers a homepage
 * address, an image path filled from a file dialog, a checkbox combo of placements and a hide
 * checkbox. Each input is bound by field name through register with a ControlRegistrationBuilder,
 * so the names passed to bindTo must match the template's fields. The image path Text is
 * read-only, and only the Browse button changes it. New placement values default to every
 * BannerPlacement constant.
 */
package renterio.settings.dialog.holders.app;

import com.google.common.base.Supplier;

import common.Tuple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import modules.cup.iface.Cup;
import modules.web.advertisers.impl.AdvertiserBannerImpl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;

import renterio.CheckboxCombo;
import renterio.InputGrid;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.EnumLabelProvider;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.annotations.EmptySelectionStrategy;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.AdvertiserBannersModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsHolder.Multi
@AddRemove({"Ny banner","Ta bort"})
@SettingsTitle("Banners i app")
@SettingsPath("Cup/Turneringsapp/Annonsörer/Banners")
@EmptySelectionStrategy(EmptySelectionStrategy.EmptySelectionStrategies.HIDE)
@SettingsPermission({Cup.Resources.regman, Cup.Resources.cupAdmin})
@SettingsRequireModule(Cup.Modules.advertisers)
public class AppAdvertiserBannerSettingsHolder extends ViewerSettingsHolder<AdvertiserBannersModel.AdvertiserBannersModelTemplate> {

	public AppAdvertiserBannerSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(AdvertiserBannersModel.class));
		
	}

	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		Text url = inputGrid.createInputControl(common.T.T("Hemsideadress:"), Text.class, SWT.BORDER);
		register(ControlRegistrationBuilder.text(url).bindTo("url"));
		Tuple<Text, Button> tuple = inputGrid.createButtonInputControl(common.T.T("Bildadress:"), Text.class, SWT.BORDER);
		Text imageUrl = tuple.getFirst();
		// Not editable by typing; the Browse listener below is the only thing that sets this text.
		imageUrl.setEditable(false);
		register(ControlRegistrationBuilder.text(imageUrl).bindTo("imageUrl"));
		Button b = tuple.getSecond();
		b.setText(common.T.T("Bläddra..."));
		b.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				// The dialog opens on the currently active shell and is filtered to the four image
				// extensions listed.
				FileDialog fd = new FileDialog(Display.getCurrent().getActiveShell());
				fd.setText(common.T.T("Välj en bild som banner"));
				String [] filterExt = { "*.jpg", "*.jpeg", "*.png", "*.gif" };
				fd.setFilterExtensions(filterExt);
				String file = fd.open();
				// open returns null when the dialog is cancelled, and the current path is then
				// left unchanged.
				if(file != null) {
					imageUrl.setText(file);
				}
				
			}
			
		});
		CheckboxCombo placements = inputGrid.createInputViewer(common.T.T("Var i appen:"), CheckboxCombo.class, 0);
		placements.setLabelProvider(new CheckboxComboLabelProvider(new EnumLabelProvider(common.T.T("Info"), common.T.T("Grupper"), common.T.T("Lag"), common.T.T("Platser"))));
		placements.setContentProvider(new ArrayContentProvider());
		// The combo's choices are all BannerPlacement constants, in declaration order.
		placements.setInput(AdvertiserBannerImpl.BannerPlacement.values());
		// The supplier builds a fresh mutable ArrayList of every placement on each call, so a
		// default list is never shared between templates.
		register(ControlRegistrationBuilder.checkboxCombo(placements).bindTo("placements").defaultSupplier(new Supplier<List<AdvertiserBannerImpl.BannerPlacement>>() {
			@Override
			public List<AdvertiserBannerImpl.BannerPlacement> get() {
				return new ArrayList<>(Arrays.asList(AdvertiserBannerImpl.BannerPlacement.values()));
			}
		}));
		// Checkbox bound to the template's hidden field.
		Button hidden = inputGrid.createInputControl("Göm bannern:", Button.class, SWT.CHECK);
		register(ControlRegistrationBuilder.button(hidden).bindTo("hidden"));
	}
	
}
