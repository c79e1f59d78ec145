/*
 * Loads named system mail templates from the systemMails table and renders their subject and
 * content for a language by replacing [[label]] or [[label::default]] markers with text lookups.
 * Rendering can also store a marker's default as the text's value while that text still equals its
 * label. getDescriptionTexts scans the description line by line for markers to list the texts a
 * template uses. getDefaultVariables reads the variables column as a JSON object of string pairs.
 */
package modules.common.impl.messages;

import com.google.gson.Gson;

import common.Util;
import common.log.Logga;
import common.name.Name;
import common.name.composite.CompositeName;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import modules.common.EntityTable;
import modules.common.iface.Language;
import modules.common.iface.Text;
import modules.common.iface.messages.SystemMail;
import modules.common.impl.EntityImpl;
import modules.common.impl.TextImpl;

@EntityTable("public.systemMails")
public class SystemMailImpl extends EntityImpl implements modules.common.iface.messages.SystemMail {
	private static final long serialVersionUID = 4733020909006427432L;

	public static Query all = new Query(SystemMailImpl.class,0,"SELECT * FROM systemMails");
	
	public static Query byName = new Query(SystemMailImpl.class,1,"SELECT * FROM systemMails WHERE name = '%s'");
	
	public static List<SystemMail> getAll(){
		return all.getEntities(SystemMail.class);
	}
	
	/**
	 * The name is inserted into a quoted SQL literal, so quoteLiteral first doubles each single
	 * quote: it's becomes it''s, which the database reads back as it's.
	 */
	public static SystemMail byName(String name){
		return (SystemMail) byName.getEntity(quoteLiteral(name));
	}
	
	private static String quoteLiteral(String value){
		return value == null ? null : value.replace("'", "''");
	}
	
	private String name;
	private String content;
	private String subject;
	private String description;
	private String variables;
	public SystemMailImpl(DataSet rs) {
		super(rs);
		this.name = rs.getString("name");
		this.content = rs.getString("content");
		this.subject = rs.getString("subject");
		this.description = rs.getString("description");
		this.variables = rs.getString("variables");
	}
	@Override
	public String getName() {
		return this.name;
	}
	@Override
	public void setName(String name) {
		this.easySet("name", name);
	}
	@Override
	public String getContentString() {
		return this.content;
	}
	@Override
	public void setContent(String content) {
		this.easySet("content", content);
	}
	@Override
	public String getDescription() {
		return description;
	}
	@Override
	public void setDescription(String description) {
		this.easySet("description",description);
	}
	@Override
	public String getDefaultVariablesString() {
		return this.variables;
	}
	@Override
	public Name getDefaultVariables(){
		Gson g = new Gson();
		
		CompositeName name = new CompositeName();
		
		Map<String,String> map = g.fromJson(this.variables,Map.class);
		
		for(Map.Entry<String,String> e : map.entrySet()){
			name.add(e.getKey(), e.getValue());
		}
		return name;
	}
	@Override
	public void setDefaultVariables(String string) {
		this.easySet("variables", string);
	}

	@Override
	public String getSubjectString() {
		return subject;
	}
	@Override
	public void setSubject(String subject) {
		this.easySet("subject",subject);
	}
	@Override
	public List<Text> getDescriptionTexts() {
		/*
		 * pretty much [[TEXT-NAME::(optional) Default content]]
		 */
		Pattern p = Pattern.compile("\\[\\[(?<key>.*?)(?:::(?<defaultTranslation>.*?))?\\]\\]");
		String[] descriptions = Util.coalesce(this.getDescription(),"").split("\n");
		List<Text> texts = new ArrayList<Text>();
		for(String row : descriptions){
			row = row.trim();
			Matcher m = p.matcher(row);
			// Only the first marker on each trimmed line is used, and only its key: for
			// "[[mail.title::Welcome]]" the text mail.title is added and Welcome is ignored.
			if(m.find()){
				Text text = TextImpl.getStatic(m.group("key"));
				texts.add(text);
			}
		}
		return texts;
	}
	
	/**
	 * The lookbehind skips markers that directly follow [button], [box] or [time], and DOTALL lets
	 * a label or a default span line breaks.
	 */
	private static Pattern translationPattern = Pattern.compile("(?<!\\[(?:button|box|time)\\])\\[\\[(.*?)(?:::(.*?))?\\]\\]",Pattern.DOTALL);

	@Override
	public String getContent(Language lang) {
		return translate(this.content, lang);
	}

	@Override
	public String getSubject(Language lang) {
		return translate(this.subject, lang);
	}
	
	private static String translate(String content, Language lang){
		// Each pass replaces only the first remaining marker, then resets the matcher onto the new
		// string, because replaceFirst returns a copy and the old matcher would keep scanning
		// stale positions. For "Hi [[greet::Hello]]", the marker is replaced by greet's text in
		// lang, and the loop ends when no marker is left.
		Matcher m = translationPattern.matcher(content);
		while(m.find()){
			String label = m.group(1);
			String translation = m.group(2);
			// Nested markers are rejected with an exception rather than substituted.
			if(label.contains("[[") || (translation != null && translation.contains("[["))){
				throw new RuntimeException("Bad translation syntax (label: "+label+")");
			}
			Text text = TextImpl.getStatic(label);
			String str = text.get();
			if(str == null)
				str = "";
			// The default is written only when the text's current value equals its label, so an
			// existing translation is never overwritten. A failed write is logged and rendering
			// continues.
			if(translation != null && !translation.isEmpty() && str.equals(label)){
				try {
					text.set(translation);
				} catch (RuntimeException e){
					Logga.Crash(e);
				}
			}
			String translatedString = text.get(lang);
			// quoteReplacement keeps $ signs and backslashes in the translated text literal
			// instead of treating them as group references.
			content = m.replaceFirst(Matcher.quoteReplacement(translatedString));
			m.reset(content);
		}
		return content;
	}

}
