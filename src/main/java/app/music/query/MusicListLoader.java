/*
 * Reads the device music library from MediaStore on a loader's background thread. The category and
 * optional query set at construction choose the result. With no query it lists album, artist,
 * genre or playlist rows, or all music tracks. With a query, which is a group's _ID as a string,
 * it lists that group's tracks. Each track entry gets a Message2 joined to an album Header from a
 * map of every album built per query. When expandEntries is set, each unselected group entry is
 * replaced by its selected member tracks through queryByCategory.
 */
package app.music.query;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.annotation.NonNull;

import app.storage.PermissionUtil;
import loader.ResultLoader;
import model.Header;
import model.Message2;
import model.SelectableItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MusicListLoader extends ResultLoader<List<SelectableItem>>{

    /**
     * Decides which branch of loadInBackground runs and, for expansion, which member query each
     * group entry's hint is passed to.
     */
    private Category category;
    /**
     * Null means list groups (or all tracks for ALL); otherwise a group _ID, parsed as a long for
     * genre and playlist lookups.
     */
    private String query;
    /**
     * When true, loadInBackground flattens group entries into their member tracks before
     * returning.
     */
    private boolean expandEntries;

    /**
     * ALBUMS and ARTISTS have no case of their own in queryByCategory, so they reach queryTracks,
     * which adds the matching ALBUM_ID or ARTIST_ID filter.
     */
    public static enum Category {
        ALL,
        ALBUMS,
        ARTISTS,
        GENRES,
        PLAYLIST
    }

    public MusicListLoader(Context context, Category type, String query, boolean expand) {
        super(context);
        this.category = type;
        this.query = query;
        this.expandEntries = expand;
    }

    /**
     * Returns the member tracks of one group, with query as the group id; loadInBackground calls
     * it with each group entry's hint. For GENRES and PLAYLIST the query goes to Long.parseLong,
     * so a null or non-numeric value throws NumberFormatException instead of giving an empty list.
     */
    @NonNull
    public static List<SelectableItem> queryByCategory(Context context, Category category, String query) {
        List<SelectableItem> list;
        switch(category) {
            case ALL:
            default:
                list = queryTracks(context, category, query);
            break;
            case GENRES:
                list = queryGenreMembers(context, query);
                break;
            case PLAYLIST:
                list = queryPlaylistTracks(context, query);
                break;
        }
        return list;
    }

    /**
     * Builds one entry per artist, with hint holding the artist _ID so expansion can filter tracks
     * by ARTIST_ID. selected is not set here, while every track entry sets it true, and expansion
     * uses that flag to tell the two apart.
     */
    @NonNull
    private List<SelectableItem> queryArtists() {
        String[] project = {MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST};
        // No sort order is passed, so rows come back in the provider's default order, unlike
        // genres (by name) and albums (by album).
        Cursor artistCursor = getContext().getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, project,
                null, null, null);
        List<SelectableItem> artists;
        if (artistCursor != null) {
            artists = new ArrayList<>(artistCursor.getCount());
            int idIndex = artistCursor.getColumnIndex(MediaStore.Audio.Artists._ID);
            int nameIndex = artistCursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST);
            while (artistCursor.moveToNext()) {
                SelectableItem<Header> entry = new SelectableItem<>();
                entry.hint = artistCursor.getString(idIndex);
                entry.label =
                        entry.key = artistCursor.getString(nameIndex);
                artists.add(entry);
            }
            artistCursor.close();
        } else {
            // A null cursor gives an empty list, so the method never returns null.
            artists = new ArrayList<>(0);
        }
        return artists;
    }

    /**
     * Lists genres sorted by name and makes one extra member query per genre to drop empty ones,
     * so a library with N genres costs N+1 provider queries.
     */
    private List<SelectableItem> queryGenres() {
        List<SelectableItem> genreEntries;
        String[] project = {MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME};
        String[] memberProject = { MediaStore.Audio.Genres.Members.TITLE, MediaStore.Audio.Genres.Members._ID};
        Cursor genreCursor = getContext().getContentResolver()
                .query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, project, null, null, MediaStore.Audio.Genres.NAME);

        if (genreCursor != null) {
            genreEntries = new ArrayList<>(genreCursor.getCount());
            int idIndex = genreCursor.getColumnIndex(MediaStore.Audio.Genres._ID);
            int nameIndex = genreCursor.getColumnIndex(MediaStore.Audio.Genres.NAME);
            while (genreCursor.moveToNext()) {
                Uri genreUri = MediaStore.Audio.Genres.Members.getContentUri("external", genreCursor.getLong(idIndex));
                Cursor checkCursor = getContext().getContentResolver().query(genreUri, memberProject, null, null, null);
                // skip genres without any member tracks
                if(checkCursor != null) {
                    int count = checkCursor.getCount();
                    if(count == 0) {
                        checkCursor.close();
                        continue;
                    }
                    checkCursor.close();
                }
                SelectableItem<String> entry = new SelectableItem<>();
                entry.label =
                        entry.key = genreCursor.getString(nameIndex);
                // The genre _ID goes into hint because queryGenreMembers parses it back with
                // Long.parseLong to build the members URI.
                entry.hint = genreCursor.getString(idIndex);
                genreEntries.add(entry);
            }

            genreCursor.close();
        } else {
            genreEntries = new ArrayList<>(0);
        }
        return genreEntries;
    }

    /**
     * Same shape as queryArtists: label and key hold the playlist name, and hint holds the _ID
     * that queryPlaylistTracks parses as a long.
     */
    @NonNull
    private List<SelectableItem> queryPlaylists() {
        String[] project = {MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME};
        Cursor plCursor = getContext().getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, project, null,
                null, null);
        List<SelectableItem> playlists;
        if (plCursor != null) {
            playlists = new ArrayList<>(plCursor.getCount());
            int idIndex = plCursor.getColumnIndex(MediaStore.Audio.Playlists._ID);
            int nameIndex = plCursor.getColumnIndex(MediaStore.Audio.Playlists.NAME);
            while (plCursor.moveToNext()) {
                SelectableItem<String> entry = new SelectableItem<String>();
                entry.key = entry.label = plCursor.getString(nameIndex);
                entry.hint = plCursor.getString(idIndex);
                playlists.add(entry);
            }
            plCursor.close();
        } else {
            playlists = new ArrayList<>(0);
        }
        return playlists;
    }

    public Category getCategory() { return category; }

    @NonNull
    private static List<SelectableItem> queryTracks(Context context, Category category, String query) {
        // IS_MUSIC != 0 keeps only rows the provider marks as music, so other audio files in the
        // media table do not appear.
        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        String[] args;

        List<SelectableItem> entries;

        // Every album is loaded up front so each track row can get its Header by a map lookup
        // instead of one query per row.
        HashMap<String, SelectableItem<Header>> albumMap = loadAlbumsById(context, null);

        if(query != null) {
            // The single argument fills the "?" placeholder added in the switch below.
            args = new String[] { query };
            switch (category) {
                case ALBUMS:
                    selection += " AND " + MediaStore.Audio.Media.ALBUM_ID + " = ? ";
                break;

                case ARTISTS:
                    selection += " AND " + MediaStore.Audio.Media.ARTIST_ID + " = ? ";
                    break;

                default:
                    break;
            }
        } else {
            args = null;
        }

        String[] columns =
                new String[] { MediaStore.Audio.Media.ALBUM_ID,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ARTIST_ID,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.DISPLAY_NAME,
                        MediaStore.Audio.Media.DURATION
                };

        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
                selection, args, MediaStore.Audio.Media.TITLE);

        if (cursor != null) {
            entries = new ArrayList<>(cursor.getCount());
            int albumIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            int artistIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int artistIdIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID);
            int titleIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int pathIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int nameIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
            int durationIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);

            while (cursor.moveToNext()) {
                // The album id column is read as a string because the map is keyed by the album
                // _ID string; a track whose album is missing from the map gets a null Header.
                SelectableItem<Header> header = albumMap.get(cursor.getString(albumIndex));
                SelectableItem<Message2> entry = new SelectableItem<>();
                entry.key = entry.label = cursor.getString(titleIndex);
                // Marking tracks selected lets loadInBackground's expansion keep them as they are
                // and add them from member lists.
                entry.selected = true;
                Message2 track = new Message2(header != null ? header.data : null
                        , cursor.getString(artistIndex)
                        , entry.key
                        , cursor.getString(pathIndex)
                        , cursor.getString(nameIndex)
                        , cursor.getInt(durationIndex)/1000
                        );
                entry.data = track;
                entries.add(entry);
            }
            cursor.close();
        } else {
            entries = new ArrayList<>(0);
        }
        return entries;
    }

    @NonNull
    private static List<SelectableItem> queryPlaylistTracks(Context context, String query) {
        List<SelectableItem> entries;
        HashMap<String, SelectableItem<Header>> albumMap = loadAlbumsById(context, null);
        String[] columns;
        Uri uri;

        columns = new String[] { MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.DISPLAY_NAME,
                        MediaStore.Audio.Media.DURATION
                };

        // The "external" volume name matches the EXTERNAL_CONTENT_URI used by the other queries.
        uri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(query));

        Cursor cursor = context.getContentResolver().query(uri, columns,
                null, null, null);

        if (cursor != null) {
            entries = new ArrayList<>(cursor.getCount());
            int albumIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            int artistIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int titleIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int pathIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int nameIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
            int durationIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);

            while (cursor.moveToNext()) {
                SelectableItem<Header> header = albumMap.get(cursor.getString(albumIndex));
                SelectableItem<Message2> entry = new SelectableItem<>();
                entry.key = entry.label = cursor.getString(titleIndex);
                entry.selected = true;
                Message2 track = new Message2(header != null ? header.data : null
                        , cursor.getString(artistIndex)
                        , entry.key
                        , cursor.getString(pathIndex)
                        , cursor.getString(nameIndex)
                        , cursor.getInt(durationIndex)/1000
                );
                entry.data = track;
                entries.add(entry);
            }
            cursor.close();
        } else {
            entries = new ArrayList<>(0);
        }
        return entries;
    }

    @Override
    public List<SelectableItem> loadInBackground() {
        boolean canRead = PermissionUtil.INSTANCE.hasPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        if(!canRead) {
            return null;
        }

        List<SelectableItem> list;

        switch(category) {
            case ALBUMS:
                list = query == null
                        ? queryAlbums(getContext())
                        : queryTracks(getContext(), category, query);
            break;
            case ARTISTS:
                list = query == null
                        ? queryArtists()
                        : queryTracks(getContext(), category, query);
            break;
            case GENRES:
                list = query == null
                        ? queryGenres()
                        : queryGenreMembers(getContext(), query);
            break;
            case PLAYLIST:
                list = query == null
                        ? queryPlaylists()
                        : queryPlaylistTracks(getContext(), query);
            break;
            case ALL:
            default:
                // ALL always lists tracks and passes the query through to queryTracks.
                list = queryTracks(getContext(), category, query);
        }

        // replace group entries by their selectable member tracks
        if(expandEntries && list.size() > 0) {
            List<SelectableItem> clone = new ArrayList<>(list.size());
            for(SelectableItem entry: list) {
                // Track entries are selected and are copied across as they are; only unselected
                // entries (groups) are expanded.
                if(entry.selected) {
                    clone.add(entry);
                } else {
                    // The group's hint (its _ID) becomes the query, so for example an album entry
                    // with hint "7" is replaced by the music tracks whose ALBUM_ID is 7.
                    List<SelectableItem> members =
                            queryByCategory(getContext(), category, entry.hint);
                    for(SelectableItem member: members) {
                        if(member.selected) clone.add(member);
                    }
                }
            }
            list = clone;
        }

        return list;
    }

    /**
     * Lists the tracks of the genre whose _ID is query, in provider order. It uses the same column
     * set and Message2 construction as queryPlaylistTracks.
     */
    private static List<SelectableItem> queryGenreMembers(Context context, String query) {
        List<SelectableItem> entries;

        HashMap<String, SelectableItem<Header>> albumMap = loadAlbumsById(context, null);

            Uri uri;
            String[] columns;
            columns = new String[]{ MediaStore.Audio.Media.ALBUM_ID
                    , MediaStore.Audio.Media.ARTIST
                    , MediaStore.Audio.Media.TITLE
                    , MediaStore.Audio.Media.DATA
                    , MediaStore.Audio.Media.DISPLAY_NAME
                    , MediaStore.Audio.Media.DURATION
            };

            uri = MediaStore.Audio.Genres.Members.getContentUri("external", Long.parseLong(query));

            Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null);

        if (cursor != null) {
            entries = new ArrayList<>(cursor.getCount());
            int albumIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            int artistIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int titleIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int pathIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int nameIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
            int durationIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);

            while (cursor.moveToNext()) {
                SelectableItem<Header> albumEntry = albumMap.get(cursor.getString(albumIndex));
                SelectableItem<Message2> entry = new SelectableItem<>();
                entry.key = entry.label = cursor.getString(titleIndex);
                entry.selected = true;
                Message2 track = new Message2(albumEntry != null ? albumEntry.data : null,
                        cursor.getString(artistIndex),
                        entry.key,
                        cursor.getString(pathIndex),
                        cursor.getString(nameIndex),
                        cursor.getInt(durationIndex)/1000);
                entry.data = track;
                entries.add(entry);
            }
            cursor.close();
        } else {
            entries = new ArrayList<>(0);
        }
            return entries;
    }

    /**
     * Returns albums keyed by their _ID string, so track rows can look up a Header by their
     * ALBUM_ID. A non-null id limits the map to that one album; a null id loads all albums. A
     * repeated _ID would overwrite the earlier entry.
     */
    private static HashMap<String, SelectableItem<Header>> loadAlbumsById(Context context, String id) {
        String[] args;
        String selection;
        if(id != null) {
            args = new String[] { id };
            selection=MediaStore.Audio.Albums._ID+ "= ?";
        } else {
            args = null;
            selection = null;
        }
        Cursor cursor = queryAlbumCursor(context, selection, args, null);
        HashMap<String, SelectableItem<Header>> entries;
        if (cursor != null) {
            entries = new HashMap<>(cursor.getCount());
            int idIndex = cursor.getColumnIndex(MediaStore.Audio.Albums._ID);
            int albumIndex = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
            int artistIndex = cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST);
            int artIndex = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
            while (cursor.moveToNext()) {
                SelectableItem<Header> entry = new SelectableItem<>();
                entry.hint = cursor.getString(idIndex);
                entry.label =
                        entry.key = cursor.getString(albumIndex);
                // The Header gets the album id, album name, album art and artist, in that order.
                entry.data = new Header(entry.hint, entry.key
                        , cursor.getString(artIndex)
                        , cursor.getString(artistIndex));
                entries.put(entry.hint, entry);
            }
            cursor.close();
        } else {
            entries = new HashMap<>(0);
        }
        return entries;
    }

    /**
     * Builds a list of album entries with the same fields as loadAlbumsById. Entries keep the
     * cursor's order, so the sort argument sets the display order.
     */
    private List<SelectableItem> queryAlbumsWith(Context context, String sel, String[] args, String sort) {
        List<SelectableItem> entries;
        Cursor albumCursor = queryAlbumCursor(context, sel, args, sort);
        if (albumCursor != null) {
            entries = new ArrayList<>(albumCursor.getCount());
            int idIndex = albumCursor.getColumnIndex(MediaStore.Audio.Albums._ID);
            int albumIndex = albumCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
            int artistIndex = albumCursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST);
            int artIndex = albumCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
            while (albumCursor.moveToNext()) {
                SelectableItem<Header> entry = new SelectableItem<>();
                entry.hint = albumCursor.getString(idIndex);
                entry.label =
                        entry.key = albumCursor.getString(albumIndex);
                entry.data = new Header(entry.hint, entry.key
                        , albumCursor.getString(artIndex)
                        , albumCursor.getString(artistIndex));
                entries.add(entry);
            }
            albumCursor.close();
        } else {
            entries = new ArrayList<>(0);
        }
        return entries;
    }   private List<SelectableItem> queryAlbums(Context context) {
        // Lists all albums with no filter, sorted by album name.
        return queryAlbumsWith(context, null, null, MediaStore.Audio.Albums.ALBUM);
    }   private static Cursor queryAlbumCursor(Context context, String sel, String[] args, String sort) {
        // Queries the albums table with a fixed projection of _ID, ALBUM, ARTIST and ALBUM_ART,
        // which is every column both album readers look up; it may return null, and callers check
        // for that.
        return context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Albums._ID,
                        MediaStore.Audio.Albums.ALBUM,
                        MediaStore.Audio.Albums.ARTIST,
                        MediaStore.Audio.Albums.ALBUM_ART},
                sel, args, sort);
    }

    @Override
    protected void onLoadStart(){}

    /**
     * Nothing to free here, because every query method closes its cursor before returning a plain
     * list.
     */
    @Override
    protected void releaseResult(List<SelectableItem> data) {
    }

    @Override
    protected void onResetState() {

    }
}
