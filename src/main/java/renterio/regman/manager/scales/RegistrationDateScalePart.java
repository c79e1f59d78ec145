/*
 * Sorts posts by their registration date using the date's own ordering; toString supplies the
 * label for this sort.
 */
package renterio.regman.manager.scales;

import common.T;
import common.sort.ScalePart;

import modules.regman.iface.Post;

public class RegistrationDateScalePart implements ScalePart<Post> {

    @Override
    public Comparable getComparable(Post post) {
        return post.getRegistrationDate();
    }

    @Override public String toString() { return T.T("Anm\u00e4lningsdatum"); }
}
