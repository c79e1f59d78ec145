/*
 * A Name whose values come from a subclass's generate, with an optional override Name that is
 * asked first. Dotted keys that generate can't answer go to a sub-Name from getPathName, which
 * here returns null and leaves them unresolved unless a subclass overrides it.
 */
package common.name;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class SmartNameImpl extends Name
{
	private String[] names;
	private Name override;

	public SmartNameImpl( final String... names )
	{
		this.names = names;
	}

	public SmartNameImpl( final Name name, final String... names )
	{
		this( names );
		override = name;

		// The override's formats are adopted only when it has some.
		if ( name.formats != null )
		{
			formats = name.formats;
		}
	}

	public abstract String generate( String key );

	public Name getPathName( final String path )
	{
		return null;
	}

	@Override
	public String get( final String key )
	{
		final String[] strings = key.split( "\\." );
		if ( override != null )
		{
			final String s = override.get( key );
			if ( s != null )
			{
				return s;
			}
		}
		// A single-segment key returns generate's answer even when null, with no path fallback.
		if ( strings.length == 1 )
		{
			return generate( key );
		} else
		{
			final String s = generate( key );
			if ( s != null )
			{
				return s;
			}

			final Name n = getPathName( strings[0] );
			if ( n != null )
			{
				// Every occurrence of the first segment plus a dot is removed, so "a.b" asks the
				// sub-Name for "b".
				return n.get( key.replace( strings[0] + ".", "" ) );
			} else
			{

				return null;
			}
		}
	}

	@Override
	public Iterator<String> iterator()
	{
		final List<String> names = new ArrayList<>();
		for ( final String s : this.names )
		{
			// Keys that resolve are listed as they are; the rest expand into their path Name's
			// keys, and override keys are appended with no deduplication.
			final String result = get( s );
			if ( result == null )
			{
				final Name path = getPathName( s );
				if ( path != null )
				{
					for ( final String ss : path )
					{
						names.add( ss );
					}
				}
			} else
			{
				names.add( s );
			}
		}
		if ( override != null )
		{
			for ( final String s : override )
			{
				names.add( s );
			}
		}
		return names.iterator();
	}
}
