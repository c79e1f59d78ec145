package modules.web.core.rest;

import common.ProgressAdapter;
import common.T;
import common.Util;
import common.context.Context;
import common.intercom.IntercomManager;
import common.prosperworks.CopperManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.POST;
import javax.ws.rs.Path;

import modules.EntityFactory;
import modules.common.iface.Color;
import modules.common.iface.Language;
import modules.common.iface.Location;
import modules.common.iface.Nation;
import modules.common.iface.User;
import modules.common.impl.ColorImpl;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.LanguageImpl;
import modules.common.impl.LocationImpl;
import modules.common.impl.NationImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.Organizer;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.Sport;
import modules.cup.iface.SubCup;
import modules.cup.impl.EditionLocationWrapper;
import modules.cup.impl.SportImpl;
import modules.cup.impl.Transitions;
import modules.cup.usercup.UserCupManager;
import modules.cup.util.CupBuilder;
import modules.cup.util.EditionBuilder;
import modules.cup.util.SubCupBuilder;
import modules.regman.iface.Revision;
import modules.regman.iface.StandardForm;
import modules.regman.impl.PostImpl;
import modules.regman.impl.economy.Price;
import modules.regman.impl.forms.FormImpl;
import modules.regman.impl.forms.club.StandardFormImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.RegClubTeamsWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.schedule.iface.Size;
import modules.schedule.impl.ArenaImpl;
import modules.schedule.impl.Surface;
import modules.schedule.impl.surface.PlasticSurface;
import modules.web.api.ApiConsumer;
import modules.web.api.ApiConsumerImpl;
import modules.web.api.ApiManager;
import modules.web.api.ApiMessage;
import modules.web.api.ApiUtils;
import modules.web.website.impl.WebSiteImpl;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.RandomUtils;

import renterio.settings.dialog.models.CupAdminModel;
import renterio.settings.dialog.models.StageTransitionsModel;
import renterio.settings.dialog.models.StagesModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;

/**
 * This class creates new customers.
 */

@Path("customers")
public class NewCustomersResource {
	
	
	public static class SetupTestCupCategory{
		public String name;
		public String shortName;
		public Category.Gender gender;
		public int age;
		public double price;

		public static List<SetupTestCupCategory> make(String men, String women, int fromAge, int toAge,double price){
			List<SetupTestCupCategory> list = new ArrayList<>(); 
			for(int age = fromAge;age <= toAge;age++){
				if(!StringUtils.isBlank(men)){
					SetupTestCupCategory stcc = new SetupTestCupCategory();
					stcc.age = age;
					stcc.gender = Category.Gender.men;
					if(age > 0){
						stcc.name = men + " " + age;
						stcc.shortName = "" + men.charAt(0) + age;
					}
					else{
						stcc.name = men;
						stcc.shortName = "" + Util.cutString(men, 5);
					}
					stcc.price = price;
					list.add(stcc);
				}
				if(!StringUtils.isBlank(women)){
					SetupTestCupCategory stcc = new SetupTestCupCategory();
					stcc.age = age;
					stcc.gender = Category.Gender.women;
					if(age > 0){
						stcc.name = women + " " + age;
						stcc.shortName = "" + women.charAt(0) + age;
					}
					else{
						stcc.name = women;
						stcc.shortName = "" + Util.cutString(women, 5);					
					}
					stcc.price = price;
					list.add(stcc);
				}
			}
			return list;
		}
		public static SetupTestCupCategory make(String name,String shortName,int age,Category.Gender gender,double price){
			SetupTestCupCategory c = new SetupTestCupCategory();
			c.age = age;
			c.name = name;
			c.gender = gender;
			c.shortName = shortName;
			c.price = price;
			return c;
		}
		
		public int autoGenerateTeams = 0;
	}
	
	public static class SetupTestCupOrganizerTemplate{
		public SetupTestCupOrganizerTemplate(Organizer existing) {
			this.existing = existing;
		}
		public SetupTestCupOrganizerTemplate(String name,String orgNumber,int nationId) {
			this.name = name;
			this.orgNumber = orgNumber;
			this.nationId = nationId;
		}
		public Organizer existing;
		public String orgNumber,name;
		public int nationId;
	}
	
	public static class SetupTestCupPayload{
		public String name;
		public String defaultLanguageCode;
		public SetupTestCupOrganizerTemplate organizer;
		public String email;
		public String street;
		public String postal;
		public String city;
		public int nationId;
		public String websiteCode;
		public String editionName;
		public String sportAlphaName;
		public Long startDate;
		public int days;
		public List<SetupTestCupCategory> categories = new ArrayList<>();
		public String adminName,adminEmail;
		public boolean demo;
		public boolean associationRegister;
		public boolean onlinePayments;
		public boolean editRegistrationStop;
		public boolean requireTeamLeaders;
		public String arenaName;
		public int fields;
		public Integer connectApiConsumerId;
	}
	
	@POST
	@Path("setup")
	public void setupTestCup(SetupTestCupPayload payload){
		Cup cup = null;
		try{
			Language defLang = (Language) LanguageImpl.getByCode.getEntity(payload.defaultLanguageCode);
			Nation nation = EntityFactory.get(payload.nationId,NationImpl.class);
			
			Organizer organizer = null;
			if(payload.organizer != null){
				if(payload.organizer.existing != null)
					organizer = payload.organizer.existing;
				else{
					Nation orgnation = EntityFactory.get(payload.organizer.nationId, NationImpl.class);
					organizer = UserCupManager.me().createOrganizer(payload.organizer.name, payload.organizer.orgNumber, "", orgnation, null);
				}
			}
			
			cup = new CupBuilder(payload.name, organizer, defLang)
					.email(payload.email)
					.address(payload.street,payload.postal,payload.city,nation)
					.withWebsite(payload.websiteCode)
					.build();
			if(Util.isNullOrEmpty(payload.email))
				cup.setEmail(cup.getMailSenderAlphaName() + "@mailer.example");
			if(payload.websiteCode != null)
				WebSiteImpl.byCup(cup).setSkin("xmas");
			Context.getContext().setCupId(cup.getId());
			
			EditionBuilder edBuilder = new EditionBuilder(cup, payload.editionName);
			for(int i = 0;i < payload.days;i++){
				edBuilder = edBuilder.day(payload.startDate + i*24L*60*60*1000);
			}
			Edition edition = edBuilder.build();
			if(payload.demo){
				cup.setIsDemo(true);
				edition.setIsDemo(true);
			}
			if(payload.associationRegister){
				cup.addModule(Cup.Modules.associationRegister);
				cup.useModule(Cup.Modules.associationRegister);
			}
			if(payload.onlinePayments){
				cup.addModule(Cup.Modules.onlinePayments);
				cup.useModule(Cup.Modules.onlinePayments);
			}
			
			Sport sport = SportImpl.byAlphaName(payload.sportAlphaName);
			SubCup sc = new SubCupBuilder(cup, sport).edition(edition).build();
			
			edition.tagEditionStatus(sc, Edition.EditionStatusTags.Application_Stop);
			edition.tagEditionStatus(sc, Edition.EditionStatusTags.Teams_published);
			edition.tagEditionStatus(sc, Edition.EditionStatusTags.Clubs_published);
			edition.tagEditionStatus(sc, Edition.EditionStatusTags.TeamCount_published);
			edition.tagEditionStatus(sc, Edition.EditionStatusTags.TeamMap_published);
			edition.tagEditionStatus(sc, Edition.EditionStatusTags.Lot_started);
			edition.tagEditionStatus(sc, Edition.EditionStatusTags.Results_started);
			edition.tagEditionStatus(sc, Edition.EditionStatusTags.Lodging_started);
			edition.tagEditionStatus(sc, Edition.EditionStatusTags.Scheduling_started);
			if(payload.editRegistrationStop)
				edition.tagEditionStatus(sc, Edition.EditionStatusTags.EditRegistration_Stop);
	
			FormImpl.allowPending(true);
			StandardFormImpl form = createForm(edition, sc);
			if(payload.requireTeamLeaders){
				form.getTeamSubForm().getTeamleaderSubForm().requireLeaders().set(true);
				form.setStatus(Revision.Status.APPROVED);
			}
			FormImpl.allowPending(false);
			
			IntercomManager.me().onEditionChanged(edition);
			IntercomManager.me().event("Edition", "Created").edition(edition).send();
			CopperManager.me().onEditionCreated(edition);
			
			Map<SetupTestCupCategory, Category> categoryMap = setupCategories(edition, sc, payload.categories);
			lotSettings(edition, sc,payload.defaultLanguageCode);
			createFields(edition, sc, payload.arenaName, payload.fields);
			
			for(SetupTestCupCategory stcc:payload.categories){
				autoGenerateTeams(edition, sc, form, categoryMap.get(stcc), stcc.autoGenerateTeams);
			}
			
			if(!StringUtils.isBlank(payload.adminName) && !StringUtils.isBlank(payload.adminEmail))
				addAdmin(cup, edition, sc, payload.adminEmail, payload.adminName);

			if(payload.connectApiConsumerId != null){
				ApiConsumer connectApiConsumer = EntityFactory.get(payload.connectApiConsumerId.intValue(),ApiConsumerImpl.class);
				connectApiConsumer.addCup(cup);
				connectApiConsumer.addEdition(edition);
				if(!payload.demo){
					ApiUtils.ApiFullResult result = ApiUtils.generateFullSync(connectApiConsumer, edition, sc,new ProgressAdapter());
					List<ApiMessage> msgs = result.buildMessages(connectApiConsumer);
					ApiManager.me().send(msgs);
					connectApiConsumer.setEditionCreated(edition);
				}
				if(ApiConsumerImpl.getSportswik().equals(connectApiConsumer)){
					cup.dontUseModule(Cup.Modules.players);
					cup.removeModule(Cup.Modules.players);
					form.getFormTasks().remove(StandardForm.FormTasks.PlayerTask);
					form.setStatus(Revision.Status.APPROVED);
				}
			}
			EditionBuilder.sendMailNoticeToStefan(edition);
		} catch(Exception e){
			if(cup != null){
				cup.remove();
			}
			throw new RuntimeException(e);
		}
	}
	
	private void addAdmin(Cup cup, Edition edition, SubCup sc, String adminEmail, String adminName){
		SuperModel supermodel = new SuperModel(edition, sc);
		CupAdminModel adminModel = supermodel.model(CupAdminModel.class);
		supermodel.buildModel(adminModel);
		
		CupAdminModel.CupAdminTemplate t = adminModel.create();
		t.email = adminEmail;
		t.name = adminName;
		
		supermodel.manifest(new ProgressAdapter());
	}
	private StandardFormImpl createForm(Edition edition, SubCup sc){
		StandardFormImpl form = EntityFactory.construct(StandardFormImpl.class, edition, sc);
		form.setName(T.T("Anmälan"));
		form.init();
		List<Enum> list = form.getFormParts();
		list.add(StandardForm.FormParts.IntroPart);
		list.add(StandardForm.FormParts.ClubInfoPart);
		if(!sc.getSport().isIndividual())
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
	
	public void autoGenerateTeams(Edition edition, SubCup sc,StandardFormImpl form,Category category,int autoGenerateTeams){
		// Some names

		String names[] = new String[] {"HK Country","Bygdøy Basket","Oppsal IF Fotball","Lindome IBK","KFUM Linköping","Skara IBK",
				"Mölndals HF","Strömsbro","Flint Tønsberg Håndball","Gillet BC","IK Baltichov","IFK Aspudden Tellus","Nordstrand Basketball Club",
				"Rotebro FF","Ulriken Eagles","Spånga IS FK","Kjelsås IL Håndball","Vendelsö IK","Syrianska IF Västerås","Kjelsås IL Håndball",
				"IF Hallby HK","SISU","Karlstorp","FFÖ FF","Gli Azzurrini","Saltsjö-Boo IF","Örebro SK","Stavanger IF","Zenith","Kolbotn"
		};
		// Some cities
		String[][] cities = {{"Göteborg","411 05","se"},{"Lund","223 63","se"},{"Stockholm","111 20","se"},
		{"Piteå","941 33","se"},{"Kristianstad","291 32","se"},{"Mora","792 32","se"},{"Kalmar","392 33","se"},
		{"Östersund","831 33","se"},{"Falun","791 61","se"},{"Jokkmokk","962 32","se"},
				{"Oslo","0155","no"},{"Bergen","5015","no"},{"Alta","9515","no"},{"Lillehammer","2609","no"},
		{"Berlin","10117","de"},{"Paris","75009","fr"}};
		
		for(int i = 0;i < autoGenerateTeams;i++){
			RegClubPostWrapper rcpw = form.createPost();
			int x = RandomUtils.nextInt(30);
			User user = UserCupManager.me().createUser("test" + x + "@test-teams.example");
			String password = null;
			if(!UserCupManager.me().getUserHasReceivedPassword(user)){
				password = Util.generatePassword();
				UserCupManager.me().setUserPassword(user, password);
			}

			rcpw.setName(names[x]);
			rcpw.setContactName("Test Person");
			rcpw.setContactEmail("test" + x + "@test-teams.example");
			rcpw.setContactPhone("07xxxxxx");
			
			String[] addr = cities[(int)(Math.random() * cities.length)];
			String city = addr[0];
			String postal = addr[1];
			Nation nation = (Nation) NationImpl.getByCode.getEntity(addr[2]); 
			
			rcpw.setStreet("");
			rcpw.setPostal(postal);
			rcpw.setCity(city);
			rcpw.setNationId(nation.getId());
			rcpw.setLanguage(nation.getUsableLanguage(edition.getCup()));
			Color color = ColorImpl.getRandomColor();
			rcpw.setColor1(color);
			rcpw.setStatus(Revision.Status.PENDING);
			
			RegistrationClub regClub = (RegistrationClub) rcpw.manifest();
			
			TeamSubPostWrapper tspw = form.getTeamSubForm().createPost();
			tspw.setParent(rcpw);
			
			tspw.relateEntityPost(category, PostImpl.RelationTypes.TeamCategory);
			RegClubTeamsWrapper.calcAndSetSuffix(tspw);
			tspw.setStatus(Revision.Status.APPROVED);
			tspw.manifest();
			rcpw.setStatus(Revision.Status.APPROVED);
		}
	}

	
	private void createFields(Edition edition, SubCup sc,String arenaName,int fields){
		Location parent = LocationImpl.getEarth();
		EditionLocationWrapper elw = new EditionLocationWrapper(edition);
		Location location = EntityFactory.construct(LocationImpl.class,edition.getCup());
		parent.appendChild(location);
		elw.useLocation(location);
		location.setName(arenaName);
		
		EntityAddressWrapper cup_eaw = new EntityAddressWrapper(edition.getCup());
		EntityAddressWrapper eaw = new EntityAddressWrapper(location);
		eaw.setStreet(cup_eaw.getStreet());
		eaw.setCity(cup_eaw.getCity());
		eaw.setNation(cup_eaw.getNation());
		eaw.generateCoordinates();

		
		for(int i = 0;i < fields;i++){
			ArenaImpl arena = EntityFactory.construct(ArenaImpl.class,edition.getCup());
			arena.getOpeningHours().init(edition);
			
			location.appendChild(arena);
			elw.useLocation(arena);
			
			arena.setSurface((Surface) Surface.SQLByClass.getEntity(PlasticSurface.class));
			Size size = sc.getSport().getArenaSize();
			arena.addSupportedSize(size);
		}
	}
	
	private void lotSettings(Edition edition,SubCup subCup,String defaultLanguageCode){
		SuperModel supermodel = new SuperModel(edition, subCup);
		StagesModel stagesModel = supermodel.stagesModel();
		StageTransitionsModel stageTransitionsModel = supermodel.stageTransitionsModel();
		
		supermodel.buildModel(stagesModel);
		supermodel.buildModel(stageTransitionsModel);
		
		stagesModel.setGameTemplate(Edition.GameTemplates.conferencePlayoff2);
		
		List<StagesModel.StageModelTemplate> stageTemplates = stagesModel.getCurrent(true);
		
		if(defaultLanguageCode.equals("sv")){
			stageTemplates.get(0).name = "Gruppspel";
			stageTemplates.get(1).name = "Slutspel A";
			stageTemplates.get(2).name = "Slutspel B";
		} else if(defaultLanguageCode.equals("nb")){
			stageTemplates.get(0).name = "Gruppespill";
			stageTemplates.get(1).name = "Slutspill A";
			stageTemplates.get(2).name = "Slutspill B";
		} else {
			stageTemplates.get(0).name = "Group play";
			stageTemplates.get(1).name = "Playoff A";
			stageTemplates.get(2).name = "Playoff B";
		}
		
		StageTransitionsModel.StageTransitionModelTemplate transition1 = stageTransitionsModel.create();
		transition1.from = stageTemplates.get(0);
		transition1.to = stageTemplates.get(1);
		transition1.divisionSize = 0;
		transition1.maxTeamRank = 2;
		transition1.type = Transitions.StageLink.TransitionType.ordinary;
		
		StageTransitionsModel.StageTransitionModelTemplate transition2 = stageTransitionsModel.create();
		transition2.from = stageTemplates.get(0);
		transition2.to = stageTemplates.get(2);
		transition2.divisionSize = 0;
		transition2.maxTeamRank = 0;
		transition2.type = Transitions.StageLink.TransitionType.ordinary;
		
		supermodel.manifest(new ProgressAdapter());
	}
	
	private Map<SetupTestCupCategory,Category> setupCategories(Edition edition,SubCup subCup,List<SetupTestCupCategory> categories){
		Map<SetupTestCupCategory,CategoriesModel.CategoryModelTemplate> map = new HashMap<>();
		
		SuperModel supermodel = new SuperModel(edition, subCup);
		CategoriesModel model = supermodel.categoriesModel();
		supermodel.buildModel(model);
		
		for(SetupTestCupCategory stcc:categories){
			CategoriesModel.CategoryModelTemplate c = model.create();
			c.name = stcc.name;
			c.shortName = stcc.shortName;
			c.age = stcc.age;
			c.gender = stcc.gender;
			c.price = new Price(stcc.price,0.0,0);
			map.put(stcc, c);
		}

		supermodel.manifest(new ProgressAdapter());
		
		Map<SetupTestCupCategory, Category> map2 = new HashMap<>();
		for(Map.Entry<SetupTestCupCategory, CategoriesModel.CategoryModelTemplate> e:map.entrySet()){
			map2.put(e.getKey(), e.getValue().category);
		}
		return map2;
	}
}
