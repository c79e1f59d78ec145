/*
 * Builds a serializable snapshot of a lodging for one edition and sub-cup. It holds the name, the
 * team capacity, the teams already booked through the sub-cup's team form, wiki-rendered info text
 * and the location.
 */
package modules.web.core.rest.model.reg;

import modules.EntityFactory;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.EntityDescriptionWrapper;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.lodging.iface.Lodging;
import modules.regman.impl.forms.club.StandardFormImpl;
import modules.web.core.WebRequest;
import modules.web.core.rest.providers.ExternalPath;
import modules.web.tools.WebTool;

@ExternalPath("reg/meta/lodgings/{id}")
public class ExternalLodging {
	public int id;
	public String name;
	public int bookMaxTeams;
	public int bookedTeams;
	public String lodgingInfo;
	
	
	public ExternalAddress address;
	
	public ExternalLodging(Lodging lodging, Edition edition, SubCup subCup, WebRequest wr) {
		id = lodging.getId();
		name = lodging.getName().get("name");
		bookMaxTeams = lodging.getBookMaxTeams(edition);
		bookedTeams  = lodging.getBookedTeams(
				StandardFormImpl.getForm(edition, subCup).getTeamSubForm());
		// The LodgingInfo description body goes through the wiki renderer with the request, so
		// lodgingInfo holds rendered output rather than markup.
		String info = new EntityDescriptionWrapper(lodging).getBody(EntityDescriptionWrapper.EntityDescriptionContext.LodgingInfo);
		info = WebTool.renderWiki(info, wr);
		this.lodgingInfo = info;
		address = new ExternalAddress(new EntityAddressWrapper(lodging.getLocation()));	
	}
	
	/**
	 * Reloads the live entity by id, since the snapshot holds only plain values.
	 */
	public Lodging getLodging() {
		return (Lodging) EntityFactory.get(id);
	}
}
