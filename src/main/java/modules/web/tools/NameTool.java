/*
 * Request-bound helper for names: it creates composite names and texts, looks up entity names in
 * the name cache in the request's language, and builds club and team describers over the same
 * request.
 */
package modules.web.tools;

import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.Taints;
import common.name.Name;
import common.name.NameCache;
import common.name.composite.CompositeName;
import common.text.ClubDescriber;
import common.text.TeamDescriber;

import modules.common.iface.Entity;
import modules.common.impl.CompositeTextImpl;
import modules.common.impl.EntityImpl;
import modules.cup.iface.NameClub;
import modules.cup.iface.Team;
import modules.web.core.WebRequest;

public class NameTool {
	private WebRequest wr;
	public NameTool(WebRequest web2Request){
		this.wr = web2Request;
	}
	
	public CompositeName getName(){
		return new CompositeName();
	}
	public CompositeName getName(Name n){
		return new CompositeName(n);
	}
	public CompositeTextImpl getCompositeText(){
		return new CompositeTextImpl();
	}
	
	/**
	 * Clears every entry keyed by the general taint in the shared cache manager, not only entries
	 * created through this tool.
	 */
	public void clear(){
		CacheManager.me().clear(new CacheKey(Taints.general));
	}

	public String getName(int entityId, String format){
		return NameCache.me().getName(entityId, wr.getLanguage().getId(), format);
	}
	/**
	 * A NullPointerException from the lookup is printed and turned into an empty string, so
	 * callers get "" instead of an exception.
	 */
	public String getName(int entityId, Class<? extends EntityImpl> classOfEntity, String format){
		try{
			return NameCache.me().getName(entityId, classOfEntity, wr.getLanguage().getId(), format);
		}catch(NullPointerException npe){
			npe.printStackTrace();
			
		}
		return "";
	}
	public String getName(Entity entity, String format){
		return NameCache.me().getName(entity, wr.getLanguage(), format);
	}
	
	public String getName(Object entity, String format){
		return "";
	}
	public ClubDescriber getClubDescriber(NameClub club ){
		return new ClubDescriber(wr,club);
	}
	public TeamDescriber getTeamDescriber(Team team ){
		return new TeamDescriber(wr,team);		
	}
}
