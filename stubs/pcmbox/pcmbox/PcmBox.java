// Stand-in for the vehicle's telematics box (the PCM) behind the gateway library, a device these
// machines lack: a bonded Bluetooth device that plays the box's side over Robolectric's shadow
// Bluetooth socket streams, answering the gateway's requests from a small state (a user and its
// auth token, a few applications, publish and subscribe sockets), and that wakes up over BLE.
package pcmbox;

import standin.StandInSocketShadow;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import com.dorvera.ecghttpoverbt.ECGHttpOverBT.ECGGenericBody;
import com.dorvera.ecghttpoverbt.ECGHttpOverBT.ECGHttpOverBTRequest;
import com.dorvera.ecghttpoverbt.ECGHttpOverBT.ECGHttpOverBTResponse;
import com.dorvera.ecghttpoverbt.ECGHttpOverBT.ECGRequestType;
import com.dorvera.ecghttpoverbt.ECGHttpOverBT.ECGResponseType;
import com.dorvera.ecgpcmstatus.ECGPcmStatus.ECGApplication;
import com.dorvera.ecgpcmstatus.ECGPcmStatus.ECGApplicationList;
import com.dorvera.ecgpcmstatus.ECGPcmStatus.ECGApplicationStatus;
import com.google.protobuf.Any;
import com.google.protobuf.ByteString;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

public final class PcmBox {
    public static final String NAME = "PCM-4711";
    public static final String AUTH_HEADER = "X-ExComGw-Auth-Token";

    public final BluetoothDevice device;
    public final String username = "driver";
    public final String password = "secret";
    /** The token of the logged-in user, null when nobody is. */
    public volatile String token;
    public final Map<String, ECGApplication> applications = new ConcurrentHashMap<>();
    /** Open web sockets: ID to service name. */
    public final Map<Integer, String> publishSockets = new ConcurrentHashMap<>();
    public final Map<Integer, String> subscribeSockets = new ConcurrentHashMap<>();
    /** What was published, as "service:data". */
    public final List<String> published = new CopyOnWriteArrayList<>();

    private final Application app;
    private final Map<Integer, Integer> subscribeRequestIDs = new ConcurrentHashMap<>();
    private int nextSocketID = 1;
    private Thread thread;
    private volatile OutputStream toApp;

    /** A bonded, named box beside an enabled adapter, with the permissions the gateway needs. */
    public PcmBox(Application app) {
        this.app = app;
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(NAME);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setCreatedBond(true);
        shadowOf(adapter).setBondedDevices(Set.of(device));
        addApplication("/apps/fleet", "fleet", true, ECGApplicationStatus.RUNNING, "1.2.0");
        addApplication("/apps/eco", "eco", true, ECGApplicationStatus.NOT_RUNNING, "0.9.1");
        addApplication("/apps/old", "old", false, ECGApplicationStatus.UNKNOWN, "0.1.0");
    }

    private void addApplication(String path, String id, boolean installed, ECGApplicationStatus status, String version) {
        applications.put(path, ECGApplication.newBuilder().setPathName(path).setIdName(id).setIsInstalled(installed)
                .setStatus(status).setVersion(version).build());
    }

    /** Answers the first socket the app connects, on a thread of its own, until [stop]. */
    public void start() {
        thread = new Thread(() -> {
            try {
                BluetoothSocket socket = StandInSocketShadow.CONNECTED.take();
                ShadowBluetoothSocket ss = shadowOf(socket);
                InputStream fromApp = ss.getOutputStreamSink();
                toApp = ss.getInputStreamFeeder();
                while (!Thread.currentThread().isInterrupted()) {
                    // Polled: a pipe whose last writer thread ended throws on a blocking read.
                    if (fromApp.available() == 0) {
                        Thread.sleep(2);
                        continue;
                    }
                    answer(ECGHttpOverBTRequest.parseDelimitedFrom(fromApp));
                }
            } catch (InterruptedException | IOException | JSONException e) {
                // stopped, or the app closed the socket
            }
        }, "pcm-box");
        thread.start();
    }

    public void stop() throws Exception {
        thread.interrupt();
        thread.join(2000);
        if (toApp != null) toApp.close();
    }

    private synchronized void send(ECGHttpOverBTResponse.Builder response) throws IOException {
        response.build().writeDelimitedTo(toApp);
        toApp.flush();
    }

    private static ECGHttpOverBTResponse.Builder status(ECGHttpOverBTRequest request, int code, String message) {
        return ECGHttpOverBTResponse.newBuilder().setRequestIdentifier(request.getRequestIdentifier())
                .setType(ECGResponseType.HTTP_RESPONSE).setStatusCode(code).setStatusMessage(message);
    }

    private void answer(ECGHttpOverBTRequest request) throws IOException, JSONException {
        ECGRequestType type = request.getType();
        if (type == ECGRequestType.SOCKET_CLOSE_REQUEST) {
            publishSockets.remove(request.getWsIdentifier());
            subscribeSockets.remove(request.getWsIdentifier());
            send(status(request, 200, "OK"));
        } else if ((type == ECGRequestType.STP_PUBLISH_REQUEST || type == ECGRequestType.CUSTOM_PUBLISH_REQUEST)
                && request.getWsIdentifier() > 0) {
            publish(request);
        } else if (type == ECGRequestType.STP_PUBLISH_REQUEST || type == ECGRequestType.CUSTOM_PUBLISH_REQUEST) {
            int id = nextSocketID++;
            publishSockets.put(id, request.getService());
            send(status(request, 200, "OK").setType(ECGResponseType.STP_PUBLISH_RESPONSE).setWsIdentifier(id));
        } else if (type == ECGRequestType.STP_SUBSCRIBE_REQUEST || type == ECGRequestType.CUSTOM_SUBSCRIBE_REQUEST) {
            int id = nextSocketID++;
            subscribeSockets.put(id, request.getService());
            subscribeRequestIDs.put(id, request.getRequestIdentifier());
            send(status(request, 200, "OK").setType(ECGResponseType.STP_SUBSCRIBE_RESPONSE).setWsIdentifier(id));
        } else {
            http(request);
        }
    }

    /** Records the data and pushes it on each subscribe socket of the same service. */
    private void publish(ECGHttpOverBTRequest request) throws IOException {
        String service = publishSockets.get(request.getWsIdentifier());
        if (service == null) {
            send(status(request, 404, "No such socket"));
            return;
        }
        published.add(service + ":" + request.getBody().toStringUtf8());
        send(status(request, 200, "OK"));
        push(service, request.getBody().toByteArray());
    }

    /** Pushes [data] as a frame on each subscribe socket of [service]. */
    public void push(String service, byte[] data) throws IOException {
        for (Map.Entry<Integer, String> socket : subscribeSockets.entrySet()) {
            if (socket.getValue().equals(service)) {
                send(ECGHttpOverBTResponse.newBuilder().setRequestIdentifier(subscribeRequestIDs.get(socket.getKey()))
                        .setWsIdentifier(socket.getKey()).setType(ECGResponseType.WS_MESSAGE).setStatusCode(200)
                        .setBody(ByteString.copyFrom(data)));
            }
        }
    }

    private void http(ECGHttpOverBTRequest request) throws IOException, JSONException {
        URI uri = URI.create(request.getUrl());
        String path = uri.getPath();
        boolean authorized = token != null && token.equals(request.getHeadersMap().get(AUTH_HEADER));
        if (uri.getPort() != 2020) {
            // the box's gateway listens on port 2020 only
            send(status(request, 502, "Bad Gateway"));
        } else if (path.equals("/pcmstatus/applist")) {
            String query = uri.getQuery();
            ByteString body;
            if (query != null && query.startsWith("pathName=")) {
                ECGApplication found = applications.get(query.substring("pathName=".length()));
                body = (found != null ? found : ECGApplication.getDefaultInstance()).toByteString();
            } else {
                body = ECGApplicationList.newBuilder().putAllList(applications).build().toByteString();
            }
            send(status(request, 200, "OK").setBody(Any.pack(ECGGenericBody.newBuilder().setBody(body).build()).toByteString()));
        } else if (path.equals("/ExComGw/login")) {
            JSONObject login = new JSONObject(request.getBody().toStringUtf8());
            if (username.equals(login.optString("username")) && password.equals(login.optString("password"))) {
                token = UUID.randomUUID().toString();
                send(status(request, 200, "OK").putHeaders(AUTH_HEADER, token));
            } else {
                send(status(request, 401, "Unauthorized"));
            }
        } else if (path.equals("/ExComGw/logout") && authorized) {
            token = null;
            send(status(request, 200, "OK"));
        } else if (path.equals("/ExComGw/denyCapabilities") && authorized) {
            String json = "[{\"application\":\"fleet\",\"capabilities\":[\"gps\",\"can\"]},{\"application\":\"eco\",\"capabilities\":[]}]";
            send(status(request, 200, "OK").putHeaders("Content-Type", "application/json")
                    .setBody(ByteString.copyFromUtf8(json)));
        } else if (path.startsWith("/ExComGw/")) {
            send(status(request, 401, "Unauthorized"));
        } else if (path.equals("/") || path.equals("/index.html")) {
            send(status(request, 200, "OK").putHeaders("Content-Type", "text/html; charset=UTF-8")
                    .setBody(ByteString.copyFrom("<html><body>PCM " + NAME + "</body></html>", StandardCharsets.UTF_8)));
        } else {
            send(status(request, 404, "Not Found"));
        }
    }

    /** Accepts the pending pairing: the system's bond broadcast once the app asked to bond. */
    public void acceptPairing() throws InterruptedException {
        for (int i = 0; i < 500 && device.getBondState() != BluetoothDevice.BOND_BONDED; i++) Thread.sleep(10);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
    }

    /** Wakes up: advertises to the app's BLE scan, then accepts its GATT connection. */
    public void advertise() throws InterruptedException {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        for (int i = 0; i < 500 && shadowOf(scanner).getScanCallbacks().isEmpty(); i++) Thread.sleep(10);
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
            callback.onScanResult(0, new ScanResult(device, null, -40, TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis())));
        }
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }
}
