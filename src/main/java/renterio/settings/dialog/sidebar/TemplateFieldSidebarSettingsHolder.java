/*
 * Generic sidebar holder for one field of an object template, read by reflection and judged by a
 * predicate given to the constructor. A template is caught when the predicate rejects the field's
 * value. With requireChange set, added templates are never caught, and changed templates are
 * caught only when the model reports that this field changed. Title, type, block and confirm flags
 * and an optional navigation target also come from the constructor.
 */
package renterio.settings.dialog.sidebar;

import com.google.common.base.Predicate;

import common.log.Logga;

import java.lang.reflect.Field;
import java.util.Collection;

import renterio.settings.SettingsUtil;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

@TemplateSidebarSettingsHolder.SidebarBlock
@SidebarSettingsHolder.SidebarType(SidebarSettingsHolder.SidebarTypes.information)
public class TemplateFieldSidebarSettingsHolder<T extends ObjectTemplate, M extends ObjectTemplateModel<T>>
		extends TemplateSidebarSettingsHolder<T, M> {
	private String message;
	private Field field;
	private boolean block;
	private boolean confirm;
	private SidebarTypes type;
	private Predicate<Object> predicate;
	private String title;
	private Class<SettingsHolder> linkClass;
	private boolean requireChange;
	
	public TemplateFieldSidebarSettingsHolder(M model, Field field, Predicate<Object> predicate,
			String message, String title, boolean block, boolean confirm, boolean requireChange, SidebarTypes type,
			Class<SettingsHolder> linkClass) {
		super(model);
		
		this.addField(field);
		
		this.predicate = predicate;
		this.field = field;
		this.message = message;
		this.block = block;
		this.confirm = confirm;
		this.type = type;
		this.title = title;
		this.linkClass = linkClass;
		this.requireChange = requireChange;
	}
	
	@Override
	public String getTitle() {
		return this.title;
	}
	
	@Override
	public String getNavigationLink() {
		// Passing SettingsHolder.class itself means no link of its own, and the base class's link
		// is used instead.
		if (this.linkClass != SettingsHolder.class) {
			return SettingsUtil.getPath(this.linkClass);
		}
		return super.getNavigationLink();
	}
	
	@Override
	public boolean catchAdded(T t, boolean isCaught) {
		boolean field = this.checkField(t);
		return !field && !this.requireChange;
	}
	
	@Override
	public boolean catchRemoved(T t, boolean isCaught) {
		// Removed templates are never caught.
		return false;
	}
	
	@Override
	public boolean catchChanged(T t, boolean isCaught) {
		boolean field = this.checkField(t);
		// For example, a failing value with requireChange set is caught only if the model marks
		// this field as changed on the template.
		return !field && (!this.requireChange || this.model.isChanged(t, this.field.getName()));
	}

	@Override
	protected boolean hasBlock() {
		return this.block;
	}

	@Override
	protected boolean hasConfirm() {
		return this.confirm;
	}

	@Override
	public SidebarTypes getType() {
		return this.type;
	}
	
	/**
	 * Returns the predicate's verdict on the field's current value. A reflection failure is logged
	 * and yields false, which the catch methods treat as a failing value.
	 */
	private boolean checkField(T t) {
		try {
			Object value = this.field.get(t);
			return this.predicate.apply(value);
		} catch (IllegalArgumentException e) {
			Logga.Crash(e);
		} catch (IllegalAccessException e) {
			Logga.Crash(e);
		}

		return false;
	}

	@Override
	public String getMessage(Collection<T> caughtTemplates) {
		// Prefixes the fixed message with a spaced bullet character.
		return " \u2022 " + this.message;
	}

	@Override
	public String getBullet(T template) {
		return null;
	}
}
