/*
 * Holds an editable copy of the team player sub-form's settings and writes edits back to that
 * form. build creates a single template from the player sub-form reached through the SuperModel.
 * manifest copies each edited field onto template.form and marks the form approved.
 * doHandleManifestationChange then refreshes overage data on the club form's posts.
 * Overage-related edits and categories recorded by ageChangedFor decide whether that refresh
 * covers every post or only posts of the recorded categories.
 */
package renterio.settings.dialog.models.regman;

import common.ProgressListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.common.iface.Language;
import modules.common.impl.EntityDescriptionWrapper;
import modules.cup.iface.Category;
import modules.cup.iface.LocalCategory;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.Revision;
import modules.regman.impl.economy.Price;
import modules.regman.impl.forms.team.TeamPlayerSubFormImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class PlayerFormSettingsModel extends ObjectTemplateModel<PlayerFormSettingsModel.PlayerFormSettingsTemplate> {

    /**
     * Categories passed to ageChangedFor; when no overage setting changed,
     * doHandleManifestationChange limits the overage refresh to posts of these categories.
     */
    private Set<Category> updateCategories = new HashSet<Category>();
    /**
     * Set by manifest when any of the four overage-related fields is edited, which makes the
     * refresh in doHandleManifestationChange cover every form post.
     */
    private boolean overAgeSettingsChanged = false;
    private SuperModel supermodel;

    public static class PlayerFormSettingsTemplate extends ObjectTemplate {
        public TeamPlayerSubFormImpl form;
        public Set<TeamPlayerSubPostWrapper.TeamPlayerFields> playerFields;
        public TeamPlayerSubFormImpl.OverageStrategy overageStrategy;
        public TeamPlayerSubFormImpl.PlayerAgeStrategy playerAgeStrategy;
        public Price overageRequestCost = new Price(0, 0, 0);
        public TeamPlayerSubFormImpl.OverageRequestRepayStrategy overageRequestRepayStrategy;
        public boolean showMatchnumberFieldInParticipantsList;
        public Map<Language, String> playerTaskText = new HashMap<Language, String>();

        public PlayerFormSettingsTemplate() {}
        /**
         * Copies the form's current values into plain fields so manifest can later compare and
         * apply them; the player fields go into a new HashSet, so editing the template's set
         * leaves the collection returned by the form untouched.
         */
        public PlayerFormSettingsTemplate(TeamPlayerSubFormImpl form){
            this.form = form;
            playerFields = new HashSet<TeamPlayerSubPostWrapper.TeamPlayerFields>();
            playerFields.addAll(form.getPlayerFields());
            overageStrategy = form.getOverageStrategy().getEnum();
            playerAgeStrategy = form.getPlayerAgeStrategy().getEnum();
            // The no-VAT limit is fixed at 0 because the form stores only an amount and a VAT
            // percentage, and manifest writes back only those two parts.
            overageRequestCost = new Price(form.getOverageRequestCost().getDouble(), 0,form.getOverageRequestCostVatPercentage().getInt());
            overageRequestRepayStrategy = form.getOverageRequestRepayStrategy().getEnum();
            EntityDescriptionWrapper edw = new EntityDescriptionWrapper(form);
            playerTaskText = edw.getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.PlayerTaskText);
            showMatchnumberFieldInParticipantsList = form.getShowMatchnumberFieldInParticipantsList().isTrue();
        }
    }

    public PlayerFormSettingsModel(SuperModel superModel) {
        super(superModel, PlayerFormSettingsTemplate.class);
        supermodel = superModel;
    }

    /**
     * Applies only the fields that isChanged reports as edited, each to its own form property,
     * then sets the form revision to approved whether or not anything was edited.
     */
    @Override
    public void manifest(PlayerFormSettingsTemplate template, PlayerFormSettingsTemplate original, ObjectProgressListener pl) {
        if(isChanged(template, "playerFields")){
            // Sorted with TeamPlayerFieldsComparator before saving, since the template holds the
            // fields in an unordered HashSet.
            List<TeamPlayerSubPostWrapper.TeamPlayerFields> fields = new ArrayList<TeamPlayerSubPostWrapper.TeamPlayerFields>(template.playerFields);
            Collections.sort(fields, new TeamPlayerSubPostWrapper.TeamPlayerFieldsComparator());
            template.form.setPlayerFields(fields);
        }
        if(isChanged(template, "overageStrategy")){
            template.form.getOverageStrategy().setEnum(template.overageStrategy);
            overAgeSettingsChanged = true;
        }
        if(isChanged(template, "playerAgeStrategy")){
            template.form.getPlayerAgeStrategy().setEnum(template.playerAgeStrategy);
            overAgeSettingsChanged = true;
        }
        if(isChanged(template, "overageRequestCost")){
            template.form.getOverageRequestCost().set(template.overageRequestCost.amount);
            template.form.getOverageRequestCostVatPercentage().set(template.overageRequestCost.vatPercentage);
            overAgeSettingsChanged = true;
        }
        if(isChanged(template, "overageRequestRepayStrategy")){
            template.form.getOverageRequestRepayStrategy().setEnum(template.overageRequestRepayStrategy);
            overAgeSettingsChanged = true;
        }
        if(isChanged(template, "showMatchnumberFieldInParticipantsList"))
            template.form.getShowMatchnumberFieldInParticipantsList().set(template.showMatchnumberFieldInParticipantsList);

        // The task text is written to the player sub-form looked up through the SuperModel, the
        // same sub-form build used to create the template.
        if (isChanged(template, "playerTaskText")) {
            TeamPlayerSubFormImpl form = supermodel.getForm().getTeamSubForm().getPlayerSubForm();
            EntityDescriptionWrapper edw = new EntityDescriptionWrapper(form);
            edw.setDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.PlayerTaskText, template.playerTaskText);
        }
        template.form.setStatus(Revision.Status.APPROVED);
    }

    /**
     * Runs after the templates are manifested. A changed overage setting refreshes the overage
     * data of all club form posts; otherwise, if ageChangedFor recorded categories, only posts in
     * those categories are refreshed; with neither, nothing happens.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void doHandleManifestationChange(ProgressListener pl, Set<PlayerFormSettingsTemplate> manifestedTemplates) {
        if(overAgeSettingsChanged || updateCategories.size() > 0){
            RegClubForm<RegClubPostWrapper> form = (RegClubForm<RegClubPostWrapper>) supermodel.getForm();
            if(overAgeSettingsChanged)
                TeamPlayerSubPostWrapper.OverageWrapper.updateAll(pl, form.getFormPosts());
            else
                TeamPlayerSubPostWrapper.OverageWrapper.updateAll(pl, form.getFormPosts(), updateCategories);
        }
    }

    /**
     * Exactly one template is created, from the current player sub-form.
     */
    @Override
    public void build(SuperModel superModel) {
        add(new PlayerFormSettingsTemplate(superModel.getForm().getTeamSubForm().getPlayerSubForm()));
    }

    @Override
    public void register(SuperModel supermodel) {
    }

    /**
     * Records a category whose age settings changed, so its posts get their overage data refreshed
     * even when no overage setting here was edited.
     */
    public void ageChangedFor(LocalCategory category) {
        updateCategories.add(category);
    }

}
