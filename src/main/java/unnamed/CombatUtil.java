/*
 * Computes hero-on-monster damage as the GameState attack minus monster defense, never below 1.
 */
package unnamed;

public final class CombatUtil {

  /**
   * 返回战斗者攻击值超出怪物防御的部分，至少为1
   */
  public static int heroDamage(Actor monster, Actor2 hero) {

    if (GameState.getInstance().getAttack(hero) > monster.defense) {
      return GameState.getInstance().getAttack(hero) - monster.defense;
    }

    return 1;
  }
}
