/*
 * Snapshots an extra offered with a lodging alternative: its id, its name in the request's
 * language, its limitation and its price narrowed to an int. getExtra reloads the entity by id.
 */
package modules.web.core.rest.model.reg;

import modules.EntityFactory;
import modules.common.impl.EntityDescriptionWrapper;
import modules.regman.iface.LodgingAlternativeExtra;
import modules.regman.impl.LodgingAlternativeExtraImpl;
import modules.web.core.WebRequest;

public class ExternalLodgingAlternativeExtra {
	public int id;
	public String name;
	public LodgingAlternativeExtra.LodgingAlternativeExtraLimitation limitation;
	public int price;
	public ExternalLodgingAlternativeExtra(
			LodgingAlternativeExtra extra, WebRequest wr) {
		super();
		this.id = extra.getId();
		// The name comes from the extra's description text in the request language, not from a
		// name property.
		this.name = new EntityDescriptionWrapper(extra, wr.getLanguage()).getString(EntityDescriptionWrapper.EntityDescriptionContext.LodgingAlternativeExtraName);
		this.limitation = extra.getLimitation();
		this.price = (int)(extra.getPrice());
	}
	public LodgingAlternativeExtra getExtra() {
		return EntityFactory.get(id, LodgingAlternativeExtraImpl.class);
	}
}
