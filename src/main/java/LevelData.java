/*
 * Keeps the best completion time of each level in the selected pack, and opens level resources. On
 * class load, a static block reads record 1 of the "times" record store as longs into bestTimes.
 * recordTime updates an entry when the new time is faster and writes the whole array back as one
 * record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public class LevelData {

    /**
     * Used both to size bestTimes at class load and to build resource names, so changing it later
     * leaves bestTimes at its first length.
     */
    public static int selectedPack = 0;

    // levels in each pack; level n of pack p is the resource /levels/p_n
    public static int[] levelCounts = {3};

    // best time of each level in ms, 0 while there is none
    public static long[] bestTimes = new long[levelCounts[selectedPack]];

    static {
        try {
            RecordStore store = RecordStore.openRecordStore("times", true);
            try {
                if (store.getNumRecords() > 0) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                    for (int i = 0; i < bestTimes.length; i++) {
                        // If the record holds fewer longs than the array, readLong throws and the
                        // catch below stops loading; entries already read keep their values and
                        // the rest stay 0.
                        bestTimes[i] = in.readLong();
                    }
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    public static InputStream openLevel(int level) {
        // For example, pack 0 and level 2 give "/levels/0_2"; getResourceAsStream returns null
        // when no such resource exists.
        return LevelData.class.getResourceAsStream("/levels/" + selectedPack + "_" + level);
    }

    public static boolean recordTime(long time, int level) {
        // A 0 entry counts as no time, so any time beats it, while an equal time is not a record:
        // with a best of 5000, 6000 returns false and 4000 returns true.
        if (bestTimes[level] != 0 && bestTimes[level] <= time) {
            return false;
        }
        // The array is updated before the write, so a failed write still leaves the new best in
        // memory and returns true.
        bestTimes[level] = time;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < bestTimes.length; i++) {
                out.writeLong(bestTimes[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("times", true);
            try {
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return true;
    }
}
