/*
 * Templates that can report removal, a weight and equivalence to another template, plus helpers.
 * One set of helpers matches collections by sameAs instead of equals. The other finds a template's
 * parent by reflection on a field marked with ParentTemplate.
 */
package renterio.settings;

import common.sort.Weight;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;

import renterio.settings.dialog.models.ParentTemplate;

public interface ITemplate {
  
  public boolean isRemoved();
  
  public Weight getWeight();
  
  public boolean sameAs(ITemplate t);

    class TemplateCollectionUtils {
      /**
       * Returns true on the first element for which sameAs holds; an empty collection gives false.
       */
      public static boolean sameIn(Collection<? extends ITemplate> templates, ITemplate template){
        for(ITemplate t: templates) {
          if (t.sameAs(template)) { return true; }
        }
        return false;
      }

      public static void removeSame(Collection<? extends ITemplate> templates, ITemplate remove) {
        // Iterates over a copy so that removing from the original collection during the loop does
        // not break the iteration. Every matching element is removed, not just the first.
        ArrayList<? extends ITemplate> copiedTemplates = new ArrayList<>(templates);
        for (ITemplate t : copiedTemplates)
          if (t.sameAs(remove))
            templates.remove(t);
      }

      public static void removeAllSame(Collection<? extends ITemplate> templates, Collection<? extends ITemplate> removes) {
        // Each element is tested against all entries of removes, so removing one element can be
        // attempted several times.
        ArrayList<? extends ITemplate> copiedTemplates = new ArrayList<>(templates);
        for (ITemplate t : copiedTemplates)
          for (ITemplate remove : removes)
            if (t.sameAs(remove))
              templates.remove(t);
      }
    }

    class HierachyUtil {

      public static ITemplate getParent(ITemplate template) {
        if (template == null)
          return null;

        // Only fields declared on the concrete class are scanned, not inherited ones. The first
        // annotated field is returned even when its value is null, and an access failure also
        // yields null.
        Field[] fields = template.getClass().getDeclaredFields();

        for(Field f : fields) {
          f.setAccessible(true);
          ParentTemplate parentTemplateAnnotation = f.getAnnotation(ParentTemplate.class);

          if(parentTemplateAnnotation !=null) { 
            try {
              return (ITemplate)f.get(template);
            } catch ( IllegalArgumentException e) {
              return null;
            } catch (IllegalAccessException e) {
              return null;
            } 
          } 
        }
        return null;
      }

      public static boolean hasParent(ITemplate template) {
        return getParent(template) != null;
      }
    }
}
