/*
 * Sorts referee posts by the referee number that a format template pulls from the post's name.
 */
package renterio.regman.manager.scales;

import common.T;
import common.Util;
import common.sort.ScalePart;

import modules.regman.iface.Post;
import modules.regman.wrap.referee.LocalRefereePostWrapper;

public class RefereeNrScalePart implements ScalePart<Post> {

    @Override
    public Comparable getComparable(Post post) {

        String nr = new LocalRefereePostWrapper(post).getName().format("<'refereeNr'>");
        // Pad numeric ids so they sort numerically as strings
        if (Util.isNumeric(nr)) {
            // Ids that are not numeric are returned unpadded and compare as plain strings against
            // the padded ones.
            return Util.pad(nr, "0", 20);
        }
        else return nr;
    }

    @Override public String toString() { return T.T("Domar-ID"); }
}
