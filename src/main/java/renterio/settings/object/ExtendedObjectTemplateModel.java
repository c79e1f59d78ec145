/*
 * Keeps one extension template in step with each template of a parent model. register subscribes,
 * through the SuperModel, to the parent's added, removed and changed events; these create, remove
 * or, by default, ignore the matching extension. build makes an extension for every current parent
 * template and can store a clone as an original. Extensions are built reflectively and found again
 * by isExtensionOf, so an extension whose parent returns is revived rather than duplicated.
 */
package renterio.settings.object;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.List;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.models.ModelChangeAdapter;
import renterio.settings.dialog.models.ModelChangeListener;
import renterio.settings.dialog.models.SuperModel;

/**
 * Ensure: parent model is built before child models. 
 */
public abstract class ExtendedObjectTemplateModel <T extends ExtendedObjectTemplate<P>, P extends ObjectTemplate> extends ObjectTemplateModel<T> {
	private ObjectTemplateModel<P> parentModel;
	
	/**
	 * Takes its SuperModel from the parent model, so both models share it, and parentModel must
	 * not be null.
	 */
	public ExtendedObjectTemplateModel(Class<T> tclass, ObjectTemplateModel<P> parentModel) {
		super(parentModel.getSuperModel(), tclass);
		this.parentModel = parentModel;
	}
	
	/**
	 * An existing extension is reused with its removed flag cleared. Otherwise templateClass needs
	 * a public constructor taking exactly the parent model's template class, and reflection
	 * failures become a RuntimeException. Listeners get prepare("added") before the template joins
	 * current and get added() after.
	 */
	@SuppressWarnings("unchecked")
	protected T createExtensionOf(P parentTemplate, SuperModel supermodel) {
		//prevent duplicates
		T foundation = getExtensionOf(parentTemplate);
		if (foundation != null) {
			//was removed, but not anymore
			foundation.removed = false;
			return foundation;
		}
		try {
			Constructor<T> ctor = templateClass.getConstructor(parentModel.templateClass);
			foundation = ctor.newInstance(parentTemplate);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		foundation.init(parentTemplate, supermodel);
		for (ModelChangeListener<? super T> l : listeners) {
			l.prepare("added");
		}
		current.add(foundation);
		for (ModelChangeListener<? super T> l : listeners) {
			l.added(foundation);
		}
		return foundation;
	}
	
	protected void removeExtensionOf(P parentTemplate) {
		// Removes every matching extension in getCurrent(true), not just the first one.
		for (T template : getCurrent(true)) {
			if (template.isExtensionOf(parentTemplate)) {
				removeObject(template, true);
			}
		}
	}
	
	@Override
	public void register(final SuperModel supermodel) {
		// Each callback forwards to an overridable hook, and a changed batch is handled one parent
		// at a time.
		supermodel.register(this, parentModel, new ModelChangeAdapter<P>() {
			
			@Override
			@SuperModel.ForceBuild
			public void added(P parentTemplate) {
				parentAdded(parentTemplate, supermodel);
			}
			
			@Override
			@SuperModel.ForceBuild
			public void removed(P parentTemplate) {
				parentRemoved(parentTemplate, supermodel);
			}
			
			@Override
			@SuperModel.ForceBuild
			public void changed(Collection<? extends P> parents) {
				for (P parentTemplate : parents) {
					parentChanged(parentTemplate, supermodel);
				}
			}
			
		});
	}
	
	public T getExtensionOf(P parentTemplate) {
		for (T template : getCurrent(false)) {
			if (template.isExtensionOf(parentTemplate)) {
				return template;
			}
		}
		return null;
	}

	protected void parentAdded(P parentTemplate, SuperModel supermodel) {
		createExtensionOf(parentTemplate, supermodel);
	}

	protected void parentChanged(P parentTemplate, SuperModel supermodel) {
	}

	protected void parentRemoved(P parentTemplate, SuperModel supermodel) {
		removeExtensionOf(parentTemplate);
	}
	
	@Override
	public void build(SuperModel supermodel) {
		// When shouldAddOriginal agrees, the clone is stored, so original holds a separate object
		// from the live extension.
		for (P parentTemplate : parentModel.getCurrent(true)) {
			if (shouldBuild(parentTemplate)) {
				T template = createExtensionOf(parentTemplate, supermodel);
				if (shouldAddOriginal(template)) {
		            original.add((T)template.clone());
	            }
			}
		}
	}

	public boolean shouldBuild(P parentTemplate) {
		return true;
	}
	
	protected boolean shouldAddOriginal(T template) {
		return true;
	}
	
	/**
	 * Final, so subclasses implement the parent-aware overload instead, and the progress listener
	 * is not passed on.
	 */
	@Override
	public final void manifest(T template, T original, ObjectProgressListener pl) {
		manifest(template, original, template.parentTemplate);
	}
	
	public abstract void manifest (T template, T original, P parent);
}
