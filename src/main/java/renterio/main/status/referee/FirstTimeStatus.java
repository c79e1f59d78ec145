/*
 * Shows a status line marking that the referee in the wrapped post is refereeing in this cup for
 * the first time. The cup name is read through the post's form and edition.
 */
package renterio.main.status.referee;

import common.T;

import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.regman.wrap.referee.LocalRefereePostWrapper;

import renterio.Redirector;
import renterio.main.status.Status;

public class FirstTimeStatus implements Status
{
    private LocalRefereePostWrapper post;
    private Edition edition;
    private SubCup subcup;
    
    public FirstTimeStatus(LocalRefereePostWrapper post)
    {
        this.post = post;
    }
    
    public String getImage() { return "images/silk/important.png"; }
    /**
     * Each call walks post, form, edition, cup and name map, so every link must be non-null when
     * the message is built.
     */
    public String getMessage()
    {
        String name = post.getNameString();
        // The cup name is the "name" entry of the map from getName(). It fills Y, and the referee
        // name fills X.
        return T.T("Detta är första gången X dömer i Y.",
                                name, post.getForm().getEdition().getCup().getName().get("name"));
    }
    
    public String getToolTip() { return ""; }
    public void redirect(Redirector r) {}
}
