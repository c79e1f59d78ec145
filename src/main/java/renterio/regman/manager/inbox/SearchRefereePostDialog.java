/*
 * Dialog in which the user searches referee registration posts by the linked person's name and
 * picks one to link a message to. The constructor looks up the local referee form for the
 * handler's edition and sub-cup, and that form is sent with each search term as the table's input
 * for query_getPosts. Edits clear the choice, a selection sets selectedPost and enables Koppla,
 * and a double click presses that button. Once the dialog closes, the caller reads the result with
 * getSelectedPost.
 */
package renterio.regman.manager.inbox;

import common.ProgressListener;
import common.T;
import common.cache.Cached;
import common.cache.CachedId;
import common.cache.Taints;
import common.sort.Weight;

import db.Query;

import modules.regman.iface.LocalRefereeForm;
import modules.regman.iface.Post;
import modules.regman.impl.forms.referee.LocalRefereeFormImpl;

import org.apache.commons.lang.StringEscapeUtils;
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

public class SearchRefereePostDialog extends ActionTitleAreaDialog {
	/**
	 * Placeholders are filled in order: %d with the form, %s with the search term. The join goes
	 * from each post through the rel_entityposts rows named Person to the person, whose lowercased
	 * name the %%...%% pattern matches anywhere.
	 */
	@Cached(Taints.post_formId)
	@CachedId(0)
	private static final Query query_getPosts = new Query(SearchRefereePostDialog.class,0,
			"SELECT * FROM regman.posts, regman.rel_entityposts AS rel, persons " +
			"\tWHERE formid = %d " +
			"\tAND rel.postid = posts.id AND rel.entityid = persons.id AND rel.name = 'Person' " +
			"\tAND lower(persons.name) LIKE '%%%s%%'");

	private SelectionHandler sh;
	/**
	 * Resolved once in the constructor, so the dialog stays bound to the edition and sub-cup that
	 * sh reported when it was created.
	 */
	private LocalRefereeForm form;
	private Post selectedPost;
	private Text searchText;
	private TableViewer postViewer;

	public SearchRefereePostDialog( SelectionHandler sh ) {
		this.sh = sh;
		// sh must be non-null here, since getEdition and getSubCup are called on it before
		// anything else.
		form = LocalRefereeFormImpl.getForm( sh.getEdition(), sh.getSubCup() );
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		createTopSeparator( parent );

		ColumnGrid grid = new ColumnGrid( parent, 0 );
		grid.setLayoutData( getBodyGridData() );
		
		InputGrid ig = grid.createControl( InputGrid.class, 0, false);
		
		searchText = ig.createInputControl( T.T( "Sök efter:" ), Text.class, SWT.SEARCH );
		searchText.setMessage( T.T( "Namn" ) );
		searchText.addModifyListener( new ModifyListener() {
			public void modifyText(ModifyEvent arg0) {
				String search = searchText.getText();
				search = search.trim();
				// Every edit drops the old selection, because its rows are about to be replaced.
				if ( StringUtils.isBlank( search ) ) {
					selectedPost = null;
					validate();
					// A blank search sends 0 and an empty term instead of the form. The two
					// elements still fill the query's %d and %s in that order.
					postViewer.setInput( new Object[] { 0, "" } );
				} else {
					final String name = search;
					selectedPost = null;
					validate();
					// The term is lowercased to match lower(persons.name) and quote-escaped with
					// escapeSql before it is formatted into the query.
					postViewer.setInput( new Object[] { form, StringEscapeUtils.escapeSql( name.toLowerCase() ) } );
				}
			}
		});

		// Assigned after the modify listener is registered. That listener dereferences this field,
		// so it must be set before the text is first edited.
		postViewer = ig.createInputViewer( "NO LABEL", TableViewer.class, SWT.FULL_SELECTION | SWT.BORDER  );
		postViewer.setContentProvider( new AsyncContentProvider( 
				new EntityProvider ( Post.class, query_getPosts, sh ) ) );
		// The two templates, name and refereeNr, line up with the Namn and Domarnr columns created
		// below. getObject passes the Post through unchanged.
		NameableTableLabelProvider labelProvider = new NameableTableLabelProvider( postViewer, "<'name'>", "<'refereeNr'>" ) {		
			@Override
			protected Object getObject(Object object, int column) {
				return object;
			}
		};
		postViewer.setLabelProvider( labelProvider );
		GridData ld = (GridData) postViewer.getControl().getLayoutData();
		// Fixes the list height at 250 pixels. The cast expects GridData from createInputViewer.
		ld.heightHint = 250;
		
		TableColumn col;
		col = new TableColumn ( postViewer.getTable(), SWT.LEFT );
		col.setText( T.T( "Namn" ) );
		col.setWidth( 150 );
		col = new TableColumn ( postViewer.getTable(), SWT.LEFT );
		col.setText( T.T( "Domarnr" ) );
		col.setWidth( 70 );
		postViewer.getTable().setHeaderVisible( true );
		
		postViewer.addSelectionChangedListener( new SelectionChangedListener<Post>() {

			@Override
			public void selectionChanged(Post object) {
				selectedPost = object;
				validate();
			}
			
		});
		
		postViewer.addDoubleClickListener( new IDoubleClickListener () {
			public void doubleClick(DoubleClickEvent event) {
				buttonPressed( 0 );
			}
		}
		);

		// Rows are ordered by the name entry of each Post's getName() result.
		postViewer.setSorter( new AsyncSorter () {

			@Override
			public Weight getWeight(Object object) {
				return new Weight( ((Post) object).getName().get( "name" ) );
			}
			
		});

		postViewer.getControl().setFocus();
		return grid;
	}

	@Override
	protected boolean doPrepare(int i) {
		// Only button 0, Koppla, takes the prepare path.
		return i == 0;
	}

	@Override
	protected void init() {
		getShell().setText( T.T( "Koppla till domaranmälan" ) );
		setTitle ( T.T( "Koppla till domaranmälan" ) );
		setMessage( T.T( "Koppla till domaranmälan" ) );
		// The button starts disabled, and validate then shows the search prompt.
		getButton(0).setEnabled( false );
		validate();
	}
	
	/**
	 * Button 0 is enabled exactly when a post is selected, and the error message is cleared at the
	 * same time.
	 */
	protected void validate() {
		if ( selectedPost == null ) {
			setErrorMessage( T.T( "Leta upp en domaranmälan som du vill koppla mailet till" ) );
			getButton( 0 ).setEnabled( false );
		} else {
			setErrorMessage( null );
			getButton( 0 ).setEnabled( true );
		}
	}

	@Override
	protected void createButtonsForButtonBar( Composite parent ) {
		createButton( parent, 0, T.T( "Koppla" ), true );
		createButton( parent, 1, IDialogConstants.CANCEL_LABEL, false );
	}

	@Override
	protected void runTask(ProgressListener pl, int i) {
	}

	/**
	 * Null until a row is selected, and null again after any edit of the search text.
	 */
	public Post getSelectedPost() {
		return selectedPost;
	}

}
