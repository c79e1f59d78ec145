/*
 * Creates a mobile device entity and answers with a Mobile node holding its id and generated
 * label. The number in the label comes from counting stored entities of the mobile class.
 */
package modules.web.service.applet;

import common.tree.TreeNode;

import db.Query;

import java.util.Map;

import modules.EntityFactory;
import modules.common.impl.MobileImpl;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;

/**
 * Skapar en ny mobil med default namnet Mobil n och returnerar ett treenode Mobile med attribute id och label.
 */
public class CreateMobile implements Service {
	private static final Query countMobiles = new Query(CreateMobile.class, 0, "SELECT count(*) FROM public.entities WHERE class = %d");
	private WebRequest wr;
	
	public CreateMobile(WebRequest wr) {
		this.wr = wr;
	}
    
	@Override
	public void service(ServiceResponse resp, Map<String, String> params) {
		MobileImpl mobile = EntityFactory.construct(MobileImpl.class, "mobile");
		int count = countMobiles.getIntValue(MobileImpl.class);
		// The name is one past the counted total, e.g. a count of 4 gives "Mobil 5".
		String name = "Mobil " + (count+1);
		mobile.setName(name);
		
		TreeNode node = resp.root.addChild("Mobile");
		node.setAttribute("id", mobile.getId());
		node.setAttribute("label", name);
	}
}
