/*
 * Presents one merged view of two registers: the per-edition AssociationRegister and, when the
 * tournament's registration form enables it, the sport-wide InternalAssociationRegister. find,
 * search and getNationIds each query the edition register and consult the internal one only if
 * useInternal says so, then merge the results. CommonAssociationEntry combines entries field by
 * field. useInternal looks the form up again on each call.
 */
package modules.common;

import common.Tuple;
import common.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import modules.common.iface.Nation;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.Sport;
import modules.cup.iface.Tournament;
import modules.regman.iface.RegClubForm;
import modules.regman.impl.forms.club.RegClubFormImpl;

public class CommonAssociationRegister {

    public static class CommonAssociationEntry {
        public int nationId;
        public String name;
        public String associationId;
        public String region;
        public String street;
        public String postal;
        public String city;

        public CommonAssociationEntry(String name, int nationId, String associationId, String region, String street, String postal, String city) {
            super();
            this.name = name;
            this.nationId = nationId;
            this.associationId = associationId;
            this.region = region;
            this.street = street;
            this.postal = postal;
            this.city = city;
        }

        /**
         * The edition entry's fields are written first, and the internal entry then overrides
         * nationId and name. associationId and region go through Util.coalesceString with the
         * edition value as the first argument. street, postal and city come only from the internal
         * entry, so they stay null when it is absent.
         */
        public CommonAssociationEntry(AssociationRegister.AssociationEntry e1, InternalAssociationRegister.InternalAssociationEntry e2) {
            if (e1 != null) {
                nationId = e1.nationId;
                name = e1.name;
                associationId = e1.associationId;
                region = e1.region;
            }
            if (e2 != null) {
                nationId = e2.nationId;
                name = e2.name;
                associationId = Util.coalesceString(associationId, e2.associationId);
                region = Util.coalesceString(region, e2.region);
                street = e2.street;
                postal = e2.postal;
                city = e2.city;
            }
        }

        public static CommonAssociationEntry make(AssociationRegister.AssociationEntry entry, InternalAssociationRegister.InternalAssociationEntry internalEntry) {
            // Returns null only when both sources are missing; if only one side is missing, the
            // result is a partly filled entry.
            if (entry == null && internalEntry == null) {
                return null;
            }
            return new CommonAssociationEntry(entry, internalEntry);
        }
    }


    public static CommonAssociationEntry find(Tournament tournament, Nation nation, String name) {
        if (nation == null) {
            return null;
        }
        AssociationRegister.AssociationEntry entry = AssociationRegister.find(tournament.getEdition(), nation, name);
        // The sport is read even when the internal register is skipped, so the tournament must
        // have a sub-cup either way.
        Sport sport = tournament.getSubCup().getSport();
        InternalAssociationRegister.InternalAssociationEntry internalEntry = null;
        if (useInternal(tournament)) {
            internalEntry = InternalAssociationRegister.find(sport, nation, name);
        }
        return CommonAssociationEntry.make(entry, internalEntry);
    }

    public static CommonAssociationEntry find(RegistrationClub regClub) {
        return find(regClub.getTournament(), regClub.getNation(), regClub.getNameString());
    }


    public static List<Integer> getNationIds(Tournament tournament) {
        // A HashSet merges the two id lists, so a nation present in both appears once; the
        // returned order is unspecified.
        Set<Integer> nationIds = new HashSet<>();
        nationIds.addAll(AssociationRegister.getNationIds(tournament.getEdition()));
        if (useInternal(tournament)) {
            nationIds.addAll(InternalAssociationRegister.getNationIds(tournament.getSubCup().getSport()));
        }
        return new ArrayList<>(nationIds);
    }


    public static List<CommonAssociationEntry> search(Tournament tournament, Nation nation, String name) {
        List<AssociationRegister.AssociationEntry> entries = AssociationRegister.search(tournament.getEdition(), nation, name);
        List<InternalAssociationRegister.InternalAssociationEntry> ientries = new ArrayList<InternalAssociationRegister.InternalAssociationEntry>();
        if (useInternal(tournament)) {
            ientries = InternalAssociationRegister.search(tournament.getSubCup().getSport(), nation, name);
        }
        // A TreeMap keyed by the exact name pairs rows from both registers and yields the result
        // sorted by name. Names that differ only in case stay separate, and a name repeated within
        // one list keeps only its last row.
        Map<String, Tuple<AssociationRegister.AssociationEntry, InternalAssociationRegister.InternalAssociationEntry>> entryMap = new TreeMap<String, Tuple<AssociationRegister.AssociationEntry, InternalAssociationRegister.InternalAssociationEntry>>();
        for (AssociationRegister.AssociationEntry e : entries) {
            // The casts on null fix the type arguments of Tuple.create.
            entryMap.put(e.name, Tuple.create(e, (InternalAssociationRegister.InternalAssociationEntry) null));
        }

        // Example: edition rows {A} and internal rows {A, B} give two results, A built from both
        // sides and B from the internal row alone.
        for (InternalAssociationRegister.InternalAssociationEntry e : ientries) {
            Tuple<AssociationRegister.AssociationEntry, InternalAssociationRegister.InternalAssociationEntry> existing = entryMap.get(e.name);
            if (existing != null) {
                existing.setSecond(e);
            } else {
                entryMap.put(e.name, Tuple.create((AssociationRegister.AssociationEntry) null, e));
            }
        }


        List<CommonAssociationEntry> list = new ArrayList<CommonAssociationEntry>();

        for (Tuple<AssociationRegister.AssociationEntry, InternalAssociationRegister.InternalAssociationEntry> v : entryMap.values()) {
            CommonAssociationEntry e = CommonAssociationEntry.make(v.getFirst(), v.getSecond());
            list.add(e);
        }
        return list;
    }


    private static boolean useInternal(Tournament tournament) {
        // Reads the flag from the registration form for the tournament's edition and sub-cup;
        // every public lookup here depends on it.
        RegClubForm<?> form = RegClubFormImpl.getForm(tournament.getEdition(), tournament.getSubCup());
        return form.associationRegister_useInternal().isTrue();
    }


}
