package standin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The media side of the vehicle radio that {@link UnitStandIn#registerRadio} serves (tests and the
 * start only): its tuner (FM, AM, DAB), station lists, presets A1 to C5 of each band, volume, mute,
 * balance, equalizer and loudness, and its USB and AUX sources, on the radio's list-view protocol
 * as the app's app.media.listview classes write and read it.
 *
 * <p>The app's writes come in by property name ({@link #written}); the answer is the radio's
 * property values in the order it sends them, several on one list-view event property being
 * several events. A list is named by its two-letter code: "FM", "AM", "DB" (DAB), "FP", "AP", "DP"
 * (a band's presets) and "MD" (the USB stick). A searchListView frame (code, key, first index,
 * count) is answered with one listViewAddObject per entry (code, index, name, id, folder flag, then
 * frequency, programme type and signal as the list type has them) and a listViewReady with the
 * total. An entry's id is the key, a comma and its index; useListViewItem plays the entry of an id.
 * A USB list's entry 0 is "All", which plays every track the list holds.
 * Source numbers: 1 AM, 2 FM, 3 DAB, 6 USB, 9 the phone (A2DP), 10 AUX.
 */
final class RadioMedia {
    private static final int FM_MIN = 87500, FM_MAX = 108000, FM_STEP = 50, AM_MIN = 531, AM_MAX = 1602, AM_STEP = 9;
    private static final int AM = 1, FM = 2, DAB = 3, USB = 6;

    /** A station: name, frequency in kHz (the index in the list for DAB), programme type, signal 0..100, DAB texts. */
    private static final class Station {
        final String name;
        final int frequency, genre, signal;
        final String[] texts;

        Station(String name, int frequency, int genre, int signal, String... texts) {
            this.name = name;
            this.frequency = frequency;
            this.genre = genre;
            this.signal = signal;
            this.texts = texts;
        }
    }

    /** Stations by band (index 1 AM, 2 FM, 3 DAB). AM stations carry no name. */
    private static final Station[][] STATIONS = {{},
            {new Station("", 594, 0, 60), new Station("", 855, 0, 40), new Station("", 1089, 0, 20)},
            {new Station("RADIO 1", 88100, 10, 80), new Station("NEWS 24", 91300, 1, 55), new Station("CLASSIC", 94700, 14, 70),
                    new Station("ROCK FM", 98500, 11, 90), new Station("JAZZ", 101800, 24, 30), new Station("SPORT", 105200, 4, 45)},
            {new Station("DAB ONE", 0, 10, 85, "Pop all day", "Now: the morning show"),
                    new Station("DAB NEWS", 1, 1, 65, "News every half hour", "Traffic on the ring road"),
                    new Station("DAB CLASSICS", 2, 14, 50, "Symphonies in the afternoon", "Now: a piano sonata"),
                    new Station("DAB KIDS", 3, 18, 35, "Stories and songs", "Now: the quiz")}};
    private static final String[] GENRE_TEXTS = {"None", "News", "Current affairs", "Information", "Sport", "Education", "Drama",
            "Culture", "Science", "Varied", "Pop music", "Rock music", "Easy listening", "Light classical", "Serious classical",
            "Other music", "Weather", "Finance", "Children's programmes"};

    /** The USB stick's tracks: title, artist, album, genre, playlist, folder, length in seconds. */
    private static final String[][] TRACKS = {
            {"Morning Road", "The Drivers", "Highway", "Rock", "Favourites", "Music", "185"},
            {"Cargo Blues", "The Drivers", "Highway", "Blues", "Long trips", "Music", "242"},
            {"City Lights", "Van Ness", "Night Shift", "Pop", "Favourites", "Music", "201"},
            {"Last Delivery", "Van Ness", "Night Shift", "Pop", "Long trips", "Podcasts", "176"},
            {"Slow Lane", "Mila Ferro", "Quiet Hours", "Jazz", "Favourites", "Podcasts", "263"}};
    /** The track column that groups each USB category: 0 all songs, 1 artists, 2 folders, 3 playlists, 4 genres, 5 albums. */
    private static final int[] GROUP_COLUMN = {-1, 1, 5, 4, 3, 2};

    /** Equalizer gains (-7..7) of the 7 bands for each preset: flat, classic, jazz, rock, user. */
    private final byte[][] gains = {{0, 0, 0, 0, 0, 0, 0}, {0, 6, 0, 0, -6, 2, 4}, {6, 4, -6, 0, -4, -6, -2},
            {4, 6, 2, -4, -6, 4, 6}, {0, 0, 0, 0, 0, 0, 0}};

    private int source = FM, band = FM;
    /** What each band is tuned to: AM and FM a frequency, DAB a station index. */
    private final int[] tuned = {0, 594, 98500, 0};
    /** Each band's 15 presets (A1..C5), as tuned; an empty one holds the band's end (AM), start (FM) or -1 (DAB). */
    private final int[][] presets = new int[4][15];
    private final int[] presetSet = new int[4];
    private int volume = 10, balance, eqPreset, eqBand;
    private boolean mute, loudness;
    private List<Integer> queue = tracks("Media|0");
    private int track, repeat;
    private long elapsed, dabClock;
    private boolean playing, shuffle;
    private final List<Map.Entry<String, byte[]>> out = new ArrayList<>();

    RadioMedia() {
        Arrays.fill(presets[AM], AM_MAX);
        Arrays.fill(presets[FM], FM_MIN);
        Arrays.fill(presets[DAB], -1);
        presets[AM][0] = 594;
        presets[FM][0] = 88100;
        presets[FM][1] = 98500;
        presets[FM][2] = 94700;
        presets[DAB][0] = 0;
    }

    /** Every value the radio holds, as it sends them when the app subscribes. */
    List<Map.Entry<String, byte[]>> state() {
        send("amfmFrequencyRanges", ranges());
        send("audioAvlbSources", new byte[] {0, 0, 0x06, 0x4E});
        send("audioSource", new byte[] {0, (byte) source});
        for (int b = AM; b <= DAB; b++) sendPresetSet(b);
        send("amfmFrequency", ByteBuffer.allocate(4).putInt(tuned[band]).array());
        send("amfmRds", rds());
        send("amfmPreset", new byte[] {(byte) presetNumber(band)});
        send("dabStationInfo", dabInfo());
        send("dabPreset", new byte[] {(byte) presetNumber(DAB)});
        send("audioVolume", new byte[] {(byte) volume});
        send("audioMute", new byte[] {0});
        send("audioBalance", new byte[] {0, 0});
        send("audioLoudness", new byte[] {0});
        send("audioEqPreset", new byte[] {0});
        send("audioEqFreqGain", gains[0].clone());
        send("mediaPlaybackState", new byte[] {2});
        send("mediaTrackShuffle", new byte[] {0});
        send("mediaTrackRepeat", new byte[] {0});
        sendTrack();
        return flush();
    }

    /** The radio's answer to the app's write of {@code data} to the property {@code name}. */
    List<Map.Entry<String, byte[]>> written(String name, byte[] data) {
        switch (name) {
            case "amfmSeekUp": case "amfmSeekDown": case "dabNext": case "dabPrevious":
                seek(name.endsWith("Up") || name.endsWith("Next") ? 1 : -1, name.startsWith("dab") ? DAB : band);
                break;
            case "amfmSetFrequency":
                int frequency = ByteBuffer.wrap(data).getInt();
                tune(frequency >= FM_MIN ? FM : AM, frequency);
                break;
            case "amfmGetFrequencyRanges":
                send("amfmFrequencyRanges", ranges());
                break;
            case "audioGetSource":
                send("audioSource", new byte[] {0, (byte) source});
                break;
            case "amfmSelectPresetSet": case "dabSelectPresetSet":
                int setBand = name.startsWith("dab") ? DAB : data[0] == 1 ? FM : AM;
                presetSet[setBand] = data[data.length - 1];
                sendPresetSet(setBand);
                // A new set recalls its first preset.
                tune(setBand, presets[setBand][presetSet[setBand] * 5]);
                break;
            case "amfmStorePreset": case "dabStorePreset":
                int storeBand = name.startsWith("dab") ? DAB : band;
                presets[storeBand][presetSet[storeBand] * 5 + data[0] - 1] = tuned[storeBand];
                send(storeBand == DAB ? "dabPreset" : "amfmPreset", new byte[] {data[0]});
                break;
            case "searchListView":
                search(data);
                break;
            case "useListViewItem":
                use(text(data, 0));
                break;
            case "audioSetSource":
                select(data[0]);
                break;
            case "audioVolume":
                volume = data[data.length - 1];
                break;
            case "audioVolumeUp": case "audioVolumeDown": case "audioGetVolume":
                volume = Math.max(0, Math.min(40, volume + (name.endsWith("Up") ? 1 : name.endsWith("Down") ? -1 : 0)));
                send("audioVolume", new byte[] {(byte) volume});
                break;
            case "audioToggleMute": case "audioGetMuteState":
                mute ^= name.startsWith("audioToggle");
                send("audioMute", new byte[] {(byte) (mute ? 1 : 0)});
                break;
            case "audioBalanceUp": case "audioBalanceDown": case "audioGetBalance":
                balance = Math.max(-9, Math.min(9, balance + (name.endsWith("Up") ? 1 : name.endsWith("Down") ? -1 : 0)));
                send("audioBalance", ByteBuffer.allocate(2).putShort((short) balance).array());
                break;
            case "audioTogLoudness":
                loudness = !loudness;
                send("audioLoudness", new byte[] {(byte) (loudness ? 1 : 0)});
                break;
            case "audioSelEqPreset":
                eqPreset = data[0];
                send("audioEqPreset", new byte[] {(byte) eqPreset});
                send("audioEqFreqGain", gains[eqPreset].clone());
                break;
            case "audioSelEqFreq":
                eqBand = data[0];
                break;
            case "audioEqFreqSet":
                // A band's gain is the user's equalizer, preset 4.
                eqPreset = 4;
                gains[4][eqBand] = data[0];
                send("audioEqPreset", new byte[] {4});
                send("audioEqFreqGain", gains[4].clone());
                break;
            case "mediaPlay": case "mediaPause":
                playing = source == USB && name.equals("mediaPlay");
                send("mediaPlaybackState", new byte[] {(byte) (playing ? 3 : 2)});
                break;
            case "mediaNextTrack": case "mediaPreviousTrack":
                next(name.equals("mediaNextTrack") ? 1 : -1);
                break;
            case "mediaTogShuffle":
                shuffle = !shuffle;
                send("mediaTrackShuffle", new byte[] {(byte) (shuffle ? 1 : 0)});
                break;
            case "mediaTogRepeat":
                repeat = (repeat + 1) % 3;
                send("mediaTrackRepeat", new byte[] {(byte) repeat});
                break;
            case "mediaSetTrackTime":
                elapsed = ((data[0] * 60L + data[1]) * 60 + data[2]) * 1000;
                send("mediaTrackTime", time(elapsed / 1000));
                break;
            case "mediaGetTrackTime": case "mediaGetTotalTrackTime":
                sendTrack();
                break;
            default:
                break;
        }
        return flush();
    }

    /** Time moves on by {@code ms}: the USB track plays on, the DAB station's text changes every 3 s. */
    List<Map.Entry<String, byte[]>> tick(long ms) {
        if (source == USB && playing) {
            long second = elapsed / 1000;
            elapsed += ms;
            if (elapsed / 1000 >= Integer.parseInt(TRACKS[queue.get(track)][6])) next(repeat == 1 ? 0 : 1);
            else if (elapsed / 1000 != second) send("mediaTrackTime", time(elapsed / 1000));
        }
        dabClock += ms;
        if (source == DAB && dabClock % 3000 < ms) send("dabStationInfo", dabInfo());
        return flush();
    }

    private List<Map.Entry<String, byte[]>> flush() {
        List<Map.Entry<String, byte[]>> sent = new ArrayList<>(out);
        out.clear();
        return sent;
    }

    private void send(String name, byte[] value) {
        out.add(new AbstractMap.SimpleEntry<>(name, value));
    }

    /** FM's first and last frequency and step, a reserved byte, AM's (the preset values) the same, reserved bytes. */
    private static byte[] ranges() {
        return ByteBuffer.allocate(22).putInt(FM_MIN).putInt(FM_MAX).put((byte) FM_STEP).put((byte) 0)
                .putShort((short) AM_MIN).putShort((short) AM_MAX).put((byte) AM_STEP).array();
    }

    private void sendPresetSet(int b) {
        send(b == DAB ? "dabPresetSet" : b == FM ? "amfmFMPresetSet" : "amfmAMPresetSet", new byte[] {(byte) presetSet[b]});
    }

    private void select(int newSource) {
        if (newSource != USB) playing = false;
        source = newSource;
        if (source >= AM && source <= DAB) band = source;
        send("audioSource", new byte[] {0, (byte) source});
        if (source == band) sendTuned();
        if (source == USB) {
            // The stick plays on where it stopped.
            playing = true;
            sendTrack();
        }
        send("mediaPlaybackState", new byte[] {(byte) (playing ? 3 : 2)});
    }

    private void tune(int b, int value) {
        if (b == DAB && value < 0) value = tuned[DAB];
        tuned[b] = value;
        if (source != b) select(b);
        else sendTuned();
    }

    private void sendTuned() {
        if (band == DAB) {
            send("dabStationInfo", dabInfo());
            send("dabPreset", new byte[] {(byte) presetNumber(DAB)});
        } else {
            send("amfmFrequency", ByteBuffer.allocate(4).putInt(tuned[band]).array());
            send("amfmRds", rds());
            send("amfmPreset", new byte[] {(byte) presetNumber(band)});
        }
    }

    /** The next station up or down the band, round the end. */
    private void seek(int direction, int b) {
        Station[] stations = STATIONS[b];
        int at = direction > 0 ? 0 : stations.length - 1;
        for (int k = 0; k < stations.length; k++) {
            int i = direction > 0 ? k : stations.length - 1 - k;
            if (direction * (stations[i].frequency - tuned[b]) > 0) {
                at = i;
                break;
            }
        }
        tune(b, stations[at].frequency);
    }

    /** 1 to 5: the preset of the band's current set that it is tuned to; 0: none. */
    private int presetNumber(int b) {
        for (int p = 0; p < 5; p++) if (presets[b][presetSet[b] * 5 + p] == tuned[b]) return p + 1;
        return 0;
    }

    private Station station(int b, int value) {
        for (Station s : STATIONS[b]) if (s.frequency == value) return s;
        return null;
    }

    /** The RDS name of the FM station tuned, NUL-padded to 16 bytes. */
    private byte[] rds() {
        Station s = band == FM ? station(FM, tuned[FM]) : null;
        return Arrays.copyOf((s == null ? "" : s.name).getBytes(StandardCharsets.US_ASCII), 16);
    }

    /**
     * The DAB station's information: ensemble frequency and reserved bytes, the name, six reserved
     * bytes, then service id, short label, programme type, name, full name, ECC, ensemble id and
     * the station's current text, each a two-byte length and its bytes.
     */
    private byte[] dabInfo() {
        Station s = STATIONS[DAB][tuned[DAB]];
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        info.writeBytes(ByteBuffer.allocate(8).putInt(225648).array());
        info.writeBytes(text(s.name));
        info.writeBytes(new byte[6]);
        for (String field : new String[] {"C2" + tuned[DAB], s.name.substring(0, Math.min(8, s.name.length())),
                GENRE_TEXTS[s.genre], s.name, s.name, "E0", "1001", s.texts[(int) (dabClock / 3000 % s.texts.length)]})
            info.writeBytes(text(field));
        return info.toByteArray();
    }

    private void search(byte[] frame) {
        String code = new String(frame, 0, 2, StandardCharsets.US_ASCII);
        String key = text(frame, 2);
        ByteBuffer numbers = ByteBuffer.wrap(frame, 4 + key.length(), 8);
        int first = numbers.getInt(), count = numbers.getInt();
        List<byte[]> entries = entries(code, key);
        for (int i = first; i < Math.min(entries.size(), first + count); i++) {
            ByteArrayOutputStream add = new ByteArrayOutputStream();
            add.writeBytes(code.getBytes(StandardCharsets.US_ASCII));
            add.writeBytes(ByteBuffer.allocate(4).putInt(i).array());
            add.writeBytes(entries.get(i));
            send("listViewAddObject", add.toByteArray());
        }
        send("listViewReady", ByteBuffer.allocate(10).put(code.getBytes(StandardCharsets.US_ASCII)).putInt(entries.size()).array());
    }

    /** The entries of a list after their code and index: name, id, folder flag and the list type's fields. */
    private List<byte[]> entries(String code, String key) {
        List<byte[]> entries = new ArrayList<>();
        int b = code.charAt(0) == 'A' ? AM : code.charAt(0) == 'F' ? FM : DAB;
        if (code.equals("MD")) {
            // Entry 0 of each USB list plays all that the list holds.
            List<Integer> tracks = tracks(key);
            List<String> names = new ArrayList<>(List.of("All"));
            if (tracks == null) names.addAll(groups(GROUP_COLUMN[key.charAt(6) - '0']));
            else for (int t : tracks) names.add(TRACKS[t][0]);
            for (String name : names) entries.add(entry(name, key + "," + entries.size(), tracks == null && !entries.isEmpty()));
        } else if (code.charAt(1) == 'P') {
            int set = key.charAt(key.length() - 1) - '0';
            for (int p = 0; p < 5; p++) {
                int value = presets[b][set * 5 + p];
                Station s = b == DAB ? (value < 0 ? null : STATIONS[DAB][value]) : station(b, value);
                byte[] entry = entry(s == null ? "" : s.name, key + "," + p, false);
                if (b == FM) entry = concat(entry, ByteBuffer.allocate(5).putInt(value).put((byte) (s == null ? 0 : s.genre)).array());
                if (b == AM) entry = concat(entry, ByteBuffer.allocate(4).putInt(value).array());
                entries.add(entry);
            }
        } else {
            for (Station s : STATIONS[b]) {
                byte[] entry = entry(s.name, key + "," + entries.size(), false);
                ByteBuffer fields = ByteBuffer.allocate(b == FM ? 6 : b == AM ? 5 : 2);
                if (b != DAB) fields.putInt(s.frequency);
                if (b != AM) fields.put((byte) s.genre);
                entries.add(concat(entry, fields.put((byte) s.signal).array()));
            }
        }
        return entries;
    }

    private static byte[] entry(String name, String id, boolean folder) {
        return concat(concat(text(name), text(id)), new byte[] {(byte) (folder ? 1 : 0)});
    }

    /** Plays the list entry with this id: a station, a preset or a USB track. */
    private void use(String id) {
        String key = id.substring(0, id.lastIndexOf(','));
        int n = Integer.parseInt(id.substring(id.lastIndexOf(',') + 1));
        int b = id.startsWith("AM") ? AM : id.startsWith("FM") ? FM : DAB;
        if (id.startsWith("Media|")) {
            queue = tracks(key) == null ? tracks("Media|0") : tracks(key);
            track = Math.max(0, n - 1);
            elapsed = 0;
            if (source != USB) select(USB);
            playing = true;
            sendTrack();
            send("mediaPlaybackState", new byte[] {3});
        } else if (key.contains("Presets|")) {
            presetSet[b] = key.charAt(key.length() - 1) - '0';
            sendPresetSet(b);
            tune(b, presets[b][presetSet[b] * 5 + n]);
        } else {
            tune(b, STATIONS[b][n].frequency);
        }
    }

    /** The tracks of a USB list key (a group's id counts the list's "All" entry), in stick order; null when the key lists groups. */
    private static List<Integer> tracks(String key) {
        String[] parts = key.split(",");
        int category = key.charAt(6) - '0';
        List<Integer> tracks = new ArrayList<>();
        if (category != 0 && parts.length < 2) return null;
        for (int t = 0; t < TRACKS.length; t++)
            if (category == 0 || TRACKS[t][GROUP_COLUMN[category]].equals(groups(GROUP_COLUMN[category]).get(Integer.parseInt(parts[1]) - 1)))
                tracks.add(t);
        return tracks;
    }

    private static List<String> groups(int column) {
        List<String> groups = new ArrayList<>();
        for (String[] t : TRACKS) if (!groups.contains(t[column])) groups.add(t[column]);
        return groups;
    }

    /** Moves through the queue by {@code step} (0 plays the track again; shuffle picks any other). */
    private void next(int step) {
        if (shuffle && step != 0) step = 1 + (int) (Math.random() * (queue.size() - 1));
        track = Math.floorMod(track + step, queue.size());
        elapsed = 0;
        sendTrack();
    }

    /** The track's metadata (title, author, album, artist, genre, composer), total and elapsed time. */
    private void sendTrack() {
        String[] t = TRACKS[queue.get(track)];
        ByteArrayOutputStream metadata = new ByteArrayOutputStream();
        for (String field : new String[] {t[0], t[1], t[2], t[1], t[3], t[1]}) metadata.writeBytes(text(field));
        send("mediaMetadata", metadata.toByteArray());
        send("mediaTotalTrackTime", time(Integer.parseInt(t[6])));
        send("mediaTrackTime", time(elapsed / 1000));
    }

    private static byte[] time(long seconds) {
        return new byte[] {(byte) (seconds / 3600), (byte) (seconds / 60 % 60), (byte) (seconds % 60)};
    }

    /** A two-byte length and the text's bytes. */
    private static byte[] text(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return concat(new byte[] {(byte) (bytes.length >> 8), (byte) bytes.length}, bytes);
    }

    private static String text(byte[] data, int at) {
        int length = ((data[at] & 0xFF) << 8) | (data[at + 1] & 0xFF);
        return new String(data, at + 2, length, StandardCharsets.UTF_8);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
