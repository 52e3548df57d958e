import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Test;

/** Best times read at the first use of LevelData, which nothing reaches before this test. */
public class BestTimesTest {

    @Test
    public void aShortRecordIsReadAsFarAsItGoesAndTheStoreClosed() throws Exception {
        Phone.start();
        RecordStore store = RecordStore.openRecordStore("times", true);
        byte[] oneLevel = {0, 0, 0, 0, 0, 0, 0x13, (byte) 0x88};
        store.addRecord(oneLevel, 0, oneLevel.length);
        store.closeRecordStore();
        assertEquals(5000, LevelData.bestTimes[0]);
        assertEquals(0, LevelData.bestTimes[1]);
        try {
            store.getNumRecords();
            fail();
        } catch (RecordStoreNotOpenException e) {
        }
    }
}
