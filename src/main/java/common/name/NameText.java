/*
 * Text that renders a Name through a format string. get may first replace the format string with
 * its stored translation. It then expands the string with the Format for the requested language,
 * and finally lets the Name fill in its keys. Translatable instances register with TextCollector
 * when created. The id and the setters go through the static text found by the format string, and
 * equality uses only that string.
 */
package common.name;

import common.translation.TranslationCollector;

import java.util.List;

import modules.common.iface.Language;
import modules.common.iface.Text;
import modules.common.impl.TextImpl;
import modules.web.core.WebRequest;

public class NameText implements Text {
    
    private Name name;
    private Format format;
    private String formatString;
    private boolean translate;

    /**
     * Registration happens in the constructor, so creating a translatable text is enough to record
     * it.
     */
    public NameText(Name name, Format format, String formatString, boolean translate) {
        this.name = name;
        this.format = format;
        this.translate = translate;
        this.formatString = formatString;
        if (translate) {
            TextCollector.add(this);
        }
    }
    
    @Override
    public List<Language> getLanguages() {
        throw new RuntimeException("NOT IMPLEMENTED!");
    }
    
    public String getFormatString() {
        return formatString;
    }
    
    @Override
    public String getKey() {
        return getFormatString();
    }
    
    public Name getName() {
        return name;
    }
    
    public Format getFormat() {
        return format;
    }
    
    /**
     * Order matters here. setLang runs before format.format so language-dependent formats see
     * lang, and the format pass runs before name.format so the Name receives already expanded
     * keys. The looked-up text is removed from TextCollector before use.
     */
    @Override
    public String get(Language lang) {
        String translatedFormatString = formatString;
        Text text = null;
        if (translate) {
            text = TextImpl.getStatic(formatString);
            TextCollector.remove(text);
            if (text instanceof TextImpl) {
                translatedFormatString = ((TextImpl)text).get(lang, false);
            } else {
                translatedFormatString = text.get(lang);
            }
        }
        format.setLang(lang);
        String formattedTranslatedFormatString = format.format(translatedFormatString);
        String result = name.format(formattedTranslatedFormatString);
        if (translate) {
            WebRequest.getCurrent();
            // Logs the untranslated format string, the expanded translated one and the name.
            TranslationCollector.log(formatString, formattedTranslatedFormatString, name);
        }
        return result;
    }
    
    /**
     * Language-free variant: no setLang call, no collector removal and no logging.
     */
    @Override
    public String get() {
        String translatedFormatString = formatString;
        if (translate) {
            translatedFormatString = TextImpl.getStatic(formatString).get();
        }
        return name.format(format.format(translatedFormatString));
    }
    
    @Override
    public int getId() {
        return TextImpl.getStatic(formatString).getId();
    }

    @Override
    public void set(Language lang, String text) {
        TextImpl.getStatic(formatString).set(lang, text);
    }

    @Override
    public void set(String text) {
        TextImpl.getStatic(formatString).set(text);
    }

    /**
     * Equality and hash use only formatString and ignore the name, the format and the translate
     * flag.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof NameText) {
            return ((NameText) object).formatString.equals(formatString);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return formatString.hashCode();
    }

    /**
     * Texts that are not translated count as available in every language.
     */
    @Override
    public boolean has(Language lang) {
        if (!translate) { return true; }
        return TextImpl.getStatic(formatString).has(lang);
    }
    
}
