/*
 * Keeps at most one running Animation for each component and feature.
 */
package valberio.tasks;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

public class AnimationMonitor
{
    public static enum Feature
    {
        position, scale, alpha, custom
    }
    private static Map<Component, Map<Feature, Animation>> running =
            new HashMap<Component, Map<Feature, Animation>>();

    public static synchronized void start(Animation task)
    {
        Component c = task.getComponent();
        Feature f = task.getAffectedFeature();
        if(running.containsKey(c))
        {
            if(running.get(c).containsKey(f))
            {
                // Removes the previous animation and stops it before the new one is stored and
                // started.
                running.get(c).remove(f).stop();
            }
        }
        else
        {
            running.put(c, new HashMap<Feature, Animation>());
        }
        running.get(c).put(f, task);
        task.start();
    }
}
