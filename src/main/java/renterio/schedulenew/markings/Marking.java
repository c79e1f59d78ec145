/*
 * Describes one marker on a schedule entity: an image path, a text and the entities it covers.
 * None is the shared no-marking value that monitors return and that MarkingFactory compares by
 * identity. Two markings are equal when their image paths are equal.
 */
package renterio.schedulenew.markings;

import common.T;

import java.util.ArrayList;
import java.util.List;

import modules.common.iface.Entity;

import org.eclipse.swt.graphics.Image;

import renterio.util.GUI;

public abstract class Marking {
	public static final Marking None = new Marking(null) {
		
		@Override
		public String getImage() {
			return "";
		}
	};

	public static Image marker = GUI.loadImage("images/silk/warning_bullet.png", false);
	public Entity entity;
	public Marking(Entity entity) {
		this.entity = entity;
	}

	public abstract String getImage();

	public String getText() {
		return T.T("Marking");
	}

	public int hashcode() {
		return getImage().hashCode();
	}

	@Override
	public boolean equals(Object object) {
		if (object instanceof Marking)
			return ((Marking)object).getImage().equals(getImage());
		return false;
	}

	public List<? extends Entity> getEntities() {
		List<Entity> entities = new ArrayList<Entity>();
		entities.add(entity);
		return entities;
	}
}
