/*
 * Holds the settings of the team player subform, which sits under a team subform, and views its
 * stored posts as player wrappers. Each getter reads a named value setting, and the enum-valued
 * ones are wrapped with a fallback value for when nothing is stored. PlayerAgeStrategy turns the
 * edition start into the cut-off date from which player ages are measured. When a player is
 * registered, notifyPlayerRegistered reads the notification address, the overage state and the
 * time limit to decide whether to mail an administrator. init stores the starting field layout and
 * overage strategy before calling the superclass init.
 */
package modules.regman.impl.forms.team;

import common.T;
import common.Util;
import common.mail.MailBuilder;
import common.mail.Mailer;
import common.mail.util.Receiver;
import common.name.Nameable;

import db.DataSet;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import modules.common.EntityTable;
import modules.common.iface.EnumSetting;
import modules.common.iface.Setting;
import modules.common.iface.messages.Mail;
import modules.common.impl.EnumSettingImpl;
import modules.common.impl.LanguageImpl;
import modules.common.impl.messages.util.MessageActor;
import modules.cup.iface.Cup;
import modules.regman.iface.Post;
import modules.regman.iface.RegClubForm;
import modules.regman.impl.forms.SubFormImpl;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper.TeamPlayerFields;

@EntityTable("regman.forms")
public class TeamPlayerSubFormImpl extends SubFormImpl<TeamPlayerSubPostWrapper, TeamSubFormImpl> {
	private static final long serialVersionUID = 4056864041161464050L;
	
	
	/**
	 * How overage players are handled: accept all, accept none, or require teams to apply for an
	 * exemption; description holds the translated label shown for each choice.
	 */
	public static enum OverageStrategy {
		Allow(T.T("Godkänn alla")),
		Deny(T.T("Godkänn inga")),
		Request(T.T("Lagen måste ansöka om dispens"));
		
		public String description;
		OverageStrategy(String description) {
			this.description = description;
		}
	}
	
	public static enum OverageRequestRepayStrategy {
		/** Do not repay overage requests */
		Never,
		/** Repay overage request on rejection only */
		OnRejection
	}
	
	public static enum PlayerAgeStrategy {
		EditionStart,
		CalendarYear,
		SchoolYear,
		PreviousCalendarYear,
		EndOfCalendarYear,
		OriginDependent;
		
		/**
		 * Derives the age cut-off from the edition start date. For a start in year N, CalendarYear
		 * gives 31 December of N-1, PreviousCalendarYear gives 31 December of N-2 and
		 * EndOfCalendarYear gives 31 December of N, each at midnight. EditionStart returns the
		 * given date unchanged, and OriginDependent has no case of its own, so it also falls
		 * through to returning startDate.
		 */
		public static Date calcPlayerAgeStartDate(PlayerAgeStrategy strategy, Date startDate) {
			switch (strategy) {
			case CalendarYear: {
				// A fresh Calendar uses the JVM's default time zone, so the midnight set below is
				// midnight in that zone.
				Calendar c = Calendar.getInstance();
				c.setTime(startDate);
				c.add(Calendar.YEAR, -1);
				c.set(Calendar.DATE, 31);
				c.set(Calendar.MONTH, Calendar.DECEMBER);
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.set(Calendar.MINUTE, 0);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
				return c.getTime();
			}
			case EndOfCalendarYear: {
				Calendar c = Calendar.getInstance();
				c.setTime(startDate);
				c.set(Calendar.DATE, 31);
				c.set(Calendar.MONTH, Calendar.DECEMBER);
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.set(Calendar.MINUTE, 0);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
				return c.getTime();
			}
			case PreviousCalendarYear: {
				Calendar c = Calendar.getInstance();
				c.setTime(startDate);
				c.add(Calendar.YEAR, -2);
				c.set(Calendar.DATE, 31);
				c.set(Calendar.MONTH, Calendar.DECEMBER);
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.set(Calendar.MINUTE, 0);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
				return c.getTime();
			}
			// School years begin on 1 September: a start in October of year N yields 1 September
			// of N, and a start in March of year N yields 1 September of N-1.
			case SchoolYear: {
				Calendar c = Calendar.getInstance();
				c.setTime(startDate);
				c.set(Calendar.DATE, 1);
				if (c.get(Calendar.MONTH) >= Calendar.SEPTEMBER)
					c.set(Calendar.MONTH, Calendar.SEPTEMBER);
				else {
					// Before September the current school year began the previous autumn, hence
					// the step back one year.
					c.add(Calendar.YEAR, -1);
					c.set(Calendar.MONTH, Calendar.SEPTEMBER);
				}
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.set(Calendar.MINUTE, 0);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
				return c.getTime();
			}
			case EditionStart:
			default:
				return startDate;
			}
		}
	}

	public TeamPlayerSubFormImpl(DataSet rs) {
		super(rs);
	}

	@Override
	public TeamPlayerSubPostWrapper wrap(Post post) {
		return new TeamPlayerSubPostWrapper(post);
	}
	
	/**
	 * Preset player layouts. The five flags tell which of name, email, shirt number, birth date
	 * and height each preset collects, and they match the field lists that getPlayerFields derives
	 * for the same preset.
	 */
	public static enum PlayerInfoTypes {
		ShirtNameBirth(true,  false, true,  true,  false),
		NameEmailBirth(true,  true,  false, true,  false),
		NameShirtHeight(true, false, true,  false, true);
		
		public boolean hasName;
		public boolean hasEmail;
		public boolean hasShirtnr;
		public boolean hasBirth;
		public boolean hasHeight;
		
		PlayerInfoTypes(boolean name, boolean email, boolean shirtnr, boolean birth, boolean height) {
			hasName    = name;
			hasEmail   = email;
			hasShirtnr = shirtnr;
			hasBirth   = birth;
			hasHeight  = height;
		}
	}
	
	/**
	 * Preset selector stored under PlayerInfoType, falling back to ShirtNameBirth when no value is
	 * stored.
	 */
	private EnumSetting<PlayerInfoTypes> getPlayerInfoType() {
		return new EnumSettingImpl<PlayerInfoTypes>(getValueSetting("PlayerInfoType"), PlayerInfoTypes.ShirtNameBirth);
	}
	
	/**
	 * An explicit PlayerFields list takes priority. The preset is consulted only when that list is
	 * unset, so a layout saved through setPlayerFields overrides the preset entirely.
	 */
	public java.util.List<TeamPlayerSubPostWrapper.TeamPlayerFields> getPlayerFields() {
		Setting s = getValueSetting("PlayerFields");
		if (s.hasValue())
			return s.getEnumList(TeamPlayerSubPostWrapper.TeamPlayerFields.class);
		else {
			PlayerInfoTypes playerInfoType = getPlayerInfoType().getEnum();
			switch (playerInfoType) {
				case ShirtNameBirth:
					return Util.list(TeamPlayerFields.Name, TeamPlayerFields.ShirtNr, TeamPlayerFields.BirthDate);
				case NameEmailBirth:
					return Util.list(TeamPlayerFields.Name, TeamPlayerFields.Email, TeamPlayerFields.BirthDate);
				case NameShirtHeight:
					return Util.list(TeamPlayerFields.Name, TeamPlayerFields.ShirtNr, TeamPlayerFields.Height);
				// Any other preset gets the same layout as ShirtNameBirth.
				default:
					return Util.list(TeamPlayerFields.Name, TeamPlayerFields.ShirtNr, TeamPlayerFields.BirthDate);
			}
		}
	}
	
	public void setPlayerFields(java.util.List<TeamPlayerSubPostWrapper.TeamPlayerFields> f) {
		Setting s = getValueSetting("PlayerFields");
		s.setEnumList(f);
	}
	
	public Setting getShouldImportPlayers() {
		return getValueSetting("ShouldImportPlayers");
	}
	
	public Setting getShowMatchnumberFieldInParticipantsList() {
		return getValueSetting("ShowMatchnumberFieldInParticipantsList");
	}
	
	public Setting getShouldAdminPlay() {
		return getValueSetting("ShouldAdminPlay");
	}
	
	public Setting getMaxCount() {
		return getValueSetting("max");
	}
	
	/**
	 * Compared as epoch milliseconds: notifyPlayerRegistered checks getLong() against
	 * System.currentTimeMillis().
	 */
	public Setting getTimeLimit() {
		return getValueSetting("timeLimit");
	}
	
	/**
	 * Falls back to Allow when unset; init also stores Allow explicitly.
	 */
	public EnumSetting<OverageStrategy> getOverageStrategy() {
		return new EnumSettingImpl<OverageStrategy>(getValueSetting("overageStrategy"), OverageStrategy.Allow);
	}
	
	public Setting getOverageRequestCost() {
		return getValueSetting("overageRequestCost");
	}
	
	public Setting getOverageRequestCostVatPercentage() {
		return getValueSetting("overageRequestCostVatPercentage");
	}
	
	public EnumSetting<OverageRequestRepayStrategy> getOverageRequestRepayStrategy() {
		return new EnumSettingImpl<OverageRequestRepayStrategy>(getValueSetting("overageRequestRepayStrategy"), OverageRequestRepayStrategy.Never);
	}
	
	/**
	 * Address that receives both notification mails in notifyPlayerRegistered; when it has no
	 * value, neither mail is sent.
	 */
	public Setting emailOverageNotificationTo() {
		return getValueSetting("emailOverageNotification");
	}

	/**
	 * Notify that a team player was registered.
	 * @param tpspw TeamPlayerSubPostWrapper of the newly added player.
	 * @param added Whether the player was added or updated. Unused for now.
	 */
	public void notifyPlayerRegistered(TeamPlayerSubPostWrapper tpspw, boolean added) {
		// Both mail branches below require this address. They are checked independently, so a
		// single registration can produce both an overage mail and a late-registration mail.
		Setting s = emailOverageNotificationTo();
		
		// Check if this is an overage player, if so, send email to configured email
		if (s.hasValue()) {
			if (tpspw.getOverageWrapper().isOverage()) {
				// The player post's parent is the team post, and that post's parent leads to the
				// club form. The club form supplies the edition, the cup and the sub cup used to
				// build the mail.
				RegClubForm<?> f = tpspw.getParent().getParent().getForm();
				Cup c = f.getEdition().getCup();
				// The team name is formatted with its category name in parentheses and is used in
				// both the subject and the body.
				String teamName = Nameable.format(tpspw.getParent().getName(),c,"<*'tspw_simple'*> (<'category.name'>)");
				String email = s.get();
				String name = tpspw.getNameString();
				// The arguments pair with the X, Y and Z placeholders in the template: team name,
				// player name and birth date.
				String message = T.T("Hej! <br/>En överårig spelare registrerades i X. <br/><br/>Namn: Y <br/>Födelsedatum: Z <br/><br/>MVH, CupManager",
								teamName, name, tpspw.getBirthDate());
				
				MailBuilder mb = new MailBuilder(c,f.getEdition(),f.getSubCup());
				// The receiver is named Administrator and uses Swedish, whatever language the
				// registering team uses.
				Mail mail = mb.buildMail(MessageActor.make(c, false), Receiver.fromEmail(null,"Administrator", email, LanguageImpl.svenska()), T.T("Överårig spelare i X",teamName), message);
				
				Mailer.mail(mail);
			}
		}
		
		// Check if this registration was made after the given date.
		if (s.hasValue()) {
			Setting timeLimit = getTimeLimit();
			// A late registration counts only when a limit is stored and the current time is
			// strictly past it; a registration at exactly the limit does not trigger the mail.
			if (timeLimit.hasValue() && System.currentTimeMillis() > timeLimit.getLong()) {
				RegClubForm<?> f = tpspw.getParent().getParent().getForm();
				Cup c = f.getEdition().getCup();
				String teamName = Nameable.format(tpspw.getParent().getName(),c,"<*'tspw_simple'*> (<'category.name'>)");
				String email = s.get();
				String name = tpspw.getNameString();
				// This body is concatenated from separately translated pieces rather than built
				// from one template.
				String message = T.T("Hej!")+" <br/>"+
						T.T("En spelare registrerades i ")+teamName+". <br/>"+
						"<br/>"+T.T("Namn: ")+name+"<br/>"+
						T.T("Födelsedatum: ")+tpspw.getBirthDate()+"<br/>"+
						"<br/>"+T.T("MVH, CupManager");
		
				MailBuilder mb = new MailBuilder(c,f.getEdition(),f.getSubCup());
				Mail mail = mb.buildMail(MessageActor.make(c, false), Receiver.fromEmail(null,"Administrator", email, LanguageImpl.svenska()), "Sent registrerad spelare i "+teamName, message);
		
				Mailer.mail(mail);
			}
		}
	}
	
	/** Maximum amount of overage players */
	public Setting getMaxOverageCount() {
		return getValueSetting("maxOverageCount");
	}
	
	/**
	 * Falls back to EndOfCalendarYear, so by default ages are measured at 31 December of the start
	 * year.
	 */
	public EnumSetting<PlayerAgeStrategy> getPlayerAgeStrategy() {
		return new EnumSettingImpl<PlayerAgeStrategy>(getValueSetting("playerAgeStrategy"), PlayerAgeStrategy.EndOfCalendarYear);
	}
	
	/**
	 * Stores the ShirtNameBirth preset, the matching explicit field list and the Allow strategy
	 * before the superclass init, so a new form holds concrete values instead of relying on
	 * fallbacks.
	 */
	public void init() {
		getPlayerInfoType().set(PlayerInfoTypes.ShirtNameBirth);
		setPlayerFields(Util.list(TeamPlayerFields.Name, TeamPlayerFields.ShirtNr, TeamPlayerFields.BirthDate));
		getOverageStrategy().set(OverageStrategy.Allow);
		
		super.init();
	}
}
