/*
 * Creates or updates a team's special-food sub-post from a team id, a special-food post id, a food
 * type and a person count. The food type is an enum constant name or else free text, which becomes
 * the description of an 'other' entry. After the edit check, id 0 adds a new entry; otherwise the
 * entry is checked against the session and against duplicates, and a type change retires it for a
 * new one. The reply carries the resulting post id.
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

public class SpecialFoodEditService implements Service {

	private WebRequest wr;
	
	public SpecialFoodEditService(WebRequest webRequest) {
		this.wr = webRequest;
	}

	public void service(ServiceResponse resp, Map<String, String> params) {
		
		try {
			// Parsing is inside the try, so a missing or non-numeric value ends as status 1.
			int teamFormPostId = Integer.parseInt(params.get("teamPostId"));
			int specialFoodPostId = Integer.parseInt(params.get("specialFoodPostId"));
			String foodTypeString = params.get("foodType");
			int personCount = Integer.parseInt(params.get("personCount"));
			
			TeamSubPostWrapper tspw = (TeamSubPostWrapper)TeamSubPostWrapper.byId(teamFormPostId);
			
			if(!wr.getSessionGuard().mayEdit(tspw)) {
				resp.setStatus(2, "Not authorized");
				return;
			}
			
			SpecialFoodSubPostWrapper sfspw = null;
			String foodDescription = "";
			SpecialFoodFormImpl.SpecialFoods foodType = SpecialFoodFormImpl.SpecialFoods.other;
			try {
				// A string that is not a constant name gives type other with that string as
				// description; a constant name leaves the description empty.
				foodType = SpecialFoodFormImpl.SpecialFoods.valueOf(foodTypeString);
			} catch(IllegalArgumentException iae) {
				foodDescription = foodTypeString;
			}
			
			if(specialFoodPostId == 0) {
				sfspw = tspw.addSpecialFood(Tuple.create(foodType, foodDescription));
			} else {
				sfspw = (SpecialFoodSubPostWrapper)SpecialFoodSubPostWrapper.byId(specialFoodPostId);
				// Edit rights are checked on the entry's own parent too, since its id comes from
				// the request apart from teamPostId.
				if(!wr.getSessionGuard().mayEdit(sfspw.getParent())) {
					resp.setStatus(2, "Not authorized");
					return;
				}
				// kontrollera att ingen vald alt har samma post:
				SpecialFoodSubPostWrapper existingSfspw = tspw.findSpecialFood(Tuple.create(foodType, foodDescription), "!removed");
				if(existingSfspw != null && !sfspw.equals(existingSfspw))
					throw new IllegalArgumentException("There is another special food post with same foodtype!");
				
				// fixa historiken
				if(!foodType.equals(sfspw.getFood())) {
					// On a type change the old entry is zeroed, removed and set pending, and a new
					// entry is added.
					sfspw.getPersons().set(0);
					sfspw.remove();
					sfspw.setStatus(Revision.Status.PENDING);
					sfspw = tspw.addSpecialFood(Tuple.create(foodType, foodDescription));
				} else if(foodType == SpecialFoodFormImpl.SpecialFoods.other) {
					// för övrig specialkost (food=other) uppdateras beskrivningen:
					sfspw.getDescription().set(foodDescription);
				}
			}
			
			// Applies to the kept or new entry; each edit sets the status back to pending.
			sfspw.getPersons().set(personCount);
			sfspw.setStatus(Revision.Status.PENDING);
			
			resp.setStatus(0, "OK");
			resp.root.setAttribute("specialFoodPostId", sfspw.getPost().getId());
			
		} catch(Exception e) {
			Logga.Crash(new WebException(e, wr));
			resp.setStatus(1, e.toString());
		}
		
	}

}
