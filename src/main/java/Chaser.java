/**
 * Enemy actor whose behaviour depends on type: 2 runs a hunter state machine, 3 runs a follower
 * that drives a child sprite actor and fires, and any other type runs a stationary shooter on a
 * timer. setup reads scene flags and params once to set ranges, children and the path queue, and
 * update then dispatches every frame. Hunters pick targets with findTarget and probeLine, close in
 * through pursueTarget, and walk with moveTo, which steers along waypoints that searchPath builds
 * by following walls and traceLine checks by sampling straight lines. The static pursuitCount,
 * World arrays, player, lead and Actor statics are shared with other actors, and setup must run
 * before update because it allocates the hunter path buffer.
 */
public final class Chaser extends Actor
{
	/**
	 * Followers count attacks here and take a different action once the count reaches params[6];
	 * setup starts moving hunters at 1.
	 */
	int attackCount;
	/**
	 * Followers set this to -40 after firing and need it back at 0 or more to fire again, a
	 * 40-frame cooldown; hunters in act 30 use it as a countdown between pursuits.
	 */
	int idleCount;
	/**
	 * Patrolling subType 3 hunters count up to params[2] between charges; other hunters count down
	 * from 3 between action-20 attacks.
	 */
	int phaseCounter;
	/**
	 * Index into World.objects of a partner object that moveToLeader heads for, findTarget may
	 * use, and act 25 attaches to.
	 */
	protected int targetIndex;
	/**
	 * Distance in position units, 4096 per tile, so 24576 is six tiles.
	 */
	public int sightRange;
	public boolean patrolling = false;
	public boolean guarded = false;
	/**
	 * Starting cells on the 64-cell ring that snapToFreeTile searches, one per side index 0..3; 64
	 * wraps to cell 0.
	 */
	private static final byte[] dirOffsets =
	{
		64, 1, 17, 48
	};
	/**
	 * In act 5 a value of 0 marks a recoil step that returns without retargeting; moveTo failure
	 * sets -1, attacks and pursuits set 5, wandering sets 1, and pursueTarget wanders only when it
	 * is at least 1.
	 */
	public int moveState;
	public boolean blocked;
	/**
	 * Static, so every Chaser shares one count; subType -1 followers use it to pace volleys.
	 */
	static int pursuitCount;
	/**
	 * Nine shorts hold three waypoints of (tile x, tile y, direction); the low byte and the high
	 * byte of each short form two separate queues.
	 */
	private short[] pathBuffer = null;
	/**
	 * Slot index 0, 3 or 6 of the oldest waypoint, kept separately in each byte; head equal to
	 * tail means that queue is empty.
	 */
	private short pathHead = 0;
	private short pathTail = 0;
	/**
	 * True when a search ran out of queue room, so moveTo resumes searching once the queue
	 * empties.
	 */
	private boolean pathPending = false;
	/**
	 * Cleared after a failed path search by a hunter; moveTo re-enables it at random and reports
	 * failure while it is false.
	 */
	private boolean canRepath = true;
	/**
	 * Tile of the last walkable sample before the first blocked one, written by traceLine when upd
	 * is true.
	 */
	private short lastClearX;
	private short lastClearY;
	/**
	 * Tile of the first walkable sample found by traceLine when upd is false.
	 */
	private short hitX;
	private short hitY;

	public final void update()
	{
		if (active == false)
		{
			return;
		}
		super.update();
		// Type 2 hunts, type 3 follows, and every other type lurks.
		if (type == 2)
		{
			updateHunter();
		}
		else if (type == 3)
		{
			updateFollower();
		}
		else
		{
			updateLurk();
		}
	}

	public final void setup()
	{
		// Byte 3 of this object's scene record holds flags: bit 16 makes it patrol and bit 32
		// marks it guarded.
		byte flags = World.sceneData[World.sceneOffsets[objectIndex] + 3];
		patrolling = (flags & 16) != 0;
		guarded = (flags & 32) != 0;
		// mode / 5 * 5 == 5 holds for modes 5..9, the walking block; integer division maps 7 to 5
		// and 12 to 10.
		if ((type == 2 && mode / 5 * 5 == 5) || (type == 3 && !settled))
		{
			if (guarded)
			{
				if (type == 3 && !settled)
				{
					flagged = true;
				}
				// params[4] and params[5] are tile coordinates: <<12 turns them into position
				// units and +2048 centres the point, so tile 3 becomes 14336.
				posX = (params[4] << 12) + 2048;
				posY = (params[5] << 12) + 2048;
				if (type == 2 && params[7] != 0)
				{
					snapToFreeTile();
				}
			}
		}
		if (type == 2 && 0 != (flags & 32))
		{
			spawnRange = params[3];
		}
		if (type == 3 && params[1] == 1 && guarded)
		{
			aggro = true;
		}
		team = 2;
		// Only the low byte of params[0] counts, giving 0..255.
		hp = params[0] & 255;
		// Target and goal start at the current position so the actor stays put until a behaviour
		// gives it somewhere to go.
		targetX = posX;
		targetY = posY;
		goalX = posX;
		goalY = posY;
		if (type == 2)
		{
			targetIndex = params[6];
			swingPhase = 0;
			stepsLeft = 682;
			sightRange = 24576;
			moveState = 1;
			// Any negative params[1] becomes subType -1.
			if (params[1] < 0)
			{
				subType = -1;
			}
			else
			{
				subType = params[1];
			}
			if (mode / 5 * 5 == 5)
			{
				attackCount = 1;
				// fixedX/fixedY are a walk destination and lastShot/lastPulse a return point, both
				// tile coordinates scaled without centring.
				fixedX = params[2] << 12;
				fixedY = params[3] << 12;
				lastShot = params[4] << 12;
				lastPulse = params[5] << 12;
				if (guarded)
				{
					// A guarded walking hunter starts heading for the player and is forced into
					// mode 5.
					targetX = player.posX;
					targetY = player.posY;
					setTarget(targetX, targetY, true);
					facing = dir;
					mode = 5;
				}
				else
				{
					targetX = fixedX;
					targetY = fixedY;
				}
			}
			if (patrolling)
			{
				// Patrolling hunters re-read the return point centred in its tile; act 15 walks
				// back to it.
				lastShot = (params[4] << 12) + 2048;
				lastPulse = (params[5] << 12) + 2048;
			}
			// Each subType sets its own sight range and child actor: 4 sees 16128 units, just
			// under four tiles, 2 sees eight tiles, and 3 sees seven tiles with two rests and a
			// phase count of 3.
			if (subType == 0)
			{
				sightRange = 24576;
			}
			else if (subType == 4)
			{
				sightRange = 16128;
				child = new Actor(20, mode);
			}
			else if (subType == 2)
			{
				sightRange = 32768;
				child = new Actor(18, mode);
			}
			else
			{
				if (subType == 1);
				else if (subType == 3)
				{
					restCount = 2;
					sightRange = 28672;
					child = new Actor(19, mode);
					phaseCounter = 3;
				}
			}
			// Patrolling subType 3 takes its charge interval from params[2]; other patrolling
			// hunters except subType 4 see 20 tiles.
			if (patrolling && !(subType == 4))
			{
				if (subType == 3)
				{
					phaseCounter = params[2];
				}
				else
				{
					sightRange = 81920;
				}
			}
			// With a target already known, swingPhase 2 skips the opening attack sequence in
			// updateHunter.
			if (hasTarget)
			{
				swingPhase = 2;
			}
		}
		else if (type == 3)
		{
			// Mode 21 followers are switched off at once.
			if (mode == 21)
			{
				active = false;
			}
			else
			{
				rounds = 5;
				if (params[1] < 0)
				{
					subType = -1;
				}
				else
				{
					subType = params[1];
				}
				// subType 1 sees nine tiles, every other follower twenty.
				sightRange = (subType == 1 ? 36864 : 81920);
				stepsLeft = 768;
				// Scaling by 10 turns the 0..255 byte into 0..2550; the child's look switches from
				// action 0 to 5 once hp falls to half of maxHp or below.
				hp *= 10;
				maxHp = 100;
				// Modes 5..17 get a child actor, kind 21, placed on the follower's position.
				if (mode >= 5 && mode <= 17)
				{
					child = new Actor(21, 10);
					child.posX = posX;
					child.posY = posY;
				}
				// subType 3 joins team 1 and becomes the lead with full health.
				if (subType == 3)
				{
					team = 1;
					lead = this;
					stepsLeft = 102;
					hp = 100;
				}
				else if (subType == -1)
				{
					// subType -1 measures its health bar and half-health switch against its own
					// starting hp and gets a second child chained to the first.
					maxHp = hp;
					child.child = new Actor(2, 40);
				}
			}
		}
		else
		{
			hp = params[0] & 255;
			rounds = 40;
			if (mode < 1)
			{
				team = 2;
			}
		}
		// Runs after the type-specific fields are set so the base setup sees them.
		super.setup();
		if (type == 3 && child != null)
		{
			// The child starts facing the same way as the follower.
			child.facing = child.dir = facing;
			child.setAction(0, 64);
			return;
		}
		if (2 == type)
		{
			// Only hunters get a path buffer; op 1 empties both queues.
			pathBuffer = new short[9];
			updatePathQueue(1, (short) 0, (short) 0, (short) 0);
			pathPending = false;
		}
	}

	public final void snapToFreeTile()
	{
		// Runs only when the actor lies strictly inside the minX..maxX, minY..maxY box; otherwise
		// the position is left unchanged.
		if (posX > minX && posX < maxX)
		{
			if (posY > minY && posY < maxY)
			{
				// setTarget is called only to read the heading it leaves in player.dir, which is
				// then restored.
				byte savedDir = player.dir;
				player.setTarget(posX, posY, false);
				// Maps the eight-way heading to one of four sides, choosing the box edge to start
				// from.
				int side = (player.dir / 2 + 3) % 4;
				player.dir = savedDir;
				int cx;
				int cy;
				int off;
				// Odd sides keep the current x and fix y on an edge; even sides keep y and fix x.
				// off is the start's offset along that edge in tiles.
				if (side % 2 == 1)
				{
					cx = posX;
					cy = minY + (Actor.offsetTable[side] + (side - 2) * 16 << 8);
					off = (side - 2) * (minX - cx >> 12);
				}
				else
				{
					cy = posY;
					cx = minX + (Actor.offsetTable[side] + (side - 1) * 16 << 8);
					off = (side - 1) * (cy - minY >> 12);
				}
				int start = off + dirOffsets[side];
				byte step = 0;
				while (!World.isWalkable(cx >> 8, cy >> 8, false))
				{
					if (step < 64)
					{
						int ring;
						// Cells alternate around the start: step 0, 1, 2, 3 give offsets -1, +1,
						// -2, +2, so start 17 tests 16, 18, 15, 19; adding 64 keeps the remainder
						// non-negative. Each 16-cell band of the ring is one edge of the box.
						if ((ring = (start + (step / 2 + 1) * (step % 2 * 2 - 1) + 64) % 64) < 16)
						{
							cx = minX + (ring << 12);
							cy = minY;
						}
						else
						{
							if (ring < 32)
							{
								cx = maxX + 4096;
								cy = minY + (ring - 16 << 12);
							}
							else
							{
								if (ring < 48)
								{
									cx = maxX - (ring - 16 - 16 << 12) + 4096;
									cy = maxY + 4096;
								}
								else
								{
									cx = minX;
									cy = minY + (64 - ring + 1 << 12);
								}
							}
						}
						// At most 64 ring cells are tried before giving up.
						step++;
						continue;
					}
					break;
				}
				// The position moves only if the last cell tried is walkable, and lands on its
				// centre.
				if (World.isWalkable(cx >> 8, cy >> 8, false))
				{
					posX = cx + 2048;
					posY = cy + 2048;
				}
			}
		}
	}

	private final void chooseAction()
	{
		// No target: idle, or patrol pose 30 when patrolling.
		if (target == null)
		{
			setAction(patrolling ? 30 : 0, 0);
		}
		else
		{
			if (stance == -1)
			{
				// While stance is -1, the goal point creeps toward the target by stepTowardTarget;
				// once it arrives the actor switches to action 10.
				if (!stepTowardTarget())
				{
					setAction(10, 0);
					return;
				}
			}
			else
			{
				if (frame == 1)
				{
					// On frame 1 the goal is scattered by a tile and a kind-10 actor is spawned,
					// with a different third argument when the target is an active type-1 actor.
					scatterGoal(4096);
					if (target.type == 1 && target.isActive())
					{
						spawnActor(10, 1, 4);
					}
					else
					{
						spawnActor(10, 1, 6);
					}
				}
				if (animDone)
				{
					setAction(0, 0);
				}
			}
		}
	}

	public final void updateHunter()
	{
		int act;
		// act groups mode into blocks of 5 up to thresholds[4], then blocks of 3 up to
		// thresholds[5], so each animation variant maps to one behaviour case.
		if (mode <= thresholds[4])
		{
			// For example, mode 37 gives act 35 when thresholds[4] is 37 or more.
			act = mode / 5 * 5;
		}
		else
		{
			if (mode <= thresholds[5])
			{
				act = thresholds[4] + 1 + (mode - thresholds[4] - 1) / 3 * 3;
			}
			else
			{
				act = mode;
			}
		}
		if (hp <= 0)
		{
			// Death: play action 45, or action 0 on sprite animation 15, sound on frame 4, release
			// a partner's target for subType 1, stop, and clear alive when the animation ends.
			if (sprite == World.animations[15])
			{
				if (mode != 0)
				{
					setAction(0, 1);
				}
			}
			else
			{
				if (act != 45)
				{
					setAction(45, 1);
				}
			}
			if (frame == 4 && stance == 0)
			{
				World.playSound(2);
			}
			if (subType == 1 && target != null)
			{
				target.deactivate();
			}
			velY = 0;
			velX = 0;
			if (animDone)
			{
				alive = false;
			}
		}
		else
		{
			// subType 5 has no live behaviour.
			if (subType == 5)
			{
				return;
			}
			// Acts 0 and 30, and act 5 when not patrolling and not recoiling, break out to the
			// targeting code below; every other act returns.
			switch (act)
			{
				case 0:
				case 30:
					break;
					
				case 5:
					// Act 5 walks to targetX/targetY; on arrival it heads back toward the partner
					// or player and idles.
					if (!moveTo(targetX, targetY))
					{
						moveState = -1;
					}
					if (posX == targetX && posY == targetY)
					{
						moveToLeader();
						setAction((patrolling ? 30 : 0), 0);
						break;
					}
					setAction(5, 0);
					// A non-patrolling walker with moveState 0 is in a recoil step and returns;
					// otherwise the count rises and targeting runs. Patrolling walkers keep
					// walking.
					if (!patrolling)
					{
						if (0 == moveState)
						{
							return;
						}
						moveState++;
						break;
					}
					return;
					
				case 10:
					// A lead within five tiles that is moving toward this actor pushes it away
					// before it acts.
					if (null != lead)
					{
						int leadDist = lead.distanceTo(posX, posY);
						if (!patrolling)
						{
							if (leadDist <= 20480)
							{
								if (lead.movesToward(this))
								{
									if (recoilFrom(leadDist, lead))
									{
										return;
									}
								}
							}
						}
					}
					// subTypes 0 and 3 close in and fire through chooseAction, 4 fires bursts
					// through tryAttack, and others wait.
					switch (subType)
					{
						case 0:
						case 3:
							chooseAction();
							break;
							
						case 4:
							tryAttack();
							break;
							
						default:
							break;
					}
					return;
					
				case 15:
					// When the reaction ends a patrolling hunter walks back to its return point,
					// unless either coordinate is under 16 or it already lines up on either axis,
					// in which case it heads for the partner or player.
					if (animDone)
					{
						player.turnToward();
						if (patrolling)
						{
							if (lastShot < 16 || lastPulse < 16 || posX == lastShot || posY == lastPulse)
							{
								moveToLeader();
								setAction(30, 0);
							}
							else
							{
								targetX = (int) lastShot;
								targetY = (int) lastPulse;
								setAction(5, 0);
							}
						}
						else
						{
							moveToLeader();
							setAction(0, 1);
						}
						velY = 0;
						velX = 0;
					}
					return;
					
				case 20:
					// Animation arrays hold frame and speed pairs, so length / 2 is the frame
					// count; with ten entries the shot comes on frame 3.
					if (frame == sprite.animations[mode].length / 2 - 2)
					{
						if (stance == 0)
						{
							scatterGoal(4096);
							spawnActor(9, 0, 0);
						}
					}
					if (animDone)
					{
						restCount--;
						// Once its rests are used up the sight range drops back to six tiles.
						if (restCount <= 0)
						{
							sightRange = 24576;
						}
						setAction((patrolling ? 30 : 0), 0);
						return;
					}
					return;
					
				case 25:
					// Act 25 rides the partner object: with no target it attaches to the partner
					// first.
					if (target == null)
					{
						if (World.objects[targetIndex] == null)
						{
							return;
						}
						World.objects[targetIndex].attachTo(this);
					}
					if ((hasTarget = findTarget()) != false)
					{
						if (World.objects[targetIndex] != null)
						{
							// While the target reports a waypoint, this actor copies its facing
							// and sits at the offset for target.pathIndex, scaled from pixels to
							// position units.
							if (target.waypointIndex() >= 0)
							{
								dir = target.facing;
								posX = target.posX + (Actor.offsets[target.pathIndex * 2] << 8);
								posY = target.posY + (Actor.offsets[target.pathIndex * 2 + 1] << 8);
							}
							else
							{
								target.deactivate();
							}
						}
					}
					return;
					
				case 35:
					updateReaction();
					return;
					
				case 45:
					return;
					
				default:
					return;
			}
			// subType 1 never pursues on its own; it always goes back to riding.
			if (1 == subType)
			{
				setAction(25, 1);
				return;
			}
			if ((hasTarget = findTarget()) != false)
			{
				if (5 != act)
				{
					setTarget(target.posX, target.posY, true);
				}
				// swingPhase 0 stops, spawns a kind-13 actor and waits in phase 1 until that
				// actor's animation ends; phase 2 and later pursue normally.
				if (0 == swingPhase)
				{
					velY = 0;
					velX = 0;
					targetX = posX;
					targetY = posY;
					if (5 == act)
					{
						setAction(0, 1);
					}
					attackActor = spawnActor(13, 0, 2);
					swingPhase = 1;
					moveState = 5;
					return;
				}
				if (1 == swingPhase)
				{
					if (attackActor.animDone)
					{
						swingPhase = 2;
						attackActor = null;
						return;
					}
				}
				else
				{
					int leadDist;
					if (null != lead && !patrolling && (leadDist = lead.distanceTo(posX, posY)) <= 20480 && lead.movesToward(this) && recoilFrom(leadDist, lead))
					{
						return;
					}
					// With a lead the reach grows by 6144 units, a tile and a half.
					if (isTargetWithin(sightRange + (lead == null ? 0 : 6144)))
					{
						// Pursues when a wall lies ahead or probeLine finds neither a blocking
						// tile nor a cover tile.
						if (wallAhead || probeLine(target) == 0)
						{
							if (30 == act)
							{
								// In act 30 a non-patrolling or subType 0 hunter counts idleCount
								// down while above 5, then resets it to 15 and pursues, so it
								// pursues on one call in eleven.
								if (idleCount > 5)
								{
									if (!patrolling || 0 == subType)
									{
										idleCount--;
										return;
									}
								}
								idleCount = 15;
							}
							pursueTarget();
							maxHp = 0;
							moveState = 5;
							return;
						}
					}
					// Out of reach or in cover: patrolling or act-30 hunters face the target and
					// hold pose 30; others wander near it unless already walking a non-wander leg.
					if (patrolling || 30 == act)
					{
						setTarget(target.posX, target.posY, true);
						setAction(((!patrolling && 30 != act) ? 0 : 30), 0);
					}
					else
					{
						if (5 != act || moveState == 5)
						{
							wanderNearTarget();
						}
					}
				}
			}
			else
			{
				// No target: walkers finish their leg; others turn toward the partner or player
				// and idle.
				if (act != 5)
				{
					moveToLeader();
					setAction((patrolling ? 30 : 0), 0);
				}
			}
		}
	}

	private final void moveToLeader()
	{
		// Heads for World.objects[targetIndex] only for an unguarded, non-subType-1 hunter with a
		// positive index whose object exists; otherwise it heads for the player.
		if (1 != subType && !guarded && targetIndex > 0)
		{
			if (null != World.objects[targetIndex])
			{
				setTarget(World.objects[targetIndex].posX, World.objects[targetIndex].posY, true);
				return;
			}
		}
		setTarget(player.posX, player.posY, true);
	}

	public final void wanderNearTarget()
	{
		if (target == null)
		{
			return;
		}
		// The destination is up to 12288 units, three tiles, off the target on each axis.
		targetX = target.posX + random(-12288, 12288);
		targetY = target.posY + random(-12288, 12288);
		moveState = 1;
		setAction(5, 0);
	}

	public final boolean recoilFrom(int dist, Chaser other)
	{
		int px;
		// Below 256 units of distance px would be 0, so no push is tried and the division is
		// avoided.
		if ((px = dist >> 8) == 0)
		{
			return false;
		}
		// Pushes away from other by (difference * 16) / px. For an offset of 2560 at dist 2560
		// (px 10) the step is 4096, one tile.
		targetX = posX + ((posX - other.posX << 4) / px);
		targetY = posY + ((posY - other.posY << 4) / px);
		// An unwalkable push point is dropped and the actor keeps its place.
		if (!World.isWalkable(targetX >> 8, targetY >> 8, false))
		{
			targetX = posX;
			targetY = posY;
			return false;
		}
		// moveState 0 tells act 5 this walk is a recoil step.
		moveState = 0;
		setAction(5, 0);
		return true;
	}

	public final void pursueTarget()
	{
		// Out of view: a non-patrolling hunter with moveState 1 or more wanders near the target;
		// nothing else happens.
		if (!isInView())
		{
			if (!patrolling)
			{
				if (moveState >= 1)
				{
					wanderNearTarget();
				}
			}
			return;
		}
		if (subType == 4)
		{
			// subType 4 waits 15 calls between pursuits, counting in slot.
			if (slot < 15)
			{
				slot++;
				setAction((patrolling ? 30 : 0), 0);
				return;
			}
			slot = 0;
		}
		turnToward();
		setTarget(target.posX, target.posY, true);
		facing = dir;
		if (patrolling && subType == 3)
		{
			// A patrolling subType 3 hunter charges once phaseCounter reaches params[2]: within
			// one tile it takes action 10, otherwise action 20 with the counter reset and rests
			// refilled.
			if (phaseCounter == params[2])
			{
				goalX = target.posX;
				goalY = target.posY;
				if (distanceTo(target.posX, target.posY) < 4096)
				{
					setAction(10, 0);
				}
				else
				{
					setAction(20, 0);
					phaseCounter = 0;
					restCount = restTime;
				}
			}
			else
			{
				phaseCounter++;
			}
		}
		else
		{
			// With rests left and the counter at 0 or less it takes action 20 and the counter
			// restarts at 3.
			if (restCount > 0 && phaseCounter <= 0)
			{
				goalX = target.posX;
				goalY = target.posY;
				setAction(20, 0);
				phaseCounter = 3;
				sightRange = 24576;
			}
			else
			{
				phaseCounter--;
				if (subType == 3)
				{
					// subType 3 sees seven tiles once its counter runs out, six before, and holds
					// fire when the target is over six tiles away.
					sightRange = (phaseCounter <= 0 ? 28672 : 24576);
					if (target.distanceTo(posX, posY) > 24576)
					{
						return;
					}
				}
				// The goal sits 30720 units, 7.5 tiles, left of the target, or 15 tiles on the
				// first pursuit after the opening attack, which moves swingPhase to 3.
				goalY = target.posY;
				goalX = target.posX - 30720;
				if (swingPhase == 2)
				{
					goalX = target.posX - 61440;
					swingPhase = 3;
				}
				setAction((subType == 2 ? 35 : 10), 2);
				if (patrolling)
				{
					idleCount--;
				}
			}
		}
		// Any action taken here stops the actor where it stands.
		velY = 0;
		velX = 0;
		targetX = posX;
		targetY = posY;
	}

	public final void resolveCollisions()
	{
		Actor a;
		// Walks actors in World.layerStart[1]..[5] and stops early at the first with type above 6, so
		// the array is assumed ordered by type.
		for (int idx = World.layerStart[1]; (idx < World.layerStart[5] && (a = World.sortedObjects[idx]).type <= 6); idx++)
		{
			// Skips hidden actors, itself, and any actor the child cannot hit.
			if (a.hidden || a == this || !child.canHit(a))
			{
				continue;
			}
			if ((subType == 3 && a.type == 6 && a.mode == 3) || a.type == 3)
			{
				if (movesToward(a))
				{
					stepsLeft = 0;
				}
			}
			else
			{
				// Hostile kinds not on this team: the player, hunters, type-6 mode-0 and type-5
				// mode-18 or mode-20 actors.
				if ((a.type == 1 || a.type == 2 || (a.type == 6 && a.mode == 0) || (a.type == 5 && (a.mode == 18 || a.mode == 20))) && a.type != team)
				{
					// When this actor is still, the player is stopped only if facing within one
					// eighth-turn of it, measured the same way as movesToward; the player's
					// heading is restored.
					if (a == player && velX == 0 && velY == 0)
					{
						if (a == player)
						{
							byte savedDir = player.dir;
							player.setTarget(posX, posY, true);
							int rel;
							if ((rel = (player.facing - player.dir + 8) % 8) < 2 || (rel > 6))
							{
								a = player;
								player.velY = 0;
								a.velX = 0;
								player.targetX = player.posX;
								player.targetY = player.posY;
							}
							player.dir = savedDir;
						}
					}
					else
					{
						// Otherwise the actor is struck for 100 and records this actor as its
						// attacker; type 5 and 6 actors also stop this one.
						a.attackActor = this;
						if (child.canStrike(a))
						{
							a.takeHit(this, 100);
						}
						if ((a.type == 6 || a.type == 5))
						{
							stepsLeft = 0;
						}
					}
					continue;
				}
				if (a.type == 5 && a.mode == 19 && (velX != 0 || velY != 0))
				{
					stepsLeft = 0;
					continue;
				}
				// Other actors are shoved unless this is the lead or the player is targeting this
				// actor: a hunter this actor is moving toward recoils or, if it cannot, is struck.
				if (this != lead && (player != a || player.target != this))
				{
					if (2 == a.type && 1 != a.subType && movesToward(a))
					{
						if (!((Chaser) a).recoilFrom(distanceTo(a.posX, a.posY), this))
						{
							if (child.canStrike(a))
							{
								a.takeHit(this, 100);
							}
						}
					}
					else
					{
						// Any other actor has its motion cancelled.
						a.velX = 0;
						a.velY = 0;
						a.targetX = a.posX;
						a.targetY = a.posY;
					}
					if (a.type == 1)
					{
						if (a.hp > 0)
						{
							((Player) a).setIdle();
						}
					}
				}
			}
		}
		if (stepsLeft == 0)
		{
			if (this == lead)
			{
				stalled = true;
			}
			velY = 0;
			velX = 0;
			targetX = posX;
			targetY = posY;
		}
	}

	private final boolean movesToward(Actor other)
	{
		byte savedDir = dir;
		// setTarget is used only for the heading it leaves in dir; dir is restored before
		// returning.
		setTarget(other.posX, other.posY, true);
		int sx = velX > 0 ? 1 : -1;
		int sy = velY > 0 ? 1 : -1;
		int rel;
		// Picks the dominant velocity axis as a 0..7 heading and calls it "toward" when it is within
		// one step of the heading toward other. Zero velocity falls into the negative branches.
		boolean toward = (rel = (((sx * velX > sy * velY) ? 4 - 2 * sx : 2 + 2 * sy) - dir + 8) % 8) < 2 || rel > 6;
		dir = savedDir;
		return toward;
	}

	public final void updateFollower()
	{
		if (hp <= 0 && this == lead)
		{
			setAction(0, 0);
		}
		if (child != null)
		{
			// Depth follows the child's lower hitbox edge when there is one, else this actor's own
			// hitbox.
			depthOffset = child.hitbox[3] << 8;
		}
		else
		{
			depthOffset = hitbox[1] << 8;
		}
		// Modes 0..4 mean defeat: the player's hp is zeroed and, on frame 1, the player and any
		// aim marker are removed.
		if (mode <= 4)
		{
			player.hp = 0;
			World.gameOver = true;
			if (1 == frame)
			{
				player.active = false;
				if (attackActor != null)
				{
					attackActor.alive = false;
					attackActor = null;
				}
			}
			return;
		}
		// Mode 22 is destruction: when it ends the follower moves to action 18, the child to 16,
		// and the second child is dropped.
		if (mode == 22)
		{
			if (animDone)
			{
				if (attackActor != null)
				{
					attackActor.alive = false;
					attackActor = null;
				}
				setAction(18, 1);
				child.setAction(16, 1);
				if (subType == -1 && child.child != null)
				{
					child.child = null;
				}
			}
			return;
		}
		// Modes 18 and up finish their animation and then remove the actor.
		if (mode >= 18)
		{
			if (animDone)
			{
				alive = false;
			}
			return;
		}
		if (World.gameOver)
		{
			return;
		}
		// subType 3 holds the player at full health on its own position, refills one charge after
		// 40 empty frames, and counts frames in restCount.
		if (subType == 3)
		{
			velY = 0;
			velX = 0;
			player.hp = player.maxHp;
			if (Actor.charges == 0 && ++Actor.chargeTimer >= 40)
			{
				Actor.charges++;
				Actor.chargeTimer = 0;
			}
			restCount++;
			player.posX = posX;
			player.posY = posY;
		}
		// Modes up to 9 are the firing sequence; with stance -1 the follower picks what to aim at.
		if (mode <= 9)
		{
			if (stance == -1)
			{
				if (target == null)
				{
					setAction(10, 0);
					child.setAction(hp > maxHp / 2 ? 0 : 5, 0);
				}
				else if (subType == 3)
				{
					setAction(5, 1);
					child.setAction(hp > maxHp / 2 ? 0 : 5, 0);
				}
				else if (attackActor != null)
				{
					setTarget(attackActor.posX, attackActor.posY, true);
					updateFacing();
					setAction(5, 6);
					child.setAction(hp > maxHp / 2 ? 0 : 5, 0);
					if (attackCount >= params[6])
					{
						setAction(5, 1);
						child.setAction(hp > maxHp / 2 ? 0 : 5, 0);
						attackCount = 0;
					}
					else
					{
						attackCount++;
					}
				}
				else
				{
					// With no marker, a hidden kind-0 actor is spawned, drawn far in front, and
					// placed near the target to mark the aim point.
					attackActor = spawnActor(0, 3, 0);
					attackActor.depthOffset = 256000;
					attackActor.active = false;
					placeNear(attackActor);
				}
			}
			else
			{
				if (subType == 3)
				{
					turnToward();
				}
				// On frames 0 and 1 a non-subType-3 follower aims at the marker or gives up firing
				// if none exists.
				if (frame <= 1 && subType != 3)
				{
					if (attackActor != null)
					{
						goalX = attackActor.posX;
						goalY = attackActor.posY;
						aimAt(goalX, goalY, 6, true);
					}
					else
					{
						setAction(10, 0);
						child.setAction(hp > maxHp / 2 ? 0 : 5, 0);
					}
				}
				// Frame 1 fires a kind-10 actor with a sound and removes the marker.
				if (frame == 1)
				{
					if (attackActor != null)
					{
						attackActor.alive = false;
						attackActor = null;
					}
					spawnActor(10, 10, -2);
					World.playSound(3);
				}
				if (animDone)
				{
					restCount = 0;
					setAction(10, 0);
					child.setAction(hp > maxHp / 2 ? 0 : 5, 0);
				}
				else if (frame != 2 && frame != 3)
				{
					child.posX = posX;
					child.posY = posY;
				}
				else
				{
					child.posX = posX + (Actor.dirVectors[facing * 2] << 8);
					child.posY = posY + (Actor.dirVectors[facing * 2 + 1] << 8);
				}
			}
		}
		else if (mode < 18)
		{
			child.posX = posX;
			child.posY = posY;
			if (subType == 3)
			{
				setAction(10, 0);
				child.setAction(hp > maxHp / 2 ? 0 : 5, 0);
			}
			else if (subType == -1)
			{
				// subType -1 fires extra volleys when pursuitCount is 3, 13 and 23, then resets it
				// after 24; firing below raises it, and the count is shared by all Chasers.
				child.child.posX = posX;
				child.child.posY = posY;
				if (pursuitCount >= 3)
				{
					if ((pursuitCount - 3) % 10 == 0)
					{
						spawnActor(10, 5, 6);
						World.playSound(3);
					}
					if (pursuitCount++ >= 24)
					{
						pursuitCount = 0;
					}
				}
			}
			// The player drives subType 3: phase 1 sprays every second frame, and phase 8 fires a
			// charged shot after five frames when a charge is left.
			if (subType == 3 && Player.phase == 1 && World.frameCount % 2 == 0)
			{
				spawnActor(10, 2, 6);
				turnToward();
			}
			else if ((subType == 3 && Player.phase == 8 && restCount >= 5 && Actor.charges > 0) || (subType != 3 && (pursuitCount < 3 || subType == 1) && findTarget()))
			{
				int fire = 0;
				if (subType != 3)
				{
					if (target != null)
					{
						setTarget(target.posX, target.posY, true);
						updateFacing();
						setAction(10, 0);
						child.setAction(hp > maxHp / 2 ? 0 : 5, 0);
					}
					// swingPhase counts up to params[3] before the first shot; then a target in
					// range fires once idleCount is 0 or more.
					if (swingPhase < params[3])
					{
						swingPhase++;
					}
					else if (isTargetWithin(sightRange) && idleCount >= 0)
					{
						fire = 1;
						idleCount = -40;
						pursuitCount++;
					}
				}
				else
				{
					fire = 1;
					Actor.charges--;
				}
				if (fire != 0)
				{
					// Firing stops movement and hands over to the firing sequence.
					velY = 0;
					velX = 0;
					stepsLeft = 0;
					targetX = posX;
					targetY = posY;
					setAction(5, subType == 3 ? 0 : 6);
					child.setAction(hp > maxHp / 2 ? 0 : 5, 0);
					return;
				}
			}
			idleCount++;
			// An unblocked follower steers to its target, replaced by the fixed point when one is
			// set.
			if (!blocked && (posX != targetX || posY != targetY))
			{
				byte savedDir = dir;
				if (subType != 3 && (fixedX != 0 || fixedY != 0))
				{
					targetX = fixedX;
					targetY = fixedY;
				}
				steerTo(targetX, targetY);
				int rel;
				// The child turns only when the new heading is neither its facing nor the reverse.
				if ((rel = (dir - child.facing + 8) % 8) != 0 && rel != 4)
				{
					child.dir = dir;
					child.updateFacing();
				}
				// dir is restored so the body keeps its own heading while moving.
				dir = savedDir;
				setAction(10, 0);
				child.setAction(hp > maxHp / 2 ? 0 : 5, 0);
			}
			else
			{
				velY = 0;
				velX = 0;
				if (fixedX != 0 || fixedY != 0)
				{
					targetX = fixedX;
					targetY = fixedY;
				}
			}
		}
		// Once a lead has stopped with stepsLeft at 0, collisions are no longer checked for it.
		if (this != lead || stepsLeft != 0)
		{
			resolveCollisions();
		}
		if (subType == 3)
		{
			// Player.phase is consumed each frame so each input fires once.
			Player.phase = 0;
		}
		if (subType == -1)
		{
			child.child.dir = facing;
			child.child.setAction(40, 0);
		}
	}

	public final void undoBlockedStep()
	{
		// When isClearAhead reports false, the target is pulled back by one velocity step.
		if (!isClearAhead())
		{
			targetX -= velX;
			targetY -= velY;
		}
	}

	private final void updateLurk()
	{
		// Only modes below 1 act.
		if (mode >= 1)
		{
			return;
		}
		// The timer runs 0..40, 41 frames, and fires on values 0, 3, ... 18: seven shots per
		// cycle.
		if (timer <= 20 && timer % 3 == 0)
		{
			if (findTarget())
			{
				// Aims 5120 units above a found target, or 17920 units below itself with none.
				goalX = target.posX;
				goalY = target.posY - 5120;
			}
			else
			{
				goalX = posX;
				goalY = posY + 17920;
			}
			setTarget(goalX, goalY + 4608, false);
			facing = dir;
			if (attackActor != null)
			{
				attackActor.alive = false;
				attackActor = null;
			}
			spawnActor(10, 7, 6);
		}
		timer++;
		if (timer > 40)
		{
			timer = 0;
		}
	}

	public final void tryAttack()
	{
		// slot counts shots in the current burst; the random term jitters the limit of about 10,
		// and range grows by 6144 with a lead.
		if (slot + random(0, 2) <= 10 && target != null && target.hp > 0 && distanceTo(target.posX, target.posY) <= sightRange + (lead == null ? 0 : 6144))
		{
			slot++;
			setTarget(target.posX, target.posY, true);
			setAction(10, 0);
			goalX = target.posX;
			goalY = target.posY;
			spawnActor(10, 9, 6);
			World.playSound(5);
			return;
		}
		// Ending a burst resets the count; hunters go back to idle or patrol.
		slot = 0;
		if (type == 2)
		{
			setAction((patrolling ? 30 : 0), 0);
		}
	}

	public final void updateReaction()
	{
		// With stance -1 the hunter tracks its target and the aim marker whose object index is in
		// slot.
		if (stance == -1)
		{
			if (target != null)
			{
				if (target.hp <= 0)
				{
					target = null;
				}
				else if (slot > 0 && null != World.objects[slot])
				{
					setTarget(World.objects[slot].posX, World.objects[slot].posY, true);
				}
			}
			if (target == null)
			{
				setAction((patrolling ? 30 : 0), 0);
				aggro = false;
				return;
			}
			if (isTargetWithin(sightRange))
			{
				// timer below 0 is a cooldown that counts up each frame.
				if (timer >= 0)
				{
					// A finished marker triggers the firing action and sets the cooldown to
					// params[2] frames when patrolling, 30 otherwise.
					if (slot > 0 && World.objects[slot].animDone)
					{
						setAction(35, 1);
						if (patrolling)
						{
							timer = -params[2];
						}
						else
						{
							timer = -30;
						}
					}
					else if (slot <= 0)
					{
						spawnActor(13, 1, 0);
						Actor.scratch = spawnActor(0, 3, 0);
						Actor.scratch.depthOffset = 256000;
						Actor.scratch.active = false;
						placeNear(Actor.scratch);
						slot = Actor.scratch.objectIndex;
						setTarget(Actor.scratch.posX, Actor.scratch.posY, true);
						setAction(35, 2);
						Actor.scratch = null;
					}
				}
				else
				{
					timer++;
				}
			}
			else if (slot > 0)
			{
				World.objects[slot].alive = false;
				slot = 0;
			}
			if (posX != targetX || posY != targetY)
			{
				setAction(0, 0);
				return;
			}
		}
		else
		{
			aggro = true;
			// Frame 1 fires at the marker's position, removes it, and leaves slot at -1.
			if (frame == 1)
			{
				if (slot <= 0)
				{
					setAction(35, 2);
					return;
				}
				goalX = World.objects[slot].posX;
				goalY = World.objects[slot].posY;
				World.objects[slot].alive = false;
				slot = 0;
				scatterGoal(1024);
				spawnActor(10, 4, 6);
				World.playSound(3);
				slot--;
			}
			if (animDone)
			{
				setAction(0, 0);
				goalY -= 153600;
			}
		}
	}

	// Places the actor next to the target, on the side opposite the current heading.
	public final void placeNear(Actor a)
	{
		// Without a lead the player's facing and walk state decide the side; with a lead the
		// lead's velocity does.
		byte heading;
		int moving;
		if (lead == null)
		{
			heading = player.facing;
			moving = player.mode / 5 * 5 == 5 ? 1 : 0;
		}
		else
		{
			// The anchor's setTarget is used only for the heading of the lead's velocity.
			Actor.anchor.setTarget(Actor.anchor.posX + lead.velX, Actor.anchor.posY + lead.velY, false);
			heading = Actor.anchor.dir;
			moving = lead.velX == 0 && lead.velY == 0 ? 0 : 1;
		}
		// A negative heading is treated as heading 0.
		if (heading < 0)
		{
			heading = 0;
		}
		// The point sits 1024 units back from the target, plus a random 2048..4096 more while
		// moving, along the reversed direction vector.
		a.posX = target.posX + -Actor.dirVectors[heading * 2] * (1024 + (moving != 0 ? random(2048, 4096) : 0));
		a.posY = target.posY + -Actor.dirVectors[heading * 2 + 1] * (1024 + (moving != 0 ? random(2048, 4096) : 0));
	}

	public final void draw(int camX, int camY)
	{
		if (hidden == false)
		{
			if (type == 3)
			{
				if (child != null)
				{
					// A type-3 child copies the body's frame, wrapped to the child's frame count,
					// and drawn first so the body covers it.
					if (child.frame != frame && stance != -1)
					{
						child.frame = frame;
						child.frame %= child.sprite.animations[child.mode].length / 2;
						child.frameIndex = child.sprite.animations[child.mode][child.frame * 2] & 255;
						child.frameSpeed = child.sprite.animations[child.mode][child.frame * 2 + 1];
					}
					child.draw(camX, camY);
				}
			}
			super.draw(camX, camY);
			if (child != null)
			{
				if (type == 3 && child.child != null)
				{
					child.child.draw(camX, camY);
				}
				else
				{
					if (type == 2)
					{
						// A hunter's child sprite is drawn with the body's frame index, 32 pixels
						// lower.
						child.sprite.draw(frameIndex, (posX >> 8) - (camX >> 8), (posY >> 8) - (camY >> 8) + 32, flipX, flipY);
					}
				}
			}
			if (type == 3 && subType == -1)
			{
				// Only subType -1 followers show a health bar.
				drawHpBar(24, 4, 12, 21);
			}
		}
	}

	public final boolean isTargetWithin(int range)
	{
		if (target != null && target.distanceTo(posX, posY) <= range)
		{
			return true;
		}
		return false;
	}

	public final boolean findTarget()
	{
		// subType 1 hunters with an existing partner use the partner's target; others keep their
		// own.
		Actor cand = (2 == type && 1 == subType && null != World.objects[targetIndex] ? World.objects[targetIndex].target : target);
		// subType 1 accepts a live visible candidate not blocked by tile type 6 even outside the
		// box that isValidTarget checks.
		if ((subType == 1 && cand != null && cand.hp > 0 && cand.isVisibleTo(this) && probeLine(cand) != 2) || isValidTarget(cand))
		{
			target = cand;
		}
		else
		{
			// An unguarded non-subType-1 hunter with a partner index targets the partner itself
			// when valid, returning true at once.
			if (1 != subType && !guarded && targetIndex > 0)
			{
				if (isValidTarget(World.objects[targetIndex]))
				{
					target = World.objects[targetIndex];
					return true;
				}
			}
			else if (1 != subType || cand == null || cand.hp <= 0)
			{
				target = null;
				int pick = random(World.layerStart[1] - 1, World.layerStart[2] - 1);
				if (isValidTarget(World.sortedObjects[pick]))
				{
					target = World.sortedObjects[pick];
				}
				else
				{
					for (int idx = World.layerStart[1]; idx < World.layerStart[2]; idx++)
					{
						if (isValidTarget(World.sortedObjects[idx]))
						{
							target = World.sortedObjects[idx];
							break;
						}
					}
				}
			}
		}
		// A subType 1 hunter passes its choice to the partner, targets the partner, and succeeds
		// only if the partner now has a target.
		if (2 == type && 1 == subType && World.objects[targetIndex] != null)
		{
			World.objects[targetIndex].target = target;
			target = World.objects[targetIndex];
			if (null != World.objects[targetIndex].target)
			{
				return true;
			}
			return false;
		}
		if (target != null)
		{
			return true;
		}
		return false;
	}

	protected final boolean isValidTarget(Actor a)
	{
		// Valid means alive, visible to this actor, not behind a tile-6 cell per probeLine, and
		// inside the box at minX, minY.
		if (a != null && a.hp > 0 && a.isVisibleTo(this) && probeLine(a) != 2 && a.isInside(minX, minY, Actor.offsetTable))
		{
			return true;
		}
		return false;
	}

	// Ring buffer of three-short waypoints; the low and high bytes hold two separate paths.
	private final int updatePathQueue(int op, short s1, short s2, short s3)
	{
		int tailHi = (pathTail >> 8) & 255;
		int headHi = (pathHead >> 8) & 255;
		int tailLo = pathTail & 255;
		int headLo = pathHead & 255;
		int ret;
		// Ops: 0 pop, 1 clear, 2 copy low to high, 3/4 push front, 5/6 append, 7/8 remove a match,
		// 9 keep high, 10 keep low; odd-numbered pairs use the low queue for 3, 5 and 7.
		switch (op)
		{
			case 0:
				// Pop treats pathHead and pathTail as plain indices, so both high bytes must be
				// clear, as after ops 1, 9 and 10; returns 1 when empty.
				if (pathTail == pathHead)
				{
					ret = 1;
					break;
				}
				pathHead = (short) ((pathHead + 3) % 9);
				ret = 0;
				break;
				
			case 1:
				pathTail = 0;
				pathHead = 0;
				ret = 0;
				break;
				
			case 2:
				{
					// Copies the low queue into the high one so a prepend search can build two
					// candidates from the same start.
					for (int j = 0; j < 9; j++)
					{
						pathBuffer[j] |= (pathBuffer[j] << 8) & 65280;
					}
					pathTail |= (pathTail << 8) & 65280;
					pathHead |= (pathHead << 8) & 65280;
					ret = 0;
					break;
				}
			case 4:
				{
					// Push front moves the head back one slot; if it lands on the tail the tail
					// also moves back, dropping the newest waypoint, and 3 is returned.
					int slot = (headHi + 9 - 3) % 9;
					pathHead &= 255;
					pathHead |= slot << 8 & 65280;
					pathBuffer[slot] &= 255;
					pathBuffer[slot] |= s1 << 8 & 65280;
					pathBuffer[slot + 1] &= 255;
					pathBuffer[slot + 1] |= s2 << 8 & 65280;
					pathBuffer[slot + 2] &= 255;
					pathBuffer[slot + 2] |= s3 << 8 & 65280;
					if (slot == tailHi)
					{
						int j = (tailHi + 9 - 3) % 9;
						pathTail &= 255;
						pathTail |= j << 8 & 65280;
						ret = 3;
						break;
					}
					ret = 0;
					break;
				}
			case 3:
				{
					int slot = (headLo + 9 - 3) % 9;
					pathHead &= 65280;
					pathHead |= slot;
					pathBuffer[slot] &= 65280;
					pathBuffer[slot] |= s1;
					pathBuffer[slot + 1] &= 65280;
					pathBuffer[slot + 1] |= s2;
					pathBuffer[slot + 2] &= 65280;
					pathBuffer[slot + 2] |= s3;
					if (slot == tailLo)
					{
						int j = (tailLo + 9 - 3) % 9;
						pathTail &= 65280;
						pathTail |= j;
						ret = 3;
						break;
					}
					ret = 0;
					break;
				}
			case 6:
				{
					// Append returns 2 without writing when the queue is full; one slot is always
					// left empty, so it holds at most two waypoints: from head 0, tails 3 and 6
					// succeed and the next append fails.
					if ((tailHi + 3) % 9 == headHi)
					{
						ret = 2;
						break;
					}
					pathBuffer[tailHi] &= 255;
					pathBuffer[tailHi] |= s1 << 8 & 65280;
					pathBuffer[tailHi + 1] &= 255;
					pathBuffer[tailHi + 1] |= s2 << 8 & 65280;
					pathBuffer[tailHi + 2] &= 255;
					pathBuffer[tailHi + 2] |= s3 << 8 & 65280;
					int slot = (tailHi + 3) % 9;
					pathTail &= 255;
					pathTail |= slot << 8 & 65280;
					ret = 0;
					break;
				}
			case 5:
				{
					if ((tailLo + 3) % 9 == headLo)
					{
						ret = 2;
						break;
					}
					pathBuffer[tailLo] &= 65280;
					pathBuffer[tailLo] |= s1;
					pathBuffer[tailLo + 1] &= 65280;
					pathBuffer[tailLo + 1] |= s2;
					pathBuffer[tailLo + 2] &= 65280;
					pathBuffer[tailLo + 2] |= s3;
					int slot = (tailLo + 3) % 9;
					pathTail &= 65280;
					pathTail |= slot;
					ret = 0;
					break;
				}
			case 7:
				{
					// Returns 1 when empty; otherwise removes (s1, s2) if it is the newest or
					// oldest waypoint and returns 0, or returns 1 when it is neither.
					if (tailLo == headLo)
					{
						ret = 1;
						break;
					}
					if ((pathBuffer[(tailLo + 9 - 3) % 9] & 255) != s1 || (pathBuffer[(tailLo + 9 - 3) % 9 + 1] & 255) != s2)
					{
						if ((pathBuffer[headLo] & 255) != s1 || (pathBuffer[headLo + 1] & 255) != s2)
						{
							ret = 1;
							break;
						}
						int slot = (headLo + 3) % 9;
						pathHead &= 65280;
						pathHead |= slot;
						ret = 0;
						break;
					}
					int slot = (tailLo + 9 - 3) % 9;
					pathTail &= 65280;
					pathTail |= slot;
					ret = 0;
					break;
				}
				
			case 8:
				{
					if (headHi == tailHi)
					{
						ret = 1;
						break;
					}
					if ((pathBuffer[(tailHi + 9 - 3) % 9] >> 8 & 255) != s1 || (pathBuffer[(tailHi + 9 - 3) % 9 + 1] >> 8 & 255) != s2)
					{
						if ((pathBuffer[headHi] >> 8 & 255) != s1 || (pathBuffer[headHi + 1] >> 8 & 255) != s2)
						{
							ret = 1;
							break;
						}
						int slot = (headHi + 3) % 9;
						pathHead &= 255;
						pathHead |= slot << 8 & 65280;
						ret = 0;
						break;
					}
					int slot = (tailHi + 9 - 3) % 9;
					pathTail &= 255;
					pathTail |= slot << 8 & 65280;
					ret = 0;
					break;
				}
				
			case 9:
				{
					// The high queue becomes the low queue and the high bytes are cleared.
					for (int j = 0; j < 9; j++)
					{
						pathBuffer[j] = (short) (pathBuffer[j] >> 8 & 255);
					}
					pathHead = (short) (pathHead >> 8 & 255);
					pathTail = (short) (pathTail >> 8 & 255);
					ret = 0;
					break;
				}
			case 10:
				{
					for (int j = 0; j < 9; j++)
					{
						pathBuffer[j] &= 255;
					}
					pathHead &= 255;
					pathTail &= 255;
					ret = 0;
					break;
				}
			default:
				ret = -1;
				break;
		}
		return ret;
	}

	private final boolean isClearAhead()
	{
		// sx and sy are -1, 0 or 1 and index the probe offsets for the direction of travel.
		int sx = velX > 0 ? 1 : (velX == 0 ? 0 : -1);
		int sy = velY > 0 ? 1 : (velY == 0 ? 0 : -1);
		int ix = 1 + sx;
		int iy = 2 + sy;
		// horizontal is 0 when movement is mostly vertical (|velX| < |velY|), selecting which hitbox
		// edge is probed for type 3.
		int horizontal = (velY != 0 && velX / velY < 1 && velX / velY > -1) ? 0 : 1;
		if (3 != type)
		{
			// Other types probe two front and two side points; the result is false when both front
			// points or both side points are walkable, true otherwise.
			boolean frontA = World.isWalkable((posX >> 8) + Actor.probeOffsets[ix], (posY >> 8) + Actor.probeOffsets[2 - sx], false);
			boolean frontB = World.isWalkable((posX >> 8) + Actor.probeOffsets[ix], (posY >> 8) + Actor.probeOffsets[2 + sx], false);
			boolean sideA = World.isWalkable((posX >> 8) + Actor.probeOffsets[1 + sy], (posY >> 8) + Actor.probeOffsets[iy], false);
			boolean sideB = World.isWalkable((posX >> 8) + Actor.probeOffsets[1 - sy], (posY >> 8) + Actor.probeOffsets[iy], false);
			if (frontA && frontB || sideA && sideB)
			{
				return false;
			}
			return true;
		}
		if (child != null)
		{
			boolean prevWall = wallAhead;
			// Type 3 with a child probes four points along the child's hitbox edge facing the move
			// at the target position, two of them 16 pixels further out.
			int tx = targetX >> 8;
			int ty = targetY >> 8;
			short hx = child.hitbox[ix];
			short hy = child.hitbox[iy];
			if (horizontal != 0)
			{
				int px = tx + hx;
				wallAhead = !World.isWalkable(px, ty + child.hitbox[1], true) || !World.isWalkable(px, ty + child.hitbox[3], true) || !World.isWalkable(px, ty + child.hitbox[1] + 16, true) || !World.isWalkable(px, ty + child.hitbox[3] - 16, true);
			}
			else
			{
				int py = ty + hy;
				wallAhead = !World.isWalkable(tx + hx, py, true) || !World.isWalkable(tx - hx, py, true) || !World.isWalkable(tx + hx + 16, py, true) || !World.isWalkable(tx - hx - 16, py, true);
			}
			// A wall found on this call or the previous one makes the result false.
			if (prevWall || wallAhead)
			{
				return false;
			}
		}
		return true;
	}

	public final boolean moveTo(int tx, int ty)
	{
		// An unwalkable target is replaced by the walkable tile nearest it on the line back to
		// this actor; with none the actor stops and fails.
		if (!World.isWalkable(targetX >> 8, targetY >> 8, (type == 3 && child != null)))
		{
			if (!traceLine(posX, posY, targetX, targetY, false, false))
			{
				targetX = safeX = posX;
				targetY = safeY = posY;
				return false;
			}
			tx = targetX = (hitX << 12) + 2048;
			ty = targetY = (hitY << 12) + 2048;
		}
		// Paths are replanned only when the destination has moved a tile or more from the one last
		// planned for.
		if (approxDistance(tx, ty, safeX, safeY) >= 4096)
		{
			if (type == 2)
			{
				// A hunter whose search failed waits; each call has a 20 in 100 chance to allow
				// searching again.
				if (!canRepath)
				{
					if (random(0, 100) < 20)
					{
						canRepath = true;
					}
				}
				else
				{
					// On failure the hunter heads for the last clear tile on the straight line
					// toward the destination.
					if (!searchPath(tx, ty, posX, posY, false, (byte) -1))
					{
						traceLine(tx, ty, posX, posY, false, true);
						int cx = (lastClearX << 12) + 2048;
						safeX = cx;
						targetX = cx;
						tx = cx;
						int cy = (lastClearY << 12) + 2048;
						safeY = cy;
						targetY = cy;
						ty = cy;
						canRepath = false;
					}
					else
					{
						safeX = tx;
						safeY = ty;
					}
				}
			}
			else
			{
				if (!searchPath(tx, ty, posX, posY, false, (byte) -1))
				{
					targetX = safeX = posX;
					targetY = safeY = posY;
					return false;
				}
				safeX = tx;
				safeY = ty;
			}
		}
		// Empty queue: steer straight, and search only if steering stalls and isClearAhead is
		// false.
		if (pathHead == pathTail)
		{
			if (!steerTo(tx, ty))
			{
				if (!isClearAhead())
				{
					if (!searchPath(tx, ty, posX, posY, false, (byte) -1))
					{
						targetX = safeX = posX;
						targetY = safeY = posY;
						return false;
					}
				}
			}
			return (!(type == 2 && !canRepath));
		}
		else
		{
			// Waypoints are tile coordinates, converted to the centre of the tile in position
			// units.
			int px = (pathBuffer[pathHead] << 12) + 2048;
			int py = (pathBuffer[pathHead + 1] << 12) + 2048;
			if (steerTo(px, py))
			{
				short s1 = pathBuffer[pathHead + 2];
				// steerTo returning true pops the waypoint; if that empties a queue that
				// overflowed, the search resumes here in the waypoint's stored direction.
				updatePathQueue(0, (short) 0, (short) 0, (short) 0);
				if (pathHead == pathTail)
				{
					if (pathPending)
					{
						searchPath(tx, ty, posX, posY, false, (byte) s1);
					}
					return (!(type == 2 && !canRepath));
				}
			}
			else
			{
				// Steering stalls: unless isClearAhead is true, a detour to the waypoint is pushed
				// in front of it.
				if (isClearAhead())
				{
					return (!(type == 2 && !canRepath));
				}
				if (!searchPath(posX, posY, px, py, true, (byte) -1))
				{
					targetX = safeX = posX;
					targetY = safeY = posY;
					return false;
				}
			}
		}
		steerTo((pathBuffer[pathHead] << 12) + 2048, (pathBuffer[pathHead + 1] << 12) + 2048);
		return (!(type == 2 && !canRepath));
	}

	private final boolean searchPath(int toX, int toY, int fromX, int fromY, boolean prepend, byte lockDir)
	{
		// A fresh search discards the old queue; a prepend search keeps it and adds in front.
		if (!prepend)
		{
			updatePathQueue(1, (short) 0, (short) 0, (short) 0);
			pathPending = false;
		}
		// traceLine reports no blocked sample on the straight line, so no waypoints are needed.
		if (!traceLine(toX, toY, fromX, fromY, false, true))
		{
			return true;
		}
		if (prepend)
		{
			updatePathQueue(2, (short) 0, (short) 0, (short) 0);
		}
		int iter = 0;
		byte[] dirs = new byte[] { 0, 0 };
		boolean[] open = new boolean[] { true, true };
		boolean[] overflowed = new boolean[] { false, false };
		int dxT = toX - fromX;
		int dyT = toY - fromY;
		short[] cx = { 0, 0 };
		short[] cy = { 0, 0 };
		// With lockDir both sides resume from the current tile in that direction; otherwise they
		// start from the last clear tile before the obstacle, turned by the target's quadrant.
		if (-1 != lockDir)
		{
			dirs[1] = lockDir;
			dirs[0] = lockDir;
			cx[0] = cx[1] = (short) (fromX >> 12);
			cy[0] = cy[1] = (short) (fromY >> 12);
		}
		else
		{
			// Directions are 0 = -x, 1 = -y, 2 = +x, 3 = +y; a target down and right gives sides 2
			// and 3.
			if (dxT > 0 && dyT > 0)
			{
				dirs[0] = 2;
				dirs[1] = 3;
			}
			else if (dxT > 0 && dyT <= 0)
			{
				dirs[0] = 1;
				dirs[1] = 2;
			}
			else if (dxT <= 0 && dyT > 0)
			{
				dirs[0] = 3;
				dirs[1] = 0;
			}
			else
			{
				dirs[0] = 0;
				dirs[1] = 1;
			}
			cx[0] = cx[1] = lastClearX;
			cy[0] = cy[1] = lastClearY;
		}
		// Each side inherits whether the queue already overflowed.
		overflowed[0] = overflowed[1] = pathPending;
		// At most 20 rounds, each moving each open side by one tile; side 0 keeps its waypoints in
		// the low queue and side 1 in the high queue.
		while (iter++ < 20)
		{
			if (!open[0] && !open[1])
			{
				break;
			}
			for (int side = 0; side < 2; side++)
			{
				int tries = 0;
				while (open[side])
				{
					int stepX = 0;
					int stepY = 0;
					if (3 == dirs[side])
					{
						stepY++;
					}
					else if (0 == dirs[side])
					{
						stepX--;
					}
					else if (1 == dirs[side])
					{
						stepY--;
					}
					else
					{
						stepX++;
					}
					if (!World.isWalkable((cx[side] + stepX) << 4, (cy[side] + stepY) << 4, false))
					{
						// Blocked: side 0 turns by 3 and side 1 by 1, opposite ways; after the
						// fourth blocked try that side closes.
						dirs[side] = (byte) ((dirs[side] + 1 + (1 - side << 1)) % 4);
						if (tries++ == 3)
						{
							open[side] = false;
						}
						continue;
					}
					cx[side] += stepX;
					cy[side] += stepY;
					// From this tile the target is in straight sight: record it as the last
					// waypoint, keep only this side's queue, and succeed.
					if (!traceLine(toX, toY, (cx[side] << 12) + 2048, (cy[side] << 12) + 2048, false, true))
					{
						if (prepend)
						{
							// Prepended waypoints store the reversed direction.
							if (updatePathQueue(3 + side, cx[side], cy[side], (short) ((dirs[side] + 2) % 4)) == 3)
							{
								overflowed[side] = true;
							}
						}
						else
						{
							if (updatePathQueue(5 + side, cx[side], cy[side], dirs[side]) == 2)
							{
								overflowed[side] = true;
							}
						}
						updatePathQueue(10 - side, (short) 0, (short) 0, (short) 0);
						pathPending = overflowed[side];
						return true;
					}
					// When both sides reach the same tile the search restarts from the last clear
					// tile with the quadrant directions.
					if (cx[0] == cx[1] && cy[0] == cy[1])
					{
						if (dxT > 0 && dyT > 0)
						{
							dirs[0] = 2;
							dirs[1] = 3;
						}
						else if (dxT > 0 && dyT <= 0)
						{
							dirs[0] = 1;
							dirs[1] = 2;
						}
						else if (dxT <= 0 && dyT > 0)
						{
							dirs[0] = 3;
							dirs[1] = 0;
						}
						else
						{
							dirs[0] = 0;
							dirs[1] = 1;
						}
						cx[0] = cx[1] = lastClearX;
						cy[0] = cy[1] = lastClearY;
					}
					// The next direction turns back toward the wall, the reverse of the blocked
					// turn.
					byte nextDir = (byte) ((dirs[side] + 1 + (side << 1)) % 4);
					int nextDy = 0;
					int nextDx = 0;
					if (3 == nextDir)
					{
						nextDy++;
					}
					else if (0 == nextDir)
					{
						nextDx--;
					}
					else if (1 == nextDir)
					{
						nextDy--;
					}
					else
					{
						nextDx++;
					}
					// An open cell there means the wall ends: the tile becomes a waypoint and the
					// side turns, unless the tile is already the newest or oldest waypoint, in
					// which case op 7/8 removes it instead.
					if (World.isWalkable((cx[side] + nextDx) << 4, (cy[side] + nextDy) << 4, false) && updatePathQueue(7 + side, cx[side], cy[side], (short) 0) != 0)
					{
						if (prepend)
						{
							if (updatePathQueue(3 + side, cx[side], cy[side], (short) ((dirs[side] + 2) % 4)) == 3)
							{
								overflowed[side] = true;
							}
						}
						else
						{
							if (updatePathQueue(5 + side, cx[side], cy[side], nextDir) == 2)
							{
								overflowed[side] = true;
							}
						}
						dirs[side] = nextDir;
					}
					break;
				}
			}
		}
		// Both sides closed or 20 rounds passed: the queue is cleared and the search fails.
		updatePathQueue(1, (short) 0, (short) 0, (short) 0);
		pathPending = false;
		return false;
	}

	private final boolean traceLine(int x0, int y0, int x1, int y1, boolean snap, boolean upd)
	{
		int dx = x0 - x1;
		int dy = y0 - y1;
		int len;
		// Lines shorter than 3840 units are never sampled and report false.
		if ((len = approxDistance(x0, y0, x1, y1)) < 3840)
		{
			return false;
		}
		int step = 0;
		// Samples run from (x1, y1) toward (x0, y0) every 3840 units; a length of 10000 gives
		// samples at 0, 3840 and 7680.
		int stepX = dx * 3840 / len;
		int stepY = dy * 3840 / len;
		if (upd)
		{
			// With upd the first unwalkable sample is found, and the tile of the sample before it
			// is kept unless snap is set.
			while (3840 * step <= len)
			{
				int px = x1 + stepX * step;
				int py = y1 + stepY * step;
				if (!World.isWalkable(px >> 8, py >> 8, false))
				{
					if (!snap)
					{
						lastClearX = (short) ((px - stepX) >> 12);
						lastClearY = (short) ((py - stepY) >> 12);
					}
					return true;
				}
				step++;
			}
		}
		else
		{
			// Without upd the first walkable sample is found and its tile kept in hitX/hitY unless
			// snap is set.
			while (3840 * step <= len)
			{
				int px = x1 + stepX * step;
				int py = y1 + stepY * step;
				if (World.isWalkable(px >> 8, py >> 8, false))
				{
					if (!snap)
					{
						hitX = (short) (px >> 12);
						hitY = (short) (py >> 12);
					}
					return true;
				}
				step++;
			}
		}
		return false;
	}

	protected final int approxDistance(int x0, int y0, int x1, int y1)
	{
		int dx = x0 - x1;
		int dy = y0 - y1;
		if (dx < 0)
		{
			dx = -dx;
		}
		if (dy < 0)
		{
			dy = -dy;
		}
		// The longer axis plus 110/256 of short squared over long; dx = dy = 4096 gives 4096 +
		// 1760 = 5856, against a true 5793.
		if (dy >= dx)
		{
			if (dy == 0)
			{
				return 0;
			}
			return dy + (int) ((long) dx * dx * 110 / dy >> 8);
		}
		if (dx == 0)
		{
			return 0;
		}
		return dx + (int) ((long) dy * dy * 110 / dx >> 8);
	}

	public final boolean stepTowardTarget()
	{
		int tx = target.posX;
		// Without a lead the goal aims 5120 units above the target.
		int ty = target.posY - (lead == null ? 5120 : 0);
		int sx = tx > goalX ? 1 : -1;
		int sy = ty > goalY ? 1 : -1;
		// Within 3840 units on both axes the goal snaps to the target and false is returned;
		// otherwise it advances 3840 on each axis.
		if ((tx - goalX) * sx <= 3840 && (ty - goalY) * sy <= 3840)
		{
			goalX = tx;
			goalY = ty;
			return false;
		}
		goalX += 3840 * sx;
		goalY += 3840 * sy;
		return true;
	}

	public final int probeLine(Actor a)
	{
		int len = a.distanceTo(posX, posY);
		int found = 0;
		// Samples every 1024 units from 3072 out, stopping 3 samples short of the target; under
		// 6144 units nothing is sampled and 0 is returned.
		for (int s = 3; s < len / 1024 - 2; s++)
		{
			int tile;
			// Tile coordinates are pixels / 16 with y raised 16 pixels; tile type 6 blocks the
			// line and returns 2 at once.
			if ((tile = World.getTileType(((posX + (int) ((long) (a.posX - posX) * s * 1024 / len) >> 8) / 16), ((posY + (int) ((long) (a.posY - posY) * s * 1024 / len) >> 8) - 16) / 16)) == 6)
			{
				return 2;
			}
			// Tile type 4 within four tiles gives 1 when the target is an active type-1 actor or a
			// hunter in modes 30..34.
			if (tile == 4 && s * 1024 <= 16384)
			{
				if ((a.type == 1 && a.isActive()) || (a.type == 2 && a.mode >= 30 && a.mode <= 34))
				{
					found = 1;
				}
			}
		}
		return found;
	}
}
