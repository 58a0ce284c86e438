/*
 * Loads a media library from a text file, one record a line: a kind, then key=value fields split
 * on '|'. Later item and playlist records go into the database opened by the last db record, or
 * the local one before any. Any other unknown kind throws an IOException. After reading, finish
 * gives each local or shared database its base playlist, the special playlists whose kinds occur,
 * any genius mixes and the file's playlists, then the artist and album groups. One counter numbers
 * every item, database, container and group, and persistent ids are hashes of names and ids that
 * are never zero. Queries parse by recursive descent into predicates: ',' joins alternatives, '+'
 * or a space joins terms, and parentheses group. Each term is tag:value, with '!:' negating it and
 * '*' at either end of the value matching a prefix, suffix or substring.
 */
package standin;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The stand-in's media library, loaded from a plain-text file: one record a line,
 * {@code kind | key=value | key=value}. Databases, containers, groups and the query language the
 * app sends ('tag:value', ',' or, '+' and, '!:' not, '*' wildcards) live here.
 */
final class Library {
    static final int SONG = 1, MOVIE = 2, PODCAST = 4, BOOK = 8, VIDEO = 32, VIDEO_PODCAST = 36, TV = 64,
            RENTAL = 32770, CLASS = 2097152, VIDEO_CLASS = 2097154;
    static final int LOCAL = 1, SHARED = 2, RADIO = 100, TUNES_RADIO = 101;
    private static final Map<String, Integer> KINDS = Map.of("song", SONG, "video", VIDEO, "movie", MOVIE,
            "rental", RENTAL, "tv", TV, "podcast", PODCAST, "book", BOOK, "class", CLASS);
    /** Special playlists the app looks up by number, each holding the items of its media kinds. */
    private static final Object[][] SPECIALS = {{4, "Movies", List.of(MOVIE)}, {10, "Rentals", List.of(RENTAL, 32832)},
            {5, "TV Shows", List.of(TV)}, {1, "Podcasts", List.of(PODCAST, 6, 7, VIDEO_PODCAST)},
            {13, "Courses", List.of(CLASS, VIDEO_CLASS, 2097156, 2097158)}, {7, "Audiobooks", List.of(BOOK)}};
    private static final long NOW = System.currentTimeMillis() / 1000;

    static final class Item {
        int id, kind, track, year, time, rating, season, episode, added, rentalDays, rentalPlayed;
        long pid, artistPid, albumPid;
        String name, artist, albumArtist, album, genre, composer, series, about;
        boolean hd, played;

        boolean video() {
            return List.of(MOVIE, VIDEO, TV, VIDEO_PODCAST, 6, VIDEO_CLASS, RENTAL, 32832).contains(kind);
        }

        boolean rental() {
            return kind == RENTAL || kind == 32832;
        }
    }

    static final class Container {
        int id, special, parent;
        long pid;
        String name, query, about = "";
        boolean base, smart, genius, featured;
        List<Integer> kinds;
        List<Item> fixed;
        Db source;
    }

    static final class Group {
        int id;
        long pid;
        String name, artist, type;
    }

    static final class Db {
        int id, kind;
        long pid, remote;
        String name;
        final List<Item> items = new ArrayList<>();
        final List<Container> containers = new ArrayList<>();
        final Map<String, Group> groups = new LinkedHashMap<>();
        final List<Container> mixes = new ArrayList<>(), playlists = new ArrayList<>();
    }

    static final class Speaker {
        long id;
        String name;
        int volume;
        boolean active, video;
    }

    String name = "Library";
    final List<Db> dbs = new ArrayList<>();
    final List<Speaker> speakers = new ArrayList<>();
    int revision = 1;
    private int nextId = 1;

    Library(Path file) throws IOException {
        Db current = newDb("Library", LOCAL);
        Map<Container, String> parents = new HashMap<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\s*\\|\\s*");
            Map<String, String> f = new HashMap<>();
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                if (eq > 0) f.put(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1).trim());
            }
            String n = f.getOrDefault("name", "");
            switch (parts[0]) {
                case "library" -> name = dbs.get(0).name = n;
                case "db" -> {
                    current = newDb(n, SHARED);
                    current.remote = hash("remote:" + n);
                }
                case "playlist", "folder", "mix" -> {
                    Container c = container(current, n);
                    c.query = f.get("query");
                    c.smart = c.query != null && !parts[0].equals("mix");
                    c.special = parts[0].equals("mix") ? 16 : 0;
                    List<Item> from = current.items;
                    if (f.containsKey("items")) c.fixed = Arrays.stream(f.get("items").split("\\s*;\\s*"))
                            .map(s -> find(from, s)).filter(i -> i != null).collect(Collectors.toList());
                    if (parts[0].equals("folder")) c.fixed = new ArrayList<>();
                    if (f.containsKey("parent")) parents.put(c, f.get("parent"));
                    (parts[0].equals("mix") ? current.mixes : current.playlists).add(c);
                }
                case "radio" -> {
                    Db radio = db(RADIO, "Radio");
                    String genre = f.getOrDefault("genre", "");
                    Container g = radio.containers.stream().filter(c -> c.name.equals(genre)).findFirst().orElse(null);
                    if (g == null) {
                        radio.containers.add(g = container(radio, genre));
                        g.fixed = new ArrayList<>();
                    }
                    Item station = item(radio, "station", f);
                    station.album = genre;
                    g.fixed.add(station);
                }
                case "station" -> {
                    Db radio = db(TUNES_RADIO, "Radio Stations");
                    Container s = container(radio, n);
                    s.query = f.get("query");
                    s.featured = "1".equals(f.get("featured"));
                    radio.containers.add(s);
                }
                case "speaker" -> {
                    Speaker s = new Speaker();
                    s.name = n;
                    s.id = number(f.getOrDefault("id", "0"));
                    s.volume = Integer.parseInt(f.getOrDefault("volume", "100"));
                    s.active = "1".equals(f.get("active"));
                    s.video = "1".equals(f.get("video"));
                    speakers.add(s);
                }
                default -> {
                    if (!KINDS.containsKey(parts[0])) throw new IOException("Unknown record: " + line);
                    current.items.add(item(current, parts[0], f));
                }
            }
        }
        for (Db db : dbs) if (db.kind == LOCAL || db.kind == SHARED) finish(db, parents);
    }

    private Item item(Db db, String kind, Map<String, String> f) {
        Item it = new Item();
        it.id = nextId++;
        it.kind = KINDS.getOrDefault(kind, 0);
        if ("1".equals(f.get("video"))) it.kind = it.kind == PODCAST ? VIDEO_PODCAST : it.kind == CLASS ? VIDEO_CLASS : it.kind;
        it.name = f.getOrDefault("name", "");
        it.series = f.getOrDefault("series", "");
        it.season = Integer.parseInt(f.getOrDefault("season", "0"));
        it.episode = Integer.parseInt(f.getOrDefault("episode", "0"));
        it.artist = f.getOrDefault("artist", it.series);
        it.albumArtist = f.getOrDefault("albumartist", "");
        it.album = f.getOrDefault("album", it.series.isEmpty() ? "" : it.series + ", Season " + it.season);
        it.genre = f.getOrDefault("genre", "");
        it.composer = f.getOrDefault("composer", "");
        it.about = f.getOrDefault("about", "");
        it.track = Integer.parseInt(f.getOrDefault("track", "0"));
        it.year = Integer.parseInt(f.getOrDefault("year", "0"));
        it.rating = Integer.parseInt(f.getOrDefault("rating", "0"));
        String[] t = f.getOrDefault("time", "0").split(":");
        it.time = 1000 * (t.length > 1 ? Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]) : Integer.parseInt(t[0]));
        it.added = (int) (NOW - 86400L * Integer.parseInt(f.getOrDefault("added", "30")));
        it.rentalDays = Integer.parseInt(f.getOrDefault("days", "0"));
        it.hd = "1".equals(f.get("hd"));
        it.played = "1".equals(f.get("played"));
        it.pid = hash(db.name + ":" + kind + ":" + it.name + ":" + it.album + ":" + it.id);
        return it;
    }

    private Db newDb(String n, int kind) {
        Db db = new Db();
        db.id = nextId++;
        db.kind = kind;
        db.name = n;
        db.pid = hash("db:" + kind + ":" + db.id);
        dbs.add(db);
        return db;
    }

    private Db db(int kind, String n) {
        return dbs.stream().filter(d -> d.kind == kind).findFirst().orElseGet(() -> newDb(n, kind));
    }

    Container container(Db db, String n) {
        Container c = new Container();
        c.id = nextId++;
        c.name = n;
        c.pid = hash("container:" + db.id + ":" + n + ":" + c.id);
        c.source = db;
        return c;
    }

    /** Base playlist, the special playlists its kinds call for, genius mixes, then the file's playlists. */
    private void finish(Db db, Map<Container, String> parents) {
        Container base = container(db, db.name);
        base.base = true;
        db.containers.add(base);
        for (Object[] s : SPECIALS) {
            Container c = container(db, (String) s[1]);
            c.special = (Integer) s[0];
            c.kinds = (List<Integer>) s[2];
            if (db.items.stream().anyMatch(i -> c.kinds.contains(i.kind))) db.containers.add(c);
        }
        if (!db.mixes.isEmpty()) {
            Container mixes = container(db, "Genius Mixes");
            mixes.special = 15;
            mixes.fixed = new ArrayList<>();
            db.containers.add(mixes);
            db.containers.addAll(db.mixes);
        }
        for (Container c : db.playlists) {
            String p = parents.get(c);
            Container parent = p == null ? null : find(db.playlists, p);
            if (parent != null) {
                c.parent = parent.id;
                parent.fixed.addAll(items(c));
            }
            db.containers.add(c);
        }
        for (Item it : db.items) {
            if (!it.artist.isEmpty()) it.artistPid = group(db, "artists", it.artist, "").pid;
            String by = it.albumArtist.isEmpty() ? it.artist : it.albumArtist;
            if (!it.album.isEmpty()) it.albumPid = group(db, "albums", it.album, by).pid;
        }
    }

    Group group(Db db, String type, String n, String artist) {
        return db.groups.computeIfAbsent(type + "\0" + n + "\0" + artist, k -> {
            Group g = new Group();
            g.id = nextId++;
            g.pid = hash("group:" + db.id + ":" + k);
            g.name = n;
            g.artist = artist;
            g.type = type;
            return g;
        });
    }

    Group groupOf(Db db, Item it, boolean albums) {
        String by = it.albumArtist.isEmpty() ? it.artist : it.albumArtist;
        return albums ? group(db, "albums", it.album, by) : group(db, "artists", it.artist, "");
    }

    List<Item> items(Container c) {
        if (c.fixed != null) return c.fixed;
        List<Item> all = c.query != null && c.source.kind == TUNES_RADIO ? dbs.get(0).items : c.source.items;
        if (c.base) return all;
        Predicate<Item> p = c.kinds != null ? i -> c.kinds.contains(i.kind) : query(c.query);
        return all.stream().filter(p).collect(Collectors.toList());
    }

    Db local() {
        return dbs.get(0);
    }

    Db db(long idOrPid) {
        return dbs.stream().filter(d -> d.id == idOrPid || d.pid == idOrPid).findFirst().orElse(null);
    }

    Container container(Long idOrPid) {
        if (idOrPid == null) return null;
        for (Db db : dbs) for (Container c : db.containers) if (c.id == idOrPid || c.pid == idOrPid) return c;
        return null;
    }

    Db dbOf(Container c) {
        return dbs.stream().filter(d -> d.containers.contains(c)).findFirst().orElse(null);
    }

    Item item(long idOrPid) {
        for (Db db : dbs) {
            for (Item i : db.items) if (i.id == idOrPid || i.pid == idOrPid) return i;
            for (Container c : db.containers) if (c.fixed != null && db.kind == RADIO)
                for (Item i : c.fixed) if (i.id == idOrPid) return i;
        }
        return null;
    }

    /** Container item id: the container's id times 10000 plus the item's 1-based place; a station's own id. */
    int mcti(Container c, Item it) {
        if (c == null) return 0;
        if (c.source.kind == RADIO) return it.id;
        int i = items(c).indexOf(it);
        return i < 0 ? 0 : c.id * 10000 + i + 1;
    }

    Group groupById(Db db, int id) {
        return db.groups.values().stream().filter(g -> g.id == id).findFirst().orElse(null);
    }

    private static <T> T find(List<T> list, String n) {
        for (T t : list) if (n.equals(t instanceof Item i ? i.name : ((Container) t).name)) return t;
        return null;
    }

    static long hash(String s) {
        long h = 0xcbf29ce484222325L;
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) h = (h ^ (b & 0xff)) * 0x100000001b3L;
        return h == 0 ? 1 : h;
    }

    /** Decimal or 0x-hex, read as unsigned; null when it is neither. */
    static Long number(String s) {
        s = s.trim();
        try {
            if (s.startsWith("0x") || s.startsWith("0X")) return Long.parseUnsignedLong(s.substring(2), 16);
            return s.matches("\\d+") ? Long.parseUnsignedLong(s) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---- Queries, sorting and section headers ----

    static String field(Item it, String tag) {
        return switch (tag.toLowerCase(Locale.ROOT)) {
            case "dmap.itemname" -> it.name;
            case "daap.songartist" -> it.artist;
            case "daap.songalbumartist" -> it.albumArtist;
            case "daap.songalbum" -> it.album;
            case "daap.songgenre" -> it.genre;
            case "daap.songcomposer" -> it.composer;
            case "com.apple.itunes.series-name" -> it.series;
            case "com.apple.itunes.mediakind", "com.apple.itunes.extended-media-kind" -> Integer.toString(it.kind);
            case "daap.songartistid" -> Long.toUnsignedString(it.artistPid);
            case "daap.songalbumid" -> Long.toUnsignedString(it.albumPid);
            case "dmap.itemid" -> Integer.toString(it.id);
            case "dmap.persistentid" -> Long.toUnsignedString(it.pid);
            default -> null;
        };
    }

    static boolean matches(String have, String want) {
        if (have == null) return false;
        Long a = number(have), b = number(want);
        if (a != null && b != null) return a.equals(b);
        String h = have.toLowerCase(Locale.ROOT), w = want.toLowerCase(Locale.ROOT);
        boolean pre = w.startsWith("*"), post = w.length() > 1 && w.endsWith("*");
        w = w.substring(pre ? 1 : 0, w.length() - (post ? 1 : 0));
        return pre && post ? h.contains(w) : pre ? h.endsWith(w) : post ? h.startsWith(w) : h.equals(w);
    }

    /** Parses a raw (still URL-encoded) query expression into a filter; null or empty matches all. */
    static Predicate<Item> query(String raw) {
        if (raw == null || raw.isEmpty()) return i -> true;
        int[] at = {0};
        return or(raw, at);
    }

    private static Predicate<Item> or(String s, int[] at) {
        Predicate<Item> p = and(s, at);
        while (at[0] < s.length() && s.charAt(at[0]) == ',') {
            at[0]++;
            p = p.or(and(s, at));
        }
        return p;
    }

    private static Predicate<Item> and(String s, int[] at) {
        Predicate<Item> p = atom(s, at);
        while (at[0] < s.length() && (s.charAt(at[0]) == '+' || s.charAt(at[0]) == ' ')) {
            at[0]++;
            p = p.and(atom(s, at));
        }
        return p;
    }

    private static Predicate<Item> atom(String s, int[] at) {
        int i = at[0];
        if (i >= s.length()) return x -> true;
        if (s.charAt(i) == '(') {
            at[0]++;
            Predicate<Item> p = or(s, at);
            if (at[0] < s.length() && s.charAt(at[0]) == ')') at[0]++;
            return p;
        }
        int end = i;
        if (s.charAt(i) == '\'') {
            end = i + 1;
            while (end < s.length() && (s.charAt(end) != '\'' || s.charAt(end - 1) == '\\')) end++;
            at[0] = Math.min(end + 1, s.length());
            i++;
        } else {
            while (end < s.length() && ",+)".indexOf(s.charAt(end)) < 0) end++;
            at[0] = end;
        }
        String term = decode(s.substring(i, end)).replace("\\'", "'");
        int colon = term.indexOf(':');
        if (colon < 0) return x -> true;
        boolean not = colon > 0 && term.charAt(colon - 1) == '!';
        String tag = term.substring(0, not ? colon - 1 : colon), want = term.substring(colon + 1).trim();
        return x -> matches(field(x, tag), want) != not;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** The text an item sorts by under the app's sort names; physical (or none) keeps the list order. */
    static String sortKey(Item it, String sort) {
        return switch (sort) {
            case "name" -> it.name;
            case "album" -> it.album;
            case "artist" -> it.artist;
            default -> "";
        };
    }

    static List<Item> sort(List<Item> items, String sort, boolean invert) {
        Comparator<String> text = String.CASE_INSENSITIVE_ORDER;
        Comparator<Item> c = switch (sort) {
            case "name" -> Comparator.comparing((Item i) -> i.name, text);
            case "album" -> Comparator.comparing((Item i) -> i.album, text).thenComparingInt(i -> i.track)
                    .thenComparing(i -> i.name, text);
            case "artist" -> Comparator.comparing((Item i) -> i.artist, text).thenComparing(i -> i.album, text)
                    .thenComparingInt(i -> i.track);
            case "releasedate" -> Comparator.comparingInt((Item i) -> i.year).thenComparing(i -> i.name, text);
            case "dateadded" -> Comparator.comparingInt((Item i) -> i.added).thenComparing(i -> i.name, text);
            default -> null;
        };
        List<Item> out = new ArrayList<>(items);
        if (c != null) out.sort(invert ? c.reversed() : c);
        return out;
    }

    static String header(String key) {
        String k = key.trim();
        char c = k.isEmpty() ? '#' : Character.toUpperCase(k.charAt(0));
        return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
    }

    /** Section headers: one mlit per run of equal first letters, with its start index and length. */
    static Dmap headers(List<String> keys) {
        Dmap mshl = new Dmap("mshl");
        for (int start = 0, i = 0; i <= keys.size(); i++) {
            if (i == keys.size() || !header(keys.get(i)).equals(header(keys.get(start)))) {
                if (i > start) mshl.add(new Dmap("mlit").str("mshc", header(keys.get(start))).num("mshi", start)
                        .num("mshn", i - start));
                start = i;
            }
        }
        return mshl;
    }
}
