/*
 * Read side of one logged event: who acted, in which cup, edition and subcup, when and from which
 * IP, in which module and with which action. It also carries a typed data object that renders its
 * texts, and an optional undo record.
 */
package modules.log.iface;

import common.name.Name;

import java.util.Date;

import modules.common.iface.Entity;
import modules.common.iface.Text;
import modules.common.iface.User;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;

public interface LogItem<Data extends LogItemData> extends Entity
{
    public User getUser();
    public Cup getCup();
    public Edition getEdition();
    public SubCup getSubcup();
    public Date getDate();
    public String getIP();
    public String getModule();
    public String getAction();
    
    public boolean isUndo();
    public boolean isRedo();
    
    /**
     * The Data type parameter fixes which kind of LogItemData the item carries.
     */
    public Data getData();
    
    public Text getDescription();
    public boolean hasLongDescription();
    public Text getLongDescription();
    
    public Text getUndoDescription();
    public Text getRedoDescription();
    
    public Undo getUndo();
    public boolean hasUndo();
    
    public Name getName();
}
