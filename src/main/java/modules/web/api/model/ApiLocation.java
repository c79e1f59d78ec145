/*
 * Immutable, serializable venue record for the web api, holding ids, a location-or-arena kind, a
 * name and an ApiAddress. getType and getId report ApiTypes.location and the record's id.
 */
package modules.web.api.model;

import modules.schedule.impl.ArenaImpl;
import modules.web.api.ApiMessageType;
import modules.web.api.ApiTypes;

@ApiMessageType(ApiTypes.location)
public class ApiLocation extends ApiModel
{
	private static final long serialVersionUID = -7311601140827648431L;
	
	public final int tournament_id, id, location_id;
	public final ApiLocationType type;
	public final String name;
	public final ApiAddress address;
	
	public ApiLocation(int tournament_id, int id, int location_id, ApiLocationType type, String name,
	        ApiAddress address)
	{
		this.tournament_id = tournament_id;
		this.id = id;
		this.location_id = location_id;
		this.type = type;
		this.name = name;
		this.address = address;
	}
	
	@Override
	public ApiTypes getType()
	{
		return ApiTypes.location;
	}
	
	@Override
	public int getId()
	{
		return id;
	}
	
	public enum ApiLocationType
	{
		location, arena;
		
		/**
		 * Compares exact classes, so only ArenaImpl itself yields arena. Any subclass or other
		 * class yields location, and a null argument throws NullPointerException.
		 */
		public static ApiLocationType fromClass(Class<?> cl)
		{
			if (cl.equals(ArenaImpl.class))
			{
				return arena;
			}
			else
			{
				return location;
			}
		}
	}
}
