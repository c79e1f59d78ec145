/*
 * Lets a settings dialog edit a cup's core settings through a single CupTemplate and write them
 * back. build takes a snapshot of the cup and edition into one template. manifest writes each
 * field that isChanged reports back onto the cup, edition, web site, site or address.
 * doHandleManifestationChange then runs the heavier follow-ups: demo clean-up, web site creation
 * and embedding setup. The cup and edition held by the model are shared by all of these steps.
 */
package renterio.settings.dialog.models;

import common.LotUtil;
import common.ProgressListener;
import common.Redirections;
import common.T;
import common.Tuple;
import common.Util;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.Cached;
import common.cache.Taints;
import common.context.Context;
import common.intercom.IntercomManager;
import common.log.Logga;
import common.prosperworks.Copper;
import common.prosperworks.CopperManager;

import db.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.EntityFactory;
import modules.common.iface.Currency;
import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.iface.Nation;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.UserImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.Organizer;
import modules.cup.iface.SubCup;
import modules.regman.collection.PostCollection;
import modules.regman.iface.Invoice;
import modules.regman.iface.Post;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.Revision;
import modules.regman.iface.economy.Order;
import modules.regman.iface.economy.Payment;
import modules.regman.impl.economy.CupStripeSettingsImpl;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.web.CustomDomains;
import modules.web.core.iface.Site;
import modules.web.core.impl.SiteImpl;
import modules.web.website.iface.WebSite;
import modules.web.website.impl.WebSiteImpl;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.annotations.Validate;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class CupModel
		extends ObjectTemplateModel<CupModel.CupTemplate> {
	
	// Queries to find test-mode data belonging to a registration form
	@Cached(Taints.payment) private static final Query getTestPayments =
			new Query(CupModel.class, 0, "SELECT payments.* FROM regman.payments, regman.posts " +
	                                     "WHERE testMode = 1 AND payments.postId = posts.id " +
	                                     "AND posts.formId = %d");

	@Cached(Taints.order) private static final Query getTestOrders =
			new Query(CupModel.class, 1, "SELECT orders.* FROM regman.orders, regman.posts " +
                                     "WHERE livemode = 'test' AND  orders.postId = posts.id " +
                                     "AND posts.formId = %d");
	
	@Cached(Taints.invoice) private static final Query getTestInvoices =
			new Query(CupModel.class, 2, "SELECT invoices.* FROM regman.invoices, regman.posts " +
                                     "WHERE testMode = 1 AND invoices.rootPostId = posts.id " +
                                     "AND posts.formId = %d");
	
	@Cached(Taints.regman) private static final Query getTestRegistrations =
			new Query(CupModel.class, 3, "SELECT posts.* FROM regman.posts " +
                                     "WHERE (lastValues->'TestMode') = 'true' " +
                                     "AND posts.formId = %d");
	
	/**
	 * The string keys passed to isChanged and isEnabled in this model are these field names, so
	 * renaming a field means changing those strings too.
	 */
	public static class CupTemplate extends ObjectTemplate {
		@Validate(message = "Du måste ange ett namn på cupen")
		public String name = "";
		
		public String smsName = "";
		public String alphaName = "";
		public int cupmunity = 0;
		/**
		 * Read only by manifest, and only when the name changed. If set, the alpha name and both
		 * mail-sender names are rebuilt from the new name.
		 */
		public boolean shouldRegenerateNameDerivatives;
		
		public String email;
		public String phone;
		
		public Organizer organizer;
		public Language language;
		public Language adminLanguage;
		public List<Language> languages = new ArrayList<Language>();
		
		public Currency currency;
		
		public Cup.LinkTo linkTo;
		public Set<Cup.Modules> modules;
		
		public boolean doCreateWebsite;
		
		public String website_domain;
		public String website_code;
		public boolean website_enableComments;
		public boolean website_code_insertRedirect;
		
		public boolean doOrderEmbedding;
		public String site_hostname;
		
		public String street;
		public String postal;
		public String city;
		public Nation nation;
		public Tuple<Double, Double> latlng;
		
		public String mailSenderName;
		public String mailSenderAlphaName;
		
		public boolean cupIsDemo;
		public boolean editionIsDemo;
		public String googleAnalyticsCode;
		public String facebookPixelID;
		
		public Cup.MatchnumberSchemes matchNumberScheme;
		private Cup.BotCommentSchemes botCommentScheme;
		
		public Map<Language, String> privacyPolicyUrl = new HashMap<Language, String>();
		public Cup.PrivacyPolicyStrategy privacyPolicyStrategy;
		
		//below are not directly parameterized
		public boolean shouldClearRegistrations;
		/**
		 * Neither this nor shouldClearRegistrations is filled from the cup.
		 * doHandleManifestationChange reads both only after a demo flag changed, to choose between
		 * wiping data and converting test data to live data.
		 */
		public boolean shouldClearLot;
		/**
		 * Set by manifest and read from the first manifested template in
		 * doHandleManifestationChange, where it gates the demo clean-up.
		 */
		public boolean demoWasChanged;
		
		public CupTemplate() {
			// empty by design
		}
		
		/**
		 * Text fields that the cup or its sites may leave unset are coalesced to "", so the dialog
		 * starts from empty strings rather than nulls.
		 */
		public CupTemplate(Cup cup, Edition edition) {	
			name = cup.getName().get("name");
			smsName = Util.coalesce(cup.getSMSName(), "");
			alphaName = Util.coalesce(cup.getAlphaName(), "");
			cupmunity = cup.getCupmunity();
			email = cup.getEmail();
			phone = cup.getPhone();
			organizer = cup.getOrganizer();
			adminLanguage = cup.getAdminLanguage();
			language = cup.getDefaultLanguage();
			currency = cup.getDefaultCurrency();
			languages = cup.getLanguages();
			linkTo = cup.getLinkTo();
			modules = new HashSet<Cup.Modules>(cup.getUsedModules());
			
			Site site = SiteImpl.byCup(cup);
			if (site != null)
				site_hostname = site.getHostname();
			site_hostname = Util.coalesce(site_hostname, "");
			// Comments default to enabled, so a cup with no WebSite keeps true here. With a
			// WebSite, the value comes from the site in the block below.
			website_enableComments = true;
			
			WebSite webSite = WebSiteImpl.byCup(cup);
			if (webSite != null) {
				website_domain = webSite.getDomain();
				website_code = webSite.getCode();
				website_enableComments = webSite.isCommentsEnabled();
			}
			
			website_domain = Util.coalesce(website_domain, "");
			website_code = Util.coalesce(website_code, "");
			mailSenderName = cup.getMailSenderName();
			mailSenderAlphaName = cup.getMailSenderAlphaName();
			
			EntityAddressWrapper eaw = new EntityAddressWrapper(cup);
			this.street = eaw.getStreet();
			this.postal = eaw.getPostal();
			this.city = eaw.getCity();
			this.nation = eaw.getNation();
			// The tuple holds latitude first and longitude second, and manifest reads it back in
			// the same order.
			this.latlng = Tuple.create(eaw.getLatitude(), eaw.getLongitude());
			
			cupIsDemo = cup.isDemo();
			editionIsDemo = edition.isDemo();
			googleAnalyticsCode = cup.getGoogleAnalyticsCode();
			facebookPixelID = cup.getFacebookPixelID();
			matchNumberScheme = cup.getCustomMatchnumberScheme();
			botCommentScheme = cup.getBotCommentScheme();	
			
			EntityDescriptionWrapper edw = new EntityDescriptionWrapper(cup);
			this.privacyPolicyUrl = edw.getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.PrivacyPolicyUrl);
			this.privacyPolicyStrategy = cup.getPrivacyPolicyStrategy();
		}
		
		@Override
		public String toString() {
			return name;
		}

		/**
		 * True when either flag is set. For example, a live cup with a demo edition still counts
		 * as demo.
		 */
		public boolean isDemo() {
			return cupIsDemo || editionIsDemo;
		}
	}
	
	private SuperModel superModel;
	private Cup cup;
	private Edition edition;
	
	/**
	 * The cup and edition are read from superModel once, here, and every later manifest or
	 * follow-up acts on these two objects.
	 */
	public CupModel(SuperModel superModel) {
		super(superModel, CupTemplate.class);
		cup = superModel.getCup();
		edition = superModel.getEdition();
	}
	
	@Override
	public void manifest(CupTemplate template, CupTemplate original, ObjectProgressListener pl) {		
		
		if (isChanged(template, "name")) {
			cup.setName(template.name);
			if (template.shouldRegenerateNameDerivatives) {
				// The regex removes every character that is not a word character, so a space or
				// hyphen in the result of toAlphaName is dropped. This runs before the alphaName
				// and mail-sender checks below, so those checks see the regenerated values.
				template.alphaName = Util.toAlphaName(template.name).replaceAll("[^\\w0-9]", "");
				template.mailSenderAlphaName = template.alphaName;
				template.mailSenderName = template.name;
			}
		}
		if (isChanged(template, "alphaName"))
			cup.setAlphaName(template.alphaName);
		if (isChanged(template, "smsName"))
			cup.setSMSName(template.smsName);
		if (isChanged(template, "email"))
			cup.setEmail(template.email);
		if (isChanged(template, "phone"))
			cup.setPhone(template.phone);
		if (isChanged(template, "cupmunity"))
			cup.setCupmunity(template.cupmunity);
		if (isChanged(template, "language"))
			cup.updateDefaultLanguage(template.language);
		if (isChanged(template, "organizer"))
			cup.setOrganizer(template.organizer);
		if (isChanged(template, "adminLanguage"))
			cup.setAdminLanguage(template.adminLanguage);
		if (isChanged(template, "currency"))
			cup.setDefaultCurrency(template.currency);		
		if (isChanged(template, "matchNumberScheme"))
			cup.setCustomMatchnumberScheme(template.matchNumberScheme);		
		if (isChanged(template, "botCommentScheme"))
			cup.setBotCommentScheme(template.botCommentScheme);	
		
		// Only the difference is applied: new languages are added first, then dropped ones are
		// removed. Languages in both lists are not touched.
		if (isChanged(template, "languages")) {
			List<Language> oldLangs = cup.getLanguages();
			Util.ListDiff<Language> diff = Util.diff(oldLangs, template.languages);
			
			for (Language lang : diff.added)
				cup.addLanguage(lang);
			
			for (Language lang : diff.deleted)
				cup.removeLanguage(lang);
		}

		if (isChanged(template, "linkTo"))
			cup.setLinkTo(template.linkTo);
		
		if (isChanged(template, "modules")) {
			Collection<Cup.Modules> oldModules = cup.getUsedModules();
			Util.ListDiff<Cup.Modules> diff = Util.diff(oldModules, template.modules);
			
			// Each new module is both added and marked as used. Enabling onlinePayments also
			// constructs the cup's payment settings through CupStripeSettingsImpl.
			for (Cup.Modules module : diff.added) {
				cup.addModule(module);
				cup.useModule(module);
				
				if (module == Cup.Modules.onlinePayments)
					CupStripeSettingsImpl.construct(cup);
			}
			
			
			for (Cup.Modules module : diff.deleted) {
				cup.removeModule(module);
				cup.dontUseModule(module);
			}
		}
		
		// The domain is stored and registered as a custom domain only when the cup has a WebSite;
		// otherwise the edit has no effect here.
		if (isChanged(template, "website_domain")) {
			WebSite webSite = WebSiteImpl.byCup(cup);
			
			if (webSite != null) {
				webSite.setDomain(template.website_domain);
				CustomDomains.add(template.website_domain, true);
			}
		}
		
		if (isChanged(template, "website_code")) {
			WebSite webSite = WebSiteImpl.byCup(cup);
			
			if (webSite != null) {
				webSite.setCode(template.website_code);
				
				// Maps the host built from the old code to the host built from the new one. The
				// step is skipped when the old code is blank, since no earlier address exists to
				// redirect from.
				if (template.website_code_insertRedirect && !StringUtils.isBlank(original.website_code))
					Redirections.insertRedirection(original.website_code + ".sites.example", template.website_code + ".sites.example");
			}
		}
		
		if (isChanged(template, "website_enableComments")) {
			WebSite webSite = WebSiteImpl.byCup(cup);
			
			if (webSite != null)
				webSite.setCommentsEnabled(template.website_enableComments);
		}
		
		// Only an existing Site is updated. A new embedding site is built later in
		// doHandleManifestationChange.
		if (isChanged(template, "site_hostname")) {
			Site site = SiteImpl.byCup(cup);
			
			if (site != null) {
				site.setHostname(template.site_hostname);
			}
			else
				if (template.doOrderEmbedding) {
					
				}
		}
		
		if (isChanged(template, "mailSenderName"))
			cup.setMailSenderName(template.mailSenderName);
		
		if (isChanged(template, "mailSenderAlphaName"))
			cup.setMailSenderAlphaName(template.mailSenderAlphaName);
		
		EntityAddressWrapper eaw = new EntityAddressWrapper(cup);
		// Set when any of street, postal, city or nation changed, and used below to decide whether
		// to recompute coordinates.
		boolean addressChanged = false;
		
		if (isChanged(template, "street")) {
			eaw.setStreet(template.street);
			addressChanged = true;
		}
		if (isChanged(template, "postal")) {
			eaw.setPostal(template.postal);
			addressChanged = true;
		}
		if (isChanged(template, "city")) {
			eaw.setCity(template.city);
			addressChanged = true;
		}
		if (isChanged(template, "nation")) {
			eaw.setNation(template.nation);
			addressChanged = true;
		}
		
		//prioritize latlng arrow
		if (isChanged(template, "latlng")) {
			// Explicit coordinates win: when latlng changed they are stored as given and no
			// geocoding runs. Only an address edit without a coordinate edit calls
			// generateCoordinates; for example, changing just the city recomputes the position.
			eaw.setLatitude(template.latlng.getFirst());
			eaw.setLongitude(template.latlng.getSecond());
		}
		else {
			if (addressChanged) {
				eaw.generateCoordinates();
			}
		}
		
		// Reset on every manifest, so a flag left over from an earlier save cannot trigger the
		// demo clean-up again.
		template.demoWasChanged = false;
		
		if (isChanged(template, "cupIsDemo")) {
			cup.setIsDemo(template.cupIsDemo);
			template.demoWasChanged = true;
		}
			
		if (isChanged(template, "editionIsDemo")) {
			edition.setIsDemo(template.editionIsDemo);
			template.demoWasChanged = true;
		}
		
		if (isChanged(template, "googleAnalyticsCode"))
			cup.setGoogleAnalyticsCode(template.googleAnalyticsCode);
		
		if (isChanged(template, "facebookPixelID"))
			cup.setFacebookPixelID(template.facebookPixelID);
			
		if (isChanged(template, "privacyPolicyStrategy"))
			cup.setPrivacyPolicyStrategy(template.privacyPolicyStrategy);
			
		if (isChanged(template, "privacyPolicyUrl")) {
			EntityDescriptionWrapper edw = new EntityDescriptionWrapper(cup);
			edw.setDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.PrivacyPolicyUrl, template.privacyPolicyUrl);
		}
		

		// When anything in the template changed, the cup's web-tainted cache entry is cleared both
		// locally and by broadcast.
		if (isChanged()) {
			CacheKey key = new CacheKey(cup.getId(), Taints.web);
			CacheManager.me().broadcastClear(key);
			CacheManager.me().clear(key);
		}
		
	}
	
	/**
	 * Runs after manifest with the templates that were saved. It does nothing cup-specific when
	 * the set is empty, but the two onCupChanged notifications at the end run on every call.
	 */
	@Override
	public void doHandleManifestationChange(ProgressListener pl, Set<CupTemplate> manifestedTemplates) {
		if (manifestedTemplates.size() > 0) {
			// Only the first template is consulted; build adds a single template for this model.
			CupTemplate ct = Util.first(manifestedTemplates);
			
			if (ct.demoWasChanged) {
				// Delete previous data from demo cup to give it a clean state
				
				for (SubCup sc : edition.getSubCups()) {
					// Each sub cup is tagged Application_Stop before any of its data is cleared or
					// converted.
					edition.tagEditionStatus(sc, Edition.EditionStatusTags.Application_Stop);
					
					if (ct.shouldClearLot) {
						LotUtil.clearLot(edition, sc, pl);
					}
					
					// Either every registration is cleared and removed, or test registrations are
					// kept and made live while the test payments, orders and invoices are deleted.
					if (ct.shouldClearRegistrations) {
						RegClubForm<? extends RegClubPostWrapper> form = RegClubFormImpl.getForm(edition, sc);
						List<? extends RegClubPostWrapper> pws = form.getFormPosts().getWrappedList();
						
						// Progress is sized to the post count, with one unit of work per removed
						// post. For example, 40 posts give 40 work(1) steps before end.
						pl.begin(T.T("Tar bort alla anmälningar"), "", pws.size());
						
						for (PostWrapper pw : pws) {
							PostWrapper.clearAndRemovePost(pw);
							pl.work(1);
						}
						
						pl.end(null);
					}
					else {
						RegClubForm<? extends RegClubPostWrapper> form = RegClubFormImpl.getForm(edition, sc);
						
						//turn test posts into live ones and remove test economy data
						for (RegClubPostWrapper rcpw : getTestRegistrations(form).without("removed")) {
							// Converted registrations leave test mode and are set to APPROVED.
							rcpw.setTestMode(false);
							rcpw.setStatus(Revision.Status.APPROVED);
						}						
						
						for (Payment p : getTestPayments(form))
							p.remove();
						
						for (Order o : getTestOrders(form))
							o.remove();
						
						for (Invoice i : getTestInvoices(form))
							i.remove();
					}

					// Four cache taints for the context's cup are cleared locally and by
					// broadcast. This sits inside the sub-cup loop, so it repeats once per sub
					// cup.
					CacheManager.me().clear(new CacheKey(Context.getContext().getCupId(), Taints.general));
					CacheManager.me().broadcastClear(new CacheKey(Context.getContext().getCupId(), Taints.general));
					CacheManager.me().clear(new CacheKey(Context.getContext().getCupId(), Taints.post));
					CacheManager.me().broadcastClear(new CacheKey(Context.getContext().getCupId(), Taints.post));
					CacheManager.me().clear(new CacheKey(Context.getContext().getCupId(), Taints.regman));
					CacheManager.me().broadcastClear(new CacheKey(Context.getContext().getCupId(), Taints.regman));
					CacheManager.me().clear(new CacheKey(Context.getContext().getCupId(), Taints.persistant));
					CacheManager.me().broadcastClear(new CacheKey(Context.getContext().getCupId(), Taints.persistant));
				}
			}
			
			// Trigger website creation
			if (ct.doCreateWebsite) {
				// The new web site uses the domain and code from the template and is created as
				// the current context user.
				WebSite website = WebSiteImpl.createWebSite(cup, ct.website_domain, ct.website_code, Context.getContext().getUser());
				website.setSkin("xmas");
			}
			
			if (ct.doOrderEmbedding) {
				// A new Site is constructed for the cup and given the template hostname together
				// with a fixed wrapper and skin.
				Site site = EntityFactory.construct(SiteImpl.class, cup);
				site.setHostname(ct.site_hostname);
				site.setWrapper("embed/lsp");
				site.setSkin("skin");
				
				//find related cup artefact
				Entity related = cup.getLatestEdition();
				
				// The follow-up task is linked to the latest edition, or to the organizer when the
				// cup has no edition.
				if (related == null)
					related = cup.getOrganizer();
				
				// The task's two dates are both one day from now. Any exception is logged and
				// swallowed, so the notifications below still run.
				try {
					CopperManager.me().createTask(UserImpl.getUser("staff@company.example"),
							"Fixa inbäddning åt " + cup.getNameString(),
							new Date(System.currentTimeMillis() + DateUtils.MILLIS_PER_DAY),
							new Date(System.currentTimeMillis() + DateUtils.MILLIS_PER_DAY),
							related,
							new Copper.CopperTaskTag[]{Copper.CopperTaskTag.FixEmbedding});
				}
				catch (Exception e) {
					Logga.Crash(e);
				}
			}
		}
		
		IntercomManager.me().onCupChanged(cup);
		CopperManager.me().onCupChanged(cup);
	}
	
	/**
	 * Loads the test-mode posts for the form, wraps them in a PostCollection and leaves out
	 * removed posts.
	 */
	public PostCollection<RegClubPostWrapper> getTestRegistrations(RegClubForm<? extends RegClubPostWrapper> form) {
		return new PostCollection<RegClubPostWrapper>(getTestRegistrations.getEntities(Post.class, form)).without("removed");
	}

	/**
	 * getTestPayments, getTestInvoices and getTestOrders pass the form to their query and return
	 * the matching entities for deletion in the demo clean-up.
	 */
	public List<Payment> getTestPayments(RegClubForm<? extends RegClubPostWrapper> form) {
		return getTestPayments.getEntities(Payment.class, form);
	}
	
	private List<Invoice> getTestInvoices(RegClubForm<? extends RegClubPostWrapper> form) {
		return getTestInvoices.getEntities(Invoice.class, form);
	}
	

	public List<Order> getTestOrders(RegClubForm<? extends RegClubPostWrapper> form) {
		return getTestOrders.getEntities(Order.class, form);
	}

	/**
	 * A single template is added, which is what the Util.first lookup in
	 * doHandleManifestationChange relies on.
	 */
	@Override
	public void build(SuperModel supermodel) {
		add(new CupTemplate(cup, supermodel.getEdition()));
	}

	@Override
	public void register(SuperModel supermodel) {
		// empty by design
	}
	
	/**
	 * A field is enabled only when the base rule allows it and its target exists. site_hostname
	 * needs a Site, and any field whose name starts with "website", including
	 * website_code_insertRedirect, needs a WebSite.
	 */
	@Override
	public boolean isEnabled(CupModel.CupTemplate object, String field) {
		// only enable these if contexts exists
		if (Util.equals(field, "site_hostname"))
			return super.isEnabled(object, field) && SiteImpl.byCup(cup) != null;
		else if (field.startsWith("website"))
			return super.isEnabled(object, field) && WebSiteImpl.byCup(cup) != null;
		else
			return super.isEnabled(object, field);
	}
}
