/*
 * Passes the row object through unchanged and lets the format print its ranking property.
 */
package renterio.regman.manager.column;

import common.T;

public class RankingColumn extends Column<Object> {
    @Override
    public String getTitle() {
        return T.T("Ranking");
    }

    @Override
    public String getFormat() {
        return "<'ranking'>";
    }

    @Override
    public Object getObject(Object object) {
        return object;
    }

}
