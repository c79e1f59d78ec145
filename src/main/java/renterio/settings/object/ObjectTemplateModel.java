/*
 * Holds two lists of templates: current, which the dialog edits, and original, which holds
 * snapshots taken with cloneForOriginal when templates are added. Templates are matched across the
 * two lists by id, so isChanged, hasAdded and the per-field checks compare a template with its
 * snapshot through equalByValue or FieldObject's field equality. manifest collects the templates
 * that are new or differ from their snapshot and passes each to the subclass hook once. Creating,
 * adding and removing notify listeners first with prepare, then with added or removed. Templates
 * created after construction land only in current. Original templates are never dropped; removing
 * them only sets their removed flag. Sibling order is kept by writing positions into an
 * OrderableRank field.
 */
package renterio.settings.object;

import common.FieldObject;
import common.ProgressListener;
import common.Runnable1;
import common.Util;
import common.log.Logga;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import renterio.async.ASyncRunnable;
import renterio.settings.ITemplate;
import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.models.ModelChangeListener;
import renterio.settings.dialog.models.OrderableRank;
import renterio.settings.dialog.models.SuperModel;

public abstract class ObjectTemplateModel<T extends ObjectTemplate> implements
		IModel<T> {

	/**
	 * Working list in display order; may hold templates flagged removed.
	 */
	protected List<T> current;
	/**
	 * Snapshots taken by add; position matters to isChanged().
	 */
	protected List<T> original;
	protected Class<T> templateClass;
	// Templates already manifested by manifest(ProgressListener); they are
	// not manifested again there.
	private Set<T> manifest = new HashSet<T>();
	/**
	 * Notified in registration order by the create, add, remove and change methods.
	 */
	protected List<ModelChangeListener<? super T>> listeners;
	private boolean redraw = true;
	private SuperModel supermodel;

	public ObjectTemplateModel(SuperModel supermodel, Class<T> templateClass,
			T... originals) {
		this.current = new ArrayList<T>();
		this.original = new ArrayList<T>();
		this.listeners = new ArrayList<ModelChangeListener<? super T>>();
		this.templateClass = templateClass;
		this.supermodel = supermodel;
		// Each initial template goes through add, so it lands in current and gets a snapshot in
		// original.
		for (T o : originals) {
			add(o);
		}
	}

	@Override
	public void moveUp(T template) {
		// indexOf uses the id-based equals of ObjectTemplate.
		int index = current.indexOf(template);
		if (index > -1) {
			ITemplate parent = ITemplate.HierachyUtil.getParent(template);
			// Walks back to the nearest template that is not removed and has the same parent (by
			// reference) and swaps the two. Example: [A(p), B(q), C(p)] with moveUp(C) skips B,
			// gives [C, B, A], then reRank(p) sets C to 0 and A to 1.
			for (int i = index - 1; i >= 0; i--) {
				T other = current.get(i);
				if (!other.removed && ITemplate.HierachyUtil.getParent(other) == parent) {
					current.set(index, other);
					current.set(i, template);
					reRank(parent);

					handleSingleChange(template);
					handleSingleChange(other);
					handleModelChange();
					return;
				}
			}
		}
	}

	@Override
	public void moveDown(T template) {
		int index = current.indexOf(template);
		if (index > -1) {
			ITemplate parent = ITemplate.HierachyUtil.getParent(template);
			// Same as moveUp but searches forward for the next sibling that is not removed.
			for (int i = index + 1; i < current.size(); i++) {
				T other = current.get(i);
				if (!other.removed && ITemplate.HierachyUtil.getParent(other) == parent) {
					current.set(index, other);
					current.set(i, template);

					reRank(parent);

					handleSingleChange(template);
					handleSingleChange(other);
					handleModelChange();
					return;
				}
			}
		}
	}

	@Override
	public void reRank(ITemplate parent) {
		// Ranks follow list order among children of the given parent and start at 0; removed
		// siblings also get a rank.
		int rank = 0;
		for (T template : current) {
			if (ITemplate.HierachyUtil.getParent(template) == parent) {
				setRank(template, rank++);
			}
		}
	}

	private boolean setRank(T template, int rank) {
		// Only fields declared on the runtime class are checked; the first one with OrderableRank
		// gets the rank, and false means the class has no such field.
		Field[] fields = template.getClass().getDeclaredFields();
		for (Field f : fields) {
			f.setAccessible(true);
			OrderableRank annotation = f.getAnnotation(OrderableRank.class);
			if (annotation != null) {
				try {
					f.set(template, rank);
					return true;
				} catch (IllegalArgumentException e) {
					Logga.Crash(e);
				} catch (IllegalAccessException e) {
					Logga.Crash(e);
				}
			}
		}
		return false;
	}

	@Override
	public Class<? extends ITemplate> getTemplateClass() {
		return templateClass;
	}

	@Override
	public boolean isValidTemplateType(ITemplate t) {
		if (t == null) {
			return false;
		}
		return templateClass.isAssignableFrom(t.getClass());
	}

	@Override
	public boolean isChanged() {
		// Compares position by position, so reordering alone counts as a change.
		ListIterator<T> e1 = current.listIterator();
		ListIterator<T> e2 = original.listIterator();
		while (e1.hasNext() && e2.hasNext()) {
			T o1 = e1.next();
			T o2 = e2.next();
			if (o1 == null && o2 != null) {
				return true;
			}
			if (o1 != null && o2 == null) {
				return true;
			}
			if (o1 != null && !o1.equalByValue(o2)) {
				return true;
			}
		}
		// A length mismatch is a change, e.g. three current templates against two originals.
		return e1.hasNext() ^ e2.hasNext();
	}

	public boolean isOriginal(T template) {
		for (T t : original) {
			if (t.id == template.id) {
				return true;
			}
		}

		return false;
	}

	public T findOriginalTemplate(ObjectTemplate template) {
		for (T t : original) {
			if (t.id == template.id) {
				return t;
			}
		}
		return null;
	}

	@Override
	public void manifest(final ProgressListener pl) {
		prepareManifestation(pl);

		List<T> changed = new ArrayList<T>(current);
		for (T o : original) {
			// indexOf finds the entry with the same id; templates equal by value to their original
			// are dropped, leaving new and edited ones.
			int i = changed.indexOf(o);
			if (i > -1) {
				T t = changed.get(i);
				if (o.equalByValue(t)) {
					changed.remove(i);
					continue;
				}
			}
		}

		for (T template : changed) {
			// Once a template is in the manifest set, later calls skip it even if it was edited
			// again.
			if (!manifest.contains(template)) {
				// Null for templates that have no snapshot, i.e. ones created in the dialog.
				T originalTemplate = findOriginalTemplate(template);

				// The subclass hook receives null as its progress listener.
				manifest(template, originalTemplate, null);
				manifest.add(template);
			}
		}
	}

	public void manifestCurrent(List<T> current) {
	}

	public void handleManifestationChange(ProgressListener pl) {
		// Passes the set of every template manifest(ProgressListener) has handled so far.
		doHandleManifestationChange(pl, manifest);
	}

	protected void doHandleManifestationChange(ProgressListener pl,
			Set<T> manifestedTemplates) {
	}

	public void prepareManifestation(ProgressListener pl) {
	}

	@Override
	public boolean canManifest() {
		return true;
	}

	@Override
	public String getTemplateDescription() {
		return null;
	}

	protected abstract void manifest(T template, T other,
			ObjectProgressListener pl);

	@Override
	public boolean isChanged(T object) {
		int i;
		// Templates without a snapshot report false here, unlike isChanged(template, fieldName).
		if ((i = original.indexOf(object)) > -1) {
			T orig = original.get(i);
			return !object.equalByValue(orig);
		}

		return false;
	}

	@Override
	public boolean hasAdded() {
		for (T template : current) {
			// Matching is by id, so any template created after construction counts as added.
			if (!isOriginal(template)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean hasRemoved() {
		for (T template : current) {
			if (template.removed) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isChanged(String fieldName) {
		for (T template : current) {
			// A removed template counts as a change for every field.
			if (template.removed || isChanged(template, fieldName)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean isChanged(T template, String fieldName) {
		ObjectTemplate originalTemplate = findOriginalTemplate(template);

		// A template without an original is always treated as changed in every field.
		if (originalTemplate == null) {
			System.out
					.println("isChanged: no original template for template: "
							+ template.id + ". class=" + template.getClass());
			return true;
		}

		// FieldObject compares the single field by name.
		boolean isChanged = !originalTemplate.fieldEquals(template, fieldName);
		if (isChanged) {
			System.out.println("isChanged: " + fieldName + " in " + template
					+ ": " + "From '"
					+ originalTemplate.getValueOfField(fieldName) + "' to '"
					+ template.getValueOfField(fieldName) + "'.");
		}
		return isChanged;
	}

	@SuppressWarnings("unchecked")
	public <S> Util.ListDiff<S> listChanged(T template, String fieldName) {
		if (isChanged(template, fieldName)) {
			ObjectTemplate originalTemplate = findOriginalTemplate(template);
			// For a template without an original, its list, or an empty list if null, is diffed
			// against an empty list.
			if (originalTemplate == null) {
				Collection<S> list = (Collection<S>) template
						.getValueOfField(fieldName);
				if (list == null) {
					list = new ArrayList<S>();
				}
				return Util.diff(new ArrayList<S>(), list);
			}
			return Util.diff((Collection<S>) originalTemplate
					.getValueOfField(fieldName), (Collection<S>) template
					.getValueOfField(fieldName));
		}
		return new Util.ListDiff<S>();
	}

	@Override
	public T create() {
		return create(templateClass);
	}

	public T create(Runnable1<T> initializer) {
		return create(templateClass, initializer);
	}

	@Override
	public <T2 extends ITemplate> T2 create(Class<T2> templateClass) {
		return create(templateClass, Runnable1.<T2> noop());
	}

	@SuppressWarnings("unchecked")
	public <T2 extends ITemplate> T2 create(Class<T2> templateClass,
			Runnable1<T2> initializer) {
		T2 foundation;
		try {
			// The class needs an accessible no-argument constructor; the initializer runs before
			// any listener sees the template.
			foundation = templateClass.newInstance();
			initializer.run(foundation);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// prepare runs over a copy of the listener list, while added runs over the live list.
		List<ModelChangeListener<? super T>> listenersCopy = new ArrayList<ModelChangeListener<? super T>>(
				this.listeners);
		for (ModelChangeListener<? super T> l : listenersCopy) {
			l.prepare("added");
		}
		// Only current gets the template, so it has no snapshot and counts as added.
		current.add((T) foundation);
		for (ModelChangeListener<? super T> l : this.listeners) {
			l.added((T) foundation);
		}
		return foundation;
	}

	@Override
	public void addNew(T newTemplate) {
		for (ModelChangeListener<? super T> l : this.listeners) {
			l.prepare("added");
		}
		// contains uses the id-based equals, so a template already present is not added twice, but
		// listeners are still notified.
		if (!current.contains(newTemplate)) {
			current.add(newTemplate);
		}

		for (ModelChangeListener<? super T> l : this.listeners) {
			l.added(newTemplate);
		}
	}

	@Override
	public void handleModelChange() {
		for (ModelChangeListener<? super T> l : this.listeners) {
			l.modelChanged();
		}
	}

	@Override
	public void removeObject(T object) {
		removeObject(object, false);
	}

	public void removeObject(T object, boolean alwaysKeep) {
		List<ModelChangeListener<? super T>> listenersCopy = new ArrayList<ModelChangeListener<? super T>>(
				this.listeners);
		for (ModelChangeListener<? super T> l : listenersCopy) {
			l.prepare("removed");
		}
		// Templates without a snapshot are taken out of current; originals, or any template when
		// alwaysKeep is set, stay in it and are flagged removed.
		if (!isOriginal(object) && !alwaysKeep) {
			current.remove(object);
		} else {
			object.removed = true;
		}
		for (ModelChangeListener<? super T> l : listenersCopy) {
			l.removed(object);
		}
	}

	public void clear() {
		// Use copying iteration, because removeObject(t) manipulates current.
		for (T t : new ArrayList<T>(current)) {
			removeObject(t);
		}
	}

	@Override
	public void handleSingleChange(T template) {
		handleChange(Collections.singleton(template));
	}

	@Override
	public void handleChange(Collection<? extends T> templates) {
		for (ModelChangeListener<? super T> l : this.listeners) {
			// Removed templates are filtered out, and a listener is not called when nothing is
			// left.
			Set<T> nonRemoved = new HashSet<T>();
			for (T t : templates) {
				if (!t.removed) {
					nonRemoved.add(t);
				}
			}
			if (nonRemoved.size() > 0) {
				l.changed(nonRemoved);
			}
		}
	}

	@Override
	public void addListener(ModelChangeListener<? super T> listener) {
		this.listeners.add(listener);
	}

	@Override
	public void removeListener(ModelChangeListener<? super T> listener) {
		this.listeners.remove(listener);
	}

	@Override
	public boolean allowRemove(T object) {
		return allowEdit(object);
	}

	@Override
	public boolean allowAdd(ITemplate object) {
		return true;
	}

	@Override
	public boolean allowEdit(T object) {
		return true;
	}

	@Override
	public boolean isEnabled(T object, String field) {
		return true;
	}

	@Override
	public boolean add(T e) {
		current.add(e);
		// The snapshot has its CompareToOriginal sub-templates pointed at originals held by the
		// SuperModel's models.
		return original.add((T) e.cloneForOriginal(supermodel));
	}

	@Override
	public boolean addAll(Collection<? extends T> c) {
		for (T e : c) {
			this.add(e);
		}
		return true;
	}

	@Override
	public List<T> getCurrent() {
		// Read-only live view: it reflects later changes to current, and set or add throws
		// UnsupportedOperationException as AbstractList does.
		return new AbstractList<T>() {
			@Override
			public T get(int index) {
				return current.get(index);
			}

			@Override
			public int size() {
				return current.size();
			}
		};
	}

	@Override
	public List<T> getCurrent(boolean withoutRemoved) {
		if (withoutRemoved) {
			// Unlike getCurrent(), this returns a separate list.
			List<T> list = new ArrayList<T>();
			for (T t : current) {
				if (!t.removed) {
					list.add(t);
				}
			}
			return list;
		}
		return getCurrent();
	}

	@Override
	public T getOnlyTemplate() {
		return Util.first(getCurrent(true));
	}

	@Override
	public boolean hasField(String f) {
		Field field = FieldObject.getFieldByName(getTemplateClass(), f);
		if (field == null) {
			return false;
		}
		return true;
	}

	@Override
	public boolean allTemplatesEquals(String f) {
		boolean isAbstractTemplateClass = Modifier.isAbstract(getTemplateClass()
				.getModifiers());
		// An abstract template class always gives false.
		if (isAbstractTemplateClass) {
			return false;
		}
		Field field = FieldObject.getFieldByName(getTemplateClass(), f);
		if (field == null) {
			throw new IllegalArgumentException("No field " + f + " in class "
					+ getTemplateClass() + ". Field registered in "
					+ getClass());
		}
		Set<Object> values = new HashSet<Object>();

		List<T> templates = getCurrent(true);
		// No templates that are not removed also gives false.
		if (templates.isEmpty()) {
			return false;
		}

		for (Object t : templates) {
			try {
				Object value = field.get(t);
				values.add(value);
				// Stops at the second distinct value; templates whose field cannot be read are
				// skipped after the stack trace is printed.
				if (values.size() > 1) {
					return false;
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}

		return true;
	}

	@Override
	public void setRedraw(boolean b) {
		redraw = b;
		if (b) {
			// Turning redraw on creates an ASyncRunnable that calls handleModelChange; turning it
			// off creates nothing.
			new ASyncRunnable() {
				@Override
				public void run() {
					handleModelChange();
				}
			};
		}
	}

	@Override
	public boolean getRedraw() {
		return redraw;
	}

	@Override
	public void manifestInDialog(T template) {
		manifest(template, findOriginalTemplate(template), null);
		// remove matches by id, so the old snapshot is dropped and the live template itself
		// becomes the original, appended at the end of the list.
		original.remove(template);
		original.add(template);
		handleSingleChange(template);
	}

	public SuperModel getSuperModel() {
		return supermodel;
	}
}
