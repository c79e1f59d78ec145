/*
 * Runs a modal dialog in which the user picks a location and a day, then opens a schedule for that
 * choice in the given grid. The calendar marks the edition's play days and other days in two
 * colours, and the location table lists the cup's locations that have the arena feature, sorted by
 * name. Every change of location or date reruns valiDate, which enables OK and clears the error
 * message only for a valid choice. On OK the dialog builds a SimpleSchedule covering 16 hours from
 * 06:00 on the chosen day at that location.
 */
package renterio.schedulenew;

import common.T;
import common.Util;
import common.name.Nameable;
import common.sort.Weight;

import db.Query;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import modules.common.iface.Capability;
import modules.common.iface.Entity;
import modules.common.iface.Location;
import modules.common.impl.LocationImpl;
import modules.cup.iface.EditionDay;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import renterio.SelectionHandler;
import renterio.async.AsyncSorter;
import renterio.datepicker.SWTCalendarEvent;
import renterio.datepicker.SWTCalendarListener;
import renterio.datepicker.days.SWTDaysCalendar;
import renterio.providers.ViewerHandler;
import renterio.providers.content.EntityProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.schedulenew.axis.AxisSpan;
import renterio.schedulenew.axis.AxisSpanImp;
import renterio.util.GUI;

/**
 * A popup dialog which lets the user select a arena and date, and opens a schedule for that selection.
 */
public class OpenScheduleDialog extends TitleAreaDialog {
		
		/**
		 * Query for fetching arenas by schedule entity or edition
		 */
		private static final Query query01 =
			new Query(OpenScheduleDialog.class,1,
					  "H\ufffdmta alla locations till user " +
		 	          		"SELECT e.*, a.*\n" +
		 	          		"\tFROM public.entities AS e, sched.arenas AS a\n" +
		 	          		"\tWHERE a.id = e.id\n" +
				                "\t\tAND  (a.id IN ( SELECT se.arenaId \n" +		
				             					 	   "\t\t\t\t\t\t\tFROM sched.rel_scheduleEntities AS se \n" +
				             							"\t\t\t\t\t\t\tWHERE se.entityId = %d) \n" +
				             		    "\t\t\tOR a.id IN ( SELECT ta.arenaId \n"  +
    													"\t\t\t\t\t\t\tFROM cm.timeAlternatives AS ta \n" +
    													"\t\t\t\t\t\t\tWHERE ta.editionid = %d ) )\n" );
		
			/**
			 * Callendar for selecting date.
			 */
			private SWTDaysCalendar calendar;
			
			/**
			 * Tree for selection location
			 */
			private TableViewer locationTree;
			
			/**
			 * ScheduleGrid to create the Schedule on
			 */
			private ScheduleGrid grid;

			/**
			 * Selectionhandler to get current Edition and SubCup
			 */
			private SelectionHandler sh;
			
			/**
			 * Constructs this dialog.
			 * 
			 * @param shell Shell which will contain this dialog.
			 * @param grid ScheduleGrid to add the schedule to
			 * @param sh SelectionHandler for the current edition.
			 */
			public OpenScheduleDialog(Shell shell, ScheduleGrid grid, SelectionHandler sh) {
				super(shell);
				this.grid = grid;
				this.sh = sh;
			}
		
			/**
			 * Creates the initial layout and title of the dialog and returns the
			 * area where subclasses can insert other contents.
			 * 
			 * @param parent SWT-parent object.
			 * @return Client contents.
			 */
			protected Control createDialogArea(Composite parent) {
				super.createDialogArea(parent);
				
				GridData data;
				

				data = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_BEGINNING);
				Composite c = new Composite(parent,SWT.NONE);
				c.setLayoutData(data);
				
				c.setLayout(new FormLayout());
				
				FormData formData;
				
				//
				// Calendar
				//
				calendar = new SWTDaysCalendar(c,SWT.NONE);
				// When the edition has no days, the calendar keeps its default date and colours,
				// and valiDate accepts any date.
				if (!sh.getEdition().getEditionDays().isEmpty()) {
					
					List<Calendar> playDays = new ArrayList<Calendar>();
					List<Calendar> otherDays = new ArrayList<Calendar>();
					
					// Each edition day goes into exactly one list, depending on whether it is a
					// play day.
					for (EditionDay day : sh.getEdition().getEditionDays()) {
						if (day.isPlayday()) {
							playDays.add(Util.createFromDate(day.getDate()));
						} else {
							otherDays.add(Util.createFromDate(day.getDate()));
						}
					}
					
					// The two colours are passed in the same order as the two lists, play days
					// first.
					calendar.setDays(playDays, otherDays);
					calendar.setColors(GUI.SWTColor(GUI.RGB_GREEN_DARK), GUI.SWTColor(GUI.RGB_BLUE_DARK));

					// The calendar opens on the first edition day in list order, which need not be
					// a play day.
					calendar.setCalendar(Util.createFromDate(sh.getEdition().getEditionDays().get(0).getDate()));
					
				}
				
				Label l;
				
				//
				// locations
				//
				l = new Label(c,SWT.CENTER | SWT.BORDER);
				l.setText(T.T("Plats:"));
				
				
				locationTree = new TableViewer(c,2056);
				// The content provider receives its arguments from the input set below: the
				// current cup and the arena feature.
				locationTree.setContentProvider(new EntityProvider<Location>(Location.class,LocationImpl.getLocationsByCupAndFeature));
				locationTree.setLabelProvider(new NameableLabelProvider("<'name'> <'index'> <key='index2' format='ALPHA'>",locationTree));
				locationTree.setInput(new Object[] {sh.getEdition().getCup(), Capability.Feature.Arena});
				// Locations are sorted by the "name" part of their Nameable name, not by the full
				// label, which also shows the index values.
				locationTree.setSorter(new AsyncSorter() {
					public Weight getWeight(Object weighted) {
						return new Weight(new Nameable((Entity)weighted).getName().get("name"));
					}
				});
				// Both a location change and a date change run the same validation, so the OK
				// button always reflects the current pair.
				locationTree.addSelectionChangedListener(new ISelectionChangedListener() {
					public void selectionChanged(SelectionChangedEvent event) {
						valiDate();
					}
				});				
				
				calendar.addSWTCalendarListener(new SWTCalendarListener() {
					
					public void dateChanged(SWTCalendarEvent event) {
						valiDate();
						
					}
				});
				
				ViewerHandler.select(locationTree);
				
				
				// The calendar sits to the right of the location table and stretches to the right
				// and bottom edges with 12-pixel margins. The label runs from the left edge to the
				// calendar. The table sits under the label with a preferred size of 200 by 250,
				// stretched to the bottom.
				formData = new FormData();
				formData.top = new FormAttachment(0,12);
				formData.left = new FormAttachment(locationTree.getControl(),12);
				formData.bottom = new FormAttachment(100,-12);
				formData.right = new FormAttachment(100,-12);
				calendar.setLayoutData(formData);				
				
				formData = new FormData();
				formData.top = new FormAttachment(0,14);
				formData.left = new FormAttachment(0,12);
				formData.right = new FormAttachment(calendar,-12);
				l.setLayoutData(formData);	
				
				formData = new FormData();
				formData.top = new FormAttachment(l,0);
				formData.left = new FormAttachment(0,12);
				formData.width = 200;
				formData.height = 250;
				formData.bottom = new FormAttachment(100,-12);				
				locationTree.getControl().setLayoutData(formData);
				
				data = new GridData(GridData.FILL_HORIZONTAL);
				l = new Label(parent,SWT.HORIZONTAL | SWT.SEPARATOR);
				l.setLayoutData(data);


				getShell().setText(T.T("Öppna schema"));
				setTitle(T.T("Välj spelplats och datum"));
				setMessage(T.T("Välj vilken spelplats du vill öppna, och därefter vilken speldag."));
									
				return null;
			}
			
			/**
			 * Validation runs only after super.create(), because JFace builds the button bar after
			 * the dialog area, so the OK button does not exist while createDialogArea runs.
			 */
			public void create() {
				super.create();
				valiDate();
			}
			
			private void valiDate() {
				// Without a selected location, OK stays disabled no matter which date is chosen.
				StructuredSelection s = ((StructuredSelection)locationTree.getSelection());
				if (s.getFirstElement() == null) {
					getButton(Dialog.OK).setEnabled(false);
					setErrorMessage(T.T("Du måste välja en plats att visa schemat för"));
				} else {
					// Works on a clone, so Util.cleanSmallTimes changes a copy and not the
					// calendar widget's own value. The copy is then used to look up the edition
					// day.
					Calendar calendar = (Calendar)this.calendar.getCalendar().clone();
					Util.cleanSmallTimes(calendar);
					if (!sh.getEdition().getEditionDays().isEmpty()) {
						// The two checks run in order: the date must be an edition day, and that
						// day must be a play day. Each failure returns early, leaving OK disabled
						// with its own message.
						if (sh.getEdition().getEditionDay(calendar.getTime()) == null) {
							getButton(Dialog.OK).setEnabled(false);
							setErrorMessage(T.T("Du måste välja en turneringsdag!"));
							return;
						} 
						if (!sh.getEdition().getEditionDay(calendar.getTime()).isPlayday()) {
							getButton(Dialog.OK).setEnabled(false);
							setErrorMessage(T.T("Det går bara att schemalägga matcher på speldagar!"));
							return;
						} 
					}
					getButton(Dialog.OK).setEnabled(true);
					setErrorMessage(null);
				}				
			}
			
			protected void okPressed() {
				Calendar calendar = this.calendar.getCalendar();
				// The schedule starts at hour 6 of the chosen day. With the 16-hour span set
				// below, 57,600,000 ms equals 16 × 3,600,000 ms, so it ends at 22:00.
				calendar.set(Calendar.HOUR_OF_DAY, 6);
			
				Location location = (Location)((IStructuredSelection)locationTree.getSelection()).getFirstElement();
				
				SimpleSchedule s = grid.createControl(SimpleSchedule.class, 64, false);
				// Edition days are passed on only when the edition has some, mirroring the
				// condition used for the calendar and validation.
				if (!sh.getEdition().getEditionDays().isEmpty()) s.setEditionDays(sh.getEdition().getEditionDays());
				AxisSpanImp asi = new AxisSpanImp();
				asi.set(AxisSpan.SpanType.startTime,calendar,false);
				asi.set(AxisSpan.SpanType.location,location,false);
				// 16 hours
				asi.set(AxisSpan.SpanType.timeSpan,57600000L,false);
				s.show(asi);
				
				// super.okPressed() closes the dialog only after the schedule has been shown.
				super.okPressed();
			}

		}
