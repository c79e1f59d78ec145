/*
 * Loads a catalogue of translatable calls and the stored translations for the current locale, then
 * opens a blocking SWT dialog for editing them. openInClient reads the source catalogue and the
 * translation file, plus the working copy when that is newer, and groups calls by normalized text
 * into entries. The left side lists entries with filters, search and counts. The right side edits
 * the selected entry's translation, ignore flag and exception rules, with a live preview. Edits go
 * straight into FormatEntry objects shared by the table, the counts and save. The working copy is
 * written on a timer and on close, and the save button writes the real file and records it in a
 * version.
 */
package common.translation.tool;

import static common.Util.cutString;
import static common.Util.isNullOrEmpty;
import static common.Util.join;
import static common.Util.list;
import static renterio.util.GUI.setBold;
import static renterio.util.GUI.setLarge;
import static renterio.util.GUI.setMedium;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import common.DaemonThreadFactory;
import common.T;
import common.formatastic.FormatasticException;
import common.log.Logga;
import common.translation.TranslationFile;
import common.translation.TranslationManager;
import common.translation.TranslationManager.FormatEntry;
import common.translation.TranslationManager.FormatExceptionCondition;
import common.translation.TranslationManager.FormatExceptionRule;
import common.translation.tool.TranslationSource.ParamInfo;
import common.translation.tool.TranslationSource.TCall;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import modules.EntityFactory;
import modules.common.iface.Version;
import modules.common.impl.VersionImpl;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.RowGrid;
import renterio.ScrolledComposite;
import renterio.SelectionChangedListener;
import renterio.async.AsyncFilter;
import renterio.dialog.MessageDialog;
import renterio.providers.content.CollectionContentProvider;
import renterio.providers.label.NameableTableLabelProvider;
import renterio.util.GUI;

/**
 * Dialog with the entry table on the left and the editor for the selected entry on the right; it
 * has no button bar, so it is closed through the window itself.
 */
public class TranslationTool extends TitleAreaDialog {
	/**
	 * Groups every source call whose text normalizes to the same string, so a single translation
	 * serves all of them; format stays null until the entry is first selected or a stored
	 * translation is found.
	 */
	private static class TranslationEntry {
		String normalizedString;

		//One or more calls from source code that translates to this entry
		List<TCall> calls;

		//Current translation
		FormatEntry format;

		//UI only:
		public List<String> contexts() {
			// Concatenates the contexts of every call in order; a context shared by several calls
			// appears more than once.
			List<String> list = new ArrayList<>();
			for(TCall c : calls)
				list.addAll(c.contexts);
			return list;
		}
		/**
		 * The loop returns on its first pass, so this gives the first call's "Class:line", or ""
		 * when there are no calls.
		 */
		public String location() {
			for(TCall c : calls)
				return c.inclass+":"+c.line;
			return "";
		}
		/**
		 * searchString must already be lower case, as the search listener stores it; each side is
		 * lower-cased before contains. Matches on the normalized text, each call's raw string,
		 * contexts and class, then the current translation.
		 */
		public boolean matchesSearch(String searchString) {
			if(normalizedString.toLowerCase().contains(searchString)) return true;
			for(TCall c : calls) {
				if(c.string.toLowerCase().contains(searchString))
					return true;
				for(String ctx : c.contexts) {
					if(ctx.toLowerCase().contains(searchString))
						return true;
				}
				if(c.inclass != null && c.inclass.toLowerCase().contains(searchString))
					return true;
			}
			if(format != null)
				if(format.base.toLowerCase().contains(searchString))
					return true;
			return false;
		}
	}

	private interface TranslationResult {
		String result();
	}

	/**
	 * These colours and images are created in the constructor and handed to GUI.disposer with the
	 * dialog area in createDialogArea.
	 */
	private Color yellow;
	private Color white;
	private Image spellcheck;
	private Image save;
	private CLabel keyLabel;

	private Text search;
	private TableViewer textTable;
	private Text fromTextRaw;
	private Image searchImage;
	/**
	 * Set together with currentFormatEntry in setCurrentEntry; currentFormatEntry is the same
	 * object as currentEntry.format, so edits through it show up in the table and in save.
	 */
	private TranslationEntry currentEntry;
	private ColumnGrid previewGrid;
	private Color blue;
	private Button saveButton;
	/**
	 * Always lower case; empty means the table filter skips the search test.
	 */
	private String searchString = "";
	/**
	 * The full list, not the filtered view: counts and saves always cover every entry.
	 */
	private List<TranslationEntry> entries = new ArrayList<>();
	private Locale targetLocale;
	private Text translateTo;
	private Composite paramInfoGrid;
	private FormatEntry currentFormatEntry;
	private Composite exceptionsGrid;
	/**
	 * One daemon thread runs the periodic saves, so saveWorkingCopy reads the entries off the
	 * display thread.
	 */
	private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1, new DaemonThreadFactory("AutoSaver"));
	/**
	 * Set from the two filter checkboxes and read by the table filter.
	 */
	protected boolean onlyTranslationless;
	protected boolean notIgnored;
	private Button ignoreCheck;
	private CLabel totalCount;
	private CLabel translatedCount;
	private CLabel ignoredCount;
	private CLabel todoCount;

	/**
	 * setBlockOnOpen(true) makes open() return only when the dialog closes, so the syncExec call
	 * in openInClient holds the display until then.
	 */
	public TranslationTool(Shell parentShell, List<TranslationEntry> entries, Locale targetLocale) {
		super(parentShell);
		this.entries = entries;
		this.targetLocale = targetLocale;
		setBlockOnOpen(true);

		yellow = GUI.SWTColor(GUI.RGB_YELLOW);
		white = GUI.SWTColor(SWT.COLOR_WHITE);
		blue = GUI.SWTColor(GUI.RGB_BLUE);
		spellcheck = GUI.loadImage("images/silk/spellcheck.png", false);
		searchImage = GUI.loadImage("images/silk/magnifier.png", false);
		save = GUI.loadImage("images/silk/disk.png", false);
	}

	protected void startAutoSave() {
		// First save after 2 seconds, then one every 10 seconds. Exceptions are caught here
		// because a scheduled task that throws stops being rescheduled.
		executor.scheduleAtFixedRate(new Runnable() {

			@Override
			public void run() {
				try {
					saveWorkingCopy();
				} catch (IOException e) {
					Logga.Crash(e);
				}

			}
		}, 2, 10, TimeUnit.SECONDS);
		// Needs the shell, so it is called from create after super.create. shutdown stops further
		// runs but does not wait for one in progress; a final save then runs on the display
		// thread.
		getShell().addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent event) {

				executor.shutdown();
				try {
					saveWorkingCopy();
				} catch (IOException e) {
					Logga.Crash(e);
				}
			}
		});



	}
	@Override
	protected Control createDialogArea(Composite parent) {

		getShell().setText("Translation tool - ExampleApp");

		// Registers the colours and images with GUI.disposer against the dialog area.
		GUI.disposer(parent, yellow, white,blue,
				spellcheck, searchImage, save);

		RowGrid row = new RowGrid(parent, 0);
		GridData data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.grabExcessVerticalSpace = true;
		data.horizontalAlignment = SWT.FILL;
		data.verticalAlignment = SWT.FILL;
		row.setLayoutData(data);

		ColumnGrid left_cg = row.createControl(ColumnGrid.class, 0, false, 590);

		RowGrid checkRg = left_cg.createControl(RowGrid.class, 0 ,false);

		final Button onlyTranslationlessCheck = checkRg.createControl(Button.class, SWT.CHECK, false);
		onlyTranslationlessCheck.setText("Visa bara texter utan översättning");
		onlyTranslationlessCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// refresh(false) reruns the filter without relabelling; the counts are recomputed
				// but still cover all entries, not only the visible ones.
				onlyTranslationless = onlyTranslationlessCheck.getSelection();
				textTable.refresh(false);
				refreshCounts();
			};
		});

		final Button onlyNotIgnoredCheck = checkRg.createControl(Button.class, SWT.CHECK, false);
		onlyNotIgnoredCheck.setText("Visa inte ignorerade texter");
		onlyNotIgnoredCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				notIgnored = onlyNotIgnoredCheck.getSelection();
				textTable.refresh(false);
				refreshCounts();
			};
		});

		textTable = left_cg.createViewer(TableViewer.class, SWT.BORDER | SWT.V_SCROLL, true, 500);
		textTable.setContentProvider(new CollectionContentProvider());
		// Column 0 is the normalized text; column 1 is the translation, or "-" when there is no
		// format or its base is empty; column 2 is the joined contexts; column 3 is the first
		// call's location.
		textTable.setLabelProvider(new NameableTableLabelProvider(textTable, "", "", "", "", "", "", "") {
			@Override
			protected Object getObject(Object object, int column) {
				TranslationEntry entry = (TranslationEntry) object;
				if(column == 0)
					return entry.normalizedString;
				else if(column == 1) {
					if(entry.format == null)
						return "-";
					if(isNullOrEmpty(entry.format.base)) return "-";
					return entry.format.base;
				} else if(column == 2)
					return join(entry.contexts(),", "); 
				else if(column == 3)
					return entry.location();
				else
					return "";
			}

			@Override
			public Color getForeground(Object object, int column) {
				TranslationEntry entry = (TranslationEntry) object;
				// Ignored entries are drawn in dark red whether or not they have a translation.
				if(entry.format != null && entry.format.ignore)
					return GUI.SWTColor(GUI.RGB_RED_DARK);
				return super.getForeground(object, column);
			}
		});

		// The table gets its own list, but the elements are the same objects as in entries, so
		// edits are seen in both.
		textTable.setInput(new ArrayList<TranslationEntry>(entries));
		textTable.getTable().setHeaderVisible(true);

		textTable.setSorter(new ViewerSorter());
		textTable.addSelectionChangedListener(new SelectionChangedListener<TranslationEntry>() {
			public void selectionChanged(TranslationEntry e) {
				if(e != null) {
					setCurrentEntry(e);
				}
			}
		});

		textTable.getTable().addKeyListener(new KeyListener() {
			public void keyReleased(KeyEvent event) {
			}

			// Delete marks the selected entry ignored and moves to the next row; on the last row
			// the selection stays. currentFormatEntry comes from the last selection, so nothing
			// happens before any row has been chosen.
			public void keyPressed(KeyEvent event) {
				if(event.keyCode == SWT.DEL && currentFormatEntry != null) {
					//markera som ignore
					currentFormatEntry.ignore = true;
					textTable.refresh();

					int nextIndex = textTable.getTable().getSelectionIndex()+1;
					if(GUI.getSelection(textTable) != null && nextIndex < textTable.getTable().getItemCount()) {
						textTable.setSelection(new StructuredSelection(
								textTable.getTable().getItem(nextIndex).getData()));
					}
					refreshCounts();
				}
			}
		});




		// Tests run in order. With "not ignored" on, any ignored entry is hidden first. With "only
		// untranslated" on, an entry with a non-blank base is hidden. Only then is the search
		// applied.
		textTable.addFilter(new AsyncFilter(new ViewerFilter() {

			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				TranslationEntry entry =  (TranslationEntry) element;

				if (notIgnored && entry.format != null && entry.format.ignore)
					return false;

				if (onlyTranslationless) {
					if (entry.format != null && !StringUtils.isBlank(entry.format.base))
						return false;
				}

				if (searchString.isEmpty())
					return true;

				if (entry.matchesSearch(searchString))
					return true;

				return false;
			}
		}));

		// Four columns matching indices 0 to 3 of the label provider; the first has no header
		// text.
		TableColumn column = new TableColumn(textTable.getTable(), 0);
		column.setWidth(250);

		column = new TableColumn(textTable.getTable(), SWT.CENTER);
		column.setWidth(130);
		column.setText("Translated to");

		column = new TableColumn(textTable.getTable(), SWT.CENTER);
		column.setWidth(130);
		column.setText("Context");

		column = new TableColumn(textTable.getTable(), SWT.CENTER);
		column.setWidth(130);
		column.setText("Source location");

		RowGrid rg = left_cg.createControl(RowGrid.class, 0, false);
		CLabel label = rg.createControl(CLabel.class, 0, false);
		label.setText("Search:");
		label.setImage(searchImage);
		setBold(label);

		rg.setBackground(yellow);

		search = rg.createControl(Text.class, SWT.BORDER, true);
		search.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				// Lower-cased once here so matchesSearch can compare against lower-cased fields.
				searchString = search.getText().toLowerCase();
				textTable.refresh(false);
				refreshCounts();
			}
		});

		rg = left_cg.createControl(RowGrid.class, 0, false);
		totalCount = rg.createControl(CLabel.class, 0, false);
		translatedCount = rg.createControl(CLabel.class, 0, false);
		ignoredCount = rg.createControl(CLabel.class, 0, false);
		todoCount = rg.createControl(CLabel.class, 0, false);


		final ColumnGrid main_cg = row.createControl(ColumnGrid.class, 0, true, 804);

		keyLabel = main_cg.createControl(CLabel.class, SWT.CENTER, false);
		keyLabel.setText("No text choosen...");
		setLarge(keyLabel);

		rg = main_cg.createControl(RowGrid.class, 0, false);

		label = rg.createControl(CLabel.class, 0, false);
		label.setText("Translate the text from:");
		setBold(label);
		label.setImage(spellcheck);




		ignoreCheck = rg.createControl(Button.class, SWT.CHECK, true);
		ignoreCheck.setText("Översätt inte");
		// Writes straight into the shared FormatEntry and does nothing until some entry has been
		// selected.
		ignoreCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				if(currentFormatEntry == null)
					return;
				currentFormatEntry.ignore = ignoreCheck.getSelection();
				textTable.refresh();
				refreshCounts();
			};
		});

		rg.setBackground(yellow);

		fromTextRaw = main_cg.createControl(Text.class, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP | SWT.READ_ONLY, false, 100);
		fromTextRaw.setBackground(white);
		setMedium(fromTextRaw);

		paramInfoGrid = main_cg.createControl(Composite.class, 0, false);
		paramInfoGrid.setLayout(new GridLayout(4, false));

		rg = main_cg.createControl(RowGrid.class, 0, false);

		label = rg.createControl(CLabel.class, 0, false);
		label.setText("Translate:");
		setBold(label);
		label.setImage(spellcheck);

		rg.setBackground(yellow);

		translateTo = main_cg.createControl(Text.class, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.WRAP, true, 240);
		// Every change copies the text into the selected entry's base and refreshes only that row.
		// It also fires when setCurrentEntry calls setText, so selecting an entry rebuilds the
		// preview and the counts too.
		translateTo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				if(currentFormatEntry == null)
					return;
				currentFormatEntry.base = translateTo.getText();
				textTable.refresh(currentEntry);
				updatePreview();
				main_cg.getParent().layout();
				refreshCounts();
			}
		});
		// Ctrl+Enter (exactly Ctrl, no other modifier) jumps to the next row in the table's
		// current filtered and sorted order. keyPressed cancels the newline, keyReleased moves the
		// selection, and focus returns to the editor. getElementAt gives null past the last row,
		// so nothing happens there.
		translateTo.addKeyListener(new KeyListener() {
			public void keyReleased(KeyEvent ke) {
				if(ke.character == SWT.CR && ke.stateMask == SWT.CTRL) {
					System.out.println("ctrl+entrer");

					Table t = textTable.getTable();
					int i = t.getSelectionIndex();
					i++;
					Object next = textTable.getElementAt(i);
					if(next != null) {
						textTable.setSelection(new StructuredSelection(next), true);
						t.setSelection(i);
						translateTo.setFocus();
						ke.doit = false;
					}
				}
			}
			public void keyPressed(KeyEvent ke) {
				if(ke.character == SWT.CR && ke.stateMask == SWT.CTRL) {
					ke.doit = false;
				}
			}
		});

		exceptionsGrid = main_cg.createControl(Composite.class, 0, false);
		exceptionsGrid.setLayout(new GridLayout(5, false));

		ScrolledComposite previewContainer = main_cg.createControl(ScrolledComposite.class, SWT.V_SCROLL, true, 120);
		previewGrid = new ColumnGrid(previewContainer, 0);
		previewContainer.setContent(previewGrid);

		rg = main_cg.createControl(RowGrid.class, 0, false);

		label = rg.createControl(CLabel.class, 0, false);
		label.setText("");
		setBold(label);
		label.setImage(spellcheck);

		label = rg.createControl(CLabel.class, 0, true);
		label.setText(":");
		setBold(label);

		rg.setBackground(yellow);

		saveButton = rg.createControl(Button.class, 0, false);
		saveButton.setText("Save all translations");
		saveButton.setImage(save);
		// realfile is static and set only by openInClient. After writing it, the file is added to
		// the last version, or to a newly constructed next version if the last one is already
		// committed.
		saveButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					save(realfile);
					Version v = (Version) VersionImpl.SQL_last.getEntity();
					if (v.isCommitted())
						v = EntityFactory.construct(VersionImpl.class, VersionImpl.nextName(v));
					v.add(realfile);
				} catch (IOException e) {
					MessageDialog.openMessage("Failed save", "Couldnt save translation file : " + e.getMessage());
					Logga.Crash(e);
				}
			}
		});

		textTable.refresh();
		refreshCounts();

		row.layout();

		return row;
	}

	protected void refreshCounts() {
		int nrTranslated = 0;
		int nrIgnored = 0;
		for(TranslationEntry e : entries) {
			if(e.format != null && !StringUtils.isBlank(e.format.base))
				nrTranslated++;
			if(e.format != null && e.format.ignore)
				nrIgnored++;
		}
		totalCount.setText("Totalt: "+entries.size()+" st");
		translatedCount.setText("Klara: "+nrTranslated+" st");
		ignoredCount.setText("Ignorera: "+nrIgnored+" st");
		todoCount.setText("Todo: "+(entries.size()-nrTranslated-nrIgnored)+" st");

		// Both parent levels are laid out again so labels whose text grew are resized.
		totalCount.getParent().layout();
		totalCount.getParent().getParent().layout();
	}

	/**
	 * Rebuilds the preview from the first call only: its raw string and parameter info. There is
	 * one line per example combination, and a FormatasticException shows its message in red
	 * instead of the result. Needs currentEntry set, which setCurrentEntry does before any editor
	 * fires this.
	 */
	protected void updatePreview() {
		previewGrid.clear();

		CLabel title = previewGrid.createControl(CLabel.class, 0, false);
		title.setText("Förhandsgranskning");
		setBold(title);

		TCall call = currentEntry.calls.get(0);
		List<String[]> examples = generateExamples(call.parameterInfo);
		for(String[] e : examples) {
			CLabel preview = previewGrid.createControl(CLabel.class, 0, false);
			String result = "";
			try{
				result = formatDefaultFallback(currentFormatEntry, call.string, e);
			}catch(FormatasticException ex) {
				result = ex.getMessage();
				preview.setForeground(GUI.SWTColor(SWT.COLOR_RED));
			}

			String exampleText = "";
			for(int i=0;i<e.length;i++)
				exampleText += " och "+vars[i]+"="+e[i];
			if(exampleText.length() > 0)
				exampleText = exampleText.substring(5);

			preview.setText(exampleText+" => "+result);
		}
		previewGrid.pack();
	}

	/**
	 * With a blank base, the untranslated source string is formatted instead, so the preview shows
	 * the original text with the sample values. The entry's own exception rules are not applied in
	 * that case.
	 */
	private String formatDefaultFallback(FormatEntry entry, String defString, String[] e) {
		FormatEntry f = entry;
		if(StringUtils.isBlank(f.base))
			f = new FormatEntry(defString);

		return f.format(e);
	}

	private void saveWorkingCopy() throws IOException {
		save(workingcopy);
	}
	/**
	 * Each call of an entry is written under its own raw string, with the entry's shared format
	 * adapted per call by modifyFormatEntry; calls for which that returns null are left out. Runs
	 * on both the auto-save thread and the display thread.
	 */
	private void save(File target) throws IOException {
		long start = System.currentTimeMillis();
		TranslationFile file = new TranslationFile(targetLocale.getLanguage());
		for(TranslationEntry entry : entries) {
			for(TCall call : entry.calls) {
				FormatEntry fe = TranslationUtil.modifyFormatEntry(call.string, entry.format);
				if(fe != null)
					file.translations.put(call.string, fe);
			}
		}

		// The whole UTF-8 JSON is written and closed in a temporary file in the target's directory
		// before the target is deleted and replaced by rename.
		File _target = File.createTempFile("translation", ".json", target.getAbsoluteFile().getParentFile());
		OutputStreamWriter fw = new OutputStreamWriter(new FileOutputStream(_target), "UTF-8");
		new GsonBuilder().setPrettyPrinting().create().toJson(file, fw);
		fw.close();

		target.delete();
		_target.renameTo(target);

		long end = System.currentTimeMillis();
		System.err.println("Save took "+(end-start));
	}

	/**
	 * Returns every combination of example values, one array per combination, indexed like vars.
	 * No parameters gives one empty array, so the preview still shows one line.
	 */
	private List<String[]> generateExamples(List<ParamInfo> parameterInfo) {
		List<String[]> examples = new ArrayList<>();

		addExamplePerms(examples, parameterInfo, 0, new String[0]);

		return examples;
	}

	//Builds every combination of example values for the parameters
	private static void addExamplePerms(List<String[]> examples, List<ParamInfo> parameterInfo, int i, String[] exampleTemplate) {
		if(parameterInfo.size() > i) {
			ParamInfo pi = parameterInfo.get(i);
			List<String> pi_examples = generateExamples(pi, i);

			for(String pi_ex : pi_examples) {
				String[] example = Arrays.copyOf(exampleTemplate, exampleTemplate.length+1);
				example[example.length-1] = pi_ex;
				addExamplePerms(examples, parameterInfo, i+1, example);
			}
		} else {
			examples.add(exampleTemplate);
		}
	}
	/**
	 * The type comes from param.type, or is inferred from the Java datatype when that is blank.
	 * Known types get formatted samples, strings get their expression, and anything else gets its
	 * variable letter.
	 */
	private static List<String> generateExamples(ParamInfo param, int i) {
		String	type = param.type;
		if(StringUtils.isBlank(type))
			type = inferTypeFromDataType(param.datatype);
		if("nr".equals(type)) {
			// A double gets one sample, while other numbers get 0, 1 and 2.
			if(param.datatype.equals("double"))
				return list(T.nr(521));
			
			return list(T.nr(0), T.nr(1), T.nr(2));
		} else if(type != null && type.startsWith("date_")) {
			// A fixed time in seconds scaled to milliseconds; the L keeps the multiplication in
			// long, since the product is larger than the int maximum of 2147483647.
			long timestamp = 1427872137*1000L;

			try {
				// The type name must be a static method of T taking a long. If it is missing,
				// getMethod throws and the outer catch wraps it. An IllegalArgumentException from
				// invoke is printed and then falls through to the "No such method" throw.
				Method m = T.class.getMethod(type, long.class);
				try {
					return list((String)m.invoke(null, timestamp), (String)m.invoke(null, 0L));
				} catch (IllegalArgumentException e) {
					System.out.println(m);
					e.printStackTrace();
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

			throw new RuntimeException("No such method: "+type);

		} else if("money".equals(type)) {
			// Uses the currency of the TranslationManager locale.
			return list(T.money(1230d, Currency.getInstance(TranslationManager.getLocale())));
		} else if("list".equals(type)) {
			// Zero, one and two items show how the list forms read for each count; "and" and "or"
			// below follow the same pattern.
			return list(T.list(list()), T.list(list("Ole")), T.list(list("Ole", "Dole")));
		} else if("and".equals(type)) {
			return list(T.and(list()), T.and(list("Ole")), T.and(list("Ole", "Dole")));
		} else if("or".equals(type)) {
			return list(T.or(list()), T.or(list("Ole")), T.or(list("Ole", "Dole")));
		} else if(param.datatype.equals("java.lang.String")) {
			String example = param.expr;
			if(StringUtils.isBlank(example))
				return list(""+vars[i]);

			// Keeps the text before the first dot, e.g. an expression "customer.getName()" gives
			// "customer".
			example = example.split("\\.")[0];

			return list(example);
		}

		return list(vars[i]+"");
	}

	/**
	 * Maps a parameter's Java datatype to a format type when the source gives none. An unmapped
	 * datatype gives null, which leads to the String or variable-letter branches. The Date entry
	 * must name a T method taking a long.
	 */
	private static Map<String, String> datatype2type = new HashMap<>();
	/**
	 * Both paths are set in openInClient; they are static so that save and auto-save find them.
	 */
	private static File workingcopy;
	private static File realfile;
	static {
		datatype2type.put("int", "nr");
		datatype2type.put("double", "nr");
		
		datatype2type.put("java.util.Collection", "list");
		datatype2type.put("java.util.List", "list");
		datatype2type.put("java.util.Set", "list");
		datatype2type.put("java.util.Date", "date_12jul2015_1245");
	}
	/**
	 * Variable names by parameter position, used in the parameter grid, the preview labels, the
	 * fallback samples and the exception conditions.
	 */
	private static char[] vars = new char[]{'X','Y','Z','W','5','6','7','8','9'};
	private static String inferTypeFromDataType(String datatype) {
		return datatype2type.get(datatype);
	}

	/**
	 * An entry without a format gets an empty one, so editing always has a target; until text is
	 * typed, it counts as untranslated. currentFormatEntry is set before translateTo.setText
	 * because the modify listener writes into it. The title is cut by cutString with 25 and notes
	 * how many calls share the text.
	 */
	public void setCurrentEntry(TranslationEntry entry) {
		currentEntry = entry;

		if(entry.format == null)
			entry.format = new TranslationManager.FormatEntry("");

		currentFormatEntry = entry.format;

		String title = cutString(entry.normalizedString,25);
		if(entry.calls.size() > 1)
			title += String.format(" (%d olika)", entry.calls.size());
		keyLabel.setText(title);
		keyLabel.getParent().layout();

		fromTextRaw.setText(entry.normalizedString);
		translateTo.setText(currentFormatEntry.base);
		ignoreCheck.setSelection(currentFormatEntry.ignore);

		updateParamInfoGrid(entry);
		updateExceptionsGrid(currentFormatEntry);
	}

	/**
	 * Throws away and rebuilds every row. There are five columns per rule: IF, condition text,
	 * THEN, result text and a remove button. The title and add button span all five.
	 */
	private void updateExceptionsGrid(final FormatEntry format) {
		for(Control c : exceptionsGrid.getChildren())
			c.dispose();

		GridData spangd = new GridData();
		spangd.horizontalSpan = 5;


		CLabel title = new CLabel(exceptionsGrid, 0);
		title.setText("Undantag");
		setBold(title);
		title.setLayoutData(spangd);

		if(format.exceptions != null) {
			for(final FormatExceptionRule e : format.exceptions) {
				// Joins the conditions with " && " and strips the first 4 characters, e.g. X=1 and
				// Y=a become "X=1 && Y=a", the form parseConditions reads back.
				String conditions = "";
				for(FormatExceptionCondition c : e.conditions)
					conditions += " && "+c.variable+"="+c.value;
				if(conditions.length() > 0)
					conditions = conditions.substring(4);

				new CLabel(exceptionsGrid, 0).setText("IF");

				final Text conditionText = new Text(exceptionsGrid, SWT.BORDER);
				conditionText.setText(conditions);
				GridData gd = new GridData();
				gd.widthHint = 100;
				conditionText.setLayoutData(gd);

				new CLabel(exceptionsGrid, 0).setText("THEN");

				final Text stringText  = new Text(exceptionsGrid, SWT.BORDER);
				stringText.setText(e.string);

				Button remove = new Button(exceptionsGrid, 0);
				remove.setText("X");
				remove.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent event) {
						// Removes the rule from the shared list, then rebuilds the grid and the
						// preview.
						format.exceptions.remove(e);
						updateExceptionsGrid(format);
						updatePreview();
					}
				});

				stringText.setLayoutData(new GridData(GridData.FILL_BOTH));

				conditionText.addModifyListener(new ModifyListener() {
					@Override
					public void modifyText(ModifyEvent event) {
						try {
							// A parse failure leaves the rule's previous conditions in place and
							// turns the field red; a null background returns it to the default.
							// Inside the catch, e names the exception, not the rule.
							e.conditions = parseConditions(conditionText.getText());
							conditionText.setBackground(null);
						} catch (Exception e) {
							System.out.println("WARNING: "+e.getMessage());
							conditionText.setBackground(GUI.SWTColor(SWT.COLOR_RED));
						}
						
						updatePreview();
					}
				});
				
				stringText.addModifyListener(new ModifyListener() {
					@Override
					public void modifyText(ModifyEvent event) {
						// Each keystroke updates the rule's result text and the preview.
						e.string = stringText.getText();
						updatePreview();
					}
				});
			}
		}

		Button addException = new Button(exceptionsGrid, 0);
		addException.setText(" + Nytt undantag");

		addException.setLayoutData(spangd);
		addException.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// The new empty rule goes on the selected entry's format, then the grid is rebuilt
				// to show it.
				FormatExceptionRule ex = new FormatExceptionRule();
				currentFormatEntry.exceptions.add(ex);
				updateExceptionsGrid(currentFormatEntry);
			}
		});

		exceptionsGrid.pack();
		exceptionsGrid.getParent().layout();
	}

	//Parses conditions written as "X=value && Y=value"
	protected static List<FormatExceptionCondition> parseConditions(String text) {
		List<FormatExceptionCondition> conditions = new ArrayList<>();

		String[] parts = text.split("&&");
		for(String p : parts) {
			String[] keyvalue = p.split("=");
			String key = keyvalue[0].trim();
			String value = keyvalue[1].trim();

			FormatExceptionCondition cond = new FormatExceptionCondition();
			cond.variable = key.charAt(0);
			cond.value = value;

			conditions.add(cond);
		}

		return conditions;
	}

	/**
	 * Rebuilds a four-column table: a header row, then one row per parameter of the first call,
	 * labelled with the vars letter for its position.
	 */
	private void updateParamInfoGrid(TranslationEntry entry) {
		for(Control c : paramInfoGrid.getChildren())
			c.dispose();

		new CLabel(paramInfoGrid, 1).setText("Var");
		new CLabel(paramInfoGrid, 1).setText("Type");
		new CLabel(paramInfoGrid, 1).setText("Datatype");
		new CLabel(paramInfoGrid, 1).setText("Expression");


		int i=0;
		TCall call = entry.calls.get(0);
		for(ParamInfo param : call.parameterInfo) {
			new CLabel(paramInfoGrid, 0).setText(vars[i]+"");
			new CLabel(paramInfoGrid, 0).setText(param.type);
			new CLabel(paramInfoGrid, 0).setText(param.datatype);
			new CLabel(paramInfoGrid, 0).setText(param.expr);
			i++;
		}

		paramInfoGrid.pack();
		paramInfoGrid.getParent().layout();
	}


	@Override
	protected Point getInitialSize() {
		return super.getInitialSize();
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	/**
	 * Left empty so the dialog has no OK or Cancel; closing the window triggers the final
	 * auto-save through the dispose listener.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite buttonBar) {
		//No buttons in the button bar
	}

	@Override
	public void create() {

		// super.create builds the shell and contents first, which startAutoSave needs for its
		// dispose listener.
		super.create();
		startAutoSave();
	}

	/**
	 * Reads translationsource.json and translation.<language>.json from the working directory. If
	 * the translation file is missing, it is created empty; Gson then returns null for it, which
	 * the file != null check below handles.
	 */
	public static void openInClient() throws Exception {
		final Locale targetLocale = TranslationManager.getLocale();


		
		String filename = "translationsource.json";
		Reader fr = new InputStreamReader(new FileInputStream(filename), "UTF-8");
		final TranslationSource source = new Gson().fromJson(fr, TranslationSource.class);
		fr.close();

		realfile = new File("translation."+targetLocale.getLanguage()+".json");
		boolean empty_realfile = false;
		if(!realfile.exists()) {
			realfile.createNewFile();
			empty_realfile = true;
		}

		fr = new InputStreamReader(new FileInputStream(realfile), "UTF-8");
		final TranslationFile file = new Gson().fromJson(fr, TranslationFile.class);
		fr.close();

		TranslationFile file_workingcopy = null;
		// Read only when the real file was just created or is older than the working copy. Its
		// entries win key by key, and keys it lacks fall back to the real file.
		workingcopy = new File("translation."+targetLocale.getLanguage()+".json_workingcopy");
		//Use the working copy if it is newer than the real file
		if(workingcopy.exists()) {
			if(empty_realfile || realfile.lastModified() < workingcopy.lastModified()) {
				fr = new InputStreamReader(new FileInputStream(workingcopy), "UTF-8");
				file_workingcopy = new Gson().fromJson(fr, TranslationFile.class);
				fr.close();
			}
		}

		TranslationManager.setAndLoadLang(targetLocale);

		// The first call with a given normalized text creates the entry and picks its stored
		// translation by that call's raw string. Later calls with the same text are only appended,
		// and their own stored translations are not looked up.
		Map<String, TranslationEntry> entries = new HashMap<>();
		for(TCall call : source.calls) {
			String norm = TranslationUtil.trimSpecialCharacters(call.string);

			if(!entries.containsKey(norm)) {
				TranslationEntry e = new TranslationEntry();
				e.normalizedString = norm;
				e.calls = new ArrayList<>();
				e.calls.add(call);

				if(file_workingcopy != null && file_workingcopy.translations.containsKey(call.string))
					e.format = TranslationUtil.trimFormatEntry(file_workingcopy.translations.get(call.string));
				else if(file != null)
					e.format = TranslationUtil.trimFormatEntry(file.translations.get(call.string));

				// Only the first call of each entry gets an empty list in place of null; the
				// preview and the parameter grid read only calls.get(0).
				if(call.parameterInfo == null)
					call.parameterInfo = new ArrayList<>();
				entries.put(norm, e);
			} else {

				TranslationEntry existing = entries.get(norm);
				existing.calls.add(call);
			}
		}

		// Because open() blocks, syncExec keeps the caller waiting until the dialog closes.
		// Entries arrive in HashMap order and the table's sorter reorders them.
		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {
				ArrayList<TranslationEntry> entryvalues = new ArrayList<>(entries.values());
				System.out.println(entryvalues.size());
				for(TranslationEntry te : entryvalues)
					System.out.println(te.normalizedString);

				TranslationTool tool = new TranslationTool(null, entryvalues, targetLocale);
				tool.open();

			}
		});
	}
}
