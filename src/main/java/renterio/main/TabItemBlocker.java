/*
 * Treats a tab as blocked for query watching whenever it is not among the selected tabs of its
 * folder. The selection check runs through SyncRunnable, which returns the result. Listeners are
 * told when a selection event selects this tab.
 */
package renterio.main;

import db.QueryWatcherBlocker;
import db.QueryWatcherUnblockedListener;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TabItem;

import renterio.SyncRunnable;

public class TabItemBlocker implements QueryWatcherBlocker {

	private TabItem item;
	
	public TabItemBlocker(TabItem item) {
		this.item = item;
	}
	
	@Override
	public boolean isBlocked() {
		return new SyncRunnable<Boolean>() {
			public Boolean run() {
				for (TabItem i : TabItemBlocker.this.item.getParent().getSelection()) {
					if (i == TabItemBlocker.this.item)
						return false;
				}
				
				return true;
			}
		}.start();
	}

	@Override
	public void addUnblockedListener(final QueryWatcherUnblockedListener listener) {
		// Each call adds a new selection listener on the parent folder, which fires only for
		// events whose item is this tab.
		this.item.getParent().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				if (event.item == TabItemBlocker.this.item)
					listener.handleUnblocked();
			}			
		});
	}

}
