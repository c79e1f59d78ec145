package algorithm.conflict;

import java.util.List;

/**
 * General relation for all items in the same group.
 *
 * The number returned by compare is the distance between the positions of the two items in the list.
 */
public class ListRelation<ConflictItem> implements Relation<ConflictItem> {
    private List<ConflictItem> items;

    public ListRelation(List<ConflictItem> items) {
        this.items = items;
    }

    /**
     * Always zero or positive, so pairs are never asked to be alike. Example: positions 1 and 4
     * give 3.
     */
    public int compare(ConflictItem adam, ConflictItem eve) {
        return Math.abs(items.indexOf(adam) - items.indexOf(eve));
    }

    /**
     * Never reports a better placement.
     */
    public boolean better(ConflictItem oldItem, ConflictItem newItem) {
        return false;
    }
}
