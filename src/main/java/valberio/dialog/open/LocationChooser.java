/*
 * Lists the current cup's locations in a searchable choice panel, each labelled by the "name"
 * entry of its name map. Selection changes update the owning OpenDialog: Open is disabled with a
 * warning when the selection is empty, and enabled with a singular or plural hint otherwise. run
 * then adds one LocationFolder per selected location to the main panel.
 */
package valberio.dialog.open;

import common.context.Context;

import valberio.ChoicePanel;
import valberio.MainPanel;
import valberio.SearchChoicePanel;
import valberio.source.LocationFolder;

import java.util.List;

import modules.common.iface.Location;
import modules.common.impl.LocationImpl;

public class LocationChooser extends SearchChoicePanel <Location> {
	/**
	 * Set only by the selection listener below, and run reads it.
	 */
	protected List<Location> selection;
	private OpenDialog dialog;

	public LocationChooser(final OpenDialog d) {
	    super (common.T.T("Sök plats"));
		this.dialog = d;

		setLabels(new ChoicePanel.Labels<Location>() {
			public String getLabel(Location object) {
				return object.getName().get("name");
			}
		});

		List<Location> locations = LocationImpl.getLocationsByCup.getEntities(Location.class, Context.getContext().getCupId(), LocationImpl.class);
		setContent(locations);

		setSelectionListener(new ChoicePanel.SelectionListener<Location>() {
			 @Override
			 public void selectionChanged(List<Location> selection) {
				  LocationChooser.this.selection = selection;
				  if (selection.isEmpty()) {
					  dialog.setWarning(common.T.T("Du måste välja åtminstone en plats!"));
					  dialog.open.setEnabled(false);
				  } else if (selection.size() == 1) {
					  dialog.setInformation(common.T.T("Klicka på öppna för att öppna den valda platsen."));
					  dialog.open.setEnabled(true);
				  } else {
					  dialog.setInformation(common.T.T("Klicka på öppna för att öppna de valda platserna."));
					  dialog.open.setEnabled(true);
				  }
			 }
		});

	}
	public void run(MainPanel mainPanel) {
        for (Location location : selection) {
            // Each location folder also receives the main panel itself, not just the location.
            LocationFolder folder = new LocationFolder(location, mainPanel);
            mainPanel.add(folder);
        }
	}
    /**
     * Entry hook that only calls refreshSelection on the search panel.
     */
    public void init() {
        refreshSelection();
    }
}
