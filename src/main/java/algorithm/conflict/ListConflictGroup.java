/*
 * Wraps a list as a conflict group whose tokens are item positions, so a token read from one item
 * can place another item in that slot.
 */
package algorithm.conflict;

import java.util.List;

/**
 * A group that consists of a list
 */
public class ListConflictGroup<ConflictItem> extends ConflictGroup<ConflictItem> {
    private List<ConflictItem> items;

    public ListConflictGroup(List<ConflictItem> items) {
        this.items = items;
    }

    public List<ConflictItem> getChildren() {
        return items;
    }

    public Object getToken(ConflictItem item) {
        // A duplicate item yields its first position; an absent item yields -1.
        return items.indexOf(item);
    }

    public void setToken(Object token, ConflictItem item) {
        items.set((Integer)token, item);
    }
}
