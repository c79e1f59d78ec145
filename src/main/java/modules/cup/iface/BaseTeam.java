/*
 * Declares the common view of a team entity inside a tournament. It exposes the category and local
 * category, registering club, stage, sub-cup, division, edition, name and rank. Category and stage
 * are the only parts this interface lets callers set.
 */
package modules.cup.iface;

import common.name.Name;

import modules.common.iface.Entity;

public interface BaseTeam extends Entity
{
    public LocalCategory getLocalCategory();
    public int getCategoryId();
    public Category getCategory();
    public void setCategory(Category category);
    public RegistrationClub getRegClub();
    public Stage getStage();
    public void setStage(Stage stage);
    public SubCup getSubCup();
    public Division getDivision();
    public Edition getEdition();
    public boolean isPseudo();
    public boolean isHidden();
    public Team getRealTeam();
    public Name getName();
    public int getRank();
}
