/*
 * Adds a settings page for rule templates with a name column and a game-length column. It also
 * edits each template's period count, period types, goal strategies and per-stage period lengths.
 * Edits in the PeriodInputControl fire one Selection event, which writes all three period fields
 * to the selected templates. Going the other way, template state changes and selection changes
 * feed values back into the control, with redraw switched off and on around them as the control
 * requires. A stages-model listener keeps the control's spinner columns in step with the current
 * stages.
 */
package renterio.settings.dialog.holders.rules;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import common.T;

import modules.cup.iface.Cup;
import modules.cup.iface.RuleTemplate.PeriodGoalStrategies;
import modules.cup.iface.RuleTemplate.PeriodTypes;
import modules.cup.iface.ruletemplate.StageSpecificValues;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

import renterio.InputGrid;
import renterio.providers.content.NumberContentProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.ModelChangeAdapter;
import renterio.settings.dialog.models.RuleTemplateModel;
import renterio.settings.dialog.models.RuleTemplateModel.RuleTemplateTemplate;
import renterio.settings.dialog.models.StagesModel.StageModelTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel.CategoryModelTemplate;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.dialog.viewer.TableColumnManager.ColumnAsync;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.settings.object.IObjectController;
import renterio.settings.object.IObjectStateListener;

/**
 * The annotations register the page under its path, tags and title, and limit it to the cup-admin
 * resource.
 */
@SettingsHolder.Multi
@SettingsHolder.SelectAll
@SettingsPath("Resultat/Perioder & Halvlekar")
@SettingsTags( {"Period", "Halvlek"} ) // Tags to identify settings
@SettingsTitle("Längd på halvlekar/perioder")
@SettingsPermission(Cup.Resources.cupAdmin)
public class PeriodLengthSettingsHolder extends ViewerSettingsHolder<RuleTemplateTemplate> {
    // Null until doBuildUI runs, which is why the stages listener checks it.
    private PeriodInputControl periodInputControl;
    
	public PeriodLengthSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(RuleTemplateModel.class));
	}
	
	@Override
	public void addColumns(TableColumnManager<RuleTemplateTemplate> t) {
	    t.addColumn(T.T("Namn"))
	        .label(new Function<RuleTemplateTemplate,String>() {
	            @Override
	            @ColumnAsync(defaultValue="")
	            public String apply(RuleTemplateTemplate t) {
	                return t.parentTemplate.shortName;
	            }})
	        .width(100);
	    
	    t.addColumn(T.T("Game length"))
	        .label(new Function<RuleTemplateTemplate,String>() {
	            @Override
	            @ColumnAsync(defaultValue="")
	            public String apply(RuleTemplateTemplate t) {
	                StageSpecificValues<Integer> matchLength = t.matchLength;
	                String value = matchLength.serialize();
	                // Shows a single number when the stage-1 length holds for every current stage,
	                // otherwise the serialized per-stage form, then the pause after a plus sign.
	                // For example, a length of 20 in all stages with a pause of 5 reads "20 + 5".
	                if (matchLength.sameForAll(supermodel.stagesModel().getCurrent().size())) {
	                    value = ""+matchLength.getForStage(1);
	                }
	                return value + " + "+t.pauseLength;
	            }});
	}
	
	@Override
	public void register(final SuperModel supermodel) {
	    // Stage additions, removals or renames reach the control through setStages, which rebuilds
	    // spinner columns only if the count changed.
	    supermodel.stagesModel().addListener(new ModelChangeAdapter<StageModelTemplate>() {
            
            @Override
            public void changed(Collection<? extends StageModelTemplate> object) {
                // Both callbacks lead to the same refresh of the stage list.
                modelChanged();
            }
            
            @Override
            public void modelChanged() {
                if (periodInputControl != null)
                    periodInputControl.setStages(supermodel.stagesModel().getCurrent(true));
            }
        });
	}
	
	@Override
	protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {
        ComboViewer periodcount = inputGrid.createInputViewer(T.T("Antal perioder per match"), ComboViewer.class, SWT.BORDER | SWT.READ_ONLY);
        periodcount.setContentProvider(new NumberContentProvider());
        periodcount.setLabelProvider(new StandardLabelProvider() {
            @Override
            public String getText(Object o) {
                // Zero is shown as the translated word for automatic instead of as a number.
                if (o.equals(0))
                    return T.T("Automatiskt");
                else return ""+o;
            }
        });
        // The pair {0, 8} is the input handed to NumberContentProvider, which decides which
        // entries are offered.
        periodcount.setInput(new Object[] {0,8});
        register(ControlRegistrationBuilder
                .combo(periodcount)
                .bindTo("periodcount"));
        // Picking a new count rebuilds this holder's UI through refresh.
        periodcount.getCombo().addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                refresh(); // Recreate the UI
            }
        });
        
        
        // Create period input control for period types/lengths
        periodInputControl = inputGrid.createInputControl("NO LABEL", PeriodInputControl.class, SWT.NONE);
        // Stages are set before any input; with no periods yet, this builds no spinners.
        periodInputControl.setStages(supermodel.stagesModel().getCurrent(true));
        final IObjectController<Object, Object> controller = IObjectController.FIELD;
        periodInputControl.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                // TODO: use smart update instead
                Map<RuleTemplateTemplate, List<PeriodTypes>> changedValues = controller.setObjectValue(getSelectedTemplates(), "periodTypes", periodInputControl.getPeriodTypes(), new ArrayList<PeriodTypes>());
                templatesChanged("periodTypes", changedValues);
                Map<RuleTemplateTemplate, List<PeriodGoalStrategies>> changedValues2 = controller.setObjectValue(getSelectedTemplates(), "periodGoalStrategies", periodInputControl.getPeriodGoalStrategies(), new ArrayList<PeriodGoalStrategies>());
                templatesChanged("periodGoalStrategies", changedValues2);
                // A fresh empty StageSpecificValues is the default here, matching the empty lists
                // used for the other two fields.
                Map<RuleTemplateTemplate, StageSpecificValues<List<Integer>>> changedValues3 = controller.setObjectValue(getSelectedTemplates(), "periodLengths", periodInputControl.getPeriodLengths(), StageSpecificValues.makeWithIntLists(""));
                templatesChanged("periodLengths", changedValues3);
            }
        });
        
        registerFieldName("periodTypes", "periodGoalStrategies", "periodLengths");
        registerStateListener(new IObjectStateListener<RuleTemplateTemplate>() {
            @Override
            public void stateChanged(String key, Map<? extends RuleTemplateTemplate, ? extends Object> values) {
                if (key.equals("periodcount") ||
                    key.equals("periodTypes") ||
                    key.equals("periodLengths") ||
                    key.equals("periodGoalStrategies")) {
                    // Only the first template in the map drives the control, so the map must hold
                    // at least one entry.
                    RuleTemplateTemplate object = values.keySet().iterator().next();
                    // Skips states where the type list does not match the count, because building
                    // rows reads one type per period and a shorter list would fail. For example, a
                    // count of 3 with 2 types waits for a later change.
                    if (object.periodTypes.size() == object.periodcount) {
                        // Redraw stays off around setInput, as PeriodInputControl requires of its
                        // caller.
                        inputGrid.setRedraw(false);
                         
                        // Copies are passed in so the control's in-place combo edits leave the
                        // template untouched until the Selection handler writes them back.
                        periodInputControl.setInput(object.periodcount,
                                Lists.newArrayList(object.periodTypes),
                                new StageSpecificValues<List<Integer>>(object.periodLengths),
                                Lists.newArrayList(object.periodGoalStrategies));
                        
                        inputGrid.setRedraw(true);
                    }
                }
                // A new count rebuilds the control's rows, so the parent is laid out again.
                if (key.equals("periodcount"))
                    layoutParent();
            }
            
            @Override
            public void selectionChanged(Collection<? extends RuleTemplateTemplate> objects) {
                // Editing is allowed only when all three fields allow it for the whole selection;
                // otherwise the control is disabled and keeps the values it already shows.
                boolean allow = 
                        controller.allowEdit(objects, "periodTypes", new ArrayList<PeriodTypes>()) &&
                        controller.allowEdit(objects, "periodLengths", StageSpecificValues.makeWithIntLists("")) &&
                        controller.allowEdit(objects, "periodGoalStrategies", new ArrayList<PeriodGoalStrategies>());
                periodInputControl.setEnabled(allow);
                if (allow) {
                    // Values are read across the selection with empty defaults; a count of 0
                    // builds no rows.
                    Integer pc = controller.getObjectValue(objects, "periodcount", 0);
                    ArrayList<PeriodTypes> pt = controller.getObjectValue(objects, "periodTypes", new ArrayList<PeriodTypes>());
                    StageSpecificValues<List<Integer>> pl = controller.getObjectValue(objects, "periodLengths", StageSpecificValues.makeWithIntLists(""));
                    ArrayList<PeriodGoalStrategies> pgs = controller.getObjectValue(objects, "periodGoalStrategies", new ArrayList<PeriodGoalStrategies>());
                    
                    inputGrid.setRedraw(false);
                    periodInputControl.setInput(pc,
                            Lists.newArrayList(pt),
                            new StageSpecificValues<List<Integer>>(pl),
                            Lists.newArrayList(pgs));
                    // Layout runs while redraw is still off, so the new size is applied before the
                    // grid repaints.
                    layoutParent();
                    inputGrid.setRedraw(true);
                }
            }
        });

	}
	
	
}
