/*
 * Builds a dialog for managing external devices that lease themselves to a cup, split across tabs
 * in a TabFolder. The device tab lists devices from DeviceImpl.byCup and filters and sorts them by
 * how each active lease relates to the selection handler's current cup and edition. Selecting a
 * row calls setDevice, which enables only the controls that fit that lease state, and those
 * controls write straight into the device's active lease before refreshing the table. A second tab
 * hosts an RFID composite, and an optional third tab finds a phone by id or number and gives it a
 * fresh lease for the current cup. The bluetooth builder swaps pages of a StackLayout by setting
 * topControl and relayouting; setSelectionHandler must be called before the dialog area is
 * created, because the builders read sh at once.
 */
package renterio.dialog;

import common.T;
import common.Tuple;
import common.Util;
import common.context.Context;
import common.privileges.HierarchyGuard;
import common.sort.Weight;

import java.util.List;

import modules.EntityFactory;
import modules.common.iface.Device;
import modules.common.iface.Lease;
import modules.common.iface.Location;
import modules.common.impl.DeviceImpl;
import modules.cup.iface.EditionDay;
import modules.schedule.iface.Arena;
import modules.schedule.impl.ArenaImpl;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.Group;
import renterio.InputGrid;
import renterio.LoadingSpinner;
import renterio.RowGrid;
import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.async.AsyncSorter;
import renterio.async.AsyncTask;
import renterio.providers.ViewerHandler;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.content.EntityProvider;
import renterio.providers.content.ExtraItemProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.providers.label.NameableTableLabelProvider;
import renterio.result.rfid.RfidManagerComposite;
import renterio.util.GUI;
import renterio.verifiers.VerifyNumberListener;
import renterio.wizard.TipControl;

/**
 * Widget fields are shared between the builder methods, setDevice and the listeners, so each
 * listener reads the live widget rather than a captured copy.
 */
public class ManageDevicesDialog extends TitleAreaDialog {
	
	/**
	 * Placeholder entry put first in the arena combo; the listener at 640 compares by identity, so
	 * this exact instance must be the one in the combo.
	 */
	private static String NO_ARENA = "(Ingen)";

	/**
	 * Supplies the current cup and edition for leases, filters, sorting and labels;
	 * createDeviceTab calls sh.getEdition() and sh.getCup() while building, so it has to be set
	 * beforehand.
	 */
	private SelectionHandler sh;
	
	private TableViewer table;
	
	// Device control
	private CLabel idLabel;
	private Button use;
	private Button del;
	private ComboViewer arenaCombo;
	private Button liveButton;
	private Button demoButton;
	/**
	 * Row last picked in the table, stored by setDevice; the use, delete, arena, live and demo
	 * listeners dereference it, and those controls start disabled until setDevice runs.
	 */
	private Device device;
	private CLabel description;
	
	private Image add;
	private Image delete;
	private Image accept;
	private Image question;
	private Image tick;
	
	private ComboViewer sortViewer;
	
	// Bluetooth control
	private StackLayout bluetoothStack;
	private Composite bluetoothComposite;
	private ColumnGrid btStart;
	private ColumnGrid btSearching;
	private ColumnGrid btNew;
	private ColumnGrid btExisting;
	/**
	 * Device chosen on the bluetooth "new" page at 400, then leased by the Done button on the
	 * "existing" page at 350.
	 */
	private Device foundDevice;
	
	private TabFolder folder;
	/**
	 * Both sort labels are placed in the sort combo at 454 and compared by reference at 548, so
	 * the combo must hold these same String objects.
	 */
	private static final String SORT_ID = T.T("Enhetens id");
	private static final String SORT_ARENA = T.T("Enhetens spelplats");
	
	public ManageDevicesDialog() {
		// A null parent shell makes this a top-level dialog.
		super(null);
	}

	
	@Override
	protected Control createDialogArea(Composite parent) {
		// The icon path is relative, so it resolves against the process's working directory.
		Image image = new Image(Display.getDefault(), "cupman.ico");
		getShell().setImage(image);
		
		new Label(parent, SWT.SEPARATOR|SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		add = GUI.loadImage("images/silk/add.png", false);
		delete = GUI.loadImage("images/silk/delete.png", false);
		question = GUI.loadImage("images/silk/help.png", false);
		accept = GUI.loadImage("images/silk/accept.png", false);
		tick = GUI.loadImage("images/silk/tick.png", false);
		GUI.disposer(parent, add, delete);
		
		// The tab folder fills horizontally with a 450-pixel height hint, and the negative side
		// margins pull it closer to the dialog's edges.
		GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | SWT.FILL);
		((GridLayout) parent.getLayout()).marginRight = -4;
		((GridLayout) parent.getLayout()).marginLeft  = -2;
		data.heightHint = 450;
		folder = new TabFolder(parent, SWT.NONE);
		folder.setLayoutData(data);
		
		// ------------------ TAB 1
		TabItem item = new TabItem(folder, SWT.NONE);
		item.setText(T.T("Enheter"));
		ColumnGrid cg = new ColumnGrid(folder, SWT.NONE);
		item.setControl(cg);
		createDeviceTab(cg);
		
		// ------------------ TAB 2
		item = new TabItem(folder, SWT.NONE);
		item.setText("RFID");
		RfidManagerComposite rmc = new RfidManagerComposite(folder, SWT.NONE);
		// The RFID tab gets the same selection handler, which is why sh must already be set when
		// this runs.
		rmc.setSelectionHandler(sh);
		item.setControl(rmc);
		
		// ------------------ TAB 3
		if (HierarchyGuard.isGod() || Context.getContext().getCup().getAlphaName().toLowerCase().contains("gothia")) {
			item = new TabItem(folder, SWT.NONE);
			item.setText("Hitta telefon");
			cg = new ColumnGrid(folder, SWT.NONE);
			item.setControl(cg);
			findDeviceTab(cg);
		}
		
		// Set title etc.
		getShell().setText(T.T("CupManager - Externa enheter"));
		setTitle(T.T("Externa enheter"));
		setMessage(T.T("H\u00e4r kan du hantera alla externa enheter som ansluter till systemet."));
		
		// All widgets are added straight to parent, so no wrapping control is returned.
		return null;
	}

	
	/**
	 * Builds the phone-lookup tab; both listeners resolve the typed text the same way, first as a
	 * device id through EntityFactory and then, if nothing is found, as a phone number through
	 * DeviceImpl.byPhone.
	 */
	private void findDeviceTab(ColumnGrid cg) {

		InputGrid ig = cg.createControl(InputGrid.class, SWT.NONE, false);
		final Text text = ig.createInputControl(T.T("Telefonens id/nr (bara siffror):"), Text.class, SWT.BORDER);
		text.addVerifyListener(new VerifyNumberListener());

		Text currentCup = ig.createInputControl(T.T("Kopplad till:"), Text.class, SWT.READ_ONLY | SWT.BORDER);
		text.addVerifyListener(new VerifyNumberListener());
		final Text deviceData = ig.createInputControl(T.T("Enhetsinfo:"), Text.class, SWT.READ_ONLY | SWT.BORDER);
		
		RowGrid rg = cg.createControl(RowGrid.class, SWT.NONE, false);
		rg.createControl(CLabel.class, SWT.NONE, true);
		final Button grabButton = rg.createControl(Button.class, SWT.NONE, false);
		grabButton.setText(T.T("Anv\u00e4nd telefon"));
	
		grabButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				
				// Example: typing 123 looks up device id 123 first and only then a device whose
				// phone number is "123"; if both miss, the click does nothing.
				int id = Util.toInt(text.getText());
				Device d = EntityFactory.get(id, DeviceImpl.class);
				if (d==null) d = DeviceImpl.byPhone(text.getText());
				if (d==null) return;
				
				// Every active lease is removed, one per pass, until getActiveLease returns null,
				// so the device is freed from whichever cup held it.
				while (d.getActiveLease() != null) {
					d.getActiveLease().remove();
				}
				// The new lease gets only cup and edition; location and live stay unset, so the
				// device shows as pending in the device tab until an arena is chosen.
				Lease l = d.lease();
				l.setCup(sh.getCup());
				l.setEdition(sh.getEdition());
				// Clearing the field fires the modify listener again, which re-runs the lookup on
				// the empty text.
				text.setText("");
				
				// Go to manage tab
				folder.setSelection(0);
			
				// Update table
				table.refresh();
			}
		});

		// -- Add listener
		text.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				
				// Get the phone
				int id = Util.toInt(text.getText());
				Device d = EntityFactory.get(id, DeviceImpl.class);
				if (d==null) d = DeviceImpl.byPhone(text.getText());
				
				// The cup field is cleared on every keystroke and refilled only when the found
				// device has an active lease with a cup.
				currentCup.setText("");
				if (d != null) {
					grabButton.setEnabled(true);
					
					Lease l = d.getActiveLease();
					if (l != null && l.getCup() != null) {
						currentCup.setText(l.getCup().getNameString());
					}
					
					// Shows the device id and its phone-number address joined by " - ".
					deviceData.setText(d.getId() +" - "+d.getAddress(DeviceImpl.DeviceAdressType.phoneNumber));
				} else {
					grabButton.setEnabled(false);
				}
			}
		});
	}
	
	
	/**
	 * Builds four pages (start, searching, new, existing) on one StackLayout; only topControl is
	 * visible, so each page switch sets topControl and then calls layout() on bluetoothComposite.
	 */
	private void createBluetoothTab(Composite c) {

		bluetoothStack = new StackLayout();
		bluetoothComposite = c;
		c.setLayout(bluetoothStack);
		
		btStart = new ColumnGrid(c, SWT.NONE);
		bluetoothStack.topControl = btStart;
		
		btSearching = new ColumnGrid(c, SWT.NONE);
		
		btNew = new ColumnGrid(c, SWT.NONE);
		btExisting = new ColumnGrid(c, SWT.NONE);		

		// Create start controls
		CLabel title = btStart.createControl(CLabel.class, SWT.CENTER, false);
		title.setText(T.T("Installera via bluetooth"));
		GUI.setMedium(title);
		
		// Create searching controls
		title = btSearching.createControl(CLabel.class, SWT.CENTER, false);
		title.setText(T.T("Letar efter telefoner..."));
		GUI.setMedium(title);
		
		TipControl control = btSearching.createControl(TipControl.class, SWT.BORDER, false);
		control.setText(T.T("Det kan ta upp emot en minut att hitta din telefon. \nKontrollera s\u00e5 att du satt p\u00e5 bluetooth och att din telefon \n\u00e4r synlig \u00f6ver bluetooth om det tar l\u00e4ngre tid \u00e4n det."));
		
		btSearching.createControl(LoadingSpinner.class, SWT.MULTI | SWT.WRAP, false);
		
		RowGrid rg = btSearching.createControl(RowGrid.class, SWT.NONE, false);
		rg.createControl(CLabel.class, SWT.NONE, true);
		final Button abort = rg.createControl(Button.class, SWT.NONE, false);
		abort.setText(T.T("Avbryt"));
		abort.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The abort button disables itself until the async task's updateGUI step returns
				// the stack to the start page and enables it again.
				abort.setEnabled(false);
				new AsyncTask() {
					@Override
					protected void updateGUI() {
						// Back to the start page
						bluetoothStack.topControl = btStart;
						bluetoothComposite.layout();
						abort.setEnabled(true);
					}

					@Override
					protected void runTask() {
					}
				}.start();
				
			}
		});
		
		// Create device exists controls
		CLabel btExistingTitle = btExisting.createControl(CLabel.class, SWT.CENTER, false);
		GUI.setMedium(btExistingTitle);
		
		Group g = btExisting.createControl(Group.class, SWT.NONE, false);
		g.setText(T.T("Information om telefonen"));
		InputGrid ig = g.createBody(InputGrid.class, SWT.NONE);
		
		Tuple<Text, Button> tuple = ig.createButtonInputControl(T.T("Telefonens id:"), Text.class, SWT.BORDER);
		final Text idExistingField = tuple.getFirst();
		// Read-only here because the field is filled by the Done button on the "new" page.
		idExistingField.setEditable(false);
		idExistingField.addVerifyListener(new VerifyNumberListener());
		tuple.getSecond().setText(T.T("Installera Cup Manager Results"));
		tuple.getSecond().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
			}
		});
		
		final Text phoneExistingField = ig.createInputControl(T.T("Telefonnummer:"), Text.class, SWT.BORDER);		
		phoneExistingField.setEditable(false);
		
		g = btExisting.createControl(Group.class, SWT.NONE, false);
		g.setText(T.T("Koppla telefon till spelplats"));
		ig = g.createBody(InputGrid.class, SWT.NONE);
		Button live = ig.createInputControl("", Button.class, SWT.CHECK);
		live.setText(T.T("S\u00e4tt resultat live"));
		// This local arenaCombo shadows the field of the same name, so the Done button at 354
		// reads this combo, not the device-tab combo.
		final ComboViewer arenaCombo = ig.createInputViewer(T.T("V\u00e4lj spelplan:"), ComboViewer.class, SWT.BORDER);
		arenaCombo.setContentProvider(new EntityProvider<Arena>(Arena.class, ArenaImpl.byCupAndEdition));
		arenaCombo.getControl().setEnabled(false);
		arenaCombo.getCombo().setVisibleItemCount(30);
		arenaCombo.setLabelProvider(new NameableLabelProvider("<*'arena_simple'*>", arenaCombo, sh));
		arenaCombo.addSelectionChangedListener(new SelectionChangedListener<Arena>() {
			@Override
			public void selectionChanged(Arena object) {
			}
		});
		
		// Orders arenas by name, then parent index, then index.
		arenaCombo.setSorter(new AsyncSorter() {
			@Override
			public Weight getWeight(Object object) {
				Arena a = (Arena)object;
				return new Weight(a.getName().get("name"), a.getParentIndex(), a.getIndex());
			}
		});
		
		final Button b = ig.createInputControl("", Button.class, SWT.CHECK);
		b.setText(T.T("Visa bara planer utan telefon"));
		ig.createSpacing();

		rg = btExisting.createControl(RowGrid.class, SWT.NONE, false);
		final Button abort3 = rg.createControl(Button.class, SWT.NONE, false);
		abort3.setText(T.T("Avbryt"));
		abort3.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				bluetoothStack.topControl = btStart;
				bluetoothComposite.layout();
				setErrorMessage(null);
			}
		});
		final Button done2 = rg.createControl(Button.class, SWT.NONE, false);
		done2.setText(T.T("Klar"));
		done2.setEnabled(false);
		done2.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Creates a lease on foundDevice for the current cup and edition, with the chosen
				// arena as its location, then returns to the start page and clears any error.
				Lease l = foundDevice.lease();
				l.setCup(sh.getCup());
				l.setEdition(sh.getEdition());
				l.setLive(liveButton.getSelection());
				l.setLocation((Location) GUI.getSelection(arenaCombo));
				
				bluetoothStack.topControl = btStart;
				bluetoothComposite.layout();
				setErrorMessage(null);
			}
		});
		
		// Create device new controls		
		CLabel btNewTitle = btNew.createControl(CLabel.class, SWT.CENTER, false);
		GUI.setMedium(btNewTitle);
		
		g = btNew.createControl(Group.class, SWT.NONE, false);
		g.setText(T.T("L\u00e4gg in information om telefonen"));
		ig = g.createBody(InputGrid.class, SWT.NONE);
		
		tuple = ig.createButtonInputControl(T.T("Telefonens id:"), Text.class, SWT.BORDER);
		final Text idField = tuple.getFirst();
		idField.addVerifyListener(new VerifyNumberListener());
		tuple.getSecond().setText(T.T("Installera Cup Manager Results"));
		tuple.getSecond().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
			}
		});
		
		final Text phoneField = ig.createInputControl(T.T("Telefonnummer:"), Text.class, SWT.BORDER);	

		rg = btNew.createControl(RowGrid.class, SWT.NONE, false);
		final Button abort2 = rg.createControl(Button.class, SWT.NONE, false);
		abort2.setText(T.T("Avbryt"));
		abort2.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				bluetoothStack.topControl = btStart;
				bluetoothComposite.layout();
				setErrorMessage(null);
			}
		});
		final Button done = rg.createControl(Button.class, SWT.NONE, false);
		done.setText(T.T("Klar"));
		done.setEnabled(false);
		done.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Done stays disabled until the id listener below finds a device with no bluetooth
				// address, so getEntity is expected to return a device here.
				done.setEnabled(false);
				String id = idField.getText();
				Device d = (Device)DeviceImpl.SQL.getEntity(id);
				// Stores the typed phone number as the device's phone address, then fills the
				// "existing" page from the device and shows it.
				d.addAdress(DeviceImpl.DeviceAdressType.phoneNumber, phoneField.getText());
				foundDevice = d;
				
				btExistingTitle.setText(T.T("V\u00e4lj spelplan"));
				idExistingField.setText(""+ d.getId());
				phoneExistingField.setText(Util.coalesce(d.getAddress(DeviceImpl.DeviceAdressType.phoneNumber), ""));
				
				bluetoothStack.topControl = btExisting;
				bluetoothComposite.layout();
			}
		});
		// Three outcomes: no device for the id disables Done with an error; a device that already
		// has a bluetooth address disables Done with another error; otherwise Done is enabled and
		// the error cleared. Example: id 7 with no bluetooth address enables Done.
		idField.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				
				String id = idField.getText();
				Device d = (Device)DeviceImpl.SQL.getEntity(id);
				
				if (d==null) {
					done.setEnabled(false);
					setErrorMessage(T.T("Det finns ingen enhet med id: X", id));
				} else {
					if (d.getAddress(DeviceImpl.DeviceAdressType.bluetoothAddress) != null) {
						done.setEnabled(false);
						setErrorMessage(T.T("Enheten med id: X \u00e4r redan kopplad till en annan telefon", id));							
					} else {
						done.setEnabled(true);
						setErrorMessage(null);
					}
				}
			}
		});
		
		// Create start controls
		control = btStart.createControl(TipControl.class, SWT.BORDER, false);
		control.setText(T.T("F\u00f6r att f\u00f6renkla installationen av Live-telefoner kan du anv\u00e4nda telefonens bluetooth-anslutning \nf\u00f6r att identifiera den.\n\n1. Starta telefonen\n2. S\u00e4tt ig\u00e5ng telefonens bluetooth anslutning\n3. Tryck p\u00e5 forts\u00e4tt"));
		
		rg = btStart.createControl(RowGrid.class, SWT.NONE, false);
		rg.createControl(CLabel.class, SWT.NONE, true);
		final Button next = rg.createControl(Button.class, SWT.NONE, false);
		next.setText(T.T("Forts\u00e4tt..."));
		
		next.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
			}
		});
		
	}

	/**
	 * Builds the main tab: a sort combo, the device table with its label, filter and sorter, and a
	 * settings group whose controls edit the selected device's active lease.
	 */
	private void createDeviceTab(ColumnGrid cg) {
		// -- Add combo to sort by
		InputGrid ig = cg.createControl(InputGrid.class, SWT.NONE, false);
		sortViewer = ig.createInputViewer(T.T("Sortera efter:"), ComboViewer.class, SWT.READ_ONLY|SWT.DROP_DOWN);
		sortViewer.setContentProvider(new ArrayContentProvider());
		sortViewer.setInput(new Object[]{SORT_ID, SORT_ARENA});
		ViewerHandler.select(sortViewer);
		// Changing the sort choice only refreshes the table; the sorter reads the combo's current
		// selection on each pass.
		sortViewer.addSelectionChangedListener(new SelectionChangedListener<String>() {
			@Override
			public void selectionChanged(String object) {
				table.refresh();
			}
		});
		
		// -- Add viewer for devices
		table = cg.createViewer(TableViewer.class, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL, false, 150);
		// Rows come from DeviceImpl.byCup with the current cup as input, set at 685.
		table.setContentProvider(new EntityProvider<Device>(Device.class, DeviceImpl.byCup));
		table.getTable().setHeaderVisible(true);
		// Four column templates, in the order of the columns created at 559 to 571; getObject and
		// doGetColumnImage tailor columns 1, 0 and 2.
		table.setLabelProvider(new NameableTableLabelProvider(table, sh, "<'id'>", "<*'arena_simple'*>", "", "<'address.phoneNumber' pre='Tel: '> <'address.rfid' pre='RFID:: '>") {
			
			protected Object getObject(Object object, int column) {
				// Column 1 is fed the location of the device's last lease for this cup, or an
				// empty string when that lease has no location; with no such lease the device
				// itself is passed on.
				if (column==1) {
					Device device = (Device)object;
					// Try from last lease
					Lease l = device.getLastLease(sh.getCup());
					if (l != null) {
						if (l.getLocation() != null) {
							return l.getLocation();
						} else {
							return "";
						}
					}
				}
				return object;
			}
			
			public Image doGetColumnImage(Object object, int column) {
				// Column 0 status icon for an active lease: delete for another cup, question when
				// the edition is missing or differs or no location is set, accept when fully
				// placed; no icon without an active lease.
				if (column==0) {
					Device device = (Device)object;
					Lease l = device.getActiveLease();
					if (l != null) {
						
						// Wrong cup -> X
						if (!sh.getCup().equals(l.getCup())) return delete;
						
						if (l.getEdition()==null) return question;
						if (!l.getEdition().equals(sh.getEdition())) return question;
						
						if (l.getLocation()==null) return question;
						return accept;
					}
				} else if (column==2) {
					Device device = (Device)object;
					Lease l = device.getActiveLease();
					if (l != null) {
						
						if (!sh.getCup().equals(l.getCup())) return null;
						
						if (l.getEdition()==null) return null;
						if (!l.getEdition().equals(sh.getEdition())) return null;
						
						if (l.getLocation()==null) return null;
						if (l.useLive()) return tick;
					}
				}
				return null;
			}
		});
		table.addSelectionChangedListener(new SelectionChangedListener<Device>() {
			@Override
			public void selectionChanged(Device object) {
				if (object != null) {
					setDevice(object);
				}
			}
		});
		// Outside a developer context only devices whose active lease belongs to the current cup
		// are shown; devices with no active lease are hidden unless in developer context.
		table.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				Device device = (Device)element;
				Lease l = device.getActiveLease();
				if (l != null) {
					return Context.getContext().isDeveloperContext() || sh.getCup().equals(l.getCup());
				}
				return Context.getContext().isDeveloperContext();
			}
		});
		// The leading number groups rows: 0 for a lease in this cup that is pending, in another
		// edition or without location; 1 for a placed lease; 2 for another cup; 3 for no active
		// lease. Example: device 5 placed at an arena gives (1, arena name, parent index, index)
		// when sorting by arena, and (1, "", 0, 5) when sorting by id.
		table.setSorter(new AsyncSorter() {
			@Override
			public Weight getWeight(Object object) {
				Device device = (Device)object;
				Lease l = device.getActiveLease();
				if (l != null) {
					if (!sh.getCup().equals(l.getCup())) return new Weight(2, "", 0, device.getId());
					
					if (l.getEdition()==null) return new Weight(0, "", 0, device.getId());
					if (!l.getEdition().equals(sh.getEdition())) return new Weight(0, "", 0, device.getId());
					
					if (l.getLocation()==null) return new Weight(0, "", 0, device.getId());
					// Reference comparison against SORT_ARENA, which matches because the combo's
					// input holds this same constant.
					if (l.getLocation() instanceof Arena && GUI.getSelection(sortViewer) == SORT_ARENA) {
						Arena a = (Arena)l.getLocation();
						return new Weight(1, a.getName().get("name"), a.getParentIndex(), a.getIndex());
					}
					return new Weight(1, "", 0, device.getId());
				}
				return new Weight(3, "", 0, device.getId());
			}
		});
		// Create columns
		TableColumn tc;
		tc = new TableColumn(table.getTable(), SWT.NONE);
		tc.setWidth(70);
		tc.setText(T.T("Enhets-id"));

		tc = new TableColumn(table.getTable(), SWT.NONE);
		tc.setWidth(130);
		tc.setText(T.T("Spelplan"));

		tc = new TableColumn(table.getTable(), SWT.CENTER);
		tc.setWidth(35);
		tc.setText(T.T("Live"));
		
		tc = new TableColumn(table.getTable(), SWT.NONE);
		tc.setWidth(200);
		tc.setText(T.T("Information"));
		
		// -- Add group below it
		Group group = cg.createControl(Group.class, SWT.NONE, false);
		group.setText(T.T("Inst\u00e4llningar"));
		ColumnGrid column = group.createBody(ColumnGrid.class, SWT.NONE);
		column.removeMargins();
		column.removeSpacing();
		
		RowGrid rg = column.createControl(RowGrid.class, SWT.NONE, false);
		rg.removeMargins();
		description = rg.createControl(CLabel.class, SWT.NONE, true);
		use = rg.createControl(Button.class, SWT.NONE, false);
		// Button text names the current edition, so sh must already be set.
		use.setText(T.T("Anv\u00e4nd under X", sh.getEdition().getName().get("name")));
		use.setImage(add);
		use.setEnabled(false);
		use.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The previous lease is read before lease() creates the new one, so the new lease
				// can inherit its location.
				Lease last = device.getLastLease(sh.getCup());
				Lease l = device.lease();
				l.setCup(sh.getCup());
				l.setEdition(sh.getEdition());
				
				// Set end time to end of the last edition day
				List<EditionDay> days = sh.getEdition().getEditionDays(); 
				// The lease ends at the end of the last edition day in the list; with no days the
				// end time is left unset.
				if (!days.isEmpty()) l.setEndTime(days.get(days.size()-1).getEndOfDay().getTime());
				
				// Use location of last lease
				if (last != null && last.getLocation() != null) {
					l.setLocation(last.getLocation());
				}
				table.refresh();
				// Calling setDevice again re-evaluates the new lease, enabling arena, live and
				// demo since it now matches the current edition.
				setDevice(device);
			}
		});
		del = rg.createControl(Button.class, SWT.NONE, false);
		del.setText(T.T("Ta bort"));
		del.setImage(delete);
		del.setEnabled(false);
		del.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Drops the device's leases for this cup, then disables every setting control; the
				// row may then disappear under the filter.
				device.removeLeases(sh.getCup());
				table.refresh();
				use.setEnabled(false);
				del.setEnabled(false);
				arenaCombo.getCombo().setEnabled(false);
				liveButton.setEnabled(false);
				demoButton.setEnabled(false);
			}
		});
		
		ig = column.createControl(InputGrid.class, SWT.NONE, false);
		idLabel = ig.createInputControl(T.T("Enhets-id:"), CLabel.class, SWT.NONE);
		arenaCombo = ig.createInputViewer(T.T("Spelplan:"), ComboViewer.class, SWT.READ_ONLY|SWT.DROP_DOWN);
		// ExtraItemProvider puts NO_ARENA ahead of the cup-and-edition arenas; its input, cup plus
		// edition, is set at 687.
		arenaCombo.setContentProvider(new ExtraItemProvider(new EntityProvider<Arena>(Arena.class, ArenaImpl.byCupAndEdition)) {
			@Override
			public Object[] getFirst() {
				return new Object[] {NO_ARENA};
			}
		});
		arenaCombo.getControl().setEnabled(false);
		arenaCombo.getCombo().setVisibleItemCount(30);
		arenaCombo.setLabelProvider(new NameableLabelProvider("<*'arena_simple'*>", arenaCombo, sh));
		arenaCombo.addSelectionChangedListener(new SelectionChangedListener<Object>() {
			@Override
			public void selectionChanged(Object object) {
				// Edits apply only while the device has an active lease; picking NO_ARENA clears
				// the location, any other pick is stored as an Arena.
				if (object != null && device.getActiveLease() != null) {
					if (object==NO_ARENA)
					device.getActiveLease().setLocation(null);
					else {
						device.getActiveLease().setLocation((Arena) object);
					}
					// Refreshing just this device's row updates its arena and status icon without
					// reloading the table.
					table.refresh(device);
				}
			}
		});
		
		arenaCombo.setSorter(new AsyncSorter() {
			@Override
			public Weight getWeight(Object object) {
				// Arenas sort by name, parent index and index; the NO_ARENA placeholder gets a
				// fixed string weight instead.
				if (object instanceof Arena) {
					Arena a = (Arena)object;
					return new Weight(a.getName().get("name"), a.getParentIndex(), a.getIndex());
				}
				return new Weight("AAAAAAAAAA");
			}
		});
		
		liveButton = ig.createInputControl("", Button.class, SWT.CHECK);
		liveButton.setText(T.T("S\u00e4tt resultat Live"));
		liveButton.setEnabled(false);
		liveButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Live and demo flags go straight to the active lease, and only that row is
				// redrawn.
				if (device.getActiveLease() != null) {
					device.getActiveLease().setLive(liveButton.getSelection());
					table.refresh(device);
				}
			}
		});
		
		demoButton = ig.createInputControl("", Button.class, SWT.CHECK);
		demoButton.setText(T.T("Visa demomatcher i telefon"));
		demoButton.setEnabled(false);
		demoButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (device.getActiveLease() != null) {
					device.getActiveLease().setDemo(demoButton.getSelection());
					table.refresh(device);
				}
			}
		});

		// Inputs are set after every provider, filter and sorter is in place, so the first fetch
		// already uses them.
		table.setInput(sh.getCup());
		table.refresh();
		arenaCombo.setInput(new Object[] {sh.getCup(), sh.getEdition()});
		arenaCombo.refresh();
		
		getShell().setSize(700, 600);
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only an OK button is offered; lease changes are saved as they happen, not on OK.
		createButton(parent, IDialogConstants.OK_ID, "OK", true);
	}

	/**
	 * Loads the picked device: every control is first disabled except delete, then re-enabled by
	 * lease state. Another cup leaves only delete; a missing or other edition enables use; the
	 * current edition enables arena, live and demo and shows the lease's values, with NO_ARENA
	 * when no location is set.
	 */
	private void setDevice(Device device) {
		this.device = device;
		idLabel.setText(device.getId()+"");
		
		arenaCombo.getCombo().setEnabled(false);
		liveButton.setEnabled(false);
		demoButton.setEnabled(false);
		use.setEnabled(false);
		del.setEnabled(true);
		
		Lease l = device.getActiveLease();
		if (l != null) {
			
			if (!sh.getCup().equals(l.getCup())) {
				description.setText(T.T("Anv\u00e4nds av en annan turnering"));
			}
			
			else if (l.getEdition()==null) {
				description.setText(T.T("V\u00e4ntar p\u00e5 att bli godk\u00e4nd"));
				use.setEnabled(true);
			}
			else if (!l.getEdition().equals(sh.getEdition())) {
				description.setText(T.T("Enheten anv\u00e4nds till X", l.getEdition().getName().get("name")));
				use.setEnabled(true);
			}
			else {
				description.setText(T.T("Enheten anv\u00e4nds just nu"));

				arenaCombo.getCombo().setEnabled(true);
				liveButton.setEnabled(true);
				demoButton.setEnabled(true);
				if (l.getLocation() != null) {
					arenaCombo.setSelection(new StructuredSelection(l.getLocation()));
				} else {
					arenaCombo.setSelection(new StructuredSelection(NO_ARENA));
				}
				liveButton.setSelection(l.useLive());
				demoButton.setSelection(l.isDemo());
			}
		} else {
			// Used
			l = device.getLastLease(sh.getCup());
			if (l != null && l.getEdition() != null) {
				description.setText(T.T("Enheten anv\u00e4ndes under X", l.getEdition().getName().get("name")));
				if (l.getLocation() != null) {
					arenaCombo.setSelection(new StructuredSelection(l.getLocation()));
				}
				use.setEnabled(true);
			}
		}
	}
	
	/**
	 * Must be called before the dialog opens, since createDialogArea and createDeviceTab read sh
	 * right away.
	 */
	public void setSelectionHandler(SelectionHandler sh) {
		this.sh = sh;
	}

	public void refresh() {
		
	}
	

	@Override
	protected void buttonPressed(int buttonId) {
		// Every button id just closes the dialog.
		close();
	}
}
