/*
 * Generic contract for a registration form whose posts are presented as wrappers of type W. It
 * covers XML serialization, either current or as of a date, and either returned directly or handed
 * to a function. It also covers revisions and status, naming, sub-forms, and the form's own posts.
 * Tasks and parts are handled both as enum values and by string name.
 */
package modules.regman.iface;

import com.google.common.base.Function;

import common.name.Name;

import java.util.Date;
import java.util.List;

import modules.common.iface.Entity;
import modules.common.iface.Setting;
import modules.regman.collection.PostCollection;
import modules.regman.iface.economy.Payment;
import modules.regman.impl.forms.SubFormImpl;
import modules.regman.wrap.PostWrapper;

import org.w3c.dom.Document;

public interface Form<W extends PostWrapper>  extends Entity {
    public void init();
    public Document serialize();
    /**
     * Applies the function to the serialized document and returns its result.
     */
    public <T> T serializeSync(Function<Document, T> function);
    public Document serialize(Date date);
    public <T> T serializeSync(Date date, Function<Document, T> function);
    public void setXML(Document xml);
    public boolean isPublished();
    public FormRevision getLastRevision();
    W createPost();
    /**
     * PostCollection calls this to turn each raw post into W, so it must accept any post belonging
     * to this form.
     */
    W wrap(Post post);
    public Name getName();
    public Date getCreationDate();
    public Form getAncestorForm();
    public void setName(String name);
    public List<SubForm> getSubForms();
    public <T extends SubFormImpl> T getSubForm(Class<T> subFormClass);
    public <T extends SubFormImpl> T getSubForm(Class<T> subFormClass, boolean include);
    /**
     * Returns the posts as a PostCollection, which caches this form by id for further filtering.
     */
    public PostCollection<W> getFormPosts();

    // Tasks & Parts
    public Enum parseFormPart(String part);
    public Enum parseFormTask(String task);
    public boolean containsFormTask(String task);
    public boolean containsFormPart(String part);
    public List<Enum> getFormParts();
    public List<Enum> getFormTasks();
    public boolean isFormTask(Enum task);
    public boolean isFormPart(Enum part);
    public List<? extends Enum> getAvailiableFormParts();
    public List<? extends Enum> getAvailiableFormTasks();

    public boolean isRevised();
    public boolean isNew();

    public void setStatus(Revision.Status status);
    public void undoChanges();
    public Setting getSetting(String part, String setting);
    public String validate();
    public boolean containsAny(Enum... parts);
    public boolean containsAll(Enum... parts);


    public List<Payment> getPayments();
}
