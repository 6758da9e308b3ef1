package app.media.listview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static eu.jalvirix.dailycompanion.AppHost.await;

import com.belvanor.radiosdk.DDCConnectionListener;
import com.belvanor.radiosdk.RadioConfigs;
import com.dralelix.sdk.core.DQManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import eu.jalvirix.dailycompanion.AppHost;
import standin.UnitStandIn;

/**
 * The radio's list-view protocol as app.media.listview's RadioManager speaks it over the radio SDK,
 * against the radio's stand-in: a band's station list is read and a station played, and the USB
 * stick is browsed and a track played.
 */
@RunWith(RobolectricTestRunner.class)
public class ListViewProtocolTest {
    /** The last arguments of each AudioListener callback, by method name. */
    private final Map<String, Object[]> calls = new ConcurrentHashMap<>();
    private UnitStandIn radio;
    private com.belvanor.radiosdk.RadioManager sdk;

    /**
     * The SDK tells its connection listeners of the hang-up one by one, 100 ms apart, and would tell
     * a listener added meanwhile too: the radio is gone once a listener added last was told.
     */
    @After
    public void tearDown() throws InterruptedException {
        if (radio == null) return;
        Map<String, Object[]> last = new ConcurrentHashMap<>();
        sdk.addListener((DDCConnectionListener) listener(last));
        radio.close();
        await(() -> last.containsKey("onDisconnection"));
        Thread.sleep(150);
    }

    @Test
    public void bandStationListIsReadAndAStationPlays() throws Exception {
        RadioListViewManager tuner = connect().stationListController;
        await(() -> tuner.frequencies != null && tuner.frequencies.size() == 411);
        tuner.createListView("FM");
        tuner.searchListView(0, 100, "FM|A", "FM");
        await(() -> tuner.getStations("FM").size() == 6);
        MediaItemInfo news = tuner.getStations("FM").get(1);
        assertEquals("NEWS 24", news.getName());
        assertEquals(91300, news.frequency);
        assertEquals(1, news.genre);
        await(() -> Integer.valueOf(6).equals(arg("onTotalItemsChanged")));

        tuner.useListItem(news.getSecondaryName());
        await(() -> Double.valueOf(91300).equals(arg("onFrequencyChanged")) && ((String) arg("onRdsChanged")).startsWith("NEWS 24\0"));
    }

    @Test
    public void usbStickIsBrowsedAndATrackPlays() throws Exception {
        ListViewController usb = connect().mediaListController;
        usb.createListView();
        usb.search(0, 25, "Media|1");
        await(() -> usb.getStore().getEntries().size() == 4);
        ListEntry artist = usb.getStore().getEntries().get(2);
        assertEquals("Van Ness", artist.getTitle());
        assertTrue("an artist is a folder", artist.getFlagged());

        usb.search(0, 25, artist.getSubtitle());
        await(() -> usb.getStore().getEntries().size() == 3 && !usb.getStore().getEntries().get(2).getFlagged());
        usb.useItem(usb.getStore().getEntries().get(2).getSubtitle());
        await(() -> calls.containsKey("onMediaMetadataChanged") && "Last Delivery".equals(arg("onMediaMetadataChanged")));
        assertArrayEquals(new Object[] {"Last Delivery", "Van Ness", "Night Shift", "Pop", "Van Ness", "Van Ness"}, calls.get("onMediaMetadataChanged"));
        await(() -> Double.valueOf(3).equals(arg("onPlaybackChanged")) && "00:02:56".equals(arg("onMediaTotalTrackTimeChanged")));
    }

    /** A folder id longer than the frames' 100 bytes reaches the radio whole, in the search and in the play. */
    @Test
    public void aLongUsbIdIsSearchedAndPlayed() throws Exception {
        ListViewController usb = connect().mediaListController;
        usb.createListView();
        String folder = "Media|0" + ",0".repeat(50);
        usb.search(0, 25, folder);
        await(() -> usb.getStore().getEntries().size() == 6);
        ListEntry track = usb.getStore().getEntries().get(2);
        assertEquals("Cargo Blues", track.getTitle());
        assertEquals(folder + ",2", track.getSubtitle());
        usb.useItem(track.getSubtitle());
        await(() -> "Cargo Blues".equals(arg("onMediaMetadataChanged")));
    }

    private Object arg(String callback) {
        Object[] args = calls.get(callback);
        return args == null ? null : args[0];
    }

    /** The radio stand-in and the SDK connected to it, and app.media.listview's controllers on it. */
    private RadioManager connect() throws Exception {
        com.belvanor.radiosdk.RadioManager.setContext(RuntimeEnvironment.getApplication());
        radio = AppHost.registerRadio(RuntimeEnvironment.getApplication(), RadioConfigs.getTimestamp("config_255"));
        sdk = com.belvanor.radiosdk.RadioManager.getInstance(2000);
        DQManager.MAIN_INSTANCE.setListener(sdk);
        // it starts connecting as the app starts it, also after an earlier test's failed connection
        sdk.scheduleConnect();
        Object listener = listener(calls);
        // The SDK's subscribers are taken once it has told its listeners of the connection.
        sdk.addListener((DDCConnectionListener) listener);
        await(() -> calls.containsKey("onConnection"));
        return new RadioManager((AudioListener) listener);
    }

    /** An AudioListener and connection listener that records each callback's arguments in {@code calls}. */
    private static Object listener(Map<String, Object[]> calls) {
        return Proxy.newProxyInstance(ListViewProtocolTest.class.getClassLoader(), new Class<?>[] {AudioListener.class, DDCConnectionListener.class},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class)
                        return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "listener";
                    calls.put(method.getName(), args == null ? new Object[0] : args);
                    return null;
                });
    }
}
