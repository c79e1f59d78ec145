/*
 * Builds the settings dialog for either a cup edition or, when opened with only an organizer, for
 * that organizer. createDialogArea registers settings holders, sidebar holders and blank slates
 * against one shared SuperModel and lists their slash-separated paths in a navigation tree.
 * Selecting a path lazily builds and shows either that path's holder controls, with an optional
 * template viewer and search/filter row above them, or the path's introductory blank slate. Model
 * changes feed validateModels, which enables the save button and picks the header message from the
 * visible sidebar entries. After the dialog closes with OK, the static open methods run the dialog
 * task, whose runTask mails a summary of the changes and then manifests the SuperModel.
 */
package renterio.settings.dialog;

import common.HashListMap;
import common.ProgressListener;
import common.T;
import common.Util;
import common.context.Context;
import common.log.Logga;
import common.mail.Mailer;
import common.privileges.HierarchyGuard;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.cup.iface.Cup;
import modules.cup.iface.CupAdmin;
import modules.cup.iface.Edition;
import modules.cup.iface.Organizer;
import modules.cup.iface.SubCup;
import modules.regman.iface.RegClubForm;
import modules.regman.impl.forms.club.RegClubFormImpl;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;

import renterio.ColumnGrid;
import renterio.ImageButton;
import renterio.RowGrid;
import renterio.ScrolledComposite;
import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.async.ASyncRunnable;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.dialog.ProgressDialog_New;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.settings.ITemplate;
import renterio.settings.SettingsUtil;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.blankslates.LottningBlankSlate;
import renterio.settings.dialog.blankslates.MailsBlankSlate;
import renterio.settings.dialog.blankslates.ProductsBlankSlate;
import renterio.settings.dialog.blankslates.RefereeFormBlankSlate;
import renterio.settings.dialog.blankslates.RegmanInfoBlankSlate;
import renterio.settings.dialog.blankslates.RegmanInfoSimpleNoLodgingBlankSlate;
import renterio.settings.dialog.blankslates.ScheduleBlankSlate;
import renterio.settings.dialog.blankslates.TeamTypesBlankSlate;
import renterio.settings.dialog.blankslates.base.SettingsBlankSlate;
import renterio.settings.dialog.blankslates.base.SettingsBlankSlateFilter;
import renterio.settings.dialog.blankslates.base.SettingsBlankSlateListener;
import renterio.settings.dialog.holders.FacebookAppSettingsHolder;
import renterio.settings.dialog.holders.ScheduleTabSettingsHolder;
import renterio.settings.dialog.holders.UsersArenaSettingsHolder;
import renterio.settings.dialog.holders.UsersSettingsHolder;
import renterio.settings.dialog.holders.UsersSubCupSettingsHolder;
import renterio.settings.dialog.holders.app.AppAdvertiserBannerParentSettingsHolder;
import renterio.settings.dialog.holders.app.AppAdvertiserBannerSettingsHolder;
import renterio.settings.dialog.holders.app.AppAdvertiserLocationAdressSettingsHolder;
import renterio.settings.dialog.holders.app.AppAdvertiserLocationParentSettingsHolder;
import renterio.settings.dialog.holders.app.AppAdvertiserLocationSettingsHolder;
import renterio.settings.dialog.holders.app.AppAdvertiserOfferParentSettingsHolder;
import renterio.settings.dialog.holders.app.AppAdvertiserOfferSettingsHolder;
import renterio.settings.dialog.holders.app.AppAdvertiserPushesParentSettingsHolder;
import renterio.settings.dialog.holders.app.AppAdvertiserPushesSettingsHolder;
import renterio.settings.dialog.holders.app.AppAdvertiserSettingsHolder;
import renterio.settings.dialog.holders.app.AppAndroidSettingsHolder;
import renterio.settings.dialog.holders.app.AppAppleSettingsHolder;
import renterio.settings.dialog.holders.app.AppGeneralSettingsHolder;
import renterio.settings.dialog.holders.app.AppRssSettingsHolder;
import renterio.settings.dialog.holders.app.AppTestSettingsHolder;
import renterio.settings.dialog.holders.app.QRCodeSettingsHolder;
import renterio.settings.dialog.holders.cup.CupAddressSettingsHolder;
import renterio.settings.dialog.holders.cup.CupBotCommentSettingsHolder;
import renterio.settings.dialog.holders.cup.CupCupmunitySettingsHolder;
import renterio.settings.dialog.holders.cup.CupDemoSettingsHolder;
import renterio.settings.dialog.holders.cup.CupGeneralSettingsHolder;
import renterio.settings.dialog.holders.cup.CupInfoSettings;
import renterio.settings.dialog.holders.cup.CupInvoiceDueNoticeSettingsHolder;
import renterio.settings.dialog.holders.cup.CupInvoicePaymentInfoSettingsHolder;
import renterio.settings.dialog.holders.cup.CupInvoiceSettingsHolder;
import renterio.settings.dialog.holders.cup.CupLanguageSettingsHolder;
import renterio.settings.dialog.holders.cup.CupMatchNumberSettingsHolder;
import renterio.settings.dialog.holders.cup.CupModulesSettingsHolder;
import renterio.settings.dialog.holders.cup.CupPrintSettingsHolder;
import renterio.settings.dialog.holders.cup.CupPrivacyPolicySettingsHolder;
import renterio.settings.dialog.holders.cup.CupStripeFeeSettingsHolder;
import renterio.settings.dialog.holders.cup.CupStripeStatementDescriptorSettingsHolder;
import renterio.settings.dialog.holders.cup.CupWebLinkSettingsHolder;
import renterio.settings.dialog.holders.cup.CupWebStartPageSettingsHolder;
import renterio.settings.dialog.holders.cup.CupWebsiteSettingsHolder;
import renterio.settings.dialog.holders.cup.EditionGeneralSettingsHolder;
import renterio.settings.dialog.holders.cup.FacebookSettingsHolder;
import renterio.settings.dialog.holders.cup.OrganizerStripeBasicSettingsHolder;
import renterio.settings.dialog.holders.cup.OrganizerStripeCompanySettingsHolder;
import renterio.settings.dialog.holders.cup.OrganizerStripePersonalSettingsHolder;
import renterio.settings.dialog.holders.cup.OrganizerStripeTOSSettingsHolder;
import renterio.settings.dialog.holders.cup.OrganizerStripeVerificationSettingsHolder;
import renterio.settings.dialog.holders.cup.PaymentSettingsHolder;
import renterio.settings.dialog.holders.cup.TournamentExternalResultsUrlSettingsHolder;
import renterio.settings.dialog.holders.edition.EditionArrivalDelaySettingsHolder;
import renterio.settings.dialog.holders.edition.EditionTeamDependencySettingsHolder;
import renterio.settings.dialog.holders.editionDay.EditionDaySettingsHolder;
import renterio.settings.dialog.holders.editionDay.EditionDaysVerifiedSettingsHolder;
import renterio.settings.dialog.holders.locations.AreaSettingsHolder;
import renterio.settings.dialog.holders.locations.DormsSettingsHolder;
import renterio.settings.dialog.holders.locations.LocationAddressSettingsHolder;
import renterio.settings.dialog.holders.locations.LocationSettingsHolder;
import renterio.settings.dialog.holders.locations.LocationTypeSettingsHolder;
import renterio.settings.dialog.holders.locations.LodgingSettingsHolder;
import renterio.settings.dialog.holders.organizer.OrganizerInvoiceSettingsHolder;
import renterio.settings.dialog.holders.organizer.OrganizerSettingsHolder;
import renterio.settings.dialog.holders.price.CustomerAppPriceSettingsHolder;
import renterio.settings.dialog.holders.price.CustomerExtraPriceSettingsHolder;
import renterio.settings.dialog.holders.price.CustomerLicensePriceSettingsHolder;
import renterio.settings.dialog.holders.price.CustomerLiveLicensePriceSettingsHolder;
import renterio.settings.dialog.holders.price.CustomerPriceCommentSettingsHolder;
import renterio.settings.dialog.holders.price.CustomerSMSPriceSettingsHolder;
import renterio.settings.dialog.holders.price.CustomerTransactionFeePriceSettingsHolder;
import renterio.settings.dialog.holders.regman.ArrivalInfoSettingsHolder;
import renterio.settings.dialog.holders.regman.CategoriesAdvancedSettingsHolder;
import renterio.settings.dialog.holders.regman.CategoriesSettingsHolder;
import renterio.settings.dialog.holders.regman.CategoryOverageSettingsHolder;
import renterio.settings.dialog.holders.regman.ConfirmationMailSettingsHolder;
import renterio.settings.dialog.holders.regman.DeprecatedLodgingFormSettingsHolder;
import renterio.settings.dialog.holders.regman.DeprecatedRegClubFormSettingsHolder;
import renterio.settings.dialog.holders.regman.EconomyBookkeepingAccountSettingsHolder;
import renterio.settings.dialog.holders.regman.EconomyBookkeepingInfoSettingsHolder;
import renterio.settings.dialog.holders.regman.EconomyBookkeepingPaymentAccountSettingsHolder;
import renterio.settings.dialog.holders.regman.EconomyBookkeepingSeriesSettingsHolder;
import renterio.settings.dialog.holders.regman.EconomyBookkeepingVATAccountSettingsHolder;
import renterio.settings.dialog.holders.regman.EconomyBookkeepingWriteoffAccountSettingsHolder;
import renterio.settings.dialog.holders.regman.EconomyDownPaymentDueSettingsHolder;
import renterio.settings.dialog.holders.regman.EconomyDueSettingsHolder;
import renterio.settings.dialog.holders.regman.EconomyInfoSettingsHolder;
import renterio.settings.dialog.holders.regman.EconomyOCRNumbersSettingsHolder;
import renterio.settings.dialog.holders.regman.EconomyOtherDueSettingsHolder;
import renterio.settings.dialog.holders.regman.InboxSettingsHolder;
import renterio.settings.dialog.holders.regman.IndividualSpecialFoodFormSettingsHolder;
import renterio.settings.dialog.holders.regman.LodgingAlternativesAdvancedSettingsHolder;
import renterio.settings.dialog.holders.regman.LodgingAlternativesDescriptionSettingsHolder;
import renterio.settings.dialog.holders.regman.LodgingAlternativesExtraParentSettingsHolder;
import renterio.settings.dialog.holders.regman.LodgingAlternativesExtraSettingsHolder;
import renterio.settings.dialog.holders.regman.LodgingAlternativesSettingsHolder;
import renterio.settings.dialog.holders.regman.LodgingFormSettingsHolder;
import renterio.settings.dialog.holders.regman.LodgingPersonQuestionConsentSettingsHolder;
import renterio.settings.dialog.holders.regman.LodgingPersonQuestionsOptionsSettingsHolder;
import renterio.settings.dialog.holders.regman.LodgingPersonQuestionsSettingsHolder;
import renterio.settings.dialog.holders.regman.MealAlternativesSettingsHolder;
import renterio.settings.dialog.holders.regman.OldRegClubFormSettingsHolder;
import renterio.settings.dialog.holders.regman.PaymentRegisteredMailSettingsHolder;
import renterio.settings.dialog.holders.regman.PlayerFormSettingsHolder;
import renterio.settings.dialog.holders.regman.PlayerQuestionConsentSettingsHolder;
import renterio.settings.dialog.holders.regman.PlayerQuestionsOptionsSettingsHolder;
import renterio.settings.dialog.holders.regman.PlayerQuestionsSettingsHolder;
import renterio.settings.dialog.holders.regman.PreminderMailSettingsHolder;
import renterio.settings.dialog.holders.regman.ProductInfoSettingsHolder;
import renterio.settings.dialog.holders.regman.ProductVariantsSettingsHolder;
import renterio.settings.dialog.holders.regman.ProductsSettingsHolder;
import renterio.settings.dialog.holders.regman.RefereeQuestionConsentSettingsHolder;
import renterio.settings.dialog.holders.regman.RegClubEditFormSettingsHolder;
import renterio.settings.dialog.holders.regman.RegClubFormAssociationRegisterSettingsHolder;
import renterio.settings.dialog.holders.regman.RegClubFormAutoApproveSettingsHolder;
import renterio.settings.dialog.holders.regman.RegClubFormContractSettingsHolder;
import renterio.settings.dialog.holders.regman.RegClubFormInfoSettingsHolder;
import renterio.settings.dialog.holders.regman.RegClubFormProductsSettingsHolder;
import renterio.settings.dialog.holders.regman.RegClubFormSportwaySettingsHolder;
import renterio.settings.dialog.holders.regman.RegClubFormSuperInviteSettingsHolder;
import renterio.settings.dialog.holders.regman.RegClubFormTeamCountSettingsHolder;
import renterio.settings.dialog.holders.regman.RegistrationNoticeSettingsHolder;
import renterio.settings.dialog.holders.regman.RegistrationQuestionConsentSettingsHolder;
import renterio.settings.dialog.holders.regman.RegistrationQuestionsOptionsSettingsHolder;
import renterio.settings.dialog.holders.regman.RegistrationQuestionsSettingsHolder;
import renterio.settings.dialog.holders.regman.SpecialFoodSettingsHolder;
import renterio.settings.dialog.holders.regman.TeamTypesDescriptionSettingsHolder;
import renterio.settings.dialog.holders.regman.TeamTypesSettingsHolder;
import renterio.settings.dialog.holders.regman.TeamTypesTOSSettingsHolder;
import renterio.settings.dialog.holders.regman.TeamleaderFormSettingsHolder;
import renterio.settings.dialog.holders.regman.TeamsApprovedMailSettingsHolder;
import renterio.settings.dialog.holders.regman.TransportAlternativesSettingsHolder;
import renterio.settings.dialog.holders.regman.association.AssociationsSettingsHolder;
import renterio.settings.dialog.holders.regman.association.CategoriesAssociationSettingsHolder;
import renterio.settings.dialog.holders.regman.bookinggroup.BookingGroupAdvancedSettingsHolder;
import renterio.settings.dialog.holders.regman.bookinggroup.BookingGroupAlternativeDownPaymentSettingsHolder;
import renterio.settings.dialog.holders.regman.bookinggroup.BookingGroupAlternativePriceSettingsHolder;
import renterio.settings.dialog.holders.regman.bookinggroup.BookingGroupAlternativeStockSettingsHolder;
import renterio.settings.dialog.holders.regman.bookinggroup.BookingGroupDormsSettingsHolder;
import renterio.settings.dialog.holders.regman.bookinggroup.BookingGroupIntervalsSettingsHolder;
import renterio.settings.dialog.holders.regman.bookinggroup.BookingGroupSettingsHolder;
import renterio.settings.dialog.holders.regman.discounts.AssociationRegisterDiscountsSettingsHolder;
import renterio.settings.dialog.holders.regman.discounts.BigClubDiscountsSettingsHolder;
import renterio.settings.dialog.holders.regman.discounts.BigClubTeamDiscountsSettingsHolder;
import renterio.settings.dialog.holders.regman.discounts.CategoryLodgingDiscountsSettingsHolder;
import renterio.settings.dialog.holders.regman.discounts.CategoryNoLodgingDiscountsSettingsHolder;
import renterio.settings.dialog.holders.regman.discounts.ClubTeamsDiscountsSettingsHolder;
import renterio.settings.dialog.holders.regman.discounts.CouponDiscountsSettingsHolder;
import renterio.settings.dialog.holders.regman.discounts.DepositDiscountsSettingsHolder;
import renterio.settings.dialog.holders.regman.discounts.EveryNthLodgingFreeDiscountSettingsHolder;
import renterio.settings.dialog.holders.regman.discounts.FirstTeamsDiscountsSettingsHolder;
import renterio.settings.dialog.holders.regman.discounts.FreeLodgingDiscountsSettingsHolder;
import renterio.settings.dialog.holders.regman.discounts.FreeProductsDiscountsSettingsHolder;
import renterio.settings.dialog.holders.regman.discounts.LodgingCategoryDiscountsSettingsHolder;
import renterio.settings.dialog.holders.regman.discounts.LodgingTeamTypeDiscountsSettingsHolder;
import renterio.settings.dialog.holders.regman.discounts.ManifestBigClubTeamDiscountsSettingsHolder;
import renterio.settings.dialog.holders.regman.discounts.NFreeProductsDiscountsSettingsHolder;
import renterio.settings.dialog.holders.regman.discounts.NameClubDiscountsSettingsHolder;
import renterio.settings.dialog.holders.regman.discounts.NationClubDiscountsSettingsHolder;
import renterio.settings.dialog.holders.regman.discounts.TeamTypeDiscountsSettingsHolder;
import renterio.settings.dialog.holders.regman.discounts.TimeLodgingDiscountsSettingsHolder;
import renterio.settings.dialog.holders.regman.discounts.TimeProductDiscountsSettingsHolder;
import renterio.settings.dialog.holders.regman.discounts.TimeTeamDiscountsSettingsHolder;
import renterio.settings.dialog.holders.regman.referee.DistrictsSettingsHolder;
import renterio.settings.dialog.holders.regman.referee.RefereeApprovalSettingsHolder;
import renterio.settings.dialog.holders.regman.referee.RefereeConfirmationSettingsHolder;
import renterio.settings.dialog.holders.regman.referee.RefereeCostsSettingsHolder;
import renterio.settings.dialog.holders.regman.referee.RefereeFormSettingsHolder;
import renterio.settings.dialog.holders.regman.referee.RefereeLicensesAdvancedSettingsHolder;
import renterio.settings.dialog.holders.regman.referee.RefereeLicensesSettingsHolder;
import renterio.settings.dialog.holders.regman.referee.RefereePositionsSettingsHolder;
import renterio.settings.dialog.holders.regman.referee.RefereeQuestionsOptionsSettingsHolder;
import renterio.settings.dialog.holders.regman.referee.RefereeQuestionsSettingsHolder;
import renterio.settings.dialog.holders.regman.referee.RefereeRegisterSettingsHolder;
import renterio.settings.dialog.holders.regman.referee.RefereeReviewSettingsSettingsHolder;
import renterio.settings.dialog.holders.regman.referee.RefereeReviewSettingsTitleSettingsHolder;
import renterio.settings.dialog.holders.rules.AutoScheduleSettingsHolder;
import renterio.settings.dialog.holders.rules.BronzeMatchSettingsHolder;
import renterio.settings.dialog.holders.rules.CapabilitiesSettingsHolder;
import renterio.settings.dialog.holders.rules.FieldSettingsHolder;
import renterio.settings.dialog.holders.rules.GoalSettingsHolder;
import renterio.settings.dialog.holders.rules.GroupAutoScheduleSettingsHolder;
import renterio.settings.dialog.holders.rules.MatchLengthSettingsHolder;
import renterio.settings.dialog.holders.rules.MatchesSettingsHolder;
import renterio.settings.dialog.holders.rules.NoResultsSettingsHolder;
import renterio.settings.dialog.holders.rules.PeriodLengthSettingsHolder;
import renterio.settings.dialog.holders.rules.PlayoffAutoScheduleSettingsHolder;
import renterio.settings.dialog.holders.rules.PointsSettingHolder;
import renterio.settings.dialog.holders.rules.RestSettingsHolder;
import renterio.settings.dialog.holders.rules.ResultOrderSettingsHolder;
import renterio.settings.dialog.holders.rules.RoundTemplateSettingsHolder;
import renterio.settings.dialog.holders.rules.TeamOrderSettingsHolder;
import renterio.settings.dialog.holders.rules.TeamSpreadSettingsHolder;
import renterio.settings.dialog.holders.rules.WinbySettingsHolder;
import renterio.settings.dialog.holders.rules.schedule.ConferenceScheduleRulesParentSettingsHolder;
import renterio.settings.dialog.holders.rules.schedule.ConferenceScheduleRulesSettingsHolder;
import renterio.settings.dialog.holders.rules.schedule.LocationScheduleRuleSettingsHolder;
import renterio.settings.dialog.holders.rules.schedule.PartilleRuleIntervalSettingsHolder;
import renterio.settings.dialog.holders.rules.schedule.PartilleScheduleRuleSettingsHolder;
import renterio.settings.dialog.holders.rules.schedule.QualityScheduleRuleSettingsHolder;
import renterio.settings.dialog.holders.rules.schedule.ScheduleRuleSettingsHolder;
import renterio.settings.dialog.holders.rules.schedule.TimeRuleIntervalSettingsHolder;
import renterio.settings.dialog.holders.rules.schedule.TimeScheduleRuleSettingsHolder;
import renterio.settings.dialog.holders.sponsors.AppSponsorSettingsHolder;
import renterio.settings.dialog.holders.stages.NoStageTransitionsSidebarSettingsHolder;
import renterio.settings.dialog.holders.stages.StageModelSidebarSettingsHolder;
import renterio.settings.dialog.holders.stages.StageRemovedSidebarSettingsHolder;
import renterio.settings.dialog.holders.stages.StageSubCupRemovedSidebarSettingsHolder;
import renterio.settings.dialog.holders.stages.StageTemplateSettingsHolder;
import renterio.settings.dialog.holders.stages.StageTransitionSettingsHolder;
import renterio.settings.dialog.models.CupModel;
import renterio.settings.dialog.models.EditionDaysModel;
import renterio.settings.dialog.models.ModelChangeAdapter;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.sidebar.ArrivalPerTeamSidebarSettingsHolder;
import renterio.settings.dialog.sidebar.BookingGroupDoubleLodgingSidebarSettingsHolder;
import renterio.settings.dialog.sidebar.CupCurrencySidebarSettingsHolder;
import renterio.settings.dialog.sidebar.DemoSidebarSettingsHolder;
import renterio.settings.dialog.sidebar.DuplicateEditionDaySidebarSettingsHolder;
import renterio.settings.dialog.sidebar.EditionDayLodgingAlternativeSidebarSettingsHolder;
import renterio.settings.dialog.sidebar.EditionDaySidebarSettingsHolder;
import renterio.settings.dialog.sidebar.LodgingAlternativeHasBookingsSidebarSettingsHolder;
import renterio.settings.dialog.sidebar.LodgingAlternativeNoMustApplyInformationHolder;
import renterio.settings.dialog.sidebar.MatchPauseLengthSidebarSettingsHolder;
import renterio.settings.dialog.sidebar.NoEditionDaysSidebarSettingsHolder;
import renterio.settings.dialog.sidebar.OCRInvoiceSettingsSidebarSettingsHolder;
import renterio.settings.dialog.sidebar.OCRSettingsSidebarSettingsHolder;
import renterio.settings.dialog.sidebar.OldEditionSidebarSettingsHolder;
import renterio.settings.dialog.sidebar.OrganizerStripeBirthdateSidebarSettingsHolder;
import renterio.settings.dialog.sidebar.OrganizerStripeCompanyPostalSidebarSettingsHolder;
import renterio.settings.dialog.sidebar.OrganizerStripePersonalPostalSidebarSettingsHolder;
import renterio.settings.dialog.sidebar.PaymentSettingsSidebarSettingsHolder;
import renterio.settings.dialog.sidebar.PlayerOverageSidebarSettingsHolder;
import renterio.settings.dialog.sidebar.PointsSidebarSettingsHolder;
import renterio.settings.dialog.sidebar.ProductVariantHasBookingsSidebarSettingsHolder;
import renterio.settings.dialog.sidebar.RefereePositionsSidebarSettingsHolder;
import renterio.settings.dialog.sidebar.ResultOrderSidebarSettingsHolder;
import renterio.settings.dialog.sidebar.RoundCountSidebarSettingsHolder;
import renterio.settings.dialog.sidebar.SidebarManagerImpl;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder.SidebarTypes;
import renterio.settings.dialog.sidebar.SidebarShell;
import renterio.settings.dialog.sidebar.SuperinviteUrlSidebarSettingsHolder;
import renterio.settings.dialog.sidebar.UsersSidebarSettingsHolder;
import renterio.settings.dialog.sidebar.admin.CustomerPriceComputeRealSidebarSettingsHolder;
import renterio.settings.dialog.sidebar.admin.CustomerPriceComputeSidebarSettingsHolder;
import renterio.settings.dialog.sidebar.admin.CustomerPriceSidebarSettingsHolder;
import renterio.settings.dialog.sidebar.admin.OrganizerSidebarSettingsHolder;
import renterio.settings.dialog.sidebar.standby.AutomaticStandbySidebarSettingsHolder;
import renterio.settings.dialog.sidebar.standby.MaxApprovedTeamCountDecreasedSidebarSettingsHolder;
import renterio.settings.dialog.sidebar.standby.MaxApprovedTeamCountIncreasedSidebarSettingsHolder;
import renterio.settings.dialog.sidebar.standby.MaxRegisteredTeamCountDecreasedSidebarSettingsHolder;
import renterio.settings.dialog.sidebar.standby.MaxRegisteredTeamCountIncreasedSidebarSettingsHolder;
import renterio.settings.dialog.viewer.TemplateViewerFactory;
import renterio.settings.dialog.viewer.TemplateViewerFactory.TemplateViewer;
import renterio.settings.object.IObjectStateListener;
import renterio.util.GUI;

public class SettingsDialog extends ActionTitleAreaDialog {

    /**
     * Connects the template viewer of one navigation path to the holders on that path. On each
     * selection change it converts the viewer's current selection to a template list and hands
     * that same list to every settings holder whose path equals the stored path. As a result, all
     * holders sharing one viewer edit the same selected templates. The holders are looked up again
     * on every event rather than captured once.
     */
    public class  TemplateSelectionChangedListener implements ISelectionChangedListener 
    {
        private String path;
        public TemplateSelectionChangedListener(String path) 
        {
            this.path=path; 
        }

        public void selectionChanged(SelectionChangedEvent event)
        {

            StructuredSelection selection = (StructuredSelection) event.getSelection();
            // The viewer's selection is read as a plain object list and converted to template
            // type, so every element placed in this viewer is expected to be an ITemplate.
            List<? extends ITemplate> templatelist = Util.convertList(selection.toList()); 
            for (SettingsHolder<?> sh :  getSettingsHolderOnPath(path))
            {    
                sh.setSelectedTemplates(templatelist);
            }

        }
    }

    /**
     * Returns every ancestor path of a slash-separated path, from the root down, excluding the
     * path itself. For "Cup/App/Android" the text before the last slash is "Cup/App", which splits
     * into ["Cup","App"]. The loop then rewrites index 1 as "Cup/App", so the result is
     * ["Cup","Cup/App"]. A path without any slash has no ancestors and yields an empty array.
     * Callers expand these entries in the tree before selecting the full path.
     */
    public static String[] getParents(String path) 
    {
        if (path.contains("/")) 
        {
            String[] paths = path.substring(0, path.lastIndexOf('/')).split("/");
            // Each entry is prefixed with the already-joined previous entry, so index i ends up
            // holding the first i+1 segments.
            for (int i = 1; i < paths.length; i++) 
            {
                paths[i] = paths[i - 1] + "/" + paths[i];
            }
            return paths; 

        } else 
        {
            return new String[]{}; 
        }
    }

    /**
     * In organizer mode only organizer is set, and cup, subcup and edition stay null. Every cup ==
     * null branch in registration, usesModule and runTask depends on this.
     */
    private Cup cup;
    private SubCup subcup;
    private Edition edition;
    private Organizer organizer;

    /**
     * Tree of path strings. Its selection drives what the right-hand side shows, and the hyperlink
     * and blank-slate listeners navigate by expanding and selecting entries in it.
     */
    private TreeViewer navigation;
    /**
     * Scrolled holder panels keyed by path. Each panel is built once by
     * buildSettingsHolderUIForPath on the first visit and is reused afterwards as the content
     * stack's top control.
     */
    private Map<String, ScrolledComposite> controls = new HashMap<String, ScrolledComposite>();
    /**
     * Scrolled blank-slate panels keyed by path. They are built on the first showBlankSlate for
     * that path and are kept for later toggles.
     */
    private Map<String, ScrolledComposite> slateControls = new HashMap<String, ScrolledComposite>();
    /**
     * Per-path composites for the upper stack, which hold the template viewer (if any) above the
     * holder controls.
     */
    private Map<String, Composite> topControls = new HashMap<String, Composite>();
    /**
     * At most one template viewer per path. It is created by the first multi holder on the path
     * that yields a viewer, and it is shared by all holders on that path.
     */
    private Map<String, TemplateViewerFactory.TemplateViewer> templateViewers = new HashMap<String, TemplateViewerFactory.TemplateViewer>();

    private SidebarShell sidebarShell;
    private Composite content;
    private StackLayout stack;
    private SettingsViewerFilter filter;
    private Composite backContent;
    private CLabel title;
    /**
     * Lower-cased, trimmed search text used by the template search filter. setSearchString blanks
     * it when it is shorter than three characters.
     */
    private String searchString;
    /**
     * Regex form of the search text built by setSearchString. It is passed with searchString to
     * every SearchPredicate.
     */
    private String compiledSearchString;
    /**
     * Filter predicate currently chosen in the filter combo, or null for none. It is read by the
     * second template viewer filter and cleared whenever a path is shown or the viewer's add
     * action fires.
     */
    private FilterPredicate selectedFilter;
    /**
     * Remembers per path whether the blank slate (true) or the settings (false) was shown last.
     * shouldShowBlankSlate treats a missing entry as true, so a slate that grabs focus appears on
     * the first visit.
     */
    private Map<String, Boolean> showBlankSlate = new HashMap<String, Boolean>();
    private Composite topContent;
    private StackLayout topStack;
    private SuperModel supermodel;
    /**
     * Filled once in createDialogArea. Its order decides the order in which holders of the same
     * path build their UI, and which multi holder supplies the shared template viewer.
     */
    private List<SettingsHolder<?>> settingsHolders;
    private List<SidebarSettingsHolder> sidebarSettingsHolders;
    /**
     * Holds only the slates whose hasPermission check passed; the others are removed right after
     * registration.
     */
    private List<SettingsBlankSlate> settingsBlankSlates;
    private ColumnGrid modelSettingsShellBody;
    private ColumnGrid sidebarColumn;
    private Composite blankSlateTop;
    private CLabel slateToggleLink;
    /**
     * Path selected by init when the dialog opens. The cup constructor keeps this translated root,
     * the organizer constructor replaces it, and setDefaultPath overrides both before opening.
     */
    private String defaultPath = T.T("Cup");
    private RowGrid filterRow;
    private ComboViewer filterCombo;

    /**
     * Used by the static open methods. Besides storing the selection, it copies the cup's
     * organizer and writes the cup id into the global Context as a side effect of construction.
     */
    private SettingsDialog(Cup cup, Edition edition, SubCup subcup) 
    {
        this.cup = cup;
        this.edition = edition;
        this.subcup = subcup;
        this.organizer = cup.getOrganizer();
        Context.getContext().setCupId(cup.getId());
    }

    /**
     * Organizer-only mode: cup, edition and subcup remain null, so only organizer holders and
     * sidebar entries get registered, and the dialog opens on the translated organizer root path.
     */
    public SettingsDialog(Organizer o)
    {
        this.organizer=o; 

        this.defaultPath = T.T("Arrangör");
    }

    public void setDefaultPath(String path) 
    {
        this.defaultPath = path;
    }

    /**
     * Collects, in registration order, every holder whose path equals the given string exactly. An
     * unknown path gives an empty list. It reads settingsHolders, which is only assigned inside
     * createDialogArea, so calling it before that point dereferences null.
     */
    public List<SettingsHolder<?>> getSettingsHolderOnPath(String path) 
    {
        List<SettingsHolder<?>> holders = new ArrayList<SettingsHolder<?>>();

        for (SettingsHolder<?> holder : settingsHolders) 
        {
            if (holder.getPath().equals(path)) 
            {
                holders.add(holder);
            }
        }
        return holders;
    }

    /**
     * Returns the first registered and permitted blank slate whose path equals the given path, or
     * null when the path has none. Slates removed for lack of permission are never found.
     */
    public SettingsBlankSlate getBlankSlateOnPath(String path) 
    {
        for (SettingsBlankSlate slate : settingsBlankSlates) 
        {
            if (slate.getPath().equals(path)) 
            {
                return slate;
            }
        }
        return null;
    }

    /**
     * Fills the holder list according to the dialog mode and the cup's configuration. Without a
     * cup, only the organizer, invoice and payment-account holders are added. With a cup, the base
     * set is always added, and groups are added or skipped depending on the superinvite, lodging
     * and referee modules, the registration form's individual special-food flag, developer context
     * and privileges. Every holder receives the shared supermodel at construction, so supermodel
     * must already exist.
     */
    private void registerSettingsHolders(List<SettingsHolder<?>> settingsHolders) 
    {
        if (cup == null) 
        {
            settingsHolders.add(new OrganizerSettingsHolder(supermodel));
            settingsHolders.add(new OrganizerInvoiceSettingsHolder(supermodel));
            settingsHolders.add(new OrganizerStripeBasicSettingsHolder(supermodel));
            settingsHolders.add(new OrganizerStripeCompanySettingsHolder(supermodel));
            settingsHolders.add(new OrganizerStripePersonalSettingsHolder(supermodel));
            settingsHolders.add(new OrganizerStripeVerificationSettingsHolder(supermodel));
            settingsHolders.add(new OrganizerStripeTOSSettingsHolder(supermodel));


        } else 
        {
            settingsHolders.add(new UsersSettingsHolder(supermodel));
            settingsHolders.add(new UsersArenaSettingsHolder(supermodel));
            // The sub-cup users holder is registered only when the cup has two or more sub-cups.
            if (cup.getSubCups().size() > 1) 
            {
                settingsHolders.add(new UsersSubCupSettingsHolder(supermodel));
            }
            settingsHolders.add(new CupGeneralSettingsHolder(supermodel));
            settingsHolders.add(new CupInfoSettings(supermodel));
            settingsHolders.add(new EditionGeneralSettingsHolder(supermodel));
            settingsHolders.add(new CupCupmunitySettingsHolder(supermodel)); 
            settingsHolders.add(new CupDemoSettingsHolder(supermodel)); 
            settingsHolders.add(new CustomerLicensePriceSettingsHolder(supermodel));
            settingsHolders.add(new CustomerAppPriceSettingsHolder(supermodel));
            settingsHolders.add(new CustomerLiveLicensePriceSettingsHolder(supermodel));
            settingsHolders.add(new CustomerSMSPriceSettingsHolder(supermodel));
            settingsHolders.add(new CustomerTransactionFeePriceSettingsHolder(supermodel));
            settingsHolders.add(new CustomerPriceCommentSettingsHolder(supermodel));
            settingsHolders.add(new CustomerExtraPriceSettingsHolder(supermodel));
            settingsHolders.add(new CupLanguageSettingsHolder(supermodel));
            settingsHolders.add(new CupPrivacyPolicySettingsHolder(supermodel));
            settingsHolders.add(new CupAddressSettingsHolder(supermodel));
            settingsHolders.add(new CupPrintSettingsHolder(supermodel));
            settingsHolders.add(new CupModulesSettingsHolder(supermodel));
            settingsHolders.add(new CupBotCommentSettingsHolder(supermodel));
            settingsHolders.add(new CupMatchNumberSettingsHolder(supermodel)); 
            settingsHolders.add(new AppGeneralSettingsHolder(supermodel));
            settingsHolders.add(new AppRssSettingsHolder(supermodel));
            settingsHolders.add(new AppAndroidSettingsHolder(supermodel));
            settingsHolders.add(new AppAppleSettingsHolder(supermodel));
            settingsHolders.add(new AppTestSettingsHolder(supermodel));
            settingsHolders.add(new AppSponsorSettingsHolder(supermodel));
            settingsHolders.add(new AppAdvertiserSettingsHolder(supermodel));
            settingsHolders.add(new AppAdvertiserBannerParentSettingsHolder(supermodel));
            settingsHolders.add(new AppAdvertiserOfferParentSettingsHolder(supermodel));
            settingsHolders.add(new AppAdvertiserPushesParentSettingsHolder(supermodel));
            settingsHolders.add(new AppAdvertiserBannerSettingsHolder(supermodel));
            settingsHolders.add(new AppAdvertiserOfferSettingsHolder(supermodel));
            settingsHolders.add(new AppAdvertiserLocationParentSettingsHolder(supermodel));
            settingsHolders.add(new AppAdvertiserLocationSettingsHolder(supermodel));
            settingsHolders.add(new AppAdvertiserLocationAdressSettingsHolder(supermodel));
            settingsHolders.add(new AppAdvertiserPushesSettingsHolder(supermodel));
            settingsHolders.add(new QRCodeSettingsHolder(supermodel));
            settingsHolders.add(new FacebookSettingsHolder(supermodel));
            settingsHolders.add(new CupWebLinkSettingsHolder(supermodel));
            settingsHolders.add(new CupWebStartPageSettingsHolder(supermodel));
            settingsHolders.add(new CupWebsiteSettingsHolder(supermodel));
            settingsHolders.add(new FacebookAppSettingsHolder(supermodel));
            settingsHolders.add(new TournamentExternalResultsUrlSettingsHolder(supermodel));
            // With the superinvite module enabled, the classic registration-form holders are left
            // out, as are the economy, discount, team-type and association groups below.
            if (!usesModule(Cup.Modules.superinvite)) 
            {
                settingsHolders.add(new RegClubFormTeamCountSettingsHolder(supermodel));
                settingsHolders.add(new RegClubFormAutoApproveSettingsHolder(supermodel));
                settingsHolders.add(new RegClubFormAssociationRegisterSettingsHolder(supermodel));
                settingsHolders.add(new RegClubFormInfoSettingsHolder(supermodel));
                settingsHolders.add(new RegClubFormContractSettingsHolder(supermodel));
                settingsHolders.add(new RegClubFormProductsSettingsHolder(supermodel));
            }
            settingsHolders.add(new RegClubFormSuperInviteSettingsHolder(supermodel));
            settingsHolders.add(new RegClubFormSportwaySettingsHolder(supermodel));
            if (!usesModule(Cup.Modules.superinvite)) 
            {
                settingsHolders.add(new RegistrationNoticeSettingsHolder(supermodel));
                settingsHolders.add(new OldRegClubFormSettingsHolder(supermodel));
                settingsHolders.add(new RegClubEditFormSettingsHolder(supermodel));
                settingsHolders.add(new ArrivalInfoSettingsHolder(supermodel));
                settingsHolders.add(new TeamleaderFormSettingsHolder(supermodel));
                settingsHolders.add(new EconomyInfoSettingsHolder(supermodel));
                settingsHolders.add(new CupInvoiceSettingsHolder(supermodel));
                settingsHolders.add(new CupInvoiceDueNoticeSettingsHolder(supermodel));
                settingsHolders.add(new CupInvoicePaymentInfoSettingsHolder(supermodel));
                settingsHolders.add(new CupStripeFeeSettingsHolder(supermodel));
                settingsHolders.add(new CupStripeStatementDescriptorSettingsHolder(supermodel));
                settingsHolders.add(new PaymentSettingsHolder(supermodel));
                settingsHolders.add(new EconomyDueSettingsHolder(supermodel));
                settingsHolders.add(new EconomyOtherDueSettingsHolder(supermodel));
                settingsHolders.add(new EconomyDownPaymentDueSettingsHolder(supermodel));
                settingsHolders.add(new EconomyOCRNumbersSettingsHolder(supermodel));
                settingsHolders.add(new EconomyBookkeepingInfoSettingsHolder(supermodel));
                settingsHolders.add(new EconomyBookkeepingSeriesSettingsHolder(supermodel));
                settingsHolders.add(new EconomyBookkeepingAccountSettingsHolder(supermodel));
                settingsHolders.add(new EconomyBookkeepingVATAccountSettingsHolder(supermodel));
                settingsHolders.add(new EconomyBookkeepingPaymentAccountSettingsHolder(supermodel));
                settingsHolders.add(new EconomyBookkeepingWriteoffAccountSettingsHolder(supermodel));

                settingsHolders.add(new RegistrationQuestionsSettingsHolder(supermodel));
                settingsHolders.add(new RegistrationQuestionsOptionsSettingsHolder(supermodel));
                settingsHolders.add(new RegistrationQuestionConsentSettingsHolder(supermodel));


                settingsHolders.add(new BigClubDiscountsSettingsHolder(supermodel));
                settingsHolders.add(new BigClubTeamDiscountsSettingsHolder(supermodel));
                settingsHolders.add(new ManifestBigClubTeamDiscountsSettingsHolder(supermodel));
                settingsHolders.add(new ClubTeamsDiscountsSettingsHolder(supermodel));
                settingsHolders.add(new FirstTeamsDiscountsSettingsHolder(supermodel));
                settingsHolders.add(new CategoryLodgingDiscountsSettingsHolder(supermodel));
                settingsHolders.add(new LodgingCategoryDiscountsSettingsHolder(supermodel));
                settingsHolders.add(new LodgingTeamTypeDiscountsSettingsHolder(supermodel));
                settingsHolders.add(new TeamTypeDiscountsSettingsHolder(supermodel));
                settingsHolders.add(new CategoryNoLodgingDiscountsSettingsHolder(supermodel));
                settingsHolders.add(new DepositDiscountsSettingsHolder(supermodel));
                settingsHolders.add(new FreeLodgingDiscountsSettingsHolder(supermodel));
                settingsHolders.add(new FreeProductsDiscountsSettingsHolder(supermodel));
                settingsHolders.add(new NationClubDiscountsSettingsHolder(supermodel));
                settingsHolders.add(new NameClubDiscountsSettingsHolder(supermodel));
                settingsHolders.add(new CouponDiscountsSettingsHolder(supermodel));
                settingsHolders.add(new NFreeProductsDiscountsSettingsHolder(supermodel));
                settingsHolders.add(new TimeLodgingDiscountsSettingsHolder(supermodel));
                settingsHolders.add(new TimeProductDiscountsSettingsHolder(supermodel));
                settingsHolders.add(new TimeTeamDiscountsSettingsHolder(supermodel));
                settingsHolders.add(new EveryNthLodgingFreeDiscountSettingsHolder(supermodel));
                settingsHolders.add(new AssociationRegisterDiscountsSettingsHolder(supermodel));



            }

            settingsHolders.add(new CategoriesSettingsHolder(supermodel));
            settingsHolders.add(new CategoriesAdvancedSettingsHolder(supermodel));
            if (!usesModule(Cup.Modules.superinvite)) 
            {
                settingsHolders.add(new AssociationsSettingsHolder(supermodel));
                settingsHolders.add(new CategoriesAssociationSettingsHolder(supermodel));
            }


            // The registration form is read here only for its individual special-food flag, which
            // picks between the two food-related holder sets inside the lodging branches.
            RegClubForm<?> form = RegClubFormImpl.getForm(edition, subcup);

            settingsHolders.add(new PlayerFormSettingsHolder(supermodel));


            settingsHolders.add(new PlayerQuestionsSettingsHolder(supermodel));
            settingsHolders.add(new PlayerQuestionsOptionsSettingsHolder(supermodel));
            settingsHolders.add(new PlayerQuestionConsentSettingsHolder(supermodel));

            settingsHolders.add(new CategoryOverageSettingsHolder(supermodel));

            // Without the lodging module, neither the lodging, booking-group and transport holders
            // nor, further down, the products holders are registered.
            if (usesModule(Cup.Modules.lodging)) 
            {
                // Exactly one food variant is registered per cup: the shared special-food holder
                // when individual special food is off, and the meal-alternative and individual
                // form holders below when it is on.
                if (!form.useIndividualSpecialFood().isTrue()) 
                {
                    settingsHolders.add(new SpecialFoodSettingsHolder(supermodel));
                }
                settingsHolders.add(new LodgingFormSettingsHolder(supermodel));

                settingsHolders.add(new DeprecatedLodgingFormSettingsHolder(supermodel));
                settingsHolders.add(new DeprecatedRegClubFormSettingsHolder(supermodel));
                settingsHolders.add(new LodgingAlternativesSettingsHolder(supermodel));
                settingsHolders.add(new LodgingAlternativesAdvancedSettingsHolder(supermodel));

                settingsHolders.add(new LodgingAlternativesDescriptionSettingsHolder(supermodel));
                settingsHolders.add(new LodgingAlternativesExtraParentSettingsHolder(supermodel));
                settingsHolders.add(new LodgingAlternativesExtraSettingsHolder(supermodel));
                settingsHolders.add(new BookingGroupSettingsHolder(supermodel));
                settingsHolders.add(new BookingGroupAdvancedSettingsHolder(supermodel));
                settingsHolders.add(new BookingGroupDormsSettingsHolder(supermodel));
                settingsHolders.add(new BookingGroupIntervalsSettingsHolder(supermodel));
                settingsHolders.add(new BookingGroupAlternativeStockSettingsHolder(supermodel));
                settingsHolders.add(new BookingGroupAlternativePriceSettingsHolder(supermodel));
                settingsHolders.add(new BookingGroupAlternativeDownPaymentSettingsHolder(supermodel));
                settingsHolders.add(new TransportAlternativesSettingsHolder(supermodel));
            }

            settingsHolders.add(new LodgingPersonQuestionsSettingsHolder(supermodel));
            settingsHolders.add(new LodgingPersonQuestionsOptionsSettingsHolder(supermodel));
            settingsHolders.add(new LodgingPersonQuestionConsentSettingsHolder(supermodel));



            if (!usesModule(Cup.Modules.superinvite)) 
            {
                settingsHolders.add(new TeamTypesSettingsHolder(supermodel));
                settingsHolders.add(new TeamTypesDescriptionSettingsHolder(supermodel));
                settingsHolders.add(new TeamTypesTOSSettingsHolder(supermodel));
            }
            if (usesModule(Cup.Modules.lodging)) 
            {
                if (form.useIndividualSpecialFood().isTrue()) 
                {
                    settingsHolders.add(new MealAlternativesSettingsHolder(supermodel));
                    settingsHolders.add(new IndividualSpecialFoodFormSettingsHolder(supermodel));
                }
                settingsHolders.add(new ProductsSettingsHolder(supermodel));
                settingsHolders.add(new ProductVariantsSettingsHolder(supermodel));
                settingsHolders.add(new ProductInfoSettingsHolder(supermodel));
            }

            // Edition-day holders are skipped for exactly one cup id, checked on the cup held by
            // the global Context rather than on this dialog's cup field.
            if (Context.getContext().getCup().getId() != 515) 
            {
                settingsHolders.add(new EditionDaySettingsHolder(supermodel));
                settingsHolders.add(new EditionDaysVerifiedSettingsHolder(supermodel));
            }

            // Area, location and dorm holders appear only when the global context reports a
            // developer context.
            if (Context.getContext().isDeveloperContext()) 
            {
                settingsHolders.add(new AreaSettingsHolder(supermodel));
                settingsHolders.add(new LocationSettingsHolder(supermodel));
                settingsHolders.add(new LocationTypeSettingsHolder(supermodel));
                settingsHolders.add(new LocationAddressSettingsHolder(supermodel));
                settingsHolders.add(new LodgingSettingsHolder(supermodel));
                settingsHolders.add(new DormsSettingsHolder(supermodel));
            }

            settingsHolders.add(new StageTemplateSettingsHolder(supermodel));
            settingsHolders.add(new StageTransitionSettingsHolder(supermodel));
            settingsHolders.add(new TeamSpreadSettingsHolder(supermodel));
            settingsHolders.add(new TeamOrderSettingsHolder(supermodel));

            settingsHolders.add(new ScheduleTabSettingsHolder(supermodel));
            settingsHolders.add(new MatchLengthSettingsHolder(supermodel));
            settingsHolders.add(new PeriodLengthSettingsHolder(supermodel));
            settingsHolders.add(new RestSettingsHolder(supermodel));
            settingsHolders.add(new AutoScheduleSettingsHolder(supermodel));
            settingsHolders.add(new PlayoffAutoScheduleSettingsHolder(supermodel));
            settingsHolders.add(new GroupAutoScheduleSettingsHolder(supermodel));
            settingsHolders.add(new EditionArrivalDelaySettingsHolder(supermodel));
            settingsHolders.add(new EditionTeamDependencySettingsHolder(supermodel));

            settingsHolders.add(new ScheduleRuleSettingsHolder(supermodel));
            settingsHolders.add(new QualityScheduleRuleSettingsHolder(supermodel));
            settingsHolders.add(new LocationScheduleRuleSettingsHolder(supermodel));
            settingsHolders.add(new TimeRuleIntervalSettingsHolder(supermodel));
            settingsHolders.add(new TimeScheduleRuleSettingsHolder(supermodel));
            settingsHolders.add(new PartilleScheduleRuleSettingsHolder(supermodel));
            settingsHolders.add(new PartilleRuleIntervalSettingsHolder(supermodel)); 
            settingsHolders.add(new ConferenceScheduleRulesParentSettingsHolder(supermodel)); 
            settingsHolders.add(new ConferenceScheduleRulesSettingsHolder(supermodel)); 

            settingsHolders.add(new FieldSettingsHolder(supermodel));
            settingsHolders.add(new CapabilitiesSettingsHolder(supermodel));

            settingsHolders.add(new RoundTemplateSettingsHolder(supermodel));
            settingsHolders.add(new MatchesSettingsHolder(supermodel));
            settingsHolders.add(new BronzeMatchSettingsHolder(supermodel));
            settingsHolders.add(new NoResultsSettingsHolder(supermodel));
            settingsHolders.add(new PointsSettingHolder(supermodel));
            settingsHolders.add(new GoalSettingsHolder(supermodel));
            settingsHolders.add(new ResultOrderSettingsHolder(supermodel));
            settingsHolders.add(new WinbySettingsHolder(supermodel));



            // Mail template holders are hidden under superinvite unless the current user passes
            // HierarchyGuard.isGod(), which restores them regardless of the module.
            if (!usesModule(Cup.Modules.superinvite) || HierarchyGuard.isGod()) 
            {
                settingsHolders.add(new ConfirmationMailSettingsHolder(supermodel));
                settingsHolders.add(new PaymentRegisteredMailSettingsHolder(supermodel));
                settingsHolders.add(new TeamsApprovedMailSettingsHolder(supermodel));
                settingsHolders.add(new PreminderMailSettingsHolder(supermodel));
            }

            settingsHolders.add(new RefereeConfirmationSettingsHolder(supermodel));
            settingsHolders.add(new RefereeApprovalSettingsHolder(supermodel));            
            settingsHolders.add(new RefereeReviewSettingsSettingsHolder(supermodel));
            settingsHolders.add(new RefereeReviewSettingsTitleSettingsHolder(supermodel));
            settingsHolders.add(new InboxSettingsHolder(supermodel));

            // The referee form, position, cost, license, question, district and register holders
            // appear only when the cup uses the referee module.
            if (usesModule(Cup.Modules.referee)) 
            {
                settingsHolders.add(new RefereeFormSettingsHolder(supermodel));
                settingsHolders.add(new RefereePositionsSettingsHolder(supermodel));
                settingsHolders.add(new RefereeCostsSettingsHolder(supermodel));
                settingsHolders.add(new RefereeLicensesSettingsHolder(supermodel));
                settingsHolders.add(new RefereeLicensesAdvancedSettingsHolder(supermodel));
                settingsHolders.add(new RefereeQuestionsSettingsHolder(supermodel));
                settingsHolders.add(new RefereeQuestionsOptionsSettingsHolder(supermodel));
                settingsHolders.add(new RefereeQuestionConsentSettingsHolder(supermodel));
                settingsHolders.add(new DistrictsSettingsHolder(supermodel));
                settingsHolders.add(new RefereeRegisterSettingsHolder(supermodel));
            }
        }
    }

    /**
     * Static, so it can be used with a SuperModel alone. In both modes the model-provided sidebar
     * holders come first. Organizer mode then adds three Stripe sidebar holders. Cup mode adds
     * admin pricing, organizer and demo entries only for users passing isGod, then the fixed list
     * of validation and information sidebars. The mode is decided from supermodel.getCup(), not
     * from a dialog field.
     */
    public static void registerSidebarSettingsHolders(SuperModel supermodel, List<SidebarSettingsHolder> sidebarSettingsHolders) 
    {
        if (supermodel.getCup() == null) 
        {
            //Add the models
            sidebarSettingsHolders.addAll(supermodel.getModelSidebarSettingsHolders()); 
            sidebarSettingsHolders.add(new OrganizerStripeCompanyPostalSidebarSettingsHolder(supermodel));
            sidebarSettingsHolders.add(new OrganizerStripePersonalPostalSidebarSettingsHolder(supermodel));
            sidebarSettingsHolders.add(new OrganizerStripeBirthdateSidebarSettingsHolder(supermodel));

        } else 
        {
            //Add the models
            sidebarSettingsHolders.addAll(supermodel.getModelSidebarSettingsHolders()); 

            if (HierarchyGuard.isGod()) 
            {
                sidebarSettingsHolders.add(new CustomerPriceSidebarSettingsHolder(supermodel));
                sidebarSettingsHolders.add(new CustomerPriceComputeSidebarSettingsHolder(supermodel));
                sidebarSettingsHolders.add(new CustomerPriceComputeRealSidebarSettingsHolder(supermodel));
                sidebarSettingsHolders.add(new OrganizerSidebarSettingsHolder(supermodel));
                sidebarSettingsHolders.add(new DemoSidebarSettingsHolder(supermodel));
            }
            sidebarSettingsHolders.add(new CupCurrencySidebarSettingsHolder(supermodel));
            sidebarSettingsHolders.add(new OCRSettingsSidebarSettingsHolder(supermodel));
            sidebarSettingsHolders.add(new OCRInvoiceSettingsSidebarSettingsHolder(supermodel));

            sidebarSettingsHolders.add(new StageRemovedSidebarSettingsHolder(supermodel)); 
            sidebarSettingsHolders.add(new StageSubCupRemovedSidebarSettingsHolder(supermodel));
            sidebarSettingsHolders.add(new StageModelSidebarSettingsHolder(supermodel));

            sidebarSettingsHolders.add(new EditionDaySidebarSettingsHolder(supermodel));    
            sidebarSettingsHolders.add(new EditionDayLodgingAlternativeSidebarSettingsHolder(supermodel));    
            sidebarSettingsHolders.add(new DuplicateEditionDaySidebarSettingsHolder(supermodel));    
            sidebarSettingsHolders.add(new NoEditionDaysSidebarSettingsHolder(supermodel));
            sidebarSettingsHolders.add(new UsersSidebarSettingsHolder(supermodel));
            sidebarSettingsHolders.add(new LodgingAlternativeHasBookingsSidebarSettingsHolder(supermodel));
            sidebarSettingsHolders.add(new LodgingAlternativeNoMustApplyInformationHolder(supermodel));
            sidebarSettingsHolders.add(new NoStageTransitionsSidebarSettingsHolder(supermodel));
            sidebarSettingsHolders.add(new PlayerOverageSidebarSettingsHolder(supermodel));
            sidebarSettingsHolders.add(new PaymentSettingsSidebarSettingsHolder(supermodel));
            sidebarSettingsHolders.add(new ProductVariantHasBookingsSidebarSettingsHolder(supermodel)); 
            sidebarSettingsHolders.add(new RefereePositionsSidebarSettingsHolder(supermodel));
            sidebarSettingsHolders.add(new MatchPauseLengthSidebarSettingsHolder(supermodel));
            sidebarSettingsHolders.add(new ResultOrderSidebarSettingsHolder(supermodel));
            sidebarSettingsHolders.add(new RoundCountSidebarSettingsHolder(supermodel));
            sidebarSettingsHolders.add(new PointsSidebarSettingsHolder(supermodel));
            sidebarSettingsHolders.add(new OldEditionSidebarSettingsHolder(supermodel));
            sidebarSettingsHolders.add(new MaxApprovedTeamCountIncreasedSidebarSettingsHolder(supermodel));
            sidebarSettingsHolders.add(new MaxRegisteredTeamCountIncreasedSidebarSettingsHolder(supermodel));
            sidebarSettingsHolders.add(new MaxApprovedTeamCountDecreasedSidebarSettingsHolder(supermodel));
            sidebarSettingsHolders.add(new MaxRegisteredTeamCountDecreasedSidebarSettingsHolder(supermodel));
            sidebarSettingsHolders.add(new AutomaticStandbySidebarSettingsHolder(supermodel));
            sidebarSettingsHolders.add(new ArrivalPerTeamSidebarSettingsHolder(supermodel));     
            sidebarSettingsHolders.add(new SuperinviteUrlSidebarSettingsHolder(supermodel));  

            sidebarSettingsHolders.add(new BookingGroupDoubleLodgingSidebarSettingsHolder(supermodel));
        }

    }

    /**
     * Blank slates exist only in cup mode. The registration, products, team-type, referee and mail
     * slates are skipped when the cup uses superinvite, while the draw and schedule slates are
     * always added for a cup.
     */
    private void registerSettingsBlankSlates(List<SettingsBlankSlate> settingsBlankSlates) 
    {
        if (cup != null) 
        {
            if (!usesModule(Cup.Modules.superinvite)) 
            {
                settingsBlankSlates.add(new RegmanInfoBlankSlate(supermodel));
                settingsBlankSlates.add(new RegmanInfoSimpleNoLodgingBlankSlate(supermodel));
                settingsBlankSlates.add(new ProductsBlankSlate(supermodel));
                settingsBlankSlates.add(new TeamTypesBlankSlate(supermodel));
                settingsBlankSlates.add(new RefereeFormBlankSlate(supermodel));
            }
            settingsBlankSlates.add(new LottningBlankSlate(supermodel));
            settingsBlankSlates.add(new ScheduleBlankSlate(supermodel));
            if (!usesModule(Cup.Modules.superinvite)) 
            {
                settingsBlankSlates.add(new MailsBlankSlate(supermodel));  
            }

        }
    }

    /**
     * Returns false whenever there is no cup, so organizer mode counts every module as unused.
     */
    private boolean usesModule(Cup.Modules mod) {
        if (cup != null) 
        {
            return cup.uses(mod);
        }
        return false;
    }

    /**
     * Builds the whole dialog body. Order matters: the SuperModel is created first because every
     * holder takes it in its constructor, the sidebar shell before the holders' link listeners,
     * and holder and slate lists before the tree that uses them as input. title, content and
     * topContent are created after the tree's selection listener is attached, so no selection may
     * happen until this method has finished; init performs the first one. The method returns null
     * because its controls are attached to the parent directly.
     */
    protected Control createDialogArea(Composite parent) 
    {
        createTopSeparator(parent);

        supermodel = new SuperModel(cup, edition, subcup, organizer);
        // Every model change re-runs validation, which updates the save button and header message,
        // then refreshes the tree labels. The disposed check avoids touching the tree after the
        // dialog's widgets are gone.
        supermodel.addListener(new ModelChangeAdapter<ITemplate>() {

            public void modelChanged() 
            {
                SettingsDialog.this.validateModels();

                if (!SettingsDialog.this.navigation.getControl().isDisposed()) 
                {
                    SettingsDialog.this.navigation.refresh();
                }

            }
        });

        sidebarShell = new SidebarShell(supermodel);

        // Sidebar links carry a target path as their label and, in event.data, a collection of
        // templates. The handler clears the text filter so the target is not hidden, expands its
        // ancestors, selects it (which shows that path), and then selects the given templates in
        // the path's viewer when one exists.
        sidebarShell.setHyperLinkListener(new HyperlinkAdapter() {
            public void linkActivated(HyperlinkEvent event) 
            {

                filter.reset();

                for (String item : getParents(event.getLabel())) 
                {
                    navigation.setExpandedState(item, true);
                }

                navigation.setSelection(new StructuredSelection(event.getLabel()));
                if (templateViewers.containsKey(event.getLabel())) 
                {
                    // The data is cast without a type check, so a link to a path that has a
                    // template viewer must supply a collection of templates.
                    Collection<? extends ITemplate> selection = (Collection<? extends ITemplate>) event.data;

                    templateViewers.get(event.getLabel()).viewer.setSelection(new StructuredSelection(new ArrayList<Object>(selection)));
                }

            };
        });

        settingsHolders = new ArrayList<SettingsHolder<?>>();

        registerSettingsHolders(settingsHolders);

        for (final SettingsHolder<?> settingsHolder : settingsHolders) 
        {
            // Lets the holder attach itself to the shared supermodel before any UI is built;
            // building models and UI happens later, per path, on first display.
            settingsHolder.register(supermodel);

            // State or selection changes inside a holder refresh only that holder's tree node, so
            // its label can reflect the new state without reloading the whole tree.
            settingsHolder.registerStateListener(new IObjectStateListener() {

                @Override
                public void stateChanged(String key, Map obj) {

                    navigation.refresh(settingsHolder.getPath());

                }

                @Override
                public void selectionChanged(Collection selection) {
                    navigation.refresh(settingsHolder.getPath()); 
                }
            });




            // Same navigation as the sidebar link handler, but the template selection is applied
            // only when event.data actually is a collection, so links without data just move to
            // the path.
            settingsHolder.registerHyperlinkListener(new HyperlinkAdapter() { 

                @Override
                public void linkActivated(HyperlinkEvent event) 
                {

                    filter.reset();

                    for (String item : getParents(event.getLabel())) 
                    {
                        navigation.setExpandedState(item, true);
                    }

                    navigation.setSelection(new StructuredSelection(event.getLabel()));
                    if (templateViewers.containsKey(event.getLabel())) 
                    {
                        if (event.data instanceof Collection<?>) {
                            Collection<? extends ITemplate> selection = (Collection<? extends ITemplate>) event.data;
                            templateViewers.get(event.getLabel()).viewer.setSelection(new StructuredSelection(new ArrayList<Object>(selection)));
                        }
                    }

                };

            });




        }

        sidebarSettingsHolders = new ArrayList<SidebarSettingsHolder>();
        registerSidebarSettingsHolders(supermodel, sidebarSettingsHolders);

        // Each sidebar holder gets a manager bound to the sidebar shell whose validateModels calls
        // back into this dialog.
        for (SidebarSettingsHolder settingsHolder : sidebarSettingsHolders) 
        {
            register(settingsHolder);
        }

        settingsBlankSlates = new ArrayList<SettingsBlankSlate>();
        registerSettingsBlankSlates(settingsBlankSlates);

        //Remove blankslates without permission
        for (SettingsBlankSlate slate : new ArrayList<SettingsBlankSlate>(settingsBlankSlates)) 
        {
            // The loop walks a copy of the list because removing from the list being iterated
            // would throw ConcurrentModificationException. Only slates whose hasPermission returns
            // true stay registered and visible.
            if (!slate.hasPermission()) 
            {
                settingsBlankSlates.remove(slate);
            }
        }


        for (SettingsBlankSlate slate : settingsBlankSlates) 
        {
            slate.register(supermodel);
        }

        // Body layout: a row with a left column (search row plus navigation tree), a vertical
        // separator, and a right column holding the title row, the upper stack for template
        // viewers and the content stack.
        RowGrid rg = new RowGrid(parent, SWT.NONE);
        rg.removeMargins();

        rg.setLayoutData(getBodyGridData());
        rg.setSpacing(0);

        ColumnGrid left = rg.createControl(ColumnGrid.class, SWT.NONE, false, 200);
        left.setMargin(3);
        RowGrid sg = left.createControl(RowGrid.class, SWT.NONE, false);
        CLabel mag = sg.createControl(CLabel.class, SWT.NONE, false);
        final Text t = sg.createControl(Text.class, SWT.BORDER, true);

        final ImageButton ib = sg.createControl(ImageButton.class, SWT.NONE, false);

        // The clear button is enabled only while the search field has text, and each edit passes
        // the current text to the tree filter through an ASyncRunnable instead of calling the
        // filter directly from the listener.
        t.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent event) 
            {
                if (t.getText().length() > 0) 
                {

                    ib.setEnabled(true);
                } else 
                {
                    ib.setEnabled(false);
                }
                new ASyncRunnable() {

                    @Override
                    public void run() 
                    {
                        filter.setQ(t.getText());
                    }
                };
            }
        });

        ib.setImage("images/silk/delete.png");
        ib.setToolTipText(T.T("Sudda"));
        // Clearing the field fires the modify listener above, which disables this button again and
        // resets the tree filter text.
        ib.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) 
            {
                t.setText("");
            }
        });
        ib.setEnabled(false);

        navigation = left.createViewer(TreeViewer.class, SWT.NONE, true, 550);
        navigation.setContentProvider(new SettingsTreeContentProvider());

        navigation.setLabelProvider(new SettingsLabelProvider(supermodel));
        // The tree input is the holders and the slates joined, and the tree's content provider
        // derives the path nodes from them.
        navigation.setInput(Util.join(settingsHolders, settingsBlankSlates));
        // Shows the content for the selected path. It expands the node, sets the title, builds
        // models for the path's slate if there is one, and checks the slate's flag combination. It
        // shows the slate when the slate grabs focus and either was last chosen (or never chosen)
        // or cannot be left; otherwise it shows the holders. Redraw is suspended around the swap
        // and both stacks are laid out afterwards. Exceptions are logged, while Errors are printed
        // and rethrown.
        navigation.addSelectionChangedListener(new SelectionChangedListener<String>() {
            public void selectionChanged(String path) 
            {
                try {
                    if (path == null) 
                    {
                        return;
                    }
                    navigation.setExpandedState(path, true);
                    if (path.contains("/")) 
                    {
                        // The title shows only the last path segment; for "Cup/App/Android" that
                        // is "Android". Each "&" is doubled so the label displays it literally
                        // instead of treating it as a mnemonic marker.
                        title.setText(path.substring(path.lastIndexOf('/') + 1).replace("&", "&&"));
                    } else 
                    {
                        title.setText(path.replace("&", "&&"));
                    }


                    content.setRedraw(false);
                    topContent.setRedraw(false);



                    SettingsBlankSlate blankSlate = getBlankSlateOnPath(path);
                    if (blankSlate != null) 
                    {
                        supermodel.buildModelsFor(blankSlate);
                        // A slate with a contradictory flag combination throws here, which the
                        // catch below logs instead of showing anything.
                        asserBlankSlateStates(blankSlate);
                    }
                    if (blankSlate != null && blankSlate.shouldGrabFocus() && (shouldShowBlankSlate(path) || !blankSlate.maySwitchFrom())) 
                    {
                        showBlankSlate(path);
                    } else 
                    {
                        showSettingsHolders(path);
                    }

                    content.getParent().layout();
                    content.layout();
                    topContent.layout();
                    content.setRedraw(true);
                    topContent.setRedraw(true);

                } catch (Exception e) {
                    Logga.Crash(e); 
                } catch (Error e) {
                    e.printStackTrace();
                    throw e;
                }
            }

        });
        // Two tree filters act together: the text filter driven by the search field, and a slate
        // filter that decides from the supermodel which slate nodes appear.
        filter = new SettingsViewerFilter(navigation);
        navigation.addFilter(filter);
        navigation.addFilter(new SettingsBlankSlateFilter(supermodel, settingsBlankSlates));
        GUI.highlight(left);
        mag.setImage(GUI.loadImage("images/silk/magnifier.png", false)); 

        rg.createControl(Label.class, SWT.VERTICAL | SWT.SEPARATOR, false);
        ColumnGrid cg = rg.createControl(ColumnGrid.class, SWT.NONE, true, 600);
        cg.removeMargins();
        cg.removeSpacing();

        RowGrid titleRow = cg.createControl(RowGrid.class, SWT.NONE, false);
        titleRow.setPack(false);
        titleRow.removeMargins();
        titleRow.removeSpacing();

        // A clickable label in the title row that toggles between a path's blank slate and its
        // settings. Its text, visibility and enablement are set by showBlankSlate and
        // showSettingsHolders.
        slateToggleLink = titleRow.createControl(CLabel.class, SWT.LEFT,
                false, 180);
        ((GridData) slateToggleLink.getLayoutData()).verticalIndent = 4;
        ((GridData) slateToggleLink.getLayoutData()).horizontalIndent = 10;
        slateToggleLink.setText(T.T("Visa introduktion"));
        slateToggleLink.setForeground(GUI.SWTColor(SWT.COLOR_TITLE_BACKGROUND));
        slateToggleLink.setCursor(GUI.getCursor(SWT.CURSOR_HAND));
        slateToggleLink.addMouseListener(new MouseAdapter() {
            public void mouseUp(MouseEvent e) 
            {
                String path = (String) GUI.getSelection(SettingsDialog.this.navigation);
                // A path with no recorded mode counts as showing settings here. The link is
                // visible only when the current path has a slate that allows switching, so
                // showBlankSlate receives a path that has a slate.
                boolean showsSlate = (showBlankSlate.containsKey(path) ? showBlankSlate.get(path) : false );
                SettingsDialog.this.content.setRedraw(false);
                SettingsDialog.this.topContent.setRedraw(false);
                if (showsSlate) 
                {
                    showSettingsHolders(path);
                } else 
                {
                    showBlankSlate(path);
                }

                SettingsDialog.this.content.getParent().layout();
                SettingsDialog.this.content.layout();
                SettingsDialog.this.topContent.layout();
                SettingsDialog.this.content.setRedraw(true);
                SettingsDialog.this.topContent.setRedraw(true);
            }
        });            

        title = titleRow.createControl(CLabel.class, SWT.CENTER, true);
        GUI.setLarge(title);

        // Search/filter row in the title bar. It stays hidden until showSettingsHolders finds a
        // holder with a search or filter predicate on the current path, and it is hidden again
        // whenever a blank slate is shown.
        filterRow = titleRow.createControl(RowGrid.class, SWT.NONE, false, 190);
        filterRow.setPack(false);
        ((GridData) filterRow.getLayoutData()).verticalIndent = 4;
        filterRow.removeMargins();
        filterRow.setVisible(false);

        CLabel label = filterRow.createControl(CLabel.class, SWT.NONE, false);
        label.setText(T.T("Sök/Filter:"));
        GUI.setSmall(label);
        filterCombo = filterRow.createViewer(ComboViewer.class, SWT.BORDER, true);
        // Typing in the combo becomes the search text used by the template viewer's search filter,
        // and the current path's viewer is refreshed so rows are re-filtered at once.
        filterCombo.getCombo().addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) 
            {
                setSearchString(filterCombo.getCombo().getText());
                String path = (String) GUI.getSelection(SettingsDialog.this.navigation);
                TemplateViewer viewer = templateViewers.get(path);
                if (viewer != null) 
                {
                    viewer.viewer.refresh();
                }
            }
        });
        filterCombo.setContentProvider(new ListContentProvider());
        // The combo's entries are FilterPredicates, shown by their names, plus one trailing text
        // entry shown as-is.
        filterCombo.setLabelProvider(new StandardLabelProvider(){

            @Override
            public String getText(Object object) 
            {
                if (object instanceof FilterPredicate) 
                {
                    return ((FilterPredicate)object).getName(); 
                }
                return object.toString();
            }
        }); 

        // Reacts to a selected text entry, which in this list is the trailing no-filter entry: it
        // clears the active predicate, the combo text and the selection, so the viewer goes back
        // to showing all templates.
        filterCombo.addSelectionChangedListener(new SelectionChangedListener<String>() {

            @Override
            public void selectionChanged(String object) 
            {
                if (object != null) 
                {
                    selectedFilter = null;
                    filterCombo.getCombo().setText("");
                    filterCombo.setSelection(new StructuredSelection());
                }
            }
        });

        // Choosing a predicate empties the search text first, so search and filter are not both
        // active, then stores the predicate and refreshes the current path's template viewer.
        filterCombo.addSelectionChangedListener(new SelectionChangedListener<FilterPredicate>() {

            @Override
            public void selectionChanged(FilterPredicate object) 
            {
                if (object != null) 
                {
                    setSearchString("");
                    selectedFilter = object;
                    String path = (String) GUI.getSelection(SettingsDialog.this.navigation);
                    TemplateViewer viewer = templateViewers.get(path);
                    if (viewer != null) 
                    {
                        viewer.viewer.refresh();
                    }
                }
            }
        });

        topContent = cg.createControl(Composite.class, SWT.NONE, false);
        topStack = new StackLayout();
        topStack.marginHeight = 0;
        topStack.marginWidth = 0;
        topContent.setLayout(topStack);

        // Placeholder shown in the upper stack while a blank slate is visible. Reporting a 1x1
        // size keeps the empty upper area from taking vertical space.
        blankSlateTop = new Composite(topContent, 0) {

            @Override
            public Point computeSize(int wHint, int hHint, boolean changed)
            {
                //Don't take up space.
                return new Point(1, 1);
            }

        }; 

        // Lower stack: one scrolled composite per visited path or slate is stacked here, and only
        // the top control is visible. backContent is the empty panel shown before the first
        // selection.
        content = cg.createControl(Composite.class, SWT.NONE, true);
        stack = new StackLayout();
        content.setLayout(stack);
        backContent = new Composite(content, 0);

        stack.topControl = backContent;
        content.layout();

        rg.layout();


        // The sidebar shell is created against the dialog shell and the top separator made by
        // createTopSeparator at the start of this method.
        sidebarShell.createSidebarShell(getShell(), topSeparator);

        String name = "??";
        if (cup == null) 
        {
            name = organizer.getNameString();
        } else
        {
            name = cup.getNameString();
            // With a single sub-cup the header names cup and edition; with several, the sport of
            // this dialog's sub-cup is appended so the user can tell which part is being edited.
            if (edition.getSubCups().size() == 1) 
            {
                this.setMessage(T.T("Inställningar för X Y", cup.getNameString(), edition.getNameString()));
            } else
            {            			
                String sportName = subcup.getSport().getNameString(Context.lang());			
                this.setMessage(T.T("Inställningar för X Y (Z)", cup.getNameString(), edition.getNameString(), sportName));
            }

        }
        getShell().setText(T.T("Inställningar för X - CupManager", name));
        setTitle(T.T("Inställningar"));




        return null;
    }

    /**
     * Pairs of regex and replacement that setSearchString applies in order to loosen the search:
     * letter groups that are spelled or pronounced alike become alternations, whitespace becomes
     * optional whitespace, and a letter followed by a digit allows whitespace between them. The
     * replacements use four backslashes so that, after Java string and replacement escaping, the
     * pattern contains a literal \s*.
     */
    private static final String[][] rules = {
        {"(sch|ch|sh|s|ss|c|z|ck|k|kk)", "(sch|ch|sh|s|ss|c|z|ck|k|kk)" },
        {"(ü|u)", "(ü|u)" },
        {"(ö|ø|o)", "(ö|ø|o)" },
        {"(ä|a|æ|å|aa|ae)", "(ä|a|æ|å|aa|ae)" },
        {"(w|v)", "(w|v)" },
        {"\\s", "\\\\s*"},
        {"([a-zåäö])(\\d)", "$1\\\\s*$2"}, 
        {"(d|b|t)", "(d|b|t)"}, 
        {"(ht|th)", "(ht|th)"}

    };

    /**
     * Turns user text into both a plain search string and a loose regex. Text shorter than three
     * characters after trimming clears both, leaving the pattern ".*.*". For "kod", the first rule
     * turns k into the s/ch/k group, o becomes (ö|ø|o) and d becomes (d|b|t), so the compiled
     * pattern ".*(sch|ch|sh|s|ss|c|z|ck|k|kk)(ö|ø|o)(d|b|t).*" also matches "cot". The rules run
     * on the lower-cased but untrimmed text, so surrounding spaces turn into \s*.
     */
    private void setSearchString(String search)
    {
        search = search.toLowerCase();
        searchString = search.trim();
        if (searchString.length() < 3)
        {
            searchString = "";
            search="";
        }
        for (String[] rule : rules)
        {

            search = search.replaceAll(rule[0], rule[1]);
        }



        compiledSearchString = ".*"+search+".*";
    }

    /**
     * Missing entries default to true, so a path's slate counts as wanted until the user switches
     * that path to its settings.
     */
    public boolean shouldShowBlankSlate(String path) 
    {
        if (!showBlankSlate.containsKey(path)) 
        {
            return true;
        }
        return showBlankSlate.get(path);
    }

    /**
     * Records the slate as the chosen mode for the path, builds the slate's panel on first use,
     * and puts it on top of the content stack. The toggle link reads "show settings" only when the
     * slate may be left and the path has at least one holder. The path must have a registered
     * slate, since slate is dereferenced without a null check.
     */
    private void showBlankSlate(String path) 
    {
        showBlankSlate.put(path, true);
        SettingsBlankSlate slate = getBlankSlateOnPath(path);
        if (!slateControls.containsKey(path)) 
        {
            buildBlankSlateUI(slate);
        }

        //If the slate can switch to the settings.
        if (slate.maySwitchFrom() && (getSettingsHolderOnPath(path).size() > 0)) 
        {
            slateToggleLink.setText(T.T("Visa inställningar"));
            slateToggleLink.setVisible(true);
            slateToggleLink.setEnabled(true);
        } else 
        {
            slateToggleLink.setVisible(false);
            slateToggleLink.setEnabled(false);
        }

        // Slates get a wide inner margin in the content stack; showSettingsHolders sets it back to
        // zero.
        stack.marginWidth = 48;
        stack.marginHeight = 24;
        topStack.topControl = blankSlateTop;
        stack.topControl = slateControls.get(path);

        filterRow.setVisible(false);
        slate.show();

    }

    /**
     * Records settings as the chosen mode for the path and brings its holder panel to the top of
     * both stacks. On the first visit the panel is built; on later visits the shared template
     * viewer is refreshed and its common-settings link re-evaluated. It then updates the slate
     * toggle, moves single-template holders to their first template, shows each holder and fills
     * the filter combo.
     */
    private void showSettingsHolders(String path) 
    {

        showBlankSlate.put(path, false);

        if (!controls.containsKey(path)) 
        {
            buildSettingsHolderUIForPath(path);
        } else if (templateViewers.containsKey(path)) 
        {
            TemplateViewer templateViewer = templateViewers.get(path);

            templateViewer.viewer.refresh();


            //Should the hyperlink be shown? 
            boolean showCommonSettings = true;
            // The link stays enabled only while every permitted holder on the path allows
            // multi-selection, has equal values across its templates and has more than one
            // template. With no permitted holder it stays true.
            for (SettingsHolder<?> holder : getSettingsHolderOnPath(path)) 
            {
                if (holder.hasPermission()) 
                {
                    showCommonSettings = showCommonSettings && !holder.multiIsSelectSingle() && holder.allTemplatesEqual()
                    && (holder.size() > 1);
                }
            }
            if (showCommonSettings && templateViewers.containsKey(path)) 
            {
                System.out.println("Should show the hyperlink on " + path);
                templateViewer.showLink();
            } else 
            {
                templateViewer.hideLink();
            }
        }

        stack.topControl = controls.get(path);
        topStack.topControl = topControls.get(path);
        stack.marginWidth = 0;
        stack.marginHeight = 0;


        //If the settings can switch to blank slate
        SettingsBlankSlate slate = getBlankSlateOnPath(path);
        if (slate != null && slate.maySwitchTo()) 
        {
            slateToggleLink.setText(T.T("Visa introduktion"));
            slateToggleLink.setEnabled(true);
            slateToggleLink.setVisible(true);
        } else 
        {
            slateToggleLink.setVisible(false);
            slateToggleLink.setEnabled(false);
        }

        //Show the search/filter predicates?
        boolean showFilter = false;

        List<Object> filters = new ArrayList<Object>();

        for (SettingsHolder<?> holder : getSettingsHolderOnPath(path)) 
        {
            // Holders that do not work on several templates are pointed at their first template
            // before being shown.
            if (!holder.isMulti()) 
            {
                holder.setFirstTemplate();
            }

            if (holder.hasSearchPredicate()) 
            {
                showFilter = true;
            }

            if (holder.hasFilterPredicates()) 
            {
                filters.addAll(holder.getFilterPredicates());
                showFilter = true;
            }

            holder.show();
        }

        // The filter row is visible when any holder has a search predicate or filter predicates.
        // When there are predicates, a trailing text entry is appended so the user can return to
        // "no filter"; picking it is handled by the text-entry listener on the combo.
        filterRow.setVisible(showFilter);
        if (filters.isEmpty()) 
        {
            filterCombo.setInput(Collections.emptyList());
        } else 
        {
            filters.add(T.T("(Inget filter/Sök)"));
        }
        filterCombo.setInput(filters);


        // Each visit starts with no filter predicate active, while the search text is left as it
        // was.
        selectedFilter = null;
        filterCombo.setSelection(new StructuredSelection());
    }

    /**
     * Builds a slate's scrolled panel inside the content stack and registers it under the slate's
     * path before building, so showBlankSlate can put it on top. The callbacks let the slate
     * either switch its own path to settings (empty path) or navigate the tree elsewhere, and
     * refresh its own tree node.
     */
    private void buildBlankSlateUI(final SettingsBlankSlate slate) 
    {
        ScrolledComposite sc = new ScrolledComposite(content, SWT.BORDER | SWT.V_SCROLL);
        ColumnGrid cg = new ColumnGrid(sc, SWT.NONE);
        sc.setContent(cg);
        slateControls.put(slate.getPath(), sc);
        slate.buildUI(supermodel, cg, new SettingsBlankSlateListener() {

            @Override
            public void showPath(String path) 
            {
                // An empty path means "show my own settings": the panel is swapped in place with
                // redraw suspended. Any other path is expanded and selected in the tree, which
                // triggers the normal selection handling for that path.
                if (path.isEmpty()) 
                {
                    content.setRedraw(false);
                    topContent.setRedraw(false);

                    showSettingsHolders(slate.getPath());
                    content.getParent().layout();
                    content.layout();
                    topContent.layout();
                    content.setRedraw(true);
                    topContent.setRedraw(true);
                } else 
                {
                    for (String item : getParents(path)) 
                    {
                        navigation.setExpandedState(item, true);
                        System.err.println(item);
                    }
                    navigation.setSelection(new StructuredSelection(path));
                }
            }

            @Override
            public void refreshTree() {
                navigation.refresh(slate.getPath());
            }
        });
        GUI.highlight(cg);

    }

    /**
     * Builds, once per path, the upper composite and the scrolled holder panel, registering both
     * in their maps before filling them. Models are built for every holder on the path. The first
     * multi holder that yields a viewer supplies the shared template viewer, using its own viewer
     * when its class has the CustomViewer annotation and a factory viewer over all path holders
     * otherwise. Each holder is then given the viewer; permitted holders build their controls, and
     * search and filter predicates are wired into viewer filters.
     */
    private void buildSettingsHolderUIForPath(final String path) 
    {
        ScrolledComposite sc = new ScrolledComposite(content, SWT.V_SCROLL);
        ColumnGrid cg = new ColumnGrid(sc, SWT.NONE);
        cg.setSpacing(0);
        sc.setContent(cg); 

        // The upper area sizes itself only while it is the visible top control and has children,
        // keeping its natural height between 100 and 330 pixels: a viewer wanting 500 gets 330,
        // and one wanting 40 gets 100. Otherwise it reports 1x1 so hidden or empty paths take no
        // space.
        Composite top = new Composite(topContent, SWT.NONE) {

            @Override
            public Point computeSize(int wHint, int hHint, boolean changed) 
            {
                if (this == topStack.topControl && getChildren().length > 0) 
                {
                    Point p = super.computeSize(wHint, hHint, changed);
                    p.y = Math.min(p.y, 330);
                    p.y = Math.max(p.y, 100);
                    return p;
                } else 
                {
                    //Don't take up any space.
                    return new Point(1, 1);
                }
            }

        };
        top.setLayout(new FillLayout());
        topControls.put(path, top);

        controls.put(path, sc);


        // The holder list is fetched once and reused by the model, viewer and UI loops, so all
        // three see the same holders in the same order.
        final List<SettingsHolder<?>> pathHolders = getSettingsHolderOnPath(path);

        //Build the models       
        for (SettingsHolder<?> holder : pathHolders) {
            supermodel.buildModelsFor(holder);
        }


        // Only multi holders are asked for a viewer, and the loop stops at the first one that
        // returns a viewer, so a path has at most one. That viewer also filters rows through the
        // deciding holder's filter method; non-template rows always pass.
        for (final SettingsHolder<?> holder : pathHolders) {
            if (holder.isMulti()) {
                //Create the viewer 
                TemplateViewer templateViewer = null; 

                if (holder.getClass().getAnnotation(SettingsHolder.CustomViewer.class) != null) {
                    templateViewer = TemplateViewer.fromStructuredViewer(holder.buildTemplateViewer(supermodel, top,
                            new TemplateSelectionChangedListener(path)));
                } else {
                    templateViewer = TemplateViewerFactory.buildTemplateViewer(pathHolders, supermodel, top,
                            new TemplateSelectionChangedListener(path));
                }
                if (templateViewer != null) {
                    templateViewers.put(path, templateViewer);
                    templateViewer.viewer.addFilter(new ViewerFilter() {

                        @Override
                        public boolean select(Viewer viewer, Object parentElement, Object element) 
                        {
                            if (element instanceof ITemplate) {
                                return holder.filter((ITemplate) element);
                            } else {
                                return true;
                            }
                        }
                    });
                    break;
                }

            }
        }

        boolean showCommonSettings = true;
        List<SearchPredicate> predicates = new ArrayList<SearchPredicate>();
        List<FilterPredicate> filters = new ArrayList<FilterPredicate>();

        for (SettingsHolder<?> holder : pathHolders) {


            // Every holder on the path, permitted or not, is given the shared viewer so its
            // template selection can follow the viewer.
            if (templateViewers.containsKey(path)) {
                holder.registerTemplateViewer(templateViewers.get(path).viewer);
            }

            // Holders without permission get no controls and do not affect the common-settings
            // decision, but their predicates are still collected below.
            if (holder.hasPermission()) {
                //Build the controls
                long start = System.currentTimeMillis();
                holder.buildUI(supermodel, cg);
                System.out.println("buildUI took " + (System.currentTimeMillis() - start) + " ms for " + holder.getClass().getSimpleName());

                //Should the hyperlink be shown? 
                showCommonSettings = showCommonSettings && !holder.multiIsSelectSingle()
                        && holder.allTemplatesEqual() && (holder.size() > 1);

            }

            if (holder.hasSearchPredicate()) {
                predicates.add(holder.getSearchPredicate());
            }

            if (holder.hasFilterPredicates()) {
                filters.addAll(holder.getFilterPredicates());
            }
        }

        // Search and filter wiring happens only when the path has a template viewer and at least
        // one predicate or filter. Using the viewer's add action clears both the active filter and
        // the search text.
        if (!filters.isEmpty() || !predicates.isEmpty()) {
            if (templateViewers.containsKey(path)) {

                templateViewers.get(path).addListeners.add(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        selectedFilter = null;
                        setSearchString("");
                    }
                });

                // With a search of two or more characters, non-template rows are hidden and a
                // template stays only if at least one collected search predicate matches it, given
                // both the plain and the compiled search strings. Shorter searches show
                // everything.
                templateViewers.get(path).viewer.addFilter(new ViewerFilter() {

                    @Override
                    public boolean select(Viewer viewer, Object parentElement, Object element)
                    {
                        if (searchString != null && searchString.length() >= 2)
                        {
                            if (element instanceof String)
                            {
                                return false;
                            } else
                            {
                                for (SearchPredicate predicate : predicates) {
                                    if (predicate.matches((ITemplate) element, searchString, compiledSearchString)) {
                                        return true;
                                    }
                                }
                                return false;
                            }
                        } else
                        {
                            return true; 
                        }

                    }
                });

                // While a filter predicate is selected, non-template rows are hidden and templates
                // are kept only when that predicate accepts them.
                templateViewers.get(path).viewer.addFilter(new ViewerFilter() {

                    @Override
                    public boolean select(Viewer viewer, Object parentElement, Object element) {
                        if (selectedFilter == null) {
                            return true;
                        } else if (element instanceof String) {
                            return false;
                        } else {
                            return selectedFilter.filter((ITemplate) element);
                        }
                    }
                });
            }

        }

        if (showCommonSettings && templateViewers.containsKey(path)) {
            System.out.println("Should show the hyperlink on " + path);
            templateViewers.get(path).showLink();
        }

    }

    /**
     * Rejects slate flag combinations the selection logic cannot handle. The accepted (grab focus,
     * may switch to, may switch from) triples are TTT, TTF, FTT and FFT. Grabbing focus requires
     * that the slate may be switched to, at least one switch direction must be allowed, and a
     * slate that does not grab focus must allow switching away from it.
     */
    private void asserBlankSlateStates(SettingsBlankSlate blankSlate) {
        if (blankSlate.shouldGrabFocus() && !blankSlate.maySwitchTo()) 
        {
            throw new RuntimeException(blankSlate + " retainFocus = true AND canAcceptFocus = false!");
        }

        if (!blankSlate.maySwitchTo() && !blankSlate.maySwitchFrom()) 
        {
            throw new RuntimeException(blankSlate + " canReleaseFocus = false AND canAcceptFocus = false!");
        }

        if (!blankSlate.shouldGrabFocus() && !blankSlate.maySwitchFrom()) 
        {
            throw new RuntimeException(blankSlate + " retainFocus = false AND canReleaseFocus = false!");
        }

    }

    /**
     * Binds a sidebar holder to the sidebar shell through a manager whose validateModels runs this
     * dialog's validation, so changes reported by sidebar entries update the save button and
     * header.
     */
    private void register(SidebarSettingsHolder settingsHolder) 
    {

        settingsHolder.setManager(new SidebarManagerImpl(settingsHolder, sidebarShell) {

            @Override
            public void validateModels() {
                SettingsDialog.this.validateModels();
            }
        });
    }

    /**
     * Does nothing until the OK button exists and while it is disposed. Otherwise saving is
     * allowed only when the supermodel can manifest and no sidebar manager is locked. The header
     * shows the first visible entry of the most severe type, in the order error, warning,
     * question, information, with a count suffix when there are several; for example three errors
     * show the first error's text followed by " (1 av 3 fel)". With no visible entries it shows
     * the default settings message.
     */
    public void validateModels() 
    {
        if ((getButton(IDialogConstants.OK_ID) != null)  && (!getButton(IDialogConstants.OK_ID)
                .isDisposed())) {

            getButton(IDialogConstants.OK_ID).setEnabled(supermodel.canManifest() && 
                    !sidebarShell.hasLockedManagers());

            HashListMap<SidebarTypes, SidebarSettingsHolder> visibleSidebarSettingsHolders = sidebarShell
            .getVisibleSidebarSettingsHolders();
            if (visibleSidebarSettingsHolders.flatSize() == 0) {
                setMessage(T.T("Utgåvans och turneringens inställningar"));
            } else {
                String message = "";
                if (!visibleSidebarSettingsHolders.get(SidebarTypes.error).isEmpty()) {
                    SidebarSettingsHolder cause = visibleSidebarSettingsHolders.get(SidebarTypes.error).get(0);
                    message = cause.getMessage();
                    if (visibleSidebarSettingsHolders.size(SidebarTypes.error) > 1) {
                        message += " (1 av " + visibleSidebarSettingsHolders.size(SidebarTypes.error) + " fel)";
                    }
                    setMessage(message, IMessageProvider.ERROR);
                } else if (!visibleSidebarSettingsHolders.get(SidebarTypes.warning).isEmpty()) {
                    SidebarSettingsHolder cause = visibleSidebarSettingsHolders.get(SidebarTypes.warning).get(0);
                    message = cause.getMessage();
                    if (visibleSidebarSettingsHolders.size(SidebarTypes.warning) > 1) {
                        message += " (1 av " + visibleSidebarSettingsHolders.size(SidebarTypes.warning)
                        + " varningar)";
                    }
                    setMessage(message, IMessageProvider.WARNING);
                } else if (!visibleSidebarSettingsHolders.get(SidebarTypes.question).isEmpty()) {
                    SidebarSettingsHolder cause = visibleSidebarSettingsHolders.get(SidebarTypes.question).get(0);
                    message = cause.getMessage();
                    if (visibleSidebarSettingsHolders.size(SidebarTypes.question) > 1) {
                        message += " (1 av " + visibleSidebarSettingsHolders.size(SidebarTypes.question)
                        + " frågor)";
                    }
                    setMessage(message, IMessageProvider.INFORMATION);
                } else if (!visibleSidebarSettingsHolders.get(SidebarTypes.information).isEmpty()) {
                    SidebarSettingsHolder cause = visibleSidebarSettingsHolders.get(SidebarTypes.information)
                    .get(0);
                    message = cause.getMessage();
                    if (visibleSidebarSettingsHolders.size(SidebarTypes.information) > 1) {
                        message += " (1 av " + visibleSidebarSettingsHolders.size(SidebarTypes.information)
                        + ")";
                    }
                    setMessage(message, IMessageProvider.INFORMATION);
                }

            }
        }
    }

    /**
     * Only the OK button returns true; every other button id returns false.
     */
    @Override
    protected boolean doPrepare(int buttonId) 
    {
        if (buttonId == IDialogConstants.OK_ID) 
        {
            return true;
        }
        return false;
    }

    protected void createButtonsForButtonBar(final org.eclipse.swt.widgets.Composite parent) 
    {
        createButton(parent, IDialogConstants.OK_ID, T.T("   Spara alla ändringar   "), false);
        createButton(parent, IDialogConstants.CANCEL_ID, T.T("Avbryt"), false);
    }

    /**
     * Opens the dialog on defaultPath by expanding each ancestor first, then selecting the path,
     * which runs the tree's selection handling.
     */
    protected void init() {
        for (String item : getParents(defaultPath)) {
            navigation.setExpandedState(item, true);
            System.err.println(item);
        }
        navigation.setSelection(new StructuredSelection(defaultPath));
    }

    /**
     * Runs after OK in three independent steps, each catching its own exceptions, so a failing
     * notification never keeps supermodel.manifest from running. First the change names are
     * collected and mailed, then demo-status and edition-date changes are reported, and finally
     * the changes are manifested.
     */
    protected void runTask(ProgressListener progress, int taskIndex) {
        final StringBuilder changesSB = new StringBuilder();

        try {

            // The listener ignores progress and, for any confirmation question, returns option 0.
            // It only records each begun step's name, one per line, and the resulting text serves
            // both as the mail body and as the log context if manifesting fails.
            supermodel.getChanges(new ProgressListener() {

                @Override
                public void work(int length) {

                }

                @Override
                public void set(String name, String value) {

                }

                @Override
                public void set(String name, int value) {


                }

                @Override
                public void end(String optionalName) {

                }

                @Override
                public void begin(String name, String description, int expectedLength) {


                    changesSB.append(name + "\n");

                }

                @Override
                public void increase(String name, int value) {

                }

                @Override
                public void message(String group, ProgressListener.ProgressPriority priority, 
                        String message, Serializable value) 
                {
                }

                @Override
                public int confirm(String question, String... options) {
                    return 0;

                }
            });

            System.out.println(changesSB.toString());
            // The mail subject names the organizer in organizer mode or the cup and edition
            // otherwise. It goes to a fixed development address, with the current user's address
            // and the current admin's name as sender details, or an empty name when there is no
            // current admin.
            CupAdmin admin = CupAdmin.getCurrent();
            String name="";
            if (cup == null) 
            {
                name = organizer.getNameString();
            } else
            {
                name=cup.getNameString() + " " + edition.getNameString();
            }
            Mailer
            .me()
            .sendMail(
                    name + " körde SettingsDialog",
                    "Ändringar: \n"+changesSB.toString(),
                    "dev@mail.example",
                    "Dev Team",
                    Context.getContext().getUser().getEmail(), 
                    admin != null ? admin.getNameString() : ""
            );

        } catch (RuntimeException e) {
            Logga.Crash(e);
        } catch (Exception e) {
            Logga.Crash(e);
        }

        // Builds a second report only for demo-flag changes on the cup model and for changed
        // edition days, which are listed as day/month year. The flag is set only when one of these
        // changes is found, and the report is then mailed to a fixed sales address.
        try {
            // Notify about changed demo status and edition dates

            StringBuilder sb = new StringBuilder();





            boolean doEmailStefan = false;
            CupModel model = supermodel.cupModel();
            // Only a changed cup model with at least one current template is inspected, and the
            // first template's values are used in the report.
            if (model != null && model.isChanged()) {
                List<CupModel.CupTemplate> current = model.getCurrent(true);
                CupModel.CupTemplate t = Util.first(current);
                if (t != null) 
                {
                    if (model.isChanged("cupIsDemo")) 
                    { 
                        sb.append("* Cupens demo-status ändrades till " +  ((t.cupIsDemo) ? ("DEMO"):("INTE DEMO")) + " \n");
                        doEmailStefan = true;
                    }
                    if (model.isChanged("editionIsDemo")) 
                    {                        
                        sb.append("* Utgåvans ("+ edition.getNameString() +") demo-status ändrades till " +  ((t.cupIsDemo) ? ("DEMO"):("INTE DEMO"))  + " \n");
                        doEmailStefan = true;
                    }
                }
            }

            EditionDaysModel edmodel = supermodel.editionDayModel();
            if (edmodel != null && edmodel.isChanged()) {
                List<EditionDaysModel.EditionDayTemplate> edt = edmodel.getCurrent(true);
                sb.append("* Nya datum: \n");                
                for (EditionDaysModel.EditionDayTemplate et : edt) 
                {
                    sb.append("- * "+et.day+"/"+et.month+"  " + et.year + " \n");
                    doEmailStefan = true; 
                }
            }


            if (doEmailStefan) {
                CupAdmin admin=CupAdmin.getCurrent();
                Mailer.me()
                .sendMail(
                        "Ändring i " + cup.getNameString() + " " + edition.getNameString() + "",
                        "Ändringar gjorda av " + admin.getNameString() +" (" + admin.getUser().getEmail()+")  \n\n" + sb.toString(),
                        "sales@mail.example",
                        "Sales Team", "dev@mail.example", "Cup Manager Systemet");
            }
        } catch (Exception e) {
            Logga.Crash(e);
        }

        // Writes all collected changes. On failure the crash is logged, a log with the admin's
        // name, address and the cup name is sent together with the change list, and the progress
        // listener receives an error message for the user.
        try {
            supermodel.manifest(progress);
        } catch (Exception e) {
            Logga.Crash(e);
            CupAdmin admin=CupAdmin.getCurrent();
            Util.sendLogToCupManager(T.T("Logg från X (Y) i Z", admin.getNameString(), admin.getEmail(), Context.getContext().getCup().getNameString()),
                    "Något gick fel när inställningsdialogen stängdes.\n" + changesSB);
            progress.message(T.T("Error when saving changes"),  ProgressListener.ProgressPriority.Error, 
                    T.T("Something went wrong when saving the changes. Cup Manager has been notified"), null);
        }
    }

    /**
     * Opens the dialog in organizer mode. A return of 0 is the dialog's OK result, after which the
     * save task runs under a progress dialog; cancel returns false without saving.
     */
    public static boolean open(Organizer organizer) 
    {
        SettingsDialog dialog = new SettingsDialog(organizer);
        if (dialog.open() == 0) 
        {
            ProgressDialog_New.run(dialog.getTask());
            return true;
        }
        return false;
    }

    /**
     * Opens the dialog for the handler's edition, cup and sub-cup. On OK the task runs and the
     * handler is told the settings changed before true is returned.
     */
    public static boolean open(SelectionHandler sh) {
        SettingsDialog dialog = new SettingsDialog(sh.getEdition().getCup(), sh.getEdition(), sh.getSubCup());
        if (dialog.open() == 0) {
            ProgressDialog_New.run(dialog.getTask());
            sh.settingsChanged();
            return true;
        }
        return false;
    }

    /**
     * Same as the handler-only open, but the dialog starts on the given path instead of the
     * default root.
     */
    public static boolean open(SelectionHandler sh, String path) {
        SettingsDialog dialog = new SettingsDialog(sh.getEdition().getCup(), sh.getEdition(), sh.getSubCup());
        dialog.setDefaultPath(path);
        if (dialog.open() == 0) {
            ProgressDialog_New.run(dialog.getTask());
            sh.settingsChanged();
            return true;
        }
        return false;

    }

    /**
     * Resolves the class's settings path through SettingsUtil and opens the dialog there.
     */
    public static boolean open(SelectionHandler sh, Class<? extends SettingsPathNode> holder) {
        return open(sh, SettingsUtil.getPath(holder));
    }

    /**
     * The dialog always opens at screen position 30,30 regardless of its size.
     */
    @Override
    protected Point getInitialLocation(Point initialSize) 
    {

        return new Point(30, 30);
    }

    /**
     * The class must carry a SettingsPath annotation; without it getAnnotation returns null and
     * reading its value throws NullPointerException.
     */
    public void setDefaultPath(Class<? extends SettingsHolder<?>> clazz) {
        setDefaultPath(clazz.getAnnotation(SettingsPath.class).value());

    }

    /**
     * Link listener that opens the settings dialog at the given class's path when activated,
     * ignoring whether the user saved.
     */
    public static IHyperlinkListener hyperlink(final SelectionHandler sh,
            final Class<? extends SettingsPathNode> c) {
        return new HyperlinkAdapter() {
            public void linkActivated(HyperlinkEvent e) {
                SettingsDialog.open(sh, c);
            }
        };
    }

    /**
     * Like the plain link listener, but it runs onClose only after the dialog was closed with OK
     * and the changes were saved.
     */
    public static IHyperlinkListener hyperlink(final SelectionHandler sh,
            final Class<? extends SettingsPathNode> c, final Runnable onClose) {
        return new HyperlinkAdapter() {
            public void linkActivated(HyperlinkEvent e) {
                if (SettingsDialog.open(sh, c)) {
                    onClose.run();
                }
            }
        };
    }

    /**
     * Button or menu selection listener that opens the settings dialog at the class's path and
     * ignores the result.
     */
    public static SelectionListener selection(final SelectionHandler sh,
            final Class<? extends SettingsPathNode> c) {
        return new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                SettingsDialog.open(sh, c);
            }
        };
    }

    /**
     * Selection listener variant that runs onClose only when the dialog returned OK and its save
     * task ran.
     */
    public static SelectionListener selection(final SelectionHandler sh,
            final Class<? extends SettingsPathNode> c, final Runnable onClose) {
        return new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (SettingsDialog.open(sh, c)) {
                    onClose.run();
                }
            }
        };
    }

}
