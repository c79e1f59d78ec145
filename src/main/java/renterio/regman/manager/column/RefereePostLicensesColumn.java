/*
 * Lists the names of a referee's licenses. It gathers the License of each non-removed license post
 * and then describes each one in the referee-license-name context.
 */
package renterio.regman.manager.column;

import common.T;

import java.util.ArrayList;
import java.util.List;

import modules.common.impl.EntityDescriptionWrapper;
import modules.referee.iface.License;
import modules.regman.iface.Post;
import modules.regman.wrap.referee.LocalRefereeLicensePostWrapper;
import modules.regman.wrap.referee.LocalRefereePostWrapper;

public class RefereePostLicensesColumn extends Column<Object> {
    @Override
    public String getTitle() {
        return T.T("Licenser");
    }

    @Override
    public String getFormat() {
        return "<'name'>";
    }

    @Override
    public Object getObject(Object object) {
        Post post = (Post) object;
        LocalRefereePostWrapper lrpw = new LocalRefereePostWrapper(post);
        List<License> licenses = new ArrayList<License>();
        // License posts marked removed are skipped, so their licenses never appear.
        for (LocalRefereeLicensePostWrapper lrlpw : lrpw.getLicensePosts().without("removed")) {
            licenses.add(lrlpw.getLicense());
        }

        List<String> names = new ArrayList<String>();
        String name;
        for (License lic : licenses) {
            // Names keep the order of the license posts. The column value is the list of names
            // itself, not a joined string.
            name = EntityDescriptionWrapper.describe(lic, EntityDescriptionWrapper.EntityDescriptionContext.RefereeLicenseName).get();
            names.add(name);
        }
        return names;
    }

}
