/*
 * Holds what every scene object shares, and the session state in its statics: the player, lead and
 * leader, score and combo, camera bounds and weapon stock. init fills an instance from a record in
 * World.sceneData, update moves it, draw shows it and steps its animation, and store writes it
 * back into the same record. Objects spawned at run time take World.objects slots from
 * World.sceneObjectTotal on and run updateSpawned instead of tile movement. The player's update
 * reads the keys after moving and hands the result on through Player.phase. runScript steps byte
 * scripts from World.scripts.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every scene object: animation, movement, combat, spawned shots and effects, the
 * player's input and level scripts. Positions are in 1/256 px, headings run 0..7 clockwise from up.
 */
public class Actor {
	/**
	 * Pairs indexed by 2 * type in setAction: animations up to the first bound get one of five
	 * heading variants, those up to the second one of three; only types 0..3 read it.
	 */
	public static final byte[] thresholds = {44, 44, 49, 55, 49, 49, 14, 14};
	// backward unit vector of each heading
	public static final byte[] dirVectors = {0, 1, -1, 1, -1, 0, -1, -1, 0, -1, 1, -1, 1, 0, 1, 1};
	/**
	 * Corner probes for type 1 in moveBy: k & 1 picks index 0 or 2 for x and 1 + (k & 2) picks 1
	 * or 3 for y, so k = 3 tests (+6, +6) px.
	 */
	public static final byte[] probeOffsets = {-6, -6, 6, 6};
	/**
	 * Box for isInView, in px from (minX, minY); minX is cameraX - 16 px, so the box spans cameraX
	 * to cameraX + 240 px.
	 */
	public static final short[] offsetTable = {16, 16, 256, 256};
	public static final byte[] offsets = {0, 12};
	private static final Random rnd = new Random();

	public static Player player;
	public static Chaser lead;
	public static Actor leader, anchor, scratch, activeBoss, cache, swapTemp;
	public static int score, comboLevel, shownComboLevel, timeBonus, timeMark, skipDelay, progressCounter, gameCounter;
	public static int trackedIndex = -1;
	public static boolean eventActive, frameFlag;
	public static int cameraX, cameraY, cameraMaxX, cameraMaxY, minX, minY, maxX, maxY, lockX;
	public static int maxClips, maxGrenades, weapon2Ammo, weapon2Max, weapon3Ammo, weapon3Max, charges, chargeTimer;
	public static byte selectedWeapon;

	/**
	 * objectIndex stays -1 until the actor holds a World.objects slot; store and release ignore
	 * out-of-range values.
	 */
	public int type, team, hp, maxHp, objectIndex = -1;
	public int posX, posY, velX, velY, targetX, targetY, goalX, goalY, depthOffset;
	public byte dir, facing;
	/**
	 * Left, top, right and bottom in px relative to the position, replaced per frame when the
	 * sprite has frame boxes.
	 */
	public short[] hitbox = new short[4];
	public byte[] params, scriptData;
	public Sprite sprite;
	public int mode, frame, stance, frameIndex, frameSpeed;
	public boolean animDone, flipX, flipY;
	public boolean alive = true, active = true, hidden, pinned, settled, scripted, skipRequested, reached, drawOnTop;
	public Actor target, child, attached, attackActor, effect;
	public int step, state, deathTimer, startScore, subType, slot, timer, pathIndex, rounds, clips, grenades;
	public int swingPhase, stepsLeft, restCount, restTime, safeX, safeY, fixedX, fixedY, spawnRange;
	public boolean busy, flashed, moving, aggro, hasTarget, flagged, wallAhead, stalled;
	public long lastShot, lastPulse;

	public Actor() {
	}

	// an unlinked overlay; it stays invisible to drawHud until an animation is started
	public Actor(int sheet, int anim) {
		sprite = World.animations[sheet];
		setAction(anim, 1);
		animDone = true;
	}

	/**
	 * Reads scene record i: byte 0 gives the params count (less 12), 1 the type, 2 the first
	 * animation, 3 flags, 4 the sheet, 5 and 7 the position in px, 9..12 the halved hitbox and 13
	 * on the params.
	 */
	public final void init(int i) {
		byte[] d = World.sceneData;
		int o = World.sceneOffsets[i];
		int flags = d[o + 3];
		type = d[o + 1];
		// Target and goal start on the position, so steering starts at rest.
		posX = targetX = goalX = World.readShort(d, o + 5) << 8;
		posY = targetY = goalY = World.readShort(d, o + 7) << 8;
		// A record length byte of 15 gives three params, copied from o + 13.
		params = new byte[d[o] - 12];
		System.arraycopy(d, o + 13, params, 0, params.length);
		for (int k = 0; k < 4; k++) {
			hitbox[k] = (short) (d[o + 9 + k] << 1);
		}
		alive = active = true;
		// Pinned when flag bit 4 is set; types 0 and 1 always are.
		pinned = (flags & 4) != 0 || type <= 1;
		// Bit 0x40 is the one store sets once the record holds saved state.
		settled = (flags & 0x40) != 0;
		team = type == 1 ? 1 : 0;
		if (type == 5 || type == 6 || type == 8 || type == 15) {
			// Unsigned, so hp runs 0..255.
			hp = maxHp = params[0] & 255;
		}
		// The sprite must be set before setAction, which checks its animation count for heading
		// variants.
		sprite = d[o + 4] >= 0 ? World.animations[d[o + 4]] : null;
		setAction(d[o + 2], 1);
		if (type == 0) {
			leader = anchor = this;
		} else if (type == 1) {
			timeMark = World.frameCount;
		} else if (type == 14 && d[o + 2] == 1) {
			scriptData = World.scripts[params[3]];
			scripted = scriptData != null;
		}
		// lead is checked only after setup, so a lead chosen there also becomes activeBoss.
		setup();
		if (this == lead) {
			activeBoss = this;
		}
	}

	public void setup() {
	}

	/**
	 * Writes back into this actor's scene record: a dead actor only loses flag bit 8, a live one
	 * stores its px position, flag 0x40 and, when hp > 0, hp in params[0] (type 3 as hp / 10, so
	 * 250 becomes 25).
	 */
	public final void store() {
		if (objectIndex < 0 || objectIndex >= World.sceneObjectTotal) {
			return;
		}
		byte[] d = World.sceneData;
		int o = World.sceneOffsets[objectIndex];
		if (!alive) {
			d[o + 3] &= ~8;
			return;
		}
		World.writeShort(d, o + 5, posX >> 8);
		World.writeShort(d, o + 7, posY >> 8);
		d[o + 3] |= 0x40;
		if (hp > 0 && params.length > 0) {
			d[o + 13] = (byte) (type == 3 ? hp / 10 : hp);
		}
	}

	public final void release() {
		// Cleared only while the slot still holds this actor, so a slot already reused is left
		// alone.
		if (World.objects != null && objectIndex >= 0 && objectIndex < World.objects.length && World.objects[objectIndex] == this) {
			World.objects[objectIndex] = null;
		}
		if (this == lead) {
			lead = null;
		}
		if (this == activeBoss) {
			activeBoss = null;
		}
	}

	// flag bit 1 restarts, bit 2 holds frame 0; otherwise a running animation is kept
	public final void setAction(int anim, int flag) {
		// dir is -1 after a zero heading; the last facing is used then.
		int h = dir >= 0 ? dir : facing;
		int m = anim;
		if (type < 4 && sprite != null) {
			int n = sprite.animations.length;
			if (anim <= thresholds[2 * type]) {
				if (anim + 4 < n) {
					// Five variants: headings 0..4 add 0..4, headings 5..7 mirror to 3..1 (heading
					// 6 adds 2 and sets flipX). It needs anim + 4 below the animation count.
					m += h <= 4 ? h : 8 - h;
				}
			} else if (anim <= thresholds[2 * type + 1] && anim + 2 < n) {
				// Three variants: sides (2, 6) add 1, headings 3..5 add 2, the rest 0.
				m += h == 2 || h == 6 ? 1 : h >= 3 && h <= 5 ? 2 : 0;
			}
		}
		flipX = h > 4;
		// An animation held at frame 0 (stance -1) is started again even with flag 0.
		if ((flag & 3) == 0 && m == mode && !animDone && stance >= 0) {
			return;
		}
		mode = m;
		frame = 0;
		animDone = false;
		// stance -1 makes animate return at once, freezing frame 0 until the next setAction.
		stance = (flag & 2) != 0 ? -1 : 0;
		if (sprite != null) {
			// Each animation is pairs of (unsigned frame index, ticks per frame).
			frameIndex = sprite.animations[m][0] & 255;
			frameSpeed = sprite.animations[m][1];
			refreshBox();
		}
	}

	private final void refreshBox() {
		// Eight shorts per frame, of which the first four are the box; without frame boxes the box
		// from the scene record stays.
		if (sprite.frameBoxes != null) {
			for (int k = 0; k < 4; k++) {
				hitbox[k] = sprite.frameBoxes[8 * frameIndex + k];
			}
		}
	}

	// the last step is held: animDone is set instead of looping
	public final void animate() {
		// stance counts ticks: with frameSpeed 3 the first two calls return and the third moves
		// on.
		if (sprite == null || stance < 0 || animDone || ++stance < frameSpeed) {
			return;
		}
		byte[] a = sprite.animations[mode];
		// Frame f uses a[2f] and a[2f + 1]; with six bytes frame 2 is the last.
		if (2 * frame + 2 >= a.length) {
			animDone = true;
			return;
		}
		frame++;
		stance = 0;
		frameIndex = a[2 * frame] & 255;
		frameSpeed = a[2 * frame + 1];
		refreshBox();
	}

	public void draw(int camX, int camY) {
		if (sprite != null) {
			// 32 px are added to screen y, as in drawHpBar and drawTrackedPointer.
			sprite.draw(frameIndex, (posX >> 8) - (camX >> 8), (posY >> 8) - (camY >> 8) + 32, flipX, flipY);
		}
		// Runs after drawing, so only drawn actors advance their animation.
		animate();
	}

	public void update() {
		if (objectIndex >= World.sceneObjectTotal) {
			updateSpawned();
			return;
		}
		// Tries the full step, then x alone, then y alone, so an actor slides along a wall; only
		// when all three fail does it stop.
		if ((velX != 0 || velY != 0) && !moveBy(velX, velY) && !moveBy(velX, 0) && !moveBy(0, velY)) {
			velX = velY = 0;
			if (this == player || this == lead) {
				// Without this the player or lead would keep steering into the wall.
				targetX = posX;
				targetY = posY;
			}
		}
		if (this == player) {
			readInput();
		}
	}

	private final boolean moveBy(int dx, int dy) {
		int x = posX + dx;
		int y = posY + dy;
		// A zero step counts as a failure, so a zero axis in update's fallbacks never stops the
		// slide checks early.
		if (dx == 0 && dy == 0) {
			return false;
		}
		if (type == 1) {
			for (int k = 0; k < 4; k++) {
				if (!World.isWalkable((x >> 8) + probeOffsets[(k & 1) * 2], (y >> 8) + probeOffsets[1 + (k & 2)], false)) {
					return false;
				}
			}
		} else if (!World.isWalkable(x >> 8, y >> 8, type == 3 && child != null)) {
			return false;
		}
		posX = x;
		posY = y;
		return true;
	}

	// type 9 is a lobbed explosive, sheet 10 a bullet, anything else an effect
	private final void updateSpawned() {
		if (!active) {
			return;
		}
		if (type == 9) {
			int t = ++timer;
			int n = restTime;
			// Parabolic height 6144 * 4 * t * (n - t) / n²: with n = 8 it peaks at 6144 (24 px) at
			// t = 4 and is 0 on landing.
			int h = 6144 * 4 * t * (n - t) / (n * n);
			posX = targetX + (goalX - targetX) * t / n;
			posY = targetY + (goalY - targetY) * t / n - h;
			depthOffset = h;
			if (t >= n) {
				// On landing each visible actor canDamage allows within 24 px of the goal takes
				// 20.
				for (int i = 0; i < World.visibleCount; i++) {
					Actor v = World.sortedObjects[i];
					if (canDamage(v) && v.distanceTo(goalX, goalY) <= 6144) {
						v.takeHit(this, 20);
					}
				}
				World.shakeY = 4;
				World.playSound(4);
				alive = false;
			}
		} else if (sprite == World.animations[10]) {
			// 2048 equals one tick of bullet speed, so the bullet snaps to its goal instead of
			// passing it.
			boolean end = distanceTo(goalX, goalY) <= 2048;
			if (end) {
				posX = goalX;
				posY = goalY;
			} else {
				posX += velX;
				posY += velY;
			}
			for (int i = 0; i < World.visibleCount; i++) {
				Actor v = World.sortedObjects[i];
				// Hits types 0..5 except 4, testing the bullet's point in the victim's box; the
				// first hit ends the bullet, so one bullet hurts one actor.
				if (canDamage(v) && v.type <= 5 && v.type != 4 && isInside(v.posX, v.posY, v.hitbox)) {
					v.takeHit(this, subType);
					alive = false;
					return;
				}
			}
			// Tiles are 16 px (>> 12); tile type 6 stops bullets.
			if (end || World.getTileType(posX >> 12, posY >> 12) == 6) {
				alive = false;
			}
		} else if (animDone && step == 0) {
			alive = false;
		}
	}

	private final boolean canDamage(Actor v) {
		// One side must be team 1, so teams 0 and 2 never hurt each other.
		return v != attackActor && v.hp > 0 && v.team != team && (team == 1 || v.team == 1);
	}

	/**
	 * Returns 0 for up, 2 right, 4 down, 6 left, or -1 for no offset; a diagonal unless one axis
	 * is under 2/5 of the other: (1, 3) gives 4, (2, 3) gives 3.
	 */
	private static final int heading(int dx, int dy) {
		int ax = Math.abs(dx);
		int ay = Math.abs(dy);
		if (ax == 0 && ay == 0) {
			return -1;
		}
		if (ax * 5 < ay * 2) {
			return dy < 0 ? 0 : 4;
		}
		if (ay * 5 < ax * 2) {
			return dx > 0 ? 2 : 6;
		}
		return dx > 0 ? (dy < 0 ? 1 : 3) : (dy < 0 ? 7 : 5);
	}

	public final void setTarget(int x, int y, boolean keep) {
		int h = heading(x - posX, y - posY);
		// With keep a zero offset leaves dir as it was.
		if (h >= 0 || !keep) {
			dir = (byte) h;
		}
	}

	public final boolean steerTo(int x, int y) {
		if (posX == x && posY == y) {
			velX = velY = 0;
			return true;
		}
		// Per-tick speed: 2 px for type 1, 1 px for type 3, 1.5 px otherwise.
		int s = type == 1 ? 512 : type == 3 ? 256 : 384;
		// clamp(v, -s, 2s) limits each axis to [-s, s].
		velX = clamp(x - posX, -s, 2 * s);
		velY = clamp(y - posY, -s, 2 * s);
		dir = facing = (byte) heading(velX, velY);
		return false;
	}

	public final int distanceTo(int x, int y) {
		int ax = Math.abs(x - posX);
		int ay = Math.abs(y - posY);
		// Octagonal estimate, longer axis plus 13/32 of the shorter: (1000, 1000) gives 1406
		// against a true 1414.
		return ax > ay ? ax + (ay * 13 >> 5) : ay + (ax * 13 >> 5);
	}

	public final void updateFacing() {
		if (dir >= 0) {
			facing = dir;
		}
	}

	public final void turnToward() {
		Actor t = this == lead || this == player ? leader : target;
		if (t != null) {
			goalX = t.posX;
			goalY = t.posY;
			setTarget(goalX, goalY, true);
		}
	}

	public final void aimAt(int x, int y, int n, boolean keep) {
		setTarget(x, y, keep);
		updateFacing();
	}

	public final boolean isInView() {
		return isInside(minX, minY, offsetTable);
	}

	public final boolean isInside(int x0, int y0, short[] b) {
		return x0 + (b[0] << 8) <= posX && posX <= x0 + (b[2] << 8) && y0 + (b[1] << 8) <= posY && posY <= y0 + (b[3] << 8);
	}

	// clamps v to [start, start + len]
	public static final int clamp(int v, int start, int len) {
		return v < start ? start : v > start + len ? start + len : v;
	}

	// a value in [lo, hi), or lo for an empty range
	public static final int random(int lo, int hi) {
		// >>> 1 drops the sign bit, so the modulo is never negative.
		return hi <= lo ? lo : lo + (rnd.nextInt() >>> 1) % (hi - lo);
	}

	public static final void updateCamera(boolean snap) {
		// Centers the player in a 240 px view (30720 is 120 px) within the scroll limits.
		int gx = clamp(player.posX - 30720, 0, World.scrollLimitX - 61440);
		int gy = clamp(player.posY - 30720, 0, World.scrollLimitY - 61440);
		if (snap) {
			cameraX = gx;
			cameraY = gy;
		} else {
			// Smooth mode closes a quarter of the gap per call: a gap of 4000 moves 1000.
			cameraX += gx - cameraX >> 2;
			cameraY += gy - cameraY >> 2;
		}
		maxX = cameraMaxX = cameraX + 61440;
		maxY = cameraMaxY = cameraY + 61440;
		minX = cameraX - 4096;
		minY = cameraY - 4096;
		lockX = cameraX + 3584;
	}

	/**
	 * Returns the first live team 2 actor, in sortedObjects order, whose offset from this actor
	 * lies in the box.
	 */
	public final Actor findInRect(int l, int t, int r, int b) {
		for (int i = 0; i < World.visibleCount; i++) {
			Actor a = World.sortedObjects[i];
			int dx = a.posX - posX;
			int dy = a.posY - posY;
			if (a.team == 2 && a.hp > 0 && l <= dx && dx <= r && t <= dy && dy <= b) {
				return a;
			}
		}
		return null;
	}

	public final void takeHit(Actor a, int n) {
		if (hp <= 0 || n <= 0) {
			return;
		}
		// The player's damage goes to the lead while there is one.
		if (this == player && lead != null) {
			lead.takeHit(a, n);
			return;
		}
		// Spawned shots credit the actor that fired them.
		Actor src = a.objectIndex >= World.sceneObjectTotal ? a.attackActor : a;
		hp -= n;
		if (this == player) {
			World.lastCounter = 10;
			comboLevel = shownComboLevel = 0;
		}
		if (hp > 0) {
			if (type == 2) {
				setAction(15, 1);
			}
			return;
		}
		hp = 0;
		if (src != null && src.team == 1 && team != 1) {
			// Combo caps at 16: the first kill scores 100, the sixteenth and later 1600.
			comboLevel = Math.min(16, comboLevel + 1);
			score += 100 * comboLevel;
		}
		// An explosive kill swaps types 0..2 to sheet 15.
		if (a.type == 9 && type <= 2) {
			sprite = World.animations[15];
		}
		// types 1 and 2 and the lead run their own death
		if (type == 3 && this != lead) {
			setAction(22, 1);
		} else if (type >= 4) {
			alive = false;
			// a blown-up arms crate (type 8) hands out the two other weapons
			if (type == 8) {
				giveAllWeapons();
			}
		}
	}

	// sheet and anim of the new actor; c is bullet damage or minimum effect lifetime, < 0 an explosive shell
	public final Actor spawnActor(int sheet, int anim, int c) {
		Actor s = new Actor(sheet, anim);
		s.animDone = false;
		// c < 0 makes any sheet an explosive shell.
		s.type = sheet == 9 || c < 0 ? 9 : 11;
		s.team = team;
		s.attackActor = this;
		s.subType = c;
		s.step = Math.max(c, 0);
		s.dir = dir;
		s.facing = facing;
		s.goalX = goalX;
		s.goalY = goalY;
		s.posX = s.targetX = posX;
		s.posY = s.targetY = posY;
		if (s.type == 9) {
			// Flight lasts one tick per 4 px, at least 8: 64 px gives 16 ticks.
			s.restTime = Math.max(8, distanceTo(goalX, goalY) / 1024);
		} else if (sheet == 10) {
			// Bullets start 12 px up; depthOffset records the lift.
			s.posY -= 3072;
			s.depthOffset = 3072;
			int d = Math.max(1, s.distanceTo(goalX, goalY));
			// Velocity scaled to 8 px per tick toward the goal.
			s.velX = (goalX - s.posX) * 2048 / d;
			s.velY = (goalY - s.posY) * 2048 / d;
		}
		for (int k = World.sceneObjectTotal; k < World.objects.length; k++) {
			if (World.objects[k] == null) {
				World.objects[k] = s;
				s.objectIndex = k;
				return s;
			}
		}
		// With no free slot the actor is returned dead and unregistered.
		s.alive = false;
		return s;
	}

	// scatters the aim point of the next spawn by up to n
	public final void scatterGoal(int n) {
		goalX += random(-n, n + 1);
		goalY += random(-n, n + 1);
	}

	public final boolean canHit(Actor a) {
		// Boxes overlap, edges included.
		return posX + (hitbox[0] << 8) <= a.posX + (a.hitbox[2] << 8) && a.posX + (a.hitbox[0] << 8) <= posX + (hitbox[2] << 8)
				&& posY + (hitbox[1] << 8) <= a.posY + (a.hitbox[3] << 8) && a.posY + (a.hitbox[1] << 8) <= posY + (hitbox[3] << 8);
	}

	public final boolean canStrike(Actor a) {
		// The other actor's position lies inside this actor's box.
		return a.hp > 0 && a.isInside(posX, posY, hitbox);
	}

	// the player stays a target while he blinks or sits in the vehicle
	public final boolean isVisibleTo(Actor v) {
		return this == player || !hidden;
	}

	public final boolean isActive() {
		return isAirborne();
	}

	public final boolean isAirborne() {
		int t = World.getTileType(posX >> 12, posY >> 12);
		return t == 1 || t == 2;
	}

	public final void attachTo(Actor r) {
		r.target = this;
		if (r == player) {
			// Flag 0 leaves the animation running if already in it; readInput treats modes 30..34,
			// the heading variants of 30, as riding.
			r.setAction(30, 0);
		}
	}

	public final void deactivate() {
		if (player != null && player.target == this) {
			player.target = null;
			if (player.hp > 0) {
				player.setIdle();
			}
		}
		target = null;
	}

	public final void releaseTarget() {
		target = null;
	}

	public final void restart() {
	}

	public final int waypointIndex() {
		return alive ? pathIndex : -1;
	}

	// hp bar w x h, drawn dx left of and dy above the actor
	public final void drawHpBar(int w, int h, int dx, int dy) {
		int x = (posX - cameraX >> 8) - dx;
		int y = (posY - cameraY >> 8) + 32 - dy;
		Graphics g = World.screenGraphics;
		// Draws only below the top 32 px.
		World.clipArea(g, 0, 32, 240, 240);
		g.setColor(0);
		g.fillRect(x, y, w, h);
		if (maxHp > 0) {
			g.setColor(0xff0000);
			// Filled in proportion: width 20 with hp 7 of 28 fills 5 px.
			g.fillRect(x, y, w * hp / maxHp, h);
		}
	}

	public static final int getGrade() {
		// One grade per 2500 points gained since the player's start score, 0..4: 6000 gives 2.
		return clamp((score - player.startScore) / 2500, 0, 4);
	}

	public static final void giveAllWeapons() {
		weapon2Ammo = weapon2Max;
		weapon3Ammo = weapon3Max;
	}

	public static final void drawTrackedPointer() {
		// trackedIndex must name a filled slot; the pointer is kept 8..216 px on screen.
		Actor o = World.objects[trackedIndex];
		World.animations[10].draw(1, clamp(o.posX - cameraX >> 8, 8, 216), clamp(o.posY - cameraY >> 8, 8, 216) + 32, false, false);
	}

	// turns the keys of this frame into Player.phase, the crosshair and the walk or drive target
	private static final void readInput() {
		// Reset first, so a frame without input leaves phase 0.
		Player.phase = 0;
		Player p = player;
		if (!World.controlsActive || p.hp <= 0 || World.gameOver) {
			return;
		}
		int h = World.heldKeys;
		int k = World.keysPressed;
		// When both keys of an axis are held the positive direction wins.
		int dx = (h & 0x2008) != 0 ? 1 : (h & 0x804) != 0 ? -1 : 0;
		int dy = (h & 0x8002) != 0 ? 1 : (h & 0x201) != 0 ? -1 : 0;
		if ((h & 0x1010) == 0) {
			// fire released: busy would keep the rifle firing the rounds the HUD hands out
			p.busy = false;
		}
		if (dx != 0 || dy != 0) {
			// The leader turns with the keys even when nothing moves.
			leader.facing = (byte) heading(dx, dy);
		}
		Actor m = lead != null ? lead : p;
		boolean riding = lead == null && p.target != null && p.target.type == 7 && p.mode / 5 * 5 == 30;
		int a = leader.facing;
		// 60 px straight, 10861 (≈15360 / √2) on diagonals; subtracting the backward vector puts
		// the leader ahead: facing 2 gives +60 px in x.
		int r = (a & 1) == 0 ? 15360 : 10861;
		leader.posX = m.posX - dirVectors[2 * a] * r;
		leader.posY = m.posY - dirVectors[2 * a + 1] * r;
		// One action per frame, in this order: weapon switch, type 7 pick, grenade, fire, move.
		if ((k & 0x80000) != 0) {
			// Skips weapons 1 and 2 while empty; weapon 0 is never skipped, so the loop ends.
			do {
				selectedWeapon = (byte) ((selectedWeapon + 1) % 3);
			} while (selectedWeapon == 1 && weapon2Ammo <= 0 || selectedWeapon == 2 && weapon3Ammo <= 0);
		} else if ((k & 0x20000) != 0) {
			if (lead == null && !riding) {
				leader.target = null;
				// Just over 8192, so only a type 7 actor within 32 px is picked.
				int best = 8193;
				for (int i = 0; i < World.visibleCount; i++) {
					Actor c = World.sortedObjects[i];
					int d = leader.distanceTo(c.posX, c.posY);
					if (c.type == 7 && d < best) {
						best = d;
						leader.target = c;
					}
				}
				if (leader.target != null) {
					Player.phase = 4;
				}
			}
		} else if ((k & 0x40000) != 0) {
			if (lead != null) {
				Player.phase = 8;
			} else if (p.grenades > 0 && !riding) {
				Player.phase = 7;
			}
		} else if (((h | k) & 0x1010) != 0) {
			// k too: a tap pressed and released within one frame never shows in the held keys
			if (!riding) {
				// Weapon 0 and the lead fire while held; other weapons only on a fresh press.
				if (lead != null || selectedWeapon == 0) {
					Player.phase = 1;
				} else if ((k & 0x1010) != 0) {
					Player.phase = 3;
				}
				if (lead == null && (dx != 0 || dy != 0)) {
					p.dir = p.facing = leader.facing;
				}
			}
		} else if ((dx != 0 || dy != 0) && !riding) {
			if (lead == null) {
				Player.phase = 2;
				p.targetX = p.posX + dx * 512;
				p.targetY = p.posY + dy * 512;
			} else {
				lead.targetX = lead.posX + dx * 256;
				lead.targetY = lead.posY + dy * 256;
				lead.stepsLeft = 102;
				lead.stalled = false;
			}
		}
	}

	/**
	 * Ops from offset 5: 1 message (string, priority) in three bytes, 2 wait in two, 3 start a
	 * cutscene, 4 end it, 5 end it and finish the level; anything else ends the script, which then
	 * removes the actor.
	 */
	public final void runScript() {
		if (scriptData == null || !scripted) {
			return;
		}
		byte[] s = scriptData;
		if (skipDelay > 0 && World.cutsceneActor == this) {
			skipDelay--;
		}
		if (slot == 0) {
			slot = 5;
			pinned = true;
		}
		if (skipRequested) {
			skipRequested = false;
			step = 0;
			// Skipping jumps by op size to the next op 4 or 5.
			while (slot < s.length && s[slot] != 4 && s[slot] != 5) {
				slot += s[slot] == 1 ? 3 : s[slot] == 2 ? 2 : 1;
			}
		}
		// a key message (priority >= 10) turns the controls off, which suspends the script
		while (step == 0 && slot < s.length && (World.controlsActive || World.cutsceneActor == this)) {
			int op = s[slot];
			if (op == 1) {
				if (World.message(0, World.strings[s[slot + 1] & 255], s[slot + 2]) && s[slot + 2] >= 10) {
					World.controlsActive = false;
				}
				slot += 3;
			} else if (op == 2) {
				step = s[slot + 1] & 255;
				slot += 2;
			} else if (op == 3) {
				World.cutsceneActor = this;
				mode = 1;
				World.controlsActive = false;
				World.paused = true;
				skipDelay = 10;
				slot++;
			} else if (op == 4 || op == 5) {
				endCut();
				if (op == 5) {
					// 5000 less the frames since type 1 was set up: after 1200 frames, 3800, never
					// below 0.
					timeBonus = Math.max(0, 5000 - (World.frameCount - timeMark));
					World.stateTimer = 0;
					World.gameState = 13;
				}
				slot++;
			} else {
				slot = s.length;
			}
		}
		if (slot >= s.length) {
			endCut();
			scripted = false;
			alive = false;
		}
	}

	private final void endCut() {
		// Only the owning actor gives the controls back.
		if (World.cutsceneActor == this) {
			World.cutsceneActor = null;
			World.controlsActive = true;
			World.paused = false;
		}
	}
}
