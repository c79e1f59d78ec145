/*
 * Lets a user translate static texts and system mail descriptions from a source language into a
 * target language, and, for god-level users, edit the subject, content and description of system
 * mails. open() must run first: it asks for the two languages and an optional translation log,
 * then reloads unsaved edits from a per-language file before createDialogArea builds the tabs,
 * which read selectedToLanguage. Selecting a text or mail parses its raw format into a
 * CompositeNode, and the generateControl methods turn that node into nested editors whose
 * TranslationResult callbacks rebuild the raw string on demand. Every edit goes through
 * setNewTranslation into the shared changedTranslations map, which drives the table markers and
 * button states and is rewritten to disk on each change. Edits reach the database only through
 * save().
 */
package renterio.dialog;

import static common.Util.coalesce;
import static common.Util.coalesceString;
import static common.Util.containsAny;
import static common.log.Logga.Crash;
import static renterio.util.GUI.RGB_BLUE;
import static renterio.util.GUI.RGB_GREEN;
import static renterio.util.GUI.RGB_RED;
import static renterio.util.GUI.RGB_YELLOW;
import static renterio.util.GUI.SWTColor;
import static renterio.util.GUI.disposer;
import static renterio.util.GUI.setBold;
import static renterio.util.GUI.setLarge;
import static renterio.util.GUI.setMedium;

import common.Tuple;
import common.Util;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.context.Context;
import common.context.DeveloperClientContext;
import common.log.Logga;
import common.name.CompositeNode;
import common.name.Format;
import common.name.Name;
import common.name.NameNode;
import common.name.PluralNode;
import common.name.StringNode;
import common.name.SwitchNode;
import common.name.TagNode;
import common.name.composite.CompositeName;
import common.privileges.HierarchyGuard;
import common.search.index.NationIndexKey;
import common.search.lucene.EntityDocumentFactory;
import common.search.manager.SearchManager;
import common.translation.TranslationCollector;
import common.translation.TranslationCollector.LoggedTranslation;

import db.DataSet;
import db.Database;
import db.Filter;
import db.Query;
import db.QueryFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import modules.EntityFactory;
import modules.common.iface.Language;
import modules.common.iface.Nation;
import modules.common.iface.Text;
import modules.common.iface.messages.SystemMail;
import modules.common.impl.ColorImpl;
import modules.common.impl.LanguageImpl;
import modules.common.impl.NationImpl;
import modules.common.impl.TextImpl;
import modules.common.impl.messages.SystemMailImpl;
import modules.cup.iface.Cup;
import modules.cup.impl.CupImpl;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.TableColumn;

import renterio.ColumnGrid;
import renterio.FormatTextManager;
import renterio.RowGrid;
import renterio.ScrolledComposite;
import renterio.SelectionChangedListener;
import renterio.main.dialog.LoginDialog;
import renterio.providers.ViewerHandler;
import renterio.providers.content.CollectionContentProvider;
import renterio.providers.content.EntityProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.providers.label.NameableTableLabelProvider;
import renterio.util.GUI;

public class FancyTranslationDialog extends TitleAreaDialog {

	/**
	 * The '%s' placeholder takes the name of a static text. This statement carries the same text
	 * taint that the cached queries below are keyed on.
	 */
	@Taint(Taints.text)
	public static final Query removeText = new Query(FancyTranslationDialog.class, 0, "SELECT public.deleteStaticText('%s')");

	/**
	 * The '%s' takes a LIKE pattern, and the doubled %% reach SQL as single % signs, so any name
	 * containing a dollar sign is excluded. For example, the pattern "Web.Menu%" yields every text
	 * whose name starts with Web.Menu and has no '$', ordered by name.
	 */
	@Cached(Taints.text)
	private static final Query getStaticTexts = new Query(FancyTranslationDialog.class, 123, "SELECT * FROM staticTexts WHERE name like '%s' AND name not like '%%$%%' order by name");

	/**
	 * Appends one TextImpl per matching row to the static allTexts set. Because that set is shared
	 * and never cleared here, texts from earlier dialog instances stay listed.
	 */
	private void includeTranslations(String pattern) {
		DataSet ds = getStaticTexts.runQuery(quoteLiteral(pattern));
		while(ds.next())
			allTexts.add(new TextImpl(ds.getInt("textId"), ds.getString("name")));
	}

	/**
	 * Doubles backslashes and single quotes so the value can sit inside the single-quoted literals
	 * of the SQL templates above. For example, it's\a becomes it''s\\a. A null value is returned
	 * as null. LIKE wildcards % and _ pass through unchanged.
	 */
	private static String quoteLiteral(String value) {
		if(value == null)
			return null;
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Matches any translation whose lowercased text contains the argument. The search box
	 * lowercases its input before the argument reaches this query, so the match ignores case.
	 */
	@Cached(Taints.text)
	private static final Query searchForStaticTexts = new Query(FancyTranslationDialog.class, 2, "SELECT t.textId FROM translations AS t WHERE lower(t.text) like '%%%s%%' ");
	/**
	 * The two filter columns let callers ask, through exist(language, textId), whether a text
	 * already has a translation in a given language. That answer drives the "untranslated" filter,
	 * the x marker and the green/red cell colours.
	 */
	@Cached(Taints.text)
	@Filter( {"languageId=%d", "textId=%d"})
	private static final Query hasTextTranslation = new Query(FancyTranslationDialog.class, 8, "SELECT languageId, textId FROM translations");

	/**
	 * Set to true and not changed in this class, so the extra group of patterns near the end of
	 * createDialogArea is included.
	 */
	private static boolean includeRegman = true;
	/**
	 * Static and synchronized, so the set is shared by every dialog instance. It is the input of
	 * the text table, and insertion order does not matter because the table has a sorter.
	 */
	private static final Set<Text> allTexts = Collections.synchronizedSet(new LinkedHashSet<Text>());

	private Color yellow;
	private Color white;

	private Image no_image;
	private Image sv_image;
	private Image en_image;
	private Image de_image;
	private Image dk_image;
	private Image es_image;
	private Image fi_image;
	private Image fr_image;
	private Image zh_image;
	private Image spellcheck;
	private Image save;

	private Language en;
	private Language sv;
	private Language de;
	private CLabel keyLabel;
	private org.eclipse.swt.widgets.Text search;
	private Cup cup;
	private Format format;
	private TableViewer textTable;
	private ComboViewer fromLanguage;
	private org.eclipse.swt.widgets.Text fromTextRaw;
	private Image searchImage;
	private org.eclipse.swt.widgets.Text fromTextSimple;
	private Color blue;
	private Color green;
	private Button saveTextButton;
	private Button saveAllTextButton;

	private Language selectedToLanguage;
	private Language selectedFromLanguage;
	private String currentText;

	private String searchString = "";

	private Language da;
	private Language es;
	private Language no;
	private Language zh;
	private Language fr;
	private Language fi;

	/**
	 * Flag image per language. The header of each status column shows the image for
	 * selectedToLanguage.
	 */
	private Map<Language, Image> langImages = new HashMap<Language, Image>();
	/**
	 * Keyed by text key. When it is non-empty, it limits the text table to those keys, and
	 * generateName seeds placeholder values from the logged entries.
	 */
	private Map<String, LoggedTranslation> importedTranslations = new HashMap<String, LoggedTranslation>();
	/**
	 * Unsaved edits for the target language. A null value marks a translation the user cleared.
	 * Entries are added or removed only through setNewTranslation, undo, and save, and each change
	 * rewrites the backing file.
	 */
	private HashMap<Text, String> changedTranslations = new HashMap<Text, String>();
	/**
	 * Raised while generateTranslateControl fills editors programmatically, so the resulting
	 * modify events are not mistaken for user edits in translationModified.
	 */
	private boolean changing;
	/**
	 * Per-target-language store for changedTranslations. open() sets it to
	 * translations_<languageId> in the working directory.
	 */
	private File file;
	private Button undo;
	private Button reset;
	private TableViewer emailTableViewer;
	private Composite stack;
	private StackLayout stackLayout;
	private TranslationControls textTranslationControls;
	private Text selectedText;
	private ColumnGrid textTranslationComposite;
	private ColumnGrid emailTranslationComposite;
	private ColumnGrid emailGrid;
	private ColumnGrid emailDesignerComposite;
	private TableViewer emailTableViewer2;
	private org.eclipse.swt.widgets.Text emailContentText;
	private org.eclipse.swt.widgets.Text emailDescriptionText;
	private SystemMail selectedSystemEmail;
	private EmailTranslationTemplate selectedTranslateEmail;
	private org.eclipse.swt.widgets.Text emailSubjectText;
	private Button saveAllEmailButton;
	private Button saveEmailButton;
	private Button undoEmail;
	private Button resetEmail;

	/**
	 * Prepares colours, flag images and Language entities before any widgets exist. The language
	 * lookups use codes; Norwegian is looked up as "nb".
	 */
	public FancyTranslationDialog(Shell parentShell) {
		super(parentShell);
		setBlockOnOpen(true);
		yellow = SWTColor(RGB_YELLOW);
		white = SWTColor(SWT.COLOR_WHITE);
		blue = SWTColor(RGB_BLUE);
		green = SWTColor(RGB_GREEN);

		sv_image = GUI.loadImage("images/flags/se.png", false);
		en_image = GUI.loadImage("images/flags/gb.png", false);
		de_image = GUI.loadImage("images/flags/de.png", false);
		dk_image = GUI.loadImage("images/flags/dk.png", false);
		es_image = GUI.loadImage("images/flags/es.png", false);
		no_image = GUI.loadImage("images/flags/no.png", false);
		fi_image = GUI.loadImage("images/flags/fi.png", false);
		fr_image = GUI.loadImage("images/flags/fr.png", false);
		zh_image = GUI.loadImage("images/flags/cn.png", false);
		spellcheck = GUI.loadImage("images/silk/spellcheck.png", false);
		searchImage = GUI.loadImage("images/silk/magnifier.png", false);
		save = GUI.loadImage("images/silk/disk.png", false);

		en = LanguageImpl.getByCode.getEntity("en");
		sv = LanguageImpl.getByCode.getEntity("sv");
		de = LanguageImpl.getByCode.getEntity("de");
		da = LanguageImpl.getByCode.getEntity("da");
		es = LanguageImpl.getByCode.getEntity("es");
		no = LanguageImpl.getByCode.getEntity("nb");
		zh = LanguageImpl.getByCode.getEntity("zh");
		fr = LanguageImpl.getByCode.getEntity("fr");
		fi = LanguageImpl.getByCode.getEntity("fi");

		langImages.put(en, en_image);
		langImages.put(sv, sv_image);
		langImages.put(de, de_image);
		langImages.put(da, dk_image);
		langImages.put(es, es_image);
		langImages.put(no, no_image);
		langImages.put(zh, zh_image);
		langImages.put(fr, fr_image);
		langImages.put(fi, fi_image);
		
		// Takes the first cup returned by the query. With no cups, get(0) throws
		// IndexOutOfBoundsException. Its Format is later switched to the chosen source language in
		// setFromLanguage.
		cup = CupImpl.SQLAll.getEntities(Cup.class).get(0);
		format = cup.getFormats();
	}

	/**
	 * Lays out the left tab folder (Texts, Translate emails, Design emails) next to a right-hand
	 * panel. That panel holds a key label and a StackLayout whose visible child follows the
	 * selected tab. It then fills allTexts from name patterns. It relies on open() having set
	 * selectedToLanguage, because column images and labels read it here.
	 */
	@Override
	protected Control createDialogArea(final Composite parent) {
		disposer(parent, yellow, white, blue, sv_image, de_image, dk_image, en_image, es_image, spellcheck, searchImage, save);

		final RowGrid row = new RowGrid(parent, SWT.NONE);


		TabFolder tabFolder = row.createControl(TabFolder.class, SWT.NONE, false, 350);


		ColumnGrid cg = new ColumnGrid(tabFolder, SWT.NONE);
		TabItem textItem = new TabItem(tabFolder, SWT.NONE);
		textItem.setText("Texts");
		textItem.setControl(cg);

		// Both checkboxes only refresh the table; the filter below reads their state on every
		// refresh.
		final Button check = cg.createControl(Button.class, SWT.CHECK, 0);
		check.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				textTable.refresh();
			}
		});
		check.setText("Only show untranslated texts");

		final Button check2 = cg.createControl(Button.class, SWT.CHECK, 0);
		check2.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				textTable.refresh();
			}
		});
		check2.setText("Only show changed translations");

		textTable = cg.createViewer(TableViewer.class, SWT.BORDER | SWT.V_SCROLL, false, 480);

		// The two checks combine with AND. With both on, a row is shown only if it has no
		// translation in the target language and also has a pending change, as happens after
		// "Clear translation".
		textTable.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				Text text = (Text) element;
				if(check.getSelection()) {
					if(hasTextTranslation.exist(selectedToLanguage, text.getId()))
						return false;
				}
				if(check2.getSelection()) {
					if(!changedTranslations.containsKey(text))
						return false;
				}
				return true;
			}

		});
		textTable.setContentProvider(new CollectionContentProvider());
		// Column 1 is a status cell. A pending change shows "*" on yellow, an existing target
		// translation shows "x" on green, and anything else shows an empty red cell. A pending
		// change wins even when a stored translation exists.
		textTable.setLabelProvider(new NameableTableLabelProvider(textTable, "", "", "", "", "", "", "") {

			@Override
			public Color doGetColumnBackground(Object object, int column) {
				if(column == 1) {
					Text text = (Text) object;
					if(changedTranslations.containsKey(text))
						return SWTColor(RGB_YELLOW);
					else if(hasTextTranslation.exist(selectedToLanguage, text.getId()))
						return SWTColor(RGB_GREEN);
					else
						return SWTColor(RGB_RED);
				} else
					return null;
			}

			@Override
			protected Object getObject(Object object, int column) {
				Text text = (Text) object;
				if(column == 0)
					return text.getKey();
				else if(column == 1) {
					if(changedTranslations.containsKey(text))
						return "*";
					else if(hasTextTranslation.exist(selectedToLanguage, text.getId()))
						return "x";
					else
						return "";
				} else
					return "";
			}

		});

		// The table reads the shared set directly, so texts added by includeTranslations further
		// down appear after the refresh at the end of this method.
		textTable.setInput(allTexts);
		textTable.getTable().setHeaderVisible(true);
		textTable.setSorter(new ViewerSorter());
		textTable.addSelectionChangedListener(new SelectionChangedListener<Text>() {
			@Override
			public void selectionChanged(Text text) {
				if(text != null)
					setText(text);
			}
		});
		// When a translation log was imported, only keys from that log pass. A search shorter than
		// four characters shows everything. For example, "men" shows all texts, while "menu" keeps
		// Web.Menu.Home by its key. For a key that does not match, the search query runs, and its
		// rows are narrowed to this text's id; the text passes if any row remains.
		textTable.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer arg0, Object object, Object element) {
				Text text = (Text) element;
				if(!importedTranslations.isEmpty()) {
					if(!importedTranslations.containsKey(text.getKey()))
						return false;
				}
				if(searchString.length() < 4)
					return true;
				if(text.getKey().toLowerCase().contains(searchString))
					return true;
				DataSet ds = searchForStaticTexts.runQuery(quoteLiteral(searchString));
				ds.filter(new QueryFilter("textId", text.getId() + ""));
				return !ds.isEmpty();
			}
		});

		// Column 0 holds the key. The narrow centred column 1 carries the target-language flag in
		// its header.
		TableColumn column = new TableColumn(textTable.getTable(), SWT.NONE);
		column.setWidth(250);

		column = new TableColumn(textTable.getTable(), SWT.CENTER);
		column.setWidth(30);
		column.setImage(langImages.get(selectedToLanguage));

		RowGrid rg = cg.createControl(RowGrid.class, SWT.NONE, false);
		CLabel label = rg.createControl(CLabel.class, SWT.NONE, false);
		label.setText("Search:");
		label.setImage(searchImage);
		setBold(label);
		rg.setBackground(yellow);

		search = rg.createControl(org.eclipse.swt.widgets.Text.class, SWT.BORDER, true);
		// The search string is lowercased to match the lowercased key and translation comparisons
		// in the filter. refresh(false) re-runs filters without relabelling existing rows.
		search.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				searchString = search.getText().toLowerCase();
				textTable.refresh(false);
			}
		});

		cg = new ColumnGrid(tabFolder, SWT.NONE);
		TabItem mailItem = new TabItem(tabFolder, SWT.NONE);
		mailItem.setText("Translate emails");
		mailItem.setControl(cg);

		// The EntityProvider supplies every system mail from SystemMailImpl.all, so the input set
		// below is only a placeholder object. The sorter orders mails by name.
		emailTableViewer = cg.createViewer(TableViewer.class, SWT.BORDER | SWT.FULL_SELECTION, true);
		emailTableViewer.setContentProvider(new EntityProvider<SystemMail>(SystemMail.class, SystemMailImpl.all));
		emailTableViewer.setSorter(new ViewerSorter() {
			@Override
			public final int compare(Viewer viewer, Object ronny, Object ragge) {
				return ((SystemMail) ronny).getName().compareTo(((SystemMail)ragge).getName());
			}
		});
		// Column 1 summarises the mail's description texts. A pending change to any of them gives
		// "*". Otherwise, the count of texts translated into the target language gives "" for
		// none, "x" for all, or "k/n" in between. For example, 2 of 3 translated shows "2/3". A
		// mail with no description texts reaches count 0 first and shows "".
		emailTableViewer.setLabelProvider(new NameableTableLabelProvider(emailTableViewer, "", "", "") {
			
			@Override
			protected Object getObject(Object object, int column) {
				SystemMail mail = (SystemMail) object;
				if(column == 0)
					return mail.getName();
				else if(column == 1) {
					List<Text> texts = mail.getDescriptionTexts();
					if(containsAny(changedTranslations.keySet(),texts))
						return "*";
					int count = 0;
					for(Text text : texts) {
						if(hasTextTranslation.exist(selectedToLanguage, text.getId()))
							count++;
					}
					if(count == 0)
						return "";
					if(count == texts.size())
						return "x";
					else
						return count + "/" + texts.size();
				} else
					return "";
				}
			
			// Colours follow the same order as the labels: yellow for any pending change, green
			// only when every text is translated, red otherwise, including partial counts such as
			// 2/3.
			@Override
			public Color doGetColumnBackground(Object object, int column) {
				if(column == 1) {
					SystemMail mail = (SystemMail) object;
					List<Text> texts = mail.getDescriptionTexts();
					if(containsAny(changedTranslations.keySet(),texts))
						return SWTColor(RGB_YELLOW);
					int count = 0;
					for(Text text : texts) {
						if(hasTextTranslation.exist(selectedToLanguage, text.getId()))
							count++;
					}
					if(count == 0)
						return SWTColor(RGB_RED);
					if(count == texts.size())
						return SWTColor(RGB_GREEN);
					else
						return SWTColor(RGB_RED);
				} else
					return null;
			};
		});
		
		emailTableViewer.addSelectionChangedListener(new SelectionChangedListener<SystemMail>() {
			@Override
			public void selectionChanged(SystemMail object) {
				setEmail(object);
			}
		});
		emailTableViewer.setInput(new Object());
		
		column = new TableColumn(emailTableViewer.getTable(),SWT.NONE);
		column.setWidth(250);

		column = new TableColumn(emailTableViewer.getTable(), SWT.CENTER);
		column.setWidth(45);
		column.setImage(langImages.get(selectedToLanguage));
		
		// Designer tab: a second list of the same mails, whose selection loads the editable
		// subject, content and description fields.
		cg = new ColumnGrid(tabFolder, SWT.NONE);
		TabItem mailDesignItem = new TabItem(tabFolder, SWT.NONE);
		mailDesignItem.setText("Design emails");
		mailDesignItem.setControl(cg);

		emailTableViewer2 = cg.createViewer(TableViewer.class, SWT.BORDER | SWT.FULL_SELECTION, true);
		emailTableViewer2.setContentProvider(new EntityProvider<SystemMail>(SystemMail.class, SystemMailImpl.all));
		emailTableViewer2.setSorter(new ViewerSorter() {
			@Override
			public final int compare(Viewer viewer, Object ronny, Object ragge) {
				return ((SystemMail) ronny).getName().compareTo(((SystemMail)ragge).getName());
			}
		});
		emailTableViewer2.setLabelProvider(new NameableTableLabelProvider(emailTableViewer2, "", "", "") {
			
			@Override
			protected Object getObject(Object object, int column) {
				return ((SystemMail) object).getName();
				}
		});
		
		emailTableViewer2.addSelectionChangedListener(new SelectionChangedListener<SystemMail>() {
			@Override
			public void selectionChanged(SystemMail object) {
				setDesignEmail(object);
			}
		});
		
		emailTableViewer2.setInput(new Object());
		
		// On OK, a new SystemMail is constructed and given the entered name. Both mail tables are
		// refreshed afterwards, whether or not OK was chosen.
		Button button = cg.createControl(Button.class, SWT.NONE, false);
		button.setText("Add system email");
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				NewSystemEmailDialog dialog = new NewSystemEmailDialog(null);
				
				if(dialog.open() == Dialog.OK) {
					SystemMail se = EntityFactory.construct(SystemMailImpl.class);
					se.setName(dialog.name);
				}
				emailTableViewer.refresh();
				emailTableViewer2.refresh();
			}
		});
		
		// The right side shows the selected key or mail name above a stack of three editors. Only
		// the stack's topControl is visible.
		final ColumnGrid cg_right = row.createControl(ColumnGrid.class, SWT.NONE, true, 804);
		keyLabel = cg_right.createControl(CLabel.class, SWT.CENTER, false);
		keyLabel.setText("No text choosen...");
		setLarge(keyLabel);

		stack = cg_right.createControl(Composite.class, SWT.NONE, true);
		stackLayout = new StackLayout();
		stack.setLayout(stackLayout);

		// The composites are created in tab order. The text editor starts on top, matching the
		// initially selected first tab.
		cg = new ColumnGrid(stack, SWT.NONE);
		stackLayout.topControl = cg;
		buildTextTranslation(cg);

		cg = new ColumnGrid(stack, SWT.NONE);
		buildEmailTranslation(cg);

		cg = new ColumnGrid(stack, SWT.NONE);
		buildEmailDesigner(cg);

		// Keeps the stack in step with the tab folder. The email table is refreshed when its tab
		// is shown so that its status cells reflect edits made in the Texts tab. The layout() call
		// is needed for StackLayout to display the new topControl.
		tabFolder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				TabItem ti = (TabItem) e.item;
				int index = ti.getParent().indexOf(ti);
				if(index == 0)
					stackLayout.topControl = textTranslationComposite;
				else if(index == 1) {
					stackLayout.topControl = emailTranslationComposite;
					emailTableViewer.refresh();
				} else
					stackLayout.topControl = emailDesignerComposite;

				stack.layout();
			}
		});

		// Each pattern is a SQL LIKE expression. For example, "%Part" admits any text name ending
		// in Part, and "ResultSubscription%Body" admits names with anything between those two
		// parts.
		includeTranslations("Web.Result%");
		includeTranslations("Web.Follow%");
		includeTranslations("Web.Statistics%");
		includeTranslations("Search.%");
		includeTranslations("Describer%");
		includeTranslations("Web.Comment%");
		includeTranslations("Web.Menu%");
		includeTranslations("Web.ClubOverview%");
		includeTranslations("Web.TeamOverview%");
		includeTranslations("Web.MapPopup%");
		includeTranslations("ResultSubscription%Body");
		includeTranslations("ResultSubscription%Subject");
		includeTranslations("ResultSubscription-InitMsg");
		includeTranslations("Web.Subscribe%");
		includeTranslations("Web.Mobile%");
		includeTranslations("Web.WebSite%");
		includeTranslations("Web.CupBox%");		
		includeTranslations("Web.%Box%");
		includeTranslations("Web.News%");
		includeTranslations("Web.Gallery%");
		includeTranslations("Web.Articles%");
		includeTranslations("Web.Contents.%");
		includeTranslations("RefereePosition%");
		includeTranslations("Web.Pages.Result%");
		includeTranslations("Web.iCalendar%");
		includeTranslations("Common.Date%");
		includeTranslations("ReceiptPivot_%");
		includeTranslations("%Part");
		includeTranslations("Common.Nation%");
		includeTranslations("Common.Concatenate%");
		includeTranslations("Mobile.App%");

		if(includeRegman) {
			includeTranslations("Web.Profile%");
			includeTranslations("Web.Reg%");
			includeTranslations("Web.Edit%");
			includeTranslations("Web.EconomyBanner%");
			includeTranslations("Web.Validate%");
			includeTranslations("Web.Referee%");
			includeTranslations("SpecialFood%");
			includeTranslations("Web.LodgingEditor%");
			includeTranslations("Registration.%");
			includeTranslations("Web.Login.%");
			includeTranslations("Web.CategoryEditor%");
			includeTranslations("Web.Referee%");
			includeTranslations("Person%");
			includeTranslations("Web.Economy.%");
		}

		// In LIKE, the underscore matches any single character, so "%_%" matches every name of at
		// least one character. For developer contexts this admits all static texts without a '$'.
		if (Context.getContext() instanceof DeveloperClientContext) {
			includeTranslations("%_%");
			includeTranslations("Print.%");
		}

		// Each colour's name value is used verbatim as a LIKE pattern, so it adds the texts whose
		// names match it. Each name is also printed to stderr.
		for (modules.common.iface.Color color : ColorImpl.getAll.getEntities(modules.common.iface.Color.class)) {
			includeTranslations(color.getName().get("name"));
			System.err.println(color.getName().get("name"));
		}

		// Non-god users lose the designer tab.
		if (!HierarchyGuard.isGod())
			mailDesignItem.dispose();
		
		textTable.refresh();

		row.layout();
		return row;
	}

	

	/**
	 * Builds the designer page: subject and content on the left, description on the right. All
	 * three fields stay read-only until setDesignEmail loads a mail. Save copies the three fields
	 * onto the selected mail and then registers default English texts for tags found in the
	 * content and subject.
	 */
	private void buildEmailDesigner(ColumnGrid grid) {
		emailDesignerComposite = grid;
		RowGrid rg = grid.createControl(RowGrid.class, SWT.NONE, true);
		ColumnGrid cg = rg.createControl(ColumnGrid.class, SWT.NONE, true);
		emailSubjectText =  cg.createControl(org.eclipse.swt.widgets.Text.class, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP, false, 100);
		emailContentText =  cg.createControl(org.eclipse.swt.widgets.Text.class, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP, true);
		cg = rg.createControl(ColumnGrid.class, SWT.NONE, true);
		emailDescriptionText = cg.createControl(org.eclipse.swt.widgets.Text.class, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP, true);
		
		emailContentText.setEditable(false);
		emailDescriptionText.setEditable(false);
		emailSubjectText.setEditable(false);
		
		rg = grid.createControl(RowGrid.class, SWT.NONE, false);
		CLabel label = rg.createControl(CLabel.class, SWT.NONE, false);
		label.setText("Save the system mail");
		setBold(label);
		setBold(label);
		rg.setBackground(yellow);

		Button save = rg.createControl(Button.class, SWT.NONE, false);
		save.setText("Save");
		save.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				selectedSystemEmail.setSubject(emailSubjectText.getText());
				selectedSystemEmail.setContent(emailContentText.getText());
				selectedSystemEmail.setDescription(emailDescriptionText.getText());
				
				ensureDefaultTranslation(emailContentText.getText());
				ensureDefaultTranslation(emailSubjectText.getText());
			}
		});
	}
	
	/**
	 * Finds each [[key]] or [[key::default]] tag that is not directly preceded by [button], [box]
	 * or [time]. If neither part contains "[[", it looks up the static text. When that text has no
	 * value, or its value equals the key, and a non-empty default exists, the default is stored as
	 * its English translation. For example, "Hi [[Mail.Greeting::Hello]]" stores Hello for
	 * Mail.Greeting and continues with "Hi Hello".
	 */
	private void ensureDefaultTranslation(String string) {
		Pattern p = Pattern.compile("(?<!\\[(?:button|box|time)\\])\\[\\[(?<key>.*?)(?:::(?<defaultTranslation>.*?))?\\]\\]", Pattern.DOTALL);
		Matcher m = p.matcher(string);
		while(m.find()) {
			String label = m.group("key");
			String translation = m.group("defaultTranslation");
			if(!label.contains("[["))
				if(translation == null || !translation.contains("[[")) {

					Text text = TextImpl.getStatic(label);

					String str = text.get();
					if (str == null)
						str = label;

					// A stored value equal to the key is treated the same as no value, so the
					// default is stored only over an untranslated text.
					if (translation != null && !translation.isEmpty() && str.equals(label))
						try {
							// A failure to store one default is logged, and the scan continues
							// with the remaining tags.
							text.set(LanguageImpl.english(), translation);
						} catch (RuntimeException e) {
							Logga.Crash(e);
						}

				}
			

			// The matched tag is replaced by its default, or by nothing, and scanning restarts on
			// the new string. When key or default held "[[", the outer tag is replaced without
			// being stored, and the rescan then reaches the inner tags it contained.
			// quoteReplacement keeps $ and \ in defaults literal.
			string = m.replaceFirst(Matcher.quoteReplacement(coalesceString(translation, "")));
			m.reset(string);
		}
	}

	/**
	 * Builds the email translation page: a header with undo and clear, a scrolled emailGrid that
	 * EmailTranslationTemplate.build fills with one editor per tagged description line, and a save
	 * row. The save label reads the target language name once, when it is built.
	 */
	private void buildEmailTranslation(ColumnGrid cg) {
		emailTranslationComposite = cg;
		RowGrid rg = cg.createControl(RowGrid.class, SWT.NONE, false);
		CLabel label = rg.createControl(CLabel.class, SWT.NONE, false);
		label.setText("Translate email");
		GUI.setBold(label);
		label.setImage(spellcheck);

		label = rg.createControl(CLabel.class, SWT.NONE, true);

		undoEmail = rg.createControl(Button.class, SWT.NONE, false);
		undoEmail.setText("Undo changes");
		// Drops the pending changes of this mail's texts only, then rebuilds the mail's editors so
		// they show stored values again.
		undoEmail.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				for(Text t : selectedTranslateEmail.mail.getDescriptionTexts()) {
					if(changedTranslations.containsKey(t))
						changedTranslations.remove(t);
				}
				undoEmail.setEnabled(false);
				setEmail(selectedTranslateEmail.mail);
				emailTableViewer.refresh();
			}
		});

		resetEmail = rg.createControl(Button.class, SWT.NONE, false);
		resetEmail.setText("Clear translation");
		// Marks each of the mail's texts for clearing through setNewTranslation. For a text with
		// no target translation, a null request equals its baseline and leaves no pending entry.
		resetEmail.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				for(Text t : selectedTranslateEmail.mail.getDescriptionTexts())
					setNewTranslation(t, null);
				setEmail(selectedTranslateEmail.mail);

			}
		});

		rg.setBackground(yellow);
		ScrolledComposite sc = cg.createControl(ScrolledComposite.class, SWT.V_SCROLL, true);
		emailGrid = new ColumnGrid(sc, SWT.NONE);
		emailGrid.removeSpacing();
		sc.setContent(emailGrid);

		rg = cg.createControl(RowGrid.class, SWT.NONE, false);
		label = rg.createControl(CLabel.class, SWT.NONE, false);
		label.setText("Save the email above as " + selectedToLanguage.getName().get("name"));
		GUI.setBold(label);
		label.setImage(spellcheck);
		setBold(label);

		saveEmailButton = rg.createControl(Button.class, SWT.NONE,false);
		saveEmailButton.setText("Save email");
		saveEmailButton.setImage(save);
		saveEmailButton.setEnabled(!changedTranslations.isEmpty());
		// Saves only those of this mail's texts that have pending changes. Other pending edits
		// remain.
		saveEmailButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				for(Text t : selectedTranslateEmail.mail.getDescriptionTexts()) {
					if(changedTranslations.containsKey(t))
						save(t);
				}
				saveEmailButton.setEnabled(false);
			}
		});

		label = rg.createControl(CLabel.class, SWT.NONE, true);

		saveAllEmailButton = rg.createControl(Button.class, SWT.NONE, false);
		saveAllEmailButton.setText("Save all");
		saveAllEmailButton.setImage(save);
		saveAllEmailButton.setEnabled(!changedTranslations.isEmpty());
		// Iterates over a copy because save() removes each entry from changedTranslations.
		// Afterwards no change is pending, so every save and undo button is disabled.
		saveAllEmailButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				for(Text t : new ArrayList<Text>(changedTranslations.keySet()))
					save(t);
				saveTextButton.setEnabled(false);
				saveEmailButton.setEnabled(false);
				undoEmail.setEnabled(false);
				saveAllTextButton.setEnabled(false);
				saveAllEmailButton.setEnabled(false);
			}
		});
		rg.setBackground(yellow);
	}

	/**
	 * Builds the text translation page. A source-language combo heads a read-only view of the
	 * source text in two tabs: readable, with placeholders filled in, and raw. Below come undo and
	 * clear, the TranslationControls editor, and the save row.
	 */
	private void buildTextTranslation(ColumnGrid cg) {
		textTranslationComposite = cg;
		RowGrid rg = cg.createControl(RowGrid.class, SWT.NONE, false);
		CLabel label = rg.createControl(CLabel.class, SWT.NONE, false);
		label.setText("Translate the text from");
		setBold(label);
		label.setImage(spellcheck);

		fromLanguage = rg.createViewer(ComboViewer.class, SWT.READ_ONLY, false, 48);
		fromLanguage.setContentProvider(new ListContentProvider());
		fromLanguage.setLabelProvider(new NameableLabelProvider("<'name'>", fromLanguage));
		// Switching source language only rebuilds the views when a text is selected, because
		// setFromLanguage reads selectedText.
		fromLanguage.addSelectionChangedListener(new SelectionChangedListener<Language>() {
			@Override
			public void selectionChanged(Language language) {
				if(language != null && selectedText != null)
					setFromLanguage(language);
			}
		});
		// Preselects the session's source language before the combo has any input. The combo's
		// input is set per text in setText.
		fromLanguage.setSelection(new StructuredSelection(selectedFromLanguage));

		label = rg.createControl(CLabel.class, SWT.NONE, true);
		label.setText(":");
		setBold(label);

		rg.setBackground(yellow);
		fromLanguage.getCombo().setBackground(null);

		TabFolder tabFolder = cg.createControl(ColumnGrid.class, SWT.NONE, false).createControl(TabFolder.class, SWT.NONE, false, 75);

		TabItem simpleItem = new TabItem(tabFolder, SWT.NONE);
		simpleItem.setText("Readable (easy)");
		TabItem rawItem = new TabItem(tabFolder, SWT.NONE);
		rawItem.setText("Raw format (hard)");

		fromTextRaw = new org.eclipse.swt.widgets.Text(tabFolder, SWT.V_SCROLL | SWT.WRAP | SWT.READ_ONLY);
		fromTextRaw.setBackground(white);
		setMedium(fromTextRaw);
		rawItem.setControl(fromTextRaw);

		fromTextSimple = new org.eclipse.swt.widgets.Text(tabFolder, SWT.V_SCROLL | SWT.WRAP | SWT.READ_ONLY);
		fromTextSimple.setBackground(white);
		setMedium(fromTextSimple);
		simpleItem.setControl(fromTextSimple);

		rg = cg.createControl(RowGrid.class, SWT.NONE, false);
		label = rg.createControl(CLabel.class, SWT.NONE, true);
		label.setText("Translate:");
		setBold(label);
		label.setImage(spellcheck);

		undo = rg.createControl(Button.class, SWT.NONE, false);
		undo.setText("Undo changes");
		// Removes the selected text's pending change and reloads the text, so the editors show
		// stored values again.
		undo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				undoChanges();
				setText(selectedText);
			}
		});

		reset = rg.createControl(Button.class, SWT.NONE, false);
		reset.setText("Clear translation");
		// Requests removal of the target translation and reloads, so the editor is refilled
		// according to the cleared state described in setFromLanguage.
		reset.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setNewTranslation(selectedText, null);
				setText(selectedText);

			}
		});

		rg.setBackground(yellow);

		// Non-grabbing controls with an internal scrolled area, because this page has a
		// fixed-height editor above a growing grid of sub-editors.
		textTranslationControls = new TranslationControls();
		textTranslationControls.create(cg, false, true);

		rg = cg.createControl(RowGrid.class, SWT.NONE, false);
		label = rg.createControl(CLabel.class, SWT.NONE, false);
		label.setText("Save the translation above as " + selectedToLanguage.getName().get("name"));
		GUI.setBold(label);
		label.setImage(spellcheck);
		setBold(label);

		saveTextButton = rg.createControl(Button.class, SWT.NONE,false);
		saveTextButton.setText("Save");
		saveTextButton.setImage(save);
		saveTextButton.setEnabled(false);
		saveTextButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				save(selectedText);
				saveTextButton.setEnabled(false);
			}
		});

		label = rg.createControl(CLabel.class, SWT.NONE, true);

		saveAllTextButton = rg.createControl(Button.class, SWT.NONE, false);
		saveAllTextButton.setText("Save all");
		saveAllTextButton.setImage(save);
		saveAllTextButton.setEnabled(!changedTranslations.isEmpty());
		saveAllTextButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				for(Text t : new ArrayList<Text>(changedTranslations.keySet()))
					save(t);
				saveTextButton.setEnabled(false);
				saveAllTextButton.setEnabled(false);
			}
		});
		rg.setBackground(yellow);
	}

	/**
	 * Rebuilds the mail's editors from a fresh template each time and records it as
	 * selectedTranslateEmail. The save and undo buttons are enabled only if one of its description
	 * texts has a pending change.
	 */
	private void setEmail(SystemMail object) {
		
		EmailTranslationTemplate ett = new EmailTranslationTemplate(object);
		
		selectedTranslateEmail = ett;
		keyLabel.setText(ett.name);
		ett.build(emailGrid);
		if(selectedTranslateEmail != null) {
			saveEmailButton.setEnabled(containsAny(changedTranslations.keySet(), selectedTranslateEmail.mail.getDescriptionTexts()));
			undoEmail.setEnabled(containsAny(changedTranslations.keySet(), selectedTranslateEmail.mail.getDescriptionTexts()));
		}
	}
	
	/**
	 * Loads the mail into the designer fields and makes them editable. Null subject, content or
	 * description appears as an empty string.
	 */
	private void setDesignEmail(SystemMail object) {
		selectedSystemEmail = object;
		
		keyLabel.setText(object.getName());
		emailContentText.setEditable(true);
		emailDescriptionText.setEditable(true);
		emailSubjectText.setEditable(true);
		emailContentText.setText(coalesceString(object.getContentString(),""));
		emailDescriptionText.setText(coalesceString(object.getDescription(),""));
		emailSubjectText.setText(coalesceString(object.getSubjectString(),""));
	}

	/**
	 * Writes the pending value for the target language; for a cleared text this is null. It then
	 * broadcasts a clear for the persistant taint. For keys starting Common.Nation, the segment
	 * after the last dot is looked up as a nation code; for example, Common.Nation.SE gives SE,
	 * and a matching nation is reindexed. Failures in that lookup are ignored. The entry is then
	 * dropped, the tables refreshed, and the file rewritten.
	 */
	private void save(Text text) {
		text.set(selectedToLanguage, changedTranslations.get(text));

		CacheManager.me().broadcastClear(new CacheKey(Taints.persistant));

		if(text.getKey().startsWith("Common.Nation")) {	//reindex nations
			try {
				String[] parts = text.getKey().split("\\.");
				String code = parts[parts.length-1];
				Nation nation = NationImpl.getByCode.getEntity(code);
				if(nation != null)
					SearchManager.me().index(new EntityDocumentFactory(), new NationIndexKey(), nation);

			} catch (Exception ex) {
			}
		}

		changedTranslations.remove(text);
		textTable.refresh(text);
		emailTableViewer.refresh();
		saveToFile();
	}

	/**
	 * Compares the new value with a baseline: the stored target translation if there is one,
	 * otherwise null for a clear request, otherwise the source-language text. That last case
	 * exists because editors are prefilled with the source text when no target translation exists,
	 * so leaving it untouched does not count as a change. An equal value removes any pending
	 * entry; any other value records one.
	 */
	private void setNewTranslation(Text text, String newTranslation) {
		String oldTranslation = null;
		if(text.has(selectedToLanguage))
			oldTranslation = text.get(selectedToLanguage);
		else if(newTranslation == null)
			oldTranslation = null;
		else
			oldTranslation = text.get(selectedFromLanguage);

		if(Util.equals(newTranslation, oldTranslation)) {
			this.changedTranslations.remove(text);
		} else
			this.changedTranslations.put(text, newTranslation);
		
		// Button states are recomputed from the map after every change, so they always match the
		// pending entries for the current text and mail.
		saveTextButton.setEnabled(changedTranslations.containsKey(text));
		if(selectedTranslateEmail != null) {
			saveEmailButton.setEnabled(containsAny(changedTranslations.keySet(), selectedTranslateEmail.mail.getDescriptionTexts()));
			undoEmail.setEnabled(containsAny(changedTranslations.keySet(), selectedTranslateEmail.mail.getDescriptionTexts()));
		}
		undo.setEnabled(changedTranslations.containsKey(text));
		saveAllTextButton.setEnabled(!changedTranslations.isEmpty());
		saveAllEmailButton.setEnabled(!changedTranslations.isEmpty());
		textTable.refresh(text);
		emailTableViewer.refresh();

		saveToFile();
	}

	/**
	 * Drops only the selected text's pending change. The caller reloads the editors.
	 */
	private void undoChanges() {
		changedTranslations.remove(selectedText);
		saveTextButton.setEnabled((changedTranslations.containsKey(selectedText)));
		undo.setEnabled(changedTranslations.containsKey(selectedText));
		saveAllTextButton.setEnabled(!changedTranslations.isEmpty());
		saveAllEmailButton.setEnabled(!changedTranslations.isEmpty());
		textTable.refresh(selectedText);
		saveToFile();
	}

	/**
	 * Serializes the whole pending map with Util.fromObject and overwrites the file. open() reads
	 * it back with Util.toObject, so unsaved edits survive a restart. Write errors are logged.
	 */
	@SuppressWarnings("resource")
	private void saveToFile() {
		String value = Util.fromObject(changedTranslations);

		try {
			FileWriter writer = new FileWriter(file);
			writer.write(value);
			writer.close();
		} catch (IOException e) {
			Crash(e);
		}
	}

	/**
	 * Keeps the currently chosen source language if this text has it, falls back to the session's
	 * source language, and otherwise lets ViewerHandler.select choose. Setting the selection
	 * triggers the combo listener, which rebuilds the views through setFromLanguage.
	 */
	public void setText(Text text) {
		this.selectedText = text;
		this.keyLabel.setText(text.getKey());
		this.keyLabel.getParent().layout();

		Language lang = GUI.getSelection(fromLanguage);
		fromLanguage.setInput(text.getLanguages());
		if(text.getLanguages().contains(lang))
			fromLanguage.setSelection(new StructuredSelection(lang));
		else if(text.getLanguages().contains(selectedFromLanguage))
			fromLanguage.setSelection(new StructuredSelection(selectedFromLanguage));
		else
			ViewerHandler.select(fromLanguage);

		saveTextButton.setEnabled(changedTranslations.containsKey(selectedText));
		undo.setEnabled(changedTranslations.containsKey(selectedText));
	}

	/**
	 * Shows the source text, both raw and readable. The readable form fills placeholders from
	 * generateName when the text has tags. It then picks the editor content: the stored target
	 * translation, else the source text. A pending edit overrides this; a pending clear shows the
	 * source text in the chosen language. The TranslationControls are rebuilt from that content.
	 */
	private void setFromLanguage(Language language) {
		String raw = selectedText.get(language);

		format.setLang(language);

		this.fromTextRaw.setText(raw);

		CompositeNode compiled = new CompositeNode(raw, 0, false);
		Name name = new CompositeName();
		if(!compiled.isSimple())
			name = generateName(selectedText.getKey(), raw);
		String simple = name.format(raw);
		this.fromTextSimple.setText(simple);

		raw = selectedText.has(selectedToLanguage) ? selectedText.get(selectedToLanguage) : raw;
		if(this.changedTranslations.containsKey(selectedText)) {
			if(this.changedTranslations.get(selectedText) != null)
				raw = this.changedTranslations.get(selectedText);
			else
				raw = selectedText.get(language);
		}

		compiled = new CompositeNode(raw, 0, false);
		name = new CompositeName();
		if(!compiled.isSimple())
			name = generateName(selectedText.getKey(), raw);

		// If the raw tab is open, result is nulled, so translationModified reads the raw field.
		// That field is then filled directly, since the simplified editors are hidden there.
		if(textTranslationControls.folder.getSelectionIndex() == 0)
			textTranslationControls.build(selectedText, name, compiled);
		else {
			textTranslationControls.build(selectedText, name, compiled);
			textTranslationControls.result = null;
			textTranslationControls.raw.setText(raw);
		}
	}

	/**
	 * Builds sample values for the tag placeholders in raw. Values from an imported log entry come
	 * first. Any tag still lacking a value gets its first switch case if it is a switch, or else
	 * its own key. For example, an unlogged tag keyed count maps count to "count".
	 */
	private Name generateName(String textKey, String raw) {
		CompositeName name = new CompositeName();

		if(importedTranslations.containsKey(textKey)) {
			LoggedTranslation lt = importedTranslations.get(textKey);
			for(Map.Entry<String, String> entry : lt.name.entrySet())
				name.add(entry.getKey(), entry.getValue());
		}

		CompositeNode compiled = new CompositeNode(raw, 0, false);
		for(TagNode tn : compiled.getTagNodes()) {
			String key = tn.getKeyNode().realize(name).toString();
			if(name.get(key) == null)
				if(tn.isSwitch())
					name.add(key, tn.getSwitchNode().getKeys(name).get(0));
				else if(tn.isSimple())
					name.add(key, key);
				else
					name.add(key, key);
		}
		return name;
	}

	/**
	 * Defers building the translated string until it is asked for, so it always reflects the
	 * current contents of the editors it wraps.
	 */
	private interface TranslationResult {
		public String result();
	}

	/**
	 * Clears the grid and refills the editors while changing suppresses modify events. Plain text
	 * goes straight into the top editor, whose current text becomes the result. Structured text is
	 * handed to generateControl with grab set, so the top editor is reused.
	 */
	private TranslationResult generateTranslateControl(final CompositeNode compiled, final TranslationControls controls) {
		this.changing = true;
		TranslationResult result = null;

		controls.grid.clear();
		if(compiled.isSimple()) {
			controls.top.setText(compiled.getString());
			controls.top.setEnabled(true);
			controls.grid.getParent().layout();
			result = new TranslationResult() {
				@Override
				public String result() {
					return controls.top.getText();
				}
			};
		} else {
			result = generateControl(compiled, controls, controls.grid, true);
			controls.grid.getParent().layout();
		}

		this.changing = false;

		return result;
	}

	/**
	 * Walks the node's children. Plain strings are appended to the editor text. A tag whose string
	 * parts are all simple is inlined as its content and registered under a readable key. Any
	 * other tag is replaced by a __n__ placeholder, blue for composites and green for links, and
	 * gets a numbered row of sub-editors below. The result swaps each placeholder for its
	 * sub-editor's result.
	 */
	private TranslationResult generateControl(CompositeNode node, final TranslationControls controls, final ColumnGrid grid, boolean grab) {
		String text = "";

		List<Tuple<String, String>> simple_strings = new ArrayList<Tuple<String, String>>();
		List<Tuple<String, String>> composite_strings = new ArrayList<Tuple<String, String>>();
		List<Tuple<String, String>> link_strings = new ArrayList<Tuple<String, String>>();

		final List<TagNode> advanced = new ArrayList<TagNode>();


		Set<String> simple_keys = new HashSet<String>();

		for(NameNode n : node.getNodes()) {
			if(n.isString()) {
				StringNode sn = (StringNode) n;
				text = text + sn.getString();
			} else {
				TagNode tn = (TagNode) n;
				// A tag that is itself simple skips the loop and stays inline. Otherwise one
				// non-simple string part is enough to make it advanced.
				boolean simple = true;
				if(!tn.isSimple())
				for(StringNode sn : tn.getStringNodes())
					if(!sn.isSimple()) {
						advanced.add(tn);
						simple = false;
						break;
					}

				// A link is keyed by its title realised with the sample names, and other tags by
				// their sample value or, failing that, their key. Each pair tells the
				// FormatTextManager how to present that stretch of text.
				if(simple) {
					String content = tn.getString();
					String key = null;
					if(tn.isLink())
						key = tn.getTitleNode().realize(controls.name).toString();
					else
						key = Util.coalesceString(controls.name.get(tn.getKey()), tn.getKey());

					int i = 2;
					while(simple_keys.contains(key)) {
						if(key.matches("_\\d+$"))
							key.replaceAll("_\\d+$", "_" + i);
						else
							key += "_" + i;
					}
					simple_keys.add(key);

					text += content;
					simple_strings.add(Tuple.create(key, content));
				}
				else {
					// advanced tags become numbered placeholders, edited in their own controls below
					if(tn.isLink()) {
						// advanced.add ran before this point, so placeholders are 1-based. The
						// first advanced tag becomes __1__, matching the row label
						// advanced.indexOf(tn) + 1 and the replacement loop in result().
						text += "__" + advanced.size() + "__";
						link_strings.add(Tuple.create("" + advanced.size(), "__" + advanced.size() + "__"));
					} else {
						text += "__" + advanced.size() + "__";
						composite_strings.add(Tuple.create("" + advanced.size(), "__" + advanced.size() + "__"));
					}
				}
			}
		}

		// When the node consists of exactly one advanced tag, there is no surrounding text to
		// edit. At top level the main editor is emptied and disabled, and the tag's own controls
		// produce the result.
		boolean single = advanced.size() == 1 && node.getNodes().size() == 1;

		final FormatTextManager manager;
		TranslationResult result = null;

		if(single) {
			if(grab) {
				controls.top.setText("");
				controls.top.setEnabled(false);
			}
			result = generateControl(advanced.get(0), controls, grid);
		} else {
			// At top level the existing top editor is reused; it already reports edits through its
			// listener from create. Nested levels get a new editor in the grid, which needs its
			// own listener below.
			FormatTextManager editor = null;
			if(grab) {
				 editor = controls.top;
				 controls.top.setEnabled(true);
			} else
				editor = grid.createControl(FormatTextManager.class, SWT.BORDER | SWT.WRAP, false);

			manager = editor;

			manager.clearStrings();
			manager.setStrings(simple_strings);

			manager.setStrings(composite_strings, blue);
			manager.setStrings(link_strings, green);

			// Prints the text that the editor rejected before rethrowing the exception.
			try {
				manager.setText(text);
			} catch (IllegalArgumentException e) {
				System.err.println(text);
				throw e;
			}

			if(!grab) {
				editor.addModifyListener(new ModifyListener() {
					@Override
					public void modifyText(ModifyEvent e) {
						controls.translationModified();
					}
				});
			}

			// Each advanced tag gets a row: a small coloured badge with its number, then a column
			// holding the tag's own controls.
			final Map<TagNode, TranslationResult> results = new HashMap<TagNode, TranslationResult>();

			for(TagNode tn : advanced) {
				RowGrid rg = grid.createControl(RowGrid.class, SWT.NONE, false);
				ColumnGrid cg = rg.createControl(ColumnGrid.class, SWT.BORDER, false, 24);
				cg.createControl(CLabel.class, SWT.NONE, true);
				CLabel label = cg.createControl(CLabel.class, SWT.NONE, false);
				label.setText("" + (advanced.indexOf(tn) + 1));
				cg.createControl(CLabel.class, SWT.NONE, true);

				if(tn.isLink())
					cg.setBackground(green);
				else
					cg.setBackground(blue);
				cg = rg.createControl(ColumnGrid.class, SWT.NONE, true);

				results.put(tn, generateControl(tn, controls, cg));
			}

			// For example, editor text "Total: __1__" with a plural sub-editor yielding <'n'
			// plural='item|items'> returns "Total: <'n' plural='item|items'>". quoteReplacement
			// keeps $ and \ in sub-results literal.
			result = new TranslationResult() {
				@Override
				public String result() {
					String result = manager.getText();
					for(int i = 0; i < advanced.size(); i++)
						result = result.replaceAll("__" + (i + 1) + "__", Matcher.quoteReplacement(results.get(advanced.get(i)).result()));
					return result;
				}
			};
		}

		if(grab)
			grid.getParent().layout();

		return result;
	}

	/**
	 * Chooses editors by tag type and returns a result that re-emits the tag in raw syntax. Links
	 * get title and url editors and yield <link='url' title='title'>. Switches, plurals and
	 * boolean tags get one editor per branch. Any other tag gets no editor and yields an empty
	 * string.
	 */
	private TranslationResult generateControl(final TagNode tn, final TranslationControls controls, final ColumnGrid cg) {
		if(tn.isLink()) {
			final CompositeNode title = tn.getTitleNode();
			final CompositeNode link = tn.getLinkNode();

			RowGrid rg = cg.createControl(RowGrid.class, SWT.NONE, false);
			ColumnGrid grid = rg.createControl(ColumnGrid.class, SWT. NONE, true, 150);
			CLabel label = grid.createControl(CLabel.class, SWT.CENTER, false);
			setBold(label);
			label.setText("Link title:");
			final TranslationResult titleResult = generateControl(title, controls, grid, false);

			grid = rg.createControl(ColumnGrid.class, SWT. NONE, true, 150);
			label = grid.createControl(CLabel.class, SWT.CENTER, false);
			setBold(label);
			label.setText("Link url:");
			final TranslationResult linkResult = generateControl(link, controls, grid, false);


			// The url is written before the title, whatever their order was in the source.
			return new TranslationResult() {
				@Override
				public String result() {
					return String.format("<link='%s' title='%s'>", linkResult.result(), titleResult.result());
				}
			};
		} if(tn.isSwitch()) {
			// One editor per case, labelled with the case key realised through the sample names,
			// plus an "(other):" editor when a default exists. For example, cases a and b with
			// default d give <'key' switch='a=>A|b=>B|D'>. Without a default, the trailing '|' is
			// cut off. Cases are emitted in the iteration order of the results map.
			final SwitchNode sn = tn.getSwitchNode();
			RowGrid rg = cg.createControl(RowGrid.class, SWT.NONE, false);
			Map<CompositeNode, CompositeNode> map = sn.getMap();

			final Map<CompositeNode, TranslationResult> results = new HashMap<CompositeNode, TranslationResult>();

			for(CompositeNode key : map.keySet()) {
				ColumnGrid grid = rg.createControl(ColumnGrid.class, SWT.NONE, true, 150);
				CLabel label = grid.createControl(CLabel.class, SWT.CENTER, false);
				setBold(label);
				label.setText(key.realize(controls.name) + ":");

				CompositeNode cn = map.get(key);
				results.put(key, generateControl(cn, controls, grid, false));
			}

			TranslationResult defaultTranslation = null;

			if(sn.hasDefaultValue()) {
				ColumnGrid grid = rg.createControl(ColumnGrid.class, SWT.NONE, true, 150);
				CLabel label = grid.createControl(CLabel.class, SWT.CENTER, false);
				setBold(label);
				label.setText("(other):");


				CompositeNode cn = sn.getDefaultNode();
				defaultTranslation = generateControl(cn, controls, grid, false);
			}

			final TranslationResult defaultValue = defaultTranslation;

			return new TranslationResult() {
				@Override
				public String result() {
					String result = "<'";

					result += tn.getKey() + "' ";
					result += "switch='";

					for(CompositeNode key : results.keySet())
						result += key.getString() + "=>" + results.get(key).result() + "|";

					if(defaultValue != null) {
						result += defaultValue.result();
					} else
						result = result.substring(0, result.length() - 1);

					return result + "'>";
				}
			};
		} else if(tn.isPlural()) {
			// One editor per plural form. All but the last are labelled 1:, 2:, and so on; the
			// last reads "N+ or 0:". For example, two forms give "1:" and "2+ or 0:", and the
			// result is <'key' plural='one|many'>.
			final PluralNode pn = tn.getPluralNode();

			RowGrid rg = cg.createControl(RowGrid.class, SWT.NONE, false);

			List<CompositeNode> nodes = pn.getNodes();
			final List<TranslationResult> results = new ArrayList<FancyTranslationDialog.TranslationResult>();
			for(int i = 0; i < nodes.size(); i++) {
				ColumnGrid grid = rg.createControl(ColumnGrid.class, SWT.NONE, true, 150);
				CLabel label = grid.createControl(CLabel.class, SWT.CENTER, false);
				setBold(label);

				if(i < nodes.size() - 1) {
					label.setText((i+1) + ":");
				} else
					label.setText((i+1) + "+ or 0:");
				results.add(generateControl(nodes.get(i), controls, grid, false));
			}

			return new TranslationResult() {
				@Override
				public String result() {
					String result = "<'";
					result += tn.getKey() + "' ";
					result += "plural='";

					for(TranslationResult tr : results)
						result += tr.result() + "|";

					result = result.substring(0, result.length() - 1);
					return result + "'>";
				}
			};
		} else if(tn.isBoolean()) {
			// Only the else, pre and post parts that contain a non-simple string node get an
			// editor. Each part is added at most once, because of the break. Parts without such a
			// node get no editor and are left out of the rebuilt tag. Emitted parts follow the
			// iteration order of the results map.
			RowGrid rg = cg.createControl(RowGrid.class, SWT.NONE, false);
			Map<String, TranslationResult> results = new HashMap<String, TranslationResult>();

			NameNode en = tn.getElseNode();
			for(StringNode sn : en.getStringNodes())
				if(!sn.isSimple()) {
					ColumnGrid grid = rg.createControl(ColumnGrid.class, SWT.NONE, true, 150);
					CLabel label = grid.createControl(CLabel.class, SWT.NONE, false);
					setBold(label);
					label.setText("if NOT " + tn.getKeyNode().realize(controls.name) + ":");

					results.put("else", generateControl((CompositeNode) en, controls, grid, false));
					break;
				}

			NameNode pon = tn.getPostNode();
			NameNode pre = tn.getPreNode();
			for(StringNode sn : pre.getStringNodes())
				if(!sn.isSimple()) {
					ColumnGrid grid = rg.createControl(ColumnGrid.class, SWT.NONE, true, 150);
					CLabel label = grid.createControl(CLabel.class, SWT.NONE, false);
					setBold(label);
					label.setText("before " + tn.getKeyNode().realize(controls.name) + ":");

					results.put("pre", generateControl((CompositeNode) pre, controls, grid, false));
					break;
				}
			for(StringNode sn : pon.getStringNodes())
				if(!sn.isSimple()) {
					ColumnGrid grid = rg.createControl(ColumnGrid.class, SWT.NONE, true, 150);
					CLabel label = grid.createControl(CLabel.class, SWT.NONE, false);
					setBold(label);
					label.setText("after " + tn.getKeyNode().realize(controls.name) + ":");

					results.put("post", generateControl((CompositeNode) pon, controls, grid, false));
					break;
				}

			return new TranslationResult() {
				@Override
				public String result() {
					String result = "<'";
					result += tn.getKey() + "' ";

					if(tn.hasFormat())
						result += "format=" + tn.getFormatNode().getString() + "' ";

					for(String key : results.keySet())
						result += key + "='" + results.get(key).result() + "' ";

					return result + ">";
				}
			};
		}

		return new TranslationResult() {
			@Override
			public String result() {
				return "";
			}
		};
	}

	/**
	 * Left empty so the dialog has no OK or Cancel buttons. Edits are committed through the Save
	 * buttons instead.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite arg0) {
	}

	/**
	 * Indexes the logged translations by text key for the table filter and for generateName.
	 */
	public void setTranslationLog(List<LoggedTranslation> log) {
		importedTranslations = Util.mapUnique(log, new Util.Mapper<String, LoggedTranslation>() {
			@Override
			public String map(LoggedTranslation thing) {
				return thing.key;
			}
		});
	}

	/**
	 * Asks for the languages and an optional log file before building any widgets, because
	 * createDialogArea reads selectedToLanguage. A log that cannot be read is only printed.
	 * Unsaved edits for the target language are restored from its file; an empty file is skipped,
	 * and any failure, including an Error, is logged, leaving the map empty. A missing file is
	 * created empty. Only then does super.open() build and show the dialog.
	 */
	@Override
	public int open() {
		OpenFancyTranslationDialog openDialog = new OpenFancyTranslationDialog(getShell());
		openDialog.setBlockOnOpen(true);
		openDialog.open();

		this.selectedFromLanguage = openDialog.fromLanguage;
		this.selectedToLanguage = openDialog.toLanguage;

		try {
			this.setTranslationLog(TranslationCollector.readFromFile(openDialog.filename));
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.file = new File("translations_" + selectedToLanguage.getId());
		if(file.exists()) {
			FileInputStream input;
			try {
				input = new FileInputStream(file);

				String data = Util.readStream(input);
				input.close();
				if(!data.isEmpty())
					changedTranslations = (HashMap<Text, String>) Util.toObject(data);
				
			} catch (FileNotFoundException e) {
				Crash(e);
			} catch (IOException e) {
				Crash(e);
			} catch(Exception e) {
				Crash(e);
			} catch(java.lang.Error e) {
				Crash(e);
			}
		} else
			try {
				file.createNewFile();
			} catch (IOException e) {
				Crash(e);
			}

		return super.open();
	}

	/**
	 * Developer entry point: connects a developer client context, opens the database, shows the
	 * login dialog, logs the user in, then opens this dialog. The numbered prints mark each step's
	 * progress on stdout.
	 */
	public static void main(String[] args) {
		Display.getDefault();
		DeveloperClientContext context = new DeveloperClientContext();
		context.open("devserver.example", 9001);

		Context.setContext(context);

		Database.open();

		System.out.println("1");
		System.out.println("2");
		LoginDialog ld = new LoginDialog(Display.getDefault().getActiveShell());
		System.out.println("3");
		ld.open();
		System.out.println("4");
		ld.loginUser();
		System.out.println("5");
		FancyTranslationDialog d = new FancyTranslationDialog(null);
		System.out.println("6");
		d.open();
	}
	
	/**
	 * A two-tab editor. The simplified tab uses the top editor plus a grid of sub-editors; the raw
	 * tab uses the raw editor. result is set while the simplified tab is active and null on the
	 * raw tab, and translationModified uses that to decide where the current translation comes
	 * from. Switching tabs converts between the two forms.
	 */
	private class TranslationControls {

		public TabFolder folder;
		public FormatTextManager top;
		public FormatTextManager raw;
		public ColumnGrid grid;
		public TranslationResult result;
		public Name name;
		private Text text;

		public void create(ColumnGrid cg, boolean grab, boolean internalScroll) {
			// When grab is true, the folder takes the remaining height (size -1), as each email
			// line editor does. Otherwise it is fixed at 75.
			folder = cg.createControl(ColumnGrid.class, SWT.NONE, false).createControl(TabFolder.class, SWT.NONE, grab, grab ? -1 : 75);
			TabItem tab = new TabItem(folder, SWT.NONE);
			tab.setText("Simplified structure");
			top = new FormatTextManager(folder, SWT.V_SCROLL | SWT.WRAP);
			tab.setControl(top);

			top.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					translationModified();
				}
			});

			tab = new TabItem(folder, SWT.NONE);
			tab.setText("Raw translation");

			raw = new FormatTextManager(folder, SWT.V_SCROLL | SWT.WRAP);
			raw.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					translationModified();
				}
			});
			tab.setControl(raw);

			// With internalScroll, the sub-editor grid sits in its own vertical ScrolledComposite.
			// Without it, the grid is placed directly in the parent, which email lines use because
			// emailGrid already scrolls.
			if(internalScroll) {
				ScrolledComposite sc = cg.createControl(ScrolledComposite.class, SWT.V_SCROLL, !grab);
				grid = new ColumnGrid(sc, SWT.NONE);
				sc.setContent(grid);
			} else
				grid = cg.createControl(ColumnGrid.class, SWT.NONE, !grab);
			// Moving to the simplified tab re-parses the raw text and rebuilds the sub-editors.
			// Moving to the raw tab writes the rebuilt string into the raw editor, so edits carry
			// over in both directions.
			folder.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					TabItem ti = (TabItem) e.item;
					int index = ti.getParent().indexOf(ti);
					if(index == 0) {
						CompositeNode node = new CompositeNode(raw.getText(), 0, false);
						result = generateTranslateControl(node, TranslationControls.this);
						grid.setVisible(true);
					} else {
						grid.setVisible(false);
						raw.setText(result.result());
						result = null;
					}
				}
			});
		}

		/**
		 * Ignored during programmatic rebuilds. Otherwise it reports the current translation, from
		 * the structured editors or the raw field, as the pending value for this control's text.
		 */
		public void translationModified() {
			if(changing)
				return;

			String newTranslation = null;

			if(result != null)
				newTranslation = result.result();
			else
				newTranslation = raw.getText();

			setNewTranslation(this.text, newTranslation);
		}
		
		/**
		 * Must run before any edit is reported, because translationModified passes this.text to
		 * setNewTranslation.
		 */
		public void build(Text text, Name name, CompositeNode compiled) {
			this.text = text;
			this.name = name;
			this.result = generateTranslateControl(compiled, TranslationControls.this);
		}
		
	}
	/**
	 * Turns a mail description into a form, line by line. A line with a [[key]] tag gets a
	 * translation editor for that static text. The first other line after an editor, or at the
	 * start, becomes a bold heading unless it starts with "//". Later lines and "//" lines become
	 * grey indented notes with "//" removed. For example, "Greeting", "[[Mail.Hi]]", "Shown at
	 * top" gives a heading, an editor, then a heading again.
	 */
	private class EmailTranslationTemplate {
		public String name;
		private String[] descriptions;
		public SystemMail mail;
		
		public EmailTranslationTemplate(SystemMail object) {
			descriptions = coalesce(object.getDescription(),"").split("\n");
			name = object.getName();
			
			this.mail = object;
		}

		public void build(ColumnGrid emailGrid) {
			// Redraw is paused while the grid is emptied and refilled, avoiding visible flicker,
			// and resumed after layout.
			stack.setRedraw(false);
			emailGrid.clear();
			
			boolean firstRow = true;
			// Unlike the designer's pattern, this has no lookbehind, and only the first tag on a
			// line is used.
			Pattern p = Pattern.compile("\\[\\[(?<key>.*?)(?:::(?<defaultTranslation>.*?))?\\]\\]");
			
			for(String row : descriptions) {
				row = row.trim();
				Matcher m = p.matcher(row);
				if(m.find()) {
					Text text = TextImpl.getStatic(m.group("key"));
					createTranslationControl(emailGrid, text);
					firstRow = true;
				} else if(!row.isEmpty()){
					if(firstRow && !row.startsWith("//")) {
						firstRow = false;
						
						CLabel label = emailGrid.createControl(CLabel.class, SWT.NONE, false);
						label.setText(row);
						GUI.setMedium(label);
						GUI.setBold(label);
					} else {
						Label label = emailGrid.createControl(Label.class, SWT.WRAP, false);
						label.setText(row.replaceAll("//", ""));
						GridData data = (GridData) label.getLayoutData();
						data.horizontalIndent = 8;
						GUI.setGray(label);
					}
				}
			}
			emailGrid.getParent().layout();
			stack.setRedraw(true);
		}

		/**
		 * The editor starts from the stored target translation, or else the text's default value.
		 * A pending edit overrides it, and a pending clear shows the source-language text.
		 */
		private void createTranslationControl(ColumnGrid emailGrid, Text text) {
			final TranslationControls controls = new TranslationControls();
			controls.create(emailGrid, true, false);

			String raw = text.has(selectedToLanguage) ? text.get(selectedToLanguage) : text.get();
			if(changedTranslations.containsKey(text)) {
				if(changedTranslations.get(text) != null)
					raw = changedTranslations.get(text);
				else
					raw = text.get(selectedFromLanguage);
			}

			CompositeNode compiled = new CompositeNode(raw, 0, false);
			Name name = new CompositeName();
			if(!compiled.isSimple())
				name = generateName(text.getKey(), raw);
			
			controls.build(text, name, compiled);
		}
	}

}
