/*
 * Supplies schedule entities to a JFace structured viewer and keeps one shared axis span for each
 * underlying entity. getAxisSpan hands out small wrappers that hold only an entity key. Every read
 * and write goes through the provider's pool, so wrappers made for equal entities act on the same
 * current span and the same original span. Entity lists for each schedule are built by the
 * abstract createScheduleEntities through the monitor, and add and remove edit every list the
 * monitor holds.
 */
package renterio.schedulenew.component;

import common.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.iface.Entity;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

import renterio.async.ASyncRunnable;
import renterio.async.Monitor;
import renterio.schedulenew.axis.AxisSpan;
import renterio.schedulenew.axis.AxisSpanImp;
import renterio.schedulenew.control.Schedule;

public abstract class ScheduleEntityProvider implements IStructuredContentProvider {

	/**
	 * Called from the ScheduleEntity constructor; the wrapper is keyed on the wrapped entity, so
	 * two schedule entities around equal entities see the same pooled span.
	 */
	public AxisSpan getAxisSpan(ScheduleEntity<?> entity) {
		AxisSpanWrapper wrapper = new AxisSpanWrapper();
		wrapper.setScheduleEntity(entity);
		return wrapper;
	}

	public AxisSpan getAxisSpan(Entity entity) {
		AxisSpanWrapper wrapper = new AxisSpanWrapper();
		wrapper.setEntity(entity);
		return wrapper;
	}

	/**
	 * (static) ScheduleEntityPool used by getAxisSpan
	 *
	 */
	private static class ScheduleEntityPool {
		/**
		 * Current span for each entity, keyed by Entity equality; get and set work on these live
		 * values.
		 */
		private Map<Entity,AxisSpan> axisSpans = Collections.synchronizedMap(new HashMap<Entity,AxisSpan>());
		/**
		 * Baseline for each entity that isChanged compares against; only writes flagged original,
		 * and manifest, update it.
		 */
		private Map<Entity,AxisSpan> original = Collections.synchronizedMap(new HashMap<Entity,AxisSpan>());

		public ScheduleEntityPool() {

		}

		/**
		 * Both lookups test only axisSpans, so an entity counts as pooled once it has a current
		 * span.
		 */
		public synchronized boolean containsEntity(ScheduleEntity<?> entity) {
			return axisSpans.keySet().contains(entity.getEntity());
		}

		public synchronized boolean containsEntity(Entity entity) {
			return axisSpans.keySet().contains(entity);
		}
	}



	/**
	 * Simple wrapper class for AxisSpan used when getting an AxisSpan,
	 * makes sure that ScheduleEntities that are equal gets the same AxisSpan
	 *
	 */
	public class AxisSpanWrapper implements AxisSpan {

		private Entity entity;

		private AxisSpanWrapper() {

		}

		@Override
		public String toString() {
			// Prints the pooled span, or "null" when the entity has no entry, for example after
			// clear.
			return "" + pool.axisSpans.get(entity);
		}

		public void setScheduleEntity(ScheduleEntity scheduleEntity) {
			setEntity(scheduleEntity.getEntity());
		}

		public void setEntity(Entity entity) {
			this.entity = entity;
			// Locking the pool makes the check and both puts one step, so two wrappers created at
			// the same time for one entity cannot each install their own span; an existing entry
			// is kept, not reset.
			synchronized (pool) {
				if (!pool.containsEntity(entity)) {
					pool.axisSpans.put(entity, new AxisSpanImp());
					pool.original.put(entity, new AxisSpanImp());
				}
			}
		}

		public Object get(SpanType type) {
			// Returns null instead of failing when the entity has been cleared from the pool.
			if (pool.axisSpans.containsKey(entity))
				return pool.axisSpans.get(entity).get(type);
			else
				return null;
		}

		public boolean isFinal(SpanType type) {
			return pool.axisSpans.get(entity).isFinal(type);
		}

		/**
		 * With original true the value goes into both maps, so it does not count as a change; with
		 * false only the current span is updated. The call does nothing for an entity that is not
		 * in the pool.
		 */
		public void set(SpanType type, Object value, boolean original) {
			if (pool.axisSpans.containsKey(entity)) {
				pool.axisSpans.get(entity).set(type, value, original);
				if (original) {
					pool.original.get(entity).set(type, value, original);
				}
			}
		}

		public boolean specifies(SpanType type) {
			if (!pool.axisSpans.containsKey(entity))
				return false;
			else
				return pool.axisSpans.get(entity).specifies(type);
		}

		public boolean isChanged() {
			if (pool.axisSpans.containsKey(entity)) {
				// Compares the two pooled spans. For example, after set(startTime, v, false) on a
				// fresh entry the spans differ and this returns true until manifest runs.
				return (!pool.axisSpans.get(entity).equals(pool.original.get(entity)));
			} else
				return false;
		}

		public void clear() {
			// Removes both entries; afterwards get returns null, specifies and isChanged return
			// false, and set is ignored until setEntity registers the entity again.
			pool.axisSpans.remove(entity);
			pool.original.remove(entity);
		}

		public void manifest() {
			// The baseline becomes the result of clone on the current span, not the current span
			// object itself.
			pool.original.put(entity, ((AxisSpanImp) pool.axisSpans.get(entity)).clone());
		}

		public boolean isSame(SpanType type, Object object) {
			return Util.equals(get(type), object);
		}

	}

	/**
	 * One pool per provider instance; every wrapper this provider makes reads and writes it.
	 */
	private ScheduleEntityPool pool = new ScheduleEntityPool();

	private ScheduleEntityMonitor monitor = new ScheduleEntityMonitor();


	private class ScheduleEntityMonitor extends Monitor<List<ScheduleEntity<?>>> {

		public ScheduleEntityMonitor() {
				super(new ArrayList<ScheduleEntity<?>>());
		}

		@Override
		protected List<ScheduleEntity<?>> create(Object object) {
			// The monitor passes the schedule as an untyped key; building the list is left to the
			// subclass.
			Schedule schedule = (Schedule) object;
			return createScheduleEntities(schedule);
		}

		@Override
		protected void finish(boolean changed) {

		}

	}

	private class ScheduleCallback implements Monitor.MonitorCallback<List<ScheduleEntity<?>>> {

		public void handleUpdate(final Object o, final List<ScheduleEntity<?>> entities) {
			// The refresh runs inside an ASyncRunnable instead of directly in the callback.
			new ASyncRunnable() {
				@Override
				public void run() {
					Schedule schedule = (Schedule) o;
					schedule.refresh(entities);
		}};
		}
	}

	public Object[] getElements(Object schedule) {
		// The monitor's list for this schedule is turned into an array for the viewer; the
		// callback refreshes the schedule when the monitor reports an update.
		return monitor.retreive(schedule, new ScheduleCallback()).toArray(new ScheduleEntity[0]);
	}

	public void remove(ScheduleEntity<?> entity) {
		// Removes the entity from every list, whatever schedule it belongs to; matching uses
		// ScheduleEntity.equals, which compares the wrapped entities.
		for (List<ScheduleEntity<?>> list : monitor.getContent().values()) {
			list.remove(entity);
		}
	}

	/**
	 * Adds entity to every content list of the monitor that does not already contain it
	 *
	 * @param entity
	 */
	public void add(ScheduleEntity<?> entity) {
		for (List<ScheduleEntity<?>> list : monitor.getContent().values()) {
			if (!list.contains(entity))
				list.add(entity);
		}
	}

	public void dispose() {

	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

	}

	public abstract List<ScheduleEntity<?>> createScheduleEntities(Schedule schedule);
}
