/*
 * Turns a post wrapper into print data by choosing a print wrapper from the wrapper's runtime
 * class. Standard, league and local referee posts each map to their own subclass, and that
 * subclass's getPrintData builds the TreeNode.
 */
package modules.regman.wrap.util;

import common.tree.TreeNode;

import modules.regman.iface.CupForm;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.LeaguePostWrapper;
import modules.regman.wrap.club.StandardPostWrapper;
import modules.regman.wrap.referee.LocalRefereePostWrapper;

public abstract class PostPrintWrapper {

    public static TreeNode getData(PostWrapper post) {
        if(post instanceof StandardPostWrapper){
            return StandardPostPrintWrapper.make((StandardPostWrapper) post).getPrintData();
        } else if(post instanceof LeaguePostWrapper) {
            // League posts need the cup, edition and sub-cup, which are read from the post's form,
            // so that form must be a CupForm.
            CupForm<?> form = (CupForm<?>) post.getForm();
            return new LeaguePostPrintWrapper((LeaguePostWrapper)post,form.getEdition().getCup(),form.getEdition(),form.getSubCup()).getPrintData();
        } else if(post instanceof LocalRefereePostWrapper) {
            return new RefereePostPrintWrapper((LocalRefereePostWrapper)post).getPrintData();
        } else {
            // Any other wrapper type ends with an exception that names the form and its class.
            throw new RuntimeException("Unknown Main Form! " + post.getForm()  + post.getForm().getClass());
        }
    }
    
    public abstract TreeNode getPrintData();
    
}
