/*
 * Parses the quoted value of a switch attribute, written as key=>value pairs separated by '|',
 * into an insertion-ordered map of key and value CompositeNodes. A trailing value with no key
 * becomes the default. TagNode looks up its own key in the Name and passes the result to realize,
 * which matches realized keys case-insensitively in insertion order and falls back to the default.
 * findEnd creates the map and default, so it must run before the other methods.
 */
package common.name;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SwitchNode extends NameNode
{
	private Map<CompositeNode, CompositeNode> nodes;
	private NameNode defaultValue;

	public SwitchNode( final String string, final int start, final boolean requireAsterix )
	{
		super( string, start, requireAsterix );
	}

	@Override
	public void findEnd()
	{
		nodes = new LinkedHashMap<>();
		// The default starts as an EmptyNode, so defaultValue is never null even when no keyless
		// value is parsed.
		defaultValue = new EmptyNode( requireAsterix );
		if ( string.length() == 0 )
			return;

		// A null key means the parser is reading a key and looks for "=>"; otherwise it is reading
		// that key's value and looks for '|'.
		CompositeNode key = null;

		List<NameNode> currentNodes = new ArrayList<>();
		int current = this.start + 1;
		int start = current;
		while ( current < string.length() )
		{
			StringNode node = null;
			if ( string.charAt( current ) == '<' )
			{

				try
				{
					final TagNode tn = new TagNode( string, current, requireAsterix );
					current = tn.end;
					currentNodes.add( tn );
				} catch ( final Exception exp )
				{
					node = new StringNode( string, current, requireAsterix );
				}
			} else
			{
				// At the closing quote, pending nodes become the default if no key is open, else
				// the open key's value. For 'a=>x|b=>y|z' this gives a to x, b to y and default z,
				// while 'a=>x|b=>y' leaves no default.
				if ( start != 0 && string.charAt( current ) == '\'' )
				{
					final CompositeNode cn = new CompositeNode( currentNodes, string, start, current, requireAsterix );
					if ( key == null )
					{
						defaultValue = cn;
					} else
					{
						nodes.put( key, cn );
					}
					end = current;
					return;
				}
				node = new StringNode( string, current, requireAsterix );
			}

			if ( node != null )
			{
				// The text run stops at the '>' of "=>", so the '=' found lies just before
				// node.end and the range check accepts it.
				final int i = string.indexOf( key == null ? "=>" : "|", node.start );

				if ( i >= 0 && i <= node.end )
				{
					if ( key == null )
					{
						// Two characters skip "=>", while a bar needs only one.
						current = i + 2;
						node.end = i;
					} else
					{
						current = i + 1;
						node.end = i;
					}
				} else
				{
					current = node.end;
				}
				if ( !currentNodes.isEmpty() && currentNodes.get( currentNodes.size() - 1 ).isString() )
				{
					currentNodes.get( currentNodes.size() - 1 ).end = node.end;
				} else
				{
					currentNodes.add( node );
				}
				if ( i >= 0 && i <= node.end )
				{
					if ( key == null )
					{
						key = new CompositeNode( currentNodes, string, start, node.end, requireAsterix );
						currentNodes = new ArrayList<>();
						start = current;
					} else
					{
						//Valid pair found. Create corresponding node.
						final CompositeNode value = new CompositeNode( currentNodes, string, start, node.end, requireAsterix );
						currentNodes = new ArrayList<>();
						nodes.put( key, value );
						key = null;
						start = current;
					}
				}
			}
		}
		end = string.length();
	}

	@Override
	public List<StringNode> getStringNodes()
	{
		final List<StringNode> list = new ArrayList<>();
		// Only values and the default contribute; keys are left out here, unlike in getTagNodes.
		for ( final NameNode node : nodes.values() )
		{
			list.addAll( node.getStringNodes() );
		}
		list.addAll( defaultValue.getStringNodes() );
		return list;
	}

	@Override
	public List<TagNode> getTagNodes()
	{
		final List<TagNode> list = new ArrayList<>();
		for ( final NameNode node : nodes.values() )
		{
			list.addAll( node.getTagNodes() );
		}
		for ( final NameNode node : nodes.keySet() )
		{
			list.addAll( node.getTagNodes() );
		}
		list.addAll( defaultValue.getTagNodes() );
		return list;
	}

	@Override
	protected boolean isEmpty()
	{
		// Only key-value pairs count, so a switch holding just a default is empty and
		// TagNode.realize skips its switch branch.
		return nodes.keySet().isEmpty();
	}

	@Override
	public CharSequence realize( final Name name )
	{
		throw new UnsupportedOperationException( "PluralNode realize requieres an index!" );
	}

	protected CharSequence realize( final Name name, final String keyValue )
	{
		// A missing lookup value renders an empty string, not the default.
		if ( keyValue == null )
		{
			return "";
		}
		for ( final CompositeNode node : nodes.keySet() )
		{
			final String key = node.realize( name ).toString();
			// Keys are realized against the Name, so they may contain tags, and then compared
			// ignoring case: key "Male" matches value "male".
			if ( key.toLowerCase().equals( keyValue.toLowerCase() ) )
			{
				return nodes.get( node ).realize( name );
			}
		}
		return defaultValue.realize( name );
	}

	@Override
	public CharSequence toJavascript()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append( '{' );
		// Produces {key:value,...,'default':default} from each node's own JavaScript form.
		for ( final CompositeNode node : nodes.keySet() )
		{
			sb.append( node.toJavascript() );
			sb.append( ':' );
			sb.append( nodes.get( node ).toJavascript() );
			sb.append( ',' );
		}
		if ( defaultValue != null )
		{
			sb.append( "'default':" );
			sb.append( defaultValue.toJavascript() );
		} else
		{
			sb.deleteCharAt( sb.length() - 1 );
		}
		sb.append( '}' );
		return sb;
	}

	public CompositeNode get( final Name name, final String keyValue )
	{
		for ( final CompositeNode node : nodes.keySet() )
		{
			final String key = node.realize( name ).toString();
			if ( key.toLowerCase().equals( keyValue.toLowerCase() ) )
			{
				return nodes.get( node );
			}
		}
		return (CompositeNode) defaultValue;
	}

	public List<String> getKeys( final Name name )
	{
		final List<String> keys = new ArrayList<>();
		for ( final CompositeNode node : nodes.keySet() )
		{
			keys.add( node.realize( name ).toString() );
		}
		// A non-empty default adds the label "(other)" after the real keys.
		if ( !defaultValue.isEmpty() )
		{
			keys.add( "(other)" );
		}
		return keys;
	}

	public List<NameNode> getNodes()
	{
		// Keys come first, then values; the default is not included.
		final List<NameNode> nodes = new ArrayList<>();

		nodes.addAll( this.nodes.keySet() );
		nodes.addAll( this.nodes.values() );

		return nodes;
	}

	public Map<CompositeNode, CompositeNode> getMap()
	{
		return nodes;
	}

	public boolean hasDefaultValue()
	{
		return !defaultValue.isEmpty();
	}

	public CompositeNode getDefaultNode()
	{
		return (CompositeNode) defaultValue;
	}
}
