/*
 * Shows a map with a marker for each Team of a conference and read-only address fields beside it.
 * Clicking a marker looks up a registration club by the event's id and fills in its street, city,
 * postal code and nation. The fields are created after the markers and are only written from the
 * click listener.
 */
package renterio.dialog;

import common.T;

import modules.EntityFactory;
import modules.common.impl.EntityAddressWrapper;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.Team;
import modules.cup.impl.RegistrationClubImpl;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.gmaps.GMarker;
import renterio.gmaps.GTitleEvent;
import renterio.gmaps.GTitleListener;
import renterio.gmaps.GoogleMap;

public class ConferenceMapDialog extends TitleAreaDialog {
	
	private GoogleMap map;
	private Conference conference;
	private Text street,city,code,nation;
	
	public ConferenceMapDialog(Conference conference) {
		super(Display.getDefault().getActiveShell());	
		this.conference = conference;
	}
	
	@Override
	protected Control createDialogArea(Composite parent){
		new Label(parent,SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		ColumnGrid cg = new ColumnGrid(parent,SWT.NONE);
		cg.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_CENTER));
		
		new Label(parent,SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		map = cg.createControl(GoogleMap.class, SWT.NONE,false,350);
		map.addTitleListener(new GTitleListener() {
			public void changed(GTitleEvent event) {
				if(event.is(GTitleEvent.EventType.click)) {
					// The event id is taken as a registration club id, matching the regClub
					// objects given to map.add below.
					RegistrationClub rc = EntityFactory.get(event.getId(), RegistrationClubImpl.class);
					EntityAddressWrapper eaw = new EntityAddressWrapper(rc);
					street.setText(eaw.getStreet());
					city.setText(eaw.getCity());
					code.setText(eaw.getPostal());
					// A club without a nation clears the field, so the previous club's country
					// does not linger.
					if(eaw.getNation() != null)
						nation.setText(eaw.getNation().getName().get("name"));
					else 
						nation.setText("");
				}
			}
		});
		map.enableDrag(false);
		map.load();
		
		for(BaseTeam team : conference.getTeams()) {
			// Only Team instances get a marker; other BaseTeam kinds in the conference are
			// skipped.
			if(team instanceof Team) {
				GMarker marker = map.add(team.getRegClub(), GMarker.Icons.Sport);
				marker.show(true);
			}
		}
		// The click listener writes into these fields, so they must exist before any click is
		// handled.
		InputGrid ig = cg.createControl(InputGrid.class, SWT.NONE, false);
		street 	= ig.createInputControl(T.T("Gatuadress:"), Text.class, SWT.READ_ONLY);
		city 	= ig.createInputControl(T.T("Stad:"), Text.class, SWT.READ_ONLY);
		code	= ig.createInputControl(T.T("Postnummer:"), Text.class, SWT.READ_ONLY);
		nation	= ig.createInputControl(T.T("Land:"), Text.class, SWT.READ_ONLY);
		
		return cg;
	}
}
