/*
 * Runs a fixed pool of skill and projectile effects whose behaviour lives entirely in each slot's
 * int state array, with state[0] selecting the effect kind. The slot held in current is the
 * player's own casting slot: tryActivate fills it from a SKILL_TABLE row, while spawn and
 * spawnEffect claim any other free slot. updateAll calls tick on every slot to apply damage, move
 * effects and expire them, then reorders the pool by getSortKey. render advances the animation
 * frames that several kinds read in tick for timing and movement. save and load write the pool,
 * including which slot is current, into a byte array sized by totalSize.
 */
import javax.microedition.lcdui.Graphics;

public final class Skill
{
    /**
     * The order of this array changes on every updateAll, so a slot is tracked by reference rather
     * than by index.
     */
    public static Skill[] skills;
    /**
     * findFreeIndex never hands this slot out, so spawned effects can't overwrite the player's
     * cast.
     */
    public static Skill current;
    /**
     * Only spawn increments this and only reset clears it; spawnEffect and slots going free leave
     * it unchanged.
     */
    public static int count;

    /**
     * One row per skill type; column 0 is the kind written to state[0], and the meaning of the
     * other columns depends on that kind. Unsigned columns are read with & 0xFF, so (byte)0xf0
     * reads back as 240. Only rows whose kind reads column 7 have an eighth entry.
     */
    private static byte[][] SKILL_TABLE = new byte[][]{
        {2, 0x10, 5, 20, 10, 43, 0},
        {3, 0x10, 20, 5, 20, 44, 0, 60},
        {4, 0x10, 20, 5, 2, 45, 0, 40},
        {5, 50, 20, 5, 5, 46, 10, 4},
        {6, (byte)0xf0, 10, 10, 2, 47, 20},
        {7, 16, 60, 5, 5, 50, 5},
        {8, 16, 10, 5, 5, 49, 10, 15},
        {9, 16, 50, 5, 5, 48, 60, 10},
        {1, 2, 1, 103, 0, 1, 6},
        {10, 2, 1, 105, 1, 1, 4},
    };

    public static boolean isFree(){return current != null && current.state[0] == -1;}
    /**
     * Also true when the slot is free (-1), since only kinds 2 and 3 are excluded.
     */
    public static boolean isCasting(){return current != null && current.state[0] != 2 && current.state[0] != 3;}
    public static boolean isTargetable(){return current != null && current.state[0] != 2 && current.state[0] != 3 && current.state[0] != 6;}
    /**
     * Frees every slot but leaves count, kinds and other state values as they were.
     */
    public static void releaseAll()
    {
        if (skills == null) return;
        for (int i = 0; i < skills.length; i++)
            if (skills[i] != null) skills[i].state[0] = -1;
    }
    /**
     * Kind 8 keeps a counter in state[1] and its peak in state[2]; with row 6 the peak is 200, so
     * counts 0 to 199 rise, 201 onward fall, and exactly 200 is neither.
     */
    public static boolean isRising(){return current != null && current.state[0] == 8 && current.state[1] < current.state[2];}
    public static boolean isFalling(){return current != null && current.state[0] == 8 && current.state[1] > current.state[2];}
    /**
     * state[6] holds a squared radius; for row 7 it is 60*60 = 3600, so the point must lie within
     * 60 units of the centre.
     */
    public static boolean isInRange(int x, int y){return current != null && current.state[0] == 9 && BinaryUtil.distanceSq(x, y, current.state[1], current.state[2]) < current.state[6];}

    /**
     * Slot 0 is built with kind 0 and 13 ints and the rest with kind 1 and 14 ints; size must be
     * at least 1 or the first store fails.
     */
    public static void initPool(int size)
    {
        skills = new Skill[size];
        skills[0] = new Skill(0);
        current = skills[0];
        for(int i = 1; i < size; i++)
        {
            skills[i] = new Skill(1);
        }
    }

    public static void reset()
    {
        skills = null;
        current = null;
        count = 0;
    }

    public static boolean castAt(int charge, int type, int power, int targetX, int targetY)
    {
        return current.tryActivate(charge, type, power, targetX, targetY);
    }

    /**
     * Compares with current by reference because sorting moves it; returns the first free index,
     * or -1 when every other slot is busy.
     */
    private static int findFreeIndex()
    {
        for(int i = 0; i < skills.length; i++)
        {
            if(skills[i] != current && skills[i].state[0] == -1)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * initEffect gives movement fields only to types whose kind is 1 or 10; other kinds get just
     * kind, position and image.
     */
    public static boolean spawn(int skillIndex, int level, int startX, int startY, int targetX, int targetY)
    {
        int idx;
        if((idx = findFreeIndex()) >= 0)
        {
            count++;
            skills[idx].initEffect(skillIndex, level, startX, startY, targetX, targetY);
            return true;
        }
        return false;
    }

    /**
     * Starts a kind-0 impact straight away, without passing through a moving stage.
     */
    public static boolean spawnEffect(int image, int spriteId, int damage, int startX, int startY)
    {
        int idx;
        if((idx = findFreeIndex()) >= 0)
        {
            skills[idx].initProjectile(image, spriteId, damage, startX, startY);
            return true;
        }
        return false;
    }

    public static void updateAll()
    {
        if (skills == null) return;
        int size = skills.length;
        for(int i = 0; i < skills.length; i++)
            skills[i].tick();
        // Every slot is ticked before any swap. Swaps happen only on a strictly smaller key, so
        // equal keys keep their order; kinds 3 and 4 return -999 and move to the front.
        for(int i = 0; i < size; i++)
            for(int j = size - 1; j > i; j--)
                if(skills[j].getSortKey() < skills[j - 1].getSortKey())
                {
                    Skill temp = skills[j];
                    skills[j] = skills[j - 1];
                    skills[j - 1] = temp;
                }
    }

    public static int totalSize()
    {
        // Two bytes cover the slot count and the current index. A pool of one kind-0 slot and
        // three kind-1 slots needs 2 + 27 + 3*29 = 116 bytes.
        int size = 2;
        if (skills != null)
            for(int j = 0; j < skills.length; j++)
                size += skills[j].saveSize();
        return size;
    }

    public static int save(int pos, byte[] bs)
    {
        // A null pool writes 0 and then -1, two bytes, which matches the base size in totalSize.
        if (skills == null) bs[pos++] = 0;
        else
        {
            // The count is stored as a signed byte, and load only rebuilds when it reads back as
            // greater than zero, so up to 127 slots round-trip.
            bs[pos++] = (byte)skills.length;
            int currentIdx = -1;
            for(int j = 0; j < skills.length; j++)
            {
                pos = skills[j].writeState(pos, bs);
                if (skills[j] == current) currentIdx = j;
            }
            // Slots are written in their current sorted order, so the stored index points at the
            // same slot once load rebuilds that order.
            bs[pos++] = (byte)currentIdx;
            return pos;
        }
        bs[pos++] = (byte)-1;
        return pos;
    }

    /**
     * Reverses save. When the stored count is zero, skills is left as it was and no slot bytes are
     * read.
     */
    public static int load(int pos, byte[] bs)
    {
        byte n;
        if((n = bs[pos++]) > 0)
            skills = new Skill[n];
        for(int j = 0; j < n; j++)
        {
            skills[j] = new Skill(pos, bs);
            // The constructor sized the state array from the same kind byte it read, so saveSize
            // equals exactly the bytes just consumed.
            pos += skills[j].saveSize();
        }
        byte currentIdx;
        // A stored -1 leaves current unchanged.
        if((currentIdx = bs[pos++]) >= 0)
            current = skills[currentIdx];
        return pos;
    }

    public static int getChargeTime(int type) { return SKILL_TABLE[type][1] & 0xFF; }
    public static int getSpriteId(int type) { return SKILL_TABLE[type][5]; }

    // state[0] holds the effect kind; -1 marks a free slot
    public int[] state;
    /**
     * Besides fixing the state length, kind is compared with each entity's getLayer so that
     * entities on the slot's own layer are skipped.
     */
    private byte kind;

    private Skill(int type)
    {
        setKind(type);
        state[0] = -1;
    }

    /**
     * The kind byte comes first and decides how many two-byte values follow, so the array length
     * is never stored.
     */
    private Skill(int pos, byte[] bs)
    {
        setKind((byte)bs[pos++]);
        for(int i = 0; i < state.length; i++)
        {
            state[i] = BinaryUtil.getShort(bs, pos);
            pos += 2;
        }
    }

    /**
     * Each int is written big-endian in two bytes, so only its low 16 bits survive a save.
     */
    private int writeState(int pos, byte[] bs)
    {
        bs[pos++] = kind;
        for(int i = 0; i < state.length; i++)
        {
            bs[pos++] = (byte)(state[i] >> 8);
            bs[pos++] = (byte)state[i];
        }
        return pos;
    }

    private int saveSize()
    {
        // 27 bytes for a 13-int slot, 29 for a 14-int slot.
        return state.length * 2 + 1;
    }

    private void setKind(int type)
    {
        kind = (byte)type;
        // Kind 0 gets 13 ints; tryActivate writes no index above 12.
        state = new int[kind != 0 ? 14 : 13];
    }

    /**
     * Succeeds only on a free slot with enough charge and mana. It pays the cost, writes the row's
     * kind into state[0], then fills the layout that kind's tick and render expect. Damage is
     * column 3 plus column 4 times power; for type 0 at power 3 that is 20 + 10*3 = 50.
     */
    private boolean tryActivate(int charge, int type, int power, int targetX, int targetY)
    {
        // Type 4's charge time is 240, so any charge below 240 is rejected with nothing changed.
        if(state[0] != -1 || charge < getChargeTime(type)) return false;
        // When the column-2 cost exceeds the player's value 6, a message is shown and nothing is
        // deducted.
        if(SKILL_TABLE[type][2] > GameScreen.player.queryValue(6))
        {
            GameScreen.pushMessage("\u6cd5\u529b\u4e0d\u8db3");
            return false;
        }
        // The cost is paid and the cast animation started before the switch, so every kind pays,
        // including the default branch.
        GameScreen.player.dirty = true;
        GameScreen.player.addStat(6, -SKILL_TABLE[type][2]);
        if(type > 4) GameScreen.player.startStrongCast(); else GameScreen.player.startCast();
        state[0] = SKILL_TABLE[type][0];
        switch(state[0])
        {
        case 0:
            break;

        // Kind 2 uses state[5] as a frame counter that tick raises to 19, with damage in state[6].
        case 2:
            state[1] = 9;
            state[3] = SKILL_TABLE[type][5];
            state[4] = SKILL_TABLE[type][6];
            state[5] = 0;
            state[6] = (SKILL_TABLE[type][3] & 0xff) + (SKILL_TABLE[type][4] & 0xff) * power;
            return true;

        // Kinds 3 and 4 keep a radius in state[7] and then share the common layout after the
        // switch.
        case 3:
        case 4:
            state[7] = SKILL_TABLE[type][7] & 0xFF;
            break;

        // Kind 5 starts with a (30,30) direction from the target point. state[12] is a retarget
        // budget (4 for row 3), and findTarget replaces the direction when an entity qualifies.
        case 5:
        {
            state[1] = targetX;
            state[2] = targetY;
            state[3] = SKILL_TABLE[type][5];
            state[4] = SKILL_TABLE[type][6];
            state[5] = 0;
            state[6] = (SKILL_TABLE[type][3] & 0xff) + (SKILL_TABLE[type][4] & 0xff) * power;
            state[7] = targetX;
            state[8] = targetY;
            state[9] = 30;
            state[10] = 30;
            state[11] = BinaryUtil.distance(targetX, targetY, targetX + 30, targetY + 30);
            state[12] = SKILL_TABLE[type][7];
            findTarget();
            return true;
        }
        // Kind 6 centres on the player: state[1] frame, state[2] sprite, state[3] radius, state[4]
        // damage.
        case 6:
        {
            state[1] = 0;
            state[2] = SKILL_TABLE[type][5];
            state[3] = SKILL_TABLE[type][6];
            state[4] = (SKILL_TABLE[type][3] & 0xff) + (SKILL_TABLE[type][4] & 0xff) * power;
            return true;
        }
        // Freezes every living entity not on layer 3 or this slot's layer for column 6 times 20
        // (row 5 gives 100); each is cast to Monster.
        case 7:
        {
            state[1] = 0;
            for(int k = 0; k < GameScreen.entityCount; k++)
                if(GameScreen.entities[k].getLayer() != 3 && GameScreen.entities[k].getLayer() != kind && GameScreen.entities[k].queryValue(1) > 0)
                {
                    ((Monster)GameScreen.entities[k]).freeze(SKILL_TABLE[type][6] * 20);
                }

            Camera.shakeOffset = -10;
            return true;
        }

        // Row 6 gives a peak of 200 and an end count of 300.
        case 8:
            state[1] = 0;
            state[2] = SKILL_TABLE[type][6] * 20;
            state[3] = SKILL_TABLE[type][7] * 20;
            return true;

        // Row 7 gives a 200-tick lifetime and a squared radius of 3600.
        case 9:
            state[1] = targetX;
            state[2] = targetY;
            state[3] = SKILL_TABLE[type][5];
            state[4] = 0;
            state[5] = SKILL_TABLE[type][7] * 20;
            state[6] = SKILL_TABLE[type][6] * SKILL_TABLE[type][6];
            return true;

        default:
            return true;
        }
        // Shared by kinds 0, 3 and 4: the effect sits at the target point with frame 0.
        state[1] = targetX;
        state[2] = targetY;
        state[3] = SKILL_TABLE[type][5];
        state[4] = SKILL_TABLE[type][6];
        state[5] = 0;
        state[6] = (SKILL_TABLE[type][3] & 0xff) + (SKILL_TABLE[type][4] & 0xff) * power;
        return true;
    }

    /**
     * Picks the nearest living, on-screen entity not on layer 3 or this layer, whose squared
     * distance is above 400 (over 20 units) and below 300000. On success it restarts the path from
     * the current position toward that entity, because tick measures movement from the origin in
     * state[7] and state[8] using the frame in state[5]. On failure the old path is kept.
     */
    private boolean findTarget()
    {
        int closestDist = 0x493e0; // 300000
        int closestIdx = -1;

        for (int i = 0; i < GameScreen.entityCount; i++)
        {
            if (GameScreen.entities[i].getLayer() == 3 || GameScreen.entities[i].getLayer() == kind) continue;

            // The entity's position relative to the camera must fall inside the 240x320 view.
            boolean onScreen = BinaryUtil.pointInRect(
                GameScreen.entities[i].posX - Camera.viewX,
                GameScreen.entities[i].posY - Camera.viewY,
                0,
                0,
                240,
                320
            );

            if (onScreen && GameScreen.entities[i].queryValue(1) > 0)
            {
                int dist2;
                if ((dist2 = BinaryUtil.distanceSq(
                         state[1],
                         state[2],
                         GameScreen.entities[i].posX,
                         GameScreen.entities[i].posY)) < closestDist && dist2 > 400)
                {
                    closestDist = dist2;
                    closestIdx = i;
                }
            }
        }
            if (closestIdx >= 0)
            {
                state[5] = 0;
                state[7] = state[1];
                state[8] = state[2];
                state[9] = GameScreen.entities[closestIdx].posX - state[1];
                state[10] = GameScreen.entities[closestIdx].posY - state[2];
                state[11] = BinaryUtil.distance(
                    state[1],
                    state[2],
                    GameScreen.entities[closestIdx].posX,
                    GameScreen.entities[closestIdx].posY);
                return true;
            }
        return false;
    }

    /**
     * Each call spends one unit of state[12]; with a budget of 4, the fourth call frees the slot,
     * so three retargets happen. Hits in tick call findTarget directly and spend nothing.
     */
    private void retarget()
    {
        state[12]--;
        if(state[12] == 0)
        {
            state[0] = -1;
        } else
        {
            // The search starts from a point pulled back inside the view.
            state[1] = BinaryUtil.clamp(state[1], Camera.viewX, Camera.viewX + 240);
            state[2] = BinaryUtil.clamp(state[2], Camera.viewY, Camera.viewY + 320);

            if(!findTarget()) state[0] = -1;
        }
    }

    /**
     * Turns the slot into a kind-0 impact in place; tick applies damage while it overlaps
     * entities, and render frees it after its last frame.
     */
    private void initProjectile(int image, int spriteId, int damage, int startX, int startY)
    {
        state[0] = 0;
        state[1] = startX;
        state[2] = startY;
        state[3] = image;
        state[4] = spriteId;
        state[5] = 0;
        state[6] = damage;
    }

    /**
     * Damage is column 1 plus column 2 times level; row 8 at level 5 gives 2 + 1*5 = 7.
     */
    private void initEffect(int type, int level, int startX, int startY, int targetX, int targetY)
    {
        state[0] = SKILL_TABLE[type][0];
        state[1] = startX;
        state[2] = startY;
        state[3] = SKILL_TABLE[type][3];
        if(state[0] == 1 || state[0] == 10)
        {
            state[4] = SKILL_TABLE[type][4];
            state[5] = SKILL_TABLE[type][5];
            state[6] = SKILL_TABLE[type][6];
            state[7] = startX;
            state[8] = startY;
            state[9] = 0;
            state[10] = targetX - startX;
            state[11] = targetY - startY;
            state[12] = BinaryUtil.distance(startX, startY, targetX, targetY);
            state[13] = (SKILL_TABLE[type][1] & 0xff) + (SKILL_TABLE[type][2] & 0xff) * level;
        }
    }

    private void tick()
    {
        if(state[0] == -1)
        {
            return;
        } else
        {
            // Kind 0 damages every overlapping entity on each tick while the animation runs; a
            // damage of 0 or less makes it purely visual.
            if(state[0] == 0 && state[6] > 0)
            {
                for(int k = 0; k < GameScreen.entityCount; k++)
                    if (GameScreen.entities[k].getLayer() != 3 && GameScreen.entities[k].state != 2 && GameScreen.entities[k].getLayer() != kind && TileLoader.checkCollision(
                            state[3],
                            state[4],
                            state[5],
                            state[1],
                            state[2],
                            GameScreen.entities[k]))
                    {
                        GameScreen.entities[k].adjustHealth(-state[6]);
                    }
                return;
            }
            if(state[0] == 9)
            {
                // Post-increment: with state[5] = 200, counts 0 to 199 return and the 201st tick
                // frees the slot.
                if(state[4]++ != state[5]) return;
                state[0] = -1;
                return;
            }
            if(state[0] == 7)
            {
                // Frees on the 11th tick, when the counter reads 10 before incrementing.
                if(state[1]++ != 10) return;
                state[0] = -1;
                return;
            }
            if(state[0] == 8)
            {
                if(state[1]++ != state[3]) return;
                state[0] = -1;
                return;
            }

            // Reach is the radius plus the entity's halfSize, measured from the player. The slot
            // ends once render has advanced the frame to 160.
            if(state[0] == 6)
            {
                for(int k = 0; k < GameScreen.entityCount; k++) {
                    if (GameScreen.entities[k].getLayer() != 3 && GameScreen.entities[k].state != 2 && GameScreen.entities[k].getLayer() != kind) {
                        if(BinaryUtil.distanceSq(GameScreen.player.posX, GameScreen.player.posY, GameScreen.entities[k].posX,
                                GameScreen.entities[k].posY) < (state[3] + GameScreen.entities[k].halfSize) * (state[3] + GameScreen.entities[k].halfSize)) {
                            GameScreen.entities[k].adjustHealth(-state[4]);
                        }
                    }
                }
                if(state[1] < 160) return;
                state[0] = -1;
                return;
            }
            // Damages within radius state[7] on every tick, and ends once render has advanced the
            // frame to 100.
            if(state[0] == 4)
            {
                for(int k = 0; k < GameScreen.entityCount; k++) {
                    if (GameScreen.entities[k].getLayer() != 3 && GameScreen.entities[k].state != 2 && GameScreen.entities[k].getLayer() != kind) {
                        if (BinaryUtil.distanceSq(state[1], state[2], GameScreen.entities[k].posX,
                                GameScreen.entities[k].posY) < state[7] * state[7]) {
                            GameScreen.entities[k].adjustHealth(-state[6]);
                        }
                    }
                }
                if(state[5] < 100) return;
                state[0] = -1;
                return;
            }
            if(state[0] == 3)
            {
                // The hit lands only on frame 8: full damage inside the radius and a sixth to
                // near-view entities outside it. The slot ends at frame 18.
                if(state[5] == 8)
                {
                    Camera.shakeOffset = -10;
                    for(int k = 0; k < GameScreen.entityCount; k++) {
                        if (GameScreen.entities[k].getLayer() != 3 && GameScreen.entities[k].state != 2 && GameScreen.entities[k].getLayer() != kind) {
                            if (BinaryUtil.distanceSq(state[1], state[2], GameScreen.entities[k].posX,
                                    GameScreen.entities[k].posY) < state[7] * state[7]) {
                                GameScreen.entities[k].adjustHealth(-state[6]);
                            } else if (GameScreen.entities[k].isNearView()) {
                                GameScreen.entities[k].adjustHealth(-state[6] / 6);
                            }
                        }
                    }

                    return;
                }
                if(state[5] != 18) return;
                state[0] = -1;
                return;
            }

            // Only the first qualifying entity is hit per tick, and entities in states 21 or 22 or
            // with no value 1 are ignored. A hit retargets and skips movement for that tick.
            if(state[0] == 5)
            {
                for(int k = 0; k < GameScreen.entityCount; k++)
                    if(GameScreen.entities[k].getLayer() != 3 && GameScreen.entities[k].state != 2 && GameScreen.entities[k].state != 21 && GameScreen.entities[k].state != 22 && GameScreen.entities[k].getLayer() != kind && collides(state[1], state[2], GameScreen.entities[k]) && GameScreen.entities[k].queryValue(1) > 0)
                    {
                        GameScreen.entities[k].adjustHealth(-state[6]);
                        findTarget();
                        return;
                    }

                // Leaving the view calls retarget, which may free the slot; the position is still
                // recomputed below.
                if (state[1] < Camera.viewX || state[1] > (Camera.viewX + 240) || state[2] < Camera.viewY || state[2] > (Camera.viewY + 320))
                    retarget();
                // Offset equals frame times speed times direction over its length; at frame 5,
                // speed 10, direction (30,40) and length 50, the effect sits 30 and 40 units from
                // the origin.
                state[1] = state[5] * state[4] * state[9] / state[11] + state[7];
                state[2] = state[5] * state[4] * state[10] / state[11] + state[8];
                return;
            }
            // Hitting an entity turns the slot into an impact at that entity's position, and a
            // blocked tile turns it into one where it stands. Past 100 units of travel it is freed
            // once off screen.
            if(state[0] == 1)
            {
                for(int k = 0; k < GameScreen.entityCount; k++)
                    if(GameScreen.entities[k].getLayer() != 3 && GameScreen.entities[k].state != 2 && GameScreen.entities[k].getLayer() != kind && collides(state[1], state[2], GameScreen.entities[k]))
                    {
                        initProjectile(state[3], state[5], state[13], GameScreen.entities[k].posX, GameScreen.entities[k].posY);
                        return;
                    }
                if(Camera.isBlocked(state[1], state[2], state[1] + 1, state[2] + 1))
                {
                    initProjectile(state[3], state[5], state[13], state[1], state[2]);
                    return;
                }
                if(state[6] * state[9] > 100 && !TileLoader.isOnScreen(state[1] - 10 - Camera.viewX, state[2] - 10 - Camera.viewY, 20, 20))
                {
                    state[0] = -1;
                    return;
                }
                // state[9] is the frame that render advances, so movement pauses whenever render
                // stops counting.
                state[1] = state[9] * state[6] * state[10] / state[12] + state[7];
                state[2] = state[9] * state[6] * state[11] / state[12] + state[8];
                return;
            }
            // Passes through entities but deals its damage only once, since state[13] is zeroed
            // after the first hit. Row 9's speed of 4 ends it at frame 51, when 204 exceeds 200.
            if(state[0] == 10)
            {
                for(int k = 0; k < GameScreen.entityCount; k++)
                    if(state[13] > 0 && GameScreen.entities[k].getLayer() != 3 && GameScreen.entities[k].state != 2 && GameScreen.entities[k].getLayer() != kind && collides(state[1], state[2], GameScreen.entities[k]))
                    {
                        GameScreen.entities[k].adjustHealth(-state[13]);
                        state[13] = 0;
                    }

                if(state[6] * state[9] > 200)
                {
                    state[0] = -1;
                    return;
                }
                state[1] = state[9] * state[6] * state[10] / state[12] + state[7];
                state[2] = state[9] * state[6] * state[11] / state[12] + state[8];
                return;
            }
            // Here tick, not render, advances the frame. Frame 13 hits every near-view entity and
            // frame 19 frees the slot.
            if(state[0] == 2)
            {
                if(state[5] == 13)
                {
                    for(int k = 0; k < GameScreen.entityCount; k++)
                        if(GameScreen.entities[k].getLayer() != 3 && GameScreen.entities[k].state != 2 && GameScreen.entities[k].getLayer() != kind && GameScreen.entities[k].isNearView())
                        {
                            GameScreen.entities[k].adjustHealth(-state[6]);
                        }

                } else
                if(state[5] == 19)
                {
                    state[0] = -1;
                    return;
                }
                state[5]++;
                return;
            }
        }
    }

    /**
     * The box is centred on the mover and is four halfSizes wide; with halfSize 8 it spans posX-16
     * to posX+16.
     */
    private static boolean collides(int x, int y, Mover mover)
    {
        return BinaryUtil.pointInRect(
            x,
            y,
            mover.posX - mover.halfSize * 2,
            mover.posY - mover.halfSize * 2,
            mover.halfSize * 4,
            mover.halfSize * 4);
    }

    /**
     * Kind 6 sorts by the player's y, since it is drawn on the player; every other kind sorts by
     * state[2].
     */
    public final int getSortKey()
    {
        if(state[0] == 3 || state[0] == 4)
        {
            return -999;
        }
        if(state[0] == 6)
        {
            return GameScreen.player.posY;
        } else
        {
            return state[2];
        }
    }

    /**
     * Frame counters advance only while GameScreen.uiState is 3 or less, which also freezes the
     * frame-driven timing and movement in tick.
     */
    public final void render(Graphics g, int relX, int relY)
    {
        if(state[0] == 0)
        {
            // drawFrame returning true ends the impact and frees its slot.
            if(TileLoader.drawFrame(g, state[3], state[4], state[5], state[1] - relX, state[2] - relY, 0))
            {
                state[0] = -1;
                return;
            }
            if(GameScreen.uiState <= 3)
                state[5]++;
            return;
        }
        if(state[0] == 3 || state[0] == 4)
        {
            TileLoader.drawFrame(g, state[3], state[4], state[5], state[1] - relX, state[2] - relY, 0);
            if(GameScreen.uiState <= 3)
                state[5]++;
            return;
        }
        if(state[0] == 1 || state[0] == 10)
        {
            TileLoader.drawFrame(g, state[3], state[4], state[9], state[1] - relX, state[2] - relY, 0);
            if(GameScreen.uiState <= 3)
                state[9]++;
            return;
        }
        if(state[0] == 5)
        {
            TileLoader.drawFrame(g, state[3], 0, state[5], state[1] - relX, state[2] - relY, 0);
            if(GameScreen.uiState <= 3)
                state[5]++;
            return;
        }
        // Nothing is drawn for frames 0 to 5. Frames 6 and 7 use a fixed image, and frames from 8
        // on use the skill's sprite.
        if(state[0] == 6)
        {
            if(state[1] > 7)
                TileLoader.drawFrame(g, state[2], 0, state[1], GameScreen.player.posX - relX, GameScreen.player.posY - relY, 0);
            else
            if(state[1] > 5)
                TileLoader.drawFrame(g, 88, 4, state[1] - 2, GameScreen.player.posX - relX, GameScreen.player.posY - relY, 0);
            if(GameScreen.uiState <= 3)
                state[1]++;
        } else
        if(state[0] == 9)
            TileLoader.drawFrame(g, state[3], 1, state[4], state[1] - relX, state[2] - relY, 0);
    }
}
