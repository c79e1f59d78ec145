/*
 * Dialog in which the user searches cups by name and picks one to link a message to. Each edit of
 * the search box clears the current choice, re-runs validate, and gives the table new input, which
 * the async content provider feeds into query_getCups. Selecting a row stores it in selectedCup
 * and enables the Koppla button, and a double click presses that button directly. After the dialog
 * closes, the caller reads the choice with getSelectedCup.
 */
package renterio.regman.manager.inbox;

import common.ProgressListener;
import common.T;
import common.cache.Cached;
import common.cache.CachedId;
import common.cache.Taints;
import common.sort.Weight;

import db.Query;

import modules.cup.iface.Cup;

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

public class SearchCupDialog extends ActionTitleAreaDialog {
	/**
	 * The single %s receives the lowercased, escaped search term. %% becomes a literal % once
	 * formatted, so the term matches anywhere in the name.
	 */
	@Cached(Taints.post_formId)
	@CachedId(0)
	private static final Query query_getCups = new Query(SearchCupDialog.class,0,
			"SELECT * FROM cm.cups WHERE lower(name) LIKE '%%%s%%'");

	/**
	 * The handler passed to the EntityProvider that loads cups.
	 */
	private SelectionHandler sh;
	private Cup selectedCup;
	private Text searchText;
	private TableViewer postViewer;

	public SearchCupDialog(SelectionHandler sh ) {
		this.sh = sh;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		createTopSeparator( parent );

		ColumnGrid grid = new ColumnGrid( parent, 0 );
		grid.setLayoutData( getBodyGridData() );
		
		InputGrid ig = grid.createControl( InputGrid.class, 0, false);
		
		searchText = ig.createInputControl( T.T( "Sök efter:" ), Text.class, SWT.SEARCH );
		searchText.setMessage( T.T( "Namn" ) );
		// The old selection is dropped on every edit, because the rows it came from are about to
		// be replaced. A blank search supplies an empty term, so the pattern becomes %% once
		// formatted into query_getCups, which matches any non-null name.
		searchText.addModifyListener( new ModifyListener() {
			public void modifyText(ModifyEvent arg0) {
				String search = searchText.getText();
				search = search.trim();
				if ( StringUtils.isBlank( search ) ) {
					selectedCup = null;
					validate();
					postViewer.setInput( new Object[] { "" } );
				} else {
					final String name = search;
					selectedCup = null;
					validate();
					// Lowercasing matches lower(name) in the query, and escapeSql doubles quotes,
					// so a term such as d'or becomes d''or.
					postViewer.setInput( new Object[] { StringEscapeUtils.escapeSql( name.toLowerCase() ) } );
				}
			}
		});

		// The modify listener above dereferences postViewer, so this field must be assigned before
		// the search text is first edited.
		postViewer = ig.createInputViewer( "NO LABEL", TableViewer.class, SWT.FULL_SELECTION | SWT.BORDER  );
		postViewer.setContentProvider( new AsyncContentProvider( 
				new EntityProvider ( Cup.class, query_getCups, sh ) ) );
		// getObject returns the Cup unchanged, so the <'name'> template reads straight from it.
		NameableTableLabelProvider labelProvider = new NameableTableLabelProvider( postViewer, "<'name'>" ) {		
			@Override
			protected Object getObject(Object object, int column) {
				return object;
			}
		};
		postViewer.setLabelProvider( labelProvider );
		// The cast relies on createInputViewer having set GridData. heightHint fixes the list at
		// 250 pixels high.
		GridData ld = (GridData) postViewer.getControl().getLayoutData();
		ld.heightHint = 250;
		
		TableColumn col;
		col = new TableColumn ( postViewer.getTable(), SWT.LEFT );
		col.setText( T.T( "Namn" ) );
		col.setWidth( 150 );
		postViewer.getTable().setHeaderVisible( true );
		
		postViewer.addSelectionChangedListener( new SelectionChangedListener<Cup>() {

			@Override
			public void selectionChanged(Cup object) {
				selectedCup = object;
				validate();
			}
			
		});
		
		postViewer.addDoubleClickListener( new IDoubleClickListener () {
			public void doubleClick(DoubleClickEvent event) {
				buttonPressed( 0 );
			}
		}
		);

		// Rows are ordered by the name entry of each Cup's getName() result.
		postViewer.setSorter( new AsyncSorter () {

			@Override
			public Weight getWeight(Object object) {
				return new Weight( ((Cup)object).getName().get( "name" ) );
			}
			
		});

		postViewer.getControl().setFocus();
		return grid;
	}

	@Override
	protected boolean doPrepare(int i) {
		return i == 0;
	}

	@Override
	protected void init() {
		getShell().setText( T.T( "Koppla till cup" ) );
		setTitle ( T.T( "Koppla till cup" ) );
		setMessage( T.T( "Koppla till cup" ) );
		// The button starts disabled, and validate then shows the prompt because nothing is
		// selected yet.
		getButton(0).setEnabled( false );
		validate();
	}
	
	/**
	 * Keeps button 0 and the error message in step with selectedCup. With no cup, the prompt shows
	 * and the button is disabled; with a cup, the message is cleared and the button enabled.
	 */
	protected void validate() {
		if ( selectedCup == null ) {
			setErrorMessage( T.T( "Leta upp en cup som du vill koppla mailet till" ) );
			getButton( 0 ).setEnabled( false );
		} else {
			setErrorMessage( null );
			getButton( 0 ).setEnabled( true );
		}
	}

	@Override
	protected void createButtonsForButtonBar( Composite parent ) {
		// Ids 0 and 1 are the ones that doPrepare, validate and the double-click listener refer
		// to; 0 is the default button.
		createButton( parent, 0, T.T( "Koppla" ), true );
		createButton( parent, 1, IDialogConstants.CANCEL_LABEL, false );
	}

	@Override
	protected void runTask(ProgressListener pl, int i) {
	}

	/**
	 * Null when the user never selected a row or the last edit cleared the selection.
	 */
	public Cup getSelectedCup() {
		return selectedCup;
	}

}
