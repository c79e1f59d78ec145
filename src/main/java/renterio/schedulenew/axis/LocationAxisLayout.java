/*
 * Places the location figures on the axis panel and provides an animated move for figures. layout
 * asks the axis for each figure's slot. It puts shown locations in the top row and their children
 * in the bottom row, and draws any parent as a frame from the top edge down through the top row.
 * MoveTask is a TimerTask that eases a figure from old to new bounds over 300 ms. Only one task is
 * tracked per figure, and a new task cancels the previous one.
 */
package renterio.schedulenew.axis;

import common.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import modules.common.iface.Location;

import org.eclipse.draw2d.AbstractLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;

import renterio.async.ASyncRunnable;

public class LocationAxisLayout extends AbstractLayout {

    /**
     * Each run computes bounds along a logistic curve and posts setBounds through ASyncRunnable.
     * Once 300 ms have passed, it posts the exact target bounds and cancels itself.
     */
    public static class MoveTask extends TimerTask {
        
        /**
         * Shared across all tasks; constructing a task for a figure cancels the task already
         * registered for it.
         */
        private static Map<IFigure, MoveTask> tasks = new HashMap<IFigure, MoveTask>();
        private static final long timeToUse = 300; 

        private Rectangle oldBounds;        
        private Rectangle newBounds;
        private long startTime;
        private IFigure component;
        private IFigure container;

        public MoveTask(IFigure component, IFigure container, Rectangle oldBounds, Rectangle newBounds) {
            if(tasks.containsKey(component)) {
                tasks.get(component).cancel();
            }
            tasks.put(component, this);
            this.oldBounds = oldBounds;
            this.newBounds = newBounds;
            this.component = component;
            this.container = container;
            startTime = System.currentTimeMillis();
        }
        
        public void run() {
            final long time = System.currentTimeMillis() - startTime; 
            // Maps elapsed time onto -6..6 over 300 ms. The curve gives about 0.006 at 0 ms and
            // about 0.503 at 150 ms, so the figure starts near its old bounds and passes the
            // midpoint halfway through.
            double x = ((double)(time))/((double)(timeToUse))*12 - 6;
            double y = 1/(1 + Math.pow(2.71, -x)) + 0.003;
            // Adding 0.5 before the int cast rounds to the nearest pixel for non-negative values.
            final Rectangle currentBounds = new Rectangle(
                    (int) (oldBounds.x + y*(newBounds.x-oldBounds.x) + 0.5),
                    (int) (oldBounds.y + y*(newBounds.y-oldBounds.y) + 0.5),
                    (int) (oldBounds.width + y*(newBounds.width-oldBounds.width) + 0.5),
                    (int) (oldBounds.height + y*(newBounds.height-oldBounds.height) + 0.5)
                );
            new ASyncRunnable() {
                public void run() {
                    component.setBounds(currentBounds);
                }
            };
            if((System.currentTimeMillis() - startTime) > timeToUse) {
                new ASyncRunnable() {
                    public void run() {
                        component.setBounds(newBounds);
                    }
                };
                cancel();
            }
        }
        
    }
    
    private LocationAxisComponent.LocationAxis axis;
    private Map<Location, Rectangle> bounds;
    private Dimension lastSize;
    
    public LocationAxisLayout(LocationAxisComponent.LocationAxis axis) {
        this.axis = axis;
        bounds = new HashMap<Location, Rectangle>();
    }
    
    /**
     * True when some shown location has this location as its parent.
     */
    private boolean isParent(Location location) {
        List<Location> ls = axis.getLocations();
        for(Location l : ls) {
            if(l.getParent() != null && l.getParent().equals(location)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * True when this location is among the children of a shown location. It calls getChildren
     * without an edition, unlike the axis.
     */
    private boolean isChild(Location location) {
        List<Location> ls = axis.getLocations();
        for(Location l : ls) {
            if(l.getChildren().contains(location)) {
                return true;
            }
        }
        return false;
    }
    
    private void put(Rectangle r, Location l, IFigure c, IFigure cc) {
        c.setBounds(r);
    }
    
    @Override
    public void layout(IFigure container) {
        // Resets the stored bounds when the container size changes.
        if(!Util.equals(container.getSize(), lastSize)) {
            bounds.clear();
            lastSize = container.getSize();
        }
        List<Location> ls = axis.getLocations();
        // diff is a 12 pixel top band, and the rest splits into two rows of maxheight. Example: a
        // height of 212 gives rows of 100, the top row starting at y 12 and the bottom row at y
        // 112.
        int diff = 12;
        int maxheight = (container.getSize().height - diff)/2;
        for(Object o : container.getChildren()) {
            LocationComponent c = (LocationComponent) o;
            Dimension d = c.getPreferredSize();
            Location location = c.location;
            AxisPosition ap = axis.getPosition(location);
            // Shown location: placed in the top row at its preferred size, capped to its slot
            // minus a 3 pixel margin on each side, and centered in both slot and row.
            if(ls.contains(location)) {
                int width = Math.min(ap.getLength() - 6, d.width);
                int height = Math.min(maxheight - 6, d.height);
                int x = 3 + ap.getPosition() + (ap.getLength() - 6 - width)/2;
                int y = diff + 3 + (maxheight - 6 - height)/2 + (ls.size() == 0 ? maxheight/2 : 0);
                Rectangle r = new Rectangle(x, y, width, height);
                put(r, c.location, c, container);
            } else if(isParent(location)) {
                // Parent frame: starts at y 1 and is diff taller than its row-capped height, so it
                // covers the top band and the top row. With two or more shown locations it fills
                // the slot width.
                int width = ls.size() < 2 ? Math.min(ap.getLength() - 2, d.width + 4) : ap.getLength() - 2;
                int height = Math.min(maxheight - 2, d.height + 4) + diff;
                int x = 1 + ap.getPosition() + (ap.getLength() - 2 - width)/2 + 2;
                int y = 1;
                Rectangle r = new Rectangle(x, y, width, height);
                put(r, c.location, c, container);
            } else if(isChild(location)) {
                int width = Math.min(ap.getLength() - 6, d.width);
                int height = Math.min(maxheight - 6, d.height);
                int x = 3 + ap.getPosition() + (ap.getLength() - 6 - width)/2;
                int y = diff + maxheight + 3 + (maxheight - 6 - height)/2;
                Rectangle r = new Rectangle(x, y, width, height);
                put(r, c.location, c, container);
            } else {
                int width = Math.min(ap.getLength() - 2, d.width + 4);
                int height = Math.min(maxheight - 2, d.height + 4);
                int x = 1 + ap.getPosition() + (ap.getLength() - 2 - width)/2;
                int y = diff + maxheight + 1 + (maxheight - 2 - height)/2;
                Rectangle r = new Rectangle(x, y, width, height);
                put(r, c.location, c, container);
            }
        }
    }
    
    @Override
    protected Dimension calculatePreferredSize(IFigure figure,int wHint, int hHint) {
        // Requests Short.MAX_VALUE in both directions, whatever the hints.
        return new Dimension(Short.MAX_VALUE, Short.MAX_VALUE);
    }
    
}
