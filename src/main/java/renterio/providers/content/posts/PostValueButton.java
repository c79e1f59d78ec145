/*
 * Binds a button to one boolean setting of a post through the inherited pvm and key. A user click
 * writes "1" or "0" through pvm.change when it differs from the stored value. doRefresh reads the
 * stored value and pushes it to the button, which stays enabled only while a post is set. The
 * updating flag stops the listener from taking these programmatic changes as user input.
 */
package renterio.providers.content.posts;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;

import renterio.SyncRunnable;

public class PostValueButton extends PostValueFrame {
	private class SL extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			if (post != null && !updating) {
				if (pvm.getSetting(key, post).isTrue() != button.getSelection()) {
					// updateControl is cleared while change runs and set back afterwards.
					updateControl = false;
					pvm.change(key,post,(button.getSelection())?"1":"0",true);
					updateControl = true;
				}
			}
		}
	}
	private volatile boolean updating = false;
	
	private Button button;
	public PostValueButton(Composite parent,int type) {
		super(parent,SWT.NONE);
		button = new Button(this,type);
		button.addSelectionListener(new SL());
		button.setEnabled(false);
	}
	
	@Override
	public void setMenu(Menu menu) {
		button.setMenu(menu);
	}

	@Override
	public void doRefresh() {
		if (button.isDisposed())
			return;
		if (post != null) {
			final boolean selected = pvm.getSetting(key, post).isTrue();
			new SyncRunnable<Object>() {
				@Override
				public Object run() {
					// Disposal is checked again inside each runnable, because the button can be
					// disposed between the outer check and the run.
					if (button.isDisposed())
						return null;
					updating = true;
					button.setEnabled(true);
					if (button.getSelection() != selected)
						button.setSelection(selected);
					updating = false;
					return null;
				}
			}.start();
		} else {
			new SyncRunnable<Object>() {
				@Override
				public Object run() {
					if (button.isDisposed())
						return null;
					updating = true;
					button.setEnabled(false);
					button.setSelection(false);
					updating = false;
					return null;
				}
			}.start();
		}
	}

	public void setText(String t) {
		button.setText(t);
	}
}
