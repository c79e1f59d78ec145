/*
 * Sets, per category in the shared categories model, which kind of team may register, on a page
 * marked SettingsOnlyGod. A table column shows the allowed association type as text, and a single
 * combo edits that value. The column's switch and the combo's label provider both map the three
 * AllowedAssociationTypes values to the same three texts, so any change to those values must be
 * made in both places.
 */
package renterio.settings.dialog.holders.regman.association;

import com.google.common.base.Function;

import modules.cup.iface.Category;
import modules.cup.iface.Cup;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;

import renterio.InputGrid;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.label.EnumLabelProvider;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.SettingsOnlyGod;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsHolder.Multi
@SettingsHolder.SelectAll
@SettingsPath("Anmälningar/Klasser")
@SettingsTags({"Motionslag", "Föreningslag", "Motionsklass"})
@SettingsTitle("Föreningsregister [GUD]")
@SettingsRequireModule(Cup.Modules.associationRegister)
@SettingsOnlyGod
public class CategoriesAssociationSettingsHolder extends ViewerSettingsHolder<CategoriesModel.CategoryModelTemplate>
{
	public CategoriesAssociationSettingsHolder(SuperModel supermodel)
	{
		// Reads categoriesModel directly from the super model, rather than looking up a model
		// class as the other holders here do.
		super(supermodel, supermodel.categoriesModel());
	}

	@Override
	public void addColumns(TableColumnManager<CategoriesModel.CategoryModelTemplate> t)
	{
		t.addColumn(common.T.T("Namn")).reflection("name").width(200);
		t.addColumn(common.T.T("Lag [GUD]")).label(new Function<CategoriesModel.CategoryModelTemplate, String>()
		{
			@TableColumnManager.ColumnAsync(defaultValue = "")
			@Override
			public String apply(CategoriesModel.CategoryModelTemplate t)
			{
				// recreational and association each get their own text; every other value, such as
				// any, falls to default and shows "Alla lag".
				switch (t.allowedAssociationTypes)
				{
					case recreational:
						return common.T.T("Bara motionslag");
					case association:
						return common.T.T("Bara föreningslag");
					default:
						return common.T.T("Alla lag");
				}
			}
		});
	}

	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid)
	{
		ComboViewer categoryGender = inputGrid.createInputViewer(common.T.T("Vilka lag får anmäla sig [GUD]:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		categoryGender.setContentProvider(new ArrayContentProvider());
		// The three labels are given in the same order as the input array below: association,
		// recreational, any.
		categoryGender.setLabelProvider(new EnumLabelProvider(common.T.T("Bara föreningslag"), common.T.T("Bara motionslag"), common.T
			.T("Alla lag")));
		categoryGender.setInput(new Object[]{Category.AllowedAssociationTypes.association,
			Category.AllowedAssociationTypes.recreational, Category.AllowedAssociationTypes.any});
		// New values default to association, and the control is conditioned on lotCategory being
		// false.
		register(ControlRegistrationBuilder.combo(categoryGender).bindTo("allowedAssociationTypes").defaultValue(Category.AllowedAssociationTypes.association).requireThat("lotCategory", false));
	}
}
