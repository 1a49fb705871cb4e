/*
 * Runs the in-game part of the program. It interprets a per-stage bytecode script, steps the
 * entity list, and turns key codes into moves or menu actions through the integer state machine in
 * uiState. It also draws the world, HUD, menus and dialogs for each state. Stage and item tables
 * come from the bundled resources s.dat, p.dat, g.dat, gs.dat and t.dat, and progress is kept as
 * four records per slot in the record store "am". loadStage fills spawnTable, stageItems,
 * scriptLabels and startMapId, so it has to run before loadTiles, loadItemNames, restoreEntities
 * and initRenderer, which read them. Each frame, updateFrame advances the current state (running
 * the script while uiState is 0), handleKey reacts to input, and paint draws the matching screen.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Most session state lives in static fields. clearGame releases the per-stage tables and images,
 * while the player, quest states, flags and partySlots are kept until resetAll.
 */
public final class GameScreen {
    /**
     * Resource ids queued by reset, loadStage, loadTiles and skill rebinding. A skill id being
     * bound cancels a matching entry here instead of going into pendingUnloads. Both sets are
     * emptied when the status screens load their data.
     */
    public static IndexSet pendingLoads;
    public static IndexSet pendingUnloads;
    /**
     * Ids 0..31 of the spawn groups the current stage uses, built by loadStage. loadTiles copies
     * only these groups' 28-byte records.
     */
    public static IndexSet spawnGroups;
    /**
     * A 64-bit set of map ids, marked by script opcodes 1 and 24. saveGame writes its two words as
     * 8 big-endian bytes and loadSlot rebuilds it from them.
     */
    public static IndexSet visitedMaps = new IndexSet(64);
    /**
     * Six game-menu rows drawn by drawEquipPanel and indexed by cursorPos in state 33.
     */
    private String[] menuLabels = {
            "保存进度", "道具商店", "游戏地图", "游戏设置", "游戏帮助", "回主菜单"
    };
    /**
     * Byte pairs (x, y), one per travel-map area, indexed by subCursor. drawMenuWindow adds them
     * to the map origin to place the blinking cursor.
     */
    private byte[] cursorOffsets = {
            -121, 17, 38, 94, 30, 26, 92, 36, 109, 121
    };
    private Image mapImage;
    private Image mapCursorImage;
    /**
     * Three shorts per travel-map area: the destination stage id, then the player's x and y,
     * applied by state 74 when that area's unlock bit is set.
     */
    private short[] stageParams = {
            24, 272, 176, 11, 240, 240, 17, 336, 336, 50, 272, 272, 36, 96, 400
    };
    /**
     * Stage ids grouped by travel-map area. State 74 and opcode 41 search them to find which area
     * the current stageId belongs to.
     */
    private byte[][] areaIds = {
            {24, 55}, {11, 54}, {17}, {4, 49, 50, 53}, {36}
    };
    /**
     * Bit n allows travel to area n. It is set by script opcode 41.
     */
    private byte unlockMask;
    /**
     * Three bytes per spawn point from the stage record. loadStage rewrites byte 1 into a dense
     * group number, 0 up to groups-1, in the same order as groupStats.
     */
    public static byte[] spawnTable;
    /**
     * Three bytes per reward. grantReward reads byte 1 as an item count, with 0 meaning gold, and
     * byte 2 as a gold amount or an index into stageItems and itemNames.
     */
    public static byte[] rewardTable;
    /**
     * Item ids, read unsigned, referenced by index from rewards and from script opcodes 27 and 28.
     * itemNames runs parallel to it.
     */
    private static byte[] stageItems;
    private static String[] itemNames;
    /**
     * Five bytes per shop entry, filled by opcode 31: byte 0 is the item id, bytes 2-3 the
     * big-endian price, and byte 4 the entry's third gs.dat header byte. shopNames holds name and
     * description pairs in the same order.
     */
    private byte[] shopItems;
    private String[] shopNames;
    /**
     * 28 bytes per used spawn group, in ascending group-id order, filled by loadTiles.
     */
    public static byte[] groupStats;
    /**
     * Entries below entityCount are the active ones. removeDeadEntities and updateFrame move
     * entries across that boundary by swapping, and spawnEntity and spawnAt reactivate the entry
     * sitting at entityCount.
     */
    public static Mover[] entities;
    public static int entityCount;
    /**
     * The current mode. 0 runs the script interpreter, 1 takes movement input and steps entities,
     * and 2 steps entities and follows focusEntity without input. Higher values select the menu
     * and dialog branches of handleKey, updateFrame and paint.
     */
    public static int uiState;
    /**
     * Set by opcode 35 and saved with the game. It is passed to camera.beginPan when the map row
     * of the game menu is chosen.
     */
    private byte mapTarget;
    /**
     * Seven bytes packing 28 two-bit quest states, four per byte.
     */
    private static byte[] questStates = new byte[7];
    /**
     * Sixteen one-bit flags, eight per byte, starting from the least significant bit.
     */
    private static byte[] flagBits = new byte[2];
    private Camera camera;
    public static boolean peaceful;
    private byte[] script;
    /**
     * A second byte stream from the stage record. saveGame walks it as opcodes with operands and
     * stores the operand of each opcode-14 entry, and restoreEntities writes those operands back.
     */
    public static byte[] scriptLabels;
    private String[] scriptStrings;
    /**
     * Reused by several screens. It holds wrapped lines for dialog states 7, 41 and 64, or title
     * and detail pairs for the quest list of states 9 and 13. A null value tells updateFrame's
     * state 13 to reload the status data.
     */
    public String[] dialogLines;
    private String[] choiceLines;
    /**
     * Dialog style, with a different meaning per state. In states 7 and 41 its low 8 bits pick a
     * portrait and bit 8 picks the side. In state 64 it sets the page size and how the popup
     * closes. In state 65 it is the animation id.
     */
    public int dialogMode;
    private String[] itemDescs;
    /**
     * Rows built by loadItemData for the items the menus can show. equippedIndex, inventoryIndex
     * and slotItem all point into these rows.
     */
    private byte[][] itemDefs;
    /**
     * Six entries for item types 3..8. Each holds an itemDefs row plus one, with 0 meaning nothing
     * is equipped.
     */
    private byte[] equippedIndex;
    private byte[] inventoryIndex;
    /**
     * Slots 0 and 1 are the quick slots, and slot 2 mirrors the equipped type-3 item. Byte 0 is
     * the kind (0 consumable, 1 skill) and byte 1 the inventory position plus one. Kind 0 adds the
     * item id, icon, effect count and effect triples; kind 1 adds the skill id plus one, the item
     * id and the icon.
     */
    public static byte[][] partySlots = new byte[3][];
    /**
     * The itemDefs row of the item behind each slot, used to look up its icon.
     */
    private byte[] slotItem;
    /**
     * Per-slot charge. It rises by one per free-play frame up to 1000 for skill slots and is reset
     * to 0 by a cast.
     */
    private int[] slotCharge;
    /**
     * menuCount, cursorPos and scrollOffset are shared by every list screen. Opcode 38 also reuses
     * cursorPos and menuCount as screen x and y.
     */
    public int menuCount;
    public int cursorPos;
    private int scrollOffset;
    /**
     * Answer of a yes/no popup in state 64: 0 for key 9, 1 for key 10.
     */
    public static byte resultFlag;
    /**
     * Index into scriptStrings of a banner drawn in free play. updateFrame sets it back to -1 on
     * every free-play frame.
     */
    public static int messageIndex = -1;
    private int subCursor;
    private int subCount;
    private String[] subMenu;
    private int selIndex;
    /**
     * selIndex, selCount and selLines drive secondary lists: quantity dialogs, the equipment
     * chooser and the sell menu. selIndex also holds the chosen save slot and the chosen quick
     * slot.
     */
    private int selCount;
    private String[] selLines;
    /**
     * A quantity and its limit. The exceptions are the shop, which keeps the total price plus one
     * in valueMax, and the equipment chooser, which keeps the first matching inventory index in
     * valueNow.
     */
    private int valueNow;
    private int valueMax;
    public static int scriptPos;
    /**
     * loadStage uses this first as a counter of distinct spawn groups and then overwrites it with
     * the map id that initRenderer loads.
     */
    private int startMapId;
    public static int stageId;
    /**
     * msgHead and msgTail index the seven-entry messageQueue ring. msgTimer counts the frames of
     * the head message's display.
     */
    private static int msgHead;
    private static int msgTail;
    public static String[] messageQueue;
    private static byte msgTimer = 12;
    private String statusText;
    public static Image iconImage;
    /**
     * Offscreen 63x21 image holding the three slot icons in 21-pixel cells. paintHudBuffer and
     * updateHudBuffer redraw it, and drawPlayerStatus cuts it back into cells.
     */
    private Image hudBuffer;
    public static Image numberImage;
    private static Image goldDigits;
    private static Image goldDigitsAlt;
    private Image[] hudIcons;
    /**
     * The entity the camera follows in state 2. Loading a save makes the player the focus.
     */
    public static Mover focusEntity;
    public static Hero player;
    /**
     * Created by opcode 33. removeDeadEntities keeps it even when it is in state 5.
     */
    public static Monster duelTarget;
    /**
     * saveGame stores the current time minus this value as the play time.
     */
    public long startTime;
    public static boolean hasBonus = false;

    /**
     * 获取战斗奖励
     *
     * @param rewardId 奖励编号
     */
    public static void grantReward(int rewardId) {
        StringBuffer buffer;
        // Rewards are three-byte records. This reads byte 1 as the item count, with 0 meaning
        // gold, and byte 2 as the amount or the item index. The first byte of each record is not
        // read here.
        if (rewardTable[rewardId * 3 + 1] == 0) {
            // 获得文钱
            int amount = rewardTable[rewardId * 3 + 2] & 255;
            if (Hero.doubleReward) {
                amount *= 4;
            }
            player.gold += amount;
            buffer = (new StringBuffer()).append("得到").append(amount).append("文钱");
        } else {
            // 获得道具
            byte count = rewardTable[rewardId * 3 + 1];
            // The same index picks the item id from stageItems and the display name from
            // itemNames, so both tables must be filled for this stage. The message ends with the
            // value addItem returns.
            int nameIndex = rewardTable[rewardId * 3 + 2] & 255;
            int itemId = stageItems[nameIndex] & 255;
            buffer = (new StringBuffer()).append("得到").append(count).append(itemNames[nameIndex]).append(" 共")
                    .append(player.addItem(itemId, count));
        }
        // The message is queued rather than drawn. drawMessage shows it later, and it is dropped
        // if the queue is full.
        pushMessage(buffer.toString());
    }

    /**
     * 添加一条消息到消息队列
     *
     * @param message 消息文本
     */
    public static void pushMessage(String message) {
        // The ring has seven cells and counts as full when advancing msgTail would reach msgHead.
        // So at most six messages wait, and any further one is silently dropped. Example: head 2
        // and tail 1 give (1+1)%7 = 2, which equals head, so the message is discarded.
        if (msgHead != (msgTail + 1) % 7) {
            messageQueue[msgTail] = message;
            msgTail = (msgTail + 1) % 7;
        }
    }

    /**
     * Shows the message at msgHead. A positive msgTimer slides a banner down from the top and then
     * holds it still. A negative one, set by script opcode 25, shows the text centred in an
     * outlined panel. In both cases the timer steps toward zero; when it reaches zero the message
     * is removed and the timer is reset for the next one.
     */
    private void drawMessage(Graphics g) {
        g.setClip(0, 0, 240, 320);
        if (msgHead != msgTail) {
            if (msgTimer > 0) {
                // Example with a line height of 16: the reset value is 12 + 26/5 = 17, which gives
                // an offset of 5*26/5 = 26, just off-screen. The offset shrinks each frame and is
                // 0 from 12 down, so the banner holds still for its last twelve frames.
                int offset = Math.max(0, (msgTimer - 12) * (10 + Clock.lineHeight) / 5);
                Clock.fillPanel(g, 0, 0 - offset, 240, Clock.lineHeight + 10);
                // Messages beginning with that character are drawn in red (0xFF0000); all others
                // are drawn in black.
                g.setColor(messageQueue[msgHead].startsWith("升") ? 16711680 : 0);
                g.drawString(messageQueue[msgHead], 120, 5 - offset, 17);
            } else {
                drawPanel(g, 120, 8 + Clock.lineHeight);
                g.setClip(0, 0, 240, 320);
                Clock.drawOutlined(g, messageQueue[msgHead], 120, (320 - Clock.lineHeight) / 2, 16776960, 0, 17);
            }
            // Moves the timer one step toward zero from either sign: -30 counts up over 30 frames,
            // and 17 counts down over 17.
            msgTimer += msgTimer > 0 ? -1 : 1;
            if (msgTimer == 0) {
                // Clears the cell and advances the head. The reset uses the positive slide-in
                // value, so a centred display happens only when opcode 25 sets the timer negative
                // again.
                messageQueue[msgHead] = null;
                msgHead = (msgHead + 1) % 7;
                msgTimer = (byte) (12 + (10 + Clock.lineHeight) / 5);
            }
        }
    }

    /**
     * 按槽位读档
     *
     * @param slotIndex 存档槽位
     * @return 是否读取成功
     */
    public final boolean loadSlot(int slotIndex) {
        // Reads the slot's second record, id 3 + 4*slot. The order must match what saveGame writes
        // to data[1]: two flag bytes, three length-prefixed partySlots arrays, entityCount, seven
        // quest bytes, three big-endian charges, stageId, hasBonus, mapTarget, and two ints for
        // visitedMaps.
        byte[] data;
        int offset;
        int i;
        try {
            RecordStore rs = RecordStore.openRecordStore("am", true);
            // Each slot owns four records after record 1, so slot n exists only once there are at
            // least 4*(n+1)+1 records. Slot 0 therefore needs five.
            if (rs.getNumRecords() < (slotIndex + 1) * 4 + 1) {
                rs.closeRecordStore();
                return false;
            }
            data = rs.getRecord(3 + slotIndex * 4);
            rs.closeRecordStore();
            offset = 0;
            i = 0;
        } catch (Exception e) {
            // Any record-store failure, including a missing record, returns false before any state
            // has been changed.
            return false;
        }

        for (; i < 2; ++i) {
            flagBits[i] = data[offset++];
        }

        // Each slot is nulled first, so a stored length of 0 leaves it empty instead of keeping
        // the previous session's array.
        for (int slot = 0; slot < 3; ++slot) {
            partySlots[slot] = null;
            byte length;
            if ((length = data[offset++]) > 0) {
                partySlots[slot] = new byte[length];
                for (int j = 0; j < length; ++j) {
                    partySlots[slot][j] = data[offset++];
                }
            }
        }

        entityCount = data[offset++];

        for (int j = 0; j < 7; ++j) {
            questStates[j] = data[offset++];
        }

        // A fresh array replaces any previous charges before the three saved values are read into
        // it.
        slotCharge = new int[3];

        for (int j = 0; j < 3; ++j) {
            slotCharge[j] = BinaryUtil.getShort(data, offset);
            offset += 2;
        }

        stageId = BinaryUtil.getShort(data, offset);
        offset += 2;
        hasBonus = data[offset++] > 0;
        mapTarget = data[offset++];
        int[] words = new int[2];

        for (int j = 0; j < 2; ++j) {
            words[j] = BinaryUtil.getInt(data, offset);
            offset += 4;
        }

        // Rebuilds the visited-map set from the two 32-bit words saveGame wrote.
        visitedMaps = new IndexSet(words);
        return true;
    }

    public static void loadEntities(int slotIndex) {
        // Rebuilds the entity array from the slot's third record, id 4 + 4*slot. Byte 0 is the
        // array length. Each entry starts with a kind byte (0 null, 1 Hero, 2 Monster, 3 Npc), and
        // each object reads its own state and returns the next offset. Three index bytes follow,
        // for focus, player and duel target, with -1 meaning none. The skill data comes last.
        int offset = 0;
        byte[] data;
        try {
            RecordStore rs = RecordStore.openRecordStore("am", true);
            data = rs.getRecord(4 + slotIndex * 4);
            rs.closeRecordStore();
        } catch (Exception e) {
            // On a read failure, the previous entities, player and focus are left untouched.
            return;
        }

        ++offset;
        entities = new Mover[data[0]];

        for (int i = 0; i < entities.length; ++i) {
            byte kind;
            if ((kind = data[offset++]) != 0) {
                if (kind == 1) {
                    entities[i] = new Hero(false);
                } else if (kind == 2) {
                    entities[i] = new Monster(false);
                } else {
                    if (kind != 3) {
                        // Any other kind leaves the entry null and reads no state for it, so the
                        // next byte is taken as the following entry's kind.
                        continue;
                    }
                    entities[i] = new Npc(false);
                }
                offset = entities[i].readState(data, offset);
            }
        }

        byte focusIndex;
        if ((focusIndex = data[offset++]) >= 0) {
            focusEntity = entities[focusIndex];
        }

        byte playerIndex;
        // When a player index is stored, the player also becomes the focus, overriding the focus
        // index just read.
        if ((playerIndex = data[offset++]) >= 0) {
            player = (Hero) entities[playerIndex];
            if (focusEntity != player) {
                focusEntity = player;
            }
        }

        byte duelIndex;
        if ((duelIndex = data[offset++]) >= 0) {
            duelTarget = (Monster) entities[duelIndex];
        }

        // Skill data starts right after the three index bytes, the same position where saveGame
        // calls Skill.save.
        Skill.load(offset, data);
    }

    public static void restoreEntities(int slotIndex) {
        // Reads the slot's fourth record, id 5 + 4*slot: a count byte, then triples of a
        // big-endian scriptLabels position and a value. Each value goes into the byte after that
        // position, restoring the opcode-14 operands that saveGame captured. scriptLabels must
        // already be loaded by loadStage for the same stage.
        int offset = 1;
        byte[] data;
        try {
            RecordStore rs = RecordStore.openRecordStore("am", true);
            data = rs.getRecord(5 + slotIndex * 4);
            rs.closeRecordStore();
        } catch (Exception e) {
            return;
        }

        for (int i = 0; i < data[0]; ++i) {
            scriptLabels[BinaryUtil.getShort(data, offset) + 1] = data[offset + 2];
            offset += 3;
        }
    }

    /**
     * Points the camera at the current focus entity, so focusEntity must be non-null.
     */
    public final void centerView() {
        camera.follow(focusEntity.posX, focusEntity.posY);
    }

    /**
     * 保存进度
     *
     * @param slotIndex 存档槽位
     * @return 是否保存成功
     */
    private boolean saveGame(int slotIndex) {
        // Builds the slot's four records. Record 0 is the summary (level byte plus 8-byte play
        // time), which is also passed to Clock.saveSummary. Record 1 holds the flags and progress
        // read by loadSlot, record 2 the entities and skills read by loadEntities, and record 3
        // the script-label snapshot read by restoreEntities.
        byte[][] data = new byte[4][];

        // 等级 + 游戏时间（9字节）
        data[0] = new byte[9];
        data[0][0] = (byte) player.queryValue(0);
        // Play time is the number of milliseconds since startTime, stored big-endian: byte 1 holds
        // bits 56-63 and byte 8 holds bits 0-7.
        long elapsed = System.currentTimeMillis() - startTime;
        data[0][1] = (byte) (int) (elapsed >> 56);
        data[0][2] = (byte) (int) (elapsed >> 48);
        data[0][3] = (byte) (int) (elapsed >> 40);
        data[0][4] = (byte) (int) (elapsed >> 32);
        data[0][5] = (byte) (int) (elapsed >> 24);
        data[0][6] = (byte) (int) (elapsed >> 16);
        data[0][7] = (byte) (int) (elapsed >> 8);
        data[0][8] = (byte) (int) elapsed;
        Clock.saveSummary(data[0], slotIndex);

        // 标志位、快捷栏、冷却、关卡等
        int totalSize = flagBits.length + 3 + 1 + questStates.length
                + 2 * slotCharge.length + 1 + 2 + 1 + 1 + 8;

        // The fixed fields are summed above. Each non-null slot then adds its own array length,
        // matching the length-prefixed arrays written below.
        for (int i = 0; i < 3; ++i) {
            if (partySlots[i] != null) {
                totalSize += partySlots[i].length;
            }
        }

        data[1] = new byte[totalSize];
        int writePos = 0;

        for (int i = 0; i < flagBits.length; ++i) {
            data[1][writePos++] = flagBits[i];
        }

        // A length byte precedes each slot's contents. A null slot is written as a single 0, which
        // loadSlot turns back into null.
        for (int i = 0; i < 3; ++i) {
            if (partySlots[i] == null) {
                data[1][writePos++] = 0;
            } else {
                data[1][writePos++] = (byte) partySlots[i].length;
                for (int j = 0; j < partySlots[i].length; ++j) {
                    data[1][writePos++] = partySlots[i][j];
                }
            }
        }

        data[1][writePos++] = (byte) entityCount;

        for (int i = 0; i < questStates.length; ++i) {
            data[1][writePos++] = questStates[i];
        }

        // updateFrame caps charges at 1000, so two bytes each are enough.
        for (int i = 0; i < slotCharge.length; ++i) {
            data[1][writePos++] = (byte) (slotCharge[i] >> 8);
            data[1][writePos++] = (byte) slotCharge[i];
        }

        data[1][writePos++] = (byte) (stageId >> 8);
        data[1][writePos++] = (byte) stageId;
        data[1][writePos++] = (byte) (hasBonus ? 1 : 0);
        data[1][writePos++] = mapTarget;

        // Writes visitedMaps.words big-endian: i/4 selects the word and (3 - i%4)*8 the shift. For
        // example, i = 5 takes bits 16-23 of word 1.
        for (int i = 0; i < 8; ++i) {
            data[1][writePos++] = (byte) (visitedMaps.words[i / 4] >> (3 - i % 4) * 8);
        }

        // 实体数据
        int entityBlockSize = 1;

        // Counts one length byte, plus each entity's own serialized size, or one byte for a null
        // entry, which is written as kind 0.
        for (int j = 0; j < entities.length; ++j) {
            if (entities[j] == null) {
                ++entityBlockSize;
            } else {
                entityBlockSize += entities[j].getSize();
            }
        }

        // The three extra bytes hold the focus, player and duel indices ahead of the skill data.
        data[2] = new byte[entityBlockSize + 3 + Skill.totalSize()];
        int entityPos = 0;

        int focusIndex = -1;
        int playerIndex = -1;
        int duelIndex = -1;

        // Finds the first array index of each special entity; the value stays -1 when it is not in
        // the array. An entry matching duelTarget is not also tested against focus and player.
        for (int k = 0; k < entities.length; ++k) {
            if (entities[k] != null) {
                if (duelIndex == -1 && entities[k] == duelTarget) {
                    duelIndex = k;
                } else {
                    if (focusIndex == -1 && entities[k] == focusEntity) {
                        focusIndex = k;
                    }
                    if (playerIndex == -1 && entities[k] == player) {
                        playerIndex = k;
                    }
                }
            }
        }

        data[2][entityPos++] = (byte) entities.length;

        for (int m = 0; m < entities.length; ++m) {
            if (entities[m] == null) {
                data[2][entityPos++] = 0;
            } else {
                // writeState returns the offset after the bytes it wrote, so the entities are
                // packed back to back.
                entityPos = entities[m].writeState(data[2], entityPos);
            }
        }

        data[2][entityPos++] = (byte) focusIndex;
        data[2][entityPos++] = (byte) playerIndex;
        data[2][entityPos++] = (byte) duelIndex;
        Skill.save(entityPos, data[2]);

        // 统计脚本中类型为14的标签
        int labelCount = 0;

        // Walks scriptLabels as opcodes with fixed operand lengths, skipping the operand bytes of
        // each known opcode; unknown opcodes take no operands. For example, the bytes 1, x, 14, 3
        // give one opcode-14 entry at position 2 with operand 3. The second pass below must use
        // the same skips so the entries it writes match this count.
        for (int n = 0; n < scriptLabels.length; ++n) {
            switch (scriptLabels[n]) {
                case 0:
                    n += 4;
                    break;
                case 1:
                case 9:
                case 19:
                case 20:
                case 24:
                case 32:
                    ++n;
                    break;
                case 2:
                case 5:
                case 10:
                case 16:
                case 17:
                case 31:
                    n += 2;
                    break;
                case 11:
                case 23:
                    n += 3;
                    break;
                case 14:
                    ++labelCount;
                    ++n;
                    break;
                default:
                    break;
            }
        }

        // Each opcode-14 entry costs three bytes: its big-endian position and the operand byte
        // that restoreEntities writes back.
        data[3] = new byte[1 + labelCount * 3];
        data[3][0] = (byte) labelCount;
        int labelPos = 1;

        for (int n = 0; n < scriptLabels.length; ++n) {
            switch (scriptLabels[n]) {
                case 0:
                    n += 4;
                    break;
                case 1:
                case 9:
                case 19:
                case 20:
                case 24:
                case 32:
                    ++n;
                    break;
                case 2:
                case 5:
                case 10:
                case 16:
                case 17:
                case 31:
                    n += 2;
                    break;
                case 11:
                case 23:
                    n += 3;
                    break;
                case 14:
                    data[3][labelPos++] = (byte) (n >> 8);
                    data[3][labelPos++] = (byte) n;
                    // Pre-incrementing n reads the operand, and the loop's own increment then
                    // moves past it, the same skip as the counting pass.
                    data[3][labelPos++] = scriptLabels[++n];
                    break;
                default:
                    break;
            }
        }

        try {
            RecordStore rs = RecordStore.openRecordStore("am", true);
            // If there are too few records, the four records are appended. Otherwise slot n's
            // records at ids 2+4n to 5+4n are overwritten in place.
            if (rs.getNumRecords() < (slotIndex + 1) * data.length + 1) {
                for (int i = 0; i < data.length; ++i) {
                    rs.addRecord(data[i], 0, data[i].length);
                }
            } else {
                for (int i = 0; i < data.length; ++i) {
                    rs.setRecord(slotIndex * data.length + i + 2, data[i], 0, data[i].length);
                }
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            // This status text is what state 38 shows after either outcome.
            statusText = "保存失败";
            return false;
        }
        statusText = "保存成功";
        return true;
    }

    /**
     * Prepares a session or a stage: fresh pending-resource sets seeded with id 88, plus the icon
     * and number strips. The 63x21 HUD buffer holds three 21-pixel slot icons side by side; it is
     * created once and then reused.
     */
    public final void reset(boolean firstTime) {
        pendingLoads = new IndexSet(128);
        pendingUnloads = new IndexSet(128);
        pendingLoads.add(88);
        iconImage = TileLoader.loadImage(1, 0);
        numberImage = TileLoader.loadImage(3, 0);
        if (hudBuffer == null) {
            hudBuffer = Image.createImage(63, 21);
        }

        // Only a first start resets the slot charges and takes the starting stage from Settings;
        // otherwise the loaded or current values are kept.
        if (firstTime) {
            slotCharge = new int[3];
            stageId = Settings.startStage;
        }
    }

    // 每个状态占2位
    public static int getQuestState(int quest) {
        // Quest q lives in byte q/4 at bit (q%4)*2. For example, quest 5 is byte 1 shifted by 2,
        // so a byte of 0b00001100 gives state 3.
        return questStates[quest / 4] >>> quest % 4 * 2 & 3;
    }

    private static void setQuestState(int quest, int value) {
        // ORing in the 2-bit mask and then subtracting it clears the field without touching the
        // other three states, and then the value is added into place. Example: quest 5 with value
        // 1 turns byte 0b00001111 into 0b00000111. Values above 3 spill into the neighbouring
        // field.
        questStates[quest / 4] = (byte) ((questStates[quest / 4] | 3 << quest % 4 * 2) - (3 << quest % 4 * 2)
                + (value << quest % 4 * 2));
    }

    public static int getFlag(int bitIndex) {
        // Flag n is bit n%8 of byte n/8, so the two bytes hold flags 0-15. For example, flag 10 is
        // bit 2 of byte 1.
        return flagBits[bitIndex / 8] >>> bitIndex % 8 & 1;
    }

    private static void setFlag(int bitIndex, int value) {
        // Any value other than 1 clears the bit.
        if (value == 1) {
            flagBits[bitIndex / 8] = (byte) (flagBits[bitIndex / 8] | 1 << bitIndex % 8);
        } else {
            flagBits[bitIndex / 8] = (byte) (flagBits[bitIndex / 8] & ~(1 << bitIndex % 8));
        }
    }

    public final void loadTiles() {
        // Needs spawnTable and spawnGroups from loadStage. p.dat holds 32 records of 28 bytes.
        // Records for groups in spawnGroups are copied into groupStats in ascending group order,
        // and the rest are skipped. The first byte of each copied record is queued in
        // pendingLoads.
        if (spawnTable == null) {
            return;
        }

        try {
            // 每组28字节
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/p.dat"));
            int offset = 0;

            for (int i = 0; i < 32; ++i) {
                if (spawnGroups.contains(i)) {
                    for (int j = 0; j < 28; ++j) {
                        groupStats[offset] = in.readByte();
                        if (j == 0) {
                            pendingLoads.add(groupStats[offset]);
                        }
                        ++offset;
                    }

                    // groupStats is sized for exactly the used groups, so once it is full the rest
                    // of the file is not read and spawnGroups is left as it is.
                    if (offset == groupStats.length) {
                        in.close();
                        return;
                    }
                } else {
                    in.skip(28L);
                }
            }

            // Reached only when all 32 records were passed before groupStats filled.
            spawnGroups = null;
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the stageId-th record of s.dat, using a header of record sizes to skip the earlier
     * ones. A record lists, in order: resource ids to queue, spawn points, item ids, rewards, the
     * start map, a music number, the peaceful flag, the script bytes, the script labels and the
     * strings.
     */
    public final void loadStage() {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/s.dat"));
            int recordCount = BinaryUtil.readShort(in);
            int[] recordSizes = new int[recordCount];

            for (int i = 0; i < recordCount; ++i) {
                recordSizes[i] = BinaryUtil.readInt(in);
            }

            // Skips the records of all lower stage ids, so stageId must be below recordCount.
            for (int i = 0; i < stageId; ++i) {
                in.skip(recordSizes[i]);
            }

            byte loadCount = in.readByte();
            for (int i = 0; i < loadCount; ++i) {
                pendingLoads.add(in.readByte());
            }

            byte pointCount;
            // Each spawn point is three bytes. The middle (group) byte goes into order[] for
            // sorting and is later replaced by a dense group number.
            if ((pointCount = in.readByte()) > 0) {
                spawnTable = new byte[pointCount * 3];
                // 成对存放（分组, 原序号），末尾一对用作交换缓冲
                int[] order = new int[(pointCount + 1) * 2];

                for (int i = 0; i < pointCount; ++i) {
                    spawnTable[i * 3] = in.readByte();
                    order[i * 2] = in.readByte();
                    order[i * 2 + 1] = i;
                    spawnTable[i * 3 + 2] = in.readByte();
                }

                // Bubble sort of the (group, original index) pairs by group. The extra pair at
                // index pointCount serves as the swap buffer.
                for (int i = 0; i < pointCount; ++i) {
                    for (int j = pointCount - 1; j > i; --j) {
                        if (order[j * 2] < order[(j - 1) * 2]) {
                            order[pointCount * 2] = order[j * 2];
                            order[pointCount * 2 + 1] = order[j * 2 + 1];
                            order[j * 2] = order[(j - 1) * 2];
                            order[j * 2 + 1] = order[(j - 1) * 2 + 1];
                            order[(j - 1) * 2] = order[pointCount * 2];
                            order[(j - 1) * 2 + 1] = order[pointCount * 2 + 1];
                        }
                    }
                }

                // startMapId temporarily counts distinct groups minus one. Example: groups 7, 3, 7
                // sort to (3,1), (7,0), (7,2), so point 1 gets 0 and points 0 and 2 get 1.
                // spawnGroups becomes {3, 7}, and groupStats gets 2*28 bytes.
                startMapId = 0;
                spawnGroups = new IndexSet(32);
                spawnGroups.add(order[0]);
                spawnTable[order[1] * 3 + 1] = (byte) startMapId;

                for (int i = 1; i < pointCount; ++i) {
                    if (order[i * 2] != order[(i - 1) * 2]) {
                        spawnGroups.add(order[i * 2]);
                        ++startMapId;
                    }
                    spawnTable[order[i * 2 + 1] * 3 + 1] = (byte) startMapId;
                }

                groupStats = new byte[(startMapId + 1) * 28];
            }

            byte itemCount;
            // itemNames is only allocated here; loadItemNames fills it later from gs.dat.
            if ((itemCount = in.readByte()) > 0) {
                stageItems = new byte[itemCount];
                itemNames = new String[itemCount];
                for (int i = 0; i < itemCount; ++i) {
                    stageItems[i] = in.readByte();
                }
            }

            byte rewardCount;
            if ((rewardCount = in.readByte()) > 0) {
                rewardTable = new byte[rewardCount * 3];
                for (int i = 0; i < rewardCount * 3; ++i) {
                    rewardTable[i] = in.readByte();
                }
            }

            // Replaces the counter value above with the map id that initRenderer loads.
            startMapId = in.readByte() & 255;
            // The music resource name is the byte's decimal value; for example, a byte of 12 gives
            // "/12.mid".
            Clock.musicName = "/" + in.readByte() + ".mid";
            peaceful = in.readBoolean();

            // The script and label lengths are four-byte ints. They are followed by a short string
            // count and that many UTF strings.
            script = new byte[in.readInt()];
            in.readFully(script);

            scriptLabels = new byte[in.readInt()];
            in.readFully(scriptLabels);

            int stringCount = BinaryUtil.readShort(in);
            scriptStrings = new String[stringCount];
            for (int i = 0; i < stringCount; ++i) {
                scriptStrings[i] = in.readUTF();
            }

            in.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Combat stages queue two more resource ids on top of those listed in the stage record.
        if (!peaceful) {
            pendingLoads.add(41);
            pendingLoads.add(51);
        }
    }

    /**
     * In combat stages, queues the sprite of each skill bound to any of the three slots (kind 1).
     * Byte 2 of the slot holds the skill id plus one.
     */
    public static void applyItemFlags() {
        if (peaceful) {
            return;
        }
        for (int i = 0; i < 3; ++i) {
            if (partySlots[i] != null && partySlots[i][0] == 1) {
                pendingLoads.add(Skill.getSpriteId(partySlots[i][2] - 1));
            }
        }
    }

    /**
     * Fills itemNames for the ids in stageItems from gs.dat in one forward pass. Each gs.dat entry
     * is three bytes, a name and a description. Both strings are UTF with a length short, so
     * skipping readShort() bytes passes over one string.
     */
    public final void loadItemNames() {
        if (stageItems == null) {
            return;
        }
        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/gs.dat"));
            int count = stream.readByte() & 255;
            int index = 0;
            for (int i = 0; i < count; i++) {
                stream.skip(3L);
                // Only the next wanted id is compared, so names are found only when stageItems is
                // in ascending order. The loop stops once every name has been read.
                if (i == (stageItems[index] & 255)) {
                    itemNames[index] = stream.readUTF();
                    stream.skip(stream.readShort());
                    if (++index == itemNames.length) {
                        break;
                    }
                } else {
                    // For an unwanted entry, the name and the description are both skipped.
                    stream.skip(stream.readShort());
                    stream.skip(stream.readShort());
                }
            }
            stream.close();
            System.gc();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Needs startMapId, so it must run after loadStage.
     */
    public final void initRenderer() {
        camera = new Camera();
        camera.loadMap(startMapId);
    }

    /**
     * The large digit strips are loaded only for combat stages. camera must already exist from
     * initRenderer.
     */
    public final void startGame() {
        if (!peaceful) {
            goldDigits = TileLoader.loadImage(3, 1);
            goldDigitsAlt = TileLoader.loadImage(3, 2);
        }
        camera.focus();
    }

    /**
     * Returns to script mode at the start of the stage script.
     */
    public final void resetState() {
        setState(0);
        scriptPos = 0;
    }

    private static void setState(int newState) {
        if (newState == uiState) {
            return;
        }
        uiState = newState;
    }

    /**
     * Drops everything tied to the current stage (images, camera, script, tables, message queue
     * and entity list) and sets uiState back to 0. The player object, quest states, flags, slots
     * and visited maps are kept; resetAll clears those as well. camera must be non-null here.
     */
    public final void clearGame() {
        // The player is stopped, and its pending action and script position are cleared before the
        // stage is torn down.
        if (player != null) {
            player.onBlocked();
            player.nextAction = -1;
            player.scriptPos = -1;
        }
        Skill.reset();
        messageIndex = -1;
        hasBonus = false;
        iconImage = null;
        numberImage = null;
        goldDigits = null;
        goldDigitsAlt = null;
        mapImage = null;
        mapCursorImage = null;
        TileLoader.clear();
        camera.release();
        camera = null;
        script = null;
        scriptLabels = null;
        scriptStrings = null;
        // The queue indices and timer go back to their starting values. messageQueue itself
        // becomes null, so it has to be allocated again before pushMessage is used.
        msgTimer = 12;
        msgHead = 0;
        msgTail = 0;
        messageQueue = null;
        statusText = null;
        pendingLoads = null;
        pendingUnloads = null;
        entities = null;
        entityCount = 0;
        spawnTable = null;
        rewardTable = null;
        stageItems = null;
        itemNames = null;
        shopItems = null;
        shopNames = null;
        groupStats = null;
        focusEntity = null;
        duelTarget = null;
        uiState = 0;
    }

    /**
     * Full wipe: runs clearGame and then also clears the state that clearGame keeps.
     */
    public final void resetAll() {
        clearGame();
        player = null;
        hudBuffer = null;
        for (int i = 0; i < questStates.length; i++) {
            questStates[i] = 0;
        }
        for (int i = 0; i < flagBits.length; i++) {
            flagBits[i] = 0;
        }
        for (int i = 0; i < 3; i++) {
            partySlots[i] = null;
        }
        slotCharge = null;
        visitedMaps.clear();
    }

    /**
     * Reuses the next inactive, pre-created entity: places it, sets its animation and activates it
     * by increasing entityCount. When every entry is already active, the request is dropped.
     */
    private static void spawnEntity(int x, int y, int type, int param) {
        if (entityCount == entities.length) {
            return;
        }
        entities[entityCount].setPosition(x, y);
        entities[entityCount++].setAnimation(type, param);
    }

    /**
     * Same as spawnEntity, except that the animation parameter goes up by one when flag flagIdx is
     * set; for example, param 4 becomes 5 with the flag on.
     */
    private static void spawnEntityFlagged(int x, int y, int type, int param, int flagIdx) {
        if (entityCount == entities.length) {
            return;
        }
        entities[entityCount].setPosition(x, y);
        if (getFlag(flagIdx) == 1) {
            ++param;
        }
        entities[entityCount++].setAnimation(type, param);
    }

    /**
     * A non-negative id sets the animation with the id rounded down to a multiple of 9, so 23
     * becomes 18. A negative id activates the next entity unchanged.
     */
    private static void spawnAt(int mode, int id) {
        if (entityCount == entities.length) {
            return;
        }
        if (id >= 0) {
            entities[entityCount++].setAnimation(mode, id / 9 * 9);
            return;
        }
        ++entityCount;
    }

    // 移除已消失的实体，并按纵坐标排序
    private static void removeDeadEntities() {
        // Compacts the active range. Entries that are null or in state 5 are swapped past
        // entityCount, except the player and the duel target, which are kept. The survivors are
        // then bubble-sorted by ascending posY.
        int kept = 0;
        for (int j = 0; j < entityCount; ++j) {
            if (entities[j] != null && (entities[j] == duelTarget || entities[j] == player
                    || entities[j].state != 5)) {
                // Swapping instead of overwriting keeps the dropped objects in the array, where
                // spawnEntity can reuse them.
                if (kept != j) {
                    Mover tmp = entities[kept];
                    entities[kept] = entities[j];
                    entities[j] = tmp;
                }
                ++kept;
            }
        }
        entityCount = kept;
        // Only neighbours are swapped, so entities with equal posY keep their order.
        for (int i = 0; i < entityCount; ++i) {
            for (int j = entityCount - 1; j > i; --j) {
                if (entities[j].posY < entities[j - 1].posY) {
                    Mover tmp = entities[j];
                    entities[j] = entities[j - 1];
                    entities[j - 1] = tmp;
                }
            }
        }
    }

    // 卸下该部位的装备并撤销其属性
    private void applyEquipEffects(int itemType) {
        // Takes the item of type itemType (3..8) off the player and subtracts its stat bonuses.
        // Type 3 also empties partySlots[2]. When no item of that type is equipped, nothing more
        // happens.
        if (itemType == 3) {
            partySlots[2] = null;
        }
        itemType -= 3;
        int itemIndex;
        // equippedIndex stores the row plus one, so 0 gives -1 here and means empty.
        if ((itemIndex = (equippedIndex[itemType] & 255) - 1) < 0) {
            return;
        }
        player.unequip(itemType);
        // Each effect is a stat id followed by a big-endian value, which is negated here; for
        // example, the bytes 1, 44 give -300.
        for (int j = 0; j < itemDefs[itemIndex][0]; j++) {
            player.addStatClamped(itemDefs[itemIndex][6 + j * 3],
                    -((itemDefs[itemIndex][7 + j * 3] & 255) << 8) - (itemDefs[itemIndex][8 + j * 3] & 255));
        }
    }

    private void equipItem() {
        // Equips the item under the cursor. It removes the old item of that type, equips the new
        // one and applies its effect triples; for type 3 it also rebuilds partySlots[2] as a
        // kind-1 skill slot.
        int itemIndex = inventoryIndex[cursorPos] & 255;
        byte itemType = itemDefs[itemIndex][2];
        // Captured before applyEquipEffects sets partySlots[2] to null for type 3, because the old
        // skill is needed below to queue its sprite.
        byte[] worn = partySlots[2];
        applyEquipEffects(itemType);
        player.equip(cursorPos, itemType);
        for (int i = 0; i < itemDefs[itemIndex][0]; i++) {
            player.addStatClamped(itemDefs[itemIndex][6 + i * 3],
                    ((itemDefs[itemIndex][7 + i * 3] & 255) << 8) + (itemDefs[itemIndex][8 + i * 3] & 255));
        }
        if (itemType == 3) {
            if (worn != null) {
                int skillId = Skill.getSpriteId(worn[2] - 1);
                boolean shared = false;
                // The old skill's sprite is queued in pendingLoads only when neither quick slot 0
                // nor 1 still binds the same sprite.
                for (int i = 0; i < 3; ++i) {
                    if (i != 2 && partySlots[i] != null && partySlots[i][0] == 1
                            && skillId == Skill.getSpriteId(partySlots[i][2] - 1)) {
                        shared = true;
                        break;
                    }
                }
                if (!shared) {
                    pendingLoads.add(skillId);
                }
            }
            int defIndex = inventoryIndex[cursorPos] & 255;
            slotItem[2] = inventoryIndex[cursorPos];
            slotCharge[2] = 0;
            partySlots[2] = new byte[7];
            partySlots[2][0] = 1;
            partySlots[2][1] = (byte) (cursorPos + 1);
            // The skill id plus one comes from the item's first effect value, bytes 7-8 of its
            // row; for example, 0, 5 stores 6. Byte 1 is the inventory position plus one, and byte
            // 3 is the item id.
            partySlots[2][2] = (byte) (((itemDefs[defIndex][7] & 255) << 8) + (itemDefs[defIndex][8] & 255) + 1);
            partySlots[2][3] = player.slotItems[cursorPos * 2];
            partySlots[2][5] = 0;
            partySlots[2][6] = itemDefs[defIndex][5];
            int skillId = Skill.getSpriteId(partySlots[2][2] - 1);
            // If the new skill's sprite is already queued in pendingLoads, that entry is cancelled
            // instead of the sprite being added to pendingUnloads.
            if (pendingLoads.contains(skillId)) {
                pendingLoads.remove(skillId);
                return;
            }
            pendingUnloads.add(skillId);
        }
    }

    private void unequipSlot(int count) {
        // Removes count units from the inventory slot under the cursor. It is used both for using
        // one item and for discarding a chosen amount.
        player.takeFromSlot(cursorPos, count);
    }

    private void sellSlot(int count) {
        int itemIndex = inventoryIndex[cursorPos] & 255;
        // Pays a quarter of the stored price per unit; for example, 3 units of a 120-price item
        // give 3*120/4 = 90.
        player.gold += count * BinaryUtil.getShort(itemDefs[itemIndex], 3) / 4;
        player.takeFromSlot(cursorPos, count);
    }

    private void enterScreen(int state, boolean refreshList) {
        // Returns to a list after the inventory has changed. It drops the per-screen item tables
        // and reloads them, and when refreshList is set it clamps the cursor to the new count. An
        // inventory list that has become empty falls back to the status screen's item tab.
        itemDefs = null;
        itemDescs = null;
        equippedIndex = null;
        inventoryIndex = null;
        slotItem = null;
        loadItemData();
        if (refreshList) {
            menuCount = player.usedSlots;
        }
        if (state == 17 && menuCount == 0) {
            uiState = 13;
            cursorPos = 1;
            scrollOffset = 0;
            return;
        }
        setState(state);
        if (refreshList) {
            // Example: a cursor at 5 with only 5 items left becomes 4. If the view started at 5,
            // it moves back three rows to 2.
            if (cursorPos > menuCount - 1) {
                cursorPos = menuCount - 1;
            }
            if (cursorPos < scrollOffset) {
                scrollOffset = Math.max(0, scrollOffset - 3);
            }
        }
    }

    private void setupSelectMenu() {
        // Shared quantity dialog. Row 0 adjusts valueNow between 1 and the unit count of the
        // cursor's slot, row 1 confirms and row 2 goes back.
        selCount = 3;
        selIndex = 0;
        selLines = new String[]{"数量", "确定", "返回"};
        valueNow = 1;
        valueMax = player.slotCounts[cursorPos] & 255;
    }

    private void buildItemList(int itemType) {
        // Lists the inventory items of one type for the equipment chooser. It takes the first
        // contiguous run of slots of that type and keeps the run's first index in valueNow, so
        // items of one type are expected to be grouped. If something of that type is already
        // equipped, row 0 becomes an unequip entry and the item rows shift down by one, which is
        // why state 61 uses valueNow + selIndex - 1.
        scrollOffset = 0;
        selCount = 0;
        valueNow = -1;
        byte[] ids = player.slotItems;
        for (int i = 0; i < player.usedSlots; i++) {
            if (player.getItemType(ids[i * 2] & 255) == itemType) {
                if (valueNow == -1) {
                    valueNow = i;
                }
                selCount++;
            } else if (valueNow != -1) {
                break;
            }
        }
        // itemType - 3 maps types 3..8 onto the six equippedIndex entries.
        if ((equippedIndex[itemType - 3] & 255) != 0) {
            selLines = new String[selCount + 1];
            selLines[0] = "卸下";
            for (int j = 1; j < selCount + 1; j++) {
                selLines[j] = itemDescs[(inventoryIndex[valueNow + j - 1] & 255) * 2];
            }
            selCount++;
        } else {
            selLines = new String[selCount];
            for (int k = 0; k < selCount; k++) {
                selLines[k] = itemDescs[(inventoryIndex[valueNow + k] & 255) * 2];
            }
        }
        if (selIndex >= selCount) {
            selIndex = selCount - 1;
        }
    }

    private void useSlot(int slotIndex) {
        // Triggered by keys 11, 12 and 13 for slots 2, 0 and 1. Nothing happens while the player
        // is in state 4 or 5.
        if (player.state != 4 && player.state != 5) {
            if (partySlots[slotIndex] != null) {
                byte slotType;
                // Kind 0 is a consumable. Its copied effect triples are applied (stat 2 restores
                // health, 12 restores mana, and the rest go through addStatClamped), and one unit
                // is taken from the bound inventory position.
                if ((slotType = partySlots[slotIndex][0]) == 0) {
                    int itemPos;
                    // Byte 1 is the inventory position plus one, so 0 means the item is no longer
                    // held and nothing is applied.
                    if ((itemPos = (partySlots[slotIndex][1] & 255) - 1) >= 0) {
                        for (int j = 0; j < partySlots[slotIndex][6]; j++) {
                            byte effect;
                            if ((effect = partySlots[slotIndex][7 + j * 3]) == 2) {
                                player.restoreHealth(((partySlots[slotIndex][7 + j * 3 + 1] & 255) << 8)
                                        + (partySlots[slotIndex][7 + j * 3 + 2] & 255));
                            } else if (effect == 12) {
                                player.restoreMana(((partySlots[slotIndex][7 + j * 3 + 1] & 255) << 8)
                                        + (partySlots[slotIndex][7 + j * 3 + 2] & 255));
                            } else {
                                player.addStatClamped(effect, ((partySlots[slotIndex][7 + j * 3 + 1] & 255) << 8)
                                        + (partySlots[slotIndex][7 + j * 3 + 2] & 255));
                            }
                        }
                        player.takeFromSlot(itemPos, 1);
                    }
                    return;
                }
                // Kind 1 is a skill and works only in combat stages. Skill.castAt decides, from
                // the charge, skill id, queryValue(0) and position, whether the cast happens.
                if (slotType == 1 && !peaceful) {
                    if (slotIndex == 2) {
                        // The equip slot casts without using up an item; only its own charge
                        // restarts.
                        if (Skill.castAt(slotCharge[slotIndex], partySlots[slotIndex][2] - 1,
                                player.queryValue(0), player.posX, player.posY)) {
                            slotCharge[slotIndex] = 0;
                            player.setNextAction(-1);
                            return;
                        }
                    } else {
                        int itemPos;
                        if ((itemPos = (partySlots[slotIndex][1] & 255) - 1) >= 0
                                && Skill.castAt(slotCharge[slotIndex], partySlots[slotIndex][2] - 1,
                                player.queryValue(0), player.posX, player.posY)) {
                            // A cast from a quick slot uses one unit and restarts the charge of
                            // every quick slot bound to the same inventory position.
                            for (int k = 0; k < 3; k++) {
                                if (partySlots[k] != null && k != 2 && partySlots[k][0] == 1
                                        && partySlots[k][1] == partySlots[slotIndex][1]) {
                                    slotCharge[k] = 0;
                                }
                            }
                            player.setNextAction(-1);
                            player.takeFromSlot(itemPos, 1);
                        }
                    }
                }
            }
        }
    }

    private static boolean isActionKey(int keyCode) {
        if (keyCode == 9) {
            return true;
        }
        return false;
    }

    private static boolean isAltKey(int keyCode) {
        if (keyCode == 10) {
            return true;
        }
        return false;
    }

    public final int handleKey(int keyCode) {
        // Returns -1 when the key is consumed, 4 when a peaceful stage turns key 4 into a talk
        // request, and the key code itself when a state breaks out of the switch (free play,
        // dialog state 7 and map panning).
        switch (uiState) {
            case 1: {
                // Key 9 opens the game menu and key 10 the status screens, but only in peaceful
                // stages or when Skill.isFree() holds. The player's pending action is cleared.
                if (isActionKey(keyCode)) {
                    if (peaceful || Skill.isFree()) {
                        setState(33);
                        cursorPos = 0;
                        player.setNextAction(-1);
                    }
                    return -1;
                }
                if (isAltKey(keyCode)) {
                    if (peaceful || Skill.isFree()) {
                        setState(13);
                        cursorPos = 0;
                        player.setNextAction(-1);
                    }
                    return -1;
                }
                int actionResult;
                // Keys 0-8 other than 4 map to action codes 0-7, which are handed to the player
                // below.
                switch (keyCode) {
                    case 0:
                        actionResult = 7;
                        break;
                    case 1:
                        actionResult = 6;
                        break;
                    case 2:
                        actionResult = 5;
                        break;
                    case 3:
                        actionResult = 0;
                        break;
                    case 4:
                        // In combat stages, key 4 swings, but only from player state 0 and when
                        // Skill.isTargetable() allows it. In peaceful stages it starts a talk and
                        // returns 4.
                        if (!peaceful) {
                            if (player.state == 0 && Skill.isTargetable()) {
                                player.startSwing();
                            }
                            actionResult = -1;
                            break;
                        }
                        player.startTalk();
                        return 4;
                    case 5:
                        actionResult = 4;
                        break;
                    case 6:
                        actionResult = 1;
                        break;
                    case 7:
                        actionResult = 2;
                        break;
                    case 8:
                        actionResult = 3;
                        break;
                    case 11:
                        useSlot(2);
                        return -1;
                    case 12:
                        useSlot(0);
                        return -1;
                    case 13:
                        useSlot(1);
                        return -1;
                    default:
                        actionResult = -1;
                        break;
                }
                // In combat stages the action is stored only while Skill.isCasting() holds;
                // otherwise any pending action is cleared.
                if (!peaceful && !Skill.isCasting()) {
                    player.setNextAction(-1);
                    break;
                }
                player.setNextAction(actionResult);
                break;
            }
            case 7:
                // The dialog shows two lines per page. Key 4 pages on, and on the last page it
                // returns to free play with the player set back to state 0.
                if (keyCode == 4) {
                    if (cursorPos + 2 >= menuCount) {
                        setState(1);
                        dialogLines = null;
                        player.state = 0;
                    } else {
                        cursorPos += 2;
                    }
                    return -1;
                }
                break;
            case 9:
                // Quest list. dialogLines holds title and detail pairs, and choiceLines holds the
                // wrapped detail of the selected entry, refreshed on every move. Select opens the
                // detail view in state 60; cancel, or moving above the first row, returns to the
                // status tabs on tab 2.
                if (Clock.isCancel(keyCode)) {
                    uiState = 13;
                    cursorPos = 2;
                    scrollOffset = 0;
                    subCursor = 0;
                    choiceLines = null;
                } else if (Clock.isSelect(keyCode)) {
                    subCursor = 0;
                    uiState = 60;
                } else if (keyCode == 7) {
                    if (menuCount <= 0) {
                        return -1;
                    }
                    cursorPos = Math.min(cursorPos + 1, menuCount - 1);
                    // Nine rows are visible, so the view scrolls once the cursor passes
                    // scrollOffset + 8.
                    if (cursorPos > scrollOffset + 8) {
                        ++scrollOffset;
                    }
                    choiceLines = Clock.wrapText("$" + dialogLines[cursorPos * 2 + 1], 192);
                } else if (keyCode == 1) {
                    if (--cursorPos < 0) {
                        setState(13);
                        cursorPos = 2;
                        choiceLines = null;
                    } else {
                        if (cursorPos < scrollOffset) {
                            --scrollOffset;
                        }
                        choiceLines = Clock.wrapText("$" + dialogLines[cursorPos * 2 + 1], 192);
                    }
                }
                return -1;
            case 11:
                // Equipment grid of two columns and three rows (cursor 0..5). Up and down move by
                // two, left and right flip the column with XOR 1, and select opens the chooser for
                // item type cursorPos + 3.
                if (Clock.isCancel(keyCode)) {
                    scrollOffset = 0;
                    uiState = 13;
                    cursorPos = 0;
                } else if (keyCode == 1) {
                    cursorPos -= 2;
                    if (cursorPos < 0) {
                        scrollOffset = 0;
                        uiState = 13;
                        cursorPos = 0;
                    }
                } else if (keyCode == 7) {
                    cursorPos = Math.min(5, cursorPos + 2);
                } else if (keyCode == 3 || keyCode == 5) {
                    cursorPos ^= 1;
                } else if (Clock.isSelect(keyCode)) {
                    selIndex = 0;
                    buildItemList(cursorPos + 3);
                    uiState = 61;
                }
                return -1;
            case 13:
                // Status tabs 0..2 cycle with left and right. Entering tab 2 needs at least one
                // quest entry, and tab 1 needs at least one inventory item. Cancel returns to play
                // and frees the menu data.
                if (keyCode == 3) {
                    cursorPos = (cursorPos + 3 - 1) % 3;
                } else if (keyCode == 5) {
                    cursorPos = (cursorPos + 1) % 3;
                } else if (keyCode == 7 || Clock.isSelect(keyCode)) {
                    if (cursorPos == 0) {
                        setState(11);
                        cursorPos = 0;
                        menuCount = 6;
                    } else if (cursorPos == 2 && dialogLines.length > 0) {
                        setState(9);
                        cursorPos = 0;
                        menuCount = dialogLines.length / 2;
                        choiceLines = Clock.wrapText("$" + dialogLines[cursorPos * 2 + 1], 192);
                    } else if (cursorPos == 1 && player.usedSlots > 0) {
                        setState(17);
                        cursorPos = 0;
                        scrollOffset = 0;
                        menuCount = player.usedSlots;
                    }
                } else if (Clock.isCancel(keyCode)) {
                    setState(1);
                    resetLoadedData();
                }
                return -1;
            case 17:
                // Inventory list with seven visible rows. Select opens a submenu whose entries
                // depend on the item type; type 2 items have none.
                if (Clock.isCancel(keyCode)) {
                    uiState = 13;
                    cursorPos = 1;
                    scrollOffset = 0;
                } else if (keyCode == 7) {
                    cursorPos = Math.min(cursorPos + 1, menuCount - 1);
                    if (cursorPos > scrollOffset + 7 - 1) {
                        ++scrollOffset;
                    }
                } else if (keyCode == 1) {
                    if (cursorPos == 0) {
                        uiState = 13;
                        cursorPos = 1;
                        scrollOffset = 0;
                        return -1;
                    }
                    if (--cursorPos < scrollOffset) {
                        --scrollOffset;
                    }
                } else if (keyCode != 3 && keyCode != 5 && Clock.isSelect(keyCode)) {
                    int itemIndex = inventoryIndex[cursorPos] & 255;
                    subCursor = 0;
                    switch (itemDefs[itemIndex][2]) {
                        case 0:
                            subCount = 4;
                            subMenu = new String[]{"使用", "设为快捷键", "丢弃", "返回"};
                            break;
                        case 1:
                            subCount = 3;
                            subMenu = new String[]{"设为快捷键", "丢弃", "返回"};
                            break;
                        case 2:
                            return -1;
                        case 3:
                            subCount = 2;
                            subMenu = new String[]{"使用", "返回"};
                            break;
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            subCount = 3;
                            subMenu = new String[]{"使用", "丢弃", "返回"};
                            break;
                        default:
                            break;
                    }
                    uiState = 19;
                }
                return -1;
            case 19:
                if (keyCode == 1) {
                    subCursor = (subCursor + subCount - 1) % subCount;
                } else if (keyCode == 7) {
                    subCursor = (subCursor + 1) % subCount;
                } else if (Clock.isCancel(keyCode)) {
                    uiState = 17;
                    subMenu = null;
                } else if (Clock.isSelect(keyCode)) {
                    // The last entry of every submenu returns to the list.
                    if (subCursor == subCount - 1) {
                        uiState = 17;
                        subMenu = null;
                    } else {
                        int itemIndex = inventoryIndex[cursorPos] & 255;
                        int nextState;
                        switch (itemDefs[itemIndex][2]) {
                            case 0:
                                // Type 0: entry 0 uses the item after the level check and consumes
                                // one unit, entry 1 goes to quick-slot assignment, and entry 2 to
                                // the discard amount. A failed level check shows statusText in
                                // state 23, or in state 29 for slot assignment.
                                if (subCursor == 0) {
                                    if (checkLevelRequirement(itemIndex)) {
                                        for (int k = 0; k < itemDefs[itemIndex][0]; k++) {
                                            byte effect;
                                            if ((effect = itemDefs[itemIndex][6 + k * 3]) == 2) {
                                                player.restoreHealth(((itemDefs[itemIndex][7 + k * 3] & 255) << 8)
                                                        + (itemDefs[itemIndex][8 + k * 3] & 255));
                                            } else if (effect == 12) {
                                                player.restoreMana(((itemDefs[itemIndex][7 + k * 3] & 255) << 8)
                                                        + (itemDefs[itemIndex][8 + k * 3] & 255));
                                            } else {
                                                player.addStatClamped(effect, ((itemDefs[itemIndex][7 + k * 3] & 255) << 8)
                                                        + (itemDefs[itemIndex][8 + k * 3] & 255));
                                            }
                                        }
                                        unequipSlot(1);
                                        enterScreen(17, true);
                                        return -1;
                                    }
                                    nextState = 23;
                                    break;
                                }
                                if (subCursor == 1) {
                                    if (checkLevelRequirement(itemIndex)) {
                                        selCount = 4;
                                        selIndex = 0;
                                        nextState = 25;
                                        break;
                                    }
                                    nextState = 29;
                                    break;
                                }
                                setupSelectMenu();
                                nextState = 21;
                                break;
                            // Type 1 items can only be bound to a quick slot or discarded.
                            case 1:
                                if (subCursor == 0) {
                                    if (checkLevelRequirement(itemIndex)) {
                                        selCount = 4;
                                        selIndex = 0;
                                        nextState = 25;
                                        break;
                                    }
                                    nextState = 29;
                                    break;
                                }
                                setupSelectMenu();
                                nextState = 21;
                                break;
                            case 3:
                                // Type 3 has only use and back, and using it equips it.
                                if (checkLevelRequirement(itemIndex)) {
                                    equipItem();
                                    enterScreen(17, true);
                                    return -1;
                                }
                                nextState = 23;
                                break;
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                if (subCursor == 0) {
                                    if (checkLevelRequirement(itemIndex)) {
                                        equipItem();
                                        enterScreen(17, true);
                                        return -1;
                                    }
                                    nextState = 23;
                                    break;
                                }
                                setupSelectMenu();
                                nextState = 21;
                                break;
                            default:
                                return -1;
                        }
                        uiState = nextState;
                    }
                }
                return -1;
            case 21:
                // Discard amount: left and right on row 0 change valueNow within 1..valueMax, and
                // select on row 1 removes that many units.
                if (keyCode == 7) {
                    selIndex = (selIndex + 1) % selCount;
                } else if (keyCode == 1) {
                    selIndex = (selIndex + selCount - 1) % selCount;
                } else if (keyCode == 3) {
                    if (selIndex == 0 && valueNow > 1) {
                        --valueNow;
                    }
                } else if (keyCode == 5) {
                    if (selIndex == 0 && valueNow < valueMax) {
                        ++valueNow;
                    }
                } else {
                    if (!Clock.isCancel(keyCode)) {
                        if (!Clock.isSelect(keyCode)) {
                            return -1;
                        }
                        if (selIndex == 1) {
                            unequipSlot(valueNow);
                            enterScreen(17, true);
                            return -1;
                        }
                        if (selIndex != 2) {
                            return -1;
                        }
                    }
                    uiState = 19;
                    selLines = null;
                }
                return -1;
            case 23:
                // Any key code other than -1 dismisses the level message.
                if (keyCode != -1) {
                    uiState = 19;
                    statusText = null;
                }
                return -1;
            case 25:
                // Quick-slot assignment. Left and right choose slot 0 or 1, and select binds the
                // cursor's item to that slot, first queuing the old skill sprite unless another
                // slot still uses it. The state stays 25 after binding.
                if (Clock.isCancel(keyCode)) {
                    uiState = 19;
                } else if (keyCode == 3) {
                    selIndex = (selIndex + 2 - 1) % 2;
                } else if (keyCode == 5) {
                    selIndex = (selIndex + 1) % 2;
                } else if (Clock.isSelect(keyCode)) {
                    // 替换快捷栏前，释放原技能资源
                    if (partySlots[selIndex] != null && partySlots[selIndex][0] != 0) {
                        int skillId = Skill.getSpriteId(partySlots[selIndex][2] - 1);
                        boolean shared = false;
                        for (int k = 0; k < 3; k++) {
                            if (k != selIndex && partySlots[k] != null && partySlots[k][0] == 1
                                    && skillId == Skill.getSpriteId(partySlots[k][2] - 1)) {
                                shared = true;
                                break;
                            }
                        }
                        if (!shared) {
                            pendingLoads.add(skillId);
                        }
                    }
                    int itemIndex = inventoryIndex[cursorPos] & 255;
                    switch (itemDefs[itemIndex][2]) {
                        case 0: {
                            // Type 0 copies the item's effect triples into the slot, so useSlot
                            // can apply them without itemDefs. Byte 2 holds the item id and byte 5
                            // the icon.
                            slotItem[selIndex] = inventoryIndex[cursorPos];
                            byte effectCount = itemDefs[itemIndex][0];
                            partySlots[selIndex] = new byte[7 + effectCount * 3];
                            partySlots[selIndex][0] = 0;
                            partySlots[selIndex][1] = (byte) (cursorPos + 1);
                            partySlots[selIndex][2] = player.slotItems[cursorPos * 2];
                            partySlots[selIndex][4] = 0;
                            partySlots[selIndex][5] = itemDefs[itemIndex][5];
                            partySlots[selIndex][6] = effectCount;
                            for (int l = 0; l < effectCount * 3; l++) {
                                partySlots[selIndex][7 + l] = itemDefs[itemIndex][6 + l];
                            }
                            break;
                        }
                        case 1: {
                            slotItem[selIndex] = inventoryIndex[cursorPos];
                            // Copies the charge from the first quick slot already bound to the
                            // same inventory position, and otherwise starts at 0.
                            for (int k = 0; k < 3; k++) {
                                if (partySlots[k] != null && k != 2 && partySlots[k][0] == 1
                                        && partySlots[k][1] == (byte) (cursorPos + 1)) {
                                    slotCharge[selIndex] = slotCharge[k];
                                    break;
                                }
                                slotCharge[selIndex] = 0;
                            }
                            partySlots[selIndex] = new byte[7];
                            partySlots[selIndex][0] = 1;
                            partySlots[selIndex][1] = (byte) (cursorPos + 1);
                            partySlots[selIndex][2] = (byte) (((itemDefs[itemIndex][7] & 255) << 8)
                                    + (itemDefs[itemIndex][8] & 255) + 1);
                            partySlots[selIndex][3] = player.slotItems[cursorPos * 2];
                            partySlots[selIndex][5] = 0;
                            partySlots[selIndex][6] = itemDefs[itemIndex][5];
                            int skillId = Skill.getSpriteId(partySlots[selIndex][2] - 1);
                            if (pendingLoads.contains(skillId)) {
                                pendingLoads.remove(skillId);
                                break;
                            }
                            pendingUnloads.add(skillId);
                            break;
                        }
                        default:
                            break;
                    }
                }
                return -1;
            case 29:
                if (keyCode != -1) {
                    uiState = 19;
                    statusText = null;
                }
                return -1;
            case 33:
                // Game menu of six rows that wrap around. Select moves to the state for that row;
                // the last row asks for confirmation in state 35 with the second option
                // preselected.
                if (keyCode == 1) {
                    cursorPos = (cursorPos + 6 - 1) % 6;
                } else if (keyCode == 7) {
                    cursorPos = (cursorPos + 1) % 6;
                } else if (Clock.isCancel(keyCode)) {
                    uiState = 1;
                } else if (Clock.isSelect(keyCode)) {
                    switch (cursorPos) {
                        case 0:
                            selIndex = 0;
                            uiState = 39;
                            break;
                        case 1:
                            uiState = 56;
                            break;
                        case 2:
                            uiState = 59;
                            camera.beginPan(mapTarget);
                            break;
                        case 3:
                            uiState = 63;
                            break;
                        case 4:
                            uiState = 34;
                            break;
                        case 5:
                            // drawChoice draws the element after the subCount options as the
                            // title.
                            subMenu = new String[]{"是", "否", "退出游戏？"};
                            subCount = 2;
                            subCursor = 1;
                            uiState = 35;
                            break;
                        default:
                            return -1;
                    }
                }
                return -1;
            case 35:
                // Confirmation: subCursor 1 returns to the menu, and subCursor 0 sets state 36.
                if (keyCode == 1) {
                    subCursor = (subCursor + subCount - 1) % subCount;
                } else if (keyCode == 7) {
                    subCursor = (subCursor + 1) % subCount;
                } else if (Clock.isSelect(keyCode)) {
                    subMenu = null;
                    if (subCursor != 1) {
                        uiState = 36;
                    } else {
                        uiState = 33;
                    }
                } else if (Clock.isCancel(keyCode)) {
                    subMenu = null;
                    uiState = 33;
                }
                return -1;
            case 38:
                if (keyCode != -1) {
                    uiState = 33;
                    statusText = null;
                }
                return -1;
            case 39:
                // Choice between two save slots; moving is possible only when at least one slot is
                // already saved. A slot below Clock.savedSlots asks before overwriting; otherwise
                // it saves at once.
                if (keyCode == 1 && Clock.savedSlots > 0) {
                    selIndex = (selIndex + 2 - 1) % 2;
                } else if (keyCode == 7 && Clock.savedSlots > 0) {
                    selIndex = (selIndex + 1) % 2;
                } else if (Clock.isSelect(keyCode)) {
                    if (selIndex < Clock.savedSlots) {
                        subMenu = new String[]{"是", "否", "覆盖进度？"};
                        subCount = 2;
                        subCursor = 1;
                        uiState = 40;
                    } else {
                        saveGame(selIndex);
                        uiState = 38;
                    }
                } else if (Clock.isCancel(keyCode)) {
                    uiState = 33;
                }
                return -1;
            case 40:
                if (keyCode == 1) {
                    subCursor = (subCursor + subCount - 1) % subCount;
                } else if (keyCode == 7) {
                    subCursor = (subCursor + 1) % subCount;
                } else if (Clock.isSelect(keyCode)) {
                    subMenu = null;
                    if (subCursor != 1) {
                        saveGame(selIndex);
                        uiState = 38;
                    } else {
                        uiState = 39;
                    }
                } else if (Clock.isCancel(keyCode)) {
                    subMenu = null;
                    uiState = 39;
                }
                return -1;
            case 41:
                // Script dialog paging, like state 7, but finishing returns to script mode so
                // runScript continues.
                if (keyCode == 4) {
                    if (cursorPos + 2 >= menuCount) {
                        setState(0);
                        dialogLines = null;
                    } else {
                        cursorPos += 2;
                    }
                }
                return -1;
            case 42:
                // Shop entry menu prepared by opcode 31 with three entries. Leaving, or cancel,
                // frees the shop tables.
                if (keyCode == 1) {
                    subCursor = (subCursor + subCount - 1) % subCount;
                } else if (keyCode == 7) {
                    subCursor = (subCursor + 1) % subCount;
                } else {
                    if (!Clock.isCancel(keyCode)) {
                        if (!Clock.isSelect(keyCode)) {
                            return -1;
                        }
                        if (subCursor == 0) {
                            uiState = 43;
                            scrollOffset = 0;
                            selIndex = 0;
                            return -1;
                        }
                        if (subCursor == 1) {
                            loadItemData();
                            cursorPos = 0;
                            scrollOffset = 0;
                            menuCount = player.usedSlots;
                            uiState = 47;
                            return -1;
                        }
                        if (subCursor != 2) {
                            return -1;
                        }
                    }
                    subMenu = null;
                    shopItems = null;
                    shopNames = null;
                    uiState = 1;
                }
                return -1;
            case 43:
                // Buy list with seven visible rows over the shopNames pairs.
                if (keyCode == 1) {
                    if (selIndex >= 1) {
                        --selIndex;
                        if (selIndex < scrollOffset) {
                            scrollOffset = selIndex;
                        }
                    }
                } else if (keyCode == 7) {
                    if (selIndex < shopNames.length / 2 - 1) {
                        ++selIndex;
                        if (selIndex > scrollOffset + 6) {
                            scrollOffset = selIndex - 6;
                        }
                    }
                } else if (Clock.isSelect(keyCode)) {
                    // 进入数量输入界面
                    valueNow = 0;
                    // valueMax holds the total price plus one, so it starts at 1 for a quantity of
                    // 0, and each unit adds or removes the price in bytes 2-3 of the entry.
                    // Example: a price of 30 and two units give valueMax 61, a total of 60.
                    valueMax = 1;
                    cursorPos = 0;
                    menuCount = 3;
                    selLines = new String[]{"数量", "确定", "返回"};
                    uiState = 44;
                } else if (Clock.isCancel(keyCode)) {
                    uiState = 42;
                }
                return -1;
            case 44:
                if (keyCode == 3) {
                    if (cursorPos == 0 && valueNow > 0) {
                        --valueNow;
                        valueMax -= BinaryUtil.getShort(shopItems, selIndex * 5 + 2);
                    }
                } else if (cursorPos == 0 && keyCode == 5) {
                    ++valueNow;
                    valueMax += BinaryUtil.getShort(shopItems, selIndex * 5 + 2);
                } else if (keyCode == 1) {
                    cursorPos = (cursorPos + menuCount - 1) % menuCount;
                } else if (keyCode == 7) {
                    cursorPos = (cursorPos + 1) % menuCount;
                } else if (Clock.isCancel(keyCode)) {
                    selLines = null;
                    uiState = 43;
                } else if (Clock.isSelect(keyCode)) {
                    // Buying needs at least one unit. When the total is above player.gold, state
                    // 46 asks instead of buying.
                    if (cursorPos == 1 && valueNow > 0) {
                        if (valueMax - 1 > player.gold) {
                            uiState = 46;
                        } else {
                            player.addItem(shopItems[selIndex * 5], valueNow);
                            player.gold -= valueMax - 1;
                            selLines = null;
                            uiState = 43;
                        }
                    } else if (cursorPos == 2) {
                        selLines = null;
                        uiState = 43;
                    }
                }
                return -1;
            case 46:
                // Key 10 returns to the quantity dialog, and key 9 sets state 71.
                if (keyCode == 10) {
                    uiState = 44;
                } else if (keyCode == 9) {
                    uiState = 71;
                }
                return -1;
            case 47:
                // Sell list. Cancel drops the item tables that were loaded for it.
                if (Clock.isCancel(keyCode)) {
                    itemDefs = null;
                    itemDescs = null;
                    equippedIndex = null;
                    inventoryIndex = null;
                    slotItem = null;
                    uiState = 42;
                } else if (keyCode == 7) {
                    cursorPos = Math.min(cursorPos + 1, menuCount - 1);
                    if (cursorPos > scrollOffset + 7 - 1) {
                        ++scrollOffset;
                    }
                } else if (keyCode == 1) {
                    cursorPos = Math.max(0, cursorPos - 1);
                    if (cursorPos < scrollOffset) {
                        --scrollOffset;
                    }
                } else if (Clock.isSelect(keyCode)) {
                    // Types 2 and 3 are ignored, and the other types open the sell menu in state
                    // 48.
                    int itemIndex = inventoryIndex[cursorPos] & 255;
                    switch (itemDefs[itemIndex][2]) {
                        case 2:
                        case 3:
                            return -1;
                        case 0:
                        case 1:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            selCount = 2;
                            selIndex = 0;
                            selLines = new String[]{"出售", "返回"};
                            break;
                        default:
                            break;
                    }
                    uiState = 48;
                }
                return -1;
            case 48:
                if (keyCode == 1) {
                    selIndex = (selIndex + selCount - 1) % selCount;
                } else if (keyCode == 7) {
                    selIndex = (selIndex + 1) % selCount;
                } else if (Clock.isCancel(keyCode)) {
                    uiState = 47;
                    selLines = null;
                } else if (Clock.isSelect(keyCode)) {
                    if (selIndex == selCount - 1) {
                        uiState = 47;
                        selLines = null;
                    } else {
                        int itemIndex = inventoryIndex[cursorPos] & 255;
                        switch (itemDefs[itemIndex][2]) {
                            case 2:
                            case 3:
                                return -1;
                            case 0:
                            case 1:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                if (selIndex == 0) {
                                    setupSelectMenu();
                                    uiState = 49;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                return -1;
            case 49:
                // Sell amount works like the discard dialog; confirming pays through sellSlot and
                // reloads the list.
                if (keyCode == 7) {
                    selIndex = (selIndex + 1) % selCount;
                } else if (keyCode == 1) {
                    selIndex = (selIndex + selCount - 1) % selCount;
                } else if (keyCode == 3) {
                    if (selIndex == 0 && valueNow > 1) {
                        --valueNow;
                    }
                } else if (keyCode == 5) {
                    if (selIndex == 0 && valueNow < valueMax) {
                        ++valueNow;
                    }
                } else {
                    if (!Clock.isCancel(keyCode)) {
                        if (!Clock.isSelect(keyCode)) {
                            return -1;
                        }
                        if (selIndex == 1) {
                            sellSlot(valueNow);
                            enterScreen(47, true);
                            return -1;
                        }
                        if (selIndex != 2) {
                            return -1;
                        }
                    }
                    uiState = 47;
                    selLines = null;
                }
                return -1;
            case 59:
                // Map panning; cancel restores the camera view. Each axis scrolls only when the
                // map plus a 50-pixel margin exceeds 320 across or 240 down. The offsets are
                // clamped to -25..size-295 across and -25..size-215 down, so a 400-wide map allows
                // -25..105.
                if (Clock.isCancel(keyCode)) {
                    camera.resetView();
                    uiState = 33;
                    return -1;
                }
                if (camera.mapWidth + 50 > 320) {
                    if (keyCode == 1) {
                        camera.offsetX = Math.max(-25, camera.offsetX - 4);
                        break;
                    }
                    if (keyCode == 7) {
                        camera.offsetX = Math.min(camera.mapWidth - 295, camera.offsetX + 4);
                        break;
                    }
                }
                if (camera.mapHeight + 50 > 240) {
                    if (keyCode == 3) {
                        camera.offsetY = Math.max(-25, camera.offsetY - 6);
                        break;
                    }
                    if (keyCode == 5) {
                        camera.offsetY = Math.min(camera.mapHeight - 215, camera.offsetY + 6);
                        break;
                    }
                }
                // Key 4 centres on the camera target within the same limits, or centres the whole
                // map when it fits.
                if (keyCode == 4) {
                    if (camera.mapHeight + 50 > 240) {
                        camera.offsetY = Math.min(camera.mapHeight - 215, Math.max(-25, camera.targetY - 120));
                    } else {
                        camera.offsetY = (camera.mapHeight - 240) / 2;
                    }
                    if (camera.mapWidth + 50 > 320) {
                        camera.offsetX = Math.min(camera.mapWidth - 295, Math.max(-25, camera.targetX - 160));
                    } else {
                        camera.offsetX = (camera.mapWidth - 320) / 2;
                    }
                    return -1;
                }
                break;
            case 60:
                // The detail view shows six lines at a time, and up and down move by a whole page.
                if (Clock.isCancel(keyCode)) {
                    uiState = 9;
                }
                if (keyCode == 1) {
                    if (subCursor <= 0) {
                        return -1;
                    }
                    subCursor -= 6;
                } else {
                    if (keyCode != 7 || subCursor + 6 >= choiceLines.length) {
                        return -1;
                    }
                    subCursor += 6;
                }
                return -1;
            case 61: {
                // Equipment chooser for item type cursorPos + 3, with three visible rows. With an
                // item equipped, row 0 unequips, row n picks run index n-1, and picking the item
                // already worn just returns. Without one, row n picks run index n. Level failures
                // show statusText in state 62.
                if (Clock.isCancel(keyCode)) {
                    selLines = null;
                    uiState = 11;
                    return -1;
                }
                if (keyCode == 1) {
                    selIndex = Math.max(selIndex - 1, 0);
                    if (selIndex < scrollOffset) {
                        scrollOffset = selIndex;
                    }
                    return -1;
                }
                if (keyCode == 7) {
                    selIndex = Math.min(selIndex + 1, selCount - 1);
                    if (selIndex > scrollOffset + 2) {
                        scrollOffset = selIndex - 2;
                    }
                    return -1;
                }
                if (!Clock.isSelect(keyCode)) {
                    return -1;
                }
                int nextState;
                if ((equippedIndex[cursorPos] & 255) > 0) {
                    if (selIndex == 0) {
                        applyEquipEffects(cursorPos + 3);
                        enterScreen(61, false);
                        nextState = 11;
                    } else if ((equippedIndex[cursorPos] & 255) - 1 != (inventoryIndex[valueNow + selIndex - 1] & 255)) {
                        if (checkLevelRequirement(inventoryIndex[valueNow + selIndex - 1] & 255)) {
                            // Saved before applyEquipEffects clears partySlots[2], for the same
                            // sprite bookkeeping as in equipItem.
                            byte[] worn = partySlots[2];
                            applyEquipEffects(cursorPos + 3);
                            player.equip(valueNow + selIndex - 1, cursorPos + 3);
                            for (int i = 0; i < itemDefs[inventoryIndex[valueNow + selIndex - 1] & 255][0]; i++) {
                                player.addStatClamped(itemDefs[inventoryIndex[valueNow + selIndex - 1] & 255][6 + i * 3],
                                        ((itemDefs[inventoryIndex[valueNow + selIndex - 1] & 255][7 + i * 3] & 255) << 8)
                                                + (itemDefs[inventoryIndex[valueNow + selIndex - 1] & 255][8 + i * 3] & 255));
                            }
                            // Only item type 3 is mirrored into partySlots[2] as a skill slot.
                            if (cursorPos + 3 == 3) {
                                if (worn != null) {
                                    int skillId = Skill.getSpriteId(worn[2] - 1);
                                    boolean shared = false;
                                    for (int j = 0; j < 3; j++) {
                                        if (j != 2 && partySlots[j] != null && partySlots[j][0] == 1
                                                && skillId == Skill.getSpriteId(partySlots[j][2] - 1)) {
                                            shared = true;
                                            break;
                                        }
                                    }
                                    if (!shared) {
                                        pendingLoads.add(skillId);
                                    }
                                }
                                int itemId = inventoryIndex[valueNow + selIndex - 1] & 255;
                                slotItem[2] = inventoryIndex[valueNow + selIndex - 1];
                                slotCharge[2] = 0;
                                partySlots[2] = new byte[7];
                                partySlots[2][0] = 1;
                                partySlots[2][1] = (byte) (valueNow + selIndex - 1 + 1);
                                partySlots[2][2] = (byte) (((itemDefs[itemId][7] & 255) << 8) + (itemDefs[itemId][8] & 255) + 1);
                                partySlots[2][3] = player.slotItems[(valueNow + selIndex - 1) * 2];
                                partySlots[2][5] = 0;
                                partySlots[2][6] = itemDefs[itemId][5];
                                int skillId = Skill.getSpriteId(partySlots[2][2] - 1);
                                if (pendingLoads.contains(skillId)) {
                                    pendingLoads.remove(skillId);
                                } else {
                                    pendingUnloads.add(skillId);
                                }
                            }
                            enterScreen(61, false);
                            nextState = 11;
                        } else {
                            nextState = 62;
                        }
                    } else {
                        nextState = 11;
                    }
                } else {
                    if (selCount == 0) {
                        return -1;
                    }
                    if (checkLevelRequirement(inventoryIndex[valueNow + selIndex] & 255)) {
                        player.equip(valueNow + selIndex, cursorPos + 3);
                        for (int i = 0; i < itemDefs[inventoryIndex[valueNow + selIndex] & 255][0]; i++) {
                            player.addStatClamped(itemDefs[inventoryIndex[valueNow + selIndex] & 255][6 + i * 3],
                                    ((itemDefs[inventoryIndex[valueNow + selIndex] & 255][6 + i * 3 + 1] & 255) << 8)
                                            + (itemDefs[inventoryIndex[valueNow + selIndex] & 255][6 + i * 3 + 2] & 255));
                        }
                        if (cursorPos + 3 == 3) {
                            if (partySlots[2] != null) {
                                int skillId = Skill.getSpriteId(partySlots[2][2] - 1);
                                boolean shared = false;
                                for (int j = 0; j < 3; j++) {
                                    if (j != 2 && partySlots[j] != null && partySlots[j][0] == 1
                                            && skillId == Skill.getSpriteId(partySlots[j][2] - 1)) {
                                        shared = true;
                                        break;
                                    }
                                }
                                if (!shared) {
                                    pendingLoads.add(skillId);
                                }
                            }
                            int itemId = inventoryIndex[valueNow + selIndex] & 255;
                            slotItem[2] = inventoryIndex[valueNow + selIndex];
                            slotCharge[2] = 0;
                            partySlots[2] = new byte[7];
                            partySlots[2][0] = 1;
                            partySlots[2][1] = (byte) (valueNow + selIndex + 1);
                            partySlots[2][2] = (byte) (((itemDefs[itemId][7] & 255) << 8) + (itemDefs[itemId][8] & 255) + 1);
                            partySlots[2][3] = player.slotItems[(valueNow + selIndex) * 2];
                            partySlots[2][5] = 0;
                            partySlots[2][6] = itemDefs[itemId][5];
                            int skillId = Skill.getSpriteId(partySlots[2][2] - 1);
                            if (pendingLoads.contains(skillId)) {
                                pendingLoads.remove(skillId);
                            } else {
                                pendingUnloads.add(skillId);
                            }
                        }
                        enterScreen(61, false);
                        nextState = 11;
                    } else {
                        nextState = 62;
                    }
                }
                uiState = nextState;
                return -1;
            }
            case 62:
                if (keyCode != -1) {
                    uiState = 61;
                    statusText = null;
                }
                return -1;
            case 64:
                // Popup: up and down scroll one line and key 4 closes. Yes/no popups (mode 5)
                // answer with keys 9 and 10 into resultFlag and switch to state 2.
                if (keyCode == 1) {
                    if (cursorPos > 0) {
                        --cursorPos;
                    }
                } else if (keyCode == 7) {
                    // Modes 0, 5 and 6 show four lines per page and the other modes five, matching
                    // the page sizes used in paint.
                    if (cursorPos + (dialogMode != 0 && dialogMode != 6 && dialogMode != 5 ? 5 : 4) < menuCount) {
                        ++cursorPos;
                    }
                } else if (keyCode == 4) {
                    // Opcode 36 sets tickCount to 1000, so key 4 is ignored until the counter
                    // reaches 1020.
                    if (Clock.tickCount < 1020) {
                        return -1;
                    }

                    // Modes 1 and 6 return to script mode, and modes 0 and 2 to free play; the
                    // other modes ignore key 4.
                    if (dialogMode == 1) {
                        setState(0);
                        dialogLines = null;
                    } else if (dialogMode == 2) {
                        setState(1);
                        dialogLines = null;
                        player.state = 0;
                    } else if (dialogMode == 0) {
                        setState(1);
                        dialogLines = null;
                        player.state = 0;
                    } else if (dialogMode == 6) {
                        setState(0);
                        dialogLines = null;
                        player.state = 0;
                    }
                } else if (keyCode == 9) {
                    if (dialogMode != 5) {
                        return -1;
                    }
                    setState(2);
                    dialogLines = null;
                    resultFlag = 0;
                } else if (keyCode != 10 || dialogMode != 5) {
                    return -1;
                } else {
                    setState(2);
                    dialogLines = null;
                    resultFlag = 1;
                }
                return -1;
            case 74:
                // Travel map of five areas: up or left and down or right cycle subCursor. Choosing
                // the area that contains the current stage returns to play, and a locked area
                // shows state 75.
                if (keyCode != 1 && keyCode != 3) {
                    if (keyCode != 7 && keyCode != 5) {
                        if (Clock.isSelect(keyCode)) {
                            for (int i = 0; i < areaIds[subCursor].length; i++) {
                                if (stageId == areaIds[subCursor][i]) {
                                    uiState = 1;
                                    return -1;
                                }
                            }
                            if ((unlockMask & 1 << subCursor) != 0) {
                                player.posX = stageParams[subCursor * 3 + 1];
                                player.posY = stageParams[subCursor * 3 + 2];
                                // Stage 53 travels to 54, and area 3 goes to stage 4 once quest 21
                                // is in state 3; otherwise the area's own stage id is used.
                                // pendingMode 3 is the same value opcode 18 sets after changing
                                // stageId.
                                stageId = stageId == 53 ? 54
                                        : subCursor == 3 && getQuestState(21) == 3 ? 4
                                        : (int) stageParams[subCursor * 3];
                                Clock.pendingMode = 3;
                                return -1;
                            }
                            uiState = 75;
                        } else {
                            if (!Clock.isCancel(keyCode)) {
                                return -1;
                            }
                            uiState = 1;
                        }
                    } else {
                        subCursor = (subCursor + 1) % 5;
                    }
                } else {
                    subCursor = (subCursor + 5 - 1) % 5;
                }
                return -1;
            case 75:
                if (keyCode != -1) {
                    uiState = 74;
                }
                return -1;
            default:
                return -1;
        }
        // Key codes not consumed above are returned to the caller.
        return keyCode;
    }

    // 执行剧情脚本，直到状态改变
    private void runScript() {
        // Interprets script bytes from scriptPos until an opcode changes uiState away from 0. Each
        // opcode reads its operands inline. Java evaluates call arguments left to right, so calls
        // with several operand reads consume them in the order the script lists them.
        while (uiState == 0) {
            switch (script[scriptPos++] & 255) {
                // Creates the player once and reuses it across stages, stores it at the given
                // entity index and marks the start map as visited.
                case 1:
                    if (player == null) {
                        player = new Hero(true);
                    }
                    entities[script[scriptPos++]] = player;
                    visitedMaps.add(startMapId);
                    break;
                case 2:
                    entities[script[scriptPos++]] = new Monster(true);
                    break;
                case 7:
                    focusEntity = entities[script[scriptPos++]];
                    camera.follow(focusEntity.posX, focusEntity.posY);
                    Clock.setMode(2);
                    break;
                case 8:
                    // Operand 69 releases all skills and sets Clock mode 3. Any other operand
                    // becomes uiState, which ends the loop unless it is 0.
                    if (script[scriptPos] == 69) {
                        Skill.releaseAll();
                        Clock.setMode(3);
                    } else {
                        uiState = script[scriptPos];
                    }
                    ++scriptPos;
                    break;
                case 9:
                    // Operands: x and y as big-endian shorts, then the type and parameter bytes.
                    spawnEntity(readScriptShort(), readScriptShort(),
                            script[scriptPos++], script[scriptPos++]);
                    break;
                case 12: {
                    byte target;
                    // A non-negative target sets that entity's script position. A negative one,
                    // -1-i, addresses Npc i and gives it a length-prefixed data block; for
                    // example, -3 selects entity 2.
                    if ((target = script[scriptPos++]) >= 0) {
                        entities[target].scriptPos = readScriptShort();
                        break;
                    }
                    byte dataLength = script[scriptPos++];
                    ((Npc) entities[-1 - target]).data = new byte[dataLength];
                    for (int i = 0; i < dataLength; ++i) {
                        ((Npc) entities[-1 - target]).data[i] = script[scriptPos++];
                    }
                    break;
                }
                case 14: {
                    Npc npc = new Npc(true);
                    entities[script[scriptPos++]] = npc;
                    npc.param = script[scriptPos++];
                    npc.flag = script[scriptPos++];
                    break;
                }
                case 16:
                    // Allocates the entity array. Opcodes 1, 2, 14, 20, 24 and 33 then fill its
                    // entries by index.
                    entities = new Mover[script[scriptPos++]];
                    break;
                case 18:
                    // Changes stage: sets Clock.pendingMode to 3 and switches to free play, which
                    // ends the loop.
                    stageId = script[scriptPos++] & 255;
                    Clock.pendingMode = 3;
                    setState(1);
                    break;
                case 19:
                    // Opens a dialog. The operands are a string index, then a low and a high byte
                    // forming dialogMode.
                    dialogLines = Clock.wrapText("$" + scriptStrings[script[scriptPos++] & 255], 216);
                    dialogMode = script[scriptPos++] & 255;
                    dialogMode |= script[scriptPos++] << 8;
                    cursorPos = 0;
                    menuCount = dialogLines.length;
                    setState(7);
                    break;
                case 20: {
                    Npc npc = new Npc(true);
                    entities[script[scriptPos++]] = npc;
                    npc.posX = BinaryUtil.getShort(script, scriptPos);
                    scriptPos += 2;
                    npc.posY = BinaryUtil.getShort(script, scriptPos);
                    scriptPos += 2;
                    // The parameter byte is multiplied by 8, and state 10 is set directly on the
                    // new Npc.
                    npc.param = script[scriptPos++] * 8;
                    npc.flag = -1;
                    npc.state = 10;
                    break;
                }
                case 21:
                    // Operands are the quest number, then its 2-bit value.
                    setQuestState(script[scriptPos++], script[scriptPos++]);
                    break;
                case 22:
                    spawnAt(script[scriptPos++], script[scriptPos++]);
                    break;
                case 23:
                    player.posX = readScriptShort();
                    player.posY = readScriptShort();
                    break;
                case 24:
                    entities[script[scriptPos++]] = player;
                    visitedMaps.add(startMapId);
                    break;
                case 25:
                    // A negative timer makes drawMessage show the head message centred for 30
                    // frames instead of sliding it in. It applies to whatever message is at the
                    // head.
                    msgTimer = -30;
                    pushMessage(scriptStrings[script[scriptPos++] & 255]);
                    break;
                case 26:
                    setFlag(script[scriptPos++] & 255, script[scriptPos++]);
                    break;
                case 27: {
                    // A count of 0 adds the short value as gold; otherwise the value is an index
                    // into stageItems.
                    byte count = script[scriptPos++];
                    int value = readScriptShort();
                    if (count == 0) {
                        player.gold += value;
                        break;
                    }
                    int itemId = stageItems[value] & 255;
                    player.addItem(itemId, count);
                    break;
                }
                case 28: {
                    byte count = script[scriptPos++];
                    int index = script[scriptPos++] & 255;
                    // A count of -1 removes one each of items 26, 27 and 28 and empties slot 2 and
                    // hand[0]. A count of -2 takes index*1000 gold. Any other count removes that
                    // many of stageItems[index].
                    if (count == -1) {
                        player.takeItem(26, 1);
                        player.takeItem(27, 1);
                        player.takeItem(28, 1);
                        partySlots[2] = null;
                        player.hand[0] = 0;
                        break;
                    }
                    if (count == -2) {
                        player.gold -= index * 1000;
                        break;
                    }
                    player.takeItem(stageItems[index] & 255, count);
                    break;
                }
                case 29:
                    Skill.initPool(script[scriptPos++]);
                    break;
                case 30:
                    dialogLines = Clock.wrapText("$" + scriptStrings[script[scriptPos++] & 255], 216);
                    dialogMode = script[scriptPos++] & 255;
                    dialogMode |= script[scriptPos++] << 8;
                    cursorPos = 0;
                    menuCount = dialogLines.length;
                    if (player != null) {
                        player.onBlocked();
                        player.setNextAction(-1);
                    }
                    setState(41);
                    break;
                case 31: {
                    // 打开商店：读取商品价格与名称
                    byte itemCount = script[scriptPos++];
                    // Opens a shop. The item ids come from the script, then one pass over gs.dat
                    // reads each item's price, extra byte, name and description. That pass matches
                    // only when the ids are in ascending order.
                    shopItems = new byte[itemCount * 5];
                    shopNames = new String[itemCount * 2];
                    for (int i = 0; i < itemCount; ++i) {
                        shopItems[i * 5] = script[scriptPos++];
                    }
                    player.state = 0;
                    try {
                        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/gs.dat"));
                        int total = in.readByte() & 255;
                        int index = 0;
                        for (int i = 0; i < total; ++i) {
                            if (i == (shopItems[index * 5] & 255)) {
                                shopItems[index * 5 + 2] = in.readByte();
                                shopItems[index * 5 + 3] = in.readByte();
                                if (!peaceful) {
                                    // Combat stages sell at one and a half times the stored price;
                                    // for example, 40 becomes 60.
                                    int price = BinaryUtil.getShort(shopItems, index * 5 + 2) * 3 / 2;
                                    shopItems[index * 5 + 2] = (byte) (price >> 8);
                                    shopItems[index * 5 + 3] = (byte) price;
                                }
                                shopItems[index * 5 + 4] = in.readByte();
                                shopNames[index * 2] = in.readUTF();
                                shopNames[index * 2 + 1] = in.readUTF();
                                if (++index == shopNames.length / 2) {
                                    break;
                                }
                            } else {
                                in.skip(3L);
                                in.skip(in.readShort());
                                in.skip(in.readShort());
                            }
                        }
                        in.close();
                        System.gc();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // uiState is not changed here; the three strings and the cursor are prepared
                    // for state 42.
                    subMenu = new String[]{"购买", "出售", "离开"};
                    subCount = 3;
                    subCursor = 0;
                    scrollOffset = 0;
                    break;
                }
                case 33:
                    // Creates the duel monster from its index, variant, stat 0 as a short, then x
                    // and y shorts. State 20 is set directly.
                    duelTarget = new Monster(false);
                    entities[script[scriptPos++]] = duelTarget;
                    duelTarget.variant = script[scriptPos++];
                    duelTarget.setStat(0, readScriptShort());
                    duelTarget.setPosition(readScriptShort(), readScriptShort());
                    duelTarget.state = 20;
                    break;
                case 35:
                    mapTarget = script[scriptPos++];
                    break;
                case 36:
                    // Popup for state 64. dialogMode is a single byte here, and tickCount starts
                    // at 1000 for the close delay.
                    dialogLines = Clock.wrapText("$" + scriptStrings[script[scriptPos++] & 255], 192);
                    dialogMode = script[scriptPos++];
                    cursorPos = 0;
                    menuCount = dialogLines.length;
                    Clock.tickCount = 1000;
                    setState(64);
                    break;
                case 37:
                    Camera.viewMode = script[scriptPos++];
                    break;
                case 38:
                    // Plays a frame animation in state 65 at a screen position, reusing cursorPos
                    // and menuCount as x and y. A stored x of 0 means 33 pixels above the player's
                    // position, and the unused y short is skipped.
                    dialogMode = script[scriptPos++];
                    cursorPos = readScriptShort();
                    if (cursorPos == 0) {
                        player.onBlocked();
                        cursorPos = player.posX - Camera.viewX;
                        menuCount = player.posY - (Camera.viewY + 33);
                        scriptPos += 2;
                    } else {
                        cursorPos -= Camera.viewX;
                        menuCount = readScriptShort() - Camera.viewY;
                    }
                    Clock.tickCount = 1008;
                    uiState = 65;
                    break;
                case 39:
                    // Operands are the respawn stage byte, then x and y shorts.
                    player.respawnStage = script[scriptPos++];
                    player.respawnX = readScriptShort();
                    player.respawnY = readScriptShort();
                    break;
                case 40:
                    spawnEntityFlagged(readScriptShort(), readScriptShort(),
                            script[scriptPos++], script[scriptPos++],
                            script[scriptPos++] & 255);
                    break;
                case 41:
                    // Prepares the travel map: the unlock bits, the map images, and subCursor set
                    // to the area containing stageId, or left unchanged if none does. uiState is
                    // not changed here.
                    unlockMask = script[scriptPos++];
                    loadCursorImages();
                    player.state = 0;
                    findArea:
                    for (int i = 0; i < 5; ++i) {
                        for (int j = 0; j < areaIds[i].length; ++j) {
                            if (stageId == areaIds[i][j]) {
                                subCursor = i;
                                break findArea;
                            }
                        }
                    }
                    scrollOffset = 0;
                    break;
                case 42:
                    Skill.spawnEffect(script[scriptPos++],
                            script[scriptPos++], 0, readScriptShort(),
                            readScriptShort());
                    break;
                case 43:
                    player.state = 0;
                    // Resets the player's state and passes the operand to levelUp.
                    player.levelUp(script[scriptPos++]);
                    break;
                default:
                    break;
            }
        }
    }

    private int readScriptShort() {
        // Reads an unsigned big-endian short and advances scriptPos by two; for example, the bytes
        // 1, 44 give 300.
        return ((script[scriptPos++] & 0xFF) << 8) + (script[scriptPos++] & 0xFF);
    }

    public static int readLabel(int offset) {
        // Same decoding over scriptLabels; only the local offset moves.
        return ((scriptLabels[offset++] & 0xFF) << 8) + (scriptLabels[offset] & 0xFF);
    }

    private void loadImages() {
        // Only entries 1 and 2 are loaded; entry 0 stays null and is not read by the shown drawing
        // code.
        hudIcons = new Image[3];
        for (int i = 1; i < 3; ++i) {
            hudIcons[i] = TileLoader.loadImage(2, i);
        }
    }

    private void loadCursorImages() {
        // Loaded once per stage; clearGame sets them back to null.
        if (mapImage == null) {
            mapImage = TileLoader.loadImage(8, 0);
            mapCursorImage = TileLoader.loadImage(8, 1);
        }
    }

    private void loadMapText() {
        try {
            // 每条记录为两个UTF字符串
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/t.dat"));
            // t.dat holds 28 entries of two UTF strings, one entry per quest. Entries for quests
            // in state 1 or 2 become title and detail pairs in dialogLines, and menuCount holds
            // how many there are.
            IndexSet visible = new IndexSet(28);
            menuCount = 0;
            for (int i = 0; i < 28; ++i) {
                if (getQuestState(i) == 1 || getQuestState(i) == 2) {
                    ++menuCount;
                    visible.add(i);
                }
            }

            dialogLines = new String[menuCount * 2];
            int index = 0;

            for (int j = 0; j < 28; ++j) {
                if (visible.contains(j)) {
                    dialogLines[index * 2] = in.readUTF();
                    dialogLines[index * 2 + 1] = in.readUTF();
                    ++index;
                } else {
                    in.skip(in.readShort());
                    in.skip(in.readShort());
                }
            }

            in.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadItemData() {
        // Loads definitions only for the items the menus can show: inventory, equipment and the
        // item behind each slot. Each distinct id gets one row in itemDefs, in ascending id order,
        // built from g.dat and then gs.dat. equippedIndex, inventoryIndex and slotItem then map
        // back into those rows.
        byte[] ids = player.slotItems;
        int size = player.usedSlots;
        byte[] equipIds = player.hand;
        IndexSet needed = new IndexSet(256);
        int count = 0;

        for (int i = 0; i < size; ++i) {
            int id = ids[i * 2] & 255;
            if (!needed.contains(id)) {
                needed.add(id);
                ++count;
            }
        }

        // hand stores the item id plus one for each of the six equipment types, with 0 meaning
        // empty.
        for (int i = 0; i < 6; ++i) {
            int id;
            if ((id = (equipIds[i] & 255) - 1) >= 0 && !needed.contains(id)) {
                needed.add(id);
                ++count;
            }
        }

        // A kind-0 slot keeps its item id in byte 2, and a kind-1 slot keeps it in byte 3.
        for (int i = 0; i < 3; ++i) {
            if (partySlots[i] != null) {
                int id;
                if (partySlots[i][0] == 0) {
                    id = partySlots[i][2] & 255;
                    if (needed.contains(id)) {
                        continue;
                    }
                } else {
                    if (partySlots[i][0] != 1) {
                        continue;
                    }
                    id = partySlots[i][3] & 255;
                    if (needed.contains(id)) {
                        continue;
                    }
                }
                needed.add(id);
                ++count;
            }
        }

        // Row layout: 0 effect count, 1 requirement count, 2 type, 3-4 price, 5 icon, then three
        // bytes per effect (stat, value high, value low) and two per requirement (level high,
        // level low).
        itemDefs = new byte[count][];
        itemDescs = new String[count * 2];
        byte[] loadedIds = new byte[count];

        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/g.dat"));
            int total = in.readByte() & 255;
            int loaded = 0;

            // g.dat holds a count byte, then for each item the effect count, requirement count,
            // type and the effect and requirement bytes. Unwanted items skip the type byte plus
            // that payload.
            for (int i = 0; i < total; ++i) {
                byte effectCount = in.readByte();
                byte reqCount = in.readByte();
                if (needed.contains(i)) {
                    loadedIds[loaded] = (byte) i;
                    itemDefs[loaded] = new byte[effectCount * 3 + reqCount * 2 + 6];
                    itemDefs[loaded][0] = effectCount;
                    itemDefs[loaded][1] = reqCount;
                    itemDefs[loaded][2] = in.readByte();

                    for (int j = 0; j < effectCount * 3 + reqCount * 2; ++j) {
                        itemDefs[loaded][6 + j] = in.readByte();
                    }

                    ++loaded;
                    if (loaded == itemDefs.length) {
                        break;
                    }
                } else {
                    in.skip(effectCount * 3 + reqCount * 2 + 1);
                }
            }

            in.close();
            System.gc();
            // gs.dat lists items in the same id order. Its count byte is skipped because the total
            // from g.dat is reused.
            DataInputStream textIn = new DataInputStream(getClass().getResourceAsStream("/gs.dat"));
            textIn.skip(1L);
            int filled = 0;

            for (int i = 0; i < total; ++i) {
                if (needed.contains(i)) {
                    itemDefs[filled][3] = textIn.readByte();
                    itemDefs[filled][4] = textIn.readByte();
                    itemDefs[filled][5] = textIn.readByte();
                    itemDescs[filled * 2] = textIn.readUTF();
                    itemDescs[filled * 2 + 1] = textIn.readUTF();
                    ++filled;
                    if (filled == itemDefs.length) {
                        break;
                    }
                } else {
                    textIn.skip(3L);
                    textIn.skip(textIn.readShort());
                    textIn.skip(textIn.readShort());
                }
            }

            textIn.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Stores the row index plus one so that 0 keeps meaning empty. inventoryIndex and slotItem
        // below store the row index itself.
        equippedIndex = new byte[6];

        for (int i = 0; i < 6; ++i) {
            int id;
            if ((id = (equipIds[i] & 255) - 1) >= 0) {
                for (int j = 0; j < loadedIds.length; ++j) {
                    if ((loadedIds[j] & 255) == id) {
                        equippedIndex[i] = (byte) (j + 1);
                    }
                }
            }
        }

        inventoryIndex = new byte[size];

        for (int i = 0; i < size; ++i) {
            int id = ids[i * 2] & 255;
            for (int j = 0; j < loadedIds.length; ++j) {
                if ((loadedIds[j] & 255) == id) {
                    inventoryIndex[i] = (byte) j;
                }
            }
        }

        slotItem = new byte[3];

        for (int i = 0; i < 3; ++i) {
            if (partySlots[i] != null) {
                if (partySlots[i][0] == 0) {
                    int id = partySlots[i][2] & 255;
                    for (int j = 0; j < loadedIds.length; ++j) {
                        if ((loadedIds[j] & 255) == id) {
                            slotItem[i] = (byte) j;
                        }
                    }
                } else if (partySlots[i][0] == 1) {
                    int id = partySlots[i][3] & 255;
                    for (int j = 0; j < loadedIds.length; ++j) {
                        if ((loadedIds[j] & 255) == id) {
                            slotItem[i] = (byte) j;
                        }
                    }
                }
            }
        }
    }

    private void resetLoadedData() {
        // Leaves the status screens: frees their tables and redraws the HUD buffer.
        dialogLines = null;
        choiceLines = null;
        equippedIndex = null;
        inventoryIndex = null;
        // Has to run before hudIcons is set to null below, because it draws from hudIcons[2].
        paintHudBuffer();
        itemDefs = null;
        itemDescs = null;
        hudIcons = null;
        slotItem = null;
        scrollOffset = 0;
        // Combat stages also ask TileLoader to drop unused tiles.
        if (!peaceful) {
            TileLoader.releaseUnused();
        }
    }

    public final void updateFrame() {
        // Advances one frame of the current state. States 1 and 2 step entities and skills, then
        // compact and sort the entity list. Script mode runs the interpreter, and the remaining
        // states only check timers or load data.
        switch (uiState) {
            case 0:
                runScript();
                return;
            case 1:
                messageIndex = -1;
                // Skill slots charge by one per frame, up to 1000.
                for (int i = 0; i < 3; ++i) {
                    if (partySlots[i] != null && partySlots[i][0] == 1) {
                        slotCharge[i] = Math.min(1000, slotCharge[i] + 1);
                    }
                }

                for (int i = 0; i < entities.length; ++i) {
                    if (entities[i] != null) {
                        // In peaceful stages, active entities only step, while entries beyond
                        // entityCount also run their scripts with the step result.
                        if (peaceful) {
                            if (i < entityCount) {
                                entities[i].step();
                            } else {
                                entities[i].runScript(entities[i].step());
                            }
                        } else {
                            entities[i].runScript(entities[i].step());
                            // An entity that reaches state 7 is swapped into the active range at
                            // entityCount.
                            if (entities[i].state == 7) {
                                if (i != entityCount) {
                                    Mover tmp = entities[i];
                                    entities[i] = entities[entityCount];
                                    entities[entityCount] = tmp;
                                }
                                ++entityCount;
                            }
                        }
                    }
                }

                Skill.updateAll();
                // Free play scrolls to the player, while state 2 below centres on focusEntity
                // instead.
                Camera.scrollTo(player.posX, player.posY);
                break;
            case 2:
                for (int i = 0; i < entities.length; ++i) {
                    if (entities[i] != null) {
                        entities[i].runScript(entities[i].step());
                        if (entities[i].state == 7) {
                            if (i != entityCount) {
                                Mover tmp = entities[i];
                                entities[i] = entities[entityCount];
                                entities[entityCount] = tmp;
                            }
                            ++entityCount;
                        }
                    }
                }

                Skill.updateAll();
                Camera.centerOn(focusEntity.posX, focusEntity.posY);
                break;
            case 13:
                // dialogLines is null when the status screen is first shown, so its data is loaded
                // once here and both pending sets are emptied.
                if (dialogLines == null) {
                    cursorPos = 0;
                    scrollOffset = 0;
                    loadMapText();
                    loadItemData();
                    loadImages();
                    pendingLoads.clear();
                    pendingUnloads.clear();
                }
                return;
            case 64:
                // Mode 4 popups return to play, and mode 3 popups to the script, on their own once
                // tickCount passes 1020; the other modes wait for handleKey.
                if (dialogMode == 4) {
                    if (Clock.tickCount > 1020) {
                        setState(1);
                        dialogLines = null;
                        player.state = 0;
                    }
                    return;
                }
                if (dialogMode == 3 && Clock.tickCount > 1020) {
                    setState(0);
                    dialogLines = null;
                }
                return;
            case 65:
                // The animation state ends once tickCount passes 1019; opcode 38 started it at
                // 1008.
                if (Clock.tickCount > 1019) {
                    setState(0);
                }
                return;
            default:
                return;
        }
        removeDeadEntities();
    }

    // 背景与三个标签页
    private void drawBackdrop(Graphics g, int tabIndex) {
        // Draws the menu background and three 80-pixel tabs. The selected tab is drawn taller and
        // in the body colour, so it joins the panel below.
        g.setColor(0);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
        g.setColor(12170098);
        g.fillRect(0, 20, 240, 300);
        g.setColor(9735483);
        g.drawRect(0, 20, 239, 299);
        g.drawRect(1, 21, 237, 297);
        for (int i = 0; i < 3; i++) {
            g.setColor(i == tabIndex ? 9735483 : 6905100);
            g.drawRect(0 + 80 * i, 0, Math.min(239 - 80 * i, 79), 20 + (tabIndex == i ? 1 : 0));
            g.drawRect(1 + 80 * i, 1, Math.min(237 - 80 * i, 77), 18 + (tabIndex == i ? 1 : 0));
            g.setColor(i == tabIndex ? 12170098 : 9735483);
            g.fillRect(2 + 80 * i, 2, Math.min(236 - 80 * i, 76), 18 + (tabIndex == i ? 2 : 0));
            g.setColor(i == tabIndex ? 9735483 : 6905100);
            g.fillRect(2 + 80 * i, 2, 1, 1);
            g.fillRect(Math.min(237, 77 + 80 * i), 2, 1, 1);
        }
        for (int i = 0; i < 3; i++) {
            // Tab labels are 25x13 cuts of hudIcons[1]; unselected tabs take the cut 75 pixels
            // further right.
            TileLoader.drawTransformed(g, hudIcons[1],
                    i * 25 + (i != tabIndex ? 75 : 0), 0, 25, 13, 0, 28 + i * 80, 4);
        }
    }

    private static void drawNumber(Graphics g, int number, int startX, int y) {
        // Draws a number clamped to 0..9999 using 6x8 digits from numberImage, skipping leading
        // zeros. Example 305: the thousands digit is skipped, then 3, 0 and 5 are drawn at 6-pixel
        // steps. A value of 0 draws a single digit.
        if (number > 9999) {
            number = 9999;
        } else if (number < 0) {
            number = 0;
        }
        if (number == 0) {
            TileLoader.drawTransformed(g, numberImage, 0, 0, 6, 8, 0, startX, y);
            return;
        }
        boolean leading = true;
        for (int divisor = 1000; divisor > 0; divisor /= 10) {
            int digit;
            if ((digit = number / divisor) > 0) {
                leading = false;
                TileLoader.drawTransformed(g, numberImage, digit * 6, 0, 6, 8, 0, startX, y);
                number -= digit * divisor;
                startX += 6;
            } else if (!leading) {
                TileLoader.drawTransformed(g, numberImage, digit * 6, 0, 6, 8, 0, startX, y);
                startX += 6;
            }
        }
    }

    public static void drawNumberStyled(Graphics g, int number, int centerX, int y, boolean big) {
        // Draws the negation of number centred on centerX: first the glyph at column 10 of the
        // chosen strip, then the digits with leading zeros skipped, the last digit always drawn.
        // Example: -250 with the 11-pixel strip has 3 digits, so drawing starts at centerX -
        // 4*11/2 = centerX - 22.
        if (number < -99999) {
            number = -99999;
        }
        int value = -number;
        boolean leading = true;
        int dw = big ? 14 : 11;
        int dh = big ? 17 : 11;
        Image digits = big ? goldDigitsAlt : goldDigits;
        int startX = centerX - (countDigits(value) + 1) * dw / 2;
        TileLoader.drawTransformed(g, digits, dw * 10, 0, dw, dh, 0, startX, y);
        int x = startX + dw;
        for (int divisor = 10000; divisor > 0; divisor /= 10) {
            int digit;
            if ((digit = value / divisor) > 0) {
                leading = false;
                TileLoader.drawTransformed(g, digits, digit * dw, 0, dw, dh, 0, x, y);
                value -= digit * divisor;
                x += dw;
            } else if (!leading || divisor == 1) {
                TileLoader.drawTransformed(g, digits, digit * dw, 0, dw, dh, 0, x, y);
                x += dw;
            }
        }
    }

    private static int countDigits(int val) {
        // Digit count for 0..99999; every value up to 9 counts as one digit.
        return (val > 9999) ? 5 :
                (val > 999) ? 4 :
                        (val > 99) ? 3 :
                                (val > 9) ? 2 :
                                        1;
    }

    private void drawStatus(Graphics g, boolean showDetail) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        // The level is shown as queryValue(0) + 1, and the six equipment names come from itemDescs
        // through equippedIndex.
        g.drawString("等级 " + (player.queryValue(0) + 1), 36, 32, 20);
        g.drawString("金钱 " + player.gold, 120, 32, 20);
        g.setColor(13683615);
        g.fillRect(10, 32 + (Clock.lineHeight + 4) * 7, 220, 3 * (4 + Clock.lineHeight) + 4);
        g.setColor(0);
        g.drawString("经验 " + player.queryValue(7) + " / " + player.getUpgradeCost(), 36, 36 + Clock.lineHeight, 20);
        g.drawString("生命 " + player.queryValue(9), 36, 40 + Clock.lineHeight * 2, 20);
        g.drawString("法力 " + player.queryValue(10), 120, 40 + Clock.lineHeight * 2, 20);
        g.drawString("攻击 " + player.queryValue(2), 36, 44 + Clock.lineHeight * 3, 20);
        g.drawString("防御 " + player.queryValue(3), 120, 44 + Clock.lineHeight * 3, 20);
        g.setColor(6839563);
        int equipped = equippedIndex[0] & 255;
        g.drawString(equipped > 0 ? "法宝 " + itemDescs[(equipped - 1) * 2] : "法宝 无", 16, 48 + Clock.lineHeight * 4, 20);
        equipped = equippedIndex[1] & 255;
        g.drawString(equipped > 0 ? "武器 " + itemDescs[(equipped - 1) * 2] : "武器 无", 120, 48 + Clock.lineHeight * 4, 20);
        equipped = equippedIndex[2] & 255;
        g.drawString(equipped > 0 ? "头巾 " + itemDescs[(equipped - 1) * 2] : "头巾 无", 16, 52 + Clock.lineHeight * 5, 20);
        equipped = equippedIndex[3] & 255;
        g.drawString(equipped > 0 ? "道袍 " + itemDescs[(equipped - 1) * 2] : "道袍 无", 120, 52 + Clock.lineHeight * 5, 20);
        equipped = equippedIndex[4] & 255;
        g.drawString(equipped > 0 ? "饰品 " + itemDescs[(equipped - 1) * 2] : "饰品 无", 16, 56 + Clock.lineHeight * 6, 20);
        equipped = equippedIndex[5] & 255;
        g.drawString(equipped > 0 ? "道靴 " + itemDescs[(equipped - 1) * 2] : "道靴 无", 120, 56 + Clock.lineHeight * 6, 20);
        if (showDetail) {
            int selected;
            // selected is the row plus one, so its description is at (selected-1)*2+1 =
            // selected*2-1. For example, selected 3 reads index 5.
            if ((selected = equippedIndex[cursorPos] & 255) > 0) {
                g.drawString(itemDescs[(selected - 1) * 2], 16, 32 + (Clock.lineHeight + 4) * 7 + 4, 20);
                int separator;
                // A '$' in a description splits it over two lines.
                if ((separator = itemDescs[selected * 2 - 1].indexOf(36)) >= 0) {
                    g.drawSubstring(itemDescs[selected * 2 - 1], 0, separator, 16, 32 + (Clock.lineHeight + 4) * 8 + 4, 20);
                    g.drawSubstring(itemDescs[selected * 2 - 1], separator + 1, itemDescs[selected * 2 - 1].length() - 1 - separator, 16, 32 + (Clock.lineHeight + 4) * 9 + 4, 20);
                } else {
                    g.drawString(itemDescs[selected * 2 - 1], 16, 32 + (Clock.lineHeight + 4) * 8 + 4, 20);
                }
            }

            // 选中装备高亮
            g.setColor(0);
            // Highlight cell in the six-slot grid: column cursorPos%2 in 104-pixel steps, and row
            // cursorPos/2.
            g.drawRect(8 + cursorPos % 2 * 208 / 2, 46 + Clock.lineHeight * 4 + cursorPos / 2 * (4 + Clock.lineHeight), 104, Clock.lineHeight + 4);
        }
    }

    private boolean checkLevelRequirement(int itemIndex) {
        // Each requirement is a big-endian level stored after the effect triples. Holding item 18
        // skips the check; otherwise a level below the requirement fails, and statusText shows the
        // required level plus one.
        for (int i = 0; i < itemDefs[itemIndex][1]; ++i) {
            int level = ((itemDefs[itemIndex][6 + itemDefs[itemIndex][0] * 3 + i * 2] & 0xFF) << 8)
                    + (itemDefs[itemIndex][6 + itemDefs[itemIndex][0] * 3 + i * 2 + 1] & 0xFF);
            if (player.countItem(18) <= 0 && player.queryValue(0) < level) {
                statusText = "等级必须达到" + (level + 1);
                return false;
            }
        }

        return true;
    }

    private static void drawFrameCorners(Graphics g, int x, int y, int w, int h) {
        // Draws only the corner brackets, each one third of its side long.
        g.drawLine(x, y, x + w / 3, y);
        g.drawLine(x, y, x, y + h / 3);
        g.drawLine(x + w, y, x + w - w / 3, y);
        g.drawLine(x + w, y, x + w, y + h / 3);
        g.drawLine(x, y + h, x, y + h - h / 3);
        g.drawLine(x, y + h, x + w / 3, y + h);
        g.drawLine(x + w, y + h, x + w - w / 3, y + h);
        g.drawLine(x + w, y + h, x + w, y + h - h / 3);
    }

    private void drawItemPanel(Graphics g, boolean selectable, boolean shopMode) {
        // Draws seven inventory rows from scrollOffset, with arrows when more lie above or below.
        // With selectable set, the cursor row is highlighted and the detail area shows the name,
        // or in shopMode a sell price of a quarter of the stored price, followed by the
        // description.
        int end = Math.min(player.usedSlots, this.scrollOffset + 7);
        g.setClip(0, 0, 240, 320);
        g.setColor(13683615);
        g.fillRect(10, 32 + (Clock.lineHeight + 4) * 7, 220, 3 * (4 + Clock.lineHeight) + 4);
        if (shopMode) {
            g.setColor(255);
            g.drawString("金钱 " + player.gold, 224, 10, 24);
            g.drawString("等级 " + (player.queryValue(0) + 1), 16, 10, 20);
        }
        g.setColor(6839563);

        for (int i = this.scrollOffset; i < end; ++i) {
            int descIndex = inventoryIndex[i] & 255;
            if (selectable && i == cursorPos) {
                g.setColor(255);
            }
            g.drawString(itemDescs[descIndex * 2] + " X" + player.slotCounts[i],
                    120, 32 + (Clock.lineHeight + 4) * (i - this.scrollOffset), 17);
            if (selectable && i == cursorPos) {
                g.setColor(6839563);
            }
        }
        if (this.scrollOffset > 0) {
            Clock.drawArrow(g, 216, 36, 4);
        }

        if (end < player.usedSlots) {
            Clock.drawArrow(g, 216, 32 + (Clock.lineHeight + 4) * 7 - 8, -4);
        }

        if (selectable) {
            int descIndex = inventoryIndex[cursorPos] & 255;
            if (shopMode) {
                byte itemType;
                String text;
                if ((itemType = itemDefs[descIndex][2]) != 2 && itemType != 3) {
                    text = "单价 " + BinaryUtil.getShort(itemDefs[descIndex], 3) / 4;
                } else {
                    text = "不能交易";
                }
                g.drawString(text, 16, 32 + (Clock.lineHeight + 4) * 7 + 4, 20);
            } else {
                g.drawString(itemDescs[descIndex * 2], 16, 32 + (Clock.lineHeight + 4) * 7 + 4, 20);
            }

            int separator;
            if ((separator = itemDescs[descIndex * 2 + 1].indexOf(36)) >= 0) {
                g.drawSubstring(itemDescs[descIndex * 2 + 1], 0, separator, 16,
                        32 + (Clock.lineHeight + 4) * 8 + 4, 20);
                g.drawSubstring(itemDescs[descIndex * 2 + 1], separator + 1, itemDescs[descIndex * 2 + 1].length() - 1 - separator,
                        16, 32 + (Clock.lineHeight + 4) * 9 + 4, 20);
                return;
            }
            g.drawString(itemDescs[descIndex * 2 + 1], 16, 32 + (Clock.lineHeight + 4) * 8 + 4, 20);
        }
    }

    // 快捷键槽位选择框
    private void drawCursorFrame(Graphics g) {
        // Popup for choosing quick slot 0 or 1 in state 25. It shows each bound item's icon and
        // unit count, with a corner frame around selIndex.
        g.setColor(0);
        g.fillRect(83, 141, 74, 37);
        g.setColor(6839563);
        g.drawRect(83, 141, 74, 37);
        g.setColor(16776960);
        g.drawString("*", 101, 147 + (25 - Clock.charWidth) / 2, 17);
        g.drawString("#", 138, 147 + (25 - Clock.charWidth) / 2, 17);
        g.setColor(0);

        for (int i = 0; i < 2; ++i) {
            byte kind;
            if (partySlots[i] != null && ((kind = partySlots[i][0]) == 0 || kind == 1)) {
                byte icon = itemDefs[slotItem[i] & 255][5];
                TileLoader.drawTransformed(g, hudIcons[2], 21 * icon, 0, 21, 21, 0, 91 + i * 37, 149);
                // The count is the bound inventory slot's units, or 0 when the bound position is
                // gone.
                short count = (partySlots[i][1] & 255) > 0 ? player.slotCounts[(partySlots[i][1] & 255) - 1] : (short) 0;
                int width = countDigits(count) * 6;
                g.setClip(0, 0, 240, 320);
                g.fillRect(113 + i * 37 - width, 162, width + 1, 10);
                drawNumber(g, count, 114 + i * 37 - width, 163);
            }
        }

        g.setColor(16776960);
        g.setClip(0, 0, 240, 320);
        drawFrameCorners(g, 87 + selIndex * 37, 145, 29, 29);
    }

    private void paintHudBuffer() {
        // Redraws the three slot icons into hudBuffer at 21-pixel steps. Kind 0 takes the icon
        // from byte 5, and kind 1 from byte 6.
        Graphics g = hudBuffer.getGraphics();

        for (int i = 0; i < 3; ++i) {
            if (partySlots[i] != null) {
                byte icon;
                if ((icon = partySlots[i][0]) == 0) {
                    icon = partySlots[i][5];
                } else if (icon == 1) {
                    icon = partySlots[i][6];
                }

                TileLoader.drawTransformed(g, hudIcons[2], 21 * icon, 0, 21, 21, 0, i * 21, 0);
            }
        }
    }

    public final void updateHudBuffer() {
        // Same as paintHudBuffer, but it loads the icon strip itself, so it does not depend on
        // hudIcons, and it skips slots of other kinds.
        Graphics g = hudBuffer.getGraphics();
        Image image = TileLoader.loadImage(2, 2);

        for (int i = 0; i < 3; ++i) {
            if (partySlots[i] != null) {
                byte icon;
                byte kind;
                if ((kind = partySlots[i][0]) == 0) {
                    icon = partySlots[i][5];
                } else {
                    if (kind != 1) {
                        continue;
                    }
                    icon = partySlots[i][6];
                }

                TileLoader.drawTransformed(g, image, 21 * icon, 0, 21, 21, 0, i * 21, 0);
            }
        }
    }

    private void drawMenuWindow(Graphics g) {
        g.setClip(0, 0, 240, 320);
        // Travel map with a blinking cursor, drawn on three of every eight ticks.
        g.drawImage(mapImage, 32, 60, 20);
        if (Clock.tickCount % 8 > 4) {
            // + binds tighter than &, so the origin is added first and the sum is wrapped to
            // 0..255. For example, a stored -40 gives (32-40)&255 = 248.
            g.drawImage(mapCursorImage, 32 + cursorOffsets[this.subCursor * 2] & 255, 60 + cursorOffsets[this.subCursor * 2 + 1] & 255, 20);
        }

        g.setColor(599357);
        g.drawRect(32, 60, 176, 200);
        g.setColor(4213136);
        g.drawRect(33, 61, 174, 198);
        g.setColor(7769808);
        g.drawRect(34, 62, 172, 196);
        g.setColor(11390924);
        g.drawRect(35, 63, 170, 194);
    }

    private void drawShopPanel(Graphics g) {
        // Buy view: gold, level, the unit price of the selected entry, seven name rows and the
        // split description.
        g.setClip(0, 0, 240, 320);
        g.setColor(13683615);
        g.fillRect(10, 32 + (Clock.lineHeight + 4) * 7, 220, 3 * (4 + Clock.lineHeight) + 4);
        g.setColor(255);
        g.drawString("金钱 " + player.gold, 224, 10, 24);
        g.drawString("等级 " + (player.queryValue(0) + 1), 16, 10, 20);
        g.drawString("单价 " + BinaryUtil.getShort(shopItems, selIndex * 5 + 2), 16,
                32 + (Clock.lineHeight + 4) * 7 + 4, 20);
        g.setColor(6839563);
        int end = Math.min(this.scrollOffset + 7, shopNames.length / 2);

        for (int i = this.scrollOffset; i < end; ++i) {
            if (i == this.selIndex) {
                g.setColor(255);
            }

            g.drawString(shopNames[i * 2], 120, 32 + (Clock.lineHeight + 4) * (i - this.scrollOffset), 17);
            if (i == this.selIndex) {
                g.setColor(6839563);
            }
        }

        if (this.scrollOffset > 0) {
            Clock.drawArrow(g, 216, 36, 4);
        }

        if (end < shopNames.length / 2) {
            Clock.drawArrow(g, 216, 32 + (Clock.lineHeight + 4) * 7 - 8, -4);
        }

        int separator;
        if ((separator = shopNames[selIndex * 2 + 1].indexOf(36)) >= 0) {
            g.drawSubstring(shopNames[selIndex * 2 + 1], 0,
                    separator, 16, 32 + (Clock.lineHeight + 4) * 8 + 4, 20);
            g.drawSubstring(shopNames[selIndex * 2 + 1], separator + 1, shopNames[selIndex * 2 + 1].length() - 1 - separator,
                    16, 32 + (Clock.lineHeight + 4) * 9 + 4, 20);
            return;
        }
        g.drawString(shopNames[selIndex * 2 + 1], 16,
                32 + (Clock.lineHeight + 4) * 8 + 4, 20);
    }

    private void drawDialog(Graphics g, boolean selectable) {
        // Nine title rows from the dialogLines pairs, with the selected row highlighted when
        // selectable is set.
        g.setClip(0, 0, 240, 320);
        g.setColor(13683615);
        g.fillRect(20, 32, 200, 252 - (8 + Clock.lineHeight));
        g.fillRect(20, 288 - (8 + Clock.lineHeight), 200, 8 + Clock.lineHeight);
        g.setColor(6839563);
        if (dialogLines.length > 0) {
            int endIdx = Math.min(this.scrollOffset + 9, dialogLines.length / 2);
            if (this.scrollOffset > 0) {
                Clock.drawArrow(g, 216, 36, 4);
            }

            if (endIdx < dialogLines.length / 2) {
                Clock.drawArrow(g, 216, 32 + (Clock.lineHeight + 4) * 9 - 4, -4);
            }

            g.setClip(0, 0, 240, 320);
            for (int i = this.scrollOffset; i < endIdx; ++i) {
                if (selectable && i == this.cursorPos) {
                    g.setColor(255);
                }

                g.drawString(dialogLines[i * 2], 24, 36 + (i - this.scrollOffset) * (4 + Clock.lineHeight), 20);
                if (selectable && i == this.cursorPos) {
                    g.setColor(6839563);
                }
            }

            if (selectable) {
                g.setColor(255);
                g.drawString("按5键查看详情", 120, 284, 33);
            }
        }
    }

    // 简单列表
    private static void drawMenuList(Graphics g, int sel, int total, String[] items) {
        // Centres a box of total rows vertically, with its top at (316 - total*(lineHeight+4))/2.
        g.setColor(14480602);
        g.fillRect(6, (316 - total * (4 + Clock.lineHeight)) / 2, 228, total * (4 + Clock.lineHeight) + 4);
        g.setColor(6839563);
        g.drawRect(6, (316 - total * (4 + Clock.lineHeight)) / 2, 228, total * (4 + Clock.lineHeight) + 4);
        for (int i = 0; i < total; ++i) {
            if (i == sel) {
                g.setColor(255);
            }

            g.drawString(items[i], 120, (316 - total * (4 + Clock.lineHeight)) / 2 + 4 + i * (4 + Clock.lineHeight), 17);
            if (i == sel) {
                g.setColor(6839563);
            }
        }
    }

    private void drawChoice(Graphics g, boolean withTitle) {
        // Option box. With withTitle set, the element at index subCount is drawn above the options
        // and everything shifts down one row.
        int w = 24 + Clock.charWidth * 5;
        int h = 24 + (Clock.lineHeight + 4) * this.subMenu.length - 4;
        Clock.drawCenteredPanel(g, w, h);
        g.setColor(0);
        g.drawRect((240 - w) / 2, (320 - h) / 2, w, h);
        if (withTitle) {
            g.drawString(this.subMenu[this.subCount], 120, (320 - h) / 2 + 12, 17);
        }
        for (int i = 0; i < this.subCount; ++i) {
            g.drawString(this.subMenu[i], 120,
                    (320 - h) / 2 + 12 + (i + (withTitle ? 1 : 0)) * (Clock.lineHeight + 4), 17);
        }
        g.setColor(6839563);
        int x = 115 - Clock.charWidth;
        int y = (320 - h) / 2 + 10 + (this.subCursor + (withTitle ? 1 : 0)) * (Clock.lineHeight + 4) + Clock.lineHeight / 2;
        g.fillTriangle(x, y, x - 5, y - 5, x - 5, y + 5);
    }

    // 带数量调节的列表
    private void drawSelectList(Graphics g, int sel, int total, boolean hasTitle) {
        // Row 0 shows valueNow at x 157, with left and right arrows only where the value can still
        // change.
        int extra = hasTitle ? 1 : 0;
        g.setColor(14480602);
        g.fillRect(6, (316 - (total + extra) * (4 + Clock.lineHeight)) / 2, 228, (total + extra) * (4 + Clock.lineHeight) + 4);
        g.setColor(6839563);
        g.drawRect(6, (316 - (total + extra) * (4 + Clock.lineHeight)) / 2, 228, (total + extra) * (4 + Clock.lineHeight) + 4);

        for (int i = 0; i < total; ++i) {
            if (i == sel) {
                g.setColor(255);
            }

            g.drawString(selLines[i], 120, (316 - (total + extra) * (4 + Clock.lineHeight)) / 2 + 4 + (i + extra) * (4 + Clock.lineHeight), 17);
            if (i == sel) {
                g.setColor(6839563);
            }
        }

        g.drawString(this.valueNow + "", 157, (316 - (total + extra) * (4 + Clock.lineHeight)) / 2 + 4 + extra * (4 + Clock.lineHeight), 17);
        if (sel == 0) {
            int centerY = (316 - (total + extra) * (4 + Clock.lineHeight)) / 2 + 4 + Clock.lineHeight / 2 + extra * (4 + Clock.lineHeight);
            if (this.valueNow > 1) {
                g.fillTriangle(140, centerY, 144, centerY - 4, 144, centerY + 4);
            }

            if (this.valueNow < this.valueMax) {
                g.fillTriangle(174, centerY, 170, centerY - 4, 170, centerY + 4);
            }
        }
    }

    private static void drawTextBox(Graphics g, String text) {
        g.setColor(14480602);
        g.fillRect(10, 145, 220, 30);
        g.setColor(6839563);
        g.drawRect(10, 145, 220, 30);
        g.setColor(16711680);
        g.drawString(text, 120, 150, 17);
    }

    private static void drawPanel(Graphics g, int width, int height) {
        // Fills a centred panel and clips drawing to it; callers reset the clip to the full
        // 240x320 screen before drawing elsewhere.
        int x = (240 - width) / 2;
        int y = (320 - height) / 2;
        Clock.fillPanel(g, x, y, width, height);
        g.setClip(x, y, width, height);
    }

    // 游戏菜单
    private void drawEquipPanel(Graphics g) {
        // Game menu box with a highlighted bar on cursorPos; row 1 is drawn in red unless it is
        // selected.
        int w = 36 + Clock.charWidth * 4;
        int h = 36 + (Clock.lineHeight + 4) * 6 - 4;
        drawPanel(g, w, h);
        g.setColor(4871330);
        g.fillRect((240 - w) / 2 + 8, (320 - h) / 2 + 6 + 10 + (Clock.lineHeight + 4) * this.cursorPos, w - 16, Clock.lineHeight + 4);
        g.setColor(6839563);
        for (int i = 0; i < 6; ++i) {
            if (i == cursorPos) {
                g.setColor(14480602);
            } else if (i == 1) {
                g.setColor(16711680);
            }
            g.drawString(menuLabels[i],
                    120 - Clock.charWidth * 2, (320 - h) / 2 + 6 + 12 + (Clock.lineHeight + 4) * i, 20);
            if (i == 1 || i == cursorPos) {
                g.setColor(6839563);
            }
        }
    }

    private void drawWorld(Graphics g) {
        // Without a player, the world view is letterboxed with black bars 80 pixels high at the
        // top and bottom.
        camera.draw(g);
        if (player != null) {
            drawPlayerStatus(g);
            return;
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 80);
        g.fillRect(0, 240, 240, 80);
    }

    // 底部状态栏：经验、生命、法力与快捷栏
    private void drawPlayerStatus(Graphics g) {
        // The HUD is skipped while the player is more than 286 pixels below the top of the view.
        if (player.posY - Camera.viewY > 286) {
            return;
        }

        g.setClip(0, 0, 240, 320);
        g.setColor(73297);
        g.fillRect(56, 294, 66, 21);
        g.fillRect(54, 314, 143, 6);
        g.setColor(6068700);
        g.drawRect(57, 295, 63, 8);
        g.drawRect(57, 305, 63, 8);
        g.setColor(4213137);
        g.drawRect(55, 315, 140, 3);
        // Bars are scaled to their widths: experience over the upgrade cost across 137 pixels, and
        // health across 62. Example: 30 of 120 health gives 15 pixels.
        int expWidth = player.queryValue(7) * 137 / player.getUpgradeCost();
        g.setColor(3726361);
        g.drawLine(56, 316, 56 + expWidth, 316);
        g.setColor(1942016);
        g.drawLine(56, 317, 56 + expWidth, 317);
        int hpWidth = 62 * player.queryValue(1) / player.queryValue(9);
        g.setColor(11403264);
        g.fillRect(58, 296, hpWidth, 7);
        g.setColor(15269888);
        g.fillRect(58, 297, hpWidth, 5);
        g.setColor(16732416);
        g.fillRect(58, 298, hpWidth, 2);
        // Mana adds manaRemainder, as thousandths, to queryValue(6) so the bar moves smoothly, and
        // the width is capped at 62 pixels.
        int mpWidth = Math.min((player.queryValue(6) * 1000 + player.manaRemainder) * 62 / player.queryValue(10) / 1000, 62);
        g.setColor(155600);
        g.fillRect(58, 306, mpWidth, 7);
        g.setColor(105471);
        g.fillRect(58, 307, mpWidth, 5);
        g.setColor(1357054);
        g.fillRect(58, 308, mpWidth, 2);
        if (partySlots[2] != null) {
            TileLoader.drawTransformed(g, hudBuffer, 42, 0, 21, 21, 0, 149, 291);
            // Charge bar width is charge*21 divided by the charge time, capped at 21; for example,
            // 50 of 100 gives 10 pixels.
            int chargeWidth = Math.min(21, this.slotCharge[2] * 21 / Skill.getChargeTime(this.partySlots[2][2] - 1));
            g.setColor(3726361);
            g.fillRect(149, 308, chargeWidth, 2);
            g.setColor(1942016);
            g.fillRect(149, 310, chargeWidth, 2);
        } else {
            TileLoader.drawTransformed(g, iconImage, 43, 26, 21, 21, 0, 149, 291);
        }

        for (int i = 0; i < 2; ++i) {
            if (partySlots[i] != null) {
                if (partySlots[i][0] == 0) {
                    int itemPos;
                    short count = (itemPos = partySlots[i][1] & 255) > 0 ? player.slotCounts[itemPos - 1] : (short) 0;
                    TileLoader.drawTransformed(g, hudBuffer, i * 21, 0, 21, 21, 0, 124 + i * 25 * 2, 291);
                    int width = countDigits(count) * 6;
                    g.setColor(0);
                    g.setClip(0, 0, 240, 320);
                    g.fillRect(144 + i * 25 * 2 - width, 302, width + 1, 10);
                    drawNumber(g, count, 145 + i * 25 * 2 - width, 303);
                } else if (partySlots[i][0] == 1) {
                    int itemPos;
                    short count = (itemPos = partySlots[i][1] & 255) > 0 ? player.slotCounts[itemPos - 1] : (short) 0;
                    TileLoader.drawTransformed(g, hudBuffer, i * 21, 0, 21, 21, 0, 124 + i * 25 * 2, 291);
                    int charge = this.slotCharge[i] * 21 / Skill.getChargeTime(this.partySlots[i][2] - 1);
                    g.setClip(0, 0, 240, 320);
                    g.setColor(3726361);
                    g.fillRect(124 + i * 25 * 2, 308, Math.min(21, charge), 2);
                    g.setColor(1942016);
                    g.fillRect(124 + i * 25 * 2, 310, Math.min(21, charge), 2);
                    // The unit count of a skill slot is drawn only once the unclamped charge width
                    // reaches 25.
                    if (charge >= 25) {
                        int width = countDigits(count) * 6;
                        g.setColor(0);
                        g.setClip(0, 0, 240, 320);
                        g.fillRect(144 + i * 25 * 2 - width, 302, width + 1, 10);
                        drawNumber(g, count, 145 + i * 25 * 2 - width, 303);
                    }
                }
            } else {
                g.setColor(2305138);
                TileLoader.fillRect(g, 124 + i * 25 * 2, 291, 21, 21);
            }
        }

        for (int i = 0; i < 3; ++i) {
            TileLoader.drawTransformed(g, iconImage, 41, 0, 25, 25, 0, 122 + i * 25, 289);
        }

        TileLoader.drawTransformed(g, iconImage, 0, 47, 11, 8, 0, 122, 281);
        TileLoader.drawTransformed(g, iconImage, 14, 47, 11, 8, 0, 172, 281);
        TileLoader.drawTransformed(g, iconImage, 27, 47, 11, 8, 0, 147, 281);
        TileLoader.drawTransformed(g, iconImage, 0, 0, 39, 47, 0, 30, 273);
    }

    // 显示物品说明，或与当前装备的属性对比
    private void drawCompare(Graphics g, int slot, int itemIndex, int y) {
        // For type 3, shows the name and description of itemIndex. For types 4..8, shows how
        // health, mana, attack and defence would change if itemIndex replaced the equipped item;
        // an itemIndex of -1 means unequipping.
        if (slot == 3) {
            if (itemIndex >= 0) {
                g.drawString(itemDescs[itemIndex * 2], 16, y, 20);
                int separator;
                if ((separator = itemDescs[itemIndex * 2 + 1].indexOf(36)) >= 0) {
                    g.drawSubstring(itemDescs[itemIndex * 2 + 1], 0, separator, 16, y + 4 + Clock.lineHeight, 20);
                    g.drawSubstring(itemDescs[itemIndex * 2 + 1], separator + 1, itemDescs[itemIndex * 2 + 1].length() - 1 - separator, 16, y + (4 + Clock.lineHeight) * 2, 20);
                    return;
                }
                g.drawString(itemDescs[itemIndex * 2 + 1], 16, y + 4 + Clock.lineHeight, 20);
            }
            return;
        }
        slot -= 3;
        int current = (equippedIndex[slot] & 255) - 1;
        int[] diff = new int[4];
        if (current >= 0) {
            for (int i = 0; i < itemDefs[current][0]; ++i) {
                // Stat bytes are halved before matching, so stat bytes 18 and 19 both count as
                // health. Example: a worn item with attack 10 and a candidate with attack 15 give
                // +5.
                int stat = itemDefs[current][6 + i * 3] / 2;
                int index;
                if (stat == 9) {
                    index = 0;
                } else if (stat == 10) {
                    index = 1;
                } else if (stat == 2) {
                    index = 2;
                } else {
                    if (stat != 3) {
                        continue;
                    }
                    index = 3;
                }
                diff[index] += -((itemDefs[current][7 + i * 3] & 255) << 8) - (itemDefs[current][8 + i * 3] & 255);
            }
        }

        if (itemIndex >= 0) {
            for (int i = 0; i < itemDefs[itemIndex][0]; ++i) {
                int stat = itemDefs[itemIndex][6 + i * 3] / 2;
                int index;
                if (stat == 9) {
                    index = 0;
                } else if (stat == 10) {
                    index = 1;
                } else if (stat == 2) {
                    index = 2;
                } else {
                    if (stat != 3) {
                        continue;
                    }
                    index = 3;
                }
                diff[index] += ((itemDefs[itemIndex][7 + i * 3] & 255) << 8) + (itemDefs[itemIndex][8 + i * 3] & 255);
            }
        }

        g.drawString("与当前值比较：", 16, y, 20);
        g.drawString("生命 " + (diff[0] >= 0 ? "+" : "") + diff[0], 16, y + 4 + Clock.lineHeight, 20);
        g.drawString("法力 " + (diff[1] >= 0 ? "+" : "") + diff[1], 124, y + 4 + Clock.lineHeight, 20);
        g.drawString("攻击 " + (diff[2] >= 0 ? "+" : "") + diff[2], 16, y + (4 + Clock.lineHeight) * 2, 20);
        g.drawString("防御 " + (diff[3] >= 0 ? "+" : "") + diff[3], 124, y + (4 + Clock.lineHeight) * 2, 20);
    }

    private static void drawHudSlots(Graphics g) {
        TileLoader.drawTransformed(g, Clock.hudImage, 0, 0, 14, 12, 0, 224, 306);
        TileLoader.drawTransformed(g, Clock.hudImage, 14, 0, 14, 12, 0, 2, 306);
    }

    public final void paint(Graphics g) {
        // Draws the screen for uiState. The message queue is drawn, and so advanced, only for
        // states up to 7.
        switch (uiState) {
            case 1:
                drawWorld(g);
                // messageIndex picks a script string for a top banner sized to the string's
                // length.
                if (messageIndex >= 0) {
                    Clock.fillPanel(g, 0, 0,
                            (scriptStrings[messageIndex].length() + 1) * Clock.charWidth,
                            Clock.lineHeight + 10);
                    g.setColor(6839563);
                    g.drawString(scriptStrings[messageIndex], Clock.charWidth / 2, 5, 20);
                }
                drawHudSlots(g);
                break;
            case 2:
                drawWorld(g);
                break;
            case 7:
            case 41: {
                camera.draw(g);
                g.setClip(0, 0, 240, 320);
                if (player == null) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 80);
                    g.fillRect(0, 240, 240, 80);
                }
                // Two lines fit in the bottom panel, and cursorPos is the first line shown.
                int dialogHeight = 16 + Clock.lineHeight * 2;
                Clock.fillPanel(g, 0, 320 - dialogHeight, 240, dialogHeight);
                g.setColor(6839563);
                int endIdx = Math.min(this.cursorPos + 2, this.menuCount);

                for (int i = this.cursorPos; i < endIdx; ++i) {
                    Clock.drawText(this.dialogLines[i], 12,
                            330 - dialogHeight + (i - this.cursorPos) * Clock.lineHeight, 16, g);
                }
                // 低8位为头像编号，255表示无头像；第9位表示显示在右侧
                int portrait;
                // For a portrait value p, the frame set is p/8 + 32 and the frame is p%8; for
                // example, p = 19 gives set 34, frame 3.
                if ((portrait = this.dialogMode & 255) != 255) {
                    TileLoader.drawFrame(g, (portrait >>> 3) + 32, portrait & 7, 0,
                            (this.dialogMode & 256) == 0 ? 0 : 240, 320 - dialogHeight,
                            (this.dialogMode & 256) == 0 ? 0 : 1);
                }
                break;
            }
            case 9:
                drawBackdrop(g, 2);
                drawDialog(g, true);
                Clock.drawSoftKeys(g, false, true);
                break;
            case 11:
                drawBackdrop(g, 0);
                drawStatus(g, true);
                Clock.drawSoftKeys(g, true, true);
                break;
            case 13:
                if (cursorPos == 0) {
                    drawBackdrop(g, 0);
                    drawStatus(g, false);
                } else if (cursorPos == 2) {
                    drawBackdrop(g, 2);
                    drawDialog(g, false);
                } else if (cursorPos == 1) {
                    drawBackdrop(g, 1);
                    drawItemPanel(g, false, false);
                }
                Clock.drawSoftKeys(g, true, true);
                break;
            case 17:
                drawBackdrop(g, 1);
                drawItemPanel(g, true, false);
                Clock.drawSoftKeys(g, true, true);
                break;
            case 19:
                drawBackdrop(g, 1);
                drawItemPanel(g, true, false);
                drawMenuList(g, subCursor, subCount, subMenu);
                // For equippable types 4..8, the detail area is replaced by a comparison with the
                // worn item.
                if (subCursor == 0) {
                    int itemIndex = inventoryIndex[cursorPos] & 255;
                    byte itemType;
                    switch (itemType = itemDefs[itemIndex][2]) {
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            g.setColor(13683615);
                            g.fillRect(10, 32 + (Clock.lineHeight + 4) * 7, 220, 3 * (4 + Clock.lineHeight) + 4);
                            g.setColor(6839563);
                            drawCompare(g, itemType, itemIndex, 32 + (Clock.lineHeight + 4) * 7 + 4);
                            break;
                        default:
                            break;
                    }
                }
                Clock.drawSoftKeys(g, true, true);
                break;
            case 21:
                drawBackdrop(g, 1);
                drawItemPanel(g, true, false);
                drawSelectList(g, selIndex, selCount, false);
                Clock.drawSoftKeys(g, true, true);
                break;
            case 23:
                drawBackdrop(g, 1);
                drawItemPanel(g, true, false);
                drawMenuList(g, subCursor, subCount, subMenu);
                drawTextBox(g, statusText);
                Clock.drawSoftKeys(g, true, true);
                break;
            case 25:
                drawBackdrop(g, 1);
                drawItemPanel(g, true, false);
                drawMenuList(g, subCursor, subCount, subMenu);
                drawCursorFrame(g);
                Clock.drawSoftKeys(g, true, true);
                break;
            case 29:
                drawBackdrop(g, 1);
                drawItemPanel(g, true, false);
                drawMenuList(g, subCursor, subCount, subMenu);
                drawTextBox(g, statusText);
                Clock.drawSoftKeys(g, true, true);
                break;
            case 33:
                drawWorld(g);
                drawEquipPanel(g);
                Clock.drawSoftKeys(g, true, true);
                break;
            case 35:
            case 40:
                drawWorld(g);
                drawChoice(g, true);
                Clock.drawSoftKeys(g, true, true);
                break;
            case 38:
                drawWorld(g);
                g.setClip(0, 0, 240, 320);
                drawTextBox(g, statusText);
                Clock.drawSoftKeys(g, true, true);
                break;
            case 39:
                drawWorld(g);
                Clock.drawSaveSlots(g, selIndex);
                Clock.drawSoftKeys(g, true, true);
                break;
            case 42:
                drawWorld(g);
                drawChoice(g, false);
                Clock.drawSoftKeys(g, true, true);
                break;
            case 43:
                drawPanel(g, 240, 320);
                drawShopPanel(g);
                Clock.drawSoftKeys(g, true, true);
                break;
            case 44:
                drawPanel(g, 240, 320);
                drawShopPanel(g);
                drawSelectList(g, cursorPos, menuCount, true);
                // The total is shown in red when it exceeds the player's gold.
                if (valueMax - 1 > player.gold) {
                    g.setColor(16711680);
                } else {
                    g.setColor(0);
                }

                g.drawString("总价", 120, (316 - (menuCount + 1) * (4 + Clock.lineHeight)) / 2 + 4, 17);
                g.drawString(" " + (valueMax - 1), 120 + Clock.charWidth, (316 - (menuCount + 1) * (4 + Clock.lineHeight)) / 2 + 4, 20);
                Clock.drawSoftKeys(g, true, true);
                break;
            case 46: {
                drawPanel(g, 240, 320);
                drawShopPanel(g);
                int boxHeight = 20 + Clock.lineHeight * 4;
                drawPanel(g, 216, boxHeight);
                g.setColor(6839563);
                g.drawString("是", 26, (320 + boxHeight) / 2 - 4, 36);
                g.drawString("否", 214, (320 + boxHeight) / 2 - 4, 40);
                g.setColor(5806580);
                int textY = (320 - boxHeight) / 2 + 8;
                g.drawString("您的金钱不足", 120, textY, 17);
                g.drawString("是否购买？", 120, textY + (4 + Clock.lineHeight), 17);
                break;
            }
            case 47:
                drawPanel(g, 240, 320);
                drawItemPanel(g, true, true);
                Clock.drawSoftKeys(g, true, true);
                break;
            case 48:
                drawPanel(g, 240, 320);
                drawItemPanel(g, true, true);
                drawMenuList(g, selIndex, selCount, selLines);
                Clock.drawSoftKeys(g, true, true);
                break;
            case 49:
                drawPanel(g, 240, 320);
                drawItemPanel(g, true, true);
                drawSelectList(g, selIndex, selCount, false);
                Clock.drawSoftKeys(g, true, true);
                break;
            case 59:
                camera.drawOverlay(g);
                Clock.drawSoftKeys(g, false, true);
                break;
            case 60: {
                drawBackdrop(g, 2);
                g.setClip(0, 0, 240, 320);
                g.setColor(13683615);
                g.fillRect(20, 35, 200, 146);
                int endIdx = Math.min(this.subCursor + 6, this.choiceLines.length);
                g.setColor(6839563);

                for (int i = this.subCursor; i < endIdx; ++i) {
                    Clock.drawText(this.choiceLines[i], 24, 59 + (i - this.subCursor) * 24, 32, g);
                }

                Clock.drawSoftKeys(g, false, true);
                break;
            }
            case 61: {
                drawBackdrop(g, 0);
                drawStatus(g, true);
                g.setColor(12170098);
                g.fillRect(6, 48 + Clock.lineHeight * 4, 228, (4 + Clock.lineHeight) * 6 + 4);
                g.setColor(13683615);
                g.fillRect(10, 32 + (Clock.lineHeight + 4) * 7, 220, 3 * (4 + Clock.lineHeight) + 4);
                g.setColor(6839563);
                g.drawRect(6, 48 + Clock.lineHeight * 4, 228, (4 + Clock.lineHeight) * 6 + 4);
                g.setColor(6839563);
                // Three visible rows. The comparison below uses the same row-to-item mapping as
                // state 61 in handleKey.
                int endIdx = Math.min(this.scrollOffset + 3, this.selCount);
                if (selCount == 0) {
                    g.drawString("<空>", 120, 52 + Clock.lineHeight * 4, 17);
                    Clock.drawSoftKeys(g, false, true);
                    break;
                }

                for (int i = this.scrollOffset; i < endIdx; ++i) {
                    if (i == this.selIndex) {
                        g.setColor(255);
                    }

                    g.drawString(this.selLines[i], 120,
                            52 + Clock.lineHeight * 4 + (i - this.scrollOffset) * (4 + Clock.lineHeight), 17);
                    if (i == this.selIndex) {
                        g.setColor(6839563);
                    }
                }

                if ((equippedIndex[cursorPos] & 255) > 0) {
                    if (selIndex == 0) {
                        drawCompare(g, cursorPos + 3, -1, 32 + (Clock.lineHeight + 4) * 7 + 4);
                    } else {
                        drawCompare(g, cursorPos + 3, inventoryIndex[valueNow + selIndex - 1] & 255, 32 + (Clock.lineHeight + 4) * 7 + 4);
                    }
                } else {
                    drawCompare(g, cursorPos + 3, inventoryIndex[valueNow + selIndex] & 255, 32 + (Clock.lineHeight + 4) * 7 + 4);
                }

                g.setColor(65280);
                if (this.scrollOffset > 0) {
                    Clock.drawArrow(g, 216, 52 + Clock.lineHeight * 4, 4);
                }

                if (endIdx < selCount) {
                    Clock.drawArrow(g, 216, 56 + Clock.lineHeight * 7, -4);
                }

                Clock.drawSoftKeys(g, true, true);
                break;
            }
            case 62:
                drawTextBox(g, statusText);
                Clock.drawSoftKeys(g, true, true);
                break;
            case 64: {
                drawWorld(g);
                int baseHeight;
                int lines;
                // Modes 0, 5 and 6 use a fixed box of 44 + 5*lineHeight that shows four lines: 0
                // and 6 add a heading, and 5 adds the two answer labels at the bottom. The other
                // modes size the box to at most five lines.
                if (dialogMode != 0 && dialogMode != 6 && dialogMode != 5) {
                    int shown = Math.min(5, dialogLines.length);
                    baseHeight = 4 * (shown - 1) + 12 + 16;
                    lines = shown;
                } else {
                    baseHeight = 44;
                    lines = 5;
                }

                int boxHeight = baseHeight + Clock.lineHeight * lines;
                drawPanel(g, 216, boxHeight);
                int textY;
                int pageSize;
                if (dialogMode != 0 && dialogMode != 6) {
                    if (dialogMode == 5) {
                        g.setColor(6839563);
                        g.drawString("是", 26, (320 + boxHeight) / 2 - 4, 36);
                        g.drawString("否", 214, (320 + boxHeight) / 2 - 4, 40);
                        textY = (320 - boxHeight) / 2 + 12;
                        pageSize = 4;
                    } else {
                        textY = (320 - boxHeight) / 2 + 12;
                        pageSize = 5;
                    }
                } else {
                    int titleY = (320 - boxHeight) / 2 + 6;
                    g.setColor(255);
                    g.drawString("新任务", 120, titleY, 17);
                    textY = titleY + (4 + Clock.lineHeight + 6);
                    pageSize = 4;
                }

                int endIdx = Math.min(this.cursorPos + pageSize, this.menuCount);
                g.setColor(6839563);

                for (int i = this.cursorPos; i < endIdx; ++i) {
                    Clock.drawText(this.dialogLines[i], 24, textY + (i - this.cursorPos) * (Clock.lineHeight + 4), 16, g);
                }

                g.setColor(65280);
                if (this.cursorPos > 0) {
                    Clock.drawArrow(g, 120, textY - 6, 4);
                }

                if (endIdx < this.menuCount) {
                    Clock.drawArrow(g, 120, textY + 2 + (4 + Clock.lineHeight) * (dialogMode != 0 && dialogMode != 6 && dialogMode != 5 ? 5 : 4), -4);
                }
                break;
            }
            case 65:
                drawWorld(g);
                // Opcode 38 stored the animation id in dialogMode and its screen x and y in
                // cursorPos and menuCount.
                TileLoader.drawFrame(g, 40, this.dialogMode, Clock.tickCount, this.cursorPos, this.menuCount, 0);
                break;
            case 74:
                drawMenuWindow(g);
                Clock.drawSoftKeys(g, true, true);
                break;
            case 75:
                drawMenuWindow(g);
                drawTextBox(g, "现在不能去");
                Clock.drawSoftKeys(g, true, true);
                break;
            default:
                break;
        }

        // States above 7 hide the message queue, and since only drawMessage moves msgTimer, queued
        // messages wait until a lower state is shown again.
        if (uiState > 7) {
            return;
        }

        drawMessage(g);
    }
}
