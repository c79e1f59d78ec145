/*
 * Imports referees from one spreadsheet sheet into the local referee form of an edition and
 * subcup. The chosen sheet is parsed in two passes: on pass 0 each row creates or updates a
 * referee post with its contact, address, bank, nation, role, travel, dorm and license data, and
 * on pass 1 each row links that referee to the partners named in its partner column, so partners
 * listed further down the sheet already exist. getColumnIndices keeps the partner column out of
 * pass 0 by taking it from the shared column map into partnerIndex and putting it back for pass 1.
 * realizeObjects asks the store for the lookups a row needs, realizeObject resolves them through
 * the abstract getters a subclass supplies, and getRealizeRowTask hands each row's values and
 * resolved objects to an ImportRefereeTask.
 */
package common.imports;

import com.google.common.base.Predicate;

import common.ProgressListener;
import common.T;
import common.Util;
import common.task.Local;
import common.task.LocalWhenDeveloping;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import modules.common.iface.Nation;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.SubCup;
import modules.cup.usercup.UserCupManager;
import modules.lodging.iface.Dorms;
import modules.referee.iface.License;
import modules.referee.iface.Referee;
import modules.regman.collection.PostCollection;
import modules.regman.iface.LocalRefereeForm;
import modules.regman.iface.Revision;
import modules.regman.iface.StandardForm;
import modules.regman.wrap.referee.LocalRefereeLicensePostWrapper;
import modules.regman.wrap.referee.LocalRefereePartnerPostWrapper;
import modules.regman.wrap.referee.LocalRefereePostWrapper;
import modules.regman.wrap.referee.LocalRefereeTimePostWrapper;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public abstract class ImportRefereeParserListener extends ParserListener {
    /**
     * Column header labels passed to chooseColumnIndices; the same strings are the keys of the row
     * value map and the resolved object map read by the task.
     */
    private static final String REFEREE_OLDID = T.T("Gammal id", T.RETURN_ORIGINAL);
    private static final String REFEREE_GROUP = T.T("Par-ID", T.RETURN_ORIGINAL);
    private static final String REFEREEID = T.T("Domar-ID", T.RETURN_ORIGINAL);
    private static final String REFEREENAME = T.T("Namn", T.RETURN_ORIGINAL);
    private static final String REFEREESURNAME = T.T("(Efternamn)", T.RETURN_ORIGINAL);
    private static final String REFEREEEMAIL = T.T("E-postadress", T.RETURN_ORIGINAL);
    private static final String REFEREEPHONE = T.T("Telefonnummer", T.RETURN_ORIGINAL);
    private static final String REFEREELICENSE = T.T("Licens:", T.RETURN_ORIGINAL);
    private static final String REFEREEAGE = T.T("Ålder", T.RETURN_ORIGINAL);
    private static final String REFEREEPARTNERS = T.T("Domarpartners", T.RETURN_ORIGINAL);
    private static final String ADDRESS = T.T("Gatuadress", T.RETURN_ORIGINAL);
    private static final String POSTAL = T.T("Postkod", T.RETURN_ORIGINAL);
    private static final String CITY = T.T("Stad", T.RETURN_ORIGINAL);
    private static final String NATION = T.T("Land", T.RETURN_ORIGINAL);
    private static final String ARRIVALTIME = T.T("Ankomstdatum", T.RETURN_ORIGINAL);
    private static final String DEPARTURETIME = T.T("Avresedatum", T.RETURN_ORIGINAL);
    private static final String REFEREEROLE = T.T("Domarroll", T.RETURN_ORIGINAL);
    private static final String NOTES = T.T("Notes", T.RETURN_ORIGINAL);
    private static final String CLEARNING = T.T("Clearingnr", T.RETURN_ORIGINAL);
    private static final String BANK = T.T("Bank", T.RETURN_ORIGINAL);
    private static final String ACCOUNTNR = T.T("Bankkonto", T.RETURN_ORIGINAL);
    private static final String IBAN = T.T("IBAN", T.RETURN_ORIGINAL);
    private static final String BIC = T.T("BIC", T.RETURN_ORIGINAL);
    private static final String REFEREEDORM = T.T("Tilldelat boende", T.RETURN_ORIGINAL);

    private Sheet sheet;

    protected Edition edition;
    protected SubCup subcup;
    protected LocalRefereeForm form;

    /**
     * Column map taken from the pass 0 sheet data; getColumnIndices edits it in place, removing
     * the partner column for pass 0 and adding it back for pass 1.
     */
    private Map<String, Integer> columnIndices;

    /**
     * Sheet index of the partner column found on pass 0, or -1 when the sheet has none.
     */
    private int partnerIndex;

    public ImportRefereeParserListener(Edition edition, SubCup subcup, LocalRefereeForm form) {
        this.edition = edition;
        this.subcup = subcup;
        this.form = form;
    }

    @Override
    public Sheet[] handleSheets(XLSParser xlsParser, Sheet[] sheets, ProgressListener pl) {
        // Only one sheet is imported, whichever chooseSheet picks from the workbook.
        Sheet sheet = chooseSheet(sheets);
        // The same sheet is parsed twice: first the referees, then their partners
        return new Sheet[]{sheet, sheet};
    }

    @Override
    public void initSheet(Sheet sheet) {

    }

    @Override
    public ImportSheetData getColumnIndices(Sheet sheet, ImportSheetData savedData, int sheetIndex) {
        // The first pass leaves out the partner column; the second pass puts it back
        if (sheetIndex == 0) {
            Row headerRow = sheet.getRow(0);

            List<EditionDay> playDays = edition.getPlayDays();

            String[] columns = new String[]{REFEREEID, REFEREE_GROUP, REFEREENAME,
                    REFEREEEMAIL,
                    REFEREEPHONE,
                    REFEREEAGE,
                    REFEREELICENSE,
                    REFEREEPARTNERS,
                    REFEREESURNAME,
                    ADDRESS,
                    POSTAL,
                    CITY,
                    NATION,
                    ARRIVALTIME,
                    DEPARTURETIME,
                    REFEREEROLE,
                    NOTES,
                    BANK,
                    CLEARNING,
                    ACCOUNTNR,
                    IBAN,
                    BIC,
                    REFEREEDORM
            };
            ImportSheetData data = chooseColumnIndices(sheet, savedData, columns);

            columnIndices = data.columns;
            // Reset first so an index from an earlier import cannot survive into a sheet without a
            // partner column; removing the entry keeps partner text out of pass 0 rows, e.g. a
            // partner column at index 7 leaves partnerIndex 7 and no REFEREEPARTNERS key.
            partnerIndex = -1;
            if (columnIndices.containsKey(REFEREEPARTNERS)) {
                partnerIndex = columnIndices.remove(REFEREEPARTNERS);
            }
            return data;
        } else {
            // On pass 1 the partner column is put back into the shared map so rows carry partner
            // names; with no stored index an empty ImportSheetData is returned instead.
            if (partnerIndex > 0) {
                columnIndices.put(REFEREEPARTNERS, partnerIndex);
                return savedData;
            } else {
                return new ImportSheetData();
            }
        }
    }

    @Override
    public Task getRealizeRowTask(Map<String, String> values, Map<String, Object> objects, int sheetIndex) {
        // One task per row; sheetIndex travels with it so run knows which pass the row belongs to.
        return new ImportRefereeTask(edition, subcup, form, values, objects, sheetIndex);
    }

    @LocalWhenDeveloping
    @Local
    public static class ImportRefereeTask extends Task {
        private static final long serialVersionUID = 1425555573471888414L;

        private Edition edition;
        private SubCup subcup;
        private LocalRefereeForm form;
        private Map<String, String> values;
        private int sheetIndex;
        private Map<String, Object> objects;

        public ImportRefereeTask(Edition edition, SubCup subcup, LocalRefereeForm form,
                                 Map<String, String> values, Map<String, Object> objects, int sheetIndex) {
            this.edition = edition;
            this.subcup = subcup;
            this.form = form;
            this.values = values;
            this.sheetIndex = sheetIndex;
            this.objects = objects;
        }

        /**
         * True only for columns present in the row map, which is how run tells an absent column
         * from one to write.
         */
        public boolean has(String key) {
            return values.containsKey(key);
        }

        public String get(String key) {
            return values.get(key);
        }

        @Override
        public TaskResult run(TaskListener listener) throws Exception {

            // Pass 1 only links partners. discardRow has already dropped pass 1 rows without a
            // partner column, so the partner text is present here; a row whose import id matches
            // no referee is ignored.
            if (sheetIndex == 1) {
                LocalRefereePostWrapper lrpw = LocalRefereePostWrapper.getRefereeWithImportId(get(REFEREEID), edition, subcup);

                if (lrpw != null) {
                    // Names are comma separated and trimmed, and blanks are skipped, so a cell
                    // "Anna, Bo," yields the two names "Anna" and "Bo".
                    String[] names = get(REFEREEPARTNERS).split(",");
                    for (String name : names) {
                        name = name.trim();
                        if (!name.isEmpty()) {
                            // Every non-removed referee with that name in the edition and subcup
                            // is linked, so a shared name links to several posts.
                            PostCollection<LocalRefereePostWrapper> refs = LocalRefereePostWrapper.getByName(name, edition, subcup).without("removed");
                            for (LocalRefereePostWrapper partner : refs) {
                                LocalRefereePartnerPostWrapper lrppw = lrpw.addPartner(partner);
                                // Partner links that are already approved are left as they are;
                                // only others are approved and manifested.
                                if (!lrppw.statusMatches(Revision.Status.APPROVED)) {
                                    lrppw.setStatus(Revision.Status.APPROVED);
                                    lrppw.manifest();
                                }
                            }
                        }
                    }
                }
                return null;
            }

            // Looking the post up by import id makes a re-import update the existing referee
            // instead of creating a second one; a new post is created muted.
            LocalRefereePostWrapper lrpw = LocalRefereePostWrapper.getRefereeWithImportId(get(REFEREEID), edition, subcup);
            if (lrpw == null) {
                lrpw = form.createPost();
                lrpw.setMuted(true);
            }

            // Storing the import id is what lets pass 1 and later imports find this post again.
            lrpw.getPost().getValue(LocalRefereeForm.LocalRefereeFields.ImportId).set(get(REFEREEID));
            String group = get(REFEREE_GROUP);
            if (group != null) {
                lrpw.getPost().getValue(LocalRefereeForm.LocalRefereeFields.ImportGroupId).set(group);
            }

            // With a surname column the name is set twice, first as one joined string and then as
            // separate first and last name; otherwise only the name column is used.
            if (has(REFEREESURNAME)) {
                lrpw.setName(get(REFEREENAME) + " " + get(REFEREESURNAME));
                lrpw.setName(get(REFEREENAME), get(REFEREESURNAME));
            } else if (has(REFEREENAME)) {
                lrpw.setName(get(REFEREENAME));
            }
            if (has(REFEREEEMAIL)) {
                String email = get(REFEREEEMAIL);
                // The email is normalized before saving, and a user is created only when the
                // normalized text contains "@".
                email = Util.normalizeEmail(email);
                lrpw.setEmail(email);
                if (email.contains("@")) {
                    UserCupManager.me().createUser(email);
                }
            }
            if (has(REFEREEPHONE)) {
                lrpw.setPhone(get(REFEREEPHONE));
            }
            if (has(REFEREEAGE)) {
                lrpw.setBirthDate(get(REFEREEAGE));
            }

            if (has(ImportRefereeParserListener.ADDRESS)) {
                lrpw.getPost().getValue(LocalRefereeForm.LocalRefereeFields.Street).set(get(ImportRefereeParserListener.ADDRESS));
            }
            if (has(ImportRefereeParserListener.POSTAL)) {
                lrpw.getPost().getValue(LocalRefereeForm.LocalRefereeFields.Postal).set(get(ImportRefereeParserListener.POSTAL));
            }
            if (has(ImportRefereeParserListener.CITY)) {
                lrpw.getPost().getValue(LocalRefereeForm.LocalRefereeFields.City).set(get(ImportRefereeParserListener.CITY));
            }
            if (has(ImportRefereeParserListener.NOTES)) {
                lrpw.getPost().getValue(StandardForm.StandardFields.Notes).set(get(ImportRefereeParserListener.NOTES));
            }

            if (has(BANK)) {
                lrpw.getPost().getValue(LocalRefereeForm.LocalRefereeFields.Bank).set(get(BANK));
            }
            if (has(CLEARNING)) {
                lrpw.getPost().getValue(LocalRefereeForm.LocalRefereeFields.BankClearing).set(get(CLEARNING));
            }
            if (has(ACCOUNTNR)) {
                lrpw.getPost().getValue(LocalRefereeForm.LocalRefereeFields.BankAccount).set(get(ACCOUNTNR));
            }
            if (has(IBAN)) {
                lrpw.getPost().getValue(LocalRefereeForm.LocalRefereeFields.BankIBAN).set(get(IBAN));
            }
            if (has(BIC)) {
                lrpw.getPost().getValue(LocalRefereeForm.LocalRefereeFields.BankBIC).set(get(BIC));
            }

            // Nation and role come from the resolved objects; a missing or unresolved lookup
            // leaves the current value unchanged.
            Nation nation = (Nation) objects.get(NATION);
            if (nation != null) {
                lrpw.setNation(nation);
            }
            LocalRefereeForm.RefereeRole role = (LocalRefereeForm.RefereeRole) objects.get(REFEREEROLE);
            if (role != null) {
                lrpw.setRefereeRole(role);
            }
            // Only "yyyy-MM-dd" and "yyyy-MM-dd HH:mm" text is parsed; any other arrival text
            // leaves the arrival unchanged, and the same holds for departure below.
            if (has(ARRIVALTIME)) {
                String date = get(ARRIVALTIME);
                if (date.matches("\\d\\d\\d\\d-\\d\\d-\\d\\d")) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    lrpw.setArrival(format.parse(date));
                } else if (date.matches("\\d\\d\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d")) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    lrpw.setArrival(format.parse(date));
                }
            }
            if (has(DEPARTURETIME)) {
                String date = get(DEPARTURETIME);
                if (date.matches("\\d\\d\\d\\d-\\d\\d-\\d\\d")) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    lrpw.setDeparture(format.parse(date));
                } else if (date.matches("\\d\\d\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d")) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    lrpw.setDeparture(format.parse(date));
                }
            }

            // The referee is approved and manifested before dorm and license changes, which work
            // on the manifested post.
            lrpw.setStatus(Revision.Status.APPROVED);
            Referee referee = (Referee) lrpw.manifest();

            // A dorm column whose value resolved to null clears the dorm with setDorm(null, 0);
            // without the column the dorm is left alone.
            if (objects.containsKey(REFEREEDORM)) {
                if (objects.get(REFEREEDORM) != null) {
                    RefereeDorm dorm = (RefereeDorm) objects.get(REFEREEDORM);
                    lrpw.setDorm(dorm.dorms, dorm.index);
                } else {
                    lrpw.setDorm(null, 0);
                }
            }

            // With a resolved license list, existing license posts whose license is not in it are
            // marked removed, approved and unmanifested, then each listed license is added and
            // approved, so the referee ends with exactly the listed licenses. A null list leaves
            // licenses unchanged.
            if (objects.containsKey(REFEREELICENSE)) {
                if (objects.get(REFEREELICENSE) != null) {
                    List<Object> licenses = (List<Object>) objects.get(REFEREELICENSE);
                    for (LocalRefereeLicensePostWrapper lrlpw : lrpw.getLicensePosts()) {
                        if (!licenses.contains(lrlpw.getLicense())) {
                            lrlpw.setRemoved();
                            lrlpw.setStatus(Revision.Status.APPROVED);
                            lrlpw.removeManifestation();
                        }
                    }
                    for (Object license : licenses) {
                        LocalRefereeLicensePostWrapper lrlpw = lrpw.addLicensePost((License) license);
                        lrlpw.setStatus(Revision.Status.APPROVED);
                        lrlpw.manifest();
                    }
                }
            }

            // A post whose action is REMOVE is brought back through front with EDIT so the
            // re-imported referee is not left as removed.
            if (lrpw.getAction() == Revision.Action.REMOVE) {
                lrpw.front(Revision.Action.EDIT);
            }
            // The dorm, license and front steps can revise the post again, so it is re-approved
            // before the final manifest.
            if (lrpw.isRevised(true) || lrpw.getStatus() != Revision.Status.APPROVED) {
                lrpw.setStatus(Revision.Status.APPROVED);
            }
            
            lrpw.manifest();
            
            // add a pending whole-day time post for every edition day the referee has none for
            final LocalRefereePostWrapper _lrpw = lrpw;
            // Only edition days that have no time post for this referee get one, so repeated
            // imports do not add duplicates.
            List<EditionDay> days = form.getEdition().getEditionDays();
            days = Util.filter(days, new Predicate<EditionDay>() {
                @Override
                public boolean apply(EditionDay input) {
                    return _lrpw.findTimePost(input) == null;
                }
            });
            for (EditionDay day : days) {
                // Each new time post spans the whole day, from hour 0 to hour 24; with a lenient
                // Calendar hour 24 is midnight starting the next day. The posts are left pending
                // rather than approved.
                Calendar from = Util.createFromDate(day.getDate());
                from.set(Calendar.HOUR_OF_DAY, 0);
                Calendar to = Util.createFromDate(day.getDate());
                to.set(Calendar.HOUR_OF_DAY, 24);
                LocalRefereeTimePostWrapper lrtpw = lrpw.addTimePost(day, from.getTimeInMillis(), to.getTimeInMillis());
                lrtpw.setStatus(Revision.Status.PENDING);
                lrtpw.manifest();
            }

            return null;
        }
    }

    @Override
    public boolean discardRow(Map<String, String> row, int sheetIndex) {
        // Rows without a referee id are dropped on both passes, and on pass 1 rows without partner
        // names are dropped too.
        if (!row.containsKey(REFEREEID)) {
            return true;
        } else if (sheetIndex == 1 && !row.containsKey(REFEREEPARTNERS)) {
            return true;
        }
        return row.isEmpty();
    }

    @Override
    public void realizeObjects(Map<String, String> rowValues, RowObjectStore store) {
        // Lookups are requested only for columns present in the row. The license cell is requested
        // with requestObjects and a comma separator, and run reads its result as a list.
        Cup cup = edition.getCup();

        if (rowValues.containsKey(REFEREELICENSE)) {
            store.requestObjects(edition, "licenseKeys", REFEREELICENSE, ",");
        }
        if (rowValues.containsKey(NATION)) {
            store.requestObject(cup, "nationKeys", NATION);
        }
        if (rowValues.containsKey(REFEREEDORM)) {
            store.requestObject(edition, "roomKeys", REFEREEDORM);
        }
        if (rowValues.containsKey(REFEREEROLE)) {
            store.requestObject(cup, "roleKeys", REFEREEROLE);
        }
    }

    @Override
    public ImportObject realizeObject(String key, String value, Map<String, String> values, Map<String, Object> objects) {
        // Dispatches by column label to the subclass getters; any other key yields null.
        if (key.equals(REFEREELICENSE)) {
            return getLicense(value);
        } else if (key.equals(NATION)) {
            return getNation(value);
        } else if (key.equals(REFEREEDORM)) {
            return getRefereeDorm(value);
        } else if (key.equals(REFEREEROLE)) {
            return getRefereeRole(value);
        }
        return null;
    }

    @Override
    public void done(List<Row> failedRows) {
    }

    /**
     * Subclass hooks that turn a cell's text into the matching domain object for realizeObject.
     */
    public abstract ImportObject<License> getLicense(String value);

    public abstract ImportObject<Nation> getNation(String value);

    public abstract ImportObject<LocalRefereeForm.RefereeRole> getRefereeRole(String value);

    public abstract ImportObject<RefereeDorm> getRefereeDorm(String value);

    /**
     * Dorm choice for a referee, the Dorms plus the index passed to setDorm; Serializable so it
     * can sit in the objects map held by the serializable task.
     */
    public static class RefereeDorm implements Serializable {
        public Dorms dorms;
        public int index;

        public RefereeDorm(Dorms dorms, int index) {
            this.dorms = dorms;
            this.index = index;
        }

        @Override
        public String toString() {
            // Display text is the lodging's "name" value followed by the label of the chosen
            // index.
            return dorms.getLodging().getName().get("name") + " " + dorms.getLabel(index);
        }
    }
}
