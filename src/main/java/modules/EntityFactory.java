/*
 * Maps numeric class ids to entity implementation classes and uses that table to build, fetch and
 * create entities through database queries. A row carrying a "class" column becomes an object
 * through the matching class's DataSet constructor. Fetching by id first reads the class id from
 * the entities table, then reads the row from the class's schema-qualified entity view, with the
 * class's cache annotations and fetch cache key applied. Creation goes through a builder that
 * turns its parameters into strings, runs a create function named after the class's table, and
 * then fetches the new row by the id it returns. Batches of ids are fetched inside a cached task,
 * and each class's fetch cache key method is found by reflection once and kept in a shared
 * synchronized map.
 */
package modules;

import common.EntityWrapper;
import common.Util;
import common.cache.CacheKey;
import common.cache.Cached;
import common.cache.NoCup;
import common.cache.NoTaint;
import common.cache.Taint;
import common.cache.Taints;
import common.log.Logga;
import common.task.CachedTask;
import common.task.ListResult;
import common.task.Local;
import common.task.TaskCacheSession;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskResult;

import db.DataSet;
import db.Query;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.EntityTable;
import modules.common.iface.Entity;
import modules.common.impl.AppImpl;
import modules.common.impl.CapabilityImpl;
import modules.common.impl.ClientInstallImpl;
import modules.common.impl.ColorImpl;
import modules.common.impl.CurrencyImpl;
import modules.common.impl.CustomLocationEventImpl;
import modules.common.impl.EntityImageImpl;
import modules.common.impl.EntityImpl;
import modules.common.impl.EntitySettingImpl;
import modules.common.impl.HappeningImpl;
import modules.common.impl.LanguageImpl;
import modules.common.impl.LeaseImpl;
import modules.common.impl.LocationContactPersonImpl;
import modules.common.impl.LocationImpl;
import modules.common.impl.MessageAttachmentImpl;
import modules.common.impl.MobileImpl;
import modules.common.impl.NationImpl;
import modules.common.impl.QrCodeImpl;
import modules.common.impl.SponsorImpl;
import modules.common.impl.StationImpl;
import modules.common.impl.TravelPathImpl;
import modules.common.impl.UserImpl;
import modules.common.impl.VersionImpl;
import modules.common.impl.messages.CampaignImpl;
import modules.common.impl.messages.MailImpl;
import modules.common.impl.messages.MessageImpl;
import modules.common.impl.messages.MessageTemplateImpl;
import modules.common.impl.messages.SMSImpl;
import modules.common.impl.messages.SystemMailImpl;
import modules.cup.impl.BaseTeamImpl;
import modules.cup.impl.CategoryImpl;
import modules.cup.impl.CloneTeamImpl;
import modules.cup.impl.ConferenceImpl;
import modules.cup.impl.ConferenceStageImpl;
import modules.cup.impl.CupImpl;
import modules.cup.impl.CupPrintSettingsImpl;
import modules.cup.impl.CupPulseImpl;
import modules.cup.impl.CustomerPriceSettingsImpl;
import modules.cup.impl.DistrictImpl;
import modules.cup.impl.DivisionImpl;
import modules.cup.impl.EditionDayImpl;
import modules.cup.impl.EditionImpl;
import modules.cup.impl.EditionPulseImpl;
import modules.cup.impl.EditionSettingsImpl;
import modules.cup.impl.GreenCard;
import modules.cup.impl.LeaderFoul;
import modules.cup.impl.LeagueImpl;
import modules.cup.impl.LeagueStageImpl;
import modules.cup.impl.LinkTeamImpl;
import modules.cup.impl.MatchImpl;
import modules.cup.impl.MatchTeamImpl;
import modules.cup.impl.NameClubImpl;
import modules.cup.impl.OrganizerImpl;
import modules.cup.impl.PlayerFoul;
import modules.cup.impl.PlayerImpl;
import modules.cup.impl.PlayoffImpl;
import modules.cup.impl.PlayoffStageImpl;
import modules.cup.impl.PseudoStageTeamImpl;
import modules.cup.impl.PseudoTeamImpl;
import modules.cup.impl.RedCard;
import modules.cup.impl.RegistrationClubImpl;
import modules.cup.impl.RoundImpl;
import modules.cup.impl.RuleTemplateImpl;
import modules.cup.impl.SportImpl;
import modules.cup.impl.StageImpl;
import modules.cup.impl.SubCupImpl;
import modules.cup.impl.TeamImpl;
import modules.cup.impl.TeamSlotImpl;
import modules.cup.impl.TeamleaderImpl;
import modules.cup.impl.TimeAlternativeImpl;
import modules.cup.impl.Timeout;
import modules.cup.impl.TournamentImpl;
import modules.cup.impl.TournamentPenaltyImpl;
import modules.cup.impl.TournamentPulseImpl;
import modules.cup.impl.WithdrawnStageImpl;
import modules.cup.impl.YellowCard;
import modules.cup.results.impl.GoalImpl;
import modules.cup.results.impl.Start;
import modules.cup.results.impl.Stop;
import modules.cup.template.GameTemplateImpl;
import modules.lodging.impl.DormsImpl;
import modules.lodging.impl.LodgingImpl;
import modules.lodging.impl.LodgingRegClubImpl;
import modules.lodging.impl.LodgingTypeImpl;
import modules.lodging.impl.MealImpl;
import modules.lodging.impl.RestaurantImpl;
import modules.log.impl.LogItemImpl;
import modules.log.impl.undo.RedoLogItem;
import modules.log.impl.undo.UndoImpl;
import modules.log.impl.undo.UndoLogItem;
import modules.notify.impl.TeamSubscriptionImpl;
import modules.notify.impl.TimeSubscriptionImpl;
import modules.referee.impl.LicenseImpl;
import modules.referee.impl.RefereeChangeImpl;
import modules.referee.impl.RefereeCostImpl;
import modules.referee.impl.RefereeImpl;
import modules.referee.impl.RefereeQuestionImpl;
import modules.referee.impl.RefereeReviewImpl;
import modules.referee.impl.RefereeReviewSettingsImpl;
import modules.regman.bookkeeping.VerificationImpl;
import modules.regman.impl.CupInvoiceSettingsImpl;
import modules.regman.impl.FormRevisionImpl;
import modules.regman.impl.InvoiceImpl;
import modules.regman.impl.LodgingAlternativeExtraImpl;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.impl.LodgingPersonQuestionImpl;
import modules.regman.impl.MealAlternativeImpl;
import modules.regman.impl.PlayerQuestionImpl;
import modules.regman.impl.PostImpl;
import modules.regman.impl.PostRevisionImpl;
import modules.regman.impl.RegistrationQuestionImpl;
import modules.regman.impl.RenderedInvoiceImpl;
import modules.regman.impl.RenderedInvoiceLogoImpl;
import modules.regman.impl.TeamDependenceImpl;
import modules.regman.impl.TeamTypeImpl;
import modules.regman.impl.TransportAlternativeImpl;
import modules.regman.impl.TravelCenterImpl;
import modules.regman.impl.economy.AssociationRegisterDiscountFactory;
import modules.regman.impl.economy.BigClubDiscountFactory;
import modules.regman.impl.economy.BigClubTeamDiscountFactory;
import modules.regman.impl.economy.CategoryDiscountFactory;
import modules.regman.impl.economy.CategoryLodgingDiscountFactory;
import modules.regman.impl.economy.CategoryNoLodgingDiscountFactory;
import modules.regman.impl.economy.ClubTeamsDiscountFactory;
import modules.regman.impl.economy.CountPostDiscountFactory;
import modules.regman.impl.economy.CouponDiscountFactory;
import modules.regman.impl.economy.CupBookkeepingSettingsImpl;
import modules.regman.impl.economy.CupStripeSettingsImpl;
import modules.regman.impl.economy.DepositDiscountFactory;
import modules.regman.impl.economy.DepositImpl;
import modules.regman.impl.economy.DownPaymentDiscountFactory;
import modules.regman.impl.economy.DynamicValuePostDiscountFactory;
import modules.regman.impl.economy.EveryNthLodgingFreeDiscountFactory;
import modules.regman.impl.economy.FirstTeamsDiscountFactory;
import modules.regman.impl.economy.FreeLodgingDiscountFactory;
import modules.regman.impl.economy.FreeProductDiscountFactory;
import modules.regman.impl.economy.LodgingCategoryDiscountFactory;
import modules.regman.impl.economy.LodgingTeamTypeDiscountFactory;
import modules.regman.impl.economy.ManifestBigClubTeamDiscountFactory;
import modules.regman.impl.economy.ManifestStaticValuePostDiscountFactory;
import modules.regman.impl.economy.MoneyImpl;
import modules.regman.impl.economy.NFreeProductsDiscountFactory;
import modules.regman.impl.economy.NameClubDiscountFactory;
import modules.regman.impl.economy.NationClubDiscountFactory;
import modules.regman.impl.economy.OrderImpl;
import modules.regman.impl.economy.OrganizerBookkeepingSettingsImpl;
import modules.regman.impl.economy.OrganizerStripeSettingsImpl;
import modules.regman.impl.economy.PaymentImpl;
import modules.regman.impl.economy.PaymentSettingsImpl;
import modules.regman.impl.economy.PercentPostDiscountFactory;
import modules.regman.impl.economy.PercentSinglePostDiscountFactory;
import modules.regman.impl.economy.StandbyTeamDiscountFactory;
import modules.regman.impl.economy.StaticValuePostDiscountFactory;
import modules.regman.impl.economy.StripeTransferImpl;
import modules.regman.impl.economy.TeamTypeDiscountFactory;
import modules.regman.impl.economy.TimeLodgingDiscountFactory;
import modules.regman.impl.economy.TimeProductDiscountFactory;
import modules.regman.impl.economy.TimeTeamDiscountFactory;
import modules.regman.impl.economy.WithdrawalFeeImpl;
import modules.regman.impl.forms.SubFormImpl;
import modules.regman.impl.forms.club.LeagueFormImpl;
import modules.regman.impl.forms.club.RegClubTeamleaderSubFormImpl;
import modules.regman.impl.forms.club.StandardFormImpl;
import modules.regman.impl.forms.club.TeamCostSubFormImpl;
import modules.regman.impl.forms.referee.LocalRefereeFormImpl;
import modules.regman.impl.forms.referee.LocalRefereeLicenseFormImpl;
import modules.regman.impl.forms.referee.LocalRefereePartnerFormImpl;
import modules.regman.impl.forms.referee.LocalRefereeSubFormImpl;
import modules.regman.impl.forms.referee.LocalRefereeTimeFormImpl;
import modules.regman.impl.forms.team.IndividualSpecialFoodFormImpl;
import modules.regman.impl.forms.team.LodgingExtraSubFormImpl;
import modules.regman.impl.forms.team.LodgingPersonSubFormImpl;
import modules.regman.impl.forms.team.LodgingSubFormImpl;
import modules.regman.impl.forms.team.ShoppingSubFormImpl;
import modules.regman.impl.forms.team.SpecialFoodFormImpl;
import modules.regman.impl.forms.team.TeamArrivalSubFormImpl;
import modules.regman.impl.forms.team.TeamPlayerSubFormImpl;
import modules.regman.impl.forms.team.TeamSubFormImpl;
import modules.regman.impl.forms.team.TeamTeamleaderSubFormImpl;
import modules.regman.impl.forms.team.TimeSubFormImpl;
import modules.regman.impl.shop.ShopProductImpl;
import modules.regman.impl.shop.ShopProductVariantImpl;
import modules.schedule.impl.ArenaImpl;
import modules.schedule.impl.GrandStand;
import modules.schedule.impl.LocationScheduleRule;
import modules.schedule.impl.PartilleScheduleRule;
import modules.schedule.impl.QualityScheduleRule;
import modules.schedule.impl.ScheduleBlockImpl;
import modules.schedule.impl.ScheduleItemImpl;
import modules.schedule.impl.ScheduleTabImpl;
import modules.schedule.impl.SizeImpl;
import modules.schedule.impl.TimeScheduleRule;
import modules.schedule.impl.sizes.BasketBall;
import modules.schedule.impl.sizes.Floorball;
import modules.schedule.impl.sizes.Handball;
import modules.schedule.impl.sizes.MiniHandball;
import modules.schedule.impl.sizes.Soccer3v3;
import modules.schedule.impl.sizes.Soccer8;
import modules.schedule.impl.sizes.SoccerFussball;
import modules.schedule.impl.sizes.SoccerLarge;
import modules.schedule.impl.sizes.SoccerMedium;
import modules.schedule.impl.sizes.SoccerSmall;
import modules.schedule.impl.sizes.VolleyBall;
import modules.schedule.impl.surface.ArtificialSurface;
import modules.schedule.impl.surface.AsfaltSurface;
import modules.schedule.impl.surface.GrassSurface;
import modules.schedule.impl.surface.GravelSurface;
import modules.schedule.impl.surface.ParquetSurface;
import modules.schedule.impl.surface.PlasticSurface;
import modules.schedule.impl.surface.SandGrassSurface;
import modules.web.advertisers.impl.AdvertiserBannerImpl;
import modules.web.advertisers.impl.AdvertiserImpl;
import modules.web.advertisers.impl.AdvertiserOfferImpl;
import modules.web.advertisers.impl.AdvertiserPushImpl;
import modules.web.advertisers.impl.CommercialLocationImpl;
import modules.web.api.ApiConsumerImpl;
import modules.web.app.impl.AppInstallImpl;
import modules.web.app.impl.AppUserImpl;
import modules.web.app.impl.BotCommentImpl;
import modules.web.app.impl.MatchCommentImpl;
import modules.web.app.impl.MatchImageImpl;
import modules.web.core.impl.FacebookAppImpl;
import modules.web.core.impl.PayexTransactionImpl;
import modules.web.core.impl.SiteImpl;
import modules.web.core.impl.WebDesignImpl;
import modules.web.website.impl.CommentImpl;
import modules.web.website.impl.FacebookAlbumImpl;
import modules.web.website.impl.LikeCounterImpl;
import modules.web.website.impl.NewsItemImpl;
import modules.web.website.impl.PageContentImpl;
import modules.web.website.impl.PageImpl;
import modules.web.website.impl.SolidTangoSourceImpl;
import modules.web.website.impl.StreamifyStreamImpl;
import modules.web.website.impl.VideoImpl;
import modules.web.website.impl.WebAlbumImpl;
import modules.web.website.impl.WebFileImpl;
import modules.web.website.impl.WebImageImpl;
import modules.web.website.impl.WebSiteImpl;
import modules.web.website.impl.menu.MenuItemImpl;
import modules.web.website.impl.menu.ResultMenuItemImpl;

/**
 * Creates and fetches entities by their class id.
 */
public class EntityFactory {

  /**
   * Query that creates an entity and yields its new id as an int. It is called with the table name
   * and a list holding the class id followed by the converted constructor parameters. The Taint
   * annotation here is the default; Construction.construct overrides it per call with the entity
   * class's own Taint and NoCup annotations and cache keys.
   */
  @Taint
  public static Query createEntity =
    new Query(
      EntityFactory.class,
      1,
      "SELECT %sCreate( 0, %s ); \n"
    );

  /**
   * Reads one entity row. The three placeholders are filled with the schema, the name part of the
   * EntityTable value and the id. For example, a value "cup.match" and id 42 read from
   * cup.entityView_match where id = 42.
   */
  private static Query getEntity =
    new Query(
      EntityFactory.class,
      2,
      "SELECT * FROM %s.entityView_%s WHERE id = %s"
    );

  /**
   * Looks up the stored class id of any entity by its id. getClassForEntityId reads the result as
   * a string and treats a non-numeric result as an unknown entity.
   */
  public static Query fetchClassId =
    new Query(
      EntityFactory.class,
      3,
      "SELECT class FROM entities WHERE id = %d"
    );

  /**
   * Entity classes indexed by their class id
   */
  private static Class[] classes =
  { null, VersionImpl.class, // 1 
    LanguageImpl.class, // 2 
    UserImpl.class, // 3
    NationImpl.class, // 4
    LocationImpl.class, // 5
    CapabilityImpl.class, // 6
    SportImpl.class, // 7
    null, // 8
    BaseTeamImpl.class, // 9
    CategoryImpl.class, // 10
    null, // 11
    CupImpl.class, // 12
    EntityImpl.class, // 13
    PlayoffImpl.class, // 14
    DivisionImpl.class, // 15
    MatchImpl.class, // 16
    PseudoTeamImpl.class, //17
    RoundImpl.class, // 18
    RuleTemplateImpl.class, // 19
    ConferenceImpl.class, // 20

    EntitySettingImpl.class, // 21
    StageImpl.class, // 22
    SubCupImpl.class, // 23
    TeamImpl.class, // 24
    TeamSlotImpl.class, // 25
    ConferenceStageImpl.class, // 26
    PlayoffStageImpl.class, // 27
    RefereeImpl.class, // 28
    LeagueImpl.class, // 29
    LeagueStageImpl.class, // 30

    EditionImpl.class, // 31
    TimeAlternativeImpl.class, // 32
    WithdrawnStageImpl.class, // 33
    null, // 34
    StandardFormImpl.class, // 35
    PostImpl.class, // 36
    FormRevisionImpl.class, // 37
    SubFormImpl.class, // 38
    PostRevisionImpl.class, // 39
    TeamSubFormImpl.class, // 40

    null, // 41
    MoneyImpl.class, // 42
    PaymentImpl.class, // 43
    CategoryDiscountFactory.class, // 44
    CategoryLodgingDiscountFactory.class, // 45
    SiteImpl.class, // 46
    null, // 47
    null, // 48
    LodgingTypeImpl.class, // 49
    LodgingImpl.class, // 50

    DormsImpl.class, // 51
    RestaurantImpl.class, // 52
    LodgingAlternativeImpl.class, // 53
    LodgingRegClubImpl.class, // 54 
    MealImpl.class, // 55
    LodgingSubFormImpl.class, // 56
    ArenaImpl.class, // 57
    SizeImpl.class, // 58

    BasketBall.class, // 59
    Handball.class, // 60
    SoccerLarge.class, // 61
    SoccerSmall.class, // 62
    VolleyBall.class, // 63

    AsfaltSurface.class, // 64
    GrassSurface.class, // 65
    GravelSurface.class, // 66
    ParquetSurface.class, // 67
    PlasticSurface.class, // 68

    GrandStand.class, // 69
    MessageTemplateImpl.class, // 70
    MailImpl.class, // 71
    MessageImpl.class, // 72
    null, // 73
    ShoppingSubFormImpl.class, // 74
    ColorImpl.class, // 75
    LeagueFormImpl.class, // 76
    null, // 77
    TimeSubFormImpl.class, // 78

    SMSImpl.class, // 79
    TimeSubscriptionImpl.class, // 80
    Start.class, // 81
    Stop.class, // 82
    GoalImpl.class, // 83
    BigClubDiscountFactory.class, // 84
    EntityImageImpl.class, // 85
    SponsorImpl.class, // 86
    PercentPostDiscountFactory.class, // 87
    PercentSinglePostDiscountFactory.class, // 88

    LinkTeamImpl.class, // 89
    MobileImpl.class, // 90
    LeaseImpl.class, // 91
    TeamSubscriptionImpl.class, // 92
    null, // 93
    RegistrationClubImpl.class, // 94
    null, // 95
    null, // 96
    TeamPlayerSubFormImpl.class, // 97
    TeamTeamleaderSubFormImpl.class, // 98

    null, // 99
    null, // 100
    ShopProductImpl.class, // 101
    ShopProductVariantImpl.class, // 102
    null, // 103
    null, // 104
    null, // 105
    LocalRefereeFormImpl.class, // 106
    LocalRefereePartnerFormImpl.class, // 107
    LocalRefereeTimeFormImpl.class, // 108

    null, // 109
    LocalRefereeSubFormImpl.class, // 110
    null, // 111
    WebSiteImpl.class, // 112
    MenuItemImpl.class, // 113
    NewsItemImpl.class, // 114
    PageImpl.class, // 115
    PageContentImpl.class, // 116
    CommentImpl.class, // 117
    WebFileImpl.class, // 118

    LikeCounterImpl.class, // 119
    WebImageImpl.class, // 120
    WebAlbumImpl.class, // 121
    LogItemImpl.class, // 122
    UndoImpl.class, // 123
    UndoLogItem.class, // 124
    RedoLogItem.class, // 125
    EditionDayImpl.class, // 126
    DepositImpl.class, // 127
    ResultMenuItemImpl.class, // 128

    NameClubDiscountFactory.class, // 129
    SpecialFoodFormImpl.class, // 130
    TeamDependenceImpl.class, // 131
    DepositDiscountFactory.class, // 132
    RefereeCostImpl.class, // 133
    CurrencyImpl.class, // 134
    FreeLodgingDiscountFactory.class, // 135
    FreeProductDiscountFactory.class, // 136
    CloneTeamImpl.class, // 137
    StaticValuePostDiscountFactory.class, // 138

    VideoImpl.class, // 139
    TravelPathImpl.class, // 140
    MatchTeamImpl.class, // 141
    PseudoStageTeamImpl.class, // 142
    FacebookAlbumImpl.class, // 143
    BigClubTeamDiscountFactory.class, // 144
    TimeTeamDiscountFactory.class, // 145
    AppImpl.class, // 146
    TimeLodgingDiscountFactory.class, // 147
    SoccerFussball.class, // 148

    WithdrawalFeeImpl.class, // 149
    SandGrassSurface.class, // 150
    YellowCard.class, // 151
    RedCard.class, // 152
    TournamentPenaltyImpl.class, // 153
    StationImpl.class, // 154
    null, // 155
    FacebookAppImpl.class, // 156
    CategoryNoLodgingDiscountFactory.class, // 157
    EveryNthLodgingFreeDiscountFactory.class, // 158

    NFreeProductsDiscountFactory.class, // 159
    TeamCostSubFormImpl.class, // 160
    LodgingAlternativeExtraImpl.class, // 161
    LodgingExtraSubFormImpl.class, // 162
    DynamicValuePostDiscountFactory.class, // 163
    SoccerMedium.class, // 164
    TeamTypeImpl.class, // 165
    TeamTypeDiscountFactory.class, // 166
    CampaignImpl.class, // 167
    LicenseImpl.class, // 168

    LocalRefereeLicenseFormImpl.class, // 169
    HappeningImpl.class, // 170
    WebDesignImpl.class, // 171
    ClubTeamsDiscountFactory.class, // 172
    RegClubTeamleaderSubFormImpl.class, // 173
    RefereeQuestionImpl.class, // 174
    Floorball.class, // 175
    EditionSettingsImpl.class, // 176
    QualityScheduleRule.class, // 177
    LocationScheduleRule.class, // 178

    ScheduleTabImpl.class, // 179
    LocationContactPersonImpl.class, // 180
    PlayerImpl.class, // 181
    NameClubImpl.class, // 182
    TeamleaderImpl.class, // 183
    FirstTeamsDiscountFactory.class, // 184
    LodgingCategoryDiscountFactory.class, // 185
    ScheduleItemImpl.class, // 186
    InvoiceImpl.class, // 187
    CupInvoiceSettingsImpl.class, // 188

    RenderedInvoiceImpl.class, // 189
    RenderedInvoiceLogoImpl.class, // 190
    MessageAttachmentImpl.class, // 191
    AppInstallImpl.class, // 192
    MatchCommentImpl.class, // 193
    MatchImageImpl.class, // 194
    StandbyTeamDiscountFactory.class, // 195
    CupPrintSettingsImpl.class, // 196
    RegistrationQuestionImpl.class, // 197
    TimeScheduleRule.class, // 198

    TransportAlternativeImpl.class, // 199
    TravelCenterImpl.class, // 200
    TeamArrivalSubFormImpl.class, // 201
    BotCommentImpl.class, // 202
    AppUserImpl.class, // 203
    DistrictImpl.class, // 204
    AdvertiserImpl.class, // 205
    AdvertiserBannerImpl.class, // 206
    AdvertiserOfferImpl.class, // 207
    CommercialLocationImpl.class, // 208

    CountPostDiscountFactory.class, // 209
    QrCodeImpl.class, // 210
    ClientInstallImpl.class, // 211
    GreenCard.class, // 212
    Soccer3v3.class, // 213
    ArtificialSurface.class, // 214
    AdvertiserPushImpl.class, // 215
    AssociationRegisterDiscountFactory.class, // 216
    PayexTransactionImpl.class, // 217
    Soccer8.class, // 218

    CouponDiscountFactory.class, // 219
    OrderImpl.class, // 220
    SystemMailImpl.class, // 221
    ApiConsumerImpl.class, // 222
    StripeTransferImpl.class, // 223
    TournamentImpl.class, // 224
    MealAlternativeImpl.class, // 225
    IndividualSpecialFoodFormImpl.class, // 226
    PartilleScheduleRule.class, // 227
    RefereeChangeImpl.class, // 228

    RefereeReviewSettingsImpl.class, // 229
    RefereeReviewImpl.class, // 230
    CupStripeSettingsImpl.class, // 231
    PaymentSettingsImpl.class, // 232
    OrganizerImpl.class, // 233
    OrganizerStripeSettingsImpl.class, // 234
    CupPulseImpl.class, // 235
    EditionPulseImpl.class, // 236
    TournamentPulseImpl.class, // 237
    VerificationImpl.class, // 238

    OrganizerBookkeepingSettingsImpl.class, // 239
    CupBookkeepingSettingsImpl.class, // 240
    PlayerQuestionImpl.class, // 241
    SolidTangoSourceImpl.class, // 242
    CustomerPriceSettingsImpl.class, // 243
    ManifestBigClubTeamDiscountFactory.class, // 244
    ManifestStaticValuePostDiscountFactory.class, // 245
    PlayerFoul.class, // 246
    LeaderFoul.class, // 247
    Timeout.class, // 248

    LodgingTeamTypeDiscountFactory.class, // 249
    GameTemplateImpl.class, // 250
    ScheduleBlockImpl.class, // 251
    TimeProductDiscountFactory.class, // 252
    StreamifyStreamImpl.class, // 253
    MiniHandball.class, // 254
    CustomLocationEventImpl.class, // 255
    NationClubDiscountFactory.class, // 256
    LodgingPersonQuestionImpl.class, // 257
    LodgingPersonSubFormImpl.class, // 258

    DownPaymentDiscountFactory.class, // 259
  };

  /** Instantiate the entity class named by the "class" column of the current row */
  @SuppressWarnings("unchecked")
  public static <T extends Entity> T create( DataSet ds ) {
    // A DataSet with no rows yields null rather than reading a column.
    if( ds.getSize() == 0 ) {
      return null;
    }
    // Reads the "class" column of the row the DataSet is positioned on. getEntities calls
    // ds.next() before each call, so it passes a positioned row.
    int classId = ds.getInt( "class" );
    // Class id 0 matches the null in slot 0 and is reported as no entity instead of being
    // instantiated.
    if( classId == 0 ) {
      return null;
    }
    // classId must be an index within the table that holds a class. For example, a row with class
    // 24 is built as TeamImpl.
    Class clazz = classes[classId];
    try {
      // Each entity class needs a public constructor taking a single DataSet. Any reflection
      // failure, such as a missing constructor or an exception thrown inside it, is rethrown as an
      // unchecked RuntimeException wrapping the cause.
      Constructor ctor = clazz.getConstructor( DataSet.class );
      return (T)ctor.newInstance( ds );
    } catch( Exception e ) {
      throw new RuntimeException( e );
    }
  }

  /**
   * Plain table lookup with no database access. Null slots give null, and classId must lie within
   * the array.
   */
  public static Class<? extends EntityImpl> fetchClass( int classId ) {
    return classes[classId];
  }

  /** Test/debug main */
  public static void main( String[] args ) {

    // Debug output: prints the fetch cache keys of two sample classes, then every slot of the
    // table as "index : canonical name", writing "null" for empty slots.
    System.out.println( "List of classes in CupManager" );
    System.out.println( "=============================" );

    System.out.println( getFetchCacheKey( MoneyImpl.class ) );
    System.out.println( getFetchCacheKey( DivisionImpl.class ) );

    for( int i = 0; i < classes.length; i++ ) {
      Class c = classes[i];
      System.out.println( i + " : " + (c == null ? "null" : c.getCanonicalName() ) );
    }

  }

  /** Find CLASS_ID for dbclass - requires updating Entity Factory */
  public static int lookupClassId( Class<? extends EntityImpl> clazz ) {
    // Linear scan, so the cost grows with the table size. Equality is tested on the argument, so
    // the null slots never match, and the first matching index is returned.
    for( int i = 0; i < classes.length; i++ ) {
      if( clazz.equals( classes[i] ) ) {
        return i;
      }
    }
    // A class missing from the table cannot be created, so construction fails here before any
    // query runs.
    throw new RuntimeException( "Class '" + clazz.getCanonicalName() + "' not in EntityFactory" );
  }

  /**
   * Simple construct interface.<br/>
   * Support overriding taint and cache key.
   */

  public static class Construction<T extends EntityImpl> {

    /**
     * Class to create. It must carry an EntityTable annotation and appear in the classes table.
     */
    private Class<T> entityClass;
    /**
     * Extra cache keys applied after the class's own create cache keys. They stay null unless
     * withCacheKeys is called.
     */
    private CacheKey[] cacheKeys;
    /**
     * Raw constructor arguments in the order the create function expects. withParams must be
     * called before construct, because construct sizes its conversion array from this field.
     */
    private Object[] paramValues;

    public Construction( Class<T> entityClass ) {
      this.entityClass = entityClass;
    }

    /**
     * Returns this so that withCacheKeys and withParams can be chained before construct.
     */
    public Construction<T> withCacheKeys( CacheKey... cacheKeys ) {
      this.cacheKeys = cacheKeys;
      return this;
    }

    /**
     * The varargs array is stored as given and converted only when construct runs.
     */
    public Construction<T> withParams( Object... paramValues ) {
      this.paramValues = paramValues;
      return this;
    }

    /**
     * Builds the parameter list, runs the create query under the class's annotations and cache
     * keys, then reads the new entity back through get(id, class), so the caller receives an
     * object loaded from the entity view. For example, construct(TeamImpl.class, category, "A", 3)
     * sends the list ["24", category id, "A", "3"].
     */
    public T construct() {
      // The class must carry an EntityTable annotation. Its value names the table that the create
      // query is built from.
      String table = entityClass.getAnnotation( EntityTable.class ).value();
      // Resolved before any query runs, so an unregistered class throws before anything is
      // written.
      int classIdValue = lookupClassId( entityClass );

      //1. Handle params
      Object[] parameters = new Object[this.paramValues.length];
      // Converts each argument to a plain value. Entities and entity wrappers become their ids,
      // enums and strings become strings, nulls stay null, and anything else passes through
      // unchanged.
      for( int i = 0; i < paramValues.length; i++ ) {
        if( paramValues[i] == null ) {
          parameters[i] = null;
        } else if( paramValues[i] instanceof Entity ) {
          // This branch is tested before the EntityWrapper branch, so an object that is both is
          // sent as its own id.
          parameters[i] = ((Entity)paramValues[i]).getId();
        } else if( paramValues[i] instanceof Enum || paramValues[i] instanceof String ) {
          // Concatenating with empty strings turns an enum into its toString form and leaves a
          // String's text unchanged.
          parameters[i] = "" + paramValues[i] + "";
        } else if( paramValues[i] instanceof EntityWrapper ) {
          parameters[i] = ((EntityWrapper)paramValues[i]).getEntity().getId();
        } else {
          parameters[i] = paramValues[i];
        }
      }

      List<String> params = new ArrayList<>();
      // The class id always comes first, ahead of the caller's parameters, so the create function
      // receives it as its first argument.
      params.add( classIdValue + "" );

      for( Object value : parameters ) {
        // A null parameter stays null in the list instead of becoming the text "null".
        if( value == null ) {
          params.add( null );
        } else {
          params.add( value.toString() );
        }
      }

      //2. Extract schema name wildly
      String[] matches = table.split( "\\." );

      //3. Create entity
      int id = 
      createEntity
      .overrideAnnotation( EntityFactory.getTaint( entityClass ) )
      .overrideAnnotation( EntityFactory.getNoCupped( entityClass ) )
      .overrideCacheKey( EntityFactory.getCreateCacheKey( entityClass, this.paramValues ) )
      .overrideCacheKey( this.cacheKeys )
      .getIntValue( table, params );

      // get(id, class) returns null if the returned id is 0.
      return get( id, entityClass );
    }

  }

  /**
   * Starts a builder for callers that need extra cache keys. The chain must include withParams
   * before construct.
   */
  public static <T extends EntityImpl> Construction<T> startConstruction( Class<T> c ) {
    return new Construction<T>( c );
  }

  /**
   * Shortcut for the common case without extra cache keys.
   */
  public static <T extends EntityImpl> T construct( Class<T> c, Object... p ) {
    return startConstruction( c ).withParams( p ).construct();
  }

  /**
   * Get the class of an entity by its Id <br/>
   * Used by get( int ) to decide the corresponding EntityImpl class stored in the entities table
   * 
   *
   * @param  id the entity's id
   * @return    the EntityImpl class, or null if unknown
   */
  public static Class<? extends EntityImpl> getClassForEntityId( int id ) {
    // Id 0 stands for no entity and is answered without a query.
    if( id == 0 ) {
      return null;
    }
    // Reads the stored class id as a string.
    String classStr = fetchClassId.getValue( id );
    // A non-numeric result, such as when no row matches, means the id is unknown, so null is
    // returned instead of parsing.
    if( !Util.isNumeric( classStr ) ) {
      return null;
    }
    int classId = new Integer( classStr );
    // The stored class id must lie within the table; a null slot comes back as null.
    Class<? extends EntityImpl> c = classes[classId];
    return c;
  }

  /**
   * Retrieve an entity by its Id
   * 
   *
   * @param  id   entity's id
   * @return      the entity, or null if not found
   */
  public static <T extends Entity> T get( int id ) {
    // Short-circuits id 0 before the class lookup query.
    if( id == 0 ) {
      return null;
    }

    // Two queries are needed: this one decides the implementation class, and the typed get then
    // reads the row from that class's view.
    Class<? extends EntityImpl> c = getClassForEntityId( id );
    if( c == null ) {
      return null;
    }
    // The cast to T is unchecked, so a caller expecting the wrong type fails only when it uses the
    // result.
    return (T) get( id, c );
  }

  /**
   * Accepts either an id or an entity. An Integer is fetched by id, an Entity is returned as it
   * is, and anything else, including null, gives null.
   */
  public static <T extends Entity> T getUncertain( Object entityOrId ) {
    if( entityOrId instanceof Integer ) {
      return get( (Integer)entityOrId );
    } else if( entityOrId instanceof Entity ) {
      return (T)entityOrId;
    }
    return null;
  }

  /**
   * Retrieve an entity by it's id as an instance of the clazz parameter
   * 
   *
   * @param  id    entity's id
   * @param  clazz entity class
   */
  public static <T extends EntityImpl> T get( int id, Class<T> clazz ) {
    // Id 0 gives null without any query.
    if( id == 0 ) {
      return null;
    }

    // PostImpl is not read from an entity view; its own static get is used instead.
    if( clazz == PostImpl.class ) {
      return (T)PostImpl.get( id );
    }

    String table = "";
    try {
      // The EntityTable value must have the form "schema.name"; its two parts fill the schema and
      // view placeholders of the getEntity query.
      table = clazz.getAnnotation( EntityTable.class ).value();
    } catch( NullPointerException e ) {
      // This shoud be fixed, some one forgot the @EntityTable annotation.
      // We want to keep running, but print stack trace to see WHO.
      e.printStackTrace();
    }
    // For example, "cup.match" splits into "cup" and "match".
    String[] matches = table.split( "\\." );
    // The class's Cached and NoCup annotations, when present, replace those of the shared query
    // for this call, and the class's fetch cache key is attached. getEntity returns null for a
    // missing row.
    return (T)getEntity
      .overrideAnnotation( getCached( clazz ) )
      .overrideAnnotation( getNoCupped( clazz ) )
      .overrideCacheKey( EntityFactory.getFetchCacheKey( clazz ) )
      .getEntity( matches[0], matches[1], id );
  }

  /**
   * Fetches many entities of one class inside the task framework, so a repeated request with the
   * same ids and class can be served from the cache under createKey.
   */
  @Local
  public static class GetEntititesTask extends CachedTask {

    private static final long serialVersionUID = -345142003409856L;
    /**
     * Ids to fetch. The result keeps their order and skips ids whose entity is not found.
     */
    public int[] ids;
    /**
     * Class used for every id, so each row is read from that class's entity view.
     */
    public Class<? extends EntityImpl> clazz;

    public GetEntititesTask( Class<? extends EntityImpl> clazz, int[] ids ) {
      this.ids = ids;
      this.clazz = clazz;
    }

    @Override
    protected TaskResult run( TaskListener listener, TaskCacheSession session )
      throws Exception {

      // Registers the cache session under each taint listed in the class's Cached annotation. With
      // no annotation it uses the general taint, so the result is still registered under one
      // taint.
      Cached cached = getCached( clazz );
      if( cached != null ) {
        for( Taints t : cached.value() ) {
          session.cacheMe( t );
        }
      } else {
        session.cacheMe( Taints.general );
      }

      // Each id is fetched with its own get call. Nulls are dropped, so the list can be shorter
      // than ids.
      List<EntityImpl> entities = new ArrayList<>();
      for( int id : ids ) {
        EntityImpl e = get( id, clazz );
        if( e != null ) {
          entities.add( e );
        }
      }
      return new ListResult<>( entities );
    }

    @Override
    public Object getKey() {
      // The cache key depends on both the ids array and the class, so the same ids fetched as
      // another class are cached apart.
      return createKey( ids, clazz );
    }
  }

  /**
   * Runs GetEntititesTask through the task manager and converts the stored EntityImpl list to the
   * caller's element type.
   */
  public static <T extends Entity> List<T> get( Class<? extends EntityImpl> clazz, int... ids ) {
    ListResult<EntityImpl> result = (ListResult<EntityImpl>)TaskManager.me().run( new GetEntititesTask( clazz, ids ) );
    return Util.convertList( result.getList() );
  }

  /**
   * Walks the DataSet from its current position to the end, building each row through create, so
   * the DataSet is consumed afterwards. The class argument only fixes the element type of the
   * list. A row whose class is 0 adds a null element.
   */
  public static <T extends Entity> List<T> getEntities( DataSet ds, Class<T> c ) {
    List<T> entities = new ArrayList<T>();
    while( ds.next() ) {
      entities.add( (T)create( ds ) );
    }
    return entities;
  }

  /**
   * Same row walk as the typed overload, with the element type left to the caller.
   */
  public static <T extends Entity> List<T> getEntities( DataSet ds ) {
    List<T> entities = new ArrayList<T>();
    while( ds.next() ) {
      entities.add( (T)create( ds ) );
    }
    return entities;
  }

  /**
   * Fetches the entity again by id as its runtime class, which gives a new object rather than
   * updating the given one.
   */
  public static <T extends Entity> T reload( T entity ) {
    return (T)get( entity.getId(), (Class)entity.getClass() );
  }

  /**
   * Returns the class's own Taint annotation, or null when it has none. construct passes it to
   * overrideAnnotation on the create query.
   */
  public static Taint getTaint( Class<? extends EntityImpl> clazz ) {
    Taint taint = clazz.getAnnotation( Taint.class );
    return taint;
  }

  /**
   * Returns the class's NoTaint annotation, or null when it has none.
   */
  public static NoTaint getNoTaint( Class<? extends EntityImpl> clazz ) {
    NoTaint noTaint = clazz.getAnnotation( NoTaint.class );
    return noTaint;
  }

  /**
   * Returns the class's Cached annotation, or null when it has none. get uses it on the fetch
   * query, and GetEntititesTask reads the taints listed in it.
   */
  public static Cached getCached( Class<? extends EntityImpl> clazz ) {
    Cached cached = clazz.getAnnotation( Cached.class );
    return cached;
  }

  /**
   * Returns the class's NoCup annotation, or null when it has none. It is applied to both the
   * create and the fetch queries.
   */
  public static NoCup getNoCupped( Class<? extends EntityImpl> clazz ) {
    NoCup noCup = clazz.getAnnotation( NoCup.class );
    return noCup;
  }

  /**
   * Looks up a public getCreateCacheKey(List) method on the class, including inherited ones, and
   * calls it statically with the raw, unconverted parameters. Any failure, such as a missing
   * method or a null params array, is logged through Logga.Crash, and null is returned.
   */
  public static CacheKey[] getCreateCacheKey( Class<? extends EntityImpl> clazz, Object[] params ) {
    try {
      Method method = clazz.getMethod( "getCreateCacheKey", List.class );
      return (CacheKey[])method.invoke( null, Arrays.asList( params ) );
    } catch( Exception e ) {
      Logga.Crash( e );
    }
    return null;
  }

  /**
   * Memo from class to its getFetchCacheKey method. A null value records that the class declares
   * none, and containsKey keeps that case from being scanned again. All access goes through a lock
   * on this map.
   */
  private static Map<Class<? extends EntityImpl>, Method> fetchCacheKeyMethods = new HashMap<Class<? extends EntityImpl>, Method>();

  public static CacheKey[] getFetchCacheKey( Class<? extends EntityImpl> clazz ) {
    Method m = null;
    // The lock covers only the lookup and memo update. The method is invoked after the lock is
    // released, so a slow key method does not block other classes.
    synchronized( fetchCacheKeyMethods ) {
      if( !fetchCacheKeyMethods.containsKey( clazz ) ) {
        try {
          // getDeclaredMethods sees only methods declared on the class itself, not inherited ones.
          // The first method with this name is taken, whatever its parameters.
          for( Method method : clazz.getDeclaredMethods() ) {
            if( method.getName().equals( "getFetchCacheKey" ) ) {
              m = method;
              break;
            }
          }
        } catch( Exception e ) {
          Logga.Crash( e );
          // A failed scan returns null without storing an entry, so the next call scans again.
          return null;
        }
        fetchCacheKeyMethods.put( clazz, m );
      } else {
        m = fetchCacheKeyMethods.get( clazz );
      }
    }
    if( m != null ) {
      try {
        // Called as a static method with an empty list. An invocation failure is logged, and the
        // method then returns null so the fetch goes ahead without a cache key.
        return (CacheKey[])m.invoke( null, Collections.EMPTY_LIST );
      } catch( Exception e ) {
        Logga.Crash( e );
      }
    }
    return null;
  }

}
