package algorithm.jacop.search;

import algorithm.jacop.core.Store;

/**
 * Called when search leaves a store at a given depth. Children can be set singly or as an array.
 */
public interface ExitListener
{

    /**
     * @param store current constraint store.
     * @param depth store recursion depth.
     */
    public void executedAtExit(Store store, int depth);
    
    public void setChildrenListeners(ExitListener[] listeners);
    
    public void setChildrenListeners(ExitListener listener);
}
