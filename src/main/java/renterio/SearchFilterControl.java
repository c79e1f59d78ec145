package renterio;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.async.ASyncRunnable;
import renterio.regman.manager.filters.SearchFilter;
import renterio.util.GUI;

/**
 * Represents a text field and modify listener for typing in a search filter for a list viewer.
 * To use this class properly, remember following steps:
 * <ol>
 * <li>create a viewer and a SearchFilterControl</li>
 * <li>create a SearchFilter object</li>
 * <li>use the {@link #setSearchFilter(SearchFilter)} method to set this SearchFilterControls filter to the newly created
 * SearchFilter</li> 
 * <li>associate the viewer with this control using the {@link #addViewer(StructuredViewer)} method,
 * which adds the SearchFilter to the viewer as a ViewerFilter.</li> 
 * </ol> 
 */
public class SearchFilterControl extends RowGrid{

	private SearchFilter filter = new SearchFilter();
	private List<StructuredViewer> viewers = new ArrayList<>();

	public SearchFilterControl(Composite parent, int type) {
		super(parent, type);
		
		// Three columns in order: magnifier icon, search field, clear button.
		Icon i = createControl(Icon.class, SWT.NONE, false);
		GUI.setImage(i, "images/silk/magnifier.png");
		
		// Only the text field grabs horizontal space. Its vertical grab is turned off so it stays
		// centred at its natural height.
		final Text t = createControl(Text.class, SWT.BORDER, true);
		((GridData)t.getLayoutData()).grabExcessVerticalSpace = false;
		((GridData)t.getLayoutData()).verticalAlignment = GridData.CENTER;
		
		final ImageButton ib = createControl(ImageButton.class, SWT.NONE, false);
		
		t.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent event) {
				if (t.getText().length() > 0) {
					ib.setEnabled(true);
				} else {
					ib.setEnabled(false);
				}
				// The filter and the viewer list are read when the runnable runs, so
				// setSearchFilter and addViewer calls made after construction still take effect
				// here.
				new ASyncRunnable() {
					
					@Override
					public void run() {
						filter.setSearchString(t.getText());
						for(StructuredViewer viewer : viewers){
								viewer.getControl().setRedraw(false);
								viewer.refresh(false);
								viewer.getControl().setRedraw(true);
						}
					}
				};
			}
		});
		
		ib.setImage("images/silk/delete.png");
		ib.setToolTipText(common.T.T("Sudda"));
		
		ib.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Setting empty text fires the modify listener, which disables this button and
				// refreshes the viewers.
				t.setText("");
			}
		});
		
		ib.setEnabled(false);
	}
	
	/**
	 * Call this before addViewer, because viewers added earlier keep the filter object they were
	 * given.
	 */
	public void setSearchFilter(SearchFilter filter) {
		this.filter = filter;
	}
	
	public void addViewer(StructuredViewer viewer) {
		viewers.add(viewer);
		viewer.addFilter(filter);
	}
	
	@Override
	public void setBackground(Color color) {
		// Bypasses RowGrid.setBackground so the text field keeps its own background.
		setRowBackground(color);
		for(Control c : getChildren()) {
			if(!(c instanceof Text))
				c.setBackground(color);
		}
	}
	
}
