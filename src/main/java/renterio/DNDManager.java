/*
 * Holds one drag in static fields shared by the whole program. setDrag records the item, its
 * source and an optional original position, and the peek methods read them. pullDrag returns the
 * item and clears all three. hasDrag stays true until then.
 */
package renterio;

public class DNDManager 
{
	private static Object item;
	private static Object container;
	private static Object originalPosition;
	  
	public static void setDrag(Object drag, Object source)
	{
	   item = drag;
	   container = source;
	   originalPosition=null;
	}
	  
	public static void setDrag(Object drag, Object source,Object position)
	{
	   item=drag;
	   container=source;
	   originalPosition=position;
	}
	  
	public static Object pullDrag()
	{
		Object o=item;
	   
		item=null;
		container=null;
		originalPosition=null;

	   return o;
	}
	  
	public static boolean hasDrag()
	{
	   return item != null;
	}
	  
	public static Object peekSource()
	{
	   return container;
	}
	
	public static Object peekOriginalPosition()
	{
		return originalPosition;
	}

	public static Object peekDrag()
	{
	   return item;
	}

}
