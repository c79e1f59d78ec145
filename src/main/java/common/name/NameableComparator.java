/*
 * Orders arbitrary objects by text: an Entity by its Nameable name rendered with the given format,
 * anything else by string concatenation (null becomes "null"), then String.compareTo, which is
 * case-sensitive.
 */
package common.name;

import java.util.Comparator;

import modules.common.iface.Entity;

public class NameableComparator implements Comparator<Object>
{
	private String format;

	public NameableComparator( final String format )
	{
		this.format = format;
	}

	@Override
	public int compare( final Object adam, final Object eve )
	{
		String s1 = null, s2 = null;
		if ( adam instanceof Entity )
		{
			s1 = new Nameable( adam ).getName().format( format );
		} else
		{
			s1 = "" + adam;
		}
		if ( eve instanceof Entity )
		{
			s2 = new Nameable( eve ).getName().format( format );
		} else
		{
			s2 = "" + eve;
		}
		return s1.compareTo( s2 );
	}
}
