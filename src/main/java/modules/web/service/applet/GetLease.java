/*
 * Describes the lease of the mobile named by the id parameter as a Lease node, or adds a bare
 * NoMobile node when no such device exists. The cup, edition and arena children appear only when
 * the lease has them set, and a Live child marks leases that use live mode.
 */
package modules.web.service.applet;

import common.tree.TreeNode;

import java.util.Map;

import modules.common.iface.Lease;
import modules.common.iface.Nation;
import modules.common.impl.DeviceImpl;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.MobileImpl;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;

public class GetLease implements Service {
	
	private WebRequest wr;
	public GetLease(WebRequest wr) {
		this.wr = wr;
	}
	
	@Override
	public void service(ServiceResponse resp, Map<String, String> params) {
		MobileImpl mobile = (MobileImpl)DeviceImpl.SQL.getEntity(params.get("id"));
		if(mobile == null) {
			resp.root.addChild("NoMobile");
		} else {
			Lease l = mobile.lease();
			TreeNode parent = resp.root.addChild("Lease");
			if(l.getCup() != null) {
				TreeNode node = parent.addChild("Cup");
				node.setAttribute("id", l.getCup().getId());
				node.setAttribute("label", l.getCup().getName().get("name"));
				// Language is encoded as 0 for Swedish and 1 otherwise. With no admin language
				// set, the nation in the cup's address decides, so a cup in SE gets 0.
				node = parent.addChild("Language");
				if(l.getCup().getAdminLanguage() == null) {
					Nation n = new EntityAddressWrapper(l.getCup()).getNation();
					if(n.getCode().equals("SE"))
						node.setContent("0");
					else
						node.setContent("1");
				} else {
					if(l.getCup().getAdminLanguage().getCode().equalsIgnoreCase("sv"))
						node.setContent("0");
					else 
						node.setContent("1");
				}
			}
			if(l.useLive()) {
				parent.addChild("Live");
			}
			if(l.getEdition() != null) {
				TreeNode node = parent.addChild("Edition");
				node.setAttribute("id", l.getEdition().getId());
				node.setAttribute("label", l.getEdition().getName().get("name"));
			}
			if(l.getLocation() != null) {
				TreeNode node = parent.addChild("Arena");
				node.setAttribute("id", l.getLocation().getId());
				// The arena label uses the location name's arena_simple format without first
				// applying the cup's formats.
				node.setAttribute("label", l.getLocation().getName().formatText("<*'arena_simple'*>"));
			}
		}
	}

}
