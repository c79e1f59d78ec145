/*
 * Wraps a team sub-post that books a number of persons on one lodging alternative, with an
 * optional fixed price, down payments, a booking group id and lodging extra sub-posts. Status
 * changes recompute its money through LodgingMoneyWrapper. Manifesting creates no entity of its
 * own. When the parent team is manifested, it sums persons over all the team's non-removed posts
 * for the same alternative and requests that many places for the team. For an alternative tied to
 * a lodging, it then lodges or unlodges whole dorms to match. Finally, the parent drops
 * superfluous lodging persons.
 */
package modules.regman.wrap.team;

import common.CommaList;
import common.Util;
import common.name.Name;
import common.name.NameImpl;

import java.util.List;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.iface.Setting;
import modules.cup.iface.Team;
import modules.lodging.iface.Dorms;
import modules.lodging.iface.Lodging;
import modules.lodging.impl.DormsImpl;
import modules.lodging.impl.LodgingRegClubImpl;
import modules.regman.collection.PostCollection;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.LodgingAlternativeExtra;
import modules.regman.iface.Post;
import modules.regman.iface.PostRevision;
import modules.regman.iface.Revision;
import modules.regman.impl.PostImpl;
import modules.regman.impl.forms.team.LodgingSubFormImpl;
import modules.regman.wrap.SubPostWrapper;
import modules.regman.wrap.economy.LodgingMoneyWrapper;
import modules.regman.wrap.util.TeamLodgingWrapper;

public class LodgingSubPostWrapper extends SubPostWrapper<TeamSubPostWrapper> {

	private static final long serialVersionUID = -4557901868318145637L;

	public LodgingSubPostWrapper(Post post) {
		super(post);
	}

	@Override
	public TeamSubPostWrapper getParent() {
		return new TeamSubPostWrapper(getParentPost());
	}

	@Override
	public LodgingSubFormImpl getForm() {
		return (LodgingSubFormImpl) super.getForm();
	}

	public LodgingAlternative getLodgingAlternative() {
		return (LodgingAlternative) getEntity(PostImpl.RelationTypes.LodgingAlternative);
	}

	public int getLodgingAlternativeId() {
		// Returns 0 when no lodging alternative is related.
		return Util.coalesce(getEntityId(PostImpl.RelationTypes.LodgingAlternative), 0);
	}

	@Override
	public Name getName() {
		LodgingAlternative alt = getLodgingAlternative();
		if (alt != null) {
			return alt.getName();
		}
		return new NameImpl("name", common.T.T("Nåt bättre"));
	}

	@Override
	protected void doSetStatus(Revision.Status status, PostRevision revision) {
		new LodgingMoneyWrapper(this).update();
	}

	public int getPersons() {
		if (post == null) return 0;
		return post.getValue(LodgingSubFormImpl.LodgingFields.Persons).getInt();
	}

	public void setPersons(int amount) {
		Setting persons = post.getValue(LodgingSubFormImpl.LodgingFields.Persons);
		// Changing the person count resets the fixed price to 0, which hasFixedPrice treats as no
		// fixed price; writing the same count keeps the price.
		if (persons.getInt() != amount) {
			persons.set(amount);
			setFixedPrice(0);
		} 
	}

	public boolean isDepositRefunded() {
		Setting s = post.getValue(LodgingSubFormImpl.LodgingFields.DepositRefunded);
		return s.isTrue(false);
	}

	public void setDepositRefunded() {
		Setting s = post.getValue(LodgingSubFormImpl.LodgingFields.DepositRefunded);
		s.set(true);
	}

	public List<Integer> getDownPayments() {
		Setting s = post.getValue(LodgingSubFormImpl.LodgingFields.DownPayments);
		// Returns a list backed by the DownPayments setting, stored as comma-separated integers.
		return new CommaList<Integer>(s) {
			@Override
			protected Integer parse(String s) {
				return Util.toInteger(s);
			}
			@Override
			protected String serialize(Integer t) {
				return "" + t;
			}
		};
	}

	public int getTotalDownPayment() {
		List<Integer> list = getDownPayments();
		// Only the first getPersons entries count: with payments 100,200,300 and 2 persons, the
		// total is 300.
		if (list.size() > getPersons()) {
			list = list.subList(0, getPersons());
		}
		return Util.sum(list);
	}

	public void setLodgingAlternative(LodgingAlternative alt) {
		// The alternative can be related only once; a second call throws.
		if (getLodgingAlternative() != null) throw new RuntimeException("May not change alternative of lodging post!");
		relateEntityPost(alt, PostImpl.RelationTypes.LodgingAlternative);
	}

	public LodgingMoneyWrapper getLodgingMoney() {
		return new LodgingMoneyWrapper(this);
	}

	@Override
	protected Entity doManifest() {
		updateManifestation();
		return null;
	}

	@Override
	public void updateManifestation() {
		if (getParent().isManifested()) {
			int bookings = 0;
			if (getLodgingAlternative() != null) {
				// Sums persons over every non-removed post of this team with the same alternative,
				// so one post's update covers all of them.
				for (LodgingSubPostWrapper lspw : getParent().findLodgings(getLodgingAlternative()).without("removed")) {
					bookings += lspw.getPersons();
				}
				TeamLodgingWrapper tlw = new TeamLodgingWrapper(getParent().getTeam());
				tlw.requestLodgingAlternative(getLodgingAlternative(), bookings);
				tlw.clearEmpty();
				if (getLodgingAlternative().getForLodging() != null) {
					LodgingAlternative la = getLodgingAlternative();
					Lodging l = la.getForLodging();
					Team team = getParent().getTeam();					
					LodgingRegClubImpl club = LodgingRegClubImpl
							.getLodgingEntityByTeamAndLodging(team.getRegClub(), team, la, l);
					// A newly created dorm holds persons times room size; an existing dorm keeps
					// its own stored size.
					int size = la.getPersons() * la.getRoomSize();
					String name = la.getDescribedName(la.getEdition().getCup().getDefaultLanguage());
					List<Dorms> dorms = l.getDorms(la.getEdition(), name);
					Dorms d = Util.first(dorms);
					if (d == null) {
						d = EntityFactory.construct(DormsImpl.class, l, la.getEdition());
						d.addAllDays(la.getEdition());
						d.setName(name);
						d.setSize(size);
					} else {
						size = d.getSize();
					}
					List<Integer> booked = d.getDormNumbers(club, team);
					// The team needs bookings divided by size whole dorms; integer division drops
					// a remainder, so 10 persons with size 4 need 2 dorms. The loop runs up to the
					// larger of that need and the dorms already booked. It lodges a free dorm for
					// each index past the booked list and unlodges each booked dorm past the need.
					// With 3 booked, it unlodges booked index 2. The loop bound means at most one
					// branch runs per index.
					for (int i = 0; i < Math.max(bookings / size, booked.size()); i++) {
						if (i >= booked.size()) {
							d.lodge(club, team, d.getOrCreateFreeDorm());
						}
						if (i >= bookings / size) {
							d.unlodge(club, team, booked.get(i));
						}
					}					
				}
			}
		}
		// Runs even when the parent is not manifested.
		getParent().removeSuperfluousLodgingPersons();
	}

	@Override
	public void removeManifestation() {
		// Does nothing special.
	}

	public double getFixedPrice() {
		return post.getValue(LodgingSubFormImpl.LodgingFields.Price).getDouble();
	}

	public void setFixedPrice(double price) {
		post.getValue(LodgingSubFormImpl.LodgingFields.Price).set(price);
	}

	public boolean hasFixedPrice() {
		// A price counts only when it is set and greater than 0.
		return post.getValue(LodgingSubFormImpl.LodgingFields.Price).hasValue() && getFixedPrice() > 0;
	}

	public void setBookingGroupId(String bookingGroupId) {
		post.getValue(LodgingSubFormImpl.LodgingFields.BookingGroupId).set(bookingGroupId);
	}

	public String getBookingGroupId() {
		return post.getValue(LodgingSubFormImpl.LodgingFields.BookingGroupId).get();
	}

	public PostCollection<LodgingExtraSubPostWrapper> getLodgingExtras() {
		return getSubPosts(getForm().getLodgingExtraSubForm());
	}

	public LodgingExtraSubPostWrapper findLodgingExtra(LodgingAlternativeExtra extra, String...criterias) { 
		// With no criteria, every extra sub-post is searched, and the first one related to the
		// given extra is returned, or null.
		PostCollection<LodgingExtraSubPostWrapper> posts = getLodgingExtras().where(criterias);
		for (LodgingExtraSubPostWrapper lodge : posts) {
			if (extra.equals(lodge.getLodgingAlternativeExtra())) {
				return lodge;
			}
		}
		return null;
	}

	public LodgingExtraSubPostWrapper addLodgingExtra(LodgingAlternativeExtra alt) {
		// Reuses an existing post for the extra instead of adding a duplicate. An existing post
		// matching "!remove" is returned as is, and any other is fronted first. A new post is
		// attached to this lodging post before its extra is related.
		LodgingExtraSubPostWrapper extra = findLodgingExtra(alt);
		if (extra == null) {
			extra = getForm().getLodgingExtraSubForm().createPost();
			extra.setParent(this);
			extra.setLodgingAlternativeExtra(alt);
		} else {
			if (extra.matches("!remove")) {
				return extra;
			} else { 
				extra.front();
			}
		}
		return extra;
	}

	public LodgingExtraSubPostWrapper removeLodgingExtra(LodgingAlternativeExtra alt) {
		// Returns the post found, after marking it removed, or null when none exists.
		LodgingExtraSubPostWrapper extra = findLodgingExtra(alt);
		if (extra != null) {
			removeLodgingExtra(extra);
		}
		return extra;
	}

	public void removeLodgingExtra(LodgingExtraSubPostWrapper extra) {
		extra.setRemoved();
	}

}
