/*
 * Draws the schedule's location axis: an SWT canvas that hosts a Draw2D panel with a
 * LocationComponent figure for each shown location, its parent, its children and its
 * grandchildren. The inner LocationAxis maps locations to horizontal slots and maps x coordinates
 * back to locations. Each shown location takes one slot, or one slot per child when it has
 * children. Slot width is the panel width divided by the slot count, capped at 300 pixels.
 * Positions and dividers are cached for one panel width and flushed when that width or the
 * location list changes. setSelectionHandler must run before any refresh, because building figures
 * needs its edition and label providers.
 */
package renterio.schedulenew.axis;

import common.Tuple;
import common.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.iface.Location;
import modules.schedule.impl.ArenaImpl;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;

import renterio.SelectionHandler;
import renterio.async.Monitor;
import renterio.awt.CustomComponent;
import renterio.awt.SelectionListener;
import renterio.providers.label.NameableLabelProvider;
import renterio.schedulenew.axis.AxisSpan.SpanType;
import renterio.schedulenew.component.ScheduleEntity;
import renterio.schedulenew.control.Schedule;
import renterio.schedulenew.snapon.SnapOn;
import renterio.util.GUI;

public class LocationAxisComponent extends Canvas {
    
    public class LocationAxis extends Axis {

        /**
         * Positions by location, valid only for the width held in cachePanelWidth; cleared
         * together with dividers whenever that width or the location list changes.
         */
        private Map<Location, AxisPosition> cache = new HashMap<Location, AxisPosition>();
        
        private List<Integer> dividers = new ArrayList<Integer>(); //always in ascending order
        
        private int cachePanelWidth = 0;
        
        /**
         * Computes a location's slot range by walking the shown locations left to right, advancing
         * x by one slot for each childless location or for each child. A shown location that sel
         * contains adds its full width to length. A child that contains sel yields that single
         * child slot.
         */
        protected AxisPosition create(Object selection) {
            Location sel = (Location) selection;
            int position = 0;
            int length = 0;
            int max = 300;
            // Example: width 600 with 3 slots gives 200 per slot. Math.max keeps an empty list
            // from dividing by zero.
            double x = 0, fraction = panel.getSize().width/Math.max(1.0, getLocationCount());
            if(fraction > max) {
                //cap the slot width and center the slots in the panel
                fraction = max;
                // Example: width 1200 with 3 slots gives 400, which is capped to 300, so the slots
                // start at (1200 - 900)/2 = 150.
                x = (panel.getSize().width - fraction*Math.max(1, getLocationCount()))/2;
            }
            for(Location l : Util.copyList(locations)) {
                List<Location> lchildren = l.getChildren(sh.getEdition());
                if(sel.contains(l)) {
                    if(lchildren.isEmpty()) {
                        length += (int) fraction;
                    } else {
                        length += (int) (fraction*lchildren.size());
                    }
                    position = (int) x;
                    continue;
                }
                if(lchildren.isEmpty()) {
                    x += fraction;
                    continue;
                }
                for(Location cl : lchildren) {
                    if(cl.contains(sel)) {
                        length = (int) fraction;
                        position = (int) x;
                    }
                    x += fraction;
                }
            }
            AxisPosition ap = new AxisPosition(position, length);
            return ap;
        }
        
        /**
         * Span bound to the axis itself. Reading location returns the whole shown list, and
         * setting it replaces the axis contents through setLocation. It never reports a pending
         * change, so clear and manifest have nothing to do.
         */
        private class ASpan implements AxisSpan {

            public Object get(SpanType type) {
                if (type.equals(SpanType.location)) {
                    return locations;
                } else {
                    return null;
                }
            }

            public boolean isFinal(SpanType type) {
                return false;
            }

            public void set(SpanType type, Object value, boolean lock) {
                if (type.equals(SpanType.location)) {
                    axis.setLocation((Location) value);
                }                
            }

            public boolean specifies(SpanType type) {
                return type.equals(SpanType.location);
            }

            public boolean isChanged() {return false;}

            public void clear() {}

            public void manifest() {}

            public boolean isSame(SpanType type, Object object) {
                return Util.equals(get(type), object);
            }

        }
        
        /**
         * Answers, for a (location, entity) tuple, whether the location supports the entity's
         * requirements; handles asks it first.
         */
        private class SupportMonitor extends Monitor<Boolean> {

            public SupportMonitor() {
                super(null);
            }

            protected Boolean create(Object type) {
                @SuppressWarnings("unchecked")
                Tuple<Location, ScheduleEntity<?>> tuple = (Tuple<Location, ScheduleEntity<?>>) type;
                return tuple.getFirst().supports(tuple.getSecond().getRequirements());
            }

            protected void finish(boolean changed) {
                
            }
            
        }
        
        private SupportMonitor supportMonitor = new SupportMonitor();
        
        private LocationAxisColorer colorer;
        
        public AxisSpan getAxisSpan() {
            return new ASpan();
        }

        public Schedule getSchedule() {
            return schedule;
        }

        /**
         * Counts slots: a shown location without children is one slot, otherwise one slot per
         * direct child. Example: A with no children and B with two children gives 3.
         */
        public int getLocationCount() {
            int count = 0;
            for(Location l : Util.copyList(locations)) {
                if(l.getChildren(sh.getEdition()).isEmpty()) {
                    count++;
                    continue;
                }
                count += l.getChildren(sh.getEdition()).size();
            }
            return count;
        }

        /**
         * Returns an empty range at 0 when the span carries no location or a null one.
         */
        public AxisPosition getPosition(AxisSpan span) {
            if(span.specifies(SpanType.location)) {
                Location sel = (Location) span.get(SpanType.location);
                if(sel != null) {
                    return getPosition(sel);
                }
            }
            return new AxisPosition(0, 0);
        }
        
        public AxisPosition getPosition(Location sel) {
            // The width check comes before the lookup so that a resized panel never gets positions
            // computed for the old width.
            if(panel.getSize().width != cachePanelWidth){
                cache.clear();
                dividers.clear();
                cachePanelWidth = panel.getSize().width;
            }
            if(cache.containsKey(sel)) {
                return cache.get(sel);
            }
            AxisPosition ap = create(sel);
            cache.put(sel, ap);
            return ap;
        }

        public void setOffsets(int x, int y) {
        }

        /**
         * Takes the lock state from the span before setLocation, since refresh enables figures
         * only when the axis is not locked.
         */
        public void show(AxisSpan span) {
            if(span.specifies(SpanType.location)) {
                locked = span.isFinal(SpanType.location);
                setLocation((Location) span.get(SpanType.location));
            }
        }
        
        /**
         * Finds the shown location whose slot range covers an x coordinate by subtracting each
         * location's width until p drops below zero. Returns null past the right edge.
         */
        private Location getByPosition(AxisPosition position) {
            double fraction = (double) panel.getSize().width/getLocationCount();
            double p = position.getPosition();
            for(Location l : Util.copyList(locations)) {
                if(l.getChildren(sh.getEdition()).isEmpty()) {
                    p -= fraction;
                } else {
                    p -= fraction*l.getChildren(sh.getEdition()).size();
                }
                if(p < 0) {
                    return l;
                }
            }
            System.err.println("Nothing found at: " + position.getPosition());
            return null;
        }
        
        /**
         * Uses the same walk as getByPosition, then picks the child under x. Here fraction comes
         * from integer division of the width. Example with a leaf A of width 200 followed by B
         * with two children: at x 250, p ends at -350, (int)(-1.75) is -1 and the index is 2-1-1 =
         * 0, the first child. At x 450, p is -150 and the index is 1, the second child.
         */
        private Location getChildByPosition(AxisPosition position) {
            double fraction = panel.getSize().width/getLocationCount();
            double p = position.getPosition();
            for(Location l : Util.copyList(locations)) {
                if(l.getChildren(sh.getEdition()).isEmpty()) {
                    p -= fraction;
                } else {
                    p -= fraction*l.getChildren(sh.getEdition()).size();
                }
                if(p < 0) {
                    if(l.getChildren(sh.getEdition()).isEmpty()) {
                        return l;
                    } else {
                        return l.getChildren(sh.getEdition()).get(Math.max(0, 
                                (l.getChildren(sh.getEdition()).size() + (int) (p/fraction) - 1)));
                    }
                }
            }
            return null;
        }
        
        /**
         * Combines both lookups. Returns (shown location, child) under x, (l, l) when the shown
         * location has no children, or null past the last slot.
         */
        private Tuple<Location, Location> getLocationAndChildByPosition(AxisPosition position) {
            double fraction = panel.getSize().width/getLocationCount();
            double p = position.getPosition();
            for(Location l : Util.copyList(locations)) {
                List<Location> children = l.getChildren(sh.getEdition());
                if(children.isEmpty()) {
                    p -= fraction;
                } else {
                    p -= fraction*children.size();
                }
                if(p < 0) {
                    if(children.isEmpty()) {
                        return Tuple.create(l, l);
                    } else {
                        return Tuple.create(l, children.get(Math.max(0, 
                                (children.size() + (int) (p/fraction) - 1))));
                    }
                }
            }
            return null;
        }

        /**
         * For a location with children, x near a slot boundary selects the parent and x near a
         * slot middle selects the child.
         */
        public void update(AxisSpan span, AxisPosition position, SnapOn on) {
            double fraction = panel.getSize().width/getLocationCount();
            Location location = getByPosition(position);
            if (!location.getChildren(sh.getEdition()).isEmpty()) {
                int pos = position.getPosition();
                // Example with fraction 200: x 420 gives (420+50)%200 = 70, which is under 100, so
                // the parent. x 500 gives 150, so the child. Points within a quarter slot of a
                // boundary therefore go to the parent.
                if((pos + fraction/4)%fraction < fraction/2) {
                    span.set(SpanType.location, location, false);
                } else {
                    Location cl = getChildByPosition(position);
                    span.set(SpanType.location, cl, false);
                }
            } else {
                span.set(SpanType.location, location, false);
            }            
        }
        
        /**
         * Moves an entity onto the location under x, using the same parent/child choice as the
         * other update, but only onto a location that supports the entity's requirements. If the
         * chosen child does not support them, the parent is tried. Returns true only when the
         * entity's location actually changed, and false when nothing is under x or nothing
         * supports it.
         */
        public boolean update(Schedule schedule, ScheduleEntity se, AxisPosition position, SnapOn snapon) {
            Location l = (Location) (se.getAxisSpan().get(SpanType.location));
            double fraction = panel.getSize().width/getLocationCount();
            Tuple<Location, Location> tuple = getLocationAndChildByPosition(position);
            if(tuple != null) {
                Location location = tuple.getFirst();
                Location cl = tuple.getSecond();
                // Both tuple entries are the same location when the shown location has no
                // children, so only the check below applies.
                if (!location.equals(cl)) {
                    int pos = position.getPosition();
                    if((pos + fraction/4)%fraction < fraction/2 && location.supports(se.getRequirements())) {
                        se.getAxisSpan().set(SpanType.location, location, false);
                        return !Util.equals(l, location);
                    } else {
                        if(cl.supports(se.getRequirements())) {
                            se.getAxisSpan().set(SpanType.location, cl, false);
                            return !Util.equals(l, cl);
                        }
                    }
                }
                if(location.supports(se.getRequirements())) {
                    se.getAxisSpan().set(SpanType.location, location, false);
                    return !Util.equals(l, location);
                }
            }
            return false;
        }
        
        /**
         * A null location shows every location of the current edition. The component rebuilds its
         * figures first, then the axis's own refresh runs.
         */
        public void setLocation(Location location) {
            cache.clear();
            dividers.clear();
            locations.clear();
            if(location == null) {
                locations.addAll(ArenaImpl.getAllByEdition.getEntities(Location.class, sh.getEdition()));
            } else {
                locations.add(location);
            }
            LocationAxisComponent.this.refresh();
            refresh();
        }
        
        public void setLocations(List<? extends Location> locations) {
            // Does nothing when the lists are equal, which avoids a full rebuild of the figures.
            if(!Util.equals(locations, LocationAxisComponent.this.locations)) {
                cache.clear();
                dividers.clear();
                panel.removeAll();
                LocationAxisComponent.this.locations.clear();
                LocationAxisComponent.this.locations.addAll(locations);
                LocationAxisComponent.this.refresh();
                axis.update();
            }
        }
 
        public List<Location> getLocations() {
            return locations;
        }

        /**
         * Returns the x coordinates of slot boundaries, each at fraction times a 1-based slot
         * index, with the last one at the right edge. A selection is considered only when at least
         * two locations are shown. With a selection, only the boundaries around the selected slot
         * are returned: for a child, its left and right edge; for a shown location, everything
         * from the left edge of its first slot to its right edge.
         */
        public List<Integer> getDividers() {
            if(LocationAxisComponent.this.panel.getSize().width != cachePanelWidth){
                cache.clear();
                dividers.clear();
                cachePanelWidth = LocationAxisComponent.this.panel.getSize().width;
            }
            Location selected = locations.size() < 2? null : LocationAxisComponent.this.getSelection();
            // The cached full list is reused only when nothing is selected; a selection always
            // recomputes.
            if(selected == null && !dividers.isEmpty())
                return dividers;
            
            List<Integer> divs = new ArrayList<Integer>();
            
            if(getLocationCount() == 0)
                return divs;
            
            double fraction = LocationAxisComponent.this.panel.getSize().width/Math.max(1.0, getLocationCount());
            
            // Example with fraction 200, a leaf A, then B with children b1 and b2: divs grow 200,
            // 400, 600. Selecting b1 returns [200, 400], b2 returns [400, 600] and B returns [200,
            // 400, 600]. A returns just [200], since its left edge at 0 is not a divider.
            int i = 1;
            for(Location l : Util.copyList(locations)) {
                int lasti = i;
                // Adds the boundary after each child except the last; the last child's right edge
                // is the location's own right edge, added below.
                for(int j = 0; (locations != null && j < (l.getChildren(sh.getEdition()).size() - 1)); j++) {
                    divs.add((int) (fraction * i));
                    if(l.getChildren(sh.getEdition()).get(j).equals(selected)) {
                        return divs.subList(Math.max(i-2, 0), i);
                    }
                    i++;
                }
                divs.add((int) (fraction * i));
                List<Location> lch = l.getChildren(sh.getEdition());
                if(!lch.isEmpty() && lch.get(lch.size() - 1).equals(selected)) {
                    return divs.subList(Math.max(i-2, 0), i);
                }
                if(l.equals(selected)) {
                    return divs.subList(Math.max(0, lasti-2), i);
                }
                i++;
            }
            // Only a complete list, built when no selected slot was found, is cached.
            dividers = divs;
            return divs;
        }

        /**
         * Two spans overlap when either location contains the other; a span without a location
         * never overlaps. moveToFit is not used.
         */
        public boolean isOverlapping(AxisSpan adam, AxisSpan eve, boolean moveToFit) {
            Location adams = (Location) (adam.get(SpanType.location));
            Location eves = (Location) (eve.get(SpanType.location));
            if(adams == null || eves == null)
                return false;
            return (adams.contains(eves) || eves.contains(adams));
        }

        /**
         * Uses the monitor's answer when it returns one, and otherwise checks support directly.
         */
        public boolean handles(ScheduleEntity se) {
            Location l = (Location) (se.getAxisSpan().get(SpanType.location));
            if(l == null) {
                return false;
            }               
            Boolean result = supportMonitor.retrieve(Tuple.create(l, se));
            if(result == null) {
                return l.supports(se.getRequirements());
            }
            return result;
        }

        /**
         * Always writes the shown location, never the child. Requires a position inside the slots,
         * because the tuple is dereferenced without a null check.
         */
        public AxisSpan attachSpanValues(AxisSpan span, AxisPosition position) {
            Tuple<Location, Location> tuple = getLocationAndChildByPosition(position);
            span.set(SpanType.location, tuple.getFirst(), false);
            return span;
        }

        /**
         * Flushes cached positions and dividers, then rebuilds the figures for the current list.
         */
        public void refreshLocations() {
            cache.clear();
            dividers.clear();
            panel.removeAll();
            LocationAxisComponent.this.refresh();
            axis.update();
        }
 
    }
    
    /**
     * The shown top-level locations, in slot order from left to right.
     */
    private List<Location> locations = Collections.synchronizedList(new ArrayList<Location>());
    private LocationAxis axis;
    /**
     * When set, figures of shown locations and their children are created disabled.
     */
    private boolean locked;
    private Figure panel;
    private SelectionHandler sh;
    private NameableLabelProvider lp1;
    private NameableLabelProvider lp2;
    private NameableLabelProvider lp3;
    private boolean readOnly;
    private Schedule schedule;
    private LocationAxisColorer colorer;
    /**
     * Double buffering is always added to the style. The READ_ONLY bit makes every figure get a
     * null axis.
     */
    public LocationAxisComponent(Composite parent, int type, Schedule schedule) {
        super(parent, type | SWT.DOUBLE_BUFFERED);
        setBackground(GUI.SWTColor(GUI.RGB_WHITE));
        readOnly = (type & SWT.READ_ONLY) == SWT.READ_ONLY;
        axis = new LocationAxis();
        panel = new Figure();
        panel.setLayoutManager(new LocationAxisLayout(axis));
        panel.setBackgroundColor(GUI.SWTColor(GUI.RGB_WHITE));
        this.schedule = schedule;
        // The lightweight system renders the Draw2D panel on this canvas.
        LightweightSystem lws = new LightweightSystem(this);
        lws.setContents(panel);
    }
    
    /**
     * Returns the location of the first selected figure, or null. Every panel child is expected to
     * be a LocationComponent.
     */
    public Location getSelection() {
        for(Object o : panel.getChildren()) {
            LocationComponent c = (LocationComponent) o;
            if(c.isSelected()) {
                return c.getEntityLocation();
            }
        }
        return null;
    }
    
    /**
     * Must come before any refresh: figures and slot counts read the edition from sh, and the
     * three label providers are passed to each figure.
     */
    public void setSelectionHandler(SelectionHandler sh) {
        this.sh = sh;
        lp1 = new NameableLabelProvider("<*'arena_simple'*><'quality2' pre=' (' post=')'>", new StructuredViewerImpl(), sh);
        lp2 = new NameableLabelProvider("<*'arena_index'*>", new StructuredViewerImpl(), sh);
        lp3 = new NameableLabelProvider("<'location.name'>", new StructuredViewerImpl(), sh);
    }
    
    /**
     * Adds the figures for one shown location: its parent once, its own figure, each child and
     * each grandchild, with the Location as the layout constraint.
     */
    private void refresh(Location location) {
        Location parent = location.getParent();
        if(location.getParent() != null) {
            boolean found = false;
            for(Object f : panel.getChildren()) {
                if(Util.equals(((LocationComponent) f).location, parent)) {
                    found = true;
                }
            }
            if(!found) {
                LocationComponent c = new LocationComponent(location.getParent(), readOnly ? null : axis, sh, lp1, lp2, lp3);
                c.addSelectionListener(new SelectionListenerImpl());
                c.setColorer(colorer);
                // The parent figure is moved to the front of the children list so that Draw2D
                // paints it first, beneath the figures inside its frame.
                panel.add(c, location.getParent());
                panel.getChildren().remove(c);
                panel.getChildren().add(0, c);
                // Parent frames are never interactive.
                c.setEnabled(false);
            }
        }
        LocationComponent c = new LocationComponent(location, readOnly ? null : axis, sh, lp1, lp2, lp3);
        c.setColorer(colorer);
        c.addSelectionListener(new SelectionListenerImpl());
        panel.add(c, location);
        c.setEnabled(!locked);
        for(Location l : location.getChildren(sh.getEdition())) {
            c = new LocationComponent(l, readOnly ? null : axis, sh, lp1, lp2, lp3);
            c.addSelectionListener(new SelectionListenerImpl());
            c.setColorer(colorer);
            panel.add(c, l);
            c.setEnabled(!locked);
            // Grandchildren get no selection listener and always stay disabled.
            for(Location l2 : l.getChildren(sh.getEdition())) {
                c = new LocationComponent(l2, readOnly ? null : axis, sh, lp1, lp2, lp3);
                c.setColorer(colorer);
                panel.add(c, l2);
                c.setEnabled(false);
            }
        }    
    }
    
    /**
     * Rebuilds every figure from the location list, then lays them out and repaints.
     */
    public void refresh() {
        panel.removeAll();
        for(Location l : Util.copyList(locations)) {
            refresh(l);
        }
        panel.getLayoutManager().layout(panel);
        panel.repaint();
    }
    
    public LocationAxis getAxis () {
        return axis;
    }
    
    /**
     * Recomputes the axis when a figure becomes selected or when the last selection is cleared, so
     * that the dividers follow the selection.
     */
    private class SelectionListenerImpl implements SelectionListener {
        public void select(CustomComponent component, boolean selected) {
            if(selected || getSelection() == null) {
                axis.update();
            }
        }
    }
    
    /**
     * Minimal viewer needed only to construct the label providers. It finds no items and reports
     * an empty selection, repaints the panel on refresh and exposes this canvas as its control.
     */
    private class StructuredViewerImpl extends StructuredViewer {

        protected Widget doFindInputItem(Object element) {
            return null;
        }

        protected Widget doFindItem(Object element) {
            return null;
        }

        protected void doUpdateItem(Widget item, Object element, boolean fullMap) {
            
        }

        protected List getSelectionFromWidget() {
            return new ArrayList();
        }

        protected void internalRefresh(Object element) {
            panel.repaint();
        }

        public void reveal(Object element) {
            
        }

        protected void setSelectionToWidget(List items, boolean reveal) {
            
        }

        public Control getControl() {
            return LocationAxisComponent.this;
        }
        
    }

    public void setColorer(LocationAxisColorer colorer) {
        this.colorer = colorer;
    }
    
}
