/*
 * Translates internal cup objects (matches, divisions, teams, players, locations, staff, clubs,
 * categories and the tournament itself) into API model objects. Most builders first resolve the
 * API tournament id with TournamentImpl.getOrMake from the edition and sub-cup. They then read
 * cup-wide settings (default language, other languages, Format), build an ApiTranslatedName from a
 * format template, and pass ids and derived values to the matching Api constructor. The class
 * holds no state and its builders can be called in any order. buildApiAddress is shared by the
 * location, club and tournament builders, and buildApiSport is used by buildApiTournament.
 */
package modules.web.api.model;

import common.Util;
import common.name.Format;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import modules.common.iface.Color;
import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.iface.Location;
import modules.common.iface.Nation;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.NationImpl;
import modules.common.impl.PhysicalAddress;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Category.Gender;
import modules.cup.iface.Conference;
import modules.cup.iface.Cup;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.LinkTeam;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Match;
import modules.cup.iface.MatchTeam;
import modules.cup.iface.NameClub;
import modules.cup.iface.Player;
import modules.cup.iface.Playoff;
import modules.cup.iface.PlayoffStage;
import modules.cup.iface.PseudoStageTeam;
import modules.cup.iface.PseudoTeam;
import modules.cup.iface.Round;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.RuleTemplate.PeriodTypes;
import modules.cup.iface.Sport;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.iface.Teamleader;
import modules.cup.iface.Tournament;
import modules.cup.impl.MatchImpl;
import modules.cup.impl.TournamentImpl;
import modules.cup.results.iface.Goal;
import modules.cup.results.iface.Goal.Actor;
import modules.cup.wrap.ConferenceTeamWrapper;
import modules.cup.wrap.DivisionWrapper;
import modules.cup.wrap.MatchNumber;
import modules.cup.wrap.MatchResultWrapper;
import modules.cup.wrap.MatchTimeWrapper;
import modules.referee.iface.Referee;
import modules.referee.impl.RefereeImpl;
import modules.regman.iface.RegClubForm;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.web.api.model.ApiCategory.ApiCategoryOverage;
import modules.web.api.model.ApiCategory.ApiCategoryPeriod;
import modules.web.api.model.ApiGroup.ApiGroupStageType;
import modules.web.api.model.ApiGroup.ApiGroupTeamTableRow;
import modules.web.api.model.ApiGroup.ApiGroupType;
import modules.web.api.model.ApiLocation.ApiLocationType;
import modules.web.api.model.ApiMatch.ApiMatchReferee;
import modules.web.api.model.ApiMatch.ApiMatchRound;
import modules.web.api.model.ApiMatch.ApiMatchTeam;
import modules.web.api.model.ApiMatch.ApiMatchTeamType;
import modules.web.api.model.ApiTeam.ApiTeamType;

/**
 * Builder of the API-model.
 * Translates the internal model into the API model.
 */
public class ApiModelBuilder {

    /**
     * Selects an output variant. Of all the builders, only buildApiMatch reads it, and only to
     * decide how a home or away entity that is not a BaseTeam is labelled.
     */
    public enum DetailLevel {
        forza,
        sportswik,
    }

    /**
     * Builds a placeholder team standing for the winner of a match. It reuses the match id as the
     * team id with team type match, and carries no club or shirt colour data.
     */
    public static ApiTeam buildApiFakeMatchWinnerTeam(Edition edition, SubCup subCup, Match match, DetailLevel details) {
        Tournament tournament = TournamentImpl.getOrMake(edition, subCup);

        Cup cup = edition.getCup();
        
        List<Language> otherLanguages = cup.getLanguages();
        int categoryId = match.getRound().getDivision().getCategoryId();
        String matchNr = match.getSafeMatchNumber().getMatchNr();

        // The name is built from the match number, e.g. match number 12 gives "Win. 12". The same
        // string is used for both the name and the short name, and it is translated into the cup's
        // other languages.
        String name = "Win. " + matchNr;

        ApiTranslatedName translated_name = new ApiTranslatedName(name, otherLanguages);

        return new ApiTeam(tournament.getId(), match.getId(), ApiTeam.ApiTeamType.match,
            name, name, translated_name, categoryId, null, null, null, null);
    }

    /**
     * Assembles a match with its two sides, referees, result, round, schedule and publication
     * flag. Values that only exist once a match is finished or scheduled stay at their defaults
     * otherwise.
     */
    public static ApiMatch buildApiMatch(Edition edition, SubCup subCup, Match match, DetailLevel details) {
        Tournament tournament = TournamentImpl.getOrMake(edition, subCup);

        Cup cup = edition.getCup();
        Language lang = cup.getDefaultLanguage();
        String defLangCode = lang.getCode();
        List<Language> otherLanguages = cup.getLanguages();

        Format format = cup.getFormats();
        
        MatchNumber matchnr = match.getSafeMatchNumber();
        
        Round round = match.getRound();

        Division div = round.getDivision();
        LocalCategory lc = div.getLocalCategory();

        MatchTimeWrapper mtw = new MatchTimeWrapper(match, edition);
        
        Entity home = match.getSafeHomeTeam();
        Entity away = match.getSafeAwayTeam();

        ApiMatchTeam home_team;
        // A LinkTeam is replaced by its real team before the class-derived team type and id are
        // taken. The API therefore refers to the underlying team, not to the link.
        if(home instanceof BaseTeam) {
            if(home instanceof LinkTeam)
                home = ((BaseTeam)home).getRealTeam();
            home_team = new ApiMatchTeam(ApiMatchTeamType.team, ApiTeamType.fromClass(home.getClass()), home.getId());
        } else {
            // An entity that is not a BaseTeam is a match-derived side. Under sportswik it is
            // reported as a team of team type match; under any other level it is reported as match
            // type with a team type taken from its class. In both cases it keeps the entity's own
            // id.
            if(details == DetailLevel.sportswik)
                home_team = new ApiMatchTeam(ApiMatchTeamType.team, ApiTeamType.match, home.getId());
            else
                home_team = new ApiMatchTeam(ApiMatchTeamType.match, ApiTeamType.fromClass(home.getClass()), home.getId());
        }
        ApiMatchTeam away_team;
        if(away instanceof BaseTeam) {
            if(away instanceof LinkTeam)
                away = ((BaseTeam)away).getRealTeam();
            away_team = new ApiMatchTeam(ApiMatchTeamType.team, ApiTeamType.fromClass(away.getClass()), away.getId());
        } else {
            if(details == DetailLevel.sportswik)
                away_team = new ApiMatchTeam(ApiMatchTeamType.team, ApiTeamType.match, away.getId());
            else
                away_team = new ApiMatchTeam(ApiMatchTeamType.match, ApiTeamType.fromClass(away.getClass()), away.getId());
        }

        List<ApiMatchReferee> api_referees = new ArrayList<ApiMatchReferee>();

        List<Referee> referees = RefereeImpl.getReferees(match.getId());
        // Each referee stored for this match id becomes one entry, in the order RefereeImpl
        // returns them. MainJudge is handed to getPosition together with the match.
        for(Referee ref : referees) {
            Referee.RefereePositions pos = ref.getPosition(match, Referee.RefereePositions.MainJudge);
            api_referees.add(new ApiMatchReferee(pos, ref.getId()));
        }

        // Until the match is finished, both results stay 0 and the winner stays null. Only a
        // finished match is passed to MatchResultWrapper.
        boolean finished = match.isFinished();
        int home_result = 0;
        int away_result = 0;
        Actor winner = null;
        if(finished) {
            MatchResultWrapper mrw  = new MatchResultWrapper(match);
            home_result = mrw.getResult(Goal.Actor.home);
            away_result = mrw.getResult(Goal.Actor.away);
            winner = mrw.getWinner();
        }

        // The round name is rendered through the round_simple template in every cup language. The
        // default-language version is also used as the match name.
        ApiTranslatedName translated_name = new ApiTranslatedName(round.getName(), "<*'round_simple'*>",
                            format, otherLanguages);

        String round_name = translated_name.get(defLangCode);
        
        ApiMatchRound api_round = new ApiMatchRound(round.getId(), round.rank(), round_name, translated_name);

        String match_name = round_name;

        // Location, start time and edition day stay null for an unscheduled match.
        boolean scheduled = mtw.isScheduled();
        Integer locationId = null;
        Long startTime = null;
        EditionDay day = null;
        if(scheduled) {
            locationId = mtw.getLocation().getId();
            startTime = mtw.getRealDate().getTime();
            // The start time is taken from the real date and then moved into the cup's time zone,
            // so the API receives cup-local milliseconds.
            startTime = Util.moveToTimeZone(startTime, cup.getTimeZone().getID());
            // The edition day is looked up from the plain date, not the real date. It stays null
            // when the match is unscheduled and is still passed to the publication check.
            day = edition.getEditionDay(mtw.getDate().getTime());
        }

        // Check if match is published.
        boolean published = MatchImpl.isMatchSchedulePublished(edition, subCup, day, lc, div.getStage());

        ApiMatch apimatch = new ApiMatch(tournament.getId(), match.getId(), matchnr.getMatchNr(), match_name,
                    lc.getId(), div.getId(), scheduled, locationId, startTime, 
                    finished, home_result, away_result, winner, 
                    home_team, away_team, mtw.getLength(), api_round, 
                    match.getRoundRank(), api_referees, published);

        return apimatch;
    }

    /**
     * Builds a group or playoff record for a division. A Conference gets a full standings table
     * and its own rank, a Playoff gets rank 0 and no table, and any other division yields null.
     */
    public static ApiGroup buildApiGroup(Edition edition, SubCup subCup, Division division, DetailLevel details) {
        Tournament tournament = TournamentImpl.getOrMake(edition, subCup);

        Stage stage = division.getStage();

        Cup cup = edition.getCup();
        Language lang = cup.getDefaultLanguage();
        String defLangCode = lang.getCode();
        List<Language> otherLanguages = cup.getLanguages();

        Format format = cup.getFormats();
        
        ApiTranslatedName translated_name = new ApiTranslatedName(division.getName(), "<*'division_simple'*>",
                                        format, otherLanguages);
        String name = translated_name.get(defLangCode);

        // Every division that is not a Conference is typed as a playoff group.
        ApiGroupType group_type;
        if(division instanceof Conference)
            group_type = ApiGroupType.group;
        else
            group_type = ApiGroupType.playoff;

        ApiGroupStageType stage_type;
        if(stage instanceof PlayoffStage)
            stage_type = ApiGroupStageType.playoff;
        else
            stage_type = ApiGroupStageType.conference;
        
        // A group counts as published only when the edition carries Lot_published for this sub-cup
        // and the category has published this stage. The non-short-circuit & means
        // isStagePublished is evaluated even when the first flag is false.
        boolean published = edition.hasStatusTag(subCup, Edition.EditionStatusTags.Lot_published);
        published = published & division.getLocalCategory().isStagePublished(stage);

        if(division instanceof Conference) {
            Conference conference = (Conference)division;

            List<ApiGroupTeamTableRow> team_table = new ArrayList<>();

            // The rows come from the division's standings in the order DivisionWrapper returns
            // them, and each row keeps the rank the wrapper reports.
            List<ConferenceTeamWrapper> teamWrappers = new DivisionWrapper(division).getTeamTable(false);
            for(ConferenceTeamWrapper ctw : teamWrappers) {
                String _format = "<*'baseTeam_simple'*>";
                // When the category's rule template hides table results, team names are rendered
                // with the baseTeam_color template instead of baseTeam_simple.
                if(division.getLocalCategory().getRuleTemplate().getHideTableResults())
                	_format = "<*'baseTeam_color'*>";
                
                String team_name = ctw.getTeam().getName().format(format.format(_format));

                ApiGroupTeamTableRow row;
                // The goals-lost count is passed negated. For example, a team that conceded 3
                // goals gets -3 in that column.
                row = new ApiGroupTeamTableRow(ctw.getRank(), ctw.getTeamId(),
                        team_name, ctw.played(), ctw.won(), ctw.tied(), ctw.lost(),
                        ctw.points(), ctw.goalsWon(), -ctw.goalsLost());
                team_table.add(row);
            }

            return new ApiGroup(tournament.getId(), division.getCategoryId(), division.getId(), stage.getNameString(),
                        stage_type, stage.getRank(), group_type, name, 
                        translated_name, conference.rank(), team_table, published);
        } else if(division instanceof Playoff) {

            // A playoff has no standings, so rank 0 and a null table are sent.
            return new ApiGroup(tournament.getId(), division.getCategoryId(), division.getId(), stage.getNameString(),
                            stage_type, stage.getRank(), group_type, name, 
                            translated_name, 0, null, published);
        } else
            return null;
    }

    /**
     * Builds a player entry linked to the tournament and to the player's team.
     */
    public static ApiTeamPlayer buildApiPlayer(Edition edition, SubCup subCup, Player player, DetailLevel details) {
        Tournament tournament = TournamentImpl.getOrMake(edition, subCup);

        Team team = player.getTeam();

        int shirtNr = 0;
        // A missing shirt number is sent as 0.
        if(player.getShirtNr() != null)
            shirtNr = player.getShirtNr().intValue();

        return new ApiTeamPlayer(tournament.getId(), team.getId(), player.getId(), player.getNameString(),
            shirtNr, player.getBirthDate());
    }

    /**
     * Builds an arena entry. Its location type is derived from the runtime class of the location
     * object.
     */
    public static ApiLocation buildApiLocation(Edition edition, SubCup subCup, Location location, DetailLevel details) {
        Tournament tournament = TournamentImpl.getOrMake(edition, subCup);

        ApiLocationType type = ApiLocationType.fromClass(location.getClass());

        // The arena_simple template is resolved once through the cup's Format, and the result is
        // used to render the location name.
        String format = edition.getCup().getFormats().format("<*'arena_simple'*>");
        String name = location.getName().format(format);

        // The address is read from the location's underlying entity through EntityAddressWrapper,
        // and that entity's id is sent alongside the location id.
        EntityAddressWrapper eaw = new EntityAddressWrapper(location.getLocation());
        ApiAddress address = buildApiAddress(eaw);

        ApiLocation apiloc = new ApiLocation(tournament.getId(), location.getId(),
            location.getLocation().getId(), type, name, address);

        return apiloc;
    }

    /**
     * Builds a staff entry for a team leader. The tournament is resolved from the team's edition
     * and sub-cup rather than passed in, and role, name, email and phone are copied as returned.
     */
    public static ApiTeamStaff buildApiTeamStaff(Teamleader teamleader, DetailLevel details) {
        Team team = teamleader.getTeam();
        Edition edition = team.getEdition();
        SubCup subCup = team.getSubCup();
        Tournament tournament = TournamentImpl.getOrMake(edition, subCup);

            ApiTeamStaff staff = new ApiTeamStaff(tournament.getId(), team.getId(),
                teamleader.getId(), teamleader.getRole(),
                teamleader.getNameString(), teamleader.getEmail(), teamleader.getPhone());

        return staff;
    }

    /**
     * Builds a group-placeholder team (type group) with no club or colours. The translated name
     * uses the colour template when the category hides table results.
     */
    public static ApiTeam buildApiPseudoTeam(PseudoTeam team, DetailLevel details) {
        Edition edition = team.getEdition();
        SubCup sc = team.getSubCup();
        Tournament tournament = TournamentImpl.getOrMake(edition, sc);

        Cup cup = edition.getCup();
        Format format = cup.getFormats();
        List<Language> otherLanguages = cup.getLanguages();
        String defLangCode = cup.getDefaultLanguage().getCode();

        String _format = "<*'baseTeam_simple'*>";
        if(team.getLocalCategory().getRuleTemplate().getHideTableResults())
        	_format = "<*'baseTeam_color'*>";
        
        ApiTranslatedName translated_name = new ApiTranslatedName(team.getName(),
        		_format, format, otherLanguages);

        String name = translated_name.get(defLangCode);

        ApiTeam at = new ApiTeam(tournament.getId(), team.getId(), ApiTeam.ApiTeamType.group,
                                 name, name, translated_name, team.getCategoryId(),
                                 null, null, null, null);

        return at;
    }

    /**
     * Works like buildApiPseudoTeam but marks the team as type best.
     */
    public static ApiTeam buildApiPseudoStageTeam(PseudoStageTeam team, DetailLevel details) {
        Edition edition = team.getEdition();
        SubCup sc = team.getSubCup();
        Tournament tournament = TournamentImpl.getOrMake(edition, sc);

        Cup cup = edition.getCup();
        Format format = cup.getFormats();
        List<Language> otherLanguages = cup.getLanguages();
        String defLangCode = cup.getDefaultLanguage().getCode();

        String _format = "<*'baseTeam_simple'*>";
        if(team.getLocalCategory().getRuleTemplate().getHideTableResults())
        	_format = "<*'baseTeam_color'*>";
        
        ApiTranslatedName translated_name = new ApiTranslatedName(team.getName(),
        		_format, format, otherLanguages);

        String name = translated_name.get(defLangCode);

        ApiTeam at = new ApiTeam(tournament.getId(), team.getId(), ApiTeam.ApiTeamType.best,
                                 name, name, translated_name, team.getCategoryId(),
                                 null, null, null, null);

        return at;
    }

    /**
     * Builds a real registered team with its club, shirt colours and primary language. It keeps
     * the full translated name and also derives a shorter name without the club prefix.
     */
    public static ApiTeam buildApiTeam(Team team, DetailLevel details) {
        Edition edition = team.getEdition();
        SubCup sc = team.getSubCup();
        Tournament tournament = TournamentImpl.getOrMake(edition, sc);

        Cup cup = edition.getCup();
        Format format = cup.getFormats();
        List<Language> otherLanguages = cup.getLanguages();
        String defLangCode = cup.getDefaultLanguage().getCode();

        ApiTranslatedName translated_name = new ApiTranslatedName(team.getName(),
                            "<*'team_simple'*>", format, otherLanguages);

        String name = translated_name.get(defLangCode);

        String team_name = name;
        String clubName = team.getRegClub().getNameString();
        // If the team name begins with the club name, that prefix is removed and the rest trimmed.
        // For example, "IFK Test P12" with club "IFK Test" becomes "P12". The comparison is
        // case-sensitive, so names that differ only in case keep the full name.
        if(team_name.startsWith(clubName))
            team_name = team_name.substring(clubName.length());
        team_name = team_name.trim();

        // Either colour is sent as null when the club has none set.
        String shirt_color1 = null;
        Color color1 = team.getRegClub().getColor1();
        if(color1 != null)
            shirt_color1 = color1.getNameString();

        String shirt_color2 = null;
        Color color2 = team.getRegClub().getColor2();
        if(color2 != null)
            shirt_color2 = color2.getNameString();

        // The primary language is the language code of the club's wrapped postal data.
        String primary_language = team.getRegClub().getPostWrapped().getLanguage().getCode();

        ApiTeam at;
        // The club reference sent is the id of the club's NameClub, the same id buildApiClub
        // emits.
        at = new ApiTeam(tournament.getId(), team.getId(), ApiTeam.ApiTeamType.team,
                name, team_name, translated_name, team.getCategoryId(), 
                team.getRegClub().getNameClub().getId(), shirt_color1, shirt_color2, 
                primary_language);

        return at;
    }

    /**
     * Produces the same ApiTeam as buildApiPseudoTeam, as an overload keyed on the PseudoTeam
     * type.
     */
    public static ApiTeam buildApiTeam(PseudoTeam team, DetailLevel details) {
        Edition edition = team.getEdition();
        SubCup sc = team.getSubCup();
        Tournament tournament = TournamentImpl.getOrMake(edition, sc);

        Cup cup = edition.getCup();
        Format format = cup.getFormats();
        List<Language> otherLanguages = cup.getLanguages();
        String defLangCode = cup.getDefaultLanguage().getCode();

        String _format = "<*'baseTeam_simple'*>";
        if(team.getLocalCategory().getRuleTemplate().getHideTableResults())
        	_format = "<*'baseTeam_color'*>";
        
        ApiTranslatedName translated_name = new ApiTranslatedName(team.getName(),
        		_format, format, otherLanguages);

        String name = translated_name.get(defLangCode);

        ApiTeam at = new ApiTeam(tournament.getId(), team.getId(), ApiTeam.ApiTeamType.group,
                                 name, name, translated_name, team.getCategoryId(),
                                 null, null, null, null);

        return at;
    }

    /**
     * A match-derived team is always rendered with the baseTeam_simple template, regardless of the
     * category's table-hiding setting, and is typed match.
     */
    public static ApiTeam buildApiTeam(MatchTeam team, DetailLevel details) {
        Edition edition = team.getEdition();
        SubCup sc = team.getSubCup();
        Tournament tournament = TournamentImpl.getOrMake(edition, sc);

        Cup cup = edition.getCup();
        Format format = cup.getFormats();
        List<Language> otherLanguages = cup.getLanguages();
        String defLangCode = cup.getDefaultLanguage().getCode();

        ApiTranslatedName translated_name = new ApiTranslatedName(team.getName(),
                            "<*'baseTeam_simple'*>", format, otherLanguages);

        String name = translated_name.get(defLangCode);

        ApiTeam at = new ApiTeam(tournament.getId(), team.getId(), ApiTeam.ApiTeamType.match,
                                 name, name, translated_name, team.getCategoryId(),
                                 null, null, null, null);

        return at;
    }

    /**
     * Produces the same ApiTeam as buildApiPseudoStageTeam, as an overload keyed on the
     * PseudoStageTeam type.
     */
    public static ApiTeam buildApiTeam(PseudoStageTeam team, DetailLevel details) {
        Edition edition = team.getEdition();
        SubCup sc = team.getSubCup();
        Tournament tournament = TournamentImpl.getOrMake(edition, sc);

        Cup cup = edition.getCup();
        Format format = cup.getFormats();
        List<Language> otherLanguages = cup.getLanguages();
        String defLangCode = cup.getDefaultLanguage().getCode();

        String _format = "<*'baseTeam_simple'*>";
        if(team.getLocalCategory().getRuleTemplate().getHideTableResults())
        	_format = "<*'baseTeam_color'*>";
        
        ApiTranslatedName translated_name = new ApiTranslatedName(team.getName(),
        		_format, format, otherLanguages);

        String name = translated_name.get(defLangCode);

        ApiTeam at = new ApiTeam(tournament.getId(), team.getId(), ApiTeam.ApiTeamType.best,
                                 name, name, translated_name, team.getCategoryId(),
                                 null, null, null, null);

        return at;
    }

    /**
     * Builds a club entry with its name and an address taken directly from the NameClub.
     */
    public static ApiClub buildApiClub(NameClub club, DetailLevel details) {
        Tournament tournament = TournamentImpl.getOrMake(
                        club.getEdition(), club.getSubCup());

        ApiAddress address = buildApiAddress(club.getAddress());

        ApiClub ac = new ApiClub(tournament.getId(), club.getId(), club.getNameString(), address);

        return ac;
    }

    /**
     * Builds a category with registration state, hidden-result flags, overage limit and the period
     * layout from its rule template.
     */
    public static ApiCategory buildApiCategory(LocalCategory lc, DetailLevel details) {
        Tournament tournament = TournamentImpl.getOrMake(
                        lc.getEdition(), lc.getSubCup());

        // The edition's club registration form is needed only to ask the category whether it still
        // has room.
        RegClubForm<?> form = RegClubFormImpl.getForm(lc.getEdition(), lc.getSubCup());

        RuleTemplate rt = lc.getRuleTemplate();

        int id = lc.getId();
        String name = lc.getNameString();
        String short_name = lc.getShortName();
        int age = lc.getAge();
        Gender gender = lc.getGender();
        // Registration counts as open only while the category is not full and the edition has no
        // Application_Stop tag for this sub-cup.
        boolean registration_open = (lc.isFull() == false) && (lc.getEdition().hasStatusTag(lc.getSubCup(), Edition.EditionStatusTags.Application_Stop) == false);
        // Full is derived independently from availability against the registration form, so open
        // and full are not simply opposites.
        boolean registration_full = lc.available(form) == false;
        boolean results_hidden = rt.getHideMatchResults();
        boolean group_tables_hidden = rt.getHideTableResults();
        // The overage birth-date limit is formatted as yyyy-MM-dd with a fresh SimpleDateFormat in
        // the JVM's default time zone.
        String overage_max_birth_date = new SimpleDateFormat("yyyy-MM-dd").format(lc.getOverageBirthDateLimit());

        List<ApiCategoryPeriod> periods = new ArrayList<ApiCategoryPeriod>();

        // Period lengths are taken for stage 1 only, so later stages with different lengths are
        // not reflected. If either list is null, no periods are sent.
        List<Integer> periodLengths = rt.getPeriodLengths().getForStage(1);
        List<PeriodTypes> periodTypes = rt.getPeriodTypes();
        if(periodLengths != null && periodTypes != null) {
            // One period is emitted per getPeriodCount, and the lengths and types lists are read
            // at the same index.
            for(int i = 0; i < rt.getPeriodCount(); ++i) {
                Integer _length = Util.listGet(periodLengths, i);
                PeriodTypes _type = Util.listGet(periodTypes, i);

                // A null length becomes 0 and a null type becomes the plain period type. For
                // example, entries [20, null] with types [period, null] give periods (20, period)
                // and (0, period).
                if(_length == null)
                    _length = Integer.valueOf(0);
                if(_type == null)
                    _type = PeriodTypes.period;

                ApiCategoryPeriod period = new ApiCategoryPeriod(_length, _type);

                periods.add(period);
            }
        }

        ApiCategoryOverage overage = new ApiCategoryOverage(overage_max_birth_date);

        ApiCategory ac = new ApiCategory(tournament.getId(), id, name, short_name, age, gender, 
            registration_open, registration_full, results_hidden,
            group_tables_hidden, overage, periods);

        return ac;
    }

    /**
     * Builds the tournament header from cup-level data and the edition's status tags for this
     * sub-cup.
     */
    public static ApiTournament buildApiTournament(Edition edition, SubCup sc, DetailLevel details) {
        Cup cup = edition.getCup();
        String websiteUrl = cup.getUrl();

        EntityAddressWrapper eaw = new EntityAddressWrapper(cup);
        ApiAddress address = buildApiAddress(eaw);

        List<EditionDay> playDays = edition.getPlayDays();
        List<Long> playDayDates = new ArrayList<Long>();
        for(EditionDay ed : playDays) {
            // Each play day is sent as the start of that day converted to UTC milliseconds.
            playDayDates.add(Util.moveToUTC(ed.getBeginningOfDay().getTimeInMillis()));
        }

        // Registration is reported open whenever the Application_Stop tag is absent. Category
        // fullness is not considered here, unlike in buildApiCategory.
        boolean regopen = edition.hasStatusTag(sc, Edition.EditionStatusTags.Application_Stop) == false;

        boolean lotPublished = edition.hasStatusTag(sc, Edition.EditionStatusTags.Lot_published);
        boolean schedulePublished = edition.hasStatusTag(sc, Edition.EditionStatusTags.Scheduling_published);

        Tournament t = TournamentImpl.getOrMake(edition, sc);

        // The cup name is passed through Util.cutString with 44 before the edition name is
        // appended after a single space.
        String cupname = Util.cutString(cup.getNameString(), 44);

        ApiTournament at = new ApiTournament(t.getId(), cupname + " " + edition.getNameString(),
                        playDayDates, regopen, buildApiSport(sc.getSport()), 
                        cup.getEmail(), websiteUrl, address, lotPublished, schedulePublished);

        return at;
    }

    /**
     * Maps a sport to the first ApiSport constant, in declaration order, whose matches accepts the
     * sport's alpha name. It falls back to unknown when none accepts it.
     */
    public static ApiTournament.ApiSport buildApiSport(Sport sport) {
        String name = sport.getAlphaName();

        for(ApiTournament.ApiSport s : ApiTournament.ApiSport.values()) {
            if(s.matches(name))
                return s;
        }

        return ApiTournament.ApiSport.unknown;
    }

    /**
     * Converts an address into its API form, defaulting the nation to NationImpl.getSweden when
     * none is set. Coordinates are sent as a two-element array with latitude first, then
     * longitude.
     */
    public static ApiAddress buildApiAddress(PhysicalAddress addr) {
        Nation nation = addr.getNation();
        if(nation == null)
            nation = NationImpl.getSweden();
        return new ApiAddress(addr.getStreet(), addr.getPostal(), addr.getCity(),
                nation.getCode(), new double[]{addr.getLatitude(), addr.getLongitude()});
    }
}
