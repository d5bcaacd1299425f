/*
 * Simulates and draws one runner as a 20x40 box whose feet sit at y + 40. It moves right at a
 * fixed-point speed, jumps along riseTable or fallTable, and after a crash tumbles through states
 * 10 to 13 while throwing particles. Four AnimatedSprite parts are positioned by the offset tables
 * for each phase, and skeleton carries the jump curve. The static world and tables are shared by
 * every runner and must be set before reset, update or crash reads them; world also receives jump,
 * land and crash callbacks. Each frame the caller runs update, checkPlatform per actor and
 * overlaps, then render.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Runner {
	private static final int[] torsoRunX = null;

	private static final int[] torsoRunY = new int[] { 0, 0, 1, 1, 2, 2, 2,
			1, 1, 0, 0 };

	private static final int[] legRunX = new int[] { -1 };

	private static final int[] legRunY = new int[] { 17 };

	private static final int[] headRunX = new int[] { 0 };

	private static final int[] headRunY = new int[] { 22 };

	private static final int[] skeletonRunX = new int[] { -6 };

	private static final int[] skeletonRunY = new int[] { 30, 30, 30, 30, 30, 30,
			30, 30, 29, 29, 29, 29, 29, 29, 29, 29 };

	private static final int[] skeletonJumpY = new int[] { 30, 33, 35, 37, 38,
			39, 39, 38, 37, 36, 35, 34, 32, 30 };

	private static final int[][] jumpFrames = new int[][] { { 0, 0, 1, 1, 2,
			2, 3, 3, 0 } };

	private static final int[] torsoCrashX = new int[] { 0, -1, -9, -9 };

	private static final int[] torsoCrashY = new int[] { 0, -4, 12, 16 };

	private static final int[] legCrashX = new int[] { 1, 0, 0, 2 };

	private static final int[] legCrashY = new int[] { 15, 16, 18, 23 };

	private static final int[] headCrashX = new int[] { 3, 11, 13, 13 };

	private static final int[] headCrashY = new int[] { 23, 18, 21, 26 };

	private static final int[] torsoFallX = new int[] { -9 };

	private static final int[] torsoFallY = new int[] { 16, 15, 14, 12, 11,
			10, 12, 14, 18, 20 };

	private static final int[] legFallX = new int[] { 2, 3, 3, 4, 4, 5, 5, 6,
			6, 6, 6 };

	private static final int[] legFallY = new int[] { 23, 22, 21, 20, 19,
			18, 19, 20, 21, 22, 23 };

	private static final int[] headFallX = new int[] { 12, 12, 14, 14, 14,
			15, 15, 16, 16, 16, 16 };

	private static final int[] headFallY = new int[] { 26, 26, 25, 25, 24,
			24, 25, 25, 26, 26, 27 };

	private static final int[][] torsoPlatformX = new int[][] {
			new int[] { -9, -10, -10, -11, -12, -13, -14, -14, -14, -15, -15 },

			new int[] { -9, -10, -10, -11, -12, -13, -14, -14, -14, -15, -15 },
			new int[] { -9, -9, -9, -9, -9, -9, -9, -9, -9, -9, -9 } };

	private static final int[][] torsoPlatformY = new int[][] {
			new int[] { 20, 19, 18, 17, 16, 15, 16, 18, 19, 21, 22 },
			new int[] { 20, 19, 19, 18, 17, 17, 18, 19, 20, 21, 22 },
			new int[] { 21, 22, 23, 24, 22, 21, 21, 21, 21, 21, 21 } };

	private static final int[][] legPlatformX = new int[][] {
			new int[] { 6, 8, 11, 13, 16, 17, 18, 18, 18, 18, 18 },
			new int[] { 5, 5, 5, 4, 4, 4, 3, 3, 3, 3, 3 },
			new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 } };

	private static final int[][] legPlatformY = new int[][] {
			new int[] { 23, 22, 21, 21, 20, 20, 21, 22, 23, 23, 23 },
			new int[] { 23, 22, 21, 21, 20, 21, 22, 23, 23, 23, 23 },
			new int[] { 23, 22, 21, 20, 19, 20, 22, 23, 23, 23, 23 } };

	private static final int[][] headPlatformX = new int[][] {
			new int[] { 16, 17, 17, 18, 19, 20, 21, 23, 24, 25, 26 },
			new int[] { 16, 17, 19, 20, 22, 23, 24, 24, 24, 24, 24 },
			new int[] { 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15 } };

	private static final int[][] headPlatformY = new int[][] {
			new int[] { 27, 26, 26, 25, 25, 25, 25, 26, 27, 27, 28 },
			new int[] { 27, 26, 26, 25, 24, 24, 25, 25, 26, 27, 28 },
			new int[] { 27, 25, 23, 22, 20, 22, 23, 25, 26, 28, 28 } };

	private static final int[] markerOffsetX = new int[] { 7, 12, -4 };

	private static final int[] markerOffsetY = new int[] { 24, 28, 20 };

	private static final int[] markerFrame = new int[] { 0, 1, 2 };

	private static final int[] markerTimers = new int[] { 13, 13, 12 };

	private static final boolean[] onPlatformKinds = new boolean[] { true,
			true, true, false, false };

	private static final int[] dustOriginX = new int[] { 17, 14, 6 };

	private static final int[] dustOriginY = new int[] { 29, 31, 27 };

	private static final int[] ridingOffsets = new int[] { 13, 20, 5 };

	private static final int[] fallLimits = new int[] { 0, -2, -8 };

	private static final int[] blinkOffsetX = new int[] { 7, 13, 11, 10, 8,

	11, 11, 10, 8, 11, 11, 11 };

	private static final int[] blinkOffsetY = new int[] { 13, 13, 11, 12, 12,

	11, 11, 12, 13, 11, 12, 12 };

	/**
	 * These hold per-frame y deltas: riseTable drives state 2, fallTable state 3, bobTable the
	 * crash arc and slopeTable the platform-kind fall. Each is indexed by a counter that grows
	 * every update, so it must cover the whole arc.
	 */
	public static byte[] riseTable;

	public static byte[] bobTable;

	public static byte[] fallTable;

	public static byte[] slopeTable;

	public static int groundOffset;

	public static GameScreen world;

	/**
	 * States 0 and 1 are on the ground or a platform, with 1 lasting a single update after a
	 * landing. States 2 and 3 are airborne on riseTable and fallTable. State 10 is the crash arc,
	 * 11 the fall, 12 waits for the pose offsets to finish, and 13 rests with dust.
	 */
	public int state;

	public int prevX;

	public int prevY;

	public int x;

	public int y;

	public int screenBottom;

	private int frameIndex;

	private int bobIndex;

	/**
	 * Holds -1 until a crash, then 0 to 4; only kinds 0 to 2, where onPlatformKinds is true, index
	 * the three-entry tables.
	 */
	private int kindIndex;

	private boolean hitFlag;

	private Actor platform;

	/**
	 * Holds -1 when idle; startRun sets it to 0 to arm a buffered jump, and update counts it up.
	 */
	private int timer;

	private int airFrames;

	/**
	 * Measured in 1/256 pixel per update, so 1280 means 5 pixels.
	 */
	public int speed;

	public int speedFrac;

	private int fallIndex;

	private int fallLength;

	private int drawX;

	private int drawY;

	private int targetX;

	private boolean landed;

	// Four ints per particle: x, y, x velocity, y velocity.
	private int[] particleData = new int[60];

	private int particleCount;

	private int waitCount;

	private int blinkX;

	private int blinkY;

	private int blinkCounter;

	private boolean blinking;

	public AnimatedSprite torsoPart;

	public AnimatedSprite legPart;

	public AnimatedSprite headPart;

	public AnimatedSprite skeleton;

	public TileSheet bodyPivot;

	public TileSheet legPivot;

	public TileSheet headPivot;

	public SwitchTileSheet tether;

	public TileSheet flagSprite;

	public TileSheet dustSprite;

	public static Image shadowImage;

	public static Image blinkImage;

	public final void reset(int runnerType, int worldIndex, int startX,
			int groundY) {
		this.screenBottom = groundY;
		this.x = startX;
		this.prevX = startX;
		// y is the top of the box, so the feet start on groundY.
		this.prevY = this.y = groundY - 40;
		this.speed = 1280;
		this.speedFrac = 0;
		// torsoFrame indexes the 12-entry blink tables, so runnerType + worldIndex * 4 must stay
		// below 12.
		int torsoFrame = runnerType + worldIndex * 4;
		int legFrame = worldIndex == 1 ? 4 : runnerType;
		int headFrame = worldIndex == 1 ? 1 : 0;
		if (world.allPassed && world.altRunnerOn) {
			legFrame = 5;
			headFrame = 2;
		}

		this.torsoPart.seek(torsoFrame);
		this.legPart.seek(legFrame);
		this.headPart.seek(headFrame);
		this.blinkX = blinkOffsetX[torsoFrame];
		this.blinkY = blinkOffsetY[torsoFrame];
		this.blinkCounter = 15;
		this.blinking = false;
		this.kindIndex = -1;
		this.hitFlag = false;
		this.particleCount = 0;
		this.timer = -1;
		this.airFrames = 0;
		this.resetAnimations();
		this.platform = null;
	}

	public final void resetAnimations() {
		this.torsoPart.setOffsets(torsoRunX, torsoRunY, 0);
		this.torsoPart.clearOverlays();
		this.legPart.setOffsets(legRunX, legRunY, 0);
		this.legPart.clearOverlays();
		this.headPart.setOffsets(headRunX, headRunY, 0);
		this.headPart.clearOverlays();
		this.skeleton.setOffsets(skeletonRunX, skeletonRunY, 0);
		this.skeleton.setSequence(new byte[] { 0, 1 }, 0);
		this.skeleton.seek(0);
		this.skeleton.clearOverlays();
		this.airFrames = 0;
		this.state = 0;
	}

	/**
	 * Jumps only from states 0 or 1 and then returns true; otherwise it arms timer at 0 so update
	 * retries the jump once the runner is back on the ground.
	 */
	public final boolean startRun() {
		boolean started = false;
		if (this.state == 0 || this.state == 1) {
			this.frameIndex = 0;
			this.skeleton.setOffsets(skeletonRunX, skeletonJumpY, 1);
			this.state = 2;
			started = true;
			world.onRunnerJump(this);
			this.timer = -1;
		} else {
			this.timer = 0;
		}

		return started;
	}

	/**
	 * Works only from states 0 or 1. trickIndex indexes jumpFrames, which has one row, so 0 is the
	 * only valid value.
	 */
	public final boolean startAction(int trickIndex) {
		if (this.state != 0 && this.state != 1) {
			return false;
		} else {
			this.frameIndex = 0;
			this.skeleton.setSequenceFromInts(jumpFrames[trickIndex], 1);
			this.skeleton.setOffsets(skeletonRunX, skeletonJumpY, 1);
			this.state = 3;
			return true;
		}
	}

	private final void crash() {
		this.kindIndex = GameCanvas.randomBelow(5);
		this.torsoPart.setOffsets(torsoCrashX, torsoCrashY, 1);
		this.legPart.setOffsets(legCrashX, legCrashY, 1);
		this.headPart.setOffsets(headCrashX, headCrashY, 1);
		this.drawX = this.x + this.skeleton.offsetX;
		this.drawY = this.y + this.skeleton.offsetY;
		// Kinds 3 and 4 keep the skeleton at the runner's draw point; kind 3 starts its fall at
		// index groundOffset in bobTable and kind 4 at 0.
		if (this.kindIndex == 3) {
			this.fallIndex = groundOffset;
			this.skeleton.setOffset(0, 0);
		} else if (this.kindIndex == 4) {
			this.fallIndex = 0;
			this.skeleton.setOffset(0, 0);
		} else if (onPlatformKinds[this.kindIndex]) {
			this.fallIndex = 0;
			this.drawX += 15;
			this.drawY += 4;
			this.skeleton.setOffset(-15, -4);
			this.tether.offsetX = 11;
			this.tether.offsetY = -9;
			// Replays the state 10 arc, 3 pixels left per bobTable step, until the feet reach
			// screenBottom, so targetX is the touchdown x plus the per-kind riding offset.
			int px = this.x;
			int py = this.y;
			int si = 0;
			do {
				px -= 3;
			} while ((py += bobTable[si++]) + 40 < this.screenBottom);
			this.targetX = px + ridingOffsets[this.kindIndex];
			this.fallLength = 0;
			int dy = this.drawY;
			int si2 = 0;
			// Counts slopeTable steps until a positive step brings the 13-pixel drop to the limit;
			// advanceFall spreads the x distance over this many steps.
			do {
				dy += slopeTable[si2++];
				this.fallLength++;
			} while (slopeTable[si2 - 1] <= 0 || dy + 13 < this.screenBottom
					+ fallLimits[this.kindIndex]);

			this.skeleton.painter = this.tether;
		}

		this.spawnParticles(18, 30, 6);
		this.landed = false;
		this.bobIndex = 0;
		this.state = 10;
		world.onRunnerCrash(this);
	}

	public final void update() {
		this.torsoPart.advance();
		this.legPart.advance();
		this.headPart.advance();
		this.skeleton.advance();
		this.prevX = this.x;
		this.prevY = this.y;
		this.speedFrac += this.speed;
		int steps = 0;
		// With speed 1280, the first update yields 4 steps and leaves 256, because the loop needs
		// more than 256; every later update starts from 1536 and moves 5.
		while (this.speedFrac > 256) {
			steps++;
			this.speedFrac -= 256;
		}

		if (this.timer >= 0) {
			this.timer++;
		}

		int pi = 0;
		int remaining = this.particleCount;
		while (--remaining >= 0) {
			// Each particle moves by its velocity and gains 1 of downward speed, and it is removed
			// once y reaches 208.
			this.particleData[pi] = this.particleData[pi]
					+ this.particleData[pi + 2];
			this.particleData[pi + 3]++;
			this.particleData[pi + 1] += this.particleData[pi + 3];
			if (this.particleData[pi + 1] >= 208) {
				// Remove by moving the last particle into this slot.
				int j = 4 * --this.particleCount;
				for (int k = 0; k < 4; k++) {
					this.particleData[pi + k] = this.particleData[j + k];
				}
			} else {
				// Advances only when the slot was kept; after a removal the particle moved in is
				// stepped on the next pass, so each live particle moves once.
				pi += 4;
			}
		}

		// A blink shows for three updates (counter 2, 1, 0); then the eyes stay open for 15 plus a
		// random number of updates.
		if (--this.blinkCounter < 0) {
			if (this.blinking) {
				this.blinkCounter = 15 + GameCanvas.randomBelow(10);
			} else {
				this.blinkCounter = 2;
			}

			this.blinking = !this.blinking;
		}

		// Compares the kind's markerTimers entry with state, so kinds 0 and 1 raise hitFlag in
		// state 13 and kind 2 in state 12; only reset clears it.
		if (this.kindIndex >= 0 && onPlatformKinds[this.kindIndex]
				&& markerTimers[this.kindIndex] == this.state) {
			this.hitFlag = true;
		}

		switch (this.state) {
		case 2:
			this.x += steps;
			this.y += riseTable[this.frameIndex++];
			// Landing clamps the feet to screenBottom; world is notified only after more than 3
			// airborne updates.
			if (this.y + 40 >= this.screenBottom) {
				this.y = this.screenBottom - 40;
				if (this.airFrames > 3) {
					world.onRunnerLand(this);
				}

				this.resetAnimations();
				this.state = 1;
				return;
			}

			this.airFrames++;
			return;
		case 3:
			this.x += steps;
			this.y += fallTable[this.frameIndex++];
			if (this.y + 40 >= this.screenBottom) {
				this.y = this.screenBottom - 40;
				if (this.airFrames > 3) {
					world.onRunnerLand(this);
				}

				this.resetAnimations();
				this.state = 1;
				return;
			}

			this.airFrames++;
			return;
		case 0:
		case 1:
			if (this.state == 1) {
				this.state = 0;
			}

			if (!world.keysLocked) {
				this.x += steps;
			}

			// Walking past the platform's right edge drops into state 2, starting riseTable at
			// index groundOffset instead of 0.
			if (this.platform != null
					&& this.x > this.platform.screenRight) {
				this.platform = null;
				this.frameIndex = groundOffset;
				this.state = 2;
			}

			// timer was bumped above, so a jump armed at 0 fires only if the runner is grounded
			// while it reads 1 or 2; presses older than that are dropped.
			if (this.timer >= 0 && this.timer < 3) {
				this.startRun();
				return;
			}
			break;
		case 10:
			if (world.keysLocked) {
				return;
			}

			// Each part switches to its pivot overlay once its crash offsets reach the given
			// index.
			if (this.torsoPart.offsetIndex >= 2) {
				this.torsoPart.overlay = this.bodyPivot;
			}

			if (this.legPart.offsetIndex >= 3) {
				this.legPart.overlay = this.legPivot;
			}

			if (this.headPart.offsetIndex >= 2) {
				this.headPart.overlay = this.headPivot;
			}

			// Follows the same path crash pre-simulated for targetX: 3 pixels left per update with
			// y along bobTable.
			this.x -= 3;
			this.y += bobTable[this.bobIndex++];
			if (this.y + 40 >= this.screenBottom) {
				this.y = this.screenBottom - 40;
				this.torsoPart.setOffsets(torsoFallX, torsoFallY, 1);
				this.legPart.setOffsets(legFallX, legFallY, 1);
				this.headPart.setOffsets(headFallX, headFallY, 1);
				this.state = 11;
			}

			this.advanceFall();
			return;
		case 11:
			this.advanceFall();
			if (this.landed) {
				// Non-platform kinds rest at once; platform kinds throw 10 dust particles and play
				// the pose offsets.
				if (!onPlatformKinds[this.kindIndex]) {
					this.state = 13;
				} else {
					this.spawnParticles(dustOriginX[this.kindIndex],
							dustOriginY[this.kindIndex], 10);
					this.torsoPart.setOffsets(
							torsoPlatformX[this.kindIndex],
							torsoPlatformY[this.kindIndex], 1);
					this.legPart.setOffsets(
							legPlatformX[this.kindIndex],
							legPlatformY[this.kindIndex], 1);
					this.headPart.setOffsets(
							headPlatformX[this.kindIndex],
							headPlatformY[this.kindIndex], 1);
					this.skeleton.setSequenceFromInts(new int[] { 1, 2, 3 }, 1);
					this.state = 12;
					return;
				}
			}

			return;
		case 12:
			if (this.torsoPart.isFinished() && this.legPart.isFinished()
					&& this.headPart.isFinished()) {
				this.waitCount = 0;
				this.state = 13;
				return;
			}
			break;
		case 13:

			// waitCount drops from 0 to -1 each update and a successful spawn returns it to 0, so
			// one particle appears per update while fewer than 15 are alive.
			if (onPlatformKinds[this.kindIndex]) {
				if (--this.waitCount <= 0) {
					if (this.spawnParticles(
							dustOriginX[this.kindIndex],
							dustOriginY[this.kindIndex], 1)) {
						this.waitCount++;
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Moves the skeleton's own draw point, separate from the runner box, one table step per call
	 * until landed is set.
	 */
	private final void advanceFall() {
		if (!this.landed) {
			if (onPlatformKinds[this.kindIndex]) {
				byte slope;
				if ((slope = slopeTable[this.fallIndex]) > 0) {
					this.skeleton.seek(1);
				}

				int left;
				if ((left = this.fallLength - this.fallIndex) > 0) {
					// Eases toward targetX by the remaining distance divided by the steps left; 30
					// pixels with 10 steps left moves 3.
					this.drawX += (this.targetX - this.drawX) / left;
				} else {
					this.drawX = this.targetX;
				}

				this.drawY += slope;
				int limit = this.screenBottom + fallLimits[this.kindIndex];
				if (this.drawY + 13 > limit) {
					this.drawY = limit - 13;
					this.landed = true;
				}
			} else {
				// Other kinds slide right at speed >> 8 (5 pixels at 1280) and sink along bobTable
				// to screenBottom - 11; they count as landed once drawX is more than 176 pixels
				// past x.
				this.drawX += this.speed >> 8;
				int floor = this.screenBottom - 11;
				if (this.drawY != floor) {
					this.drawY += bobTable[this.fallIndex];
					if (this.drawY > floor) {
						this.drawY = floor;
					}
				}

				if (this.drawX > this.x + 176) {
					this.landed = true;
				}
			}

			this.fallIndex++;
		}
	}

	/**
	 * At most 15 particles fit in the 60-int array. Positions are relative to the runner box, and
	 * y velocity is negated so each particle starts upward. Returns whether any particle was
	 * added.
	 */
	public final boolean spawnParticles(int srcX, int srcY, int count) {
		boolean spawned = false;
		int i = count;
		while (--i >= 0) {
			if (this.particleCount < 15) {
				int off = this.particleCount * 4;
				this.particleData[off] = this.x + srcX;
				this.particleData[off + 1] = this.y + srcY;
				this.particleData[off + 2] = 2 + GameCanvas.randomBelow(1);
				this.particleData[off + 3] = 5 + GameCanvas.randomBelow(5);
				if (GameCanvas.randomBelow(2) == 0) {
					this.particleData[off + 2] = -this.particleData[off + 2];
				}

				this.particleData[off + 3] = -this.particleData[off + 3];
				this.particleCount++;
				spawned = true;
			}
		}

		return spawned;
	}

	/**
	 * Returns 0 for no contact, 1 for a crash and 2 for landing on the actor's top. In state 0 any
	 * overlap is a crash. In states 1 to 3 the runner lands only if its feet were at or above the
	 * actor's top last update and actor is solid. Crash states and invincibility give 0.
	 */
	public final int checkPlatform(Actor actor) {
		int hit = 0;
		if (actor.overlapsRect(this.x, this.y, 20, 40)
				&& !world.invincible) {
			if (this.state != 2 && this.state != 3
					&& this.state != 1) {
				if (this.state == 0) {
					hit = 1;
				}
			} else if (this.prevY + 40 <= actor.screenY
					&& actor.solid) {
				this.y = actor.screenY - 40;
				this.platform = actor;
				if (this.airFrames > 3) {
					world.onRunnerLand(this);
				}

				this.resetAnimations();
				this.state = 1;
				hit = 2;
			} else {
				hit = 1;
			}
		}

		if (hit == 1) {
			this.crash();
		}

		return hit;
	}

	public final boolean overlaps(int px, int py) {
		boolean hit = false;
		if (world.invincible) {
			// While invincible, ignores y and reports a hit once the box's left edge is right of
			// px.
			hit = this.x > px;
		} else {
			// Tests the 20x40 runner box against a 21x21 box at px, py.
			hit = this.x + 20 > px && this.x < px + 21
					&& this.y + 40 > py && this.y < py + 21;
		}

		return hit;
	}

	public final void render(Graphics g) {
		// depth is how high the feet are above the ground, and the shadow shifts a quarter of it
		// left and down; at 40 pixels up it moves 10 each way.
		int depth = this.screenBottom
				- (40 + this.y);
		int shX = this.x - 33 - (depth >> 2);
		int shY = this.screenBottom - 40 + 37 + (depth >> 2);
		g.setClip(shX, shY, 56, 8);
		g.drawImage(shadowImage, shX, shY, 20);
		if (this.state < 10) {
			this.skeleton.drawAt(g, this.x, this.y);
		} else {
			// Crash states draw the skeleton at drawX, drawY, while the parts stay on the box.
			this.skeleton.drawAt(g, this.drawX, this.drawY);
		}

		// The torso is drawn last so it covers the head and legs.
		this.headPart.drawAt(g, this.x, this.y);
		this.legPart.drawAt(g, this.x, this.y);
		this.torsoPart.drawAt(g, this.x, this.y);
		if (this.state < 10 && this.blinking) {
			// Adds the torso's current offset so the eyelid follows the running bob.
			g.drawImage(blinkImage, this.x + this.torsoPart.offsetX
					+ this.blinkX, this.y + this.torsoPart.offsetY
					+ this.blinkY, 20);
		}

		if (this.hitFlag) {
			flagSprite.drawFrame(g,
					this.x + markerOffsetX[this.kindIndex],
					this.y + markerOffsetY[this.kindIndex],
					markerFrame[this.kindIndex]);
		}

		if (world.dustOn) {
			int off = 0;
			int i = this.particleCount;
			while (--i >= 0) {
				int px = this.particleData[off++];
				int py = this.particleData[off++];
				// The third int is x velocity: particles moving right use frame 1 and the rest
				// frame 0; the final off++ skips y velocity.
				if (this.particleData[off++] > 0) {
					dustSprite.drawFrame(g, px, py, 1);
				} else {
					dustSprite.drawFrame(g, px, py, 0);
				}

				off++;
			}
		}

		if (!world.paused) {
			return;
		}
		// While paused, outlines the previous and current boxes in two colors; 19 by 39 outlines
		// exactly the 20x40 box.
		g.setClip(this.prevX, this.prevY, 20, 40);
		g.setColor(-65536);
		g.drawRect(this.prevX, this.prevY, 19, 39);
		g.setClip(this.x, this.y, 20, 40);
		g.setColor(-16777216);
		g.drawRect(this.x, this.y, 19, 39);
	}
}
