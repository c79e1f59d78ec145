/*
 * Velocity resource loader that reads template files from disk and expands translation markers
 * before Velocity parses them. A resource name may end in "(n)" to pick language n; otherwise the
 * context's language is used. Modification checks compare the resource's recorded time with the
 * file's last-modified time.
 */
package modules.web.core;

import common.Tuple;
import common.Util;
import common.context.Context;
import common.log.Logga;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import modules.common.iface.Language;
import modules.common.iface.Text;
import modules.common.impl.LanguageImpl;
import modules.common.impl.TextImpl;
import modules.web.core.util.TemplateLoader;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;

public class CupmanResourceLoader extends ResourceLoader {

	/**
	 * Captures a trailing parenthesised number, which is the language id suffix.
	 */
	private static Pattern suffixPattern = Pattern.compile("\\((\\d+)\\)$");
	/**
	 * Matches [[label]] or [[label::default]] lazily and across lines, unless the marker is
	 * directly preceded by [button], [box] or [time].
	 */
	private static Pattern translationPattern = Pattern.compile("(?<!\\[(?:button|box|time)\\])\\[\\[(.*?)(?:::(.*?))?\\]\\]", Pattern.DOTALL);

	public long getLastModified(Resource resource) {

		Tuple<String, Integer> namelang = getNameAndLang(resource.getName());
		String fileName = TemplateLoader.normalizeName(namelang.getFirst());

		long lastMod = new File(fileName).lastModified();
		return lastMod;
	}

	/**
	 * For example, "page.vm(3)" yields ("page.vm", 3), and "page.vm" yields ("page.vm", the
	 * current context language id).
	 */
	private Tuple<String, Integer> getNameAndLang(String fileName) {
		String source = fileName;
		int langId = Context.getContext().getLanguageId();
		Matcher matcher = suffixPattern.matcher(source);
		if (matcher.find()) {
			langId = new Integer(matcher.group(1));
			source = source.substring(0, matcher.start());
		}
		return new Tuple<String, Integer>(source, langId);
	}

	public InputStream getResourceStream(String source) throws ResourceNotFoundException {
		Tuple<String, Integer> namelang = getNameAndLang(source);
		source = namelang.getFirst();
		int langId = namelang.getSecond();

		Language lang = null;

		String content = "";
		try {

			String fileName = TemplateLoader.normalizeName(source);
			InputStream is = new FileInputStream(fileName);
			content = Util.readStream(is);
			is.close();

			Matcher m = translationPattern.matcher(content);

			while (m.find()) {
				String label = m.group(1);
				String translation = m.group(2);
				// Nested markers are rejected because the lazy match would end at the inner
				// closing brackets and leave "[[" inside the label.
				if (label.contains("[[") || (translation != null && translation.contains("[["))) {
					throw new RuntimeException("Bad translation syntax (label: " + label + ")");
				}
				Text text = TextImpl.getStatic(label);
				String str = text.get();

				if (str == null) {
					str = "";
				}
				// A default text is stored only while the text's current value still equals its
				// label; a failing store is logged and rendering continues.
				if (translation != null && !translation.isEmpty() && str.equals(label)) {
					try {
						text.set(translation);
					} catch (RuntimeException e) {
						Logga.Crash(e);
					}
				}

				// The language entity is loaded once, at the first marker, and reused for the rest
				// of the file.
				if (lang == null) {
					lang = (Language) LanguageImpl.SQL.getEntity(langId);
				}

				String translatedString = text.get(lang);
				// replaceFirst replaces the first match in the whole string, which is the one just
				// found because earlier markers are already replaced; reset then rescans the new
				// content from the start.
				content = m.replaceFirst(Matcher.quoteReplacement(translatedString));
				m.reset(content);
			}

		} catch (IOException e) {
			e.printStackTrace();
			// Only read failures become ResourceNotFoundException; bad marker syntax surfaces as a
			// RuntimeException instead.
			throw new ResourceNotFoundException("Cannot read template: " + source);
		}

		ByteArrayInputStream bais = new ByteArrayInputStream(content.getBytes());
		return bais;
	}

	@Override
	public void init(ExtendedProperties configuration) {

	}

	public boolean isSourceModified(Resource resource) {
		// Any difference counts as modified, not only a newer file; a missing file reports 0 as
		// its time.
		return resource.getLastModified() != getLastModified(resource);
	}
}
