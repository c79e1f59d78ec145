/*
 * Base for discount factories stored per form in one shared table, with each row carrying its form
 * id. Static helpers load every factory row for a form through one cached query. They return the
 * rows whole, split by shouldManifest, or filtered by concrete class. Subclasses decide per charge
 * which discounts apply and may override shouldManifest.
 */
package modules.regman.impl.economy;

import com.google.common.base.Predicate;

import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import modules.common.EntityTable;
import modules.regman.iface.Form;
import modules.regman.impl.forms.FormImpl;
import modules.regman.wrap.PostWrapper;

@EntityTable("regman.formDiscounts") @Cached(Taints.discounts) @Taint(Taints.discounts)
public abstract class FormDiscountFactory extends DiscountFactoryImpl {

	private static final long serialVersionUID = -6051642915667079608L;
	/**
	 * This query backs all four static lookups.
	 */
	@Cached(Taints.discounts)
	public static final Query getFormDiscounts = new Query(FormDiscountFactory.class, 0,
			"SELECT * FROM regman.entityView_formDiscounts WHERE formId = %d" );

	public static List<FormDiscountFactory> getAllFormDiscounts(Form form) {
		return getFormDiscounts.getEntities(FormDiscountFactory.class, form);
	}

	/**
	 * Together with getManifestFormDiscounts this splits a form's factories into two disjoint
	 * lists by the shouldManifest flag.
	 */
	public static List<FormDiscountFactory> getOrdinaryFormDiscounts(Form form) {
		return Util.filter(getFormDiscounts.getEntities(FormDiscountFactory.class,form),new Predicate<FormDiscountFactory>() {
		
			@Override
			public boolean apply(FormDiscountFactory f) {
				return ! f.shouldManifest();
			}
		});
	}

	public static List<FormDiscountFactory> getManifestFormDiscounts(Form form) {
		return Util.filter(getFormDiscounts.getEntities(FormDiscountFactory.class,form),new Predicate<FormDiscountFactory>() {
		
			@Override
			public boolean apply(FormDiscountFactory f) {
				return f.shouldManifest();
			}
		});
	}


	/**
	 * isInstance also matches subclasses of df_class, so passing a base type returns every factory
	 * derived from it. If none match, the list is empty, never null.
	 */
	public static List<FormDiscountFactory> getFormDiscounts(Form form, Class<? extends FormDiscountFactory> df_class) {
		List<FormDiscountFactory> discounts = getFormDiscounts.getEntities(FormDiscountFactory.class,form);
		List<FormDiscountFactory> matching = new ArrayList<FormDiscountFactory>();
		for (FormDiscountFactory df : discounts) {
			if (df_class.isInstance(df))
				matching.add(df);
		}
		return matching;
	}
	
	private int formId;
	
	public FormDiscountFactory(DataSet ds) {
		super(ds);
		// Only the id is kept here. getForm looks the form up again through FormImpl.SQL on each
		// call.
		formId = ds.getInt("formId");		
	}

	public boolean shouldManifest() {
		return false;
	}
	
	public Form<?  extends PostWrapper> getForm() {
		return (Form) FormImpl.SQL.getEntity(formId);
	}

	/**
	 * Invokes the class's public static no-argument getStaticDescription reflectively. Any
	 * reflection failure is printed and null is returned, so callers must handle a null
	 * description.
	 */
	public static String getStaticDescription(Class<FormDiscountFactory> cl) {
		try {
			Method m = cl.getMethod("getStaticDescription");
			return (String) m.invoke(null);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return null;
	}

}
