/*
 * Shows a status line saying that the referee in the wrapped post has arranged their own
 * accommodation, with a house icon. It has no tooltip, and redirect does nothing.
 */
package renterio.main.status.referee;

import common.T;

import modules.regman.wrap.referee.LocalRefereePostWrapper;

import renterio.Redirector;
import renterio.main.status.Status;

/**
 * The only state is the post. getMessage reads the name from it on each call, so a renamed referee
 * shows the current name.
 */
public class AccomodationStatus implements Status
{
    private LocalRefereePostWrapper post;
    
    public AccomodationStatus(LocalRefereePostWrapper post)
    {
        this.post = post;
    }
    
    public String getImage() { return "images/silk/house.png"; }
    public String getMessage()
    {
        // The referee's name fills the X slot of the message key passed to T.T.
        return T.T("X har själv ordnat boende!",
                                post.getNameString());
    }
    
    public String getToolTip() { return ""; }
    public void redirect(Redirector r) {}
}
