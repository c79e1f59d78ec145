/*
 * Lets the user find a registration post of the current standard form by name fragment or
 * registration number, and pick one. Each edit of the search field resets the selection and gives
 * the viewer a new input array, which the asynchronous entity provider hands to query_getPosts.
 * Picking a row stores it in selectedPost and validate enables OK, and a double-click presses OK.
 * runTask does no work, so the outcome is only available through getSelectedPost.
 */
package renterio.regman.manager.inbox;

import common.ProgressListener;
import common.T;
import common.Util;
import common.cache.Cached;
import common.cache.CachedId;
import common.cache.Taints;
import common.sort.Weight;

import db.Query;

import java.util.Set;

import modules.cup.iface.Category;
import modules.regman.iface.Post;
import modules.regman.impl.forms.club.StandardFormImpl;
import modules.regman.wrap.club.StandardPostWrapper;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.async.AsyncSorter;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.providers.content.AsyncContentProvider;
import renterio.providers.content.EntityProvider;
import renterio.providers.label.NameableTableLabelProvider;

public class SearchStandardPostDialog extends ActionTitleAreaDialog {

	/**
	 * The name fragment is spliced into a quoted LIKE pattern; after formatting, %% becomes a
	 * literal %, so the fragment may occur anywhere in the lowercased Name value. A row matches on
	 * either the name or the rank.
	 */
	@Cached(Taints.post_formId)
	@CachedId(0)
	private static final Query query_getPosts = new Query(SearchStandardPostDialog.class, 0, "" +
			"SELECT * FROM regman.posts WHERE formid = %d " +
			"	AND (lower(lastvalues->'Name') LIKE '%%%s%%' OR rank=%d)");
	
	private SelectionHandler sh;
	/**
	 * Resolved once in the constructor from the handler's edition and subcup. The cast requires
	 * the form there to be a StandardFormImpl.
	 */
	private StandardFormImpl form;
	/**
	 * Null until a row is selected. Every search edit clears it, so OK cannot confirm a post that
	 * is no longer listed.
	 */
	private Post selectedPost;
	
	private Text searchText;
	private TableViewer postViewer;
	
	public SearchStandardPostDialog(SelectionHandler sh) {
		super();
		this.sh = sh;
		this.form = (StandardFormImpl) StandardFormImpl.getForm(sh.getEdition(), sh.getSubCup());
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		createTopSeparator(parent);
		
		ColumnGrid grid = new ColumnGrid(parent, SWT.NONE);
		grid.setLayoutData(getBodyGridData());
		
		InputGrid ig = grid.createControl(InputGrid.class, SWT.NONE, false);
		
		searchText = ig.createInputControl(T.T("Sök efter:"), Text.class, SWT.SEARCH);
		searchText.setMessage(T.T("Anmälningsnr / Namn"));
		searchText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				String search = searchText.getText();
				search = search.trim();
				if ( ! StringUtils.isBlank(search)) {
					String name = search;
					int rank = -1;
					// A numeric entry is turned into a rank relative to the form's first
					// registration number. For example, "1042" with a start of 1000 gives rank 42.
					// The same text is still searched as a name fragment. Non-numeric text leaves
					// rank at -1.
					if (Util.isNumeric(search)) {
						rank = Util.toInt(search);
						rank = rank - form.getRegistrationNumberStart().getInt();
					}
					
					selectedPost = null;
					validate();
					
					// The fragment is lowercased to match lower(...) in the query. It is escaped
					// because it is placed inside an SQL string literal.
					postViewer.setInput(new Object[]{ form, escapeLiteral(name.toLowerCase()), rank });
				} else {
					selectedPost = null;
					validate();
					
					// With an empty name, the LIKE clause would match every name, so the real form
					// is not passed. 0 is passed in its place.
					postViewer.setInput(new Object[]{ 0, "", 0 });
				}
				
			}
		});
		
		postViewer = ig.createInputViewer("NO LABEL", TableViewer.class, SWT.FULL_SELECTION | SWT.BORDER);
		postViewer.setContentProvider(new AsyncContentProvider(new EntityProvider(Post.class, query_getPosts, sh)));
		// The patterns fill the three columns: name with the team suffix in parentheses,
		// registration number, and a placeholder for the classes column.
		NameableTableLabelProvider labelProvider = new NameableTableLabelProvider(postViewer, "<'name'><'teamSuffix' post=')' pre=' ('>", "<'registrationNumber'>", "<'name'>") {
			@Override
			protected Object getObject(Object object, int column) {
				// Column 2 (Klasser) gets the set of categories of the post's teams, not counting
				// teams filtered out by "removed".
				if (column == 2) {
					StandardPostWrapper spw = (StandardPostWrapper) ((Post) object).wrap();
					Set<Category> cats = StandardPostWrapper.getCategorizedTeams(spw.getTeams().without("removed")).keySet();
					return cats;
				}
				return object;
			}
		};
		postViewer.setLabelProvider(labelProvider);
		GridData ld = (GridData) postViewer.getControl().getLayoutData();
		ld.heightHint = 250;
		TableColumn col = new TableColumn(postViewer.getTable(), SWT.LEFT);
		col.setText(T.T("Namn"));
		col.setWidth(150);
		col = new TableColumn(postViewer.getTable(), SWT.LEFT);
		col.setText(T.T("Anm.nr"));
		col.setWidth(70);
		col = new TableColumn(postViewer.getTable(), SWT.LEFT);
		col.setText(T.T("Klasser"));
		col.setWidth(140);
		postViewer.getTable().setHeaderVisible(true);
		postViewer.addSelectionChangedListener(new SelectionChangedListener<Post>() {
			@Override
			public void selectionChanged(Post object) {
				selectedPost = object;
				validate();
			}
		});
		postViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				buttonPressed(IDialogConstants.OK_ID);
			}
		});
		// Rows are ordered by the "name" part of each post's name.
		postViewer.setSorter(new AsyncSorter() {
			@Override
			public Weight getWeight(Object object) {
				return new Weight(((Post) object).getName().get("name"));
			}
		});
				
		postViewer.getControl().setFocus();
		
		return grid;
	}
	
	/**
	 * Backslashes and single quotes are doubled for an SQL literal. For example, O'Brien becomes
	 * O''Brien.
	 */
	private static String escapeLiteral(String value) {
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	
	@Override
	protected boolean doPrepare(int buttonId) {
		// True only for OK; Cancel and any other button give false.
		return (buttonId == IDialogConstants.OK_ID);
	}
	
	@Override
	protected void init() {
		getShell().setText(T.T("Koppla till anmälan"));
		setTitle(T.T("Koppla till anmälan"));
		setMessage(T.T("Koppla till anmälan"));
		getButton(IDialogConstants.OK_ID).setEnabled(false);
		validate();
	}
	
	protected void validate() {
		if (selectedPost == null) {
			setErrorMessage(T.T("Leta upp en anmälan som du vill koppla mailet till"));
			getButton(IDialogConstants.OK_ID).setEnabled(false);
		} else {
			setErrorMessage(null);
			getButton(IDialogConstants.OK_ID).setEnabled(true);
		}
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, T.T("Koppla"), true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	/**
	 * The dialog only collects a selection, so nothing runs here.
	 */
	@Override
	protected void runTask(ProgressListener progressListener, int buttonId) {
		// do nothing
	}

	public Post getSelectedPost() {
		return selectedPost;
	}
	
}
