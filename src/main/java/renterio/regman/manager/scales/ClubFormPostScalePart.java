/*
 * Gives every post the same sort key 0, so this part never separates any two posts.
 */
package renterio.regman.manager.scales;

import common.sort.IntComparable;
import common.sort.ScalePart;

import modules.regman.iface.Post;

public class ClubFormPostScalePart implements ScalePart<Post> {

    @Override
    public Comparable getComparable(Post post) {
        return new IntComparable(0);
    }
}
