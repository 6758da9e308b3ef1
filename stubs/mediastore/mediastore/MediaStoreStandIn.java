package mediastore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in (tests and the start only) for Android's media provider, the host's MediaStore behind
 * the authority "media": the audio tables of the external volume (media, albums, artists, genres
 * and their members, playlists and their members) in an in-memory SQLite database. Queries take
 * the caller's projection, selection, arguments and sort order as they are. add() files an audio
 * file the way the media scanner would (its artist, album and genre rows made once each) and tells
 * Robolectric's MediaPlayer its duration, so the app can play it.
 */
public class MediaStoreStandIn extends ContentProvider {
    private static final int MEDIA = 1, ALBUMS = 2, ARTISTS = 3, GENRES = 4, GENRE_MEMBERS = 5,
            PLAYLISTS = 6, PLAYLIST_MEMBERS = 7;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "external/audio/media", MEDIA);
        MATCHER.addURI("media", "external/audio/albums", ALBUMS);
        MATCHER.addURI("media", "external/audio/artists", ARTISTS);
        MATCHER.addURI("media", "external/audio/genres", GENRES);
        MATCHER.addURI("media", "external/audio/genres/#/members", GENRE_MEMBERS);
        MATCHER.addURI("media", "external/audio/playlists", PLAYLISTS);
        MATCHER.addURI("media", "external/audio/playlists/#/members", PLAYLIST_MEMBERS);
    }

    private SQLiteDatabase db;

    /** Creates the provider and registers it under "media" for the running test's content resolver. */
    public static MediaStoreStandIn register() {
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY, artist TEXT UNIQUE)");
        db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT UNIQUE, artist TEXT, album_art TEXT)");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT UNIQUE)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT UNIQUE)");
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, artist_id INTEGER,"
                + " album TEXT, album_id INTEGER, _data TEXT, _display_name TEXT, duration INTEGER, is_music INTEGER)");
        db.execSQL("CREATE TABLE genre_members (genre_id INTEGER, audio_id INTEGER)");
        db.execSQL("CREATE TABLE playlist_members (playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
        return true;
    }

    /**
     * Files an audio file: its rows in the media table and, made when missing, its artist, album
     * (with the cover's path, or none) and genre. Returns the audio id.
     */
    public long add(File file, String title, String artist, String album, File cover, String genre, int durationMs) {
        long artistId = idOf("artists", "artist", artist, new ContentValues());
        ContentValues albumValues = new ContentValues();
        albumValues.put("artist", artist);
        albumValues.put("album_art", cover != null ? cover.getAbsolutePath() : null);
        long albumId = idOf("albums", "album", album, albumValues);
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("artist", artist);
        values.put("artist_id", artistId);
        values.put("album", album);
        values.put("album_id", albumId);
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", file.getName());
        values.put("duration", durationMs);
        values.put("is_music", 1);
        long id = db.insert("audio", null, values);
        ContentValues member = new ContentValues();
        member.put("genre_id", idOf("genres", "name", genre, new ContentValues()));
        member.put("audio_id", id);
        db.insert("genre_members", null, member);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return id;
    }

    /** Makes a playlist of the given audio ids, in that order; returns its id. */
    public long addPlaylist(String name, long... audioIds) {
        long id = idOf("playlists", "name", name, new ContentValues());
        for (int i = 0; i < audioIds.length; i++) {
            ContentValues member = new ContentValues();
            member.put("playlist_id", id);
            member.put("audio_id", audioIds[i]);
            member.put("play_order", i);
            db.insert("playlist_members", null, member);
        }
        return id;
    }

    private long idOf(String table, String column, String value, ContentValues values) {
        try (Cursor c = db.query(table, new String[] {"_id"}, column + " = ?", new String[] {value}, null, null, null)) {
            if (c.moveToFirst()) return c.getLong(0);
        }
        values.put(column, value);
        return db.insert(table, null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        List<String> args = new ArrayList<>();
        switch (MATCHER.match(uri)) {
            case MEDIA: table = "audio"; break;
            case ALBUMS: table = "albums"; break;
            case ARTISTS: table = "artists"; break;
            case GENRES: table = "genres"; break;
            case PLAYLISTS: table = "playlists"; break;
            case GENRE_MEMBERS:
                table = "(SELECT audio.* FROM audio JOIN genre_members ON audio_id = audio._id WHERE genre_id = ?)";
                args.add(uri.getPathSegments().get(3));
                break;
            case PLAYLIST_MEMBERS:
                table = "(SELECT audio.*, play_order FROM audio JOIN playlist_members ON audio_id = audio._id WHERE playlist_id = ?)";
                args.add(uri.getPathSegments().get(3));
                if (sortOrder == null) sortOrder = "play_order";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        String sql = "SELECT " + (projection != null ? TextUtils.join(", ", projection) : "*") + " FROM " + table
                + (selection != null ? " WHERE " + selection : "") + (sortOrder != null ? " ORDER BY " + sortOrder : "");
        Cursor cursor = db.rawQuery(sql, args.toArray(new String[0]));
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("the app only reads the media store");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app only reads the media store");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app only reads the media store");
    }
}
