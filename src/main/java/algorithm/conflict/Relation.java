package algorithm.conflict;

/**
 * A relation compares two items and tells how they should be placed relative to each other.
 */
public interface Relation<ConflictItem> {

    /**
     * Compares the two items, where adam and eve are seen as being opposed in some way
     * @return <ul><li>positive integer ==> as different from each other as possible</li>
     *             <li>negative integer ==> as similar as possible</li>
     * 			   <li>zero ==> they don't care about each other</li></ul>
     */
    public int compare(ConflictItem adam, ConflictItem eve);

    /**
     * Determines if newItem could be placed better than oldItem
     */
    public boolean better(ConflictItem oldItem, ConflictItem newItem);
}
