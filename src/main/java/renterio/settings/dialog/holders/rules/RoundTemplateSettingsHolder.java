/*
 * Builds the settings page for choosing which round template the group stage uses, with a table
 * that shows each template's class and its groups. The groups column runs a query on the
 * conferences view for the template's category, edition and subcup, then turns the rows into a
 * size summary. Edition and subcup are taken from the super model once, in the constructor, and
 * reused for every row. The combo lists all RoundTemplates values and defaults to Division.
 */
package renterio.settings.dialog.holders.rules;

import static renterio.settings.object.ControlRegistrationBuilder.combo;

import com.google.common.base.Function;

import common.T;

import db.DataSet;
import db.Query;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.RuleTemplate.RoundTemplates;
import modules.cup.iface.SubCup;

import org.eclipse.jface.viewers.ComboViewer;

import org.eclipse.swt.SWT;

import renterio.InputGrid;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.label.EnumLabelProvider;
import renterio.settings.dialog.SettingsHolder.Multi;
import renterio.settings.dialog.SettingsHolder.SelectAll;
import renterio.settings.dialog.annotations.Advanced;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.RuleTemplateModel;
import renterio.settings.dialog.models.RuleTemplateModel.RuleTemplateTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel.CategoryModelTemplate;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.dialog.viewer.TableColumnManager.ColumnAsync;

@Multi
@SelectAll
@SettingsPath("Schema/Spelordning")
@SettingsTags({})
@SettingsTitle("Vilken typ av spelordning skall användas i gruppspelet?")
@SettingsPermission(Cup.Resources.cupAdmin)
@Advanced
public class RoundTemplateSettingsHolder extends ViewerSettingsHolder<RuleTemplateTemplate> {
	// @ChkStyle:OFF
	private static final Query getDivisions = new Query(RoundTemplateSettingsHolder.class, 0,
			"SELECT size, count(*) AS count FROM cm.entityView_conferences WHERE categoryId = %d AND editionId = %d AND subcupId = %d" +
			"\t\tGROUP BY size");
	// @ChkStyle:ON
	private Edition edition;
	// Edition and subcup are fixed at construction and fill the query's edition and subcup
	// placeholders for each table row.
	private SubCup subcup;

	public RoundTemplateSettingsHolder(final SuperModel supermodel) {
		super(supermodel, supermodel.model(RuleTemplateModel.class));
		this.edition = supermodel.getEdition();
		this.subcup = supermodel.getSubCup();
	}

	@Override
	public void addColumns(final TableColumnManager<RuleTemplateTemplate> t) {
		// The class column shows the name of the parent template.
		t.addColumn("Klass", new Function<RuleTemplateTemplate, String>() {
			@Override
			public String apply(final RuleTemplateTemplate input) {
				return input.parentTemplate.name;
			}
		});

		// Computed asynchronously because it runs a database query per row; an empty string is
		// shown meanwhile.
		t.addColumn("Grupper", new Function<RuleTemplateTemplate, String>() {
			@Override
			@ColumnAsync(defaultValue = "")
			public String apply(final RuleTemplateTemplate input) {
				// Templates without a category have no groups to count and get an empty cell.
				if (input.parentTemplate.category != null) {
					// The three arguments fill the query's three %d placeholders in order:
					// category, edition, subcup.
					DataSet ds = getDivisions.runQuery(input.parentTemplate.category, edition, subcup);

					// e.g. "2x4 + 1x5"
					String sizes = "";
					while (ds.next()) {
						// Each row gives a count of groups of one size, e.g. rows (count 2, size
						// 4) and (count 1, size 5) build "2x4 + 1x5 + ".
						sizes += ds.getInt("count") + "x" + ds.getInt("size") + " + ";
					}
					// No rows leave the string empty, so the trailing separator trim below is
					// skipped; trimming would fail on an empty string.
					if (sizes.isEmpty()) {
						return "";
					}
					// Drops the final three-character " + ", turning "2x4 + 1x5 + " into "2x4 +
					// 1x5".
					return sizes.substring(0, sizes.length() - 3);
				}

				return "";
			}
		});
	}

	@Override
	protected void doBuildUI(final SuperModel supermodel, final InputGrid inputGrid) {
		ComboViewer roundTemplate = inputGrid.createInputViewer(T.T("Spelordning:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		roundTemplate.setContentProvider(new ArrayContentProvider());
		// Four display labels are passed in order to the enum label provider.
		roundTemplate.setLabelProvider(new EnumLabelProvider(T.T("LUGI Motion (Sprid ut lagen i varje runda)"),
				T.T("Automatisk (Sprid ut lagen över hela spelordningen)"),
				T.T("Dana Cup"),
				T.T("SM-slutspel Handboll (Special)")
				));
		roundTemplate.setInput(RoundTemplates.values());
		// Division is the value used when a template has none set.
		register(combo(roundTemplate).bindTo("roundTemplate").defaultValue(RoundTemplates.Division));
	}
}
