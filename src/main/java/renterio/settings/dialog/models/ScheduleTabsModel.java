/*
 * Manages an edition's schedule tabs as editable templates. build wraps each tab from
 * ScheduleTabImpl.getAll(edition) in a template that copies its name, group, split point, arenas
 * and rank, and the dialog edits those copies. manifest later writes them back. A removed template
 * removes its tab. A kept template gets a tab constructed for the edition if it has none, then
 * receives only the fields that isChanged reports.
 */
package renterio.settings.dialog.models;

import common.Util;

import java.util.HashSet;
import java.util.Set;

import modules.EntityFactory;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.schedule.iface.Arena;
import modules.schedule.iface.ScheduleTab;
import modules.schedule.impl.ScheduleTabImpl;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.annotations.Unique;
import renterio.settings.dialog.holders.ScheduleTabSettingsHolder;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class ScheduleTabsModel extends ObjectTemplateModel<ScheduleTabsModel.ScheduleTabTemplate>
{
    /**
     * Declares name as a field that must differ between tabs, with the given message and
     * ScheduleTabSettingsHolder as its link.
     */
    @Unique(value="name", message="Alla flikar måste ha unika namn!", link=ScheduleTabSettingsHolder.class)
    public static class ScheduleTabTemplate extends ObjectTemplate
    {
        /**
         * Backing tab, which is null for a template made by the no-arg constructor until manifest
         * constructs one.
         */
        public ScheduleTab tab;

        public String name;
        public String group;
        public int splitAt;
        public Set<Arena> arenas;

        @OrderableRank
        public int rank;

        public ScheduleTabTemplate(ScheduleTab tab)
        {
            this.tab = tab;
            this.name = tab.getName();
            this.group = tab.getGroup();
            this.splitAt = tab.getSplitAt();
            // The arenas go into a new HashSet, so dialog edits leave the tab's own collection
            // alone and manifest can diff the original template's set against the edited one.
            this.arenas = new HashSet<>(tab.getArenas());
            this.rank = tab.getRank();
        }

        public ScheduleTabTemplate()
        {
            this.arenas = new HashSet<>();
        }

        public String toString()
        {
            // Concatenation gives the text null for an unnamed template instead of throwing.
            return "" + name;
        }
    }

    /**
     * Edition whose tabs build loads and under which manifest constructs new tabs.
     */
    private Edition edition;
    private SubCup subCup;


    public ScheduleTabsModel(SuperModel superModel)
    {
        super(superModel, ScheduleTabTemplate.class);
        this.edition = superModel.getEdition();
        this.subCup = superModel.getSubCup();
    }


    @Override
    protected void manifest(ScheduleTabTemplate template, ScheduleTabTemplate original, ObjectProgressListener pl)
    {
        if (template.removed)
        {
            if (template.tab != null)
                template.tab.remove();
        }
        else
        {
            if (template.tab == null)
                template.tab = EntityFactory.construct(ScheduleTabImpl.class, edition);

            ScheduleTab s = template.tab;
            if (isChanged(template, "name")) s.setName(template.name);
            if (isChanged(template, "group")) s.setGroup(template.group);
            if (isChanged(template, "splitAt")) s.setSplitAt(template.splitAt);

            if (isChanged(template, "rank")) s.setRank(template.rank);

            if (isChanged(template, "arenas"))
            {
                // With an original, only the difference is applied: arenas in the diff's deleted
                // set are removed and those in its added set are added. A template without an
                // original has every arena added.
                if (original != null)
                {
                    Util.ListDiff<Arena> diff = Util.diff(original.arenas, template.arenas);
                    for (Arena a : diff.deleted) s.removeArena(a);
                    for (Arena a : diff.added) s.addArena(a);
                }
                else
                {
                    for (Arena a : template.arenas)
                        s.addArena(a);
                }
            }
        }
    }

    public void build(SuperModel supermodel)
    {
        for (ScheduleTab tab : ScheduleTabImpl.getAll(edition))
            this.add(new ScheduleTabTemplate(tab));
    }

    /**
     * Empty, so this model declares no link to another model through supermodel.register.
     */
    public void register(SuperModel supermodel)
    {
    }
}
