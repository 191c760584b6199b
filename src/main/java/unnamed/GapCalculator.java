package unnamed;

/**
 * Both damages fall back to 1 when the difference is not positive, so neither is ever below 1.
 */
public final class GapCalculator {
   public static int monsterDamage(Actor2 hero, Actor monster) {
      return monster.attack > GameState.getInstance().getDefense(hero) ? monster.attack - GameState.getInstance().getDefense(hero) : 1;
   }

   public static int heroDamage(Actor monster, Actor2 hero) {
      return GameState.getInstance().getAttack(hero) > monster.defense ? GameState.getInstance().getAttack(hero) - monster.defense : 1;
   }
}
