package renterio.providers.label;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;

/**
 * A structured viewer over a fixed control that shows no items. Subclasses say in internalRefresh
 * what a refresh of an element, or of everything (the root), reloads.
 */
public abstract class SimpleStructuredViewer extends StructuredViewer {
	private Control control;

	public SimpleStructuredViewer(Control control) {
		this.control = control;
	}

	@Override
	public Control getControl() {
		return control;
	}

	@Override
	protected Widget doFindInputItem(Object element) {
		return null;
	}

	@Override
	protected Widget doFindItem(Object element) {
		return null;
	}

	@Override
	protected void doUpdateItem(Widget item, Object element, boolean fullMap) {
	}

	@Override
	protected List getSelectionFromWidget() {
		return new ArrayList<Object>();
	}

	@Override
	public void reveal(Object element) {
	}

	@Override
	protected void setSelectionToWidget(List list, boolean reveal) {
	}
}
