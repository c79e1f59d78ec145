/*
 * Parses the quoted value of a plural attribute into an ordered list of alternatives separated by
 * '|', each a CompositeNode of literal runs and nested tags, and picks one by index at render
 * time. TagNode creates it at the delimiter after plural= and realizes it with the count minus
 * one. findEnd creates the list, so it must run before the other methods.
 */
package common.name;

import java.util.ArrayList;
import java.util.List;

public class PluralNode extends NameNode
{

	private List<CompositeNode> nodes;

	public PluralNode( final String string, final int start, final boolean requireAsterix )
	{
		super( string, start, requireAsterix );
	}

	@Override
	public void findEnd()
	{
		nodes = new ArrayList<>();

		if ( string.length() == 0 )
			return;

		List<NameNode> currentNodes = new ArrayList<>();
		// Scanning starts one past start, skipping the opening delimiter; the local start marks
		// where the current alternative began.
		int current = this.start + 1;
		int start = current;
		while ( current < string.length() )
		{
			StringNode node = null;
			// A '<' is first tried as a nested tag; if TagNode throws, the '<' is kept as literal
			// text instead.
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
				// A quote closes the value: whatever was collected since the last bar becomes the
				// final alternative, and end points at the quote.
				if ( start != 0 && string.charAt( current ) == '\'' )
				{
					final CompositeNode cn = new CompositeNode( currentNodes, string, start, current, requireAsterix );
					nodes.add( cn );
					end = current;
					return;
				}
				node = new StringNode( string, current, requireAsterix );
			}

			if ( node != null )
			{
				// A bar only counts if it lies inside this text run, which stops at '<', '>' or a
				// quote; the run is then cut at the bar and scanning resumes after it.
				final int i = string.indexOf( "|", node.start );

				if ( i >= 0 && i <= node.end )
				{
					current = i + 1;
					node.end = i;
				} else
				{
					current = node.end;
				}
				// Adjacent text runs are merged by stretching the previous StringNode, so text
				// split around a failed tag stays one node.
				if ( !currentNodes.isEmpty() && currentNodes.get( currentNodes.size() - 1 ).isString() )
				{
					currentNodes.get( currentNodes.size() - 1 ).end = node.end;
				} else
				{
					currentNodes.add( node );
				}
				if ( i >= 0 && i <= node.end )
				{
					//Valid pair found. Create corresponding node.
					final CompositeNode value = new CompositeNode( currentNodes, string, start, node.end, requireAsterix );
					currentNodes = new ArrayList<>();
					nodes.add( value );
					start = current;
				}
			}
		}
		// Without a closing quote the node spans to the string's end, and nodes collected after
		// the last bar are not stored.
		end = string.length();
	}

	@Override
	public List<StringNode> getStringNodes()
	{
		final List<StringNode> list = new ArrayList<>();
		for ( final NameNode node : nodes )
		{
			list.addAll( node.getStringNodes() );
		}
		return list;
	}

	@Override
	public List<TagNode> getTagNodes()
	{
		final List<TagNode> list = new ArrayList<>();
		for ( final NameNode node : nodes )
		{
			list.addAll( node.getTagNodes() );
		}
		return list;
	}

	@Override
	protected boolean isEmpty()
	{
		return nodes.isEmpty();
	}

	@Override
	public CharSequence realize( final Name name )
	{
		throw new UnsupportedOperationException( "PluralNode realize requieres an index!" );
	}

	protected CharSequence realize( final Name name, int index )
	{
		// Out-of-range indices clamp to the last alternative: with "", "s", "es", index 1 gives
		// "s" and index 7 or -1 gives "es". With no alternatives the index becomes -1 and get
		// throws.
		if ( index < 0 )
		{
			index = nodes.size() - 1;
		}

		if ( index >= nodes.size() )
		{
			index = nodes.size() - 1;
		}
		return nodes.get( index ).realize( name );
	}

	public int getTermCount()
	{
		return nodes.size();
	}

	public List<CompositeNode> getNodes()
	{
		return nodes;
	}

	@Override
	public CharSequence toJavascript()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append( '{' );
		// Every alternative but the last gets a 1-based numeric key and the last becomes the
		// default, so A|B|C gives {1:A,2:B,'default':C}.
		for ( int i = 1; i < nodes.size(); i++ )
		{
			sb.append( "" + i );
			sb.append( ':' );
			sb.append( nodes.get( i - 1 ).toJavascript() );
			sb.append( ',' );
		}
		//default Value
		sb.append( "'default':" );
		sb.append( nodes.get( nodes.size() - 1 ).toJavascript() );
		sb.append( '}' );
		return sb;
	}

}
