/*
 * Settings page for choosing the edition's game template and naming its stages. buildUI fills a
 * scrolled image chooser with the edition's possible templates and marks as defaults those already
 * used by any edition of the same cup. It preselects the current template and sends later
 * selections to the stages model. Below the chooser, updateStageRow rebuilds a four-column row of
 * stage cards whenever the model adds or removes a stage. Each card shows an icon and a name
 * field. The rebuild also renumbers every stage's rank and reports it through templateChanged,
 * while name edits are written back to the template and reported the same way.
 */
package renterio.settings.dialog.holders.stages;

import static common.T.T;

import common.Util;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.Icon;
import renterio.ImageChooserViewer;
import renterio.InputGrid;
import renterio.ScrolledComposite;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.SettingsHolderImpl;
import renterio.settings.dialog.models.ModelChangeAdapter;
import renterio.settings.dialog.models.StagesModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.util.GUI;

@SettingsHolder.Multi
@SettingsHolder.CustomViewer
@SettingsTitle("Stadier")
@SettingsPath("Lottning/Stadier")
@SettingsTags({"Slutspel", "Gruppspel"})
@SettingsPermission({Cup.Resources.planning, Cup.Resources.cupAdmin})
public class StageTemplateSettingsHolder extends SettingsHolderImpl<StagesModel.StageModelTemplate> {

	// Returns each non-empty template name used by any edition of the cup, with duplicates
	// removed.
	private static final Query getGameTemplates = new Query(StageTemplateSettingsHolder.class, 0, 
		"SELECT DISTINCT gameTemplate FROM cm.editions WHERE cupId = %d AND gameTemplate != ''");
	private Cup cup;
	private Edition edition;
	private ImageChooserViewer viewer;
	private Composite stagesRow;
	private ScrolledComposite sc;

	public StageTemplateSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.stagesModel());
		this.cup = supermodel.getCup();
		this.edition = supermodel.getEdition();
	}
	
	public void buildUI(final SuperModel supermodel, ColumnGrid parent) {
		
		sc = parent.createControl(ScrolledComposite.class, SWT.BORDER | SWT.V_SCROLL, false, 300);
		viewer = new ImageChooserViewer(sc, SWT.NONE);
		// The viewer's control must be set as the scrolled composite's content for scrolling to
		// work.
		sc.setContent(viewer.getControl());
		viewer.setContentProvider(new ListContentProvider());
		viewer.setLabelProvider(new StandardLabelProvider() {
			// Both label methods cast every element, so the viewer input must contain only
			// GameTemplates values.
			public Image getImage(Object object) {
				Edition.GameTemplates t = (Edition.GameTemplates) object;
				return GUI.loadImage(getImageFilename(t), true);
			}
			public String getText(Object object) {
				Edition.GameTemplates t = (Edition.GameTemplates) object;
				return getLabel(t);
			}
		});
		
		viewer.setInput(edition.getPossibleGameTemplates());

		DataSet ds = getGameTemplates.runQuery(cup);
		List<Edition.GameTemplates> used = new ArrayList<Edition.GameTemplates>();
		while (ds.next()) {
			// valueOf throws IllegalArgumentException for a stored name that matches no enum
			// constant.
			used.add(Edition.GameTemplates.valueOf(ds.getString()));
		}
		// Templates already used elsewhere in the cup are passed to the viewer as defaults.
		viewer.setDefaults(used);
		viewer.refresh();

		// With no current template, nothing is preselected.
		if (edition.getGameTemplate() != null) {
			viewer.setSelection(new StructuredSelection(edition.getGameTemplate()));
		}
		
		// The listener is added after the preselection, so that initial setSelection does not
		// write back into the model.
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				supermodel.stagesModel().setGameTemplate(
						(Edition.GameTemplates) GUI.getSelection(viewer));
			}
		});
		
		stagesRow = parent.createControl(Composite.class, 0, true);
		registerFieldName("name");
		// Four equal columns, so a fifth stage card wraps onto a second line.
		stagesRow.setLayout(new GridLayout(4, true));

		// Only additions and removals change the number of cards, so only those trigger a rebuild.
		supermodel.register(this, supermodel.stagesModel(), new ModelChangeAdapter<StagesModel.StageModelTemplate>() {
			@SuperModel.OnlyIfBuilt 
			public void added(StagesModel.StageModelTemplate object) {
				updateStageRow();
			}

			@Override
			@SuperModel.OnlyIfBuilt 
			public void removed(StagesModel.StageModelTemplate object) {
				updateStageRow();
			}
		});
		GUI.highlight(viewer.getControl());
		// Fills the row once at build time; after that, the listener above keeps it current.
		updateStageRow();
	}

	// Disposes every existing card and builds new ones from the model's current templates. Redraw
	// is turned off for the whole rebuild so the row is repainted once at the end.
	private void updateStageRow() {
		stagesRow.setRedraw(false);
		for (Control c : stagesRow.getChildren())
			c.dispose();
		// Ranks are 1-based and follow the order of getCurrent(true). For example, three stages
		// get 1, 2 and 3; after removing the first, the other two become 1 and 2. Every rebuild
		// reports every rank, whether or not it changed.
		int rank = 0;
		for (final StagesModel.StageModelTemplate template : primaryModel.getCurrent(true)) {
			rank++;
			template.rank = rank;
			templateChanged("rank", template, rank);
			ColumnGrid cg = new ColumnGrid(stagesRow, 0);
			cg.removeMargins();
			Icon i = cg.createControl(Icon.class, SWT.BORDER, false);
			i.setBackgroundImage(GUI.loadImage(getImageFilename(template), true));
			InputGrid ig = cg.createControl(InputGrid.class, 0, false);
			ig.removeMargins();
			final Text t = ig.createInputControl(T("Namn:"), Text.class, SWT.BORDER);
			// The text is set before the modify listener is attached, so filling the field does
			// not count as an edit.
			t.setText(template.name);
			t.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent event) {
					String newName = t.getText();
					// Reports only real changes; retyping the same text does not mark the template
					// as changed.
					if (!Util.equals(template.name, newName)) {
						template.name = newName;
						templateChanged("name", template, newName);
					}
				}
			});
		}
		// The parent is laid out first so the row gets its new size before its own children are
		// arranged.
		stagesRow.getParent().layout();
		stagesRow.layout();
		stagesRow.setRedraw(true);
	}

	// Hides or shows both the chooser and the stage row, then lays out the chooser's parent again
	// so the freed space is reused.
	public void setVisible(boolean visible) {
		stagesRow.setVisible(visible);
		sc.setVisible(visible);
		sc.getParent().layout();
	}

	@Override
	public StructuredViewer buildTemplateViewer(SuperModel supermodel,
			Composite parent, ISelectionChangedListener listener) {
		return null;
	}
	
	// League and conference stages share the group image; any other stage type returns null.
	public String getImageFilename(StagesModel.StageModelTemplate t) {
		switch(t.stageType) {
		case league:
		case conference:
			return "images/group.png";
		case playoff:
			return "images/playoff.png";
		}
		return null;
	}

	// Several templates share an image, for example conference, league and the plain group. A
	// value not listed here returns null.
	public String getImageFilename(Edition.GameTemplates t) {
		switch(t) {
		case conferencePlayoff2:
			return "images/group_2x_playoff.png";
		case conferencePlayoff3:
			return "images/group_3x_playoff.png";
		case conferencePlayoff4:
			return "images/group_4x_playoff.png";
		case conference2Playoff4:
			return "images/group_group_4x_playoff.png";
		case conference2Playoff2:
			return "images/group_group_2x_playoff.png";
		case conference:
			return "images/group.png";
		case conference2:
			return "images/group2.png";
		case conference3:
			return "images/group3.png";
		case playoff:
			return "images/playoff.png";
		case conferencePlayoff:
			return "images/group_playoff.png";
		case conference2Playoff:
			return "images/group_group_playoff.png";
		case league:
			return "images/group.png";
		case leagueCup:
			return "images/group_playoff.png";
		}
		return null;
	}

	// Gives the chooser's caption for each template; a value not listed here returns null.
	public String getLabel(Edition.GameTemplates t) {
		switch(t) {
		case conferencePlayoff2:
			return T("Gruppspel + 2xSlutspel");
		case conferencePlayoff3:
			return T("Gruppspel + 3xSlutspel");
		case conferencePlayoff4:
			return T("Gruppspel + 4xSlutspel");
		case conference2Playoff4:
			return T("Gruppspel + Kvalspel + 4xSlutspel");
		case conference2Playoff2:
			return T("Gruppspel + Kvalspel + 2xSlutspel");
		case conference:
			return T("Bara gruppspel");
		case conference2:
			return T("2xGruppspel");
		case conference3:
			return T("3xGruppspel");
		case playoff:
			return T("Bara slutspel");
		case conferencePlayoff:
			return T("Gruppspel + 1xSlutspel");
		case conference2Playoff:
			return T("Gruppspel + Gruppspel + Slutspel");
		case league:
			return T("Seriespel");
		case leagueCup:
			return T("Seriespel + Cup");
		}
		return null;
	}
}
