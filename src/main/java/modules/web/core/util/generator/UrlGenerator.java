/*
 * Builds links for the cup platform from a host, an id segment from IdsGenerator, an optional /reg
 * or /result middle segment, the path, extra parts and query parameters. The path is resolved
 * lazily through UrlGeneratorPath, and resolving it can strip a routing prefix, switch hostType
 * and set cup or edition ids as side effects. getUrl therefore resolves the path first, so
 * calculateHost sees the switched host type. calculateHost then picks a host from the host type
 * and the cup's link target, and may drop the cup from the ids or set service, cup and language
 * flags on them. The external cup domain is cached in cupDomain and cleared whenever the host type
 * changes.
 */
package modules.web.core.util.generator;

import common.Tuple;
import common.Util;
import common.log.Logga;

import db.DataSet;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.web.CustomDomains;
import modules.web.ExternalDomain;
import modules.web.core.WebIds;
import modules.web.core.WebRequest;
import modules.web.core.util.IdsGenerator;
import modules.web.tools.SecurityTool;
import modules.web.website.iface.WebSite;
import modules.web.website.impl.WebSiteImpl;

public class UrlGenerator {
    /**
     * Produces the id segment placed right after the host; host and path resolution change it in
     * place, so one build can affect the next.
     */
    private IdsGenerator idsGenerator;
    /**
     * Requested host kind; resolving a prefixed path such as /result/ or /none/ overwrites it.
     */
    private HostType hostType;
    /**
     * Used by getUrl and getAbsoluteUrl without a null check, so a path must be set before
     * building.
     */
    private UrlGeneratorPath path;

    /**
     * None means the cup's web site host, or the current request domain when the path is "/".
     */
    public static enum HostType { None, Registration, Results, Service, Parts, Login }


    /**
     * Slash-joined segments from appendParts, e.g. appendParts(3, "x") stores "/3/x".
     */
    private String partsToAppend = "";
    /**
     * Values are kept already URL-encoded; keys are used as given.
     */
    private Map<String, String> params = new HashMap<String, String>();
    private WebRequest wr;
    private String scheme = "https";
    /**
     * Cached external domain for the cup and host type; a null result is looked up again on each
     * call.
     */
    private String cupDomain = null;

    /**
     * Without a request, a fresh WebIds generator is used and the scheme stays https.
     */
    public UrlGenerator(HostType hostType) {
        WebIds ids = new WebIds();
        idsGenerator = ids.getGenerator();
        this.hostType = hostType;
    }

    /**
     * Keeps the given host type instead of deriving it from the request, but takes the request's
     * ids and scheme.
     */
    public UrlGenerator(HostType hostType, WebRequest wr) {
        this.wr = wr;
        WebIds ids = wr.getIds();
        idsGenerator = ids.getGenerator();
        this.hostType = hostType;
        scheme = wr.getScheme();
    }


    public UrlGenerator() {
        this(HostType.None);
    }

    /**
     * Derives the host type from the request in priority order: results, registration, parts,
     * login, then the external domain table, else None.
     */
    public UrlGenerator(WebRequest wr) {
        this.wr = wr;
        WebIds ids = wr.getIds();
        idsGenerator = ids.getGenerator();
        scheme = wr.getScheme();
        // Visitors on a public web site who are not web editors get non-admin ids.
        if (!new SecurityTool(wr).isWebEditor() && wr.isOnWebSite())
            idsGenerator = idsGenerator.admin(false);
        // For example, a path of /result/x or a domain of "results." plus the base domain selects
        // Results.
        if (wr.getPath().getPath().startsWith("/result/") || wr.getDomain().equals("results." + Cup.Environment.getCurrent().baseDomain()) || wr.getDomain().equals("results.max." + Cup.Environment.getCurrent().baseDomain())) {
            hostType = HostType.Results;
        }
        else if (wr.getPath().getPath().startsWith("/edit/") || wr.getPath().getPath().startsWith("/reg/") || wr.getPath().getPath().startsWith("/j/reg") || wr.getPath().getPath().startsWith("/j/edit") || wr.getDomain().equals("reg." + Cup.Environment.getCurrent().baseDomain())) hostType = HostType.Registration;
        else if (wr.getDomain().equals("parts." + Cup.Environment.getCurrent().baseDomain()))  hostType = HostType.Parts;
        else if (wr.getDomain().equals("login." + Cup.Environment.getCurrent().baseDomain()))  hostType = HostType.Login;
        else if (ExternalDomain.exists(wr.getDomain())) {
            // An external domain row supplies both the host type and the cup id. Storing the
            // request domain in cupDomain means getCupDomain skips its lookup.
            DataSet ds = ExternalDomain.get(wr.getDomain());
            // Only the first row is read.
            ds.next();
            hostType = ds.getEnum("hostType", HostType.None);
            idsGenerator.cup(ds.getInt("cupId"));
            cupDomain = wr.getDomain();
        }
        else hostType = HostType.None;
    }


    public IdsGenerator getIdsGenerator() {
        return idsGenerator;
    }

    /**
     * Points the ids at the cup's latest published edition; with no cup or edition the ids stay as
     * they were.
     */
    public UrlGenerator setLatestEdition() {
        Cup cup = this.idsGenerator.getCup();
        if (cup != null) {
            Edition ed = cup.getLatestPublishedEdition();
            if (ed != null)
                this.idsGenerator.editionName(ed.getId());
        }
        return this;
    }

    /**
     * Clears the cached external domain because its lookup depends on the host type.
     */
    public void setHostType(HostType hostType) {
        this.hostType = hostType;
        cupDomain = null;
    }

    public void setHostType(String hostType) {
        // valueOf throws IllegalArgumentException for a name that matches no constant.
        this.hostType = HostType.valueOf(hostType);
        cupDomain = null;
    }

    public HostType getHostType() {
        return hostType;
    }


    /**
     * Uses the request's cup when there is a request, otherwise the ids' cup; true only when
     * calculateLinkTo resolves to WebSite.
     */
    public boolean linkToWebSite() {
        if (wr == null) {
            Cup cup = idsGenerator.getCup();
            if (cup != null) {
                Cup.LinkTo linkTo = cup.getLinkTo();
                WebSite webSite = WebSiteImpl.byCup(cup);
                return calculateLinkTo(linkTo, webSite) == Cup.LinkTo.WebSite;
            }
            else {
                // Prints a stack trace to show the caller, then returns false instead of throwing.
                System.err.println("IMPORTANT: idsGenerator.getCup() was null in UrlGenerator (Harmless stacktrace below:)");
                new RuntimeException().printStackTrace();
                return false;
            }

        }
        else {
            Cup cup = wr.getCup();
            if (cup != null)
                return calculateLinkTo(cup.getLinkTo(), WebSiteImpl.byCup(cup)) == Cup.LinkTo.WebSite;
            else
                return false;
        }
    }

    private Tuple<String, HostType> calculateHost(String path) {
        return calculateHost(path, false);
    }

    /**
     * Returns the host and the host type it actually serves. Service and Parts skip the cup
     * checks. In the absolute form, a web site host is never tailored to the current request.
     */
    private Tuple<String, HostType> calculateHost(String path, boolean absolute) {
        if (hostType == HostType.Service) {
            // Service links are marked on the ids and use the request's own domain when there is
            // one.
            idsGenerator.service(true);
            if (wr == null)
                return Tuple.create("reg." + Cup.Environment.getCurrent().baseDomain(), HostType.Service);
            else
                return Tuple.create(wr.getDomain(), HostType.Service);
        }
        if (hostType == HostType.Parts) {
            // Parts links carry the cup and language in the id segment.
            idsGenerator.withCup();
            idsGenerator.withLanguage();
            return Tuple.create("parts." + Cup.Environment.getCurrent().baseDomain(), HostType.Parts);
        }

        // An empty host tells getUrl to reuse the request domain.
        if (hostType == HostType.None && path.equals("/"))
            return Tuple.create("", HostType.None);

        Cup cup = idsGenerator.getCup();
        // Without a cup, only the fixed registration, results and login subdomains can be built;
        // any other host type fails.
        if (cup == null) {
            if (hostType == HostType.Registration)
                return Tuple.create("reg." + Cup.Environment.getCurrent().baseDomain(), HostType.Registration);
            else if (hostType == HostType.Results)
                return Tuple.create("results." + Cup.Environment.getCurrent().baseDomain(), HostType.Results);
            else if (hostType == HostType.Login)
                return Tuple.create("login." + Cup.Environment.getCurrent().baseDomain(), HostType.Login);
            throw new InvalidParameterException("No cup specified!");
        }
        WebSite webSite = WebSiteImpl.byCup(cup);
        Cup.LinkTo linkTo = calculateLinkTo(cup.getLinkTo(), webSite);

        // An external domain is used only if CustomDomains accepts it; otherwise the code falls
        // back to the Site handling below.
        if (linkTo == Cup.LinkTo.External) {
            String domain = getCupDomain();
            if (CustomDomains.isDomainOk(domain)) {
                // The domain already identifies the cup, so the cup id is dropped from the path.
                idsGenerator.noCup();
                return Tuple.create(domain, hostType);
            }
            else
                linkTo = Cup.LinkTo.Site;
        }

        // In-app ids take this fixed-subdomain route even when the cup links to a web site.
        if (linkTo == Cup.LinkTo.Site || idsGenerator.isInapp()) {
            if (hostType == HostType.Registration) {
                return Tuple.create("reg." + Cup.Environment.getCurrent().baseDomain(), HostType.Registration);
            }
            else if (hostType == HostType.Results) {
                return Tuple.create("results." + Cup.Environment.getCurrent().baseDomain(), HostType.Results);
            }
            else if (hostType == HostType.Login) {
                return Tuple.create("login." + Cup.Environment.getCurrent().baseDomain(), HostType.Login);
            }
            else if (hostType == HostType.None) {
                if (webSite != null) {
                    idsGenerator.noCup();
                    // A relative link within the request's own edition uses the request-aware host
                    // of the web site.
                    if (!absolute && wr != null && Util.equals(wr.getEdition(), idsGenerator.getEdition())) {
                        return Tuple.create(webSite.getHost(wr), HostType.None);
                    }
                    return Tuple.create(webSite.getHost(), HostType.None);
                }
                else
                    throw new InvalidParameterException("Can't specify 'None' as host type if there is no WebSite! (Path:" + path + ")");
            }
        }
        else if (linkTo == Cup.LinkTo.WebSite) {
            idsGenerator.noCup();
            if (!absolute && wr != null && Util.equals(wr.getEdition(), idsGenerator.getEdition())) {
                return Tuple.create(webSite.getHost(wr), HostType.None);
            }
            return Tuple.create(webSite.getHost(), HostType.None);
        }

        throw new InvalidParameterException("Couldn't generate host name");
    }

    /**
     * Lookup is keyed by the ids' cup and the current host type.
     */
    private String getCupDomain() {
        if (cupDomain == null)
            cupDomain = ExternalDomain.getExternalDomain(idsGenerator.getCup(), hostType);
        return cupDomain;
    }

    /**
     * Keeps the configured target when it is usable. Site is always kept, WebSite needs a web
     * site, and External needs a cup domain or else becomes Site. Any other value picks External
     * if a cup domain exists, then WebSite if a web site exists, then Site. For example, WebSite
     * with no web site but a cup domain gives External.
     */
    private Cup.LinkTo calculateLinkTo(Cup.LinkTo linkTo, WebSite webSite) {
        if (linkTo == Cup.LinkTo.Site)
            return linkTo;
        else if (linkTo == Cup.LinkTo.WebSite) {
            if (webSite != null)
                return linkTo;
        }
        else if (linkTo == Cup.LinkTo.External) {
            if (getCupDomain() != null)
                return linkTo;
            else
                return Cup.LinkTo.Site;
        }

        if (webSite == null && getCupDomain() == null) {
            return Cup.LinkTo.Site;
        }
        else if (getCupDomain() != null)
            return Cup.LinkTo.External;
        else
            return Cup.LinkTo.WebSite;
    }

    /**
     * Puts back the /reg or /result prefix that path resolution stripped when the link lands on a
     * host other than that dedicated subdomain. For example, a Registration path on a web site
     * host gives host + ids + "/reg" + path. REST ids force /reg even on the reg host. Paths under
     * /j and in-app ids never get the prefix.
     */
    private String calculateMiddlePath(HostType calculatedHostType) {
        if ((linkToWebSite() || idsGenerator.isREST() || calculatedHostType == HostType.None) && !path.getPath(this).startsWith("/j") && !idsGenerator.isInapp()) {
            if (hostType == HostType.Registration && (calculatedHostType != HostType.Registration || idsGenerator.isREST()))
                return "/reg";
            else if (hostType == HostType.Results && calculatedHostType != HostType.Results)
                return "/result";
        }
        return "";
    }

    public void setPath(UrlGeneratorPath path) {
        this.path = path;
    }

    public UrlGenerator path(String path) {
        setPath(path);
        return this;
    }

    /**
     * Replaces any earlier parts rather than adding to them, so a call with no arguments clears
     * them.
     */
    public UrlGenerator appendParts(Object... parts) {
        String _append = "";
        for (Object part : parts) {
            _append += "/"+ part;
        }

        partsToAppend = _append;
        return this;
    }

    /**
     * Drops the leading slash when the path already ends in one, e.g. "/team/" with "/5" gives
     * "5", which yields "/team/5". A null path appends nothing.
     */
    public String calculatePartsToAppend() {
        String _path = path.getPath(this);
        if (_path == null)
            return "";
        else if (_path.endsWith("/")) {
            if (partsToAppend.isEmpty())
                return partsToAppend;
            else
                return partsToAppend.substring(1);
        }
        else
            return partsToAppend;
    }

    /**
     * The string is resolved again on every getPath call, so its host type switch and edition
     * choice are reapplied each time the URL is built.
     */
    public void setPath(final String path) {
        this.path = new UrlGeneratorPath() {
            @Override
            public String getPath(UrlGenerator gen) {
                String _path = path;
                // "reg/x" becomes "/reg/x" so that the prefix checks below match.
                if (!_path.startsWith("/"))
                    _path = "/" + _path;
                if (_path.startsWith("/none/")) {
                    gen.setHostType(HostType.None);
                    // Only the first occurrence of the routing prefix is removed, e.g. "/none/a"
                    // becomes "/a".
                    return _path.replaceFirst("/none", "");
                }
                else if (_path.startsWith("/result/")) {
                    // Chooses an edition only when the ids carry neither an edition nor an edition
                    // name.
                    if (wr != null && !idsGenerator.containsId(WebIds.IdsParts.edition) && !idsGenerator.containsId(WebIds.IdsParts.editionName)) {
                        if (wr.getCup().getLinkTo() == Cup.LinkTo.Site && !idsGenerator.containsId(WebIds.IdsParts.cup)) {
                            idsGenerator.cup(wr.getCupId());
                        }
                        // The suffix picks which published state counts: "map" gives
                        // Map_published, "clubs" gives Clubs_published, and anything else gives
                        // Teams_published. Map links alone fall back to the latest edition,
                        // published or not.
                        Edition.EditionStatusTags tag = Edition.EditionStatusTags.Teams_published;
                        if (_path.endsWith("map")) {
                            tag = Edition.EditionStatusTags.Map_published;
                        }
                        if (_path.endsWith("clubs")) {
                            tag = Edition.EditionStatusTags.Clubs_published;
                        }
                        Edition edition = wr.getCup().getLatestPublishedEdition(tag);
                        if (edition != null) {
                            idsGenerator.editionName(edition.getId());
                        }
                        else if (_path.endsWith("map")) {
                            edition = wr.getCup().getLatestEdition();
                            if (edition != null) {
                                idsGenerator.editionName(edition.getId());
                            }
                        }
                    }
                    gen.setHostType(HostType.Results);
                    return _path.replaceFirst("/result", "");
                }
                else if (_path.startsWith("/reg/")) {
                    gen.setHostType(HostType.Registration);
                    return _path.replaceFirst("/reg", "");
                }
                else if (_path.startsWith("/edit/")) {
                    // Unlike /reg/, the /edit/ prefix stays in the path.
                    gen.setHostType(HostType.Registration);
                    return _path;
                }
                else if (_path.startsWith("/service/")) {
                    gen.setHostType(HostType.Service);
                    return _path.replaceFirst("/service", "");
                }
                else if (_path.startsWith("/parts/")) {
                    gen.setHostType(HostType.Parts);
                    return _path.replaceFirst("/parts", "");
                }
                else if (wr != null && wr.isOnWebSite())
                    gen.setHostType(HostType.None);
                return _path;
            }
        };
    }

    /**
     * The value is UTF-8 encoded, and a repeated key overwrites the earlier value. If encoding
     * fails, the error is logged and the parameter is skipped.
     */
    public UrlGenerator addParam(String key, String value) {
        try {
            params.put(key, URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Logga.Crash(e);
        }

        return this;
    }

    public UrlGenerator addParam(String key, int i) {
        return addParam(key, ""+i);
    }

    /**
     * Order follows the HashMap, not insertion. The leading "&" becomes "?", e.g. {a=1} gives
     * "?a=1".
     */
    private String calculateParams() {
        if (params.isEmpty()) {
            return "";
        }
        else {
            String string = "";
            for (String key : params.keySet()) {
                string += "&" + key + "=" + params.get(key);
            }
            string = string.replaceFirst("&", "?");
            return string;
        }
    }

    public String getUrl() {
        // Resolving the path first lets its host type switch take effect before the host is
        // chosen.
        String _path = path.getPath(this);

        Tuple<String, HostType> calculatedHost = calculateHost(_path);
        String host = calculatedHost.getFirst();
        HostType calculatedHostType = calculatedHost.getSecond();
        if (host.equals("")) {
            host = wr.getDomain();
        }
        else if (wr != null) {
            WebSite website = wr.getWebSite();
            // When the request domain and the computed host both belong to the request's web site,
            // the domain the user is on is kept.
            if (website != null && website.isValidWebsiteHost(wr.getDomain()) && website.isValidWebsiteHost(host))
                host = wr.getDomain();
        }

        // Links onto the platform's base domain get the request's cup id when the ids lack one.
        if (wr != null && wr.getCup() != null && !idsGenerator.containsId(WebIds.IdsParts.cup) && host.endsWith(Cup.Environment.getCurrent().baseDomain())) {
            idsGenerator.cup(wr.getCupId());
        }

        String url = host;
        url += idsGenerator.withSlash(false);
        url += calculateMiddlePath(calculatedHostType);
        url += _path;
        url += calculatePartsToAppend();
        url += calculateParams();
        if (!url.contains("#"))
            url += calculateHash();

        String inclScheme = url.substring(0, "https://".length());
        if (!inclScheme.contains("://"))
            url = this.scheme + "://" + url;

        return url;
    }

    /**
     * Unlike getUrl, this never substitutes the request domain, and it adds the scheme only when
     * the host is non-empty.
     */
    public String getAbsoluteUrl() {
        String _path = path.getPath(this);


        Tuple<String, HostType> calculatedHost = calculateHost(_path, true);
        String host = calculatedHost.getFirst();
        HostType calculatedHostType = calculatedHost.getSecond();

        String url = host;
        url += idsGenerator.withSlash(false);
        url += calculateMiddlePath(calculatedHostType);
        url += _path;
        url += calculatePartsToAppend();
        url += calculateParams();
        url += calculateHash();

        if (!host.isEmpty()) {
            url = scheme + "://" + url;
        }

        return url;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    private String calculateHash() {
        int cupId = -1;
        if (wr != null && wr.getCup() != null) {
            cupId = wr.getCup().getId();
        }
        return "";
    }

    /**
     * Copies the params and ids but shares the request and path object; scheme and appended parts
     * keep the no-argument constructor's defaults.
     */
    @Override
    public UrlGenerator clone() {
        UrlGenerator generator = new UrlGenerator();
        generator.wr = this.wr;
        generator.path = this.path;
        generator.hostType = this.hostType;
        generator.params = new HashMap<String, String>(this.params);
        generator.idsGenerator = this.idsGenerator.clone();
        generator.cupDomain = this.cupDomain;
        return generator;
    }
}
