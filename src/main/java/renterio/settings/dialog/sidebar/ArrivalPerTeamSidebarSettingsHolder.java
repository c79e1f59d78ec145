/*
 * Warns, with a confirmation, when the arrivalInformationPerTeam flag of the registration form
 * settings changes while posts already hold arrival information. When the flag is now true, it
 * counts club registration posts that have an arrival method. When the flag is now false, it
 * counts active team arrival posts of the team arrival subform. Either count above zero catches
 * the change, and getMessage picks one of two texts from the flag value of the first caught
 * template.
 */
package renterio.settings.dialog.sidebar;

import common.Util;
import common.cache.Cached;
import common.cache.Taints;

import db.Query;

import java.util.Collection;

import modules.regman.iface.Form;
import modules.regman.iface.RegClubForm;

import renterio.settings.dialog.holders.regman.ArrivalInfoSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.RegClubFormSettingsModel;
import renterio.settings.dialog.models.regman.RegClubFormSettingsModel.RegClubFormSettingsTemplate;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder.SidebarLink;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder.SidebarTitle;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder.SidebarType;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder.SidebarTypes;
import renterio.settings.dialog.sidebar.TemplateSidebarSettingsHolder.SidebarAsync;
import renterio.settings.dialog.sidebar.TemplateSidebarSettingsHolder.SidebarConfirm;
import renterio.settings.dialog.sidebar.TemplateSidebarSettingsHolder.SidebarFields;

@SidebarTitle("Ankomstinformation har ändrats")
@SidebarType(SidebarTypes.warning)
@SidebarConfirm
@SidebarLink(ArrivalInfoSettingsHolder.class)
public class ArrivalPerTeamSidebarSettingsHolder extends TemplateSidebarSettingsHolder<RegClubFormSettingsTemplate, RegClubFormSettingsModel> {

    /**
     * Counts the form's club registration posts that have an arrival method and are not removed;
     * the Form argument fills the %d placeholder.
     */
    @Cached(Taints.post)
    private static final Query query_countRegClubPosts = new Query(ArrivalPerTeamSidebarSettingsHolder.class, 0,
            "SELECT count(*) FROM regman.view_regclubposts "
            + " WHERE arrivalMethod IS NOT NULL "
            + " AND formId = %d "
            + " AND regman.isPostRemoved(id) = 0"
    );
    /**
     * Counts non-removed team arrival posts whose arrivalActive column holds the string 'true',
     * for the subform passed in.
     */
    @Cached(Taints.post)
    private static final Query query_countTeamArrivalPosts = new Query(ArrivalPerTeamSidebarSettingsHolder.class, 1,
            "SELECT count(*) FROM regman.view_teamarrivalposts "
            + " WHERE formId = %d AND arrivalActive = 'true' AND regman.isPostRemoved(id) = 0"
    );


    private static int countRegClubPostsWithArrivalInformation(Form form) {
        return query_countRegClubPosts.getIntValue(form);
    }

    private static int countTeamArrivalPosts(Form form) {
        // The cast requires a RegClubForm; the count runs against its team subform's arrival
        // subform, not against the form itself.
        RegClubForm f = (RegClubForm) form;
        return query_countTeamArrivalPosts.getIntValue(f.getTeamSubForm().getTeamArrivalSubForm());
    }

    private SuperModel supermodel;

    public ArrivalPerTeamSidebarSettingsHolder(SuperModel supermodel) {
        super(supermodel.model(RegClubFormSettingsModel.class));
        this.supermodel = supermodel;
    }

    @Override
    @SidebarAsync
    @SidebarFields({"arrivalInformationPerTeam"})
    public boolean catchChanged(RegClubFormSettingsTemplate template, boolean isCaught) {
        RegClubForm form = supermodel.getForm();

        // When isCaught is already true, the query is skipped and the template stays caught.
        if (isCaught) {
            return true;
        }

        // The template holds the new flag value. True checks the registration posts and false
        // checks the team arrival posts, so only the side that currently holds data is counted.
        boolean perTeam = template.arrivalInformationPerTeam;
        if (perTeam) {
            int count = countRegClubPostsWithArrivalInformation(form);
            return count > 0;
        }
        int count = countTeamArrivalPosts(form);
        return count > 0;
    }

    @Override
    public String getMessage(Collection<RegClubFormSettingsTemplate> caughtTemplates) {
        // Only the first caught template decides which of the two texts is shown.
        RegClubFormSettingsTemplate template = Util.first(caughtTemplates);
        if (template.arrivalInformationPerTeam) {
            return common.T.T("CupManager kommer att flytta ankomstinformationen från anmälan till lagen");
        }
        return common.T.T("CupManager kommer INTE att försöka slå ihop ankomstinformation från lag till respektive anmälan");
    }

    @Override
    public String getBullet(RegClubFormSettingsTemplate template) {
        return null;
    }

}
