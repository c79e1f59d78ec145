/*
 * Sends a templated system mail about a given edition to each administrator of its cup who holds
 * the Admin role, or only to one matching address. send loops over the cup's admins, builds each
 * mail with createMail, echoes the stripped body to standard error, sends it through Mailer and
 * saves it with CopperManager, ticking the progress listener once per admin. createMail reads the
 * edition's payment settings, account numbers, first play day and the admin's login count, and
 * stores them in both a CompositeName and a data map. The nested Simple classes snapshot
 * categories, shop products and lodging options for that map.
 */
package modules.regman;

import common.ProgressListener;
import common.T;
import common.Util;
import common.mail.Mailer;
import common.mail.SystemMailManager;
import common.mail.TextMailManager;
import common.mail.util.Receiver;
import common.name.composite.CompositeName;
import common.prosperworks.CopperManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.iface.Language;
import modules.common.iface.User;
import modules.common.iface.messages.Mail;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.messages.util.MessageActor;
import modules.cup.iface.Cup;
import modules.cup.iface.CupAdmin;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.SubCup;
import modules.cup.impl.TournamentImpl;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.economy.PaymentSettings;
import modules.regman.iface.shop.ShopProduct;
import modules.regman.iface.shop.ShopProductVariant;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.impl.economy.AssociationRegisterDiscountFactory;
import modules.regman.impl.economy.FormDiscountFactory;
import modules.regman.impl.economy.PaymentSettingsImpl;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.impl.forms.team.ShoppingSubFormImpl;
import modules.regman.impl.shop.ShopProductImpl;
import modules.web.tools.EconomyTool;

public class NewEditionStandardMail {
	public static void send(Edition edition, ProgressListener pl) {
		// A null filter sends to every Admin-role admin of the edition's cup.
		send(edition, pl, null);
	}
	
	/**
	 * The cup is reached through the edition; the progress total is the full admin list size, so
	 * each admin must call work(1) whether mailed or not.
	 */
	public static void send(Edition edition, ProgressListener pl, String onlyToEmail) {
		List<CupAdmin> admins = edition.getCup().getAdmins(true);
		pl.begin(T.T("Skickar mail ..."), "", admins.size());
		
		for (CupAdmin admin : admins) {
			// Admins lacking the Admin role are skipped but still counted in progress.
			if (admin.getRoles().contains(CupAdmin.CupAdminRole.Admin)) {
				String email = admin.getEmail();
				
				// With a filter, Util.emailMatches must accept this admin's address for a mail to
				// be built.
				if (onlyToEmail == null || Util.emailMatches(email, onlyToEmail)) {
					Mail mail = createMail(admin, edition);
					// The printed copy has "<br/>" replaced by CRLF; it is written before sending.
					System.err.println(mail.getBodyStrippedHtml().replace("<br/>", "\r\n"));
					Mailer.mail(mail);
					// Saved only after Mailer.mail returns, so a sending exception skips saving
					// and ends the loop.
					CopperManager.me().saveSystemMail(mail);
				}
			}
			// Placed outside both checks so progress finishes at admins.size().
			pl.work(1);
		}
		pl.end(null);
	}
	
	/**
	 * Fields are filled once from the LocalCategory and never refreshed.
	 */
	public static class SimpleCategory {
		private String name;
		private String shortName;
		private int age;
		private int limit;
		private double price;
		
		public SimpleCategory(LocalCategory cat) {
			this.name = cat.getNameString();
			this.shortName = cat.getShortName();
			this.age = cat.getAge();
			this.limit = cat.getTeamLimit();
			this.price = cat.getPrice();
		}
		public double getPrice() { return price; }
		public String getName() { return name; }
		public String getShortName() { return shortName; }
		public int getAge() { return age; }
		public int getLimit() { return limit; }
	}
	
	public static class SimpleLodgingAlternative {
		private String name;
		private double price;
		
		public SimpleLodgingAlternative(LodgingAlternative alt, Language lang) {
			this.name = alt.getDescribedName(lang);
			this.price = alt.getPrice();
		}
		public String getName() { return name; }
		public double getPrice() { return price; }
	}
	
	public static class SimpleProduct {
		private String name;
		private double priceLow;
		private double priceHigh;
		private int variantCount;
		
		public SimpleProduct(ShopProduct product, Language lang) {
			this.name = EntityDescriptionWrapper.describe(product, EntityDescriptionWrapper.EntityDescriptionContext.ProductName).get(lang);
			// Start values let the first variant set both bounds; a product without variants keeps
			// 2147483647 as low, -2147483648 as high and a count of 0.
			this.priceLow = Integer.MAX_VALUE;
			this.priceHigh = Integer.MIN_VALUE;
			// Example: variants at 80, 120 and 100 give priceLow 80, priceHigh 120 and
			// variantCount 3.
			for (ShopProductVariant v : product.getVariants()) {
				this.priceLow = Math.min(v.getPrice(), priceLow);
				this.priceHigh = Math.max(v.getPrice(), priceHigh);
				this.variantCount++;
			}
		}
		
		public String getName() { return name; }
		public double getPriceLow() { return priceLow; }
		public double getPriceHigh() { return priceHigh; }
		public int getVariantCount() { return variantCount; }
	}
	
	public static class SimpleSubCup {
		private List<SimpleCategory> categories = new ArrayList<>();
		private List<SimpleProduct> products = new ArrayList<>();
		private String name;
		private int discountCount;
		private String discountedAssociations;

		public SimpleSubCup(Edition edition, SubCup sc, Language lang) {
			for (LocalCategory cat : TournamentImpl.get(edition, sc).getRegistrationCategories())
				this.categories.add(new SimpleCategory(cat));
			
			RegClubForm<?> form = RegClubFormImpl.getForm(edition, sc);
			
			
			// Products are read from the shopping subform of the team subform in this sub-cup's
			// club form.
			ShoppingSubFormImpl shoppingForm = form.getTeamSubForm().getShoppingSubForm();
			for (ShopProduct prod : ShopProductImpl.byForm(shoppingForm))
				this.products.add(new SimpleProduct(prod, lang));
			
			List<FormDiscountFactory> discounts = FormDiscountFactory.getAllFormDiscounts(form);
			// Counts all form discounts, of any kind.
			discountCount = discounts.size();
			
			for (FormDiscountFactory fdf : discounts) {
				// Each association discount overwrites discountedAssociations, so the last one
				// wins; none leaves it null.
				if (fdf instanceof AssociationRegisterDiscountFactory) {
					AssociationRegisterDiscountFactory ardf = (AssociationRegisterDiscountFactory) fdf;
					List<String> assocs = new ArrayList<>();
					for (AssociationRegisterDiscountFactory.AssociationRegisterDiscountFactoryEntry e : ardf.getEntries())
						assocs.add(e.name);
					// Names are joined by Util.join with ", " and " & ".
					this.discountedAssociations = Util.join(assocs, ", ", " & ");
				}
			}
			
			this.name = sc.getSport().getNameString();
		}

		public List<SimpleCategory> getCategories() {
			return categories;
		}
		public List<SimpleProduct> getProducts() {
			return products;
		}
		public String getName() {
			return name;
		}
		public int getDiscountCount() {
			return discountCount;
		}
		public String getDiscountedAssociations() {
			return discountedAssociations;
		}
	}
	
	private static Mail createMail(CupAdmin admin, Edition edition) {
		// The edition is the one passed in; cup-level values such as language, editions and
		// currency come from its cup.
		Cup cup = edition.getCup();
		Language lang = cup.getDefaultLanguage();
		
		// True only when the cup has exactly one edition.
		boolean isFirstEdition = (cup.getEditions().size() == 1);
		// Null unless the cup's link target is its website.
		String websiteUrl = (cup.getLinkTo() == Cup.LinkTo.WebSite ? cup.getUrl() : null);
		
		boolean cardRequired = false;
		boolean acceptCard = false;
		String bankCode = null;
		String accountNr = null;
		PaymentSettings paymentSettings = PaymentSettingsImpl.byEdition(edition);
		// No payment settings leaves both card flags false and bankCode and accountNr null.
		if (paymentSettings != null) {
			// Card is required when either domestic or international registration demands it, and
			// accepted when either option accepts it.
			cardRequired = (paymentSettings.getPayRegistrationCostsOptions() == EconomyTool.CardOptions.Required) ||
						   (paymentSettings.getPayInternationalRegistrationCostsOptions() == EconomyTool.CardOptions.Required);
			acceptCard = (paymentSettings.getPayRegistrationCostsOptions().accepts()) ||
						 (paymentSettings.getPayInternationalRegistrationCostsOptions().accepts());
			bankCode = paymentSettings.getAllowInvoiceCouponCode();
			
			// All sub-cups' trimmed account numbers are compared: one shared number is kept, any
			// mismatch yields the marker "--olika--" for good. Example: "555", "555" gives "555";
			// "555", "777" gives the marker.
			for (SubCup sc : edition.getSubCups()) {
				String sc_accountNr = RegClubFormImpl.getForm(edition, sc).accountNumber().get().trim();
				
				if (accountNr == null || Util.equals(accountNr, sc_accountNr))
					accountNr = sc_accountNr;
				else
					accountNr = "--olika--";
			}
		}
		
		// Takes the first play day in the edition's list.
		Date firstPlayDay = Util.first(edition.getPlayDays()).getDate();
		// True when the admin's user has at least one Application-context login.
		boolean hasLoggedIn = admin.getUser().getLoginCount(User.LoginContext.Application) > 0;
		
		Receiver receiver = Receiver.fromEmail(null, admin.getEmail(), admin.getEmail(), lang);
		
		// The first sub-cup represents the edition in the standard name and the mail manager.
		SubCup subCup = Util.first(edition.getSubCups());
		CompositeName name = TextMailManager.buildStandardName(cup, edition, subCup, receiver, admin.getUser(), lang);
		// Name entries are scalars; data below gets the admin object and the sub-cup snapshots
		// instead.
		name.add("edition", edition.getName());
		name.add("subcupCount", Integer.valueOf(edition.getSubCups().size()));
		name.add("email", admin.getEmail());
		name.add("isFirstEdition", isFirstEdition);
		name.add("websiteUrl", websiteUrl);
		name.add("cardRequired", cardRequired);
		name.add("bankCode", bankCode);
		name.add("accountNr", accountNr);
		name.add("firstPlayDay", firstPlayDay);
		name.add("admin", admin.getName());
		name.add("acceptCard", acceptCard);
		name.add("hasLoggedIn", hasLoggedIn);
		
		Map<String, Object> data = new HashMap<>();
		List<SimpleSubCup> subCups = new ArrayList<>();
		for (SubCup sc : edition.getSubCups())
			subCups.add(new SimpleSubCup(edition, sc, lang));
		data.put("subCups", subCups);
		// One currency code, the cup's default, for all snapshot prices.
		data.put("currency", cup.getDefaultCurrency().getCode());
		
		List<SimpleLodgingAlternative> lodgingAlternatives = new ArrayList<>();
		for (LodgingAlternative alt : LodgingAlternativeImpl.get(edition))
			lodgingAlternatives.add(new SimpleLodgingAlternative(alt, lang));
		data.put("lodgingAlternatives", lodgingAlternatives);
		
		data.put("isFirstEdition", isFirstEdition);
		data.put("websiteUrl", websiteUrl);
		data.put("cardRequired", cardRequired);
		data.put("acceptCard", acceptCard);
		data.put("bankCode", bankCode);
		data.put("accountNr", accountNr);
		data.put("firstPlayDay", firstPlayDay);
		// The full CupAdmin goes into data, while the name holds just admin.getName().
		data.put("admin", admin);
		data.put("hasLoggedIn", hasLoggedIn);
		

		SystemMailManager manager = new SystemMailManager(cup, edition, subCup, lang);
		// Built with the cup manager as actor, the sender left as the builder has it, and the mail
		// tagged with the cup.
		Mail mail = manager.getMailBuilder(SystemMailManager.SystemMailPath.NewEditionStandardMail)
			.name(name)
			.data(data)
			.dontOverrideSender()
			.tag(cup)
			.buildMail(MessageActor.cupManager(), receiver);
		
        return mail;
    }
}
