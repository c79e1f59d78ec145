/*
 * Sorts posts into three bands: pending additions (0), posts for which isRevised(true) holds (1),
 * and the rest (2); toString gives the label for this ordering.
 */
package renterio.regman.manager.scales;

import common.T;
import common.sort.ScalePart;

import modules.regman.iface.Post;
import modules.regman.iface.Revision;
import modules.regman.wrap.PostWrapper;

public class NewAndChangedScalePart implements ScalePart<Post> {

    @Override
    public Comparable getComparable(Post o) {
        PostWrapper pw = o.wrap();

        // This check runs first, so a post that matches both tests lands in band 0.
        if (pw.statusMatches(Revision.Status.PENDING, Revision.Action.ADD)) {
            return 0;
        }
        else if (pw.isRevised(true)) {
            return 1;
        }
        else return 2;
    }

    @Override public String toString() {
        return T.T("Nya, \u00e4ndrade, resten");
    }
}
