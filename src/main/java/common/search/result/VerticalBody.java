/*
 * Titled-links content with the vertical layout and an alignment string that reads as "center"
 * when it is unset or set to null.
 */
package common.search.result;

public class VerticalBody extends TitledLinksBody
{

	public VerticalBody()
	{
		super(SearchBoxLayouts.vertical);
	}

	public void setAlignment(String align)
	{
		content.put("alignment", align);
	}

	public String getAlignment()
	{
		String alignment = (String) content.get("alignment");
		if(alignment == null)
		{
			alignment = "center";
		}
		return alignment;
	}

}
