/*
 * Static helpers run fixed SQL templates against the per-edition association register and turn the
 * result rows into AssociationEntry objects or plain values. Lookups are keyed by edition, nation
 * and club name, while clear, copy, count and getAll work on a whole edition. Read queries carry
 * @Cached and write queries carry @Taint, both tagged with Taints.association. The class keeps no
 * state besides these query constants.
 */
package modules.common;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.common.iface.Nation;
import modules.cup.iface.Edition;
import modules.cup.iface.RegistrationClub;

public class AssociationRegister {
    /**
     * Holds one register row, read from the DataSet's current row, so the constructor must only be
     * called after ds.next() has returned true.
     */
    public static class AssociationEntry {
        public int editionId;
        public int nationId;
        public String name;
        public String associationId;
        public String region;

        public AssociationEntry(DataSet ds) {
            editionId = ds.getInt("editionId");
            nationId = ds.getInt("nationId");
            name = ds.getString("name");
            associationId = ds.getString("associationId");
            region = ds.getString("region");
        }
    }

    @Cached({Taints.association})
    private static final Query query_find = new Query(
            AssociationRegister.class,
            1,
            "SELECT * FROM club.association_register WHERE editionId = %d AND nationId = %d AND name = '%s'");

    @Cached({Taints.association})
    private static final Query query_count = new Query(
            AssociationRegister.class,
            2,
            "SELECT count(*) FROM club.association_register WHERE editionId = %d");

    @Taint({Taints.association})
    private static final Query query_insert = new Query(
            AssociationRegister.class,
            3,
            "SELECT club.association_register_add(0, %d, %d, '%s', '%s', '%s')");

    @Taint({Taints.association})
    private static final Query query_clear = new Query(
            AssociationRegister.class,
            4,
            "DELETE FROM club.association_register WHERE editionId = %d");

    @Cached({Taints.association})
    private static final Query query_search = new Query(
            AssociationRegister.class,
            5,
            "SELECT * FROM club.association_register WHERE editionId = %d AND nationId = %d AND (lower(name) LIKE '%s%%' OR lower(name) LIKE '%% %s%%') ORDER BY name --LIMIT 500");

    @Cached({Taints.association})
    private static final Query query_all = new Query(
            AssociationRegister.class,
            7,
            "SELECT * FROM club.association_register WHERE editionId = %d ORDER BY name");

    @Cached({Taints.association})
    private static final Query query_getNationIds = new Query(
            AssociationRegister.class,
            6,
            "SELECT DISTINCT nationId FROM club.association_register WHERE editionId = %d");

    @Taint({Taints.association})
    private static final Query query_delete = new Query(
            AssociationRegister.class,
            8,
            "DELETE FROM club.association_register WHERE editionId = %d AND nationId = %d AND lower(name) = '%s'");

    @Taint({Taints.association})
    private static final Query query_copy = new Query(
            AssociationRegister.class,
            9,
            ("INSERT INTO club.association_register (editionId, nationId, name, associationId, region) "
                    + "  SELECT %d, nationId, name, associationId, region  \tFROM club.association_register \t\tWHERE editionId = %d"));

    public static void copy(Edition from, Edition to) {
        // The target edition goes first because the template's first %d is the editionId written
        // into the SELECT list, and the second is the edition filtered on; copy(from=A, to=B) runs
        // SELECT B, nationId, ... WHERE editionId = A, which duplicates every row of A under B.
        query_copy.executeQuery(to, from);
    }

    public static AssociationEntry find(Edition edition, Nation nation, String name) {
        if (nation == null) {
            return null;
        }
        // The name must match exactly, case included, and only the first matching row is used; no
        // match gives null.
        DataSet ds = query_find.runQuery(edition, nation, name);
        if (ds.next()) {
            return new AssociationEntry(ds);
        }
        return null;
    }


    public static AssociationEntry find(RegistrationClub regClub) {
        return find(regClub.getEdition(), regClub.getNation(), regClub.getName().get("name"));
    }

    public static List<AssociationEntry> search(Edition edition, Nation nation, String name) {
        // The lower-cased term is passed twice, once for each LIKE: a name matches if it starts
        // with the term or has a space followed by it, so 'be' finds 'Beta' and 'Alpha Beta' but
        // not 'Albert'.
        DataSet ds = query_search.runQuery(edition, nation,
                name.toLowerCase(), name.toLowerCase());
        List<AssociationEntry> list = new ArrayList<AssociationRegister.AssociationEntry>();
        while (ds.next()) {
            list.add(new AssociationEntry(ds));
        }
        return list;
    }


    public static List<AssociationEntry> getAll(Edition edition) {
        // Returns the whole edition sorted by name, with no nation filter.
        DataSet ds = query_all.runQuery(edition);
        List<AssociationEntry> list = new ArrayList<AssociationRegister.AssociationEntry>();
        while (ds.next()) {
            list.add(new AssociationEntry(ds));
        }
        return list;
    }


    public static int count(Edition edition) {
        // Counts the rows of the whole edition, all nations together.
        return query_count.getIntValue(edition);
    }

    public static void insert(Edition edition, Nation nation, String name, String associationId, String region) {
        // A null associationId or region becomes an empty string before the query runs, so an
        // absent value is stored as an empty string.
        String _associationId = associationId == null ? "" : associationId;
        String _region = region == null ? "" : region;
        query_insert.runQuery(edition, nation, name, _associationId, _region);
    }

    /**
     * Removes every row of the edition, across all nations.
     */
    public static void clear(Edition edition) {
        query_clear.executeQuery(edition);
    }

    public static void delete(Edition edition, Nation nation, String name) {
        // Deletion compares lower(name) with the lower-cased argument, so unlike find it ignores
        // case: 'Alpha' removes a row named 'ALPHA'.
        query_delete.executeQuery(edition, nation, name.toLowerCase());
    }


    public static List<Integer> getNationIds(Edition edition) {
        // DISTINCT lists each nation id once, in no guaranteed order.
        DataSet ds = query_getNationIds.runQuery(edition);
        List<Integer> nationIds = new ArrayList<Integer>();
        while (ds.next()) {
            nationIds.add(ds.getInt("nationId"));
        }
        return nationIds;
    }

    public static boolean nationHasAssociationRegister(Edition edition, int nationId) {
        // Runs the nation-id query again on every call; the int is boxed to Integer, so contains
        // compares by value.
        return getNationIds(edition).contains(nationId);
    }


}
