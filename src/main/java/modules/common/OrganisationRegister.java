/*
 * Provides lookup, search and insertion for a nation-scoped organisation register that is matched
 * by name or organisation number, plus a standalone import routine. find and both search methods
 * turn result rows into OrganisationEntry objects; search is capped at 500 rows and sorted by
 * name. The queries carry @NoCup along with the same Taints.association markers as the association
 * registers. main connects a client session, logs in and then inserts one register row for each
 * line of a tab-separated file.
 */
package modules.common;

import com.google.gson.Gson;

import common.cache.Cached;
import common.cache.NoCup;
import common.cache.Taint;
import common.cache.Taints;
import common.context.Context;
import common.context.DeveloperClientContext;

import db.DataSet;
import db.Database;
import db.Query;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.iface.Nation;
import modules.common.impl.NationImpl;
import modules.cup.iface.Organizer;

import org.eclipse.swt.widgets.Display;

import renterio.main.dialog.LoginDialog;

public class OrganisationRegister {

    /**
     * Value holder whose equality covers every column but not organizer. name is the only mutable
     * column, and because it feeds hashCode it must not change while the entry sits in a
     * hash-based set or map.
     */
    public static class OrganisationEntry {
        public final int nationId;
        public String name;
        public final String street;
        public final String orgnr;
        public final String postal;
        public final String city;
        public final String metadata;
        public Organizer organizer;

        /**
         * Reads the current row, so ds.next() must have returned true; organizer is not a column
         * and stays null.
         */
        public OrganisationEntry(DataSet ds) {
            nationId = ds.getInt("nationId");
            name = ds.getString("name");
            orgnr = ds.getString("orgnr");
            street = ds.getString("street");
            postal = ds.getString("postal");
            city = ds.getString("city");
            metadata = ds.getString("metadata");
        }

        /**
         * Leaves street, postal, city, metadata and organizer null, so this entry only equals a
         * row-built entry whose address and metadata columns are also null.
         */
        public OrganisationEntry(int nationId, String name, String orgNr) {
            this.nationId = nationId;
            this.name = name;
            this.orgnr = orgNr;
            this.street = null;
            this.postal = null;
            this.city = null;
            this.metadata = null;
        }

        /**
         * Works like the three-argument form but also attaches an organizer, which has no effect
         * on equals or hashCode.
         */
        public OrganisationEntry(int nationId, String name, String orgNr, Organizer organizer) {
            this.nationId = nationId;
            this.name = name;
            this.orgnr = orgNr;
            this.street = null;
            this.postal = null;
            this.city = null;
            this.metadata = null;
            this.organizer = organizer;
        }

        @Override
        public int hashCode() {
            // Folds each field into the standard 31-multiplier hash, with nulls counting as 0,
            // over exactly the fields that equals compares.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((city == null) ? 0 : city.hashCode());
            result = prime * result + ((metadata == null) ? 0 : metadata.hashCode());
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            result = prime * result + nationId;
            result = prime * result + ((orgnr == null) ? 0 : orgnr.hashCode());
            result = prime * result + ((postal == null) ? 0 : postal.hashCode());
            result = prime * result + ((street == null) ? 0 : street.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Compares exact classes, so a subclass instance never equals an OrganisationEntry.
            if (getClass() != obj.getClass())
                return false;
            OrganisationEntry other = (OrganisationEntry) obj;
            if (city == null) {
                if (other.city != null)
                    return false;
            } else if (!city.equals(other.city))
                return false;
            if (metadata == null) {
                if (other.metadata != null)
                    return false;
            } else if (!metadata.equals(other.metadata))
                return false;
            if (name == null) {
                if (other.name != null)
                    return false;
            } else if (!name.equals(other.name))
                return false;
            if (nationId != other.nationId)
                return false;
            if (orgnr == null) {
                if (other.orgnr != null)
                    return false;
            } else if (!orgnr.equals(other.orgnr))
                return false;
            if (postal == null) {
                if (other.postal != null)
                    return false;
            } else if (!postal.equals(other.postal))
                return false;
            if (street == null) {
                if (other.street != null)
                    return false;
            } else if (!street.equals(other.street))
                return false;
            return true;
        }

    }

    @NoCup
    @Cached({Taints.association})
    private static final Query query_find = new Query(
            OrganisationRegister.class,
            1,
            "SELECT * FROM organisationRegister WHERE  nationId = %d AND (name = '%s' OR orgnr ='%s')");

    @NoCup
    @Taint({Taints.association})
    private static final Query query_insert = new Query(
            OrganisationRegister.class,
            3,
            "SELECT organisationRegister_add(0, %d, '%s', '%s', '%s', '%s', '%s', '%s')");

    @NoCup
    @Cached({Taints.association})
    private static final Query query_search = new Query(
            OrganisationRegister.class,
            5,
            "SELECT * FROM organisationRegister WHERE nationId = %d AND (lower(name) LIKE '%s%%' OR lower(name) LIKE '%% %s%%') ORDER BY name LIMIT 500");

    @NoCup
    @Cached({Taints.association})
    private static final Query query_searchGlobal = new Query(
            OrganisationRegister.class,
            6,
            "SELECT * FROM organisationRegister WHERE (lower(name) LIKE '%s%%' OR lower(name) LIKE '%% %s%%') ORDER BY name LIMIT 500");


    public static OrganisationEntry find(Nation nation, String nameOrOrgnr) {
        if (nation == null) {
            return null;
        }
        // The same argument fills both placeholders, so it finds a row whose name or whose orgnr
        // equals it. There is no ORDER BY, so when several rows match, the database decides which
        // comes first.
        DataSet ds = query_find.runQuery(nation, nameOrOrgnr, nameOrOrgnr);
        if (ds.next()) {
            return new OrganisationEntry(ds);
        }
        return null;
    }

    public static List<OrganisationEntry> search(Nation nation, String name) {
        // Passes the lower-cased term twice for the prefix and word-start LIKE tests within one
        // nation; at most 500 rows come back.
        DataSet ds = query_search.runQuery(nation,
                name.toLowerCase(), name.toLowerCase());
        List<OrganisationEntry> list = new ArrayList<OrganisationRegister.OrganisationEntry>();
        while (ds.next()) {
            list.add(new OrganisationEntry(ds));
        }
        return list;
    }

    public static List<OrganisationEntry> search(String name) {
        // Uses the same matching as the nation search, but over every nation.
        DataSet ds = query_searchGlobal.runQuery(
                name.toLowerCase(), name.toLowerCase());
        List<OrganisationEntry> list = new ArrayList<OrganisationRegister.OrganisationEntry>();
        while (ds.next()) {
            list.add(new OrganisationEntry(ds));
        }
        return list;
    }


    public static void insert(Nation nation, String name, String orgnr, String street, String postal, String city,
                              String metadata) {
        // Values reach the database function as given; unlike the association registers, nulls are
        // not replaced with empty strings here.
        query_insert.runQuery(nation, name, orgnr, street, postal, city, metadata);
    }

    public static void main(String[] args) {
        String no_filename = "C:/Dropbox/Företag/projekt/Företagsregister/enhetsregisteret.csv";
        String sv_filename = "C:/Dropbox/Företag/projekt/Företagsregister/vastmanlandnorrbotten.txt";


        try {
            // Setup runs in this order: display, client context made global, database, then an
            // interactive login; rows are inserted only after loginUser returns.
            Display.getDefault();

            DeveloperClientContext context = new DeveloperClientContext();
            context.open("server.example", 9001);
            Context.setContext(context);

            Database.open();
            LoginDialog ld = new LoginDialog(Display.getDefault().getActiveShell());
            ld.open();
            ld.loginUser();
            // The file is decoded as ISO-8859-1.
            BufferedReader fr = new BufferedReader(new InputStreamReader(new FileInputStream(sv_filename), StandardCharsets.ISO_8859_1));


            // Tab-separated rows: orgnr, name, street, postal and city are taken from columns 1, 2, 4, 5 and 6
            for (String line = fr.readLine(); line != null; line = fr.readLine()) {
                // A line with fewer than seven tab-separated fields throws, and the outer catch
                // then prints the trace and ends the whole import.
                String columns[] = line.split("\t");
                System.out.println(line);
                String orgnr = columns[1];
                String name = columns[2];
                String street = columns[4];
                String postal = columns[5];
                String city = columns[6];
                // The map stays empty, so each row's metadata is stored as the JSON text {}; the
                // nation is fixed to the one with code se and looked up again for each line.
                Map<String, String> metadata = new HashMap<String, String>();
                Nation n = (Nation) NationImpl.getByCode.getEntity("se");

                insert(n, name, orgnr, street, postal, city, new Gson().toJson(metadata));
            }
            fr.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
