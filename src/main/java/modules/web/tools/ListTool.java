/*
 * Hands out new raw collections and sorted copies of lists and sets; every sort method copies its
 * input into a new ArrayList and sorts that, leaving the argument unchanged, while reverse
 * reorders the given list in place.
 */
package modules.web.tools;

import common.HashListMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public class ListTool
{
  public List getNewList()
  {
    return new ArrayList();
  }

  public List getNewList( Collection set )
  {
    return new ArrayList( set );
  }

  public Map getNewMap()
  {
    return new HashMap();
  }

  public HashListMap getNewHashListMap()
  {
    return new HashListMap();
  }

  public Set getNewSet()
  {
    return new HashSet();
  }

  public Set getNewLinkedSet()
  {
    return new LinkedHashSet();
  }
  
  public Object getRandom( List c ){
    // Picks index floor(random × size), so each element is equally likely; an empty list makes
    // get(0) throw IndexOutOfBoundsException.
    return c.get((int)(Math.random()*c.size()));
  }
  
  public List sort( List list)
  {
    // Elements must be mutually Comparable, otherwise sorting throws ClassCastException.
    List newlist = new ArrayList(list);    
    Collections.sort( newlist);
    return newlist;
  }

  public List sort( List list, String comparatorClass) 
  throws InstantiationException, IllegalAccessException, ClassNotFoundException
  {
    // The comparator class is loaded by name and built with its no-argument constructor; lookup or
    // construction failures surface as the declared exceptions.
    Comparator comp = (Comparator) Class.forName( comparatorClass).newInstance();
    List newlist = new ArrayList(list);    
    Collections.sort( newlist, comp);
    return newlist;
  }

  public List sort( Set set)
  {
    List list = new ArrayList( set);    
    Collections.sort( list);
    return list;
  }

  public List sort( Set set, String comparatorClass) 
  throws InstantiationException, IllegalAccessException, ClassNotFoundException
  {
    Comparator comp = (Comparator) Class.forName( comparatorClass).newInstance();
    List list = new ArrayList( set);
    Collections.sort( list, comp);
    return list;
  }  
  
  public void reverse(List list)
  {
    Collections.reverse(list);
  }
}
