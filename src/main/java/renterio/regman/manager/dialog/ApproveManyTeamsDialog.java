/*
 * Lists a form's approved or pending posts whose team is not yet manifested. The user can narrow
 * them with a filter, sort them, choose an extra column and tick which ones to approve. init loads
 * the table, filter and sort inputs from the SWTFormWrapper and checks every row. The filter,
 * sort, check-state and async-filter callbacks keep the selected array and the count field in step
 * with the checked rows. runTask then walks selected: it approves each league post, approves its
 * only team and manifests that team.
 */
package renterio.regman.manager.dialog;

import common.ProgressListener;
import common.T;
import common.cache.Cached;
import common.cache.CachedId;
import common.cache.Taints;
import common.sort.ScalePart;
import common.sort.Weight;

import db.Query;

import modules.regman.iface.Form;
import modules.regman.iface.Post;
import modules.regman.iface.Revision;
import modules.regman.wrap.club.LeaguePostWrapper;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.DropDownTableColumn;
import renterio.IDropDownColumn;
import renterio.InputGrid;
import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.TreeCombo;
import renterio.async.AsyncFilter;
import renterio.async.AsyncSorter;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.providers.ViewerHandler;
import renterio.providers.content.EntityProvider;
import renterio.providers.content.ExtraItemProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableTableLabelProvider;
import renterio.regman.manager.SWTFormWrapper;
import renterio.regman.manager.column.Column;
import renterio.regman.manager.filters.FilterProvider;
import renterio.regman.manager.filters.PostWrapperFilter;

/**
 * Denna klass visar komponenter som används i dialogrutan då tävlingsledaren
 * godkänner anmälan.
 */
public class ApproveManyTeamsDialog extends ActionTitleAreaDialog
{
	/**
	 * Returns each distinct post of the form whose id fills %d, provided its latest revision is
	 * APPROVED or PENDING and isAncestorRemoved(p.id) returns 0 for it.
	 */
	@Cached(Taints.post_formId)
	@CachedId(0)
	private static final Query getPosts = new Query(ApproveManyTeamsDialog.class, 1,
			"SELECT DISTINCT p.* FROM regman.entityView_posts AS p, \n"
					+ "\t\t\t\tregman.postRevisions AS pr,\n\t\t\t\tregman.revisions AS r\n"
					+ "\tWHERE pr.id = p.lastRevisionId AND\n\t\tpr.id = r.id AND\n"
					+ "\t\t(r.status = 'APPROVED' OR r.status = 'PENDING') AND\n"
					+ "\t\tregman.isAncestorRemoved(p.id) = 0 AND \t\tp.formId = %d\n");

	/**
	 * Denna klass används som comparator och sorterar lagen utifrån val i
	 * "Sortera efter:".
	 */
	private class PostSorter extends AsyncSorter
	{
		/**
		 * With no sort part chosen, each post gets an empty Weight; otherwise the chosen part
		 * supplies the comparable used for ordering.
		 */
		public Weight getWeight(Object object)
		{
			/** If we have a sortingobject. */
			if (scalePart == null)
			{
				return new Weight();
			} else
			{
				return new Weight(scalePart.getComparable(object));
			}
		}
	}

	/**
	 * Denna klass sätter label providers till labels - både de abstrakta
	 * formulären och anmälningskolumnerna.
	 */
	private class PostLabelProvider extends NameableTableLabelProvider
	{
		public PostLabelProvider(String format, StructuredViewer viewer, SelectionHandler sh)
		{
			super(viewer, sh, format, "");
		}

		/** Denna metod sätter bild till namnet på lagen i anmälan. */
		public Image doGetColumnImage(Object object, int column)
		{
			/** Om vi är i den första kolumen i tabellen. */
			if (column == 0)
			{
				return formWrapper.getImage((Post) object);
			}

			return null;
		}

		/**
		 * Denna metod ger ett objekt som skall finnas i den andra kolumnen i
		 * postTable, om column = 1, annars ges objektet som skickats in.
		 */
		protected Object getObject(Object object, int column)
		{
			/** Om vi är i den andra kolumen i tabellen. */
			if (column == 1 && ApproveManyTeamsDialog.this.column != null)
			{
				// Until a column is picked from the header menu, column is null, so the second
				// cell formats the post itself.
				return ApproveManyTeamsDialog.this.column.getObject(object);
			} else
			{
				return object;
			}
		}
	}

	/** Väljer vilka lag som visas i postTable. */
	private TreeCombo filterViewer;

	/** Väljer vad postTable sorteras efter. */
	private ComboViewer sortViewer;

	/** Tabell med de lag som kan godkännas. */
	private CheckboxTableViewer postTable;

	/** Den andra kolumnen i postTable, där visad kolumn kan väljas. */
	private IDropDownColumn ddColumn;

	/**
	 * Vilket filter som används, ALL innebär att inget filter tillämpas.
	 */
	private Object filter = ALL;

	/** Vilken kolumn som visas i ddColumn. */
	private Column column;

	/** Vilken del av anmälan som används när man sorterar. */
	private ScalePart scalePart;

	private PostLabelProvider labelProvider;

	private Text count;

	/**
	 * Sentinel shown first in the filter list by the ExtraItemProvider; it is matched by identity,
	 * so only this instance means no filter.
	 */
	private static final String ALL = T.T("(Alla)");

	/** De lag som är markerade för godkännande. */
	private Object[] selected;

	private SWTFormWrapper<? extends Form> formWrapper;

	public ApproveManyTeamsDialog(SWTFormWrapper<? extends Form> formWrapper)
	{
		this.formWrapper = formWrapper;
	}

	/**
	 * Denna metod ger ett container som kommer att skissas upp i dialogrutan.
	 * Komponenter i detta container blir resultat av metoden
	 */
	protected Control createDialogArea(Composite parent)
	{
		createTopSeparator(parent);
		
		ColumnGrid grid = new ColumnGrid(parent, SWT.NONE);
		grid.setLayoutData(getBodyGridData());

		InputGrid ig = grid.createControl(InputGrid.class, SWT.NONE, false);

		filterViewer = ig.createInputViewer(T.T("Godkänn bara:"), TreeCombo.class, SWT.BORDER | SWT.READ_ONLY);
		FilterProvider provider = new FilterProvider();
		filterViewer.setContentProvider(new ExtraItemProvider(provider)
		{
			public Object[] getFirst()
			{
				return new Object[] { ALL };
			}
		});
		filterViewer.setLabelProvider(provider.getLabelProvider());
		
		sortViewer = ig.createInputViewer(T.T("Sortera efter:"), ComboViewer.class, SWT.BORDER | SWT.READ_ONLY);
		sortViewer.getCombo().setVisibleItemCount(20);
		sortViewer.setContentProvider(new ListContentProvider());
		
		count = ig.createInputControl(T.T("Antal lag:"), Text.class, SWT.BORDER | SWT.READ_ONLY);

		ColumnGrid cg = grid.createControl(ColumnGrid.class, SWT.NONE, true);
		cg.removeSpacing();
		cg.removeMargins();
		
		cg.createControl(CLabel.class, SWT.CENTER, false).setText(T.T("Lag som inte är godkända:"));
		
		postTable = cg.createViewer(CheckboxTableViewer.class, SWT.BORDER, false, 250);
		// Rows come from the getPosts query through the form wrapper's selection handler; the
		// input form is set in init.
		postTable.setContentProvider(new EntityProvider<Post>(Post.class, getPosts, formWrapper.sh));
		labelProvider = new PostLabelProvider("<'name'>", postTable, formWrapper.sh);
		postTable.setLabelProvider(labelProvider);
		
		ViewerFilter vf = new ViewerFilter()
		{
			public boolean select(Viewer viewer, Object parent, Object element)
			{
				// A null filter passes every post without the manifest and removal checks below.
				if (filter == null)
					return true;

				Post post = (Post) element;

				LeaguePostWrapper lpw = (LeaguePostWrapper) post.wrap();

				// A team that is already manifested is hidden under every non-null filter.
				if (lpw.getOnlyTeam().isManifested())
					return false;

				// Posts whose approved action is REMOVE are hidden. Example: with ALL, a
				// non-manifested and non-removed post is shown; with a PostWrapperFilter, it must
				// also pass accept.
				boolean removed = lpw.statusMatches(Revision.Status.APPROVED, Revision.Action.REMOVE);

				if (filter == ALL)
					return !removed;

				return !removed && ((PostWrapperFilter) filter).accept(lpw);
			}
		};
		
		postTable.addFilter(new AsyncFilter(vf)
		{
			@Override
			public void handleFinish(boolean hasChanged)
			{
				// Once async filtering finishes, the snapshot and the count are re-read from the
				// checked rows.
				selected = postTable.getCheckedElements();
				count.setText("" + postTable.getCheckedElements().length);
			}
		});
		
		postTable.getTable().getColumns()[0].setText("Namn");
		postTable.getTable().getColumns()[0].setWidth(150);

		ddColumn = new DropDownTableColumn(postTable, SWT.CENTER);
		ddColumn.setText("");
		ddColumn.setWidth(100);
		ddColumn.addMenuListener(new MenuListener()
		{
			public void menuHidden(MenuEvent event)
			{
				// Do nothing
			}

			// The menu is rebuilt on each showing: old items are disposed, and one radio item is
			// added per form-wrapper column, with the current column marked.
			public void menuShown(MenuEvent event)
			{

				Menu menu = (Menu) event.widget;

				for (MenuItem mi : menu.getItems())
				{
					mi.dispose();
				}

				for (final Column c : formWrapper.getColumns())
				{
					MenuItem mi = new MenuItem(menu, SWT.RADIO);
					mi.setText(c.getTitle());
					mi.setSelection(c == column);
					mi.addSelectionListener(new SelectionAdapter()
					{
						public void widgetSelected(SelectionEvent e)
						{
							// Picking a column updates the header and cell format of the second
							// column; the refresh makes getObject read the new column.
							column = c;
							refreshDDColumn();
							postTable.refresh();
						}
					});
				}
			}
		});

		postTable.getTable().setHeaderVisible(true);

		filterViewer.addSelectionChangedListener(new ISelectionChangedListener()
		{
			public void selectionChanged(SelectionChangedEvent event)
			{
				// The first selected element becomes the filter, and the refresh re-runs the
				// viewer filter before the count and snapshot are re-read.
				filter = ((StructuredSelection) event.getSelection()).getFirstElement();
				postTable.refresh();
				count.setText("" + postTable.getCheckedElements().length);
				selected = postTable.getCheckedElements();
			}
		});

		sortViewer.addSelectionChangedListener(new SelectionChangedListener<ScalePart>()
		{
			@Override
			public void selectionChanged(ScalePart part)
			{
				// A null selection is ignored, so the previous sort part stays in use.
				if (part != null)
				{

					scalePart = part;
					postTable.refresh();
				}
			}
		});

		postTable.addCheckStateListener(new ICheckStateListener()
		{
			@Override
			public void checkStateChanged(CheckStateChangedEvent event)
			{
				count.setText("" + postTable.getCheckedElements().length);
				selected = postTable.getCheckedElements();
			}
		});

		return grid;
	}

	protected boolean doPrepare(int i)
	{
		// Only the OK button goes ahead.
		return i == IDialogConstants.OK_ID;
	}

	/**
	 * Denna metod sätter DropDownColumn:ens titel och format till den valda
	 * kolumnen.
	 */
	private void refreshDDColumn()
	{
		ddColumn.setText(column.getTitle());
		labelProvider.setColumnFormat(column.getFormat(), 1);
	}

	@Override
	protected void init()
	{
		this.getShell().setText(T.T("Godkänn många lag"));
		this.setTitle(T.T("Godkänn lag"));
		this.setMessage(T.T("Välj vilka lag som skall godkännas."));

		// Table input first, then the filter input with ALL selected and the sort selection; all
		// rows are checked and snapshotted before the sorter is installed.
		postTable.setInput(formWrapper.getForm());
		filterViewer.setInput(formWrapper.getFilters());
		sortViewer.setInput(formWrapper.getScaleParts());
		filterViewer.setSelection(new StructuredSelection(ALL));

		ViewerHandler.select(sortViewer);

		// Every listed team starts checked, so by default all of them are approved.
		postTable.setAllChecked(true);
		count.setText("" + postTable.getCheckedElements().length);

		selected = postTable.getCheckedElements();
		postTable.setSorter(new PostSorter());

		
	}

	@Override
	protected void runTask(ProgressListener pl, int i)
	{
		// The outer progress has one unit per selected team, and each team runs a nested
		// three-step progress. Example: 5 teams give 5 outer units, each wrapping 3 inner ones.
		pl.begin(T.T("Godkänner lag"), T.T("Godkänner de valda lagen..."), selected.length);
		for (Object o : selected)
		{
			LeaguePostWrapper lpw = new LeaguePostWrapper((Post) o);
			pl.begin(T.T("Godkänner anmälan"), T.T("Godkänner alla delar i anmälan"), 3);
			lpw.setStatus(Revision.Status.APPROVED);
			pl.work(1);
			lpw.getOnlyTeam().setStatus(Revision.Status.APPROVED);
			pl.work(1);
			lpw.getOnlyTeam().manifest();
			pl.work(1);
			pl.end(null);
			pl.work(1);
		}
		pl.end(null);

	}
}
