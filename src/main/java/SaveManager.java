/*
 * Persists the game in two MIDP record stores that each hold a single record: "config.ns" holds
 * twelve profile and menu bytes, and "game.ns" holds a fixed 10240-byte image of the map,
 * campaign, settings and both unit lists. saveConfig and saveGame place values at fixed offsets
 * with the little-endian write helpers and pass the array to saveRecord. loadConfig and loadGame
 * read the same offsets back from what loadRecord returns. saveGame writes the config first.
 * loadGame loads the map before anything else, because its later phase and enemy-count adjustments
 * depend on the map number. resetSave and saveProgress wrap these calls for a lost stage and for
 * the end of a stage.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class SaveManager {
    GameContext game;
    /**
     * Shared 10240-byte array that loadRecord fills and returns, so each load replaces the data a
     * caller received from an earlier one.
     */
    byte[] buffer;
    int bufferSize;
    byte flag;

    public SaveManager(GameContext game) {
        buffer = new byte[10240];
        this.game = game;
    }

    /**
     * Stores value little-endian in data[index..index+3], low byte first; for 0x12345678 the bytes
     * are 0x78, 0x56, 0x34 and 0x12. index+3 must be inside the array.
     */
    void writeInt(int value, byte[] data, int index) {
        data[index] = (byte) (value & 0xff);
        data[index + 1] = (byte) ((value & 0xff00) >> 8);
        data[index + 2] = (byte) ((value & 0xff0000) >> 16);
        data[index + 3] = (byte) ((value & 0xff000000) >> 24);
    }

    /**
     * Rebuilds a little-endian int from four bytes, masking each with 0xff so a negative byte
     * doesn't spread its sign. The result is ORed with value, and every caller here passes 0. The
     * bytes 0x10, 0x27, 0, 0 give 10000.
     */
    int readInt(int value, byte[] data, int index) {
        return value | (data[index] & 0xff) | ((data[index + 1] & 0xff) << 8) | ((data[index + 2] & 0xff) << 16) | ((data[index + 3] & 0xff) << 24);
    }

    /**
     * Writes the three low bytes of the value's int promotion, low byte first, into
     * data[index..index+2]. A negative short sign-extends, so -1 writes 0xff into all three.
     */
    void writeShort(short value, byte[] data, int index) {
        data[index] = (byte) (value & 0xff);
        data[index + 1] = (byte) ((value & 0xff00) >> 8);
        data[index + 2] = (byte) ((value & 0xff0000) >> 16);
    }

    /**
     * Reads three bytes, but the cast to short keeps only the low two, so the third byte never
     * affects the result; the bytes 0x34, 0x12, x give 0x1234.
     */
    short readShort(short value, byte[] data, int index) {
        return (short) (value | (data[index] & 0xff) | ((data[index + 1] & 0xff) << 8) | ((data[index + 2] & 0xff) << 16));
    }

    /**
     * Writes the byte into data[index]. data[index+1] gets the second byte of its int promotion:
     * 0xff for a negative value, 0 otherwise.
     */
    void writeByte(byte value, byte[] data, int index) {
        data[index] = (byte) (value & 0xff);
        data[index + 1] = (byte) ((value & 0xff00) >> 8);
    }

    /**
     * Only data[index] survives the cast to byte; the byte at index+1 is shifted out.
     */
    byte readByte(byte value, byte[] data, int index) {
        return (byte) (value | (data[index] & 0xff) | ((data[index + 1] & 0xff) << 8));
    }

    /**
     * Only the first length bytes are stored. Any exception is printed and the result is false; the
     * store is closed either way.
     */
    boolean saveRecord(byte[] data, String storeName, int length) {
        RecordStore store = null;
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            // Copies the first length bytes through the stream into a fresh array, so the stored
            // record is exactly length bytes even when data is larger.
            dataOut.write(data, 0, length);
            byte bytes[] = byteOut.toByteArray();
            // Passing true creates the store if it is missing. RMS record ids start at 1, so a
            // store that already has records gets its first record overwritten and an empty store
            // gets its first record added, keeping one record per store.
            store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, bytes, 0, bytes.length);
            } else {
                store.addRecord(bytes, 0, bytes.length);
            }
            dataOut.close();
            byteOut.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    byte[] loadRecord(String storeName) {
        byte record[] = null;
        ByteArrayInputStream byteIn = null;
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            // Runs over all 10240 bytes before the read. Bytes past the end of a shorter record
            // hold whatever fillBytes leaves, not data from an earlier load.
            GraphicsUtil.fillBytes(buffer, 0, 10240);
            // An empty store, including one the open above has just created, is closed and yields
            // null. The catch below still returns the buffer, so null means only that there is no
            // record.
            if (store.getNumRecords() > 0) {
                record = store.getRecord(1);
            } else {
                store.closeRecordStore();
                byteIn = null;
                return null;
            }
            byteIn = new ByteArrayInputStream(record);
            DataInputStream dataIn = new DataInputStream(byteIn);
            // available() on a ByteArrayInputStream is the record's length, so the whole record is
            // copied to the start of the buffer.
            dataIn.read(buffer, 0, dataIn.available());
            dataIn.close();
            byteIn.close();
            store.closeRecordStore();
            byteIn = null;
        } catch (Exception e) {
        }
        record = null;
        return buffer;
    }

    /**
     * Opening the store creates it if it is missing. When storeName holds no records, "game.ns" is
     * deleted whatever storeName names.
     */
    boolean hasRecord(String storeName) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() > 0) {
                store.closeRecordStore();
                return true;
            }
            store.closeRecordStore();
            RecordStore.deleteRecordStore("game.ns");
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Deletes the game save, and with it the stage a lost stage continues from, but not the
     * config; speed and volume go back to 0, and the other profile fields are written back as
     * they are in memory.
     */
    void resetSave() {
        try {
            if (hasRecord("game.ns")) {
                RecordStore.deleteRecordStore("game.ns");
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        game.campaign.lastStage = 0;
        // speed and volume are the main menu's settings (MenuState): one value under two names
        game.menu.menuState.speed = 0;
        game.menu.menuState.volume = 0;
        saveConfig();
    }

    /**
     * Layout: 0 rank, 1 level, 2 difficulty, 3 mode, 4 lives, 6 sound, 7 chapter, 9 speed, 10
     * volume, 11 vibrate. Bytes 5 and 8 are always 1 and loadConfig never reads them. Each value is
     * cut to a byte, so it must fit -128..127.
     */
    void saveConfig() {
        byte[] config = new byte[12];
        config[0] = (byte)game.settings.profile.rank;
        config[1] = (byte)game.settings.profile.level;
        config[2] = (byte)game.settings.profile.difficulty;
        config[3] = (byte)game.settings.profile.mode;
        config[4] = (byte)game.settings.profile.lives;
        config[5] = 1;
        // Sound is stored as 1 or 0, and loadConfig treats any nonzero byte as enabled.
        if (game.settings.isSoundEnabled()) {
            config[6] = 1;
        } else {
            config[6] = 0;
        }
        config[7] = (byte)game.settings.profile.chapter;
        config[8] = 1;
        config[9] = (byte)game.menu.menuState.speed;
        config[10] = (byte)game.menu.menuState.volume;
        config[11] = (byte)game.menu.menuState.vibrateOn;
        saveRecord(config, "config.ns", 12);
    }

    /**
     * Restores the config bytes from loadRecord's shared buffer, skipping bytes 5 and 8, then
     * applies two values derived from them. It returns false, with nothing changed, when no config
     * record exists yet.
     */
    boolean loadConfig() {
        byte[] config = loadRecord("config.ns");
        if (config == null) {
            return false;
        } else {
            game.settings.profile.rank = config[0];
            game.settings.profile.level = config[1];
            game.settings.profile.difficulty = config[2];
            game.settings.profile.mode = config[3];
            game.settings.profile.lives = config[4];
            if (config[6] == 0) {
                game.settings.setSoundEnabled(false);
            } else {
                game.settings.setSoundEnabled(true);
            }
            game.settings.profile.chapter = config[7];
            game.menu.menuState.speed = config[9];
            game.menu.menuState.volume = config[10];
            game.menu.menuState.vibrateOn = config[11];
            // The frame delay drops by 30 per difficulty step: difficulty 0 gives 90, 1 gives 60
            // and 2 gives 30.
            game.setFrameDelay((3 - game.settings.profile.difficulty) * 30);
            // Sound volume is rank times 20; for example, rank 3 gives 60.
            game.sound.setVolume(game.settings.profile.rank * 20);
            return true;
        }
    }

    /**
     * Builds a 10240-byte image, zero wherever nothing is written, and stores it as "game.ns"; the
     * result is saveRecord's. Offsets: 0 mode, 2 map, 3 mission, 50..58 supplies, ammo and fuel,
     * 100 key maps, 300 key values, 2348 display mode, 2800 slot rows, 3100..3126 score, turn,
     * cursor, selection and flags, 3200 player units, 4300 enemy units, 9300 enemy leader.
     */
    boolean saveGame() {
        byte data[] = new byte[10240];
        saveConfig();
        // In mode 10 the battle type goes into the mode slot instead, and loadGame later passes
        // that value to setMode.
        if (game.getMode() == 10) {
            writeShort((short) game.getBattleType(), data, 0);
        } else {
            writeShort((short) game.getMode(), data, 0);
        }
        data[2] = (byte) game.map.getNumber();
        data[3] = (byte) game.campaign.mission;
        data[50] = GraphicsUtil.booleanToByte(game.campaign.getSupply(0));
        data[51] = GraphicsUtil.booleanToByte(game.campaign.getSupply(1));
        data[55] = GraphicsUtil.booleanToByte(game.campaign.ammo[0]);
        data[56] = GraphicsUtil.booleanToByte(game.campaign.ammo[1]);
        data[57] = GraphicsUtil.booleanToByte(game.campaign.ammo[2]);
        data[58] = GraphicsUtil.booleanToByte(game.campaign.fuel);
        int i = 0;
        // Twelve key maps of ten bytes each fill offsets 100..219; for example, map 3 entry 4
        // lands at 134.
        for (i = 0; i < 12; ++i) {
            for (int j = 0; j < 10; ++j) {
                data[i * 10 + 100 + j] = (byte) game.settings.getKeyMap(i)[j];
            }
        }

        // 1024 key values start at 300 with a stride of 2. The last starts at 2346, and the
        // display mode is written after them at 2348.
        for (i = 0; i < 1024; ++i) {
            writeShort((short) game.settings.getKeyValue(i), data, i * 2 + 300);
        }

        writeShort((short) game.settings.getDisplayMode(), data, 2348);
        // Twelve rows of nine values, 18 bytes per row; row 2 value 3 starts at 2800 + 36 + 6 =
        // 2842.
        for (i = 0; i < 12; ++i) {
            for (int k = 0; k < 9; ++k) {
                writeShort((short) game.settings.getSlotRow(i)[k], data, 2800 + i * 18 + k * 2);
            }
        }

        // The score is written at both 3100 and 3123. loadGame reads 3100 and then 3123, so the
        // copy at 3123 is the one that stays.
        writeInt(game.playerUnits.getScore(), data, 3100);
        writeShort((short) game.map.getTurn(), data, 3104);
        writeInt(game.map.getCursor().x, data, 3106);
        writeInt(game.map.getCursor().y, data, 3110);
        writeInt(game.map.getSelection().x, data, 3114);
        writeInt(game.map.getSelection().y, data, 3118);
        data[3122] = GraphicsUtil.booleanToByte(game.map.getFlags());
        writeInt(game.playerUnits.getScore(), data, 3123);
        // Each player unit gets a 100-byte record from 3200: type +0, x +1, y +5, action +9, level
        // +10, hp +11, ten stats from +15, ten max stats from +55, done +95 and flagB +96. Unit
        // 2's hp is at 3411. Eleven records fit before 4300, where the enemy records begin.
        for (i = 0; i < game.playerUnits.getCount(); ++i) {
            data[i * 100 + 3200] = (byte) game.playerUnits.getUnit(i).type;
            writeInt(game.playerUnits.getUnit(i).position.x, data, i * 100 + 3201);
            writeInt(game.playerUnits.getUnit(i).position.y, data, i * 100 + 3205);
            data[i * 100 + 3209] = (byte) game.playerUnits.getUnit(i).action;
            data[i * 100 + 3210] = (byte) game.playerUnits.getUnit(i).level;
            writeInt(game.playerUnits.getUnit(i).hp, data, i * 100 + 3211);
            for (int j = 0; j < 10; ++j) {
                writeInt(game.playerUnits.getStat(i, j), data, i * 100 + 3215 + j * 4);
            }

            for (int j = 0; j < 10; ++j) {
                writeInt(game.playerUnits.getMaxStat(i, j), data, i * 100 + 3255 + j * 4);
            }

            data[i * 100 + 3295] = GraphicsUtil.booleanToByte(game.playerUnits.getUnit(i).done);
            data[i * 100 + 3296] = GraphicsUtil.booleanToByte(game.playerUnits.getUnit(i).flagB);
        }

        // Enemy records use the same 100-byte layout from 4300; fifty fit before the leader byte,
        // since 4300 + 50 * 100 = 9300.
        for (i = 0; i < game.enemyUnits.getCount(); ++i) {
            data[i * 100 + 4300] = (byte) game.enemyUnits.getUnit(i).type;
            writeInt(game.enemyUnits.getUnit(i).position.x, data, i * 100 + 4301);
            writeInt(game.enemyUnits.getUnit(i).position.y, data, i * 100 + 4305);
            data[i * 100 + 4309] = (byte) game.enemyUnits.getUnit(i).action;
            data[i * 100 + 4310] = (byte) game.enemyUnits.getUnit(i).level;
            writeInt(game.enemyUnits.getUnit(i).hp, data, i * 100 + 4311);
            for (int j = 0; j < 10; ++j) {
                writeInt(game.enemyUnits.getStat(i, j), data, i * 100 + 4315 + j * 4);
            }

            for (int j = 0; j < 10; ++j) {
                writeInt(game.enemyUnits.getMaxStat(i, j), data, i * 100 + 4355 + j * 4);
            }

            data[i * 100 + 4395] = GraphicsUtil.booleanToByte(game.enemyUnits.getUnit(i).done);
            data[i * 100 + 4396] = GraphicsUtil.booleanToByte(game.enemyUnits.getUnit(i).flagB);
        }

        data[9300] = (byte) game.enemyUnits.getLeader();
        // All 10240 bytes are stored, so the record's length doesn't depend on how many units
        // exist.
        return saveRecord(data, "game.ns", 10240);
    }

    /**
     * Restores the fields saveGame wrote, in an order that matters: the map goes first, because
     * the adjustments below depend on its number, and the mode goes last. It returns false, with
     * nothing changed, when "game.ns" has no record.
     */
    boolean loadGame() {
        Point point = new Point();
        byte data[] = loadRecord("game.ns");
        if (data == null) {
            return false;
        } else {
            game.map.load(data[2]);
            game.campaign.setMission(data[3]);
            game.campaign.setSupply(0, GraphicsUtil.toBoolean(data[50]));
            game.campaign.setSupply(1, GraphicsUtil.toBoolean(data[51]));
            game.campaign.setAmmo(0, GraphicsUtil.toBoolean(data[55]));
            game.campaign.setAmmo(1, GraphicsUtil.toBoolean(data[56]));
            game.campaign.setAmmo(2, GraphicsUtil.toBoolean(data[57]));
            game.campaign.fuel = GraphicsUtil.toBoolean(data[58]);
            game.settings.loadOptions(data);
            game.playerUnits.setScore(readInt(0, data, 3100));
            game.map.setTurn(readShort((short) 0, data, 3104));
            game.map.setCursor(readInt(0, data, 3106), readInt(0, data, 3110));
            point.x = readInt(0, data, 3114);
            point.y = readInt(0, data, 3118);
            game.map.setSelection(point);
            game.map.setFlags(GraphicsUtil.toBoolean(data[3122]));
            game.playerUnits.setScore(readInt(0, data, 3123));
            // The campaign is reset and then given back the phase it holds after the reset. The
            // enemy list is cleared before the per-map adjustments, so those read the count that
            // clearUnits leaves.
            game.campaign.reset();
            game.campaign.setPhase(game.campaign.getPhase());
            game.enemyUnits.clearUnits();
            // Maps 4, 5, 10 and 13 set the phase to the player count plus 1 and drop one enemy
            // from the count; maps 8, 16 and 17 add 2 and drop 2. The player count used is the one
            // still in memory, because the saved units are loaded only afterwards.
            if (game.map.getNumber() == 4 || game.map.getNumber() == 5 || game.map.getNumber() == 10 || game.map.getNumber() == 13) {
                game.campaign.setPhase(game.playerUnits.getCount() + 1);
                game.enemyUnits.setCount(game.enemyUnits.getCount() - 1);
            } else if (game.map.getNumber() == 8 || game.map.getNumber() == 16 || game.map.getNumber() == 17) {
                game.campaign.setPhase(game.playerUnits.getCount() + 2);
                game.enemyUnits.setCount(game.enemyUnits.getCount() - 2);
            }
            game.playerUnits.loadUnits(data);
            game.enemyUnits.loadUnits(data);
            game.enemyUnits.setLeader(data[9300]);
            // Set after all other state is restored; in mode 10 this value is the battle type that
            // saveGame stored.
            game.setMode(readShort((short) 0, data, 0));

            return true;
        }
    }

    // The save at the end of a stage keeps the stage a lost game continues from.
    boolean saveProgress() {
        game.campaign.lastStage = game.map.getNumber();
        return saveGame();
    }

}
