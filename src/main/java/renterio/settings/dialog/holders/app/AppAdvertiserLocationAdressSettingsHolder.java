/*
 * Edits a location's address with a map bound to latlng, fields for street and city, a nation
 * combo and a lookup button. Coordinates come from EntityAddressWrapper.generateCoordinates in two
 * ways. A GeocodeTask starts automatically when street, city or nation change on a new, fully
 * filled template. The button geocodes the single selected template on demand. Both paths write
 * latlng and postal into the template, call the model's handleSingleChange and refresh only that
 * template, and city and nation defaults come from the cup's own address.
 */
package renterio.settings.dialog.holders.app;

import com.google.common.base.Supplier;

import common.Tuple;
import common.Util;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import modules.common.iface.Nation;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.NationImpl;
import modules.cup.iface.Cup;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.async.AsyncTask;
import renterio.gmaps.GoogleMap;
import renterio.providers.content.CollectionContentProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.EmptySelectionStrategy;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.AdvertiserLocationsModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.settings.object.IObjectStateListener;
import renterio.util.GUI;

@SettingsHolder.Multi
@SettingsTitle("Adress till plats")
@SettingsPath("Cup/Turneringsapp/Annonsörer/Platser")
@EmptySelectionStrategy(EmptySelectionStrategy.EmptySelectionStrategies.HIDE)
@SettingsPermission({Cup.Resources.regman, Cup.Resources.cupAdmin})
@SettingsRequireModule(Cup.Modules.advertisers)
public class AppAdvertiserLocationAdressSettingsHolder extends ViewerSettingsHolder<AdvertiserLocationsModel.AdvertiserLocationsModelTemplate> {

	// Geocodes one template: runTask writes coordinates and postal code into it and then sleeps
	// 1000 ms, ignoring interruption. updateGUI reports the change to the model and refreshes the
	// template.
	private class GeocodeTask extends AsyncTask {
		private AdvertiserLocationsModel.AdvertiserLocationsModelTemplate template;
		public GeocodeTask(AdvertiserLocationsModel.AdvertiserLocationsModelTemplate template) {
			super(1000);
			this.template = template;
		}
		@Override
		protected void runTask() {
			EntityAddressWrapper.GeocodeResult result = EntityAddressWrapper.generateCoordinates(template.nation, template.street, template.city);
			template.latlng = Tuple.create(result.latitude, result.longitude);
			template.postal = result.postal;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				//Do nothing
			}
		}
		@Override
		protected void updateGUI() {
			getModel().handleSingleChange(template);
			internalRefresh(Collections.singleton(template));
		}
		/**
		 * Equality and hash depend only on the template id, so two tasks for id 5 are equal and
		 * both hash to 85.
		 */
		@Override
		public int hashCode() {
			return 17*template.id;
		}
		@Override
		public boolean equals(Object obj) {
			if(obj instanceof GeocodeTask) {
				return ((GeocodeTask)obj).template.id==template.id;
			} else {
				return false;
			}
		}
		
	}
	
	public AppAdvertiserLocationAdressSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(AdvertiserLocationsModel.class));
		
	}

	@Override
	protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {
		final GoogleMap map = new GoogleMap(inputGrid, 0);
		GridData md = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The map cell fills both directions, spans six rows and asks for a width of 300.
		md.verticalSpan = 6;
		md.widthHint = 300;
		md.grabExcessVerticalSpace = true;
		map.setLayoutData(md);
		register(ControlRegistrationBuilder.map(map).bindTo("latlng"));
		
		Text street = inputGrid.createInputControl(common.T.T("Gatuadress:"), Text.class, SWT.BORDER);
		register(ControlRegistrationBuilder.text(street).bindTo("street"));
		((GridData)street.getParent().getLayoutData()).horizontalSpan=1;
		Text city = inputGrid.createInputControl(common.T.T("Stad:"), Text.class, SWT.BORDER);
		((GridData)city.getParent().getLayoutData()).horizontalSpan=1;
		// Each call builds a new EntityAddressWrapper for the cup and returns its city as the
		// default.
		register(ControlRegistrationBuilder.text(city).bindTo("city").defaultSupplier(new Supplier<String>() {
			@Override
			public String get() {
				EntityAddressWrapper eaw = new EntityAddressWrapper(supermodel.getCup());
				return eaw.getCity();
			}
		}));
		ComboViewer nations = inputGrid.createInputViewer(common.T.T("Land:"), ComboViewer.class, SWT.READ_ONLY | SWT.DROP_DOWN);
		nations.setContentProvider(new CollectionContentProvider());
		// The nation combo lists every Nation entity.
		nations.setInput(NationImpl.getAll.getEntities(Nation.class));
		nations.setLabelProvider(new NameableLabelProvider("<'name'>", nations));
		((GridData)nations.getCombo().getParent().getLayoutData()).horizontalSpan=1;
		register(ControlRegistrationBuilder.combo(nations).bindTo("nation").defaultSupplier(new Supplier<Nation>() {
			@Override
			public Nation get() {
				EntityAddressWrapper eaw = new EntityAddressWrapper(supermodel.getCup());
				return eaw.getNation();
			}
		}));
		
		// Button placed through the grid with a single-space label so it takes an input row.
		final Button b = inputGrid.createInputControl(" ", Button.class, SWT.READ_ONLY | SWT.DROP_DOWN);
		((GridData)b.getParent().getLayoutData()).horizontalSpan=1;
		b.setText(common.T.T("Leta upp på kartan"));
		b.setImage(GUI.loadImage("images/silk/map_magnify.png", false));
		
		this.registerStateListener(new IObjectStateListener<AdvertiserLocationsModel.AdvertiserLocationsModelTemplate>() {

			@Override
			public void stateChanged(String key, Map<? extends AdvertiserLocationsModel.AdvertiserLocationsModelTemplate, ? extends Object> value) {
				// Only address fields start geocoding, and only for templates with non-empty city
				// and street, a nation and isNew set. Existing locations are geocoded only through
				// the button.
				if(key.equals("street") || key.equals("nation") || key.equals("city")) {
					for (AdvertiserLocationsModel.AdvertiserLocationsModelTemplate template : value.keySet()) {
						if(!Util.isNullOrEmpty(template.city) && !Util.isNullOrEmpty(template.street) && template.nation!=null) {
							if(template.isNew) {
								GeocodeTask task = new GeocodeTask(template);
								task.start();
							}
						}
					}
				}
				
			}

			@Override
			public void selectionChanged(Collection<? extends AdvertiserLocationsModel.AdvertiserLocationsModelTemplate> objects) {
				// Enabled exactly when one template is selected, since size at most 1 and not
				// empty means size 1.
				b.setEnabled(objects.size()<=1 && !objects.isEmpty());
			}
		});
		
		b.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Takes the first selected template, which is the only one because the button is
				// enabled just for a single selection. Here the geocoding runs directly in the
				// listener, not through a GeocodeTask.
				AdvertiserLocationsModel.AdvertiserLocationsModelTemplate template = getSelectedTemplates().iterator().next();
				EntityAddressWrapper.GeocodeResult result = EntityAddressWrapper.generateCoordinates(template.nation, template.street, template.city);
				template.latlng = Tuple.create(result.latitude, result.longitude);
				template.postal = result.postal;
				getModel().handleSingleChange(template);
				internalRefresh(Collections.singleton(template));
			}
			
		});
		
		
	}
	
}
