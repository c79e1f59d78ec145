/*
 * Describes a competition stage within a cup. StageType maps each kind to its implementation class
 * and builds new stages through EntityFactory. Stages carry a rank and a transition, run lots for
 * a category, and find the divisions containing a team.
 */
package modules.cup.iface;

import algorithm.conference.LotException;

import common.ProgressListener;
import common.name.Name;

import java.util.List;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.cup.impl.ConferenceStageImpl;
import modules.cup.impl.LeagueStageImpl;
import modules.cup.impl.PlayoffStageImpl;
import modules.cup.impl.StageImpl;
import modules.cup.impl.Transitions;

public interface Stage extends Entity {
  /**
   * The conference, playoff and league constants each bind a StageImpl subclass; withdrawn binds
   * none, so its clazz is null.
   */
  public enum StageType {
    conference(ConferenceStageImpl.class),
    playoff(PlayoffStageImpl.class),
    league(LeagueStageImpl.class),
    withdrawn(null);

    private Class<? extends StageImpl> clazz;

    private StageType(Class<? extends StageImpl> clazz) {
      this.clazz = clazz;
    }

    /**
     * Passes the bound class and the cup to EntityFactory.construct and returns whatever stage it
     * creates.
     */
    public Stage construct(Cup cup) {
      return EntityFactory.construct(clazz, cup);
    }
  }

  Cup getCup();

  Name getName();

  Name getName(Edition edition, SubCup subCup, Category category);

  void setName(String newName);

  StageType getType();

  /**
   * Declares LotException, which callers must handle.
   */
  void lot(LocalCategory category, ProgressListener listener) throws LotException;

  int getRank();

  void setRank(int newRank);

  Transitions getTransition();

  Division getDivision(Team team);

  List<Division> getDivisions(Team team);

  String getNameString();

}
