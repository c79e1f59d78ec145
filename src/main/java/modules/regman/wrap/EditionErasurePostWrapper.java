/*
 * Erases chosen field values and question answers from a post. The caller names the fields with
 * fields() and the question entities with questions(). erase() then records an ERASE revision and
 * runs one database function with the collected value names. Finally it reloads the post and moves
 * its status through PENDING and then APPROVED.
 */
package modules.regman.wrap;

import common.Util;
import common.cache.Taint;
import common.cache.TaintId;
import common.cache.Taints;

import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.iface.User;
import modules.cup.editionerasure.EditionErasure;
import modules.regman.iface.PostRevision;
import modules.regman.iface.Revision;

public class EditionErasurePostWrapper {
    
    PostWrapper post;
    private User user;
    private EditionErasure.EditionErasureData data;
    private Enum[] fields;
    private List<? extends Entity> questions = new ArrayList<Entity>();
    
    @Taint({Taints.post_id,Taints.post_ancestorId,Taints.post_formId})
    @TaintId({0,3,4})
    private static Query erasePostValues = new Query(EditionErasurePostWrapper.class, 1,
            "SELECT regman.erasePostValues(%d, %d, %d, '%s', '{%s}')\n"
    ) ;
    
    
    public EditionErasurePostWrapper(PostWrapper post, User user, EditionErasure.EditionErasureData data) {
        this.post = post;
        this.user = user;
        this.data = data;
    }
    
    public void fields( Enum... fields ){
        this.fields = fields;
    }
    
    public void questions(List<? extends Entity> questions){
        this.questions = questions;
    }
    
    public void erase(){
        PostRevision revision = post.front(Revision.Action.ERASE);
        
        List<String> keys = new ArrayList<String>();
        // fields() must be called before erase(), because fields starts null while questions
        // defaults to an empty list. Each question adds a key like QuestionAnswer_42 for id 42.
        for( Enum<?> i : fields ){
            keys.add(i.toString());
        }
        for( Entity i : questions ){
            keys.add("QuestionAnswer_"+i.getId());
        }
        erasePostValues.runQuery(
                user, post.getPost(), revision, data, 
                "\""+Util.join(keys,"\",\"", "\",\"")+"\"",
                post.getPost().getAncestor(), post.getPost().getForm());
        
        // The database function changes stored values outside the in-memory entity, so the post is
        // reloaded and wrapped again. Status is then set to PENDING and after that to APPROVED,
        // each through PostWrapper's status task.
        post = EntityFactory.reload(post.getPost()).wrap();
        post.setStatus(Revision.Status.PENDING);
        post.setStatus(Revision.Status.APPROVED);
    }
    
}
