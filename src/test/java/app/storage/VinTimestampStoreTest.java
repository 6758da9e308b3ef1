/*
 * Checks that storeVinTimestamps adds to the stored VIN-to-timestamp map rather than replacing it:
 * two single-entry stores after a clear read back as one map holding both.
 */
package app.storage;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VinTimestampStoreTest {

    @Test
    public void keepsEachStoredVinWithItsTimestamp() {
        // INSTANCE is shared, so clearing it first keeps earlier entries out of the comparison.
        VinTimestampStore.INSTANCE.clear();
        VinTimestampStore.INSTANCE.storeVinTimestamps(Collections.singletonMap("VIN1", 100L));
        VinTimestampStore.INSTANCE.storeVinTimestamps(Collections.singletonMap("VIN2", 200L));

        Map<String, Long> expected = new HashMap<>();
        expected.put("VIN1", 100L);
        expected.put("VIN2", 200L);
        assertEquals(expected, VinTimestampStore.INSTANCE.loadVinTimestamps());
    }
}
