/*
 * Sorts referee posts by the group number that a format template pulls from the post's name.
 */
package renterio.regman.manager.scales;

import common.T;
import common.sort.ScalePart;

import modules.regman.iface.Post;
import modules.regman.wrap.referee.LocalRefereePostWrapper;

public class RefereeGroupScalePart implements ScalePart<Post> {

    @Override
    public Comparable getComparable(Post post) {

        LocalRefereePostWrapper refpw = new LocalRefereePostWrapper(post);
        // The value is compared as a string, so group "10" sorts before "9".
        return refpw.getName().format("<'groupNr'>");
    }

    @Override public String toString() { return T.T("Grupp-ID"); }
}
