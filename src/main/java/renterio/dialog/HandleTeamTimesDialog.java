/*
 * Builds a dialog that lets the user pick a team from a drop-down and lists that team's stored
 * times, each shown as a weekday and clock time. The drop-down gets its teams from the getTeams
 * query. Its selection changes reach the list viewer through a ForwardSelectionListener, whose
 * content provider expects a BaseTeam as input and reads the times through TeamTimeWrapper. The
 * starting team is selected last, after both viewers are configured. The dialog does no work of
 * its own: doPrepare answers false for every step and runTask is empty.
 */
package renterio.dialog;

import common.ProgressListener;
import common.T;

import db.Query;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import modules.cup.iface.BaseTeam;
import modules.cup.wrap.TeamTimeWrapper;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.listeners.ForwardSelectionListener;
import renterio.providers.content.EntityProvider;
import renterio.providers.label.NameableLabelProvider;

public class HandleTeamTimesDialog extends ActionTitleAreaDialog
{
	/**
	 * The team the dialog opens on: it is the drop-down's input and its first selection, and its
	 * division supplies the header message.
	 */
	BaseTeam team;
	private String name;
	private Text nameField;
	
	public HandleTeamTimesDialog(BaseTeam team)
	{
		this.team = team;
	}
	
	@Override
	protected Control createDialogArea(Composite parent)
	{
		createTopSeparator(parent);
		ColumnGrid grid = new ColumnGrid(parent, 0);
		grid.setLayoutData(getBodyGridData());
		InputGrid igrid = grid.createControl(InputGrid.class, 0, false);
		ComboViewer combo = igrid.createInputViewer(T.T("Lag:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		combo.setContentProvider(new EntityProvider<>(
				BaseTeam.class,
				getTeams));
		combo.setLabelProvider(new NameableLabelProvider("<'name'> <'suffix'>", combo));
		combo.setInput(team);
		
		ColumnGrid vgrid = grid.createControl(ColumnGrid.class, 0, true);
		vgrid.removeSpacing();
		vgrid.createControl(Label.class, SWT.CENTER | SWT.BORDER, false).setText(T.T("Valda tider:"));
		ListViewer viewer = vgrid.createViewer(ListViewer.class, 2568, true, 75);
		combo.addSelectionChangedListener(new ForwardSelectionListener(viewer));
		viewer.setContentProvider(new IStructuredContentProvider()
		{
			@Override
			public void dispose()
			{}
			
			@Override
			public Object[] getElements(Object team)
			{
				// The input arrives as the selected team, so anything other than a BaseTeam fails
				// the cast; the times are returned as an array in the wrapper's list order.
				return new TeamTimeWrapper((BaseTeam)team).getTimes().toArray();
			}
			
			@Override
			public void inputChanged(Viewer arg0, Object arg1, Object arg2)
			{}
		});
		viewer.setLabelProvider(new ILabelProvider()
		{
			// Full weekday name then 24-hour time, so a Monday at 18:30 renders as "Monday 18:30"
			// in an English locale.
			private final DateFormat format = new SimpleDateFormat("EEEE HH:mm");

			@Override
			public void addListener(ILabelProviderListener arg0)
			{}

			@Override
			public void dispose()
			{}

			@Override
			public boolean isLabelProperty(Object arg0, String arg1)
			{ return false; }

			@Override
			public void removeListener(ILabelProviderListener arg0)
			{}

			@Override
			public Image getImage(Object arg0)
			{ return null; }

			@Override
			public String getText(Object date)
			{ return format.format(new Date(((Date)date).getTime())); }
		});
		// Done after both providers are set, so the initial selection already fills the list.
		combo.setSelection(new StructuredSelection(team));
		
		getShell().setText(T.T("Lagtider"));
		setTitle(T.T("Lagtider"));
		setMessage(T.T("Inspektera vilka tider de olika lagen valt i X", team.getDivision().getName().format("<'category.name'> <'name'> <key='suffix' format='lugim(<'nbrdiv'>)'>")));
		return null;
	}
	
	@Override
	protected boolean doPrepare(int step)
	{ return false; }

	@Override
	protected void init()
	{}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{ createButton(parent, 0, T.T("Färdig"), true); }
	
	@Override
	protected void runTask(ProgressListener progressListener, int step)
	{}
	
	/**
	 * Selects every team that shares a conference with the team whose id fills %d, including that
	 * team itself; without DISTINCT, a team sharing two conferences with it appears twice.
	 */
	private static final Query getTeams = new Query(HandleTeamTimesDialog.class, 1,
			"SELECT t.* FROM cm.view_teams AS t, \n"
			+ "\tcm.rel_conferenceTeams AS cT1,\n"
			+ "\tcm.rel_conferenceTeams AS cT2 \n"
			+ "\tWHERE t.id = cT1.teamId \n"
			+ "\t\tAND cT2.teamId = %d\n"
			+ "\t\tAND cT1.conferenceId = cT2.conferenceId\n");
}
