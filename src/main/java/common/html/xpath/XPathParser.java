package common.html.xpath;

import common.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * This class converts a xpath-like string to a list of Location Steps.
 * Only supports a subset of the legal XPaths, among which the steps,
 * different tags at each step, some predicates (attribute, position)
 * and parent steps are.
 *
 */
public class XPathParser
{
	/**
	 * Comma-separated expressions each become an independent chain. The list holds the first step
	 * of each chain.
	 */
	public List<LocationStep> parse(String expression)
	{
		String [] exprs = expression.split(",");
		
		List<LocationStep> steps = new ArrayList<LocationStep>();
		for(String expr: exprs)
		{
			expr = expr.trim();
			steps.add(_parse(expr));
		}
		return steps;
	}
	
	private LocationStep _parse(String expr)
	{
		// Removes one leading slash so the first step is not empty.
		if(expr.startsWith("/")) expr = expr.substring(1);
		// Runs of slashes split alike, so "a//b" gives the steps "a" and "b".
		String [] steps = expr.split("$|/+");
		
		LocationStep first = null;
		LocationStep last = null;
		for(String step : steps)
		{
			// For example, "book[@id=23][2]" gives "book", "@id=23]" and "2]". The last character
			// of each predicate piece is dropped below.
			String [] parts = step.split("\\[");
			String tag = parts[0]; // The first part is the tag name
			
			IAxis axis = constructAxis(tag);
			LocationStep current = new LocationStep(axis,tag);
			if(first == null)
				first = current;
			if(last != null)
				last.setNextStep(current);
			last=current;
			
			for(int i=1;i<parts.length;i++)
			{
				String part = parts[i].substring(0,parts[i].length()-1);
				
				IPredicate pred = constructPredicate(part);
				
				current.addPredicate(pred);
			}
		}
		
		return first;
	}
	private IPredicate constructPredicate(String s)
	{
		if(s.contains("="))
		{
			String[] parts = s.split("=");
			return new AttributePredicate(parts[0].substring(1),parts[1]);
		}
		if(Util.isNumeric(s))
		{
			return new PositionPredicate(new Integer(s));
		}
		return null;
	}
	/**
	 * ".." leaves the current node; every other tag searches inside it.
	 */
	private IAxis constructAxis(String s)
	{
		if(s.equals("..")) return new ParentAxis();
		return new DescendantAxis();
	}
	
	public static void main(String[] args)
	{
		LocationStep step = new XPathParser()._parse("/book[@author=James][2][@id=23]/..[@id=22]/SayWhat");
		System.out.println(step);
	}
}
