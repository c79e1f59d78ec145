/*
 * A single-line text field with a flag button for the current language, followed by one flag
 * button for each other language. Clicking another flag swaps it with the current language and
 * reloads the text. The text is read from and written to an EntityDescriptionWrapper when
 * setContext has supplied one, and otherwise to the texts map. langs holds the non-selected
 * languages in the same order as the buttons in others, and every swap keeps the two lists aligned
 * by index.
 */
package renterio;

import common.Util;
import common.context.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.iface.Language;
import modules.common.impl.EntityDescriptionWrapper;
import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class LangTextField extends RowGrid {
	private Text text;
	private ImageButton main;
	/**
	 * Index-aligned with langs: others.get(i) shows langs.get(i).
	 */
	private List<ImageButton> others = new ArrayList<ImageButton>();
	private List<Language> langs = new ArrayList<Language>();
	private Language selected;
	private EntityDescriptionWrapper edw;
	private EntityDescriptionWrapper.EntityDescriptionContext context;
	/**
	 * Set from bit 0x40 of the style; when true, the " Översätt:" label is left out.
	 */
	private boolean simple = false;
	/**
	 * Used only while no wrapper is set.
	 */
	private Map<Language, String> texts = new HashMap<Language, String>();
	private CLabel translateLabel;

	public LangTextField(Composite parent, int type) {
		super(parent, 0);

		removeMargins();
		setSpacing(2);

		simple = (type & 0x40) == 0x40;

		Cup cup = Context.getContext().getCup();
		selected = cup.getDefaultLanguage();
		langs = cup.getLanguages();
		// The default language is removed from the cup's list, leaving only the other languages.
		langs.remove(selected);

		main = createControl(ImageButton.class, SWT.NONE, false);
		main.setImage("images/lang/" + selected.getCode() + ".png");

		CLabel label = createControl(CLabel.class, SWT.NONE, false);
		label.setText("");

		text = createControl(Text.class, type, true);
		text.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				// In wrapper mode, setDescription is called only when the value changes, so
				// reloading text through languageChanged does not write back an identical value.
				if (edw == null)
					texts.put(selected, text.getText());
				else if (!edw.getString(context, selected).equals(text.getText()))
					edw.setDescription(context, text.getText(), selected);
			}
		});

		if (!langs.isEmpty()) {
			if (!simple) {
				translateLabel = createControl(CLabel.class, SWT.NONE, false);
				translateLabel.setText(common.T.T(" Översätt:"));
			}

			for (Language lang : langs) {
				final ImageButton button = createControl(ImageButton.class, SWT.NONE, false);
				button.setImage("images/lang/" + lang.getCode() + ".png");
				others.add(button);
				button.addSelectionListener(new SelectionAdapter() {

					@Override
					public void widgetSelected(SelectionEvent arg0) {
						// Swaps the clicked language with the current one. For example, with
						// selected sv and langs [en, de], clicking de (index 1) gives selected de
						// and langs [en, sv], and the buttons are repainted to match.
						final Language lang = langs.remove(others.indexOf(button));
						langs.add(selected);
						selected = lang;
						main.setImage("images/lang/" + lang.getCode() + ".png");
						for (int i = 0; i < langs.size(); i++)
							others.get(i).setImage("images/lang/" + langs.get(i).getCode() + ".png");

						languageChanged();
					}
				});
			}
		}
	}

	/**
	 * Removes _selected from the list passed in, then replaces every flag button.
	 */
	public void setLanguages(List<Language> _langs, Language _selected) {
		langs = _langs;
		selected = _selected;
		main.setImage("images/lang/" + selected.getCode() + ".png");
		langs.remove(selected);

		for (ImageButton b : others)
			b.dispose();
		others.clear();

		if (translateLabel != null) {
			// The label is recreated rather than kept, so it sits before the new buttons in the
			// row.
			translateLabel.dispose();
			translateLabel = null;
		}

		if (!langs.isEmpty()) {
			if (!simple) {
				translateLabel = createControl(CLabel.class, SWT.NONE, false);
				translateLabel.setText(" Översätt:");
			}

			for (Language lang : langs) {
				final ImageButton button = createControl(ImageButton.class, SWT.NONE, false);
				button.setImage("images/lang/" + lang.getCode() + ".png");
				others.add(button);
				button.addSelectionListener(new SelectionAdapter() {

					@Override
					public void widgetSelected(SelectionEvent arg0) {
						final Language lang = langs.remove(others.indexOf(button));
						langs.add(selected);
						selected = lang;
						main.setImage("images/lang/" + lang.getCode() + ".png");
						for (int i = 0; i < langs.size(); i++)
							others.get(i).setImage("images/lang/" + langs.get(i).getCode() + ".png");

						languageChanged();
					}
				});
			}
		}

		languageChanged();
	}

	public void setTranslateText(String s) {
		if (translateLabel != null)
			translateLabel.setText(s);
	}

	/**
	 * Loads the selected language's text, or an empty string when the map has no entry. Setting
	 * the text fires the modify listener, which in map mode stores the same value back.
	 */
	public void languageChanged() {
		if (edw != null)
			text.setText(edw.getString(context, selected));
		else
			text.setText(Util.coalesce(texts.get(selected), ""));
	}

	public void setText(Map<Language, String> texts) {
		// The map is copied, so later changes to the caller's map are not seen here.
		this.texts = new HashMap<Language, String>(texts);
		languageChanged();
	}

	public void setContext(EntityDescriptionWrapper edw,
			EntityDescriptionWrapper.EntityDescriptionContext context) {
		this.edw = edw;
		this.context = context;

		// Re-enables the text field, because setEnabled may have disabled it.
		text.setEnabled(true);

		languageChanged();
	}

	public void removeContext() {
		this.edw = null;
		this.context = null;

		this.texts.clear();

		// Clearing the field fires Modify with no wrapper set, so texts ends up holding an empty
		// string for the selected language.
		text.setText("");
	}

	public Map<Language, String> getText() {
		// Returns the live map; in wrapper mode the text lives in the wrapper, and this map is not
		// updated.
		return texts;
	}

	@Override
	public void setEnabled(boolean enabled) {
		text.setEnabled(enabled);
		main.setEnabled(enabled);

		for (ImageButton b : others)
			b.setEnabled(enabled);
	}

	public void setEditable(boolean editable) {
		text.setEditable(editable);
	}

	public void addModifyListener(ModifyListener listener) {
		text.addModifyListener(listener);
	}

	@Override
	public void addListener(int eventType, Listener listener) {
		// Modify listeners are routed to the inner text field, where edits actually happen.
		if (eventType == SWT.Modify)
			text.addListener(eventType, listener);
		else
			super.addListener(eventType, listener);
	}

	@Override
	public boolean setFocus() {
		return text.setFocus();
	}

	@Override
	public void addFocusListener(FocusListener listener) {
		text.addFocusListener(listener);
	}

	public void setLanguage(Language language) {
		// Re-selecting the current language appends it and then removes it, which leaves langs
		// unchanged.
		if (selected != null)
			langs.add(selected);
		selected = language;
		langs.remove(language);
		main.setImage("images/lang/" + language.getCode() + ".png");
		for (int i = 0; i < langs.size(); i++)
			others.get(i).setImage("images/lang/" + langs.get(i).getCode() + ".png");

		languageChanged();
	}
}
