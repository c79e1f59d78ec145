/*
 * Checked exception holding the match, goal actor and entity involved; its message gives the match
 * id, the actor, the entity id and the entity's simple class name.
 */
package common.sportway;

import modules.common.iface.Entity;
import modules.cup.iface.Match;
import modules.cup.results.iface.Goal;

public class NotRealTeamException extends Exception {

   private Match match;
   private Goal.Actor actor;
   private Entity entity;

   public NotRealTeamException(Match match, Goal.Actor actor, Entity entity) {
      super(String.format("Match %d, actor %s is entity %d (%s)", match.getId(), actor, entity.getId(), entity
            .getClass().getSimpleName()));

      this.match = match;
      this.actor = actor;
      this.entity = entity;
   }

}
