/*
 * Read-only combo that shows one chosen element as text and opens a tree viewer in a
 * ToolTipManager popup to choose it. The content provider, label provider, sorter and input are
 * passed on to the popup tree. The chosen element is kept in a field rather than in any widget.
 * Picking a node with children expands it, and picking a leaf stores it, notifies the single
 * listener and closes the popup. After each pick the tree selection is cleared, so the same node
 * can be picked again.
 */
package renterio;

import common.T;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;

import renterio.util.GUI;

public class TreeCombo extends StructuredViewer {
	private Combo combo;
	private TreeViewer tree;
	private ISelectionChangedListener listener;
	/**
	 * Last leaf picked or set; while null the combo shows defaultSelection.
	 */
	private Object selection;
	private Object defaultSelection = null;
	/**
	 * The first leaf pick does not schedule the popup to close; later picks close it after 200 ms.
	 */
	private boolean first = true;
	private boolean settingSelection = false;
	/**
	 * Set while the tree selection is cleared, so the listener ignores that change.
	 */
	private boolean removingSelection = false;

	public TreeCombo(Composite composite, int direction) {
		combo = new Combo(composite, direction | SWT.READ_ONLY);
		combo.setVisibleItemCount(0);
		// Windows opens the popup on MouseDown and other platforms on Activate; with
		// setCenter(false) the popup's left edge lines up with the combo.
		final ToolTipManager ttm = new ToolTipManager(combo, GUI.isWindows() ? SWT.MouseDown : SWT.Activate, SWT.NONE, false, false);
		ttm.setCenter(false);
		tree = ttm.createTipViewer(TreeViewer.class, SWT.BORDER | SWT.V_SCROLL);
		tree.getTree().getHorizontalBar().setVisible(false);
		tree.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				if (removingSelection) {
					return;
				}

				// Empty selections are ignored, including the one made by clearing.
				if (event.getSelection().isEmpty())
					return;

				ITreeContentProvider provider = (ITreeContentProvider) getContentProvider();

				final Object object = GUI.getSelection(event);

				// With no element taken from the event, the listener is told only if something was
				// chosen earlier.
				if (object == null) {

					if (selection != null && listener != null)
						listener.selectionChanged(event);

				} else {
					// Collapses the rest of the tree and opens this node one level; the chosen
					// element stays as it was.
					if (provider.hasChildren(object)) {
						tree.collapseAll();
						tree.expandToLevel(object, 2);
					} else {
						if (!first)
							Display.getDefault().timerExec(200, new Runnable() {

								@Override
								public void run() {
									ttm.hideTip();
								}
							});
						else
							first = false;

						selection = object;

						if (listener != null)
							listener.selectionChanged(event);
					}
				}

				refreshComboText();
				removingSelection = true;
				tree.setSelection(new StructuredSelection());
				removingSelection = false;
			}
		});
	}

	private void refreshComboText() {
		// The text comes from the element's string form; when that is empty, the result of T.T is
		// shown. The combo is rebuilt as a single selected item.
		Object shown = selection == null ? defaultSelection : selection;
		String string = shown == null ? "" : "" + shown;
		combo.removeAll();
		if (string.isEmpty()) {
			combo.add(T.T("Inga"));
		} else {
			combo.add(string);
		}
		combo.select(0);
	}

	public void setDefaultSelection(Object object) {
		defaultSelection = object;
		refreshComboText();
	}

	@Override
	protected Widget doFindInputItem(Object element) {
		return null; // STUB!
	}

	@Override
	protected Widget doFindItem(Object element) {
		return null; // STUB!
	}

	@Override
	protected void doUpdateItem(Widget item, Object element, boolean fullMap) {
		// STUB
	}

	@Override
	protected List getSelectionFromWidget() {
		List list = new ArrayList();
		if (selection != null)
			list.add(selection);
		return list;
	}

	@Override
	protected void internalRefresh(Object element) {
		tree.refresh();
		refreshComboText();
	}

	@Override
	public void reveal(Object element) {

	}

	@Override
	protected void setSelectionToWidget(List selectedItems, boolean reveal) {
		// STUB

	}

	@Override
	public Control getControl() {
		return combo;
	}

	@Override
	public void setContentProvider(IContentProvider contentProvider) {
		tree.setContentProvider(contentProvider);
		super.setContentProvider(contentProvider);
	}

	@Override
	public void setLabelProvider(IBaseLabelProvider labelProvider) {
		tree.setLabelProvider(labelProvider);
		super.setLabelProvider(labelProvider);
	}

	@Override
	public void setSelection(ISelection sel, boolean reveal) {
		if (((IStructuredSelection) sel).isEmpty() == false) {
			selection = ((IStructuredSelection) sel).getFirstElement();
			tree.refresh();

			settingSelection = true;

			tree.setSelection(new StructuredSelection(selection));

			settingSelection = false;
		}

		refreshComboText();
	}

	@Override
	public void setSorter(ViewerSorter sorter) {
		tree.setSorter(sorter);
		super.setSorter(sorter);
	}

	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listen) {
		listener = listen;
	}

	@Override
	protected void inputChanged(Object input, Object oldInput) {
		super.inputChanged(input, oldInput);
		tree.setInput(input);
		tree.refresh();
		refreshComboText();
	}

	/**
	 * Written straight to the combo; the next refreshComboText replaces it.
	 */
	public void setText(String string) {
		combo.setText(string);
	}

	public void setEnabled(boolean b) {
		combo.setEnabled(b);
	}

	public Combo getCombo() {
		return combo;
	}
}
