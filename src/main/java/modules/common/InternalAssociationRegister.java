/*
 * Keeps a register of associations keyed by sport and nation, with address fields beyond those of
 * the per-edition register. Every read and write first passes the sport through normalizeSport, so
 * lookups and writes for a mapped sport land on the same rows. Queries select rows, while insert
 * and delete call database functions. Reads carry @Cached and writes @Taint, both with
 * Taints.association.
 */
package modules.common;

import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.common.iface.Nation;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.Sport;
import modules.cup.impl.SportImpl;

public class InternalAssociationRegister {
    /**
     * Snapshot of one row, including street, postal and city; build it only after ds.next() has
     * returned true.
     */
    public static class InternalAssociationEntry {
        public int sportId;
        public int nationId;
        public String name;
        public String associationId;
        public String region;
        public String street;
        public String postal;
        public String city;

        public InternalAssociationEntry(DataSet ds) {
            sportId = ds.getInt("sportId");
            nationId = ds.getInt("nationId");
            name = ds.getString("name");
            associationId = ds.getString("associationId");
            region = ds.getString("region");
            street = ds.getString("street");
            postal = ds.getString("postal");
            city = ds.getString("city");
        }
    }

    @Cached({Taints.association})
    private static final Query query_find = new Query(
            InternalAssociationRegister.class,
            1,
            "SELECT * FROM club.internalAssociationRegister WHERE sportId = %d AND nationId = %d AND name = '%s'");

    @Taint({Taints.association})
    private static final Query query_insert = new Query(
            InternalAssociationRegister.class,
            3,
            "SELECT club.internalAssociationRegister_add(0, %d, %d, '%s', '%s', '%s', '%s', '%s', '%s')");

    @Taint({Taints.association})
    private static final Query query_delete = new Query(
            InternalAssociationRegister.class,
            3111,
            "SELECT club.internalAssociationRegister_delete(0, %d, %d, '%s')");

    @Cached({Taints.association})
    private static final Query query_search = new Query(
            InternalAssociationRegister.class,
            5,
            "SELECT * FROM club.internalAssociationRegister WHERE sportId = %d AND nationId = %d AND (lower(name) LIKE '%s%%' OR lower(name) LIKE '%% %s%%') ORDER BY name --LIMIT 500");
    @Cached({Taints.association})
    private static final Query query_all = new Query(
            InternalAssociationRegister.class,
            5998,
            "SELECT * FROM club.internalAssociationRegister WHERE sportId = %d  ORDER BY name");

    @Cached({Taints.association})
    private static final Query query_getNationIds = new Query(
            InternalAssociationRegister.class,
            6,
            "SELECT DISTINCT nationId FROM club.internalAssociationRegister WHERE sportId = %d");


    // Football variants are looked up in the outdoor football register.
    public static Sport normalizeSport(Sport sport) {
        // The comparison is exact and case-sensitive on the alpha name. An unmatched sport is
        // returned as given, and a null sport fails on getAlphaName.
        if (sport.getAlphaName().equals("Innefotboll")) {
            return SportImpl.byAlphaName("Utefotboll");
        }
        if (sport.getAlphaName().equals("Fotboll7")) {
            return SportImpl.byAlphaName("Utefotboll");
        }
        if (sport.getAlphaName().equals("Futsal")) {
            return SportImpl.byAlphaName("Utefotboll");
        }
        return sport;
    }

    public static InternalAssociationEntry find(Sport sport, Nation nation, String name) {
        if (nation == null) {
            return null;
        }
        // The name must match exactly, case included; the first matching row wins and a miss
        // returns null.
        DataSet ds = query_find.runQuery(normalizeSport(sport), nation, name);
        if (ds.next()) {
            return new InternalAssociationEntry(ds);
        }
        return null;
    }


    public static InternalAssociationEntry find(RegistrationClub regClub) {
        // Uses the sport of the registration's sub-cup, which find then normalises.
        return find(regClub.getSubCup().getSport(), regClub.getNation(), regClub.getName().get("name"));
    }

    public static List<InternalAssociationEntry> search(Sport sport, Nation nation, String name) {
        // Uses the same prefix-or-word-start LIKE test as the edition register, with the
        // lower-cased term given twice; for example, 'ga' finds 'Gamma' and 'Delta Gamma'.
        DataSet ds = query_search.runQuery(normalizeSport(sport), nation,
                name.toLowerCase(), name.toLowerCase());
        List<InternalAssociationEntry> list = new ArrayList<>();
        while (ds.next()) {
            list.add(new InternalAssociationEntry(ds));
        }
        return list;
    }


    public static void insert(Sport sport, Nation nation, String name, String associationId, String region, String street, String postal, String city) {
        // Util.coalesce turns each null optional field into an empty string before the call; name
        // is passed unchanged.
        query_insert.runQuery(normalizeSport(sport), nation, name,
                Util.coalesce(associationId, ""),
                Util.coalesce(region, ""),
                Util.coalesce(street, ""),
                Util.coalesce(postal, ""),
                Util.coalesce(city, ""));
    }

    public static List<Integer> getNationIds(Sport sport) {
        // Ids are distinct for the normalised sport, so a mapped sport reports the nations of the
        // sport it maps to.
        DataSet ds = query_getNationIds.runQuery(normalizeSport(sport));
        List<Integer> nationIds = new ArrayList<>();
        while (ds.next()) {
            nationIds.add(ds.getInt("nationId"));
        }
        return nationIds;
    }

    public static boolean nationHasInternalAssociationRegister(Sport sport, int nationId) {
        // Runs the query again on every call; the int argument is boxed, so contains matches by
        // value.
        return getNationIds(sport).contains(nationId);
    }


    public static void delete(Sport sport, Nation nation, String name) {
        // The name is passed as given, without the lower-casing that the edition register's delete
        // applies.
        query_delete.runQuery(normalizeSport(sport), nation, name);
    }


    public static List<InternalAssociationEntry> getAll(Sport sport) {
        // Returns all nations for the normalised sport, ordered by name.
        DataSet ds = query_all.runQuery(normalizeSport(sport));
        List<InternalAssociationEntry> list = new ArrayList<>();
        while (ds.next()) {
            list.add(new InternalAssociationEntry(ds));
        }
        return list;
    }


}
