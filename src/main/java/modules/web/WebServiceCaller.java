/*
 * Builds and calls a service URL on the reg host of the current environment. The path carries the
 * language code, cup id, edition id and sub-cup id, ends in the service class's simple name, and
 * is followed by URL-encoded query parameters. setEdition and setSubCup must be called before call
 * or callStream. The language must be set as well when the varargs constructor is used, because
 * that constructor leaves it unset.
 */
package modules.web;

import common.Util;
import common.context.Context;
import common.log.Logga;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import modules.common.iface.Language;
import modules.common.impl.LanguageImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.web.service.Service;

public class WebServiceCaller {
	
	private Map<String, String> params;
	private Class<? extends Service> service;
	private Edition edition;
	private SubCup subCup;
	private Language language;
		
	/**
	 * Reads params as alternating keys and values, so ("a","1","b","2") gives a=1 and b=2. A
	 * trailing key without a value is dropped, and a repeated key keeps its last value.
	 */
	public WebServiceCaller(Class<? extends Service> service, String... params){
		this.service = service;
		Map<String, String> p = new HashMap<String, String>();
		String key = null;
		String value = null;
		for(String param : params){
			if(key == null){
				key = param;
				value = null;
			} else {
				value = param;
				p.put(key, value);
				key = null;
			}
		}
		setParams(p);
	}
	
	public WebServiceCaller(Class<? extends Service> service, Map<String, String> params){
		this.service = service;
		setParams(params);
		// Falls back to English when the context has no language.
		language = Context.getContext().getLanguage().or(LanguageImpl.english());
	}
	
	private void setParams(Map<String, String> params){
		this.params = params;
	}
	
	private String getUrl() throws UnsupportedEncodingException{
		String url = "https://reg." + Cup.Environment.getCurrent().baseDomain() + "" +
				"/service," + language.getCode() + "," + edition.getCup().getId() + "," + edition.getId() + "," + subCup.getId() + "/";
		url += service.getSimpleName();
		// The first parameter follows the ?, and each later one gets a & first. Parameter order
		// follows HashMap iteration, so it is not stable.
		if(params.size() > 0)
			url += "?";
		for(String key : params.keySet()){
			String value = params.get(key);
			if(!url.endsWith("?"))
				url += "&";
			url += key + "=" + URLEncoder.encode(value, "UTF-8");
		}
		return url;
	}
	
	public void setEdition(Edition ed){
		this.edition = ed;
	}
	
	public void setSubCup(SubCup sc){
		this.subCup = sc;
	}
	
	public void setLanguage(Language lang){
		this.language = lang;
	}
	
	/**
	 * Returns the body decoded with the platform charset, or null after printing the stack trace
	 * of any failure.
	 */
	public String call(){
		URL url;
		try {
			url = new URL(getUrl());
			Logga.Debug("WebServiceCaller", "Calling " + url);
			InputStream stream = url.openStream();
			ByteArrayOutputStream wrapper = new ByteArrayOutputStream();
			Util.copyStream(stream, wrapper);
			stream.close();
			String html = wrapper.toString();
			return html;
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return null;
	}
	
	/**
	 * The caller owns the returned stream and must close it; null signals failure.
	 */
	public InputStream callStream(){
		URL url;
		try {
			url = new URL(getUrl());
			InputStream stream = url.openStream();
			return stream;
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return null;
	}

}
