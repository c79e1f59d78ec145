/*
 * Base for sidebar panels that watch an ObjectTemplateModel and keep a set of "caught" templates,
 * showing the panel while that set is non-empty and hiding it when it is empty. Model add, remove
 * and change events go to the subclass's catchAdded, catchRemoved or catchChanged, each given a
 * clone of the template and whether that id is already caught; a true answer stores the clone and
 * a false answer drops it. Change events are first filtered against per-template snapshots of the
 * fields named by @SidebarFields. Annotations choose behaviour: @SidebarAsync moves a check onto
 * an AsyncTask, @SidebarConfirm and @SidebarBlock keep the manager disabled until confirmed, and
 * @SidebarBooleanQuestion adds a checkbox bound by reflection to a model field.
 */
package renterio.settings.dialog.sidebar;

import common.FieldObject;
import common.Util;
import common.log.Logga;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import renterio.ColumnGrid;
import renterio.async.AsyncTask;
import renterio.settings.ITemplate;
import renterio.settings.dialog.annotations.SidebarBooleanQuestion;
import renterio.settings.dialog.models.ModelChangeAdapter;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public abstract class TemplateSidebarSettingsHolder<T extends ObjectTemplate,
	M extends ObjectTemplateModel<T>> extends AbstractSidebarSettingsHolder {

	/**
	 * Base for the background jobs started by the model listener; holds the template to check and
	 * the sidebar class that started the job.
	 */
	private abstract static class AsyncTemplateTask<T extends ObjectTemplate> extends AsyncTask {
		protected T template;
		private Class<? extends TemplateSidebarSettingsHolder> sidebarClass;

		public AsyncTemplateTask(T template,
				Class<? extends TemplateSidebarSettingsHolder> sidebarClass) {
			this.template = template;
			this.sidebarClass = sidebarClass;
		}

		/**
		 * Two tasks are equal only when they have the same runtime class, were made for the same
		 * sidebar class, and carry templates with the same id; template contents are not compared.
		 */
		@Override
		public boolean equals(Object o) {
			if (o instanceof AsyncTemplateTask == false) {
				return false;
			}
			boolean result = o.getClass().equals(this.getClass())
					&& ((AsyncTemplateTask) o).sidebarClass == this.sidebarClass
					&& ((AsyncTemplateTask) o).template.id == this.template.id;
			return result;
		}

		@Override
		protected void updateGUI() {
		}

		/**
		 * Uses only the runtime class and template id, both of which equals requires to match, so
		 * equal tasks always share a hash code; for example id 4 adds 12 to the class hash.
		 */
		@Override
		public int hashCode() {
			return this.getClass().hashCode() + 3 * this.template.id;
		}
	}

	/**
	 * Read by getFields through reflection, which throws when a catchChanged method is visible but
	 * no declaration of it carries this annotation.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public static @interface SidebarFields {
		// Template fields that catchChanged checks for changes in
		String[] value();

		// Set to true to have catchChanged run even when the model reports
		// no change to any of the checked fields.
		boolean forceCheck() default false;
	}

	/**
	 * Class marker read by hasBlock; each newly caught template then starts unconfirmed, so show()
	 * disables the manager.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public static @interface SidebarBlock {
	}

	/**
	 * Class marker read by hasConfirm; buildExtendedUI then adds a checkbox whose selection sets
	 * confirmed and so enables the manager on the next show().
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public static @interface SidebarConfirm {
	}

	/*
	 * The catch methods can be annotated with this to spawn an AsyncTask
	 * object.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public static @interface SidebarAsync {
	}

	private Label label;
	private Label longerLabel;
	private ColumnGrid grid;
	/**
	 * True when the manager may stay enabled while the panel shows; reset to !hasConfirm() &&
	 * !hasBlock() whenever a new template is caught, and set from the confirm checkbox.
	 */
	private boolean confirmed;

	/**
	 * Clones of the currently flagged templates. The TreeSet uses natural ordering, so T must be
	 * Comparable; the synchronized wrapper matters because checks may run inside AsyncTask jobs.
	 */
	private Set<T> caughtTemplates = Collections
			.synchronizedSortedSet(new TreeSet<T>());
	/**
	 * Last-seen clone per template id, compared by isCheckedChanged to decide whether a change
	 * event touched a watched field.
	 */
	private Set<T> checkedTemplates = new HashSet<T>();

	protected Collection<Field> fields;
	private Button confirmButton;
	private Button questionButton;
	private ColumnGrid body;
	protected M model;
	private boolean forceUpdateOnChanged;

	/**
	 * Creates the list on first use, so a subclass that calls this before any change event makes
	 * getFields skip the annotation scan.
	 */
	public void addField(Field field) {
		if (this.fields == null) {
			this.fields = new ArrayList<Field>();
		}
		this.fields.add(field);
	}

	/**
	 * The default hooks return isCaught unchanged, so an event leaves the template's caught state
	 * as it was.
	 */
	public boolean catchAdded(T template, boolean isCaught) {
		return isCaught;
	}

	public boolean catchRemoved(T template, boolean isCaught) {
		return isCaught;
	}

	/**
	 * The empty annotation satisfies getFields for subclasses that keep this method; with no
	 * fields, catchChanged is reached only on a forced pass such as allChanged.
	 */
	@SidebarFields({})
	public boolean catchChanged(T template, boolean isCaught) {
		return isCaught;
	}

	public abstract String getMessage(Collection<T> templates);

	/**
	 * Returning null leaves the template out of the bullet grid; if every template returns null,
	 * updateUI disposes the grid.
	 */
	public abstract String getBullet(T t);

	/**
	 * Computes the initial confirmed state from the overridable hasConfirm and hasBlock, then
	 * subscribes to the model so every add, remove and change runs through the check methods.
	 */
	public TemplateSidebarSettingsHolder(final M model) {
		confirmed = !hasConfirm();
		confirmed &= !hasBlock();
		this.model = model;
		model.addListener(new ModelChangeAdapter<T>() {
			@Override
			public void added(final T template) {
				// With @SidebarAsync on catchAdded the manager is disabled while the check runs,
				// then re-enabled and validated in runFinished; otherwise the check and validate
				// run inline.
				if (isAsync("catchAdded")) {
					manager.manifestEnabled(false);
					new AsyncTemplateTask<T>(template,
							TemplateSidebarSettingsHolder.this.getClass()) {
						@Override
						protected void runFinished() {
							manager.manifestEnabled(true);
							validate();
						}

						@Override
						protected void runTask() {
							checkAdded(this.template);
						}
					}.start(TemplateSidebarSettingsHolder.this.getClass().getName());
				} else {
					checkAdded(template);
					validate();
				}
			}

			@Override
			public void removed(final T template) {
				// Same pattern as added, driven by catchRemoved.
				if (isAsync("catchRemoved")) {
					manager.manifestEnabled(false);
					new AsyncTemplateTask<T>(template,
							TemplateSidebarSettingsHolder.this.getClass()) {
						@Override
						protected void runFinished() {
							manager.manifestEnabled(true);
							validate();
						}

						@Override
						protected void runTask() {
							checkRemoved(this.template);
						}
					}.start(TemplateSidebarSettingsHolder.this.getClass().getName());
				} else {
					checkRemoved(template);
					validate();
				}
			}

			@Override
			public void changed(Collection<? extends T> templates) {
				for (T t : templates) {
					changed(t);
				}
			}

			private void changed(T template) {
				TemplateSidebarSettingsHolder.this.changed(template,
						TemplateSidebarSettingsHolder.this.forceUpdateOnChanged);

			}

			@Override
			public void modelChanged() {
			}
		});
	}

	/**
	 * Decides whether a change is worth a catchChanged call. For example, id 7 seen for the first
	 * time has no snapshot, so isCheckedChanged stores a clone and returns true; if the model
	 * reports any watched field changed, or force is set, catchChanged runs, otherwise a caught id
	 * 7 is dropped. A later event where no watched field differs from the snapshot does nothing.
	 */
	private void changed(final T template, boolean force) {
		// Must come before reading forceUpdateOnChanged, since getFields may set it on its first
		// run.
		final Collection<Field> fields = getFields(template);
		force |= this.forceUpdateOnChanged;
		if (isCheckedChanged(template, fields)) {
			if (force || isModelChanged(template, fields)) {
				// We have changes to the model since we last checked
				if (isAsync("catchChanged")) {
					manager.manifestEnabled(false);
					new AsyncTemplateTask<T>(template, getClass()) {
						@Override
						protected void runFinished() {
							manager.manifestEnabled(true);
							validate();
						}

						@Override
						protected void runTask() {
							checkChanged(this.template);
						}
					}.start(getClass().getName());
				} else {
					checkChanged(template);
					validate();
				}
			} else {
				// There is no change to the model since we last checked.
				if (hasTemplate(template)) { // We once thought something was
												// wrong
					this.removeTemplate(template);
					validate();
				}
			}
		}
	}

	protected boolean hasBlock() {
		return getClass().getAnnotation(SidebarBlock.class) != null;
	}

	protected boolean hasConfirm() {
		return getClass().getAnnotation(SidebarConfirm.class) != null;
	}

	/**
	 * True if the model reports any watched field changed; an empty field list gives false.
	 */
	private boolean isModelChanged(T template, Collection<Field> fields) {
		for (Field field : fields) {
			if (this.model.isChanged(template, field.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Finds the snapshot by id and compares field by field; on any difference, or when no snapshot
	 * exists, it stores a fresh clone so the next event compares against this state.
	 */
	private boolean isCheckedChanged(T template, Collection<Field> fields) {
		T checked = findCheckedTemplate(template);
		if (checked == null) {
			this.checkedTemplates.add((T) template.clone());
			return true;
		}
		for (Field field : fields) {
			if (isChanged(template, checked, field)) {
				this.checkedTemplates.remove(checked);
				this.checkedTemplates.add((T) template.clone());
				return true;
			}
		}
		return false;
	}

	/**
	 * Membership is by id rather than equals, so a modified clone still counts as the same
	 * template; iterating a copy keeps concurrent changes from a task out of the loop.
	 */
	private boolean hasTemplate(T template) {
		for (T caught : new ArrayList<T>(caughtTemplates)) {
			if (caught.id == template.id) {
				return true;
			}
		}
		return false;
	}

	private void addTemplate(T template) {
		caughtTemplates.add(template);
	}

	/**
	 * Removes only the first caught entry with a matching id.
	 */
	private void removeTemplate(T template) {
		for (T caught : new ArrayList<T>(caughtTemplates)) {
			if (caught.id == template.id) {
				caughtTemplates.remove(caught);
				return;
			}
		}
	}

	/**
	 * Swaps the stored clone for the newer one with the same id, so messages and bullets show
	 * current values.
	 */
	private void replaceTemplate(T template) {
		removeTemplate(template);
		addTemplate(template);
	}

	/**
	 * Hands a clone to catchAdded, so neither the hook nor the caught set holds the model's own
	 * instance. A true answer catches or refreshes the template, and a newly caught one resets
	 * confirmed; a false answer drops it if caught. Returns whether the caught set was touched.
	 */
	private boolean checkAdded(T template) {
		template = (T) template.clone();
		if (catchAdded(template, hasTemplate(template))) {
			if (!hasTemplate(template)) {
				addTemplate(template);
				confirmed = !hasConfirm();
				confirmed &= !hasBlock();
			} else {
				replaceTemplate(template);
			}
			return true;
		}
		if (hasTemplate(template)) {
			removeTemplate(template);
			return true;
		}
		return false;
	}

	/**
	 * Same decision as checkAdded, driven by catchRemoved.
	 */
	private boolean checkRemoved(T template) {
		template = (T) template.clone();
		if (catchRemoved(template, hasTemplate(template))) {
			if (!hasTemplate(template)) {
				addTemplate(template);
				confirmed = !hasConfirm();
				confirmed &= !hasBlock();
			} else {
				replaceTemplate(template);
			}
			return true;
		}
		if (hasTemplate(template)) {
			removeTemplate(template);
			return true;
		}
		return false;
	}

	/**
	 * Same decision as checkAdded, driven by catchChanged.
	 */
	private boolean checkChanged(T template) {
		template = (T) template.clone();
		if (catchChanged(template, hasTemplate(template))) {
			if (!hasTemplate(template)) {
				addTemplate(template);
				confirmed = !hasConfirm();
				confirmed &= !hasBlock();
			} else {
				replaceTemplate(template);
			}
			return true;
		}
		if (hasTemplate(template)) {
			removeTemplate(template);
			return true;
		}
		return false;
	}

	protected void validate() {
		if (caughtTemplates.isEmpty()) {
			hide();
		} else {
			show();
		}
	}

	/**
	 * Clearing the snapshots too means the next change event for any template counts as first
	 * seen.
	 */
	protected void clear() {
		caughtTemplates.clear();
		checkedTemplates.clear();
		validate();
	}

	/**
	 * Rebuilds the caught set from scratch: every current template is treated as first seen and
	 * forced, so catchChanged runs for each one whatever the model's change flags say.
	 */
	protected void allChanged() {
		caughtTemplates.clear();
		checkedTemplates.clear();
		validate();
		for (T t : model.getCurrent()) {
			changed(t, true);
		}
	}

	protected void hide() {
		manager.hide();
		manager.manifestEnabled(true);
		if (getClass().getAnnotation(SidebarBooleanQuestion.class) != null) {
			setModelAnswer(false);
		}
	}

	protected void show() {
		if (confirmButton != null) {
			confirmButton.setSelection(confirmed);
		}
		manager.show();
		manager.manifestEnabled(confirmed);
		if (getClass().getAnnotation(SidebarBooleanQuestion.class) != null) {
			setModelAnswer(questionButton.getSelection());
		}
	}

	/**
	 * A null snapshot counts as changed; otherwise the answer comes from fieldEquals on that one
	 * field.
	 */
	protected boolean isChanged(T newTemplate, T checkAgainst, Field field) {
		if (checkAgainst == null) {
			return true;
		}
		boolean isChanged = !checkAgainst.fieldEquals(newTemplate, field);
		return isChanged;
	}

	protected T findOriginalTemplate(ObjectTemplate template) {
		return this.model.findOriginalTemplate(template);
	}

	protected T findCheckedTemplate(ObjectTemplate template) {
		for (T t : checkedTemplates) {
			if (t.id == template.id) {
				return t;
			}
		}
		return null;
	}

	private boolean isAsync(String methodName) {
		Method[] methods = this.getClass().getMethods();
		boolean found = false;
		for (int i = methods.length - 1; i >= 0 && !found; i--) {
			Method m = methods[i];
			m.setAccessible(true);
			if (m.getName().equals(methodName)) {
				found = found | m.getAnnotation(SidebarAsync.class) != null;
			}
		}
		return found;
	}

	private Collection<Field> getFields(T template) {
		if (this.fields == null) {
			Method[] methods = this.getClass().getMethods();
			this.fields = new ArrayList<Field>();
			Method catchChanged = null;
			SidebarFields fieldsAnnotation = null;
			for (int i = methods.length - 1; i >= 0; i--) {
				Method m = methods[i];
				m.setAccessible(true);
				if (m.getName().equals("catchChanged")) {
					catchChanged = m;
					if (m.getAnnotation(SidebarFields.class) != null) {
						fieldsAnnotation = m.getAnnotation(SidebarFields.class);
						this.forceUpdateOnChanged = fieldsAnnotation
								.forceCheck();
						for (String fieldName : fieldsAnnotation.value()) {
							fields.add(FieldObject.getFieldByName(
									template.getClass(), fieldName));
						}
					}
				}
			}
			if (catchChanged != null && fieldsAnnotation == null) {
				throw new RuntimeException(
						"No @SidebarFields specified on catchChanged() method in "
								+ getClass());
			}
		}

		return this.fields;
	}

	@Override
	public final Control buildUI(SuperModel supermodel, ColumnGrid columngrid) {
		// Stacks the message label, the bullet grid and the longer-message label in that order,
		// then lets buildExtendedUI append its checkboxes.
		body = columngrid.createControl(ColumnGrid.class, 0, false);
		this.label = body.createControl(Label.class, SWT.WRAP, false);
		this.grid = body.createControl(ColumnGrid.class, 0, false);
		this.grid.setPack(false);
		this.grid.setSpacing(1);
		this.longerLabel = body.createControl(Label.class, SWT.WRAP, false);
		buildExtendedUI(body);

		return body;
	}

	/**
	 * The confirm checkbox exists only when hasConfirm is true; ticking it sets confirmed and
	 * validate re-shows, which enables the manager. The question checkbox writes its default to
	 * the model at once and again on every toggle.
	 */
	public void buildExtendedUI(ColumnGrid columngrid) {
		if (hasConfirm()) {
			this.confirmButton = columngrid.createControl(Button.class, SWT.CHECK | SWT.WRAP,
					false);
			confirmButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent arg0) {
					TemplateSidebarSettingsHolder.this.confirmed = TemplateSidebarSettingsHolder.this.confirmButton
							.getSelection();
					validate();
				}
			});
		}
		if (getClass().getAnnotation(SidebarBooleanQuestion.class) != null) {
			SidebarBooleanQuestion q = getClass().getAnnotation(
					SidebarBooleanQuestion.class);
			this.questionButton = columngrid.createControl(Button.class, SWT.CHECK | SWT.WRAP,
					false);
			questionButton.setText(q.question());
			questionButton.setSelection(q.defaultValue());
			setModelAnswer(q.defaultValue());
			questionButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent arg0) {
					setModelAnswer(TemplateSidebarSettingsHolder.this.questionButton
							.getSelection());
				}
			});
		}
	}

	/**
	 * Writes the answer into the model field named by bindTo through reflection; a failed write is
	 * printed and otherwise ignored.
	 */
	private void setModelAnswer(boolean answer) {
		SidebarBooleanQuestion q = getClass().getAnnotation(
				SidebarBooleanQuestion.class);
		Logga.Debug(
				"TemplateSidebar",
				String.format("Model answer to %s was set to %s", q.bindTo(),
						answer));
		Field field = FieldObject.getFieldByName(model.getClass(), q.bindTo());
		try {
			field.set(model, answer);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the labels from a copy of the caught set. An empty longer message disposes its label,
	 * and a pass where every bullet is null disposes the grid; the isDisposed checks keep later
	 * calls off those widgets, so once removed they stay gone.
	 */
	@Override
	public final void updateUI(SidebarShell.AsyncLayout layout) {
		ArrayList<T> ts = new ArrayList<T>(caughtTemplates);
		this.label.setText(getMessage(ts));

		String longerMessage = getLongerMessage(ts);
		if (!Util.isNullOrEmpty(longerMessage) && !this.longerLabel.isDisposed()) {
			this.longerLabel.setText(longerMessage);
		} else {
			this.longerLabel.dispose();
		}

		if (!this.grid.isDisposed()) {
			this.grid.clear();
			boolean hasBullet = false;
			for (T template : new ArrayList<T>(caughtTemplates)) {
				String bullet = getBullet(template);
				if (bullet != null) {
					Label label = this.grid.createControl(Label.class, SWT.WRAP,
							false);
					label.setText(" \u2022 " + bullet);
					hasBullet = true;
				}
			}
			if (!hasBullet) {
				this.grid.dispose();
			} else {
				this.grid.pack();
				this.grid.layout();
			}
		}
		// Receives the live set; the default updateExtendedUI copies it before use.
		updateExtendedUI(caughtTemplates);
		body.layout();
	}

	/**
	 * Empty by default, which makes updateUI dispose the longer label.
	 */
	protected String getLongerMessage(Collection<T> caughtTemplates) {
		return "";
	}

	public void updateExtendedUI(Collection<T> caughtTemplates) {
		if (confirmButton != null) {
			confirmButton.setText(getConfirmationMessage(new ArrayList<T>(
					caughtTemplates)));
		}
	}

	public String getConfirmationMessage(Collection<T> caughtTemplates) {
		return common.T.T("Bekräfta");
	}

	@Override
	public String getMessage() {
		return this.getMessage(new ArrayList<T>(this.caughtTemplates));
	}

	/**
	 * Returns the live synchronized set, so callers see later changes.
	 */
	@Override
	public Collection<? extends ITemplate> getTemplates() {
		return this.caughtTemplates;
	}
}
