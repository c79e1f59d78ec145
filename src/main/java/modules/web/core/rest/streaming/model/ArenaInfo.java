/*
 * Holds an arena's name and matches URL; toString shows only the name.
 */
package modules.web.core.rest.streaming.model;

public class ArenaInfo
{
	public String name;
	public String matchesUrl;

	@Override
	public String toString()
	{
		return name;
	}
}
