package mapstandin;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.IInterface;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IMapViewDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for Google Maps' renderer, which comes with the Play services app on a phone and is
 * not here (tests and the start only). The served play-services-maps 17.0.0 asks its creator
 * lookup (com.google.android.gms.maps.internal.zzbz, a name of 17.0.0 exactly) for a creator and
 * takes a static one when it is set: install() sets it to a proxy, so MapsInitializer,
 * CameraUpdateFactory, BitmapDescriptorFactory and MapView run their own code down to
 * onMapReady(new GoogleMap(stand-in map)). Each object of the renderer (creator, map view, map,
 * marker, polyline, projection, UI settings, camera and bitmap factories) is a proxy handled by one
 * instance of this class: setX stores, getX/isX gives back what was stored, the rest gives
 * 0/false/null; the map's async delivery, markers, polylines, camera moves, projection, marker
 * identity and click, map loaded and camera idle have real code. Nothing is drawn: a map view is an
 * empty FrameLayout in a plain land colour. Lenient where the renderer is strict (no "map size 0"
 * error, no location permission check).
 */
public final class MapStandIn implements InvocationHandler {
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    private static final List<MapStandIn> maps = new CopyOnWriteArrayList<>();
    private static final AtomicInteger ids = new AtomicInteger();

    private final Class<?> type;
    private final Object proxy;
    /** The map a marker, polyline, projection or map view belongs to; a map's own is itself. */
    private final MapStandIn map;
    private final int id = ids.incrementAndGet();
    private final Map<String, Object> values = Collections.synchronizedMap(new HashMap<>());
    private final List<MapStandIn> markers = new CopyOnWriteArrayList<>();
    private final List<MapStandIn> polylines = new CopyOnWriteArrayList<>();
    private volatile CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private View view;
    private boolean loaded;
    /** "m" for a marker, "pl" for a polyline: the start of its id. */
    private String prefix = "";

    private MapStandIn(Class<?> type, MapStandIn map) {
        this.type = type;
        this.map = map == null && type == IGoogleMapDelegate.class ? this : map;
        proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this);
    }

    /** Sets the library's creator to the stand-in; call before the first MapView.onCreate. */
    public static void install() {
        Field creator = creatorField();
        setStatic(creator, new MapStandIn(creator.getType(), null).proxy);
    }

    /** Clears the library's creator again (library statics outlive a test in one sandbox). */
    public static void uninstall() {
        setStatic(creatorField(), null);
        maps.clear();
    }

    /** The maps made since install(), oldest first. */
    public static List<MapStandIn> maps() {
        return new ArrayList<>(maps);
    }

    /** The map made last, or null when none was made. */
    public static MapStandIn lastMap() {
        return maps.isEmpty() ? null : maps.get(maps.size() - 1);
    }

    /** The markers on this map now (added, not removed or cleared), in the order they came. */
    public List<Marker> markers() {
        List<Marker> list = new ArrayList<>();
        for (MapStandIn m : markers) list.add(wrap(Marker.class, m));
        return list;
    }

    /** The polylines on this map now, in the order they came. */
    public List<Polyline> polylines() {
        List<Polyline> list = new ArrayList<>();
        for (MapStandIn p : polylines) list.add(wrap(Polyline.class, p));
        return list;
    }

    /** The public object (Marker, Polyline) over a stand-in's proxy, as GoogleMap makes it. */
    private static <T> T wrap(Class<T> type, MapStandIn delegate) {
        try {
            return type.cast(type.getConstructors()[0].newInstance(delegate.proxy));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public CameraPosition camera() {
        return camera;
    }

    /**
     * What a marker's icon was made from: a resource id (Integer), a Bitmap, an asset, file or path
     * name (String), a hue (Float), or "defaultMarker"; null when it has none.
     */
    public Object icon(Marker marker) {
        return record(marker).values.get("Icon");
    }

    /**
     * The user taps the marker: the map's marker-click listener gets it; when none is set or it
     * returns false, the camera centres on the marker and its info window shows. Returns whether
     * the listener took the click.
     */
    public boolean click(Marker marker) {
        MapStandIn m = record(marker);
        Object listener = values.get("OnMarkerClickListener");
        if (listener != null && (Boolean) fire(listener, "zza", m.proxy)) return true;
        m.values.put("InfoWindowShown", true);
        moveTo(new Move("newLatLng", new Object[]{marker.getPosition()}));
        return false;
    }

    private MapStandIn record(Marker marker) {
        for (MapStandIn m : markers) if (("m" + m.id).equals(marker.getId())) return m;
        throw new IllegalArgumentException("not on this map: " + marker.getId());
    }

    @Override
    public Object invoke(Object self, Method method, Object[] args) {
        String name = method.getName();
        Object[] a = args == null ? new Object[0] : args;
        Class<?> r = method.getReturnType();
        if (method.getDeclaringClass() == Object.class) {
            return name.equals("equals") ? self == a[0] : name.equals("hashCode") ? (Object) id : type.getSimpleName() + "#" + id;
        }
        if (r == IMapViewDelegate.class) return mapView((Context) ObjectWrapper.unwrap((IObjectWrapper) a[0]), (GoogleMapOptions) a[1]);
        if (type == ICameraUpdateFactoryDelegate.class) return ObjectWrapper.wrap(new Move(name, a));
        if (r == IObjectWrapper.class && map == null) return ObjectWrapper.wrap(a.length == 0 ? "defaultMarker" : a[0]);
        if (type == IMapViewDelegate.class && name.equals("getView")) return ObjectWrapper.wrap(map.view);
        if (type == IMapViewDelegate.class && name.equals("getMap")) return map.proxy;
        if (type == IProjectionDelegate.class) return project(name, a);
        switch (type == IGoogleMapDelegate.class || type == IMapViewDelegate.class ? name : "") {
            case "getMapAsync":
                map.main(() -> {
                    fire(a[0], "zza", map.proxy);
                    if (!map.loaded) map.idle();
                    map.loaded = true;
                });
                return null;
            case "addMarker":
                return map.add(markers, r, a[0], "m");
            case "addPolyline":
                return map.add(polylines, r, a[0], "pl");
            case "clear":
                markers.clear();
                polylines.clear();
                return null;
            case "getCameraPosition":
                return camera;
            case "getMinZoomLevel":
                return MIN_ZOOM;
            case "getMaxZoomLevel":
                return MAX_ZOOM;
            case "getProjection":
                MapStandIn projection = new MapStandIn(IProjectionDelegate.class, this);
                projection.camera = camera;
                return projection.proxy;
            case "moveCamera":
            case "animateCamera":
            case "animateCameraWithCallback":
            case "animateCameraWithDurationAndCallback":
                moveTo((Move) ObjectWrapper.unwrap((IObjectWrapper) a[0]));
                if (a.length > 1 && a[a.length - 1] != null) fire(a[a.length - 1], "onFinish");
                return null;
            case "setOnMapLoadedCallback":
                values.put("OnMapLoadedCallback", a[0]);
                main(() -> {
                    Object callback = values.remove("OnMapLoadedCallback");
                    if (callback != null) fire(callback, "onMapLoaded");
                });
                return null;
            default:
        }
        if (map != null && map != this) {
            switch (name) {
                case "remove":
                    map.markers.remove(this);
                    map.polylines.remove(this);
                    return null;
                case "getId":
                    return prefix + id;
                case "zzj":
                    if (a.length == 0) return id;
                    break;
                case "zzg":
                    values.put("Icon", ObjectWrapper.unwrap((IObjectWrapper) a[0]));
                    return null;
                case "zze":
                    values.put("Tag", a[0]);
                    return null;
                case "zzk":
                    return values.getOrDefault("Tag", ObjectWrapper.wrap(null));
                case "showInfoWindow":
                case "hideInfoWindow":
                    values.put("InfoWindowShown", name.startsWith("show"));
                    return null;
                default:
            }
            if (a.length == 1 && r == boolean.class && method.getParameterTypes()[0] == type) return a[0] == self;
        }
        return generic(name, a, r);
    }

    /** setX stores, getX/isX gives it back, an object of the renderer is made once, the rest is 0/false/null. */
    private Object generic(String name, Object[] a, Class<?> r) {
        if (name.startsWith("set") && a.length > 0) {
            values.put(name.substring(3), a.length == 1 ? a[0] : a.clone());
            return zero(r);
        }
        String key = name.startsWith("get") ? name.substring(3) : name.startsWith("is") ? name.substring(2) : name;
        if (a.length == 0 && values.containsKey(key)) return values.get(key);
        if (a.length == 0 && r.isInterface() && IInterface.class.isAssignableFrom(r)) {
            Object made = new MapStandIn(r, map).proxy;
            values.put(key, made);
            return made;
        }
        return zero(r);
    }

    private static Object zero(Class<?> r) {
        if (r == boolean.class) return false;
        if (r == int.class) return 0;
        if (r == float.class) return 0f;
        if (r == long.class) return 0L;
        if (r == double.class) return 0d;
        return null;
    }

    private Object mapView(Context context, GoogleMapOptions options) {
        MapStandIn mapView = new MapStandIn(IMapViewDelegate.class, new MapStandIn(IGoogleMapDelegate.class, null));
        mapView.map.view = new FrameLayout(context);
        mapView.map.view.setBackgroundColor(0xFFE5E3DF);
        if (options != null && options.getCamera() != null) mapView.map.camera = options.getCamera();
        maps.add(mapView.map);
        return mapView.proxy;
    }

    /** A marker or polyline of this map, with the values of its options. */
    private Object add(List<MapStandIn> list, Class<?> type, Object options, String prefix) {
        MapStandIn made = new MapStandIn(type, this);
        made.prefix = prefix;
        for (Method getter : options.getClass().getMethods()) {
            String name = getter.getName();
            if (getter.getParameterCount() > 0 || getter.getDeclaringClass() == Object.class || !Modifier.isPublic(getter.getModifiers())) continue;
            String key = name.startsWith("get") ? name.substring(3) : name.startsWith("is") ? name.substring(2) : null;
            if (key == null) continue;
            Object value = call(getter, options);
            made.values.put(key, value instanceof BitmapDescriptor ? ObjectWrapper.unwrap(((BitmapDescriptor) value).zzb()) : value);
        }
        list.add(made);
        return made.proxy;
    }

    private void moveTo(Move move) {
        CameraPosition c = camera;
        LatLng target = c.target;
        float zoom = c.zoom;
        Object[] a = move.args;
        switch (move.name) {
            case "newCameraPosition":
                CameraPosition p = (CameraPosition) a[0];
                target = p.target;
                zoom = p.zoom;
                break;
            case "newLatLng":
                target = (LatLng) a[0];
                break;
            case "newLatLngZoom":
                target = (LatLng) a[0];
                zoom = (Float) a[1];
                break;
            case "zoomIn":
                zoom += 1;
                break;
            case "zoomOut":
                zoom -= 1;
                break;
            case "zoomTo":
                zoom = (Float) a[0];
                break;
            case "zoomBy":
            case "zoomByWithFocus":
                zoom += (Float) a[0];
                break;
            case "scrollBy":
                Point centre = toScreen(c, target);
                target = fromScreen(c, centre.x + (Float) a[0], centre.y + (Float) a[1]);
                break;
            case "newLatLngBounds":
            case "newLatLngBoundsWithSize":
                LatLngBounds bounds = (LatLngBounds) a[0];
                boolean sized = a.length == 4;
                int padding = (Integer) a[sized ? 3 : 1];
                double width = (sized ? (Integer) a[1] : size()[0]) - 2 * padding;
                double height = (sized ? (Integer) a[2] : size()[1]) - 2 * padding;
                double dx = worldX(bounds.northeast.longitude) - worldX(bounds.southwest.longitude);
                double dy = worldY(bounds.southwest.latitude) - worldY(bounds.northeast.latitude);
                if (dx < 0) dx += 1;
                double scale = Math.min(width / Math.max(dx, 1e-9), height / Math.max(dy, 1e-9)) / tile();
                target = bounds.getCenter();
                zoom = (float) (Math.log(scale) / Math.log(2));
                break;
            default:
                throw new UnsupportedOperationException(move.name);
        }
        camera = new CameraPosition(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)), c.tilt, c.bearing);
        idle();
    }

    /** Tells the camera-idle listener, after the move, on the main thread. */
    private void idle() {
        main(() -> {
            Object listener = values.get("OnCameraIdleListener");
            if (listener != null) fire(listener, "onCameraIdle");
        });
    }

    // The projection: Web Mercator, the world 256 dp wide at zoom 0, centred on the camera.

    private Object project(String name, Object[] a) {
        switch (name) {
            case "toScreenLocation":
                return ObjectWrapper.wrap(map.toScreen(camera, (LatLng) a[0]));
            case "fromScreenLocation":
                Point p = (Point) ObjectWrapper.unwrap((IObjectWrapper) a[0]);
                return map.fromScreen(camera, p.x, p.y);
            case "getVisibleRegion":
                int[] size = map.size();
                LatLng nearLeft = map.fromScreen(camera, 0, size[1]);
                LatLng nearRight = map.fromScreen(camera, size[0], size[1]);
                LatLng farLeft = map.fromScreen(camera, 0, 0);
                LatLng farRight = map.fromScreen(camera, size[0], 0);
                return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
            default:
                return generic(name, a, Object.class);
        }
    }

    private Point toScreen(CameraPosition c, LatLng at) {
        double scale = tile() * Math.pow(2, c.zoom);
        int[] size = size();
        double x = (worldX(at.longitude) - worldX(c.target.longitude)) * scale + size[0] / 2.0;
        double y = (worldY(at.latitude) - worldY(c.target.latitude)) * scale + size[1] / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    private LatLng fromScreen(CameraPosition c, double x, double y) {
        double scale = tile() * Math.pow(2, c.zoom);
        int[] size = size();
        double wx = worldX(c.target.longitude) + (x - size[0] / 2.0) / scale;
        double wy = worldY(c.target.latitude) + (y - size[1] / 2.0) / scale;
        double lat = Math.toDegrees(2 * Math.atan(Math.exp(Math.PI * (1 - 2 * wy))) - Math.PI / 2);
        return new LatLng(lat, wx * 360 - 180);
    }

    private static double worldX(double longitude) {
        return longitude / 360 + 0.5;
    }

    private static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private double tile() {
        return 256 * view.getResources().getDisplayMetrics().density;
    }

    /** The map view's size; the screen's before it is laid out. */
    private int[] size() {
        DisplayMetrics screen = view.getResources().getDisplayMetrics();
        return view.getWidth() > 0 ? new int[]{view.getWidth(), view.getHeight()} : new int[]{screen.widthPixels, screen.heightPixels};
    }

    private void main(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** Calls the library's listener (a binder stub of the library) by its method name. */
    private static Object fire(Object listener, String name, Object... args) {
        for (Method m : listener.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            Class<?>[] types = m.getParameterTypes();
            boolean fits = true;
            for (int i = 0; i < args.length; i++) fits &= types[i].isInstance(args[i]);
            if (fits) return call(m, listener, args);
        }
        throw new IllegalArgumentException(listener.getClass() + " has no " + name);
    }

    private static Object call(Method method, Object target, Object... args) {
        try {
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field creatorField() {
        try {
            for (Field f : Class.forName("com.google.android.gms.maps.internal.zzbz").getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType().isInterface()) return f;
            }
            throw new IllegalStateException("no creator field: play-services-maps is not 17.0.0");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("play-services-maps is not 17.0.0", e);
        }
    }

    /** Sets the creator, and lets MapsInitializer take the factories of the creator set now. */
    private static void setStatic(Field creator, Object value) {
        try {
            creator.setAccessible(true);
            creator.set(null, value);
            for (Field f : MapsInitializer.class.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == boolean.class) {
                    f.setAccessible(true);
                    f.setBoolean(null, false);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A camera update as CameraUpdateFactory made it: the factory method's name and arguments. */
    private static final class Move {
        final String name;
        final Object[] args;

        Move(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }
    }
}
