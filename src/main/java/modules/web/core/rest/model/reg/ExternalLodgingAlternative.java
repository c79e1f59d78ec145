/*
 * Turns a lodging alternative into a snapshot in the request's language for the registration
 * client. It carries names and a wiki-rendered description, type, price and person counts, extras,
 * booking counts and limits, and whether booking has stopped. When allowed, it also lists the
 * lodgings a team may choose between. make converts a whole list, and withBookUrl can then attach
 * a registration club post and a team post so the booking link can be formed.
 */
package modules.web.core.rest.model.reg;

import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.common.impl.EntityDescriptionWrapper;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.lodging.iface.Lodging;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.LodgingAlternativeExtra;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.web.core.WebRequest;
import modules.web.core.rest.providers.ExternalPath;
import modules.web.core.rest.reg.TeamLodgingsResource;
import modules.web.tools.WebTool;

@ExternalPath("reg/meta/lodgingAlternatives/{id}")
public class ExternalLodgingAlternative {
   public int id;
   public String name;
   public String simpleName;
   public String description;
   public String type;
   public int lodgingTypeId;
   public ExternalLodging forLodging;
   public int price;
   public boolean hasFixedPrice;
   public int personsPerBooking;
   public int personsStep;
   public boolean stopped;
   public int maxBookings;
   public int bookings;
   public int minBookings;
   public boolean mustApply;
	public List<ExternalLodgingAlternativeExtra> extras;
	public boolean mayChooseLodging;
	public List<ExternalLodging> lodgings;
	public Integer regClubPostId;
	public Integer teamPostId;
	
	@ExternalPath("/reg/{regClubPostId}/teams/{teamPostId}/lodgings/book/{id}")
	public String teamBookUrl;
	
	private int maxBookingsPerTeam;
	private int maxTeams;
	private int teamsBooked;
	private long startDate;
	private long endDate;
	private TeamLodgingsResource.ExternalEditionDay startDay;
	private TeamLodgingsResource.ExternalEditionDay endDay;
	public boolean isPlayerAlternative;
	public boolean isLeaderAlternative;
	public Integer bookingsInTeam;
	
	public ExternalLodgingAlternative(LodgingAlternative alt, SubCup subCup, WebRequest wr) {
		// Without a sub-cup, the edition's first sub-cup is used for booked-team counts and the
		// stop check.
		if (subCup == null) {
			subCup = alt.getEdition().getSubCups().get(0);
		}
		this.id = alt.getId();
		name = alt.getCompleteNameString(wr.getLanguage());
		simpleName = alt.getDescribedName(wr.getLanguage());
		
		description = new EntityDescriptionWrapper(alt, wr.getLanguage()).getString(
				EntityDescriptionWrapper.EntityDescriptionContext.LodgingAlternativeDescription);
		
		description = WebTool.renderWiki(description, wr);
		
		type = alt.getLodgingType().getName().get("name");
		lodgingTypeId = alt.getLodgingType().getId();
		Lodging forLodging = alt.getForLodging();
			// forLodging stays null when the alternative is not tied to one lodging.
			if (forLodging != null) {
			this.forLodging = new ExternalLodging(forLodging, alt.getEdition(), subCup, wr);
		}
		// The int cast narrows the price, so a fractional value such as 149.99 would become 149.
		this.price = (int) alt.getPrice();
		this.hasFixedPrice = alt.hasFixedPrice();
		personsPerBooking = alt.getPersons();
		this.personsStep = alt.getRoomSize();
		isPlayerAlternative = alt.isPlayerAlternative();
		isLeaderAlternative = alt.isLeaderAlternative();
		this.mustApply = alt.mustApply();
		extras = new ArrayList<ExternalLodgingAlternativeExtra>();
		
		for (LodgingAlternativeExtra extra : alt.getExtras()) {
			extras.add(new ExternalLodgingAlternativeExtra(extra, wr));
		}

		// Booking counts as stopped either when the alternative is full or when the edition has
		// the Lodging_Stop tag for this sub-cup.
		this.stopped = alt.isFull() || alt.getEdition().hasStatusTag(subCup,
				Edition.EditionStatusTags.Lodging_Stop);
		
		maxBookings = alt.getMaxResidents();
		maxBookingsPerTeam = alt.getMaxBookingsPerTeam();
		maxTeams = alt.getMaxTeams();
		teamsBooked = alt.getDistinctTeamsBooked();
		bookings = alt.getBookings();
		minBookings = alt.getMinBookings();
		mayChooseLodging = alt.mayChooseLodging();
		// lodgings is filled only when the alternative allows a choice and the cup uses the
		// chooseLodging module; otherwise it stays null rather than empty.
		if (mayChooseLodging && alt.getEdition().getCup().uses(Cup.Modules.chooseLodging)) {
			lodgings = new ArrayList<ExternalLodging>();
			for (Lodging lodging : alt.getChoosableLodgings()) {
				// Lodgings with no team capacity in this edition are left out; for example, a
				// lodging with bookMaxTeams 0 is skipped.
				if (lodging.getBookMaxTeams(alt.getEdition()) > 0) {
					lodgings.add(new ExternalLodging(lodging, alt.getEdition(), subCup, wr));
				}
			}
		}
		// Start and end are kept both as epoch milliseconds and as localized edition-day objects.
		startDate = alt.getStartDay().getDate().getTime();
		endDate = alt.getEndDay().getDate().getTime();
		this.startDay = new TeamLodgingsResource.ExternalEditionDay(alt.getStartDay(), wr.getLanguage());
		endDay = new TeamLodgingsResource.ExternalEditionDay(alt.getEndDay(), wr.getLanguage());
	}

	/**
	 * Sets the two ids whose names appear as placeholders in teamBookUrl's path pattern, and
	 * returns this so it can follow the constructor in a chain.
	 */
	public ExternalLodgingAlternative withBookUrl(TeamSubPostWrapper tspw) {
		this.regClubPostId = tspw.getParent().getPost().getId();
		this.teamPostId = tspw.getPost().getId();
		return this;
	}
	
	/**
	 * Reloads the live alternative by id.
	 */
	public LodgingAlternative getLodgingAlternative() {
		return (LodgingAlternative) EntityFactory.get(id);
	}

	/**
	 * Builds one snapshot per alternative, in list order, all with the same sub-cup and request; a
	 * null sub-cup falls back separately for each alternative.
	 */
	public static List<ExternalLodgingAlternative> make(
			List<LodgingAlternative> alts, SubCup sc, WebRequest wr) {
		List<ExternalLodgingAlternative> lst = new ArrayList<ExternalLodgingAlternative>();
		for (LodgingAlternative a : alts) {
			lst.add(new ExternalLodgingAlternative(a, sc, wr));
		}
		return lst;
	}
	
}
