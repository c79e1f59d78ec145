/*
 * Settings panel for a league form's team times: two number fields for how many times a team must
 * pick and how many of those must fall on a weekend, plus a list of selectable times that can be
 * added, edited or removed. Every edit writes straight into the FormDateList held in fdl and then
 * calls the inherited listener, so the surrounding editor sees the change. The constructor only
 * builds widgets. init must run before any of them is used, since it binds fdl, feeds it to the
 * list viewer and fills both count fields from it.
 */
package renterio.regman.form.settings;

import common.T;
import common.Util;

import java.text.SimpleDateFormat;
import java.util.Date;

import modules.regman.iface.LeagueForm;
import modules.regman.impl.list.FormDateList;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.Group;
import renterio.RowGrid;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.verifiers.VerifyNumberListener;

public class TimeSettings extends FormPartSettings {
	/**
	 * Times list taken from the form in init; it is the viewer's input and the target of every
	 * edit in this panel.
	 */
	private FormDateList fdl;
	private ListViewer viewer;
	
	private Text requiredCount;
	private Text requiredWeekendCount;
	
	public TimeSettings(Composite parent, int style) {
		super(parent, style);
		
		Group g = createControl(Group.class, SWT.NONE, false);
		g.setText(T.T("Antal tider"));
		ColumnGrid cg = g.createBody(ColumnGrid.class, SWT.NONE);
		cg.removeSpacing();
		
		RowGrid rg = cg.createControl(RowGrid.class, SWT.NONE, false);
		rg.removeSpacing();
		rg.removeMargins();
		rg.createControl(CLabel.class, SWT.NONE, false).setText(T.T("Lagen måste välja minst "));
		
		requiredCount = rg.createControl(Text.class, SWT.BORDER, false, 24);
		requiredCount.addVerifyListener(new VerifyNumberListener());
		// Empty text counts as 0, so clearing the field stores 0 and typing "3" stores 3. This
		// fires on any text change, including the setText calls in init.
		requiredCount.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event event) {
				String s = requiredCount.getText();
				int value = 0;
				if(!s.equals(""))
					value = Integer.parseInt(s);
				fdl.getRequiredCount().set(value);
				listener.handleEvent(event);
			}
		});
		rg.createControl(CLabel.class, SWT.NONE, false).setText(T.T("st tider,"));
		
		rg = cg.createControl(RowGrid.class, SWT.NONE, false);
		rg.removeSpacing();
		rg.removeMargins();
		rg.createControl(CLabel.class, SWT.NONE, false).setText(T.T("varav "));
		
		requiredWeekendCount = rg.createControl(Text.class, SWT.BORDER, false, 24);
		requiredWeekendCount.addVerifyListener(new VerifyNumberListener());
		// Same handling as the total count, written to the weekend count instead.
		requiredWeekendCount.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event event) {
				String s = requiredWeekendCount.getText();
				int value = 0;
				if(!s.equals(""))
					value = Integer.parseInt(s);
				fdl.getRequiredWeekendCount().set(value);
				listener.handleEvent(event);
			}
		});
		rg.createControl(CLabel.class, SWT.NONE, false).setText(T.T("st skall vara på helgen."));
		
		g = createControl(Group.class, SWT.NONE, false, 200);
		g.setText(T.T("Valbara tider"));
		cg = g.createBody(ColumnGrid.class, SWT.NONE);
		
		viewer = cg.createViewer(ListViewer.class, SWT.BORDER | SWT.V_SCROLL, true);
		viewer.setContentProvider(new ListContentProvider());
		viewer.setLabelProvider(new StandardLabelProvider() {
			public String getText(Object object) {
				Date c = (Date) object;
				// Only the weekday and 24-hour time are formatted, in the default locale, so the
				// calendar date of each Date is not shown; two entries on the same weekday and
				// time in different weeks look identical.
				return Util.toUpperCase(new SimpleDateFormat("EEEE HH:mm").format(c));
			}
		});
		
		MenuManager mm = new MenuManager();
		// The menu is emptied before each showing and rebuilt in menuAboutToShow, so its items
		// always match the current selection instead of piling up.
		mm.setRemoveAllWhenShown(true);
		viewer.getControl().setMenu(mm.createContextMenu(viewer.getControl()));
		mm.addMenuListener(new IMenuListener() {
			
			public void menuAboutToShow(IMenuManager menu) {
				final Date date = (Date) (((StructuredSelection)viewer.getSelection()).getFirstElement());
				// With nothing selected no items are added and the menu stays empty.
				if(date == null)
					return;
				
				menu.add(new Action(T.T("Redigera tid...")) {
					public void run() {
						// The selection is read again when the action runs rather than reusing the
						// date captured when the menu opened.
						final Date date = (Date) (((StructuredSelection)viewer.getSelection()).getFirstElement());
						
						NewTimeDialog dialog = new NewTimeDialog(Display.getCurrent().getActiveShell(), TimeSettings.this.fdl);
						// Opens the same dialog used for adding, but in edit mode for the selected
						// date, together with the league form.
						dialog.setEditMode(date, (LeagueForm) (TimeSettings.this.form.getForm()));
						
						// Only a return of 0 from open refreshes the list and notifies; any other
						// result leaves the view as it was.
						if(dialog.open() == 0)
						{
							viewer.refresh();
							listener.handleEvent(null);
						}
					}

					public String getText() {
						return T.T("Redigera tid...");
					}
					
				});
				
				menu.add(new Action(T.T("Ta bort tid...")) {
					public void run() {
						final Date date = (Date) (((StructuredSelection)viewer.getSelection()).getFirstElement());
						// Removes at once with no confirmation step, then refreshes and notifies
						// with a null event.
						TimeSettings.this.fdl.remove(date);
						viewer.refresh();
						listener.handleEvent(null);
						
					}

					public String getText() {
						return T.T("Ta bort tid");
					}

				});
			}
		});
		
		Button b = cg.createControl(Button.class, SWT.NONE, false);
		b.setText(T.T("Lägg till tid"));
		b.addListener(SWT.Selection, new Listener() {

			public void handleEvent(final Event event) {
				NewTimeDialog dialog = new NewTimeDialog(Display.getCurrent().getActiveShell(), TimeSettings.this.fdl);
				if(dialog.open() == 0)
				{
					viewer.refresh();
					listener.handleEvent(event);
				}
			}
			
		});
		
	}

	public String getLongDescription() {
		return "";
	}

	public String getShortDescription() {
		return T.T("Här kan du ställa in vilka tider lagen kan välja mellan.\n" +
				"\n" +
				"Ta bort tider genom att högerklicka med musen på tiden och välja \"Ta bort tid...\".\n ");
	}

	public void init() {
		fdl = ((LeagueForm) form.getForm()).getTeamSubForm().getTimeSubForm().getAvailableTimes();		
		// Order matters: fdl is assigned first because setText on the two fields fires their
		// Modify listeners, which write the same values back into fdl and call the listener.
		viewer.setInput(fdl);
		viewer.refresh();
		
		requiredCount.setText("" + fdl.getRequiredCount().get());
		requiredWeekendCount.setText("" + fdl.getRequiredWeekendCount().get());
	}

}
