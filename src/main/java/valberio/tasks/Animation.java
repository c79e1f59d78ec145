/*
 * Animates a Swing component's location, center, size or alpha over a fixed time. A
 * javax.swing.Timer repeatedly calls progress with an S-shaped eased fraction, then calls done
 * once the time has passed to set the exact target. Each subclass reads its start value in its
 * constructor. The static helpers use 300 ms and hand the animation to AnimationMonitor, which
 * stops any animation already running on the same component and feature before starting the new
 * one.
 */
package valberio.tasks;

import valberio.Centered;
import valberio.Transparant;
import valberio.tasks.AnimationMonitor.Feature;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;

import javax.swing.Timer;

public abstract class Animation
{
    /**
     * Set when the object is built, not in start(), so any delay before start() counts against
     * timeToUse.
     */
    private long startTime = System.currentTimeMillis();
    private long timeToUse;
    private int delay;
    private Timer timer;
    private Component component;
    private Feature feature;
    
    private static class Alpha extends Animation
    {
        private float from;
        private float to;

        public Alpha(Component component, float to, long timeToUse, int delay)
        {
            super(component, Feature.alpha, timeToUse, delay);
            // The component must implement Transparant, or this cast throws.
            from = ((Transparant)component).getAlpha();
            this.to = to;
        }

        @Override
        protected void done()
        {
            ((Transparant) getComponent()).setAlpha(to);
            getComponent().repaint();
        }

        @Override
        protected void progress(double progress)
        {
            // When start equals target, the timer stops without calling done.
            if(from==to)
            {
                stop();
            }
            else
            {
                float dx = to - from;
                ((Transparant) getComponent()).setAlpha(from + dx * (float)progress);
                getComponent().repaint();
            }
        }
    }
    
    private static class Center extends Animation
    {
        private Point from;
        private Point to;

        public Center(Component component, Point to, long timeToUse, int delay)
        {
            super(component, Feature.position, timeToUse, delay);
            // The component must implement Centered.
            from = ((Centered)component).getCenter();
            this.to = to;
        }

        @Override
        protected void done()
        {
            ((Centered)getComponent()).setCenter(
                    new Point((int)to.getX(), (int)to.getY()));
        }

        @Override
        protected void progress(double progress)
        {
            if(from.equals(to))
            {
                stop();
            }
            else
            {
                // The int casts truncate: from.x 10 to 20 at progress 0.55 gives 15.5, which
                // becomes 15.
                double dx = (to.getX()-from.x);
                double dy = (to.getY()-from.y);
                ((Centered)getComponent()).setCenter(
                        new Point(
                        (int)(from.x+dx*progress),
                        (int)(from.y+dy*progress)));
            }
        }
    }
    
    private static class Move extends Animation
    {
        private Point from;
        private Point2D to;

        public Move(Component component, Point2D to, long timeToUse, int delay)
        {
            super(component, Feature.position, timeToUse, delay);
            from = component.getLocation();
            this.to = to;
        }

        @Override
        protected void done()
        {
            // Sets the exact target, because the eased progress never reaches exactly 1 and the
            // last tick stops short.
            getComponent().setLocation(new Point((int)to.getX(), (int)to.getY()));
        }

        @Override
        protected void progress(double progress)
        {
            if(from.equals(to))
            {
                stop();
            }
            else
            {
                double dx = (to.getX()-from.x);
                double dy = (to.getY()-from.y);
                getComponent().setLocation(
                        new Point(
                        (int)(from.x+dx*progress),
                        (int)(from.y+dy*progress)));
            }
            
        }
    }

    private static class Size extends Animation
    {
        private Dimension from;
        private Dimension to;
        private boolean layout;
        
        public Size(Component component, Dimension to, boolean layout, long timeToUse, int delay)
        {
            super(component, Feature.scale, timeToUse, delay);
            from = component.getSize();
            this.to = to;
            this.layout = layout;
        }
        
        @Override
        protected void done()
        {
            getComponent().setSize(to);
        }

        @Override
        protected void progress(double progress)
        {
            if(from.equals(to))
            {
                stop();
            }
            else
            {
                double dwidth = (to.width - from.width);
                double dheight = (to.height - from.height);

                // Adding 0.5 rounds non-negative values to the nearest pixel, e.g. width 100 to
                // 200 at progress 0.337 gives 133.7+0.5, which truncates to 134.
                Dimension size = new Dimension(
                        (int)(from.width+dwidth*progress+0.5),
                        (int)(from.height+dheight*progress+0.5));

                getComponent().setSize(size);
                // Re-validates after each step so the component's layout follows the new size.
                getComponent().validate();
            }
        }
    }

    
    public static void setLocation(Component component, Point to)
    {
        Move move = new Move(component, to, 300, 30);
        AnimationMonitor.start(move);
    }

    public static void setCenter(Component component, Point to)
    {
        Center center = new Center(component, to, 300, 30);
        AnimationMonitor.start(center);
    }

    public static void setSize(Component component, Dimension to, boolean layout)
    {
        Size size = new Size(component, to, layout, 300, 30);
        AnimationMonitor.start(size);
    }

        
    /**
     * Size and location are separate features (scale and position), so the monitor runs both
     * together instead of one cancelling the other.
     */
    public static void setBounds(Component component, Rectangle to, boolean layout)
    {
        setSize(component, new Dimension(to.width, to.height), layout);
        setLocation(component, new Point(to.x, to.y));
    }
    public static void setAlpha(Component component, float to)
    {
        // Alpha ticks every 10 ms, compared with 30 ms for the geometric animations.
        Alpha alpha = new Alpha(component, to, 300, 10);
        AnimationMonitor.start(alpha);
    }

    
    public Animation(Component component, Feature feature, long timeToUse, int delay)
    {
        this.timeToUse = timeToUse;
        this.delay = delay;
        this.component = component;
        this.feature = feature;
    }
    
    private double getProgress()
    {
        long time = System.currentTimeMillis()-this.startTime;
        // Maps elapsed time 0..timeToUse onto -6..6 for a logistic curve with base 2.71. It gives
        // about 0.0025 at the start, 0.5 halfway and about 0.9975 at the end, never exactly 0 or
        // 1.
        float x = ((float)time/(float)timeToUse)*12-6;
        float y = 1/(1+(float) Math.pow(2.71f, -x));
        return y;
    }
    
    private boolean isDone()
    {
        // Strictly greater, so a tick at exactly startTime+timeToUse still calls progress.
        return System.currentTimeMillis() > startTime + timeToUse;
    }
    
    public void start()
    {
        // Built with delay 0, so the first tick fires at once; setDelay below only spaces the
        // later ticks. Swing Timer events run on the event dispatch thread.
        timer = new Timer(0, new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if(isDone())
                {
                    done();
                    timer.stop();
                }
                else
                {
                    progress(getProgress());
                }
            }           
        });
        timer.setRepeats(true);
        timer.setDelay(delay);
        timer.start();
    }

    public void stop()
    {
        // Valid only after start(), because that is where timer is created.
        timer.stop();
    }

    protected abstract void progress(double y);
    protected abstract void done();

    public Component getComponent()
    {
        return component;
    }

    public Feature getAffectedFeature()
    {
        return feature;
    }


}
