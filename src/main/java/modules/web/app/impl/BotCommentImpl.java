/*
 * Loads a bot event whose comment column holds JSON that is turned into a map from integer keys to
 * text. getCommentJson turns the map back into JSON with Gson.
 */
package modules.web.app.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;

import java.util.Map;

import modules.common.EntityTable;
import modules.web.app.iface.BotComment;

@Taint(Taints.app) @Cached(Taints.app)
@EntityTable("web.botComments")
public class BotCommentImpl extends BotEventImpl implements BotComment
{

    private static final long serialVersionUID = -6918889813448543420L;

    private Map<Integer, String> comment;


    public BotCommentImpl(DataSet ds)
    {
        super(ds);
        // The anonymous TypeToken keeps the generic Map<Integer, String> type, so keys are read as
        // Integer rather than as String.
        this.comment = ds.deserializeJson("comment", null, new TypeToken<Map<Integer, String>>() {}.getType());
    }

    @Override
    public Map<Integer, String> getComment()
    {
        return comment;
    }

    /**
     * Gson writes integer map keys as JSON strings, so a map of 1 to "Goal" becomes {"1":"Goal"},
     * and a null map becomes "null".
     */
    public String getCommentJson()
    {
        return new Gson().toJson(comment);
    }
}
