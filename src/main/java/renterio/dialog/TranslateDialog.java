/*
 * A tool for editing translations. The left column lists every collected Text with buttons to
 * clear, load, print, refresh and flush the text cache. The right column shows the selected key,
 * its name paths, a language combo, an editor for the stored format and a read-only rendering.
 * Choosing a text goes through setNameText and choosing a language goes through setLanguage. Both
 * then call update, which loads the stored format into the editor and renders it with refresh.
 * Losing focus in the editor runs setTranslation, which writes the text back only when it changed.
 * Both selection and lang must be set before anything is loaded or written.
 */
package renterio.dialog;

import common.T;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.Taint;
import common.cache.Taints;
import common.name.Format;
import common.name.Name;
import common.name.NameImpl;
import common.name.NameText;
import common.name.composite.CompositeName;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import modules.common.iface.Language;
import modules.common.impl.LanguageImpl;
import modules.common.impl.TextImpl;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.RowGrid;
import renterio.SelectionChangedListener;
import renterio.providers.content.EntityProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.util.GUI;

public class TranslateDialog extends TitleAreaDialog {
	/**
	 * Wraps one Text for the list. Only NameText instances have name data: get returns null and
	 * getName returns an empty NameImpl for other texts, so those show no paths in the table.
	 */
	private class ThingToTranslate {
		private modules.common.iface.Text text;

		public ThingToTranslate(modules.common.iface.Text text) {
			this.text = text;
		}

		private boolean isNameText() {
			return text instanceof NameText;
		}

		private NameText getNameText() {
			return (NameText) text;
		}

		public String getKey() {
			return text.getKey();
		}

		public String get(String key) {
			if (isNameText())
				return getNameText().getName().get(key);

			return null;
		}

		public Name getName() {
			if (isNameText())
				return getNameText().getName();

			return new NameImpl();
		}

		public String translate(Language lang) {
			return text.get(lang);
		}

		public void set(Language lang, String translation) {
			text.set(lang, translation);
		}
	}

	@Taint
	public static final Query removeText = new Query(TranslateDialog.class, 0, "SELECT public.deleteStaticText('%s')");

	private static final Query getStaticTexts = new Query(TranslateDialog.class, 1, "SELECT * FROM staticTexts");

	/**
	 * Matches one angle-bracket tag made of whitespace, post, pre, key, format, plural and else
	 * attributes, quoted names, or single characters.
	 */
	protected static Pattern p = Pattern.compile("<(?:\\s+|post='((?:<'[^']+'>|[^'])+)'|pre='((?:<'[^']+'>|[^'])+)'|key='([^']+)'|format='([^']+)'|plural='([^']+)'|else='((?:<'[^']+'>|[^'])*)'|'([^'>]+)'|([^<'>]))+>");
	/**
	 * Same shape as p, but delimited by <* and *> and without the plural attribute.
	 */
	private static Pattern p2 = Pattern.compile("<\\*(?:\\s+|post='((?:<'[^']+'>|[^'])+)'|pre='((?:<'[^']+'>|[^'])+)'|key='([^']+)'|format='([^']+)'|else='((?:<'[^']+'>|[^'])*)'|'([^'>]+)'|([^<'>]))+\\*>");

	private Color blue;
	private Color red;

	private CLabel original;

	private ComboViewer language;
	private TableViewer nameTable;

	private StyledText translation;
	private Text result;
	private ListViewer textList;

	/**
	 * The text currently being edited; it stays null until a list item is chosen, and update and
	 * setTranslation do nothing while it is null.
	 */
	private ThingToTranslate selection;
	private Language lang;

	public TranslateDialog(Shell parentShell) {
		super(parentShell);

		setBlockOnOpen(true);

		blue = GUI.SWTColor(SWT.COLOR_BLUE);
		red = GUI.SWTColor(SWT.COLOR_RED);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		RowGrid rg = new RowGrid(parent, SWT.NONE);

		ColumnGrid cg = rg.createControl(ColumnGrid.class, SWT.NONE, false, 250);

		textList = cg.createViewer(ListViewer.class, SWT.V_SCROLL | SWT.BORDER, false, 350);
		textList.setContentProvider(new IStructuredContentProvider() {
			public Object[] getElements(Object input) {
				// Each call builds new wrappers; ThingToTranslate does not override equals, so the
				// HashSet keeps one wrapper for each Text in the input set.
				Set<ThingToTranslate> ts = new HashSet<ThingToTranslate>();

				// The viewer input must be a Set of Text, as passed from TextCollector.getTexts.
				for (modules.common.iface.Text t : (Set<modules.common.iface.Text>) input) {
					ts.add(new ThingToTranslate(t));
				}

				return ts.toArray();
			}

			public void dispose() {
			}

			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}
		});
		textList.setLabelProvider(new StandardLabelProvider() {
			public String getText(Object object) {
				// Labels read like "key (NameText)", and the default ViewerSorter orders the list
				// by this label.
				return (((ThingToTranslate) object).getKey()) + " (" + ((ThingToTranslate) object).text.getClass().getSimpleName() + ")"; 
			}
		});
		textList.setInput(modules.common.iface.Text.TextCollector.getTexts());
		textList.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				setNameText((ThingToTranslate) ((StructuredSelection) textList.getSelection()).getFirstElement());
			}
		});
		textList.setSorter(new ViewerSorter());
		textList.getList().addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent event) {
				// Delete removes the selected text's key through the database
				// function.
				if (event.character == SWT.DEL) {
					ThingToTranslate nt = (ThingToTranslate) ((StructuredSelection) textList.getSelection()).getFirstElement();

					if (nt != null) {
						// quoteLiteral doubles single quotes, so a key such as it's is sent as
						// it''s and stays one string literal.
						removeText.runQuery(quoteLiteral(nt.getKey()));
					}

					textList.refresh();
				}
			}

			public void keyReleased(KeyEvent event) {
			}
		});

		Button b = cg.createControl(Button.class, SWT.NONE, false);
		b.setText(T.T("Rensa alla"));
		b.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// Clears the shared collector and redraws the list, which also empties it for any
				// other user of TextCollector.
				modules.common.iface.Text.TextCollector.clear();
				textList.refresh();
			}
		});

		b = cg.createControl(Button.class, SWT.NONE, false);
		b.setText(T.T("Ladda in alla texter"));
		b.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// Builds a NameText for each row's name over one shared NameImpl and a new Format,
				// then refreshes the list.
				DataSet ds = getStaticTexts.runQuery();

				NameImpl n = new NameImpl();

				while (ds.next()) {
					String name = ds.getString("name");

					ds.getInt("textid");
					
					new NameText(n, new Format(), name, true);
				}
			
				textList.refresh();
			}
		});

		b = cg.createControl(Button.class, SWT.NONE, false);
		b.setText(T.T("Skriv ut lista till konsollen"));
		b.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// Iterates over a copy so that the loop walks a fixed snapshot of the collected
				// texts.
				for (modules.common.iface.Text text : new LinkedHashSet<modules.common.iface.Text>(modules.common.iface.Text.TextCollector.getTexts())) {
					String key = text.getKey();

					String format = TextImpl.getStatic(text.getKey()).get(lang);
					String format_en = TextImpl.getStatic(text.getKey()).get(LanguageImpl.english());
					String format_nb = TextImpl.getStatic(text.getKey()).get((Language) LanguageImpl.getByCode.getEntity("nb"));
					
					String example = text.get(lang);

					// Each field is wrapped in double quotes, with inner double quotes turned into
					// single quotes, so a value of He said "hi" becomes "He said 'hi'" and cannot
					// break the quoting.
					format = "\"" + format.replace("\"", "'") + "\"";
					format_en = "\"" + format_en.replace("\"", "'") + "\"";
					format_nb = "\"" + format_nb.replace("\"", "'") + "\"";
					example = "\"" + example.replace("\"", "'") + "\"";
					
					// Writes one semicolon-separated line per text: key, format in the chosen
					// language, English format, the format for code nb, and the rendered example,
					// ending in CRLF.
					System.out.print(key + ";" + format + ";" + format_en + ";" + format_nb + ";" + example + "\r\n");
				}
			}
		});

		b = cg.createControl(Button.class, SWT.NONE, false);
		b.setText(T.T("Uppdatera"));
		b.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				textList.refresh();
			}
		});

		b = cg.createControl(Button.class, SWT.NONE, false);
		b.setText(T.T("Rensa cache"));
		b.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// Sends a clear for the text cache key through CacheManager.
				CacheManager.me().broadcastClear(new CacheKey(Taints.text));
			}
		});

		cg = rg.createControl(ColumnGrid.class, SWT.NONE, false, 700);

		original = cg.createControl(CLabel.class, SWT.CENTER, false);
		GUI.setBold(original);

		nameTable = cg.createViewer(TableViewer.class, SWT.BORDER, true, 100);

		TableColumn tc = new TableColumn(nameTable.getTable(), SWT.NONE);
		tc.setWidth(150);
		tc.setText("Path");

		tc = new TableColumn(nameTable.getTable(), SWT.NONE);
		tc.setWidth(150);
		tc.setText("Value");

		nameTable.getTable().setHeaderVisible(true);

		nameTable.setLabelProvider(new ITableLabelProvider() {
			public Image getColumnImage(Object element, int columnIndex) {
				return null;
			}

			public String getColumnText(Object object, int column) {
				if (column == 0)
					return "" + object; 
				
				// The Value column looks the path up in the selected text's name, which gives null
				// for texts that are not NameText.
				return selection.get("" + object);
			}

			public void addListener(ILabelProviderListener listener) {
			}

			public void dispose() {
			}

			public boolean isLabelProperty(Object element, String property) {
				return false;
			}

			public void removeListener(ILabelProviderListener listener) {
			}
		});
		nameTable.setContentProvider(new IStructuredContentProvider() {
			public Object[] getElements(Object object) {
				// Rows are the key set of a CompositeName or NameImpl; any other input gives an
				// empty table.
				if (object instanceof CompositeName)
					return ((CompositeName) object).keySet().toArray();
				else if (object instanceof NameImpl)
					return ((NameImpl) object).keySet().toArray();
				else {
					List<String> paths = new ArrayList<String>();

					return paths.toArray();
				}
			}

			public void dispose() {
			}

			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}
		});
		nameTable.addSelectionChangedListener(new SelectionChangedListener<String>() {
			public void selectionChanged(String object) {
				if (object == null)
					return;

				String text = translation.getText();

				Point selection = translation.getSelection();

				// Clicking a path replaces the editor's selected range with <'path'> and places
				// the caret after it. For example, path team inserted at caret 5 adds 8
				// characters, and the caret moves to 5 + 4 + 4 = 13, where 4 is the length of the
				// delimiters <' and '>.
				String before = text.substring(0, selection.x);
				String after = text.substring(selection.y, text.length());
				String string = before + "<'" + object + "'>" + after;
				translation.setText(string);
				translation.setFocus();
				translation.setSelection(selection.x + object.length() + 4, selection.x + object.length() + 4);
			}
		});
		nameTable.setSorter(new ViewerSorter());

		language = cg.createViewer(ComboViewer.class, SWT.READ_ONLY, false);
		language.setContentProvider(new EntityProvider<Language>(Language.class, LanguageImpl.getAll));
		language.setLabelProvider(new NameableLabelProvider("<'name'> (<'code'>)", language));
		// A new Object serves as input so the viewer asks the EntityProvider for the languages of
		// LanguageImpl.getAll.
		language.setInput(new Object());
		language.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				setLanguage((Language) ((StructuredSelection) language.getSelection()).getFirstElement());
			}
		});

		translation = cg.createControl(StyledText.class, SWT.WRAP | SWT.V_SCROLL | SWT.BORDER, true, 200);
		GUI.setMedium(translation);
		translation.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				findStyleRanges();
			}
		});
		translation.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				// Edits are committed only when the editor loses focus; setTranslation then skips
				// unchanged text.
				setTranslation(translation.getText());
			}
		});

		result = cg.createControl(Text.class, SWT.WRAP | SWT.V_SCROLL | SWT.BORDER | SWT.READ_ONLY, true, 200);
		GUI.setMedium(result);

		return rg;
	}

	/**
	 * A null argument, as when the list selection is cleared, leaves the current selection and the
	 * right-hand panes unchanged.
	 */
	private void setNameText(ThingToTranslate ttt) {
		if (ttt == null)
			return;

		selection = ttt;

		original.setText(ttt.getKey());
		nameTable.setInput(ttt.getName());
		nameTable.refresh();

		update();
	}

	private void setLanguage(Language language) {
		if (language == null)
			return;

		lang = language;

		update();
	}

	/**
	 * Replaces the editor content with the stored format for the selected key and language,
	 * discarding uncommitted edits, then re-renders the result.
	 */
	public void update() {
		if (lang == null || selection == null)
			return;

		String translatedFormatString = TextImpl.getStatic(selection.getKey()).get(lang);
		translation.setText(translatedFormatString);
		refresh();
	}

	/**
	 * Renders the selected text in the chosen language into the read-only result field.
	 */
	public void refresh() {
		result.setText(selection.translate(lang));
	}

	public void setTranslation(String translation) {
		if (lang == null || selection == null)
			return;

		String translatedFormatString = TextImpl.getStatic(selection.getKey()).get(lang);
		// Compares against the stored format so a focus change without edits does not call set or
		// re-render.
		if (!translatedFormatString.equals(translation)) {
			selection.set(lang, translation);
			refresh();
		}
	}

	/**
	 * Doubles single quotes, and a null value stays null.
	 */
	private static String quoteLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
	}

	public void findStyleRanges() {
	}
}
