/*
 * Represents a literal text run of a name template, from start up to the next delimiter, and
 * renders it as text.
 */
package common.name;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringNode extends NameNode
{

	/**
	 * The lookbehind keeps an escaped quote \' from ending the run.
	 */
	private final static Pattern stringEndPattern = Pattern.compile( "(<|>|(?<!\\\\)')" );
	private final static Pattern stringEndPatternWithAsterix = Pattern.compile( "(<\\*|\\*>|')" );

	public StringNode( final String string, final int start, final boolean requireAsterix )
	{
		super( string, start, requireAsterix );
	}

	private Pattern getPattern()
	{
		return requireAsterix ? stringEndPatternWithAsterix : stringEndPattern;
	}

	@Override
	protected void findEnd()
	{
		Matcher m = null;

		m = stringEndPattern.matcher( string );

		// Matching begins after start, so the character at start, such as a '<' that failed to
		// parse as a tag, stays in the run.
		m.region( start + 1, string.length() );
		if ( m.find() )
		{
			// Each delimiter here is one character, so m.end() - 1 is its index and end excludes
			// it.
			end = m.end() - 1;
		} else
		{
			end = string.length();
		}
	}

	@Override
	protected boolean isEmpty()
	{
		return false;
	}

	@Override
	public CharSequence realize( final Name name )
	{
		// Escaped quotes are unescaped except when rendering for a Format.
		return name instanceof Format ? getString() : getString().replace( "\\'", "'" );
	}

	@Override
	public boolean isString()
	{
		return true;
	}

	@Override
	public List<StringNode> getStringNodes()
	{
		final List<StringNode> list = new ArrayList<>();
		list.add( this );
		return list;
	}

	@Override
	public List<TagNode> getTagNodes()
	{
		return new ArrayList<>();
	}

	@Override
	public String toString()
	{
		return "SN:{" + getString() + "}";
	}

	public boolean isSimple()
	{
		final String s = getString().trim();
		// True for trimmed text of at most one non-word character, such as "," or blank text; "a"
		// and "ab" both give false.
		return s.length() <= 1 && !s.matches( "\\w" );
	}

	@Override
	public CharSequence toJavascript()
	{
		return " \"" + getString() + "\" ";
	}

}
