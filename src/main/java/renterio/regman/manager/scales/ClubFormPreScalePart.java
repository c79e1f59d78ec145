/*
 * Puts club posts with a pending add first (key 0) and all other posts after them (key 4).
 */
package renterio.regman.manager.scales;

import common.sort.IntComparable;
import common.sort.ScalePart;

import modules.regman.iface.Post;
import modules.regman.iface.Revision;
import modules.regman.wrap.club.RegClubPostWrapper;

public class ClubFormPreScalePart implements ScalePart<Post> {

    @Override
    public Comparable getComparable(Post post) {
        // The cast assumes the form wraps posts as club posts; any other wrapper throws
        // ClassCastException.
        RegClubPostWrapper cpw = (RegClubPostWrapper) post.getForm().wrap(post);

        int prefix = 4;
        if (cpw.statusMatches(Revision.Status.PENDING, Revision.Action.ADD))  prefix = 0;

        return new IntComparable(prefix);
    }
}
