/*
 * Lists the lodgings chosen by the non-removed teams of a club registration, each shown through
 * the "<'name'>" format. An optional Function, given at construction, first maps the row object to
 * the Post to use.
 */
package renterio.regman.manager.column;

import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.List;

import modules.lodging.iface.Lodging;
import modules.regman.collection.PostCollection;
import modules.regman.iface.Post;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

public class BookedLodgingsColumn extends Column<Object> {


	/**
	 * Raw Guava Function; with the no-argument constructor it stays null and the row object is
	 * used as it is.
	 */
	private Function function;
	

	public BookedLodgingsColumn() {
	}
	
	public BookedLodgingsColumn(Function function) {
		this.function = function;
	}
	@Override
	public String getTitle() {
		return common.T.T("Vald boendeplats");
	}

	@Override
	public String getFormat() {
		return "<'name'>";
	}

	@Override
	public Object getObject(Object object) {
		if (function != null) {
			object = function.apply(object);
		}
		RegClubPostWrapper rcpw = (RegClubPostWrapper)((Post)object).wrap();
		List<Lodging> lodgings = new ArrayList<>();
		PostCollection<TeamSubPostWrapper> teams = rcpw.getTeams().without("removed");
		for (TeamSubPostWrapper tspw : teams) {
			Lodging l = tspw.getChosenLodging();
			// Teams with no chosen lodging are skipped; a List is used, so a lodging chosen by two
			// teams appears twice.
			if (l != null) {
				lodgings.add(l);
			}
		}
		return new ArrayList<>(lodgings);
	}

}
