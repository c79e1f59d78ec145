package renterio.main;

import java.awt.Image;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.ColumnGrid;
import renterio.ImageLinkButton;
import renterio.util.GUI;

/**
 * A program part with a list of stack items on the left and the content of the selected item on
 * the right. Each item has its own context actions, shown under it while it is selected. Subclasses
 * create their items in createStackItems, with body as the parent of each item's content.
 */
public abstract class ToolbarProgramPart extends ProgramPart {

	/**
	 * One entry in the left-hand list. With SWT.CASCADE the entry opens a menu instead of being
	 * selected directly; its selection listeners then go to the menu items, and choosing one
	 * selects the entry with the item's text shown beside its own.
	 */
	public static class StackItem {
		private ToolbarProgramPart part;
		private ColumnGrid grid;
		private Hyperlink link;
		private ColumnGrid actions;
		private Control content;
		private Menu menu;
		private String text = "";
		private String wrappedSelection;
		private boolean contextMenuVisible = true;
		private List<SelectionListener> listeners = new ArrayList<SelectionListener>();

		public StackItem(ToolbarProgramPart part, int style) {
			this.part = part;
			grid = part.toolbar.createControl(ColumnGrid.class, SWT.NONE, false);
			grid.removeMargins();
			link = grid.createControl(Hyperlink.class, SWT.NONE, false);
			GUI.makeLinky(link);
			actions = grid.createControl(ColumnGrid.class, SWT.NONE, false);
			actions.setMargin(3);
			((GridData) actions.getLayoutData()).horizontalIndent = 10;
			if ((style & SWT.CASCADE) != 0) {
				menu = new Menu(link.getShell(), SWT.POP_UP);
			}
			link.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					if (menu != null) {
						Rectangle bounds = link.getBounds();
						Point p = link.getParent().toDisplay(bounds.x, bounds.y + bounds.height);
						menu.setLocation(p);
						menu.setVisible(true);
					} else {
						StackItem.this.part.setSelection(StackItem.this);
					}
				}
			});
			part.items.add(this);
			update();
		}

		public void setText(String text) {
			this.text = text;
			update();
		}

		/**
		 * Shows the given text beside the item's own and selects the item.
		 */
		public void setWrappedSelection(String selection) {
			this.wrappedSelection = selection;
			part.setSelection(this);
		}

		public void setContent(Control content) {
			this.content = content;
			if (isActive()) {
				part.showContent(content);
			}
		}

		public Control getContent() {
			return content;
		}

		public void setEnabled(boolean enabled) {
			link.setEnabled(enabled);
			GUI.setGray(link, !enabled);
		}

		public boolean isActive() {
			return part.active == this;
		}

		public void addSelectionListener(SelectionListener listener) {
			listeners.add(listener);
		}

		public void addMenuListener(MenuListener listener) {
			menu.addMenuListener(listener);
		}

		public void clearMenu() {
			for (MenuItem item : menu.getItems()) {
				item.dispose();
			}
		}

		/**
		 * A menu item of the cascade menu; the item's selection listeners are added to it.
		 */
		public MenuItem createMenuItem(int style) {
			final MenuItem item = new MenuItem(menu, style);
			for (SelectionListener listener : listeners) {
				item.addSelectionListener(listener);
			}
			item.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// A radio or check item also reports being deselected.
					if ((item.getStyle() & (SWT.RADIO | SWT.CHECK)) == 0 || item.getSelection()) {
						setWrappedSelection(item.getText());
					}
				}
			});
			return item;
		}

		public ImageLinkButton createContextAction() {
			return actions.createControl(ImageLinkButton.class, SWT.NONE, false);
		}

		public void createContextActionSeparator() {
			Label separator = actions.createControl(Label.class, SWT.NONE, false);
			((GridData) separator.getLayoutData()).heightHint = 4;
		}

		public void hideContextMenu() {
			contextMenuVisible = false;
			update();
		}

		public void showContextMenu() {
			contextMenuVisible = true;
			update();
		}

		private void fireSelected() {
			if (menu != null) {
				return;
			}
			Event event = new Event();
			event.widget = link;
			for (SelectionListener listener : new ArrayList<SelectionListener>(listeners)) {
				listener.widgetSelected(new SelectionEvent(event));
			}
		}

		private void update() {
			String label = text;
			if (wrappedSelection != null) {
				label += ": " + wrappedSelection;
			}
			if (menu != null) {
				label += " \u25be";
			}
			link.setText(label);
			if (isActive()) {
				GUI.setBold(link);
			} else {
				GUI.setPlain(link);
			}
			boolean showActions = isActive() && contextMenuVisible && actions.getChildren().length > 0;
			actions.setVisible(showActions);
			((GridData) actions.getLayoutData()).exclude = !showActions;
			grid.layout();
		}
	}

	/**
	 * The parent of every stack item's content.
	 */
	protected Composite body;
	private ColumnGrid toolbar;
	private StackLayout stack;
	private List<StackItem> items = new ArrayList<StackItem>();
	private StackItem active;

	protected abstract void createStackItems();

	@Override
	protected Composite doCreateContent(Composite parent) {
		SashForm form = new SashForm(parent, SWT.HORIZONTAL);
		form.SASH_WIDTH = 12;

		toolbar = new ColumnGrid(form, SWT.NONE);
		toolbar.setSpacing(8);

		body = new Composite(form, SWT.NONE);
		stack = new StackLayout();
		body.setLayout(stack);

		createStackItems();

		if (GUI.isThin())
			form.setWeights(new int[] { 18, 32 });
		else
			form.setWeights(new int[] { 8, 32 });
		return form;
	}

	/**
	 * Shows the item's content and context actions, then tells its selection listeners.
	 */
	public void setSelection(StackItem item) {
		active = item;
		for (StackItem i : items) {
			i.update();
		}
		showContent(item.getContent());
		toolbar.layout(true, true);
		item.fireSelected();
	}

	public StackItem getSelection() {
		return active;
	}

	private void showContent(Control content) {
		stack.topControl = content;
		body.layout();
	}

	@Override
	protected Image loadImage() {
		return null;
	}

	@Override
	public boolean dispose() {
		return true;
	}
}
