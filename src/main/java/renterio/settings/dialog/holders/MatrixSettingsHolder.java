/*
 * Lays out templates as a grid inside a titled group. mapTemplates reads the fields marked with
 * the row and column key annotations from each template and groups their values into MatrixKey
 * pairs. It stores each template in a HashMatrix cell under that pair. rebuildTable disposes the
 * body's old children and has subclasses build one header per column, one header per row and one
 * control per cell. setSelectedTemplates uses the hierarchy manager to pick which single parent's
 * children to show, toggles the group's visibility, and is the path that remove, reorder and
 * rebuild actions all go back through; the currentTemplate field carries each cell's template into
 * doRegisterControl while the cell is built.
 */
package renterio.settings.dialog.holders;

import com.google.common.base.Function;

import common.FieldObject;
import common.HashListMap;
import common.HashMatrix;
import common.Tuple;
import common.Util;
import common.log.Logga;
import common.translation.TranslationContext;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.ColumnGrid;
import renterio.Group;
import renterio.settings.ITemplate;
import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.models.ModelChangeAdapter;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.IModel;
import renterio.settings.object.IObjectSettingListener;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;
import renterio.util.GUI;

public abstract class MatrixSettingsHolder<T extends ITemplate> extends SettingsHolderImpl<T> {

	/**
	 * Marks a template field whose value becomes part of that template's row key; runtime
	 * retention lets getAnnotation in mapTemplates find it.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@TranslationContext("Tagg för inställningar")
	public @interface SettingsHolderRowKey {
	}

	/**
	 * Column counterpart of SettingsHolderRowKey, read the same way in mapTemplates.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@TranslationContext("Tagg för inställningar")
	public @interface SettingsHolderColumnKey {
	}

	@SuppressWarnings("unchecked")
	public static class MatrixKey extends FieldObject {
		private Map<String, Object> objects = new HashMap<String, Object>();

		/**
		 * The lookup name is lower-cased too, so get("Size") and get("size") return the same
		 * entry.
		 */
		public <T> T get(String name) {
			return (T) objects.get(name.toLowerCase());
		}

		/**
		 * Reads each annotated field of template into a fresh row key and column key. An access
		 * error is passed to Logga.Crash, and the partly filled keys are still returned.
		 */
		public static Tuple<MatrixKey, MatrixKey> create(Object template, Set<Tuple<Field, SettingsHolderRowKey>> rowKeys,
				Set<Tuple<Field, SettingsHolderColumnKey>> columnKeys) {
			MatrixKey rowKey = new MatrixKey();
			MatrixKey columnKey = new MatrixKey();
			try {
				for (Tuple<Field, SettingsHolderRowKey> r : rowKeys) {
					rowKey.objects.put(r.getFirst().getName().toLowerCase(), r.getFirst().get(template));
				}
				for (Tuple<Field, SettingsHolderColumnKey> r : columnKeys) {
					columnKey.objects.put(r.getFirst().getName().toLowerCase(), r.getFirst().get(template));
				}
			} catch (IllegalArgumentException e) {
				Logga.Crash(e);
			} catch (IllegalAccessException e) {
				Logga.Crash(e);
			}
			// The pair is column first, which matches the (column, row) argument order that
			// buildRow uses for templates.get.
			return Tuple.create(columnKey, rowKey);
		}
	}

	public MatrixSettingsHolder(SuperModel supermodel, IModel<T> model) {
		super(supermodel, model);
	}

	@Override
	public void buildUI(SuperModel supermodel, ColumnGrid parent) {

		// Only the titled group and an empty body are created here; rebuildTable fills the body
		// later.
		group = parent.createControl(Group.class , 0, true);
		SettingsTitle titleAnnotation = getClass().getAnnotation(SettingsTitle.class);
		// Doubling "&" makes SWT show a literal ampersand instead of treating it as a mnemonic
		// marker.
		group.setText(common.T.T_pure(titleAnnotation.value()).replace("&", "&&"));
		body = group.createBody(Composite.class, 0);
		// With a required template class the group starts hidden, and setSelectedTemplates shows
		// it once there is exactly one parent.
		if (getRequiredTemplateClass() != null) {
			group.setVisible(false);
		}
	}

	protected abstract void buildColumnHeader(Composite parent, MatrixKey column);

	protected abstract void buildRowHeader(Composite parent, MatrixKey row);

	/**
	 * Called with currentTemplate already set to template, so controls registered from here are
	 * bound to this cell.
	 */
	protected abstract void buildTemplateControl(Composite parent, T template);

	private void buildTableHeader(Composite parent, Set<MatrixKey> columns) {

		// Empty corner label above the row-header column keeps the column headers aligned with the
		// cells beneath them.
		new CLabel(parent, 0);

		for (MatrixKey row : columns) {
			buildColumnHeader(parent, row);
		}
	}

	/**
	 * Creates a child under parent and re-ranks the parent's children when the hierarchy allows
	 * ordering. It then reselects the parent so the table is rebuilt around it.
	 */
	private void createTemplate(ITemplate parent) {

		T object = getModel().create();
		hierarchyManager.setParent(object, parent);

		init(object);

		if (hierarchyManager.mayOrderAny()) {
			getModel().reRank(parent);
		}
		setSelectedTemplates(Collections.singleton(parent));
	}

	@SuppressWarnings("unchecked")
	private void buildRow(Composite parent, MatrixKey row, Set<MatrixKey> columns, HashMatrix<MatrixKey, MatrixKey, T> templates) {

		buildRowHeader(parent, row);

		for (MatrixKey column : columns) {
			T template = templates.get(column, row);
			// Must be set before buildTemplateControl, because doRegisterControl copies this field
			// when the cell registers its controls.
			currentTemplate = template;
			buildTemplateControl(parent, template);
		}
	}

	/**
	 * A null collection gives an empty matrix, so the rebuilt table holds only the corner label.
	 * Otherwise templates are sorted by ascending weight before they are placed.
	 */
	private HashMatrix<MatrixKey, MatrixKey, T> mapTemplates(Collection<T> _selectedTemplates) {

		if (_selectedTemplates == null) {
			return new HashMatrix<MatrixKey, MatrixKey, T>();
		}

		List<T> selectedTemplates = new ArrayList<T>(_selectedTemplates);

		Collections.sort(selectedTemplates, new Comparator<T>() {
			@Override
			public int compare(T o1, T o2) {
				return (o1.getWeight()).compareTo(o2.getWeight());
			}
		});

		Set<Tuple<Field, SettingsHolderRowKey>> rowKeys = new HashSet<Tuple<Field, SettingsHolderRowKey>>();
		Set<Tuple<Field, SettingsHolderColumnKey>> columnKeys = new HashSet<Tuple<Field, SettingsHolderColumnKey>>();

		// getDeclaredFields scans only fields declared directly on the template class, and
		// setAccessible lets private annotated fields be read.
		for (Field f : getModel().getTemplateClass().getDeclaredFields()) {

			SettingsHolderRowKey row = f.getAnnotation(SettingsHolderRowKey.class);
			SettingsHolderColumnKey column = f.getAnnotation(SettingsHolderColumnKey.class);
			if (row != null) {
				f.setAccessible(true);
				rowKeys.add(Tuple.create(f, row));
			}
			if (column != null) {
				f.setAccessible(true);
				columnKeys.add(Tuple.create(f, column));
			}
		}

		HashMatrix<MatrixKey, MatrixKey, T> matrix = new HashMatrix<MatrixKey, MatrixKey, T>();

		for (T template : selectedTemplates) {
			// Templates that are not instances of the required class get no cell.
			if (getRequiredTemplateClass() != null && !getRequiredTemplateClass().isInstance(template)) {
				continue;
			}
			matrix.put(MatrixKey.create(template, rowKeys, columnKeys), template);
		}
		return matrix;
	}

	private class AddSelectionListener extends SelectionAdapter {

		private ITemplate parent;

		public AddSelectionListener(ITemplate parent) {
			this.parent = parent;
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
		}
	}

	/**
	 * Redraw is switched off while every child is disposed and rebuilt, and switched back on at
	 * the end.
	 */
	private void rebuildTable(Collection<T> selectedTemplates, ITemplate parent) {

		if (body != null) {

			body.setRedraw(false);
			Control[] children = body.getChildren();
			for (int i = 0; i < children.length; i++) {
				children[i].dispose();
			}

			HashMatrix<MatrixKey, MatrixKey, T> templates = mapTemplates(selectedTemplates);
			buildTableHeader(body, templates.columnKeySet());

			// The grid's column count comes from the header row. Each header control counts as one
			// column unless its GridData sets a span. For example, the corner label plus three
			// plain column headers gives 4 columns.
			numberOfHeaderControls = 0;
			numberOfColumns = 0;

			for (Control c : body.getChildren()) {
				numberOfHeaderControls++;
				if (c.getLayoutData() == null) {
					numberOfColumns++;
				} else {
					numberOfColumns += ((GridData) c.getLayoutData()).horizontalSpan;
				}
			}

			GridLayout layout = new GridLayout(numberOfColumns, false);
			GUI.removeMargings(layout);
			layout.marginBottom = 12;
			body.setLayout(layout);

			for (MatrixKey rowHeader : templates.rowKeySet()) {
				buildRow(body, rowHeader, templates.columnKeySet(), templates);
			}

			// The AddRemove annotation is read directly from the subclass. Its first value labels
			// an add button placed below all rows.
			AddRemove ar = getClass().getAnnotation(AddRemove.class);
			if (ar != null) {

				addButton = new Button(body, 0);
				GUI.syncSetImage(addButton, "images/silk/add.png");
				addButton.setText(common.T.T_pure(ar.value()[0]));
				GridData data = new GridData(SWT.LEFT, SWT.CENTER, false, false);
				// Spanning numberOfHeaderControls columns stretches the button across the whole
				// row when no header control sets a span.
				data.horizontalSpan = numberOfHeaderControls;
				data.verticalIndent = 20;
				addButton.setLayoutData(data);
				addButton.addSelectionListener(new AddSelectionListener(parent));
			}

			body.layout();
			// The three levels of ancestors above the body are laid out again so they resize to
			// the new table.
			body.getParent().getParent().getParent().layout();
			body.setRedraw(true);
		}
	}

	@Override
	public AddRemove getAddRemoveAnnotation() {
		// Always reports no annotation, even when the class carries AddRemove, which rebuildTable
		// reads on its own.
		return null;
	}

	@Override
	protected <V, C extends Control> void doRegisterControl(String key, C control, int eventType, final IObjectSettingListener<? super T, V, C> iosl) {

		// Copies the field into a final local, so the listeners below stay bound to the cell being
		// built and not to a later value of currentTemplate.
		final T currentTemplate = this.currentTemplate;

		controls.add(new ControlWrapper<T, V, C>(key, control, iosl) {
			@Override
			public void selectionChanged(Collection<? extends T> object) {
				// The passed selection is ignored, and the control is refreshed from its own
				// cell's template.
				iosl.templateChanged(Collections.singleton(currentTemplate), key, control);
			}

			@Override
			public Collection<T> getSelectedTemplates(SettingsHolderImpl<T> holder) {
				return Collections.singleton(currentTemplate);
			}
		});

		control.addListener(eventType, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// An empty cell has a null template, so edits to its control update nothing.
				if (currentTemplate != null) {
					Map<T, V> changedValues = iosl.updateValue(Collections.singleton(currentTemplate), key, control);
					templatesChanged(key, changedValues);
				}
			}
		});
		control.addListener(SWT.Dispose, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Removes this control's wrapper by identity when the control is disposed, so a
				// rebuilt table does not keep wrappers of dead controls; break ends the loop right
				// after the removal.
				for (ControlWrapper<?, ?, ?> cw : controls) {
					if (cw.control == control) {
						controls.remove(cw);
						break;
					}
				}
			}
		});
		// Fills the new control with the template's current value straight away.
		iosl.templateChanged(Collections.singleton(currentTemplate), key, control);
	}

	private Composite body;
	private int numberOfHeaderControls;
	private T currentTemplate;
	private int numberOfColumns;
	private Button addButton;
	private Group group;

	@Override
	public void setFirstTemplate() {
		// Sorts the model's current templates by ascending weight in place and selects all of
		// them.
		List<T> list = primaryModel.getCurrent(true);
		Collections.sort(list, new Comparator<T>() {
			@Override
			public int compare(T arg0, T arg1) {
				return arg0.getWeight().compareTo(arg1.getWeight());
			}
		});
		setSelectedTemplates(list);
	}

	@Override
	public void setSelectedTemplates(Collection<? extends ITemplate> templates) {

		// If there are more than one parent
		// We cannot create a new child

		Set<ITemplate> parents = new LinkedHashSet<ITemplate>();
		// Collects distinct parents in encounter order. Primary-type templates add their hierarchy
		// parent, or themselves when there is no hierarchy. Other templates count when no required
		// class is set, or when they are instances of the required class's parent class.
		for (ITemplate template : templates) {
			if (primaryModel.isValidTemplateType(template)) {
				if (hierarchyManager != null) {
					Object parent = hierarchyManager.getParent(template);
					if (parent != null) {
						parents.add((ITemplate) parent);
					}
				} else {
					parents.add(template);
				}
			} else if (getRequiredTemplateClass() == null) {
				parents.add(template);
			} else {
				Class<? extends ITemplate> parentClass = hierarchyManager.getParentClass(getRequiredTemplateClass());
				if (parentClass != null && parentClass.isInstance(template)) {
					parents.add(template);
				}
			}
		}

		// With a hierarchy, anything but exactly one parent empties the table and hides the group.
		// For example, selecting children of two different parents gives parents.size() == 2.
		if (hierarchyManager != null && parents.size() != 1) {
			rebuildTable(null, null);
			super.setSelectedTemplates(Collections.EMPTY_SET);
			if (group != null) {
				group.getParent().setRedraw(false);
				group.setVisible(false);
				group.getParent().layout();
				group.getParent().getParent().layout();
				group.getParent().setRedraw(true);
			}
		} else {

			// Without a hierarchy the collected templates themselves become the rows. With one,
			// the single parent's children do.
			ITemplate parent = null;
			List children = null;
			if (hierarchyManager == null) {
				parent = null;
				children = new ArrayList<ITemplate>(parents);
			} else {
				parent = parents.iterator().next();
				children = hierarchyManager.getChildren(parent);
			}
			// The table is rebuilt before the base selection is updated, and the group is then
			// shown.
			rebuildTable(Util.<ITemplate, T>convertList(children), parent);
			super.setSelectedTemplates(Util.<ITemplate, T>convertList(children));
			if (group != null) {
				group.getParent().setRedraw(false);
				group.setVisible(true);
				group.getParent().layout();
				group.getParent().getParent().layout();
				group.getParent().setRedraw(true);
			}
		}
	}

	@Override
	public void setVisible(boolean visible) {
		// Visibility is controlled by setSelectedTemplates
	}

	public void addRemoveLink(Composite parent, final T template) {

		// Activating the link removes the template from the model and re-applies the current
		// selection, which rebuilds the table and so disposes this link.
		Hyperlink remove = new Hyperlink(parent, 0);
		GUI.makeLinky(remove);
		GUI.setSmall(remove);
		remove.setText(common.T.T("Ta bort"));

		remove.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				getModel().removeObject(template);
				setSelectedTemplates(getSelectedTemplates());
			}
		});
	}

	public void rebuildTable() {
		setSelectedTemplates(getSelectedTemplates());
	}

	/**
	 * Adds up and down arrows for one row. Each click moves the template in the model and
	 * re-applies the selection so rows redraw in their new order. hierarchyManager is dereferenced
	 * here, so it must be set.
	 */
	public void addOrderButtons(Composite parent, final T template) {

		ColumnGrid cg = new ColumnGrid(parent, 0);
		GridData data = new GridData();
		// The negative indent pulls the compact arrow column up to sit level with the rest of the
		// row.
		data.verticalIndent = -5;
		cg.setLayoutData(data);
		cg.removeMargins();
		cg.removeSpacing();
		cg.setPack(false);

		final Button moveUp = cg.createControl(Button.class, SWT.ARROW | SWT.UP, false, 10);
		moveUp.setEnabled(false);
		moveUp.setCursor(GUI.getCursor(SWT.CURSOR_HAND));
		moveUp.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				getModel().moveUp(template);
				setSelectedTemplates(getSelectedTemplates());
			}
		});
		final Button moveDown = cg.createControl(Button.class, SWT.ARROW | SWT.DOWN, false, 10);
		moveDown.setEnabled(false);
		moveDown.setCursor(GUI.getCursor(SWT.CURSOR_HAND));
		moveDown.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				getModel().moveDown(template);
				setSelectedTemplates(getSelectedTemplates());
			}
		});

		// The arrows are created disabled and enabled only where the hierarchy allows a move in
		// that direction for this template.
		if (hierarchyManager.mayOrderUp(template)) {
			moveUp.setEnabled(true);
		} else {
			moveUp.setEnabled(false);
		}

		if (hierarchyManager.mayOrderDown(template)) {
			moveDown.setEnabled(true);
		} else {
			moveDown.setEnabled(false);
		}
	}

	/**
	 * One text binding: the template to read from, the control that shows the text, and the
	 * function that derives that text.
	 */
	private static class ListenerStruct<S extends ObjectTemplate> {
		public S template;
		public Control control;
		public Function<S, String> function;

		public ListenerStruct(S template, Control control, Function<S, String> function) {
			this.template = template;
			this.control = control;
			this.function = function;
		}
	}

	/**
	 * Text bindings grouped by the model class they depend on. A key being present means a change
	 * listener is already on that model.
	 */
	private HashListMap<Class<? extends ObjectTemplateModel<?>>, ListenerStruct<?>> templates = new HashListMap<Class<? extends ObjectTemplateModel<?>>, ListenerStruct<?>>();

	protected <S extends ObjectTemplate> void listenForChanges(final Class<? extends ObjectTemplateModel<S>> modelClass, S template,
			Control control, Function<S, String> function) {

		// Only the first binding for a model class adds a listener to that model. Later bindings
		// share it, and any change re-runs every binding for that class.
		if (!templates.containsKey(modelClass)) {
			supermodel.model(modelClass).addListener(new ModelChangeAdapter<S>() {
				@Override
				public void changed(Collection<? extends S> objects) {
					for (ListenerStruct<?> struct : templates.get(modelClass)) {
						runListenerStruct(struct);
					}
				}
			});
		}

		final ListenerStruct<S> struct = new ListenerStruct<S>(template, control, function);
		templates.add(modelClass, struct);

		// Disposing the control drops its binding, so the shared listener stops updating it.
		control.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				templates.remove(modelClass, struct);
			}
		});

		// Sets the initial text at once rather than waiting for the first model change.
		runListenerStruct(struct);
	}

	private <S extends ObjectTemplate> void runListenerStruct(ListenerStruct<S> struct) {

		try {
			// Any exception from the function or from setting the text is swallowed, which leaves
			// the control's previous text in place.
			GUI.setText(struct.control, struct.function.apply(struct.template));
		} catch (Exception e) {

		}
	}

}
