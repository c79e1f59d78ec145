/*
 * Handles the arrival and departure sub form of a team form. Posts are wrapped as team arrival
 * posts, and the field enum names their arrival, departure and transport values. A lookup returns
 * the posts tied to a given transport alternative in either direction.
 */
package modules.regman.impl.forms.team;

import common.Util;

import db.DataSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import modules.common.EntityTable;
import modules.regman.iface.Post;
import modules.regman.iface.TransportAlternative;
import modules.regman.impl.forms.SubFormImpl;
import modules.regman.wrap.team.TeamArrivalSubPostWrapper;

@EntityTable("regman.forms")
public class TeamArrivalSubFormImpl
extends SubFormImpl<TeamArrivalSubPostWrapper,TeamSubFormImpl> {

	private static final long serialVersionUID = 5476399674894060499L;

	public TeamArrivalSubFormImpl(DataSet rs) {
		super(rs);
	}

	public enum TeamArrivalFields {
		ArrivalTime,
		DepartureTime,
		ArrivalMethod,
		DepartureMethod,
		ArrivalLine,
		DepartureLine,
		ArrivalNotes,
		DepartureNotes,
		ArrivalPersons,
		DeparturePersons,
		ArrivalIsActive,
		DepartureIsActive,
		TransportIsActive,
		ArrivalTransportAlternativeId,
		DepartureTransportAlternativeId,
		ArrivalTravelCenterId,
		DepartureTravelCenterId
	}

	@Override
	public TeamArrivalSubPostWrapper wrap(Post post) {
		return new TeamArrivalSubPostWrapper(post);
	}

	/**
	 * Scans every post of this form in memory instead of querying. A post is added once if either
	 * its arrival or its departure alternative equals alt, so a team arriving on alt and leaving
	 * by other means still matches.
	 */
	public Collection<? extends TeamArrivalSubPostWrapper> getTransportAlternativePosts(TransportAlternative alt) {

		List<TeamArrivalSubPostWrapper> list = new ArrayList<>();

		for (TeamArrivalSubPostWrapper taspw : getFormPosts()) {

			if (Util.equals(taspw.getArrivalTransportAlternative(), alt) ||
				Util.equals(taspw.getDepartureTransportAlternative(), alt)) {
				list.add(taspw);
			}

		}

		return list;

	}

}
