package unnamed;

public final class CombatUtil {

  /**
   * 返回战斗者攻击值超出怪物防御的部分，至少为1
   */
  public static int calcRange(Actor m, Actor2 b) {

    // Example: attack 12 against defense 5 gives 7. Attack at or below defense gives 1.
    if (GameState.getInstance().getAttack(b) > m.backEdge) {
      return GameState.getInstance().getAttack(b) - m.backEdge;
    }

    return 1;
  }
}
