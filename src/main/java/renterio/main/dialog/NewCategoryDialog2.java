/*
 * Collects a name, short name, gender and age for a category. When the dialog's task runs, it
 * reuses an existing category with the same name and short name or creates one with a random cost.
 * Either way it binds the result to the edition and sub-cup taken from the SelectionHandler. Typed
 * names pass through tryHelp, which expands shorthand and fills the short name, gender and age
 * from recognised patterns. refresh keeps OK disabled while both name fields are empty, and
 * getNewCategory exposes the result after runTask.
 */
package renterio.main.dialog;

import common.ProgressListener;
import common.T;

import db.Query;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import modules.EntityFactory;
import modules.cup.iface.Category;
import modules.cup.iface.Category.Gender;
import modules.cup.impl.CategoryImpl;
import modules.regman.wrap.economy.CategoryCostWrapper;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.SelectionHandler;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.content.NumberContentProvider;
import renterio.providers.label.StandardLabelProvider;

/**
 * This dialog lets the user create a new category.
 */
public class NewCategoryDialog2 extends ActionTitleAreaDialog {

	/**
	 * Both %s slots receive values passed through escapeLiteral, which doubles single quotes, so
	 * "Kid's Cup" becomes "Kid''s Cup" inside the SQL literal.
	 */
	public static final Query getCategory = new Query(NewCategoryDialog2.class, 0, "SELECT * FROM cm.entityView_categories WHERE name = '%s' AND shortName = '%s'\n");
	
	private String name = "", shortName = "";
	private Text nameField, shortNameField;
	
	private ComboViewer genderViewer, ageViewer;
	private Category.Gender gender;
	private int age;
	
	private Category newCategory;
	private SelectionHandler sh;

	public NewCategoryDialog2(final SelectionHandler sh) {
		this.sh = sh;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		createTopSeparator(parent);
		
		InputGrid grid = new InputGrid(parent, SWT.NONE);
		grid.setLayoutData(getBodyGridData());

		nameField = grid.createInputControl(T.T("Namn:"), Text.class, SWT.BORDER);		
		nameField.addModifyListener(new ModifyListener(){
			@Override
			public void modifyText(ModifyEvent event) {
				// Each edit trims into name and refreshes the OK state before tryHelp, because
				// tryHelp's own setText calls re-enter this listener.
				name = nameField.getText().trim();
				refresh();
				tryHelp(name);
			}			
		});
		
		shortNameField = grid.createInputControl(T.T("Förkortning:"), Text.class, SWT.BORDER);
		shortNameField.addModifyListener(new ModifyListener(){
			@Override
			public void modifyText(ModifyEvent event) {
				shortName = shortNameField.getText().trim();
				refresh();
			}			
		});
		
		genderViewer = grid.createInputViewer(T.T("Kön:"), ComboViewer.class, SWT.READ_ONLY);
		genderViewer.setContentProvider(new ArrayContentProvider());
		genderViewer.setLabelProvider(new StandardLabelProvider() {
			@Override public String getText(Object o) {
				if(o == Gender.none)
		            return T.T("Spelar ingen roll");
				if(o == Gender.mixed)
		            return T.T("Mix");
		        if(o == Gender.men)
		            return T.T("Män");
		        if(o == Gender.women)
		            return T.T("Kvinnor");
		        return "";
		    }
		});
		genderViewer.setInput(Gender.values());
		genderViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override public void selectionChanged(SelectionChangedEvent event) {
				gender = (Gender)((IStructuredSelection) genderViewer.getSelection()).getFirstElement();
			}
		});
		// Setting the selection fires the listener above, so gender holds Gender.none before the
		// user touches the combo.
		genderViewer.setSelection(new StructuredSelection(Gender.none));

		ageViewer = grid.createInputViewer(T.T("Ålder:"), ComboViewer.class, SWT.READ_ONLY);
		ageViewer.setContentProvider(new NumberContentProvider());
		ageViewer.getCombo().setVisibleItemCount(15);
		ageViewer.setLabelProvider(new StandardLabelProvider() {
			@Override public String getText(Object obj) {
		    	// Age 0 is the initial choice; runTask then leaves the category's age unset.
		    	if(obj.equals(0))
		    		return T.T("Spelar ingen roll");
		    	return "" + obj;
		    }
		});
		
		ageViewer.setInput(new Object[] { 0, 100 });
		ageViewer.addSelectionChangedListener(new ISelectionChangedListener(){
			@Override
			public void selectionChanged(SelectionChangedEvent arg0) {
				Integer number = (Integer)((IStructuredSelection) ageViewer.getSelection()).getFirstElement();
				// An empty selection keeps the previous age.
				if(number != null)
					age = number;
			}			
		});
		ageViewer.setSelection(new StructuredSelection(0));
		
		
		getShell().setText(T.T("Ny kategori"));
		setTitle(T.T("Lägg till en kategori"));
		setMessage(T.T("Lägg till en ny kategori"));
		return null;
	}
	
	/**
	 * Either field alone is enough; OK is disabled only while both name and shortName are empty.
	 */
	public void refresh() {
		if(shortName.equals("") && name.equals("")) {
			setErrorMessage(T.T("Kategorin måste ha ett namn!"));
			getButton(IDialogConstants.OK_ID).setEnabled(false);
		} else {
			setErrorMessage(null);
			getButton(IDialogConstants.OK_ID).setEnabled(true);
		}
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
		setErrorMessage(T.T("Kategorin måste ha ett namn!"));
		getButton(IDialogConstants.OK_ID).setEnabled(false);
	}

	/**
	 * Trace: typing "p12" matches with group 1 "p", so the field is rewritten to "Pojkar 12" and
	 * this call returns. That setText re-enters through the name listener, and the new text, a
	 * full word plus a space, sets gender men, age 12 and short name "P12". "Pojkar12" without the
	 * space is likewise rewritten first. Other text reacts only to exactly "Herrar", "Damer" or
	 * "Mixed".
	 */
	private void tryHelp(String name) {
		String baseName = "(Pojkar|p|P|Flickor|F|f|pojkar|flickor|B|b|Boys|boys|G|g|Girls|girls)(\\s*)(\\d+)";
		Pattern p = Pattern.compile("^" + baseName + "$");
		Matcher m = p.matcher(name);
		// The pattern is anchored, so any text after the digits gives no match and leaves the
		// other fields untouched.
		if(m.find()) {
			// Success
			String sn = "";
			String gender = m.group(1);
			int number = Integer.parseInt(m.group(3));
			
			if(gender.matches("(p|P)(ojkar)?")) {
				if(gender.length() == 1 || m.group(2).length() == 0) {
					nameField.setText("Pojkar " + number);
					nameField.setSelection(nameField.getCharCount());
					return;
				} else {
					genderViewer.setSelection(new StructuredSelection(Gender.men));
					sn += "P";
				}
			}
			
			if(gender.matches("(f|F)(lickor)?")) {
				if(gender.length() == 1 || m.group(2).length() == 0) {
					nameField.setText("Flickor " + number);
					nameField.setSelection(nameField.getCharCount());
					return;
				} else {
					genderViewer.setSelection(new StructuredSelection(Gender.women));
					sn += "F";
				}
			}
			
			if(gender.matches("(B|b)(oys)?")) {
				if(gender.length() == 1 || m.group(2).length() == 0) {
					nameField.setText("Boys " + number);
					nameField.setSelection(nameField.getCharCount());
					return;
				} else {
					genderViewer.setSelection(new StructuredSelection(Gender.men));
					sn += "B";
				}
			}
			
			if(gender.matches("(G|g)(irls)?")) {
				if(gender.length() == 1 || m.group(2).length() == 0) {
					nameField.setText("Girls " + number);
					nameField.setSelection(nameField.getCharCount());
					return;
				} else {
					genderViewer.setSelection(new StructuredSelection(Gender.women));
					sn += "G";
				}
			}
			
			// Only the spaced full-word form reaches here, since every short or unspaced form
			// returns after rewriting the name.
			ageViewer.setSelection(new StructuredSelection(number));
			sn += number;
			shortNameField.setText(sn);
			shortName = sn;
			refresh();
		} else if(name.matches("Herrar")) {
			shortNameField.setText("Herr");
			shortName = "Herr";
			ageViewer.setSelection(new StructuredSelection(0));
			genderViewer.setSelection(new StructuredSelection(Gender.men));
		} else if(name.matches("Damer")) {
			shortNameField.setText("Dam");
			shortName = "Dam";
			ageViewer.setSelection(new StructuredSelection(0));
			genderViewer.setSelection(new StructuredSelection(Gender.women));
		} else if(name.matches("Mixed")) {
			shortNameField.setText("Mix");
			shortName = "Mix";
			ageViewer.setSelection(new StructuredSelection(0));
			genderViewer.setSelection(new StructuredSelection(Gender.mixed));
		}
	}

	@Override
	protected void runTask(ProgressListener progressListener, int step) {
		// An existing category is reused unchanged, with no new fields or cost; found or new, it
		// is bound to the edition and sub-cup from sh and kept for getNewCategory.
		Category c = (Category) getCategory.getEntity(escapeLiteral(name), escapeLiteral(shortName));
		
		if(c == null) {
			c = EntityFactory.construct(CategoryImpl.class, sh.getCup());
			
			c.setName(name);
			c.setShortName(shortName);
			if(age != 0)
				c.setAge(age);
			if(!gender.equals(""))
				c.setGender(gender);

			// Random initial cost between 100 and 200
			new CategoryCostWrapper(sh.getEdition(), sh.getSubCup()).setCost(c, 100 + Math.round(Math.random()*100));
		}
		
		newCategory = c;
		c.bind(sh.getEdition(), sh.getSubCup());
	}
	
	/**
	 * Null until runTask has run.
	 */
	public Category getNewCategory() {
		return newCategory;
	}

	private static String escapeLiteral(String value) {
		return value.replace("'", "''");
	}
}
