package renterio.schedulenew.component;

import common.EntityWrapper;

import java.util.Collection;

import modules.EntityFactory;
import modules.common.iface.Capability;
import modules.common.iface.Entity;

import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.axis.AxisSpan;
import renterio.schedulenew.bundle.cupmanager.ScheduleChanges;

/**
 * ScheduleEntities are "things" that can be assigned to a schedulecomponent.
 * In reality that means everything except locations. Teams, games and so on.
 *
 *
 */
public abstract class ScheduleEntity<T extends Entity> implements EntityWrapper<T> {

	private static final long serialVersionUID = 298332411423171524L;
	private T entity;
	private Scheduler scheduler;
	/** The axis that places the component */
	private AxisSpan axisSpan;
	protected ScheduleViewer viewer;
	protected ScheduleChanges changes;

	public ScheduleEntity(T entity, ScheduleViewer viewer) {
		ScheduleEntityProvider provider = viewer.getContentProvider();
		this.entity = entity;
		// This overridable method runs inside the base constructor, before any subclass field
		// initialisers.
		this.scheduler = createStandardScheduler();
		this.viewer = viewer;
		// The content provider keys the span on getEntity(), so entity must already be assigned
		// when this runs.
		axisSpan = provider.getAxisSpan(this);
	}

	public Scheduler createStandardScheduler() {
		return new SimpleScheduler(this);
	}
	/**
	 * Returns the capabilities of entity that the resource that
	 * will be scheduled must have.
	 *
	 */
	public abstract Collection<Capability> getRequirements();

	public AxisSpan getAxisSpan() {
		return axisSpan;
	}

	public void setScheduler(Scheduler scheduler) {
		this.scheduler = scheduler;
	}

	public Scheduler getScheduler() {
		return scheduler;
	}

	@Override
	public T getEntity() {
		return entity;
	}

	/**
	 * Schedules the scheduleEntity.
	 * @return true if the scheduling was succesful
	 */
	public boolean schedule() {
		// The viewer is updated only when the scheduler reports success; SimpleScheduler always
		// reports true.
		if (scheduler.schedule(this)) {
			viewer.add(this);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Unschedules the Entity. Also removes it from the ScheduleView.
	 * @return true if the unschedule was succesful
	 */
	public boolean unschedule() {
		if (scheduler.unschedule(this)) {
			viewer.remove(this);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Equality follows the wrapped entity. If the other wrapper's entity is null, the
		// exception falls back to identity.
		if (obj instanceof ScheduleEntity<?>) {
			try {
				ScheduleEntity<?> se = (ScheduleEntity<?>) obj;
				return se.getEntity().equals(getEntity());
			} catch (Exception e) {
				return (obj == this);
			}
		} else {
			return super.equals(obj);
		}
	}

	@Override
	public int hashCode() {
		// A null entity hashes to 0.
		if (entity == null) {
			return 0;
		}
		return entity.getId();
	}

	/**
	 * Returns true if entity is the same entity (and not just the same class or one or the components are the same)
	 */
	public boolean contains(ScheduleEntity entity) {
		return contains(entity.getEntity());
	}

	public boolean contains(Entity entity) {
		return (entity.equals(getEntity()));
	}

	public ScheduleViewer getViewer() {
		return viewer;
	}

	public void setChanges(ScheduleChanges changes) {
		this.changes = changes;
	}

	public void removeChange() {
		// There is no null check, so setChanges must be called before removeChange or isChanged.
		changes.revertChange(getEntity());
	}

	public boolean isChanged() {
		return changes.isChanged(getEntity());
	}

	public abstract boolean hasYellowConflicts();
	public abstract boolean hasRedConflicts();
	public abstract boolean arrivesSameDay();
	public abstract boolean arrivesBeforeMatch();
	public abstract boolean departsSameDay();
	public abstract boolean departsBeforeMatch();

	public ScheduleChanges getChanges() {
		return changes;
	}

	public void refresh() {}

	public void reloadEntity() {
		// If the reload returns null, the current entity is kept and no refresh happens.
		T e = EntityFactory.reload(entity);
		if (e != null) {
			entity = e;
			viewer.refresh(this);
		}
	}

}
