/*
 * Keeps the editable list of discount templates for a form's settings dialog, one template per
 * discount factory attached to the form. build reads every form discount and wraps it in a
 * template of its concrete kind; manifest later writes the templates back, removing the factory
 * for removed templates, constructing a factory for new ones and then pushing the amount and
 * kind-specific fields. register subscribes to the categories, products, product variants, lodging
 * alternatives, team types and associations models so that adds and removals there are offered to
 * every current template, and any template that reports a change is passed to handleChange.
 * unsetEntities drops the factory references so that the next manifest constructs fresh factories.
 */
package renterio.settings.dialog.models.regman.discounts;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import modules.EntityFactory;
import modules.regman.iface.economy.DiscountFactory;
import modules.regman.impl.economy.AssociationRegisterDiscountFactory;
import modules.regman.impl.economy.BigClubDiscountFactory;
import modules.regman.impl.economy.BigClubTeamDiscountFactory;
import modules.regman.impl.economy.CategoryLodgingDiscountFactory;
import modules.regman.impl.economy.CategoryNoLodgingDiscountFactory;
import modules.regman.impl.economy.ClubTeamsDiscountFactory;
import modules.regman.impl.economy.CouponDiscountFactory;
import modules.regman.impl.economy.DepositDiscountFactory;
import modules.regman.impl.economy.EveryNthLodgingFreeDiscountFactory;
import modules.regman.impl.economy.FirstTeamsDiscountFactory;
import modules.regman.impl.economy.FormDiscountFactory;
import modules.regman.impl.economy.FreeLodgingDiscountFactory;
import modules.regman.impl.economy.FreeProductDiscountFactory;
import modules.regman.impl.economy.LodgingCategoryDiscountFactory;
import modules.regman.impl.economy.LodgingTeamTypeDiscountFactory;
import modules.regman.impl.economy.ManifestBigClubTeamDiscountFactory;
import modules.regman.impl.economy.NFreeProductsDiscountFactory;
import modules.regman.impl.economy.NameClubDiscountFactory;
import modules.regman.impl.economy.NationClubDiscountFactory;
import modules.regman.impl.economy.TeamTypeDiscountFactory;
import modules.regman.impl.economy.TimeLodgingDiscountFactory;
import modules.regman.impl.economy.TimeProductDiscountFactory;
import modules.regman.impl.economy.TimeTeamDiscountFactory;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.models.ModelChangeAdapter;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.AssociationsModel;
import renterio.settings.dialog.models.regman.CategoriesModel;
import renterio.settings.dialog.models.regman.LodgingAlternativesModel;
import renterio.settings.dialog.models.regman.ProductVariantsModel;
import renterio.settings.dialog.models.regman.ProductsModel;
import renterio.settings.dialog.models.regman.TeamTypesModel;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

/**
 * Template storage, change tracking (isChanged, listChanged) and handleChange come from the base
 * model; this class supplies how each discount kind is read from the form, written back and kept
 * in step with the other settings models.
 */
public class DiscountFactoryModel extends ObjectTemplateModel<DiscountFactoryModel.DiscountFactoryTemplate> {

	/**
	 * Base for one editable discount of a concrete kind. T is the subclass itself, so that
	 * manifest receives the original in its own type, and DF binds factory and factoryClass to one
	 * concrete factory class.
	 */
	public static abstract class DiscountFactoryTemplate
			<T extends DiscountFactoryTemplate<T, DF>, DF extends DiscountFactory>
			extends ObjectTemplate {

		/**
		 * The live discount entity. It is null for a template built from a class alone, or after
		 * unsetEntities, until DiscountFactoryModel.manifest constructs one.
		 */
		public DF factory;
		/**
		 * Used both to construct a new factory in DiscountFactoryModel.manifest and to look up the
		 * static description in toString.
		 */
		public Class<DF> factoryClass;
		/**
		 * Narrowed to int from df.amount(). It is written back through setAmount only when the
		 * model reports it changed.
		 */
		public int amount;

		/**
		 * Initialise from an existing discount factory
		 * @param df
		 */
		public DiscountFactoryTemplate(DF df) {
			this.factory = df;
			// The runtime class of df is a DF, so this unchecked cast holds.
			factoryClass = (Class<DF>) df.getClass();
			amount = (int) df.amount();
		}
		
		/**
		 * Template for a discount that does not exist yet: factory stays null and amount 0 until
		 * manifest constructs the factory.
		 */
		public DiscountFactoryTemplate(Class<DF> cl) {
			this.factoryClass = cl;
		}
		
		@Override
		public String toString() {
			try {
				// invoke(null) works only because getStaticDescription is called as a static,
				// no-argument method of the factory class. Any failure, such as a missing method
				// or an exception thrown inside it, is rethrown unchecked, so listing the template
				// fails. Subclasses that override toString describe themselves from their own
				// fields instead.
				return (String)factoryClass.getMethod("getStaticDescription").invoke(null);
			} catch(Exception e) {
				throw new RuntimeException(e);
			}
		}
		
		/**
		 * Called by DiscountFactoryModel.manifest after the factory is known to exist and the
		 * amount has been handled, so implementations can write straight to factory.
		 */
		public abstract void manifest(DiscountFactoryModel model, T original);
		
		/**
		 * 
		 * @param supermodel
		 * @param template The template of the changed category
		 * @return true iff this template has changed
		 */
		public boolean addedCategory(SuperModel supermodel, CategoriesModel.CategoryModelTemplate template) { return false; }
		/**
		 * The default hooks return false, so a kind that keeps no reference to categories, team
		 * types, products, lodging alternatives, product variants or associations ignores those
		 * changes. Kinds that do keep one override the matching hook, update their own selection
		 * and return true so the listener in register includes them in handleChange.
		 */
		public boolean removedCategory(SuperModel supermodel, CategoriesModel.CategoryModelTemplate template) { return false; }
		
		/**
		 * 
		 * @param supermodel
		 * @param template The template of the changed team type
		 * @return true iff this template has changed
		 */
		public boolean addedTeamType(SuperModel supermodel, TeamTypesModel.TeamTypeTemplate template) { return false; }
		public boolean removedTeamType(SuperModel supermodel, TeamTypesModel.TeamTypeTemplate template) { return false; }
		
		/**
		 * 
		 * @param supermodel
		 * @param template The template of the changed product
		 * @return true iff this template has changed
		 */
		public boolean removedProduct(SuperModel supermodel, ProductsModel.ProductTemplate template) { return false; }
		public boolean addedProduct(SuperModel supermodel, ProductsModel.ProductTemplate template) { return false; }
		
		public boolean removedLodgingAlternative(SuperModel supermodel, LodgingAlternativesModel.LodgingAlternativeTemplate template) { return false; }
		public boolean addedLodgingAlternative(SuperModel supermodel, LodgingAlternativesModel.LodgingAlternativeTemplate template) { return false; }
		
		public boolean removedProductVariant(SuperModel supermodel, ProductVariantsModel.ProductVariantTemplate template) { return false; }
		public boolean addedProductVariant(SuperModel supermodel, ProductVariantsModel.ProductVariantTemplate template) { return false; }

		
		/**
		 * 
		 * @param supermodel
		 * @param template The template of the changed association
		 * @return true iff this template has changed
		 */
		public boolean addedAssociation(SuperModel supermodel, AssociationsModel.AssociationsTemplate template) { return false; }
		public boolean removedAssociation(SuperModel supermodel, AssociationsModel.AssociationsTemplate template) { return false; }

		
		/**
		 * Add given template to the collection if the collection already contains all the other templates in fromModel.
		 * The template is removed from fromModel.
		 * @param <T>
		 * @param collection
		 * @param template
		 * @param fromModel
		 * @return true iff the collection changed
		 */
		protected <T extends ObjectTemplate> boolean addToTemplateCollectionIfAll(Set<T> collection, T template, List<T> fromModel) {
			// The new template is taken out of the list first, so containsAll checks only the
			// templates that existed before. Example: fromModel is [A, B, C] with C new and
			// collection is {A, B}; after the removal [A, B] is fully contained, so C is added and
			// the result is true. With collection {A} nothing is added and false is returned, so a
			// discount limited to a subset stays limited. If C is the only entry, the emptied list
			// is trivially contained and C is added. The passed list itself is modified.
			fromModel.remove(template);
			if(collection.containsAll(fromModel)) {
				collection.add(template);
				return true;
			}
			return false;
		}
		

	}
	
	/**
	 * Kept so that manifest can reach the form when it constructs new factories.
	 */
	protected SuperModel supermodel;

	public DiscountFactoryModel(SuperModel superModel) {
		super(superModel, DiscountFactoryTemplate.class, new DiscountFactoryTemplate[0]);
		this.supermodel = superModel;
	}

	@Override
	protected void manifest(DiscountFactoryTemplate template, DiscountFactoryTemplate original, ObjectProgressListener pl) {
		// A removed template only deletes its entity; none of its fields are written.
		if(template.removed) {
			template.factory.remove();
		} else {
			// This is how a newly created discount gets its entity: on its first manifest the
			// factory is constructed for the form of this dialog through EntityFactory, using the
			// class stored in the template.
			if(template.factory == null) {
				template.factory = (DiscountFactory) EntityFactory.construct(template.factoryClass, supermodel.getForm());
			}
			// The amount is pushed only when the model reports it changed compared with the
			// original, so untouched discounts are not rewritten.
			if(isChanged(template, "amount")) {
				template.factory.setAmount(template.amount);
			}

			// Kind-specific fields come last, after the factory is guaranteed to exist and the
			// common amount is handled.
			template.manifest(this, original);
		}
	}

	@Override
	public void build(SuperModel supermodel) {
		// Each check below is a separate if rather than an else-if, so a factory that is an
		// instance of several of these classes, for example through subclassing, gets one template
		// for each matching kind. A factory that matches none gets no template and does not appear
		// in the list.
		final List<FormDiscountFactory> discountFactories = FormDiscountFactory.getAllFormDiscounts(supermodel.getForm());
		for(FormDiscountFactory f : discountFactories) {
			if(f instanceof BigClubDiscountFactory)
				add(new BigClubDiscountFactoryTemplate(supermodel, (BigClubDiscountFactory)f));
			if(f instanceof BigClubTeamDiscountFactory)
				add(new BigClubTeamDiscountFactoryTemplate(supermodel, (BigClubTeamDiscountFactory)f));
			if(f instanceof CategoryLodgingDiscountFactory)
				add(new CategoryLodgingDiscountFactoryTemplate(supermodel, (CategoryLodgingDiscountFactory)f));
			if(f instanceof LodgingCategoryDiscountFactory)
				add(new LodgingCategoryDiscountFactoryTemplate(supermodel, (LodgingCategoryDiscountFactory)f));
			if(f instanceof TeamTypeDiscountFactory)
				add(new TeamTypeDiscountFactoryTemplate(supermodel, (TeamTypeDiscountFactory)f));
			if(f instanceof CategoryNoLodgingDiscountFactory)
				add(new CategoryNoLodgingDiscountFactoryTemplate(supermodel, (CategoryNoLodgingDiscountFactory)f));
			if(f instanceof DepositDiscountFactory)
				add(new DepositDiscountFactoryTemplate(supermodel, (DepositDiscountFactory)f));
			if(f instanceof EveryNthLodgingFreeDiscountFactory)
				add(new EveryNthLodgingFreeDiscountFactoryTemplate(supermodel, (EveryNthLodgingFreeDiscountFactory)f));
			if(f instanceof FreeLodgingDiscountFactory)
				add(new FreeLodgingDiscountFactoryTemplate(supermodel, (FreeLodgingDiscountFactory)f));
			if(f instanceof FreeProductDiscountFactory)
				add(new FreeProductDiscountFactoryTemplate(supermodel, (FreeProductDiscountFactory)f));
			if(f instanceof NameClubDiscountFactory)
				add(new NameClubDiscountFactoryTemplate(supermodel, (NameClubDiscountFactory)f));
			if(f instanceof AssociationRegisterDiscountFactory)
				add(new AssociationRegisterDiscountFactoryTemplate(supermodel, (AssociationRegisterDiscountFactory)f));
			if(f instanceof NFreeProductsDiscountFactory)
				add(new NFreeProductsDiscountFactoryTemplate(supermodel, (NFreeProductsDiscountFactory)f));
			if(f instanceof TimeLodgingDiscountFactory)
				add(new TimeLodgingDiscountFactoryTemplate(supermodel, (TimeLodgingDiscountFactory)f));
			if(f instanceof TimeProductDiscountFactory)
				add(new TimeProductDiscountFactoryTemplate(supermodel, (TimeProductDiscountFactory)f));
			if(f instanceof TimeTeamDiscountFactory)
				add(new TimeTeamDiscountFactoryTemplate(supermodel, (TimeTeamDiscountFactory)f));
			if(f instanceof ClubTeamsDiscountFactory)
				add(new ClubTeamsDiscountFactoryTemplate(supermodel, (ClubTeamsDiscountFactory)f));
			if(f instanceof FirstTeamsDiscountFactory)
				add(new FirstTeamsDiscountFactoryTemplate(supermodel, (FirstTeamsDiscountFactory)f));
			
			if(f instanceof CouponDiscountFactory)
				add(new CouponDiscountFactoryTemplate(supermodel, (CouponDiscountFactory)f));
			
			if(f instanceof ManifestBigClubTeamDiscountFactory)
				add(new ManifestBigClubTeamDiscountFactoryTemplate(supermodel, (ManifestBigClubTeamDiscountFactory)f));
			if(f instanceof LodgingTeamTypeDiscountFactory)
				add(new LodgingTeamTypeDiscountFactoryTemplate(supermodel, (LodgingTeamTypeDiscountFactory)f));
			
			if(f instanceof NationClubDiscountFactory)
				add(new NationClubDiscountFactoryTemplate(supermodel, (NationClubDiscountFactory)f));
		}
	}

	@Override
	public void register(final SuperModel supermodel) {
		supermodel.register(this, supermodel.cupModel());
		// Each adapter follows the same pattern: on an add or removal in the watched model it asks
		// every current template through the matching hook, collects those that return true, and
		// passes only those to handleChange. Every handler carries SuperModel.ForceBuild.
		supermodel.register(this, supermodel.categoriesModel(), 
				new ModelChangeAdapter<CategoriesModel.CategoryModelTemplate>() {
					@Override
					@SuperModel.ForceBuild
					public void removed(CategoriesModel.CategoryModelTemplate template) {
						// current is the base model's live template list; the hooks may change a
						// template's fields but do not add or remove templates, so iterating it
						// here stays valid.
						List<DiscountFactoryTemplate> templates = current;
						List<DiscountFactoryTemplate> changed = new ArrayList<DiscountFactoryModel.DiscountFactoryTemplate>();
						for(DiscountFactoryTemplate t : templates) {
							if(t.removedCategory(supermodel, template))
								changed.add(t);
						}
						handleChange(changed);
					}
					@Override
					@SuperModel.ForceBuild
					public void added(CategoriesModel.CategoryModelTemplate template) {
						List<DiscountFactoryTemplate> templates = current;
						List<DiscountFactoryTemplate> changed = new ArrayList<DiscountFactoryModel.DiscountFactoryTemplate>();
						for(DiscountFactoryTemplate t : templates) {
							if(t.addedCategory(supermodel, template))
								changed.add(t);
						}
						handleChange(changed);
					}
		});
		supermodel.register(this, supermodel.productsModel(), 
				new ModelChangeAdapter<ProductsModel.ProductTemplate>() {
					@Override
					@SuperModel.ForceBuild
					public void removed(ProductsModel.ProductTemplate template) {
						List<DiscountFactoryTemplate> templates = current;
						List<DiscountFactoryTemplate> changed = new ArrayList<DiscountFactoryModel.DiscountFactoryTemplate>();
						for(DiscountFactoryTemplate t : templates) {
							if(t.removedProduct(supermodel, template))
								changed.add(t);
						}
						handleChange(changed);
					}
					@Override
					@SuperModel.ForceBuild
					public void added(ProductsModel.ProductTemplate template) {
						List<DiscountFactoryTemplate> templates = current;
						List<DiscountFactoryTemplate> changed = new ArrayList<DiscountFactoryModel.DiscountFactoryTemplate>();
						for(DiscountFactoryTemplate t : templates) {
							if(t.addedProduct(supermodel, template))
								changed.add(t);
						}
						handleChange(changed);
					}
		});
		// When no current template overrides the matching hook, changed stays empty and
		// handleChange receives an empty list.
		supermodel.register(this, supermodel.productVariantsModel(), 
				new ModelChangeAdapter<ProductVariantsModel.ProductVariantTemplate>() {
					@Override
					@SuperModel.ForceBuild
					public void removed(ProductVariantsModel.ProductVariantTemplate template) {
						List<DiscountFactoryTemplate> templates = current;
						List<DiscountFactoryTemplate> changed = new ArrayList<DiscountFactoryModel.DiscountFactoryTemplate>();
						for(DiscountFactoryTemplate t : templates) {
							if(t.removedProductVariant(supermodel, template))
								changed.add(t);
						}
						handleChange(changed);
					}
					@Override
					@SuperModel.ForceBuild
					public void added(ProductVariantsModel.ProductVariantTemplate template) {
						List<DiscountFactoryTemplate> templates = current;
						List<DiscountFactoryTemplate> changed = new ArrayList<DiscountFactoryModel.DiscountFactoryTemplate>();
						for(DiscountFactoryTemplate t : templates) {
							if(t.addedProductVariant(supermodel, template))
								changed.add(t);
						}
						handleChange(changed);
					}
		});
		supermodel.register(this, supermodel.lodgingAlternativeModel(), 
				new ModelChangeAdapter<LodgingAlternativesModel.LodgingAlternativeTemplate>() {
					@Override
					@SuperModel.ForceBuild
					public void removed(LodgingAlternativesModel.LodgingAlternativeTemplate template) {
						List<DiscountFactoryTemplate> templates = current;
						List<DiscountFactoryTemplate> changed = new ArrayList<DiscountFactoryModel.DiscountFactoryTemplate>();
						for(DiscountFactoryTemplate t : templates) {
							if(t.removedLodgingAlternative(supermodel, template))
								changed.add(t);
						}
						handleChange(changed);
					}
					@Override
					@SuperModel.ForceBuild
					public void added(LodgingAlternativesModel.LodgingAlternativeTemplate template) {
						List<DiscountFactoryTemplate> templates = current;
						List<DiscountFactoryTemplate> changed = new ArrayList<DiscountFactoryModel.DiscountFactoryTemplate>();
						for(DiscountFactoryTemplate t : templates) {
							if(t.addedLodgingAlternative(supermodel, template))
								changed.add(t);
						}
						handleChange(changed);
					}
		});
		supermodel.register(this, supermodel.teamTypesModel(), 
				new ModelChangeAdapter<TeamTypesModel.TeamTypeTemplate>() {
					@Override
					@SuperModel.ForceBuild
					public void removed(TeamTypesModel.TeamTypeTemplate template) {
						List<DiscountFactoryTemplate> templates = current;
						List<DiscountFactoryTemplate> changed = new ArrayList<DiscountFactoryModel.DiscountFactoryTemplate>();
						for(DiscountFactoryTemplate t : templates) {
							if(t.removedTeamType(supermodel, template))
								changed.add(t);
						}
						handleChange(changed);
					}
					@Override
					@SuperModel.ForceBuild
					public void added(TeamTypesModel.TeamTypeTemplate template) {
						List<DiscountFactoryTemplate> templates = current;
						List<DiscountFactoryTemplate> changed = new ArrayList<DiscountFactoryModel.DiscountFactoryTemplate>();
						for(DiscountFactoryTemplate t : templates) {
							if(t.addedTeamType(supermodel, template))
								changed.add(t);
						}
						handleChange(changed);
					}
		});
		// Associations are looked up by model class, unlike the other models, which have dedicated
		// accessors on the supermodel.
		supermodel.register(this, supermodel.model(AssociationsModel.class), 
				new ModelChangeAdapter<AssociationsModel.AssociationsTemplate>() {
					@Override
					@SuperModel.ForceBuild
					public void removed(AssociationsModel.AssociationsTemplate template) {
						List<DiscountFactoryTemplate> templates = current;
						List<DiscountFactoryTemplate> changed = new ArrayList<DiscountFactoryModel.DiscountFactoryTemplate>();
						for(DiscountFactoryTemplate t : templates) {
							if(t.removedAssociation(supermodel, template))
								changed.add(t);
						}
						handleChange(changed);
					}
					@Override
					@SuperModel.ForceBuild
					public void added(AssociationsModel.AssociationsTemplate template) {
						List<DiscountFactoryTemplate> templates = current;
						List<DiscountFactoryTemplate> changed = new ArrayList<DiscountFactoryModel.DiscountFactoryTemplate>();
						for(DiscountFactoryTemplate t : templates) {
							if(t.addedAssociation(supermodel, template))
								changed.add(t);
						}
						handleChange(changed);
					}
		});
	}
	
	/**
	 * Clearing every reference means that the next manifest of a template that is not removed
	 * constructs a new factory through EntityFactory instead of updating the previous entity.
	 */
	public void unsetEntities() {
		for(DiscountFactoryTemplate template : this.getCurrent()) {
			template.factory = null;
		}
	}
}
