/*
 * Shows the log as a table of date, time and description, with a slider that sets how far back to
 * load and a panel showing the selected entry's long text beside undo and redo buttons. init moves
 * the slider to its top position and calls refreshBeginDate, which turns the slider position into
 * a start date from the current user's login history, shows that date and calls load. load asks
 * the log for items from that date and fills the table in reverse order. Selecting a row updates
 * the panel text and which of the two buttons is enabled.
 */
package renterio.dialog;

import common.ProgressListener;
import common.T;
import common.context.Context;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import modules.common.iface.User;
import modules.log.iface.LogItem;
import modules.log.iface.Undo;
import modules.log.impl.Log;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.TableColumn;

import renterio.ColumnGrid;
import renterio.RowGrid;
import renterio.SelectionChangedListener;
import renterio.main.HeaderComposite;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableTableLabelProvider;
import renterio.util.GUI;

public class HistoryDialog extends ActionTitleAreaDialog
{
	private Log log;
	private TableViewer viewer;
	private Label label;
	private CLabel time;
	private Scale scale;
	/**
	 * Start date passed to load; set only by refreshBeginDate, so it is null until init has run.
	 */
	private Date date;
	private Button undo, redo;
	
	public HistoryDialog(Log log)
	{
		this.log = log;
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		createTopSeparator(parent);
		ColumnGrid grid = new ColumnGrid(parent, 0);
		grid.setLayoutData(getBodyGridData());
		
		viewer = grid.createViewer(TableViewer.class, SWT.BORDER | SWT.FULL_SELECTION, true, 350);
		viewer.setContentProvider(new ListContentProvider());
		viewer.setLabelProvider(new NameableTableLabelProvider(viewer,
				"<'date' format='date(yyyy-MM-dd)'>",
				"<'date' format='date(HH:mm)'>",
				"")
		{
			// Columns 0 and 1 get the LogItem itself so the date patterns above apply to it;
			// column 2 gets the short description, with " ..." appended when a longer text is
			// available in the panel below.
			protected Object getObject(Object object, int column)
			{
				if (column < 2)
					return object;
				else
				{
					LogItem l = (LogItem)object;
					String s = l.getDescription().get();
					if (l.hasLongDescription())
						s += " ...";
					return s;
				}
			}
		});
		
		viewer.addSelectionChangedListener(new SelectionChangedListener<LogItem<?>>()
		{
			public void selectionChanged(LogItem<?> object)
			{
				// A cleared selection leaves the panel and buttons as they were.
				if (object == null)
					return;
				
				if (object.hasLongDescription())
					label.setText(object.getLongDescription().get());
				else
					label.setText("");
				
				// At most one button is enabled: undo wins when both are possible, and an item
				// without an Undo disables both.
				if (object.hasUndo())
				{
					Undo u = object.getUndo();
					if (u.canUndo())
					{
						undo.setEnabled(true);
						redo.setEnabled(false);
					}
					else if (u.canRedo())
					{
						undo.setEnabled(false);
						redo.setEnabled(true);
					}
					else
					{
						undo.setEnabled(false);
						redo.setEnabled(false);
					}
				}
				else
				{
					undo.setEnabled(false);
					redo.setEnabled(false);
				}
			}
		});
		
		// Column order must match the three patterns given to the label provider.
		TableColumn col = new TableColumn(viewer.getTable(), SWT.CENTER);
		col.setText(T.T("Datum"));
		col.setWidth(70);
		col = new TableColumn(viewer.getTable(), SWT.CENTER);
		col.setText(T.T("Tid"));
		col.setWidth(50);
		col = new TableColumn(viewer.getTable(), SWT.NONE);
		col.setText(T.T("Beskrivning"));
		col.setWidth(360);
		viewer.getTable().setHeaderVisible(true);
		
		RowGrid rg = grid.createControl(RowGrid.class, 0, false);
		
		rg.createControl(CLabel.class, 0, false).setText(T.T("Visa från och med:"));
		
		// refreshBeginDate maps positions 0 to 10 to start dates.
		scale = rg.createControl(Scale.class, 0, true);
		scale.setMinimum(0);
		scale.setMaximum(10);
		scale.setIncrement(1);
		scale.setPageIncrement(1);
		scale.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{ refreshBeginDate(); }
		});
		
		time = rg.createControl(CLabel.class, 0, false);
		// Overwritten by refreshBeginDate when init runs.
		time.setText("2009-12-03");
		
		HeaderComposite g = grid.createControl(HeaderComposite.class, 8388609, false, 200);
		g.setHeaderText(T.T("Beskrivning"));
		g.setHeaderImage("images/silk/information.png");
		ColumnGrid cg = g.createBody(ColumnGrid.class, 0);
		label = cg.createControl(Label.class, 0, true);
		
		undo = g.createHeaderControl(Button.class, 0, false);
		undo.setText(T.T("Ångra"));
		Image image = GUI.loadImage("images/silk/arrow_undo.png", false);
		undo.setImage(image);
		undo.setEnabled(false);
		GUI.disposer(undo, image);
		
		redo = g.createHeaderControl(Button.class, 0, false);
		redo.setText(T.T("Gör om"));
		image = GUI.loadImage("images/silk/refresh.png", false);
		redo.setImage(image);
		redo.setEnabled(false);
		GUI.disposer(redo, image);
		
		getShell().setText(T.T("Historik"));
		setTitle(T.T("Litta historik"));
		setMessage(T.T("Här kan du se litta historik"));
		return null;
	}
	
	protected void load()
	{
		log.load(date);
		List<LogItem> items = log.getLogItems();
		// Reverses the list in place, so the last item returned by the log is shown first.
		Collections.reverse(items);
		viewer.setInput(items);
	}
	
	/**
	 * Maps the slider to a start date: 0 is the first login, 10 down to 7 are the 1st to 4th
	 * previous logins, and 1 to 6 interpolate linearly between the first login and the 4th
	 * previous one. For example, with the first login at day 0 and the 4th previous login at day
	 * 700, position 3 gives 0 + 3 * 700 / 7 = day 300. The result is shown in the label and the
	 * table is reloaded.
	 */
	private void refreshBeginDate()
	{
		int selection = scale.getSelection();
		User user = Context.getContext().getUser();
		
		if (selection == 0)
			date = user.getFirstLogin();
		else if (selection == 10)
			date = user.getPreviousLogin(1);
		else if (selection == 9)
			date = user.getPreviousLogin(2);
		else if (selection == 8)
			date = user.getPreviousLogin(3);
		else if (selection == 7)
			date = user.getPreviousLogin(4);
		else
		{
			long one = user.getFirstLogin().getTime();
			long two = user.getPreviousLogin(4).getTime();
			date = new Date(one + selection * (two - one) / 7);
		}
		
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		time.setText(df.format(date));
		load();
	}
	
	@Override
	protected boolean doPrepare(int step)
	{
		// Answers true only for step 0.
		if (step == 0)
			return true;
		else
			return false;
	}
	
	@Override
	protected void init()
	{
		// Position 10 starts the view at the most recent previous login. This must run after
		// createDialogArea, because it uses the scale, label and viewer made there.
		scale.setSelection(10);
		refreshBeginDate();
	}
	
	@Override
	protected void runTask(ProgressListener progressListener, int step)
	{}
}
