/*
 * Blocks saving when two booking groups in the current model point to the same lodging. Only edits
 * to forLodging are checked: catchChanged scans every current template for another one with a
 * different id and an equal forLodging. Additions and removals are never caught. Each caught
 * template is listed by its toString text.
 */
package renterio.settings.dialog.sidebar;

import com.squareup.okhttp.internal.Util;

import java.util.Collection;

import renterio.settings.dialog.holders.regman.bookinggroup.BookingGroupSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.bookinggroup.BookingGroupModel;
import renterio.settings.dialog.models.regman.bookinggroup.BookingGroupModel.BookingGroupTemplate;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder.SidebarLink;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder.SidebarTitle;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder.SidebarType;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder.SidebarTypes;
import renterio.settings.dialog.sidebar.TemplateSidebarSettingsHolder.SidebarBlock;
import renterio.settings.dialog.sidebar.TemplateSidebarSettingsHolder.SidebarFields;

@SidebarTitle("Boendealternativ")
@SidebarType(SidebarTypes.error)
@SidebarLink(BookingGroupSettingsHolder.class)
@SidebarBlock
public class BookingGroupDoubleLodgingSidebarSettingsHolder extends TemplateSidebarSettingsHolder<BookingGroupTemplate, BookingGroupModel> {

    public BookingGroupDoubleLodgingSidebarSettingsHolder(SuperModel supermodel) {
        super(supermodel.model(BookingGroupModel.class));
    }

    @Override
    public String getMessage(Collection<BookingGroupTemplate> caughtTemplates) {
        return common.T.T("You cannot have two different booking groups with the same lodging!");
    }

    @Override
    public String getBullet(BookingGroupTemplate template) {
        return template.toString();
    }

    @Override
    public boolean catchAdded(BookingGroupTemplate template, boolean isCaught) {
        return false;
    }

    @Override
    @SidebarFields({"forLodging"})
    public boolean catchChanged(BookingGroupTemplate template, boolean isCaught) {
        /*
         *  Check if there is another template with the same forLodging
         */
        for (BookingGroupTemplate other : model.getCurrent()) {
            // The OkHttp internal Util.equal is null-safe and treats two nulls as equal, so two
            // groups without a lodging also match. For example, groups with ids 1 and 2 that share
            // lodging L are each caught when either one is edited.
            if ((other.id != template.id) && Util.equal(other.forLodging ,  template.forLodging)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean catchRemoved(BookingGroupTemplate template, boolean isCaught) {
        return false;
    }

}
