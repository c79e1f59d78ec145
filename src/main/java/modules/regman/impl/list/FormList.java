/*
 * Presents one repeated element of a form's XML document as a java.util.List, with no copy held in
 * memory, so every call reads the form again. Entries are elements named tagName under a container
 * named tagName plus "s", which load creates when absent; for TeamTime the container is TeamTimes.
 * Reads go through form.serializeSync and the subclass's parse. Writes follow a fixed order: load,
 * change the DOM, then save, which hands the whole owning document back through setXML.
 */
package modules.regman.impl.list;

import com.google.common.base.Function;

import common.Util;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import modules.common.iface.Setting;
import modules.common.impl.AbstractSettingImpl;
import modules.regman.iface.Form;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class FormList<T> implements List<T>
{
    protected Form<?> form;
    protected String tagName;

    public FormList(Form _form, String _tagName)
    {
        form = _form;
        tagName = _tagName;
    }
    
    /**
     * Builds its result from a fresh form.serialize() and not from the passed document. It appends
     * an empty container to the root when no tagName-plus-s element exists anywhere below it, so
     * getParentNode has something to return. Serialization failures are rethrown unchecked.
     */
    protected Element load(Document d)
    {
        Element xml = null;
        try
        {
            Document document = form.serialize();
            xml = document.getDocumentElement();
            
            if (xml.getElementsByTagName(tagName + "s").getLength() == 0)
            {
                Element parent = document.createElement(tagName + "s");
                xml.appendChild(parent);
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        return xml;
    }
    
    /**
     * Writes back the whole document owning the element; DOM changes made after load are lost
     * unless this runs.
     */
    void save(Element element)
    {
        form.setXML(element.getOwnerDocument());
    }
    
    protected abstract Node serialize(T t, Document d);

    protected Node getParentNode(Element element)
    {
        return element.getElementsByTagName(tagName + "s").item(0);
    }
    
    
    /**
     * Searches every descendant of the root, not only the container's children. The DOM list is
     * live, so it follows later insertions and removals.
     */
    protected NodeList getFormParts(Element element)
    {
        return element.getElementsByTagName(tagName);
    }

    /**
     * Builds a string setting kept as an attribute of the container element, such as req on
     * TeamTimes. Reads go through serializeSync, while writes load, set the attribute and save, so
     * each get or set handles the whole form document.
     */
    protected Setting getListAttribute(final String name)
    {
        return new AbstractSettingImpl()
        {
            @Override
            protected String doGet()
            {
                return form.serializeSync(new Function<Document, String>()
                {
                    @Override
                    public String apply(Document d)
                    {
                        Element e = load(d);
                        return ((Element)getParentNode(e)).getAttribute(name);
                    }
                });
            }

            @Override
            protected void doSet(String value)
            {
                Element e = load(form.serialize());
                ((Element)getParentNode(e)).setAttribute(name, value);
                save(e);
            }
        };
    }
    @Override
    public boolean add(T item)
    {
        Element e = load(form.serialize());
        doAdd(e, item);
        save(e);
        return true;
    }

    @Override
    public void add(int index, T item)
    {
        Element e = load(form.serialize());
        doAdd(e, index, item);
        save(e);
    }

    /**
     * An index at or past the number of entries already in element appends. A negative index
     * makes item() return null, and insertBefore with a null reference also appends.
     */
    private void doAdd(Element element, int index, T item)
    {
        if (index >= getFormParts(element).getLength())
        {
            doAdd(element, item);
        }
        else
        {
            Node n = serialize(item, element.getOwnerDocument());
            getParentNode(element).insertBefore(n, getFormParts(element).item(index));
        }
    }
    
    private boolean doAdd(Element element, T item)
    {
        Node n = serialize(item, element.getOwnerDocument());
        getParentNode(element).appendChild(n);
        return true;
    }
    
    @Override
    public boolean addAll(Collection<? extends T> c)
    {
        boolean result = true;
        Element element = load(form.serialize());

        for (T e : c)
            result &= doAdd(element, e);

        save(element);
        return result;
    }

    @Override
    public boolean addAll(int index, Collection<? extends T> c)
    {
        boolean result = true;
        Element element = load(form.serialize());
        
        // Incrementing the index keeps the inserted items in collection order. On [a,b,c],
        // addAll(1,[x,y]) inserts x at 1, then y at 2, giving [a,x,y,b,c].
        for(T e : c)
            doAdd(element, index++, e);

        save(element);
        
        return true;
    }

    @Override
    public void clear()
    {
        Element d = load(form.serialize());
        for (Node n : Util.nodesToList(getFormParts(d)))
        {
            getParentNode(d).removeChild(n);
        }
        save(d);
    }
    
    public void replaceWith(Collection<? extends T> c)
    {
        // Empties the list and appends the new entries on one loaded document with a single save,
        // so the form is written back only once.
        Element d = load(form.serialize());
        for (Node n : Util.nodesToList(getFormParts(d)))
        {
            getParentNode(d).removeChild(n);
        }
        for(T e : c)
            doAdd(d, e);
        
        save(d);
    }
    
    @Override
    public boolean contains(Object o)
    {
        return indexOf(o) != -1;
    }

    @Override
    public boolean containsAll(Collection<?> c)
    {
        for (Object o : c)
            if (!contains(o))
                return false;

        return true;
    }
    
    @Override
    public T get(final int index)
    {
        // Each call serializes the form again, so walking the list costs one serialization per
        // element. An out-of-range index makes item() return null, which is passed to parse.
        return form.serializeSync(new Function<Document, T>(){
            @Override
            public T apply(Document d)
            {
                Element e = load(d);
                NodeList nl = getFormParts(e);
                return parse(form, (Element)nl.item(index));
            }
        });
    }
    
    protected abstract T parse(Form<?> form, Element element);

    @Override
    public int indexOf(Object o)
    {
        // Re-reads size() and get(i) on every step, so searching n entries serializes the form
        // about 2n times. On a non-empty list, a null argument throws NullPointerException from
        // o.equals.
        for (int i = 0; i < size(); i++)
            if (o.equals(get(i)))
                return i;
        
        return -1;
    }

    @Override
    public boolean isEmpty()
    {
        return size() == 0;
    }

    @Override
    public Iterator<T> iterator()
    {
        return listIterator();
    }

    @Override
    public int lastIndexOf(Object o)
    {
        return indexOf(o);
    }

    @Override
    public ListIterator<T> listIterator()
    {
        return listIterator(0);
    }

    @Override
    public ListIterator<T> listIterator(final int i)
    {
        // The cursor is only an index into the form's current entries, and every call re-reads the
        // form, so changes made elsewhere shift what it points at. remove and set act on the entry
        // just before the cursor, which after next() is the one it returned.
        return new ListIterator<T>(){
            int index = i;
            @Override
            public void add(T e)
            {
                FormList.this.add(index, e);
            }

            @Override
            public boolean hasNext()
            {
                return index < size();
            }

            @Override
            public boolean hasPrevious()
            {
                return index > 0;
            }

            @Override
            public T next()
            {
                return get(index++);
            }
            
            @Override
            public int nextIndex()
            {
                return index;
            }

            @Override
            public T previous()
            {
                return FormList.this.get(--index);
            }

            @Override
            public int previousIndex()
            {
                return index-1;
            }

            @Override
            public void remove()
            {
                FormList.this.remove(--index);
            }

            @Override
            public void set(T e)
            {
                FormList.this.set(index-1, e);
            }
        };
    }

    @Override
    public boolean remove(Object o)
    {
        // An object not in the list gives index -1, which remove(int) leaves untouched.
        remove(indexOf(o));
        return true;
    }

    @Override
    public T remove(int index)
    {
        if(index >= 0 && index < size())
        {
            Element d = load(form.serialize());
            Node old = getFormParts(d).item(index);
            getParentNode(d).removeChild(old);
            save(d);
            
            // The detached node keeps its attributes, so it can still be parsed to return the
            // removed value.
            return parse(form, (Element)old);
        }
        else
            return null;
    }

    @Override
    public boolean removeAll(Collection<?> c)
    {
        boolean result = true;
        for (Object fp : c)
            result &= remove(fp);

        return result;
    }

    @Override
    public boolean retainAll(Collection<?> c)
    {
        return false;
    }

    @Override
    public T set(int index, T element)
    {
        Element d = load(form.serialize());
        Node n = serialize(element, d.getOwnerDocument());
        Node old = getFormParts(d).item(index);
        // When no entry sits at index, item() returns null and the new element is appended
        // instead. On a two-entry list, set(5, x) puts x at position 2 and returns null.
        if(old != null)
        {
            getParentNode(d).replaceChild(n, old);
        }
        else
        {
            getParentNode(d).appendChild(n);
        }

        save(d);

        if (old != null)
            return parse(form, (Element)old);
        else
            return null;
    }

    @Override
    public int size()
    {
        return form.serializeSync(new Function<Document, Integer>(){
            @Override
            public Integer apply(Document d)
            {
                return load(d).getElementsByTagName(tagName).getLength();
            }
        });
    }

    @Override
    public List<T> subList(int fromIndex, int toIndex)
    {
        throw new RuntimeException();
    }

    @Override
    public Object[] toArray()
    {
        // Sizes the array first and fills slot nextIndex() before each next(), so position i holds
        // get(i).
        Object[] os = new Object[size()];
        ListIterator i = listIterator();
        while(i.hasNext())
            os[i.nextIndex()] = i.next();
            
        return os;
    }

    @Override
    public <W> W[] toArray(W[] a)
    {
        throw new RuntimeException();
    }

}
