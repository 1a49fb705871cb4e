/*
 * Models the player-controlled hero: a per-step state machine for attacking, being hit, dying,
 * reviving, resting and interacting, plus regeneration, experience and an inventory of item slots.
 * step() drives each frame: it advances the current state, applies combo damage to overlapping
 * monsters, runs the Mover step, accrues regeneration and finally calls autoSpend, which uses
 * restore items when the dirty flag is set. Stats are value/per-mille-factor pairs read through
 * queryValue. Slot indices are also referenced from GameScreen.partySlots, so removeSlot and
 * placeSlot keep those references aligned, and writeState, readState and getSize share one byte
 * layout.
 */
import javax.microedition.lcdui.Graphics;

public final class Hero extends Mover {
  // Static state
  public static boolean doubleExp = false;
  public static boolean fastMode = false;
  public static boolean doubleReward = false;

  /**
   * Phase 2 marks the third hit of a combo, which queues the next action and deals 1.5 times
   * damage.
   */
  public int turnCount; // attack combo counter (mod 3)
  private int baseSpeed; // initial movement speed
  /**
   * Set by damage in adjustHealth, by equip and by adding restore items; autoSpend clears it
   * before checking.
   */
  public boolean dirty = true; // auto-use check pending flag

  public int experience = 0;
  public int gold;
  public int stageId;
  public int maxHealth = 100;
  private int[] stats; // 14 stats as [value, per-mille factor] pairs
  // Item system table
  public byte[] slotItems; // [itemId, placed flag] pairs per slot
  public short[] slotCounts; // item count per slot
  /**
   * Kinds 0..5 restore 50 to 1000 through restoreHealth and kinds 6..10 restore 5 to 100 through
   * restoreMana.
   * The count half mirrors the owned stock through takeFromSlot and placeSlot, while autoSpend
   * overwrites it for a moment with the number it chooses to use.
   */
  public short[] slotValues; // [count, restore amount] pairs for items 0..10
  /**
   * Tier i holds ids from the previous bound up to but not including this one; id 20 is tier 2
   * because 11 and 16 are not above 20 but 26 is.
   */
  public byte[] typeBounds = // item id upper bound per item tier
  {
    11,
    16,
    26,
    29,
    49,
    69,
    89,
    110,
    (byte)130
  };

  // Invincibility timer and respawn point
  public short cooldown;
  /**
   * Stage to respawn in when the hero dies without a revive item; -1 means no point is set, and
   * step() then switches the UI to state 37.
   */
  public byte respawnStage = -1;
  public int respawnX;
  public int respawnY;

  // Inventory
  public int usedSlots; // occupied slots
  // Hand slots
  public byte[] hand; // 1-based item IDs, 0=empty

  // Internal accumulators
  private int healthRemainder; // HP regeneration accumulator
  /**
   * Kept in thousandths of a point; each full 1000 grants restoreMana(1) in step().
   */
  public int manaRemainder; // MP regeneration accumulator
  /**
   * Drained point by point as stat 1 regenerates; once stat 1 reaches its cap any remainder is
   * dropped.
   */
  private int healthToRestore; // HP still to be restored over time

  /**
   * Returns the first tier whose bound exceeds the id, so ids 0..10 give 0, id 11 gives 1 and id
   * 29 gives 4; any id of 130 or more falls through to -1.
   */
  public final int getItemType(int itemId) {
        for (int i = 0; i < 9; i++) {
            if ((typeBounds[i] & 0xFF) > itemId) {
                return i;
            }
        }
        return -1;
    }

  // =============================================================
  //  Save / Load
  // =============================================================

  public final int writeState(byte[] output, int offset) {
        // Tag byte written ahead of the Mover data; readState does not read it and expects its
        // offset to be already past it, which is why getSize counts it inside its leading 11.
        output[offset++] = 1;
        int pos = super.writeState(output, offset);
        output[pos++] = (byte) (this.healthToRestore >> 8);
        output[pos++] = (byte) this.healthToRestore;
        // Only the combo phase is saved, so a reloaded counter is always 0..2.
        output[pos++] = (byte) (this.turnCount % 3);
        for (int i = 0; i < 6; i++) {
            output[pos++] = (byte) this.hand[i];
        }
        output[pos++] = (byte) this.usedSlots;
        // Each used slot stores its id and placed flag, so this writes 2*usedSlots bytes, followed
        // below by 2 bytes per count.
        for (int i = 0; i < this.usedSlots * 2; i++) {
            output[pos++] = (byte) this.slotItems[i];
        }
        for (int i = 0; i < this.usedSlots; i++) {
            output[pos++] = (byte) (this.slotCounts[i] >> 8);
            output[pos++] = (byte) this.slotCounts[i];
        }
        // Only the count half of each slotValues pair is saved; the restore amounts are constants
        // set by the constructor.
        for (int i = 0; i < 11; i++) {
            output[pos++] = (byte) (this.slotValues[i * 2] >> 8);
            output[pos++] = (byte) this.slotValues[i * 2];
        }
        output[pos++] = (byte) (this.maxHealth >> 8);
        output[pos++] = (byte) this.maxHealth;
        output[pos++] = (byte) (this.experience >> 24);
        output[pos++] = (byte) (this.experience >> 16);
        output[pos++] = (byte) (this.experience >> 8);
        output[pos++] = (byte) this.experience;
        // Each stat takes 6 bytes, the value as 4 and the per-mille factor as 2, giving the 84
        // bytes counted in getSize.
        for (int i = 0; i < 14; i++) {
            output[pos++] = (byte) (this.stats[i * 2] >> 24);
            output[pos++] = (byte) (this.stats[i * 2] >> 16);
            output[pos++] = (byte) (this.stats[i * 2] >> 8);
            output[pos++] = (byte) this.stats[i * 2];
            output[pos++] = (byte) (this.stats[i * 2 + 1] >> 8);
            output[pos++] = (byte) this.stats[i * 2 + 1];
        }
        output[pos++] = (byte) this.baseSpeed;
        output[pos++] = (byte) (this.healthRemainder >> 8);
        output[pos++] = (byte) this.healthRemainder;
        output[pos++] = (byte) (this.manaRemainder >> 8);
        output[pos++] = (byte) this.manaRemainder;
        output[pos++] = (byte) (this.cooldown >> 8);
        output[pos++] = (byte) this.cooldown;
        output[pos++] = (byte) this.respawnStage;
        output[pos++] = (byte) (this.respawnX >> 8);
        output[pos++] = (byte) this.respawnX;
        output[pos++] = (byte) (this.respawnY >> 8);
        output[pos++] = (byte) this.respawnY;
        output[pos++] = (byte) (this.gold >> 24);
        output[pos++] = (byte) (this.gold >> 16);
        output[pos++] = (byte) (this.gold >> 8);
        output[pos++] = (byte) this.gold;
        return pos;
    }

  public final int readState(byte[] input, int offset) {
        // Fields are read in exactly the order writeState wrote them after its tag byte; any
        // change to one method must be mirrored in the other and in getSize.
        int pos = super.readState(input, offset);
        this.healthToRestore = BinaryUtil.getShort(input, pos);
        pos += 2;
        this.turnCount = input[pos++];
        for (int i = 0; i < 6; i++) {
            this.hand[i] = (byte) input[pos++];
        }
        // Masked so the count reads back unsigned; the slot arrays hold at most 88 slots.
        this.usedSlots = input[pos++] & 0xFF;
        for (int i = 0; i < this.usedSlots * 2; i++) {
            this.slotItems[i] = (byte) input[pos++];
        }
        for (int i = 0; i < this.usedSlots; i++) {
            this.slotCounts[i] = BinaryUtil.getShort(input, pos);
            pos += 2;
        }
        for (int i = 0; i < 11; i++) {
            this.slotValues[i * 2] = BinaryUtil.getShort(input, pos);
            pos += 2;
        }
        this.maxHealth = BinaryUtil.getShort(input, pos);
        pos += 2;
        this.experience = BinaryUtil.getInt(input, pos);
        pos += 4;
        for (int i = 0; i < 14; i++) {
            this.stats[i * 2] = BinaryUtil.getInt(input, pos);
            pos += 4;
            this.stats[i * 2 + 1] = BinaryUtil.getShort(input, pos);
            pos += 2;
        }
        this.baseSpeed = input[pos++];
        this.healthRemainder = BinaryUtil.getShort(input, pos);
        pos += 2;
        this.manaRemainder = BinaryUtil.getShort(input, pos);
        pos += 2;
        this.cooldown = BinaryUtil.getShort(input, pos);
        pos += 2;
        this.respawnStage = input[pos++];
        this.respawnX = BinaryUtil.getShort(input, pos);
        pos += 2;
        this.respawnY = BinaryUtil.getShort(input, pos);
        pos += 2;
        this.gold = BinaryUtil.getInt(input, pos);
        pos += 4;
        return pos;
    }

  public final int getSize() {
        // Worked sum: 11 is the tag, healthToRestore (2), turnCount (1), hand (6) and usedSlots (1);
        // each slot adds 4 (id, flag, 2-byte count); 22 is the 11 saved counts; then maxHealth 2,
        // experience 4, stats 84, baseSpeed 1, the two remainders 2+2, cooldown 2, respawnStage 1 and
        // the target coordinates 2+2, and gold 4.
        return 11 + this.usedSlots * 4 + 22 + 2 + 4 + 84 + 1 + 2 + 2 + 2 + 1 + 2 + 2 + 4 + super.getSize();
    }

  public final int getLayer() {
        return 0;
    }

  /**
   * Most stats are value times per-mille factor over 1000; stats 9, 2 and 3 also add a curve in
   * value = stat 0 + 1. For a new hero (stat 0 is 0, so value 1) stat 9 is 0 + 0 + 15 + 30 = 45,
   * matching the starting stat 1 of 45; stat 2 is 10 + 0 + 6 + 7 = 23 and stat 3 is 0 + 0 + 5 + 5
   * = 10.
   */
  public final int queryValue(int index) {
        int value = this.stats[0] + 1;
        if (index == 9) {
            return ((this.stats[18] * this.stats[19]) / 1000) + ((value * value) / 2) + (15 * value) + 30;
        }
        if (index == 2) {
            return ((this.stats[4] * this.stats[5]) / 1000) + ((value * value) / 2) + (6 * value) + 7;
        }
        if (index == 3) {
            return ((this.stats[6] * this.stats[7]) / 1000) + ((value * value) / 2) + (5 * value) + 5;
        }
        return (this.stats[index * 2] * this.stats[index * 2 + 1]) / 1000;
    }

  /**
   * Index is the stat number, so the raw value lives at index*2; the sum is not clamped and the
   * new raw value is returned.
   */
  public final int addStat(int index, int amount) {
        this.stats[index * 2] = this.stats[index * 2] + amount;
        return this.stats[index * 2];
    }

  /**
   * Overwrites a stat's raw value and leaves its factor untouched.
   */
  public final void setStat(int index, int value) {
        this.stats[index * 2] = value;
    }

  /**
   * Unlike addStat, index here is a raw array position, so an odd index changes a factor. Lowering
   * stat 9 or 10 pulls stat 1 or stat 6 down to the new cap; e.g. if queryValue(9) drops to 40
   * while stat 1 is 45, stat 1 becomes 40. Raising never changes the dependent stat.
   */
  public final int addStatClamped(int index, int amount) {
        this.stats[index] = this.stats[index] + amount;
        if ((index / 2) == 9 && amount < 0) {
            int max = queryValue(9);
            if (max < queryValue(1)) {
                setStat(1, max);
            }
        } else if ((index / 2) == 10 && amount < 0) {
            int max2 = queryValue(10);
            if (max2 < queryValue(6)) {
                setStat(6, max2);
            }
        }
        return this.stats[index];
    }

  /**
   * With isNewGame false all stats, factors and slots stay zero for readState to fill; the slot
   * arrays are sized for 88 slots.
   */
  public Hero(boolean isNewGame) {
        this.halfSize = 10;
        this.slotItems = new byte[176];
        this.slotCounts = new short[88];
        this.stats = new int[28];
        this.hand = new byte[6];
        this.slotValues = new short[]{0, 50, 0, 100, 0, 250, 0, 500, 0, 800, 0, 1000, 0, 5, 0, 10, 0, 25, 0, 50, 0, 100};
        if (isNewGame) {
            setPosition(112, 176);
            this.baseSpeed = 6;
            this.speed = this.baseSpeed;
            // Every factor starts at 1000 so queryValue returns raw values unchanged until
            // something alters a factor.
            for (int i = 0; i < 14; i++) {
                this.stats[(i * 2) + 1] = 1000;
            }
            setStat(1, 45);
            setStat(12, 600);
            setStat(2, 10);
            setStat(10, 20);
            setStat(6, 20);
            setStat(4, 50);
            setStat(5, 100);
            this.experience = 100;
            // hand stores id + 1, so this puts item id 29 in hand entry 1.
            this.hand[1] = 30;
        }
    }

  /**
   * Any new animation set from the Mover side drops the hero back to state 0 and clears a queued
   * follow-up action.
   */
  public final void setAnimation(int animId, int frame) {
        super.setAnimation(animId, frame);
        this.state = 0;
        this.nextAction = -1;
    }

  /**
   * Shrinks a proposed step against every other entity not in states 5, 6, 15 or 16, keeping the
   * smallest probeSlide result; returns 0 as soon as the step falls below 1 so no further entities
   * are probed.
   */
  protected final int computeStep(int distance, int direction) {
        if (distance < 1) {
            return 0;
        }
        for (int i = 0; i < GameScreen.entityCount; i++) {
            Mover other = GameScreen.entities[i];
            if (other != this && other.state != 6 && other.state != 15 && other.state != 16 && other.state != 5) {
                distance = Math.min(distance,
                        probeSlide(distance, direction, other.posX, other.posY, other.halfSize));
                if (distance < 1) {
                    return 0;
                }
            }
        }
        return distance;
    }

  /**
   * Turns, then snaps to the standing pose if the hero is idle on UI state 1.
   */
  protected final void onTurn(int direction) {
        setFacing(direction);
        onBlocked();
    }

  /**
   * Within a row the start methods below use pose 0 for standing, 1 for facing, 2..4 for the three
   * combo swings, 5 cast, 6 strong cast, 7 hurt and 8 death.
   */
  protected final void setFacing(int direction) {
        // each direction has a row of 9 frames
        setFrame((direction * 9) + 1);
    }

  protected final int getFacing() {
        return this.frame / 9;
    }

  /**
   * Resets the frame timer only when the animation or frame actually changes, so repeated calls
   * with the same pose do not restart it.
   */
  private void playAnimation(int animId, int frameIndex) {
        if (this.animId != animId || this.frame != frameIndex) {
            this.animId = animId;
            this.frame = frameIndex;
            this.frameTimer = 0;
        }
    }

  /**
   * Frame changes are ignored while attacking (state 1), so turning mid-swing keeps the attack
   * pose until step() ends the swing.
   */
  protected final void setFrame(int id) {
        if (this.state == 1) {
            return;
        }
        super.setFrame(id);
    }

  /**
   * Picks pose 2, 3 or 4 of the current row from the combo phase; e.g. turnCount 5 gives 5 % 3 + 2
   * = 4, the third swing. step() leaves state 1 only once visible, cleared here, is true again.
   */
  public final void startSwing() {
        this.state = 1;
        this.visible = false;
        playAnimation(88, ((this.frame / 9) * 9) + (this.turnCount % 3) + 2);
    }

  /**
   * The two casts share state 18 and differ only in pose (5 versus 6); when either ends step()
   * counts it as a combo turn.
   */
  public final void startCast() {
        this.state = 18;
        this.visible = false;
        playAnimation(88, ((this.frame / 9) * 9) + 5);
    }

  public final void startStrongCast() {
        this.state = 18;
        this.visible = false;
        playAnimation(88, ((this.frame / 9) * 9) + 6);
    }

  /**
   * Only sets state 11; step() resolves it on its next call with a single interaction probe and
   * then returns to state 0.
   */
  public final void startTalk() {
        this.state = 11;
    }

  /**
   * Applies amount to stat 1; negative amounts are damage, matching how step() passes damage to
   * other entities through this same method. Hits are ignored while hurt (2) or dying (4), during
   * the cooldown, or when the current skill's state[0] is 6. Reaching 0 or below plays the death
   * pose; otherwise the hurt pose plays and dirty is set so autoSpend can react.
   */
  public final void adjustHealth(int amount) {
        if (this.state != 2 && this.state != 4 && this.cooldown <= 0) {
            int currentSkill = Skill.current.state[0];
            if (currentSkill != 6) {
                addStat(1, amount);
                int row = this.frame / 9;
                this.visible = false;
                if (queryValue(1) <= 0) {
                    this.state = 4;
                    playAnimation(88, (row * 9) + 8);
                    return;
                } else {
                    this.state = 2;
                    playAnimation(88, (row * 9) + 7);
                    this.dirty = true;
                    return;
                }
            }
        }
    }

  /**
   * Only on UI state 1 and only in state 0 does this snap the frame to the first pose of the
   * current row.
   */
  protected final void onBlocked() {
        if (GameScreen.uiState != 1) {
            return;
        }
        if (this.state == 0) {
            this.frame = (this.frame / 9) * 9;
        }
    }

  /**
   * step() treats state 12 like other unlisted states, so entering it also resets the combo
   * counter.
   */
  public final void startListen() {
        this.state = 12;
        this.frame = (this.frame / 9) * 9;
    }

  /**
   * With n = level + 1 the cost is 6n^2 + 20n: level 0 costs 26, level 1 costs 64 and level 2
   * costs 114.
   */
  public final int getUpgradeCost() {
        int nextLevel = queryValue(0) + 1;
        return (6 * nextLevel * nextLevel) + (20 * nextLevel);
    }

  /**
   * 200 steps of cooldown both block damage in adjustHealth and show the sparkle effect in paint.
   * Stat 1 is zeroed and a large buff queued so it refills through step's buff regeneration, while
   * restoreMana(9999) fills stat 6 to its cap at once.
   */
  public final void revive() {
        this.cooldown = 200;
        this.state = 19;
        setFrame(0);
        this.visible = false;
        this.action = 0;
        setStat(1, 0);
        restoreHealth(9999);
        restoreMana(9999);
    }

  /**
   * Runs at most once per dirty flag: the flag is cleared before the setting checks, so if neither
   * Clock.isHealthAutoUse() nor Clock.isManaAutoUse() holds, nothing is spent until something sets
   * dirty again.
   */
  private void autoSpend() {
        if (!this.dirty) {
            return;
        }
        this.dirty = false;
        if (Clock.isHealthAutoUse()) {
            // Acts only when stat 1 plus the pending buff is below rates[1]/10 of the stat 9 cap,
            // and aims to reach rates[2]/10 of it.
            int threshold = queryValue(9) * Clock.rates[1] / 10;
            int current;
            if ((current = this.stats[2] + this.healthToRestore) < threshold) {
                int needed = queryValue(9) * Clock.rates[2] / 10 - current;
                int allocated = 0;
                int kind = 0;
                // Greedy pass from the smallest kind upward: each kind's count becomes the smaller
                // of what is owned and the ceiling of what is still missing over its amount.
                // Example: needing 320 with 2 of kind 0 (50), 1 of kind 1 (100) and 1 of kind 2
                // (250): kind 0 takes 2 (100), kind 1 takes 1 (200), kind 2 takes 1 and reaches
                // 450, an excess of 130.
                while (kind < 6) {
                    this.slotValues[kind * 2] = (short) Math.min(this.slotValues[kind * 2], (needed - allocated) / this.slotValues[(kind * 2) + 1] + ((needed - allocated) % this.slotValues[(kind * 2) + 1] == 0 ? 0 : 1));
                    allocated += this.slotValues[kind * 2] * this.slotValues[(kind * 2) + 1];
                    int excess = allocated - needed;
                    // Moves on while still short; the last kind is used even when the total stays
                    // short, so whatever is owned gets spent.
                    if (excess < 0 && kind != 5) {
                        kind++;
                        continue;
                    }
                    restoreHealth(this.slotValues[kind * 2] * this.slotValues[(kind * 2) + 1]);
                    // takeItem goes through takeFromSlot, which rewrites this slotValues count to
                    // what remains in the slot, restoring the stock after the temporary overwrite
                    // above.
                    takeItem(kind, this.slotValues[kind * 2]);
                    // give back smaller items that the overshoot makes unnecessary
                    for (int j = kind - 1; j >= 0; j--) {
                        if (excess > 0) {
                            // Continuing the example, the excess of 130 gives back the one kind 1
                            // item (100), leaving 30, which cannot give back a 50, so both kind 0
                            // items are used: 250 + 100 = 350 covers the 320.
                            int min = Math.min(this.slotValues[j * 2], excess / this.slotValues[(j * 2) + 1]);
                            excess -= min * this.slotValues[(j * 2) + 1];
                            this.slotValues[j * 2] -= min;
                        }
                        // A count of 0 still calls takeItem, which then subtracts nothing and
                        // only refreshes slotValues if a slot of that kind exists.
                        restoreHealth(this.slotValues[j * 2] * this.slotValues[(j * 2) + 1]);
                        takeItem(j, this.slotValues[j * 2]);
                    }
                    break;
                }
            }
        }
        // Same greedy scheme for stat 6 against its stat 10 cap, using kinds 6..10 and restoreMana(),
        // which applies at once rather than through the buff; this check reads the raw stat 6
        // value.
        if (Clock.isManaAutoUse()) {
            int threshold = queryValue(10) * Clock.rates[4] / 10;
            int current;
            if ((current = this.stats[12]) < threshold) {
                int needed = queryValue(10) * Clock.rates[5] / 10 - current;
                int allocated = 0;
                int kind = 6;
                while (kind < 11) {
                    this.slotValues[kind * 2] = (short) Math.min(this.slotValues[kind * 2], (needed - allocated) / this.slotValues[(kind * 2) + 1] + ((needed - allocated) % this.slotValues[(kind * 2) + 1] == 0 ? 0 : 1));
                    allocated += this.slotValues[kind * 2] * this.slotValues[(kind * 2) + 1];
                    int excess = allocated - needed;
                    if (excess < 0 && kind != 10) {
                        kind++;
                        continue;
                    }
                    restoreMana(this.slotValues[kind * 2] * this.slotValues[(kind * 2) + 1]);
                    takeItem(kind, this.slotValues[kind * 2]);
                    for (int j2 = kind - 1; j2 >= 6; j2--) {
                        if (excess > 0) {
                            int min2 = Math.min(this.slotValues[j2 * 2], excess / this.slotValues[(j2 * 2) + 1]);
                            excess -= min2 * this.slotValues[(j2 * 2) + 1];
                            this.slotValues[j2 * 2] -= min2;
                        }
                        restoreMana(this.slotValues[j2 * 2] * this.slotValues[(j2 * 2) + 1]);
                        takeItem(j2, this.slotValues[j2 * 2]);
                    }
                    return;
                }
            }
        }
    }

  /**
   * Dying (4) returns early without the Mover step; every other state falls through to movement,
   * regeneration and autoSpend. Returns whether the Mover step reported movement.
   */
  public final boolean step() {
        boolean moved;
        if (this.state == 4) {
            if (this.visible) {
                // When the death pose has ended, one item of id 19 revives the hero in place;
                // without one the hero parks in state 5 and the UI switches to state 58.
                if (hasItem(19, 1)) {
                    revive();
                    takeItem(19, 1);
                    GameScreen.pushMessage("\u590d\u6d3b");
                    return false;
                }
                this.state = 5;
                GameScreen.uiState = 58;
                return false;
            }
            this.nextAction = -1;
            return false;
        }
        if (this.state == 5) {
            // With a respawn point, revive() moves the hero to state 19, stat 7 is reset to 0 and
            // the stage and position are taken from the target fields; without one the state stays
            // 5 and the UI is set to 37 on each step.
            if (this.respawnStage >= 0) {
                revive();
                setStat(7, 0);
                GameScreen.stageId = this.respawnStage;
                this.posX = this.respawnX;
                this.posY = this.respawnY;
                GameScreen.uiState = 70;
            } else {
                GameScreen.uiState = 37;
            }
        } else if (this.state == 18) {
            if (this.visible) {
                this.state = 0;
                this.turnCount++;
                onBlocked();
            } else {
                this.nextAction = -1;
            }
        } else if (this.state == 19) {
            if (this.visible) {
                this.state = 0;
                setFrame(0);
                onBlocked();
            } else {
                this.nextAction = -1;
            }
        } else if (this.state == 1) {
            // When the swing ends the combo counter advances and the hero goes idle. While it
            // lasts, only the third swing (phase 2) queues the current action as nextAction so
            // attacks can chain.
            if (this.visible) {
                this.turnCount++;
                this.state = 0;
                onBlocked();
            } else {
                this.nextAction = this.turnCount % 3 == 2 ? this.action : -1;
            }
            // The hit check runs on every step of state 1, but a struck monster is put in state 21
            // or 22, which the filter below skips, so it is not hit again while it stays in those
            // states.
            int i = 0;
            while (i < GameScreen.entityCount) {
                Mover mover = GameScreen.entities[i];
                if (mover != this) {
                    if (GameScreen.entities[i].queryValue(1) > 0) {
                        if (GameScreen.entities[i].state != 2) {
                            if (GameScreen.entities[i].state != 21) {
                                if (GameScreen.entities[i].state != 22) {
                                    // Every entity other than the hero is cast to Monster here, so
                                    // any other Mover subclass in GameScreen.entities would throw
                                    // ClassCastException. A target that is itself attacking (state
                                    // 1) is hit only when a 0..100 roll is at most 60.
                                    if (((Monster) GameScreen.entities[i]).behavior != 5) {
                                        if (GameScreen.entities[i].state != 1 || BinaryUtil.randomRange(0, 100) <= 60) {
                                            if (TileLoader.collidesWith(this, GameScreen.entities[i])) {
                                                int dmg;
                                                int divisor;
                                                // During the rising skill every hit lands in state
                                                // 22 with triple base damage; base damage is
                                                // queryValue(2) squared over the target's
                                                // queryValue(3).
                                                if (Skill.isRising()) {
                                                    GameScreen.entities[i].state = 22;
                                                    dmg = queryValue(2) * queryValue(2) * 3 / GameScreen.entities[i].queryValue(3);
                                                    divisor = 3;
                                                } else {
                                                    // Otherwise a 0..1000 roll is compared with the
                                                    // target's queryValue(4): below it the hit is weak
                                                    // (divisor 6, or 3 on the third swing). Above it,
                                                    // the share queryValue(5)/1000 of the remaining
                                                    // range deals double damage and the rest normal.
                                                    // Example: threshold 200 and queryValue(5) 100 make
                                                    // rolls under 200 weak, 200..279 double and 280 or
                                                    // more normal.
                                                    int threshold = GameScreen.entities[i].queryValue(4);
                                                    long roll = BinaryUtil.randomRange(0, 1000);
                                                    if (roll >= threshold) {
                                                        if (roll >= threshold + queryValue(5) * (1000 - threshold) / 1000) {
                                                            GameScreen.entities[i].state = 21;
                                                            dmg = queryValue(2) * queryValue(2) / GameScreen.entities[i].queryValue(3);
                                                            divisor = 3;
                                                        } else {
                                                            GameScreen.entities[i].state = 22;
                                                            dmg = queryValue(2) * queryValue(2) * 2 / GameScreen.entities[i].queryValue(3);
                                                            divisor = 3;
                                                        }
                                                    } else {
                                                        GameScreen.entities[i].state = 21;
                                                        if (turnCount % 3 == 2) {
                                                            dmg = queryValue(2) * queryValue(2) / GameScreen.entities[i].queryValue(3);
                                                            divisor = 3;
                                                        } else {
                                                            dmg = queryValue(2) * queryValue(2) / GameScreen.entities[i].queryValue(3);
                                                            divisor = 6;
                                                        }
                                                    }
                                                }
                                                // Example: a new hero (queryValue(2) 23) against
                                                // queryValue(3) 10 gives 529 / 10 = 52, over 3 is
                                                // 17; on the third swing 17 * 3 / 2 truncates to 25,
                                                // sent as -25.
                                                long clamped = Math.min(99999L, dmg / divisor);
                                                int finalDmg;
                                                // the third hit of a combo deals extra damage
                                                if (turnCount % 3 == 2) {
                                                    finalDmg = (int) (-clamped * 3L / 2L);
                                                } else {
                                                    finalDmg = (int) -clamped;
                                                }
                                                GameScreen.entities[i].adjustHealth(finalDmg);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                i++;
            }
        } else if (this.state == 2) {
            // Hurt pose ended: back to the row's standing pose and state 0.
            if (this.visible) {
                this.state = 0;
                playAnimation(88, (this.frame / 9) * 9);
                onBlocked();
            } else {
                this.nextAction = -1;
            }
        } else if (this.state == 11) {
            // Builds a box 28 pixels deep in front of the hero, 14 wider on each side, from the
            // facing row of GameScreen.player. Example with halfSize 10 at (112,176) facing row 0:
            // x 74, y 152, width 28, height 48.
            int facing = GameScreen.player.getFacing();
            int x;
            int y;
            int width;
            int height;
            if (facing == 0) {
                x = (this.posX - this.halfSize) - 28;
                y = (this.posY - this.halfSize) - 14;
                height = (this.halfSize * 2) + 28;
                width = 28;
            } else if (facing == 2) {
                x = this.posX + this.halfSize;
                y = (this.posY - this.halfSize) - 14;
                height = (this.halfSize * 2) + 28;
                width = 28;
            } else if (facing == 1) {
                x = (this.posX - this.halfSize) - 14;
                y = this.posY + this.halfSize;
                width = (this.halfSize * 2) + 28;
                height = 28;
            } else {
                x = (this.posX - this.halfSize) - 14;
                y = (this.posY - this.halfSize) - 28;
                width = (this.halfSize * 2) + 28;
                height = 28;
            }
            int i2 = 0;
            while (i2 < GameScreen.entityCount) {
                // Only the first overlapping entity that is not dying and has a script (scriptPos
                // >= 0) runs it; overlap is tested with the entity's centre point. State 11
                // therefore lasts one step.
                if (GameScreen.entities[i2] != this && GameScreen.entities[i2].state != 4 && BinaryUtil.pointInRect(GameScreen.entities[i2].posX, GameScreen.entities[i2].posY, x, y, width, height) && GameScreen.entities[i2].scriptPos >= 0) {
                    GameScreen.entities[i2].runScript(false);
                    break;
                }
                i2++;
            }
            this.state = 0;
            onBlocked();
        } else {
            // Any other state, including idle 0 and falling 12, resets the combo, so a chain
            // breaks as soon as a step passes outside attack and rest.
            this.turnCount = 0;
        }
        moved = super.step();
        if (this.state == 0 && !moved) {
            // healthRemainder is in thousandths of a point. Idle and still, a new hero (stat 9 cap
            // 45, stat 12 of 600) gains 75 per step, about one point every 13 to 14 steps, and
            // stat 10 of 20 adds 20000 / 1800 = 11 per step to the stat 6 accumulator.
            this.healthRemainder += (queryValue(9) * 1000) / queryValue(12);
            this.manaRemainder += (queryValue(10) * 1000) / 1800;
        } else if (this.healthToRestore <= 0) {
            // Moving or busy with no buff sets a negative delay, e.g. -1000 * (45 / 20) = -2000,
            // so about 27 idle steps pass before the next point; the integer division makes it 0
            // for a cap under 20.
            this.healthRemainder = (-1000) * (queryValue(9) / 20);
        }
        if (this.healthToRestore > 0) {
            // A pending buff adds 1/60 of the stat 9 cap per step in any state, e.g. 750 for a cap
            // of 45.
            this.healthRemainder += (queryValue(9) * 1000) / 60;
        }
        if (this.healthRemainder >= 1000) {
            int regen = this.healthRemainder / 1000;
            this.healthRemainder %= 1000;
            // Whole points go to stat 1 only while it is below the stat 9 cap and they drain the
            // buff; once the cap is reached the rest of the buff is discarded.
            if (queryValue(1) < queryValue(9)) {
                addStat(1, regen);
                if (this.healthToRestore > 0) {
                    this.healthToRestore -= regen;
                }
            } else {
                this.healthToRestore = 0;
            }
        }
        if (this.cooldown > 0) {
            // Counts steps; it drives damage immunity in adjustHealth and the sparkle effect in
            // paint.
            this.cooldown = (short) (this.cooldown - 1);
        }
        if (this.manaRemainder >= 1000) {
            // At most one point of stat 6 is granted per step; anything above 1000 carries to the
            // next step.
            this.manaRemainder -= 1000;
            restoreMana(1);
        }
        // Runs last so it sees stat values after this step's regeneration.
        autoSpend();
        return moved;
    }

  public final void paint(Graphics g, int cameraX, int cameraY) {
        // Frame 0 of sprite set 63 is drawn under the hero only on the stage equal to
        // Settings.underlayStage.
        if (GameScreen.stageId == Settings.underlayStage) {
            TileLoader.drawFrame(g, 63, 0, this.frameTimer, this.posX - cameraX, this.posY - cameraY, 0);
        }
        // A sprite chosen from party slot 2 is drawn beneath the hero unless the stage is peaceful, the
        // hero is dying or Skill.isFalling() holds; set 49 shows frame 1 while a follow-up action
        // is queued, and set 48 is hidden when the current skill's state[0] is 9 and
        // Skill.isInRange fails at the hero's position.
        if (!GameScreen.peaceful && this.state != 4 && GameScreen.partySlots[2] != null && !Skill.isFalling()) {
            int skin = Skill.getSpriteId(GameScreen.partySlots[2][2] - 1);
            if (skin == 49) {
                TileLoader.drawFrame(g, skin, this.nextAction == -1 ? 0 : 1, this.frameTimer, this.posX - cameraX, this.posY - cameraY, 0);
            } else if (skin == 48) {
                if (Skill.current == null || Skill.current.state[0] != 9 || Skill.isInRange(this.posX, this.posY)) {
                    TileLoader.drawFrame(g, skin, 0, this.frameTimer, this.posX - cameraX, this.posY - cameraY, 0);
                }
            } else {
                TileLoader.drawFrame(g, skin, 0, this.frameTimer, this.posX - cameraX, this.posY - cameraY, 0);
            }
        }
        super.paint(g, cameraX, cameraY);
        // Yellow (0xFFFF00) crosses cycle around the hero while the cooldown runs or the rising
        // skill is active; the clip is set to a 240 by 320 area from the origin before drawing
        // them.
        if (this.cooldown > 0 || Skill.isRising()) {
            g.setColor(16776960);
            g.setClip(0, 0, 240, 320);
            int frame = Clock.tickCount;
            // Each cross takes its offset and last argument from Clock.tickCount with a different
            // phase, so the six animate out of step; e.g. at frame 0 this first one gets (4 % 6) -
            // 3 = 1.
            drawCross(g, (this.posX - 8) - cameraX, (this.posY - 4) - cameraY, ((frame + 4) % 6) - 3);
            drawCross(g, ((this.posX - 4) - cameraX) + (((((frame + 3) % 10) / 5) * 5)), (this.posY - 19) - cameraY, ((frame + 3) % 5));
            drawCross(g, (this.posX + 6) - cameraX, (this.posY - 7) - cameraY, ((frame + 2) % 6) - 3);
            drawCross(g, (this.posX + 8) - cameraX, (this.posY - 23) - cameraY, ((frame + 3) % 6) - 3);
            drawCross(g, (this.posX - 10) - cameraX, (this.posY - 26) - cameraY, (frame % 6) - 3);
            drawCross(g, ((this.posX + 3) - cameraX) - ((((frame + 3) % 10) / 5) * 5), this.posY - cameraY, (frame % 10) - 5);
        } else if (Skill.isFalling()) {
            TileLoader.drawFrame(g, 49, 2, this.frameTimer, this.posX - cameraX, this.posY - cameraY, 0);
        }
    }

  // =============================================================
  //  Items / inventory
  // =============================================================

  public final void unequip(int handIdx) {
        // hand holds id + 1, so the item id is the hand value minus 1. A placed slot of that id
        // gets one more item; otherwise a new unplaced slot with count 1 is appended and placeSlot
        // merges or sorts it. The hand entry is emptied either way.
        int i;
        for (i = 0; i < this.usedSlots; i++) {
            if ((this.slotItems[i * 2] & 0xFF) == (this.hand[handIdx] & 0xFF) - 1 && this.slotItems[(i * 2) + 1] > 0) {
                this.slotCounts[i]++;
                break;
            }
        }
        if (i == this.usedSlots) {
            this.usedSlots++;
            this.slotItems[i * 2] = (byte) ((this.hand[handIdx] & 0xFF) - 1);
            this.slotCounts[i] = 1;
            this.slotItems[(i * 2) + 1] = 0;
            placeSlot(this.usedSlots - 1);
        }
        this.hand[handIdx] = 0;
    }

  /**
   * Takes one item from the slot into hand entry type - 3, so type runs 3..8 for the six hand entries; the
   * slot is removed when it empties and dirty is set so autoSpend re-checks.
   */
  public final void equip(int slot, int type) {
        this.hand[type - 3] = (byte) ((this.slotItems[slot * 2] & 0xFF) + 1);
        this.slotCounts[slot] = (short) (this.slotCounts[slot] - 1);
        if (this.slotCounts[slot] <= 0) {
            removeSlot(slot);
        }
        this.dirty = true;
    }

  /**
   * Closes the gap left by slot i by shifting later pairs and counts down one place.
   * GameScreen.partySlots entries of type 0 or 1 keep a 1-based slot index in byte 1: indices
   * after i move down by one and a reference to i itself is cleared to 0.
   */
  private void removeSlot(int i) {
        int j;
        for (j = i * 2; j < (this.usedSlots - 1) * 2; j++) {
            this.slotItems[j] = this.slotItems[j + 2];
        }
        for (j = i; j < this.usedSlots - 1; j++) {
            this.slotCounts[j] = this.slotCounts[j + 1];
        }
        this.usedSlots--;
        byte[][] partySlots = GameScreen.partySlots;
        for (int m = 0; m < 3; m++) {
            if (partySlots[m] != null && (partySlots[m][0] == 0 || partySlots[m][0] == 1)) {
                int rep = (partySlots[m][1] & 0xFF) - 1;
                if (rep > i) {
                    partySlots[m][1] = (byte) rep;
                } else if (rep == i) {
                    partySlots[m][1] = 0;
                }
            }
        }
    }

  /**
   * For restore kinds (ids below 11) the remaining count, floored at 0, is mirrored into
   * slotValues so autoSpend sees the real stock; an emptied slot is removed and later slots shift
   * down.
   */
  public final void takeFromSlot(int slot, int count) {
        this.slotCounts[slot] = (short) (this.slotCounts[slot] - count);
        int skillId = this.slotItems[slot * 2] & 0xFF;
        if (skillId < 11) {
            this.slotValues[skillId * 2] = (short) Math.max(0, this.slotCounts[slot]);
        }
        if (this.slotCounts[slot] <= 0) {
            removeSlot(slot);
        }
    }

  public final boolean takeItem(int itemId, int count) {
        // Slots are kept in tier order and each id has at most one placed slot, so a slot holding
        // itemId lies below its tier's upper id bound and only that many slots are scanned; e.g. id
        // 19 is tier 2, so at most 26 slots are checked. Returns false with nothing changed if no
        // slot holds at least count.
        int offset = getItemType(itemId);
        int threshold = this.typeBounds[offset] & 0xFF;
        int upper = Math.min(this.usedSlots, threshold);
        for (int n = 0; n < upper; n++) {
            if ((this.slotItems[n * 2] & 0xFF) == itemId && this.slotCounts[n] >= count) {
                takeFromSlot(n, count);
                return true;
            }
        }
        return false;
    }

  /**
   * Unlike takeItem this scans every used slot and is true when any slot of itemId holds at least
   * count.
   */
  public final boolean hasItem(int itemId, int count) {
        int n = 0;
        while (n < this.usedSlots) {
            if ((this.slotItems[n * 2] & 0xFF) != itemId || this.slotCounts[n] < count) {
                n++;
            } else {
                return true;
            }
        }
        return false;
    }

  /**
   * Either merges slot i into an existing placed slot of the same id, removing slot i and
   * returning the merged count, or moves it to keep slots in tier order. Callers pass the last
   * slot, so moving only shifts earlier slots up by one.
   */
  private int placeSlot(int i) {
        this.slotItems[(i * 2) + 1] = 1;
        for (int j = 0; j < this.usedSlots; j++) {
            if (j != i && this.slotItems[j * 2] == this.slotItems[i * 2] && this.slotItems[(j * 2) + 1] > 0) {
                this.slotCounts[j] = (short) (this.slotCounts[j] + this.slotCounts[i]);
                int skillId = this.slotItems[j * 2] & 0xFF;
                if (skillId < 11) {
                    this.slotValues[skillId * 2] = this.slotCounts[j];
                }
                removeSlot(i);
                return this.slotCounts[j];
            }
        }
        // The target is the first other slot that is unplaced or of a higher tier. Example: placed
        // ids 3, 20, 50 with id 12 added at index 3: id 20 is tier 2, above id 12's tier 1, so
        // index 1 is chosen and the list becomes 3, 12, 20, 50.
        int idx = i;
        int i2 = i;
        int offset = getItemType(this.slotItems[i * 2] & 0xFF);
        for (int k = 0; k < this.usedSlots; k++) {
            if (k != i && (this.slotItems[(k * 2) + 1] == 0 || getItemType(this.slotItems[k * 2] & 0xFF) > offset)) {
                i2 = k;
                break;
            }
        }
        byte[][] ps = GameScreen.partySlots;
        if (idx != i2) {
            byte[] tmp = new byte[3];
            for (int m = 0; m < 2; m++) {
                tmp[m] = this.slotItems[(i * 2) + m];
            }
            short tmpCnt = this.slotCounts[i];
            for (int n = i; n > i2; n--) {
                this.slotItems[n * 2] = this.slotItems[(n - 1) * 2];
                this.slotItems[(n * 2) + 1] = this.slotItems[((n - 1) * 2) + 1];
                this.slotCounts[n] = this.slotCounts[n - 1];
            }
            for (int n2 = 0; n2 < 2; n2++) {
                this.slotItems[(i2 * 2) + n2] = tmp[n2];
            }
            this.slotCounts[i2] = tmpCnt;
            // Slots from i2 on moved up one, so 1-based party references at or after i2 are bumped
            // by one.
            for (int p = 0; p < 3; p++) {
                if (ps[p] != null && (ps[p][0] == 0 && (ps[p][1] & 0xFF) - 1 >= i2 || ps[p][0] == 1 && (ps[p][1] & 0xFF) - 1 >= i2)) {
                    ps[p][1] = (byte) ((ps[p][1] & 0xFF) + 1);
                }
            }
        }
        int sid = this.slotItems[i2 * 2] & 0xFF;
        if (sid < 11) {
            this.slotValues[sid * 2] = this.slotCounts[i2];
        }
        // Party entries naming this id (byte 2 for type 0, byte 3 for type 1) are rebound to the
        // slot's new 1-based index.
        for (int m2 = 0; m2 < 3; m2++) {
            if (ps[m2] != null && (ps[m2][0] == 0 && (ps[m2][2] & 0xFF) == (this.slotItems[i2 * 2] & 0xFF) || ps[m2][0] == 1 && (ps[m2][3] & 0xFF) == (this.slotItems[i2 * 2] & 0xFF))) {
                ps[m2][1] = (byte) (i2 + 1);
            }
        }
        return this.slotCounts[i2];
    }

  /**
   * Appends count items of itemId as an unplaced slot and lets placeSlot merge or sort it; restore kinds
   * (ids below 11) set dirty so autoSpend reconsiders. Returns the count in the resulting slot.
   */
  public final int addItem(int itemId, int count) {
        this.slotItems[this.usedSlots * 2] = (byte) itemId;
        this.slotCounts[this.usedSlots] = (short) count;
        this.slotItems[(this.usedSlots * 2) + 1] = 0;
        this.usedSlots++;
        if (itemId < 11) {
            this.dirty = true;
        }
        return placeSlot(this.usedSlots - 1);
    }

  /**
   * Count in the first slot of itemId, or 0 if none; because placeSlot merges same-id slots this is
   * normally the whole stock.
   */
  public final int countItem(int itemId) {
        int i2 = 0;
        while (i2 < this.usedSlots) {
            if ((this.slotItems[i2 * 2] & 0xFF) != itemId) {
                i2++;
            } else {
                return this.slotCounts[i2];
            }
        }
        return 0;
    }

  // =============================================================
  //  Stats / attributes
  // =============================================================

  public final void gainExperience(int rawExp) {
        // Doubling applies to the raw gain before the per-mille bonus of 1000 + queryValue(11);
        // unspent progress is kept in stat 7.
        if (doubleExp) {
            rawExp *= 2;
        }
        int multiplier = 1000 + queryValue(11);
        int totalExp = queryValue(7) + ((rawExp * multiplier) / 1000);
        int levelsGained = 0;
        // Pays level costs while affordable. Example: stat 7 of 0, raw 100 and no bonus: 26 buys
        // level 1 leaving 74, 64 buys level 2 leaving 10, and level 3 needs 114, so stat 7 becomes
        // 10 with two levels gained.
        while (true) {
            int cost = getUpgradeCost();
            if (cost <= totalExp) {
                levelsGained++;
                addStat(0, 1);
                totalExp -= cost;
            } else {
                setStat(7, totalExp);
                // Each gained level adds 5 to stat 10; stat 6 is refilled to the new cap, a full
                // buff is queued for stat 1, and 60 steps of cooldown plus a message showing
                // queryValue(0) + 1 follow.
                if (levelsGained > 0) {
                    addStat(10, 5 * levelsGained);
                    restoreHealth(9999);
                    setStat(6, queryValue(10));
                    this.cooldown = 60;
                    GameScreen.pushMessage("\u5347\u81f3" + (queryValue(0) + 1) + "\u7ea7\uff01");
                    return;
                }
                return;
            }
        }
    }

  /**
   * Grants the same rewards as gainExperience for delta levels without touching stat 7.
   */
  public final void levelUp(int delta) {
        addStat(0, delta);
        addStat(10, 5 * delta);
        restoreHealth(9999);
        setStat(6, queryValue(10));
        this.cooldown = 60;
        GameScreen.pushMessage("\u5347\u81f3" + (queryValue(0) + 1) + "\u7ea7\uff01");
    }

  // =============================================================
  //  Regeneration
  // =============================================================

  public final void restoreHealth(int amount) {
        // Zeroing the remainder also cancels any negative delay left by moving, so buffed
        // regeneration starts on the next step.
        this.healthToRestore += amount;
        this.healthRemainder = 0;
    }

  public final void restoreMana(int amount) {
        // Sets stat 6 to at most the queryValue(10) cap, so a large amount such as 9999 simply
        // fills it.
        int current = queryValue(6);
        int max = queryValue(10);
        setStat(6, Math.min(current + amount, max));
    }

}
