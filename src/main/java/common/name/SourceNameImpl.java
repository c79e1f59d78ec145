/*
 * Wraps a Name and prefixes every lookup with source and a dot, so source "s" turns get("x") into
 * get("s.x"); iteration yields the wrapped Name's keys unprefixed.
 */
package common.name;

import java.util.Iterator;

public class SourceNameImpl extends Name
{
	private Name name;
	private String source;

	public SourceNameImpl( final Name name, final String source )
	{
		this.name = name;
		this.source = source;
	}

	@Override
	public String get( final String key )
	{
		return name.get( source + "." + key );
	}

	@Override
	public Iterator<String> iterator()
	{
		return name.iterator();
	}
}
