/*
 * Loads a cup's administrators into editable templates and writes the dialog's edits back to users
 * and cup admins. build wraps each admin whose user still exists in a template, deactivating the
 * rest, and for a non-demo cup with no ordinary admin it seeds one from the organizer's contact
 * details. manifest then applies each template in a fixed order: removal or creation, password,
 * name, phone, rights and roles, welcome mail, change notifications, and finally the arena and
 * sub-cup limits. The cup is read from the SuperModel once at construction and used by every step.
 * The listener added in register marks newly added templates for mailing once the edition's
 * onboarding has reached HandedOver.
 */
package renterio.settings.dialog.models;

import com.google.common.base.Predicate;

import common.Util;
import common.intercom.IntercomManager;
import common.privileges.HierarchyGuard;
import common.prosperworks.CopperManager;

import db.state.TournamentStateFSM;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.common.UserArenaLimitation;
import modules.common.UserSubCupLimitation;
import modules.common.iface.Location;
import modules.common.iface.User;
import modules.common.impl.UserImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.CupAdmin;
import modules.cup.iface.Organizer;
import modules.cup.iface.SubCup;
import modules.cup.usercup.UserCupManager;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.annotations.Validate;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class CupAdminModel extends ObjectTemplateModel<CupAdminModel.CupAdminTemplate> {
	
	/**
	 * Placeholder shown instead of a real password; manifest treats a template password equal to
	 * it as "nothing entered", so a new user gets a generated password and an existing user's
	 * password is left alone.
	 */
	public static final String HIDDEN_PASSWORD = "*******";
	
	private Cup cup;
	private SuperModel supermodel;
	
	public static class CupAdminTemplate extends ObjectTemplate {
		
		public CupAdmin admin;
		@Validate(message = "Du måste ha ett namn på varje användare")
		public String name = "";
		@Validate(message = "Varje användare måste ha en e-postadress för att kunna logga in")
		public String email = "";
		public String phone = "";
		public String password = "*******";
		/**
		 * Every right is preselected for templates built by the no-argument or organizer
		 * constructors; the admin constructor replaces this set with the rights the admin's
		 * resources actually cover.
		 */
		public Set<RightsTemplates> rights = new HashSet<>(Arrays.asList(RightsTemplates.values()));
		public User.UserArenaStrategy userArenaStrategy = User.UserArenaStrategy.All;
		public List<Location> arenas = new ArrayList<>();
		public Set<SubCup> subcups;
		@Validate(message = "Du måste välja minst en roll för användaren")
		public Set<CupAdmin.CupAdminRole> roles = new HashSet<>();
		public String otherRole = "";
		public boolean allCups = false;
		
		//control objects
		public boolean shouldSendMail = false;
		public boolean didSendRecoveryMail;
		
		public CupAdminTemplate(CupAdmin admin, Cup cup) {
			this.admin = admin;
			User user = admin.getUser();
			name = admin.getNameString();
			email = admin.getEmail();
			phone = admin.getPhone();
			password = HIDDEN_PASSWORD;
			rights = new HashSet<>();
			userArenaStrategy = user.getUserArenaStrategy();
			arenas = UserArenaLimitation.getLimitedArenas(cup, user);
			subcups = new HashSet<>(UserSubCupLimitation.getAvailableSubCups(cup, user));
			
			// A right is included only when the admin holds every resource it lists, e.g.
			// registration needs both regman and cupAdmin, so an admin with only regman shows no
			// registration right.
			for(RightsTemplates rt : RightsTemplates.values()) {
				if (rt.isSupportedBy(admin, cup))
					rights.add(rt);
			}
			roles.addAll(admin.getRoles());
			otherRole = Util.coalesce(admin.getOtherRole(), "");
		}
		
		public CupAdminTemplate() {};
		
		/**
		 * admin stays null, so manifest creates a user for this email; the Admin role is preset so
		 * the roles validation passes without further input.
		 */
		public CupAdminTemplate(Organizer organizer) {
			name = organizer.getContactName();
			email = organizer.getContactEmail();
			phone = organizer.getContactPhone();
			this.roles.add(CupAdmin.CupAdminRole.Admin);
		}
		
		@Override
		public String toString() {
			return name;
		}
		
		public User getUser() {
			if (admin != null)
				return admin.getUser();
			return null;
		}
	}
	
	/**
	 * Each right maps a dialog label to the resources it grants; manifest sends the union of the
	 * chosen rights' resources, so cupAdmin, shared by several rights, stays granted while any
	 * right listing it remains selected.
	 */
	public enum RightsTemplates {
		registration(common.T.T("Anmälningar"), Cup.Resources.regman, Cup.Resources.cupAdmin),
		userAdmin(common.T.T("Användare"), Cup.Resources.userAdmin, Cup.Resources.cupAdmin),
		economy(common.T.T("Ekonomiöversikt"), Cup.Resources.economy),
		lodging(common.T.T("Boende"), Cup.Resources.lodging, Cup.Resources.cupAdmin),
		planning(common.T.T("Lottning/Schema"),  Cup.Resources.planning, Cup.Resources.cupAdmin),
		referee(common.T.T("Domare"), Cup.Resources.referee, Cup.Resources.cupAdmin),
		results(common.T.T("Resultat"), Cup.Resources.results),
		checkin(common.T.T("Incheckning"), Cup.Resources.checkin, Cup.Resources.cupAdmin),
		web(common.T.T("Hemsida"), Cup.Resources.webAdmin, Cup.Resources.webEditor),
		images(common.T.T("Fotograf"), Cup.Resources.images)
		;
		private String label;
		private Cup.Resources[] resources;
		private RightsTemplates(String label, Cup.Resources ...resources) {
			this.label = label;
			this.resources = resources;
		}
		
		@Override
		public String toString() {
			return label;
		}

		public Cup.Resources[] getResources() {
			return resources;
		}
		
		public boolean isSupportedBy(CupAdmin admin, Cup cup) {
			for(Cup.Resources r : resources) {
				if (!admin.hasResource(r))
					return false;
			}
			return true;
		}
		
		/**
		 * Same all-of rule as the admin variant, checked against a plain list of resources.
		 */
		public boolean isSupportedBy(List<Cup.Resources> _res) {
			for(Cup.Resources r : resources) {
				if (!_res.contains(r))
					return false;
			}
			return true;
		}
	}

	public CupAdminModel(SuperModel superModel) {
		super(superModel, CupAdminTemplate.class);
		cup = superModel.getCup();
		this.supermodel = superModel;
	}
	
	/**
	 * Returns false only when an onboarding state is set and comes before HandedOver in enum
	 * order; a null state counts as handed over.
	 */
	public static boolean isHandedOver(SuperModel sm) {
		TournamentStateFSM.OnboardingTournamentState os = sm.builtModel(EditionModel.class).getOnlyTemplate().onboardingState;
		if (os != null && os.ordinal() < TournamentStateFSM.OnboardingTournamentState.HandedOver.ordinal())
			return false;
		return true;
	}
	
	/**
	 * The arena strategy is editable only when the results right is chosen, the arena list
	 * additionally only with the Limited strategy, and otherRole only with the Other role; every
	 * other field stays enabled.
	 */
	@Override
	public boolean isEnabled(CupAdminModel.CupAdminTemplate object, String field) {
		if ("userArenaStrategy".equals(field)) {
			boolean hasResults = object.rights.contains(RightsTemplates.results);
			return hasResults;
		}
		if ("arenas".equals(field)) {
			boolean hasResults = object.rights.contains(RightsTemplates.results);
			return hasResults && object.userArenaStrategy == User.UserArenaStrategy.Limited;
		}
		if ("otherRole".equals(field)) {
			return object.roles.contains(CupAdmin.CupAdminRole.Other);
		}
		
		return true;
	}
	
	@Override
	public void manifest(CupAdminTemplate template, CupAdminTemplate original, ObjectProgressListener pl) {
		
		boolean emailHadDash = false;
		String password = null;
		String email = template.email;
		if (email.startsWith("-")) {
			email = email.substring(1);
			email = Util.normalizeEmail(email);
			emailHadDash = true;
		}
		if (template.removed) {
			if (template.admin != null) {
				UserCupManager.me().deactivateCupAdmin(template.admin);
				IntercomManager.me().onCupAdminRemoved(template.admin.getUser(), supermodel.getCup());
			}
		} else {
			//ADD CUP ADMIN
			if (template.admin == null) {
				User user = UserCupManager.me().createUser(email);
				template.admin = UserCupManager.me().addCupAdmin(cup, user);
				
				//all cups...
				if(template.allCups) {
					// Each cup gets its own admin record with the same resources, roles and
					// details applied immediately, because the later editCupAdmin call only
					// updates template.admin.
					List<Cup> cups = cup.getOrganizer().getCups();
					CupAdmin admin;
					for(Cup c : cups) {
						admin = UserCupManager.me().addCupAdmin(c, user);
						Set<Cup.Resources> resources = new HashSet<>();
						for(RightsTemplates rt : template.rights) {
							for (Cup.Resources r : rt.resources)
								resources.add(r);
						}
						
						UserCupManager.me().editCupAdmin(admin, template.name, template.phone, resources, template.roles, template.otherRole);
						IntercomManager.me().onCupAdminChanged(admin.getUser(), c);
					}
				}
				// The plain password is kept in the local variable so sendCupAdminMail can include
				// it; when the user already received one it stays null.
				if(!user.hasReceivedPassword()) {
					//Set password
					if (template.password.equals(HIDDEN_PASSWORD))
						password = Util.generatePassword();
					else
						password = template.password;
					UserCupManager.me().setUserPassword(user, password);
				}
				
				IntercomManager.me().onCupAdminChanged(template.admin.getUser(), supermodel.getCup());
			} else {
				// Existing admins get a new password only when the field was edited to something
				// other than the placeholder; the user is looked up by the email.
				if (isChanged(template, "password") && !template.password.equals(HIDDEN_PASSWORD)) {
					User user = UserImpl.getUser(email);
					UserCupManager.me().setUserPassword(user, template.password);
					password = template.password;
				}
			}
			// All five fields go through one editCupAdmin call, so a change to any of them
			// rewrites all of them.
			boolean anyChanged = isChanged(template, "name") || isChanged(template, "phone") 
					|| isChanged(template, "rights") || isChanged(template, "roles") || isChanged(template, "otherRole");
			if (anyChanged) {
				Set<Cup.Resources> resources = new HashSet<>();
				for(RightsTemplates rt : template.rights) {
					for (Cup.Resources r : rt.resources)
						resources.add(r);
				}
				UserCupManager.me().editCupAdmin(template.admin, template.name, template.phone, resources, template.roles, template.otherRole);
			}
			// After mailing, the user is flagged as having received a password, so a later save of
			// a new admin for this user skips setting another one.
			if (template.shouldSendMail && !emailHadDash) {
				UserCupManager.me().sendCupAdminMail(template.admin, password);
				User user = template.admin.getUser();
				UserCupManager.me().setUserHasReceivedPassword(user);
			}
			
			if (isChanged(template) || template.shouldSendMail) {
				IntercomManager.me().onCupAdminChanged(template.admin.getUser(), supermodel.getCup());
			}
		}
		
		
		//USER ARENA STRATEGY
		User user = template.admin.getUser();
		user.setUserArenaStrategy(template.userArenaStrategy);
		if (template.userArenaStrategy == User.UserArenaStrategy.Limited) {
			UserArenaLimitation.setLimitedLocations(cup, user, template.arenas); 
		}
		//Remove all locations if strategy is "All"
		if (template.userArenaStrategy == User.UserArenaStrategy.All) {
			UserArenaLimitation.setLimitedLocations(cup, user, Collections.<Location>emptyList());
		}
		// Sub-cup limits are written only when edited.
		if (isChanged(template, "subcups")) {
			UserSubCupLimitation.setLimitedSubCups(cup, user, template.subcups);
		}
		
		if (isChanged(template)) {
			CopperManager.me().onCupAdminChanged(user, cup);
		}
		
	}

	@Override
	public void build(SuperModel supermodel) {
		for(CupAdmin admin : cup.getAdmins()) {
			// Skipped admins get no template, so they never appear in the dialog.
			if (admin.getUser() == null) {
				//User has been deleted.  Deactivate the cup admin as well
				UserCupManager.me().deactivateCupAdmin(admin);
				continue;
			}
			add(new CupAdminTemplate(admin, cup));
		}
		
		CupModel.CupTemplate ct = supermodel.builtModel(CupModel.class).getOnlyTemplate();
		
		if(!ct.cupIsDemo && !ct.editionIsDemo) {
			Organizer organizer = supermodel.getOrganizer();
			// Removed templates and god users are not counted, so the organizer seed appears only
			// when no ordinary admin remains and the contact email passes Util.isEmail.
			if (getCurrentWithoutGods(true).size() == 0 && organizer != null && Util.isEmail(organizer.getContactEmail())) {
				addNew(new CupAdminTemplate(organizer));
			}
		}
	}
	
	/**
	 * Drops templates whose user HierarchyGuard treats as a god.
	 */
	private List<CupAdminTemplate> withoutGods(List<CupAdminTemplate> list) {
		return Util.filter(list, new Predicate<CupAdminTemplate>() {
			@Override
			public boolean apply(CupAdminTemplate input) {
				return !HierarchyGuard.isGod(input.getUser());
			}
		});
	}
	
	public List<CupAdminTemplate> getCurrentWithoutGods() {
		return withoutGods(getCurrent());
	}
	
	public List<CupAdminTemplate> getCurrentWithoutGods(boolean withoutRemoved) {
		return withoutGods(getCurrent(withoutRemoved));
	}

	@Override
	public void register(SuperModel supermodel) {
		addListener(new ModelChangeAdapter<CupAdminTemplate>() {
			@Override
			public void added(CupAdminTemplate cat) {
				// Templates that already wrap an admin are left alone; a fresh one gets its mail
				// flag from the onboarding state and is passed straight to handleChange.
				if (cat.admin == null) //Just in case its recycled
				{
					cat.shouldSendMail = isHandedOver(supermodel);
					handleChange(Collections.singletonList(cat));
				}
			}
		});
	}
}
