/*
 * Static HTTP client for the Copper (ProsperWorks) developer API, used to create, update, search,
 * relate and delete companies, opportunities, people, tasks and activities. A static initializer
 * builds one shared Jersey client and base resource when the class loads. Every request then goes
 * through auth, which adds the credential headers and increments callCount. Each request method
 * builds its path under the base URL, sends or receives JSON, and on a UniformInterfaceException
 * dumps the error body through handleException and rethrows. Several lookups instead turn a 404
 * into null or an empty list, and findTasks combines findRelatedTasks and getTask into a tag
 * filter.
 */
package common.prosperworks;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import common.MapBuilder;
import common.Password;
import common.PasswordManager;
import common.Util;
import common.log.Logga;
import common.mail.Mailgun;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import modules.web.ExternalRequestsLog;

import org.apache.commons.lang.ArrayUtils;

public class CopperClient {
    /**
     * Single Jersey client shared by all calls, created once in the static block with the JSON
     * provider, 30-second timeouts and the request-log filter.
     */
    static private Client client;
    /**
     * Base resource for the v1 API; every method appends path segments to it, e.g.
     * path("companies").path("42") addresses companies/42.
     */
    static private WebResource resource;
    /**
     * Credentials are read once at class load; auth sends token as X-PW-AccessToken and username
     * as X-PW-UserEmail on every request.
     */
    static private String token;
    static private String username;

    /**
     * Counts requests prepared through auth. It is incremented before the request is sent, so
     * failed calls are counted too.
     */
    public static final AtomicInteger callCount = new AtomicInteger(0);

    static {
        // Runs once when the class loads. An exception here surfaces as
        // ExceptionInInitializerError, and the class cannot be used afterwards.
        Password pwd = PasswordManager.get(PasswordManager.PasswordDomain.copper);
        token = pwd.getPassword();
        username = pwd.getUsername();

        // This is for easy parsing of JSON
        DefaultClientConfig conf = new DefaultClientConfig(Mailgun.InternalJsonProvider.class);

        client = Client.create(conf);
        // Connect and read both time out after 30000 ms. A timeout is reported by Jersey as a
        // ClientHandlerException, not a UniformInterfaceException, so the catch blocks below do
        // not see it.
        client.setConnectTimeout(30000);
        client.setReadTimeout(30000);
        client.addFilter(ExternalRequestsLog.getJerseyClientFilter("copper"));

        resource = client.resource("https://api.prosperworks.com/developer_api/v1");

    }

    /**
     * Turns a resource into a request builder that carries the token, application name, user email
     * and JSON content type. Every request path goes through here, which is what keeps callCount
     * complete.
     */
    private static WebResource.Builder auth(WebResource res) {
        callCount.incrementAndGet();
        return res
                .header("X-PW-AccessToken", token)
                .header("X-PW-Application", "developer_api")
                .header("X-PW-UserEmail", username)
                .header("Content-Type", "application/json");
    }

    /**
     * Sends PUT companies/{id} and returns the response body parsed as a CopperCompany; the int id
     * is turned into a path segment, e.g. 42 becomes companies/42.
     */
    public static Copper.CopperCompany putCompany(final int copperId, final Copper.CopperCompany pc) {
        Logga.Debug("Copper", "updating company " + pc.name);
        try {
            return auth(resource.path("companies").path(copperId + "")).put(Copper.CopperCompany.class, pc);
        } catch (UniformInterfaceException e) {
            handleException(e);
            throw e;
        }
    }

    /**
     * Sends POST companies and returns the response body parsed as a CopperCompany; no status gets
     * special handling.
     */
    public static Copper.CopperCompany postCompany(final Copper.CopperCompany pc) {
        Logga.Debug("Copper", "adding company " + pc.name);
        try {
            return auth(resource.path("companies")).post(Copper.CopperCompany.class, pc);
        } catch (UniformInterfaceException e) {
            handleException(e);
            throw e;
        }
    }

    /**
     * Searches with the body {"name": name} and keeps only the first hit via Util.first; a 404
     * from the search is treated as no match and yields null.
     */
    public static Copper.CopperCompany findCompanyByName(final String name) {
        Logga.Debug("Copper", "finding company with name " + name);
        try {
            return Util.first(auth(resource.path("companies").path("search"))
                    .post(new GenericType<List<Copper.CopperCompany>>() {
                    }, MapBuilder.hash("name", name).build()));
        } catch (UniformInterfaceException e) {
            if (e.getResponse().getStatus() == 404)
                return null;
            handleException(e);
            throw e;
        }
    }

    /**
     * Returns the whole result list rather than its first element. A 404 yields null here, not an
     * empty list, so callers must check for null as well as for an empty list.
     */
    public static List<Copper.CopperCompany> findCompanyByOrgNumber(final String orgNumber) {
        Logga.Debug("Copper", "finding company with orgNumber " + orgNumber);
        try {
            // The filter is sent as {"custom_fields": [one OrganizationNumber field holding
            // orgNumber]}, a single-element list.
            Map<String, List<Copper.CopperCustomField>> payload = MapBuilder.hash("custom_fields", Collections.singletonList(new Copper.CopperCustomField(Copper.CustomFields.OrganizationNumber, orgNumber))).build();
            return auth(resource.path("companies").path("search"))
                    .post(new GenericType<List<Copper.CopperCompany>>() {
                    }, payload);
        } catch (UniformInterfaceException e) {
            if (e.getResponse().getStatus() == 404)
                return null;
            handleException(e);
            throw e;
        }
    }

    /**
     * Searches on the CupManagerOrganizationId custom field. The int is sent as a string, e.g. 17
     * becomes "17", and only the first match is returned.
     */
    public static Copper.CopperCompany findCompanyByOrganizerId(final int organizerId) {
        Logga.Debug("Copper", "finding company with organizerId " + organizerId);
        try {
            Map<String, List<Copper.CopperCustomField>> payload = MapBuilder.hash("custom_fields",
                    Collections.singletonList(new Copper.CopperCustomField(Copper.CustomFields.CupManagerOrganizationId, organizerId + ""))).build();
            return Util.first(auth(resource.path("companies").path("search"))
                    .post(new GenericType<List<Copper.CopperCompany>>() {
                    }, payload));
        } catch (UniformInterfaceException e) {
            if (e.getResponse().getStatus() == 404)
                return null;
            handleException(e);
            throw e;
        }
    }

    /**
     * Sends PUT opportunities/{id} with the given opportunity and returns the parsed response.
     */
    public static Copper.CopperOpportunity putOpportunity(final int copperId, final Copper.CopperOpportunity pc) {
        Logga.Debug("Copper", "updating opportunity " + pc.name);
        try {
            return auth(resource.path("opportunities").path(copperId + "")).put(Copper.CopperOpportunity.class, pc);
        } catch (UniformInterfaceException e) {
            handleException(e);
            throw e;
        }
    }

    /**
     * Sends POST opportunities to create the opportunity and returns the parsed response.
     */
    public static Copper.CopperOpportunity postOpportunity(final Copper.CopperOpportunity pc) {
        Logga.Debug("Copper", "adding opportunity " + pc.name);
        try {
            return auth(resource.path("opportunities")).post(Copper.CopperOpportunity.class, pc);
        } catch (UniformInterfaceException e) {
            handleException(e);
            throw e;
        }
    }

    /**
     * Reads the opportunity's companies with GET opportunities/{id}/related/companies, then
     * unrelates every one whose id differs from company_id, with one DELETE per company. For
     * example, related ids 3, 5 and 9 with company_id 5 leave only 5. It never adds company_id
     * when it is absent. If a call fails part-way, the unrelations already sent stay in place.
     */
    public static void ensureOnlyOneCompanyOnOpportunity(int opportunityId, Integer company_id) {
        Logga.Debug("Copper", "unrelating all companies except " + company_id + " from opportunity " + opportunityId);
        try {
            List<Copper.CopperRelatedResource> relatedCompanies = auth(resource.path("opportunities")
                    .path(opportunityId+"")
                    .path("related")
                    .path("companies"))
                    .get(new GenericType<List<Copper.CopperRelatedResource>>() {
                    });
            for (Copper.CopperRelatedResource relatedCompany : relatedCompanies) {
                if(relatedCompany.id == company_id)
                    continue;
                unrelateOpportunityCompany(opportunityId, relatedCompany.id);
            }
        } catch (UniformInterfaceException e) {
            handleException(e);
            throw e;
        }
    }

    /**
     * Sends DELETE opportunities/{id}/related with the body {"resource": {companyId, "company"}},
     * which targets the link to that one company.
     */
    private static void unrelateOpportunityCompany(Integer opportunityId, int companyId) {
        Logga.Debug("Copper", "unrelating company " + companyId + " from opportunity " + opportunityId);
        try {
            Copper.CopperRelatedResource rel = new Copper.CopperRelatedResource(companyId, "company");
            Map<String, Copper.CopperRelatedResource> payload = MapBuilder.hash("resource", rel).build();
            auth(resource.path("opportunities").path(opportunityId+"").path("related"))
                    .delete(payload);
        } catch (UniformInterfaceException e) {
            handleException(e);
            throw e;
        }
    }

    /**
     * Searches opportunities on the CupManagerEditionId custom field, with the id sent as a
     * string. Returns the first hit, or null on a 404.
     */
    public static Copper.CopperOpportunity findOpportunityByEditionId(final int editionId) {
        Logga.Debug("Copper", "finding opportunity with editionId " + editionId);
        try {
            Map<String, List<Copper.CopperCustomField>> payload = MapBuilder.hash("custom_fields",
                    Collections.singletonList(new Copper.CopperCustomField(Copper.CustomFields.CupManagerEditionId, editionId + ""))).build();
            return Util.first(auth(resource.path("opportunities").path("search"))
                    .post(new GenericType<List<Copper.CopperOpportunity>>() {
                    }, payload));
        } catch (UniformInterfaceException e) {
            if (e.getResponse().getStatus() == 404)
                return null;
            handleException(e);
            throw e;
        }
    }

    /**
     * Searches opportunities by name and returns the first hit, or null on a 404.
     */
    public static Copper.CopperOpportunity findOpportunityByName(final String name) {
        Logga.Debug("Copper", "finding opportunities named " + name);
        try {
            return Util.first(auth(resource.path("opportunities").path("search"))
                    .post(new GenericType<List<Copper.CopperOpportunity>>() {
                    }, MapBuilder.hash("name", name).build()));
        } catch (UniformInterfaceException e) {
            if (e.getResponse().getStatus() == 404)
                return null;
            handleException(e);
            throw e;
        }
    }

    /**
     * Sends DELETE opportunities/{id}. Unlike the lookups, a 404 here is not swallowed but dumped
     * and rethrown.
     */
    public static void removeOpportunity(final int copperId) {
        Logga.Debug("Copper", "removing opportunity " + copperId);
        try {
            auth(resource.path("opportunities").path(copperId + "")).delete();
        } catch (UniformInterfaceException e) {
            handleException(e);
            throw e;
        }
    }

    /**
     * Sends PUT people/{id} and returns the parsed person.
     */
    public static Copper.CopperPerson putPerson(final int copperId, final Copper.CopperPerson pc) {
        Logga.Debug("Copper", "updating person " + pc.name);
        try {
            return auth(resource.path("people").path(copperId + "")).put(Copper.CopperPerson.class, pc);
        } catch (UniformInterfaceException e) {
            handleException(e);
            throw e;
        }
    }

    /**
     * Sends POST people to create the person and returns the parsed response.
     */
    public static Copper.CopperPerson postPerson(final Copper.CopperPerson pc) {
        Logga.Debug("Copper", "adding person " + pc.name);
        try {
            return auth(resource.path("people")).post(Copper.CopperPerson.class, pc);
        } catch (UniformInterfaceException e) {
            handleException(e);
            throw e;
        }
    }

    /**
     * Searches people on the CupManagerUserId custom field; e.g. userId 8 is sent as "8". Returns
     * the first hit, or null on a 404.
     */
    public static Copper.CopperPerson findPersonByUserId(final int userId) {
        Logga.Debug("Copper", "finding person with userId " + userId);
        try {
            Map<String, List<Copper.CopperCustomField>> payload = MapBuilder.hash("custom_fields",
                    Collections.singletonList(new Copper.CopperCustomField(Copper.CustomFields.CupManagerUserId, userId + ""))).build();
            return Util.first(auth(resource.path("people").path("search"))
                    .post(new GenericType<List<Copper.CopperPerson>>() {
                    }, payload));
        } catch (UniformInterfaceException e) {
            if (e.getResponse().getStatus() == 404)
                return null;
            handleException(e);
            throw e;
        }
    }

    /**
     * Uses the fetch_by_email endpoint, which is parsed as one person rather than a list, so no
     * Util.first is needed. A 404 yields null.
     */
    public static Copper.CopperPerson findPersonByEmail(final String email) {
        Logga.Debug("Copper", "finding person by email: " + email);
        try {
            return auth(resource.path("people").path("fetch_by_email"))
                    .post(Copper.CopperPerson.class, MapBuilder.hash("email", email).build());
        } catch (UniformInterfaceException e) {
            if (e.getResponse().getStatus() == 404)
                return null;
            handleException(e);
            throw e;
        }
    }

    /**
     * Returns every person matching the phone number. A 404 gives an empty list, so callers can
     * iterate without a null check.
     */
    public static List<Copper.CopperPerson> findPersonByPhone(String phone) {
        Logga.Debug("Copper", "finding person by phone: " + phone);
        try {
            return auth(resource.path("people").path("search"))
                    .post(new GenericType<List<Copper.CopperPerson>>() {
                    }, MapBuilder.hash("phone_number", phone).build());
        } catch (UniformInterfaceException e) {
            if (e.getResponse().getStatus() == 404)
                return Collections.emptyList();
            handleException(e);
            throw e;
        }
    }

    /**
     * Sends POST tasks and returns the created task as parsed from the response.
     */
    public static Copper.CopperTask postTask(final Copper.CopperTask task) {
        Logga.Debug("Copper", "adding new task " + task.name);
        try {
            return auth(resource.path("tasks"))
                    .post(Copper.CopperTask.class, task);
        } catch (UniformInterfaceException e) {
            handleException(e);
            throw e;
        }
    }

    /**
     * related.type is used verbatim as the first path segment, so it must name the API collection;
     * e.g. type "people" and id 7 give GET people/7/related/tasks. findTasks resolves the ids in
     * the returned entries with getTask. A 404 yields an empty list.
     */
    public static List<Copper.CopperRelatedResource> findRelatedTasks(Copper.CopperRelatedResource related) {
        Logga.Debug("Copper", "finding tasks by entity: " + related.type + "/" + related.id);
        try {
            return auth(resource.path(related.type).path(related.id+"")
                    .path("related")
                    .path("tasks"))
                    .get(new GenericType<List<Copper.CopperRelatedResource>>() {});
        } catch (UniformInterfaceException e) {
            if (e.getResponse().getStatus() == 404)
                return Collections.emptyList();
            handleException(e);
            throw e;
        }
    }

    /**
     * Sends GET tasks/{id}; a 404 yields null instead of an exception.
     */
    public static Copper.CopperTask getTask(int id) {
        Logga.Debug("Copper", "getting task by id: " + id);
        try {
            return auth(resource.path("tasks").path(id + ""))
                    .get(Copper.CopperTask.class);
        } catch (UniformInterfaceException e) {
            if (e.getResponse().getStatus() == 404)
                return null;
            handleException(e);
            throw e;
        }
    }

    /**
     * Sends DELETE tasks/{id}; every error status, 404 included, is dumped and rethrown.
     */
    public static void deleteTask(int id) {
        Logga.Debug("Copper", "deleting task by id: " + id);
        try {
            auth(resource.path("tasks").path(id + ""))
                    .delete();
        } catch (UniformInterfaceException e) {
            handleException(e);
            throw e;
        }
    }

    /**
     * Fetches the related task references, then loads each task with its own GET, so n related
     * tasks cost n+1 requests. A task is kept if its tags contain at least one of the given tags,
     * compared by equals. With tags {"a","b"}, a task tagged {"b","c"} is kept and one tagged
     * {"c"} is not. An empty tags array keeps nothing.
     */
    public static List<Copper.CopperTask> findTasks(Copper.CopperRelatedResource related, String[] tags) {
        List<Copper.CopperTask> list = new ArrayList<Copper.CopperTask>();
        List<Copper.CopperRelatedResource> tasks = findRelatedTasks(related);
        for (Copper.CopperRelatedResource r : tasks) {
            Copper.CopperTask task = getTask(r.id);
            boolean keep = false;
            for (String tag : tags) {
                if (ArrayUtils.contains(task.tags, tag))
                    keep = true;
            }
            if (keep)
                list.add(task);
        }
        return list;
    }

    /**
     * Sends POST activities and returns the created activity as parsed from the response.
     */
    public static Copper.CopperActivity postActivity(Copper.CopperActivity ca) {
        Logga.Debug("Copper", "adding new activity " + ca.details);
        try {
            return auth(resource.path("activities"))
                    .post(Copper.CopperActivity.class, ca);
        } catch (UniformInterfaceException e) {
            handleException(e);
            throw e;
        }
    }

    /**
     * Takes a long id, unlike the int ids used for other records, and sends PUT activities/{id}.
     */
    public static Copper.CopperActivity putActivity(long id, Copper.CopperActivity ca) {
        Logga.Debug("Copper", "updating activity");
        try {
            return auth(resource.path("activities").path(id + ""))
                    .put(Copper.CopperActivity.class, ca);
        } catch (UniformInterfaceException e) {
            handleException(e);
            throw e;
        }
    }

    /**
     * Sends {"activity_types": [copperActivityType]} to activities/search. There is no 404
     * mapping, so every error status propagates.
     */
    public static List<Copper.CopperActivity> searchActivity(Copper.CopperActivityType copperActivityType) {
        Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("activity_types", Collections.singletonList(copperActivityType));
        try {
            return auth(resource.path("activities").path("search"))
                    .post(new GenericType<List<Copper.CopperActivity>>() {
                    }, payload);
        } catch (UniformInterfaceException e) {
            handleException(e);
            throw e;
        }
    }

    /**
     * Sends DELETE activities/{id}. Unlike most methods here, it writes no debug log line first.
     */
    public static void removeActivity(long activityId) {
        try {
            auth(resource.path("activities").path(activityId + ""))
                    .delete();
        } catch (UniformInterfaceException e) {
            handleException(e);
            throw e;
        }
    }

    /**
     * Sends GET people/{id}. Unlike getTask, a 404 is not turned into null; it is dumped and
     * rethrown.
     */
    public static Copper.CopperPerson getPerson(int personId) {
        Logga.Debug("Copper", "getting a person with id " + personId);
        try {
            return auth(resource.path("people").path(personId+""))
                    .get(Copper.CopperPerson.class);
        } catch (UniformInterfaceException e) {
            handleException(e);
            throw e;
        }
    }

    /**
     * Sends GET people/{id}/related/opportunities and parses the result as a list of
     * opportunities.
     */
    public static List<Copper.CopperOpportunity> getPersonOpportunities(int personId) {
        Logga.Debug("Copper", "get person's opportunities");
        try {
            return auth(resource.path("people").path(personId+"").path("related").path("opportunities"))
                    .get(new GenericType<List<Copper.CopperOpportunity>>() {});
        } catch (UniformInterfaceException e) {
            handleException(e);
            throw e;
        }
    }

    /**
     * Sends GET opportunities/{id}. A missing record raises the exception rather than returning
     * null.
     */
    public static Copper.CopperOpportunity getOpportunity(int opportunityId) {
        Logga.Debug("Copper", "getting an opportunity with id " + opportunityId);
        try {
            return auth(resource.path("opportunities").path(opportunityId+""))
                    .get(Copper.CopperOpportunity.class);
        } catch (UniformInterfaceException e) {
            handleException(e);
            throw e;
        }
    }

    /**
     * Sends GET opportunities/{id}/related/people and parses the result as a list of people.
     */
    public static List<Copper.CopperPerson> getOpportunityPersons(int opportunityId) {
        Logga.Debug("Copper", "fetching opportunity's persons");
        try {
            return auth(resource.path("opportunities").path(opportunityId+"").path("related").path("people"))
                    .get(new GenericType<List<Copper.CopperPerson>>() {});
        } catch (UniformInterfaceException e) {
            handleException(e);
            throw e;
        }
    }

    /**
     * Builds a relate payload whose resource is a new CopperOpportunity with only its id set, then
     * POSTs it to people/{personId}/related to link the two records.
     */
    public static void relatePersonOpportunity(int personId, int opportunityId) {
        Logga.Debug("Copper", "relating person <-> opportunity");
        Copper.CopperRelatePayload payload = new Copper.CopperRelatePayload();
        Copper.CopperOpportunity op = new Copper.CopperOpportunity();
        op.id = opportunityId;
        payload.resource = op;
        try {
            auth(resource.path("people").path(personId+"").path("related"))
                    .post(payload);
        } catch (UniformInterfaceException e) {
            handleException(e);
            throw e;
        }
    }

    /**
     * Builds the same payload as relatePersonOpportunity but sends it with DELETE on the same
     * path, which removes the link.
     */
    public static void unrelatePersonOpportunity(int personId, int opportunityId) {
        Logga.Debug("Copper", "unrelating person <-> opportunity");
        Copper.CopperRelatePayload payload = new Copper.CopperRelatePayload();
        Copper.CopperOpportunity op = new Copper.CopperOpportunity();
        op.id = opportunityId;
        payload.resource = op;
        try {
            auth(resource.path("people").path(personId+"").path("related"))
                    .delete(payload);
        } catch (UniformInterfaceException e) {
            handleException(e);
            throw e;
        }
    }

    /**
     * Copies the error response body to standard output and then always rethrows e, so it never
     * returns normally. An IOException while copying is only printed and does not replace the
     * original exception.
     */
    private static void handleException(UniformInterfaceException e) throws UniformInterfaceException {
        InputStream is = e.getResponse().getEntityInputStream();
        try {
            Util.copyStream(is, System.out);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        throw e;
    }
}
