/*
 * Runs sanity checks found by reflection. run collects every method of a class annotated with
 * SanityCheckTitle and wraps each in a MethodSanityCheck. It then calls each check for the latest
 * edition and first subcup of each cup. Reports are derived rather than changed: forCup copies the
 * root report with the cup context, and the check adds its title through withTitle, so each call
 * gets its own report. Warnings are printed to standard output, prefixed with cup, edition and
 * title.
 */
package common.sanity;

import common.EntityWrapper;
import common.log.Logga;
import common.name.Nameable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import modules.common.iface.Entity;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.cup.impl.CupImpl;

public class SanityChecks {

public static class SanityReportImpl implements SanityReport
{

    private String title;
    private Cup cup;
    private Edition ed;
    private SubCup sc;

    public SanityReportImpl()
    {
    }

    /**
     * Keeps the cup context of report and replaces only the title; withTitle uses it.
     */
    public SanityReportImpl(SanityReportImpl report, String title)
    {
        this.cup = report.cup;
        this.ed = report.ed;
        this.sc = report.sc;
        this.title = title;
    }

    /**
     * Keeps the title of report and replaces the cup context; forCup uses it.
     */
    public SanityReportImpl(SanityReportImpl report, Cup cup, Edition ed, SubCup sc)
    {
        this.cup = cup;
        this.ed = ed;
        this.sc = sc;
        this.title = report.title;
    }
    /** {@inheritDoc} */
    @Override
    public void warn(Object obj, String text)
    {
        // Objects that are not entities fall back to string concatenation, so a null obj prints as
        // null.
        String objtext = obj+"";
        // EntityWrapper is tested before Entity so wrapped entities get their class name in front.
        // The cast requires each EntityWrapper to also be an Entity, or it throws
        // ClassCastException.
        if(obj instanceof EntityWrapper)
        {
            objtext = obj.getClass().getSimpleName()+ "("+new Nameable(((Entity) obj)).getName().format("<'name'>")+")";
        }
        else if(obj instanceof Entity)
        {
            objtext = new Nameable(((Entity) obj)).getName().format("<'name'>");
        }
        System.out.println(getBaseMessage()+" for object ["+objtext+"]. Text: "+text);
    }

    private String getBaseMessage()
    {
        // Null parts are left out, and trim drops the leading space when cup is null. For example,
        // a null cup, edition E and title T give "E  T".
        String base="";
        if(cup!=null)
        {
            base += cup.getNameString();
        }
        if(ed!=null)
        {
            base+= " "+ed.getNameString();
        }
        if(title!=null)
        {
            base+= "  "+title;
        }
        return base.trim();
    }

    /** {@inheritDoc} */
    @Override
    public SanityReport withTitle(String title)
    {
        SanityReportImpl r  = new SanityReportImpl(this,title);
        return r;
    }

    /** {@inheritDoc} */
    @Override
    public SanityReport forCup(Cup cup, Edition ed, SubCup sc)
    {
        SanityReportImpl r = new SanityReportImpl(this,cup,ed,sc);
        return r;
    }
}

public interface SanityCheck
{
    /** Runs the check for the given edition and subcup */
    public abstract void check(Edition edition, SubCup subcup, SanityReport report);
}

public interface SanityReport
{
    /**
     *  Warn that something is odd with [obj]. [text] 
     */
    public void warn(Object obj, String text);

    /**
     * Creates a new report with the given title
     */
    public SanityReport withTitle(String title);

    /**
     * Creates a new report that will be used for the selected cup
     */
    public SanityReport forCup(Cup cup, Edition edition, SubCup subCup);

}

/**
 * Used to annotate a method in a sanity check class.<br>
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface SanityCheckTitle
{
    public String value();
}

public static class MethodSanityCheck implements SanityCheck
{
    private Method method;

    public MethodSanityCheck(Method method)
    {
        this.method = method;
    }
    /** {@inheritDoc} */
    @Override
    public void check(Edition edition, SubCup subcup, SanityReport report)
    {
        try
        {
            // invoke with a null target requires the method to be static and to take exactly an
            // Edition, a SubCup and a SanityReport. The title is added to the cup report passed
            // in.
            String title = this.method.getAnnotation(SanityCheckTitle.class).value();
            this.method.invoke(null, edition,subcup,report.withTitle(title));
        }
        catch (IllegalAccessException e)
        {
            // Each reflection failure, including an exception thrown inside the check, is printed
            // and swallowed, so run goes on with the next check and cup.
            e.printStackTrace();
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (InvocationTargetException e)
        {
            e.printStackTrace();
        }
    }
}

public SanityChecks()
{

}

/**
 * Reads all class methods annotated with @SanityCheckTitle
 * and returns as SanityCheck objects.<br>
 */
public List<SanityCheck> getChecks(Class c)
{
    List<SanityCheck> methods = new ArrayList<SanityCheck>();
    // Only methods declared on c itself are seen, not inherited ones. Their order is not
    // specified, so checks may run in any order.
    Method[] declared = c.getDeclaredMethods();
    for (Method m : declared)
    {
        SanityCheckTitle annotation = m.getAnnotation(SanityCheckTitle.class);
        if(annotation!=null)
        {
            methods.add(new MethodSanityCheck(m));
        }
    }
    return methods;
}

public void run(Class c)
{
    // Root report with no title or cup; it is never written to directly, only copied through
    // forCup.
    SanityReport report = new SanityReportImpl();
    List<SanityCheck> methods = getChecks(c);
    List<Cup> cups = CupImpl.SQLAll.getEntities(Cup.class);
    for (Cup cup : cups)
    {
        // Only the latest edition of each cup and its first subcup are checked. Cups without an
        // edition or without a subcup are skipped.
        Edition ed = cup.getLatestEdition();
        if(ed==null || ed.getSubCups().isEmpty())
            continue;
        SubCup sc = ed.getSubCups().get(0);
        for (SanityCheck check : methods)
        {
            // A new report is derived per cup and check, so one check's context never reaches
            // another's report.
            check.check(ed,sc,report.forCup(cup, ed, sc));
        }
    }
    Logga.Debug("Sanity for "+c.getSimpleName(),"Done");
}
}
