/*
 * Provides the shared table and form for editing sponsors, and leaves three choices to subclasses.
 * Those choices are which sponsors appear (filter delegates to doFilter), which object a new
 * sponsor is attached to (init calls getSponsoredTemplate), and which placements the form offers
 * (getPlacements). The same two label providers render type and placement in both the table
 * columns and the combos, so a value reads the same in each. Each form control is registered with
 * a binding to a property of the sponsor template.
 */
package renterio.settings.dialog.holders.sponsors;

import com.google.common.base.Function;

import common.T;
import common.Tuple;

import modules.common.impl.SponsorImpl;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.label.EnumLabelProvider;
import renterio.settings.ITemplate;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SponsorsModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.settings.object.ObjectTemplate;

public abstract class SponsorsSettingsHolder extends
		ViewerSettingsHolder<SponsorsModel.SponsorModelTemplate> {

	/**
	 * Shared by the placement column and the placement combo so both show identical text for a
	 * placement.
	 */
	private ILabelProvider placementLabelProvider = new EnumLabelProvider(
			T.T("Sponsorsidan i appen"), T.T("Informationsidan i appen"),
			T.T("Resultatsidan i appen"), T.T("Lagsidan i appen"), T
					.T("Platssidan i appen"), T.T("Nyhetssidan i appen"), T
					.T("\u00d6verst p\u00e5 hemsidan"), T
					.T("Underst p\u00e5 hemsidan"));

	/**
	 * Shared by the type column and the type combo; the column does not use it for the Custom
	 * type.
	 */
	private ILabelProvider typeLabelProvider = new EnumLabelProvider(T
			.T("Organiserat av"), T.T("Sanktionerat av"), T
			.T("Generalsponsor"), T.T("Partner"), T.T("Sponsor"), T
			.T("Supporter"), T.T("Festivalsponsor"), T.T("Reklam"), T
			.T("Mer sport"), T.T("V\u00e4lj en egen typ..."));

	@Override
	public boolean filter(ITemplate t) {
		// Casts without a check, so any template other than a sponsor template throws
		// ClassCastException.
		return doFilter((SponsorsModel.SponsorModelTemplate) t);
	}

	@Override
	public void init(ITemplate t) {
		((SponsorsModel.SponsorModelTemplate) t).entity = getSponsoredTemplate();
	}

	@Override
	public void addColumns(TableColumnManager<SponsorsModel.SponsorModelTemplate> t) {
		t.addColumn("Namn").reflection("name");
		t.addColumn("Typ").label(
				new Function<SponsorsModel.SponsorModelTemplate, String>() {
					@Override
					public String apply(SponsorsModel.SponsorModelTemplate input) {
						// For the Custom type the user's own text is shown instead of the fixed
						// label.
						if (input.type == SponsorImpl.SponsorType.Custom) {
							return input.customSponsorType;
						} else {
							return typeLabelProvider.getText(input.type);
						}
					}
				});
		t.addColumn("Placering").width(150).label(
				new Function<SponsorsModel.SponsorModelTemplate, String>() {
					@Override
					public String apply(SponsorsModel.SponsorModelTemplate input) {
						// A sponsor with no placement shows an empty cell rather than passing null
						// to the label provider.
						return input.sponsorPlacement == null ? "" : placementLabelProvider
								.getText(input.sponsorPlacement);
					}
				});
		t.addColumn("L\u00e4nk").width(150).reflection("url");
	}

	public abstract ObjectTemplate getSponsoredTemplate();

	public abstract boolean doFilter(SponsorsModel.SponsorModelTemplate t);

	public SponsorsSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.sponsorsModel());
	}

	public abstract SponsorImpl.SponsorPlacement[] getPlacements();

	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		Text name = inputGrid.createInputControl(T.T("Namn:"), Text.class,
				SWT.BORDER);
		register(ControlRegistrationBuilder.text(name).bindTo("name"));

		ComboViewer sponsorType = inputGrid.createInputViewer(T.T("Typ:"),
				ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		register(ControlRegistrationBuilder.combo(sponsorType).bindTo("type"));

		// Allowing up to 100 visible items lets the whole type list open without a scrollbar.
		sponsorType.getCombo().setVisibleItemCount(100);
		sponsorType.setContentProvider(new ArrayContentProvider());
		sponsorType.setLabelProvider(typeLabelProvider);
		// Every SponsorType value is offered, while placements come from the subclass.
		sponsorType.setInput(SponsorImpl.SponsorType.values());

		Text customSponsorType = inputGrid.createInputControl(T
				.T("Egen sponsortyp:"), Text.class, SWT.BORDER);
		// Active only while the chosen type is Custom, which is the case where the type column
		// shows this text.
		register(ControlRegistrationBuilder.text(customSponsorType).bindTo("customSponsorType")
				.requireThat("type", SponsorImpl.SponsorType.Custom));

		Text url = inputGrid.createInputControl(T.T("L\u00e4nk:"),
				Text.class, SWT.BORDER);
		register(ControlRegistrationBuilder.text(url).bindTo("url"));

		Tuple<Text, Button> tuple = inputGrid.createButtonInputControl(T
				.T("Bildadress:"), Text.class, SWT.BORDER);
		final Text imageUrl = tuple.getFirst();
		// The image path cannot be typed; it changes only through the browse button below.
		imageUrl.setEditable(false);
		register(ControlRegistrationBuilder.text(imageUrl).bindTo("imageUrl"));
		Button imageButton = tuple.getSecond();
		imageButton.setText(T.T("Bl\u00e4ddra..."));
		imageButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// The dialog is parented to the current display's active shell, so it opens over
				// the settings dialog.
				FileDialog dialog = new FileDialog(Display.getCurrent()
						.getActiveShell());
				dialog.setText(T.T("V\u00e4lj en bild till sponsorn"));
				String[] filterExt = { "*.jpg", "*.jpeg", "*.png", "*.gif" };
				dialog.setFilterExtensions(filterExt);
				String filename = dialog.open();
				// open returns null when the dialog is cancelled, so the previous path is kept.
				if (filename != null) {
					imageUrl.setText(filename);
				}
			}
		});

		ComboViewer placement = inputGrid.createInputViewer(T
				.T("Placering:"), ComboViewer.class, SWT.DROP_DOWN
				| SWT.READ_ONLY);
		// The default placement is the subclass's first entry; getPlacements is called again
		// below, so it must return the same order each time.
		register(ControlRegistrationBuilder.combo(placement).bindTo("sponsorPlacement").defaultValue(
				getPlacements()[0]));

		// The content provider is set before setInput so the placement array can be turned into
		// combo items.
		placement.getCombo().setVisibleItemCount(100);
		placement.setContentProvider(new ArrayContentProvider());
		placement.setInput(getPlacements());
		placement.setLabelProvider(placementLabelProvider);

	}
}
