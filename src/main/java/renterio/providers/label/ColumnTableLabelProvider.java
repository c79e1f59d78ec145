/*
 * Shows a viewer whose second column, and any number of extra columns, display a value chosen by
 * the user from a grouped set of Column definitions, with a header drop-down menu for picking the
 * column, sorting by it or hiding it. Creation indexes are fixed: 0 is the name column, 1 the main
 * column, 2 the add button and 3 onward the extra columns, while getNewOrder moves the add button
 * to the far right. An optional one-row sum table under the viewer mirrors these columns, copying
 * their widths through resize listeners and their horizontal scroll position through a scrollbar
 * listener. Its totals are folded in a background task over the rows currently visible. Column
 * choices are saved to user edition settings once setColumnSettingKey has stored a key and an
 * edition.
 */
package renterio.providers.label;

import common.HashListMap;
import common.LocalTask;
import common.ProgressAdapter;
import common.ProgressListener;
import common.T;
import common.Util;
import common.sort.InvertedScalePart;
import common.sort.ScalePart;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import modules.common.UserEditionSettings;
import modules.cup.iface.Edition;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

import renterio.DropDownTableColumn;
import renterio.DropDownTreeColumn;
import renterio.IDropDownColumn;
import renterio.ScrolledComposite;
import renterio.SelectionHandler;
import renterio.SyncRunnable;
import renterio.async.AsyncTask;
import renterio.filter.MultiFilter;
import renterio.filter.MultiFilterViewer;
import renterio.providers.content.CollectionContentProvider;
import renterio.regman.manager.column.Column;
import renterio.util.GUI;

public class ColumnTableLabelProvider extends NameableTableLabelProvider {

	/**
	 * Column shown at index 1; getObject returns a placeholder text while it is null.
	 */
	private Column column;
	/**
	 * Kept index-aligned with extraColumnControls: entry k is shown at viewer index k + 3.
	 */
	private List<Column> extraColumns = new ArrayList<Column>();

	private IDropDownColumn columnControl;

	private StructuredViewer viewer;

	private TableViewer sumViewer;

	/**
	 * Selectable columns grouped by menu label; the "" group goes straight into the drop-down
	 * menu, other labels become submenus, and null entries become separators.
	 */
	private HashListMap<String, Column> columns = new HashListMap<String, Column>();

	private List<IDropDownColumn> extraColumnControls = new ArrayList<IDropDownColumn>();

	private Item addControl;

	private Item nameColumn;

	/**
	 * True from the start of refreshSum until the background fold finishes, so the sum row shows a
	 * calculating text instead of stale totals.
	 */
	private boolean loadingSum;

	private Object sumAggregate = "";
	/**
	 * Running totals for the extra columns, index-aligned with extraColumns; the background fold
	 * holds this list's own lock while rebuilding it.
	 */
	private List<Object> sumAggregates = Collections.synchronizedList(new ArrayList<Object>());

	private MultiFilterViewer filterViewer;

	/**
	 * Passed with the filter list to every Column call, for cell values, totals and sort scale
	 * parts alike.
	 */
	private boolean invertFilters;

	private String settingsKey;

	private Edition settingsEdition;

	/**
	 * Keeps one sum-table column as wide as the viewer column with the same creation index; it
	 * does nothing until setSumViewer has created the sum table.
	 */
	private class SumViewerResizeListener extends ControlAdapter {
		private int index;

		public SumViewerResizeListener(int index) {
			this.index = index;
		}

		@Override
		public void controlResized(ControlEvent e) {
			if (sumViewer != null) {
				int width = 0;
				if (viewer instanceof TreeViewer) {
					width = ((TreeViewer) viewer).getTree().getColumn(index).getWidth();
				} else {
					width = ((TableViewer) viewer).getTable().getColumn(index).getWidth();
				}
				sumViewer.getTable().getColumn(index).setWidth(width);
			}
		}

	}

	private class SumViewerLabelProvider extends StandardLabelProvider implements ITableLabelProvider {

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		/**
		 * The sum row has one element: index 0 holds the row count, 1 the main column total, 2 the
		 * empty add-button cell, and index n ≥ 3 reads sumAggregates at n - 3.
		 */
		@Override
		public String getColumnText(Object element, int columnIndex) {
			if (loadingSum) {
				if (columnIndex == 0) {
					return T.T("Beräknar...");
				} else {
					return "";
				}
			} else {
				if (columnIndex == 0) {
					return T.T("Totalt X st", getVisibleThings().size());
				} else if (columnIndex == 1) {
					return "" + Util.coalesce(sumAggregate, "");
				} else if (columnIndex == 2) {
					return "";
				} else {
					return "" + Util.coalesce(sumAggregates.get(columnIndex - 3), "");
				}
			}
		}

	}

	/**
	 * Builds a disabled one-row table whose first three columns match the viewer's current widths;
	 * setContent must come before addScrollListener, which moves that content as the viewer
	 * scrolls horizontally.
	 */
	public void setSumViewer(final ScrolledComposite container) {
		sumViewer = new TableViewer(container, SWT.NO_SCROLL);
		container.setContent(sumViewer.getControl());
		sumViewer.setContentProvider(new CollectionContentProvider());
		sumViewer.setInput(Collections.singleton(new Object()));
		sumViewer.refresh();
		sumViewer.getTable().setEnabled(false);

		TableColumn column = new TableColumn(sumViewer.getTable(), SWT.NONE);
		column.setWidth(getNameWidth());
		column.setResizable(false);
		column.setAlignment(SWT.TRAIL);

		column = new TableColumn(sumViewer.getTable(), SWT.NONE);
		column.setWidth(columnControl.getWidth());
		column.setResizable(false);

		sumAggregates.add("");

		column = new TableColumn(sumViewer.getTable(), SWT.NONE);
		column.setWidth(getAddWidth());
		column.setResizable(false);

		addScrollListener(container);

		sumViewer.setLabelProvider(new SumViewerLabelProvider());
	}

	/**
	 * Shows the calculating text first, then folds Column.aggregate over every visible row off the
	 * UI thread and refreshes again when done; e.g. for three rows the main total goes null → a1 →
	 * a2 → a3.
	 */
	public void refreshSum() {
		if (sumViewer != null) {
			loadingSum = true;
			sumViewer.refresh();

			new AsyncTask(GUI.PRIORITY_BACKGROUND) {
				@Override
				protected void updateGUI() {
					sumViewer.refresh();
				}

				@Override
				protected void runTask() {
					// Filters and visible rows are read before taking the lock; getVisibleThings
					// goes through SyncRunnable to read the widget items.
					List<MultiFilter<?>> filters = getMultiFilters();
					List<Object> things = getVisibleThings();

					synchronized (sumAggregates) {
						// A snapshot keeps the number of totals fixed even if extraColumns changes
						// while the fold runs.
						List<Column> extraColumnsCopy = new ArrayList<Column>(extraColumns);

						sumAggregates.clear();
						sumAggregate = null;
						for (Column c : extraColumnsCopy) {
							sumAggregates.add(null);
						}
						for (Object object : things) {
							sumAggregate = column.aggregate(object, sumAggregate, invertFilters, filters);
							for (int i = 0; i < extraColumnsCopy.size(); i++) {
								sumAggregates.set(i,
										extraColumnsCopy.get(i).aggregate(object, sumAggregates.get(i), invertFilters, filters));
							}
						}
						loadingSum = false;
					}
				}
			}.start();
		}
	}

	/**
	 * Returns the elements in display order: every table row, or the tree's top-level items plus
	 * the children of expanded ones.
	 */
	private List<Object> getVisibleThings() {
		return new SyncRunnable<List<Object>>() {
			@Override
			public List<Object> run() {
				List<Object> things = new ArrayList<Object>();
				if (viewer instanceof TreeViewer) {
					things.addAll(getVisibleTreeThings(((TreeViewer) viewer).getTree().getItems()));
				} else {
					for (int i = 0; i < ((TableViewer) viewer).getTable().getItemCount(); i++) {
						things.add(((TableViewer) viewer).getElementAt(i));
					}
				}
				return things;
			}
		}.start();
	}

	private List<Object> getVisibleTreeThings(TreeItem[] items) {
		List<Object> things = new ArrayList<Object>();
		// Pre-order: each item is followed by its descendants when it is expanded.
		for (TreeItem item : items) {
			// Items with no data attached are left out, so they count neither toward the row total
			// nor toward the sums.
			if (item.getData() != null) {
				things.add(item.getData());
			}
			if (item.getExpanded()) {
				things.addAll(getVisibleTreeThings(item.getItems()));
			}
		}
		return things;
	}

	/**
	 * Scrolling the viewer shifts the sum table the same distance; e.g. selection 40 in a 500 px
	 * container places the content at x = -40 and widens it to 540, so its right edge stays put.
	 */
	private void addScrollListener(final ScrolledComposite container) {
		ScrollBar scrollbar = null;

		if (viewer instanceof TableViewer) {
			scrollbar = ((TableViewer) viewer).getTable().getHorizontalBar();
		} else {
			scrollbar = ((TreeViewer) viewer).getTree().getHorizontalBar();
		}

		scrollbar.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ScrollBar scrollbar = (ScrollBar) e.widget;
				int selection = scrollbar.getSelection();
				Rectangle containerBounds = container.getBounds();
				container.setContentBounds(new Rectangle(-selection, 0, selection + containerBounds.width,
						containerBounds.height));
			}
		});
	}

	/**
	 * nameColumn holds a TreeColumn or a TableColumn depending on which constructor ran.
	 */
	private int getNameWidth() {
		if (nameColumn instanceof TreeColumn) {
			return ((TreeColumn) nameColumn).getWidth();
		} else {
			return ((TableColumn) nameColumn).getWidth();
		}
	}

	private int getAddWidth() {
		if (addControl instanceof TreeColumn) {
			return ((TreeColumn) addControl).getWidth();
		} else {
			return ((TableColumn) addControl).getWidth();
		}
	}

	/**
	 * Picks the first entry across all groups, so at least one column must be registered first.
	 */
	private Column getFirst() {
		return columns.flatValues().iterator().next();
	}

	/**
	 * Appends a viewer column whose creation index is the old extra count + 3 (3 for the first
	 * extra column) and fills it with the first registered column. The resize listener is given
	 * that index before the control is added to the list; afterwards the same index reads as size
	 * + 2.
	 */
	public void addColumn() {
		if (viewer instanceof TreeViewer) {
			final IDropDownColumn extraControl = new DropDownTreeColumn((TreeViewer) viewer, SWT.CENTER);
			extraControl.setWidth(100);
			extraControl.addControlListener(new SumViewerResizeListener(extraColumnControls.size() + 3));

			extraColumnControls.add(extraControl);

			((TreeViewer) viewer).getTree().setColumnOrder(getNewOrder());

			setColumnFormat("", extraColumnControls.size() + 2);
			init(extraControl, extraColumnControls.size() + 2);
			setColumn(getFirst(), extraColumnControls.size() + 2);

			viewer.refresh();
		} else {
			final IDropDownColumn extraControl = new DropDownTableColumn((TableViewer) viewer, SWT.CENTER);
			extraControl.setWidth(100);
			extraControl.addControlListener(new SumViewerResizeListener(extraColumnControls.size() + 3));

			extraColumnControls.add(extraControl);

			((TableViewer) viewer).getTable().setColumnOrder(getNewOrder());

			setColumnFormat("", extraColumnControls.size() + 2);
			init(extraControl, extraColumnControls.size() + 2);
			setColumn(getFirst(), extraColumnControls.size() + 2);

			viewer.refresh();
		}

		// The sum table gets a matching column and a placeholder total, then the totals are
		// recomputed and its order is aligned with the viewer's.
		if (sumViewer != null) {
			TableColumn column = new TableColumn(sumViewer.getTable(), SWT.NONE);
			column.setWidth(100);

			sumAggregates.add("");
			refreshSum();

			sumViewer.getTable().setColumnOrder(getNewOrder());
		}
	}

	/**
	 * Table variant: creates the name, main and add columns in creation order 0, 1, 2, matching
	 * the indexes given to their resize listeners and used in getObject.
	 */
	public ColumnTableLabelProvider(String columnTitle, String format, TableViewer viewer,
			SelectionHandler selectionHandler) {
		super(viewer, selectionHandler, format, "", "");

		nameColumn = new TableColumn(viewer.getTable(), SWT.NONE);
		((TableColumn) nameColumn).setText(columnTitle);
		((TableColumn) nameColumn).setWidth(120);
		((TableColumn) nameColumn).addControlListener(new SumViewerResizeListener(0));

		columnControl = new DropDownTableColumn(viewer, SWT.CENTER);
		columnControl.addControlListener(new SumViewerResizeListener(1));

		addControl = new TableColumn(viewer.getTable(), SWT.CENTER);
		((TableColumn) addControl).setWidth(30);
		((TableColumn) addControl).setToolTipText(T.T("Lägg till kolumn"));
		((TableColumn) addControl).addControlListener(new SumViewerResizeListener(2));
		((TableColumn) addControl).addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addColumn();
			}
		});

		this.viewer = viewer;
		create();
		viewer.getTable().setHeaderVisible(true);
	}

	/**
	 * Lists creation indexes in display order: name, main, the extras, then the add button; e.g.
	 * with two extras the result is [0, 1, 3, 4, 2].
	 */
	private int[] getNewOrder() {
		int[] order = new int[extraColumnControls.size() + 3];
		order[0] = 0;
		order[1] = 1;
		for (int i = 2; i < order.length - 1; i++) {
			order[i] = i + 1;
		}
		order[order.length - 1] = 2;
		return order;
	}

	private int[] getNewSumOrder() {
		int[] order = new int[extraColumnControls.size() + 2];
		order[0] = 0;
		order[1] = 1;
		for (int i = 2; i < order.length - 1; i++) {
			order[i] = i + 1;
		}
		return order;
	}

	/**
	 * Sets the add button's icon and gives the main drop-down its width and menu; it runs after
	 * this.viewer is assigned because the menu handlers read it.
	 */
	private void create() {
		GUI.setImage(addControl, "images/silk/add.png");

		columnControl.setText("");
		columnControl.setWidth(100);

		init(columnControl, 1);
	}

	/**
	 * The menu is rebuilt each time it opens, because the selected column, the sort state and
	 * whether the column is last may have changed since it was last shown.
	 */
	private void init(final IDropDownColumn column, final int index) {
		column.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent event) {
				Column selectedColumn = null;
				// An index of -1 means the menu belongs to the main column, not an extra one.
				int index = extraColumnControls.indexOf(column);
				if (index == -1) {
					selectedColumn = ColumnTableLabelProvider.this.column;
				} else {
					selectedColumn = extraColumns.get(index);
				}

				Menu menu = (Menu) event.widget;
				for (MenuItem mi : menu.getItems()) {
					mi.dispose();
				}

				if (selectedColumn != null && column instanceof DropDownTableColumn) {
					handleSortForTable(selectedColumn, column, menu);
				}

				if (selectedColumn != null && column instanceof DropDownTreeColumn) {
					handleSortForTree(selectedColumn, column, menu);
				}

				// Labelled groups become cascading submenus; the unlabelled group is then added
				// directly to the top-level menu.
				for (String title : columns.keySet()) {
					if (!Util.isNullOrEmpty(title)) {
						MenuItem item = new MenuItem(menu, SWT.CASCADE);
						item.setText(title);

						Menu subMenu = new Menu(item);
						item.setMenu(subMenu);

						createColumns(columns.get(title), subMenu, selectedColumn, column);
					}
				}

				createColumns(columns.get(""), menu, selectedColumn, column);

				// Only the last extra column can be hidden
				if (index == extraColumnControls.size() - 1 && index != -1) {
					new MenuItem(menu, SWT.SEPARATOR);

					MenuItem mi = new MenuItem(menu, SWT.RADIO);
					mi.setText(T.T("Göm kolumn"));
					GUI.setImage(mi, "images/silk/delete.png");
					mi.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							// Removes the column from both parallel lists and clears its format
							// before disposing the control; the matching sum column is disposed
							// and the totals recomputed, and then the shortened selection is
							// saved.
							int index = extraColumnControls.indexOf(column);
							extraColumnControls.remove(index);
							extraColumns.remove(index);
							setColumnFormat(null, index + 3);
							column.dispose();

							if (sumViewer != null) {
								sumViewer.getTable().getColumns()[index + 3].dispose();
								refreshSum();
							}

							if (settingsKey != null && settingsEdition != null) {
								new LocalTask() {
									@Override
									public void run(ProgressListener progressListener) {
										UserEditionSettings.setSetting(settingsEdition, settingsKey,
												new ColumnUserEditionSetting(ColumnTableLabelProvider.this.column,
														extraColumns));
									}
								}.start(new ProgressAdapter());
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Offers sort items only for columns that return a scale part. If this column is already the
	 * table's sort column, the menu offers a reset; otherwise it offers descending (inverted scale
	 * part) and ascending. Each choice stores the scale part in selectedScalePart and refreshes
	 * the viewer.
	 */
	private void handleSortForTable(final Column selectedColumn, final IDropDownColumn column, Menu menu) {
		if (selectedColumn.getScalePart(invertFilters, getMultiFilters()) != null) {
			final Column sortedColumn = selectedColumn;

			if (((Table) viewer.getControl()).getSortColumn() == ((DropDownTableColumn) column).getTableColumn()) {
				MenuItem mi = new MenuItem(menu, SWT.NONE);
				mi.setText(T.T("Återställ sortering"));
				mi.setImage(GUI.loadImage("images/silk/delete.png", false));
				mi.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						((Table) viewer.getControl()).setSortColumn(null);
						((Table) viewer.getControl()).setSortDirection(SWT.NONE);
						selectedScalePart = null;
						viewer.refresh();
					}
				});
			} else {
				MenuItem mi = new MenuItem(menu, SWT.NONE);
				mi.setText(T.T("Sortera fallande"));
				mi.setImage(GUI.loadImage("images/order_desc.png", false));
				mi.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						((Table) viewer.getControl()).setSortColumn(((DropDownTableColumn) column).getTableColumn());
						((Table) viewer.getControl()).setSortDirection(SWT.DOWN);
						selectedScalePart = InvertedScalePart.invert(sortedColumn.getScalePart(invertFilters,
								getMultiFilters()));
						viewer.refresh();
					}
				});

				mi = new MenuItem(menu, SWT.NONE);
				mi.setText(T.T("Sortera stigande"));
				mi.setImage(GUI.loadImage("images/order_asc.png", false));
				mi.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						((Table) viewer.getControl()).setSortColumn(((DropDownTableColumn) column).getTableColumn());
						((Table) viewer.getControl()).setSortDirection(SWT.UP);
						selectedScalePart = sortedColumn.getScalePart(invertFilters, getMultiFilters());
						viewer.refresh();
					}
				});
			}

			new MenuItem(menu, SWT.SEPARATOR);
		}
	}

	/**
	 * Tree counterpart of handleSortForTable, with the same menu items and effects on the Tree's
	 * sort column.
	 */
	private void handleSortForTree(final Column selectedColumn, final IDropDownColumn column, Menu menu) {
		if (selectedColumn.getScalePart(invertFilters, getMultiFilters()) != null) {
			final Column sortedColumn = selectedColumn;

			if (((Tree) viewer.getControl()).getSortColumn() == ((DropDownTreeColumn) column).getTreeColumn()) {
				MenuItem mi = new MenuItem(menu, SWT.NONE);
				mi.setText(T.T("Återställ sortering"));
				mi.setImage(GUI.loadImage("images/silk/delete.png", false));
				mi.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						((Tree) viewer.getControl()).setSortColumn(null);
						((Tree) viewer.getControl()).setSortDirection(SWT.NONE);
						selectedScalePart = null;
						viewer.refresh();
					}
				});
			} else {
				MenuItem mi = new MenuItem(menu, SWT.NONE);
				mi.setText(T.T("Sortera fallande"));
				mi.setImage(GUI.loadImage("images/order_desc.png", false));
				mi.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						((Tree) viewer.getControl()).setSortColumn(((DropDownTreeColumn) column).getTreeColumn());
						((Tree) viewer.getControl()).setSortDirection(SWT.DOWN);
						selectedScalePart = InvertedScalePart.invert(sortedColumn.getScalePart(invertFilters,
								getMultiFilters()));
						viewer.refresh();
					}
				});

				mi = new MenuItem(menu, SWT.NONE);
				mi.setText(T.T("Sortera stigande"));
				mi.setImage(GUI.loadImage("images/order_asc.png", false));
				mi.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						((Tree) viewer.getControl()).setSortColumn(((DropDownTreeColumn) column).getTreeColumn());
						((Tree) viewer.getControl()).setSortDirection(SWT.UP);
						selectedScalePart = sortedColumn.getScalePart(invertFilters, getMultiFilters());
						viewer.refresh();
					}
				});
			}

			new MenuItem(menu, SWT.SEPARATOR);
		}
	}

	/**
	 * Adds a radio item per column, checked for the one currently shown. Picking one clears the
	 * sort if the viewer is sorted by this control, since the stored scale part came from the
	 * previous column. It then assigns the column to index 1 or index + 3 and refreshes the cells
	 * and totals.
	 */
	private void createColumns(Collection<Column> columns, Menu menu, final Column selectedColumn,
			final IDropDownColumn column) {
		for (final Column c : columns) {
			if (c == null) {
				new MenuItem(menu, SWT.SEPARATOR);
			} else {
				MenuItem mi = new MenuItem(menu, SWT.RADIO);
				mi.setText(c.getTitle());
				mi.setSelection(c == selectedColumn);
				mi.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						if (column instanceof DropDownTableColumn) {
							if (selectedScalePart != null
									&& ((Table) viewer.getControl()).getSortColumn() == ((DropDownTableColumn) column)
											.getTableColumn()) {
								((Table) viewer.getControl()).setSortColumn(null);
								((Table) viewer.getControl()).setSortDirection(SWT.NONE);
								selectedScalePart = null;
							}
						} else {
							if (selectedScalePart != null
									&& ((Tree) viewer.getControl()).getSortColumn() == ((DropDownTreeColumn) column)
											.getTreeColumn()) {
								((Tree) viewer.getControl()).setSortColumn(null);
								((Tree) viewer.getControl()).setSortDirection(SWT.NONE);
								selectedScalePart = null;
							}
						}

						int index = extraColumnControls.indexOf(column);
						if (index == -1) {
							setColumn(c, 1);
						} else {
							setColumn(c, index + 3);
						}
						viewer.refresh();

						refreshSum();
					}
				});
			}
		}
	}

	/**
	 * Replaces all groups with one unlabelled group. The current column is kept if an entry of the
	 * same class exists, even though it is not that new instance; otherwise the first entry is
	 * selected, so it must not be null.
	 */
	public void setColumns(List<Column> columns) {
		this.columns.clear();
		this.columns.addAll("", columns);
		if (column != null) {
			for (Column c : columns) {
				if (c != null && c.getClass().equals(column.getClass())) {
					return;
				}
			}
		}
		setColumn(columns.get(0), 1);
	}

	/**
	 * Stores a deep clone of the groups and selects the first column over all groups.
	 */
	public void setColumns(HashListMap<String, Column> columns) {
		this.columns = columns.deepClone();
		setColumn(getFirst(), 1);
	}

	/**
	 * Adds a labelled group and shows its first entry in the main column.
	 */
	public void addColumns(String label, List<Column> columns) {
		this.columns.addAll(label, columns);
		setColumn(columns.get(0), 1);
	}

	/**
	 * Acts only when the edition changes. Clearing the key and edition first stops the setColumn
	 * calls during restoring from saving the setting back. The saved main and extra columns are
	 * applied when hasColumns accepts the registered columns, with extra controls added as needed,
	 * and later changes are saved under the new key.
	 */
	public void setColumnSettingKey(Edition edition, String key) {
		if (!Util.equals(edition, this.settingsEdition)) {
			this.settingsKey = null;
			this.settingsEdition = null;
			ColumnUserEditionSetting setting = UserEditionSettings
					.getSetting(edition, key, ColumnUserEditionSetting.class);
			if (setting.hasColumns(this.columns.flatValues())) {
				this.setColumn(setting.getFirstColumn(this.columns.flatValues()), 1);
				List<Column> extra = setting.getExtraColumn(this.columns.flatValues());
				for (int i = 0; i < extra.size(); i++) {
					if (this.extraColumns.size() <= i) {
						this.addColumn();
					}
					this.setColumn(extra.get(i), 3 + i);
				}
			}

			this.settingsKey = key;
			this.settingsEdition = edition;
		}
	}

	/**
	 * Applies only while there are no extra columns. The first class that matches goes to the main
	 * column and each later match to a new extra column; e.g. the second match gets i = 1,
	 * addColumn creates index 3, and setColumn(column, 3) fills it. Classes with no match use no
	 * slot, and the last registered instance of a matching class wins.
	 */
	public void setDefaultColumns(List<Class<? extends Column<?>>> defaultColumns) {
		int i = 0;
		if (this.extraColumns.isEmpty()) {
			for (Class<? extends Column> clazz : defaultColumns) {
				Column column = null;
				for (Column c : this.columns.flatValues()) {
					if (c != null && c.getClass().equals(clazz)) {
						column = c;
					}
				}
				if (column != null) {
					if (i > 0) {
						this.addColumn();
						this.setColumn(column, i + 2);
					} else {
						this.setColumn(column, 1);
					}
					i++;
				}
			}
		}
	}

	/**
	 * Cell value by creation index: the element itself for the name column, the chosen Column's
	 * value for 1 and 3 onward, and an empty value for the add button.
	 */
	@Override
	protected Object getObject(Object object, int columnIndex) {
		if (columnIndex == 0) {
			return object;
		} else if (columnIndex == 1) {
			if (this.column == null) {
				return "column == null";
			}
			return this.column.getObject(object, invertFilters, getMultiFilters());
		} else if (columnIndex == 2) {
			return "";
		} else if (columnIndex - 3 < extraColumnControls.size()) {
			return extraColumns.get(columnIndex - 3).getObject(object, invertFilters, getMultiFilters());
		}

		return "[error " + columnIndex + "]";
	}

	/**
	 * Without a filter viewer the columns get an empty filter list.
	 */
	private List<MultiFilter<?>> getMultiFilters() {
		if (this.filterViewer == null) {
			return new ArrayList<MultiFilter<?>>();
		} else {
			return this.filterViewer.getMultiFilters();
		}
	}

	/**
	 * Index 1 sets the main column. Index i ≥ 3 appends to extraColumns when i - 3 equals its size
	 * and replaces the entry otherwise; the control at i - 3 must already exist, so addColumn
	 * comes first. Each call saves the selection asynchronously once a settings key and edition
	 * are set.
	 */
	public void setColumn(Column column, int i) {
		if (i == 1) {
			this.column = column;
			setColumnFormat(column.getFormat(), 1);
			this.columnControl.setText(column.getTitle());
		} else {
			if (extraColumns.size() == i - 3) {
				extraColumns.add(column);
			} else {
				extraColumns.set(i - 3, column);
			}
			setColumnFormat(column.getFormat(), i);
			extraColumnControls.get(i - 3).setText(column.getTitle());
		}

		if (settingsKey != null && settingsEdition != null) {
			new LocalTask() {
				@Override
				public void run(ProgressListener progressListener) {
					UserEditionSettings.setSetting(settingsEdition, settingsKey, new ColumnUserEditionSetting(
							ColumnTableLabelProvider.this.column, extraColumns));
				}
			}.start(new ProgressAdapter());
		}
	}

	/**
	 * Re-applies the main column's title to its header; a main column must already be set.
	 */
	public void refresh() {
		this.columnControl.setText(this.column.getTitle());
	}

	public void setFilterViewer(boolean invert, MultiFilterViewer filterViewer) {
		this.filterViewer = filterViewer;
		this.invertFilters = invert;
	}

	/**
	 * Scale part of the current sort, set by the sort menu items and cleared on reset or when the
	 * sorted control changes column.
	 */
	public ScalePart selectedScalePart;

	/**
	 * Tree variant of the table constructor, building the same three columns in the same order on
	 * the Tree.
	 */
	public ColumnTableLabelProvider(String columnTitle, String format, TreeViewer viewer,
			SelectionHandler selectionHandler) {
		super(viewer, selectionHandler, format, "", "");

		nameColumn = new TreeColumn(viewer.getTree(), SWT.NONE);
		((TreeColumn) nameColumn).setText(columnTitle);
		((TreeColumn) nameColumn).setWidth(120);
		((TreeColumn) nameColumn).addControlListener(new SumViewerResizeListener(0));

		columnControl = new DropDownTreeColumn(viewer, SWT.CENTER);
		columnControl.addControlListener(new SumViewerResizeListener(1));

		addControl = new TreeColumn(viewer.getTree(), SWT.CENTER);
		((TreeColumn) addControl).setWidth(30);
		((TreeColumn) addControl).setToolTipText(T.T("Lägg till kolumn"));
		((TreeColumn) addControl).addControlListener(new SumViewerResizeListener(2));
		((TreeColumn) addControl).addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addColumn();
			}
		});

		this.viewer = viewer;
		create();
		viewer.getTree().setHeaderVisible(true);
	}
}
