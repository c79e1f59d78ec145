/*
 * Loads an XSLT print template from disk twice: one copy is rewritten for rendering and the other
 * keeps meta elements and custom attributes for spreadsheet export. On each reload, the name
 * instruction and element text of both copies are translated into the current language. The name
 * and description instructions are then read, the xsl:template named settings is located, and
 * translate elements are expanded into per-language xsl:choose blocks. Meta elements and custom
 * table and cell attributes are then removed from the rendering copy only. Settings are built
 * lazily by getSettings, which runs that template through a shared settings stylesheet against the
 * report's data.
 */
package modules.print;

import common.Util;
import common.context.Context;
import common.log.Logga;
import common.translation.TranslationFile;
import common.translation.TranslationManager;
import common.tree.SimpleLabeler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.dom.DOMResult;

import modules.common.iface.Language;
import modules.common.iface.Text;
import modules.common.impl.LanguageImpl;
import modules.common.impl.TextImpl;
import modules.print.settings.PrintSettingGroup;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;

import renterio.util.GUI;

public class PrintTemplate {

	/**
	 * Parsed template used for rendering; reload strips meta elements, custom table and cell
	 * attributes and matching xsl:attribute elements from it.
	 */
	private Document doc;
	/**
	 * Second parse of the same file that keeps meta elements and custom attributes;
	 * ReportExcelPrinter transforms with this copy so its SAX handler can still see them.
	 */
	private Document metaDoc;
	private Language lang;
	/**
	 * Starts as the xsl:template named settings found in doc; after getSettings runs it is
	 * replaced by the root element of the transformation result, and settingsLoaded records that
	 * this happened.
	 */
	private Element settings;
	private boolean settingsLoaded;

	private String name, description, filename;

	private PrintReport report;

	public PrintTemplate(PrintReport report, String xslt) {
		this.report = report;
		this.filename = xslt;
		// Falls back to Swedish when the context has no language; the language picks the
		// translation file used by translate(String).
		lang = Context.getContext().getLanguage().or(LanguageImpl.svenska());
		reload();
	}

	public String getFileName() {
		return filename;
	}
	
	public File getFile() {
		return new File(filename);
	}

	/**
	 * Only the name and description processing instructions are kept; any other target is ignored.
	 */
	private void set(String key, String value) {
		if ("name".equals(key)) {
			this.name = value;
		}
		if ("description".equals(key)) {
			this.description = value;
		}
	}

	private boolean error;

	public void markError() {
		error = true;
	}

	public boolean hasError() {
		return error;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public boolean hasSettings() {
		return settings != null;
	}

	public List<PrintSettingGroup> getSettings() {

		// Runs at most once per reload: a clone of the settings template is appended to the root
		// of settings_template.xslt, which is then applied to the report's built data, so settings
		// become XML computed from the report. settingsLoaded is set in finally, so after a logged
		// failure the unprocessed template element stays in settings and is not retried.
		if (!settingsLoaded) {
			try {
				Document settingsDoc = Util.parse(new FileInputStream("templates/settings_template.xslt"));

				Node settingsNode = settings.cloneNode(true);
				// adoptNode moves the clone into settingsDoc first, because appendChild rejects a
				// node owned by another document.
				settingsDoc.adoptNode(settingsNode);
				settingsDoc.getDocumentElement().appendChild(settingsNode);

				Document settingsResults = Util.newDocument();

				Document inputDoc = Util.newDocument();
				Node root = report.build().toDOM(inputDoc, new SimpleLabeler());
				inputDoc.appendChild(root);

				Util.transformXSLT(inputDoc, settingsDoc, new DOMResult(settingsResults));

				settings = settingsResults.getDocumentElement();
			} catch (Exception e) {
				Logga.Crash(e);
			} finally {
				settingsLoaded = true;
			}
		}

		List<PrintSettingGroup> groups = new ArrayList<>();
		// Group elements are searched at any depth, and each one becomes a PrintSettingGroup bound
		// to the report.
		List<Element> elements = Util.convertList(Util.nodesToList(settings.getElementsByTagName("group")));

		for (Element e : elements) {
			groups.add(new PrintSettingGroup(e, report));
		}
		return groups;
	}

	public boolean isXlsEnabled() {
		if (hasSettings()) {
			// The mere presence of an enable-xls element anywhere in settings is the flag; its
			// content is not read.
			return settings.getElementsByTagName("enable-xls").getLength() > 0;
		} else {
			return false;
		}
	}

	public boolean canBeTranslated() {
		if (hasSettings()) {
			return settings.getElementsByTagName("enable-lang").getLength() > 0;
		} else {
			return false;
		}
	}

	public Document getXSLT() {
		return doc;
	}

	public Document getMetaXSLT() {
		return metaDoc;
	}

	public boolean hasDescription() {
		return description != null;
	}

	public void reload() {
		try {
			// Replaces filename with its absolute form, so getFileName and getFile return that
			// form after construction.
			filename = GUI.getAbsoluteFilename(filename);
			doc = Util.parse(new FileInputStream(filename));
			// Parsed twice rather than cloned, so the two documents share no nodes and the edits
			// below that touch only doc leave metaDoc intact.
			metaDoc = Util.parse(new FileInputStream(filename));

			// Translation runs before the processing instructions are read, so name holds the
			// translated text while description stays as written.
			translate(doc);
			translate(metaDoc);

			NodeList nodes = doc.getChildNodes();

			// Read processing instructions (name, description)
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node instanceof ProcessingInstruction) {
					ProcessingInstruction pi = (ProcessingInstruction) node;
					set(pi.getTarget(), pi.getData());
				}
			}

			// Extract <settings>-block
			nodes = doc.getElementsByTagName("xsl:template");
			// Only the first xsl:template whose name is settings is used; resetting settingsLoaded
			// makes the next getSettings rebuild from this fresh element.
			for (int i = 0; i < nodes.getLength(); i++) {
				Element e = (Element) nodes.item(i);
				if (e.hasAttribute("name") && e.getAttribute("name").equals("settings")) {
					settings = e;
					settingsLoaded = false;
					break;
				}
			}

			// Translate elements are only expanded when the template has a settings block;
			// otherwise they stay as written in both documents.
			if (hasSettings()) {
				// Handle translations
				handleTranslations(doc.getElementsByTagName("translate"), doc);
				handleTranslations(metaDoc.getElementsByTagName("translate"), metaDoc);
			}

			// Remove all meta tags from the doc
			nodes = doc.getElementsByTagName("meta");
			// getElementsByTagName returns a live list, so it is copied before removing nodes;
			// removing while indexing the live list would skip elements.
			List<Node> nodeList = Util.nodesToList(nodes);
			for (Node node : nodeList) {
				node.getParentNode().removeChild(node);
			}

			// To make table ignoring possible, removes the custom attribute used for this
			nodes = doc.getElementsByTagName("fo:table");
			nodeList = Util.nodesToList(nodes);
			for (Node node : nodeList) {
				((Element) node).removeAttribute("xls-ignore");
			}

			// To set cell color, removes the custom attributes used for this
			nodes = doc.getElementsByTagName("fo:table-cell");
			nodeList = Util.nodesToList(nodes);
			for (Node node : nodeList) {
				((Element) node).removeAttribute("x-cupman-color");
				((Element) node).removeAttribute("x-cupman-background-color");
			}

			// Removes all xsl:attribute elements that set custom (x-cupman) styles
			nodes = doc.getElementsByTagName("xsl:attribute");
			nodeList = Util.nodesToList(nodes);
			for (Node node : nodeList) {
				Element e = (Element) node;
				if (e.getAttribute("name").startsWith("x-cupman")) {
					e.getParentNode().removeChild(e);
				}
			}
		} catch (FileNotFoundException fe) {
			File f = new File(filename);
			// A missing-file error on a path that exists gets its own message; both branches log
			// and rethrow unchecked, so the constructor fails as well.
			if (f.exists()) {
				RuntimeException e = new RuntimeException("FileNotFoundException even though file exists.");
				Logga.Crash(e);
				throw e;
			} else {
				fe.printStackTrace();
				Logga.Crash(fe);
				throw new RuntimeException(fe);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logga.Crash(e);
			throw new RuntimeException(e);
		}
	}

	private void handleTranslations(NodeList nodes, Document document) {
		List<Node> nodeList = Util.nodesToList(nodes);

		for (Node node : nodeList) {
			Element translate = (Element) node;

			String key = translate.getAttribute("key");

			Element choose = document.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:choose");

			Text text = TextImpl.getStatic(key);
			String value = text.get();

			// If the translation has no value (it equals the key) and the <translate>
			// contains something, use the content and store it as the value.
			if (Util.equals(value, key) && !Util.isNullOrEmpty(translate.getTextContent())) {
				value = translate.getTextContent();
				text.set(value);
			}

			Element otherwise = document.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:otherwise");

			// Set the prefix to preserve the namespace
			otherwise.setPrefix("xsl");

			otherwise.setTextContent(value);

			// Dummy when, so the choose always has a when before the otherwise
			Element filler = document.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:when");
			filler.setAttribute("test", "0 = 1"); // Never true
			filler.setPrefix("xsl");
			filler.setTextContent("dummy");
			choose.appendChild(filler);

			for (Language l : text.getLanguages()) {
				Element when = document.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:when");
				when.setPrefix("xsl");
				when.setAttribute("test", "/Report/@lang = '" + l.getCode() + "'");
				when.setTextContent(text.get(l));
				choose.appendChild(when);
			}

			// <otherwise> with fallback language is added at the end
			choose.appendChild(otherwise);
			translate.getParentNode().replaceChild(choose, translate);
		}
	}

	/**
	 * Walks only the document's top-level children: the name processing instruction is translated,
	 * and the root element is translated recursively.
	 */
	private void translate(Document doc) {

		NodeList nodes = doc.getChildNodes();

		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof ProcessingInstruction) {
				ProcessingInstruction pi = (ProcessingInstruction) node;
				if ("name".equals(pi.getTarget())) {
					pi.setData(translate(pi.getData()));
				}
			}
			if (node instanceof Element) {
				Element e = (Element) node;
				translate(e);
			}
		}
	}

	/**
	 * Translates the title attributes of group and choice elements and the text nodes of each
	 * descendant, stopping descent below an element marked x-cm-translate false or no. That
	 * element's own title is still translated, and the marker is removed from every element
	 * visited.
	 */
	private void translate(Element e) {

		if (e.getNodeName().equals("group")) {
			translate(e.getAttributeNode("title"));
		}

		if (e.getNodeName().equals("choice")) {
			translate(e.getAttributeNode("title"));
		}

		String translateAttr = e.getAttribute("x-cm-translate");
		boolean dontTranslate = Util.equals(translateAttr, "false") || Util.equals(translateAttr, "no");

		if (!dontTranslate) {

			NodeList nodes = e.getChildNodes();

			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node instanceof Element) {
					translate((Element) node);
				}
				if (node instanceof org.w3c.dom.Text) {
					translate((org.w3c.dom.Text) node);
				}
			}
		}

		e.removeAttribute("x-cm-translate");
	}

	private void translate(Attr node) {
		if (node == null)
			return;
		String s = node.getValue();
		// Blank attribute values and blank text nodes are left untouched rather than looked up.
		if (!StringUtils.isBlank(s)) {
			node.setValue(translate(s));
		}
	}

	private void translate(org.w3c.dom.Text node) {
		if (!StringUtils.isBlank(node.getData())) {
			node.setData(translate(node.getData()));
		}
	}

	private String translate(String data) {
		// Looks up the translation file for the current language on every call and formats the
		// entry found for the given text.
		TranslationFile file = TranslationManager.getTranslationFile(lang.getCode());
		String newdata = TranslationManager.get(data, file).format();
		return newdata;
	}
}
