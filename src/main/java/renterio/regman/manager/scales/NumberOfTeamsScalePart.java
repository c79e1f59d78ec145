/*
 * Sorts club posts by how many teams remain after without("removed"), largest count first.
 */
package renterio.regman.manager.scales;

import common.T;
import common.sort.ScalePart;

import modules.regman.iface.Post;
import modules.regman.wrap.club.RegClubPostWrapper;

public class NumberOfTeamsScalePart implements ScalePart<Post> {

    @Override
    public Comparable getComparable(Post post) {

        RegClubPostWrapper cpw = (RegClubPostWrapper) post.getForm().wrap(post);

        // Negated so that ascending order puts more teams first: 5 teams gives -5, which sorts
        // before 2 teams at -2.
        return -cpw.getTeams().without("removed").size();
    }

    @Override public String toString() { return T.T("Antal lag"); }
}
