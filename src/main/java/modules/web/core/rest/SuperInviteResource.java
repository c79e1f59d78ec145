/*
 * Exposes HTTP endpoints under "superinvite" that let an external system create and fill
 * tournaments. Every endpoint first checks HTTP Basic credentials against the stored superinvite
 * password. The POST builds a whole cup from a SuperInviteCup payload: a cup, a three-day edition,
 * a sub-cup, an approved registration form, categories, stage settings, an arena location and an
 * admin. If any step throws, it removes the cup and returns a form id plus an access key. A PUT
 * sends that id and key back to sync categories and to create, update or remove one club post per
 * incoming team, matched by stored SuperInvite ids. A GET finds the form for a link hash.
 */
package modules.web.core.rest;

import common.Password;
import common.PasswordManager;
import common.PostalCodeRegister;
import common.ProgressAdapter;
import common.SuperInvite;
import common.Util;
import common.intercom.IntercomManager;
import common.log.Logga;
import common.mail.MailBuilder;
import common.mail.Mailer;
import common.mail.util.Receiver;
import common.prosperworks.CopperManager;

import db.Query;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import modules.EntityFactory;
import modules.common.iface.Color;
import modules.common.iface.Language;
import modules.common.iface.Location;
import modules.common.iface.Nation;
import modules.common.iface.User;
import modules.common.iface.messages.Mail;
import modules.common.impl.ColorImpl;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.LanguageImpl;
import modules.common.impl.LocationImpl;
import modules.common.impl.NationImpl;
import modules.common.impl.messages.util.MessageActor;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.Sport;
import modules.cup.iface.SubCup;
import modules.cup.impl.EditionLocationWrapper;
import modules.cup.impl.SportImpl;
import modules.cup.impl.TournamentImpl;
import modules.cup.usercup.UserCupManager;
import modules.cup.util.CupBuilder;
import modules.cup.util.EditionBuilder;
import modules.cup.util.SubCupBuilder;
import modules.regman.collection.PostCollection;
import modules.regman.iface.Revision;
import modules.regman.iface.StandardForm;
import modules.regman.impl.PostImpl;
import modules.regman.impl.forms.FormImpl;
import modules.regman.impl.forms.club.StandardFormImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.club.StandardPostWrapper;
import modules.regman.wrap.team.RegClubTeamsWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.team.TeamUtils;
import modules.schedule.iface.Size;
import modules.schedule.impl.ArenaImpl;
import modules.schedule.impl.Surface;
import modules.schedule.impl.surface.PlasticSurface;
import modules.web.website.impl.WebSiteImpl;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.RandomUtils;
import org.postgresql.util.Base64;

import renterio.settings.dialog.models.CupAdminModel;
import renterio.settings.dialog.models.StageTransitionsModel;
import renterio.settings.dialog.models.StagesModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;

@Path("superinvite")
public class SuperInviteResource {
	/**
	 * Incoming category. syncCategories uses only id, as the external key stored on the category,
	 * and name, which it normalizes before matching; it always sets gender to none.
	 */
	public static class SuperInviteCategory {
		public String id;
		public String name;
		public String shortName = "";
		public Category.Gender gender = Category.Gender.none;
		public int age = 0;
		public double price = 0.0;
	}
	
	/**
	 * Body of the POST. setupTestCup replaces null address, language, email, sport and start date
	 * fields with defaults. It hashes link to identify the tournament and stores link and
	 * reportLink on the form.
	 */
	public static class SuperInviteCup {
		public String name;
		public String defaultLanguageCode;
		public String email;
		public String street;
		public String postal;
		public String city;
		public String nationCode;
		public String link;
		public String reportLink;
		
		public String websiteCode;
		public String edition;
		public SuperInviteSports sport;
		public Long startDate;
		
		public List<SuperInviteCategory> categories = new ArrayList<SuperInviteCategory>();
		
		public String adminName;
		public String adminEmail;
	}
	
	/**
	 * Each constant carries the alpha name that setupTestCup passes to SportImpl.byAlphaName to
	 * find the Sport; soccer is used when the payload has no sport.
	 */
	public enum SuperInviteSports {
		soccer("Utefotboll"),
		handball("Handboll"),
		floorball("Innebandy"),
		basketball("Basket"),
		;
		private String alphaName;

		SuperInviteSports(String alphaName) {
			this.alphaName = alphaName;
		}
		
		public String alphaName() {
			return alphaName;
		}
	}
	
	
	/**
	 * Reply for GET and POST. id is the form id, which importTeams expects as its cupId path
	 * value. accessKey is filled only when withAccessKey is true, which only setupTestCup passes.
	 */
	public static class SuperInviteCupResponse {
		private int id;
		private String name;
		private String edition;
		private String accessKey;
		private String websiteUrl;

		public SuperInviteCupResponse(StandardForm form) {
			this(form, false);
		}
		
		public SuperInviteCupResponse(StandardForm form, boolean withAccessKey) {
			this.id = form.getId();
			this.name = form.getEdition().getCup().getNameString();
			this.edition = form.getEdition().getNameString();
			
			if (withAccessKey) {
				accessKey = SuperInvite.generateAccessKey(form);
			}
			// The URL comes from the cup's website, which setupTestCup creates through withWebsite
			// when building the cup.
			websiteUrl = WebSiteImpl.byCup(form.getEdition().getCup()).getUrl();
		}
		
	}
	
	/**
	 * Returns the form found for the hash without an access key, or 404 when none matches.
	 */
	@GET
	@Path("cups")
	public SuperInviteCupResponse search(@HeaderParam("Authorization") String auth, @QueryParam("hash") String hash) {
		validate(auth);

		List<StandardForm> forms = SuperInvite.findRegClubForms(hash);
		
		if (forms.size() == 0) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		
		// When several forms match the hash, only the first is returned.
		StandardForm form = forms.get(0);
		
		return new SuperInviteCupResponse(form);
	}
	
	/**
	 * Injected per request; validate sets the WWW-Authenticate header on it before answering 401.
	 */
	@Context HttpServletResponse response;
	
	/**
	 * Conflict body: code 1 means the link hash is already used and code 2 means the cup name is
	 * taken, so a client can tell the two 409 cases apart.
	 */
	public static class SuperInviteCupSetupError {
		public final int code;
		public final String msg;

		public SuperInviteCupSetupError(int code, String msg) {
			this.code = code;
			this.msg = msg;
		}
	}
	
	@POST
	@Path("cups")
	public SuperInviteCupResponse setupTestCup(@HeaderParam("Authorization") String auth, SuperInviteCup p) {
		try {
	        validate(auth);
	        
	        // The same hash function feeds the GET lookup, so a hash already in use here blocks a
	        // second cup for one link before anything is created.
	        String hash = SuperInvite.getSuperInviteHash(p.link);

	        if (SuperInvite.findRegClubForms(hash).size() > 0) {
	        	Logga.Debug("SuperInvite", "A tournament with this hash already exists: " + hash);
	        	throw new WebApplicationException(Response
	        			.status(Response.Status.CONFLICT)
	        			.entity(new SuperInviteCupSetupError(1, "A tournament with this hash already exists"))
	        			.build()
	        		);
	        }

	        // Blank strings stand in for missing address parts so the address builder below gets
	        // no null values.
	        if (p.city == null) {
	            p.city = "";
	        }
	        if (p.street == null) {
	            p.street = "";
	        }
	        if (p.postal == null) {
	            p.postal = "";
	        }

	        if (p.defaultLanguageCode == null) {
	            p.defaultLanguageCode = "sv";
	        }
	        if (p.email == null) {
	            p.email = "nycup@tournament-host.example";
	        }
	        if (p.sport == null) {
	        	p.sport = SuperInviteSports.soccer;
	        }
	        if (p.startDate == null) {
	        	p.startDate = System.currentTimeMillis();
	        }

	        // Declared outside the inner try so its catch can remove a cup that was only partly
	        // set up.
	        Cup cup = null;
	        
	        try {
	            Language defLang = LanguageImpl.getByCode.getEntity(p.defaultLanguageCode);
	            Nation nation = NationImpl.getByCode.getEntity(p.nationCode);

	            // The name is normalized before the blank check, so "Påmelding - Summer Cup"
	            // becomes "Summer Cup", and a name that is only the prefix is rejected with 400.
	            p.name = normalizeCupName(p.name);
	            
	            if (StringUtils.isBlank(p.name)) {
	            	throw new WebApplicationException(Response.Status.BAD_REQUEST);
	            }
				try {
	            	cup = new CupBuilder(p.name, null, defLang)
	            		.email(p.email)
	            		.address(p.street, p.postal, p.city, nation)
	            		.withWebsite("AUTO")
	            		.build();
				} catch (CupBuilder.CupAlphaNameExistsException e) {
		        	Logga.Debug("SuperInvite", "A tournament with this name already exists: " + p.name);
		        	// The builder threw before returning, so cup is still null and the inner catch
		        	// removes nothing.
		        	throw new WebApplicationException(Response
		        			.status(Response.Status.CONFLICT)
		        			.entity(new SuperInviteCupSetupError(2, "A tournament with this name already exists"))
		        			.build()
		        		);
				}
				// Sets the new cup as the context cup before further entities are created;
				// importTeams does the same for its cup.
				common.context.Context.getContext().setCupId(cup.getId());

				WebSiteImpl.byCup(cup).setSkin("xmas");
				
				String editionName = p.edition;
				
				if (StringUtils.isBlank(editionName)) {
					// Date.getYear returns years since 1900, so adding 1900 gives the four-digit
					// year of the start date as the default edition name.
					editionName = (1900 + new Date(p.startDate).getYear()) + "";
				}

				// Three consecutive days, 86,400,000 ms apart. The largest offset, 2*24*60*60*1000
				// = 172,800,000, still fits in int before it is added to the Long start.
				Edition edition = new EditionBuilder(cup, editionName)
						.day(p.startDate)
						.day(p.startDate + 1 * 24 * 60 * 60 * 1000)
						.day(p.startDate + 2 * 24 * 60 * 60 * 1000)
						.build();

				final Sport sport = SportImpl.byAlphaName(p.sport.alphaName);
	            SubCup sc = new SubCupBuilder(cup, sport)
	            	.edition(edition)
	            	.build();
				// The sub-cup gets these five edition status tags right away, before any form or
				// category exists.
				edition.tagEditionStatus(sc, Edition.EditionStatusTags.EditRegistration_Stop);
				edition.tagEditionStatus(sc, Edition.EditionStatusTags.Lot_started);
				edition.tagEditionStatus(sc, Edition.EditionStatusTags.Results_started);
				edition.tagEditionStatus(sc, Edition.EditionStatusTags.Lodging_started);
				edition.tagEditionStatus(sc, Edition.EditionStatusTags.Scheduling_started);
	
				// Pending posts are allowed only while the form is created, linked and approved;
				// the flag is switched off again right after.
				FormImpl.allowPending(true);
				StandardFormImpl form = createForm(edition, sc);
				// The link stored here is the same value that was hashed above; the report link is
				// stored next to it.
				SuperInvite.superinviteLink(form).set(p.link);
				SuperInvite.superinviteRegisteredTeamsLink(form).set(p.reportLink);
				form.setStatus(Revision.Status.APPROVED);
				FormImpl.allowPending(false);
				
				// Turns the superinvite and players modules on and removes lodging, check-in and
				// referee. importTeams refuses cups that do not use superinvite.
				cup.addModule(Cup.Modules.superinvite);
				cup.useModule(Cup.Modules.superinvite);
				cup.removeModule(Cup.Modules.lodging);
				cup.removeModule(Cup.Modules.checkin);
				cup.removeModule(Cup.Modules.referee);
				cup.addModule(Cup.Modules.players);
				cup.useModule(Cup.Modules.players);
	

				// Reports the new edition through the event and edition-created notifications.
				IntercomManager.me().onEditionChanged(edition);
				IntercomManager.me().event("Edition", "Created").edition(edition).send();
				CopperManager.me().onEditionCreated(edition);

				// The POST's categories are synced with the same code importTeams uses, so they
				// get their external ids here.
				syncCategories(edition, sc, p.categories);
				
				lotSettings(edition, sc);
				createFields(edition, sc);

	    		addAdmin(cup, edition, sc, p.adminEmail, p.adminName);
	   			
	    		// Mail failures are only logged, so a failed notice does not roll back the cup.
	    		try {
					mailNotice(cup);
					EditionBuilder.sendMailNoticeToStefan(edition);
				} catch (Exception e) {
					Logga.Crash(e);
				}

				// The only place an access key is returned; callers need it for later imports.
				return new SuperInviteCupResponse(form, true);
	        } catch (Exception e) {
	            // Any failure after the cup exists removes it. WebApplicationException is rethrown
	            // unchanged so its status (400, 409) reaches the client; other exceptions are
	            // wrapped.
	            if (cup != null) {
	                cup.remove();
	            }
	            if (e instanceof WebApplicationException) {
	                throw (WebApplicationException) e;
	            }
	            throw new RuntimeException(e);
	        }
	        
		} catch (WebApplicationException e) {
			// Every error is logged. Exceptions other than WebApplicationException become a
			// WebApplicationException built from the cause, which JAX-RS answers with 500.
			Logga.Crash(e);
			throw e;
		} catch (Exception e) {
			Logga.Crash(e);
			throw new WebApplicationException(e);
		}
	}
	
	/**
	 * Sends a Swedish HTML notice naming the new cup to a fixed internal recipient, with the cup
	 * as sender.
	 */
	private void mailNotice(Cup cup) {
		final String recipient = "info@tournament-host.example";

		String body = String.format("Hej!" + " " + "<br/>" + "En ny cup skapades från SuperInvite."
				+ " " + "<br/><br/>" + "Namn: %s <br/><br/>MVH, CupManager", cup.getNameString());
		Mail mail = new MailBuilder(cup, null, null).buildMail(MessageActor.make(cup, false),
				Receiver.fromEmail(null, "Administrator", recipient,
						LanguageImpl.svenska()),
				String.format("Ny superinvite-cup: %s", cup.getNameString()), body);
        Mailer.mail(mail);
	}
	
	/**
	 * Team row of the PUT body. The fields are private with no accessors; importTeams and
	 * createPost, as members of the enclosing class, read and rewrite them directly. id is the
	 * external team key used for matching posts.
	 */
	public static class SuperInviteTeam {
		private String id;
		private String clubName;
		private String categoryId;
		private String email;
		private String phone;
		private String name;
		private String contactName;
		private String city;
		private String postal;
		private String nationCode;
		
		private boolean isFree;
		
		private String address;
		private String primaryColor;
	}
	
	public static class SuperInviteTeamsPayload {
		public List<SuperInviteCategory> categories;
		public List<SuperInviteTeam> teams;
	}
	
	/**
	 * Upserts the payload's teams into the form given by cupId, which is a form id, and removes
	 * club posts whose ids are absent from the payload.
	 */
	@PUT
	@Path("cups/{cupId}/teams")
	public void importTeams(
			@HeaderParam("Authorization") String auth,
			@HeaderParam("X-CupManager-AccessKey") String accessKey,
			@PathParam("cupId") int cupId,
			SuperInviteTeamsPayload payload
	) {
		try {
	        validate(auth);

	        // Validate access key
	        StandardForm form = EntityFactory.get(cupId, StandardFormImpl.class);
	        
	        // The cupId path value is looked up as a StandardFormImpl id; an unknown id gives 404.
	        if (form == null) {
	        	throw new WebApplicationException(Response.Status.NOT_FOUND);
	        }
	        
	        // The header key must equal the key regenerated from this form, otherwise 403.
	        validateAccessKey(form, accessKey);
	        
	        final Edition edition = form.getEdition();
	        final SubCup subCup = form.getSubCup();
	        final Cup cup = edition.getCup();
	        common.context.Context.getContext().setCupId(cup.getId());
	        
	        // Forms of cups without the superinvite module are answered with 404, as if they did
	        // not exist.
	        if (!cup.uses(Cup.Modules.superinvite)) {
	        	throw new WebApplicationException(Response.Status.NOT_FOUND);
	        }
	        
	        // Categories are synced first so every team's categoryId can resolve in cats.
	        final Map<String, Category> cats = syncCategories(edition, subCup, payload.categories);
	        
	        // Removed posts are left out, so they are neither matched nor removed a second time.
	        final PostCollection<StandardPostWrapper> posts = form.getFormPosts().without("removed");
	        
	        Map<String, StandardPostWrapper> mappedPosts = new HashMap<>();

	        // Indexes live posts by external id. If two posts share an id, the later one wins and
	        // the earlier is neither updated nor removed.
	        for (StandardPostWrapper spw : posts) {
	        	final String id = SuperInvite.getSuperInviteId(spw);

	        	mappedPosts.put(id, spw);
	        }
	        
	        // A team id repeated in the payload is handled only the first time it appears.
	        Set<String> usedTeamIds = new HashSet<>();

	        for (SuperInviteTeam team : payload.teams) {
	        	clean(team);

				if (usedTeamIds.contains(team.id)) {
					continue;
				}

				usedTeamIds.add(team.id);
				
				// The team name is replaced by the suggestion built from club and team name before
				// it is compared with the stored one.
				team.name = TeamUtils.suggestTeamName(team.clubName, team.name);

			
				Category cat = cats.get(team.categoryId);

				// An unknown category aborts the whole import with 400. Teams handled before it
				// keep their changes, and stale posts are not removed.
				if (cat == null) {
					Logga.Debug("SuperInvite", "cat==null, team.categoryId = " + team.categoryId);
					throw new WebApplicationException(Response.Status.BAD_REQUEST);
				}
				
				// Taking the post out of the map leaves only unmatched posts there for the removal
				// loop at the end.
				StandardPostWrapper post = mappedPosts.remove(team.id);

				if (post == null) {
					post = createPost(form, team, cat);
				} else {
					String oldName = post.getNameString();
					// The club name change is recorded before setName overwrites it; together with
					// changedTeamName it decides whether the suffix is recomputed.
					boolean changedClubName =  ! Util.equals(oldName, team.clubName);
					post.setName(team.clubName);
					
					post.setContactName(Util.coalesce(team.contactName, ""));
					post.setContactEmail(Util.coalesce(team.email, ""));
					post.setContactPhone(Util.coalesce(team.phone, ""));
					
					// An unknown or missing nation code falls back to the nation with code "NO".
					Nation nation = NationImpl.getByCode.getEntity(team.nationCode);
					
					if (nation == null) {
						nation = NationImpl.getByCode.getEntity("NO");
					}
					
					final String nationCode = nation.getCode().toUpperCase();
					
					// City is filled from the postal register only when it is blank and a postal
					// code is given. The lookup uses the trimmed code and the upper-cased nation
					// code.
					if (StringUtils.isBlank(team.city) && !StringUtils.isBlank(team.postal)) {
						final PostalCodeRegister.PostalCodeInfo postalCodeInfo = PostalCodeRegister.get(nationCode, team.postal.trim());
						
						if (postalCodeInfo != null) {
							team.city = postalCodeInfo.placeName;
						}
					}
					
					post.setPostal(Util.coalesce(team.postal, ""));
					post.setCity(Util.coalesce(team.city, ""));
					post.setNation(nation);
					post.setLanguage(nation.getUsableLanguage(form.getEdition().getCup()));
					// The resolved color and the raw color string are both stored; the raw value
					// goes to the "SuperInviteColor" post value.
					Color color = getColor(team.primaryColor);
					post.setColor1(color);
					post.getPost().getValue("SuperInviteColor").set(team.primaryColor);

					// Takes the first non-removed team sub-post, the single team createPost
					// attaches to each club post.
					TeamSubPostWrapper tspw = post.getTeams().without("removed").get(0);

					String oldTeamName = tspw.getTeamName();
					boolean changedTeamName = ! Util.equals(oldTeamName, team.name);

					// A new category replaces the team's category relation. calcAndSetSuffix runs
					// when setTeamName returns true, and the team is approved either way.
					if (! tspw.getCategory().equals(cat)) {
						tspw.unrelateEntityPost(PostImpl.RelationTypes.TeamCategory);
						tspw.relateEntityPost(cat, PostImpl.RelationTypes.TeamCategory);

						boolean didSetSuffix = ! tspw.setTeamName(team.name);
						if (! didSetSuffix) {
							RegClubTeamsWrapper.calcAndSetSuffix(tspw);
						}
						tspw.setStatus(Revision.Status.APPROVED);
						
					} else {
						// With the same category, the suffix is recomputed and the team approved
						// only when setTeamName returns true and the club or team name changed.
						boolean didSetSuffix = ! tspw.setTeamName(team.name);
						
						if (! didSetSuffix) {
							if (changedClubName || changedTeamName) {
								RegClubTeamsWrapper.calcAndSetSuffix(tspw);
								tspw.setStatus(Revision.Status.APPROVED);
							}
						}
					}
					
					
					// Approves the club post, then updates the team's and the club's
					// manifestations.
					post.setStatus(Revision.Status.APPROVED);
					tspw.updateManifestation();
					post.updateManifestation();
				}
				
				// Writes a debug marker on each handled post; any failure here is ignored so it
				// cannot abort the import.
				try {
					post.getPost().getValue("Debug").set("SuperinviteResource:Done");
				} catch (Exception e) {}
			}

			// Whatever is left had no team in the payload. Each is removed, approved and its
			// manifestation removed, so an empty team list removes every live post.
			for (StandardPostWrapper spw : mappedPosts.values()) {
				spw.remove();
				spw.setStatus(Revision.Status.APPROVED);
				spw.removeManifestation();
			}
		} catch (WebApplicationException e) {
			Logga.Crash(e);
			throw e;
		} catch (Exception e) {
			Logga.Crash(e);
			throw new WebApplicationException(e);
		}
	}

	/**
	 * StringUtils.trim is null-safe, so missing names stay null instead of throwing.
	 */
	private void clean(SuperInviteTeam team) {
		team.clubName = StringUtils.trim(team.clubName);
		team.name = StringUtils.trim(team.name);
	}

	/**
	 * Splits the registration categories into those tagged with a SuperInvite id and the rest
	 * keyed by name. It matches each incoming category by id, then by normalized name, and
	 * otherwise creates a template. It writes everything with one manifest and returns categories
	 * keyed by external id. Example: an untagged "P12" and incoming {id "7", name "Påmelding -
	 * P12"} match by name, and P12 is tagged with 7 so the next call matches it by id.
	 */
	private Map<String, Category> syncCategories(Edition edition, SubCup subCup, List<SuperInviteCategory> categories) {
		List<LocalCategory> existing = TournamentImpl.get(edition, subCup).getRegistrationCategories();
		
        Map<String, Category> categoryBySuperInviteId = new HashMap<>();
        Map<String, Category> otherCategoriesByName = new HashMap<>();
        
		for (Category cat : existing) {
			String superInviteId = SuperInvite.getSuperInviteId(cat);
			
			if (superInviteId != null) {
				categoryBySuperInviteId.put(superInviteId, cat);
			} else {
				otherCategoriesByName.put(cat.getNameString(), cat);
			}
		}
		
		Map<SuperInviteCategory, CategoriesModel.CategoryModelTemplate> map = new HashMap<>();
		
		SuperModel supermodel = new SuperModel(edition, subCup);
		CategoriesModel model = supermodel.categoriesModel();
		// The model has to be built before templates are fetched or created from it.
		supermodel.buildModel(model);
		
		for (SuperInviteCategory sic : categories) {
			sic.name = normalizeCategoryName(sic.name);
			
			Category cat = categoryBySuperInviteId.get(sic.id);
			
			if (cat == null) {
				cat = otherCategoriesByName.get(sic.name);
			}
			
			if (cat == null) {
				CategoriesModel.CategoryModelTemplate cmt = model.create();
				cmt.name = sic.name;
				// Only new categories get shortName set from the name; matched ones keep their
				// short name and are renamed.
				cmt.shortName = sic.name;
				cmt.gender = Category.Gender.none;
				map.put(sic, cmt);
			} else {
				CategoriesModel.CategoryModelTemplate cmt = model.getCategoryTemplates(cat);
				cmt.name = sic.name;
				cmt.gender = Category.Gender.none;
				map.put(sic, cmt);
			}
		}
		
		// Templates are read for their category only after manifest, so new templates have a
		// category to tag.
		supermodel.manifest(new ProgressAdapter());
		
		Map<String, Category> result = new HashMap<>();

		for (Map.Entry<SuperInviteCategory, CategoriesModel.CategoryModelTemplate> e : map.entrySet()) {
			SuperInviteCategory sic = e.getKey();
			LocalCategory cat = e.getValue().category;
			// Tagging every synced category with its external id lets later calls match it by id
			// even if its name changes.
			SuperInvite.setSuperInviteId(cat, sic.id);
			result.put(sic.id, cat);
		}
		
		return result;
	}
	
	/**
	 * Removes "Påmelding", optional spaces and an optional hyphen, then trims: "Påmelding- F14 "
	 * becomes "F14".
	 */
	private static String normalizeCategoryName(String name) {
		name = name.replaceAll("Påmelding\\s*-?\\s*", "");
		name = name.trim();
		
		return name;
	}
	
	/**
	 * Same rule as for categories: "Påmelding - Summer Cup" becomes "Summer Cup".
	 */
	private static String normalizeCupName(String name) {
		name = name.replaceAll("Påmelding\\s*-?\\s*", "");
		name = name.trim();
		
		return name;
	}
	
	/**
	 * Recomputes the key from the form and compares. A missing header is null, fails the
	 * comparison and gives 403.
	 */
	private void validateAccessKey(StandardForm form, String accessKey) {
		if (SuperInvite.generateAccessKey(form).equals(accessKey)) {
			return;
		}
		
        Logga.Debug("SuperInvite", String.format("Bad access key for form %d", form.getId()));

        throw new WebApplicationException(Response.Status.FORBIDDEN);
	}
	
	/**
	 * Expects "Basic " followed by Base64 of "user:password". A colon in the password or an empty
	 * password changes the split count from 2, so the request is rejected. Any failure sets the
	 * challenge header and answers 401.
	 */
	private void validate(String auth) {
        if (auth != null && auth.startsWith("Basic ")) {
            auth = auth.substring(6);
            auth = new String(Base64.decode(auth));
            String[] parts = auth.split(":");
            if (parts.length == 2) {
                String username = parts[0];
                String password = parts[1];
                Password pwd = PasswordManager.get(PasswordManager.PasswordDomain.superinvite);
                
                if (username.equals(pwd.getUsername()) && password.equals(pwd.getPassword())) {
                    return;
                }
            }
        }
        
        Logga.Debug("SuperInvite", "Bad auth header");
        response.setHeader("WWW-Authenticate", "Basic realm=\"User Visible Realm\"");
        throw new WebApplicationException(Response.Status.UNAUTHORIZED);
	}
	
	/**
	 * Builds the admin model, adds one admin template with the given email and name, and writes it
	 * with manifest.
	 */
	private void addAdmin(Cup cup, Edition edition, SubCup sc, String adminEmail, String adminName) {
        SuperModel supermodel = new SuperModel(edition, sc);
    	CupAdminModel adminModel = supermodel.model(CupAdminModel.class);
        supermodel.buildModel(adminModel);

        CupAdminModel.CupAdminTemplate t = adminModel.create();
        t.email = adminEmail;
        t.name = adminName;
        
        supermodel.manifest(new common.ProgressAdapter());
	}

	/**
	 * Creates the form for the edition and sub-cup and names it with the translated "Anmälan".
	 * After init() it appends the form parts and then the tasks to the lists the form returns, and
	 * approves the form.
	 */
	private StandardFormImpl createForm(Edition edition, SubCup sc) {
		StandardFormImpl form = EntityFactory.construct(StandardFormImpl.class, edition, sc);
		form.setName(common.T.T("Anmälan"));
		
		
		form.init();

		List<Enum> list;
		
		list = form.getFormParts();
		list.add(StandardForm.FormParts.IntroPart);
		list.add(StandardForm.FormParts.ClubInfoPart);
		list.add(StandardForm.FormParts.ShirtColorPart);
		list.add(StandardForm.FormParts.CategoryPart);

		list = form.getFormTasks();
		list.add(StandardForm.FormTasks.PlayerTask);
		list.add(StandardForm.FormTasks.MessageTask);
		list.add(StandardForm.FormTasks.EconomyTask);
		list.add(StandardForm.FormTasks.ArrivalTask);
		list.add(StandardForm.FormTasks.LodgingTask);
		list.add(StandardForm.FormTasks.ShoppingTask);
		list.add(StandardForm.FormTasks.TeamleaderTask);
		list.add(StandardForm.FormTasks.TeamTask);
		list.add(StandardForm.FormTasks.LodgingInfoTask);
		
		form.setStatus(Revision.Status.APPROVED);

		return form;
	}
	
	/**
	 * Creates an approved club post with one team in the given category. Missing contact fields
	 * get placeholder values and an unknown nation falls back to "NO". It stores the team's
	 * external id and free flag on the post.
	 */
	private StandardPostWrapper createPost(StandardForm form, SuperInviteTeam teamInfo, Category category) {
		StandardPostWrapper spw = form.createPost();

		final String email = "superinvite-importer@tournament-host.example";
		// Creates a user for the fixed importer address; nothing in this method uses the return
		// value.
		UserCupManager.me().createUser(email);

		spw.setName(teamInfo.clubName);
		spw.setContactName(Util.coalesce(teamInfo.contactName, "SuperInvite Importer"));
		spw.setContactEmail(Util.coalesce(teamInfo.email, "email"));
		spw.setContactPhone(Util.coalesce(teamInfo.phone, "07xxxxxx"));

		Nation nation = NationImpl.getByCode.getEntity(teamInfo.nationCode);
		
		if (nation == null) {
			nation = NationImpl.getByCode.getEntity("NO");
		}
		
		spw.setStreet("");
		spw.setPostal(Util.coalesce(teamInfo.postal, ""));
		spw.setCity(Util.coalesce(teamInfo.city, ""));
		spw.setNationId(nation.getId());
		spw.setLanguage(nation.getUsableLanguage(form.getEdition().getCup()));
		Color color = getColor(teamInfo.primaryColor);
		spw.setColor1(color);
		spw.getPost().getValue("SuperInviteColor").set(teamInfo.primaryColor);
		// The club post is pending when it is manifested and approved only at the end, after the
		// team sub-post exists.
		spw.setStatus(Revision.Status.PENDING);

		RegistrationClub regClub = spw.manifest();

		// The team sub-post is parented to the club post and related to the category before its
		// name is set.
		TeamSubPostWrapper tspw = form.getTeamSubForm().createPost();
		tspw.setParent(spw);
		tspw.relateEntityPost(category, PostImpl.RelationTypes.TeamCategory);
		boolean didSetSuffix = tspw.setTeamName(teamInfo.name);
		// Here calcAndSetSuffix runs when setTeamName returns false.
		if (! didSetSuffix) {
			RegClubTeamsWrapper.calcAndSetSuffix(tspw);
		}
		tspw.setStatus(Revision.Status.APPROVED);
		tspw.manifest();

		// Storing the external id lets the next import find this post in its id map.
		SuperInvite.setSuperInviteId(spw, teamInfo.id);
		SuperInvite.setIsFree(spw, teamInfo.isFree);

		spw.setStatus(Revision.Status.APPROVED);

		return spw;
	}

	// Looks up a color by its Swedish translated name, falling back to blue
	private static Color getColor(String primaryColor) {
		Color color = ColorImpl.byName.getEntity("blue");
		
		if (primaryColor != null) {
			try {
				// The trimmed name is escaped before it fills the quoted text value of
				// query_getColor. Any lookup error is only printed, and the result stays blue.
				Color color2 = query_getColor.getEntity(quoteLiteral(primaryColor.trim()));
				if (color2 != null) {
					color = color2;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		
		return color;
	}

	// Escapes a value for use inside a single-quoted SQL string literal
	private static String quoteLiteral(String value) {
		// Doubles backslashes, then single quotes: O'Neil becomes O''Neil and a\b becomes a\\b.
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	@SuppressWarnings("unused")
	private void autoGenerateTeams(Edition edition, SubCup sc, StandardFormImpl form, Category category,
			int autoGenerateTeams) {
		String[] names = new String[] { 
				"HK Country", 
				"Bygdøy Basket", 
				"Oppsal IF Fotball", 
				"Lindome IBK", 
				"KFUM Linköping", 
				"Skara IBK", 
				"Mölndals HF", 
				"Strömsbro",
				"Flint Tønsberg Håndball", 
				"Gillet BC", 
				"IK Baltichov", 
				"IFK Aspudden Tellus", 
				"Nordstrand Basketball Club", 
				"Rotebro FF",
				"Ulriken Eagles",
				"Spånga IS FK",
				"Kjelsås IL Håndball",
				"Vendelsö IK",
				"Syrianska IF Västerås",
				"Kjelsås IL Håndball",
				"IF Hallby HK",
				"SISU",
				"Karlstorp",
				"FFÖ FF",
				"Gli Azzurrini",
				"Saltsjö-Boo IF",
				"Örebro SK",
				"Stavanger IF",
				"Zenith",
				"Kolbotn",
		};

		for (int i = 0; i < autoGenerateTeams; i++) {
			RegClubPostWrapper rcpw = form.createPost();

			int x = RandomUtils.nextInt(30);

			User user = UserCupManager.me().createUser("test" + x + "@tournament-host.example");
			String password = null;
			if (! UserCupManager.me().getUserHasReceivedPassword(user)) {
				password = Util.generatePassword();
				UserCupManager.me().setUserPassword(user, password);
			}

			rcpw.setName(names[x]);
			rcpw.setContactName("Test Person");
			rcpw.setContactEmail("test" + x + "@tournament-host.example");
			rcpw.setContactPhone("07xxxxxx");
			Nation nation = NationImpl.getSweden();
			rcpw.setStreet("Storgatan 1");
			rcpw.setPostal("41124");
			rcpw.setCity("Göteborg");
			rcpw.setNationId(nation.getId());
			rcpw.setLanguage(nation.getUsableLanguage(edition.getCup()));
			Color color = ColorImpl.byName.getEntity("blue");
			rcpw.setColor1(color);
			rcpw.setStatus(Revision.Status.PENDING);

			RegistrationClub regClub = rcpw.manifest();

			TeamSubPostWrapper tspw = form.getTeamSubForm().createPost();
			tspw.setParent(rcpw);
			tspw.relateEntityPost(category, PostImpl.RelationTypes.TeamCategory);
			RegClubTeamsWrapper.calcAndSetSuffix(tspw);
			tspw.setStatus(Revision.Status.APPROVED);
			tspw.manifest();

			rcpw.setStatus(Revision.Status.APPROVED);
		}
	}

	/**
	 * Creates a "Sport arena" location under Earth, used by the edition. The location takes the
	 * cup's city and nation, and coordinates are generated only after both are set. Three arenas
	 * are added under it, each with opening hours set from the edition, a plastic surface and the
	 * sport's arena size.
	 */
	private void createFields(Edition edition, SubCup sc) {
		Location parent = LocationImpl.getEarth();
		EditionLocationWrapper elw = new EditionLocationWrapper(edition);
		
		Location location = EntityFactory.construct(LocationImpl.class, edition.getCup());
		parent.appendChild(location);
		elw.useLocation(location);
		location.setName("Sport arena");
		
		EntityAddressWrapper cup_eaw = new EntityAddressWrapper(edition.getCup());
		EntityAddressWrapper eaw = new EntityAddressWrapper(location);
		eaw.setCity(cup_eaw.getCity());
		eaw.setNation(cup_eaw.getNation());
		eaw.generateCoordinates();
		
		for (int j = 0; j < 3; ++j) {
			ArenaImpl arena = EntityFactory.construct(ArenaImpl.class, edition.getCup());
			arena.getOpeningHours().init(edition);
			location.appendChild(arena);
			elw.useLocation(arena);
			arena.setSurface(Surface.SQLByClass.getEntity(PlasticSurface.class));
			Size size = sc.getSport().getArenaSize();
			arena.addSupportedSize(size);
		}
	}

	/**
	 * Builds the stages and stage transitions models, sets the conference game template, renames
	 * the first current stage "Gruppspel" and writes all of it with one manifest.
	 */
	private void lotSettings(Edition edition, SubCup subCup) {
		SuperModel supermodel = new SuperModel(edition, subCup);

		StagesModel stagesModel = supermodel.stagesModel();
		StageTransitionsModel stageTransitionsModel = supermodel.stageTransitionsModel();

		supermodel.buildModel(stagesModel);
		supermodel.buildModel(stageTransitionsModel);

		stagesModel.setGameTemplate(Edition.GameTemplates.conference);
		List<StagesModel.StageModelTemplate> stageTemplates = stagesModel.getCurrent(true);
		stageTemplates.get(0).name = "Gruppspel";
		
		supermodel.manifest(new ProgressAdapter());
   	}
	
	/**
	 * getColor fills the quoted %s with the escaped color name; the query matches that text
	 * against translations of the colors' names.
	 */
	private static final Query query_getColor = new Query(SuperInviteResource.class, 0,
			"SELECT colors.* FROM colors, statictexts, translations \tWHERE colors.name = statictexts.name AND translations.textid = statictexts.textid AND translations.languageId=974527 AND translations.text = '%s'");
}
