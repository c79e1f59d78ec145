/*
 * Shows a registration's free-text notes as a single line.
 */
package renterio.regman.manager.column;

import common.T;

import modules.regman.iface.Post;
import modules.regman.iface.StandardForm;

public class NotesColumn extends Column<Object> {

    @Override
    public String getTitle() {
        return T.T("Anteckningar");
    }

    @Override
    public String getFormat() {
        return "";
    }

    @Override
    public Object getObject(Object object) {
        Post post = (Post) object;

        String s = post.getValue(StandardForm.StandardFields.Notes).get();
        if (s==null)
            s = "";
        // A null note becomes an empty string, and newlines turn into spaces so the note stays on
        // one table row.
        return s.replace("\n", " ");
    }

}
