/*
 * An entity row from the happenings table, holding a HappeningType, a JSON payload, a
 * comma-separated list of manager names, a creation time and user and cup ids. A happening counts
 * as active while its managers text is non-empty, and getActiveHappenings lists those in id order.
 * Managers are removed one at a time by rewriting the list through easySet, and the user and cup
 * are changed the same way through easySet(Entity).
 */
package modules.common.impl;

import com.google.gson.Gson;

import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.events.HappeningPayload;
import common.events.HappeningType;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import modules.common.EntityTable;
import modules.common.iface.Happening;
import modules.common.iface.User;
import modules.cup.iface.Cup;
import modules.cup.impl.CupImpl;

import org.apache.commons.lang.StringUtils;

@EntityTable("public.happenings")
@Taint(Taints.happening)
@Cached(Taints.happening)
public class HappeningImpl extends EntityImpl implements Happening {

    private static final long serialVersionUID = -974194309781105637L;

    @Cached(Taints.happening)
    private static final Query query_activeHappenings =
            new Query(HappeningImpl.class, 0, "SELECT * FROM entityview_happenings " + "\tWHERE managers != ''"
                    + "\tORDER BY id ASC ");

    public static List<Happening> getActiveHappenings() {
        return query_activeHappenings.getEntities(Happening.class);
    }

    private HappeningType type;
    private String payload;
    private String managers;
    private long createdAt;
    private int userId;
    private int cupId;

    public HappeningImpl(DataSet ds) {
        super(ds);
        this.type = ds.getEnumStrict("type", HappeningType.class);
        this.payload = ds.getString("payload");
        this.managers = ds.getString("managers");
        this.createdAt = ds.getLong("createdAt");
        this.userId = ds.getInt("userId");
        this.cupId = ds.getInt("cupId");
    }

    @Override
    public HappeningType getType() {
        return type;
    }

    /**
     * The type's payloadClass picks the class Gson builds; the cast to T is unchecked, so asking
     * for another payload type fails with ClassCastException at the caller's assignment.
     */
    @Override
    public <T extends HappeningPayload> T getPayload() {
        return (T) new Gson().fromJson(payload, type.payloadClass());
    }

    @Override
    public List<String> getInterestedManagers() {
        // The LinkedHashSet drops duplicate names but keeps first-seen order; for example, "a,b,a"
        // gives [a, b].
        LinkedHashSet<String> ms = new LinkedHashSet<>();
        if (!StringUtils.isEmpty(managers)) {
            ms.addAll(Arrays.asList(managers.split(",")));
        }
        return new ArrayList<>(ms);
    }

    /**
     * Removes mgr only when present, then stores the remaining names joined by commas, which
     * easySet writes only if the text changed.
     */
    @Override
    public void removeInterestedManager(String mgr) {
        List<String> ms = getInterestedManagers();
        if (ms.remove(mgr)) {
            String str = Util.join(ms, ",");
            super.easySet("managers", str);
        }
    }

    @Override
    public long getCreatedAt() {
        return createdAt;
    }

    @Override
    public Cup getCup() {
        return (Cup) CupImpl.SQL.getEntity(cupId);
    }

    @Override
    public User getUser() {
        return (User) UserImpl.SQL.getEntity(userId);
    }

    /**
     * cupId is a primitive int, so a null cup stores 0 in both field and column.
     */
    @Override
    public void setCup(Cup cup) {
        super.easySet("cupId", cup);
    }

    @Override
    public void setUser(User user) {
        super.easySet("userId", user);
    }

}
