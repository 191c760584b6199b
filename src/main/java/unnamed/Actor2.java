package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor2 {

	public byte kind;
	public boolean solid = false;
	public boolean active = false;
	public boolean alive = false;
	public int groupId, kindId;
	public boolean paused, mirrored;
	public int level, weight;
	public int triggerIndex = 0;
	public int baseDefense;
	public boolean blocked;
	public int posX2, posY2, dy2;
	public boolean dead, hasFace, aboveLayers;
	public int score;
	public boolean locked;
	public int eventId = -1;
	public int param;
	public ActorData data;
	public boolean flipped;
	public int patrolFrame = -1;

	/**
	 * Base step in pixels for phase 0 control and for the push steps of phase 2; it is static, so
	 * every actor shares it.
	 */
	public static int moveSpeed = 4;
	/**
	 * 1 while the HUD is shown and riding is on, else 0; it is recomputed on each phase 0 tick and
	 * added to moveSpeed.
	 */
	private int speedBonus;
	/**
	 * Pixels per tick for aiType-driven movement: 2, or chaseBonus + 2 for aiType 3 and 4, and 0
	 * for an aiType 7 actor that was not pushed this tick.
	 */
	private int walkStep;
	private static int chaseBonus;

	/**
	 * Body animation in sprite mode; update advances it each tick and draw renders the current
	 * frame from it.
	 */
	public AnimationPlayer faceAnim;
	public AnimationPlayer overlayAnim;
	private Image image;

	/**
	 * frame indexes faceAnim: 0 to 3 stand facing down, up, left, right and 4 to 7 walk in those
	 * directions. phase picks the update branch, and moving is 1 while walking and 0 while
	 * standing.
	 */
	public int frame, phase, moving, aiType;
	public byte eventMode;
	public boolean isTrigger;
	/**
	 * dx and dy are the move proposed for this tick; the collision methods shrink or zero them,
	 * and update adds them to posX and posY and then clears them. In image mode (posX, posY) is
	 * the bottom middle of the image.
	 */
	public int dx, dy, posX, posY;
	/**
	 * Collision, trigger and wall checks skip actors that are not both ready and shown, and draw
	 * only renders shown actors.
	 */
	public boolean shown, ready;

	private MapScene map;
	/**
	 * Both boxes are offsets (left, top) from posX/posY plus a size; body.eventId names the event
	 * fired on contact.
	 */
	public Region body;
	public Region senseBox;

	/**
	 * False while an actor pauses after choosing a new direction; the waitTicks countdown in
	 * update sets it back to true.
	 */
	private boolean pickDirection = true;
	public boolean eventLocked;
	public boolean spriteMode;
	public boolean cameraFollow;
	public boolean dying;
	private int autoMove = 1;// auto move enabled
	public int vAttr;

	public String label;
	public String bodyName;
	public String triggerName;
	public String animName;
	public String faceAnimName;

	public int hp, hpMax, exp, nextExp, speedStat, maxHp, mp, hitTimer,
			spawnX, spawnY, lastX, lastY, stepCount, eventParam, bossIdleAnim;
	/**
	 * Facing: 1 up, 2 down, 3 left, 4 right, which the frame switches in update use.
	 */
	public int dir;

	/** Party role: role table id, name, the slot of its equipment, weapon kind, base attack, max mp. */
	public int roleId, equipSlot, weaponType, baseAttack, maxMp;
	public String name;
	public boolean leveledUp;
	/** Battle: first skill id, skill animation id, and the state of the current round. */
	public int skillBase, animId;
	public Magic skill;
	public int skillAction, targetMonster, itemTarget, itemIndex, itemHp, itemMp, healedHp, healedMp;
	public int healTextOffset, damageTextOffset, damage, critRoll = -1;
	public boolean acted, commandDone, finished, returning, usingItem, showDamage, showHeal, damageCalculated;

	public boolean usesImage;
	public boolean frozen;
	/**
	 * True from startAction until update has counted down actionLoops.
	 */
	private boolean actionPlaying;
	public Vector magicList = new Vector(10);
	public boolean flipDraw;
	/**
	 * Ticks left in an AI pause. It starts at 10 and is reset to 20 after each pause, and
	 * resolveCollisions sets it to 0 when a touched actor starts a script.
	 */
	private int waitTicks = 10;
	int offsetX, offsetY;
	String skinName;

	private ScriptPlayer scriptPlayer = GameState.getInstance().scriptPlayer;
	/**
	 * Id of the event last started through this actor, or -1; an event with the same id is not
	 * started again until this is reset to -1.
	 */
	private int lastEventId = -1;

	private AnimationPlayer effectAnim;
	private int effectId;
	private int effectPosX, effectPosY;
	/**
	 * -1 loops forever, a positive value counts the loops left, and 0 makes the next update stop
	 * the effect.
	 */
	private int effectDuration;
	private int actionLoops;
	public boolean effectPlaying;
	/**
	 * Set by another actor's resolveCollisions when that actor walks into this one; update then
	 * moves this actor 2 pixels in dir and clears the flag.
	 */
	private boolean pushed;
	public int defaultAnim;
	boolean falling;
	private static String rolePathPrefix = "/role/";
	private Region scratchRect;// reusable for blockedByMap
	/**
	 * Cool-down after an aiType 2, 5 or 6 actor turns away from the hero: canRedirect stays false
	 * until retryTimer has counted down to 0.
	 */
	private int retryTimer = 0;
	private boolean canRedirect = true;
	byte action;
	/**
	 * Pixels covered so far by the current timed move.
	 */
	private int actionTimer;
	private Random rng;
	/**
	 * Flips each time a patrolling actor hits an obstacle, choosing the next patrol direction.
	 */
	private boolean toggle;
	private int aimDir = 1;// face up
	/**
	 * Patrol directions: aiType 6 uses patrolDirA (left or right) and aiType 5 uses patrolDirB (up
	 * or down).
	 */
	private int patrolDirA = 3;
	private int patrolDirB = 1;

	int targetX;
	int targetY;
	private int returnDir;
	private int pushDx;
	private int pushDy;
	private int pushDir;
	boolean pushing;
	boolean chasing;

	/**
	 * Parallel arrays from startPath: step i walks in direction pathDirs[i] until posY (for up and
	 * down) or posX (for left and right) reaches pathTargets[i].
	 */
	private int[] pathDirs;
	private int[] pathTargets;
	/**
	 * Pixels per tick for scripted moves.
	 */
	private int speed;
	private boolean animateMove;
	private int walkDir;
	private int walkDistance;
	private byte slideDir;
	private boolean keepFacing;
	private int actionType;// 1 = path, 2 = move to, 3 = timed move
	private int pathIndex;

	/**
	 * update and the collision methods read the hero, sprites, camera and flags from this map.
	 */
	public final void setStage(MapScene map) {
		this.map = map;
	}

	/**
	 * faceAnim must be loaded here, since it is released directly before the new animations are
	 * built.
	 */
	public final void changeAnim(String name) {
		this.faceAnim.release();
		if (overlayAnim != null) {
			overlayAnim.release();
		}
		animName = name;
		loadSprites();
	}

	/**
	 * Sprite mode builds faceAnim from animName with skinName as the image path, plus an overlay
	 * from faceAnimName under /role/ when one is named; image mode fetches skinName from the
	 * ImageBank. With neither flag set nothing is loaded and draw returns early.
	 */
	public final void loadSprites() {
		if (spriteMode) {
			System.out.println("actorFaceAni" + faceAnimName);
			faceAnim = new AnimationPlayer(animName, skinName);
			faceAnim.enableBounds(true);
			if (faceAnimName != null) {
				overlayAnim = new AnimationPlayer(faceAnimName,
						rolePathPrefix);
			}
		} else if (usesImage) {
			image = ImageBank.getInstance().getImage(skinName);
		}
	}

	/**
	 * Releases and nulls both animations and drops the image, so draw shows nothing until
	 * loadSprites runs again.
	 */
	public final void releaseSprites() {
		if (faceAnim != null) {
			faceAnim.release();
		}
		faceAnim = null;
		if (image != null) {
			image = null;
		}
		if (overlayAnim != null) {
			overlayAnim.release();
		}
		overlayAnim = null;
	}

	/**
	 * player hit box
	 * 
	 * @param r
	 */
	public final void setHitBox(Region r) {
		this.body = r;
	}

	/**
	 * Called once per tick: the contact event check runs first, then the phase branch, then the
	 * effect, the dying flag and the camera follow, in that order.
	 */
	public final void update() {

		if (!scriptPlayer.active && ready && shown && eventMode == 1) {
			if ((aiType == 2 || aiType == 3 || aiType == 4)
					|| (aiType == 6 || aiType == 5)) {
				// an actor facing away from the hero behind it aims at the hero
				switch (dir) {
				case 1:// up
					// Alignment test: the actor's x span must contain the hero's posX plus half
					// this actor's width. Example: posX 40, width 16 and hero posX 36 give 36 + 8
					// = 44, inside 40 to 56, so a hero lower down counts as behind an actor facing
					// up.
					if (map.hero.posY > posY) {
						if (posX < map.hero.posX + (body.width >> 1)
								&& posX + body.width > map.hero.posX + (body.width >> 1)) {
							aimDir = 2;// aim down
						}
					}
					break;
				case 2:// down
					if (map.hero.posY < posY) {
						if (posX < map.hero.posX + (body.width >> 1)
								&& posX + body.width > map.hero.posX + (body.width >> 1)) {
							aimDir = 1;// aim up
						}
					}
					break;
				case 3:// left
					if (map.hero.posX > posX) {
						if (posY < map.hero.posY + (body.height >> 1)
								&& posY + body.height > map.hero.posY + (body.height >> 1)) {
							aimDir = 4;// aim right
						}
					}
					break;
				case 4:// right
					if (map.hero.posX < posX) {
						if (posY < map.hero.posY + (body.height >> 1)
								&& posY + body.height > map.hero.posY + (body.height >> 1)) {
							aimDir = 3;// aim left
						}
					}
					break;
				}
			} else if ((aiType == 0 || aiType == 1) && moving == 0) {
				switch (dir) {
				case 1:// up
					frame = 1;
					break;
				case 2:// down
					frame = 0;
					break;
				case 3:// left
					frame = 2;
					break;
				case 4:// right
					frame = 3;
					break;
				}
			}

			// The actor's own body.eventId event fires once per change of id. If no script starts,
			// auto movement resumes.
			int eventId = body.eventId;
			if (eventId >= 0) {
				if (lastEventId != eventId) {
					lastEventId = eventId;
					// onEvent returns the started script id; a result of 0 or less means nothing
					// started, so the actor goes back to walking on its own.
					if (onEvent(eventId, this) <= 0) {
						autoMove = 1;
					}
				}
			}
		}

		// Labelled so that an aiType 0 actor can leave the whole phase block with break phases
		// until scriptPlayer.lastOp is 13.
		phases: {
			// Phase 0 is direct control: action 0 takes dx/dy from moveSpeed while moving is 1,
			// actions 1 to 3 replay path, move-to and timed-move data, and the camera follows the
			// actor.
			if (phase == 0) {
				// Scripted actions force walking on every tick; each ends by setting action back
				// to 0 below.
				if (action == 1 || action == 2 || action == 3) {
					this.moving = 1;
				}
				// With the HUD shown and riding on, the walk speed is moveSpeed + 1, for
				// example 4 + 1 = 5 pixels per tick.
				if (GameState.getInstance().showHud
						&& GameState.getInstance().riding) {
					speedBonus = 1;
				} else {
					speedBonus = 0;
				}

				if (moving == 1) {
					if (action == 1) {
						// Path step: the direction comes from pathDirs, and the per-direction
						// switch below moves speed pixels until that axis reaches
						// pathTargets[pathIndex].
						dir = pathDirs[pathIndex];
					} else if (action == 2) {
						// x is closed first and clamped to targetX, so a step larger than the gap
						// lands exactly; y only moves once x matches. Example: posX 10, targetX 12
						// and speed 4 give 14, clamped to 12, and y starts moving in the same
						// tick.
						if (posX < targetX) {
							dir = 4;
							posX += speed;
							if (posX >= targetX) {
								posX = targetX;
							}
						}
						if (posX > targetX) {
							dir = 3;
							posX -= speed;
							if (posX <= targetX) {
								posX = targetX;
							}
						}
						if (posX == targetX) {
							if (posY < targetY) {
								dir = 2;
								posY += speed;
								if (posY >= targetY) {
									posY = targetY;
								}
							}
							if (posY > targetY) {
								dir = 1;
								posY -= speed;
								if (posY <= targetY) {
									posY = targetY;
								}
							}
						}

					} else if (action == 3) {
						dir = walkDir;
					}

					// Each direction sets its walking frame, then the action decides the motion: 0
					// proposes dx or dy, 1 steps along the path and 3 proposes the slide; move-to
					// has already moved above.
					switch (dir) {
					case 1:
						frame = 5;
						switch (action) {
						case 0:
							dy = -moveSpeed - speedBonus;
							break;
						case 1:
							// A step that reaches or passes the target is snapped to it on the
							// following tick, and pathIndex moves on to the next step.
							if (posY <= pathTargets[pathIndex]) {
								posY = (pathTargets[pathIndex]);
								pathIndex++;
							} else {
								moving = 1;
								posY -= speed;
							}
							break;
						case 3:// scene slide
							if (!keepFacing) {
								frame = 1;
							}
							slide();
							break;
						}

						break;
					case 2:
						frame = 4;
						switch (action) {
						case 0:
							dy = moveSpeed + speedBonus;
							break;
						case 1:
							if (posY >= pathTargets[pathIndex]) {
								posY = (pathTargets[pathIndex]);
								pathIndex++;
							} else {
								moving = 1;
								posY += speed;
							}
							break;
						case 3:// scene slide
							if (!keepFacing) {
								frame = 0;
							}
							slide();
							break;
						}

						break;
					case 3:
						frame = 6;
						switch (action) {
						case 0:
							dx = -moveSpeed - speedBonus;
							break;
						case 1:
							if (posX <= pathTargets[pathIndex]) {
								posX = (pathTargets[pathIndex]);
								pathIndex++;
							} else {
								moving = 1;
								posX -= speed;
							}
							break;
						case 3:// scene slide
							if (!keepFacing) {
								frame = 2;
							}
							slide();
							break;
						}

						break;
					case 4:
						frame = 7;
						switch (action) {
						case 0:
							dx = moveSpeed + speedBonus;
							break;
						case 1:
							if (posX >= pathTargets[pathIndex]) {
								posX = (pathTargets[pathIndex]);
								pathIndex++;
							} else {
								moving = 1;
								posX += speed;
							}
							break;
						case 3:// scene slide
							if (!keepFacing) {
								frame = 3;
							}
							slide();
							break;
						}

						break;
					}

					// Only action 0 runs the checks, in this order: blockedByMap may zero dx/dy or
					// swap them for a 1 pixel sideways nudge, hitsWall clamps to the map edge, and
					// checkTriggers and resolveCollisions may zero them and start events. Scripted
					// actions move without any of these checks.
					switch (action) {
					case 0:// confirm move dx,dy
						blockedByMap(true);
						hitsWall();
						checkTriggers(false);
						resolveCollisions(false);
						break;
					case 1:
						if (pathIndex > (pathDirs.length - 1)) {
							moving = 0;
							pathIndex = 0;
							action = 0;
							// Each finished scripted action counts one repeat for a repeating
							// script player, here and in every other finishing branch of update.
							if (scriptPlayer.repeating) {
								scriptPlayer.repeatCount++;
							}
							GameState.getInstance().heroPathActive = false;
							break;
						}
						// falls through
					case 2:
						if (posX == targetX && posY == targetY) {
							moving = 0;
							dir = returnDir;
							action = 0;
							if (scriptPlayer.repeating) {
								scriptPlayer.repeatCount++;
							}
							GameState.getInstance().heroMoveToActive = false;
						}
						break;
					case 3:
						// actionTimer grows by speed each tick, so walkDistance is a distance in
						// pixels. Example: walkDistance 32 at speed 4 ends after 8 ticks.
						actionTimer += speed;
						if (actionTimer >= walkDistance) {
							actionTimer = 0;
							walkDistance = 0;
							moving = 0;
							action = 0;
							if (scriptPlayer.repeating) {
								scriptPlayer.repeatCount++;
							}
							GameState.getInstance().heroTimedMoveActive = false;
						}
						break;
					}

					// Applies what survived the checks; clearing dx/dy keeps a stale move from
					// being added again next tick.
					if (dx != 0 || dy != 0) {
						posX += dx;
						posY += dy;
						dx = dy = 0;
					}
					if (faceAnim != null) {
						// A timed slide that does not keep its facing shows the standing frame
						// without advancing the animation.
						if (!(action == 3 && !keepFacing)) {
							faceAnim.advance(frame);
						}
					}
				} else if (moving == 0) {
					switch (dir) {
					case 1:
						frame = 1;
						break;
					case 2:
						frame = 0;
						break;
					case 3:
						frame = 2;
						break;
					case 4:
						frame = 3;
						break;
					}
					// actionLoops counts whole loops of the action frame and drops only on its
					// last frame. At zero the actor returns to defaultAnim and GameState.actionActive is
					// cleared. faceAnim must be loaded whenever actionPlaying is true.
					if (actionPlaying && faceAnim.isLastFrame(frame)) {
						actionLoops--;
						if (actionLoops <= 0) {

							if (scriptPlayer.repeating) {
								scriptPlayer.repeatCount++;
							}
							frame = defaultAnim;
							GameState.getInstance().actionActive = false;
							actionPlaying = false;
							actionLoops = 0;
						}
					}

					if (faceAnim != null) {
						faceAnim.advance(frame);
					}
				}
				// update camera,calc camera pos
				if (ready && !map.panningToTarget && !map.panningToHero) {
					map.viewX = posX;
					map.viewY = posY;
					map.camera.setCamera(posX, posY);
				}
			} else if (phase == 2) {

				// startPush puts the actor on the hero. It then steps moveSpeed pixels per tick
				// away on x until |pushDx| is reached, then on y, and finally faces pushDir.
				// Example: pushDx -16 at speed 4 takes 4 ticks to the left.
				if (pushing) {// after push
					if (Math.abs(map.hero.posX - posX) < Math.abs(pushDx)) {
						moving = 1;
						if (pushDx < 0) {
							dir = 3;
							posX -= moveSpeed;
						} else {
							dir = 4;
							posX += moveSpeed;
						}
					} else if (Math.abs(map.hero.posY - posY) < Math
							.abs(pushDy)) {
						if (pushDy < 0) {
							moving = 1;
							dir = 1;
							posY -= moveSpeed;
						} else {
							moving = 1;
							dir = 2;
							posY += moveSpeed;
						}
					} else {
						moving = 0;
						dir = pushDir;
						pushing = false;
					}
				} else if (chasing) {// while chasing,auto direction

					// Chasing walks 2 pixels a tick toward the hero, x first and then y; on
					// arrival the actor hides at the hero's position and its push data is cleared.
					// Example: a gap of 6 on x closes in 3 ticks.
					if (Math.abs(map.hero.posX - posX) > 0) {
						moving = 1;
						if (map.hero.posX > posX) {
							dir = 4;
							posX += 2;
						} else {
							dir = 3;
							posX -= 2;
						}
					} else if (Math.abs(map.hero.posY - posY) > 0) {
						if (map.hero.posY > posY) {
							moving = 1;
							dir = 2;
							posY += 2;
						} else {
							moving = 1;
							dir = 1;
							posY -= 2;
						}
					} else {
						chasing = false;
						moving = 0;
						shown = false;
						pushDx = 0;
						pushDy = 0;
						pushDir = 0;
						posX = map.hero.posX;
						posY = map.hero.posY;
					}
				}// 移至英雄

				// show movement in frame
				if (moving == 1) {

					switch (dir) {
					case 1:
						frame = 5;
						break;
					case 2:
						frame = 4;
						break;
					case 3:
						frame = 6;
						break;
					case 4:
						frame = 7;
						break;
					}
				} else if (moving == 0) {
					switch (dir) {
					case 1:
						frame = 1;
						break;
					case 2:
						frame = 0;
						break;
					case 3:
						frame = 2;
						break;
					case 4:
						frame = 3;
						break;
					}

				}
				if (faceAnim != null) {
					faceAnim.advance(frame);
				}

			} else if (phase == 4) {
				// no update in this phase
			} else if (phase == 3) {

				if (this != null) {

					// Phase 3 replays the motion picked by the last start call (actionType) by
					// moving posX/posY directly, with no map, wall, trigger or actor checks. When
					// it ends the actor returns to phase 1 and unlocks, and only aiType 2 resumes
					// auto movement.
					switch (this.actionType) {
					case 1:
						dir = pathDirs[pathIndex];

						switch (dir) {
						case 1:

							if (posY <= pathTargets[pathIndex]) {
								posY = (pathTargets[pathIndex]);
								pathIndex++;
							} else {
								moving = 1;
								posY -= speed;
							}
							break;
						case 2:

							if (posY >= pathTargets[pathIndex]) {
								posY = (pathTargets[pathIndex]);
								pathIndex++;
							} else {
								moving = 1;
								posY += speed;
							}
							break;
						case 3:

							if (posX <= pathTargets[pathIndex]) {
								posX = (pathTargets[pathIndex]);
								pathIndex++;
							} else {
								moving = 1;
								posX -= speed;
							}
							break;
						case 4:

							if (posX >= pathTargets[pathIndex]) {
								posX = (pathTargets[pathIndex]);
								pathIndex++;
							} else {
								moving = 1;
								posX += speed;
							}
							break;
						}
						// After the last step every aiType except 2 keeps facing the direction of
						// the final path step.
						if (pathIndex > (pathDirs.length - 1)) {
							moving = 0;

							if (scriptPlayer.repeating) {
								scriptPlayer.repeatCount++;
							}

							phase = 1;
							this.eventLocked = false;
							if (aiType == 2) {
								autoMove = 1;
							} else {
								autoMove = 0;
								dir = pathDirs[pathIndex - 1];
							}
							pathIndex = 0;
							GameState.getInstance().pathActive = false;
							GameState.getInstance().heroLocked = false;

						}
						break;
					case 2:
						// Example: from (10, 0) to target (12, 8) at speed 4, the first tick moves
						// x to 14, clamped to 12, and y to 4 in the same tick; the next tick moves
						// y to 8, and the tick after that finds both equal and finishes facing
						// returnDir.
						if (posX == targetX && posY == targetY) {
							moving = 0;
							dir = returnDir;

							if (scriptPlayer.repeating) {
								scriptPlayer.repeatCount++;
							}

							phase = 1;
							this.eventLocked = false;
							if (aiType == 2) {
								autoMove = 1;
							} else {
								autoMove = 0;
							}
							pathIndex = 0;
							GameState.getInstance().moveToActive = false;
							GameState.getInstance().heroLocked = false;
							break;
						} else {
							if (posX < targetX) {
								moving = 1;
								dir = 4;
								posX += speed;
								if (posX >= targetX) {
									posX = targetX;
								}
							}
							if (posX == targetX) {

								if (posY < targetY) {
									moving = 1;
									dir = 2;
									posY += speed;
									if (posY >= targetY) {
										posY = targetY;
									}
								}
							}
							if (posX > targetX) {
								moving = 1;
								dir = 3;
								posX -= speed;
								if (posX <= targetX) {
									posX = targetX;
								}
							}
							if (posX == targetX) {

								if (posY > targetY) {
									moving = 1;
									dir = 1;
									posY -= speed;
									if (posY <= targetY) {
										posY = targetY;
									}
								}
							}

						}
						break;
					case 3:
						// Each finished timed move decrements every timedMoveCounts entry once. An
						// entry reaching 0 counts toward repeatCount, and the array is dropped
						// only when the last entry reaches 0.
						if (actionTimer >= walkDistance) {
							actionTimer = 0;
							walkDistance = 0;

							// speed is cleared here, so each new timed move has to supply its own
							// speed.
							speed = 0;
							if (GameState.getInstance().timedMoveCounts != null) {
								int n = GameState
										.getInstance().timedMoveCounts.length;
								for (int k = 0; k < n; k++) {
									GameState.getInstance().timedMoveCounts[k]--;
									if (GameState
											.getInstance().timedMoveCounts[k] == 0) {

										if (scriptPlayer.repeating) {
											scriptPlayer.repeatCount++;
										}
										if (k == n - 1) {
											GameState.getInstance().timedMoveCounts = null;
										}
										GameState.getInstance().timedMoveActive = false;
										GameState.getInstance().heroLocked = false;
									}
								}
							}

							if (aiType == 2) {
								autoMove = 1;
							} else {
								autoMove = 0;
							}

							phase = 1;
							break;
						} else {
							dir = walkDir;
							moving = 1;
							// moving
							switch (slideDir) {
							case 1:
								posY -= speed;
								break;
							case 2:
								posY += speed;
								break;
							case 3:
								posX -= speed;
								break;
							case 4:
								posX += speed;
								break;
							}

							// Example: distance 32 at speed 4 moves 4 pixels on each of 8 ticks;
							// on the ninth tick actionTimer is 32 and the move finishes.
							actionTimer += speed;
						}
						break;
					}

					// show movement in frame
					if (animateMove) {
						if (moving == 1) {

							switch (dir) {
							case 1:
								frame = 5;
								break;
							case 2:
								frame = 4;
								break;
							case 3:
								frame = 6;
								break;
							case 4:
								frame = 7;
								break;
							}
						} else if (moving == 0) {
							switch (dir) {
							case 1:
								frame = 1;
								break;
							case 2:
								frame = 0;
								break;
							case 3:
								frame = 2;
								break;
							case 4:
								frame = 3;
								break;
							}

						}
						// A timed move shows the standing frame of its facing unless keepFacing
						// keeps the walking frame.
						if (this.actionType == 3) {
							switch (dir) {
							case 1:
								if (!keepFacing) {
									frame = 1;
								}
								break;
							case 2:
								if (!keepFacing) {
									frame = 0;
								}
								break;
							case 3:
								if (!keepFacing) {
									frame = 2;
								}
								break;
							case 4:
								if (!keepFacing) {
									frame = 3;
								}
								break;
							}
						}
					} else {
						// Without animateMove the actor stays on frame 0 during scripted motion.
						frame = 0;
					}
					if (faceAnim != null) {
						faceAnim.advance(frame);
					}
				}
			} else {
				// Any phase other than 0, 2, 3 and 4 runs the aiType behaviour: pick walkStep and
				// direction, propose dx/dy, let enemies sense the hero, turn on obstacles and
				// react to touching the hero.
				if (phase != 4) {

					if (this.phase != 3) {
						if (aiType == 0) {// player hit enemy
							// aiType 0 skips the rest of the phase block until scriptPlayer.lastOp
							// is 13, and consumes that value by resetting it to -1.
							if (this.scriptPlayer.lastOp != 13) {
								break phases;
							}
							this.scriptPlayer.lastOp = -1;
						} else if (aiType == 7) {

							// aiType 7 only moves on a tick when it was pushed, 2 pixels in the
							// dir the pusher gave it; otherwise walkStep 0 leaves it in place.
							moving = 1;
							if (pushed) {
								walkStep = 2;
								checkTriggers(false);
							} else {
								walkStep = 0;
							}
						}

						// moving copies autoMove here, so a pause set by the countdown below only
						// takes effect on the next tick.
						if (aiType == 1) {
							moving = 0;
						} else if (aiType == 2) {
							walkStep = 2;
							moving = autoMove;
							dir = aimDir;
						} else if (aiType == 3) {
							walkStep = chaseBonus + 2;
							moving = autoMove;
							dir = aimDir;
						} else if (aiType == 4) {
							frame = 0;
							walkStep = chaseBonus + 2;
							moving = autoMove;
							dir = aimDir;
						} else if (aiType == 6) {
							walkStep = 2;
							frame = 0;
							moving = autoMove;
							dir = patrolDirA;
						} else if (aiType == 5) {
							frame = 0;
							walkStep = 2;
							moving = autoMove;
							dir = patrolDirB;
						}

						// A pushed actor runs resolveCollisions on its own proposed step, which
						// stops it against any actor it would overlap.
						if (moving == 1) {

							switch (dir) {
							case 1:
								frame = 5;
								dy = -walkStep;
								break;
							case 2:
								frame = 4;
								dy = walkStep;
								break;
							case 3:
								frame = 6;
								dx = -walkStep;
								break;
							case 4:
								frame = 7;
								dx = walkStep;
								break;
							}
							if (pushed) {
								resolveCollisions(false);
								pushed = false;
							}

						} else if (moving == 0) {
							switch (dir) {
							case 1:
								frame = 1;
								break;
							case 2:
								frame = 0;
								break;
							case 3:
								frame = 2;
								break;
							case 4:
								frame = 3;
								break;
							}

						}

						// enemy ai
						if (!eventLocked) {
							// Every 80th game frame a moving actor picks a random aimDir (left or
							// right for aiType 6, up or down for aiType 5, any of the four
							// otherwise) and starts a pause. Patrolling types steer by
							// patrolDirA/B, so for them only the pause has an effect.
							if (moving != 0 && ((GameLoop.getInstance().getFrameCount() % 80) == 0)) {
								if (aiType == 6) {
									aimDir = randomRange(3, 4);
								} else if (aiType == 5) {
									aimDir = randomRange(1, 2);
								} else {
									aimDir = randomRange(1, 4);
								}
								this.pickDirection = false;

							}
							if (!pickDirection) {
								// Post-decrement: with waitTicks at 20 the actor is held for 20
								// ticks and resumes on the 21st, and the next pause is again 20
								// ticks.
								if (waitTicks-- > 0) {
									autoMove = 0;
								} else {
									autoMove = 1;
									pickDirection = true;
									waitTicks = 20;
								}
							}
						}

						// chaseBonus is static, so every aiType 3 or 4 actor shares it. Each one
						// clears it here and sets it to 2 while the hero is inside its senseBox.
						// Because walkStep was already taken from it earlier in this tick
						// (chaseBonus + 2), the faster step of 4 pixels only shows up on the next
						// tick, and it can come from another actor's sighting.
						if (aiType == 3 || aiType == 4) {
							chaseBonus = 0;
							// Sensing is off while the stage loads and while riding with the HUD
							// shown.
							if (!GameState.getInstance().stage.loading
									&& (!GameState.getInstance().showHud
											|| !GameState.getInstance().riding)) {
								if (!map.busy && !dying && ready
										&& shown
										&& !scriptPlayer.active) {

									// The senseBox is the sensing area and the body is the contact
									// area. Sensing only speeds up and steers the actor. Contact
									// freezes the actor and the hero, pauses the game loop and
									// fires the body.eventId event.
									boolean hit = GameUtil.overlaps(
											senseBox.left + posX,
											senseBox.top + posY + dy,
											senseBox.width,
											senseBox.height,
											map.hero.posX
													+ map.hero.body.left,
											map.hero.posY
													+ map.hero.body.top,
											map.hero.body.width,
											map.hero.body.height);
									if (hit) {

										chaseBonus = 2;
										hit = GameUtil
												.overlaps(
														body.left + posX,
														body.top + posY + dy,
														body.width,
														body.height,
														map.hero.posX
																+ map.hero.body.left,
														map.hero.posY
																+ map.hero.body.top,
														map.hero.body.width,
														map.hero.body.height);

										if (hit) {
											moving = 0;
											dx = 0;
											dy = 0;
											map.hero.moving = 0;
											map.hero.dx = 0;
											map.hero.dy = 0;
											// With map.flashCount at 7 the actor also hides on
											// contact.
											if (map.flashCount == 7) {
												this.shown = false;
											}
											GameLoop.getInstance().setPaused(true);

											int eventId = body.eventId;

											if (eventId >= 0) {

												if (lastEventId != eventId) {
													lastEventId = eventId;
													onEvent(eventId, this);
												}

											}

										} else {
											//  aim target
											if (map.hero.posX > posX) {
												if (map.hero.posY > posY) {
													if (((map.hero.posX - posX) > (map.hero.posY - posY))) {
														if ((map.hero.posX == posX)) {

															aimDir = 2;// down

														} else if (blockedByMap(true)) {// rebound
															aimDir = 2;// down
															frame = 4;
														} else {
															aimDir = 4;// right
														}
													} else {

														if ((map.hero.posY == posY)) {
															aimDir = 4;// right
														} else if (blockedByMap(true)) {
															aimDir = 4;// right
															frame = 7;
														} else {
															aimDir = 2;// down
														}
													}
												} else {
													if ((((map.hero.posX - posX) <= (posY - map.hero.posY)))) {

														if ((map.hero.posY == posY)) {
															aimDir = 4;// right

														} else if (blockedByMap(true)) {
															aimDir = 4;// right
															frame = 7;
														} else {
															aimDir = 1;// up

														}
													} else {

														if ((map.hero.posX == posX)) {
															aimDir = 1;// up
														} else if (blockedByMap(true)) {
															aimDir = 1;// up
															frame = 5;
														} else {
															aimDir = 4;// right
														}
													}
												}
											} else {
												if (map.hero.posY > posY) {

													if ((((posX - map.hero.posX) > (map.hero.posY - posY)))) {

														if ((map.hero.posX == posX)) {

															aimDir = 2;// down

														} else if (blockedByMap(true)) {// rebound
															aimDir = 2;// down
															frame = 4;
														} else {
															aimDir = 3;// left
														}
													} else {

														if (((map.hero.posY == posY))) {
															aimDir = 3;// left
														} else if (blockedByMap(true)) {
															aimDir = 3;// left
															frame = 6;
														} else {
															aimDir = 2;// down
														}
													}
												} else {
													if ((((posX - map.hero.posX) > (posY - map.hero.posY)))) {

														if ((map.hero.posX == posX)) {

															aimDir = 1;// up
														} else if (blockedByMap(true)) {
															aimDir = 1;// up
															frame = 5;
														} else {
															aimDir = 3;// left
														}
													} else {

														if ((map.hero.posY == posY)) {
															aimDir = 3;// left
														} else if (blockedByMap(true)) {
															aimDir = 3;// left
															frame = 6;
														} else {
															aimDir = 1;// up
														}
													}
												}
											}

											// Clearing lastEventId lets the next contact fire the
											// event again.
											lastEventId = -1;
										}
									} else {
										chaseBonus = 0;
									}

								}
							}
						}

						// hitsWall only runs when blockedByMap finds nothing, and either call may
						// clamp or zero dx/dy. Patrols alternate their two directions by toggle
						// without reading the current one, other types pick a random direction,
						// and every type then starts a pause.
						if (blockedByMap(true) || hitsWall()) {// 碰撞才转向
							if (aiType == 6) {
								toggle = !toggle;
								if (toggle) {
									patrolDirA = 4;
								} else {

									patrolDirA = 3;
								}
							} else if (aiType == 5) {
								toggle = !toggle;
								if (toggle) {
									patrolDirB = 1;
								} else {

									patrolDirB = 2;
								}
							} else {
								aimDir = randomRange(1, 4);
							}

							pickDirection = false;
						}

						// Wanderers and patrollers that touch the hero stop, testing a box shifted
						// back by dx/dy. With waitTicks left they pause and face
						// GameState.roles[0]; otherwise they keep walking, turn away, and
						// canRedirect stays off for the retryTimer cool-down.
						if (aiType == 2 || aiType == 6 || aiType == 5) {
							if (this.ready && this.shown
									&& !scriptPlayer.active
									&& (!GameState.getInstance().showHud
											|| !GameState.getInstance().riding)) {
								if (!scriptPlayer.active && canRedirect) {
									final Actor2 p = map.hero;
									boolean hit = GameUtil.overlaps(
											this.body.left + posX - dx,
											this.body.top + posY - dy,
											this.body.width, this.body.height,
											p.posX + p.body.left, p.posY + p.body.top,
											p.body.width, p.body.height);
									if (hit) {
										canRedirect = false;
										dx = 0;
										dy = 0;

										if (waitTicks > 0) {
											pickDirection = false;
											autoMove = 0;

											if (aiType == 6) {
												if (GameState.roles[0].posX > posX) {
													patrolDirA = 4;
												} else {
													patrolDirA = 3;
												}
											} else if (aiType == 5) {
												if (GameState.roles[0].posY > posY) {
													patrolDirB = 2;
												} else {
													patrolDirB = 1;
												}
											} else {

												// Facing follows the larger gap toward roles[0];
												// when roles[0] shares posX or posY with this actor
												// none of the four tests match and aimDir is kept.
												if ((GameState.roles[0].posX > posX)
														&& (GameState.roles[0].posY > posY)) {
													if (((GameState.roles[0].posX - posX) > (GameState.roles[0].posY - posY))) {
														aimDir = 4;// right

													} else {
														aimDir = 2;// down
													}
												}

												if ((GameState.roles[0].posX < posX)
														&& (GameState.roles[0].posY > posY)) {
													if (((posX - GameState.roles[0].posX) > (GameState.roles[0].posY - posY))) {
														aimDir = 3;// left

													} else {
														aimDir = 2;// down
													}
												}

												if ((GameState.roles[0].posX > posX)
														&& (GameState.roles[0].posY < posY)) {
													if (((GameState.roles[0].posX - posX) > (posY - GameState.roles[0].posY))) {
														aimDir = 4;// right

													} else {
														aimDir = 1;// up
													}
												}

												if ((GameState.roles[0].posX < posX)
														&& (GameState.roles[0].posY < posY)) {
													if (((posX - GameState.roles[0].posX) > (posY - GameState.roles[0].posY))) {
														aimDir = 3;// left

													} else {
														aimDir = 1;// up
													}
												}

											}
										} else {
											retryTimer = 10;

											autoMove = 1;
											if (aiType == 6) {
												if (GameState.roles[0].posX > posX) {
													patrolDirA = 3;
												} else {
													patrolDirA = 4;
												}

											} else if (aiType == 5) {
												if (GameState.roles[0].posY > posY) {
													patrolDirB = 1;
												} else {
													patrolDirB = 2;
												}
											} else {

												// n picks one of three directions, and a later
												// matching test overwrites an earlier one, so the
												// last match wins. Example: roles[0] to the lower
												// left with n = 1 gives down from the posX test,
												// then left from the posY test.
												int n = randomRange(1, 3);
												if (GameState.roles[0].posX > posX) {
													if (n == 1) {
														aimDir = 1;// up
													}
													if (n == 2) {
														aimDir = 3;// left
													}
													if (n == 3) {
														aimDir = 4;// right
													}
												}

												if (GameState.roles[0].posX < posX) {
													if (n == 1) {
														aimDir = 2;// down
													}
													if (n == 2) {
														aimDir = 3;// left
													}
													if (n == 3) {
														aimDir = 4;// right
													}
												}

												if (GameState.roles[0].posY < posY) {
													if (n == 1) {
														aimDir = 1;// up
													}
													if (n == 2) {
														aimDir = 4;// right
													}
													if (n == 3) {
														aimDir = 2;// down
													}
												}

												if (GameState.roles[0].posY > posY) {
													if (n == 1) {
														aimDir = 3;// left
													}
													if (n == 2) {
														aimDir = 2;// down
													}
													if (n == 3) {
														aimDir = 1;// up
													}
												}
											}
										}
									}
								}
								// After a turn-away sets retryTimer to 10, canRedirect returns 10
								// ticks later; when retryTimer is already at or below 0 it is
								// restored in the same tick.
								if (retryTimer-- <= 0) {
									canRedirect = true;
								}
							}
						}

						if ((dx != 0 || dy != 0)) {
							posX += dx;
							posY += dy;
							dx = dy = 0;
						}
					}

					// aiType 4 and 7 always show frame 0, whatever their direction.
					if (aiType == 4 || aiType == 7) {
						frame = 0;
					}

					if (actionPlaying && faceAnim.isLastFrame(frame)) {
						actionLoops--;
						if (actionLoops <= 0) {

							if (scriptPlayer.repeating) {
								scriptPlayer.repeatCount++;
							}
							frame = defaultAnim;
							GameState.getInstance().actionActive = false;
							actionPlaying = false;
							actionLoops = 0;

						}
					}

					// The animation holds still while a battle is pending.
					if (faceAnim != null
							&& (!GameState.getInstance().battlePending)) {
						faceAnim.advance(frame);
					}

				}
			}
		}

		// Effects run only while effectPlaying is true. Example: loops 2 is decremented at the end
		// of each loop, and the effect is stopped on the tick after the second loop ends.
		if (effectPlaying) {
			if (effectDuration == -1) {
				effectAnim.advance(effectId);
			} else if (effectDuration > 0) {

				if (effectAnim.isLastFrame(effectId)) {
					effectDuration--;
				}

				effectAnim.advance(effectId);
			} else {
				stopEffect();
				if (scriptPlayer.repeating) {
					scriptPlayer.repeatCount++;
				}
			}
		}

		// dying lasts a single tick: the actor is hidden at the end of it, and resolveCollisions
		// ignores the actor meanwhile.
		if (dying) {
			shown = false;
			dying = false;
		}

		// cameraFollow moves the camera in any phase, with no check for map panning.
		if (cameraFollow) {
			map.viewX = posX;
			map.viewY = posY;
			map.camera.setCamera(posX, posY);
		}
	}

	/**
	 * Resets the effect state and releases the animation, so that playEffect can load a new one.
	 */
	public final void stopEffect() {
		effectPlaying = false;
		effectDuration = 0;
		if (effectAnim != null) {
			effectAnim.release();
			effectAnim = null;
		}
	}

	/**
	 * A call while an effect is loaded is ignored. xOffset and yOffset are the x and y offsets
	 * from the actor used by draw, loops is the loop count, and -1 means endless.
	 */
	public final void playEffect(String animPath, String imagePath,
			int effectId, int xOffset, int yOffset, int loops) {
		if (effectAnim == null) {
			effectAnim = new AnimationPlayer(animPath, imagePath);
			this.effectId = effectId;
			this.effectPosX = xOffset;
			this.effectPosY = yOffset;
			this.effectDuration = loops;
		}
	}

	/**
	 * cameraX and cameraY are the camera position. In image mode the image is anchored bottom centre,
	 * so (posX, posY) is its bottom middle point. The effect is drawn last, on top of the body.
	 */
	public final void draw(final Graphics graphics, final int cameraX,
			final int cameraY) {

		// Sprite mode draws the current frame at posX - cameraX, posY - cameraY, mirrored when
		// flipDraw is set.
		if ((spriteMode)) {
			if (faceAnim == null) {

				return;
			}

			if (shown) {

				faceAnim.draw(graphics, frame, posX - cameraX, posY
						- cameraY, flipDraw);
			}
		} else {
			if (image == null) {

				return;
			}

			if (shown) {

				if (this.flipDraw) {
					// 2 = mirrored
					GameUtil.drawRegion(graphics, image, 0, 0,
							image.getWidth(), image.getHeight(),
							2, posX - cameraX, posY - cameraY,
							Graphics.BOTTOM | Graphics.HCENTER);
				} else {
					GameUtil.drawImage(graphics, image, posX - cameraX, posY
							- cameraY, Graphics.BOTTOM | Graphics.HCENTER);
				}
			}
		}

		// The effect is drawn whenever effectPlaying is set, even while the actor is hidden.
		if (effectPlaying) {
			effectAnim.draw(graphics, effectId, posX - cameraX
					+ effectPosX, posY - cameraY + effectPosY, false);
		}
	}

	/**
	 * Clamps the proposed move on dir's axis so the body stays on the map, and returns true when
	 * it had to clamp. Up and left measure from the body's top and left edges, down from posY and
	 * right from posX - body.left. Example: moving left with posX + body.left at 2 and dx -4 sets
	 * dx to -2.
	 */
	private boolean hitsWall() {
		if (!ready || !shown) {
			return false;
		}
		switch (dir) {
		case 1:
			int newY = posY + body.top;
			if (newY + dy < 0) {
				dy = (0 - newY);
				return true;
			}
			break;
		case 2:
			int newY2 = posY;
			if (newY2 + dy > map.camera.mapHeight) {
				dy = (map.camera.mapHeight - newY2);
				return true;
			}
			break;
		case 3:
			int newX = posX + body.left;
			if (newX + dx < 0) {
				dx = (0 - newX);
				return true;
			}
			break;
		case 4:
			int newX2 = posX - body.left;
			if (newX2 + dx >= map.camera.mapWidth) {
				dx = (map.camera.mapWidth - newX2);
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * Asks the camera's collision map whether the body, shifted by dx/dy, overlaps an obstacle. On
	 * a hit the move is cancelled, and when the obstacle covers only one side of the actor across
	 * its motion, a 1 pixel sideways nudge replaces it so the actor slides round the corner.
	 * Returns true on any hit, nudged or not.
	 */
	private boolean blockedByMap(boolean npcsOnly) {
		if (!ready || !shown) {
			return false;
		}
		if (scratchRect == null) {
			scratchRect = new Region();
		}
		scratchRect.left = posX + body.left + dx;
		scratchRect.top = posY + body.top + dy;
		scratchRect.width = body.width;
		scratchRect.height = body.height;
		scratchRect.eventId = -1;

		Region rect = map.camera.findCollision(scratchRect);

		if (rect != null) {
			dx = dy = 0;
			// Vertical motion tests the obstacle's horizontal span against the actor; horizontal
			// motion tests its vertical span.
			if (dir == 1 || dir == 2) {
				if (rect.left < (posX - (body.width >> 1))
						&& (rect.left + rect.width) > (posX + body.left + body.width)) {
					dx = dy = 0;
				}

				// An obstacle that starts left of posX - width/2 and ends before the body's right
				// edge nudges the actor right.
				if (rect.left < (posX - (body.width >> 1))
						&& (rect.left + rect.width) < (posX + body.left + body.width)) {
					dx = 1;
					dy = 0;
				}
				if (rect.left > (posX - (body.width >> 1))
						&& (rect.left + rect.width) > (posX + body.left + body.width)) {
					dx = -1;
					dy = 0;
				}
			} else {
				if (rect.top < (posY - (body.height >> 1))
						&& (rect.top + rect.height) > (posY + body.top + body.height)) {
					dx = dy = 0;
				}

				if (rect.top < (posY - (body.height >> 1))
						&& (rect.top + rect.height) < (posY + body.top + body.height)) {
					dy = 1;
					dx = 0;
				}
				if (rect.top > (posY - (body.height >> 1))
						&& (rect.top + rect.height) > (posY + body.top + body.height)) {
					dy = -1;
					dx = 0;
				}
			}
			return true;
		}

		return false;
	}

	/**
	 * Tests this actor's tentative box (position plus body plus dx/dy) against every other sprite.
	 * Dying actors, actors in phase 0 or 2, itself, and unready or hidden ones are skipped. On
	 * overlap the move is cancelled and the other actor is stored in map.npc, then the eventMode
	 * and aiType rules below decide whether that actor's event fires.
	 */
	public final void resolveCollisions(boolean probing) {
		int n = this.map.sprites.length;

		for (int i = 0; i < n; i++) {
			Actor2 other = this.map.sprites[i];

			if (other.dying) {
				continue;
			}
			if ((other.phase == 0) || (other.phase == 2)) {
				continue;
			}
			if ((other == this)) {
				continue;
			}
			if (!other.ready || !other.shown) {
				continue;
			}
			boolean hit = GameUtil.overlaps(
					posX + body.left + dx,

					posY + body.top + dy, body.width, body.height,
					other.posX + other.body.left, other.posY + other.body.top,
					other.body.width, other.body.height);

			if (hit) {
				this.map.npc = other;
				dx = dy = 0;
				// A step by an aiType 7 actor does not stop the hero.
				if (aiType != 7) {
					this.map.hero.dx = 0;
					this.map.hero.dy = 0;
				}
				// Touching a trigger actor in phase 0, or any non-trigger touch by an aiType 7
				// actor, only blocks; no event rule runs for it.
				if (other.isTrigger) {
					if (phase == 0) {
						continue;
					}
				} else if (aiType == 7) {
					continue;
				}
				// A running script or an eventMode 1 actor ends the whole scan without resetting
				// lastEventId.
				if (scriptPlayer.active) {
					return;
				}
				if (other.eventMode == 1) {
					return;
				}
				if (probing) {
					if (other.eventMode == 2 || other.aiType == 3 || other.aiType == 4) {
						continue;
					}

				} else {
					if (other.eventMode == 3) {
						continue;
					}

					if (other.eventMode == 2) {

						// Pushing: overlapSide is measured from this actor's current box. Moving
						// up needs side 4, down 3, left 2 and right 1; on a match the pushed actor
						// takes this dir and this actor keeps stepping 2 pixels, the same step the
						// pushed actor takes in its own update. pushed is set for any nonzero
						// side.
						if (other.aiType == 7) {

							int side = GameUtil.overlapSide(
									posX + body.left, posY
											+ body.top, body.width,
									body.height, other.posX
											+ other.body.left, other.posY
											+ other.body.top,
									other.body.width, other.body.height);
							if (side != 0) {
								other.pushed = true;
							}

							switch (dir) {

							case 1:

								if (side == 4) {
									other.dir = 1;
									dy = -2;
								}

								break;
							case 2:

								if (side == 3) {
									other.dir = 2;
									dy = 2;
								}

								break;
							case 3:

								if (side == 2) {
									other.dir = 3;
									dx = -2;
								}

								break;
							case 4:

								if (side == 1) {
									other.dir = 4;
									dx = 2;
								}

								break;

							}
							continue;
						} else {
							// Patrollers turn along their own axis to face this actor.
							if (other.aiType == 6) {

								if (posX > other.posX) {
									other.patrolDirA = 4;
								} else {

									other.patrolDirA = 3;
								}

							} else if (other.aiType == 5) {
								if (posY > other.posY) {
									other.patrolDirB = 2;
								} else {

									other.patrolDirB = 1;
								}
							} else if (other.aiType == 2
									|| other.aiType == 3
									|| other.aiType == 4) {
								// Wanderers and chasers in this actor's line: one ahead turns to
								// face it, and one behind makes this actor turn toward it.
								// Alignment tests this actor's middle, posX + width/2 or posY +
								// height/2, against the other's span.
								switch (dir) {
								case 1:

									if (posY > other.posY
											&& other.posX < posX
													+ (body.width >> 1)
											&& other.posX + other.body.width > posX
													+ (body.width >> 1)) {
										other.aimDir = 2;
									}
									if (posY < other.posY
											&& other.posX < posX
													+ (body.width >> 1)
											&& other.posX + other.body.width > posX
													+ (body.width >> 1)) {
										dir = 2;
									}
									break;
								case 2:

									if (posY < other.posY
											&& other.posX < posX
													+ (body.width >> 1)
											&& other.posX + other.body.width > posX
													+ (body.width >> 1)) {

										other.aimDir = 1;
									}
									if (posY > other.posY
											&& other.posX < posX
													+ (body.width >> 1)
											&& other.posX + other.body.width > posX
													+ (body.width >> 1)) {

										dir = 1;
									}
									break;
								case 3:
									if (posX > other.posX
											&& other.posY < posY
													+ (body.height >> 1)
											&& other.posY + other.body.height > posY
													+ (body.height >> 1)) {

										other.aimDir = 4;
									}
									if (posX < other.posX
											&& other.posY < posY
													+ (body.height >> 1)
											&& other.posY + other.body.height > posY
													+ (body.height >> 1)) {

										dir = 4;
									}
									break;
								case 4:
									if (posX < other.posX
											&& other.posY < posY
													+ (body.height >> 1)
											&& other.posY + other.body.height > posY
													+ (body.height >> 1)) {

										other.aimDir = 3;
									}
									if (posX > other.posX
											&& other.posY < posY
													+ (body.height >> 1)
											&& other.posY + other.body.height > posY
													+ (body.height >> 1)) {
										dir = 3;
									}
									break;
								}
							}
						}
					}
				}

				// The other actor's body.eventId event fires only once per contact. The early return
				// leaves lastEventId set while still touching; the reset after the loop only runs
				// when the scan completes.
				int eventId = other.body.eventId;

				if (eventId >= 0) {

					if ((lastEventId == eventId)) {
						return;
					}
					lastEventId = eventId;
					// Zeroing the other actor's waitTicks ends any pause at its next countdown,
					// and until it is reset it sends that actor's hero contacts to the turn-away
					// branch.
					if (onEvent(eventId, other) > 0) {
						other.waitTicks = 0;
					}

				}

			} else {

				// Every checked actor that is not overlapped is released from an onEvent lock and
				// resumes auto movement.
				other.autoMove = 1;
				other.eventLocked = false;
			}

		}
		lastEventId = -1;// reset

	}

	/**
	 * Only the first armed zone that overlaps the tentative box is acted on. Every zone that is
	 * not hit clears lastEventId, so leaving a zone and entering it again fires its event again.
	 * Nothing runs unless action is 0 and the actor is ready and shown.
	 */
	public final void checkTriggers(boolean probing) {
		if (this.action != 0) {
			return;
		}
		if (!ready || !shown) {
			return;
		}
		Region zone;
		final int zoneCount = map.camera.getObjects().length;
		for (int i = 0; i < zoneCount; i++) {
			zone = map.camera.getObjects()[i];
			if (!zone.armed) {
				continue;
			}

			boolean hit = GameUtil.overlaps(
					posX + body.left + dx,
					posY + body.top + dy, body.width,
					body.height, zone.left, zone.top, zone.width,
					zone.height);
			if (!hit) {
				lastEventId = -1;
				continue;
			}

			int eventId = zone.eventId;

			// Passable zones are passed through in phase 0 and block every other phase. Other
			// zones block everything except aiType 7.
			if (zone.passable) {
				if (phase == 0) {
					continue;
				}
				dx = 0;
				dy = 0;
			} else {
				if (aiType == 7) {
					continue;
				}
				dx = 0;
				dy = 0;
			}

			// Zones of kind 1 never fire. When probing, kind 2 is skipped as well; otherwise kind
			// 3 is.
			if (probing) {
				if ((zone.kind == 2 || zone.kind == 1)) {
					continue;
				}

			} else if ((zone.kind == 3 || zone.kind == 1)) {
				continue;
			}

			// A running script, or the same event as last time, stops the scan without firing; a
			// new event fires with no actor, so nothing is turned toward the leader.
			if (scriptPlayer.active) {
				return;
			}
			if ((lastEventId == eventId)) {
				return;
			}
			lastEventId = eventId;
			onEvent(eventId, null);
			return;

		}
	}

	/**
	 * Starts the script for eventId on the shared ScriptPlayer and returns its id. When it starts
	 * (id above 0) this actor stops walking, and the given actor is locked (eventLocked, autoMove
	 * 0) and turned toward GameState.roles[0] along the larger gap, with equal gaps choosing up or
	 * down. Example: roles[0] at (100, 40) and the actor at (60, 20) give gaps 40 and 20, so the
	 * actor faces right.
	 */
	private int onEvent(int eventId, Actor2 actor) {
		System.out.println("eventId" + eventId);
		int scriptId = scriptPlayer.startPlayback(eventId);
		if (scriptId > 0) {
			moving = 0;

			if (actor != null) {
				// turn the actor towards the leading role
				actor.eventLocked = true;
				actor.autoMove = 0;
				if ((GameState.roles[0].posX > actor.posX)
						&& (GameState.roles[0].posY > actor.posY)) {
					if (Math.abs(GameState.roles[0].posX - actor.posX) > Math
							.abs(GameState.roles[0].posY - actor.posY)) {
						actor.aimDir = 4;// right

					} else {
						actor.aimDir = 2;// down
					}
				}

				if ((GameState.roles[0].posX < actor.posX)
						&& (GameState.roles[0].posY > actor.posY)) {
					if (Math.abs(GameState.roles[0].posX - actor.posX) > Math
							.abs(GameState.roles[0].posY - actor.posY)) {
						actor.aimDir = 3;// left

					} else {
						actor.aimDir = 2;// down
					}
				}

				if ((GameState.roles[0].posX > actor.posX)
						&& (GameState.roles[0].posY < actor.posY)) {
					if (Math.abs(GameState.roles[0].posX - actor.posX) > Math
							.abs(GameState.roles[0].posY - actor.posY)) {
						actor.aimDir = 4;// right

					} else {
						actor.aimDir = 1;// up
					}
				}

				if ((GameState.roles[0].posX < actor.posX)
						&& (GameState.roles[0].posY < actor.posY)) {
					if (Math.abs(GameState.roles[0].posX - actor.posX) > Math
							.abs(GameState.roles[0].posY - actor.posY)) {
						actor.aimDir = 3;// left

					} else {
						actor.aimDir = 1;// up
					}
				}
			}

		}
		return scriptId;
	}

	/**
	 * Gives a value from min to max inclusive: the absolute value of the next random int modulo
	 * the span, plus min. Example: (1, 4) gives 1 plus a remainder from 0 to 3.
	 */
	private int randomRange(int min, int max) {
		if (rng == null) {
			rng = new Random();
		}
		return min + Math.abs(rng.nextInt()) % (max - min + 1);
	}

	/**
	 * faceAnim must already be loaded. loops is the number of animation loops counted in update;
	 * GameState.actionActive stays true until they finish.
	 */
	public final void startAction(int actionIndex, int loops) {
		this.actionLoops = loops;
		frame = actionIndex;
		actionPlaying = true;
		faceAnim.setFrame(actionIndex, 0);
		GameState.getInstance().actionActive = true;
	}

	/**
	 * Takes effect when update runs this actor in phase 2 with pushing set.
	 */
	public final void startPush(int x, int y, int dir) {
		pushing = true;
		posX = map.hero.posX;
		posY = map.hero.posY;
		pushDx = x;
		pushDy = y;
		pushDir = dir;

	}

	/**
	 * Read in phase 2 when pushing is false: the actor walks back onto the hero and then hides.
	 */
	public final void setChase(boolean chase) {

		this.chasing = chase;
	}

	/**
	 * Update reads these arrays in phase 3 through actionType 1 and in phase 0 when action is 1.
	 * paths and positions must have the same length and must not be empty, since both are indexed
	 * by pathIndex from 0. holdHero goes to GameState.heroLocked at once, and phase 3 clears it
	 * when the path ends.
	 */
	public final void startPath(int[] paths, int[] positions,
			int stepSpeed, boolean holdHero, boolean animate) {
		pathDirs = paths;
		pathTargets = positions;
		speed = stepSpeed;
		animateMove = animate;
		GameState.getInstance().heroLocked = holdHero;
		actionType = 1;
	}

	/**
	 * newDir is the facing taken on arrival; stepSpeed must be above 0, or a target not already
	 * reached is never reached.
	 */
	public final void startMoveTo(int x, int y, int newDir,
			int stepSpeed, boolean holdHero, boolean animate) {
		GameState.getInstance().heroLocked = holdHero;
		targetX = x;
		targetY = y;
		returnDir = newDir;
		speed = stepSpeed;
		animateMove = animate;
		actionType = 2;
	}

	/**
	 * Turns slideDir into a proposed dx or dy of speed pixels for phase 0 timed moves; any other
	 * value proposes nothing.
	 */
	private void slide() {

		switch (slideDir) {
		case 1:
			dy = -speed;
			break;
		case 2:
			dy = speed;
			break;
		case 3:
			dx = -speed;
			break;
		case 4:
			dx = speed;
			break;
		}
	}

	/**
	 * facing is the facing, moveDir the direction actually moved, and distance the distance in
	 * pixels. speed must be above 0 unless distance is 0, or the move never ends.
	 */
	public final void startTimedMove(int facing, int distance, int speed,
			int moveDir, boolean keepFacing, boolean holdHero,
			boolean animate) {
		// walkDir (the facing) and slideDir (the motion) are stored apart, so an actor can slide
		// sideways or backwards while it faces another way.
		GameState.getInstance().heroLocked = holdHero;
		walkDir = facing;
		walkDistance = distance;
		this.speed = speed;
		slideDir = (byte) moveDir;
		this.keepFacing = keepFacing;
		animateMove = animate;
		actionType = 3;
	}
}
