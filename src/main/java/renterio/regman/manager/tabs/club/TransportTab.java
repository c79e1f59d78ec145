/*
 * Shows a club registration's team travel plans as two editable tables, one for arrivals and one
 * for departures, each fed the same list of rows built in doRefresh. A row is either a team's
 * arrival sub-post or, when the team has none, the team itself. Edits arrive through a cell
 * modifier for most columns and through a calendar popup for the date column. Each change marks
 * the sub-post active and approved, then refreshes both tables. Editing a team row creates its
 * arrival sub-post, so the row list is rebuilt with doRefresh instead of a plain refresh.
 */
package renterio.regman.manager.tabs.club;

import common.Tuple;
import common.Util;
import common.context.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import modules.common.iface.Capability;
import modules.common.iface.Location;
import modules.common.impl.LocationImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.EditionDay;
import modules.regman.TravelCenter;
import modules.regman.iface.Revision;
import modules.regman.iface.TransportAlternative;
import modules.regman.impl.ArrivalMethod;
import modules.regman.impl.TransportAlternativeImpl;
import modules.regman.impl.TravelCenterImpl;
import modules.regman.wrap.SubPostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamArrivalSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ComboBoxViewerCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.ExpandableGroup;
import renterio.SelectionChangedListener;
import renterio.async.ASyncRunnable;
import renterio.datepicker.SWTCalendarEvent;
import renterio.datepicker.SWTCalendarListener;
import renterio.datepicker.days.SWTDaysCalendar;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.EnumLabelProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.providers.label.NameableTableLabelProvider;
import renterio.regman.manager.tabs.PostViewerTab;
import renterio.regman.manager.viewers.ClubFormPostViewer;
import renterio.util.GUI;
import renterio.verifiers.VerifyMaskListener;
import renterio.verifiers.VerifyNumberListener;

/**
 * Tab holding the arrival and departure tables for the club form viewer passed to the constructor.
 */
public class TransportTab extends PostViewerTab  {

	/**
	 * Row text colours: black for arrival sub-post rows and dark gray for team rows that have no
	 * arrival sub-post yet. Both are handed to GUI.disposer in the constructor.
	 */
	private Color gray = GUI.SWTColor(GUI.RGB_GRAY_DARK), black = GUI.SWTColor(SWT.COLOR_BLACK);
	private ClubFormPostViewer viewer;
	private ColumnGrid grid;
	/**
	 * Both viewers are always given the same input list, so a change made in one table must also
	 * be shown in the other by refreshing both.
	 */
	private TableViewer arrivalViewer,departureViewer;

	/**
	 * Create tab
	 * @param viewer
	 */
	public TransportTab(ClubFormPostViewer viewer) {
		// Hands the form viewer to the base tab together with the constant arguments 0 and false.
		super(viewer, 0, false);
		this.viewer = viewer;
		// The tab title depends on whether the current cup uses the transport module; the same
		// check later hides three columns.
		String message = Context.getContext().getCup().uses(Cup.Modules.transport) ? common.T.T("Transport") : common.T.T("Ankomstinformation"); 
		setText(message);
		// Registers the two colours with GUI.disposer on the viewer's control.
		GUI.disposer(viewer.getControl(), gray,black);
	}
	
	@Override
	protected Control createControl(Composite parent) {
		// Lays out the tab as a column grid with 24-pixel margin and spacing, holding two
		// expandable groups.
		grid = new ColumnGrid(parent,0);
		grid.setMargin(24);
		grid.setSpacing(24);

		// Create paragraphs:
		ColumnGrid cg = grid.createControl(ColumnGrid.class,0,false);
		cg.removeMargins();
		ExpandableGroup group = grid.createControl(ExpandableGroup.class,0,true);
		group.setText("Ankomstinformation");
		// The boolean passed to createTableViewer picks which side of each sub-post, arrival or
		// departure, the table reads and writes.
		arrivalViewer = createTableViewer(group.createBody(ColumnGrid.class,0),true);
		
		group = grid.createControl(ExpandableGroup.class,0,true);
		group.setText("Avreseinformation");
		departureViewer = createTableViewer(group.createBody(ColumnGrid.class,0),false);

		return grid;		
	}
	
	/**
	 * Builds one table for either direction; every editor, label pattern and callback branches on
	 * the captured arrival flag, so the two tables share this code but never touch each other's
	 * fields.
	 */
	private TableViewer createTableViewer(ColumnGrid cg,final boolean arrival) {
		// Property names are matched by position to the columns created below and to the cell
		// editor array at the end, so all three must keep the same order; the empty first property
		// marks the team name column.
		String[] columnProperties = {"","DATE","TIME","METHOD","PLACE","LINE","ALTERNATIVE","PERSONS","NOTES",};
		TableViewer tableViewer = cg.createViewer(TableViewer.class,  SWT.BORDER|SWT.FULL_SELECTION,true);
		tableViewer.getTable().setHeaderVisible(true);
		tableViewer.getTable().setLinesVisible(true);
		tableViewer.setContentProvider(new ListContentProvider());
		tableViewer.setColumnProperties(columnProperties); 
		// One label pattern per column, in column order. The date column gets an empty pattern
		// because its own CellLabelProvider draws it, and the time column formats the same date
		// field as hours and minutes.
		tableViewer.setLabelProvider(new NameableTableLabelProvider(tableViewer,viewer.formWrapper.sh,
				"<*'tspw_shortcat'*>",
				"",
				arrival ? "<'arrivalDate' format='date(HH:mm)'>" : "<'departureDate' format='date(HH:mm)'>",
				arrival ? "<'arrivalMethod'>" : "<'departureMethod'>", 
				arrival ? "<'arrivalTravelCenter.name'>" : "<'departureTravelCenter.name'>",
				arrival ? "<'arrivalLine'>" : "<'departureLine'>",
				arrival ? "<'arrivalTransportAlternative.name'>" : "<'departureTransportAlternative.name'>",
				arrival ? "<'arrivalPersons'>" : "<'departurePersons'>",
				arrival ? "<'arrivalNotes'>" : "<'departureNotes'>") {
			@Override protected Object getObject(Object object, int column) {
				if (object instanceof TeamArrivalSubPostWrapper) {
					TeamArrivalSubPostWrapper tpspw = (TeamArrivalSubPostWrapper) object;
				}
				return object;
			} 

			// Only sub-post rows are black, so rows that are still bare teams stand out in gray.
			@Override public Color doGetColumnColor(Object object,int column) {
				if (object instanceof TeamArrivalSubPostWrapper) {
					return black;
				}
				return gray;
			}
			
		});
		tableViewer.addSelectionChangedListener(new SelectionChangedListener<TeamArrivalSubPostWrapper>() {
			@Override public void selectionChanged() {}
			@Override public void selectionChanged(TeamArrivalSubPostWrapper object) {}	
		});
		// Team name column; its empty property name keeps it read-only in canModify.
		TableColumn column = new TableColumn(tableViewer.getTable(), SWT.NULL);
		column.setText(common.T.T("Lagnamn"));
		column.setWidth(150);		
		// The date column alone is a TableViewerColumn, so it can carry its own label provider and
		// editing support (the popup) instead of a cell editor.
		TableViewerColumn dateColumn = new TableViewerColumn(tableViewer, SWT.NULL);
		dateColumn.getColumn().setText(common.T.T("Datum"));
		dateColumn.getColumn().setWidth(100);

		column = new TableColumn(tableViewer.getTable(), SWT.NULL);
		column.setText(common.T.T("Tid"));
		column.setWidth(100);

		column = new TableColumn(tableViewer.getTable(), SWT.NULL);
		column.setText(common.T.T("Metod"));
		column.setWidth(120);
		
		// Without the transport module the place, line and alternative columns get width 0 and
		// cannot be resized, which keeps them out of view while the column order stays fixed.
		boolean usesTransport = Context.getContext().getCup().uses(Cup.Modules.transport);
		column = new TableColumn(tableViewer.getTable(), SWT.NULL);
		column.setText(common.T.T("Plats"));
		column.setWidth(usesTransport ? 120 : 0);
		column.setResizable(usesTransport);
		
		column = new TableColumn(tableViewer.getTable(), SWT.NULL);
		column.setText(common.T.T("Linje"));
		column.setWidth(usesTransport ? 100 : 0);
		column.setResizable(usesTransport);

		column = new TableColumn(tableViewer.getTable(), SWT.NULL);
		column.setText(common.T.T("Transportalternativ"));
		column.setWidth(usesTransport ? 100 : 0);
		column.setResizable(usesTransport);

		column = new TableColumn(tableViewer.getTable(), SWT.NULL);
		column.setText(common.T.T("Personer"));
		column.setWidth(100);

		column = new TableColumn(tableViewer.getTable(), SWT.NULL);
		column.setText(common.T.T("Anteckningar"));
		column.setWidth(300);

		// Make editable
		tableViewer.setCellModifier(new ICellModifier() {

			// A team row with no sub-post may edit only DATE and METHOD, the two edits that create
			// its arrival sub-post. A sub-post row may edit any column except the unnamed team
			// column.
			@Override public boolean canModify(Object element, String property) {
				if (element instanceof TeamSubPostWrapper) {
					if (property.equals("DATE")||property.equals("METHOD")) {
						return true;
					}
					return false;
				}
				return !property.isEmpty();
			}

			// Gives each cell editor its starting value from the current direction's fields; DATE
			// returns true to match the checkbox editor used to open the popup.
			@Override public Object getValue(Object element, String property) {
				if (element instanceof TeamSubPostWrapper) {
					if (property.equals("DATE")) {
						return true;
					}
				} else {
					TeamArrivalSubPostWrapper tpspw = (TeamArrivalSubPostWrapper) element;
					if (property.equals("DATE")) {
						return true;
					}
					if (property.equals("TIME")) {
						// A time of 0 or less counts as unset and shows the mask text instead of a
						// formatted time.
						long date = arrival ? tpspw.getArrivalTime() : tpspw.getDepartureTime();
						if (date>0) {
							return new SimpleDateFormat("HH:mm").format(new Date(date));
						}
						return "hh:mm";
					}
					if (property.equals("METHOD")) {
						return arrival ? tpspw.getArrivalMethod() : tpspw.getDepartureMethod();
					}
					if (property.equals("LINE")) {
						return arrival ? tpspw.getArrivalLine() : tpspw.getDepartureLine();
					}
					if (property.equals("PLACE")) {
						TravelCenter tc = arrival ? tpspw.getArrivalTravelCenter() : tpspw.getDepartureTravelCenter();
						if (tc == null) return null;
						// The place combo lists locations, so the travel center is turned back
						// into its location to select the matching entry.
						return tc.getLocation();
					}
					if (property.equals("ALTERNATIVE")) {
						return arrival ? tpspw.getArrivalTransportAlternative() : tpspw.getDepartureTransportAlternative();
					}
					if (property.equals("PERSONS")) {
						// Persons is turned into text because its editor is a text cell editor.
						return ""+(arrival ? tpspw.getArrivalPersons() : tpspw.getDeparturePersons());
					}
					if (property.equals("NOTES")) {
						return arrival ? tpspw.getArrivalNotes() : tpspw.getDepartureNotes();
					}
				}
				// Fallback for properties not handled above, including every property of a team
				// row except DATE.
				return "";		
			}

			@Override public void modify(Object element, String property, Object value) {
				// The modifier receives the table item rather than the model object, so the
				// wrapper is read from the item's data first.
				element = ((TableItem) element).getData();
				// A null value leaves the row unchanged, so choosing nothing in a combo never
				// clears a field.
				if (value == null) return;

				if (element instanceof TeamSubPostWrapper) {
					if (property.equals("METHOD")) {
						TeamSubPostWrapper teamPost = (TeamSubPostWrapper) element;
						// Setting a method on a team row adds a new arrival sub-post and writes
						// the method to that sub-post, not to the team.
						TeamArrivalSubPostWrapper taspw = teamPost.addArrivalPost();
						if (arrival) {
							taspw.setArrivalActive(true);
							taspw.setArrivalMethod((ArrivalMethod) value);
						} else {
							taspw.setDepartureActive(true);
							taspw.setDepartureMethod((ArrivalMethod) value );
						}
						taspw.setStatus(Revision.Status.APPROVED);
						// The team row must be replaced by its new sub-post, so the input list is
						// rebuilt instead of just refreshed.
						doRefresh();
					}
					return;
				} 	
				TeamArrivalSubPostWrapper post = (TeamArrivalSubPostWrapper) element;
				if (property.equals("TIME")) {
					long time = arrival ? post.getArrivalTime() : post.getDepartureTime();
					Calendar c = Util.createFromMillis(time) ;
					// An unset time takes the first play day as its date, as the date popup does.
					if (time <= 0) {
						for (EditionDay day : viewer.formWrapper.sh.getEdition().getEditionDays()) {
							if (day.isPlayday()) {
								c = Util.createFromDate(day.getDate());
								break;
							}
						}
					}
					// Only hour and minute are changed, so an existing date is kept; for example a
					// stored 12 Jun 10:15 edited to 14:30 becomes 12 Jun 14:30.
					Tuple<Integer,Integer> timeTuple = Util.parseTimeToTuple(""+value);
					c.set(Calendar.HOUR_OF_DAY, timeTuple.getFirst());
					c.set(Calendar.MINUTE, timeTuple.getSecond());
					if (arrival) {
						post.setArrivalActive(true);
						post.setArrivalTime(c.getTimeInMillis());
					} else {
						post.setDepartureActive(true);
						post.setDepartureTime(c.getTimeInMillis());
					}
					post.setStatus(Revision.Status.APPROVED);
					// Both tables are refreshed because they show the same row objects.
					arrivalViewer.refresh();
					departureViewer.refresh();
				} else if (property.equals("PERSONS")) {
					if (arrival) {
						post.setArrivalActive(true);
						// Persons text goes through Util.toInt; its editor accepts only input that
						// VerifyNumberListener lets through.
						post.setArrivalPersons(Util.toInt(""+value));
					} else {
						post.setDepartureActive(true);
						post.setDeparturePersons(Util.toInt(""+value));
					}
					post.setStatus(Revision.Status.APPROVED);
					arrivalViewer.refresh();
					departureViewer.refresh();
				} else if (property.equals("PLACE")) {
					Location l = (Location) value;
					// The chosen location is stored as the first travel center child it has in
					// this edition; this assumes the location offered by the combo has at least
					// one such child.
					TravelCenterImpl tc = l.getChildren(TravelCenterImpl.class, viewer.formWrapper.sh.getEdition()).get(0);
					if (arrival) {
						post.setArrivalActive(true);
						post.setArrivalTravelCenter(tc);
					} else {
						post.setDepartureActive(true);
						post.setDepartureTravelCenter(tc);
					}
					post.setStatus(Revision.Status.APPROVED);
					arrivalViewer.refresh();
					departureViewer.refresh();
				} else if (property.equals("METHOD")) {
					if (arrival) {
						post.setArrivalActive(true);
						post.setArrivalMethod((ArrivalMethod) value);
					} else {
						post.setDepartureActive(true);
						post.setDepartureMethod((ArrivalMethod) value);
					}
					post.setStatus(Revision.Status.APPROVED);
					arrivalViewer.refresh();
					departureViewer.refresh();
				} else if (property.equals("LINE")) {
					if (arrival) {
						post.setArrivalActive(true);
						post.setArrivalLine(""+value);
					} else {
						post.setDepartureActive(true);
						post.setDepartureLine(""+value);
					}
					post.setStatus(Revision.Status.APPROVED);
					arrivalViewer.refresh();
					departureViewer.refresh();
				} else if (property.equals("NOTES")) {
					if (arrival) {
						// Unlike the other fields, notes are saved without marking the direction
						// active.
						post.setArrivalNotes(""+value);
					} else {
						post.setDepartureNotes(""+value);
					}
					post.setStatus(Revision.Status.APPROVED);
					arrivalViewer.refresh();
					departureViewer.refresh();
				} else if (property.equals("ALTERNATIVE")) {
					// The transport flag follows whether an alternative was chosen.
					post.setTransportActive(value != null);
					if (arrival) {
						post.setArrivalActive(true);
						post.setArrivalTransportAlternative((TransportAlternative) value);
					} else {
						post.setDepartureActive(true);
						post.setDepartureTransportAlternative((TransportAlternative) value);
					}
					post.setStatus(Revision.Status.APPROVED);
					arrivalViewer.refresh();
					departureViewer.refresh();
				}
			}
		});

		/**
		 * Date popup window
		 */
		final Shell popup = new Shell(tableViewer.getControl().getShell(),SWT.TOOL | SWT.NO_TRIM);

		SWTDaysCalendar calendar = new SWTDaysCalendar(popup);		
		calendar.setColors(GUI.SWTColor(GUI.RGB_GREEN_DARK), GUI.SWTColor(GUI.RGB_BLUE_DARK));
		/**
		 * Date column
		 */
		dateColumn.setLabelProvider(new CellLabelProvider() {
			@Override
			public void update(ViewerCell cell) {
				if (cell.getElement() instanceof TeamArrivalSubPostWrapper) {
					TeamArrivalSubPostWrapper taspw = (TeamArrivalSubPostWrapper) cell.getElement();			
					long date = arrival ? taspw.getArrivalTime() : taspw.getDepartureTime();
					if (date >0) {
						cell.setText(new SimpleDateFormat("dd MMM yyyy").format(new Date(date)));
					} else {
						cell.setText("");
					}
				} else {
					cell.setText("");
				}
			}
		});
		// Clicking a date cell toggles the checkbox editor, and the resulting setValue call is
		// used only to open or close the calendar popup for the row that was clicked.
		dateColumn.setEditingSupport(new EditingSupport(tableViewer) {
			@Override
			protected void setValue(Object element, Object value) {
				for (TableItem item : tableViewer.getTable().getItems()) {
					if (item.getData().equals(element)) {
						// A second click while the popup is open closes it without opening it
						// again.
						if (popup.isVisible()) {
							popup.setVisible(false);
							return;
						}
						// Prepare days
						List<Calendar> otherDays = new ArrayList<Calendar>();
						List<Calendar> playDays = new ArrayList<Calendar>();
						// Splits the edition's days into play days and other days so the calendar
						// can mark them differently.
						for (EditionDay day : viewer.formWrapper.sh.getEdition().getEditionDays()) {
							if (day.isPlayday()) {
								playDays.add(Util.createFromDate(day.getDate()));
							} else {
								otherDays.add(Util.createFromDate(day.getDate()));
							}
						}
						// The calendar opens on the first play day unless the row already has a
						// date, in which case it opens on that date with the small time parts
						// cleared by Util.cleanSmallTimes.
						Calendar selection = playDays.get(0);
						if (item.getData() instanceof TeamArrivalSubPostWrapper) {
							TeamArrivalSubPostWrapper taspw = (TeamArrivalSubPostWrapper) item.getData();
							if (arrival) {
								if (taspw.getArrivalTime() > 0) {
									selection = Util.createFromMillis(taspw.getArrivalTime());
									Util.cleanSmallTimes(selection);
								}
							} else {
								if (taspw.getDepartureTime() > 0) {
									selection = Util.createFromMillis(taspw.getDepartureTime());								
									Util.cleanSmallTimes(selection);
								}
							}
						}
						final Point p = calendar.computeSize(SWT.DEFAULT, SWT.DEFAULT);
						Rectangle r = item.getBounds();
						// Horizontal anchor: the width of the team column plus half the date
						// column. With the widths set above that is 150 + 100/2 = 200 pixels from
						// the row's left edge.
						int columnWidth = tableViewer.getTable().getColumn(0).getWidth()+tableViewer.getTable().getColumn(1).getWidth()/2;
						// The anchor is turned into display coordinates at the bottom edge of the
						// clicked row.
						final Point location = tableViewer.getTable().toDisplay(r.x+columnWidth, r.y+r.height);
						calendar.setLocation(0, 0);
						calendar.setSize(p);
						calendar.setDays(playDays, otherDays);
						calendar.setCalendar(selection);
						// Real popup
						popup.setBounds(location.x-p.x/2, location.y, p.x, p.y);
						popup.setVisible(true);
						popup.setFocus();
						return;
					}
				}
			}

			@Override
			protected Object getValue(Object element) {
				return true;
			}

			@Override
			protected CellEditor getCellEditor(Object element) {
				return new CheckboxCellEditor();
			}

			@Override
			protected boolean canEdit(Object element) {
				return true;
			}
		});
		// Hides the popup as soon as it loses activation, for example when the user clicks
		// elsewhere.
		popup.addShellListener(new ShellAdapter() {
			@Override
			public void shellDeactivated(ShellEvent e) {
				if (popup.isVisible()) {
					popup.setVisible(false);
					return;
				}
			}
		});
		// Writes the picked day to the row that is selected in the table, which is the row whose
		// date cell opened the popup.
		calendar.addSWTCalendarListener(new SWTCalendarListener() {
			@Override
			public void dateChanged(SWTCalendarEvent event) {
				if (event.doit) {
					Object element = GUI.getSelection(tableViewer);
					TeamArrivalSubPostWrapper taspw = null;
					Calendar c = event.getCalendar();
					if (element instanceof TeamSubPostWrapper) {
						TeamSubPostWrapper teamPost = (TeamSubPostWrapper) element;
						// A team row has no time yet, so its new sub-post is set to 08:00 on the
						// picked day.
						c.set(Calendar.HOUR_OF_DAY, 8);
						taspw = teamPost.addArrivalPost();
					} else {
						taspw = (TeamArrivalSubPostWrapper) element;
						// An existing sub-post keeps its hour and minute and only moves to the new
						// day; an unset time is read from 0 millis.
						Calendar old = Util.createFromMillis(arrival ? taspw.getArrivalTime() : taspw.getDepartureTime()) ;
						c.set(Calendar.HOUR_OF_DAY, old.get(Calendar.HOUR_OF_DAY));
						c.set(Calendar.MINUTE, old.get(Calendar.MINUTE));
					}
					long timeInMillis = c.getTimeInMillis();
					if (arrival) {
						taspw.setArrivalActive(true);
						taspw.setArrivalTime(timeInMillis);
					} else {
						taspw.setDepartureActive(true);
						taspw.setDepartureTime(timeInMillis);
					}
					taspw.setStatus(Revision.Status.APPROVED);
					// A new sub-post means the row list must be rebuilt; otherwise a refresh of
					// both tables is enough.
					if (element instanceof TeamSubPostWrapper) {
						doRefresh();
					} else {
						arrivalViewer.refresh();
						departureViewer.refresh();
					}
					// The popup closes after every accepted date change.
					popup.setVisible(false);
				}
			}
		});
		
		// Time input is limited by the mask, two digits, a colon and two digits, matching the
		// value getValue gives.
		TextCellEditor timeEditor = new TextCellEditor(tableViewer.getTable());
		((Text)timeEditor.getControl()).addVerifyListener(new VerifyMaskListener(
				"%d%d:%d%d", "hh:mm"));
		ComboBoxViewerCellEditor methodEditor = new ComboBoxViewerCellEditor(tableViewer.getTable(), SWT.DROP_DOWN | SWT.READ_ONLY);
		methodEditor.setLabelProvider(new EnumLabelProvider("Okänt","Bil","Buss","Båt","Tåg","Flygplan"));
		methodEditor.setContenProvider(new ArrayContentProvider());
		// The method combo offers every ArrivalMethod constant, labelled by the EnumLabelProvider
		// list.
		methodEditor.setInput(ArrivalMethod.values());
		
		ComboBoxViewerCellEditor travelCenterEditor = new ComboBoxViewerCellEditor(tableViewer.getTable(), SWT.DROP_DOWN | SWT.READ_ONLY);
		travelCenterEditor.setLabelProvider(new NameableLabelProvider("<'name'>",travelCenterEditor.getViewer()));
		travelCenterEditor.setContenProvider(new ListContentProvider());
		// Places are the edition's locations that have the travel center feature; modify then maps
		// the chosen location to its travel center.
		travelCenterEditor.setInput(LocationImpl.getLocationsByEditionFeature(viewer.formWrapper.sh.getEdition(), Capability.Feature.TravelCenter));
		
		ComboBoxViewerCellEditor transportAlternativeEditor = new ComboBoxViewerCellEditor(tableViewer.getTable(), SWT.DROP_DOWN | SWT.READ_ONLY);
		transportAlternativeEditor.setLabelProvider(new NameableLabelProvider("<'name'>",transportAlternativeEditor.getViewer()));
		transportAlternativeEditor.setContenProvider(new ListContentProvider());
		// Alternatives offered are those that TransportAlternativeImpl.get returns for the
		// edition.
		transportAlternativeEditor.setInput(TransportAlternativeImpl.get(viewer.formWrapper.sh.getEdition()));
				
		TextCellEditor lineEditor = new TextCellEditor(tableViewer.getTable());

		TextCellEditor personsEditor = new TextCellEditor(tableViewer.getTable());
		((Text)personsEditor.getControl()).addVerifyListener(new VerifyNumberListener());

		TextCellEditor notesEditor = new TextCellEditor(tableViewer.getTable());

		// Editors line up with the column properties; the team and date slots are null, since the
		// date is edited through the popup instead.
		tableViewer.setCellEditors(new CellEditor[] { null,null, timeEditor, methodEditor,travelCenterEditor,lineEditor,transportAlternativeEditor,personsEditor,notesEditor });
		return tableViewer;
	}

	
	
	/**
	 * Rebuilds the shared row list from the club post's teams, skipping those tagged removed; a
	 * team with no remaining arrival sub-posts appears once as itself, otherwise each of its
	 * sub-posts is a row.
	 */
	@Override
	protected void doRefresh() {
		// With no post loaded there is nothing to show and the tables keep their current input.
		if (post == null) return;
		RegClubPostWrapper cpw = (RegClubPostWrapper) post;
		List<SubPostWrapper<?>> arrivals = new ArrayList<SubPostWrapper<?>>();
        for (TeamSubPostWrapper tspw : cpw.getTeams().without("removed")) {
        	List<TeamArrivalSubPostWrapper> list = tspw.getArrivals().without("removed").getWrappedList();
        	if (list.isEmpty()) {
        		arrivals.add(tspw);
        	} else {
        		arrivals.addAll(list);
        	}
        }
        // The same list object becomes the input of both tables through an ASyncRunnable.
        new ASyncRunnable() {
			@Override
			public void run() {
				arrivalViewer.setInput(arrivals);
				departureViewer.setInput(arrivals);
			}
		};
	}
	
}
