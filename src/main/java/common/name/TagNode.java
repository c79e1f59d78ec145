/*
 * Parses one template tag, bounded by '<' and '>' or by "<*" and "*>" when requireAsterix is set,
 * into attribute nodes and renders it against a Name. realize gives priority to a non-empty link,
 * then a non-empty switch, then a key lookup, and otherwise returns the tag text unchanged. The
 * static lastKey, shared by every TagNode, carries the key of the last parsed keyed tag to a later
 * plural tag without a key, so tags must be parsed in template order. A missing closing delimiter
 * or a stray opening one throws RuntimeException, which PluralNode and SwitchNode catch to keep
 * the '<' as text.
 */
package common.name;

import common.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TagNode extends NameNode
{

	private final static Pattern tagEndPattern = Pattern.compile( "(<|>|')" );
	private final static Pattern tagEndPatternWithAsterix = Pattern.compile( "(<\\*|\\*>|')" );
	//Last key seen, reused by plural tags without an own key
	private static NameNode lastKey = null;

	//Truth values
	private NameNode key;

	/**
	 * pre and post wrap the value only when the key resolves; a missing value drops them and
	 * renders else instead.
	 */
	private NameNode post;
	private NameNode pre;
	/**
	 * Holds the pattern that is handed to Formatter for the found value.
	 */
	private NameNode format;

	//Plural values
	private NameNode plural;

	//Link values
	private NameNode link;
	private NameNode title;
	//Switch
	private NameNode switsh;
	//Else Values
	private NameNode els;

	/**
	 * When requireAsterix is set, a non-empty source formats the value through a SourceNameImpl
	 * wrapping the Name with the realized source.
	 */
	private NameNode source;

	public TagNode( final String string, final int start, final boolean requireAsterix )
	{
		super( string, start, requireAsterix );
	}

	@Override
	public CharSequence realize( final Name name )
	{
		if ( !link.isEmpty() )
			return realizeLink( name );

		if ( !switsh.isEmpty() )
		{
			return realizeSwitch( name );
		}

		if ( !key.isEmpty() )
		{
			return realizeTag( name );

		}

		return getString();
	}

	private CharSequence realizeSwitch( final Name name )
	{
		// The key is realized first, so it may contain tags, and then looked up; a missing value
		// reaches SwitchNode.realize as null and renders as an empty string.
		final String keyValue = name.get( key.realize( name ).toString() );
		return ( (SwitchNode) switsh ).realize( name, keyValue );
	}

	private CharSequence realizeLink( final Name name )
	{
		// A blank link renders only the title; otherwise link "Foo" with title "Bar" gives
		// "[[Foo::Bar]]".
		final CharSequence slink = link.realize( name );
		if ( slink.toString().trim().isEmpty() )
			return title.realize( name );
		final StringBuilder sb = new StringBuilder( "[[" );
		sb.append( slink );
		sb.append( "::" );
		sb.append( title.realize( name ) );
		sb.append( "]]" );
		return sb;
	}

	private CharSequence realizeTag( final Name name )
	{
		final String keyValue = name.get( key.realize( name ).toString() );
		// With no value, a key starting with '=' yields its literal rest, so key "=none" renders
		// "none"; any other key renders the else node.
		if ( keyValue == null )
		{
			if ( key.getString().startsWith( "=" ) )
			{
				return key.getString().substring( 1 );
			}
			return els.realize( name );
		}
		String realized = keyValue;
		// Asterisk-delimited templates pass the raw value through the Name's format, or through
		// the source wrapper when source is set.
		if ( requireAsterix )
		{
			if ( !source.isEmpty() )
			{
				final String s = "" + source.realize( name );
				realized = new SourceNameImpl( name, s ).format( realized );
			} else
			{
				realized = name.format( realized );
			}
		}
		if ( !plural.isEmpty() )
		{
			// A numeric value n selects alternative n - 1, so "1" picks the first and "3" the
			// third; a non-numeric value gives -1, which PluralNode maps to its last alternative.
			// pre, post and format are ignored here.
			final String pluralStr = realized;
			int pluralNr = -1;
			if ( Util.isNumeric( pluralStr ) )
			{
				pluralNr = Integer.parseInt( pluralStr ) - 1;
			}
			return ( (PluralNode) plural ).realize( name, pluralNr );
		} else
		{
			// Without plural, pre and post surround the value, which is formatted first when a
			// format pattern is given.
			if ( format.isEmpty() )
			{
				return pre.realize( name ) + realized + post.realize( name );
			} else
			{
				final Formatter f = new Formatter( format.realize( name ).toString() );
				return pre.realize( name ) + f.format( realized ) + post.realize( name );
			}
		}
	}

	private Pattern getPattern()
	{
		return requireAsterix ? tagEndPatternWithAsterix : tagEndPattern;
	}

	private String start()
	{
		return requireAsterix ? "<*" : "<";
	}

	private String end()
	{
		return requireAsterix ? "*>" : ">";
	}

	@Override
	protected void findEnd()
	{
		// Every attribute is reset to an EmptyNode first, so absent attributes stay non-null and
		// the later isEmpty checks work.
		initTags();
		final Matcher m = getPattern().matcher( string );
		// Matching starts after the opening delimiter.
		m.region( start + 1, string.length() );

		int sc = 0;

		boolean foundEnd = false;
		while ( m.find() )
		{
			final String s = m.group();
			if ( s.equals( end() ) )
			{
				foundEnd = true;
				break;
			}
			// Attribute values are skipped by moving the region past them, so an opening delimiter
			// met here lies outside any attribute.
			if ( s.equals( start() ) )
			{
				throw new RuntimeException( "Bad formed tag" );
			}

			if ( sc == 0 )
			{
				// tmp runs from the tag start to the current delimiter, and the attribute name
				// just before it decides what the delimiter opens. For <plural='|s'>, the quote
				// after plural= starts a PluralNode, and the region jumps past its end so the
				// value's inner delimiters are not matched again.
				final String tmp = string.substring( start, m.start() );
				// A delimiter after an unrecognised name= creates nothing and leaves the region
				// unchanged. A bare delimiter, or one after key=, starts the key node just after
				// the delimiter, whereas attribute nodes start at it.
				if ( tmp.endsWith( "=" ) && !tmp.endsWith( "key=" ) )
				{
					//We are inside an attribute --> adapt region!
					if ( tmp.endsWith( "post=" ) )
					{
						post = new CompositeNode( string, m.start(), requireAsterix );
						// Math.min keeps the region start within the string when a value runs to
						// its end.
						m.region( Math.min( post.end + 1, string.length() ), string.length() );
					} else if ( tmp.endsWith( "pre=" ) )
					{
						pre = new CompositeNode( string, m.start(), requireAsterix );
						m.region( Math.min( pre.end + 1, string.length() ), string.length() );
					} else if ( tmp.endsWith( "format=" ) )
					{
						format = new CompositeNode( string, m.start(), requireAsterix );
						m.region( Math.min( format.end + 1, string.length() ), string.length() );
					} else if ( tmp.endsWith( "plural=" ) )
					{
						plural = new PluralNode( string, m.start(), requireAsterix );
						m.region( Math.min( plural.end + 1, string.length() ), string.length() );
					} else if ( tmp.endsWith( "link=" ) )
					{
						link = new CompositeNode( string, m.start(), requireAsterix );
						m.region( Math.min( link.end + 1, string.length() ), string.length() );
					} else if ( tmp.endsWith( "title=" ) )
					{
						title = new CompositeNode( string, m.start(), requireAsterix );
						m.region( Math.min( title.end + 1, string.length() ), string.length() );
					} else if ( tmp.endsWith( "else=" ) )
					{
						els = new CompositeNode( string, m.start(), requireAsterix );
						m.region( Math.min( els.end + 1, string.length() ), string.length() );
					} else if ( tmp.endsWith( "switch=" ) )
					{
						switsh = new SwitchNode( string, m.start(), requireAsterix );
						m.region( Math.min( switsh.end + 1, string.length() ), string.length() );
					} else if ( tmp.endsWith( "source=" ) )
					{
						source = new CompositeNode( string, m.start(), requireAsterix );
						m.region( Math.min( source.end + 1, string.length() ), string.length() );
					}
				} else
				{
					//No special value. KEY!!!
					key = new CompositeNode( string, m.end(), requireAsterix );
					m.region( Math.min( key.end + 1, string.length() ), string.length() );
				}
			}

		}
		if ( foundEnd )
		{
			// A keyed tag updates lastKey, and a later plural tag with no key borrows it; for
			// example, a count tag followed by a keyless plural tag picks its plural form from
			// that count.
			if ( !key.isEmpty() )
			{
				lastKey = key;
			} else if ( !plural.isEmpty() )
			{
				key = lastKey;
			}

			// end lies just past the closing delimiter.
			end = m.end();
			return;
		} else
		{
			if ( !key.isEmpty() )
			{
			}
			if ( !format.isEmpty() )
			{
			}
		}
		// Reached when the input ends before a closing delimiter.
		throw new RuntimeException( "Bad formed tag" );
	}

	private void initTags()
	{
		key = new EmptyNode( requireAsterix );
		post = new EmptyNode( requireAsterix );
		pre = new EmptyNode( requireAsterix );
		link = new EmptyNode( requireAsterix );
		title = new EmptyNode( requireAsterix );
		plural = new EmptyNode( requireAsterix );
		els = new EmptyNode( requireAsterix );
		format = new EmptyNode( requireAsterix );
		switsh = new EmptyNode( requireAsterix );
		source = new EmptyNode( requireAsterix );

		// lastKey is created once and afterwards replaced only by later keyed tags.
		if ( lastKey == null )
		{
			lastKey = new EmptyNode( requireAsterix );
		}
	}

	@Override
	public boolean isEmpty()
	{
		return false;
	}

	@Override
	public List<StringNode> getStringNodes()
	{
		// key, format and source are not collected here, although the tag list does include key
		// and format.
		final List<StringNode> list = new ArrayList<>();
		list.addAll( post.getStringNodes() );
		list.addAll( pre.getStringNodes() );
		list.addAll( link.getStringNodes() );
		list.addAll( title.getStringNodes() );
		list.addAll( plural.getStringNodes() );
		list.addAll( els.getStringNodes() );
		list.addAll( switsh.getStringNodes() );
		return list;
	}

	@Override
	public List<TagNode> getTagNodes()
	{
		final List<TagNode> list = new ArrayList<>();
		list.addAll( key.getTagNodes() );
		list.addAll( post.getTagNodes() );
		list.addAll( pre.getTagNodes() );
		list.addAll( link.getTagNodes() );
		list.addAll( title.getTagNodes() );
		list.addAll( plural.getTagNodes() );
		list.addAll( els.getTagNodes() );
		list.addAll( format.getTagNodes() );
		list.addAll( switsh.getTagNodes() );
		// The tag itself comes after all tags nested in its attributes.
		list.add( this );
		return list;
	}

	@Override
	public String toString()
	{
		String string = "TN:{";
		if ( !link.isEmpty() )
		{
			string += "link";
		} else if ( !switsh.isEmpty() )
		{
			string += "switch(" + key.getString() + "):" + switsh.getString();
		} else if ( !key.isEmpty() )
		{
			if ( plural.isEmpty() )
			{
				string += key.getString();
			} else
			{
				string += "plural(" + key.getString() + "):" + plural.getString();
			}
		}
		return string + "}";
	}

	public boolean isLink()
	{
		return !link.isEmpty();
	}

	public boolean isSwitch()
	{
		// These predicates follow realize's priority: link over switch over plural.
		return !isLink() && !switsh.isEmpty();
	}

	public boolean isPlural()
	{
		return !isLink() && !isSwitch() && !plural.isEmpty();
	}

	public String getKey()
	{
		return key.getString();
	}

	public boolean isSimple()
	{
		// Simple means a plain key lookup with no else, pre or post part; a format may still be
		// set.
		return !isLink() && !isSwitch() && !isPlural() && els.isEmpty() && post.isEmpty() && pre.isEmpty();
	}

	public PluralNode getPluralNode()
	{
		return (PluralNode) plural;
	}

	public SwitchNode getSwitchNode()
	{
		return (SwitchNode) switsh;
	}

	public NameNode getKeyNode()
	{
		return key;
	}

	public boolean isBoolean()
	{
		// True when the tag has an else, pre or post part, so its output depends on whether the
		// key resolves.
		return !els.isEmpty() || !post.isEmpty() || !pre.isEmpty();
	}

	public NameNode getElseNode()
	{
		return els;
	}

	public CompositeNode getTitleNode()
	{
		return (CompositeNode) title;
	}

	public CompositeNode getLinkNode()
	{
		return (CompositeNode) link;
	}

	public NameNode getPostNode()
	{
		return post;
	}

	public NameNode getPreNode()
	{
		return pre;
	}

	public boolean hasFormat()
	{
		return !format.isEmpty();
	}

	public NameNode getFormatNode()
	{
		return format;
	}

	@Override
	public CharSequence toJavascript()
	{
		// Builds a JavaScript expression for the same tag from CupMan.Name helpers. A plural
		// reuses the switsh helper with PluralNode's numbered map, format takes precedence over
		// pre and post, and the else part is not emitted.
		final StringBuilder sb = new StringBuilder();
		if ( !link.isEmpty() )
		{
			return "\"{Link NOT supported}\"";
		} else if ( !switsh.isEmpty() )
		{
			sb.append( " CupMan.Name.switsh(name[" );
			sb.append( key.toJavascript() );
			sb.append( ']' + "," );
			sb.append( switsh.toJavascript() );
			sb.append( ") " );
		} else if ( !plural.isEmpty() )
		{
			sb.append( " CupMan.Name.switsh(name[" );
			sb.append( key.toJavascript() );
			sb.append( ']' + "," );
			sb.append( plural.toJavascript() );
			sb.append( ") " );
		} else if ( !format.isEmpty() )
		{
			sb.append( "CupMan.Name.doFormat(name[" );
			sb.append( key.toJavascript() );
			sb.append( ']' + "," );
			sb.append( format.toJavascript() );
			sb.append( ") " );
		} else if ( !key.isEmpty() )
		{
			//	CupMan.Name.cond(... ,<pre>,'') + <Realize> + CupMan.Name.cond(...,<post>,'')

			if ( !pre.isEmpty() )
			{
				sb.append( String.format( "CupMan.Name.cond(name[%s],%s,'') + ", key.toJavascript(), pre.toJavascript() ) );
			}
			sb.append( String.format( " CupMan.Name.cond(name[%s],name[%s],'') ", key.toJavascript(), key.toJavascript() ) );
			if ( !post.isEmpty() )
			{
				sb.append( String.format( " + CupMan.Name.cond(name[%s],%s,'')", key.toJavascript(), post.toJavascript() ) );
			}

		}
		return sb;
	}
}
