/*
 * Presents a table of templates, as a JFace StructuredViewer, inside a ColumnGrid laid out as the
 * table, an add-button row, an InputGrid for editor controls and a remove-button row. Most viewer
 * calls are forwarded to the inner TableViewer, which is a CheckboxTableViewer when the style
 * contains SWT.CHECK. An IModel decides what may be added or removed and creates or deletes
 * objects; it must be set with setObjectListener before the user selects a row or presses a
 * button, since those handlers dereference it. Selection changes update the buttons and notify
 * registered state listeners; registered editor controls are disabled when the selection clears.
 */
package renterio.settings.object;

import common.T;
import common.Tuple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Widget;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.SelectionChangedListener;
import renterio.settings.ITemplate;
import renterio.util.GUI;

/**
 * Table of objects with add/remove buttons and an input grid for the selected object.
 */
public class TableObjectViewer<S extends ITemplate> extends StructuredViewer
{
	/**
	 * Outer composite holding all parts; getControl returns it, so callers lay out this whole
	 * widget.
	 */
	private ColumnGrid body;
	private TableViewer viewer;
	private InputGrid settings;
	
	/**
	 * Null until setObjectListener is called.
	 */
	private IModel<S> objectListener;
	
	private Image addImage = GUI.loadImage("images/silk/add.png", false);
	private Image removeImage = GUI.loadImage("images/silk/delete.png", false);
	private Image saveImage = GUI.loadImage("images/silk/disk.png", false);
	
	/**
	 * Pairs a registered editor control with the listener that converts between the control and
	 * the object's value.
	 */
	private static class ControlWrapper<S extends ITemplate, V, C extends Control>
	{
		public final C control;
		public final IObjectSettingListener<S, V, C> iosl;
		public final String key;
		
		public ControlWrapper(String key, C control, IObjectSettingListener<S, V, C> iosl)
		{
			this.key = key;
			this.control = control;
			this.iosl = iosl;
		}

		public void selectionChanged(S object)
		{
			
		}
		
		/**
		 * Enables the control before the listener writes its default into it.
		 */
		public void init()
		{
			this.control.setEnabled(true);
			this.iosl.init(control);
		}
		
		public V getValue()
		{
			return iosl.getValue(control);
		}
	}
	
	private List<ControlWrapper<S, ?, ? extends Control>> controls = new ArrayList<>();
	private List<IObjectStateListener<S>> stateListeners = new ArrayList<>();
	
	private Button addButton;
	private Button removeButton;
	
	public TableObjectViewer(Composite parent, int style)
	{
		body = new ColumnGrid(parent, style);
		// The style bit picks the checkbox table; the checkbox methods below cast the viewer and
		// depend on this choice.
		if((style & SWT.CHECK)==SWT.CHECK)
			viewer = body.createViewer(CheckboxTableViewer.class, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL, true);
		else
			viewer = body.createViewer(TableViewer.class, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL, true);
		viewer.addSelectionChangedListener(new SelectionChangedListener<S>()
		{
			@Override
			public void selectionChanged(S object)
			{
				if(object!=null)
				{
					// With a selected object, the model decides both button states and state
					// listeners get a one-element collection.
					for(ControlWrapper<S, ?, ?> c:controls)
						c.selectionChanged(object);
					removeButton.setEnabled(objectListener.allowRemove(object));
					addButton.setEnabled(objectListener.allowAdd(object));
					for(IObjectStateListener<S> sl : stateListeners)
						sl.selectionChanged(Collections.singleton(object));
				}
				else
				{
					// With no selection, every registered control and the remove button are
					// disabled, add is asked of the model with a null object, and listeners get an
					// empty list.
					for(ControlWrapper<S, ?, ?> c:controls)
						c.control.setEnabled(false);
					addButton.setEnabled(objectListener.allowAdd(object));
					removeButton.setEnabled(false);
					for(IObjectStateListener<S> sl : stateListeners)
						sl.selectionChanged(new ArrayList<S>());
				}
			}
		});
		
		RowGrid row = body.createControl(RowGrid.class, 0, false);
		row.removeMargins();
		row.createControl(CLabel.class, 0, true);
		addButton = row.createControl(Button.class, 0, false);
		addButton.setText(T.T("Lägg till"));
		addButton.setImage(addImage);
		addButton.setEnabled(true);
		addButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// The refresh must come before setSelection so the new object already has a row to
				// select; selecting it then runs the selection listener above.
				S object = objectListener.create();
				viewer.refresh();
				viewer.setSelection(new StructuredSelection(object));
			}
		});
		
		settings = body.createControl(InputGrid.class, 0, false);
		
		row = body.createControl(RowGrid.class, 0, false);
		row.removeMargins();
		row.createControl(CLabel.class, 0, true);
		removeButton = row.createControl(Button.class, 0, false);
		removeButton.setText(T.T("Ta bort"));
		removeButton.setImage(removeImage);
		// Disabled until a row is selected.
		removeButton.setEnabled(false);
		removeButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				S selected = GUI.getSelection(viewer);
				if(selected!=null)
				{
					// After removal the selection is cleared, which runs the empty-selection
					// branch and disables the editor controls.
					objectListener.removeObject(selected);
					viewer.refresh();
					viewer.setSelection(new StructuredSelection());
				}
			}
		});
	}
	
	public void setObjectListener(IModel<S> objectListener) 
	{
		this.objectListener = objectListener;
		// Visibility is decided once, with a null object, and is not rechecked when the selection
		// changes.
		addButton.setVisible(objectListener.allowAdd(null));
		removeButton.setVisible(objectListener.allowAdd(null));
	}

	public void setAddText(String addText)
	{
		addButton.setText(addText);
	}
	
	public TableViewer getTable()
	{
		return viewer;
	}
	
	/**
	 * Adds an editor control, starting it disabled, and listens for the given SWT event on it.
	 * Each such event, while a row is selected, rechecks whether that object may be removed and
	 * refreshes its row so the table shows the edited value.
	 */
	public <V, C extends Control> void registerControl(String key, C control, int eventType, IObjectSettingListener<S, V, C> iosl)
	{
		this.controls.add(new ControlWrapper(key, control, iosl));
		control.setEnabled(false);
		control.addListener(eventType, new Listener()
		{
			@Override
			public void handleEvent(Event event)
			{
				if(GUI.getSelection(viewer)!=null)
				{
					S object = GUI.getSelection(viewer);
					for(IObjectStateListener<S> sl : stateListeners)
					{
					}
					removeButton.setEnabled(objectListener.allowRemove(object));
					viewer.refresh(object);
				}
			}
		});
	}
	
	/**
	 * State listeners are told of every selection change, receiving a singleton or empty
	 * collection.
	 */
	public void registerStateListener(IObjectStateListener<S> stateListener)
	{
		stateListeners.add(stateListener);
	}

	/**
	 * Both item lookups go to the inner viewer's testFindItem, so this facade owns no items
	 * itself.
	 */
	@Override
	protected Widget doFindInputItem(Object element)
	{
		return viewer.testFindItem(element);
	}

	@Override
	protected Widget doFindItem(Object element)
	{
		return viewer.testFindItem(element);
	}

	@Override
	protected void doUpdateItem(Widget widget, Object element, boolean fullMap)
	{
		viewer.refresh(element, fullMap);
	}

	@Override
	@SuppressWarnings({"rawtypes", "unchecked"})
	protected List getSelectionFromWidget()
	{
		// Assumes the inner viewer always returns a StructuredSelection.
		return ((StructuredSelection)viewer.getSelection()).toList();
	}

	@Override
	public void setContentProvider(IContentProvider provider)
	{
		// Providers are set on both this viewer and the inner table so lookups in the superclass
		// and the displayed rows agree.
		super.setContentProvider(provider);
		viewer.setContentProvider(provider);
	}

	@Override
	public void setLabelProvider(IBaseLabelProvider labelProvider)
	{
		super.setLabelProvider(labelProvider);
		viewer.setLabelProvider(labelProvider);
	}

	@Override
	protected void inputChanged(Object input, Object oldInput)
	{
		// Forwarding the input lets the inner table, through its content provider, build the rows.
		super.inputChanged(input, oldInput);
		viewer.setInput(input);
	}

	@Override
	protected void internalRefresh(Object element)
	{
		viewer.refresh(element);
	}

	@Override
	public void reveal(Object element)
	{
		viewer.reveal(element);
	}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected void setSelectionToWidget(List list, boolean reveal)
	{
		viewer.setSelection(new StructuredSelection(list), reveal);
	}

	@Override
	public Control getControl()
	{
		return body;
	}

	/**
	 * Input controls are created in the InputGrid that sits between the add and remove rows.
	 */
	public <T extends Control> T createInputControl(String label, Class<T> control, int extraStyle)
	{
		return settings.createInputControl(label, control, extraStyle);
	}
	
	public <T extends Control> Tuple<T, Button> createButtonInputControl(String label, Class<T> control, int extraStyle)
	{
		return settings.createButtonInputControl(label, control, extraStyle);
	}
	
	public <T extends Viewer> T createInputViewer(String label, Class<T> control, int extraStyle)
	{
		return settings.createInputViewer(label, control, extraStyle);
	}

	public <T extends Viewer> Tuple<T,Button> createBInputViewer(String label, Class<T> control, int extraStyle)
	{
		return settings.createBInputViewer(label, control, extraStyle);
	}

	public boolean isChecked(S element) {
		// A plain table has no check state, so every element reads as unchecked.
		if (viewer instanceof CheckboxTableViewer) {
			return ((CheckboxTableViewer) viewer).getChecked(element);
		} else {
			return false;
		}
	}
	/**
	 * Returns an empty list for a plain table; checked elements are cast to S unchecked.
	 */
	public List<S> getChecked() {
		List<S> list = new ArrayList<S>();
		if (viewer instanceof CheckboxTableViewer) {
			Object[] os = ((CheckboxTableViewer) viewer).getCheckedElements();
			for (Object o : os) {
				list.add((S) o);
			}
		}
		return list;
	}

	/**
	 * Requires SWT.CHECK in the constructor style; otherwise the cast throws ClassCastException,
	 * as in the next two methods.
	 */
	public void setChecked(S element, boolean b) {
		((CheckboxTableViewer) viewer).setChecked(element, b);
	}

	public void setAllChecked(boolean b) {
		((CheckboxTableViewer) viewer).setAllChecked(b);
	}

	public void addCheckStateListener(ICheckStateListener checkStateListener) {
		((CheckboxTableViewer) viewer).addCheckStateListener(checkStateListener);
	}

	/**
	 * Filters and sorters are applied to the inner table only.
	 */
	@Override
	public void addFilter(ViewerFilter filter) {
		viewer.addFilter(filter);
	}

	@Override
	public void setSorter(ViewerSorter sorter) {
		viewer.setSorter(sorter);
	}

}
