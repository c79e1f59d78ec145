/*
 * Shows and edits the contact persons attached to a lodging location, grouped by responsibility
 * type. The outer composite stacks three pages in a StackLayout: a manager page (object number
 * field, type combo, contact list), an edit form, and a saving spinner. Handlers switch pages by
 * setting layout.topControl and calling layout(). Picking a type stores selectedType and calls
 * refreshContacts, which builds one ContactControl row per person on the location that type maps
 * to. Saving from the edit form runs through an AsyncTask, then returns to the manager page and
 * rebuilds the list.
 */
package renterio.location;

import common.T;
import common.Tuple;

import java.util.ArrayList;
import java.util.List;

import modules.common.iface.Location;
import modules.common.iface.LocationContactPerson;
import modules.common.iface.Setting;
import modules.common.impl.LocationContactPersonImpl;
import modules.common.impl.LocationImpl;
import modules.lodging.iface.Lodging;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.ImageButton;
import renterio.InputGrid;
import renterio.LoadingSpinner;
import renterio.RowGrid;
import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.async.AsyncTask;
import renterio.providers.ViewerHandler;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.SyncNameableLabelProvider;
import renterio.util.GUI;
import renterio.verifiers.VerifyObjectListener;

/**
 * The nested controls reach back into this composite's layout, create, manager, spinner, sh and
 * refreshContacts, so those fields form the state shared by all pages.
 */
public class LodgingContactControl extends Composite implements LocationHolder {
	private ColumnGrid contacts;
	private ComboViewer viewer;
	private Location lodging;
	private SelectionHandler sh;
	private Types selectedType;
	private Button newButton;
	/**
	 * Only the topControl child is visible, and a change to topControl takes effect only after a
	 * following call to layout().
	 */
	private StackLayout layout = new StackLayout();
	private EditContactControl create;
	private ColumnGrid manager;
	private Composite spinner;
	private Text objectnr;
	/**
	 * Phone categories with translated labels; createPhoneNumber chooses an icon for each
	 * constant.
	 */
	public static enum PhoneNumberTypes {
		home(T.T("Hem")), mobile(T.T("Mobil")),work(T.T("Arbete")),other(T.T("Okänt"));
		private String swe;
		private PhoneNumberTypes(String svenska){swe=svenska;}
		public String swe(){
			return swe;
		}
	}
	/**
	 * Control that displays one persons' information
	 * like name, title and phone numbers.
	 *
	 */
	public static class ContactControl extends Composite {
		private CLabel label;
		private CLabel title;
		private Composite numbers;
		/**
		 * Must be set through setLodgingContactControl before the edit or remove button is
		 * clicked, because both handlers dereference it.
		 */
		private LodgingContactControl control;
		private Location location;
		private Types type;
		private LocationContactPerson person;
		private SelectionHandler sh;
		public ContactControl(Composite parent, int style) {
			super(parent, style);
            FormLayout layout = new FormLayout();
            GUI.removeSpacing(layout);
            GUI.removeMargings(layout);
            setLayout(layout);
            // Placeholder texts are replaced by setPerson.
            label = new CLabel(this, SWT.CENTER);
            label.setText(T.T("Kalle Exempel"));
            title = new CLabel(this, SWT.CENTER);
            GUI.setGray(title);
            GUI.setSmall(title);
            title.setText(T.T("Vaktmästare"));

            // Three equal-width columns; each non-blank number adds one cell, so a person with all
            // four numbers gets a second row holding the fourth.
            numbers = new Composite(this, 0);
            GridLayout gl = new GridLayout(3, true);
            GUI.removeMargings(gl);
            GUI.removeSpacing(gl);
            numbers.setLayout(gl);
            ImageButton edit = new ImageButton(this, 0);
            edit.setImage("images/silk/pencil.png");
            // Flips the outer stack to the edit form and loads it with this row's type, person and
            // location.
            edit.addSelectionListener(new SelectionAdapter() {
            	public void widgetSelected(SelectionEvent e) {
            		control.layout.topControl = control.create;
            		control.create.setPerson(type, person, location);
            		control.layout();
            	}
			});
            ImageButton remove = new ImageButton(this, 0);
            remove.setImage("images/silk/cross.png");
            remove.addSelectionListener(new SelectionAdapter() {
            	// After removal the whole list is rebuilt, so the row for the removed person is
            	// gone.
            	public void widgetSelected(SelectionEvent e) {
            		person.remove();
            		control.refreshContacts();
            	}
			});

            // Widgets are placed by a chain of attachments. The name label sits at the left, 150
            // wide; edit is 24 px right of the label; remove is 6 px right of edit; numbers is 24
            // px right of remove. Moving one of them shifts the ones after it.
            FormData data = new FormData();
            data.left = new FormAttachment(0, 0);
            data.top = new FormAttachment(0, 0);
            data.width = 150;
            label.setLayoutData(data);

            data = new FormData();
            data.left = new FormAttachment(0, 0);
            // A negative offset puts the title's top 5 px above the label's bottom, pulling the
            // two lines closer.
            data.top = new FormAttachment(label, -5);
            data.width = 150;
            title.setLayoutData(data);

            data = new FormData();
            data.left = new FormAttachment(remove, 24);
            data.top = new FormAttachment(0, 0);
            numbers.setLayoutData(data);

            data = new FormData();
            data.left = new FormAttachment(edit, 6);
            data.top = new FormAttachment(0, 3);
            remove.setLayoutData(data);

            data = new FormData();
            data.left = new FormAttachment(label, 24);
            data.top = new FormAttachment(0, 3);
            edit.setLayoutData(data);
		}
		public void setLodgingContactControl(LodgingContactControl control) {
			this.control = control;
		}
		/**
		 * Keeps the context the edit button needs, shows the name, shows the title or an empty
		 * string when it is null, then adds one cell per non-blank phone in the order home, work,
		 * mobile, other.
		 */
		public void setPerson(Types type, LocationContactPerson person, Location location, SelectionHandler sh) {
			this.location = location;
			this.type = type;
			this.person = person;
			this.sh = sh;
			label.setText(person.getNameString());
			String title = person.getTitle();
			if(title != null) {
				this.title.setText(title);
			} else {
				this.title.setText("");
			}
			createPhoneNumber(PhoneNumberTypes.home, person.getHomePhone());
			createPhoneNumber(PhoneNumberTypes.work, person.getWorkPhone());
			createPhoneNumber(PhoneNumberTypes.mobile, person.getMobilePhone());
			createPhoneNumber(PhoneNumberTypes.other, person.getOtherPhone());
		}

		/**
		 * Returns false and adds nothing for null, empty or whitespace-only numbers, so a value of
		 * "   " leaves no cell; otherwise it adds an icon label with the number and returns true.
		 */
		private boolean createPhoneNumber(PhoneNumberTypes type,
				String string) {
			if(StringUtils.isBlank(string))
				return false;
			CLabel label = new CLabel(numbers, 0);
			switch(type) {
				case home: GUI.setImage(label, "images/silk/house.png"); break;
				case work: GUI.setImage(label, "images/silk/building.png"); break;
				case mobile: GUI.setImage(label, "images/silk/phone.png"); break;
				case other: GUI.setImage(label, "images/silk/telephone.png"); break;
			}
			label.setText(string);
			return true;
		}
	}
	/**
	 * The same form serves two modes. setType prepares adding a new person, with the name combo
	 * enabled and person null. setPerson prepares editing an existing one, with the name combo
	 * disabled.
	 */
	public class EditContactControl extends ColumnGrid {
		private ComboViewer name;
		private Text title;
		private Text homeNr;
		private Text cellNr;
		private Text workNr;
		private Text otherNr;
		private Button saveButton;
		private Button cancelButton;
		private Types type;
		private Location location;
		private LocationContactPerson person;
		private CLabel label;
		private VerifyObjectListener verifyName;
		public EditContactControl(Composite parent, int style) {
			super(parent, style);
			removeMargins();
			setSpacing(3);

			// Heading whose text setType and setPerson rewrite for each mode.
			label = createControl(CLabel.class, SWT.CENTER, false);
			label.setText(T.T("Lägg till områdesansvarig"));
			GUI.setBold(label);

			InputGrid ig = createControl(InputGrid.class, 0, true);
			name = ig.createInputViewer(T.T("Namn:"), ComboViewer.class, 0);
			name.setContentProvider(new ListContentProvider());
			name.setLabelProvider(new SyncNameableLabelProvider("<'name'>", sh));
			// A second listener matches typed text against the known persons. When it reports a
			// person, that person's numbers are copied into the phone fields, so choosing an
			// existing name fills its numbers; setPhoneNumbers clears first and accepts null.
			verifyName = new VerifyObjectListener(new ListContentProvider(), new SyncNameableLabelProvider("<'name'>", sh));
			verifyName.setWrongColor(new RGB(255, 255, 255));
			verifyName.addSelectionChangedListener(new SelectionChangedListener<LocationContactPerson>() {
				@Override
				public void selectionChanged(LocationContactPerson object) {
					setPhoneNumbers(object);

				}
			});
			// The verifier listens to typing in the combo and also supplies a filter for the
			// combo's entries; ViewerSorter orders the entries by label text.
			name.getCombo().addVerifyListener(verifyName);
			name.addFilter(verifyName.getFilter(name));
			name.setSorter(new ViewerSorter());

			title = ig.createInputControl(T.T("Titel:"), Text.class, SWT.BORDER);
			ig.createSpacing();
			// Phone fields are laid out in two rows of two: mobile and home, then work and other.
			// The second row has an empty caption so it lines up under the first.
			RowGrid rg = ig.createInputControl(T.T("Telefonnummer: "), RowGrid.class, 0);
			rg.removeMargins();
			CLabel l = rg.createControl(CLabel.class, 0, false);
			GUI.setImage(l, "images/silk/phone.png");
			l.setToolTipText(T.T("Kontaktpersonens mobilnummer"));
			l.setText(":");
			cellNr = rg.createControl(Text.class, SWT.BORDER, true);
			l = rg.createControl(CLabel.class, 0, false);
			GUI.setImage(l, "images/silk/house.png");
			l.setToolTipText(T.T("Kontaktpersonens hemnummer"));
			l.setText(":");
			homeNr = rg.createControl(Text.class, SWT.BORDER, true);
			rg = ig.createInputControl("", RowGrid.class, 0);
			rg.removeMargins();
			l = rg.createControl(CLabel.class,  0, false);
			GUI.setImage(l, "images/silk/building.png");
			l.setToolTipText(T.T("Kontaktpersonens jobbnummer"));
			l.setText(":");
			workNr = rg.createControl(Text.class, SWT.BORDER, true);
			l = rg.createControl(CLabel.class,  0, false);
			GUI.setImage(l, "images/silk/telephone.png");
			l.setToolTipText(T.T("Annat telefonnummer till kontaktpersonen"));
			l.setText(":");
			otherNr = rg.createControl(Text.class, SWT.BORDER, true);

			rg = createControl(RowGrid.class, 0, false);
			rg.createControl(Label.class, 0, true);
			saveButton = rg.createControl(Button.class, 0, false);
			saveButton.setText(T.T("Spara"));
			GUI.setImage(saveButton, "images/silk/disk.png");
			saveButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// The spinner page is shown before the task starts. Data changes happen in
					// runTask, and the switch back to the list happens in updateGUI.
					LodgingContactControl.this.layout.topControl = spinner;
					LodgingContactControl.this.layout();
					new AsyncTask() {
						@Override
						protected void runTask() {
							// Person is null only in add mode, and then a new person is
							// constructed for the stored location with the typed name and title.
							// In edit mode only the title changes, since the name combo is
							// disabled. Phones are written in both modes, in the argument order
							// home, work, mobile, other.
							if(person == null) {
								person = LocationContactPersonImpl.construct(sh.getEdition(), location, GUI.getText(name.getCombo()), GUI.getText(title));
							} else {
								person.setTitle(GUI.getText(title));
							}
							person.setPhones(GUI.getText(homeNr), GUI.getText(workNr), GUI.getText(cellNr), GUI.getText(otherNr));
						}

						@Override
						protected void updateGUI() {
							// Back to the list, rebuilt so the new or changed person appears.
							LodgingContactControl.this.layout.topControl = manager;
							refreshContacts();
							LodgingContactControl.this.layout();
						}
					}.start();
				}
			});

			cancelButton = rg.createControl(Button.class, 0, false);
			cancelButton.setText(T.T("Ångra"));
			GUI.setImage(cancelButton, "images/silk/arrow_undo.png");
			cancelButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// Returns to the list without saving; the form keeps its contents until the
					// next setType or setPerson resets them.
					LodgingContactControl.this.layout.topControl = manager;
					LodgingContactControl.this.layout();
				}
			});
		}
		/**
		 * Clears all four fields, then fills only the non-blank numbers. A person with only a
		 * mobile number leaves the home, work and other fields empty, and null leaves all four
		 * empty.
		 */
		public void setPhoneNumbers(LocationContactPerson person) {
			cellNr.setText("");
			homeNr.setText("");
			workNr.setText("");
			otherNr.setText("");
			if(person != null) {
				if(!StringUtils.isBlank(person.getHomePhone()))
					homeNr.setText(person.getHomePhone());
				if(!StringUtils.isBlank(person.getWorkPhone()))
					workNr.setText(person.getWorkPhone());
				if(!StringUtils.isBlank(person.getMobilePhone()))
					cellNr.setText(person.getMobilePhone());
				if(!StringUtils.isBlank(person.getOtherPhone()))
					otherNr.setText(person.getOtherPhone());
			}
		}
		/**
		 * Add mode: clearing person makes the save handler construct a new one. The heading uses
		 * the type's translated name in lower case. The combo and the verifier each get their own
		 * list copy of every person in the current edition.
		 */
		public void setType(Types type, Location location) {
			this.type = type;
			this.location = location;
			person = null;
			label.setText(T.T("Lägg till X", type.toString().toLowerCase()));
			title.setText("");
			cellNr.setText("");
			homeNr.setText("");
			workNr.setText("");
			otherNr.setText("");
			saveButton.setEnabled(true);
			name.getCombo().setEnabled(true);
			List<LocationContactPerson> persons = LocationContactPersonImpl.getByEdition(sh.getEdition());
			verifyName.setInput(new ArrayList<LocationContactPerson>(persons));
			name.setInput(new ArrayList<LocationContactPerson>(persons));
		}
		/**
		 * Edit mode: the name combo is disabled but shows the person's name, so a save can change
		 * only the title and the phones.
		 */
		public void setPerson(Types type, LocationContactPerson person, Location location) {
			this.type = type;
			this.location = location;
			this.person = person;
			label.setText(T.T("Ändra på X (Y)", person.getNameString(), type));
			setPhoneNumbers(person);
			title.setText(person.getTitle() != null ? person.getTitle() : "");
			saveButton.setEnabled(true);
			name.getCombo().setEnabled(false);
			List<LocationContactPerson> persons = LocationContactPersonImpl.getByEdition(sh.getEdition());
			verifyName.setInput(persons);
			name.setInput(persons);
			name.getCombo().setText(person.getNameString());
		}
	}
	/**
	 * Responsibility levels whose toString gives the translated label. location() maps each one to
	 * a location: area to the parent, location to the lodging itself, lodging to its first Lodging
	 * child.
	 */
	private static enum Types {
		area(T.T("Områdesansvarig")), location(T.T("Förläggningsvärd")), lodging(T.T("Kontaktperson"));
		private String name;

		private Types(String name){
			this.name = name;
		}
		public String toString(){
			return name;
		}
	}

	/**
	 * All three pages (create, manager, spinner) are children of this composite so the StackLayout
	 * can switch among them; the manager page is shown first.
	 */
	public LodgingContactControl(Composite parent, int style) {
		super(parent, style);
		layout.marginHeight = 18;
		layout.marginWidth = 18;
		setLayout(layout);

		create = new EditContactControl(this, 0);
		manager = new ColumnGrid(this, 0);

		manager.removeMargins();
		manager.setSpacing(3);
		layout.topControl = manager;

		InputGrid ig = manager.createControl(InputGrid.class, 0, false);
		ig.removeMargins();
		objectnr = ig.createInputControl(T.T("Objektnummer"), Text.class, SWT.BORDER);
		// Writes the field into the "objectnr" setting only when the text differs from the stored
		// value, so the setText in setLocation, which fires this listener with the stored value,
		// does not write it back. It dereferences lodging, so it relies on setLocation having run.
		objectnr.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				Setting s = lodging.getSetting("objectnr");
				if(!s.get().equals(objectnr.getText())) {
					s.set(objectnr.getText());
				}
			}
		});
		Tuple<ComboViewer, Button> tuple = ig.createBInputViewer(T.T("Välj ansvarsområde:"), ComboViewer.class, SWT.READ_ONLY);
		newButton = tuple.getSecond();
		GUI.setImage(newButton, "images/silk/add.png");
		newButton.setText(T.T("Lägg till..."));
		// Opens the edit form in add mode for the chosen type and the location that type maps to.
		newButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				layout.topControl = create;
				create.setType(selectedType, location());
				layout();
			}
		});
		this.viewer = tuple.getFirst();
		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setInput(Types.values());
		viewer.addSelectionChangedListener(new SelectionChangedListener<LodgingContactControl.Types>() {
			@Override
			public void selectionChanged(Types object) {
			 	// The type is stored before refreshContacts runs, because refreshContacts switches
			 	// on it.
			 	selectedType = object;
			 	refreshContacts();
			}
		});

		manager.createControl(Composite.class, 0, false, 3);

		contacts = manager.createControl(ColumnGrid.class, 0, true);
        contacts.removeSpacing();
        contacts.removeMargins();

        // Page shown while a save is running.
        spinner = new Composite(this, 0);
        spinner.setLayout(new GridLayout(1, false));

        LoadingSpinner ls = new LoadingSpinner(spinner, 2);
        ls.setText(T.T("Sparar..."));
        GridData gdata = new GridData(GridData.FILL_BOTH);
        ls.setLayoutData(gdata);
	}

	/**
	 * Returns the location the contacts of selectedType belong to. It returns null when no child
	 * is a Lodging; refreshContacts disables the add button in that case.
	 */
	private Location location() {
		if(selectedType == Types.area)
			return lodging.getParent();
		else if(selectedType == Types.location)
			return lodging;
		else {
			for(Location c : lodging.getChildren())
				if(c instanceof Lodging)
					return c;
			return null;
		}
	}

	@Override
	public void setLocation(Location lodging) {
		this.lodging = lodging;
		objectnr.setText(lodging.getSetting("objectnr").get());
		ViewerHandler.select(viewer);
	}

	/**
	 * Re-enables the add button, empties the list and rebuilds it for selectedType, which must be
	 * non-null. Each branch shows either one gray hint label or one ContactControl per person, and
	 * some branches disable adding again.
	 */
	private void refreshContacts() {
		newButton.setEnabled(true);
		contacts.clear();
		List<LocationContactPerson> persons = new ArrayList<LocationContactPerson>();
		switch(selectedType) {
			case area:
				// A lodging whose parent is the Earth root belongs to no area, so there is nobody
				// to list and no area to add a person to; the hint names the lodging and adding is
				// disabled.
				if(lodging.getParent().equals(LocationImpl.getEarth())) {
					CLabel label = contacts.createControl(CLabel.class, SWT.WRAP, false);
					GUI.setGray(label);
					label.setText(T.T("X ligger inte i något område. \nSe under 'Kontaktinfo' om du vill organisera dina platser i områden.",
							lodging.getName().format("<'name'>")));
					newButton.setEnabled(false);
				} else {
					persons = LocationContactPersonImpl.getByLocation(sh.getEdition(), lodging.getParent());
					if(persons.isEmpty()) {
						CLabel label = contacts.createControl(CLabel.class, SWT.WRAP, false);
						GUI.setGray(label);
						label.setText(T.T("Ingen områdesansvarig är tillagd än så länge. \nTryck på lägg till för att lägga till en eller flera ansvariga."));
					} else for(LocationContactPerson person : persons) {
						ContactControl cc = contacts.createControl(ContactControl.class, 0, false);
						cc.setLodgingContactControl(this);
						cc.setPerson(selectedType, person, lodging.getParent(), sh);
					}
				}
				break;
			case location:
				persons = LocationContactPersonImpl.getByLocation(sh.getEdition(), lodging);
				if(persons.isEmpty()) {
					CLabel label = contacts.createControl(CLabel.class, SWT.WRAP, false);
					GUI.setGray(label);
					label.setText(T.T("Ingen förläggningsvärd är tillagd än så länge. \nTryck på lägg till för att lägga till en eller flera förläggningsvärdar."));
				} else for(LocationContactPerson person : persons) {
					ContactControl cc = contacts.createControl(ContactControl.class, 0, false);
					cc.setLodgingContactControl(this);
					cc.setPerson(selectedType, person, lodging, sh);
				}
				break;
			case lodging:
				// Only the first Lodging child is used. When there is none, persons stays the
				// empty list, so the empty hint shows and adding is disabled.
				Location child = null;
				for(Location c : lodging.getChildren())
					if(c instanceof Lodging) {
						persons = LocationContactPersonImpl.getByLocation(sh.getEdition(), c);
						child = c;
						break;
					}
				if(child == null)
					newButton.setEnabled(false);
				if(persons.isEmpty()) {
					CLabel label = contacts.createControl(CLabel.class, SWT.WRAP, false);
					GUI.setGray(label);
					label.setText(T.T("Ingen boendekontaktperson är tillagd än så länge.\nTryck på lägg till för att lägga till en eller flera kontaktpersoner."));
				} else for(LocationContactPerson person : persons) {
					ContactControl cc = contacts.createControl(ContactControl.class, 0, false);
					cc.setLodgingContactControl(this);
					cc.setPerson(selectedType, person, child, sh);
				}
				break;
		}
		// Lays out the list's parent, the list and this composite so the newly created rows get
		// their sizes.
		contacts.getParent().layout();
		contacts.layout();
		layout();
	}

	public void setSelectionHandler(SelectionHandler sh) {
		this.sh = sh;
	}

}
