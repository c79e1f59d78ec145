/*
 * Builds a parent-child tree of template types for a settings viewer. It finds each template
 * class's parent through reflection, using the field marked with ParentTemplate. register must be
 * called for each model and its settings holder before any query; it stores one HierarchyTemplate
 * per template class in a shared map, keeping only classes that have a parent field or are the
 * main type. getChildren and getParent use that map to link live template objects, and
 * getSettingsHolders walks it from the main type down. The remaining methods decide add, remove
 * and order actions from the AddRemove and Orderable annotations on the holders.
 */
package renterio.settings.dialog.viewer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import renterio.settings.ITemplate;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.models.ParentTemplate;
import renterio.settings.object.IModel;

public class TemplateHierarchyManager {
	private Class<? extends ITemplate> mainType;

	
	/**
	 * Links one template class to its model and holder, and, once setParentTemplateField is
	 * called, to the field holding a template's parent; parentTemplateType stays null until then.
	 */
	public static class HierarchyTemplate {
		private Field field;
		private Class<? extends ITemplate> templateType;
		private Class<?> parentTemplateType;
		private IModel<?> model;
		private SettingsHolder<?> sh;
			
		public HierarchyTemplate(Class<? extends ITemplate> templateType, IModel<?> model, SettingsHolder<?> sh) {
			this.templateType = templateType;
			this.model = model;
			this.sh = sh;			
		}

		public void setParentTemplateField(Field f) {
			this.field = f;
			this.parentTemplateType = f.getType();
		}

		/**
		 * Returns null when this type has no parent field, as for a root type, and rejects
		 * templates that are not instances of templateType.
		 */
		public ITemplate getParent(ITemplate template) {
			if (field == null)
				return null;
			if (templateType.isInstance(template)) {
				try {
					return (ITemplate) field.get(template);
				} catch (IllegalArgumentException e) {
					throw e;
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
			throw new IllegalArgumentException("Wrong type!");
		}
	}
	
	/**
	 * Keyed by exact template class, so lookups by getClass() miss subclasses that were not
	 * registered themselves.
	 */
	private Map<Class<? extends ITemplate>, HierarchyTemplate> hierarchyTemplates = new HashMap<Class<? extends ITemplate>, TemplateHierarchyManager.HierarchyTemplate>();

	public TemplateHierarchyManager(Class<? extends ITemplate> mainType) {
		this.mainType = mainType;
	}

	/**
	 * Scans every registered type whose parent field type equals element's exact class, and keeps
	 * those of its model's current templates whose parent is the same object (identity, not
	 * equals); returns an empty list when nothing matches.
	 */
	public List<?> getChildren(Object element) {
		if (element == null)
			return null;
		List templates = new ArrayList();
		for (HierarchyTemplate ht : hierarchyTemplates.values()) {
			if (ht.parentTemplateType == element.getClass()) {
				List<? extends ITemplate> alltemplates = ht.model
						.getCurrent(true);
				for (ITemplate t : alltemplates) {
					if (ht.getParent(t) == element)
						templates.add(t);
				}
			}
		}
		return templates;
	}

	public Object getParent(Object element) {
		if (element == null)
			return null;
		// Only elements whose exact class is registered get an answer; any other element gets
		// null.
		HierarchyTemplate ht = hierarchyTemplates.get(element.getClass());
		if (ht != null) {
			return ht.getParent((ITemplate) element);
		}
		return null;
	}

	/**
	 * Assigns parent to every ParentTemplate field declared directly on the template's class;
	 * inherited fields are not touched, and a parent of the wrong type leaves the field unchanged.
	 */
	public void setParent(ITemplate template, ITemplate parent) {
		if (template == null)
			return;
		Class templateClass = template.getClass();
		Field[] fields = templateClass.getDeclaredFields();
		for (Field f : fields) {
			f.setAccessible(true);
			ParentTemplate parentTemplateAnnotation = f.getAnnotation(ParentTemplate.class);
			if (parentTemplateAnnotation != null) {
				try {
					f.set(template,parent);
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				}

			}
		}
		
	}
	/**
	 * Walks from t itself up through ITemplate.HierachyUtil.getParent and returns the first
	 * template that is an instance of the parent class declared by sh's template class; e.g. if
	 * that class is B and t is an A whose parent is a B, t fails the check and its parent is
	 * returned.
	 */
	public ITemplate getCompatibleParent(SettingsHolder<?> sh, ITemplate t) {

		Class<? extends ITemplate> parentClass = getParentClass(sh.getModel().getTemplateClass());
		if (parentClass == null)
			return null;
		
		for (ITemplate p = t; p != null; p = ITemplate.HierachyUtil.getParent(p)) {
			if (parentClass.isInstance(p)) {
				return p;
			}
		}
		return null;
	}

	/**
	 * True when sh's templates declare no parent type, or when potentialParent or one of its
	 * ancestors can serve as their parent.
	 */
	public boolean mayAddTo(SettingsHolder<?> sh, ITemplate potentialParent) {
		return getParentClass(sh.getModel().getTemplateClass()) == null || getCompatibleParent(sh, potentialParent)!= null;
	}

	/**
	 * Uses the first ParentTemplate field declared directly on templateClass; null if there is
	 * none.
	 */
	public Class<? extends ITemplate> getParentClass(Class<? extends ITemplate> templateClass) {

		Field[] fields = templateClass.getDeclaredFields();
		for (Field f : fields) {
			f.setAccessible(true);
			ParentTemplate parentTemplateAnnotation = f.getAnnotation(ParentTemplate.class);
			if (parentTemplateAnnotation != null) {
				return (Class<? extends ITemplate>) f.getType();
			}
		}
		return null;
	
	}
	
	/**
	 * The holder gets this manager even when the type is already registered, in which case the
	 * first model and holder stay in the map.
	 */
	public void register(IModel<?> model, SettingsHolder<?> sh) {
		sh.setHierarchyManager(this);
		
		Class<? extends ITemplate> templateType = (Class<? extends ITemplate>) model.getTemplateClass();
		if (hierarchyTemplates.containsKey(templateType))
			return;
		if (templateType == mainType) {

		}
		HierarchyTemplate ht = new HierarchyTemplate(templateType, model,
				sh);
		boolean foundParentTemplateField = false;
		// If several fields carry ParentTemplate, the last one in getDeclaredFields order is kept.
		for (Field f : templateType.getDeclaredFields()) {
			f.setAccessible(true);
			ParentTemplate parentTemplate = f.getAnnotation(ParentTemplate.class);
			if (parentTemplate != null) {
				ht.setParentTemplateField(f);
				foundParentTemplateField = true;
			}
		}
		// Types without a parent field are dropped unless they are the main type, which acts as
		// the root.
		if (foundParentTemplateField || templateType == mainType)
			hierarchyTemplates.put(templateType, ht);
	}

	public boolean mayRemoveAny() {
		for (HierarchyTemplate ht : hierarchyTemplates.values()) {
			AddRemove ar = ht.sh.getAddRemoveAnnotation();
			if (ar != null)
				return true;
		}
		return false;
	}

	public boolean mayOrderAny() {
		for (HierarchyTemplate ht : hierarchyTemplates.values()) {
			// Reads Orderable straight from the holder's class, while mayRemoveAny asks the holder
			// for its AddRemove annotation.
			SettingsHolder.Orderable ar = ht.sh.getClass().getAnnotation(SettingsHolder.Orderable.class);
			if (ar != null)
				return true;
		}
		return false;
	}
	
	
	/**
	 * If a model accepts t but its holder is not Orderable, the search goes on with the next
	 * model; because mayOrderUpInModel returns true, the result only says whether some accepting
	 * holder is Orderable.
	 */
	public boolean mayOrderUp(ITemplate t) {

		for (HierarchyTemplate ht : hierarchyTemplates.values()) {
			if (ht.model.isValidTemplateType(t)) {
				SettingsHolder.Orderable ar = ht.sh.getClass().getAnnotation(SettingsHolder.Orderable.class);
				if (ar != null)
					return mayOrderUpInModel(ht.model, t);
			}
		}
		return false;
	}

	private boolean mayOrderUpInModel(IModel<?> model, ITemplate t) {
		return true; // cant really know
	}

	public boolean mayOrderDown(ITemplate t) {
		for (HierarchyTemplate ht : hierarchyTemplates.values()) {
			if (ht.model.isValidTemplateType(t)) {
				SettingsHolder.Orderable ar = ht.sh.getClass().getAnnotation(SettingsHolder.Orderable.class);
				if (ar != null)
					return mayOrderDownInModel(ht.model, t);
			}
		}

		return false;
	}

	private boolean mayOrderDownInModel(IModel<?> model, ITemplate t) {
		return true; // cant really know
	}

	/**
	 * Only the first model that accepts t is asked, and HashMap iteration order decides which one
	 * that is when several accept it.
	 */
	public boolean mayRemove(ITemplate t) {

		for (HierarchyTemplate ht : hierarchyTemplates.values()) {
			if (ht.model.isValidTemplateType(t)) {
				return mayRemoveFromModel(ht.model, t);
			}
		}

		return false;
	}

	private <T extends ITemplate> boolean mayRemoveFromModel(IModel<T> model,
			ITemplate template) {
		return ((IModel) model).allowRemove(template);
	}

	/**
	 * The second AddRemove value is the remove label and the first is the add label used by
	 * getAddTitle; both are passed through common.T.T_pure.
	 */
	public String getRemoveTitle(ITemplate t) {
		for (HierarchyTemplate ht : hierarchyTemplates.values()) {
			if (ht.model.isValidTemplateType(t)) {
				AddRemove ar = ht.sh.getClass().getAnnotation(AddRemove.class);
				if (ar != null)
					return common.T.T_pure(ar.value()[1]);
			}
		}
		return null;
	}

	/**
	 * Needs the main type to be registered; lists its holder first, then the holders of descendant
	 * types, depth first.
	 */
	public List<SettingsHolder<?>> getSettingsHolders() {
		List<SettingsHolder<?>> shs = new ArrayList<SettingsHolder<?>>();
		
		HierarchyTemplate ht = hierarchyTemplates.get(mainType);
		shs.add(ht.sh);
		List<HierarchyTemplate> subhts = getSubHTs(ht);
		for (HierarchyTemplate subht : subhts) {
			shs.add(subht.sh);
		}
		return shs;
	}
	
	/**
	 * Recurses through types whose parent field type is exactly ht's template type, adding each
	 * child before that child's own descendants.
	 */
	private List<HierarchyTemplate> getSubHTs(HierarchyTemplate ht) {
		List<HierarchyTemplate> hts = new ArrayList<HierarchyTemplate>();
		for (HierarchyTemplate subht : hierarchyTemplates.values()) {
			if (subht.parentTemplateType == ht.templateType) {
				hts.add(subht);
				hts.addAll(getSubHTs(subht));
			}
		}
		return hts;
	}

	public boolean mayAddTo(SettingsHolder<?> sh) {
		AddRemove ar = sh.getAddRemoveAnnotation();
		return ar != null;
	}

	public String getAddTitle(SettingsHolder<?> sh) {
		AddRemove ar = sh.getClass().getAnnotation(AddRemove.class);
		if (ar != null)
			return common.T.T_pure(ar.value()[0]);
		return null;
	}

	public IModel<? extends ITemplate> getModelIfSingle() {
		Collection<HierarchyTemplate> hts = hierarchyTemplates.values();
		// A model is returned only when exactly one type is registered.
		if (hts.size() == 1) {
			HierarchyTemplate ht = hts.iterator().next();
			return ht.model;
		}
		return null;
	}

	public IModel<? extends ITemplate> findModelForTemplate(ITemplate selected) {
		Class<? extends ITemplate> c = selected.getClass();
		HierarchyTemplate ht = hierarchyTemplates.get(c);
		
		// Climbs the superclasses of the selected template's class, while they are ITemplate
		// types, until one is found in the map.
		while (ht == null && ITemplate.class.isAssignableFrom(c.getSuperclass())) {
			c = (Class<? extends ITemplate>) c.getSuperclass();
			ht = hierarchyTemplates.get(c);
		}
		return ht.model;
	}

	public List<IModel<? extends ITemplate>> getAllModelsInHierarchy() {
		List<IModel<? extends ITemplate>> list = new ArrayList<IModel<? extends ITemplate>>();
		for (HierarchyTemplate ht : hierarchyTemplates.values()) {
			if (ht.model != null)
				list.add(ht.model);
		}
		return list;
	}

	/**
	 * Matches the parent type declared on the model's template class against the registered types;
	 * null when no registered type matches.
	 */
	public IModel<?> getParentModel(IModel<?> model) {
		Class<? extends ITemplate> parentClass = getParentClass(model.getTemplateClass());
		for (HierarchyTemplate ht : hierarchyTemplates.values()) {
			if (ht.templateType == parentClass)
				return ht.model;
		}
		return null;
	}
}
