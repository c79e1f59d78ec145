/*
 * Callback contract run after a consistency check, with the listeners that run beneath it set
 * singly or as an array.
 */
package algorithm.jacop.search;

public interface ConsistencyListener
{
    public boolean executeAfterConsistency(boolean consistent);
    
    public void setChildrenListeners(ConsistencyListener[] listeners);
    
    public void setChildrenListeners(ConsistencyListener listeners);
}
