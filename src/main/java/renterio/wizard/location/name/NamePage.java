/*
 * Builds the wizard page where a location gets a name, optional search tags and an optional area.
 * Two VerifyObjectListener instances match typed text against cached queries: nameVer against
 * existing non-area locations of the cup, and areaVer against area locations. A name match locks
 * the area combo to the matched location's parent and copies its tags. An area match lists that
 * area's other locations. Each edit of the name or area text runs validate(), which sets the
 * wizard's error or warning. save() hands everything to the wizard when the page is left or run.
 */
package renterio.wizard.location.name;

import common.T;
import common.Util;
import common.cache.Cached;
import common.cache.Taints;
import common.search.SearchTagWrapper;

import db.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import modules.common.iface.Capability.Feature;
import modules.common.iface.Location;
import modules.common.impl.LocationImpl;
import modules.lodging.impl.LodgingImpl;
import modules.lodging.impl.RestaurantImpl;
import modules.schedule.impl.ArenaImpl;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.Group;
import renterio.InputGrid;
import renterio.SelectionChangedListener;
import renterio.providers.content.EntityProvider;
import renterio.providers.label.SyncNameableLabelProvider;
import renterio.util.GUI;
import renterio.verifiers.VerifyObjectListener;
import renterio.wizard.WizardPage;
import renterio.wizard.location.CreateLocationWizard;
import renterio.wizard.location.address.AddressChapter;

public class NamePage extends WizardPage {
	/**
	 * Selects the cup's locations that have an 'Area' capability and whose parent, found by
	 * getLocationParent, is a location with a null cupId.
	 */
	@Cached(Taints.location)
	private static final Query getLocations = new Query(
			NamePage.class,
			  2,
			"SELECT l.* FROM entityView_locations AS l, locations AS earth \n"+
			"\t\tWHERE l.cupId = %d AND getLocationParent(l.id) = earth.id AND\n"+
			"\t\t\tearth.cupId IS NULL AND l.id IN (SELECT locationId FROM rel_locationCapabilities AS lc, capabilities AS c"+
			"\t\t\t\t\t\t\t\t\t\tWHERE c.feature = 'Area' AND c.id = lc.capabilityId)\n");

	/**
	 * Selects locations of one cup and one class that have no 'Area' capability, ordered by lft;
	 * it backs nameVer, so a typed name is compared with existing non-area locations.
	 */
	@Cached(Taints.location)
	private static final Query getArenas = new Query(
			NamePage.class,
			  3,
			"SELECT * FROM entityView_locations WHERE cupId = %d  \n"+
			"\t\tAND class = %d AND id NOT IN (SELECT locationId FROM rel_locationCapabilities AS lc, capabilities AS c"+
			"\t\t\t\t\t\t\t\t\t\tWHERE c.feature = 'Area' AND c.id = lc.capabilityId) ORDER BY lft ASC\n");

	private Text name, searchTags;
	private ComboViewer area;
	private CreateLocationWizard wizard;
	/**
	 * The selections of these verifiers drive the listeners below, validate() and save(): nameVer
	 * tracks the name field and areaVer the area combo.
	 */
	private VerifyObjectListener nameVer, areaVer;
	private Color red;
	private Group areaGroup;
	private Label areas;

	public NamePage(CreateLocationWizard wizard) {
		this.wizard = wizard;
	}

	@Override
	public Control createControl(Group g) {
		// The red color is registered with GUI.disposer against the group; validate() uses it to
		// mark the field that fails.
		red = GUI.SWTColor(GUI.RGB_RED);
		GUI.disposer(g, red);

		ColumnGrid body = g.createBody(ColumnGrid.class,0);
		InputGrid grid = body.createControl(InputGrid.class,0,false);

		name = grid.createInputControl(T.T("Namn:"), Text.class, SWT.BORDER);
		nameVer = new VerifyObjectListener(new EntityProvider<>(
			Location.class, getArenas),
			new SyncNameableLabelProvider("<'name'>", wizard.sh)
		);
		name.addVerifyListener(nameVer);

		// A matched name means the location already exists. The area combo is then locked to that
		// location's parent, or left blank when the parent is the earth root, and the location's
		// search tags are copied in. With no match, the combo is editable again.
		nameVer.addSelectionChangedListener(new SelectionChangedListener<Location>() {
			@Override
			public void selectionChanged(Location object) {
				if(object == null) {
					area.getCombo().setEnabled(true);
					return;
				}

				area.getCombo().setEnabled(false);

				if(object.getParent().equals(LocationImpl.getEarth())) {
					area.getCombo().setText("");
				}
				else {
					area.getCombo().setText( object.getParent().getName().get("name") );
					area.setSelection(new StructuredSelection(object.getParent()));
				}

				// Tags are joined with ", ", so tags a and b give "a, b". An empty tag set clears
				// the field, so tags from an earlier match do not linger.
				SearchTagWrapper stw = new SearchTagWrapper(object);
				if(!stw.getTags().isEmpty())
					searchTags.setText( Util.join(stw.getTags(), ", "));
				else
					searchTags.setText("");
			}
		});

		name.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				validate();
			}
		});

		searchTags = grid.createInputControl(T.T("Sökord:"), Text.class, SWT.BORDER);
		grid.createInputControl("", CLabel.class, SWT.NONE);

		area = grid.createInputViewer(T.T("Område:"), ComboViewer.class, SWT.BORDER);
		area.setContentProvider(new EntityProvider<>(Location.class,
				getLocations));
		area.setLabelProvider(new SyncNameableLabelProvider("<'name'>", wizard.sh));
		area.setSorter(new ViewerSorter());

		areaVer = new VerifyObjectListener(new EntityProvider<>(Location.class,
				getLocations), new SyncNameableLabelProvider("<'name'>", wizard.sh));

		// Both verifiers get white as their wrong color; red marking comes only from validate().
		areaVer.setWrongColor( new RGB(255,255,255) );
		nameVer.setWrongColor( new RGB(255,255,255) );
		areaVer.setInput( wizard.getEdition().getCup() );
		// The name verifier's input pairs the cup with LocationImpl.class, while the area verifier
		// and the combo take only the cup.
		nameVer.setInput(new Object[] {wizard.getEdition().getCup(), LocationImpl.class});

		area.setInput( wizard.getEdition().getCup() );
		area.getCombo().addVerifyListener(areaVer);
		// The area verifier also serves as a filter on the combo's items.
		area.addFilter(areaVer.getFilter( area ));

		areaGroup = body.createControl(Group.class, 0, true);
		areaGroup.setText(T.T("Andra platser i samma område:"));
		// The group stays hidden until areaVer reports a matched area.
		areaGroup.setVisible(false);
		ColumnGrid b = areaGroup.createBody(ColumnGrid.class,0);
		areas = b.createControl(Label.class, SWT.WRAP, true);
		areas.setText(T.T("%s kommer att bli ett helt nytt område och därför finns det inga andra platser här."));

		areaVer.addSelectionChangedListener(new SelectionChangedListener<Location>() {
			@Override
			public void selectionChanged(Location object) {
				if(object == null)
					areaGroup.setVisible(false);
				else {
					areaGroup.setVisible(true);
					// The matched area's child names are sorted before T.and joins them, so
					// children B and A are listed as A, then B.
					List<String> strings = new ArrayList<>();
					for(Location l : object.getChildren()) {
						strings.add( l.getName().get("name"));
					}
					Collections.sort(strings);
					areas.setText( T.and(strings) );
				}
			}

		});

		// Area edits also run validate(), because the area name's capital letter is checked there.
		area.getCombo().addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				System.err.println("COMBO:" + area.getCombo().getText());
				validate();
			}

		});

		return body;
	}

	@Override
	public String getLabel() {
		return T.T("Vad ska platsen heta?");
	}

	/**
	 * Checks run in a fixed order and the first failure wins: empty name, a name that does not
	 * start with a capital, an area name that does not start with a capital, then a clash with an
	 * existing location. Each branch sets both wizard messages, so a message from an earlier run
	 * is replaced.
	 */
	public void validate() {
		String locationName = name.getText();
		String areaName = area.getCombo().getText();

		if(locationName.isEmpty()) {
			wizard.setWarningMessage(null);
			wizard.setErrorMessage(T.T("Du måste skriva in ett namn!"));
			name.setBackground(red);
			area.getCombo().setBackground(null);
		}
		else if(locationName.toUpperCase().charAt(0) != locationName.charAt(0) ) {
			wizard.setWarningMessage(null);
			wizard.setErrorMessage(T.T("Namnet måste börja med stor bokstav"));
			name.setBackground(red);
			area.getCombo().setBackground(null);
		}
		else if(!areaName.isEmpty() && areaName.toUpperCase().charAt(0) != areaName.charAt(0) ) {
			wizard.setWarningMessage(null);
			wizard.setErrorMessage(T.T("Områdets namn måste börja med stor bokstav"));
			name.setBackground(null);
			area.getCombo().setBackground(red);
		}
		else {

			area.getCombo().setBackground(null);

			Class<?> clazz = wizard.getLocationClass();
			Location l = (Location) nameVer.getSelection();


			// A match is an error when the existing location already has the feature of the class
			// being created. Otherwise it is only a warning, because the new kind will share that
			// location. Classes other than arena, lodging and restaurant are checked against
			// Feature.Miscellaneous.
			if(l != null) {
				if(clazz == ArenaImpl.class) {
				    if(l.supportsFeature(Feature.Arena)) {
	                    wizard.setWarningMessage(null);
	                    wizard.setErrorMessage(T.T("Det finns redan en spelplats med det namnet!"));
	                    name.setBackground(red);
				    }
				    else {
                        wizard.setWarningMessage(T.T("Det finns redan en plats med samma namn.\nDin nya spelplats kommer att hamna på samma ställe."));
                        wizard.setErrorMessage(null);
                        name.setBackground(null);
                    }
                }
				else if(clazz == LodgingImpl.class) {
                    if(l.supportsFeature(Feature.Lodging)) {
                        wizard.setWarningMessage(null);
                        wizard.setErrorMessage(T.T("Det finns redan ett boende med det namnet!"));
                        name.setBackground(red);
                    }
                    else {
                        wizard.setWarningMessage(T.T("Det finns redan en plats med samma namn.\nDitt nya boende kommer att hamna på samma ställe."));
                        wizard.setErrorMessage(null);
                        name.setBackground(null);
                    }
				}
		        else if(clazz == RestaurantImpl.class) {
                    if(l.supportsFeature(Feature.Restaurant)) {
                        wizard.setWarningMessage(null);
                        wizard.setErrorMessage(T.T("Det finns redan en matplats med det namnet!"));
                        name.setBackground(red);
                    }
                    else {
                        wizard.setWarningMessage(T.T("Det finns redan en plats med samma namn.\nDin nya matplats kommer att hamna på samma ställe."));
                        wizard.setErrorMessage(null);
                        name.setBackground(null);
                    }
                } else {

                    if(l.supportsFeature(Feature.Miscellaneous)) {
                        wizard.setWarningMessage(null);
                        wizard.setErrorMessage(T.T("Det finns redan en plats med det namnet!"));
                        name.setBackground(red);
                    }
                    else {
                        wizard.setWarningMessage(T.T("Det finns redan en plats med samma namn.\nDin nya plats kommer att hamna på samma ställe."));
                        wizard.setErrorMessage(null);
                        name.setBackground(null);

                    }
                }
			}
			else {
				// No existing location has this name, so both messages and the name's red marking
				// are cleared.
				wizard.setWarningMessage(null);
				wizard.setErrorMessage(null);
				name.setBackground(null);
			}
		}
	}

	@Override
	public String getTipText() {
		return T.T("Välj först vilket namn platsen har. \nDärefter kan du om du vill lägga till sökord som hjälper era besökare hitta platsen i våra sökfunktioner. Ibland kan t.ex. en plats ha flera olika namn.\n\nOm du vill kan du slutligen också dela in alla dina platser i områden för att lättare kunna administrera dem. Det kan t.ex. vara ett effektivt verktyg när du schemalägger turneringen. ");
	}

	@Override
	public void init() {
		// With no stored name, validate() runs at once so the empty-name error appears. Otherwise
		// the stored values are restored, and setting the texts fires the modify listeners, which
		// run validate().
		if(wizard.getName().isEmpty())
			validate();
		else {
			name.setText(wizard.getName());
			area.getCombo().setText(wizard.getAreaName());
			searchTags.setText(wizard.getSearchTags());
		}
	}

	@Override
	public boolean leave() {
		// Leaving and running the page both store the inputs through save().
		return save();
	}

	@Override
	public boolean run() {
		return save();
	}

	/**
	 * The address chapter is used only when no existing location matched, since a matched location
	 * is reused. The area comes from areaVer's match, while its typed name is stored as well, so a
	 * new area name can reach the wizard with a null area. The method returns true in every case,
	 * so it never blocks leaving or finishing the page.
	 */
	public boolean save() {
		Location l = ((Location) nameVer.getSelection());
		wizard.getChapter(AddressChapter.class).use(l == null);
		wizard.setLocation(l);
		wizard.setLocationName(GUI.getText(name));
		wizard.setSearchTags(GUI.getText(searchTags));
		wizard.setArea( (LocationImpl) areaVer.getSelection());
		wizard.setAreaName( GUI.getText(area.getCombo()));
		return true;
	}

	@Override
	public boolean isHidden() {
		return false;
	}
}
