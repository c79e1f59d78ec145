/*
 * Turns the first path segment of a request URI into the cup context for a page: organizer, cup,
 * edition and sub-cup ids, a language, mode flags and free key=value parameters. `init` must run
 * before any getter, because it fills every field from the segment's comma-separated tokens, and
 * the web site or external domain supplies defaults first. Some tokens depend on earlier ones: an
 * edition alpha name resolves only once a cup id is known, and a sport token needs an edition
 * already chosen. `givenIds` records which parts the URL actually named, and `getGenerator` hands
 * that record to `IdsGenerator`, together with any edition or sub-cup override.
 */
package modules.web.core;

import common.Util;

import db.DataSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.impl.LanguageImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.Organizer;
import modules.cup.iface.Sport;
import modules.cup.iface.SubCup;
import modules.cup.impl.CupImpl;
import modules.cup.impl.EditionImpl;
import modules.cup.impl.OrganizerImpl;
import modules.cup.impl.SportImpl;
import modules.cup.impl.SubCupImpl;
import modules.web.ExternalDomain;
import modules.web.core.iface.Site;
import modules.web.core.impl.SiteImpl;
import modules.web.core.util.IdsGenerator;
import modules.web.website.iface.WebSite;

public class WebIds {

  public enum IdsParts {
    organizer,
    cup,
    edition,
    subcup,
    admin,
    lang,
    service,
    parts,
    editionName,
    inapp,
    mobile,
    rest,
    https;
  }

  /**
   * Source of the domain and requested URI read by `init`. It is null when the no-argument
   * constructor is used.
   */
  private WebPath path;
  /**
   * True once any token was recognised, including a key=value parameter. It stays false if every
   * token was unknown.
   */
  private boolean wasIds;

  /**
   * Only the parts that appeared as URL tokens, each with its text: entity ids as decimal strings,
   * the language as its entity id, and `editionName` as the raw token.
   */
  private Map<IdsParts, String> givenIds = new HashMap<IdsParts, String>();

  // ids
  private int organizerId = -1;
  private int cupId = -1;
  private int editionId = -1;
  private int subCupId = -1;

  private Language lang;
  private boolean admin;
  private boolean service;

  private boolean parts;
  private boolean inapp;
  private boolean mobile;
  private boolean rest;
  private boolean https;


  /**
   * These override the parsed edition and sub-cup in the getters and in `getGenerator`, until
   * `removeOverride` is called. The parsed ids themselves are kept.
   */
  private Edition editionOverride;
  private SubCup subcupOverride;
  private Map<String, String> parameters = new HashMap<String, String>();

  private WebRequest wr;

  public WebIds(WebPath path, WebRequest wr) {
    this.path = path;
    this.wr = wr;
  }

  public WebIds() {

  }

  public WebRequest getWebRequest() {
    return wr;
  }

  /**
   * The site's cup comes first, or, with no site, the cup mapped to the request domain (`cupId`
   * from the first row of the `ExternalDomain` data set). URI tokens may then replace these
   * values.
   */
  public void init(WebSite webSite) {
    if (webSite != null) {
      Cup cup = webSite.getCup();
      if (cup != null) {
        cupId = cup.getId();
        Organizer org = cup.getOrganizer();
        if (org != null) {
          organizerId = cup.getOrganizer().getId();
        }
      }
    } else {
      if (ExternalDomain.exists(path.getDomain())) {
        DataSet ds = ExternalDomain.get(path.getDomain());
        ds.next();
        cupId = ds.getInt("cupId");
        Cup cup = EntityFactory.get(cupId, CupImpl.class);
        if (cup != null) {
          Organizer org = cup.getOrganizer();
          if (org != null) {
            organizerId = org.getId();
          }
        }
      }

    }

    // A missing segment becomes the single token "0", so the loop still runs once.
    String ids = WebPath.getPart(path.getRequestedURI(), 0);
    if (ids == null) {
      ids = "0";
    }
    String[] idParts = ids.split(",");
    wasIds = false;

    // Example "12,en,page=3": if 12 is a Cup, `cupId` becomes 12 and the organizer is filled from
    // it. "en" is a two-letter token, so it is tried as a language code. "page=3" matches nothing
    // else and is stored as a parameter.
    for (String idsPart : idParts) {
      boolean found = false;
      // A numeric token that is none of the listed entity types stays unfound. It falls through to
      // the edition-name and key=value checks below.
      if (Util.isNumeric(idsPart)) {
        Entity entity = EntityFactory.get(new Integer(idsPart));
        if (entity instanceof Organizer) {
          organizerId = new Integer(idsPart);
          givenIds.put(IdsParts.organizer, "" + organizerId);
          wasIds = true;
          found = true;
        } else
          if (entity instanceof Cup) {
            cupId = new Integer(idsPart);
            givenIds.put(IdsParts.cup, "" + cupId);
            if (organizerId == -1) {
              Organizer org = ((Cup) entity).getOrganizer();
              if (org != null) {
                organizerId = org.getId();
              }
            }
            wasIds = true;
            found = true;
          } else
            if (entity instanceof Edition) {
              editionId = new Integer(idsPart);
              givenIds.put(IdsParts.edition, "" + editionId);
              if (cupId == -1) {
                cupId = ((Edition) entity).getCup().getId();
              }
              if (organizerId == -1) {
                Organizer org = ((Edition) entity).getCup().getOrganizer();
                if (org != null) {
                  organizerId = org.getId();
                }
              }
              wasIds = true;
              found = true;
            } else
              if (entity instanceof SubCup) {
                subCupId = new Integer(idsPart);
                givenIds.put(IdsParts.subcup, "" + subCupId);
                if (cupId == -1) {
                  cupId = ((SubCup) entity).getCup().getId();
                }
                if (organizerId == -1) {
                  Organizer org = ((SubCup) entity).getCup().getOrganizer();
                  if (org != null) {
                    organizerId = org.getId();
                  }
                }
                wasIds = true;
                found = true;
              } else
                if (entity instanceof Sport) {
                  // Uses the edition chosen by an earlier token or override. With none, the sport
                  // changes no id but still counts as recognised.
                  int sportId = new Integer(idsPart);
                  Sport sport = EntityFactory.get(sportId, SportImpl.class);
                  Edition ed = getEdition();
                  if (ed != null) {
                    SubCup sc = ed.getSubCup(sport);
                    if (sc != null) {
                      subCupId = sc.getId();
                    }
                  }
                  wasIds = true;
                  found = true;
                }

      } else {
        if (idsPart.equals("admin")) {
          givenIds.put(IdsParts.admin, "admin");
          admin = true;
          wasIds = true;
          found = true;
        } else if (idsPart.equals("service")) {
          givenIds.put(IdsParts.service, "service");
          service = true;
          wasIds = true;
          found = true;
        } else if (idsPart.equals("rest")) {
          givenIds.put(IdsParts.rest, "rest");
          rest = true;
          wasIds = true;
          found = true;
        } else if (idsPart.equals("https")) {
          givenIds.put(IdsParts.https, "https");
          https = true;
          wasIds = true;
          found = true;
        } else if (idsPart.equals("parts")) {
          givenIds.put(IdsParts.parts, "parts");
          parts = true;
          wasIds = true;
          found = true;
        } else if (idsPart.equals("inapp")) {
          givenIds.put(IdsParts.inapp, "inapp");
          inapp = true;
          wasIds = true;
          found = true;
        } else if (idsPart.equals("mobile")) {
          mobile = true;
          found = true;
          wasIds = true;
          givenIds.put(IdsParts.mobile, "mobile");
        } else if (idsPart.length() == 2) {
          lang = (Language) LanguageImpl.getByCode.getEntity(idsPart);
          if (lang != null) {
            givenIds.put(IdsParts.lang, "" + lang.getId());
            wasIds = true;
            found = true;
          }
        } else if (cupId <= 0) {
          Cup cup = (Cup) CupImpl.byAlphaName.getEntity(idsPart);
          if (cup != null) {
            cupId = cup.getId();
            givenIds.put(IdsParts.cup, "" + cupId);
            if (organizerId == -1) {
              Organizer org = cup.getOrganizer();
              if (org != null) {
                organizerId = org.getId();
              }
            }

            wasIds = true;
            found = true;
          }
        }
      }
      // Any token still unfound is tried as an edition alpha name of the current cup. This is why
      // the cup must be known from an earlier token, the site or the domain.
      if (!found && cupId > 0) {
        Edition edition = (Edition) EditionImpl.getByCupAndAlphaName.getEntity(cupId, idsPart);
        if (edition != null) {
          givenIds.put(IdsParts.editionName, idsPart);
          editionId = edition.getId();
          wasIds = true;
          found = true;
        }
      }
      // Only a token with exactly one "=" becomes a parameter. For example, "a=b=c" splits into 3
      // pieces and is dropped.
      if (!found) {
        String[] keyValue = idsPart.split("=");
        if (keyValue.length == 2) {
          String key = keyValue[0];
          String value = keyValue[1];
          parameters.put(key, value);
          found = true;
          wasIds = true;
        }
      }

    }

    // An edition given without a sub-cup selects the sub-cup automatically, but only when the
    // edition has exactly one.
    if (subCupId == -1 && editionId > -1) {
      List<SubCup> subCups = getEdition().getSubCups();
      if (subCups.size() == 1) {
        subCupId = subCups.get(0).getId();
      }
    }

    // The language is chosen in this order: the URL token, then the `languageId` request
    // parameter, then the global default when no cup is known, otherwise the cup's default
    // language.
    if (lang == null) {
      lang = EntityFactory.get(Util.toInt(wr.getParam("languageId")), LanguageImpl.class);

      if (lang == null) {
        if (cupId == -1) {
          lang = LanguageImpl.getDefault();
        } else {
          lang = getCup().getDefaultLanguage();
        }
      }

    }
  }

  public boolean wasIds() {
    return wasIds;
  }

  public Edition getEdition() {
    if (editionOverride != null) {
      return editionOverride;
    }
    return EntityFactory.get(editionId, EditionImpl.class);
  }

  public Cup getCup() {
    return EntityFactory.get(cupId, CupImpl.class);
  }

  public Organizer getOrganizer() {
    return EntityFactory.get(organizerId, OrganizerImpl.class);
  }

  public Site getSite() {
    if (getCup() != null) {
      return SiteImpl.byCup(getCup());
    }
    return null;
  }

  public Map<String, String> getParameters() {
    return parameters;
  }

  public String getParameter(String key) {
    return parameters.get(key);
  }

  public SubCup getSubCup() {
    if (subcupOverride != null) {
      return subcupOverride;
    }
    return EntityFactory.get(subCupId, SubCupImpl.class);
  }

  public Language getLanguage() {
    return lang;
  }

  public boolean isAdmin() {
    return admin;
  }

  public boolean isService() {
    return service;
  }

  public boolean isREST() {
    return rest;
  }

  public boolean isHTTPS() {
    return https;
  }

  public boolean isParts() {
    return parts;
  }

  public boolean isInApp() {
    return inapp;
  }

  public boolean isMobile() {
    return mobile;
  }

  public void overrideEdition(Edition edition) {
    editionOverride = edition;
  }

  public void overrideSubCup(SubCup subcup) {
    subcupOverride = subcup;

  }

  public void removeOverride() {
    editionOverride = null;
    subcupOverride = null;
  }

  /**
   * The generator starts from the parts given in the URL. Overrides are applied on top of them, as
   * an edition name and a sub-cup id.
   */
  public IdsGenerator getGenerator() {
    IdsGenerator gen = new IdsGenerator(this, givenIds);

    if (editionOverride != null) {
      gen.editionName(editionOverride.getId());
    }
    if (subcupOverride != null) {
      gen.subCup(subcupOverride.getId());
    }

    return gen;
  }

  public boolean wasGiven(IdsParts part) {
    return givenIds.containsKey(part);
  }

  public String getIds() {
    return getGenerator().getIds();
  }

}
