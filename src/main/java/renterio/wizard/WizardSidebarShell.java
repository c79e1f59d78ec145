/*
 * Keeps a borderless tool shell docked 3 px to the right of a parent shell, with a title label and
 * a column that callers fill with controls. createSidebarShell must run first, since every other
 * method uses the shell and column it builds. Listeners on the parent move the sidebar with the
 * parent, aligned to the top of a given control, and show it again when the parent is activated.
 */
package renterio.wizard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import renterio.ColumnGrid;
import renterio.SyncRunnable;
import renterio.main.HeaderComposite;
import renterio.util.GUI;

public class WizardSidebarShell {

	private Shell sidebarShell;
	private Shell parentShell;
	private Control topControl;
	private ColumnGrid sidebarShellBody;
	private CLabel title;
	private ColumnGrid sidebarColumn;

	/**
	 * topControl may be null; the sidebar then aligns with the parent's top edge.
	 */
	public void createSidebarShell(Shell parentShell, Control topControl) {
		this.parentShell = parentShell;
		this.topControl = topControl;
		// Owned by the parent shell and created hidden, it stays hidden until showSidebar(true)
		// runs.
		sidebarShell = new Shell(parentShell, SWT.TOOL | SWT.NO_TRIM);
		sidebarShell.setVisible(false);
		sidebarShellBody = new ColumnGrid(sidebarShell, SWT.BORDER);
		
		title = sidebarShellBody.createControl(CLabel.class, SWT.CENTER, false);
		GUI.setMedium(title);
		title.setText(common.T.T("Observera:"));
		
		sidebarColumn = sidebarShellBody.createControl(ColumnGrid.class, SWT.NONE, true);
		sidebarColumn.removeMargins();
		sidebarColumn.removeSpacing();
		GUI.highlight(sidebarColumn);
		GUI.highlight(sidebarShellBody);

		parentShell.addControlListener(new ControlListener() {
			@Override public void controlResized(ControlEvent e) {
				// x is the parent's right edge plus 3 px; for example bounds x 30 and width 800
				// give 833. y is the top of topControl in display coordinates, or the parent's top
				// when there is no topControl.
				Rectangle bounds = WizardSidebarShell.this.parentShell.getBounds();
				if (WizardSidebarShell.this.topControl != null) {
					Point top = WizardSidebarShell.this.topControl.toDisplay(0, 0);
					sidebarShell.setLocation(bounds.x + bounds.width + 3, top.y);
				} else {
					sidebarShell.setLocation(bounds.x + bounds.width + 3, bounds.y);
				}
			}
			@Override public void controlMoved(ControlEvent e) {
				Rectangle bounds = WizardSidebarShell.this.parentShell.getBounds();
				if (WizardSidebarShell.this.topControl != null) {
					Point top = WizardSidebarShell.this.topControl.toDisplay(0, 0);
					sidebarShell.setLocation(bounds.x + bounds.width + 3, top.y);
				} else {
					sidebarShell.setLocation(bounds.x + bounds.width + 3, bounds.y);
				}
			}
		});
		parentShell.addShellListener(new ShellListener() {
			@Override public void shellIconified(ShellEvent arg0) {}
			@Override public void shellDeiconified(ShellEvent arg0) {}
			@Override public void shellDeactivated(ShellEvent arg0) {}
			@Override public void shellClosed(ShellEvent arg0) {}
			// Activating the parent shows the sidebar again, whatever showSidebar(false) set
			// before.
			@Override public void shellActivated(ShellEvent arg0) { showSidebar(true); }	
		});
	}

	public void setTitle(String title) {
		this.title.setText(title);
	}

	/**
	 * The width is the column's preferred width at a 350 px hint plus 24. The height is the
	 * preferred height plus 64, capped at the parent's height minus topControl's offset in the
	 * parent minus 20; for example min(500+64, 700−90−20) = 564.
	 */
	public void showSidebar(boolean show) {
		if (show) {
			Point preferredSize = sidebarColumn.computeSize(350, -1);
			Rectangle bounds = parentShell.getBounds();
			Point top = topControl == null ? new Point(0, bounds.y) : topControl.toDisplay(0, 0);
			Point topLocation = topControl == null ? new Point(0, 0) : parentShell.toControl(top);
			sidebarShell.setBounds(bounds.x + bounds.width + 3, top.y, preferredSize.x + 24, Math.min(preferredSize.y + 24 + 40, bounds.height - topLocation.y - 20));
			sidebarShell.setVisible(true);
			// The body keeps a fixed width of 374 px, independent of the shell width set above.
			sidebarShellBody.setSize(350 + 24, Math.min(preferredSize.y + 24 + 40, bounds.height - topLocation.y - 20));
			sidebarShellBody.layout();
		} else if (!show) {
			sidebarShell.setVisible(false);
		}
	}

	/**
	 * Uses SyncRunnable, the same helper WizardDialog uses to touch widgets from a finish task.
	 */
	public void hide() {
		new SyncRunnable<Object>() {
			@Override
			public Object run() {
				sidebarShell.setVisible(false);
				return null;
			}
		}.start();
	}

	public <T extends Control> T createSidebarControl(Class<T> control, int type, boolean grabVertical)  {
		T t = sidebarColumn.createControl(control, type, grabVertical);
		// A HeaderComposite is told to treat the sidebar shell as its layout ancestor.
		if (t instanceof HeaderComposite) ((HeaderComposite) t).setLayoutAncestor(sidebarShell);
		GUI.highlight(t);
		return t;
	}

	public Composite getShell() {
		return sidebarShell;
	}

	/**
	 * Lays out the column and then resizes and shows the shell, since its size depends on the
	 * column's preferred size.
	 */
	public void layout() {
		sidebarColumn.layout();
		showSidebar(true);
	}

}
