/*
 * Builds the on-screen component for each schedule entity and routes round and match selection
 * events to hook methods. createComponent chooses the component class from the entity's runtime
 * type, attaches a selection listener only for rounds and matches, and calls initDND on every
 * component before returning it. doesHandle accepts the three entity kinds that get a dedicated
 * component. roundSelected, matchSelected and entityUnselected do nothing in this class, so
 * selection has an effect only in a subclass that overrides them.
 */
package renterio.schedulenew.bundle.cupmanager;

import modules.common.iface.Entity;

import renterio.awt.CustomComponent;
import renterio.awt.SelectionListener;
import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.bundle.ScheduleComponentCreator;
import renterio.schedulenew.component.GrayComponent;
import renterio.schedulenew.component.ScheduleComponent;
import renterio.schedulenew.component.ScheduleEntity;
import renterio.schedulenew.component.ScheduleItemComponent;
import renterio.schedulenew.component.ScheduleItemEntity;
import renterio.schedulenew.component.match.MatchComponent;
import renterio.schedulenew.component.match.ScheduleMatch;
import renterio.schedulenew.component.round.RoundComponent;
import renterio.schedulenew.component.round.ScheduleRound;
import renterio.schedulenew.control.Schedule;

public class CMSCP implements ScheduleComponentCreator {

	@Override
	public <T extends Entity> ScheduleComponent createComponent(
			ScheduleEntity<T> entity, final ScheduleViewer viewer, final Schedule schedule) {
		ScheduleComponent sc = null;
		if (entity instanceof ScheduleRound) {
			sc = new RoundComponent((ScheduleRound)entity, viewer, schedule);
			// Selecting a round component passes its entity to roundSelected, and deselecting it
			// calls entityUnselected; both use the schedule captured from this createComponent
			// call.
			sc.addSelectionListener(new SelectionListener() {
				@Override
				public void select(CustomComponent component, boolean selected) {
					if (selected) {
						roundSelected(((ScheduleRound)((RoundComponent)component).getScheduleEntity()), schedule);
					}
					else {
						entityUnselected(schedule);
					}
				}
			});
		}
		else if (entity instanceof ScheduleMatch) {
			sc = new MatchComponent((ScheduleMatch)entity, viewer, schedule);
			// This works like the round listener, but a selected match goes to matchSelected.
			sc.addSelectionListener(new SelectionListener() {
				
				@Override
				public void select(CustomComponent component, boolean selected) {
					if (selected) {
						matchSelected(((ScheduleMatch)((MatchComponent)component).
								getScheduleEntity()), schedule);
					}
					else {
						entityUnselected(schedule);
					}
				}
				
			});
		}
		else if (entity instanceof ScheduleItemEntity) {
			// Schedule items get no selection listener, so selecting one reaches neither hook.
			sc = new ScheduleItemComponent((ScheduleItemEntity)entity, viewer, schedule);
		}
		else {
			// Any other entity type falls back to a GrayComponent, and doesHandle returns false
			// for these types.
			sc = new GrayComponent(entity, viewer, schedule);
		}
		sc.initDND();
		return sc;
	}

	@Override
	public boolean doesHandle(ScheduleEntity entity) {
		return entity instanceof ScheduleRound || entity instanceof ScheduleMatch 
				|| entity instanceof ScheduleItemEntity;
	}

	public void roundSelected(ScheduleRound round, final Schedule schedule) {
	}
	
	public void matchSelected(ScheduleMatch match, final Schedule schedule) {
	}

	@Override
	public void entityUnselected(Schedule schedule) {
	}

	/**
	 * Only matches are forwarded, so a round or schedule item passed here reaches no hook.
	 */
	@Override
	public void entitySelected(ScheduleEntity<?> se, Schedule schedule) {
		if (se instanceof ScheduleMatch)
			matchSelected((ScheduleMatch) se, schedule);
	}

}
