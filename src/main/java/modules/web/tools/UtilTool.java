/*
 * Offers stateless helpers for templates: number parsing, query-string building, color conversion,
 * math and string helpers, and arithmetic for heap-style binary trees numbered from 1.
 */
package modules.web.tools;

import common.Util;
import common.context.Context;

import java.awt.Color;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

public class UtilTool
{
	public int toInt(String string)
	{
		return Integer.parseInt(string);
	}
	
	/**
	 * Strips one trailing "%", so "75%" and "75" both give 75. Any other non-integer text throws
	 * NumberFormatException.
	 */
	public int parsePercentage(String p) {
		if (p.endsWith("%"))
			p = p.substring(0, p.length()-1);
		return toInt(p);
	}

	public boolean isNull(Object o)
	{
		return o == null;
	}

	/**
	 * For {a=1, b=2} this gives "?a=1&b=2", in the map's iteration order. Keys and values are
	 * appended as given, and an empty map gives "" without "?".
	 */
	public String formatParams(Map<String, String> params)
	{
		if (params.isEmpty()) return "";
		
		String s ="?";
		for (String key : params.keySet())
		{
			String value = params.get(key);
			
			// The length exceeds 1 only after the first pair has been added, so "&" goes before
			// every pair except the first.
			if (s.length() > 1)
				s+="&";
			
			s += key + "=" + value;
		}
		return s;
	}

	public float[] hexToHsb(String hex)
	{
		int[] rgb = Util.hex2rgb(hex);
		float[] hsb = new float[3];

		// Fills the array with hue, saturation and brightness, each between 0 and 1.
		Color.RGBtoHSB(rgb[0], rgb[1], rgb[2], hsb);

		return hsb;
	}

	public String getRandomString()
	{
		return Util.generatePassword();
	}
	
	public String tab() {return "\t";}
	
	//Math
	public double log(double i) {return Math.log(i);}
	public double log2(double i) {return Math.log(i)/Math.log(2);}
	public double pow(double i, double e) {return Math.pow(i, e);}
	public int floor(double i) {return (int) Math.floor(i);}
	public int round(double i) {return (int) Math.round(i);}
	public int ceil(double i) {return (int) Math.ceil(i);}
	
	//String
	public String ucfirst(String s) { 
		// An empty string is returned unchanged, since substring(0, 1) would throw on it.
		if (s.length() < 1)
			return s.toUpperCase();
		return s.substring(0, 1).toUpperCase() + s.substring(1);
	}
	
	//Binary Trees
	public int bt_levels(int size) {
		//log2(size)+1
		return (int)Math.floor(log2(size))+1;
	}
	
	/**
	 * In 1-based heap numbering, the level of a node equals the level count of a tree of that
	 * size. For example, rank 5 gives floor(log2 5)+1 = 3.
	 */
	public int bt_level(int rank) {
		return bt_levels(rank);
	}
	
	/**
	 * Gives the offset within the level. For rank 5 the level starts at 2^(3-1) = 4, so the result
	 * is 1, and the first node on a level gives 0.
	 */
	public int bt_levelRank(int rank) {
		int levelTop = (int)Math.pow(2, bt_level(rank) -1);
		return rank - levelTop;
	}

	/**
	 * Number of nodes on a full level: level 3 holds 2^2 = 4.
	 */
	public int bt_onLevel(int level) {
		return (int) Math.pow(2, level-1);
	}

	
	public long currentTimeMillis()
	{
		return System.currentTimeMillis();
	}

	public Context getContext()
	{
		return Context.getContext();
	}
	
	public static void main(String[] args) {
		System.out.println(StringEscapeUtils.escapeJavaScript(StringEscapeUtils.escapeHtml("<a 'href=\"google\">ehsajn</a>")));
	}
}
