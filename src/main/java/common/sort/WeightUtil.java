/*
 * Builds Weight sort keys for domain entities and sorts lists with them. Composite keys nest: tspw
 * starts with the category weight, match embeds the arena weight, and team and arena reuse name(),
 * which splits text into word and number parts. The sort helpers build fresh weights for both
 * items on every comparison.
 */
package common.sort;

import common.Util;
import common.name.Format;
import common.name.Nameable;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import modules.EntityFactory;
import modules.common.iface.Location;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Category;
import modules.cup.iface.Conference;
import modules.cup.iface.Division;
import modules.cup.iface.Playoff;
import modules.cup.wrap.CachedMatch;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.LodgingAlternativeExtra;
import modules.regman.iface.shop.ShopProductVariant;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.schedule.iface.Arena;
import modules.schedule.impl.ArenaImpl;

public class WeightUtil {

   /**
    * Orders categories by gender, then age, then name.
    */
   public static Weight category(Category cat) {
      return new Weight(cat.getGender(), cat.getAge(), cat.getNameString());
   }

   public static Weight lodgingAlternative(LodgingAlternative lodgingAlternative) {
      return new Weight(lodgingAlternative.getRank());
   }

   public static Weight lodgingAlternativeExtra(LodgingAlternativeExtra lodgingAlternativeExtra) {
      return new Weight(lodgingAlternativeExtra.getId());
   }

   public static Weight productVariant(ShopProductVariant variant) {
      return new Weight(variant.getNameString());
   }

   /**
    * The category weight comes first, so sub-posts group by category before rank and name; the
    * name is rendered with the cup's tspw_cat format.
    */
   public static Weight tspw(TeamSubPostWrapper tspw) {
      Weight w1 = category(tspw.getCategory());
      @SuppressWarnings("deprecation")
      Format format = tspw.getParent().getForm().getEdition().getCup().getFormats();
      return new Weight(w1, tspw.getRank(), tspw.getName().format(format.format("<*'tspw_cat'*>")));
   }

   public static Weight team(BaseTeam team) {
      Format format = team.getEdition().getCup().getFormats();
      return name(team.getName().format(format.format("<*'team_simple'*>")));
   }

   public static Weight arena(Arena a) {
      if (a == null) {
         // A missing arena gets empty names and zero indexes, so matches without an arena can
         // still be compared.
         return new Weight(name(""), name(""), 0, 0);
      }

      return new Weight(name(a.getLocation().getName().get("name")), name(a.getName().get("name")),
            a.getParentIndex(), a.getIndex());
   }

   public static Weight match(CachedMatch m) {
      // The arena is looked up by id and may be null, which arena() handles; start time decides
      // first.
      return new Weight(m.getStartTime(), arena(EntityFactory.get(m.getArenaId(), ArenaImpl.class)));
   }

   /**
    * Splits on whitespace and turns numeric parts into numbers, so "Field 9" becomes ("Field", 9)
    * and sorts before "Field 10", whereas as plain text "Field 10" would come first. Where a
    * number meets a word at the same position, Weight falls back to comparing class names.
    */
   public static Weight name(String name) {
      List<Comparable> objects = new ArrayList<Comparable>();

      for (String part : name.split("\\s+")) {
         if (Util.isNumeric(part)) {
            objects.add(Util.toInt(part));
         } else {
            objects.add(part);
         }
      }

      return new Weight(objects.toArray(new Comparable[objects.size()]));
   }

   public static void sortArenas(List<Arena> locations) {
      Collections.sort(locations, new Comparator<Arena>() {
         public int compare(Arena o1, Arena o2) {
            return arena(o1).compareTo(arena(o2));
         }
      });
   }

   public static Weight location(Location l) {
      return new Weight(l.getLft(), l.getName().get("name"));
   }

   public static void sortLocations(List<Location> locations) {
      Collections.sort(locations, new Comparator<Location>() {
         public int compare(Location o1, Location o2) {
            return location(o1).compareTo(location(o2));
         }
      });
   }

   public static void sortLocationsByName(List<Location> locations) {
      // A Swedish collator orders letters such as å, ä and ö by Swedish rules rather than by char
      // code; it is created once and shared by every comparison of this sort.
      final Locale locale = new Locale("sv");
      final Collator collator = Collator.getInstance(locale);

      Collections.sort(locations, new Comparator<Location>() {
         public int compare(Location o1, Location o2) {
            return collator.compare(o1.getName().get("name"), o2.getName().get("name"));
         }
      });
   }

   public static Weight division(Division d) {
      // Playoffs get 0 as the third key; any other division is cast to Conference, so a division
      // of neither kind throws ClassCastException.
      if (d instanceof Playoff) {
         return new Weight(d.getLocalCategory().getShortName(), d.getStage().getRank(), 0);
      } else {
         Conference c = (Conference) d;

         return new Weight(d.getLocalCategory().getShortName(), d.getStage().getRank(), c.rank());
      }
   }

   /**
    * Renders the object's name once per format, so the first format decides and later ones only
    * break ties.
    */
   public static Weight nameable(Object o, String[] formats) {
      String[] value = new String[formats.length];

      for (int i = 0; i < formats.length; i++) {
         value[i] = new Nameable(o).getName().format(formats[i]);
      }

      return new Weight(value);
   }

   public static void sortMatches(List<CachedMatch> matches) {
      Collections.sort(matches, new Comparator<CachedMatch>() {
         public int compare(CachedMatch o1, CachedMatch o2) {
            return match(o1).compareTo(match(o2));
         }
      });
   }

}
