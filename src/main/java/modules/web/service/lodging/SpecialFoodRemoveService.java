/*
 * Removes a team's special-food entry, chosen by food type and description rather than by post id,
 * after checking that the session may edit the team post. A food type that is not an enum constant
 * name selects the 'other' entry with that text as description. The matching non-removed entry is
 * zeroed, marked removed and pending; with no match the reply is still OK.
 */
package modules.web.service.lodging;

import common.Tuple;
import common.log.Logga;

import java.util.Map;

import modules.regman.iface.Revision;
import modules.regman.impl.forms.team.SpecialFoodFormImpl;
import modules.regman.wrap.team.SpecialFoodSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.web.WebException;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;

public class SpecialFoodRemoveService implements Service {

	private WebRequest wr;
	
	public SpecialFoodRemoveService(WebRequest webRequest) {
		this.wr = webRequest;
	}
	
	public void service(ServiceResponse resp, Map<String, String> params) {
		try {
			// A parse failure, including a missing teamPostId, is caught below and reported as
			// status 1.
			int teamPostId = Integer.parseInt(params.get("teamPostId"));
			String description = "";
			SpecialFoodFormImpl.SpecialFoods foodType = SpecialFoodFormImpl.SpecialFoods.other;
			try {
				foodType = SpecialFoodFormImpl.SpecialFoods.valueOf(params.get("foodType"));
			} catch(IllegalArgumentException iae) {
				description = params.get("foodType");
			}
			
			TeamSubPostWrapper tspw = (TeamSubPostWrapper)TeamSubPostWrapper.byId(teamPostId);
			
			if(!wr.getSessionGuard().mayEdit(tspw)) {
				resp.setStatus(2, "Not authorized");
				return;
			}
			
			SpecialFoodSubPostWrapper sfspw = tspw.findSpecialFood(Tuple.create(foodType, description), "!removed");
			if(sfspw != null) {
				sfspw.getPersons().set(0);
				sfspw.remove();
				sfspw.setStatus(Revision.Status.PENDING);
			}
			resp.setStatus(0, "OK");
		} catch(Exception e) {
			Logga.Crash(new WebException(e, wr));
			resp.setStatus(1, e.toString());
		}
		
	}

}
