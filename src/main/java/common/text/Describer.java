/*
 * Base for text generators: subclasses queue paragraphs through addParagraph inside
 * generateParagraphs. describe then joins the paragraphs under a shared visible-length budget. The
 * edition supplies the cup's formats, and the tense comes from the edition and sub-cup.
 */
package common.text;

import common.name.Format;

import java.util.ArrayList;
import java.util.List;

import modules.common.iface.Language;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.web.core.WebRequest;
import modules.web.tools.StatisticsTool;
import modules.web.tools.WebTool;

abstract public class Describer {

	protected WebRequest wr;
	protected Language lang;
	protected Edition edition;
	protected SubCup subCup;
	protected Format formats;
	private List<Paragraph> paragraphs = new ArrayList<Paragraph>();

    public Describer(WebRequest wr) {
    	this(wr,wr.getLanguage(),wr.getEdition(),wr.getSubCup());
    }

    public Describer(WebRequest wr, Language lang, Edition edition, SubCup subcup) {
    	this.wr = wr;
    	this.lang = lang;
    	this.edition = edition;
    	this.subCup = subcup;
    	// The cup's formats are handed to template formatting in subclasses.
    	this.formats = edition.getCup().getFormats();
    }

    public String describe(int length) {

		// Paragraphs are only queued here, so each describe call adds another set to the same
		// list.
		generateParagraphs();
		StringBuilder sb = new StringBuilder();
		for (Paragraph p:paragraphs) {
			// The remaining budget is the requested length minus the wiki-stripped length already
			// written, including separators.
			int curLength = WebTool.stripWiki(sb.toString()).length();
			CharSequence text = p.generate(length-curLength);
			// Paragraphs that yield no text are skipped, so they add no blank separator.
			if (text.length()>0) {
				if (sb.length()>0)
					sb.append("\n\n");
				sb.append(text);
			}
		}
		return sb.toString();
	}

	public void addParagraph(CharSequence... sentences) {
		Paragraph p = new Paragraph();
		// Null sentences are dropped; a paragraph left empty is still queued but contributes
		// nothing.
		for (CharSequence sentence:sentences)
			if (sentence != null)
				p.add(sentence);
		paragraphs.add(p);
	}

	protected abstract void generateParagraphs();

	public String getTense() {
		return StatisticsTool.getTense(edition,subCup);
	}
}
