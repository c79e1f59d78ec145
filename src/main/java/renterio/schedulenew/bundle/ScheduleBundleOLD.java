package renterio.schedulenew.bundle;

import modules.common.iface.User;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.component.ScheduleComponentProvider;
import renterio.schedulenew.component.ScheduleEntityProvider;

/**
 * A ScheduleBundle is a class responsible for presentation of data in the schedule. This includes both providing data and creating the components.
 * A ScheduleBundle is also responsible of creating the button panel.
 */
public abstract class ScheduleBundleOLD {
	private Button b;
	
	private User u;
	protected ScheduleViewer viewer;
	private SelectionListener listener;

	public void setScheduleViewer(ScheduleViewer lol) {
		viewer = lol;
	}

	public ScheduleBundleOLD setUser(User u) {
		this.u = u;
		return this;
	}
	
	public User getUser() {
		return u;
	}
	
	/**
	 * Creates a panel with all the controls for this schedule bundle.
	 * @param parent the parent
	 * @return the control
	 */
	public abstract Composite createButtonPanel(Composite parent);

	public abstract ScheduleEntityProvider getScheduleEntityCreator();
	
	public abstract ScheduleComponentProvider getScheduleComponentCreator();

	public abstract void createMenu(IMenuManager mm);
	
	public abstract void activate();

	/**
	 * b is null until register has been called, so deactivate must not run before it.
	 */
	public void deactivate() {
		b.setSelection(false);
	}
	
	private class SListener implements SelectionListener {
		@Override
		public void widgetDefaultSelected(SelectionEvent e) {}
		@Override
		public void widgetSelected(SelectionEvent e) {
			// Only acts when the button becomes selected; deselection is left to deactivate.
			// activate runs before the providers are fetched and installed, and refresh comes last
			// so the viewer redraws with both new providers.
			if (b.getSelection()) {
				ScheduleBundleOLD.this.activate();
				viewer.setContentProvider(getScheduleEntityCreator());
				viewer.setComponentProvider(getScheduleComponentCreator());
				viewer.refresh();
			}
		}
		private CompositeScheduleComponentProvider getScheduleComponentProvider() {
			return (CompositeScheduleComponentProvider) viewer.getComponentProvider();
		}
		private CompositeScheduleEntityProvider getScheduleEntityProvider() {
			return (CompositeScheduleEntityProvider) viewer.getContentProvider();
		}
	};

	public abstract void search();

	/**
	 * Only a listener set before this call is attached. SListener is added first, so it runs
	 * before that listener.
	 */
	public void register(Button b) {
		this.b = b;
		b.addSelectionListener(new SListener());
		if (listener != null)
			b.addSelectionListener(listener);
	}
	
	/**
	 * Return the title of the schedule bundle.
	 * @return the title
	 */
	public abstract String getTitle();

	/**
	 * Keeps a single listener, so a second call replaces the first. It does not reach a button
	 * that is already registered.
	 */
	public void addSelectionListener(SelectionListener listener) {
		this.listener = listener;
	}
}
