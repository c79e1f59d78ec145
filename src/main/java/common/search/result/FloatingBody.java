/*
 * A titled-links content that differs only in carrying the floating layout.
 */
package common.search.result;

public class FloatingBody extends TitledLinksBody
{

	public FloatingBody()
	{
		super(SearchBoxLayouts.floating);
	}

}
