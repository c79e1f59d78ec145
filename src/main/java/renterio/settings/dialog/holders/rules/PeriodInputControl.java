/*
 * Builds an editor grid with one block per match period: a period-type combo, a goal-strategy
 * combo and one length spinner per stage. The edited values live in fields that the owner reads
 * back through the getters. setInput either rebuilds every period block when the period count
 * changes, or only pushes new values into the existing widgets. setStages rebuilds or retitles
 * just the spinner columns. Every user edit updates the stored values and then fires an
 * SWT.Selection event on this control, which is the single signal owners listen for.
 */
package renterio.settings.dialog.holders.rules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import common.T;

import modules.cup.iface.RuleTemplate.PeriodGoalStrategies;
import modules.cup.iface.RuleTemplate.PeriodTypes;
import modules.cup.iface.ruletemplate.StageSpecificValues;

import org.apache.commons.lang.ObjectUtils;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Spinner;

import renterio.ColumnGrid;
import renterio.RowGrid;
import renterio.SelectionChangedListener;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.label.EnumLabelProvider;
import renterio.settings.dialog.models.StagesModel;
import renterio.util.GUI;

/**
 * IMPORTANT!! Does not really call setRedraw(false) on the composite -
 * this needs to be done in the caller!!!
 */
public class PeriodInputControl extends ColumnGrid {
    /**
     * Number of period blocks currently built; setInput compares the new count against it to
     * choose between a full rebuild and a value refresh.
     */
    private int periodcount;
    /**
     * Kept by reference from setInput; the type combos write their choices straight into this
     * list, so it needs at least periodcount entries.
     */
    private List<PeriodTypes> periodTypes = Collections.emptyList();
    private List<PeriodGoalStrategies> periodGoalStrategies = Collections.emptyList();
    /**
     * Lengths keyed by 1-based stage rank, each list indexed by period; a spinner edit that
     * changes the matrix replaces it as a whole.
     */
    private StageSpecificValues<List<Integer>> periodLengths;
    /**
     * Tooltip text for each spinner column; its size fixes how many spinners each period gets.
     */
    private List<String> stageLabels = Collections.emptyList();

    /**
     * Widget lists indexed by period; the empty defaults let setEnabled and setStages run before
     * any input has been given.
     */
    private List<ComboViewer> periodTypesViewers = Collections.emptyList();
    private List<ComboViewer> periodGoalStrategyViewers = Collections.emptyList();
    private List<Spinner[]> periodLengthSpinners = Collections.emptyList();
    /**
     * The innermost row of each period block; it holds that period's spinners, so the stage
     * columns can be rebuilt without touching the combos.
     */
    private List<RowGrid> rowGrids = Collections.emptyList();
    
    /**
     * Set while refreshValues writes spinners from code, so their modify listeners do not treat
     * those writes as user edits.
     */
    private boolean stopModifyEvent = false;
    
    
    public PeriodInputControl( Composite parent, int modeBits ) {
        super( parent, modeBits );
    }
    
    /**
     * Discards all children and rebuilds one block per period. The initial selections are read
     * from periodTypes and periodGoalStrategies, so both lists need at least periodcount entries
     * or get(i) throws.
     */
    private void refreshPeriodRows() {
        System.out.println("===> Really running refreshUI");
        clear();
        
        // Period starts with 1 in the UI!
        periodTypesViewers = new ArrayList<ComboViewer>(periodcount);
        periodGoalStrategyViewers = new ArrayList<ComboViewer>(periodcount);
        rowGrids = new ArrayList<RowGrid>(periodcount);
        
        for(int i = 0;i < periodcount;i++) {
            // periodIndex addresses the lists and periodrank is the number shown in the label; for
            // example, i = 0 shows period 1.
            final int periodIndex = i;
            final int periodrank = i + 1;
            
            final ColumnGrid cg = createControl(ColumnGrid.class, 0, false);
            
            final RowGrid rg = cg.createControl(RowGrid.class, 0, false);
            rg.removeMargins();
            CLabel label = rg.createControl(CLabel.class, 0, false);
            label.setText(T.T("Period X:", periodrank));
            GUI.setSmall(label);
            
            ComboViewer cv = rg.createViewer(ComboViewer.class, SWT.READ_ONLY, true);
            
            GUI.setSmall(cv.getControl());
            periodTypesViewers.add(cv);
            cv.setContentProvider(new ArrayContentProvider());
            cv.setLabelProvider(new EnumLabelProvider(T.T("Period/Halvlek"), T.T("Förlänging"), T.T("Straffar"), T.T("Shootout")));
            cv.setInput(PeriodTypes.values());
            // The initial selection is set before the listener is attached, so building the rows
            // fires no change event.
            cv.setSelection(new StructuredSelection(periodTypes.get(i)));
            cv.addSelectionChangedListener(new SelectionChangedListener<PeriodTypes>() {
                @Override
                public void selectionChanged(PeriodTypes object) {
                    // Updates the stored list in place at this period's slot, so getPeriodTypes
                    // hands the updated list to whoever handles the event.
                    periodTypes.set(periodIndex, object);
                    notifyListeners(SWT.Selection, new Event());
                }
            });

            cv = rg.createViewer(ComboViewer.class, SWT.READ_ONLY, true);
            GUI.setSmall(cv.getControl());
            periodGoalStrategyViewers.add(cv);
            cv.setContentProvider(new ArrayContentProvider());
            cv.setLabelProvider(new EnumLabelProvider(T.T("Alla mål räknas"), T.T("Inga mål räknas"), T.T("Ett mål per period"), T.T("Shootout")));
            cv.setInput(PeriodGoalStrategies.values());
            cv.setSelection(new StructuredSelection(periodGoalStrategies.get(i)));
            cv.addSelectionChangedListener(new SelectionChangedListener<PeriodGoalStrategies>() {
                @Override
                public void selectionChanged(PeriodGoalStrategies object) {
                    periodGoalStrategies.set(periodIndex, object);
                    notifyListeners(SWT.Selection, new Event());
                }
            });
            
            // Second row: a hidden label for alignment, then the period length spinners
            final RowGrid rg2 = cg.createControl(RowGrid.class, 0, false);
            rg2.removeMargins();
            label = rg2.createControl(CLabel.class, 0, false);
            label.setText(T.T("Period X:", periodrank));
            GUI.setSmall(label);
            label.setVisible(false);
            
            label = rg2.createControl(CLabel.class, 0, false);
            label.setText(T.T("Tid (min):"));
            GUI.setSmall(label);    
            
            final RowGrid rg3 = rg2.createControl(RowGrid.class, 0, false);
            rg3.removeMargins();
            rowGrids.add(rg3);
        }
        // Spinners are built after the loop because they need every period's row grid to be in
        // rowGrids.
        refreshStageColumns();
        
        // Packing and layout resize the control to fit the rebuilt rows before it is shown again.
        pack();
        layout();
        setVisible(false);
        setVisible(true);
        System.out.println("===> DONE running refreshUI");
    }
    
    
    /**
     * Rebuilds only the spinners inside each period's row grid, one per stage label, so rowGrids
     * must hold at least periodcount entries. With periodcount 0, as before the first setInput,
     * the loop does nothing and periodLengths is never read.
     */
    private void refreshStageColumns() {
        periodLengthSpinners = new ArrayList<Spinner[]>(periodcount);
        
        for(int i = 0;i < periodcount;i++) {
        	RowGrid rg3 = rowGrids.get(i);
        	rg3.clear();
        	
        	// The array length equals the stage count for every period, which keeps getMatrix
        	// rectangular for transpose.
        	Spinner[] spinners = new Spinner[stageLabels.size()];
        	periodLengthSpinners.add(spinners);
        
            int stagerank = 0;
            for(String stagename: stageLabels) {
                ++stagerank;
	            Spinner text = rg3.createControl(Spinner.class, SWT.BORDER, true, 36);
	            GUI.setSmall(text);
	            // stagerank is 1-based to match StageSpecificValues and goes into slot
	            // stagerank-1; for three stages, ranks 1, 2 and 3 land in slots 0, 1 and 2.
	            spinners[stagerank-1] = text;
	            // Might be null if no lengths are stored for this stage yet
	            List<Integer> list = periodLengths.getForStage(stagerank);
	            if (list!=null)
	                text.setSelection(list.get(i));
	            
	            text.setToolTipText(stagename);
	            text.addModifyListener(new ModifyListener() {
					@Override
					public void modifyText(ModifyEvent e) {
						if (!stopModifyEvent) {
							// Any spinner change rereads the whole matrix rather than one cell, so
							// a replaced periodLengths mirrors every spinner.
							StageSpecificValues<List<Integer>> newPeriodLengths = createPeriodLengths(getMatrix());
							// Only notify when the values actually changed
							if (!ObjectUtils.equals(periodLengths, newPeriodLengths)) {
								System.out.println("in modifyText: not equals: "+periodLengths+" and "+newPeriodLengths);
								periodLengths = newPeriodLengths;
								notifyListeners(SWT.Selection, new Event());
							}
						}
					}
				});
            }
        }
    }
    
    
    /**
     * Returns the live list that the type combos edit, not a copy.
     */
    public List<PeriodTypes> getPeriodTypes() {
        return periodTypes;
    }
    
    public List<PeriodGoalStrategies> getPeriodGoalStrategies() {
        return periodGoalStrategies;
    }
    
    public StageSpecificValues<List<Integer>> getPeriodLengths() {
        return periodLengths;
    }

    /**
     * NB! Won't really call setRedraw(false) on the composite - need to do that
     * externally to avoid repaints when that's called too often.
     */
    public void setInput(
            int periodcount,
            List<PeriodTypes> periodTypes,
            StageSpecificValues<List<Integer>> periodLengths,
            List<PeriodGoalStrategies> periodGoalStrategies) {
        // Only a changed count forces new widgets; with the same count, for example 2 periods
        // before and after, the existing widgets just receive the new values.
        boolean rowdiff = this.periodcount != periodcount;
        this.periodcount = periodcount;
        this.periodTypes = periodTypes;
        this.periodLengths = periodLengths;
        this.periodGoalStrategies = periodGoalStrategies;
        if (rowdiff)
            refreshPeriodRows();
        else
            refreshValues();
    }
    
    /**
     * Pushes the stored values into existing widgets, showing 0 for any stage with no stored list.
     * If the type list and the built viewers differ in size, nothing is updated.
     */
    private void refreshValues() {
        // Blocks the spinner listeners while this runs, so these writes from code neither
        // re-derive periodLengths nor fire Selection.
        stopModifyEvent = true;
        if (periodTypes.size() == periodTypesViewers.size()) {
            for(int i = 0;i < periodcount;i++) {
                periodTypesViewers.get(i).setSelection(new StructuredSelection(periodTypes.get(i)));
                periodGoalStrategyViewers.get(i).setSelection(new StructuredSelection(periodGoalStrategies.get(i)));
                Spinner[] spinners = periodLengthSpinners.get(i);
                for(int j = 0;j < spinners.length;j++) {
                    Spinner spinner = spinners[j];
                    List<Integer> list = periodLengths.getForStage(j + 1);
                    int l = 0;
                    if (list != null)
                        l = list.get(i);
                    if (spinner.getSelection() != l) {
                        spinner.setSelection(l);
                    }
                }
            }
        }
        stopModifyEvent = false;

    }
    
    
    /**
     * Rebuilds the spinner columns only when the stage count changes, for example when two stages
     * grow to three. A rename with the same count only updates tooltips, and an identical list
     * changes nothing. Rebuilt spinners take their values from periodLengths, not from the old
     * spinners.
     */
    public void setStages(List<StagesModel.StageModelTemplate> stages) {
        List<String> newStageLabels = new ArrayList<String>();
        for (StagesModel.StageModelTemplate tpl: stages) {
            newStageLabels.add(tpl.name);
        }
        if (stageLabels.size() != newStageLabels.size()) { // Stages count modified
            stageLabels = newStageLabels;
            refreshStageColumns();
        } else if (!ObjectUtils.equals(stageLabels, newStageLabels)) {
            stageLabels = newStageLabels;
            for (Spinner[] spinners: periodLengthSpinners) {
                for(int i = 0;i < spinners.length;i++)
                    spinners[i].setToolTipText(stageLabels.get(i));
            }
        }
    }
    
    /**
     * Combos and spinners are set one by one as well, not only through the parent composite.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for(ComboViewer c: periodGoalStrategyViewers)
            c.getCombo().setEnabled(enabled);
        for(ComboViewer c: periodTypesViewers)
            c.getCombo().setEnabled(enabled);
        for(Spinner[] spinners: periodLengthSpinners) {
            for(Spinner s: spinners) {
                s.setEnabled(enabled);
            }
        }
    }
    

    // Convert a period x stage matrix to StageSpecificValues<List<Integer>>
    private static StageSpecificValues<List<Integer>> createPeriodLengths(int[][] periodStageMatrix) {
        // Example: two periods and three stages give the matrix [[20,20,15],[20,20,15]]. This
        // transposes to [[20,20],[20,20],[15,15]], so stage 1 gets [20,20], stage 2 gets [20,20]
        // and stage 3 gets [15,15]. With no periods the matrix is empty and no stage gets a list.
        StageSpecificValues<List<Integer>> pl = StageSpecificValues.makeWithIntLists("");
        
        int[][] m = transpose(periodStageMatrix);
        for(int stageIndex = 0;stageIndex < m.length;stageIndex++) {
            int[] stageValues = m[stageIndex];
            List<Integer> list = new ArrayList<Integer>();
            for(int periodIndex = 0;periodIndex < stageValues.length;periodIndex++) {
                list.add(stageValues[periodIndex]);
            }
            pl.setForStage(stageIndex+1, list);
        }
        
        System.out.println("PeriodInptuControl createPeriodLengths: "+pl);
        return pl;
    }
    
    /**
     * Rows follow the order of periodLengthSpinners and columns follow stage order, so
     * m[period][stage] holds one spinner's value.
     */
    private int[][] getMatrix() {
        // Read the spinner values as a period x stage matrix
        int[][] m = new int[periodLengthSpinners.size()][];
        int periodIndex = -1;
        for(Spinner[] spinners: periodLengthSpinners) {
            ++periodIndex;
            m[periodIndex] = new int[spinners.length];
            int stageIndex = -1;
            for(Spinner spinner: spinners) {
                ++stageIndex;
                m[periodIndex][stageIndex] = spinner.getSelection();
            }
        }
        return m;
    }
    
    /**
     * Swaps the rows and columns of a rectangular matrix, taking the column count from the first
     * row. Null or empty input comes back unchanged. A 2x3 input gives a 3x2 result, and rows of
     * zero length give an empty result.
     */
    private static int[][] transpose (int[][] array) {
        if (array == null || array.length == 0)
            return array;
        int width = array.length;
        int height = array[0].length;
        int[][] array_new = new int[height][width];

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                array_new[y][x] = array[x][y];
            }
        }
        return array_new;
}
}
