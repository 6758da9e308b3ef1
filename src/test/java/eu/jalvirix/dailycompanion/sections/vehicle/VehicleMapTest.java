package eu.jalvirix.dailycompanion.sections.vehicle;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import app.storage.BroadcastSender;
import eu.jalvirix.dailycompanion.AppHost;
import eu.jalvirix.dailycompanion.activity.MainActivity;
import mapstandin.MapStandIn;

/** The last parked position: VehicleMapFragment, opened as the vehicle card opens it, shows it on the map. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class VehicleMapTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void parkedPositionIsShownOnTheMap() {
        MainActivity main = host.start(new Intent(host.app, MainActivity.class));
        host.idle(600);
        Bundle args = new Bundle();
        args.putString("latitude", "45.0703");
        args.putString("longitude", "7.6869");
        args.putString("vehicleName", "Van");
        args.putString("lastLocationDateFormatted", "today");
        BroadcastSender.openSection(main, VehicleMapFragment.class, args);
        host.waitFor(() -> MapStandIn.lastMap() != null && !MapStandIn.lastMap().markers().isEmpty());

        List<Marker> markers = MapStandIn.lastMap().markers();
        assertEquals(1, markers.size());
        assertEquals(45.0703, markers.get(0).getPosition().latitude, 1e-4);
        assertEquals(7.6869, markers.get(0).getPosition().longitude, 1e-4);
        assertEquals(com.dorvera.businessup.R.drawable.map_marker, MapStandIn.lastMap().icon(markers.get(0)));
        CameraPosition camera = MapStandIn.lastMap().camera();
        assertEquals(15f, camera.zoom, 0);
        assertEquals(45.0703, camera.target.latitude, 1e-4);
    }
}
