/*
 * Creates a fixed registry of settings models keyed by class, then builds those models on demand
 * and saves them in dependency order. The constructors choose the model set and instantiate each
 * model reflectively with this SuperModel. Each model's register method then receives this
 * SuperModel, and sidebar holders are derived from the annotations on its template class.
 * buildModel builds a model's recorded dependencies first, marks the model built and forwards its
 * change events to the listeners added here. Wrapped listeners skip calls or force a build,
 * depending on annotations on their methods. manifest saves every registered model with its
 * dependencies first, runs manifestation-change handling on all of them, and getChanges reports
 * the field differences of built models through a ProgressListener.
 */
package renterio.settings.dialog.models;

import com.google.common.base.Predicate;

import common.HashListMap;
import common.ProgressListener;
import common.log.Logga;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.Organizer;
import modules.cup.iface.Sport;
import modules.cup.iface.SubCup;
import modules.cup.iface.Tournament;
import modules.cup.impl.TournamentImpl;
import modules.regman.iface.LocalRefereeForm;
import modules.regman.iface.RegClubForm;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.impl.forms.referee.LocalRefereeFormImpl;

import renterio.settings.ITemplate;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.Unique;
import renterio.settings.dialog.annotations.Validate;
import renterio.settings.dialog.blankslates.base.SettingsBlankSlate;
import renterio.settings.dialog.models.locations.AreasModel;
import renterio.settings.dialog.models.locations.ArenasModel;
import renterio.settings.dialog.models.locations.DormsModel;
import renterio.settings.dialog.models.locations.LocationsModel;
import renterio.settings.dialog.models.locations.LodgingsModel;
import renterio.settings.dialog.models.locations.RestaurantsModel;
import renterio.settings.dialog.models.regman.AssociationsModel;
import renterio.settings.dialog.models.regman.CategoriesModel;
import renterio.settings.dialog.models.regman.CategoryOverageModel;
import renterio.settings.dialog.models.regman.ConfirmationMailModel;
import renterio.settings.dialog.models.regman.IndividualSpecialFoodModel;
import renterio.settings.dialog.models.regman.InternalAssociationsModel;
import renterio.settings.dialog.models.regman.LodgingAlternativeExtraModel;
import renterio.settings.dialog.models.regman.LodgingAlternativesModel;
import renterio.settings.dialog.models.regman.LodgingFormSettingsModel;
import renterio.settings.dialog.models.regman.LodgingPersonQuestionOptionsModel;
import renterio.settings.dialog.models.regman.LodgingPersonQuestionsModel;
import renterio.settings.dialog.models.regman.MealAlternativesModel;
import renterio.settings.dialog.models.regman.PaymentRegisteredMailModel;
import renterio.settings.dialog.models.regman.PlayerFormSettingsModel;
import renterio.settings.dialog.models.regman.PlayerQuestionOptionsModel;
import renterio.settings.dialog.models.regman.PlayerQuestionsModel;
import renterio.settings.dialog.models.regman.ProductVariantsModel;
import renterio.settings.dialog.models.regman.ProductsModel;
import renterio.settings.dialog.models.regman.RefereeFormSettingsModel;
import renterio.settings.dialog.models.regman.RefereeLicensesModel;
import renterio.settings.dialog.models.regman.RefereeQuestionOptionsModel;
import renterio.settings.dialog.models.regman.RefereeQuestionsModel;
import renterio.settings.dialog.models.regman.RefereeRegisterModel;
import renterio.settings.dialog.models.regman.RegClubFormSettingsModel;
import renterio.settings.dialog.models.regman.RegistrationQuestionOptionsModel;
import renterio.settings.dialog.models.regman.RegistrationQuestionsModel;
import renterio.settings.dialog.models.regman.SpecialFoodModel;
import renterio.settings.dialog.models.regman.StaysModel;
import renterio.settings.dialog.models.regman.TeamTypesModel;
import renterio.settings.dialog.models.regman.TeamleaderFormSettingsModel;
import renterio.settings.dialog.models.regman.TeamsApprovedMailModel;
import renterio.settings.dialog.models.regman.TransportAlternativesModel;
import renterio.settings.dialog.models.regman.bookinggroup.BookingGroupAlternativeModel;
import renterio.settings.dialog.models.regman.bookinggroup.BookingGroupDormsModel;
import renterio.settings.dialog.models.regman.bookinggroup.BookingGroupIntervalModel;
import renterio.settings.dialog.models.regman.bookinggroup.BookingGroupModel;
import renterio.settings.dialog.models.regman.discounts.DiscountFactoryModel;
import renterio.settings.dialog.models.schedule.ConferenceScheduleRulesModel;
import renterio.settings.dialog.models.schedule.PartilleScheduleRuleIntervalModel;
import renterio.settings.dialog.models.schedule.ScheduleRuleModel;
import renterio.settings.dialog.models.schedule.TimeScheduleRuleIntervalModel;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder;
import renterio.settings.dialog.sidebar.TemplateFieldSidebarSettingsHolder;
import renterio.settings.dialog.sidebar.TemplateUniqueSidebarSettingsHolder;
import renterio.settings.object.IModel;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

/**
 * Keeps track of all models on the current tournament/edition.
 */
public class SuperModel {
	/**
	 * These four are set only by the four-argument constructor, which the edition constructor
	 * delegates to. The Sport constructor leaves them null, so the getters and the form and
	 * tournament lookups receive null there.
	 */
	private Organizer organizer;
	private Cup cup;
	private Edition edition;
	private SubCup subCup;
	
	/**
	 * Runtime retention lets isAnnotationPresent find this marker reflectively on the wrapped
	 * listener's declared methods; without it the check could never succeed.
	 */
	@Target(value = ElementType.METHOD)
	@Retention(value = RetentionPolicy.RUNTIME)
	
	/**
	 * Tells the wrapped listener that this method is only to be called
	 * if the model is already built.
	 * @see WrappedModelChangeListener
	 */
	public @interface OnlyIfBuilt {
		
	}
	
	/**
	 * Read the same way, but acted on before OnlyIfBuilt in shouldIDoIt, so a method carrying both
	 * always runs because its gating model has just been built.
	 */
	@Target(value = ElementType.METHOD)
	@Retention(value = RetentionPolicy.RUNTIME)
	
	/**
	 * Tells the wrapped listener that the model is to be built
	 * before this method is called.
	 * @see WrappedModelChangeListener
	 */
	public @interface ForceBuild {
		
	}
	
	/**
	 * Wraps another ModelChangeListener, depending on the given
	 * IModel if the callback method should be run or not.
	 */
	private class WrappedModelChangeListener<T extends ITemplate> implements ModelChangeListener<T> {
		/**
		 * Receives the calls that pass the gate; its runtime class is the one the annotation
		 * lookup inspects.
		 */
		private ModelChangeListener<T> listener;
		/**
		 * The model whose built state gates the calls, which is not the model emitting the events.
		 * register passes the holder's model or the dependent model here.
		 */
		private IModel<?> model;

		public WrappedModelChangeListener(ModelChangeListener<T> listener, IModel<?> model) {
			this.listener = listener;
			this.model = model;
		}
		
		/**
		 * If the called method has the annotation present, check if we really should do it.
		 */
		private boolean shouldIDoIt(String methodName) {
			try {
				boolean onlyIfBuilt = isAnnotationPresent(methodName, OnlyIfBuilt.class);
				boolean forceBuild = isAnnotationPresent(methodName, ForceBuild.class);
				// Building happens before the OnlyIfBuilt test, so for a ForceBuild method the
				// model is already in builtModels when it is checked below.
				if (forceBuild)
					SuperModel.this.buildModel(this.model);
				// Unannotated methods always pass. For example, an added method without
				// annotations returns true without looking at builtModels.
				if (!onlyIfBuilt)
					return true;
				if (!SuperModel.this.isModelBuilt(this.model))
					return false;

				return true;
			} catch (SecurityException e) {
				// getDeclaredMethods may raise SecurityException; it is rethrown unchecked to the
				// event source.
				throw new RuntimeException(e);
			}
		}

		/**
		 * Scans only the methods declared on the listener's own runtime class, not inherited ones,
		 * and matches by name alone, so an annotation on any overload with that name counts.
		 */
		private boolean isAnnotationPresent(String methodName,
				Class<? extends Annotation> annotationClass) {
			for (Method method : listener.getClass().getDeclaredMethods())
				if (method.getName().equals(methodName))
					if (method.isAnnotationPresent(annotationClass))
						return true;
			return false;
		}

		@Override
		public void prepare(String methodName) {
			// The result is discarded. The call is made for its side effect of building the gating
			// model when the named method carries ForceBuild.
			shouldIDoIt(methodName);
		}

		@Override
		public void added(T object) {
			if (shouldIDoIt("added"))
				listener.added(object);
		}

		@Override
		public void removed(T object) {
			if (shouldIDoIt("removed"))
				listener.removed(object);
		}

		@Override
		public void changed(Collection<? extends T> objects) {
			if (shouldIDoIt("changed"))
				listener.changed(objects);
		}

		@Override
		public void modelChanged() {
			// Passed through without the gate, so modelChanged is delivered whether or not the
			// gating model is built.
			listener.modelChanged();
		}
	}

	/**
	 * Keeps all ObjectTemplateModel instances and allows
	 * instantiation and retrieval by class.
	 */
	private class ModelRepository {
		/**
		 * Insertion order here is the order of registration, of manifest's top-level loops and of
		 * progress counting, so the constructor's add sequence fixes that order.
		 */
		private LinkedHashMap<Class<? extends ObjectTemplateModel<?>>, ObjectTemplateModel<?>> models = new LinkedHashMap<Class<? extends ObjectTemplateModel<?>>, ObjectTemplateModel<?>>();

		public void add(Class<? extends ObjectTemplateModel<?>> cl) {
			// Each model class needs a public constructor taking a SuperModel. Any reflective
			// failure is rethrown unchecked and aborts the SuperModel constructor. Adding a class
			// that is already present replaces the earlier instance but keeps its original
			// position in the map.
			try {
				ObjectTemplateModel<?> instance = (ObjectTemplateModel<?>)cl.getConstructor(SuperModel.class).newInstance(SuperModel.this);
				models.put(cl, instance);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		public void registerAll() {
			for (ObjectTemplateModel<?> m : models.values()) {
				// Each model receives this SuperModel before its template class is inspected, in
				// repository order.
				m.register(SuperModel.this);
				// A Unique annotation on the template class yields exactly one sidebar holder for
				// that model.
				Unique unique = m.getTemplateClass().getAnnotation(Unique.class);
				if (unique != null)
					modelSidebarSettingsHolders.add(new TemplateUniqueSidebarSettingsHolder(m, (Class<ObjectTemplate>) m.getTemplateClass(), unique));
				// getFields returns only public fields, including inherited ones, so a Validate
				// annotation on a non-public field is never seen.
				Field[] fields = m.getTemplateClass().getFields();
				for (Field field : fields) {
					field.setAccessible(true);
					Validate annotation = field.getAnnotation(Validate.class);
					if (annotation != null) {
						try {
							// Prefer a constructor taking the SuperModel, fall back to the no-argument one.
							Predicate<Object> predicate = null;
							try {
								predicate = annotation.predicate().getConstructor(SuperModel.class).newInstance(SuperModel.this);
							} catch (NoSuchMethodException e) {
								try {
									predicate = annotation.predicate().getConstructor().newInstance();	
								} catch (NoSuchMethodException ex) {
									// Thrown inside the outer try, so it reaches the logging
									// handler below instead of propagating out of registerAll.
									throw new RuntimeException("No suitable constructor found on @Validate predicate class " + annotation.predicate());
								}
							}
							// Message and title pass through common.T.T_pure before being stored;
							// the other annotation attributes are handed over unchanged.
							modelSidebarSettingsHolders.add(new TemplateFieldSidebarSettingsHolder(m, field, predicate, common.T.T_pure(annotation.message()), common.T.T_pure(annotation.title()), annotation.block(), annotation.confirm(), annotation.requireChange(), annotation.type(), annotation.link()));
						} catch (Exception e) {
							// Failures are logged and the loop continues with the next field and
							// model, so one bad predicate drops only its own holder and does not
							// stop construction.
							Logga.Crash(e);
						}
					}
				}
			}
		}

		@SuppressWarnings("unchecked")
		public <T> T get(Class<T> cl) {
			// Unchecked cast. A class that was never added gives null; for example, CupModel gives
			// null when the SuperModel was created without a cup.
			return (T) models.get(cl);
		}

		public Collection<ObjectTemplateModel<?>> getAll() {
			// Returns the map's live values view in insertion order, not a copy.
			return models.values();
		}
	}

	/**
	 * All field initializers run before any constructor body, so registerAll, called at the end of
	 * the constructor, finds modelSidebarSettingsHolders already created.
	 */
	private ModelRepository modelRepository = new ModelRepository();

	/**
	 * Membership here is what isModelBuilt, OnlyIfBuilt gating, canManifest and getChanges
	 * consult; a model enters only near the end of buildModel.
	 */
	private Set<IModel<?>> builtModels = new HashSet<IModel<?>>();

	/**
	 * For each settings holder or blank slate, these record the models that buildModelsFor must
	 * build for it.
	 */
	private HashListMap<SettingsHolder<?>, IModel<?>> settingsHoldersModels = new HashListMap<SettingsHolder<?>, IModel<?>>();
	private HashListMap<SettingsBlankSlate, IModel<?>> settingsBlankSlateModels = new HashListMap<SettingsBlankSlate, IModel<?>>();
	/**
	 * Maps a model to the models it listens on; buildModel and internalManifest process those
	 * before the model itself.
	 */
	private HashListMap<IModel<?>, IModel<?>> modelDependencies = new HashListMap<IModel<?>, IModel<?>>();
	/**
	 * Global listeners that receive events forwarded from every built model.
	 */
	private List<ModelChangeListener<ITemplate>> listeners = new ArrayList<ModelChangeListener<ITemplate>>();

	/**
	 * Filled during registerAll from the Unique and Validate annotations.
	 */
	private List<SidebarSettingsHolder> modelSidebarSettingsHolders = new ArrayList<SidebarSettingsHolder>();

	private Sport sport;
	/**
	 * Adds only InternalAssociationsModel. Organizer, cup, edition and subCup stay null, and sport
	 * is set only by this constructor, so getSport returns null on the other instances.
	 */
	public SuperModel(Sport sport) {
		this.sport = sport;
		modelRepository.add(InternalAssociationsModel.class);
	}


	public SuperModel(Edition edition, SubCup subCup) {
		// Cup and organizer are read from the edition, so edition and its cup must be non-null
		// here or the call throws NullPointerException.
		this(edition.getCup(), edition, subCup, edition.getCup().getOrganizer());
	}

	public SuperModel(Cup cup, Edition edition, SubCup subCup, Organizer organizer) {
		this.organizer = organizer;
		this.cup = cup;
		this.edition = edition;
		this.subCup = subCup;
		// Without a cup only the two organizer-level models exist, and the cup-level model
		// accessors below return null.
		if (cup == null) {
			modelRepository.add(OrganizerModel.class);
			modelRepository.add(OrganizerStripeSettingsModel.class);
		} else {
			// The order of these adds fixes the order of registration and of manifest's top-level
			// loops; dependency order is enforced separately through modelDependencies.
			modelRepository.add(CupModel.class);
			modelRepository.add(OrganizerModel.class);
			modelRepository.add(OrganizerStripeSettingsModel.class);
			modelRepository.add(CupAdminModel.class);
			modelRepository.add(EditionModel.class);
			modelRepository.add(SubCupModel.class);
			modelRepository.add(TournamentModel.class);
			modelRepository.add(CategoriesModel.class);
			modelRepository.add(CategoryOverageModel.class);
			modelRepository.add(AppModel.class);
			modelRepository.add(LodgingAlternativesModel.class);
			modelRepository.add(MealAlternativesModel.class);
			modelRepository.add(IndividualSpecialFoodModel.class);
			modelRepository.add(CustomerPriceSettingsModel.class);
			modelRepository.add(StaysModel.class);
			modelRepository.add(EditionDaysModel.class);
			modelRepository.add(FacebookAppModel.class);
			modelRepository.add(FacebookModel.class);
			modelRepository.add(ProductsModel.class);
			modelRepository.add(ProductVariantsModel.class);
			modelRepository.add(RuleTemplateModel.class);
			modelRepository.add(StagesModel.class);
			modelRepository.add(StageTransitionsModel.class);
			modelRepository.add(LodgingAlternativeExtraModel.class);
			modelRepository.add(BookingGroupModel.class);
			modelRepository.add(BookingGroupDormsModel.class);
			modelRepository.add(BookingGroupIntervalModel.class);
			modelRepository.add(BookingGroupAlternativeModel.class);
			modelRepository.add(SpecialFoodModel.class);
			modelRepository.add(SponsorsModel.class);
			modelRepository.add(TeamTypesModel.class);
			modelRepository.add(LodgingFormSettingsModel.class);
			modelRepository.add(TeamleaderFormSettingsModel.class);
			modelRepository.add(RegClubFormSettingsModel.class);
			modelRepository.add(PlayerFormSettingsModel.class);
			modelRepository.add(PlayerQuestionsModel.class);
			modelRepository.add(PlayerQuestionOptionsModel.class);
			modelRepository.add(LodgingPersonQuestionsModel.class);
			modelRepository.add(LodgingPersonQuestionOptionsModel.class);
			modelRepository.add(ConfirmationMailModel.class);
			modelRepository.add(PaymentRegisteredMailModel.class);
			modelRepository.add(TeamsApprovedMailModel.class);

			modelRepository.add(RefereeFormSettingsModel.class);
			modelRepository.add(DiscountFactoryModel.class);
			modelRepository.add(RefereeCostModel.class);
			modelRepository.add(RefereeLicensesModel.class);
			modelRepository.add(RefereeQuestionsModel.class);
			modelRepository.add(RefereeQuestionOptionsModel.class);
			modelRepository.add(RegistrationQuestionsModel.class);
			modelRepository.add(RegistrationQuestionOptionsModel.class);

			modelRepository.add(InboxSettingsModel.class);
			modelRepository.add(EditionSettingsModel.class);
			
			modelRepository.add(AreasModel.class);
			modelRepository.add(LocationsModel.class);
			modelRepository.add(LodgingsModel.class);
			modelRepository.add(RestaurantsModel.class);
			modelRepository.add(ArenasModel.class);
			modelRepository.add(DormsModel.class);
			modelRepository.add(ScheduleRuleModel.class);
			modelRepository.add(AssociationsModel.class);
			modelRepository.add(RefereeRegisterModel.class);

			modelRepository.add(ScheduleTabsModel.class);
			modelRepository.add(ConferenceScheduleRulesModel.class);


			modelRepository.add(CupInvoiceSettingsModel.class);
			modelRepository.add(CupPrintSettingsModel.class);
			
			

			modelRepository.add(TimeScheduleRuleIntervalModel.class);
			modelRepository.add(PartilleScheduleRuleIntervalModel.class);

			modelRepository.add(TransportAlternativesModel.class);
			
			modelRepository.add(RefereeRegisterModel.class);
			
			modelRepository.add(DistrictsModel.class);
			modelRepository.add(AdvertisersModel.class);
			modelRepository.add(AdvertiserBannersModel.class);
			modelRepository.add(AdvertiserOffersModel.class);
			modelRepository.add(AdvertiserLocationsModel.class);
			modelRepository.add(AdvertiserPushesModel.class);
			modelRepository.add(CupStripeSettingsModel.class);
			modelRepository.add(PaymentSettingsModel.class);
			modelRepository.add(BookkeepingSettingsModel.class);
			modelRepository.add(CustomerPriceSettingsExtraModel.class);
			
			modelRepository.add(QRCodeModel.class);
		
			modelRepository.add(RefereeReviewSettingsModel.class);
			modelRepository.add(RefereeReviewSettingsTitleModel.class);
		}

		// Registration starts only after every model has been instantiated, so during register,
		// model() can return any model added above regardless of its position.
		modelRepository.registerAll();
	}

	public Edition getEdition() {
		return edition;
	}

	public SubCup getSubCup() {
		return subCup;
	}
	public Cup getCup() {
		return cup;
	}

	public Organizer getOrganizer() {
		return organizer;
	}

	/**
	 * Looked up from edition and subCup on each call rather than cached.
	 */
	public RegClubForm<?> getForm() {
		return RegClubFormImpl.getForm(getEdition(), getSubCup());
	}
	
	public LocalRefereeForm getRefereeForm() {
		return LocalRefereeFormImpl.getForm(getEdition(), getSubCup());
	}


	/**
	 * Like the accessors that follow, a plain lookup that does not build the model and returns
	 * null when the class was not added.
	 */
	public CupModel cupModel() {
		return model(CupModel.class);
	}

	public EditionModel editionModel() {
		return model(EditionModel.class);
	}

	public SubCupModel subCupModel() {
		return model(SubCupModel.class);
	}

	public CategoriesModel categoriesModel() {
		return model(CategoriesModel.class);
	}

	public CategoryOverageModel overageModel() {
		return model(CategoryOverageModel.class);
	}

	public AppModel appModel() {
		return model(AppModel.class);
	}

	public CupAdminModel usersModel() {
		return model(CupAdminModel.class);
	}

	public SpecialFoodModel specialFoodsModel() {
		return model(SpecialFoodModel.class);
	}
	public SponsorsModel sponsorsModel() {
		return model(SponsorsModel.class);
	}

	public LodgingAlternativesModel lodgingAlternativeModel() {
		return model(LodgingAlternativesModel.class);
	}

	public LodgingAlternativeExtraModel lodgingAlternativeExtraModel() {
		return model(LodgingAlternativeExtraModel.class);
	}

	public EditionDaysModel editionDayModel() {
		return model(EditionDaysModel.class);
	}

	public ProductsModel productsModel() {
		return model(ProductsModel.class);
	}

	public ProductVariantsModel productVariantsModel() {
		return model(ProductVariantsModel.class);
	}

	public FacebookAppModel facebookAppModel() {
		return model(FacebookAppModel.class);
	}

	public FacebookModel facebookModel() {
		return model(FacebookModel.class);
	}

	public RuleTemplateModel ruleTemplateModel() {
		return model(RuleTemplateModel.class);
	}

	public StagesModel stagesModel() {
		return model(StagesModel.class);
	}
	
	public StageTransitionsModel stageTransitionsModel() {
		return model(StageTransitionsModel.class);
	}

	public TeamTypesModel teamTypesModel() {
		return model(TeamTypesModel.class);
	}
	
	public LodgingFormSettingsModel lodgingFormSettingsModel() {
		return model(LodgingFormSettingsModel.class);
	}
	public TeamleaderFormSettingsModel teamleaderFormSettingsModel() {
		return model(TeamleaderFormSettingsModel.class);
	}
	/**
	 * Return the registered model of the given type,
	 * without building it.
	 */
	public <T> T model(Class<T> cl) {
		return modelRepository.get(cl);
	}

	public <T extends ITemplate, M extends IModel<T>> M builtModel(Class<M> cl) {
		// Same lookup as model(), followed by buildModel, so the returned model and all its
		// recorded dependencies are built.
		M model = modelRepository.get(cl);
		buildModel(model);
		return model;
	}

	public <T extends ITemplate> void register(SettingsHolder<?> settingsHolder, IModel<T> listenOnModel, ModelChangeListener<T> changeListener) {
		// Records listenOnModel so that buildModelsFor(settingsHolder) builds it, while the
		// listener is gated on the holder's own model. An OnlyIfBuilt callback stays silent until
		// the holder's model is built, even when listenOnModel already is.
		settingsHoldersModels.add(settingsHolder, listenOnModel);
		listenOnModel.addListener(new WrappedModelChangeListener<T>(changeListener, settingsHolder.getModel()));
	}

	public void register(SettingsHolder<?> settingsHolder, IModel<?> model) {
		settingsHoldersModels.add(settingsHolder, model);
	}

	public void register(SettingsBlankSlate slate, IModel<?> model) {
		settingsBlankSlateModels.add(slate, model);
	}

	public <T extends ITemplate> void register(IModel<?> model, IModel<T> listenOnModel, ModelChangeListener<T> changeListener) {
		// Declares listenOnModel a dependency of model, so building or manifesting model handles
		// listenOnModel first. The listener is gated on model's built state.
		modelDependencies.add(model, listenOnModel);
		listenOnModel.addListener(new WrappedModelChangeListener<T>(changeListener, model));
	}

	public <T extends ITemplate> void register(IModel<?> model, IModel<T> listenOnModel) {
		modelDependencies.add(model, listenOnModel);
	}

	public boolean isPathChanged(String path) {
		// Checks only holders recorded through the register overloads, matching the path
		// case-insensitively, and returns true at the first matching holder that reports a change.
		for (SettingsHolder<?> holder : settingsHoldersModels.keySet())
			if (holder.getPath().equalsIgnoreCase(path) && holder.isChanged())
				return true;
		return false;
	}

	public <T extends ITemplate> void buildModel(IModel<T> model) {
		// An already-built model returns at once, which also prevents a second build when a model
		// is reached through several dependency paths.
		if (!isModelBuilt(model)) {
			List<IModel<?>> dependencies = modelDependencies.get(model);
			// Dependencies are built depth-first before this model, so model.build can rely on
			// them being built.
			for (IModel<?> dependency : dependencies)
				buildModel(dependency);
			Logga.Debug("Settings", "Building model " + model);
			model.build(this);

			// The adapter reads listeners when each event fires, so listeners added later through
			// addListener still receive this model's events.
			model.addListener(new ModelChangeAdapter<T>() {
				@Override
				public void added(T object) {
					for (ModelChangeListener<ITemplate> listener : listeners)
						listener.added(object);
				}

				@Override
				public void removed(T object) {
					for (ModelChangeListener<ITemplate> listener : listeners) {
						listener.removed(object);
					}
				}

				@Override
				public void changed(Collection<? extends T> objects) {
					for (ModelChangeListener<ITemplate> listener : listeners)
						listener.changed(objects);
				}

				@Override
				public void modelChanged() {
					for (ModelChangeListener<ITemplate> listener : listeners) {
						listener.modelChanged();
					}
				}
			});
			// The model counts as built before handleModelChange runs, so callbacks gated by
			// OnlyIfBuilt on this model are delivered during it, and a nested buildModel for it
			// returns at once.
			builtModels.add(model);
			model.handleModelChange();
		}
	}

	public void addListener(ModelChangeListener<ITemplate> listener) {
		listeners.add(listener);
	}

	public boolean isModelBuilt(IModel<?> model) {
		return builtModels.contains(model);
	}

	public void buildModelsFor(SettingsHolder<?> holder) {
		// Builds every model recorded for the holder, each together with its dependencies.
		List<IModel<?>> models = settingsHoldersModels.get(holder); 
		for (IModel<?> model : models)
			buildModel(model);
	}

	public void buildModelsFor(SettingsBlankSlate slate) {
		List<IModel<?>> models = settingsBlankSlateModels.get(slate);
		for (IModel<?> model : models)
			buildModel(model);
	}

	/**
	 * Save all changes in the models.
	 * 
	 * This method will first manifest every model, dependencies first, then handle
	 * manifestation changes on all models.
	 */
	public void manifest(ProgressListener pl) {
		Set<IModel<?>> manifestedModels = new HashSet<IModel<?>>();
		// Two work units per registered model: one for saving and one for the manifestation-change
		// pass. For example, 60 models give a total of 120.
		pl.begin(common.T.T("Sparar ändringar"), "", modelRepository.getAll().size() * 2);
		for (ObjectTemplateModel<?> m : modelRepository.getAll()) {
			// This may also save dependencies of the model, but the shared set keeps each model
			// saved once, so a later top-level visit to a dependency does nothing.
			internalManifest(pl, m, manifestedModels);
			pl.work(1);
		}
		//Second, initiate Manifestation Change events on ALL models.
		//The Data Integrity phase should be finished by now.
		for (ObjectTemplateModel<?> m : modelRepository.getAll()) {
			// Covers every registered model, built or not, and only after all saving has finished.
			m.handleManifestationChange(pl);
			pl.work(1);
		}
		pl.end(null);
	}

	private void internalManifest(ProgressListener pl, IModel<?> model, Set<IModel<?>> manifestedModels) {
		//For dependencies, they need to manifest before this model.
		for (IModel<?> dependency :  modelDependencies.get(model)) {
			internalManifest(pl, dependency, manifestedModels);
		}
		// The dependency recursion above runs even for models already saved; this set check only
		// prevents a second manifest call.
		if (!manifestedModels.contains(model)) {
			if (model == null) {
				System.err.println("HWAAAT");
			}
			model.manifest(pl);
			manifestedModels.add(model);
		}
	}

	public boolean canManifest() {
		// Only built models are asked, so a model never built cannot block saving, and with no
		// built models the result is true.
		for (IModel<?> model : builtModels)
			if (!model.canManifest())
				return false;
		return true;
	}

	@SuppressWarnings("unchecked")
	public void getChanges(ProgressListener pl) {
		for (IModel<?> imodel : builtModels) {
			// Every built model must be an ObjectTemplateModel or this cast throws
			// ClassCastException.
			ObjectTemplateModel<? extends ObjectTemplate> model = (ObjectTemplateModel<? extends ObjectTemplate>) imodel;
			List<? extends ObjectTemplate> templates = model.getCurrent();
			// Progress entries form a tree: one per model, nested entries per reported template
			// and per field, each begin closed by its own end.
			pl.begin(model.getClass().getSimpleName(), "", templates.size());
			for (ObjectTemplate t : templates) {
				ObjectTemplate orig = model.findOriginalTemplate(t);
				// No original means the template is new. It is listed as added even if it is also
				// marked removed, because this branch is checked first.
				if (orig == null) {
					pl.begin("    Added template: " + t, "", 1);
					// Diffing against null yields the fields to list as set on the new template.
					Collection<Field> fields = t.getDiffFields(null);
					try {
						for (Field f : fields) {
							pl.begin("        Field '" + f.getName() + "' set to '" + f.get(t) + "'", "", 0);
							pl.end(null);
						}
					} catch (IllegalArgumentException e) {
						// A reflective read failure stops listing this template's fields, but the
						// begin above is still closed.
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
					pl.end(null);
				} else if (t.isRemoved()) {
					pl.begin("    Removed template: " + t, "", 1);
					pl.end(null);
				} else {
					Collection<Field> fields = t.getDiffFields(orig);
					// An existing template with no differing fields produces no entry at all.
					if (!fields.isEmpty()) {
						pl.begin("    Changed template: " + t, "", 1);
						try {
							for (Field f : fields) {

								pl.begin("        Field '" + f.getName() + "' changed from '" + f.get(orig) + "' to '" + f.get(t) + "'", "", 0);
								pl.end(null);
							}
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
						pl.end(null);
					}
				}
			}
			pl.end(null);
		}
	}

	public Collection<? extends SidebarSettingsHolder> getModelSidebarSettingsHolders() {
		// Returns the live list, not a copy.
		return modelSidebarSettingsHolders;
	}

	public Tournament getTournament() {
		// Resolved from edition and subCup on each call.
		return TournamentImpl.get(edition, subCup);
	}

	public Sport getSport() {
		return sport;
	}
}
