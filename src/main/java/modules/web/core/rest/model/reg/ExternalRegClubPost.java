/*
 * Exposes a club's registration post to the client as one object with nested contact, arrival,
 * shirt and economy sections. The constructor fills every section except the economy section and
 * the team list. inlineTeams attaches already built team snapshots, and withEconomy reloads the
 * post by id to add money figures for the club and for each attached team. Call inlineTeams before
 * withEconomy if the teams should carry economy data too. ShirtInfo is the one section that can
 * write back, through saveTo.
 */
package modules.web.core.rest.model.reg;

import java.util.Calendar;
import java.util.Currency;
import java.util.List;

import modules.EntityFactory;
import modules.common.iface.Language;
import modules.common.impl.ColorImpl;
import modules.common.impl.EntityAddressWrapper;
import modules.cup.impl.ClubUtils;
import modules.regman.iface.Revision;
import modules.regman.impl.ArrivalMethod;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.economy.ClubMoneyWrapper;
import modules.web.core.jangular.RegistrationController;
import modules.web.core.rest.providers.ExternalPath;
import modules.web.core.rest.providers.ExternalPathReset;

@ExternalPath("reg/{id}")
public class ExternalRegClubPost {

   public int id;
   public String registrationNumber;
   public String name;
   @ExternalPath("name")
   public String nameUrl;
   public RegistrationController.ExternalNation nation;
   public ExternalRegClub_ShirtInfo shirtInfo;
   public ExternalRegClub_ArrivalInfo arrivalInfo;
   public ExternalRegClub_ContactInfo contactInfo;
   public ExternalRegClub_EconomyInfo economyInfo;
   
   @ExternalPath
   public String url;
   
   @ExternalPath("messages")
   public String messagesUrl;
   
   /**
    * Null until inlineTeams supplies the team snapshots.
    */
   @ExternalPathReset
   public List<ExternalTeamPost> teams;
   
   /**
    * Url to the teams of this RegClub
    */
   @ExternalPath("teams")
   public String teamsUrl;
   
   /**
    * Url (pattern) to a team in this RegClub. Format with teamId
    */
   @ExternalPath("teams/[teamId]")
   public String teamsUrlPattern;
   
   @ExternalPath("teams/lodgings")
   public String teamLodgingsUrl;

   @ExternalPath("teams/arrivals")
   public String teamArrivalsUrl;
   
   @ExternalPath("issues")
   public String issuesUrl;

   @ExternalPath("lodgingPersons/meta")
   public String lodgingPersonsMeta;
   
   @ExternalPath("contactInfo")
	public static class ExternalRegClub_ContactInfo {
		@ExternalPath
		public String url;
		public String contactName;
		public String contactEmail;
		public String contactPhone;
		
		public String street;
		public String postal;
		public String city;
		public int nationId;
		
		public ExternalRegClub_ContactInfo(RegClubPostWrapper pw) {
			contactName = pw.getContactName();
			contactEmail = pw.getContactEmail();
			contactPhone = pw.getContactPhone();
			
			// The postal address comes from the club itself, while the contact person fields come
			// from the registration post.
			EntityAddressWrapper address = pw.getRegClub().getAddress();
			street = address.getStreet();
			postal = address.getPostal();
			city = address.getCity();
			nationId = address.getNationId();
		}
	}
	
	@ExternalPath("arrivalInfo")
	public static class ExternalRegClub_ArrivalInfo {
		@ExternalPath
		public String url;
		public ArrivalMethod arrivalMethod;
		public String arrivalDay;
		public int arrivalHour;
		public String arrivalInformation;
		
		public ArrivalMethod departureMethod;
		public String departureDay;
		public int departureHour;
		public String departureInformation;
	
		/**
		 * Day values are strings holding epoch milliseconds with the hour set to 0, or "0" when no
		 * date is stored. Only the hour field is reset, so minutes and seconds stay in the value.
		 */
		public ExternalRegClub_ArrivalInfo(RegClubPostWrapper pw) {
			arrivalMethod = pw.getArrivalMethod();
			arrivalDay = "0";
			if (pw.getArrival() != null) {
				Calendar cal = pw.getArrival();
				cal.set(Calendar.HOUR_OF_DAY, 0);
				arrivalDay = "" + cal.getTimeInMillis();
			}
			arrivalHour = pw.getArrivalHour();
			arrivalInformation = pw.getArrivalInformation();
			
			departureMethod = pw.getDepartureMethod();
			departureDay = "0";
			if (pw.getDeparture() != null) {
				Calendar cal = pw.getDeparture();
				cal.set(Calendar.HOUR_OF_DAY, 0);
				departureDay = "" + cal.getTimeInMillis();
			}
			departureHour = pw.getDepartureHour();
			departureInformation = pw.getDepartureInformation();
		}
	}
	
	@ExternalPath("shirtInfo")
	public static class ExternalRegClub_ShirtInfo {
		@ExternalPath
		public String url;
		public int color1;
		public int color2;
		public int color3;
		
		public ClubUtils.ShirtTypes shirtType;
		
		public ExternalRegClub_ShirtInfo(RegClubPostWrapper pw) {
			// An unset color is sent as 0.
			color1 = pw.getColor1() == null ? 0 : pw.getColor1().getId();
			color2 = pw.getColor2() == null ? 0 : pw.getColor2().getId();
			color3 = pw.getColor3() == null ? 0 : pw.getColor3().getId();
			shirtType = pw.getShirtType();
		}
		
		/**
		 * Writes the three colors and the shirt type back to the post, then sets its status to
		 * PENDING.
		 */
		public void saveTo(RegClubPostWrapper rcpw) {
			rcpw.setColor1(EntityFactory.get(color1, ColorImpl.class));
			rcpw.setColor2(EntityFactory.get(color2, ColorImpl.class));
			rcpw.setColor3(EntityFactory.get(color3, ColorImpl.class));
			rcpw.setShirtType(shirtType);
			rcpw.setStatus(Revision.Status.PENDING);
		}
	}
	
	public static class ExternalCurrency {
		public String code;
		public ExternalCurrency(Currency currency) {
			this.code = currency.getCurrencyCode();
		}
	}
	
	public static class ExternalRegClub_EconomyInfo {
		public double amount;
		public double payed;
		public double toPay;
		public ExternalCurrency currency;
		/**
		 * toPay is the team costs minus what has been paid: for example, 1200 - 450 gives 750. It
		 * goes negative if more than the costs has been paid.
		 */
		public ExternalRegClub_EconomyInfo(RegClubPostWrapper rcpw) {
			ClubMoneyWrapper mw = rcpw.getMoneyWrapper();
			amount = mw.getTeamCosts().amount();
			payed = mw.payed();
			toPay = amount - payed;
			currency = new ExternalCurrency(rcpw.getCurrency().getJavaCurrency());
		}
	}
   
   /**
    * economyInfo and teams stay null here; they are added only by withEconomy and inlineTeams.
    */
   public ExternalRegClubPost(RegClubPostWrapper pw, Language language) {
      id = pw.getPost().getId();
      name = pw.getName().get("name");
      registrationNumber = pw.getRegistrationNumber();
      nation = new RegistrationController.ExternalNation(pw.getNation(), language);
      contactInfo = new ExternalRegClub_ContactInfo(pw);
      arrivalInfo = new ExternalRegClub_ArrivalInfo(pw);
      shirtInfo = new ExternalRegClub_ShirtInfo(pw);
   }

   public ExternalRegClubPost inlineTeams(List<ExternalTeamPost> teams) {
      this.teams = teams;
      return this;
   }

   /**
    * Reloads the wrapper from the stored post id to compute economy figures. Teams get economy
    * data only if inlineTeams ran first, because teams is null before that.
    */
   public ExternalRegClubPost withEconomy() {
      RegClubPostWrapper rcpw = (RegClubPostWrapper) PostWrapper.byId(id);
      economyInfo = new ExternalRegClub_EconomyInfo(rcpw);
      
      if (teams != null) {
         for (ExternalTeamPost tp : teams) {
            tp.withEconomy();
         }
      }
      return this;
   }
}
