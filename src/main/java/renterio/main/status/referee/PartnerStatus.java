/*
 * Builds a status line about referee partners, with a group icon. It first counts the partners
 * this post has chosen, leaving out removed ones. With none, it turns to the reverse link: posts
 * that chose this referee, found through LocalRefereePartnerPostWrapper.findPartnerPostWrapper and
 * mapped back to their parent referee posts. One to three chosen partners are named one by one;
 * four or more are only counted. The tooltip is empty and redirect does nothing.
 */
package renterio.main.status.referee;

import common.T;
import common.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.regman.collection.PostCollection;
import modules.regman.wrap.referee.LocalRefereePartnerPostWrapper;
import modules.regman.wrap.referee.LocalRefereePostWrapper;

import renterio.Redirector;
import renterio.main.status.Status;

public class PartnerStatus implements Status
{
    private LocalRefereePostWrapper post;
    private Edition edition;
    private SubCup subcup;
    
    public PartnerStatus(LocalRefereePostWrapper post)
    {
        this.post = post;
        edition = post.getForm().getEdition();
        subcup = post.getForm().getSubCup();
    }
    
    public String getImage() { return "images/silk/group.png"; }
    public String getMessage()
    {
        // Partner entries excluded by without("removed") play no part in any of the branches
        // below.
        PostCollection<LocalRefereePartnerPostWrapper> partners
                        = post.getPartners().without("removed");
        String name = post.getNameString();
        // Partners this referee picked take precedence. The reverse lookup runs only when this
        // referee picked no one.
        if (partners.isEmpty())
        {
            // These are partner entries on other referees' posts that point at this post, again
            // without removed ones.
            PostCollection<LocalRefereePartnerPostWrapper> posts
                            = LocalRefereePartnerPostWrapper.findPartnerPostWrapper(post).without("removed");
            List<LocalRefereePostWrapper> partnerPosts = new ArrayList<LocalRefereePostWrapper>();
            // Each entry's parent is the referee post that owns it, so the list holds the referees
            // who chose this one.
            for (LocalRefereePartnerPostWrapper lrppw : posts)
                partnerPosts.add(lrppw.getParent());
            
            // With no chooser either, the message says that neither side has made a choice.
            // Otherwise the choosers' posts are joined by Util.join, using a name pattern, a comma
            // separator and the translated " och " word.
            if (partnerPosts.isEmpty())
                return T.T("X har varken valt någon partner eller blivit vald som partner av en annan domare.", name);
            else
                return T.T("X har blivit vald som partner av Y", name, Util.join((Collection) partnerPosts, "<'name'>", ", ", T.T(" och ")));
        }
        else if (partners.size() == 1)
            return T.T("X vill döma tillsammans med Y.",
                                    name, partners.get(0).getPartnerPost().getNameString());
        else if (partners.size() == 2)
            return T.T("X vill döma tillsammans med Y och Z.",
                                    name,
                                    partners.get(0).getPartnerPost().getNameString(),
                                    partners.get(1).getPartnerPost().getNameString());
        else if (partners.size() == 3)
            return T.T("X vill döma tillsammans med Y, Z och W.",
                                    name,
                                    partners.get(0).getPartnerPost().getNameString(),
                                    partners.get(1).getPartnerPost().getNameString(),
                                    partners.get(2).getPartnerPost().getNameString());
        else
            return T.T("X vill döma tillsammans med Y andra domare.",
                                    name, partners.size());
    }
    
    public String getToolTip() { return ""; }
    public void redirect(Redirector r) {}
}
