/*
 * Sends text to a web translation service by HTTP POST and returns the raw reply body as a string,
 * without parsing it. The Language overload lowercases both language codes and passes them to the
 * string overload. That overload puts the language pair into the query URL and URL-encodes the
 * text as the form field q. It then hands both to httpPost, which writes the body, reads the whole
 * reply through Util.readStream and closes the streams.
 */
package common;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import modules.common.iface.Language;

public class GTranslate
{
	/**
	 * A 4xx or 5xx status makes getInputStream throw IOException, so server errors reach callers
	 * as exceptions, not as a returned body.
	 */
	private static String httpPost(String url, String data, String referer) throws IOException
	{
		URL serviceUrl = new URL(url);
		HttpURLConnection con = (HttpURLConnection)serviceUrl.openConnection();
		con.setRequestMethod("POST");
		con.setDoInput(true);
		con.setDoOutput(true);
		con.addRequestProperty("Referer", referer);
		con.setUseCaches(false);
		con.setAllowUserInteraction(false);

		//Send data
		OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
		wr.write(data);
		wr.flush();
		wr.close();

		//Get the response
		InputStream is = new BufferedInputStream(con.getInputStream());
		String content = Util.readStream(is);

		is.close();
		return content;
	}

	public static String translate(String text, Language from, Language to, String referer) throws IOException
	{
		return translate(text, from.getCode().toLowerCase(), to.getCode().toLowerCase(), referer);
	}

	public static String translate(String text, String from, String to, String referer) throws IOException
	{
		String url = "http://ajax.googleapis.com/ajax/services/language/translate?v=1.0&langpair=#FROM#%7C#TO#";

		// The codes are inserted without encoding; %7C is the encoded '|' that separates them, so
		// "sv" and "en" give langpair=sv%7Cen.
		url = url.replace("#FROM#", from);
		url = url.replace("#TO#", to);

		// UTF-8 encoding turns non-ASCII letters into byte escapes, for example å becomes %C3%A5
		// in the body.
		text = URLEncoder.encode(text,"UTF-8");

		String result = httpPost(url, "q=" + text, referer);
		return result;
	}


	/**
	 * Manual run that translates a fixed Swedish sentence to English and prints the raw reply.
	 */
	public static void main(String[] args) throws Exception
	{
		{
			System.currentTimeMillis();
			String text = "Måla huset rött!";
			System.out.println(translate(text, "sv", "en", "http://local.example/"));
			System.currentTimeMillis();
		}
	}

}
