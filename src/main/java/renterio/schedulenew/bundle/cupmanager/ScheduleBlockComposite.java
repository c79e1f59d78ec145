/*
 * An SWT panel for editing the schedule blocks of one edition and sub-cup: a filterable table of
 * blocks on top, and below it an editor for the selected block's name, day, arenas, start time and
 * ordered rounds, plus buttons that run the block scheduler on one block or on a whole day. The
 * constructor only builds widgets, with the editing controls disabled; setSelectionHandler must be
 * called next to attach providers, input and listeners. setEditionDay supplies the day used by the
 * filter, by new blocks and by the day-wide schedule button. setSelection and setRoundSelection
 * keep the shared selectedBlock and selectedRound fields and enable controls to match, and the
 * editing listeners dereference selectedBlock on the basis that their controls are enabled only
 * while a block is selected.
 */
package renterio.schedulenew.bundle.cupmanager;

import algorithm.schedule.block.ScheduleBlockScheduler;

import common.LocalTask;
import common.ProgressListener;
import common.T;
import common.Util;
import common.context.Context;
import common.sort.Weight;
import common.sort.WeightUtil;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.schedule.iface.Arena;
import modules.schedule.iface.ScheduleBlock;
import modules.schedule.impl.ArenaImpl;
import modules.schedule.impl.ScheduleBlockImpl;
import modules.schedule.impl.rounds.RoundRank;
import modules.schedule.impl.rounds.RoundRankCategory;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

import renterio.CheckboxCombo;
import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.async.AsyncSorter;
import renterio.dialog.ProgressDialog_New;
import renterio.dialog.QuestionDialog;
import renterio.main.HeaderComposite;
import renterio.providers.content.CollectionContentProvider;
import renterio.providers.content.EntityProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.providers.label.NameableTableLabelProvider;
import renterio.schedulenew.bundle.cupmanager.dialog.ChooseScheduleBlockRoundsDialog;
import renterio.util.GUI;
import renterio.verifiers.VerifyMaskListener;

public class ScheduleBlockComposite extends ColumnGrid {

	private Button limitToDayButton;
	private TableViewer blocksViewer;
	/**
	 * Day given by setEditionDay; read by the blocks filter, assigned to newly added blocks and
	 * passed to the scheduler by the day-wide schedule button. Null until setEditionDay runs.
	 */
	private EditionDay dayFilter;
	
	private Button addScheduleBlockButton;
	private Button removeScheduleBlockButton;
	private Button moveUpButton;
	private Button moveDownButton;
	
	// Schedule block
	private Text nameText;
	private ComboViewer dayCombo;
	private CheckboxCombo arenaCombo;
	private Text startTimeText;
	private Button editRoundsButton;
	private Button removeRoundButton;
	private Button moveRoundUp, moveRoundDown;
	private HeaderComposite roundHeader;
	/**
	 * Block shown in the lower editor, or null when none is selected; assigned only through
	 * setSelection so the enabled state of the controls stays in step with it.
	 */
	private ScheduleBlock selectedBlock;
	private TableViewer roundsViewer;
	/**
	 * Round picked in the rounds table, or null; assigned only through setRoundSelection, which
	 * enables the remove and move buttons to match.
	 */
	private RoundRankCategory selectedRound;
	private Button scheduleButton;
	private Button unscheduleButton;
	private Button scheduleBlockButton;
	
	public ScheduleBlockComposite(Composite parent, int style) {
		super(parent, style);
		
		RowGrid rg = createControl(RowGrid.class, SWT.NONE, false);
		
		scheduleButton = rg.createControl(Button.class, SWT.NONE, false);
		// The dashes fill the X, Y and Z slots until setEditionDay supplies the real weekday, day
		// and month.
		scheduleButton.setText(T.T("Schedule X Y/Z", "-", "-", "-"));
		
		HeaderComposite header = createControl(HeaderComposite.class, SWT.NONE, false);
		header.setHeaderText(T.T("Schedule blocks"));
		limitToDayButton = header.createHeaderControl(Button.class, 
				SWT.CHECK, false);
		limitToDayButton.setText(T.T("Only blocks on X the Y", "..", "-/-"));
		
		ColumnGrid cg = header.createBody(ColumnGrid.class, SWT.NONE);
		
		blocksViewer = cg.createViewer(TableViewer.class, SWT.FULL_SELECTION | SWT.BORDER, false, 180);
		TableColumn column = new TableColumn(blocksViewer.getTable(), SWT.NONE);
		column.setText(T.T("Name"));
		column.setWidth(100);
		column = new TableColumn(blocksViewer.getTable(), SWT.NONE);
		column.setText(T.T("Day"));
		column.setWidth(60);
		column = new TableColumn(blocksViewer.getTable(), SWT.NONE);
		column.setText(T.T("# games"));
		column.setWidth(75);
		column = new TableColumn(blocksViewer.getTable(), SWT.NONE);
		column.setText(T.T("# arenas"));
		column.setWidth(60);
		blocksViewer.getTable().setHeaderVisible(true);
		
		rg = cg.createControl(RowGrid.class, SWT.NONE, false);
		rg.removeMargins();
		addScheduleBlockButton = rg.createControl(Button.class, SWT.NONE, false);
		addScheduleBlockButton.setText(T.T("Add block"));
		removeScheduleBlockButton = rg.createControl(Button.class, SWT.NONE, false);
		removeScheduleBlockButton.setText(T.T("Remove block"));
		// Remove and the order arrows start disabled because no block is selected yet;
		// setSelection turns them on.
		removeScheduleBlockButton.setEnabled(false);
		rg.createControl(CLabel.class, SWT.NONE, true);
		CLabel label = rg.createControl(CLabel.class, 
				SWT.RIGHT, false);
		GUI.setGray(label);
		label.setText(T.T("Order:"));
		// Temporary button, used only to measure the height of the up and down buttons
		Button tmp = rg.createControl(Button.class, SWT.NONE, false);
		// Half the default height of a plain button, so the up and down arrows stacked in one
		// column take the height of a single button; for a 24-pixel button each arrow gets 12.
		int height = tmp.computeSize(-1, -1).y/2;
		tmp.dispose();
		cg = rg.createControl(ColumnGrid.class, SWT.NONE, false);
		cg.removeMargins();
		cg.removeSpacing();
		cg.setPack(false);
		moveUpButton = cg.createControl(Button.class, SWT.ARROW | SWT.UP, false, height);
		moveUpButton.setEnabled(false);
		moveUpButton.setCursor(GUI.getCursor(SWT.CURSOR_HAND));
		moveDownButton = cg.createControl(Button.class, SWT.ARROW | SWT.DOWN, false, height);
		moveDownButton.setEnabled(false);
		moveDownButton.setCursor(GUI.getCursor(SWT.CURSOR_HAND));
		
		roundHeader = createControl(HeaderComposite.class, SWT.NONE, true);
		roundHeader.setHeaderText(T.T("Select a block above"));
		cg = roundHeader.createBody(ColumnGrid.class, SWT.NONE);
		
		
		RowGrid br = cg.createControl(RowGrid.class, SWT.NONE, false);
		scheduleBlockButton = br.createControl(Button.class, SWT.NONE, false);
		scheduleBlockButton.setText(T.T("Schedule games in block"));
		scheduleBlockButton.setEnabled(false);
		
		unscheduleButton = br.createControl(Button.class, SWT.NONE, false);
		unscheduleButton.setText(T.T("Unschedule games in block"));
		unscheduleButton.setEnabled(false);
		
		InputGrid ig = cg.createControl(InputGrid.class, SWT.NONE, false);
		nameText = ig.createInputControl(T.T("Name:"), Text.class, 
				SWT.BORDER);
		nameText.setEnabled(false);
		dayCombo = ig.createInputViewer(T.T("Day:"), ComboViewer.class, 
				SWT.READ_ONLY | SWT.DROP_DOWN | SWT.BORDER);
		dayCombo.getControl().setEnabled(false);
		arenaCombo = ig.createInputViewer(T.T("Arenas:"), 
				CheckboxCombo.class, SWT.BORDER);
		arenaCombo.setEnabled(false);
		startTimeText = ig.createInputControl(T.T("Starttime:"), Text.class, 
				SWT.BORDER);
		startTimeText.setEnabled(false);
		// The mask limits typing to two digits, a colon and two digits, in the hh:mm shape.
		startTimeText.addVerifyListener(new VerifyMaskListener(
				"%d%d:%d%d", "hh:mm"));
		
		cg.createControl(CLabel.class, SWT.CENTER, false).setText(T.T("Rounds"));
		
		roundsViewer = cg.createViewer(TableViewer.class, SWT.FULL_SELECTION | SWT.BORDER, true, 250);
		roundsViewer.getControl().setEnabled(false);
		roundsViewer.getTable().setHeaderVisible(true);
		column = new TableColumn(roundsViewer.getTable(), SWT.NONE);
		column.setText(T.T("Category"));
		column.setWidth(75);
		column = new TableColumn(roundsViewer.getTable(), SWT.NONE);
		column.setText(T.T("Stage"));
		column.setWidth(75);
		column = new TableColumn(roundsViewer.getTable(), SWT.NONE);
		column.setText(T.T("Round"));
		column.setWidth(150);
		
		rg = cg.createControl(RowGrid.class, SWT.NONE, false);
		rg.removeMargins();
		editRoundsButton = rg.createControl(Button.class, SWT.NONE, false);
		editRoundsButton.setText(T.T("Choose rounds..."));
		editRoundsButton.setEnabled(false);
		removeRoundButton = rg.createControl(Button.class, SWT.NONE, false);
		removeRoundButton.setText(T.T("Remove round"));
		removeRoundButton.setEnabled(false);
		rg.createControl(CLabel.class, SWT.NONE, true);
		label = rg.createControl(CLabel.class, 
				SWT.RIGHT, false);
		GUI.setGray(label);
		label.setText(T.T("Order:"));
		cg = rg.createControl(ColumnGrid.class, SWT.NONE, false);
		cg.removeMargins();
		cg.removeSpacing();
		cg.setPack(false);
		// Reuses the half-height measured for the block arrows so both arrow pairs match.
		moveRoundUp = cg.createControl(Button.class, SWT.ARROW | SWT.UP, false, height);
		moveRoundUp.setEnabled(false);
		moveRoundUp.setCursor(GUI.getCursor(SWT.CURSOR_HAND));
		moveRoundDown = cg.createControl(Button.class, SWT.ARROW | SWT.DOWN, false, height);
		moveRoundDown.setEnabled(false);
		moveRoundDown.setCursor(GUI.getCursor(SWT.CURSOR_HAND));
		
	}
	
	/**
	 * Requires a non-null day, since its fields are read at once. For a day with day 5 and month 3
	 * the checkbox ends with "5/3", after the weekday formatted with the pattern "EEE" in the
	 * cup's default language.
	 */
	public void setEditionDay(EditionDay day) {
		dayFilter = day;
		limitToDayButton.setText(T.T("Only blocks on X the Y", 
				day.formatDate(Context.getContext().getCup().getDefaultLanguage(), "EEE"),
				day.getDay() + "/" + day.getMonth()));
		// The label text changes width, so the parent is laid out again to resize the checkbox to
		// the new text.
		limitToDayButton.getParent().layout();
		
		scheduleButton.setText(T.T("Schedule X Y/Z", dayFilter.getName().get("weekday"), day.getDay(), day.getMonth()));
		scheduleButton.getParent().layout();
		// Refreshing reruns the filter, which now compares against the new day.
		blocksViewer.refresh();
	}
	
	@SuppressWarnings("unchecked")
	public void setSelectionHandler(final SelectionHandler sh, final ScheduleChanges changes) {
		blocksViewer.setContentProvider(
				new EntityProvider<>(
						ScheduleBlockImpl.class, ScheduleBlockImpl.byEditionAndSubcup));
		blocksViewer.setLabelProvider(new NameableTableLabelProvider(
				blocksViewer, sh, "<'name'>", 
				"<'day.shortWeekday'> <'day.day'>/<'day.month'>", "<'matches'>", "<'arenas'>") {
			
			// Each column's template is resolved on the block itself, so the four templates above
			// fill the Name, Day, # games and # arenas columns in order.
			@Override
			protected Object getObject(Object object, int column) {
				return object;
			}
		});
		blocksViewer.addFilter(new ViewerFilter() {
			
			@Override
			public boolean select(Viewer viewer, Object parentElement,
					Object element) {
				// Every block passes while the checkbox is off or before any day is set; otherwise
				// only blocks whose day equals dayFilter pass, and a block with no day is hidden.
				if (limitToDayButton.getSelection() && dayFilter != null) {
					ScheduleBlock sb = (ScheduleBlock)element;
					return Util.equals(sb.getEditionDay(), dayFilter);
				} else {
					return true;
				}
			}
		});
		blocksViewer.addSelectionChangedListener(new SelectionChangedListener<ScheduleBlock>() {

			@Override
			public void selectionChanged(ScheduleBlock object) {
				setSelection(object);
			}
		});
		// The filter reads the checkbox state on each refresh, so toggling it only needs a
		// refresh.
		limitToDayButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				blocksViewer.refresh();
			}
		});
		// Input is the edition and sub-cup pair handed to the entity provider above.
		blocksViewer.setInput(new Object[]{sh.getEdition(), sh.getSubCup()});
		
		// Play days and arenas are read once here; the day combo and arena combo keep these lists
		// for the life of the panel.
		final List<EditionDay> days = sh.getEdition().getPlayDays();
		final List<Arena> allArenas = ArenaImpl.getAllByEdition(sh.getEdition());
		
		dayCombo.setContentProvider(new ListContentProvider());
		dayCombo.setLabelProvider(new NameableLabelProvider(
				"<'weekday'> <'day'>/<'month'>", dayCombo));
		dayCombo.addSelectionChangedListener(new SelectionChangedListener<EditionDay>() {
			@Override
			public void selectionChanged(EditionDay object) {
				// A null selection is ignored, so clearing the combo for a block without a day
				// leaves the block's day untouched.
				if (object != null) {
					selectedBlock.setEditionDay(object);
					blocksViewer.refresh(selectedBlock);
				}
			}
		});
		dayCombo.setInput(days);
		
		arenaCombo.setContentProvider(new ListContentProvider());
		arenaCombo.setLabelProvider(
				new CheckboxComboLabelProvider(
					new NameableLabelProvider("<*'arena_simple'*>", arenaCombo, sh),
					allArenas, T.T("All arenas")));
		// The block's arena list is edited and then passed back through setArenas on every check
		// change, so the block receives the updated list explicitly.
		arenaCombo.addCheckStateListener(new ICheckStateListener() {
			
			public void checkStateChanged(CheckStateChangedEvent event) {
				Arena arena = (Arena)event.getElement();
				if (event.getChecked()) {
					List<Arena> arenas = selectedBlock.getArenas();
					arenas.add(arena);
					selectedBlock.setArenas(arenas);
				} else {
					List<Arena> arenas = selectedBlock.getArenas();
					arenas.remove(arena);
					selectedBlock.setArenas(arenas);
				}
				blocksViewer.refresh(selectedBlock);
			}
		});
		// Arenas in the dropdown are ordered by the weight from WeightUtil.arena.
		arenaCombo.setSorter(new AsyncSorter() {
			
			@Override
			public Weight getWeight(Object object) {
				Arena arena = (Arena)object;
				return WeightUtil.arena(arena);
			}
		});
		// The combo gets its own copy of the arena list, and all entries start checked to match
		// new blocks, which receive every arena.
		arenaCombo.setInput(new ArrayList<Arena>(allArenas));
		arenaCombo.setAllChecked(true);
		
		nameText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				// Runs on every keystroke and also when setSelection fills the field, writing the
				// name into the block and the round header.
				selectedBlock.setName(nameText.getText());
				roundHeader.setHeaderText(T.T("Rounds in X", 
						selectedBlock.getNameString()));
				blocksViewer.refresh(selectedBlock);
			}
		});
		startTimeText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				long time = Util.parseTime(startTimeText.getText());
				// Only a positive parsed time is stored; any other result leaves the block's
				// previous start time unchanged, so half-typed text does no harm.
				if (time > 0) {
					selectedBlock.setStartTime(time);
					blocksViewer.refresh(selectedBlock);
				}
			}
		});
		addScheduleBlockButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A new block receives all arenas, the current dayFilter (null if no day was set)
				// and a start of 9*3600*1000 = 32,400,000 ms, nine hours, which Util.formatTime
				// then shows in the start time field.
				ScheduleBlock block = ScheduleBlockImpl.construct(sh.getEdition(), sh.getSubCup());
				block.setArenas(allArenas);
				block.setEditionDay(dayFilter);
				block.setStartTime(9*3600*1000);
				// The table is refreshed first so the new block is in it before it is selected.
				blocksViewer.refresh();
				blocksViewer.setSelection(new StructuredSelection(block));
				// Called directly so the editor is filled for the new block even without relying
				// on the viewer's selection event.
				setSelection(block);
			}
		});
		unscheduleButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				int answer = QuestionDialog.openQuestion(
						T.T("Unschedule games"), 
						T.T("Are you sure you want so unschedule all the games in the block?"), 
						"Yes, unschedule all games", "No, cancel");
				// Answer 0 is the first button, "Yes, unschedule all games"; any other answer does
				// nothing.
				if (answer == 0) {
					for (Match m : selectedBlock.getMatches()) {
						changes.setRefresh(false);
						changes.unschedule(m);
						changes.setRefresh(true);
					}
				}
			}
		});
		scheduleBlockButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The scheduler runs for the selected block only, inside a LocalTask driven by the
				// progress dialog; open comes before run.
				ProgressDialog_New dialog = new ProgressDialog_New(new LocalTask() {
					
					@Override
					public void run(ProgressListener pl) {
						ScheduleBlockScheduler.schedule(pl, selectedBlock, sh.getEdition(), sh.getSubCup(), changes);
					}
				});
				dialog.open();
				dialog.run();
			}
		});
		removeScheduleBlockButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// After removal the table is refreshed and the selection cleared, which disables
				// the editor so no listener keeps working on the removed block.
				selectedBlock.remove();
				blocksViewer.refresh();
				setSelection(null);
			}
		});
		roundsViewer.setContentProvider(new CollectionContentProvider());
		// Column 0 shows the category short name, 1 the stage name and 2 the round; any other
		// index gets an empty string.
		roundsViewer.setLabelProvider(new ITableLabelProvider() {
			
			@Override
			public void removeListener(ILabelProviderListener listener) {
			}
			
			@Override
			public boolean isLabelProperty(Object element, String property) {
				return false;
			}
			
			@Override
			public void dispose() {
			}
			
			@Override
			public void addListener(ILabelProviderListener listener) {
			}
			
			@Override
			public String getColumnText(Object element, int columnIndex) {
				RoundRankCategory category = (RoundRankCategory)element;
				if (columnIndex == 0) {
					return category.getCategory().getShortName();
				} else if (columnIndex == 1) {
					return category.getRoundRank().stage.getNameString();
				} else if (columnIndex == 2) {
					RoundRank rr = category.getRoundRank();
					// A positive size is prefixed, so a round of size 8 shows "8 - " followed by
					// its text; size 0 or less shows the text alone.
					if (rr.getSize() > 0) {
						return rr.getSize() + " - " + rr.toString();
					}
					else {
						return rr.toString();
					}
				} else {
					return "";
				}
			}
			
			@Override
			public Image getColumnImage(Object element, int columnIndex) {
				return null;
			}
		});
		roundsViewer.addSelectionChangedListener(new SelectionChangedListener<RoundRankCategory>() {
			
			@Override
			public void selectionChanged(RoundRankCategory object) {
				setRoundSelection(object);
			}
		});
		removeRoundButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The round list is reloaded from the block and the round selection cleared, since
				// the removed round is no longer in the table; the block row is refreshed for its
				// changed counts.
				selectedBlock.removeRoundRank(selectedRound);
				roundsViewer.setInput(selectedBlock.getRoundRanks());
				setRoundSelection(null);
				blocksViewer.refresh(selectedBlock);
			}
		});
		editRoundsButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				ChooseScheduleBlockRoundsDialog dialog =
						new ChooseScheduleBlockRoundsDialog(sh, selectedBlock);
				dialog.open();
				// After the dialog closes, the round table and the block's row are reloaded to
				// reflect any rounds chosen in it.
				roundsViewer.setInput(selectedBlock.getRoundRanks());
				blocksViewer.refresh(selectedBlock);
			}
		});
		moveUpButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// For blocks the up arrow calls increaseRank and the down arrow decreaseRank; the
				// whole table is refreshed because the order of other rows can change too.
				selectedBlock.increaseRank();
				blocksViewer.refresh();
			}
		});
		moveDownButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				selectedBlock.decreaseRank();
				blocksViewer.refresh();
			}
		});
		moveRoundUp.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// For rounds the up arrow calls decreaseRank(selectedRound) and the down arrow
				// increaseRank(selectedRound); selectedRound is kept, so repeated clicks keep
				// moving the same round.
				selectedBlock.decreaseRank(selectedRound);
				roundsViewer.setInput(selectedBlock.getRoundRanks());
			}
		});
		moveRoundDown.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				selectedBlock.increaseRank(selectedRound);
				roundsViewer.setInput(selectedBlock.getRoundRanks());
			}
		});
		// Schedules the whole dayFilter day rather than a single block, again through the progress
		// dialog.
		scheduleButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				ProgressDialog_New pd = new ProgressDialog_New(
						new LocalTask() {
							
							@Override
							public void run(ProgressListener pl) {
								ScheduleBlockScheduler.schedule(pl, dayFilter, sh.getEdition(), 
										sh.getSubCup(), changes);
							}
						});
				pd.open();
				pd.run();
			}
		});
	}
	
	/**
	 * The remove and move buttons for rounds are enabled exactly when a round is selected.
	 */
	private void setRoundSelection(RoundRankCategory round) {
		selectedRound = round;
		if (selectedRound == null) {
			removeRoundButton.setEnabled(false);
			moveRoundUp.setEnabled(false);
			moveRoundDown.setEnabled(false);
		} else {
			removeRoundButton.setEnabled(true);
			moveRoundUp.setEnabled(true);
			moveRoundDown.setEnabled(true);
		}
	}

	/**
	 * Single place where selectedBlock changes: null disables every editing control, empties the
	 * round table and resets the header; a block enables them and loads its values.
	 */
	private void setSelection(ScheduleBlock block) {
		// Assigned first because filling the fields below fires their modify listeners, which
		// write back into selectedBlock.
		selectedBlock = block;
		if (selectedBlock == null) {
			removeScheduleBlockButton.setEnabled(false);
			nameText.setEnabled(false);
			dayCombo.getControl().setEnabled(false);
			arenaCombo.setEnabled(false);
			startTimeText.setEnabled(false);
			moveUpButton.setEnabled(false);
			moveDownButton.setEnabled(false);
			editRoundsButton.setEnabled(false);
			roundsViewer.getControl().setEnabled(false);
			// An empty list rather than null, so the collection provider still has something to
			// show.
			roundsViewer.setInput(new ArrayList<RoundRankCategory>());
			roundHeader.setHeaderText(T.T("Select a block above"));
			unscheduleButton.setEnabled(false);
			scheduleBlockButton.setEnabled(false);
		} else {
			removeScheduleBlockButton.setEnabled(true);
			nameText.setEnabled(true);
			dayCombo.getControl().setEnabled(true);
			arenaCombo.setEnabled(true);
			startTimeText.setEnabled(true);
			moveUpButton.setEnabled(true);
			moveDownButton.setEnabled(true);
			editRoundsButton.setEnabled(true);
			roundsViewer.getControl().setEnabled(true);
			roundHeader.setHeaderText(T.T("Rounds in X", 
					selectedBlock.getNameString()));
			unscheduleButton.setEnabled(true);
			scheduleBlockButton.setEnabled(true);
			
			roundsViewer.setInput(block.getRoundRanks());
			// Setting these texts fires the modify listeners, which write the same name and start
			// time back into the block.
			nameText.setText(selectedBlock.getNameString());
			// A block without a day clears the day combo's selection.
			dayCombo.setSelection(selectedBlock.getEditionDay() == null ? StructuredSelection.EMPTY
					: new StructuredSelection(selectedBlock.getEditionDay()));
			// Only the block's own arenas end up checked, replacing the all-checked state set
			// during wiring.
			arenaCombo.setCheckedElements(selectedBlock.getArenas().toArray());
			startTimeText.setText(Util.formatTime(selectedBlock.getStartTime()));
		}
	}
}
