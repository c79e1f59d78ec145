/*
 * Base for sidebar holders that reads its title, type and navigation link from annotations on the
 * concrete runtime class. It keeps a SidebarManager that starts as a do-nothing instance until
 * setManager replaces it. Subclasses report an empty template collection unless they override
 * getTemplates.
 */
package renterio.settings.dialog.sidebar;

import java.util.Collection;
import java.util.Collections;

import renterio.settings.ITemplate;
import renterio.settings.SettingsUtil;

public abstract class AbstractSidebarSettingsHolder implements SidebarSettingsHolder {

    /**
     * The no-op default lets a holder call show, hide or manifestEnabled before a real manager has
     * been set.
     */
    protected SidebarManager manager = new SidebarManager() {

        @Override
        public void show() {
        }

        @Override
        public void manifestEnabled(boolean enabled) {
        }

        @Override
        public void hide() {
        }
    };

    @Override
    public void setManager(SidebarManager manager) {

        this.manager = manager;
    }

    @Override
    public String getNavigationLink() {
        SidebarLink link = this.getClass().getAnnotation(SidebarLink.class);
        // Without a SidebarLink annotation there is nothing to navigate to, so null is returned.
        if (link == null) {
            return null;
        }
        return SettingsUtil.getPath(link.value());
    }

    @Override
    public String getTitle() {
        // SidebarTitle is required: getAnnotation returns null when it is absent, and calling
        // value() on that null throws a NullPointerException.
        return this.getClass().getAnnotation(SidebarTitle.class).value();
    }

    @Override
    public SidebarTypes getType() {
        SidebarType type = this.getClass().getAnnotation(SidebarType.class);
        // A class without a SidebarType annotation is shown as information.
        if (type == null) {
            return SidebarTypes.information;
        }
        return type.value();
    }


    @Override
    public Collection<? extends ITemplate> getTemplates() {
        return Collections.emptySet();
    }
}
