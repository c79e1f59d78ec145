/*
 * Shows a registration's nation, taking the nation object from the club post wrapper and letting
 * the format print its name.
 */
package renterio.regman.manager.column;

import common.T;

import modules.regman.iface.Post;
import modules.regman.wrap.club.RegClubPostWrapper;

public class NationColumn extends Column<Object> {

    @Override
    public String getTitle() {
        return T.T("Nationalitet");
    }

    @Override
    public String getFormat() {
        return "<'name'>";
    }

    @Override
    public Object getObject(Object object) {
        Post post = (Post) object;
        RegClubPostWrapper rcpw = (RegClubPostWrapper) post.wrap();

        return rcpw.getNation();
    }
}
