/*
 * Builds the schedule components for the referee bundle. A RefereeScheduleMatch becomes a
 * ReferreMatchComponent wired to the shared RefereeManager, and any other entity is drawn as a
 * GrayComponent. A selection listener on each match component sends selections to matchSelected
 * and deselections to entityUnselected, passing along the schedule given at creation. doesHandle
 * claims exactly the entity type that createComponent turns into a match component.
 */
package renterio.schedulenew.bundle.referee;

import modules.common.iface.Entity;

import renterio.awt.CustomComponent;
import renterio.awt.SelectionListener;
import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.bundle.ScheduleComponentCreator;
import renterio.schedulenew.bundle.referee.component.RefereeScheduleMatch;
import renterio.schedulenew.bundle.referee.component.ReferreMatchComponent;
import renterio.schedulenew.component.GrayComponent;
import renterio.schedulenew.component.ScheduleComponent;
import renterio.schedulenew.component.ScheduleEntity;
import renterio.schedulenew.control.Schedule;

public class RSCP implements ScheduleComponentCreator{

    /**
     * Handed to every match component so it can query conflict and mute state.
     */
    private RefereeManager manager;
    
    public RSCP(RefereeManager manager){
        this.manager=manager;
    }
    
    public <T extends Entity> ScheduleComponent createComponent(
            ScheduleEntity<T> entity, ScheduleViewer viewer, final Schedule schedule) {
        ScheduleComponent sc=null;
        if (entity instanceof RefereeScheduleMatch){
            sc= new ReferreMatchComponent((RefereeScheduleMatch) entity,viewer,schedule);
            ((ReferreMatchComponent)sc).setRefereeManager(manager);
            // The anonymous listener captures the final schedule parameter, so each component
            // reports against the schedule it was created for.
            sc.addSelectionListener(new SelectionListener() {
                @Override
                public void select(CustomComponent component, boolean selected) {
                    if (selected)
                        matchSelected((ReferreMatchComponent)component,schedule);
                    else
                        entityUnselected(schedule);
                }
            });
            
        }else{
            // Any entity that is not a referee match still gets a component, drawn as a
            // GrayComponent.
            sc= new GrayComponent(entity,viewer,schedule);
        }
        return sc;
    }

    public boolean doesHandle(ScheduleEntity entity) {
        return entity instanceof RefereeScheduleMatch;
    }

    
    public void matchSelected(ReferreMatchComponent match,Schedule schedule) {
    }

    public void entitySelected(ScheduleEntity<?> sc,Schedule schedule) {
    }

    public void entityUnselected(Schedule schedule) {
    }
}
