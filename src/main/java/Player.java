/**
 * Runs the player actor's per-tick control. update decides visibility and, only while Actor.lead
 * is null, calls updateAction. updateAction folds mode into an action group, lets handlePhase
 * apply any pending phase request, then dispatches on the action: firing, melee, grenade, reload,
 * riding, a staged sequence, or idle walking. The static fields phase, attacking, action, stage
 * and burstCount carry state between ticks, and phase is cleared at the end of every updateAction
 * that gets past the death check. applyStage loads rank stats, and findTarget picks a target along
 * the line toward Actor.leader and sets goalX/goalY.
 */
public final class Player extends Actor {
  /**
   * One-tick request code, read by handlePhase and the idle logic; updateAction resets it to 0 on
   * every path except death.
   */
  public static byte phase;
  /**
   * Set by a phase 3 or 10 request; cleared by resetAttack and by several animation-end paths.
   */
  public static boolean attacking;
  /**
   * Sequence state used by applyStage, by actions 0/45 (1 leads to 2) and by action 61 (25 leads
   * to 3).
   */
  public static int stage;
  /**
   * mode rounded down to its group, recomputed at the start of updateAction and again by setIdle.
   */
  static int action;

  /**
   * Frame count of the last special shot; useSpecial fires again only when more than 15 frames
   * have passed.
   */
  protected static int lastSkillTime;

  /**
   * Rounds fired in the current burst, capped at 20 by fireBurst and reset to 0 by resetAttack.
   */
  public static int burstCount;
  // the score, in units of 800, that takes each rank to the next
  public static final byte[] rankScores = {5, 10, 20, 40};
  /**
   * The rank table is five bytes per rank: max hp, clips, grenades, rocket ammo, and burst ammo
   * divided by 50.
   */
  public static final byte[] rankStats =
      {24, 3, 3, 3, 1, 28, 5, 5, 5, 2, 32, 6, 7, 7, 4, 36, 10, 10, 10, 6, 40, 15, 15, 15, 10};
  /**
   * Row index into rankStats; action 61 also uses it to pick effect actions 6 + rank - 1 and 6 +
   * rank.
   */
  public static byte rank;
  /**
   * Two entries per facing, for eight facings; each entry picks a hitbox corner: 0 is (hitbox[0],
   * hitbox[1]), 1 is (hitbox[2], hitbox[1]), 2 is (hitbox[2], hitbox[3]) and 3 is (hitbox[0],
   * hitbox[3]).
   */
  private static final byte[] directionTable =
      {0, 1, 0, 2, 1, 2, 1, 3, 3, 2, 0, 2, 0, 3, 1, 3};

  public final void update () {
    super.update();
    if (Actor.lead != null) {
      this.hidden = true;
    } else {
      // Blinks while the counter runs: an even count hides the player and an odd count shows it,
      // so 3 shows and 2 hides.
      if (World.lastCounter > 0) {
        this.hidden = (World.lastCounter & 1) == 0;
      } else {
        this.hidden = false;
      }
    }
    if (Actor.lead == null) {
      this.updateAction();
    }
  }


  /**
   * Applies the pending phase code. 4 follows the leader's target, 3 and 10 toggle an attack, 2
   * cancels anything beyond walking, 1 stops the player and marks it busy, and 7 forces idle and
   * then starts action 25. Other codes do nothing.
   */
  private final void handlePhase () {
    if (phase == 4) {
      this.target = Actor.leader.target;
      // Path offsets are stored in pixels and shifted left by 8 to match the fixed-point
      // positions, which draw turns back into pixels with >> 8.
      this.targetX = this.target.posX + (Actor.offsets[this.target.pathIndex * 2] << 8);
      this.targetY = this.target.posY + (Actor.offsets[this.target.pathIndex * 2 + 1] << 8);
      return;
    }
    if (phase == 3 || phase == 10) {
      // A second attack request while one is running cancels it; the reset is needed only when the
      // rifle group is active.
      if (attacking) {
        if (action == 10) {
          this.resetAttack();
        }
        phase = 0;
        return;
      }
      this.resetAttack();
      attacking = true;
      return;
    }
    if (phase == 2) {
      // Action 45 is the airborne idle, so only idle, walking and 45 survive a phase 2 cancel.
      if (action > 5 && action != 45) {
        this.resetAttack();
      }
      this.target = null;
      return;
    }
    if (phase == 1) {
      this.velX = this.velY = 0;
      if (!this.busy) {
        this.busy = true;
      }
      return;
    }
    if (phase != 7) {
      return;
    }
    this.setIdle();
    this.busy = false;
    attacking = false;
    this.setAction(25, 1);
  }


  /**
   * Death is handled first and skips everything else. Otherwise the mode is folded into an action
   * group and any phase request is applied. The labelled blocks then route the action: break
   * handled ends the tick, break idle runs the idle and movement logic, and a plain break reaches
   * the shared animation-end check.
   */
  private final void updateAction () {
    // Death: the death pose is chosen by sprite, the game is flagged over, and all movement is
    // stopped.
    if (this.hp <= 0) {
      if (this.sprite == World.animations[15]) {
        Actor.selectedWeapon = 0;
        if (this.mode != 0) {
          this.setAction(0, 1);
        }
      } else {
        if (this.mode != 59) {
          this.setAction(59, 1);
        }
      }
      if (this.target != null && this.target.type == 7) {
        this.target.deactivate();
      }
      // Plays the sound once, on frame 0 of stance 1, instead of on every tick of the death pose.
      if (this.frame == 0 && this.stance == 1) {
        World.playSound(2);
      }
      World.gameOver = true;
      this.target = null;
      this.busy = false;
      this.targetX = this.posX;
      this.targetY = this.posY;
      this.moving = false;
      return;
    }
    // Up to thresholds[2], modes group by fives, so mode 27 gives 25. Up to thresholds[3], they
    // group by threes from thresholds[2] + 1, so thresholds[2] + 5 gives thresholds[2] + 4. Modes
    // above that stand alone.
    if (this.mode <= Actor.thresholds[2]) {
      action = this.mode / 5 * 5;
    } else {
      if (this.mode <= Actor.thresholds[3]) {
        action = Actor.thresholds[2] + 1
            + (this.mode - Actor.thresholds[2] - 1) / 3 * 3;
      } else {
        action = this.mode;
      }
    }
    // Runs before the dispatch because handlePhase can call setIdle, which rewrites action for the
    // switch below.
    if (phase != 0) {
      this.handlePhase();
    }
    handled: {
      idle: {
        switch (action) {

        case 0:
        case 45:
          // Advancing stage from 1 to 2 makes applyStage start the action 61 sequence when
          // gameState is 4; otherwise it reloads the stats.
          if (stage == 1) {
            Actor.timeMark = World.frameCount - Actor.timeMark;
            stage = 2;
            applyStage();
            break handled;
          }
          // Starts a reload when the magazine is empty, a clip remains and no phase request is
          // pending.
          if (this.rounds <= 0 && this.clips > 0 && phase == 0) {
            this.setAction(53, 0);
            break handled;
          }
          break idle;
        case 5:
          break idle;
        case 10:
          // Only the weapon 2 burst needs a fresh target every tick; the rifle keeps the target it
          // has.
          if (attacking && Actor.selectedWeapon == 2) {
            this.findTarget(false);
            this.fireBurst();
          } else {
            if (this.rounds <= 0) {
              this.target = null;
              this.busy = false;
              this.setIdle();
            } else {
              this.fireRifle();
            }
          }
          break handled;
        case 15:
          // The melee hit of 200 lands once the animation finishes, not at its start.
          if (this.animDone) {
            if (this.target != null) {
              this.target.takeHit(this, 200);
              this.target = null;
            }
            this.busy = false;
            attacking = false;
            this.setIdle();
          }
          break handled;
        case 20:
        case 50:
          break;
        case 25:
          // animations hold two bytes per step, so length / 2 is the step count; the throw happens
          // two steps before the end, e.g. at frame 3 for a 10-byte animation.
          if (this.frame == this.sprite.animations[this.mode].length / 2 - 2 && this.stance == 0) {
            this.findTarget(true);
            if (this.target != null) {
              // The sum of the hitbox edges shifted left by 7 is their average times 256, so edges
              // 0 and 16 give 2048, a centre 8 pixels in.
              this.goalX = this.target.posX + (this.target.hitbox[0] + this.target.hitbox[2] << 7);
              this.goalY = this.target.posY + (this.target.hitbox[1] + this.target.hitbox[3] << 7);
            }
            this.scatterGoal(1024);
            this.spawnActor(9, 0, 0);
            --this.grenades;
            Actor.player.target = null;
          }
          if (this.animDone) {
            this.setIdle();
            attacking = false;
            this.lastPulse = 0L;
          }
          break handled;
        case 30:
          // Any held key in this mask detaches the ridden target; otherwise the player copies the
          // target's facing and sits at its path offset.
          if ((World.heldKeys & 4112) != 0) {
            this.target.deactivate();
            break handled;
          }
          this.dir = this.target.facing;
          this.posX = this.target.posX + (Actor.offsets[this.target.pathIndex * 2] << 8);
          this.posY = this.target.posY + (Actor.offsets[this.target.pathIndex * 2 + 1] << 8);
          this.target.restart();
          break handled;
        case 35:
          // Only the four even facings set a velocity; odd facings leave it unchanged before the
          // animation-end check.
          if (this.facing == 0) {
            this.velX = 512;
            break;
          }
          if (this.facing == 2) {
            this.velY = -512;
            break;
          }
          if (this.facing == 4) {
            this.velX = -512;
            break;
          }
          if (this.facing == 6) {
            this.velY = 512;
          }
          break;
        case 40:
          this.useSpecial();
          break handled;
        case 53:
          this.busy = true;
          // flashed makes the reload effect spawn only once per reload animation.
          if (!this.flashed) {
            this.spawnActor(13, 4, 1);
            this.flashed = true;
          }
          // The magazine refills to 30, but a clip is consumed only when state is 0.
          if (this.rounds <= 0) {
            this.rounds = 30;
            if (this.state == 0) {
              this.clips--;
            }
          }
          if (this.animDone) {
            this.flashed = false;
            this.busy = false;
            this.setIdle();
          }
          break handled;
        case 61:
          // The sequence acts at fixed step values: 40 spawns the attached effect 32 pixels above
          // the player, 25 moves stage to 3 and reloads stats, and 0 ends it and gives control
          // back.
          if (this.step == 40) {
            this.effect = null;
            Actor.player.attached = this.spawnActor(13, 6 + rank - 1, 40);
            Actor.player.attached.posX = Actor.player.posX;
            Actor.player.attached.posY = Actor.player.posY - 8192;
            Actor.player.attached.setAction(6 + rank - 1, 0);
          } else {
            if (this.step == 25) {
              stage = 3;
              applyStage();
              Actor.player.attached.setAction(6 + rank, 0);
            } else if (this.step == 0) {
              Actor.timeMark = World.frameCount - Actor.timeMark;
              Actor.player.attached.alive = false;
              this.setIdle();
              World.paused = false;
              World.controlsActive = true;
              World.cutsceneActor = null;
              // If the player was riding a type 7 target, riding resumes after the sequence.
              if (this.target != null && this.target.type == 7) {
                this.setAction(30, 0);
              }
            }
          }
          // Above step 25 only the HUD sprite is driven, and the attached effect is left where it
          // is.
          if (this.step > 25) {
            if (this.step > 30) {
              World.hudSprite.posX = this.posX - Actor.cameraX;
              // During steps 31 to 40 the HUD sprite rises above the player, 1024 units per step.
              World.hudSprite.posY = this.posY - Actor.cameraY - (40 - this.step) * 1024;
            }
            World.hudSprite.setAction(11, 1);
            break handled;
          }
          if (this.step >= 5) {
            // Moves the attached effect in equal steps toward lockX. With posX 0 and lockX 20736,
            // the offset is 1024, so at step 25 it sits at 20480.
            int v_offset = (Actor.lockX - (this.posX + 256)) / 20;
            Actor.player.attached.posX = this.posX + v_offset * (this.step - 5);
          }
          World.redrawMode = 3;
          break handled;
        default:
          break handled;
        }
        // actions that return to idle once their animation ends
        if (this.animDone) {
          this.setIdle();
          attacking = false;
          this.busy = false;
        }
        break handled;
      }
      // idle or walking: start an attack, strike a close target or keep moving
      if (attacking && phase != 10 || this.busy) {
        this.findTarget(false);
        if (this.target != null && (this.target.type == 2 || this.target.type == 5 && this.target.mode == 18)
            && this.distanceTo(this.target.posX, this.target.posY) <= 8192) {
          this.setTarget(this.target.posX, this.target.posY, true);
          this.setAction(15, 0);
          break handled;
        }
      }
      // Phase 10 means a grenade throw (action 25); otherwise weapon 1 uses the special (40) and
      // the others use the rifle group (10).
      if (attacking) {
        if (phase == 10) {
          this.setAction(25, 1);
        } else {
          this.setAction(Actor.selectedWeapon == 1 ? 40 : 10, 1);
        }
      } else if (this.busy && Actor.player.rounds > 0) {
        this.setAction(10, 0);
      } else {
        // While the beam is on and the player stands idle, it takes 4 damage at most once every 31
        // frames and spawns actor 11 18 pixels above itself.
        if (World.beamActive && action == 0) {
          if (World.frameCount - this.lastShot > 30L) {
            this.lastShot = World.frameCount;
            takeHit(this, 4);
            Actor.scratch = this.spawnActor(11, 0, 0);
            Actor.scratch.posX = this.posX;
            Actor.scratch.posY = this.posY - 4608;
            Actor.scratch = null;
          }
        } else {
          // Holding lastShot at the current frame makes the first beam hit wait 31 frames after
          // the player stops.
          this.lastShot = World.frameCount;
        }
        // On arrival, a type 7 target is mounted only when the player stands exactly on its path
        // offset.
        if (phase != 2 && this.posX == this.targetX && this.posY == this.targetY) {
          if (this.target != null && this.target.type == 7) {
            if (this.target.posX + (Actor.offsets[this.target.pathIndex * 2] << 8) == this.posX && this.target.posY + (Actor.offsets[this.target.pathIndex * 2 + 1] << 8) == this.posY) {
              this.target.attachTo(this);
            }
          } else {
            if (action == 5 || this.facing != this.dir) {
              this.setIdle();
            }
          }
        } else {
          this.steerTo(this.targetX, this.targetY);
          this.setAction(5, 0);
          // Recomputed because setAction(5, 0) changed mode.
          action = this.mode / 5 * 5;
        }
        int v_tile;
        // posX >> 12 is the tile column for 4096-unit tiles; standing idle on tile type 1 or 2
        // switches to action 45.
        if (action == 0 && ((v_tile = World.getTileType(this.posX >> 12, this.posY >> 12)) == 2 || v_tile == 1)) {
          this.setAction(45, 0);
        }
      }
    }
    phase = 0;
  }


  /**
   * The rifle fires on frame 1. A patrolling chaser with no usable last position is sent back to
   * its anchor. Otherwise it returns to that stored position.
   */
  private final void fireRifle () {
    this.busy = true;
    // Acts once, on frame 1 of the shot animation.
    if (1 == this.frame) {
      this.spawnActor(10, 0, 6);
      if (null != this.target && 2 == this.target.type && ((Chaser) this.target).patrolling) {
        // lastShot and lastPulse on a patrolling Chaser hold its remembered position; values under
        // 16, or a match with its current position, count as unusable.
        if (this.target.lastShot < 16L || this.target.lastPulse < 16L || this.target.posX == this.target.lastShot || this.target.posY == this.target.lastPulse) {
          Actor v_anchor = ((Chaser) this.target).targetIndex > 0 ? World.objects[((Chaser) this.target).targetIndex] : null;
          if (null != v_anchor) {
            this.setTarget(v_anchor.posX, v_anchor.posY, true);
          } else {
            this.setTarget(this.posX, this.posY, true);
          }
          this.target.setAction(30, 1);
        } else {
          // The stored longs are narrowed back to int coordinates.
          this.target.targetX = (int) this.target.lastShot;
          this.target.targetY = (int) this.target.lastPulse;
          this.target.setAction(5, 0);
        }
      }
      this.releaseTarget();
      this.target = null;
      --this.rounds;
    }
    if (this.animDone) {
      // A phase 1 request keeps the rifle firing at a fresh target instead of going idle.
      if (phase == 1) {
        this.findTarget(false);
        this.setAction(10, 0);
      } else {
        this.setIdle();
        this.busy = false;
      }
    }
  }


  private final void useSpecial () {
    this.busy = true;
    // Requires frame 1 and more than 15 frames since the last special shot, e.g. a shot at frame
    // 100 blocks frames up to 115.
    if (1 == this.frame && lastSkillTime + 15 < World.frameCount) {
      lastSkillTime = World.frameCount;
      this.scatterGoal(1024);
      this.spawnActor(10, 4, 6);
      World.playSound(3);
      this.releaseTarget();
      --Actor.weapon2Ammo;
      // Empty ammo switches to weapon 0 and resets right away, skipping the animation-end check.
      if (Actor.weapon2Ammo == 0) {
        this.finishRound();
        return;
      }
    }
    if (this.animDone) {
      this.setIdle();
      attacking = false;
      this.busy = false;
    }
  }


  /**
   * Only runs when the owner has no owner of its own. Each tick fires one round, with at most 20
   * per attack. Running out of burst rounds ends the round.
   */
  private final void fireBurst () {
    // Keeps the rifle group active on every tick of the burst.
    this.setAction(10, 0);
    if (this.child.child == null) {
      if (Actor.weapon3Ammo > 0 && burstCount < 20) {
        // The target is released after the first round; later rounds aim where findTarget leaves
        // goalX/goalY.
        if (1 == burstCount) {
          this.releaseTarget();
        }
        // With no target, rounds aim at the leader's position.
        if (this.target == null) {
          this.goalX = Actor.leader.posX;
          this.goalY = Actor.leader.posY;
        } else {
          this.goalX = this.target.posX;
          this.goalY = this.target.posY;
        }
        this.spawnActor(10, 8, 6);
        if (0 == burstCount) {
          World.playSound(5);
        }
        --Actor.weapon3Ammo;
        ++burstCount;
        return;
      }
      // Empty ammo ends the round and selects weapon 0; hitting the 20-round cap only resets,
      // which clears burstCount.
      if (Actor.weapon3Ammo == 0) {
        this.finishRound();
        return;
      }
      this.resetAttack();
    }
  }


  /**
   * Turns to the current direction, stops, makes the current position the move target, and picks
   * idle 0, or 45 when airborne.
   */
  public final void setIdle () {
    this.facing = this.dir;
    this.velX = this.velY = 0;
    this.targetX = this.posX;
    this.targetY = this.posY;
    action = this.isAirborne() ? 45 : 0;
    this.setAction(action, 0);
  }


  /**
   * Drops back to weapon 0 before resetting, so the next attack uses the rifle.
   */
  final void finishRound () {
    Actor.selectedWeapon = 0;
    this.resetAttack();
  }


  final void resetAttack () {
    attacking = false;
    this.busy = false;
    this.setIdle();
    burstCount = 0;
  }


  /**
   * With a lead, only its hp is refilled before the stat reload. In gameState 4, stage 1 or lower
   * just idles the player, and stage 2 starts action 61 at step 41 with controls off. Every other
   * case reloads the stats and sets stage to 0.
   */
  public static final void applyStage () {
    if (Actor.lead != null) {
      Actor.lead.hp = Actor.lead.maxHp;
    } else {
      if (World.gameState == 4) {
        if (stage <= 1) {
          stage = 1;
          Actor.player.setIdle();
          return;
        }
        if (stage == 2) {
          Actor.player.setAction(61, 0);
          Actor.player.step = 41;
          World.controlsActive = false;
          World.cutsceneActor = Actor.player;
          return;
        }
      }
    }
    stage = 0;
    // rank selects a 5-byte row, so index 2 reads bytes 10 to 14.
    int v_base = rank * 5;
    // For rank 1, v_base is 5: hp 28, clips 5, grenades 5, weapon 2 ammo 5 and weapon 3 ammo 2 *
    // 50 = 100.
    Actor.player.hp = Actor.player.maxHp = rankStats[v_base + 0];
    Actor.player.clips = Actor.maxClips = rankStats[v_base + 1];
    // Levels 4 and 6 lower only maxClips to 5; the player's current clips keep the table value.
    if (World.currentLevel == 4) {
      Actor.maxClips = 5;
    } else {
      if (World.currentLevel == 6) {
        Actor.maxClips = 5;
      }
    }
    Actor.player.grenades = Actor.maxGrenades = rankStats[v_base + 2];
    Actor.weapon2Max = rankStats[v_base + 3];
    // A negative ammo count is left as is instead of being refilled.
    if (Actor.weapon2Ammo >= 0) {
      Actor.weapon2Ammo = Actor.weapon2Max;
    }
    Actor.weapon3Max = rankStats[v_base + 4] * 50;
    if (Actor.weapon3Ammo >= 0) {
      Actor.weapon3Ammo = Actor.weapon3Max;
    }
    World.redrawMode = 3;
  }


  public final void draw (int p_camX, int p_camY) {
    super.draw (p_camX, p_camY);
    // The child's sprite is drawn with the player's frame, 32 pixels lower, using the same flips.
    if (this.child != null) {
      this.child.sprite.draw (this.frameIndex, (this.posX >> 8) - (p_camX >> 8), (this.posY >> 8) - (p_camY >> 8) + 32, this.flipX, this.flipY);
    }
    // The hp bar shows only in states 2 and 4 while the player is alive.
    if ((this.state == 2 || this.state == 4) && this.hp > 0) {
      this.drawHpBar (16, 3, 8, 20);
    }
  }


  /**
   * Scans sortedObjects from layerStart[2] up to layerStart[5] for the best target. It shifts its
   * own and the leader's Y up for the search and restores both, along with dir, at the end. The
   * first goal is a point on the line from the player toward the leader, scaled by the reach; a
   * chosen target then resets it, and the goal is always clamped against the camera. A skill
   * search reaches 24576 units and a normal one 81920; with a lead it reaches 53248.
   */
  public final void findTarget (boolean p_isSkill) {
    long v_length;
    int v_gap = 0;
    this.target = null;

    int v_selfOffY, v_leaderOffY;
    if (Actor.lead != null) {
      v_selfOffY = 3840;
      v_leaderOffY = 0;
      v_length = 53248L;
    } else {
      if (this.isAirborne()) {
        v_selfOffY = v_leaderOffY = 4096;
      } else {
        v_selfOffY = v_leaderOffY = 3328;
      }
      v_length = p_isSkill ? 24576L : 81920L;
    }
    this.posY -= v_selfOffY;
    Actor.leader.posY -= v_leaderOffY;
    byte v_savedDir = this.dir;

    // A leader 15360 units away sets the goal exactly the reach away, e.g. 81920 units along that
    // line.
    this.goalX = this.posX + (Actor.leader.posX - this.posX) * (int) v_length / 15360;
    this.goalY = this.posY + (Actor.leader.posY - this.posY) * (int) v_length / 15360;

    long v_targetDist = 0L;
    int v_bestIndex = 0;
    int[] v_cornerX = new int[2];
    int[] v_cornerY = new int[2];
    int[] v_dist = new int[2];

    for (int i = World.layerStart[2]; i < World.layerStart[5]; i++) {
      if ((Actor.scratch = World.sortedObjects[i]).team == 1 || Actor.scratch.hp <= 0) {
        continue;
      }
      // Keeps types 2 and 3 and certain type 5 modes; a skill search also keeps types 4, 8 and 15
      // and type 6 in modes 0 and 3. Type 3 is skipped for a normal search with a lead.
      if (Actor.scratch.type != 2 && (Actor.scratch.type != 3 || !p_isSkill && Actor.lead != null)
          && (Actor.scratch.type != 5 || Actor.scratch.mode != 22 && (Actor.scratch.mode != 18 || Actor.scratch.hidden)
          && Actor.scratch.mode != 20)
          && (!p_isSkill
          || Actor.scratch.type != 8
          && (Actor.scratch.type != 6 || Actor.scratch.mode != 0 && Actor.scratch.mode != 3)
          && Actor.scratch.type != 4 && Actor.scratch.type != 15)) {
        continue;
      }
      int v_targetX = Actor.scratch.posX
          + (Actor.scratch.hitbox[0] + Actor.scratch.hitbox[2] << 7);
      int v_targetY = Actor.scratch.posY
          + (Actor.scratch.hitbox[1] + Actor.scratch.hitbox[3] << 7);
      // setTarget turns dir toward the candidate; the facing test below relies on that.
      this.setTarget (v_targetX, v_targetY, true);
      // only targets within two directions of the current facing
      if ((this.dir - this.facing + 8) % 8 > 2
          && (this.dir - this.facing + 8) % 8 < 6) {
        continue;
      }
      // A candidate closer than 4096 wins at once, except in a skill search without a lead.
      if ((v_targetDist = this.distanceTo (v_targetX, v_targetY)) < 4096L
          && (!p_isSkill || Actor.lead != null)) {
        v_bestIndex = i;
        break;
      }
      if (v_targetDist <= v_length || Actor.lead != null && Actor.scratch.type == 3 && v_targetDist <= 36864L) {
        if (!p_isSkill || v_targetDist >= 4096L) {
          if (Actor.lead == null || Actor.scratch.type != 3 || World.sortedObjects[v_bestIndex].type != 3 || v_targetDist <= v_length) {
            // Takes the two hitbox corners listed for this facing and measures their signed
            // distance from the player-leader line.
            for (int j = 0; j < 2; j++) {
              if (directionTable[this.facing * 2 + j] == 0 || directionTable[this.facing * 2 + j] == 3) {
                v_cornerX[j] = Actor.scratch.posX + (Actor.scratch.hitbox[0] << 8);
              } else {
                v_cornerX[j] = Actor.scratch.posX + (Actor.scratch.hitbox[2] << 8);
              }
              if (directionTable[this.facing * 2 + j] == 0 || directionTable[this.facing * 2 + j] == 1) {
                v_cornerY[j] = Actor.scratch.posY + (Actor.scratch.hitbox[1] << 8);
              } else {
                v_cornerY[j] = Actor.scratch.posY + (Actor.scratch.hitbox[3] << 8);
              }
              v_dist[j] = this.lineDistance (v_cornerX[j], v_cornerY[j], Actor.leader.posX, Actor.leader.posY, this.posX, this.posY);
            }
            // Opposite signs mean the line passes between the corners, so the gap is 0; otherwise
            // the nearer corner gives the gap.
            if ((v_dist[0] >> 8) * (v_dist[1] >> 8) <= 0) {
              v_gap = 0;
            } else {
              if (v_dist[0] < 0) {
                v_dist[0] = -v_dist[0];
              }
              if (v_dist[1] < 0) {
                v_dist[1] = -v_dist[1];
              }
              v_gap = v_dist[0] < v_dist[1] ? v_dist[0] : v_dist[1];
            }
            // Each accepted candidate shrinks v_length to its distance, so later candidates must
            // be nearer. With a lead, the test compares gap / distance with 4096 / 15360.
            if (Actor.lead == null && v_gap < 4096 || Actor.lead != null && v_gap * 15360 < 4096L * v_targetDist) {
              v_length = v_targetDist;
              v_bestIndex = i;
            }
          }
        }
      }
    }

    // v_bestIndex 0 stands for no choice.
    if (v_bestIndex != 0) {
      this.target = World.sortedObjects[v_bestIndex];
      if (Actor.selectedWeapon != 1) {
        if (15 == this.target.type || 3 == this.target.type
            || 6 == this.target.type && 3 == this.target.mode) {
          int v_aimDy = 0;
          int v_aimDx = 0;
          if (1 == this.facing || 2 == this.facing || 3 == this.facing) {
            v_aimDx = 1;
          } else {
            if (5 == this.facing || 6 == this.facing || 7 == this.facing) {
              v_aimDx = -1;
            }
          }
          if (3 == this.facing || 4 == this.facing || 5 == this.facing) {
            v_aimDy = 1;
          } else {
            if (7 == this.facing || 0 == this.facing || 1 == this.facing) {
              v_aimDy = -1;
            }
          }
          if (0 != v_aimDx && 0 != v_aimDy) {
            // Diagonal facings scale both axes by 0.707, e.g. a reach of 10000 gives 7070 on each
            // axis.
            v_aimDx = (int) (v_aimDx * (7070L * v_length / 10000L));
            v_aimDy = (int) (v_aimDy * (7070L * v_length / 10000L));
          } else {
            v_aimDx = (int) (v_aimDx * v_length);
            v_aimDy = (int) (v_aimDy * v_length);
          }
          this.goalX = this.posX + v_aimDx;
          this.goalY = this.posY + v_aimDy;
        } else {
          this.goalX = this.target.posX
              + (this.target.hitbox[0] + this.target.hitbox[2] << 7);
          this.goalY = this.target.posY
              + (this.target.hitbox[1] + this.target.hitbox[3] << 7);
        }
      }
    }
    Actor.scratch = null;
    this.posY += v_selfOffY;
    Actor.leader.posY += v_leaderOffY;
    this.dir = v_savedDir;
    this.goalX = Actor.clamp (this.goalX, Actor.cameraX, 61440);
    this.goalY = Actor.clamp (this.goalY, Actor.cameraY, 61440);
  }


  // signed distance of a point from the line through (x1, y1) and (x2, y2)
  private final int lineDistance (int p_pointX, int p_pointY, int p_x1,
      int p_y1, int p_x2, int p_y2) {
    // Line coefficients a = y2 - y1, b = x1 - x2 and c = x2 * y1 - x1 * y2; the point's value of
    // ax + by + c is divided by the line's length.
    int v_dy = p_y2 - p_y1;
    int v_dx = p_x1 - p_x2;
    int v_constant = p_x2 * p_y1 - p_x1 * p_y2;
    int v_length = this.distanceTo (v_dy + this.posX, v_dx + this.posY);
    // A zero length returns 0 and avoids the division.
    if (v_length == 0) {
      return 0;
    }
    return (v_dy * p_pointX + v_dx * p_pointY + v_constant) / v_length;
  }
}
