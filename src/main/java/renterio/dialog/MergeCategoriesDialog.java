/*
 * Shows a dialog where the user picks two existing categories, gives each a team-name ending,
 * chooses which one's rule settings to keep, and edits a new merged category in an embedded
 * settings panel. Listeners write the choices into fields. validate() enables OK only when both
 * categories differ and the new template has a name and short name. updateTemplate() derives the
 * merged gender and age. When the task runs, both old categories become registration categories
 * pointing at the newly manifested category. Their divisions are then removed and every team's
 * manifestation is refreshed.
 */
package renterio.dialog;

import common.ProgressAdapter;
import common.ProgressListener;
import common.T;
import common.Util;

import java.util.Collection;
import java.util.Collections;

import modules.cup.iface.Category;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.impl.LocalCategoryImpl;
import modules.cup.impl.TournamentImpl;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.Group;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.SelectionChangedListener;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.settings.ITemplate;
import renterio.settings.SettingsComposite;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.holders.regman.LotCategoriesSettingsHolder;
import renterio.settings.dialog.models.ModelChangeAdapter;
import renterio.settings.dialog.models.RuleTemplateModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;
import renterio.util.GUI;
import renterio.wizard.TipControl;

public class MergeCategoriesDialog extends ActionTitleAreaDialog
{

	/**
	 * Edition and sub-cup scope both the category list offered in the combos and every
	 * LocalCategory looked up in runTask.
	 */
	private Edition edition;
	private SubCup subcup;
	private ComboViewer category1Viewer;
	private Text category1TeamNameText;
	private ComboViewer category2Viewer;
	private Text category2TeamNameText;
	private CLabel exampleLabel1;
	private CLabel exampleLabel2;
	/**
	 * Set only by the combo selection listeners, so each stays null until the user picks a
	 * category; validate keeps OK disabled while either is null.
	 */
	private Category category1;
	private Category category2;
	/**
	 * Copied from the team-name fields by their modify listeners; runTask stores each as the
	 * registration suffix of its old category.
	 */
	private String category1TeamName;
	private String category2TeamName;
	private Button category1RulesButton;
	private Button category2RulesButton;
	/**
	 * True only while the first radio is selected. It defaults to false, so if neither radio is
	 * ever chosen, runTask copies the second category's rule template.
	 */
	private boolean category1Rules;
	/**
	 * Built in the constructor rather than in createDialogArea, because the settings panel and
	 * both listeners need the model and the new template to exist before any widget is wired.
	 */
	private SuperModel supermodel;
	private CategoriesModel.CategoryModelTemplate newCategoryTemplate;
	/**
	 * Kept so updateTemplate can push derived gender and age values into the settings panel that
	 * shows the new template.
	 */
	private LotCategoriesSettingsHolder holder;

	public MergeCategoriesDialog(Edition edition, SubCup subcup)
	{
		super(null);
		this.edition = edition;
		this.subcup = subcup;
		supermodel = new SuperModel(edition, subcup);
		newCategoryTemplate = supermodel.categoriesModel().create();
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Image image = new Image(Display.getDefault(), "cupman.ico");
		getShell().setImage(image);

		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_CENTER);
		ColumnGrid column = new ColumnGrid(parent, SWT.NONE);
		column.setLayoutData(data);

		TipControl control = column.createControl(TipControl.class, SWT.BORDER, false);
		control.setText(T.T("Choose two categories that you want to join"));

		Group group = column.createControl(Group.class, SWT.NONE, false);
		group.setText(T.T("Choose category X:", 1));
		InputGrid ig = group.createBody(InputGrid.class, SWT.NONE);

		category1Viewer = ig.createInputViewer(T.T("Category"), ComboViewer.class, SWT.BORDER | SWT.READ_ONLY
			| SWT.SINGLE);
		category1Viewer.setContentProvider(new ListContentProvider());
		category1Viewer.setLabelProvider(new NameableLabelProvider("<'name'>", category1Viewer));
		// Both combos get the same complete list, so the same category can be picked twice;
		// validate rejects that case.
		category1Viewer.setInput(TournamentImpl.get(edition, subcup).getCompleteCategories());
		category1Viewer.addSelectionChangedListener(new SelectionChangedListener<Category>()
		{
			@Override
			public void selectionChanged(Category object)
			{
				category1 = object;
				// Setting the text fires the field's modify listener, which fills
				// category1TeamName and the example label, so the ending defaults to the short
				// name.
				category1TeamNameText.setText(object.getShortName());
				category1RulesButton.setText(T.T("Use the settings from X in the merged category", object.getShortName()));
				validate();
				updateTemplate();
			}
		});

		// The two radios sit in different groups, so SWT does not make them exclusive; each
		// selection listener clears the other radio by hand.
		category1RulesButton = ig.createInputControl("", Button.class, SWT.RADIO);
		category1RulesButton.setText(T.T("Use the settings from X in the merged category", T.T("the selected category")));
		category1RulesButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// widgetSelected also fires when a radio loses its selection, so only the radio
				// being turned on updates category1Rules.
				if (category1RulesButton.getSelection())
				{
					category2RulesButton.setSelection(false);
					category1Rules = true;
				}
			}
		});

		category1TeamNameText = ig.createInputControl(T.T("Team name ending:"), Text.class, SWT.BORDER);
		category1TeamNameText.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(ModifyEvent e)
			{
				category1TeamName = category1TeamNameText.getText();
				exampleLabel1.setText(category1TeamName);
				// Re-layout is needed so the bold example label grows or shrinks to fit the new
				// suffix.
				exampleLabel1.getParent().layout();
			}
		});

		Label label = ig.createInputControl("NO LABEL", Label.class, SWT.WRAP);
		label.setText(T
			.T("Each team from the category will be given have the name you selected\nas an ending to its current name to make it possible to distinguish between\nteams from the two categories"));
		GUI.setGray(label);

		{
			// Preview row: the bold label holds the typed ending, placed between two fixed sample
			// labels.
			RowGrid rg = ig.createInputControl(T.T("Team name example:"), RowGrid.class, 0);
			rg.removeSpacing();
			rg.removeMargins();
			rg.createControl(CLabel.class, SWT.NONE, false).setText(T.T("Capital City SC"));
			exampleLabel1 = rg.createControl(CLabel.class, SWT.NONE, false);
			GUI.setBold(exampleLabel1);
			rg.createControl(CLabel.class, SWT.NONE, false).setText(T.T("Blue"));
		}

		group = column.createControl(Group.class, SWT.NONE, false);
		group.setText(T.T("Choose category X:", 2));
		ig = group.createBody(InputGrid.class, SWT.NONE);

		category2Viewer = ig.createInputViewer(T.T("Category"), ComboViewer.class, SWT.BORDER | SWT.READ_ONLY
			| SWT.SINGLE);
		category2Viewer.setContentProvider(new ListContentProvider());
		category2Viewer.setLabelProvider(new NameableLabelProvider("<'name'>", category2Viewer));
		category2Viewer.setInput(TournamentImpl.get(edition, subcup).getCompleteCategories());
		category2Viewer.addSelectionChangedListener(new SelectionChangedListener<Category>()
		{
			@Override
			public void selectionChanged(Category object)
			{
				category2 = object;
				category2TeamNameText.setText(object.getShortName());
				category2RulesButton.setText(T.T("Use the settings from X in the merged category", object.getShortName()));
				validate();
				updateTemplate();
			}
		});

		category2RulesButton = ig.createInputControl("", Button.class, SWT.RADIO);
		category2RulesButton.setText(T.T("Use the settings from X in the merged category", T.T("the selected category")));
		category2RulesButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if (category2RulesButton.getSelection())
				{
					category1RulesButton.setSelection(false);
					category1Rules = false;
				}
			}
		});

		category2TeamNameText = ig.createInputControl(T.T("Team name ending:"), Text.class, SWT.BORDER);
		category2TeamNameText.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(ModifyEvent e)
			{
				category2TeamName = category2TeamNameText.getText();
				exampleLabel2.setText(category2TeamName);
				exampleLabel2.getParent().layout();
			}
		});

		{
			RowGrid rg = ig.createInputControl(T.T("Team name example:"), RowGrid.class, 0);
			rg.removeSpacing();
			rg.removeMargins();
			rg.createControl(CLabel.class, SWT.NONE, false).setText(T.T("Capital City SC"));
			exampleLabel2 = rg.createControl(CLabel.class, SWT.NONE, false);
			GUI.setBold(exampleLabel2);
			rg.createControl(CLabel.class, SWT.NONE, false).setText(T.T("Blue"));
		}

		{
			// The settings panel edits newCategoryTemplate directly because it is set as the
			// holder's only selected template.
			SettingsComposite sc = column.createControl(SettingsComposite.class, 0, false);
			holder = new LotCategoriesSettingsHolder(supermodel);
			sc.show(supermodel, new SettingsHolder[] { holder });
			holder.setSelectedTemplates(Collections.singletonList(newCategoryTemplate));
		}

		// Name and short name are edited in the settings panel, not here, so any change to the
		// categories model re-runs validate.
		supermodel.categoriesModel().addListener(new ModelChangeAdapter<ITemplate>()
		{
			@Override
			public void changed(Collection<? extends ITemplate> objects)
			{
				validate();
			}
		});

		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		getShell().setText(T.T("Merge categories"));

		setTitle(T.T("Merge categories"));
		setMessage(T.T("Choose two categories to merge into a single category"));

		return null;
	}

	/**
	 * Checks run in order and stop at the first failure. With a category missing, OK is disabled
	 * and no error text is shown, since the user has not made a mistake yet.
	 */
	public void validate()
	{
		if (category1 == null || category2 == null)
		{
			setErrorMessage(null);
			getButton(OK).setEnabled(false);
			return;
		}

		if (Util.equals(category1, category2))
		{
			setErrorMessage(T.T("You need to select two different categories"));
			getButton(OK).setEnabled(false);
			return;
		}

		if (Util.isNullOrEmpty(newCategoryTemplate.name))
		{
			setErrorMessage(T.T("The new merged category need to have a name"));
			getButton(OK).setEnabled(false);
			return;
		}

		if (Util.isNullOrEmpty(newCategoryTemplate.shortName))
		{
			setErrorMessage(T.T("The new merged category need to have a short name"));
			getButton(OK).setEnabled(false);
			return;
		}

		setErrorMessage(null);
		getButton(OK).setEnabled(true);
	}

	/**
	 * Does nothing until both categories are chosen. Example: a category of one gender with age 12
	 * merged with a category of another gender with age 14 gives mixed and 14; two categories of
	 * the same gender keep that gender.
	 */
	public void updateTemplate()
	{
		if (category1 == null || category2 == null)
			return;

		if (category1.getGender() != category2.getGender())
			newCategoryTemplate.gender = Category.Gender.mixed;
		else
			newCategoryTemplate.gender = category1.getGender();
		holder.templateChanged("gender", newCategoryTemplate, newCategoryTemplate.gender);

		// The merged category takes the larger of the two ages.
		newCategoryTemplate.age = Math.max(category1.getAge(), category2.getAge());
		holder.templateChanged("age", newCategoryTemplate, newCategoryTemplate.age);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		createButton(parent, OK, "OK", true);
		createButton(parent, CANCEL, T.T("Avbryt"), false);
	}

	@Override
	protected boolean doPrepare(int buttonId)
	{
		// Only OK proceeds to the task; Cancel returns false.
		return (buttonId == OK);
	}

	@Override
	protected void init()
	{
		// Runs validate once, so OK starts disabled until both categories are chosen.
		validate();
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void runTask(ProgressListener pl, int buttonId)
	{
		// The total of 7 matches the seven top-level work(1) calls below; each team loop runs its
		// own nested begin/end sized to that category's team count.
		pl.begin(T.T("Merging categories"), T.T("Merging X and Y into the new category Z", category1.getNameString(), category2
			.getNameString(), newCategoryTemplate.name), 7);

		LocalCategory lc1 = category1.getLocal(subcup, edition);
		LocalCategory lc2 = category2.getLocal(subcup, edition);

		// The old categories stop being scheduled themselves and become registration categories
		// whose teams get the ending appended.
		lc1.setCategoryType(LocalCategoryImpl.CategoryType.Registration);
		lc1.setRegistrationSuffix(category1TeamName);
		lc2.setCategoryType(LocalCategoryImpl.CategoryType.Registration);
		lc2.setRegistrationSuffix(category2TeamName);
		pl.work(1);

		{
			// The rule settings of whichever category the radios chose are cloned into the new
			// template's rule extension before manifesting, so the new category is created with
			// them.
			RuleTemplateModel.RuleTemplateTemplate rt = supermodel.ruleTemplateModel().getExtensionOf(newCategoryTemplate);
			if (category1Rules)
				rt.clone(lc1.getRuleTemplate());
			else
				rt.clone(lc2.getRuleTemplate());
		}
		// Manifesting the supermodel is what turns newCategoryTemplate into a real category, so
		// the new category is read from the template only after this call.
		supermodel.manifest(new ProgressAdapter());
		pl.work(1);

		Category newCategory = newCategoryTemplate.category;
		newCategory.getLocal(subcup, edition).setCategoryType(LocalCategoryImpl.CategoryType.GameSchedule);
		lc1.setLotCategory(newCategory);
		lc2.setLotCategory(newCategory);
		pl.work(1);

		// Divisions of both old categories are removed before the teams are refreshed against the
		// new lot category.
		for (Division div : lc1.getDivisions())
			div.remove();
		pl.work(1);

		for (Division div : lc2.getDivisions())
			div.remove();
		pl.work(1);

		// Each team's manifestation is updated so that it follows its category's new lot category
		// and suffix.
		pl.begin(T.T("Moving teams from X", category1.getNameString()), "", lc1.getTeams().size());
		for (Team t : lc1.getTeams())
		{
			t.getSubPostWrapper().updateManifestation();
			pl.work(1);
		}
		pl.end(null);
		pl.work(1);

		pl.begin(T.T("Moving teams from X", category2.getNameString()), "", lc2.getTeams().size());
		for (Team t : lc2.getTeams())
		{
			t.getSubPostWrapper().updateManifestation();
			pl.work(1);
		}
		pl.end(null);
		pl.work(1);

		pl.end(null);
	}

}
