package algorithm.jacop.util;

/**
 *  Sparse set data structure.
 */

public class SparseSet {

    /**
     * Index of each element in dense. An entry counts only if it is below members and dense holds
     * the element back there, so stale entries need no reset.
     */
    public int[] sparse;

    public int[] dense;

    public int members;

    /**
     *  To initialize the sparse set.
     *  @param max the maximum element of the set.
     */
    public SparseSet(final int max) {
        // Elements must lie in 0..max-1. max must be at least 1, since dense[0] is written below.
        sparse = new int[max];
        dense = new int[max];
        members = 0;

        // Marks the first slot as empty
        dense[0] = -1;
    }

    /**
     *  Returns true if k is the member of the set.
     *  @param k  element to check.
     *  @return   true if element is a member.
     */
    public boolean isMember(final int k) {
        int index = sparse[k];

        // This cross-check keeps stale or never-written sparse entries from reporting false
        // membership.
        if (index >= members || dense[index] != k) {
            return false;
        } else {
            return true;
        }
    }

    /**
     *  Adds a member to the set. If successful return true, otherwise false.
     *  Members cannot be added if they are already part of the set.
     *  @param value bit to be added.
     *  @return      true if value was successfully added, otherwise false.
     */
    public boolean addMember(final int value) {
        int index = sparse[value];

        if (index >= members || dense[index] != value) {
            sparse[value] = members;
            dense[members] = value;
            members++;
            return true;
        } else {
            return false;
        }
    }

    /**
     *  Sets the size of the sparse set.
     */
    public void setSize(final int s) {
        // Shrinking drops the members at the tail of dense. No bounds check is made.
        members = s;
    }

    /**
     *  Sets the size of the set to 0.
     */
    public void clear() {
        // Constant time: sparse is left as is, relying on the cross-check in isMember.
        members = 0;
        dense[0] = -1;
    }

}
