package unnamed;

/**
 * Both gaps fall back to 1 when the difference is not positive, so neither is ever below 1.
 */
public final class GapCalculator {
   public static int getGapBefore(Actor2 target, Actor actor) {
      return actor.frontEdge > GameState.getInstance().getDefense(target) ? actor.frontEdge - GameState.getInstance().getDefense(target) : 1;
   }

   public static int getGapAfter(Actor actor, Actor2 target) {
      return GameState.getInstance().getAttack(target) > actor.backEdge ? GameState.getInstance().getAttack(target) - actor.backEdge : 1;
   }
}
