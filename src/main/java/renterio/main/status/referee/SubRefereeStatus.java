/*
 * Builds a status line giving how many referees sit under the wrapped referee post, with a group
 * icon. The tooltip is empty and redirect does nothing.
 */
package renterio.main.status.referee;

import common.T;

import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.regman.collection.PostCollection;
import modules.regman.wrap.referee.LocalRefereePostWrapper;
import modules.regman.wrap.referee.LocalRefereeSubPostWrapper;

import renterio.Redirector;
import renterio.main.status.Status;

public class SubRefereeStatus implements Status
{
    private LocalRefereePostWrapper post;
    private Edition edition;
    private SubCup subcup;
    
    public SubRefereeStatus(LocalRefereePostWrapper post)
    {
        this.post = post;
        edition = post.getForm().getEdition();
        subcup = post.getForm().getSubCup();
    }
    
    public String getImage() { return "images/silk/group.png"; }
    public String getMessage()
    {
        // The count is taken afresh on each call, and entries excluded by without("removed") are
        // not counted. For example, three sub-referees with one removed gives 2 in the Y slot.
        PostCollection<LocalRefereeSubPostWrapper> subs
                        = post.getSubReferees().without("removed");
        return T.T("X har Y domare under sig.", post.getNameString(), subs.size());
    }
    
    public String getToolTip() { return ""; }
    public void redirect(Redirector r) {}
}
