/*
 * Turns organizers, users, editions and contact details into plain objects with public snake_case
 * fields, ready to be marshalled into requests for the remote service that CopperClient talks to.
 * It also holds the numeric remote ids for activity types, custom fields and the cup pipeline. The
 * CopperPerson and CopperOpportunity constructors call
 * ServerCopperManager.server().ensureEntitySynced or ensurePersonSynced to get the remote ids of
 * linked organizers and users, so building one object can sync others first. An activity starts
 * with a CopperActivityParent that only names an entity, email or phone, and realize() later
 * resolves it into remote ids. Static helpers map users to remote admin ids and entities to remote
 * type strings, and decide whether an edition is synced at all.
 */
package common.prosperworks;

import common.Util;
import common.intercom.IntercomBuilder;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.iface.User;
import modules.cup.iface.Cup;
import modules.cup.iface.CupAdmin;
import modules.cup.iface.CustomerPriceSettings;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Organizer;
import modules.cup.iface.SubCup;
import modules.cup.iface.Tournament;
import modules.cup.impl.CustomerPriceSettingsImpl;
import modules.cup.impl.EditionImpl;
import modules.cup.impl.TournamentImpl;
import modules.web.api.model.ApiModelBuilder;
import modules.web.api.model.ApiTournament;

import org.apache.commons.lang.StringUtils;

public class Copper {

  /**
   * Static lookup from login email to remote user id, filled once when the class loads. Only the
   * exact emails listed resolve, and any other email gives null from both getCopperAdminId
   * overloads.
   */
  private static Map<String, Integer> usersToCopperUserId = new HashMap<String, Integer>();
  static { // OBS! manually keep this list up to date!
    usersToCopperUserId.put("user1@alpha.example"     , 357612);
    usersToCopperUserId.put("user2@alpha.example"     , 358127);
    usersToCopperUserId.put("user3@beta.example"      , 699545);
    usersToCopperUserId.put("user4@gamma.example"     , 301131);
    usersToCopperUserId.put("user5@beta.example"      , 391219);
    usersToCopperUserId.put("user6@gamma.example"     , 352349);
    usersToCopperUserId.put("user7@gamma.example"     , 352367);
  }
  public static Integer getCopperAdminId(String email) {
    return usersToCopperUserId.get(email);
  }
  /**
   * Same lookup keyed by the user's email, so u must not be null because getEmail is called on it.
   */
  public static Integer getCopperAdminId(User u) {
    return usersToCopperUserId.get(u.getEmail());
  }

  /**
  * Activity types, by their id in Copper
  */
  public static enum CopperActivityTypeEnum {
    /**
     * Each constant carries the remote activity type id, which getActivityType wraps for sending.
     */
    INTERCOM_CONVERSATION(512599),
    INTERCOM_NOTE(685526),
    SUPPORT_SESSION(527256),
    PHONE_CALL(497159),
    SYSTEM_MAIL(692163),
    GENERAL_NOTE(0);
    private int copperId;
    CopperActivityTypeEnum(int pwId) {
      this.copperId = pwId;
    }
    public int getCopperId() {
      return this.copperId;
    }
    /**
     * Builds a new CopperActivityType with category "user" on every call, so no two activities
     * share one type object.
     */
    public CopperActivityType getActivityType() {
      return new CopperActivityType(copperId, "user");
    }
  }


  /**
   * Custom field definitions, by their id in Copper
   */
  public static enum CustomFields {
    /**
     * Each constant holds a remote custom field definition id. CopperCustomField copies that
     * number, so payloads carry the id and not the constant name.
     */
    LastSyncFromCupManager(253017),
    OrganizationNumber(254336),
    CupManagerOrganizationId(254337),
    StartOfTournament(195738),
    EndOfTournament(195739),
    TournamentIsDemo(201387),
    TournamentURL(201386),
    TournamentAppActive(201388),
    OnlinePaymentActive(201389),
    EditionCreated(231744),
    TournamentType(203637),
    TournamentCountry(201385),
    CupManagerCupId(201011),
    CupManagerEditionId(255286),
    Sport(197441),
    Sport_Multi(344025),
    TournamentRoles(217077),
    CupManagerClientLanguage(188746),
    CupManagerUserId(231742),
    OnboardingUnsubscribed(232980),
    IsCupManagerCustomer(299648)
    ;
    private int copperId;
    CustomFields(int copperId) {
      this.copperId = copperId;
    }
    public int getCopperId() {
      return copperId;
    }
  }

  public static class CopperCustomField {
    /**
     * The snake_case field names match the marshalled keys, so renaming them changes what is sent.
     * value can be any object: a number, string, boolean or list.
     */
    int custom_field_definition_id;
    Object value;
    public CopperCustomField(CustomFields field, Object value) {
      this.custom_field_definition_id = field.copperId;
      this.value = value;
    }
  }

  /**
  * Classes used for marshalling data to send to Copper
  */
  public static class CopperCompany {
    public Integer id;
    public String name;
    public List<CopperCustomField> custom_fields = new ArrayList<Copper.CopperCustomField>();

    public CopperCompany(Organizer o) {
      this.name = o.getNameString();

      // The sync stamp is Unix seconds, made by integer division of currentTimeMillis by 1000. For
      // example, 5,500 ms becomes 5.
      this.custom_fields.add(new CopperCustomField(CustomFields.LastSyncFromCupManager, System.currentTimeMillis() / 1000));
      this.custom_fields.add(new CopperCustomField(CustomFields.OrganizationNumber, o.getOrgNumber()));
      // The organizer id is sent as text, so id 42 becomes "42".
      this.custom_fields.add(new CopperCustomField(CustomFields.CupManagerOrganizationId, "" + o.getId()));
      this.custom_fields.add(new CopperCustomField(CustomFields.IsCupManagerCustomer, true));
    }
  }
  public static class CopperEmail {
    public String email;
    /**
     * Every email built here is sent with category "other", and CopperPhone does the same for
     * numbers.
     */
    public String category = "other";
    public CopperEmail(String email) {
      this.email = email;
    }
  }
  public static class CopperPhone {
    public String number;
    public String category = "other";
    public CopperPhone(String phone) {
      this.number = phone;
    }
  }

  public static class CopperPerson {
    public Integer id;
    public String name;
    public List<CopperEmail> emails;
    public List<CopperPhone> phone_numbers;
    public Integer company_id;
    public List<CopperCustomField> custom_fields = new ArrayList<Copper.CopperCustomField>();

    public CopperPerson(User u) {
      // Name and phone come from the latest CupAdmin for the email, not from the User. getLatest
      // must return an admin, because its fields are read with no null check.
      CupAdmin admin = CupAdmin.getLatest(u.getEmail());
      this.name = admin.getNameString();
      this.emails = Collections.singletonList(new CopperEmail(u.getEmail()));
      this.phone_numbers = Collections.singletonList(new CopperPhone(admin.getPhone()));

      // The company is the organizer of that admin's cup. It is synced first so company_id holds
      // its remote id.
      this.company_id = ServerCopperManager.server().ensureEntitySynced(admin.getCup().getOrganizer());
      
      this.custom_fields.add(new CopperCustomField(CustomFields.LastSyncFromCupManager, System.currentTimeMillis() / 1000));
      this.custom_fields.add(new CopperCustomField(CustomFields.IsCupManagerCustomer, true));
      // Roles are gathered from every CupAdmin row for the email and serialized by IntercomBuilder
      // into one string.
      List<CupAdmin> admins = CupAdmin.getForUser(u.getEmail());
      String rolesString = IntercomBuilder.serializeRoles(admins);
      this.custom_fields.add(new CopperCustomField(CustomFields.TournamentRoles, rolesString));
      Language lang = u.getLastUsedClientLanguage();
      // A user with no last used client language sends an empty string.
      this.custom_fields.add(new CopperCustomField(CustomFields.CupManagerClientLanguage, lang == null ? "" : lang.getNameString()));
      
      // Stores the local user id, which getUserId reads back.
      this.custom_fields.add(new CopperCustomField(CustomFields.CupManagerUserId, u.getId()));
    }

    public CopperPerson(String email, String name, String phone, Organizer organizer) {
      // Sets only name, email, phone, company and sync stamp, with no CupManagerUserId, so
      // getUserId on such a person returns 0.
      this.name = name;
      this.emails = Collections.singletonList(new CopperEmail(email));
      this.phone_numbers = Collections.singletonList(new CopperPhone(phone));
      
      this.company_id = ServerCopperManager.server().ensureEntitySynced(organizer);

      this.custom_fields.add(new CopperCustomField(CustomFields.LastSyncFromCupManager, System.currentTimeMillis() / 1000));
    }
    
    /**
     * This is CUP_MANAGER id!! Not the Copper user's ID!
     */
    public Integer getUserId() {
      // Scans custom_fields for the CupManagerUserId definition. It returns null if that value is
      // null, otherwise the value's text parsed by Util.toIntSafe, and 0 if no such field exists.
      for(CopperCustomField c : custom_fields) {
        if(c.custom_field_definition_id == CustomFields.CupManagerUserId.copperId)
          return c.value == null ? null : Util.toIntSafe(c.value.toString());
      }
      return 0;
    }
  }

  public static enum CopperOpportunityStatus {
    Won, Open, Lost, Abandoned
  }

  public static class CopperOpportunity {
    public Integer id;
    public String type = "opportunity";
    public String name;
    public Integer company_id;
    /**
     * Stays the primary contact when the cup has no primary admin and the organizer is null or has
     * a blank contact email, or when syncing the admin gives null.
     */
    public Integer primary_contact_id = 62608734; // default contact person
    public int pipeline_id;
    public int pipeline_stage_id;
    public String close_date;
    public CopperOpportunityStatus status;

    public List<CopperCustomField> custom_fields = new ArrayList<Copper.CopperCustomField>();

    public CopperOpportunity(Edition e) {
      Cup cup = e.getCup();
      Organizer organizer = cup.getOrganizer();

      // The name is the cup name, a space, then the edition name, with " (demo)" added only when
      // the edition itself is a demo. Cup demo status only affects TournamentIsDemo below.
      this.name = e.getCup().getNameString() + " " + e.getNameString();
      if (e.isDemo())
        this.name += " (demo)";
      this.company_id = ServerCopperManager.server().ensureEntitySynced(organizer);
      
      pipeline_id = CM_CUP_PIPELINE_ID;
      // The stage comes from the edition's tournament state, which supplies its own remote stage
      // id.
      pipeline_stage_id = e.getTournamentState().copperId();
      
      // close_date is the last edition day formatted as two-digit month, two-digit day and
      // four-digit year separated by slashes. With no days it stays null.
      EditionDay lastDay = Util.last(e.getEditionDays());
      if (lastDay != null) {
        this.close_date = new SimpleDateFormat("MM/dd/yyyy").format(lastDay.getDate());
      }
      
      CupAdmin a = e.getCup().getPrimaryAdmin();
      if(a != null) {
        // The primary admin's user is synced first. A null result leaves the default contact in
        // place.
        Integer copperId = ServerCopperManager.server().ensureEntitySynced(a.getUser());
        if(copperId != null) this.primary_contact_id = copperId;
      } else if(organizer != null) {
        String email = organizer.getContactEmail();
        if(!StringUtils.isBlank(email)) {
          // When there is no primary admin, the organizer's contact details are used to create or
          // find a person, and whatever id comes back replaces the default, even null.
          this.primary_contact_id = ServerCopperManager.server().ensurePersonSynced(organizer.getContactEmail(), organizer.getContactName(), organizer.getContactPhone(), organizer);
        }
      }

      boolean isLatest = cup.getLatestEdition().equals(e);

      // The cup's latest edition is Open. An older edition is Lost only if its state is Lost, and
      // Won in any other state, so an older edition in state Test becomes Won.
      if (isLatest) {
        this.status = CopperOpportunityStatus.Open;
      } else {
        if (e.getTournamentState() == EditionImpl.TournamentState.Lost) {
          this.status = CopperOpportunityStatus.Lost;
        } else
          this.status = CopperOpportunityStatus.Won;
      }
      
      this.custom_fields.add(new CopperCustomField(CustomFields.LastSyncFromCupManager, System.currentTimeMillis() / 1000));

      // Start and end are the first and last edition days in Unix seconds. Both fields are left
      // out when there are no days.
      List<EditionDay> days = e.getEditionDays();
      if (days.size() > 0) {
        this.custom_fields.add(new CopperCustomField(CustomFields.StartOfTournament, Util.first(days).getDate().getTime() / 1000));
        this.custom_fields.add(new CopperCustomField(CustomFields.EndOfTournament, Util.last(days).getDate().getTime() / 1000));
      }
      // The demo flag is true if either the edition or its cup is a demo.
      this.custom_fields.add(new CopperCustomField(CustomFields.TournamentIsDemo, e.isDemo() == true || cup.isDemo()));
      this.custom_fields.add(new CopperCustomField(CustomFields.TournamentURL, cup.getUrl()));
      this.custom_fields.add(new CopperCustomField(CustomFields.TournamentAppActive, cup.uses(Cup.Modules.app)));
      this.custom_fields.add(new CopperCustomField(CustomFields.OnlinePaymentActive, cup.uses(Cup.Modules.onlinePayments)));
      this.custom_fields.add(new CopperCustomField(CustomFields.EditionCreated, e.getCreated()/1000));
      
      // The tournament type comes from the price settings of the tournament for the first subcup.
      // With no settings, the unknown customer type's id is sent instead.
      Tournament tournament = TournamentImpl.get(e, Util.first(e.getSubCups()));
      CustomerPriceSettings price = CustomerPriceSettingsImpl.byTournament(tournament);
      if (price != null) {
        this.custom_fields.add(new CopperCustomField(CustomFields.TournamentType, price.getType().getCopperId()));
      } else {
        this.custom_fields.add(new CopperCustomField(CustomFields.TournamentType, CustomerPriceSettings.CustomerType.unknown.getCopperId()));
      }
      
      this.custom_fields.add(new CopperCustomField(CustomFields.TournamentCountry, cup.getNation().getNameString()));
      this.custom_fields.add(new CopperCustomField(CustomFields.CupManagerCupId, cup.getId()));
      this.custom_fields.add(new CopperCustomField(CustomFields.CupManagerEditionId, e.getId()));
      
      // Collects one sport id per subcup, in subcup order, and sends the whole list as the Sport
      // value. Two subcups with the same sport add that id twice.
      List<Integer> sportCopperIds = new ArrayList<Integer>();
      for(SubCup sc : e.getSubCups()) {
        ApiTournament.ApiSport apiSport = ApiModelBuilder.buildApiSport(sc.getSport());
        sportCopperIds.add(apiSport.getCopperId());
      }
      this.custom_fields.add(new CopperCustomField(CustomFields.Sport, sportCopperIds));
    }

    /**
     * Leaves every field at its default except type, primary_contact_id and the empty
     * custom_fields list, which keep their initializers.
     */
    public CopperOpportunity() {
    }

    /**
     * This is CUP_MANAGER edition id!! Not the Copper's ID!
     */
    public Integer getEditionId() {
      // Same scan as getUserId, for CupManagerEditionId: it gives null for a null value and 0 when
      // the field is absent.
      for (CopperCustomField c : this.custom_fields) {
        if (c.custom_field_definition_id == CustomFields.CupManagerEditionId.copperId)
          return c.value == null ? null : Util.toIntSafe(c.value.toString());
      }
      return 0;
    }
    
  }

  public static class CopperRelatePayload {
    public Object resource;
  }

  /**
   * A parent is either realized, with id set, or pending, holding one of forEntityId, forEmail or
   * forPhone. Each factory below sets exactly one of these.
   */
  public static class CopperActivityParent implements Serializable {
    private static final long serialVersionUID = -5068382555821887713L;
    public Integer id;
    public String type;
    private Integer forEntityId;
    private String forEmail;
    private String forPhone;

    public static CopperActivityParent forEmail(String email) {
      CopperActivityParent cap = new CopperActivityParent("person", null);
      cap.forEmail = email;
      return cap;
    }
    public static CopperActivityParent forPhone(String phone) {
      CopperActivityParent cap = new CopperActivityParent("person", null);
      cap.forPhone = phone;
      return cap;
    }
    public static CopperActivityParent forEntity(Entity parent) {
      // The type is derived from the entity's class, so any entity other than Organizer, Edition
      // or User throws here.
      CopperActivityParent cap = new CopperActivityParent(Copper.getCopperType(parent), null); // null = we havent got copperId yet
      cap.forEntityId = parent.getId();
      return cap;
    }
    /**
     * This public constructor always receives an id, so parents made with it are already realized.
     */
    public CopperActivityParent(String type, int id) {
      this.id = id;
      this.type = type;
    }
    private CopperActivityParent(String type, Integer id) {
      this.id = id;
      this.type = type;
    }

    /**
     * Returns realized parents. A set id returns this object. An entity is synced, or gives the
     * empty set if syncing yields null. An email yields one new parent or none. A phone can match
     * several persons.
     */
    public Set<CopperActivityParent> realize() { // Can give multiple for phone search
      if(id != null) // already realized!
        return Collections.singleton(this);
      
      if(forEntityId != null) {
        // Only this branch stores the id on this object. The email and phone branches return new
        // objects and leave this one pending.
        id = ServerCopperManager.server().ensureEntitySynced(EntityFactory.get(forEntityId));
        if(id != null) return Collections.singleton(this);
      } else if(forEmail != null) {
        CopperPerson person = CopperClient.findPersonByEmail(forEmail);
        if(person == null) return Collections.emptySet();
        return Collections.singleton(new CopperActivityParent("person", person.id));
      } else if(forPhone != null) {
        // The HashSet relies on equals and hashCode below, so a person found twice is kept once.
        Set<CopperActivityParent> list = new HashSet<Copper.CopperActivityParent>();
        for(CopperPerson person : CopperClient.findPersonByPhone(forPhone)) {
          list.add(new CopperActivityParent("person", person.id));
        }
        if(list.isEmpty()) { // check if we have any users with this phone number and find the email and then search copper by that
          // This fallback runs only when the phone search found nobody. Each email is looked up on
          // its own, and emails with no match are skipped.
          List<String> emails = CupAdmin.findEmailByPhone(forPhone);
          for(String email : emails) {
            CopperPerson person = CopperClient.findPersonByEmail(email);
            if(person != null) {
              list.add(new CopperActivityParent("person", person.id));
            }
          }
        }
        return list;
      }
      return Collections.emptySet();
    }

    @Override
    public int hashCode() {
      // Only id and type feed the hash, matching equals, so the private lookup fields never tell
      // two parents apart.
      final int prime = 31;
      int result = 1;
      result = prime * result + id;
      result = prime * result + ((type == null) ? 0 : type.hashCode());
      return result;
    }
    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      CopperActivityParent other = (CopperActivityParent) obj;
      // Objects.equals lets two pending parents with null ids compare equal when their types
      // match.
      if (!Objects.equals(id, other.id))
        return false;
      if (type == null) {
        if (other.type != null)
          return false;
      } else if (!type.equals(other.type))
        return false;
      return true;
    }

  }

  // REQUIRES: ID of activity type
  public static class CopperActivityType implements Serializable {
    private static final long serialVersionUID = 7082771768891160942L;
    public int id;
    public String category = "user";
    /**
     * The constructor overwrites the "user" default with the category it is given.
     */
    public CopperActivityType(int id, String category) {
      this.id = id;
      this.category = category;
    }
  }

  // REQUIRES: details string, parent object and type,
  public static class CopperActivity implements Serializable {
    private static final long serialVersionUID = -1482655855876172205L;
    public Long id; // set when created
    public CopperActivityParent parent;
    public CopperActivityType type;
    public String details;
    public long activity_date;
    public Integer user_id;

    /**
     * Both factories build an activity with a pending parent, so parent.realize() must run before
     * the parent has a remote id. copperUserId may be null, for example when getCopperAdminId
     * finds no match.
     */
    public static CopperActivity make(Entity parent, CopperActivityTypeEnum type, String text, Integer copperUserId, long date) {
      CopperActivity ca = new CopperActivity();
      ca.activity_date = date;
      ca.details = text;
      ca.parent = CopperActivityParent.forEntity(parent);
      ca.type = type.getActivityType();
      ca.user_id = copperUserId;
      return ca;
    }
    public static CopperActivity make(String email, CopperActivityTypeEnum type, String text, Integer copperUserId, long date) {
      CopperActivity ca = new CopperActivity();
      ca.activity_date = date;
      ca.details = text;
      ca.parent = CopperActivityParent.forEmail(email);
      ca.type = type.getActivityType();
      ca.user_id = copperUserId;
      return ca;
    }
  }

  public static class CopperRelatedResource implements Serializable {
    private static final long serialVersionUID = 7138728884649138335L;
    public int id;
    public String type;
    
    public CopperRelatedResource(int id, String type) {
      this.id = id;
      this.type = type;
    }
  }

  public static enum CopperTaskTag {
    FollowUpSnoozedHandover,
    FollowUpOpenRegistration,
    FixEmbedding
  }

  public static class CopperTask implements Serializable {
    private static final long serialVersionUID = -3056826494249422119L;
    public Integer id;
    public String name;
    public Integer assignee_id;
    public CopperRelatedResource related_resource;
    public Long due_date; // unix date (seconds)
    public Long reminder_date; // unix date (seconds)
    public String[] tags;
  }

  /**
   * Organizer is tested before Edition and User. An entity matching more than one of these gets
   * the first match.
   */
  public static String getCopperType(Entity e) {
    if (e instanceof Organizer)
      return "company";
    else if (e instanceof Edition) {
      return "opportunity";
    } else if (e instanceof User)
      return "person";
    else
      throw new RuntimeException("Didnt expect to try and get copper type for " + e.getClass());
  }
  
  /**
   * Every opportunity built from an Edition is placed in this pipeline.
   */
  public final static int CM_CUP_PIPELINE_ID = 399302;
  
  /**
   * Null editions and editions in state Test are not synced. Every other state is.
   */
  public static boolean shouldSync(Edition edition) {
    if (edition == null)
      return false;
    return edition.getTournamentState() != EditionImpl.TournamentState.Test;
  }
}
