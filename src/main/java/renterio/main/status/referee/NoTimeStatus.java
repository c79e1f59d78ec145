/*
 * Shows a status line, with a red clock icon, saying that the referee in the wrapped post cannot
 * referee at any time.
 */
package renterio.main.status.referee;

import common.T;

import modules.regman.wrap.referee.LocalRefereePostWrapper;

import renterio.Redirector;
import renterio.main.status.Status;

public class NoTimeStatus implements Status
{
    private LocalRefereePostWrapper post;
    
    public NoTimeStatus(LocalRefereePostWrapper post)
    {
        this.post = post;
    }
    
    public String getImage() { return "images/silk/clock_red.png"; }
    /**
     * The message is rebuilt on each call from the post's current name. No time data is read here;
     * this class only words the status.
     */
    public String getMessage()
    {
        String name = post.getNameString();
        return T.T("X kan inte döma någon tid alls!", name);
    }
    
    public String getToolTip() { return ""; }
    public void redirect(Redirector r) {}
}
