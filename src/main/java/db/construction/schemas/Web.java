/*
 * Declares the tables of the "web" database schema as data. create() calls newTable with a table
 * name for each table and assigns that table's cols field an array of TablePart values built by
 * helper calls such as text, integer, bool, param, eK, pK, fK and custom. Tables refer to one
 * another only through name strings, some qualified with the web, cm, public or regman schema
 * prefix. custom() adds three raw SQL statements for column defaults and a self-reference on
 * menuitems, and writes them to standard output.
 */
package db.construction.schemas;

import db.DatabaseException;
import db.construction.table.SchemaManager;
import db.construction.table.TablePart;

import java.sql.SQLException;

/**
 * Web declares no fields of its own. It supplies only the schema name, through its constructor,
 * and the table list, through the two overridden methods.
 */
public class Web extends Schema {

  /**
   * The literal "web" passed to the Schema constructor is the same prefix that the qualified
   * references below use, such as "web.webSites" and "web.appUsers".
   */
  public Web(SchemaManager mgr) {
    super("web", mgr);
  }

  @Override
  void create() {

    // The embeddings table refers to this table by the unqualified name "sites", whereas most
    // references in this method carry the web. prefix. Here only cupId is wrapped in param;
    // hostname, wrapper and skin are not.
    newTable("sites").cols=new TablePart[]{
        id,
        text("hostname"),
        text("wrapper"),
        text("skin"),
        param(integer("cupId")),
        eK("id"),
        fK("cupId", "cm.cups", "id")
    };

    // The default for method is given as the quoted SQL literal 'Replace'. The CHECK string at the
    // end admits only 'Replace' and 'Insert', so a row that leaves method unset still passes the
    // check. The second argument of that custom call is the empty string.
    newTable("embeddings").cols=new TablePart[]{
        integer("siteId"),
        integer("languageId"),
        text("wrapperURL"),
        text("xpath"),
        text("method","'Replace'"),
        text("docroot"),
        pK("siteId", "languageId"),
        fK("siteId", "sites", "id"),
        fK("languageId", "public.languages", "id"),
        custom("CHECK (method IN ('Replace','Insert'))","")
    };

    // Unlike most tables here, this list holds only plain columns: no id, eK, pK, fK or unique
    // part. In particular, cupId is not tied to cm.cups the way cupId is in sites, webSites and
    // other tables.
    newTable("rel_externalCupDomains").cols=new TablePart[]{
        text("domain"),
        integer("cupId"),
        text("hostType")
    };

    // This table has no numeric id. pK names the domain text column, and every column after domain
    // except added_at passes true as its extra argument.
    newTable("customDomains").cols=new TablePart[]{
        text("domain"),
        text("ip",true),
        bool("ip_ok",true),
        bigint("ip_checked_at", true),
        bool("ssl_ok",true),
        bigint("ssl_at",true),
        text("ssl_error",true),
        bigintTime("added_at"),
        pK("domain")
    };

    // contentImagesAlbumId names web.webAlbums, webAlbums names web.pages, and pages names
    // web.webSites, so these three tables refer to each other in a cycle. metaproperties and
    // boxlocations use custom with the PostgreSQL hstore type name and "NULL". custom() later sets
    // the default for frontpagenewstimeout.
    newTable("webSites").cols=new TablePart[]{
        id,
        param(integer("cupId")),
        integer("registratorUserId", true),
        text("code"),
        text("domain"),
        text("title"),
        longText("colors"),
        text("images"),
        text("skin"),
        integer("contentImagesAlbumId", true),
        bigint("frontPageNewsTimeout"),
        bool("disabled"),
        custom("metaproperties", "hstore", "NULL", true),
        custom("boxlocations", "hstore", "NULL", true),
        text("customcss"),
        text("customheadhtml"),
        text("carousel"),
        eK("id"),
        fK("cupId", "cm.cups", "id"),
        fK("registratorUserId", "public.users", "id"),
        fK("contentImagesAlbumId", "web.webAlbums","id")
    };

    newTable("pages").cols=new TablePart[]{
        id,
        param(integer("siteId", true)), // EntityFactory.construct(PageImpl.class, webSite)
        eK("id"),
        fK("siteId", "web.webSites", "id")
    };

    newTable("facebookApps").cols=new TablePart[]{
        id,
        param(integer("cupId")),
        param(text("domain")),
        text("apiKey"),
        text("secret"),
        eK("id"),
        fK("cupId", "cm.cups", "id")
    };

    // Each row ties one page to one language through pageId and languageId, which both go through
    // param. rel_attachedFiles further down points at this table's id to attach webFiles rows.
    newTable("pageContents").cols=new TablePart[]{
        id,
        param(integer("pageId")),
        param(integer("languageId")),
        text("title"),
        text("menuTitle"),
        longText("text"),
        bigint("lastEdited"),
        integer("authorUserId", true),
        text("url"),
        bool("hidden"),
        eK("id"),
        fK("pageId", "web.pages", "id"),
        fK("languageId", "public.languages", "id"),
        fK("authorUserId", "public.users", "id")
    };

    // parentId is declared here without an fK part. Its link back to menuitems.id, with ON DELETE
    // CASCADE and ON UPDATE CASCADE, comes only from the SQL that custom() prints, as does the -1
    // default for menurank.
    newTable("menuItems").cols=new TablePart[]{
        id,
        param(integer("siteId")),
        param(integer("pageId")),
        integer("menuRank"),
        integer("parentId", true),
        bool("trashed"),
        text("type",true),
        eK("id"),
        fK("siteId", "web.webSites", "id"),
        fK("pageId", "web.pages", "id")
    };

    newTable("newsItems").cols=new TablePart[]{
        id,
        param(integer("siteId")),
        param(integer("pageId")),
        bigint("creation"),
        bigint("creationOffset"),
        integer("authorUserId",true),
        bool("isArticle"),
        bool("isPublished"),
        eK("id"),
        fK("siteId", "web.webSites", "id"),
        fK("pageId", "web.pages", "id"),
        fK("authorUserId", "public.users", "id")
    };

    // parentId is given an fK to web.comments, this same table, so comment rows can point at other
    // comment rows. contextId points at public.entities rather than at a web table.
    newTable("comments").cols=new TablePart[]{
        id,
        param(longText("body")),
        param(text("uid",true)),
        param(integer("adminUserId", true)),
        param(text("ip")),
        param(integer("contextId")),
        param(integer("cupId")),
        param(integer("editionId", true)),
        param(bigint("creation")),
        integer("parentId",true),
        bool("hidden"),
        integer("reports"),
        eK("id"),
        fK("cupId", "cm.cups", "id"),
        fK("editionId", "cm.editions", "id"),
        fK("contextId", "public.entities", "id"),
        fK("parentId","web.comments","id"),
        fK("adminUserId","public.users","id")
    };

    // The unique part covers the three param columns, and editionId among them passes true as its
    // extra argument. One counter row is therefore meant per context, cup and edition combination.
    newTable("likeCounters").cols=new TablePart[]{
        id,
        param(integer("contextId")),
        param(integer("cupId")),
        param(integer("editionId", true)),
        integer("count"),
        eK("id"),
        unique("contextId", "cupId", "editionId"),
        fK("cupId", "cm.cups", "id"),
        fK("editionId", "cm.editions", "id"),
        fK("contextId", "public.entities", "id"),
    };

    // These albums are the target of webSites.contentImagesAlbumId. Each album also names its own
    // pageId in web.pages.
    newTable("webAlbums").cols=new TablePart[]{
        id,
        param(integer("cupId")),
        param(integer("editionId", true)),
        param(integer("pageId")),
        bool("hidden"),
        eK("id"),
        fK("cupId", "cm.cups", "id"),
        fK("editionId", "cm.editions", "id"),
        fK("pageId", "web.pages", "id")
    };

    // approved is the only bool call in this method with three arguments. editionId here is not
    // wrapped in param, unlike in webAlbums and comments. facebookAlbumId has no fK to
    // web.facebookAlbums.
    newTable("webFiles").cols=new TablePart[]{
        id,
        param(integer("cupId")),
        integer("editionId", true),
        param(text("filename")),
        text("hash"),
        param(text("ip")),
        param(bigint("uploaded")),
        bigint("creation"),
        param(integer("uploaderUserId", true)),
        bool("hidden"),
        integer("reports"),
        text("uploaderUid", true),
        text("fid", true),
        integer("facebookAlbumId", true),
        bool("approved",false,true),
        eK("id"),
        fK("cupId", "cm.cups", "id"),
        fK("editionId", "cm.editions", "id"),
        fK("uploaderUserId", "public.users", "id")
    };

    // This link table lists exactly two columns, and its two-column pK repeats them. Each of the
    // two columns also gets its own fK, one to web.webFiles and one to public.entities.
    newTable("rel_fileTags").cols=new TablePart[]{
        integer("fileId"),
        integer("contextId"),
        pK("fileId", "contextId"),
        fK("fileId", "web.webFiles", "id"),
        fK("contextId", "public.entities", "id")
    };

    newTable("rel_attachedFiles").cols=new TablePart[]{
        integer("pageContentId"),
        integer("fileId"),
        pK("pageContentId", "fileId"),
        fK("pageContentId", "web.pageContents", "id"),
        fK("fileId", "web.webFiles", "id")
    };

    newTable("domainSecrets").cols=new TablePart[]{
        text("domain"),
        text("fb_apikey"),
        text("fb_secret"),
        text("maps_apikey"),
        pK("domain")
    };

    // lat and lon are the only decimal columns in this method. matchId passes true and is not
    // wrapped in param.
    newTable("videos").cols=new TablePart[]{
        id,
        param(text("videoId")),
        param(text("username")),
        param(text("title")),
        param(text("thumbUrl")),
        param(bigint("created")),
        integer("matchId", true),
        param(decimal("lat")),
        param(decimal("lon")),
        bool("hidden"),
        eK("id"),
        fK("matchId", "cm.matches", "id")
    };

    newTable("rssFeeds").cols=new TablePart[]{
        integer("cupId"),
        integer("languageId"),
        text("url"),
        pK("cupId", "languageId"),
        fK("cupId", "cm.cups", "id"),
        fK("languageId", "public.languages", "id")
    };

    newTable("facebookAlbums").cols=new TablePart[]{
        id,
        param(text("uid")),
        param(text("fid")),
        param(integer("editionId")),
        eK("id"),
        fK("editionId", "cm.editions", "id")
    };

    newTable("webdesigns").cols=new TablePart[]{
        id,
        param(integer("cupId")),
        text("externalLogoPosition", "above"),
        text("backgroundImageUrl", true),
        text("backgroundColor", true),
        text("topColor", true),
        text("titleColor", true),
        text("logoUrl", true),
        text("extraCSS", true),
        text("linkToWebsite", true),
        eK("id"),
        fK("cupId", "cm.cups", "id")
    };

    newTable("redirections").cols=new TablePart[]{
        text("from_domain"),
        text("to_domain"),
        pK("from_domain")
    };

    // Here id is given an fK to cm.events, and no eK follows, unlike the tables that pair id with
    // eK. The same shape repeats in matchImages, matchVideos and botComments. appUserId names
    // web.appUsers, which is declared further down.
    newTable("matchComments").cols=new TablePart[]{
        id,
        param(integer("appUserId")),
        param(text("comment")),
        bool("isPrivate"),
        bool("flagged"),
        fK("id", "cm.events", "id"),
        fK("appUserId", "web.appUsers", "id")
    };

    // There is no id column. The unique part covers the same two columns that the two fK parts
    // start from, and time uses bigintTime.
    newTable("hearts").cols=new TablePart[]{
        integer("eventId"),
        integer("appUserId"),
        bigintTime("time"),
        fK("eventId", "cm.events", "id"),
        fK("appUserId", "web.appUsers", "id"),
        unique("eventId","appUserId")
    };

    newTable("matchImages").cols=new TablePart[]{
        id,
        param(integer("appUserId")),
        text("comment"),
        param(text("url")),
        bool("isPrivate"),
        bool("flagged"),
        fK("id", "cm.events", "id"),
        fK("appUserId", "web.appUsers", "id")
    };

    newTable("matchVideos").cols=new TablePart[]{
        id,
        param(integer("appUserId")),
        text("comment"),
        param(text("url")),
        fK("id", "cm.events", "id"),
        fK("appUserId", "web.appUsers", "id")
    };

    newTable("botComments").cols=new TablePart[]{
        id,
        param(text("comment")),
        param(text("template")),
        fK("id", "cm.events", "id")
    };

    newTable("facebookNameCache").cols=new TablePart[]{
        text("uid"),
        text("name"),
        pK("uid")
    };

    // Many tables refer to these rows by id, such as rel_appUserSessions and rel_appInstallQrCodes
    // below. The facebookUid and intendedLiveMatchId columns pass true.
    newTable("appInstalls").cols=new TablePart[]{
        id,
        param(text("uuid")),
        text("pushToken"),
        text("pushMethod"),
        bigintTime("created"),
        text("deviceUuid"),
        text("deviceModel"),
        text("devicePlatform"),
        text("deviceOSVersion"),
        text("appPackageName"),
        bool("isBlocked"), // AppInstallImpl reads and writes isblocked
        integer("intendedLiveMatchId", true),
        text("facebookUid", true),
        eK("id")
    };

    newTable("rel_deviceEditionNumbers").cols=new TablePart[]{
        text("deviceUUID"),
        integer("editionId"),
        integer("number"),
        fK("editionId", "cm.editions", "id")
    };

    // favoriteTeamIds appears here once per device and again in rel_appDevices_favoriteTeams,
    // where pK pairs deviceUuid with editionId.
    newTable("appDevices").cols=new TablePart[]{
        text("deviceUuid"),
        integer("intendedLiveMatchId"),
        bool("block"),
        intarray("favoriteTeamIds"),
        pK("deviceUuid")
    };

    newTable("rel_appDevices_favoriteTeams").cols=new TablePart[]{
        text("deviceUuid"),
        integer("editionId"),
        intarray("favoriteTeamIds"),
        pK("deviceUuid","editionId")
    };

    // This table is the target of every fK naming web.appUsers, including those in tables declared
    // above it. Every column after facebookAccessTokenLong passes true.
    newTable("appUsers").cols=new TablePart[]{
        id,
        text("username"),
        text("facebookUid"),
        text("facebookAccessTokenShort"),
        text("facebookAccessTokenLong"),
        integer("cupId", true),
        text("email", true),
        text("password",true),
        text("name", true),
        integer("nationId",true),
        bigint("consent_highscore", true),
        bigint("consent_usage", true),
        bigint("consent_share", true),
        bigint("accept_tos",true),
        integer("profilePicId", true),
        eK("id")
    };

    newTable("rel_appUsersEdition").cols=new TablePart[]{
        integer("appUserId"),
        integer("editionId"),
        text("bracelet",true),
        integer("teamId",true),
        integer("playerId", true),
        pK("appUserId", "editionId"),
        fK("appUserId", "web.appUsers", "id"),
        fK("editionId", "cm.editions", "id")
    };

    // The pK columns are ordered, so (5, 9) and (9, 5) are different value pairs. The friendship
    // of users 5 and 9 can therefore be stored as two separate rows, one for each direction.
    newTable("rel_appUserFriends").cols=new TablePart[]{
        integer("appUserId"),
        integer("friendAppUserId"),
        bigintTime("created"),
        bigint("removed",true),
        pK("appUserId", "friendAppUserId"), // a user has many friends
        fK("appUserId", "web.appUsers", "id"),
        fK("friendAppUserId", "web.appUsers", "id")
    };

    newTable("rel_appUserSkills").cols=new TablePart[]{
        integer("appUserId"),
        integer("editionId"),
        integer("power",true),
        integer("accuracy",true),
        integer("technique",true),
        integer("stamina",true),
        integer("speedshooting",true),
        integer("reaction",true),
        pK("appUserId","editionId"),
        fK("appUserId", "web.appUsers", "id"),
        fK("editionId", "cm.editions", "id"),
    };

    newTable("rel_appUserSessions").cols=new TablePart[]{
        integer("appUserId"),
        integer("appInstallId"),
        bigintTime("created"),
        bigint("removed",true),
        pK("appUserId", "appInstallId"),
        fK("appUserId", "web.appUsers", "id"),
        fK("appInstallId", "web.appInstalls", "id")
    };

    // This list, like applog below, has only plain columns and no id, eK, pK, fK or unique part.
    newTable("pusherQueue").cols=new TablePart[]{
        text("channel"),
        text("eventName"),
        text("message"),
        integer("channelSerialNumber",true),
        bigintTime("added"),
        bool("sent"),
        text("error",true)
    };

    newTable("applog").cols=new TablePart[]{
        text("uuid"),
        text("action"),
        text("data"),
        bigintTime("at")
    };

    // advertiserBanners, advertiserOffers, advertiserPushes and commercialLocations all name this
    // table through an fK on advertiserId.
    newTable("advertisers").cols=new TablePart[]{
        id,
        param(integer("editionId")),
        text("name"),
        integer("userId"),
        bool("hidden"),
        eK("id"),
        fK("editionId", "cm.editions", "id"),
        fK("userId", "public.users", "id")
    };

    newTable("advertiserBanners").cols=new TablePart[]{
        id,
        param(integer("advertiserId")),
        integer("imageId"),
        text("url"),
        text("placements",true),
        bool("hidden"),
        integer("height"),
        eK("id"),
        fK("advertiserId", "web.advertisers", "id"),
        fK("imageId", "web.webFiles", "id"),
    };

    newTable("advertiserOffers").cols=new TablePart[]{
        id,
        param(integer("advertiserId")),
        integer("imageId"),
        text("url"),
        text("commercialLocations"),
        bool("hidden"),
        eK("id"),
        fK("advertiserId", "web.advertisers", "id"),
        fK("imageId", "web.webFiles", "id"),
    };

    // offerId and commercialLocationId pass true and have no fK here, even though advertiserOffers
    // and commercialLocations are declared nearby.
    newTable("advertiserPushes").cols=new TablePart[]{
        id,
        param(integer("advertiserId")),
        integer("offerId", true),
        integer("commercialLocationId", true),
        text("url", true),
        bigint("date"),
        bool("hidden"),
        bool("sent"),
        integer("newsItemId"),
        integer("menuItemId"),
        eK("id"),
        fK("advertiserId", "web.advertisers", "id")
    };

    newTable("commercialLocations").cols=new TablePart[]{
        id,
        param(integer("advertiserId")),
        bool("hidden"),
        eK("id"),
        fK("advertiserId", "web.advertisers", "id")
    };

    newTable("rel_appInstallQrCodes").cols=new TablePart[]{
        integer("appInstallId"),
        integer("qrCodeId"),
        bigintTime("created"),
        bigint("removed",true),
        pK("appInstallId", "qrCodeId"),
        fK("appInstallId", "web.appInstalls", "id"),
        fK("qrCodeId", "public.qrcodes", "id")
    };

    // The id column here comes from custom("id","SERIAL") followed by pK("id"), instead of the id
    // and eK pair used elsewhere. The two queue tables below follow the same shape.
    newTable("apiChanges").cols=new TablePart[]{
        custom("id","SERIAL"),
        integer("entityId"),
        integer("class"),
        integer("editionId"),
        bigint("created"),
        bool("removed"),
        pK("id")
    };

    newTable("apiConsumers").cols=new TablePart[]{
        id,
        param(text("name")),
        text("apiKey"),
        text("endPoint"),
        eK("id")
    };

    newTable("rel_apiConsumerCups").cols=new TablePart[]{
        integer("apiConsumerId"),
        integer("cupId"),
        pK("apiConsumerId","cupId")
    };

    newTable("rel_apiConsumerEditions").cols=new TablePart[]{
        integer("apiConsumerId"),
        integer("editionId"),
        bigint("created"),
        pK("apiConsumerId","editionId")
    };

    newTable("externalSportwayQueue").cols=new TablePart[]{
        custom("id","SERIAL"),
        text("url"),
        text("method"),
        text("body"),
        bigintTime("addedTime"),
        bigint("doneTime",true),
        bigint("responseTime",true),
        integer("responseCode",true),
        text("response",true),
        integer("trials",0),
        intarray("entityIds"),
        pK("id"),
    };

    // This table repeats the externalSportwayQueue columns and adds apiConsumerId, with an fK to
    // web.apiConsumers, and editionId. trials passes 0 as its extra argument in both queues.
    newTable("externalApiQueue").cols=new TablePart[]{
        custom("id","SERIAL"),
        text("url"),
        text("method"),
        text("body"),
        integer("apiConsumerId"),
        bigintTime("addedTime"),
        bigint("doneTime",true),
        bigint("responseTime",true),
        integer("responseCode",true),
        text("response",true),
        integer("trials",0),
        intarray("entityIds"),
        integer("editionId"),
        pK("id"),
        fK("apiConsumerId", "web.apiConsumers","id")
    };

    // The fields of the request and response sections all pass true, while the request parameters
    // are wrapped in param. completeResponse_status is an integer, whereas initResponse_status is
    // text.
    newTable("payexTransactions").cols=new TablePart[]{

        id,

        // initRequest parameters
        param(text("accountNumber")),
        param(text("purchaseOperation")),
        param(integer("price")),
        param(text("priceArgList")),
        param(text("currency")),
        param(integer("vat")),
        param(text("orderID")),
        param(text("productNumber")),
        param(text("description")),
        param(text("clientIPAddress")),
        param(text("clientIdentifier")),
        param(text("additionalValues")),
        param(text("externalID")),
        param(text("returnUrl")),
        param(text("view")),
        param(text("agreementRef")),
        param(text("cancelUrl")),
        param(text("clientLanguage")),
        param(text("hash")),

        // initRequest
        bigint("initRequestTime",true),
        text("initRequest",true),
        bigint("initResponseTime",true),
        integer("initResponse_httpStatus",true),
        text("initResponse",true),
        text("initResponse_status",true),
        text("initResponse_orderRef",true),
        text("initResponse_redirectUrl",true),

        // completeRequest
        bigint("completeRequestTime",true),
        text("completeRequest",true),
        bigint("completeResponseTime",true),
        integer("completeResponse_httpStatus",true),
        text("completeResponse",true),
        integer("completeResponse_status",true),
        text("completeResponse_transactionNumber",true),
        integer("completeResponse_amount",true),

        eK("id"),
    };

    // This link table and the one after it tie each payex transaction to rows in the regman
    // schema, through a two-column pK and two fK parts.
    newTable("rel_payexTransactions_invoices").cols=new TablePart[]{
        integer("payexTransactionId"),
        integer("invoiceId"),
        pK("payexTransactionId","invoiceId"),
        fK("payexTransactionId","web.payexTransactions","id"),
        fK("invoiceId","regman.invoices","id")
    };

    newTable("rel_payexTransactions_payments").cols=new TablePart[]{
        integer("payexTransactionId"),
        integer("paymentId"),
        pK("payexTransactionId","paymentId"),
        fK("payexTransactionId","web.payexTransactions","id"),
        fK("paymentId","regman.payments","id")
    };

    // streamifyStreams below has the same shape, with currentLiveBroadcastId in place of
    // currentLiveStreamId.
    newTable("solidTangoSources").cols=new TablePart[]{
        id,
        param(integer("cupId")),
        param(integer("editionId")),
        param(integer("arenaId")),
        param(text("sourceId")),
        text("currentLiveStreamId",true),
        text("editionDays", true),
        eK("id")
    };

    newTable("streamifyStreams").cols=new TablePart[]{
        id,
        param(integer("cupId")),
        param(integer("editionId")),
        param(integer("arenaId")),
        param(text("sourceId")),
        text("currentLiveBroadcastId",true), // StreamifyStreamImpl reads and sets currentLiveBroadcastId
        text("editionDays",true),
        eK("id")
    };
  }

  @Override
  protected void custom() throws DatabaseException, SQLException {
    System.out.println("ALTER TABLE web.menuitems ALTER COLUMN menurank SET DEFAULT (-1);");
    System.out.println("ALTER TABLE web.websites ALTER COLUMN frontpagenewstimeout SET DEFAULT 604800000;");
    // This statement supplies the menuItems parentId link that the table definition in create()
    // does not list. With CASCADE, deleting a menu item also deletes the items whose parentId
    // names it.
    System.out.println("ALTER TABLE web.menuitems ADD FOREIGN KEY (parentId) REFERENCES web.menuitems (id) ON DELETE CASCADE ON UPDATE CASCADE");
  }

}
