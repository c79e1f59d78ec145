package common.html;

/**
 * Used to hold the position of a tag inside a document,
 * inner gives the range of the content of the tag(all between the tags)
 * and outer gives the range of the tag itself including start and end tags.
 */
public class HTMLPosition
{
	private int outerStart, outerEnd, innerStart, innerEnd;
	public HTMLPosition(int outerStart, int outerEnd, int innerStart, int innerEnd)
	{
		this.outerStart = outerStart;
		this.outerEnd = outerEnd;
		this.innerStart = innerStart;
		this.innerEnd = innerEnd;
	}
	
	public int getOuterStart()
	{
		return outerStart;
	}
	public int getOuterEnd()
	{
		return outerEnd;
	}
	public int getInnerStart()
	{
		return innerStart;
	}
	public int getInnerEnd()
	{
		return innerEnd;
	}
	
	@Override
	public String toString()
	{
		return String.format("HTML Position Inner: [%d,%d] Outer: [%d,%d]", innerStart, innerEnd, outerStart, outerEnd);
	}
}
