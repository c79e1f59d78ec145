package renterio.providers.label;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;

/**
 * A viewer over a fixed control with no input and no selection. It lets a part be refreshed by a
 * selection handler: subclasses say in refresh what to reload.
 */
public abstract class SimpleViewer extends Viewer {
	private Control control;

	public SimpleViewer(Control control) {
		this.control = control;
	}

	/**
	 * For subclasses that answer getControl themselves.
	 */
	protected SimpleViewer() {
	}

	@Override
	public Control getControl() {
		return control;
	}

	@Override
	public Object getInput() {
		return null;
	}

	@Override
	public ISelection getSelection() {
		return new StructuredSelection();
	}

	@Override
	public void setInput(Object input) {
	}

	@Override
	public void setSelection(ISelection selection, boolean reveal) {
	}
}
