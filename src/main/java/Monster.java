/*
 * Runs one enemy through a numbered state machine: step is called each tick and dispatches on
 * state to handle spawning from the hero's position, wandering, chasing, attacking, recoil from
 * hits, death, item drops and recycling. adjustHealth takes damage and switches into hit states
 * that step then counts down through timer, while paint draws the sprite, damage numbers, health
 * bar and skill overlays for those same states. Stats are read from GameScreen.groupStats records
 * scaled by level and kept in attributes. writeState and readState save and restore them with
 * facing, timer, variant and behavior. The behavior code selects the attack pattern in seekTarget
 * and the extra effects in step and adjustHealth.
 */
import javax.microedition.lcdui.Graphics;

// Monster entity that moves around the map.
public final class Monster extends Mover {
    /**
     * Direction 0..7 that shifts the chase target point in step; set when the monster leaves the
     * hero and when a state 21 or 22 recoil locks its direction; saved as one signed byte.
     */
    private int facing;
    /**
     * Reloaded by adjustHealth, freeze, the rest transitions and the spawn states; state 4 also
     * reuses it to hold the drop roll.
     */
    protected int timer;  // countdown for the current state

    /**
     * Has several roles depending on state: the group id passed to loadStats in state 20, the
     * reward index in states 15 and 16, and the turn increment (1, 4 or 7) while wandering in
     * state 14.
     */
    public int variant;
    /**
     * Other indices used here: 0 is the level passed to loadStats and the first argument of
     * Skill.spawn, 2 is the attack value squared in every damage formula, 5 is the critical share,
     * 6 is the rest delay and 7 is the range used by seeking and wandering.
     */
    private int[] attributes = new int[10];  // stats; 1 = HP, 8 = exp reward, 9 = max HP

    /**
     * Last scaled value added to HP in adjustHealth, kept so paint can draw it as the floating
     * damage number.
     */
    private int lastDamage;

    /**
     * Attack pattern code loaded from byte 26 of the group record; adjustHealth flips 4 to 5 and a
     * landed contact hit in step flips 5 back to 4.
     */
    protected byte behavior;

    /**
     * Monsters with behavior 6, 3 or 7 use layer 3 unless they are resting in state 3; paint also
     * skips a skill overlay on top of layer-3 monsters.
     */
    public final int getLayer() {  // layer to paint
        if ((behavior == 6 || behavior == 3 || behavior == 7) && state != 3) {
            return 3;
        } else {
            return 1;
        }
    }

    public final int queryValue(int index) {
        return attributes[index];
    }

    /**
     * Returns the new total; adjustHealth passes negative amounts here to lower HP.
     */
    private int addStat(int index, int amount) {
        attributes[index] += amount;
        return attributes[index];
    }

    public final void setStat(int index, int value) {
        attributes[index] = value;
    }

    /**
     * Only a new monster starts in state 5, so its first step places it at the hero and starts
     * walking it out of view to spawn; otherwise state is not set here.
     */
    public Monster(boolean newMonster) {
        if (newMonster == true) {
            state = 5;
        }
    }

    // returns the next index free in buffer
    public final int writeState(byte[] buffer, int off) {
        // Layout after the type byte 2: the Mover state, then facing (1 byte), timer (4), variant
        // (1), behavior (1) and ten 4-byte stats, which makes the 48 bytes that getSize adds.
        int index = off;
        buffer[index++] = 2;
        index = super.writeState(buffer, index);
        buffer[index++] = (byte) facing;
        // Ints are split high byte first, so a timer of 300 is written as 0, 0, 1, 44.
        buffer[index++] = (byte) (timer >> 24);
        buffer[index++] = (byte) (timer >> 16);
        buffer[index++] = (byte) (timer >> 8);
        buffer[index++] = (byte) timer;
        buffer[index++] = (byte) variant;
        buffer[index++] = behavior;
        // Ten stats at four bytes each make 40 bytes, written in index order.
        for (int i = 0; i < 10; i++) {
            buffer[index++] = (byte) (attributes[i] >> 24);
            buffer[index++] = (byte) (attributes[i] >> 16);
            buffer[index++] = (byte) (attributes[i] >> 8);
            buffer[index++] = (byte) (attributes[i]);
        }
        return index;
    }

    // returns the next index free in buffer
    public final int readState(byte[] buffer, int off) {
        // No leading type byte is read here: the Mover state is read starting at off, so the
        // caller passes the position just past the byte that writeState puts first.
        int index = super.readState(buffer, off);
        // Read as a signed byte, so values 0..7 and -1 come back unchanged.
        facing = buffer[index++];
        timer = BinaryUtil.getInt(buffer, index);
        index += 4;
        // Masked to be unsigned, so variants up to 255 survive the byte round trip.
        variant = buffer[index++] & 0xFF;
        behavior = buffer[index++];
        for (int i = 0; i < 10; i++) {
            attributes[i] = BinaryUtil.getInt(buffer, index);
            index += 4;
        }
        return index;
    }

    /**
     * 1 type byte + 1 facing + 4 timer + 1 variant + 1 behavior + 40 stat bytes = 48.
     */
    public final int getSize() {
        return super.getSize() + 48;
    }

    private void loadStats(int group, int level) {
        // Each group owns a 28-byte record: the animation at byte 0, speed at byte 2, halfSize at
        // byte 4, ten stat pairs from byte 6 and behavior at byte 26; bytes 1, 3, 5 and 27 are
        // skipped.
        int index = group * 28;
        byte[] buffer = GameScreen.groupStats;
        setAnimation(buffer[index++], 0);
        index++;
        speed = buffer[index++];
        index++;
        halfSize = buffer[index++];
        index++;
        for (int i = 0; i < 10; i++) {
            // Both bytes are read unsigned, as base + perLevel * level; for example base 50 and
            // perLevel 5 at level 3 give 65.
            setStat(i, (0xFF & buffer[index]) + (0xFF & buffer[index + 1]) * level);
            index += 2;
        }
        behavior = buffer[index];
    }

    protected final int computeStep(int maxSpeed, int direction) {
        if (maxSpeed < 1) {
            return 0;
        }

        // prevents moving into other entities (except those in states 6, 15 and 16)
        for (int n = 0; n < GameScreen.entityCount; n++) if (GameScreen.entities[n] != this && GameScreen.entities[n].state != 6 && GameScreen.entities[n].state != 15 && GameScreen.entities[n].state != 16) {
            // Each entity caps the step through probeSlide, so the smallest allowed step over all
            // entities wins; once it drops below 1, no other entity needs checking.
            maxSpeed = Math.min(maxSpeed, probeSlide(maxSpeed, direction, GameScreen.entities[n].posX, GameScreen.entities[n].posY, GameScreen.entities[n].halfSize));
            if (maxSpeed < 1) {
                return 0;
            }
        }

        return maxSpeed;
    }

    /**
     * A turn is treated exactly like being blocked, whatever the direction.
     */
    protected final void onTurn(int direction) {
        onBlocked();
    }

    protected final void setFacing(int direction) {
        // Recoil states 21 and 22 keep their current frame so the hit pose is not overwritten by
        // walking.
        if (state == 21 || state == 22) {
            return;
        } else {
            // Frames come in blocks of five per direction; offset 1 is the normal pose, 2 is used
            // for attacks, 3 for hits and 4 for death.
            setFrame(direction * 5 + 1);
        }
    }

    /**
     * force is normally negative. It is doubled when the hero's stageId is above 0, cut to a tenth
     * when Skill.isFree(), then shifted by a random percentage before being added to HP. The hit
     * state and timer are then chosen from the current state.
     */
    public final void adjustHealth(int force) {
        // Dead monsters ignore further hits, so experience is granted only once.
        if (queryValue(1) > 0) {
            if(GameScreen.player.stageId>0){
                force*=2;
            }
            if(Skill.isFree()){
                force/=10;
            }
            // A spread of 5 on a force of -40 gives -40 + -200/100 = -42; integer division rounds
            // toward zero.
            int spread = BinaryUtil.randomRange(-10, 10);
            // Most hits switch behavior 4 into 5; only spreads of -10..-5 leave it at 4.
            if (behavior == 4 && spread > -5) {
                behavior = 5;
            }
            force = force + force * spread / 100;
            lastDamage = force;
            addStat(1, force);//decrease
            // Experience is granted on the hit that brings HP to zero or below.
            if (queryValue(1) <= 0) {
                GameScreen.player.gainExperience(queryValue(8));
            }
            // HP * 2 < max HP means below half: 39 of 80 qualifies, 40 does not.
            if ((behavior == 4 || behavior == 5) && queryValue(1) * 2 < queryValue(9)) {//below half life
                // The speed==2 check lets the boost apply only once, because speed becomes 6 after
                // it; scriptPos is reset along with it.
                if (speed == 2) {
                    scriptPos = 0;
                    speed *= 3;//transform into 6
                    setStat(2, queryValue(2) * 3);
                }
            } else if (behavior == 6 && queryValue(1) * 2 < queryValue(9)) {//below half life
                // Same one-time guard for behavior 6, which only doubles speed and does not change
                // stat 2.
                if (speed == 2) {
                    scriptPos = 0;
                    speed *= 2;//transform into 4
                }
            } else if ((state == 21 || state == 22) && behavior == 7) {
                // Effect power is stat2 squared / hero stat 3 / 6; stat 2 of 30 against hero stat
                // 3 of 25 gives 900 / 25 / 6 = 6. A hero stat 3 of zero would throw
                // ArithmeticException.
                int mar2 = queryValue(2) * queryValue(2) / GameScreen.player.queryValue(3) / 6;
                Skill.spawnEffect(105, 0, mar2, posX - 32, posY);
                Skill.spawnEffect(105, 0, mar2, posX + 32, posY);
                Skill.spawnEffect(105, 0, mar2, posX, posY + 20);
                Skill.spawnEffect(105, 0, mar2, posX, posY - 20);
            }
            else if ((state == 21 || state == 22) && behavior == 8) {
                int mar2 = queryValue(2) * queryValue(2) / GameScreen.player.queryValue(3) / 6;
                Skill.spawnEffect(108, 0, mar2, posX - 32, posY);
                Skill.spawnEffect(108, 0, mar2, posX + 32-30, posY);
                Skill.spawnEffect(108, 0, mar2, posX, posY + 20);
                Skill.spawnEffect(108, 0, mar2, posX, posY - 20);
            }
            // States 21, 28 and 22 stay in their own state with their own timer; any other state
            // becomes hit state 2. With a timer of 5, step brings the monster out of the hit after
            // six ticks.
            if (state == 21) {
                // (hero facing + 2) % 4 takes the opposite of the hero's four-way facing, so the
                // hit frame faces back toward the hero.
                setFrame(5 * ((GameScreen.player.getFacing() + 2) % 4) + 3);
                timer = 5;
            } else if(state==28){
                setFrame(5 * (frame / 5) + 3);
                timer = 5;
            }
            else if (state == 22) {
                //frame read from action command direction
                setFrame(5 * ((GameScreen.player.getFacing() + 2) % 4) + 3);
                timer = 15;
            } else {
                state = 2;//hit
                setFrame(5 * (frame / 5) + 3);
                timer = 5;
            }
        }
    }

    /**
     * Only walking (0) and resting (3) monsters drop back to offset 0 of their direction block;
     * all other states keep their frame.
     */
    protected final void onBlocked() {
        if (state == 0 || state == 3) {
            frame = 5 * (frame / 5);
        } else {
            return;
        }
    }

    /**
     * Picks the attack pattern for the current behavior. It returns true when an attack starts,
     * which puts the monster into invisible attack state 1. It works only in states 0 and 8;
     * behaviors 1, 3, 7, 4 and 5 and any other code fall through to the contact check at the end.
     */
    private boolean seekTarget(int targetx, int targety) {
        if (state != 0 && state != 8) {
            return false;
        }
        int f = 0;
        int xdif = posX - targetx;
        int ydif = posY - targety;
        // The larger axis wins and ties count as horizontal. For a monster at (100,100) and a
        // target at (110,140), xdif is -10 and ydif is -40, so f is 1 (target below).
        if (Math.abs(xdif) < Math.abs(ydif)) {//top or bottom
            if (ydif < 0) {
                f = 1;
            } else {
                f = 3;
            }
        } else {
            if (xdif < 0) {
                f = 2;
            } else {
                f = 0;
            }
        }
        // Behavior 2 strikes only within the stat 7 range, and only when Skill.spawnEffect reports
        // that the effect was placed; it never uses the contact check.
        if (behavior == 2) {
            if (BinaryUtil.distanceSq(posX, posY, targetx, targety) < queryValue(7) * queryValue(7)) {
                if (Skill.spawnEffect(animId, 20, queryValue(2) * queryValue(2) / GameScreen.player.queryValue(3) / 4, targetx, targety)) {
                    nextAction = -1;
                    state = 1;
                    visible = false;
                    setFrame(5 * f + 2);
                    return true;
                }
            }
            return false;
        } else if (behavior == 3) {
            int distsq;
            // Fires only between 30 and 80 pixels, with both bounds exclusive on the squared
            // distance.
            if ((distsq = BinaryUtil.distanceSq(posX, posY, targetx, targety)) > 30 * 30 && distsq < 80 * 80) {
                // Every thirteenth Skill.count fires a five-shot spread with offset start and end
                // points; otherwise a single shot aimed straight at the target.
                if (Skill.count % 13 == 0) {
                    Skill.spawn(8, queryValue(0), posX - 15, posY, targetx, targety + 20);
                    Skill.spawn(8, queryValue(0), posX - 30, posY, targetx, targety - 20);
                    Skill.spawn(8, queryValue(0), posX, posY, targetx, targety);
                    Skill.spawn(8, queryValue(0), posX + 30, posY, targetx + 20, targety);
                    Skill.spawn(8, queryValue(0), posX + 15, posY, targetx - 20, targety);
                } else {
                    Skill.spawn(8, queryValue(0), posX, posY, targetx, targety);
                }
                nextAction = -1;
                state = 1;
                visible = false;
                setFrame(5 * f + 2);
                return true;
            } else {//jump to random points until the distance to the target fits
                // Teleports to random points in the 240x320 view until the spot is not blocked and
                // lies more than 60 and less than 80 pixels from the target; after that it falls
                // through to the contact check.
                while (distsq <= 60 * 60 || distsq >= 80 * 80 || Camera.isBlocked(posX - halfSize, posY - halfSize, posX + halfSize, posY + halfSize)) {
                    posX = Camera.viewX + BinaryUtil.randomRange(0, 240);
                    posY = Camera.viewY + BinaryUtil.randomRange(0, 320);
                    distsq = BinaryUtil.distanceSq(posX, posY, targetx, targety);
                }
            }
        } else if (behavior == 7) {//cross formation
            int distsq;
            // Behavior 7 attacks only when more than 60 pixels away; within that it relies on the
            // contact check below.
            if ((distsq = BinaryUtil.distanceSq(posX, posY, targetx, targety)) > 60 * 60) {
                if (f == 1) {
                    // The tick parity moves the odd column 40 pixels left or right, so the row of
                    // four shots changes shape from tick to tick.
                    int spice = Clock.tickCount % 2 > 0 ? -1 : 1;
                    Skill.spawn(9, queryValue(0), targetx, posY + 20, targetx, posY + 80);
                    Skill.spawn(9, queryValue(0), targetx + 40 * spice, posY - 20, targetx + 40 * spice, posY + 80);
                    Skill.spawn(9, queryValue(0), targetx + 80, posY + 20, targetx + 80, posY + 80);
                    Skill.spawn(9, queryValue(0), targetx - 80, posY + 20, targetx - 80, posY + 80);
                } else if (f == 3) {
                    int spice = Clock.tickCount % 2 > 0 ? -1 : 1;
                    Skill.spawn(9, queryValue(0), targetx, posY - 20, targetx, posY - 80);
                    Skill.spawn(9, queryValue(0), targetx + 80, posY - 20, targetx + 80, posY - 80);
                    Skill.spawn(9, queryValue(0), targetx - 80, posY - 20, targetx - 80, posY - 80);
                    Skill.spawn(9, queryValue(0), targetx - 40 * spice, posY + 20, targetx - 40 * spice, posY - 80);
                } else {
                    // The cross always hits the target point, and seed (tick % 4) drops one of the
                    // four arms: seed 0 omits the left arm, 1 the lower, 2 the right and 3 the
                    // upper.
                    int seed = Clock.tickCount % 4;
                    int mar2 = queryValue(2) * queryValue(2) / GameScreen.player.queryValue(3) / 6;
                    Skill.spawnEffect(105, 0, mar2, targetx, targety);
                    if (seed != 0) {
                        Skill.spawnEffect(105, 0, mar2, targetx - 56, targety);
                    }
                    if (seed != 1) {
                        Skill.spawnEffect(105, 0, mar2, targetx, targety + 40);
                    }
                    if (seed != 2) {
                        Skill.spawnEffect(105, 0, mar2, targetx + 56, targety);
                    }
                    if (seed != 3) {
                        Skill.spawnEffect(105, 0, mar2, targetx, targety - 40);
                    }
                }
            }
        } else if (behavior==4||behavior==5) {
            // Only after the half-health boost (speed above 2) does the monster add an effect at
            // the target every seventh tick.
            if(speed>2&&Clock.tickCount%7==0){
                Skill.spawnEffect(98, 20, queryValue(2) * queryValue(2) / GameScreen.player.queryValue(3) / 4, targetx, targety);
            }
        } else if (behavior == 8) {
            // Every 20 ticks (at phase 11) four effects land 30 pixels around the target.
            if (Clock.tickCount % 20 == 11) {
                 int mar2 = queryValue(2) * queryValue(2) / GameScreen.player.queryValue(3) / 6;
                 Skill.spawnEffect(108, 0, mar2, targetx + 30, targety);
                 Skill.spawnEffect(108, 0, mar2, targetx - 30, targety);
                 Skill.spawnEffect(108, 0, mar2, targetx, targety + 30);
                 Skill.spawnEffect(108, 0, mar2, targetx, targety - 30);
            }
            // Every 30 ticks (at phase 26), and only when within 3 pixels vertically of the
            // target, an effect spawns on the monster itself. It enters state 1 if that succeeds
            // but still returns false.
            if(Clock.tickCount%30==26&&Math.abs(posY-targety)<3){
                if (Skill.spawnEffect(107, 20, queryValue(2) * queryValue(2) / GameScreen.player.queryValue(3) / 4, posX, posY)) {
                    nextAction = -1;
                    state = 1;
                    visible = false;
                    setFrame(5 * f + 2);
                }
            }
            return false;
        } else if (behavior == 6) {//tail
            int distsq;
            // Beyond 80 pixels behavior 6 does nothing; between 30 and 80 it attacks; within 30 it
            // teleports away.
            if ((distsq = BinaryUtil.distanceSq(posX, posY, targetx, targety)) <= 80 * 80) {
                if (distsq > 30 * 30) {
                    int mar2 = queryValue(2) * queryValue(2) / GameScreen.player.queryValue(3) / 4;
                    // When boosted, one Skill.count value in three places four effects around the
                    // target instead of one on it; Skill.count advances on every attack.
                    if (speed > 2 && Skill.count % 3==2) {//boosted
                        Skill.spawnEffect(101, 0, mar2, targetx+30, targety);
                        Skill.spawnEffect(101, 0, mar2, targetx-30, targety);
                        Skill.spawnEffect(101, 0, mar2, targetx, targety+30);
                        Skill.spawnEffect(101, 0, mar2, targetx, targety-30);
                    }
                    else{
                        Skill.spawnEffect(101, 0, mar2, targetx, targety);
                    }
                    Skill.count++;
                    nextAction = -1;
                    state = 1;
                    visible = false;
                    setFrame(5 * f + 2);
                    return true;
                } else {//jump to random points until the distance to the target fits
                    // Teleports to random in-view spots until the spot is not blocked and lies
                    // more than 50 and at most 80 pixels from the target.
                    while (distsq <= 50 * 50 || Camera.isBlocked(posX - halfSize, posY - halfSize, posX + halfSize, posY + halfSize) || distsq > 80 * 80) {
                        posX = Camera.viewX + BinaryUtil.randomRange(0, 240);
                        posY = Camera.viewY + BinaryUtil.randomRange(0, 320);
                        distsq = BinaryUtil.distanceSq(posX, posY, targetx, targety);
                    }
                }
            }
            return false;
        }

        // Contact attack: the attack frame for direction f is tested against the hero's box.
        if (TileLoader.checkCollisionBox(this, f * 5 + 2, GameScreen.player)) {
            nextAction = -1;
            state = 1;
            visible = false;
            setFrame(5 * f + 2);
            return true;
        }
        return false;
    }

    /**
     * Called once per tick. Returns true only when the monster actually moved through Mover.step.
     * States are checked in order: recoil and special states first, then attack, rest, death and
     * drop states, then spawn states, and finally wandering and chasing.
     */
    public final boolean step() {
        if (state == 9 || state == 10) {
            // States 9 and 10 are left entirely to Mover.
            return super.step();
        } else if (state == 20) {
            // Loads stats for the group held in variant at the level held in stat 0, then goes
            // through the normal just-spawned setup in state 7.
            loadStats(variant, queryValue(0));
            state = 7;
            return false;
        } else if (state == 2) {
            // The hit counts down; while it lasts nextAction is -1 so the monster stands still,
            // and at the end it either dies or resumes walking.
            timer--;
            if (timer < 0) {
                if (queryValue(1) <= 0) {
                    state = 4;
                    setFrame(5 * (frame / 5) + 4);//dead
                    visible = false;
                } else {
                    state = 0;
                    setFrame(5 * (frame / 5) + 1);//normal
                    onBlocked();
                }
            } else {
                nextAction = -1;
            }
            return super.step();
        } else if (state == 28) {
            // Unlike state 2, surviving this recoil starts a rest (state 3) and skips the Mover
            // step.
            timer--;
            if (timer < 0) {
                if (queryValue(1) > 0) {
                    frame = 5*(frame/5);
                    state=3;
                    timer=queryValue(6);
                    return false;
                } else {
                    state = 4;
                    setFrame(5 * (frame / 5) + 4);//dead
                    visible = false;
                }
            } else {
                nextAction = -1;
            }
            return super.step();
        } else if (state == 21) {
            timer--;
            if (timer < 0) {
                if (queryValue(1) <= 0) {
                    state = 4;
                    nextAction = -1;
                    setFrame(5 * (frame / 5) + 4);//dead
                    visible = false;
                } else {
                    // While the timer runs, nextAction copies the hero's action; at the end facing
                    // becomes the opposite of the last copied direction, e.g. action 2 gives
                    // facing 6.
                    facing = (nextAction + 4) % 8;
                    nextAction = -1;
                    state = 0;
                    setFrame(5 * (frame / 5) + 1);//normal
                    onBlocked();
                }
            } else {
                nextAction = GameScreen.player.action;
            }
            return super.step();
        } else if (state == 22) {
            // Starting from the timer of 15 set by adjustHealth, ticks 14..11 follow the hero's
            // action, tick 10 locks facing and checks for death, ticks 9..0 stand still, and at -1
            // the monster walks again.
            timer--;
            if (timer < 0) {
                nextAction = -1;
                state = 0;
            } else if (timer > 10) {
                //follow direction
                nextAction = GameScreen.player.action;
            } else if (timer == 10) {
                //lock direction
                facing = (nextAction + 4) % 8;
                nextAction = -1;
                if (queryValue(1) <= 0) {
                    state = 4;
                    setFrame(5 * (frame / 5) + 4);//dead
                    visible = false;
                } else {
                    setFrame(5 * (frame / 5));
                    onBlocked();
                }
            }
            return super.step();
        }
        // State 1 is an attack in progress. Once the monster becomes visible again it returns to
        // state 0, then behavior-specific follow-ups run before the contact damage check.
        if(state==1){
            if (visible == true) {
                state = 0;
                onBlocked();//normal
            } else {
                nextAction = -1;
            }
            // Behavior 2 deals no contact damage; after the attack it rests for stat 6 ticks.
            if (behavior == 2) {
                if (state == 0) {
                    state = 3;//wait for rest(blink)
                    timer = queryValue(6);//delay
                }
                return false;
            } else if (behavior == 3) {
                // Behavior 3 rests only when Skill.count is a multiple of 5; otherwise it goes on
                // to the contact check.
                if (state == 0&&Skill.count%5==0) {//wait for rest(blink)
                    state = 3;
                    timer = queryValue(6);//delay
                    return false;
                }
            } else if(behavior==6){
                if (state == 0) {//wait for rest(blink)
                    state = 3;
                    timer = queryValue(6);
                }
                else if(frameTimer==8){
                    if(Clock.tickCount%10>4){
                        Skill.spawnEffect(101,1,queryValue(2) * queryValue(2) / GameScreen.player.queryValue(3) / 4, GameScreen.player.posX,GameScreen.player.posY);
                    }
                    else{
                        Skill.spawnEffect(101,0,queryValue(2) * queryValue(2) / GameScreen.player.queryValue(3) / 4, GameScreen.player.posX,GameScreen.player.posY);
                    }
                }
                else if(frameTimer==16&&speed>2){
                    //boosted
                    Skill.spawnEffect(101,0,queryValue(2) * queryValue(2) / GameScreen.player.queryValue(3) / 4, GameScreen.player.posX,GameScreen.player.posY);
                }
                return false;
            } else if (behavior == 4||behavior==5) {
                // Behavior 4 and 5 attacks shake the camera at frameTimer 4.
                if (frameTimer == 4) {
                    Camera.shakeOffset = -16;
                }
            }
            // While the hero is in state 18, only behavior 1 reacts to contact, and it only rests
            // without dealing damage.
            if (GameScreen.player.state == 18) {
                if(behavior==1&&TileLoader.collidesWith(this, GameScreen.player)){
                    state = 3;//wait for rest(blink)
                    timer = queryValue(6);
                }
            }
            else if (TileLoader.collidesWith(this, GameScreen.player)) {
                // Hero stat 4 is an evasion chance out of 1000: the hit lands only when the roll
                // is at least that value.
                int evadeChance = GameScreen.player.queryValue(4);
                int randomer;
                if ((randomer = BinaryUtil.randomRange(0, 1000)) >= evadeChance) {
                    boolean loser=false;
                    if(GameScreen.partySlots[2]!=null&&GameScreen.partySlots[2][2]==8){
                        loser=true;
                    }
                    int damage;
                    // The critical band covers a stat-5 share of the non-evaded range. With
                    // evasion 100 and stat 5 of 200 the band ends at 100 + 200*900/1000 = 280, so
                    // a roll of 150 is critical and 500 is normal.
                    if (randomer >= evadeChance + queryValue(5) * (1000 - evadeChance) / 1000) {
                        // Normal damage is -(stat2 squared) / hero stat 3 / 4; 30 against 25 gives
                        // -900/25/4 = -9, and a critical doubles the square to give -18.
                        damage = -queryValue(2) * queryValue(2) / GameScreen.player.queryValue(3) / 4;
                        GameScreen.player.adjustHealth(damage);
                        if(behavior==5)behavior = 4;
                    }
                    else{//critical hit
                        damage = -queryValue(2) * queryValue(2) * 2 / GameScreen.player.queryValue(3) / 4;
                        GameScreen.player.adjustHealth(damage);
                        if(behavior==5)behavior = 4;
                    }
                    // When party slot 2 holds code 8, the same damage value is passed back through
                    // adjustHealth to the monster, in state 28, where it is scaled again.
                    if(loser){
                        state = 28;
                        adjustHealth(damage);
                    }
                    else{
                        // Every landed hit changes the state (to 3, 26 or 28), so one attack
                        // cannot hit the hero twice.
                        if (behavior == 1) {
                            state = 3;//wait for rest(blink)
                            timer = queryValue(6);
                        } else if (state == 0) {
                            state = 3;//wait for rest(blink)
                            timer = queryValue(6);
                        } else {
                            state = 26;
                        }
                    }
                }
            }
            // Mover still runs after the attack checks so the attack animation keeps playing.
            return super.step();
        }
        else if (state == 26) {
            // Waits until the attack ends and the monster is visible, then rests for stat 6 ticks.
            if (visible == true) {
                state = 3;//wait for rest(blink)
                onBlocked();//normal
                timer = queryValue(6);
            }
            return false;
        }
        else if (state == 3) {//blinking
            // Resting monsters neither move nor attack until the timer drops below zero.
            timer--;
            if (timer < 0) {
                state = 0;
            }
            return false;
        }
        else if (state == 4) {//die
            // The dying monster waits until it becomes visible again; the drop roll then
            // overwrites the timer.
            timer--;
            if (visible == true) {
                if (GameScreen.rewardTable != null) {
                    //drop items
                    timer = BinaryUtil.randomRange(0,99);//random gift selection
                    // rewardTable holds triples whose first entry is a threshold; the first
                    // threshold above a roll of 0..99 picks the drop. With thresholds 30 and 60, a
                    // roll of 45 picks index 1 and a roll of 70 picks nothing, which recycles the
                    // monster.
                    for (int i = 0; i < GameScreen.rewardTable.length/3; i++) {
                        if (GameScreen.rewardTable[i*3] > timer) {
                            variant = i;
                            state = 15;
                            timer = 200;//show for X frames
                            return false;
                        }
                    }
                }
                // Without a drop the monster is recycled straight into state 5 and spawns again.
                state = 5;
            }
            return false;
        }

        int playerPosX = GameScreen.player.posX;
        int playerHalfSize = GameScreen.player.halfSize;
        int playerPosY = GameScreen.player.posY;
        // A drop stays solid for 160 ticks (from 200 down to 40), then blinks in state 16 for up
        // to 40 more before it disappears.
        if (state == 15) {
            // check if pass over it
            if (this != GameScreen.duelTarget && BinaryUtil.pointInRect(posX, posY, playerPosX - playerHalfSize, playerPosY - playerHalfSize, playerHalfSize * 2, playerHalfSize * 2)) {
                //get prize
				GameScreen.grantReward(variant);
				state = 5;
				return false;
            }
            timer--;
            if (timer <= 40) {
                state = 16;
            }
            return false;
        } else if (state == 16) {
            // fade away
            if (BinaryUtil.pointInRect(posX, posY, playerPosX - playerHalfSize, playerPosY - playerHalfSize, playerHalfSize * 2, playerHalfSize * 2)) {
                GameScreen.grantReward(variant);
				state = 5;
				return false;
            }
            timer--;
            if (timer <= 0) {
                state = 5;
            }
            return false;
        } else if (state == 5) {
            // start at the hero's position with full speed
            halfSize = playerHalfSize;
            // Recycling starts at the hero with the hero's size and speed 32, so the monster
            // leaves quickly in a direction near the hero's.
            posX = playerPosX;
            posY = playerPosY;
            state = 6;
            speed = 32;
            
            facing = GameScreen.player.nextAction;
            //turn into direction of hero
            if (facing == -1) {
                // 0..1023 divided by 128 gives a random direction 0..7 when the hero is not
                // moving.
                facing = BinaryUtil.randomRange(0, 1023) / 128;//direction
            } else {
                // Adding 8 keeps the sum positive, so hero action 0 with an offset of -1 gives 7.
                facing = (facing + 8 + BinaryUtil.randomRange(-1, 1)) % 8;
            }
            nextAction = facing;
            return super.step();
        } else if (state == 6) {
            // Spawns only once its 64x64 box is completely outside the 240x320 view and that box
            // is not blocked on the map.
            if (!BinaryUtil.rectsIntersect(posX - 32 - Camera.viewX, posY - 32 - Camera.viewY, posX + 31 - Camera.viewX, posY + 31 - Camera.viewY, 0, 0, 240 - 1, 320 - 1) && !Camera.isBlocked(posX - 32, posY - 32, posX + 32, posY + 32)) {
                // Any entity box overlapping the 64x64 area delays spawning to a later tick.
                for (int i = 0; i < GameScreen.entityCount; i++) if (BinaryUtil.rectsIntersect(posX - 32, posY - 32, posX + 32, posY + 32, GameScreen.entities[i].posX - GameScreen.entities[i].halfSize, GameScreen.entities[i].posY - GameScreen.entities[i].halfSize, GameScreen.entities[i].posX + GameScreen.entities[i].halfSize, GameScreen.entities[i].posY + GameScreen.entities[i].halfSize)) {
                    return false;
                }
                //have spawned
                state = 7;
                timer = BinaryUtil.randomRange(0, 99);
                // spawnTable triples hold a cumulative threshold out of 100, a group and an
                // unsigned level; the first threshold above the roll is loaded.
                for (int i = 0; i < GameScreen.spawnTable.length / 3; i++) {
                    if (GameScreen.spawnTable[i*3] > timer) {
                        loadStats(GameScreen.spawnTable[i * 3 + 1], GameScreen.spawnTable[i * 3 + 2] & 0xFF);
                        break;
                    }
                }
                // A new monster always starts at full health.
                setStat(1, queryValue(9));
                return false;
            } else {//continue to walk
                // If walking out is blocked, the monster restarts at the hero's position.
                if (super.step() == false) //was not able to walk any longer(something in the way of monster)
                {
                    state = 5;
                    return false;
                }
                return true;
            }
        } else if (state == 7) {//spawning
            //just spawned
            state = 14;//active
            // Each wander leg lasts 40 / speed ticks; speed 4 gives 10.
            timer = 40 / speed;
            // Turn increment 1, 4 or 7, so later turns rotate clockwise, reverse, or rotate the
            // other way through the eight directions.
            variant = 1+ 3*BinaryUtil.randomRange(0, 2);
            nextAction = variant==4?BinaryUtil.randomRange(0, 7):0;
            return false;
        } else if (state == 8) {
            if (seekTarget(playerPosX, playerPosY)) {//seeks target point
                return false;
            }
            timer--;
            if (timer < 0) {
                state = 0;
                facing = (facing + 1) % 8;
            }
            if (super.step()) {
                return true;
            }
            nextAction = (nextAction + 1) % 8;
            return false;
        }//far outside the screen
        else if (!BinaryUtil.rectsIntersect(posX - 32 - Camera.viewX, posY - 32 - Camera.viewY, posX + 32 - Camera.viewX, posY + 32 - Camera.viewY, -70, -70, 240 + 70, 320 + 70)) {
            // Monsters more than 70 pixels beyond the view are recycled unless they run a script
            // (scriptPos >= 0) or are the duel target.
            if (scriptPos < 0 && this != GameScreen.duelTarget) {
                state = 5;
                return false;
            } else if (state == 0) { //just walks around and ignores player
                state = 14;
                timer = 0;
                variant = 1+ 3*BinaryUtil.randomRange(0, 2);
                nextAction = variant==4?BinaryUtil.randomRange(0, 7):0;
                return false;
            }
        }
        
        if (state == 14) {//walks in direction
            // Wandering continues only at full HP with the hero at least stat 7 pixels away; any
            // damage or a close hero switches to chasing.
            if (queryValue(1) >= queryValue(9) && BinaryUtil.distanceSq(posX, posY, playerPosX, playerPosY) >= queryValue(7) * queryValue(7)) {//full health and out of range: keep wandering
                if (super.step() == false || timer-- <= 0) {//blocked or time is up: turn
                    // With a variant of 7, direction 2 turns to 1; with 4 it reverses to 6.
                    nextAction = (nextAction + variant) % 8;
                    // Variant 4 uses a fixed leg of stat 7 / speed ticks; the others pick a random
                    // leg up to half of that.
                    timer = variant==4?queryValue(7) / speed : BinaryUtil.randomRange(0,queryValue(7) / 2 / speed);
                    return false;
                }
                return true;
            } else {//otherwise approach the player
                state = 0;
                return false;
            }
        } else if (state == 24) {//blocked
            // Frozen monsters wait here; when the timer reaches zero they fall through and start
            // chasing on the same tick.
            timer--;
            if (timer > 0) {
                return false;
            }
            state = 0;
            //find direction
        }
        int dx;
        int dy;
        if(behavior==8){

            // aims at a point to the right of the player
            dx=Math.min(playerPosX + 40*2, Camera.scrollLimit*16) - posX;
            dy=playerPosY - posY;
        }
        else{//moves towards player
            // The target is shifted by the monster's own facing: facing 0 aims 16 pixels left of
            // the hero, 4 aims 16 right; the vertical shift is -4 for facing 0 and 4, +4 for
            // facing 2 and -12 for facing 6.
            dx=playerPosX - posX + (2 - Math.abs(facing-4))*8;
            dy=(facing+2)%8;
            dy=playerPosY - posY -4 + (2 - Math.abs(dy-4))*4;
        }
        
        // Maps the signs of dx and dy to directions: 0 left, 1 down-left, 2 down, 3 down-right, 4
        // right, 5 up-right, 6 up, 7 up-left, or -1 when both are zero; dx 10 with dy -5 gives 5.
        setNextAction(dx > 0 ? (dy == 0 ? 4 : (dy > 0 ? 3 : 5)) : dx == 0 ? (dy == 0 ? -1 : (dy > 0 ? 2 : 6)) : (dy == 0 ? 0 : (dy > 0 ? 1 : 7)));
        
        
        int speedd=speed;
        // Speed is lowered temporarily so the monster does not overshoot: with speed 4 and dx 3
        // the step becomes 3, and dy 1 lowers it further to 2.
        if (Math.abs(dx)<speed&&Math.abs(dx)>0) {
            speed=Math.abs(dx);
        }
        if (Math.abs(dy)*2<speed&&Math.abs(dy)*2>0) {
            speed =Math.abs(dy)*2;
        }
        
        // Any direction except 0 and 4 at speed 1 becomes straight down (1..3 → 2) or straight up
        // (5..7 → 6) at speed 2.
        if(speed==1&&nextAction%4!=0){
            //monster cannot slide diagonally that slow
            speed=2;
            setNextAction(nextAction/4*4+2);
        }
        
        boolean tempb=super.step();
        // The clamped speed applies only to this step.
        speed=speedd;//restores original speed
        // An attack can start right after moving; the move result is then ignored.
        if (seekTarget(playerPosX, playerPosY)) {//seeks target point
            return false;
        }
        // A blocked chase switches to state 8 for 16 ticks, turning one direction per blocked
        // step; behavior 8 keeps chasing.
        if (tempb == false&&behavior!=8) {//blocked
            timer = 16;
            state = 8;//blocked
        }
        return tempb;
    }

    public final void paint(Graphics g, int offsetX, int offsetY) {
        // A dropped item draws animation 41 and advances its own frameTimer here, because steps in
        // states 15 and 16 never call Mover.
        if (state == 15) {//free stuff
            TileLoader.drawFrame(g, 41, 0, frameTimer, posX - offsetX, posY - offsetY, 0);
            frameTimer++;
            return;
        }  else if (state == 16) {//free gift blinking
            // Blinks by drawing two ticks out of every four.
            if (timer % 4 < 2) {
                TileLoader.drawFrame(g, 41, 0, frameTimer, posX - offsetX, posY - offsetY, 0);
                frameTimer++;
            }
            return;
        }

        g.setClip(0, 0, 240, 320);
        // Vertical offset of the damage number and health bar; animations 107 and 100 use taller
        // offsets.
        int arrowOffset = 44;
        if (animId == 107) {
            arrowOffset = 64;
        } else if (animId == 100) {
            arrowOffset = 54;
        }
        // Hit numbers and the health bar are drawn only when uiState is 1.
        if (GameScreen.uiState == 1) {
            if (state == 2) {//hit strike
                super.paint(g, offsetX, offsetY);
                // In state 2, a type-4 skill overlay follows the monster's frameTimer for its
                // first frames.
                if (Skill.current.state[0] == 4 && frameTimer < 6) {
                    TileLoader.drawFrame(g, Skill.current.state[3], (Skill.current.state[4] + 1), frameTimer - 1, posX - offsetX, posY - offsetY, 0);
                }
                if (frameTimer < 3) {
                    TileLoader.drawFrame(g, 51, 0, frameTimer, posX - offsetX, posY - offsetY - 14, 0);
                }

                // The number starts stat-5 ticks low and rises one pixel per tick as timer counts
                // down.
                GameScreen.drawNumberStyled(g, lastDamage, posX - offsetX, posY - offsetY - arrowOffset + timer,false);

                return;
            } else if (state == 28) {
                super.paint(g, offsetX, offsetY);
                if (frameTimer < 3) {
                    TileLoader.drawFrame(g, 51, 0, frameTimer, posX - offsetX, posY - offsetY - 14, 0);
                }

                GameScreen.drawNumberStyled(g, lastDamage, posX - offsetX, posY - offsetY - arrowOffset + timer,false);

                return;
            } else if (state == 21) {
                super.paint(g, offsetX, offsetY);
                // The state-21 arrow grows with frameTimer; the state-22 arrow grows as its timer
                // falls from 15.
                TileLoader.drawArrow(g,0,posX - offsetX, posY - offsetY - 14,frameTimer,10 + frameTimer * 4);
               
                if (frameTimer < 3) {
                    TileLoader.drawFrame(g, 51, 0, frameTimer, posX - offsetX, posY - offsetY - 14, 0);
                }

                GameScreen.drawNumberStyled(g, lastDamage, posX - offsetX, posY - offsetY - arrowOffset + timer,false);

                return;
            } else if (state == 22) {
                super.paint(g, offsetX, offsetY);
                TileLoader.drawArrow(g,1,posX - offsetX, posY - offsetY - 14,15-timer,10+(15-timer)*4);

                if (frameTimer < 3) {
                    TileLoader.drawFrame(g, 51, 0, frameTimer, posX - offsetX, posY - offsetY - 14, 0);
                }

                GameScreen.drawNumberStyled(g, lastDamage, posX - offsetX, posY - offsetY - arrowOffset + timer,true);
                return;
            } else if (state == 4) {//dead
                super.paint(g, offsetX, offsetY);
                return;
            }

            // Monster health condition bar

            if (queryValue(1) > 0) {
                g.setColor(0);
                g.drawRect(posX - offsetX - 10 - 1, posY - offsetY - arrowOffset - 1, 20 + 1, 2 + 1);
                // Bar width is 20 * HP / max HP: 30 of 80 gives 7 pixels, drawn red because 60 <
                // 80.
                if (queryValue(1) * 2 < queryValue(9)) {
                    g.setColor(0xFF0000);
                } else {
                    g.setColor(0x00FF00);
                }
                g.fillRect(posX - offsetX - 10, posY - offsetY - arrowOffset, 20 * queryValue(1) / queryValue(9), 2);

            }

        }



        // For a type-2 skill, once its frame counter (state[5]) has passed state[1], the overlay
        // is drawn over the monster (unless on layer 3); before that it is drawn under it.
        if (Skill.current.state[0] == 2) {
            if (Skill.current.state[5] > Skill.current.state[1]) {
                super.paint(g, offsetX, offsetY);
                if (getLayer() != 3) {
                    TileLoader.drawFrame(g, Skill.current.state[3], Skill.current.state[4], Skill.current.state[5],
                            posX - offsetX, posY - offsetY, 0);
                }
                return;
            }
            TileLoader.drawFrame(g, Skill.current.state[3], Skill.current.state[4], Skill.current.state[5],
                    posX - offsetX, posY - offsetY, 0);

        } else if (Skill.current.state[0] == 7) {
            // A type-7 skill draws animation 50 under the monster.
            TileLoader.drawFrame(g, 50, 0, Skill.current.state[1], posX - offsetX, posY - offsetY, 0);
        }
        super.paint(g, offsetX, offsetY);
    }

    /**
     * Stops the monster in state 24 for duration ticks with its frame reset to the block base;
     * step then resumes chasing.
     */
    public final void freeze(int duration) {
        state = 24;
        frame = 5 * (frame / 5);
        timer = duration;
    }
}
