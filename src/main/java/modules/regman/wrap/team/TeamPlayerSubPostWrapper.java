/*
 * Wraps one player's registration post inside a team registration, reading and writing each player
 * field as a post setting keyed by a TeamPlayerFields constant or by question id. The post is
 * manifested as a Player entity under the parent team's Team. Each status change or update copies
 * the fields onto that entity and, when the cup uses the SportWay module, pushes it there too.
 * OverageWrapper compares the player's age with the category age and stores the request, status
 * and decision for an overage player. It also mails the decision and reruns the checks in bulk,
 * walking from clubs to teams to players with nested progress reporting. The age-check methods
 * record an approval as six settings, with the approver stored as Gson JSON.
 */
package modules.regman.wrap.team;

import com.google.gson.Gson;

import common.Birthdate;
import common.ProgressListener;
import common.T;
import common.Util;
import common.cache.Cached;
import common.cache.Taints;
import common.context.Context;
import common.log.Logga;
import common.mail.MailBuilder;
import common.mail.Mailer;
import common.mail.TextMailManager;
import common.mail.util.Receiver;
import common.name.Format;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameValueHolder;
import common.sportway.SportWayManager;
import common.task.LocalWhenDeveloping;
import common.task.StringTaskResult;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskResult;

import db.Query;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

import modules.EntityFactory;
import modules.common.iface.Setting;
import modules.common.iface.User;
import modules.common.iface.messages.Mail;
import modules.common.iface.messages.Message;
import modules.common.impl.UserImpl;
import modules.common.impl.messages.util.MessageActor;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.CupAdmin;
import modules.cup.iface.Edition;
import modules.cup.iface.Player;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.impl.PlayerImpl;
import modules.regman.collection.PostCollection;
import modules.regman.iface.CupForm;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.PlayerQuestion;
import modules.regman.iface.Post;
import modules.regman.iface.PostRevision;
import modules.regman.iface.Revision;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.impl.PostImpl;
import modules.regman.impl.forms.team.TeamPlayerSubFormImpl;
import modules.regman.wrap.SubPostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.economy.OverageRequestMoneyWrapper;
import modules.web.core.rest.RegResource;
import modules.web.core.rest.model.reg.ExternalTeamPlayerPost;
import modules.web.core.rest.providers.Externalizer;
import modules.web.core.util.generator.UrlGenerator;
import modules.web.tools.WebTool;

import org.apache.commons.lang.StringUtils;

public class TeamPlayerSubPostWrapper extends
		SubPostWrapper<TeamSubPostWrapper> {

	private static final long serialVersionUID = -4295059449891034707L;

	/**
	 * Compares the birth date text with the player posts view case-insensitively, within one form;
	 * the birth date goes inside the quoted '%s' literal, so getByBirthDate passes it through
	 * quoteLiteral first.
	 */
	@Cached(Taints.post)
	private static Query query_byBirthDateAndForm = new Query(
			TeamPlayerSubPostWrapper.class, 1,
			"SELECT * FROM regman.view_playerposts "
					+ "WHERE lower('%s') = lower(birthDate::text) AND formId = %d");

	/**
	 * Returns every player post in the form whose stored birth date text equals the argument
	 * ignoring case, for example "2010-05-03"; an unmatched date gives an empty collection built
	 * from the empty list.
	 */
	public static PostCollection<TeamPlayerSubPostWrapper> getByBirthDate(
			String birthDate, TeamPlayerSubFormImpl form) {
		List<Post> posts = query_byBirthDateAndForm.getEntities(Post.class,
				quoteLiteral(birthDate), form);
		return new PostCollection<TeamPlayerSubPostWrapper>(posts);
	}

	/**
	 * Doubles each single quote so the value stays inside the SQL string literal, for example
	 * O'Neil becomes O''Neil; null is passed on unchanged.
	 */
	private static String quoteLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Shared by ageCheck_approve and ageCheck_getApprovedBy to turn AgeCheckApprovedBy into the
	 * JSON text held in the AgeCheck_ApprovedBy setting and back.
	 */
	private static Gson gson = new Gson();

	/**
	 * Stored as an enum in the OverageStatus setting; getStatus maps an unset setting to None.
	 */
	public static enum OverageRequestStatus {
		None, Invalid, Pending, Approved, Rejected;

		/**
		 * Each constant has its own translated label; the trailing empty string is only reached by
		 * a constant that lacks a branch here.
		 */
		public String toSvenska() {
			if (this == None)
				return T.T("Ej överårig");
			else if (this == Invalid)
				return T.T("Överårig: Ej ansökt");
			else if (this == Pending)
				return T.T("Överårig: Ansökt");
			else if (this == Approved)
				return T.T("Överårig: Godkänd");
			else if (this == Rejected)
				return T.T("Överårig: Nekad");
			return "";
		}
	}

	/**
	 * Run through TaskManager.runUnhandled by OverageWrapper.getReceiptUrl, which turns any
	 * failure into an empty string.
	 */
	@LocalWhenDeveloping
	public static class GetReceiptUrlTask extends Task {

		private static final long serialVersionUID = -9174835929358566324L;

		private TeamPlayerSubPostWrapper tpspw;

		public GetReceiptUrlTask(TeamPlayerSubPostWrapper tpspw) {
			this.tpspw = tpspw;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			// Builds the REST model of the post and lets Externalizer rewrite its paths, so the
			// receipt path is read in the same form the REST layer exposes.
			ExternalTeamPlayerPost etpp = new ExternalTeamPlayerPost(tpspw);
			new Externalizer().externalizePaths(etpp);

			String url = etpp.overageInfo.receiptUrl;
			// With no receipt path, the result carries a null string rather than failing.
			if (url != null) {
				// The path is first secured against this post, then prefixed with the club
				// registration's language, the cup id and the rest flag before the full URL is
				// produced.
				url = RegResource.getSecureUrl(url, tpspw.getPost());
				UrlGenerator urlGenerator = new UrlGenerator();
				urlGenerator.getIdsGenerator().lang(
						tpspw.getParent().getParent().getLanguage());
				urlGenerator.getIdsGenerator().cup(
						tpspw.getParent().getParent().getForm().getEdition()
								.getCup().getId());
				urlGenerator.getIdsGenerator().rest(true);
				urlGenerator.path(url);
				return new StringTaskResult(urlGenerator.getUrl());
			} else {
				return new StringTaskResult(null);
			}
		}
	}

	/**
	 * Holds only the player wrapper; every getter reads the post's settings afresh, so a new
	 * instance from getOverageWrapper always sees current values.
	 */
	public static class OverageWrapper {
		private TeamPlayerSubPostWrapper tpspw;

		/**
		 * Removed clubs, teams and players are dropped at each level. Each level opens its own
		 * progress section sized by its item count, and a finished inner section counts as one
		 * unit of its parent. For example, two clubs with three teams each give an outer total of
		 * 2 and a total of 3 per club.
		 */
		public static void updateAll(ProgressListener pl,
				PostCollection<RegClubPostWrapper> rcpwCollection) {
			Format formats = Context.getContext().getCup().getFormats();
			// The team name format is resolved once and reused for every team label in the
			// progress text.
			String tspwFormat = formats.format("<*'tspw_cat'*>");

			rcpwCollection = rcpwCollection.without("removed");
			pl.begin(
					T.T("Uppdaterar dispensregler för alla anmälningar"),
					"",
					rcpwCollection.size());
			for (RegClubPostWrapper rcpw : rcpwCollection) {
				PostCollection<TeamSubPostWrapper> tspwCollection = rcpw
						.getTeams().without("removed");
				pl.begin(
						T.T("Uppdaterar dispensregler för alla lag i ")
								+ rcpw.getName().get("name"), "",
						tspwCollection.size());
				for (TeamSubPostWrapper tspw : tspwCollection) {
					PostCollection<TeamPlayerSubPostWrapper> tpspwCollection = tspw
							.getPlayers().without("removed");
					pl.begin(
							T.T("Uppdaterar dispensregler för alla spelare i lag: ")
									+ tspw.getName().format(tspwFormat), "",
							tpspwCollection.size());
					for (TeamPlayerSubPostWrapper tpspw : tpspwCollection) {
						tpspw.getOverageWrapper().update();
						pl.work(1);
					}
					pl.end(null);
					pl.work(1);
				}
				pl.end(null);
				pl.work(1);
			}
			pl.end(null);
		}

		/**
		 * Same walk as the other updateAll, but only players in teams whose category id is in the
		 * given set are updated.
		 */
		public static void updateAll(ProgressListener pl,
				PostCollection<RegClubPostWrapper> rcpwCollection,
				Set<Category> categories) {
			// Categories are reduced to ids because teams are matched by getCategoryId.
			final List<Integer> categoryIds = Util.convertList(categories,
					new Util.Converter<Category, Integer>() {

						@Override
						public Integer convert(Category cat) {
							return cat.getId();
						}
					});

			Format formats = Context.getContext().getCup().getFormats();
			String tspwFormat = formats.format("<*'tspw_cat'*>");

			rcpwCollection = rcpwCollection.without("removed");
			pl.begin(
					T.T("Uppdaterar dispensregler för lag som påverkas"),
					"",
					rcpwCollection.size());
			for (RegClubPostWrapper rcpw : rcpwCollection) {
				PostCollection<TeamSubPostWrapper> tspwCollection = rcpw
						.getTeams().without("removed");
				pl.begin(
						T.T("Uppdaterar dispensregler för lag i ")
								+ rcpw.getName().get("name"), "",
						tspwCollection.size());
				for (TeamSubPostWrapper tspw : tspwCollection) {
					if (categoryIds.contains(tspw.getCategoryId())) {
						PostCollection<TeamPlayerSubPostWrapper> tpspwCollection = tspw
								.getPlayers().without("removed");
						pl.begin(
								T.T("Uppdaterar dispensregler för alla spelare i lag: ")
										+ tspw.getName().format(tspwFormat), "",
								tpspwCollection.size());
						for (TeamPlayerSubPostWrapper tpspw : tpspwCollection) {
							tpspw.getOverageWrapper().update();
							pl.work(1);
						}
						pl.end(null);
					}
					// Counted for every team, matched or not, so the club section still reaches
					// its full size.
					pl.work(1);
				}
				pl.end(null);
				pl.work(1);
			}
			pl.end(null);
		}

		public OverageWrapper(TeamPlayerSubPostWrapper tpspw) {
			this.tpspw = tpspw;
		}

		/**
		 * Without a BirthDate field on the form nobody is overage. Otherwise the comparison is
		 * strict: with category age 12, a player aged 12 is not overage and one aged 13 is.
		 */
		public boolean isOverage() {
			if (tpspw.getForm().getPlayerFields()
					.contains(TeamPlayerFields.BirthDate)) {
				int categoryAge = tpspw.getParent().getCategory().getAge();
				int playerAge = calcPlayerAge();
				return playerAge > categoryAge;
			} else {
				return false;
			}
		}

		/**
		 * The edition sits two parent forms up. The form's PlayerAgeStrategy turns the edition's
		 * first date into the reference date, and the age is the stored birth date's age on that
		 * date.
		 */
		public int calcPlayerAge() {
			Edition edition = tpspw.getForm().getParentForm().getParentForm()
					.getEdition();
			TeamPlayerSubFormImpl.PlayerAgeStrategy strategy = tpspw.getForm()
					.getPlayerAgeStrategy().getEnum();
			Date date = TeamPlayerSubFormImpl.PlayerAgeStrategy.calcPlayerAgeStartDate(strategy,
					edition.getFirstDate());
			return new Birthdate(tpspw.getBirthDate()).getAge(date);
		}

		public OverageRequestStatus getStatus() {
			return tpspw.getPost().getValue(TeamPlayerFields.OverageStatus)
					.<OverageRequestStatus> getEnum(OverageRequestStatus.None);
		}

		public void setStatus(OverageRequestStatus status) {
			tpspw.getPost().getValue(TeamPlayerFields.OverageStatus)
					.setEnum(status);
		}

		/**
		 * True only for non-empty text, since StringUtils.isEmpty treats both null and "" as
		 * empty.
		 */
		public boolean hasRequest() {
			return !StringUtils.isEmpty(tpspw.getPost()
					.getValue(TeamPlayerFields.OverageRequest).get());
		}

		public String getRequest() {
			return tpspw.getPost().getValue(TeamPlayerFields.OverageRequest)
					.get();
		}

		public void setRequest(String request) {
			tpspw.getPost().getValue(TeamPlayerFields.OverageRequest)
					.set(request);
		}

		public String getDecision() {
			return tpspw.getPost().getValue(TeamPlayerFields.OverageDecision)
					.get();
		}

		public void setDecision(String decision) {
			tpspw.getPost().getValue(TeamPlayerFields.OverageDecision)
					.set(decision);
		}

		/**
		 * Runs unconditionally: first the parent team's checkPlayerAges for this player, then the
		 * overage fee wrapper's update, even for a player who is not overage.
		 */
		public void update() {
			tpspw.getParent().checkPlayerAges(tpspw);
			getRequestMoneyWrapper().update();
		}

		/**
		 * Any exception from the task is logged through Logga.Crash and gives "", while a post
		 * without a receipt gives null.
		 */
		public String getReceiptUrl() {
			try {
				StringTaskResult result = (StringTaskResult) TaskManager.me()
						.runUnhandled(new GetReceiptUrlTask(tpspw));
				return result.getString();
			} catch (Exception e) {
				Logga.Crash(e);
				return "";
			}
		}

		/**
		 * Returns null while the status is None, so the "overage" entry of the player's name is
		 * null. The receipt URL is resolved only when that entry is read, since it runs a task.
		 */
		public Name getName() {
			if (getStatus() != OverageRequestStatus.None) {
				CompositeName name = new CompositeName();
				name.add("status",
						NameValueHolder.setting(tpspw.getPost().getValue(
								TeamPlayerFields.OverageStatus)));
				name.add("decision",
						NameValueHolder.setting(tpspw.getPost().getValue(
								TeamPlayerFields.OverageDecision)));
				name.add("request",
						NameValueHolder.setting(tpspw.getPost().getValue(
								TeamPlayerFields.OverageRequest)));
				name.add("receiptUrl", new NameValueHolder() {

					@Override
					public String get() {
						return OverageWrapper.this.getReceiptUrl();
					}
				});
				return name;
			}
			return null;
		}

		/**
		 * Only Approved or Rejected trigger a mail; any other status returns without sending.
		 */
		public void sendStatusMail(Receiver receiver) {
			if (getStatus() == OverageRequestStatus.Approved
					|| getStatus() == OverageRequestStatus.Rejected) {
				RegClubPostWrapper rcpw = tpspw.getParent().getParent();
				CupForm<?> cupForm = rcpw.getForm();

				Edition edition = cupForm.getEdition();
				SubCup subcup = cupForm.getSubCup();

				Cup cup = edition.getCup();
				// These names fill the OverageDecision text mail template for the receiver's
				// language.
				CompositeName name = new CompositeName();
				name.add("player", tpspw.getName());
				name.add("cup", cup.getName());
				name.add("edition", edition.getName());
				name.add("receiver", receiver.getName());

				TextMailManager mailMan = new TextMailManager(cup, edition,
						subcup, receiver.getLanguage());
				TextMailManager.TextMail textMail = mailMan
						.getTextMail(TextMailManager.TextMailPath.OverageDecision);
				textMail.setName(name);
				String subject = textMail.getSubject();
				String body = textMail.getBody();
				subject = WebTool.renderWiki(subject, cup, edition, subcup,
						receiver.getLanguage(), false);
				body = body.replace("@", "@@");
				body = WebTool.renderWiki(body, cup, edition, subcup,
						receiver.getLanguage(), false);

				// Sent as an OverageDecision system mail from the cup's actor, tagged with the
				// cup, the club post and the registered club before it is handed to Mailer.
				Mail mail = new MailBuilder(cup, edition, subcup)
						.systemMail(TextMailManager.TextMailPath.OverageDecision).buildMail(
								/* from */MessageActor.make(cup, false),
								/* to */receiver, /* subject */subject,
								/* body */body);
				mail.tag(cup);
				mail.tag(rcpw.getPost());
				mail.tag(rcpw.getRegClub());
				Mailer.mail(mail);
			}
		}

		/**
		 * A new wrapper is built on every call.
		 */
		public OverageRequestMoneyWrapper getRequestMoneyWrapper() {
			return new OverageRequestMoneyWrapper(tpspw);
		}
	}

	/**
	 * Sorts ascending by order. Constants sharing order 99 compare equal, so their relative order
	 * is left to the sort.
	 */
	public static class TeamPlayerFieldsComparator implements
			Comparator<TeamPlayerFields> {

		@Override
		public int compare(TeamPlayerFields o1, TeamPlayerFields o2) {
			return o1.order - o2.order;
		}

	}

	/**
	 * Keys of the player settings. The order value, not the declaration order, sets the display
	 * sequence: Name 1, ShirtNr 2, Email 3. Constants with order 99 and a null human name are
	 * internal values.
	 */
	public static enum TeamPlayerFields {
		Name(1, T.T("Namn")), //
		Email(3, T.T("Epost")), //
		BirthDate(4, T.T("Födelsedatum")), //
		Height(5, T.T("Längd")), //
		ShirtNr(2, T.T("Tröjnummer")), //
		PassportNr(6, T.T("Passnummer")), //
		OtherClub(7, T.T("Gästspelare från annan förening")), //

		IsPublic(99, T.T("Visa publikt")), //

		LodgingAlternativeChoice(99, null), //
		LodgingAlternativeId(99, null), //

		OverageStatus(99, null), //
		OverageRequest(99, null), //
		OverageDecision(99, null), //

		AgeCheck_Approved(99, null), //
		AgeCheck_CheckType(99, null), //
		AgeCheck_Context(99, null), //
		AgeCheck_ApprovedBy(99, null), //
		AgeCheck_ApprovedAtPlace(99, null), //
		AgeCheck_ApprovedDate(99, null);

		private int order;
		private String humanName;

		TeamPlayerFields(int order, String humanName) {
			this.order = order;
			this.humanName = humanName;
		};

		public String human() {
			return humanName;
		}
	}

	public TeamPlayerSubPostWrapper(Post post) {
		super(post);
	}

	/**
	 * The age entry is computed only when read. The overage entry is null while no overage status
	 * is set.
	 */
	@Override
	public Name getName() {
		CompositeName name = new CompositeName();
		name.add("name", getNameString());
		name.add("birthDate", getBirthDate());
		name.add("age", new NameValueHolder() {

			@Override
			public String get() {
				return T.nr(TeamPlayerSubPostWrapper.this.getOverageWrapper().calcPlayerAge());
			}
		});
		name.add("height", getHeight());
		name.add("passportNr", getPassportNr());
		name.add("otherClub", getOtherClub());
		name.add("email", getEmail());
		name.add("shirtNbr", getShirtNr());
		name.add("overage", getOverageWrapper().getName());
		name.add("team", getParent().getName());
		return name;
	}

	@Override
	public TeamPlayerSubFormImpl getForm() {
		return (TeamPlayerSubFormImpl) super.getForm();
	}

	/**
	 * Null until the post has been manifested, which is what isManifested tests.
	 */
	public Player getPlayer() {
		return (Player) getEntity(PostImpl.RelationTypes.Player);
	}

	/**
	 * With no Team behind the parent, nothing is created and null is returned. An existing related
	 * player is reused; otherwise one is built and related first, because updateManifestation does
	 * nothing until the relation exists.
	 */
	@Override
	protected Player doManifest() {
		Team team = getParent().getTeam();
		if (team != null) {
			Player player = getPlayer();
			if (player == null) {
				player = PlayerImpl.construct(team);
				relateEntityPost(player, PostImpl.RelationTypes.Player);
			}
			updateManifestation();
			return player;
		}
		return null;
	}

	/**
	 * Wraps the parent post afresh on every call.
	 */
	@Override
	public TeamSubPostWrapper getParent() {
		return new TeamSubPostWrapper(getParentPost());
	}

	@Override
	public boolean isManifested() {
		return getPlayer() != null;
	}

	/**
	 * No-op without a related player or a parent Team. An unset public flag is treated as public
	 * here, unlike isPublicPrimitive, which reads it as false.
	 */
	@Override
	public void updateManifestation() {
		if (!isManifested())
			return;

		Team team = getParent().getTeam();
		if (team != null) {
			Player player = getPlayer();

			player.setName(getNameString());
			player.setEmail(getEmail());
			player.setBirthDate(getBirthDate());
			player.setHeight(getHeight());
			player.setShirtNr(getShirtNr());
			// Players without an explicit choice are shown publicly
			Boolean isPublic = isPublic();
			if (isPublic == null)
				isPublic = true;
			player.setIsPublic(isPublic);

			if (Context.getContext().getCup().uses(Cup.Modules.sportway)) {
				SportWayManager.me().sendPlayer(player);
			}
		}
	}

	/**
	 * Any status change re-copies the post's fields onto the player.
	 */
	@Override
	protected void doSetStatus(Revision.Status status, PostRevision revision) {
		updateManifestation();
	}

	/**
	 * Records a REMOVE action and a PENDING status on the post, then deletes the player entity at
	 * once rather than waiting for the revision.
	 */
	@Override
	public void setRemoved() {
		front(Revision.Action.REMOVE);
		setStatus(Revision.Status.PENDING);
		removeManifestation();
	}

	/**
	 * The id is read before remove so SportWay can still be told which player went. The relation
	 * is dropped before the entity is removed, and the SportWay call only runs when a cup is in
	 * context.
	 */
	@Override
	public void removeManifestation() {
		Player player = getPlayer();
		if (player != null) {
			int playerId = player.getId();
			unrelateEntityPost(player);
			player.remove();
			if (Context.getContext().getCup() != null && Context.getContext().getCup().uses(Cup.Modules.sportway)) {
				Edition edition = getForm().getParentForm().getParentForm().getEdition();
				SportWayManager.me().sendRemovePlayer(playerId, edition);
			}
		}
	}

	/**
	 * Not cached; each call wraps this post anew.
	 */
	public OverageWrapper getOverageWrapper() {
		return new OverageWrapper(this);
	}

	/**
	 * Compares registration time and limit as milliseconds. A registration exactly at the limit is
	 * not late, and a form without a limit never reports late additions.
	 */
	public boolean wasAddedAfterTimeLimit() {
		if (getForm().getTimeLimit().hasValue()) {
			return getPost().getRegistrationDate().getTime() > getForm()
					.getTimeLimit().getLong();
		} else {
			return false;
		}
	}

	public Integer getShirtNr() {
		return getPost().getValue(TeamPlayerFields.ShirtNr).getInteger();
	}

	/**
	 * Null clears the setting instead of storing a value; height, other club and passport number
	 * follow the same rule.
	 */
	public void setShirtNr(Integer nr) {
		Setting setting = getPost().getValue(TeamPlayerFields.ShirtNr);
		if (nr != null)
			setting.set(nr.intValue());
		else
			setting.clear();
	}

	public Integer getHeight() {
		return getPost().getValue(TeamPlayerFields.Height).getInteger();
	}

	public void setHeight(Integer height) {
		Setting setting = getPost().getValue(TeamPlayerFields.Height);
		if (height != null)
			setting.set(height.intValue());
		else
			setting.clear();
	}

	public String getOtherClub() {
		return getPost().getValue(TeamPlayerFields.OtherClub).get();
	}

	public void setOtherClub(String oc) {
		Setting setting = getPost().getValue(TeamPlayerFields.OtherClub);
		if (oc != null)
			setting.set(oc);
		else
			setting.clear();
	}

	public String getPassportNr() {
		return getPost().getValue(TeamPlayerFields.PassportNr).get();
	}

	public void setPassportNr(String nr) {
		Setting setting = getPost().getValue(TeamPlayerFields.PassportNr);
		if (nr != null)
			setting.set(nr);
		else
			setting.clear();
	}

	/**
	 * Collapses the three states to a primitive, with unset counting as false.
	 */
	public boolean isPublicPrimitive() {
		return Util.coalesce(isPublic(), false);
	}

	/**
	 * Three-state: true or false when set, null when the setting has no value.
	 */
	public Boolean isPublic() {
		Setting setting = getPost().getValue(TeamPlayerFields.IsPublic);
		if (setting.hasValue())
			return setting.isTrue();
		else
			return null;
	}

	public void setIsPublic(boolean isPublic) {
		getPost().getValue(TeamPlayerFields.IsPublic).set(isPublic);
	}

	public void clearIsPublic() {
		getPost().getValue(TeamPlayerFields.IsPublic).clear();
	}

	public String getNameString() {
		return getPost().getValue(TeamPlayerFields.Name).get();
	}

	public void setName(String name) {
		getPost().getValue(TeamPlayerFields.Name).set(name);
	}

	public String getEmail() {
		return getPost().getValue(TeamPlayerFields.Email).get();
	}

	public void setEmail(String email) {
		getPost().getValue(TeamPlayerFields.Email).set(email);
	}

	/**
	 * The year is parsed by Birthdate from the stored birth date string.
	 */
	public int getBirthYear() {
		return new Birthdate(getBirthDate()).getBirthYear();
	}

	public String getBirthDate() {
		return getPost().getValue(TeamPlayerFields.BirthDate).get();
	}

	public void setBirthDate(String birthdate) {
		getPost().getValue(TeamPlayerFields.BirthDate).set(birthdate);
	}

	/**
	 * Blank input clears the date. With filterPersonnr, dashes are removed and anything longer
	 * than 8 characters loses its last 4: "20100503-1234" becomes "20100503" and "100503-1234"
	 * becomes "100503", while "2010-05-03" becomes "20100503" and keeps its length.
	 */
	public void setBirthDate(String birthDate, boolean filterPersonnr) {
		if (StringUtils.isBlank(birthDate))
			setBirthDate(null);
		else {
			if (filterPersonnr) {
				birthDate = birthDate.replaceAll("-", "");
				if (birthDate.length() > 8)
					birthDate = birthDate.substring(0, birthDate.length() - 4);
			}
			setBirthDate(birthDate);
		}
	}

	/**
	 * Addresses the player by name and email, in the language of the club registration, with the
	 * club post as the message context.
	 */
	public Receiver getReceiver() {
		return Receiver.full(
				new Message.PostOrCup(getParent().getParent()),
				getNameString(),
				getEmail(),
				null,
				getParent().getParent().getLanguage());
	}

	public boolean ageCheck_isApproved() {
		return getPost().getValue(TeamPlayerFields.AgeCheck_Approved).isTrue();
	}

	public static enum AgeCheckIDType {
		ID(T.T("ID")), PASSPORT(T.T("Pass")), PLAYERID(T.T("Spelar-ID")), OTHER(
				T.T("Annat"));

		private String human;

		AgeCheckIDType(String human) {
			this.human = human;
		}

		public String description() {
			return human;
		}
	}

	public static enum AgeCheckContext {
		APP, CLIENT;
	}

	/**
	 * Kept as JSON in the AgeCheck_ApprovedBy setting. inferName prefers the cup admin found
	 * through the user's email and returns "Unknown" when none matches. Without a userId it
	 * returns the stored name.
	 */
	public static class AgeCheckApprovedBy {
		public Integer userId;
		public String name;
		public String personNrHash;

		public String inferName(Cup cup) {
			if (userId != null) {
				User user = EntityFactory.get(userId.intValue(),
						UserImpl.class);
				CupAdmin admin = CupAdmin.getCupAdmin(cup,
						user.getEmail());
				if (admin != null) {
					return admin.getNameString();
				} else {
					return "Unknown";
				}
			} else {
				return name;
			}
		}
	}

	/**
	 * Writes all six age-check settings together, with the approval date as the current time in
	 * milliseconds.
	 */
	public void ageCheck_approve(AgeCheckIDType idType,
			AgeCheckContext context, AgeCheckApprovedBy approvedBy,
			String approvedAtPlace) {
		getPost().getValue(TeamPlayerFields.AgeCheck_Approved).set(true);
		getPost().getValue(TeamPlayerFields.AgeCheck_CheckType)
				.setEnum(idType);
		getPost().getValue(TeamPlayerFields.AgeCheck_Context).setEnum(context);
		String approvedByText = gson.toJson(approvedBy);
		getPost().getValue(TeamPlayerFields.AgeCheck_ApprovedBy).set(
				approvedByText);
		getPost().getValue(TeamPlayerFields.AgeCheck_ApprovedAtPlace).set(
				approvedAtPlace);
		getPost().getValue(TeamPlayerFields.AgeCheck_ApprovedDate).set(
				new Date().getTime());
	}

	public AgeCheckIDType ageCheck_getIDType() {
		return getPost().getValue(TeamPlayerFields.AgeCheck_CheckType).getEnum(
				AgeCheckIDType.class);
	}

	public AgeCheckContext ageCheck_getContext() {
		return getPost().getValue(TeamPlayerFields.AgeCheck_Context).getEnum(
				AgeCheckContext.class);
	}

	/**
	 * Gson returns null for null JSON text, so an unset approver gives null here.
	 */
	public AgeCheckApprovedBy ageCheck_getApprovedBy() {
		String json = getPost().getValue(TeamPlayerFields.AgeCheck_ApprovedBy)
				.get();
		return gson.fromJson(json, AgeCheckApprovedBy.class);

	}

	public String ageCheck_getApprovedAtPlace() {
		return getPost().getValue(TeamPlayerFields.AgeCheck_ApprovedAtPlace)
				.get();
	}

	public long ageCheck_getApprovedDate() {
		return getPost().getValue(TeamPlayerFields.AgeCheck_ApprovedDate)
				.getLong();
	}

	/**
	 * Clears exactly the six settings written by ageCheck_approve.
	 */
	public void ageCheck_clear() {
		getPost().getValue(TeamPlayerFields.AgeCheck_Approved).clear();
		getPost().getValue(TeamPlayerFields.AgeCheck_CheckType).clear();
		getPost().getValue(TeamPlayerFields.AgeCheck_Context).clear();
		getPost().getValue(TeamPlayerFields.AgeCheck_ApprovedBy).clear();
		getPost().getValue(TeamPlayerFields.AgeCheck_ApprovedAtPlace).clear();
		getPost().getValue(TeamPlayerFields.AgeCheck_ApprovedDate).clear();
	}

	/**
	 * Answers share one key per question whatever their type, for example id 42 gives
	 * "QuestionAnswer_42", so readers must use the getter matching the stored type.
	 */
	public void setQuestionAnswer(PlayerQuestion q, boolean answer) {
		getPost().getValue("QuestionAnswer_" + q.getId()).set(answer);
	}

	public void setQuestionAnswer(PlayerQuestion q, int answer) {
		getPost().getValue("QuestionAnswer_" + q.getId()).set(answer);
	}

	public void setQuestionAnswer(PlayerQuestion q, String answer) {
		getPost().getValue("QuestionAnswer_" + q.getId()).set(answer);
	}

	public String getQuestionAnswer(PlayerQuestion q) {
		return getPost().getValue("QuestionAnswer_" + q.getId()).get();
	}

	public int getQuestionAnswerNumber(PlayerQuestion q) {
		return getPost().getValue("QuestionAnswer_" + q.getId()).getInt();
	}

	public boolean getQuestionAnswerBoolean(PlayerQuestion q) {
		return getPost().getValue("QuestionAnswer_" + q.getId()).isTrue();
	}

	/**
	 * Looks up the option whose value matches the stored answer text.
	 */
	public PlayerQuestion.PlayerQuestionOption getQuestionAnswerOption(PlayerQuestion q) {
		return q.getOption(getQuestionAnswer(q));
	}

	public boolean hasQuestionAnswer(PlayerQuestion q) {
		return getPost().getValue("QuestionAnswer_" + q.getId()).hasValue();
	}

	public ExternalTeamPlayerPost.LodgingAlternativeChoice getLodgingAlternativeChoice() {
		return getPost().getValue(TeamPlayerFields.LodgingAlternativeChoice)
				.getEnum(ExternalTeamPlayerPost.LodgingAlternativeChoice.class);
	}

	/**
	 * Null clears the stored choice instead of saving an empty enum.
	 */
	public void setLodgingAlternativeChoice(ExternalTeamPlayerPost.LodgingAlternativeChoice lac) {
		if (lac == null) {
			getPost().getValue(TeamPlayerFields.LodgingAlternativeChoice)
					.clear();
		} else {
			getPost().getValue(TeamPlayerFields.LodgingAlternativeChoice).setEnum(lac);
		}
	}

	/**
	 * Returns null when no id is stored; otherwise the entity is loaded by that id.
	 */
	public LodgingAlternative getLodgingAlternative() {
		Integer id = getLodgingAlternativeId();
		if (id != null) {
			return EntityFactory.get(id.intValue(),
					LodgingAlternativeImpl.class);
		}
		return null;
	}

	public void setLodgingAlternative(LodgingAlternative la) {
		if (la == null) {
			getPost().getValue(TeamPlayerFields.LodgingAlternativeId).clear();
		} else {
			getPost().getValue(TeamPlayerFields.LodgingAlternativeId).set(
					la.getId());
		}
	}

	public Integer getLodgingAlternativeId() {
		return getPost().getValue(TeamPlayerFields.LodgingAlternativeId).getInteger();
	}
}
