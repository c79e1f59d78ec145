/*
 * Edits the set of tournament days on a calendar viewer instead of the standard template list.
 * Each day is an EditionDayTemplate in the edition-day model. A day can be added, revived or
 * removed through the add and remove buttons or through a menu on the calendar widget, and each of
 * these paths refreshes the viewer afterwards. Two state listeners keep the page in step: one
 * rewrites a text summary of the chosen days, and the other renumbers play days with reindex and
 * refreshes the affected cells. reindex numbers play days from 1 in sorted order and gives
 * non-play days index 0.
 */
package renterio.settings.dialog.holders.editionDay;

import common.Runnable1;
import common.T;
import common.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.cup.iface.Cup;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.datepicker.viewer.CalendarViewerCalendarProvider;
import renterio.datepicker.viewer.CalendarViewerEvent;
import renterio.datepicker.viewer.CalendarViewerListener;
import renterio.providers.label.StandardLabelProvider;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.EditionDaysModel;
import renterio.settings.dialog.models.EditionDaysModel.EditionDayTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.viewer.TemplateContentProvider;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.settings.object.IObjectStateListener;
import renterio.util.GUI;

@SettingsHolder.Multi(onlySelectSingle = true)
@SettingsHolder.CustomViewer
@SettingsPath("Turneringsdagar")
@SettingsTags({ "Dagar", "Speldagar", "Kalender", "Tid" })
@SettingsTitle("Inställningar")
@SettingsPermission(Cup.Resources.cupAdmin)
public class EditionDaySettingsHolder extends ViewerSettingsHolder<EditionDayTemplate> {

	// Menu on the calendar that marks the shown date as not a tournament day, a play day or a
	// non-play tournament day. It holds the model, the holder (for templateChanged) and the
	// viewer.
	private static class EditionDayMenuListener extends MenuAdapter {
		private EditionDaySettingsHolder settingsHolder;
		private EditionDaysModel model;
		private renterio.datepicker.viewer.CalendarViewer viewer;

		public EditionDayMenuListener(EditionDaysModel model, EditionDaySettingsHolder settingsHolder, renterio.datepicker.viewer.CalendarViewer viewer) {
			this.settingsHolder = settingsHolder;
			this.model = model;
			this.viewer = viewer;
		}
		@Override
		public void menuShown(final MenuEvent event) {
			// Items are disposed and rebuilt every time the menu opens, so the radio states always
			// reflect the date shown at that moment.
			Menu menu = (Menu) event.widget;
			for (MenuItem mi : menu.getItems()) {
				mi.dispose();
			}
			final Calendar c = viewer.getCalendar().getCalendar();
			Util.cleanSmallTimes(c); //Just to be sure
			// template is null when the shown date has no current tournament day. All three
			// handlers capture it and c as final values taken when the menu opened.
			final EditionDayTemplate template = model.getEditionDayTemplate(c);
			MenuItem mi = new MenuItem(menu, SWT.RADIO);
			mi.setText(T.T("Inte turneringsdag")); //$NON-NLS-1$
			// The last remaining tournament day cannot be switched off from here: when this date
			// has a template and the model size is 1, the item is disabled.
			if (template != null && model.size() == 1) {
				mi.setEnabled(false);
			}
			mi.setSelection(template == null);
			mi.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// SWT radio menu items send a selection event to the item being deselected as
					// well as to the one being selected, so only the item whose selection is now
					// true acts.
					if (((MenuItem) e.widget).getSelection()) {
						if (template != null) {
							model.removeObject(template);
							viewer.refresh();
						}
					}
				}
			});
			mi = new MenuItem(menu, SWT.RADIO);
			mi.setText(T.T("Turneringsdag - Speldag")); //$NON-NLS-1$
			mi.setSelection(template != null && template.isPlayDay);
			mi.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (((MenuItem) e.widget).getSelection()) {
						// With no live template for this date, a template for the same day that
						// was removed earlier is reused by clearing removed and adding it back;
						// otherwise a new one is created with the date and the flag.
						// Calendar.MONTH is zero-based, so March (2) is looked up as 3.
						if (template == null) {
							int year = c.get(Calendar.YEAR);
							int month = c.get(Calendar.MONTH) + 1;
							int day = c.get(Calendar.DAY_OF_MONTH);
							EditionDayTemplate template = model.findEditionDayTemplate(day, month, year);
							if (template != null) {
								template.removed = false;
								template.isPlayDay = true;
								model.addNew(template);
							} else {
								template = model.create(new Runnable1<EditionDayTemplate>() {
									@Override
									public void run(EditionDayTemplate newTemplate) {
										newTemplate.isPlayDay = true;
										newTemplate.setCalendar(c);
									}
								});
							}
							viewer.refresh();
						} else {
							// For an existing day only the flag changes. templateChanged reports
							// the change so the state listeners, including the one that reindexes,
							// react to it.
							template.isPlayDay = true;
							settingsHolder.templateChanged("isPlayDay", template, true); //$NON-NLS-1$
							viewer.refresh();
						}
					}
				}
			});
			mi = new MenuItem(menu, SWT.RADIO);
			mi.setText(T.T("Turneringsdag - Inte speldag")); //$NON-NLS-1$
			mi.setSelection(template != null && !template.isPlayDay);
			mi.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (((MenuItem) e.widget).getSelection()) {
						// Same revive-or-create path as for a play day, but with the flag false,
						// so reindex gives this day index 0.
						if (template == null) {
							int year = c.get(Calendar.YEAR);
							int month = c.get(Calendar.MONTH) + 1;
							int day = c.get(Calendar.DAY_OF_MONTH);
							EditionDayTemplate template = model.findEditionDayTemplate(day, month, year);
							if (template != null) {
								template.removed = false;
								template.isPlayDay = false;
								model.addNew(template);
							} else {
								template = model.create(new Runnable1<EditionDayTemplate>() {
									@Override
									public void run(EditionDayTemplate newTemplate) {
										newTemplate.isPlayDay = false;
										newTemplate.setCalendar(c);
									}
								});
							}
							viewer.refresh();
						} else {
							template.isPlayDay = false;
							settingsHolder.templateChanged("isPlayDay", template, false); //$NON-NLS-1$
							viewer.refresh();
						}
					}
				}
			});
		}
	}

	// Colours each day cell by its flag, dark green for play days and dark blue otherwise; the
	// cell text is the template's toString.
	private static class EditionDayLabelProvider extends StandardLabelProvider {
		@Override
		public Color getBackground(Object element) {
			EditionDayTemplate template = (EditionDayTemplate) element;
			if (template.isPlayDay) {
				return GUI.SWTColor(GUI.RGB_GREEN_DARK);
			} else {
				return GUI.SWTColor(GUI.RGB_BLUE_DARK);
			}
		}
		@Override
		public String getText(Object element) {
			EditionDayTemplate template = (EditionDayTemplate) element;
			return template.toString();
		}
	}
	// Uses the supermodel's edition-day model as the holder's primary model.
	public EditionDaySettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.editionDayModel());
	}
	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		// The checkbox is bound to isPlayDay, and the label below lists every current day.
		Button isPlayDay = inputGrid.createInputControl("", Button.class, SWT.CHECK);  //$NON-NLS-1$
		isPlayDay.setText(T.T("Det spelas matcher den här dagen")); //$NON-NLS-1$
		register(ControlRegistrationBuilder.button(isPlayDay).bindTo("isPlayDay")); //$NON-NLS-1$
		final CLabel days = inputGrid.createVerticalInputControl(T.T("Valda turneringsdagar"), CLabel.class, 0, false); //$NON-NLS-1$
		days.setText(""); //$NON-NLS-1$
		registerStateListener(new IObjectStateListener<EditionDayTemplate>() {
			@Override
			public void stateChanged(String key, Map<? extends EditionDayTemplate, ? extends Object> value) {
				refreshText();
			}
			@Override
			public void selectionChanged(Collection<? extends EditionDayTemplate> objects) {
				refreshText();
			}
			// Rebuilds the summary on every state or selection change. Current templates are
			// sorted, and each becomes one tab-separated line of index, date and play-day word, so
			// a non-play day reads 0, tab, its date, tab, Ej speldag. The month abbreviation
			// follows the default locale. Packing the grandparent and laying out the whole shell
			// lets the label grow as lines are added.
			private void refreshText() {
				List<EditionDayTemplate> templates = new ArrayList<EditionDayTemplate>(getModel().getCurrent(true));
				Collections.sort(templates);
				String s = ""; //$NON-NLS-1$
				SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy");
				for (EditionDayTemplate t : templates) {
					s += t.index;
					s += "\t"; //$NON-NLS-1$
					s += format.format(t.getCalendar().getTime());
					s += "\t"; //$NON-NLS-1$
					s += t.isPlayDay ? T.T("Speldag") : T.T("Ej speldag");
					s += "\n"; //$NON-NLS-1$
				}
				days.setText(s);
				days.getParent().getParent().pack();
				days.getParent().getParent().layout();
				days.getShell().layout(true, true);
			}
		});
	}
	@Override
	public StructuredViewer buildTemplateViewer(final SuperModel supermodel, Composite parent, ISelectionChangedListener listener) {
		// The first row holds the calendar viewer between two spacer labels, and the second row
		// holds the add and remove buttons. The selection starts empty.
		ColumnGrid cg = new ColumnGrid(parent, 0);
		RowGrid grid = cg.createControl(RowGrid.class, 0, false);
		grid.createControl(CLabel.class, 0, false, 30);
		final renterio.datepicker.viewer.CalendarViewer viewer = grid.createViewer(renterio.datepicker.viewer.CalendarViewer.class, 0, true);
		grid.createControl(CLabel.class, 0, false, 30);
		viewer.setSelection(new StructuredSelection());

		grid = cg.createControl(RowGrid.class, 0, false);
		grid.createControl(CLabel.class, 0, false, 30);
		final Button addButton = grid.createControl(Button.class, 0, false);
		addButton.setText(T.T("Använd som turneringsdag")); //$NON-NLS-1$
		// Both buttons start disabled; the dateChanged listener below enables one of them once a
		// date is chosen.
		addButton.setEnabled(false);
		GUI.setImage(addButton, "images/silk/add.png"); //$NON-NLS-1$
		addButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Adds the date shown on the calendar. A removed template for that day is revived
				// with its own isPlayDay unchanged; a new template is created as a play day. The
				// month is shifted by one as in the menu.
				final Calendar c = viewer.getCalendar().getCalendar();
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH) + 1;
				int day = c.get(Calendar.DAY_OF_MONTH);
				EditionDayTemplate template = supermodel.editionDayModel().findEditionDayTemplate(day, month, year);
				if (template != null) {
					template.removed = false;
					supermodel.editionDayModel().addNew(template);
				} else {
					template = supermodel.editionDayModel().create(new Runnable1<EditionDayTemplate>() {
						@Override
						public void run(EditionDayTemplate newTemplate) {
							newTemplate.isPlayDay = true;
							newTemplate.setCalendar(c);
						}
					});
				}
				viewer.refresh();
			}
		});
		final Button removeButton = grid.createControl(Button.class, 0, false);
		removeButton.setEnabled(false);
		removeButton.setText(T.T("Använd inte som turneringsdag")); //$NON-NLS-1$
		GUI.setImage(removeButton, "images/silk/delete.png"); //$NON-NLS-1$
		removeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Removes the first selected template. The dateChanged listener enables this
				// button only when the selection is not empty.
				EditionDayTemplate template = (EditionDayTemplate) ((IStructuredSelection) viewer.getSelection()).getFirstElement();
				supermodel.editionDayModel().removeObject(template);
				viewer.refresh();
			}
		});
		// When the edition's first date converts to time 0, the calendar opens on the current date
		// instead.
		Calendar initialTime = Util.createFromDate(supermodel.getEdition().getFirstDate());
		if (initialTime.getTimeInMillis() == 0) {
			initialTime = Calendar.getInstance();
		}
		viewer.getCalendar().setCalendar(initialTime);
		// Tells the viewer which date each template occupies, so that each template is shown on
		// its own day.
		viewer.setCalendarProvider(new CalendarViewerCalendarProvider() {
			@Override
			public Calendar getCalendar(Object element) {
				EditionDayTemplate template = (EditionDayTemplate) element;
				return template.getCalendar();
			}
		});
		viewer.setContentProvider(new TemplateContentProvider());
		viewer.setLabelProvider(new EditionDayLabelProvider());
		// The viewer's input is the primary model, read through TemplateContentProvider.
		viewer.setInput(primaryModel);
		viewer.getCalendar().addMenuListener(new EditionDayMenuListener(supermodel.editionDayModel(), this, viewer));
		// Forwards viewer selection changes to the listener supplied by the caller.
		viewer.addSelectionChangedListener(listener);
		viewer.addCalendarViewerListener(new CalendarViewerListener() {
			@Override public void dateChanged(CalendarViewerEvent event) {
				// An empty selection means the chosen date has no template, so only adding is
				// offered; otherwise only removal is offered.
				if (((IStructuredSelection) viewer.getSelection()).isEmpty()) {
					addButton.setEnabled(true);
					removeButton.setEnabled(false);
				} else {
					addButton.setEnabled(false);
					removeButton.setEnabled(true);
				}
			}
		});
		// Any value or selection change first renumbers the days, then refreshes the cells of the
		// templates involved so that their labels redraw.
		registerStateListener(new IObjectStateListener<EditionDayTemplate>() {
			@Override
			public void stateChanged(String key, Map<? extends EditionDayTemplate, ? extends Object> values) {
				reindex();
				for (EditionDayTemplate template : values.keySet()) {
					viewer.refresh(template);
				}
			}
			@Override
			public void selectionChanged(Collection<? extends EditionDayTemplate> objects) {
				reindex();
				for (EditionDayTemplate template : objects) {
					viewer.refresh(template);
				}
			}
		});
		return viewer;
	}
	// Numbers play days 1, 2, 3 and so on in the templates' sorted order and sets non-play days to
	// 0. For example, sorted days A (play), B (not) and C (play) get 1, 0 and 2; if C had 3
	// before, only C is put in changed, mapped to 2. Only templates whose index differs are
	// reported, under the key index, and the map may be empty. Calling reindex again straight away
	// changes nothing.
	public void reindex() {
		ArrayList<EditionDayTemplate> days = new ArrayList<EditionDayTemplate>(getModel().getCurrent(true));
		Collections.sort(days);
		int i = 0;
		final Map<EditionDayTemplate, Integer> changed = new HashMap<EditionDayTemplate, Integer>();
		for (EditionDayTemplate t : days) {
			if (t.isPlayDay) {
				i++;
				if (t.index != i) {
					t.index = i;
					changed.put(t, i);
				}
			} else {
				if (t.index != 0) {
					t.index = 0;
					changed.put(t, 0);
				}
			}
		}
		templatesChanged("index", changed); //$NON-NLS-1$
	}
}
