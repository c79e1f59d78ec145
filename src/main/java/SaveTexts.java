/*
 * Exports all languages and static texts, with their translations, from the database into
 * translations.xml. main installs console logging, a developer web context and the database before
 * running any query. It then builds a TreeNode tree in memory, converts it to a DOM using a
 * labeler that writes each node's string content as element text, and serializes that DOM to the
 * file.
 */
import common.Util;
import common.context.Context;
import common.context.DeveloperWebContext;
import common.log.ConsoleLoggaHandler;
import common.log.Logga;
import common.tree.Labeler;
import common.tree.TreeNode;

import db.DataSet;
import db.Database;
import db.Query;

import java.io.FileOutputStream;
import java.util.List;

import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import modules.common.iface.Language;
import modules.common.impl.LanguageImpl;
import modules.common.impl.TextImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SaveTexts {
    private static final Query getStaticTexts = new Query(SaveTexts.class, 0, "SELECT * FROM staticTexts");
    private static final Query getTranslations = new Query(SaveTexts.class, 1, "SELECT * FROM translations WHERE textId = %d");

    public static void main(String[] args) throws Exception {
        Logga.get().addHandler(new ConsoleLoggaHandler());

        Context.setContext(new DeveloperWebContext());

        Database.open();

        TreeNode root = new TreeNode("Translations");

        // Each Language becomes a Language node whose text is its name value and whose code
        // attribute holds its language code.
        List<Language> languages = LanguageImpl.getAll.getEntities(Language.class);
        TreeNode langs = root.addChild("Languages");
        for (Language l : languages) {
            TreeNode lang = langs.addChild("Language");
            lang.setContent(l.getName().get("name"));
            lang.setAttribute("code", l.getCode());
        }

        TreeNode texts = root.addChild("Texts");
        // Adds one Text node per staticTexts row, with the row's name and the code of the text's
        // default language.
        DataSet ds = getStaticTexts.runQuery();
        while (ds.next()) {
            String name = ds.getString("name");
            TextImpl t = new TextImpl(ds.getInt("textid"));
            TreeNode textNode = texts.addChild("Text");
            textNode.setAttribute("name", name);
            textNode.setAttribute("defaultLanguageCode", t.getDefault().getCode());

            // The text id fills the %d of the translations query; each returned row adds a
            // Translation child with its language code and text.
            DataSet tds = getTranslations.runQuery(t.getId());
            while (tds.next()) {
                TreeNode trans = textNode.addChild("Translation");
                Language l = (Language) LanguageImpl.SQL.getEntity(tds.getInt("languageId"));
                trans.setAttribute("languageCode", l.getCode());
                trans.setContent(tds.getString("text"));

            }

        }

        Document doc = Util.newDocument();

        // The labeler accepts every content object and casts it to String, so any non-string
        // content would throw ClassCastException.
        Node n = root.toDOM(doc, new Labeler() {
            @Override
            protected boolean _canLabel(Object o) {
                return true;
            }

            @Override
            protected void _label(Object o, Element element) {
                element.setTextContent((String)o);
            }

            @Override
            protected String _label(Object o) {
                return (String) o;
            }
        });

        Util.transform(new DOMSource(n), new StreamResult(new FileOutputStream("translations.xml")));


    }
}
