/*
 * Sidebar that flags templates whose values in a configured group of fields clash with another
 * current template, built from a @Unique annotation's field names, message and link. catchAdded
 * and catchChanged catch a template when checkField finds a clash, and removal never catches. The
 * sidebar always blocks and never offers a confirm box, so the manager stays disabled while any
 * clash is shown.
 */
package renterio.settings.dialog.sidebar;

import common.FieldObject;
import common.Util;
import common.log.Logga;
import common.translation.TranslationManager;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import renterio.settings.SettingsUtil;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.Unique;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

@TemplateSidebarSettingsHolder.SidebarBlock
@SidebarSettingsHolder.SidebarType(SidebarSettingsHolder.SidebarTypes.information)
public class TemplateUniqueSidebarSettingsHolder<T extends ObjectTemplate, M extends ObjectTemplateModel<T>> extends TemplateSidebarSettingsHolder<T,M> {

	private String title;
	private String message;
	private Class<? extends SettingsHolder> settingsHolderClass;
	
	public TemplateUniqueSidebarSettingsHolder(M model, Class<ObjectTemplate> objectTemplate, Unique unique) {
		super(model);		
		for (String field : unique.value()) {
			addField(FieldObject.getFieldByName(objectTemplate, field));
		}
		this.settingsHolderClass = unique.link();
		this.message = unique.message();		
		title = common.T.T("Krock");
	}
	
	@Override
	public String getTitle() {
		return title;
	}
	
	@Override
	public String getNavigationLink() {
		// SettingsHolder.class itself stands for no link, which falls back to the inherited one.
		if (settingsHolderClass != SettingsHolder.class) {
			return SettingsUtil.getPath(settingsHolderClass);
		}
		return super.getNavigationLink();
	}
	
	@Override
	public boolean catchAdded(T t, boolean hasTemplate) {
		return !checkField(t);
	}
	
	@Override
	public boolean catchRemoved(T t, boolean hasTemplate) {
		return false;
	}
	
	@Override
	public boolean catchChanged(T t, boolean hasTemplate) {
		return !checkField(t);
	}
	
	@Override
	protected boolean hasBlock() {
		return true;
	}

	@Override
	protected boolean hasConfirm() {
		return false;
	}
	
	@Override
	public SidebarSettingsHolder.SidebarTypes getType() {
		return SidebarSettingsHolder.SidebarTypes.error;
	}
	
	/**
	 * Returns false as soon as another id has an equal value set; a reflection failure is logged
	 * and the template counts as unique.
	 */
	private boolean checkField(T myTemplate) {
		try {
			Object value = getValue(myTemplate);
			for (T t : model.getCurrent(true)) {
				if (t.id != myTemplate.id) { // Don't compare with myself
					if (Util.equals(getValue(t), value)) { // Unique violation!
						return false;
					}
				}
			}
		} catch (IllegalArgumentException e) {
			Logga.Crash(e);
		} catch (IllegalAccessException e) {
			Logga.Crash(e);
		}
		return true;
	}
	
	/**
	 * The result is a set, so two templates match when the same values occur across the fields
	 * whichever field holds which, and duplicate values collapse into one.
	 */
	private Object getValue(T myTemplate) throws IllegalArgumentException, IllegalAccessException {
		Set<Object> values = new HashSet<Object>();
		for (Field field : fields) {
			values.add(field.get(myTemplate));
		}
		return values;
	}
	
	@Override
	public String getMessage(Collection<T> templates) {
		return TranslationManager.get(message).format();
	}
	
	/**
	 * Null keeps the bullet grid empty, so updateUI disposes it.
	 */
	@Override
	public String getBullet(T t) {
		return null;
	}
}
