/*
 * Declares a tournament category entity that is comparable to other categories. It carries a name,
 * short name, age, gender, colour and player count, plus rules on which association types may take
 * part. A category is bound to an edition and a sub-cup, optionally with a rule template. It then
 * resolves to LocalCategory objects per sub-cup and edition, and optionally per stage.
 */
package modules.cup.iface;

import common.name.Name;

import java.util.List;

import modules.common.iface.Entity;

public interface Category extends Entity, Comparable<Category>
{
    /**
     * Four gender values, with none and mixed as distinct choices; setGender(String) gives a
     * second, text-based way to set them.
     */
    public static enum Gender {none, men, women, mixed}

    public Name getName();
    public void setName(String alphaName);
    public String getNameString();
    public String getShortName();
    public void setShortName(String str);
    public int getAge();
    public void setAge(int age);
    public Gender getGender();
    public void setGender(Gender gender);
    public void setGender(String gender);

    public void bind(Edition edition, SubCup subCup, RuleTemplate ruleTemplate);
    public void bind(Edition edition, SubCup subCup);
    public boolean isBoundTo(Edition edition);
    public LocalCategory getLocal(SubCup subCup, Edition edition, Stage stage);
    public LocalCategory getLocal(SubCup subCup, Edition edition);
    public List<LocalCategory> getLocals(Edition edition);
    public Cup getCup();
    public boolean isInvitational();
    public void setInvitational(boolean isInvitational);
    public List<Stage> getPlayoffStages(Edition edition);

    /**
     * Limits which kinds of association a team may come from, with any and none as explicit
     * choices.
     */
    public static enum AllowedAssociationTypes {association, recreational, any, none}
    public AllowedAssociationTypes getAllowedAssociationTypes();
    public void setAllowedAssociationTypes(AllowedAssociationTypes allowedAssociationTypes);

    public int getPlayerCount();
    public void setPlayerCount(int nr);

    public String getColorString();
    public void setColor(String color);
}
