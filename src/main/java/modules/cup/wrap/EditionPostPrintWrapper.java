/*
 * Renders an edition's registrations for printing as a "Registrations" tree node named after the
 * cup. It loads every cup form of the edition and skips any that are not standard forms. Each post
 * that is not filtered as "removed" is wrapped in a StandardPostPrintWrapper, and the print node
 * of that wrapper is appended as a child.
 */
package modules.cup.wrap;

import common.context.Context;
import common.tree.TreeNode;

import java.util.List;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.print.PrintWrapper;
import modules.regman.iface.CupForm;
import modules.regman.iface.StandardForm;
import modules.regman.impl.forms.club.CupFormImpl;
import modules.regman.wrap.club.StandardPostWrapper;
import modules.regman.wrap.util.StandardPostPrintWrapper;

public class EditionPostPrintWrapper extends PrintWrapper<Cup> {

	
	private static final long serialVersionUID = 7915314154783439518L;
	
	public EditionPostPrintWrapper(Object item, Cup cup, Edition edition,
			SubCup subcup) {
		super(item, cup, edition, subcup);
	}	
	
	@Override
	public TreeNode getPrintData() {
		TreeNode node = new TreeNode("Registrations");
		node.setAttribute("name", cup.getName().get("name"));
		// Sets the shared context's cup id to the edition's cup before the forms are fetched. The
		// change stays on the context after this method returns.
		Context.getContext().setCupId(edition.getCup().getId());
		List<CupForm> forms = 
			CupFormImpl.getCupForms(edition.getId());
		for(CupForm form : forms){
			if(form instanceof StandardForm){
				StandardForm sf = (StandardForm)form;
				for(StandardPostWrapper spw : sf.getFormPosts().without("removed")){
					// The wrapper receives the cup, edition and subcup taken from the form itself,
					// not from this wrapper's own fields.
					StandardPostPrintWrapper sppw = 
						new StandardPostPrintWrapper(spw,form.getEdition().getCup(), 
								form.getEdition(),form.getSubCup());
					node.addChild(sppw.getPrintData());
				}
			}
		}
		return node;
	}

}
