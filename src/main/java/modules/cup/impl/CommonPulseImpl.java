/*
 * Wraps a Tournament as a CommonPulse. getPulses makes one wrapper per tournament returned by
 * TournamentImpl.getAll, and each wrapper gets its cup and admins through that tournament. getName
 * returns a composite name whose edition, subcup, cup and organizer parts are holders, resolved
 * only when read.
 */
package modules.cup.impl;

import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.CommonPulse;
import modules.cup.iface.Cup;
import modules.cup.iface.CupAdmin;
import modules.cup.iface.Organizer;
import modules.cup.iface.Tournament;

public class CommonPulseImpl implements CommonPulse {
	
	private Tournament tournament;

	public static List<CommonPulse> getPulses() {
		List<CommonPulse> pulses = new ArrayList<CommonPulse>();
		
		List<Tournament> tournaments = TournamentImpl.getAll();
		
		for( Tournament t : tournaments ){
			pulses.add( new CommonPulseImpl( t ) );
		}

		
		return pulses;
	}


	
	public CommonPulseImpl( Tournament tournament ){
		this.tournament = tournament;
	}
	

	@Override
	public Name getName() {
		CompositeName name = new CompositeName();
		
		name.add("edition",new NameHolder(){
			@Override
			public Name get(){
				return tournament.getEdition().getName();
			}			
		});
		
		name.add("subcup", new NameHolder(){
			@Override
			public Name get(){
				return tournament.getSubCup().getName();
			}			
		});

		name.add("cup", new NameHolder(){
			@Override
			public Name get(){
				return tournament.getCup().getName();
			}			
		});
		
		// A cup without an organizer gives a null part instead of a failure.
		name.add("organizer", new NameHolder(){
			@Override
			public Name get(){
				Organizer o= tournament.getCup().getOrganizer();
				if( o != null ){
					return o.getName();
				}
				return null;
			}			
		});
		
		return name;
	}

	@Override
	public Tournament getEntity() {
		return tournament;
	}

	@Override
	public Tournament getTournament() {
		return tournament;
	}

	@Override
	public Cup getCup() {
		return tournament.getCup();
	}

	
	@Override
	public List<CupAdmin> getAdmins() {
		return getCup().getAdmins();
	}
	
	/**
	 * Two pulses are equal when they wrap equal tournaments. hashCode adds a constant to the
	 * tournament's hash, so equal pulses hash alike.
	 */
	@Override
	public boolean equals( Object other ){
		if( other instanceof CommonPulseImpl){
			return ((CommonPulseImpl)other).tournament.equals(tournament);
		}
		return false;
	}
	
	@Override
	public int hashCode(){
		return tournament.hashCode()+17;
	}
	

}
