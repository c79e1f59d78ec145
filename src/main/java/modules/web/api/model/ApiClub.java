/*
 * Immutable, serializable club record for the web api, carrying its tournament id, own id, name
 * and an embedded ApiAddress. getType and getId report ApiTypes.club and the club's own id.
 */
package modules.web.api.model;

import modules.web.api.ApiMessageType;
import modules.web.api.ApiTypes;

@ApiMessageType(ApiTypes.club)
public class ApiClub extends ApiModel
{
	private static final long serialVersionUID = -333569165227066660L;
	
	public final int tournament_id, id;
	public final String name;
	public final ApiAddress address;
	
	public ApiClub(int tournament_id, int id, String name, ApiAddress address)
	{
		this.tournament_id = tournament_id;
		this.id = id;
		this.name = name;
		this.address = address;
	}
	
	@Override
	public ApiTypes getType()
	{
		return ApiTypes.club;
	}
	
	@Override
	public int getId()
	{
		return id;
	}
}
