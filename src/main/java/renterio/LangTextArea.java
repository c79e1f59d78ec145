/*
 * A tabbed editor for one message in several languages, with one tab and one FormatTextManager per
 * language. The constructor builds the tab folder, a hidden preview button, a hidden help button
 * and an empty-translation warning label, then reads the languages from the cup; an AsyncTask's
 * updateGUI step creates the tabs. Edits reach callers in two ways: on every change they go into
 * textMap, and on focus loss they go into the bound Text object if one is set. Labels, maximum
 * length, attachment path and focus listeners are kept in fields, so createLanguage applies them
 * to tabs built later as well as to existing ones.
 */
package renterio;

import com.google.common.base.Function;

import common.T;
import common.Tuple;
import common.context.Context;
import common.ftp.FilePath;
import common.log.Logga;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.iface.Language;
import modules.common.iface.Text;
import modules.common.impl.LanguageImpl;
import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

import renterio.async.AsyncTask;
import renterio.dialog.BrowserDialog;
import renterio.util.GUI;

/**
 * Meddelande till olika språk
 */
public class LangTextArea extends Composite {
	private TabFolder folder;
	/**
	 * Maps each language to the editor in its tab; entries are added by createLanguage.
	 */
	private Map<Language, FormatTextManager> texts = new HashMap<Language, FormatTextManager>();
	/**
	 * Tab of the default language; it is selected after the tabs are built.
	 */
	private TabItem swe;
	/**
	 * Set by setText(Text). When non-null, focus loss writes edits back into it, and rebuilding
	 * the tabs restores content from it in preference to textMap.
	 */
	private modules.common.iface.Text text;
	private DropDownHyperlink link;
	private List<Tuple<String, String>> labelList;
	/**
	 * An empty editor removes its language's key, so a missing key means that language has no
	 * translation.
	 */
	private Map<Language, String> textMap = new HashMap<Language, String>();
	private Button previewButton;
	/**
	 * Set by setPreviewAction; the preview button is only made visible by that call.
	 */
	private Runnable previewAction;
	private Cup cup;
	private Language defLanguage;
	private List<Language> languages;
	private HelpButton helpButton;
	/**
	 * Applied to new tabs only when greater than zero.
	 */
	private int maximumLength;
	/**
	 * Combined with the enabled state: an editor is editable only when both are true.
	 */
	private boolean editable = true;
	private CLabel emptyWarningLabel;
	/**
	 * Kept so that tabs created after addFocusListener also receive the listeners.
	 */
	private List<FocusListener> focusListeners = new ArrayList<>();
	/**
	 * When set, replaces the default "attachments" path in every tab.
	 */
	private FilePath attachmentPath;

	public LangTextArea(Composite parent, int type) {
		super(parent, type | 2);

		FormLayout fl = new FormLayout();
		fl.marginHeight = 0;
		fl.marginWidth = 0;
		fl.spacing = 0;
		setLayout(fl);

		folder = new TabFolder(this, 2);

		previewButton = new Button(this, SWT.NONE);
		previewButton.setText(T.T("Förhandsgranska"));
		FormData fd = new FormData();
		// Pinned 25 px from the right and 27 px from the top, and raised above the folder so the
		// tabs do not cover it.
		fd.right = new FormAttachment(100, -25);
		fd.top = new FormAttachment(0, 27);
		previewButton.setLayoutData(fd);
		previewButton.moveAbove(folder);
		previewButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				previewAction.run();
			}
		});
		previewButton.setVisible(false);

		helpButton = new HelpButton(this);
		fd = new FormData();
		fd.right = new FormAttachment(100, -2);
		fd.top = new FormAttachment(0, 2);
		helpButton.setLayoutData(fd);
		helpButton.moveAbove(folder);
		helpButton.setVisible(false);

		// When the international module is in use, English is added to the cup's language list if
		// it is not already there.
		cup = Context.getContext().getCup();
		defLanguage = cup.getDefaultLanguage();
		languages = cup.getLanguages();
		if (cup.uses(Cup.Modules.international) && !languages.contains(LanguageImpl.english()))
			languages.add(LanguageImpl.english());

		emptyWarningLabel = new CLabel(this, SWT.NONE);
		emptyWarningLabel.setBackground(GUI.SWTColor(GUI.RGB_YELLOW));
		emptyWarningLabel.setText(T.T("Lämna översättningen tom så används texten på X", defLanguage.getName().get("name")));
		emptyWarningLabel.setVisible(false);
		emptyWarningLabel.moveAbove(folder);

		FormData data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.bottom = new FormAttachment(100, 0);
		folder.setLayoutData(data);

		data = new FormData();
		// Floats over the bottom of the folder: 10 px up from the bottom, 10 px in from the left
		// and 30 px in from the right.
		data.bottom = new FormAttachment(100, -10);
		data.left = new FormAttachment(0, 10);
		data.right = new FormAttachment(100, -30);
		emptyWarningLabel.setLayoutData(data);

		// The tabs are created in the updateGUI step and runTask does nothing; the disposal check
		// covers the case where the widget is already gone when that step runs.
		new AsyncTask() {
			@Override
			protected void updateGUI() {
				if (folder.isDisposed())
					return;

				for (TabItem item : folder.getItems())
					item.dispose();

				for (Language l : languages)
					createLanguage(l);

				// A bound Text takes priority over the map when filling the new editors.
				if (text != null)
					setText(text);
				else if (textMap != null)
					setText(textMap);

				folder.setSelection(swe);
				// The selected tab's control is sized to the folder's client area.
				swe.getControl().setBounds(folder.getClientArea());
			}

			@Override
			protected void runTask() {
			}
		}.start();
	}

	/**
	 * Builds one tab with its editor, configures the editor from the stored fields, and hooks up
	 * the focus, modify and tab-selection listeners that keep textMap, the Text and the warning
	 * label in step.
	 */
	private void createLanguage(final Language l) {
		final TabItem item = new TabItem(folder, SWT.NONE);
		item.setImage(GUI.loadImage("images/lang/" + l.getCode() + ".png", false));

		ColumnGrid grid = new ColumnGrid(folder, SWT.NONE);
		grid.setPack(false);
		grid.removeMargins();
		grid.removeSpacing();

		final FormatTextManager text = grid.createControl(FormatTextManager.class, SWT.WRAP | SWT.V_SCROLL, true);
		text.setEnabled(folder.getEnabled());
		text.setEditable(folder.getEnabled() && editable);
		if (labelList != null) {
			text.clearStrings();
			text.setStrings(labelList);
		}

		if (maximumLength > 0)
			text.setMaximumLength(maximumLength);

		try {
			// The default path is the cup's "attachments" folder. An IOException is logged through
			// Logga.Crash and the tab is still created; a path set through setAttachmentPath then
			// overrides the default.
			text.setAttachmentPath(new FilePath(Context.getContext().getCup(), "attachments"));
		} catch (final IOException e1) {
			Logga.Crash(e1);
		}
		if (attachmentPath != null)
			text.setAttachmentPath(attachmentPath);

		texts.put(l, text);

		for (FocusListener fl : focusListeners)
			text.addFocusListener(fl);

		((GridData) text.getLayoutData()).verticalIndent = 6;
		((GridData) text.getLayoutData()).horizontalIndent = 6;
		text.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// Writes back only when the editor differs from the stored value for this
				// language, so leaving an unchanged tab does not call set.
				if (LangTextArea.this.text != null && !text.getText().equals(LangTextArea.this.text.get(l)))
					LangTextArea.this.text.set(l, text.getText());
			}
		});

		text.addListener(SWT.Modify, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (textMap != null) {
					// The warning appears only while this tab is selected and it is not the first
					// tab, because index 0 never shows it; typing any text hides it again.
					if (text.getText().isEmpty()) {
						textMap.remove(l);
						if (folder.getSelection()[0] == item)
							emptyWarningLabel.setVisible(folder.getSelectionIndex() > 0);
					} else {
						textMap.put(l, text.getText());
						if (folder.getSelection()[0] == item)
							emptyWarningLabel.setVisible(false);
					}
				}

				// Forwards the event to the Modify listeners registered on this composite, so a
				// listener added to LangTextArea hears edits in any tab.
				for (Listener listener : getListeners(SWT.Modify))
					listener.handleEvent(event);
			}
		});

		folder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// When this tab is selected, the warning shows if the language has no entry and
				// the tab is not the first one.
				if (folder.getSelection()[0] == item)
					emptyWarningLabel.setVisible(!textMap.containsKey(l) && folder.getSelectionIndex() > 0);
			}
		});

		if (l.equals(defLanguage))
			swe = item;

		grid.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		item.setControl(grid);
	}

	@Override
	public void addFocusListener(FocusListener listener) {
		focusListeners.add(listener);
		for (FormatTextManager ftm : texts.values())
			ftm.addFocusListener(listener);
	}

	/**
	 * Returns the live map, not a copy, so later edits show up in it.
	 */
	public Map<Language, String> getText() {
		if (textMap == null)
			return new HashMap<Language, String>();

		return textMap;
	}

	public void setAttachmentPath(final FilePath path) {
		attachmentPath = path;
		for (final FormatTextManager manager : texts.values())
			manager.setAttachmentPath(path);
	}

	public void setMaximumLength(final int length) {
		maximumLength = length;
		for (final FormatTextManager manager : texts.values())
			manager.setMaximumLength(length);
	}

	public void setPreviewAction(final String buttonTitle, final String dialogTitle, final String dialogMessage,
			final Function<Language, String> urlFunction) {
		previewButton.setText(buttonTitle);
		previewButton.setVisible(true);
		previewAction = new Runnable() {

			@Override
			public void run() {
				if (folder.getSelectionIndex() > -1) {
					final Language lang = languages.get(folder.getSelectionIndex());
					final String url = urlFunction.apply(lang);
					final BrowserDialog bd = new BrowserDialog(getShell(), url, dialogTitle, dialogMessage);
					bd.open();
				}
			}
		};
	}

	public void setHelp(String url, String toolTipText) {
		helpButton.setUrl(url);
		helpButton.setToolTipText(toolTipText);
		helpButton.setVisible(true);
	}

	/**
	 * Languages not present in the Text get an empty editor.
	 */
	public void setText(Text text) {
		this.text = text;

		for (Language l : texts.keySet()) {
			if (text.has(l))
				texts.get(l).setText(text.get(l));
			else
				texts.get(l).setText("");
		}
	}

	public void setText(Map<Language, String> texts) {
		// The map is copied, so later changes to the caller's map are not seen here.
		textMap = new HashMap<Language, String>(texts);

		for (Language l : this.texts.keySet()) {
			if (texts.containsKey(l))
				this.texts.get(l).setText(texts.get(l));
			else
				this.texts.get(l).setText("");
		}
	}

	/**
	 * Replaces the language list and default language, rebuilds all tabs at once rather than
	 * asynchronously, then restores the content.
	 */
	public void setLanguages(List<Language> _langs, Language _selected) {
		languages = _langs;
		defLanguage = _selected;

		for (TabItem item : folder.getItems())
			item.dispose();

		for (Language l : _langs)
			createLanguage(l);

		folder.setSelection(swe);

		if (text != null)
			setText(text);
		else if (textMap != null)
			setText(textMap);
	}

	public void setLabels(Tuple<String, String>... labels) {
		// Kept so that tabs created later get the same labels.
		labelList = Arrays.asList(labels);
		for (FormatTextManager text : texts.values()) {
			text.clearStrings();
			text.setStrings(labelList);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		folder.setEnabled(enabled);
		for (FormatTextManager ftm : texts.values()) {
			ftm.setEnabled(enabled);
			// An editor stays read-only while disabled, even if the editable flag is true.
			ftm.setEditable(enabled && editable);
		}
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
		for (FormatTextManager ftm : texts.values()) {
			ftm.setEditable(editable);
		}
	}

	/**
	 * Attached only to editors that exist at the time of the call.
	 */
	public void addModifyListener(ModifyListener listener) {
		for (FormatTextManager ftm : texts.values())
			ftm.addModifyListener(listener);
	}
}
