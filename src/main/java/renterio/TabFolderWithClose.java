package renterio;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * A tab folder whose tabs can be closable, with small image buttons over its top right corner (the
 * extra button, and on request an edit and a refresh button). A closable tab shows a cross after
 * its text; clicking the cross, or middle-clicking the tab, closes it: the tab and its control are
 * disposed, then the tab's close listener is told.
 */
public class TabFolderWithClose extends Composite {
	private static final String CLOSE_MARK = "  \u00d7";
	/**
	 * Width in pixels at the right end of a closable tab that counts as its cross.
	 */
	private static final int CLOSE_WIDTH = 18;

	private TabFolder folder;
	private RowGrid buttons;
	private ImageButton extraButton;
	private Map<TabItem, SelectionListener> closable = new HashMap<TabItem, SelectionListener>();
	private Map<TabItem, Boolean> dropItems = new HashMap<TabItem, Boolean>();
	private DropTarget dropTarget;

	public TabFolderWithClose(Composite parent, int style) {
		super(parent, style);
		setLayout(new FormLayout());

		buttons = new RowGrid(this, SWT.NONE);
		buttons.removeMargins();
		extraButton = buttons.createControl(ImageButton.class, SWT.NONE, false);

		folder = new TabFolder(this, SWT.NONE);
		buttons.moveAbove(folder);

		FormData data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(0, 0);
		data.bottom = new FormAttachment(100, 0);
		folder.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(0, 3);
		data.right = new FormAttachment(100, -5);
		buttons.setLayoutData(data);

		folder.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				TabItem item = folder.getItem(new Point(e.x, e.y));
				if (item == null || !closable.containsKey(item))
					return;
				Rectangle bounds = item.getBounds();
				if (e.button == 2 || (e.button == 1 && e.x >= bounds.x + bounds.width - CLOSE_WIDTH))
					close(item);
			}
		});
	}

	public TabFolder getFolder() {
		return folder;
	}

	public ImageButton getExtraButton() {
		return extraButton;
	}

	public ImageButton addEditButton() {
		return addButton();
	}

	public ImageButton addRefreshButton() {
		return addButton();
	}

	private ImageButton addButton() {
		ImageButton button = buttons.createControl(ImageButton.class, SWT.NONE, false);
		layout(true, true);
		return button;
	}

	/**
	 * A tab that cannot be closed, or a closable one (without close listener).
	 */
	public TabItem createItem(String text, boolean close) {
		TabItem item = new TabItem(folder, SWT.NONE);
		if (close)
			closable.put(item, null);
		setTabText(item, text);
		return item;
	}

	/**
	 * A closable tab; the listener is told after the tab has been closed.
	 */
	public TabItem createItem(String text, SelectionListener closeListener) {
		TabItem item = new TabItem(folder, SWT.NONE);
		closable.put(item, closeListener);
		setTabText(item, text);
		return item;
	}

	public void setTabText(TabItem item, String text) {
		item.setText(closable.containsKey(item) ? text + CLOSE_MARK : text);
	}

	/**
	 * Sets the text of the tab that shows the given control.
	 */
	public void setTabContentText(Control content, String text) {
		for (TabItem item : folder.getItems()) {
			if (item.getControl() == content)
				setTabText(item, text);
		}
	}

	private void close(TabItem item) {
		SelectionListener listener = closable.remove(item);
		dropItems.remove(item);
		Control control = item.getControl();
		item.dispose();
		if (control != null && !control.isDisposed())
			control.dispose();
		if (listener != null) {
			Event event = new Event();
			event.widget = this;
			event.item = item;
			listener.widgetSelected(new SelectionEvent(event));
		}
	}

	public TabItem[] getTabItems() {
		return folder.getItems();
	}

	public int getItemCount() {
		return folder.getItemCount();
	}

	/**
	 * The selected tab, or null when there is none.
	 */
	public TabItem getSelection() {
		TabItem[] selection = folder.getSelection();
		return selection.length > 0 ? selection[0] : null;
	}

	public void setSelection(TabItem item) {
		if (item != null && !item.isDisposed())
			folder.setSelection(item);
	}

	public void setItem(TabItem item) {
		setSelection(item);
	}

	public void selectFirst() {
		if (folder.getItemCount() > 0)
			folder.setSelection(0);
	}

	/**
	 * Listens to the change of selected tab; the event's item is the new tab.
	 */
	public void addSelectionListener(SelectionListener listener) {
		folder.addSelectionListener(listener);
	}

	public void setRedrawTabs(boolean redraw) {
		folder.setRedraw(redraw);
	}

	/**
	 * Disposes all tabs and their controls.
	 */
	public void clear() {
		for (TabItem item : folder.getItems()) {
			Control control = item.getControl();
			item.dispose();
			if (control != null && !control.isDisposed())
				control.dispose();
		}
		closable.clear();
		dropItems.clear();
	}

	/**
	 * Disposes all tabs but keeps their controls (hidden) for reuse in new tabs.
	 */
	public void shallowClear() {
		for (TabItem item : folder.getItems()) {
			Control control = item.getControl();
			item.setControl(null);
			if (control != null && !control.isDisposed())
				control.setVisible(false);
			item.dispose();
		}
		closable.clear();
		dropItems.clear();
	}

	/**
	 * Dragging something over the tab's header selects the tab, so it can be dropped in its
	 * content.
	 */
	public void addDropSupport(TabItem item) {
		dropItems.put(item, Boolean.TRUE);
		if (dropTarget == null) {
			dropTarget = new DropTarget(folder, DND.DROP_MOVE | DND.DROP_COPY);
			dropTarget.setTransfer(new Transfer[] { TextTransfer.getInstance() });
			dropTarget.addDropListener(new DropTargetAdapter() {
				@Override
				public void dragOver(DropTargetEvent event) {
					event.detail = DND.DROP_NONE;
					TabItem over = folder.getItem(folder.toControl(event.x, event.y));
					if (over != null && dropItems.containsKey(over) && getSelection() != over) {
						folder.setSelection(over);
						Event e = new Event();
						e.item = over;
						folder.notifyListeners(SWT.Selection, e);
					}
				}
			});
		}
	}
}
