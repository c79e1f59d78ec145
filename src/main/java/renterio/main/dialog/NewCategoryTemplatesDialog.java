/*
 * Builds boy and girl category templates, one per age in each enabled inclusive range. Names are
 * in the cup's default language, with the birth year taken from the year given to the constructor.
 * Check boxes enable the matching spinners through refresh, and spinner edits copy their values
 * into the age fields. runTask reads those fields and fills result, which callers read through
 * getResult. validate only ever enables OK, so any ranges are accepted.
 */
package renterio.main.dialog;

import common.ProgressListener;
import common.T;
import common.context.Context;

import java.util.ArrayList;
import java.util.List;

import modules.common.iface.Language;
import modules.cup.iface.Category.Gender;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

import renterio.InputGrid;
import renterio.RowGrid;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.settings.dialog.models.regman.CategoriesModel;
import renterio.util.GUI;

public class NewCategoryTemplatesDialog extends ActionTitleAreaDialog {
	/**
	 * Both groups start enabled with ages 8 to 13, copied into the spinners when the dialog area
	 * is built.
	 */
	private boolean createBoys = true, createGirls = true;
	
	private int girlsFromAge = 8, girlsToAge = 13;
	private int boysFromAge = 8, boysToAge = 13;
	
	private final int year;

	/**
	 * runTask appends here without clearing, so the list holds one run's templates only if runTask
	 * runs once.
	 */
	private List<CategoriesModel.CategoryModelTemplate> result = new ArrayList<>();
	
	private Spinner boysFromAgeSpinner;
	private Spinner boysToAgeSpinner;
	private Spinner girlsFromAgeSpinner;
	private Spinner girlsToAgeSpinner;

	public NewCategoryTemplatesDialog(int year) {
		this.year = year;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		createTopSeparator(parent);
		
		RowGrid rg = new RowGrid(parent, SWT.NONE);
		
		InputGrid boys_ig = rg.createControl(InputGrid.class, SWT.NONE, false);
		InputGrid girls_ig = rg.createControl(InputGrid.class, SWT.NONE, false);

		Button boys_check = boys_ig.createInputControl("NO LABEL", Button.class, SWT.CHECK);
		GUI.setBold(boys_check);
		boys_check.setSelection(createBoys);
		boys_check.setText(T.T("Pojkar"));
		boys_check.addSelectionListener(new SelectionAdapter(){
			@Override 
			public void widgetSelected(SelectionEvent e) { 
				// Turning a group off only disables its spinners; its stored ages stay as they
				// were, and runTask skips the group.
				createBoys = boys_check.getSelection(); 
				refresh();
			}
		});
		
		boysFromAgeSpinner = boys_ig.createInputControl(T.T("Från ålder"), Spinner.class, SWT.BORDER);
		boysFromAgeSpinner.setSelection(boysFromAge);
		boysFromAgeSpinner.addModifyListener(new ModifyListener(){
			@Override 
			public void modifyText(ModifyEvent e) { 
				boysFromAge = boysFromAgeSpinner.getSelection(); 
				validate();
			}
		});
		boysToAgeSpinner = boys_ig.createInputControl(T.T("Till ålder"), Spinner.class, SWT.BORDER);
		boysToAgeSpinner.setSelection(boysToAge);
		boysToAgeSpinner.addModifyListener(new ModifyListener(){
			@Override 
			public void modifyText(ModifyEvent e) { 
				boysToAge = boysToAgeSpinner.getSelection(); 
				validate();
			}
		});
		
		Button girls_check = girls_ig.createInputControl("NO LABEL", Button.class, SWT.CHECK);
		GUI.setBold(girls_check);
		girls_check.setSelection(createGirls);
		girls_check.setText(T.T("Flickor"));
		girls_check.addSelectionListener(new SelectionAdapter(){
			@Override 
			public void widgetSelected(SelectionEvent e) { 
				createGirls = girls_check.getSelection(); 
				refresh();
			}
		});
		
		girlsFromAgeSpinner = girls_ig.createInputControl(T.T("Från ålder"), Spinner.class, SWT.BORDER);
		girlsFromAgeSpinner.setSelection(girlsFromAge);
		girlsFromAgeSpinner.addModifyListener(new ModifyListener(){
			@Override 
			public void modifyText(ModifyEvent e) { 
				girlsFromAge = girlsFromAgeSpinner.getSelection(); 
				validate();
			}
		});
		
		girlsToAgeSpinner = girls_ig.createInputControl(T.T("Till ålder"), Spinner.class, SWT.BORDER);
		girlsToAgeSpinner.setSelection(girlsToAge);
		girlsToAgeSpinner.addModifyListener(new ModifyListener(){
			@Override 
			public void modifyText(ModifyEvent e) { 
				girlsToAge = girlsToAgeSpinner.getSelection(); 
				validate();
			}
		});
		
		getShell().setText(T.T("Flera nya klasser"));
		setTitle(T.T("Flera nya klasser"));
		setMessage(T.T("Flera nya klasser"));
		return null;
	}

	public void refresh() {
		boysFromAgeSpinner.setEnabled(createBoys);
		boysToAgeSpinner.setEnabled(createBoys);
		girlsFromAgeSpinner.setEnabled(createGirls);
		girlsToAgeSpinner.setEnabled(createGirls);
	}

	/**
	 * Clears the error and enables OK unconditionally; nothing checks that a from age is at most
	 * the to age.
	 */
	public void validate() {
		setErrorMessage(null);
		getButton(IDialogConstants.OK_ID).setEnabled(true);
	}
		
	@Override 
	protected boolean doPrepare(int step) {
		if(step == 0) {
			return true;
		}
		return false;
	}
	
	@Override 
	protected void init() {
		validate();
	}
	
	@Override
	protected void runTask(ProgressListener progressListener, int step) {
		// Example with language code "sv" and the default ages: age 9 gives the name "Pojkar 9
		// (födda Y)" and the short name "P9 (f Y)", with Y = year - 9. If a from age is above its
		// to age, the loop body never runs and that group adds nothing.
		Language lang = Context.getContext().getCup().getDefaultLanguage();

		if(createBoys) {
			for(int age = boysFromAge ; age <= boysToAge ; age++) {
				int birthYear = year - age;

				CategoriesModel.CategoryModelTemplate t = new CategoriesModel.CategoryModelTemplate();
				t.age = age;
				t.name = baseName(Gender.men, lang) + " " + age + " (" + born(lang) + " " + birthYear + ")";
				t.shortName = shortBaseName(Gender.men, lang) + age + " (" + shortBorn(lang) + " " + birthYear + ")";
				t.gender = Gender.men;
				
				result.add(t);
			}
		}
		
		if(createGirls) {
			for(int age = girlsFromAge ; age <= girlsToAge ; age++) {
				int birthYear = year - age;

				CategoriesModel.CategoryModelTemplate t = new CategoriesModel.CategoryModelTemplate();
				t.age = age;
				t.name = baseName(Gender.women, lang) + " " + age + " (" + born(lang) + " " + birthYear + ")";
				t.shortName = shortBaseName(Gender.women, lang) + age + " (" + shortBorn(lang) + " " + birthYear + ")";
				t.gender = Gender.women;
				
				result.add(t);
			}
		}
	}
	
	/**
	 * Any code other than "sv" or "nb" falls back to English.
	 */
	private static String born(final Language lang) {
		if (lang.getCode().equals("sv"))
			return "födda";
		else if (lang.getCode().equals("nb"))
			return "født";
		
		return "born";
	}
	
	/**
	 * Keeps the first letter only, so "Pojkar", "Gutter" and "Boys" give P, G and B, while "Girls"
	 * also gives G.
	 */
	private static String shortBaseName(final Gender gender, final Language lang) {
		return "" + baseName(gender, lang).charAt(0);
	}

	private static String shortBorn(final Language lang) {
		return "" + born(lang).charAt(0);
	}

	/**
	 * Any gender other than men or women gets "Mix"; runTask here passes only those two.
	 */
	private static String baseName(final Gender gender, final Language lang) {
		if (gender == Gender.men) {			
			if(lang.getCode().equals("sv"))
				return "Pojkar";
			else if(lang.getCode().equals("nb"))
				return "Gutter";
			else 
				return "Boys";
		} else if (gender == Gender.women) {
			if(lang.getCode().equals("sv"))
				return "Flickor";
			else if(lang.getCode().equals("nb"))
				return "Jenter";
			else
				return "Girls";
		} else {
			return "Mix";
		}
	}

	/**
	 * Returns the live list, which stays empty until runTask runs.
	 */
	public List<CategoriesModel.CategoryModelTemplate> getResult() {
		return result;
	}	
}
