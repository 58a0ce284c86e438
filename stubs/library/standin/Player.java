/*
 * Keeps one player's queue and timing state: start pushes the old current entry onto history
 * before switching, and playList, addUpNext, next, playNow, play and station picks use it, while
 * stop also files the current entry into history. Position is kept as a stored offset plus a start
 * time, so position() adds elapsed milliseconds only while PLAYING, and pause freezes that sum
 * into the offset. tick calls next(false) once position reaches the item's time. awaitStatus runs
 * tick before and after each wait and caps every wait at the time left in the track plus one
 * millisecond, so a track ending during a poll wakes it. Most mutators finish with changed(),
 * which bumps revision and wakes waiting polls.
 */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import standin.Library.Container;
import standin.Library.Db;
import standin.Library.Item;

/**
 * What the stand-in plays: the current item and the list it came from, play state and position,
 * up next (user-added "main" entries first, then the rest of the playing list as "subm"), the
 * history, shuffle, repeat, visualizer, volume, speakers and a radio station. Every change bumps
 * the revision that the status long poll waits on. All methods run under this object's monitor.
 */
final class Player {
    static final int STOPPED = 2, PAUSED = 3, PLAYING = 4;
    private static final int STATION_SKIPS = 6;

    static final class Entry {
        final Item item;
        final Container from;
        final Db db;
        boolean main;

        Entry(Item item, Container from, Db db, boolean main) {
            this.item = item;
            this.from = from;
            this.db = db;
            this.main = main;
        }
    }

    private final Library lib;
    private final Random random = new Random();
    Entry current;
    final List<Entry> upcoming = new ArrayList<>(), history = new ArrayList<>();
    private List<Entry> playing = List.of();
    String playingName = "";
    int state = STOPPED, shuffle, repeat, volume = 50, revision = 2, skips;
    boolean visualizer;
    long currentVideo;
    Container station;
    private Db stationDb;
    private long position, since;

    Player(Library lib) {
        this.lib = lib;
    }

    void changed() {
        revision++;
        notifyAll();
    }

    long position() {
        return state == PLAYING ? position + System.currentTimeMillis() - since : position;
    }

    List<Entry> entries(List<Item> items, Container from, Db db) {
        return items.stream().map(i -> new Entry(i, from, db, false)).collect(Collectors.toList());
    }

    private void start(Entry e) {
        if (current != null) history.add(current);
        current = e;
        position = 0;
        since = System.currentTimeMillis();
        state = PLAYING;
    }

    /** Plays a list from one index (-1: a random one); the rest of it becomes the subm part of up next. */
    void playList(List<Entry> list, int index, boolean shuffled, String name) {
        if (list.isEmpty()) return;
        station = null;
        playing = list;
        playingName = name;
        if (shuffled) shuffle = 1;
        int first = index < 0 || index >= list.size() ? (shuffled ? random.nextInt(list.size()) : 0) : index;
        List<Entry> rest = new ArrayList<>(shuffled ? list : list.subList(first + 1, list.size()));
        rest.remove(list.get(first));
        if (shuffled) Collections.shuffle(rest, random);
        upcoming.removeIf(e -> !e.main);
        rest.forEach(e -> upcoming.add(new Entry(e.item, e.from, e.db, false)));
        Entry e = list.get(first);
        start(new Entry(e.item, e.from, e.db, false));
        changed();
    }

    /** Up next: play next (front) or add to up next (after the other main entries). */
    void addUpNext(List<Entry> list, boolean next) {
        List<Entry> add = new ArrayList<>(list);
        if (current == null && !add.isEmpty()) start(add.remove(0));
        int at = next ? 0 : (int) upcoming.stream().filter(e -> e.main).count();
        add.forEach(e -> e.main = true);
        upcoming.addAll(at, add);
        changed();
    }

    /** Play queue libraries: queued items go to the end. */
    void addToQueue(List<Entry> list) {
        if (current == null && !list.isEmpty()) {
            playList(list, 0, false, playingName);
            return;
        }
        upcoming.addAll(list);
        changed();
    }

    void station(Container c, Db db) {
        station = c;
        stationDb = db;
        skips = STATION_SKIPS;
        playingName = c.name;
        upcoming.clear();
        nextFromStation();
        changed();
    }

    private void nextFromStation() {
        List<Item> pool = lib.items(station).stream().filter(i -> i.kind == Library.SONG).collect(Collectors.toList());
        if (pool.isEmpty()) stop();
        else start(new Entry(pool.get(random.nextInt(pool.size())), station, stationDb, false));
    }

    private void stop() {
        if (current != null) history.add(current);
        current = null;
        state = STOPPED;
        position = 0;
    }

    void next(boolean byUser) {
        if (station != null && upcoming.isEmpty()) {
            if (byUser && skips <= 0) return;
            if (byUser) skips--;
            nextFromStation();
        } else if (!byUser && repeat == 1 && current != null) {
            position = 0;
            since = System.currentTimeMillis();
        } else if (!upcoming.isEmpty()) {
            station = null;
            start(upcoming.remove(0));
        } else if (repeat == 2 && !playing.isEmpty()) {
            playList(playing, shuffle == 1 ? -1 : 0, shuffle == 1, playingName);
        } else {
            stop();
        }
        changed();
    }

    void previous() {
        if (current == null) return;
        if (position() > 3000 || history.isEmpty() || station != null) {
            position = 0;
        } else {
            current.main = !upcoming.isEmpty() && upcoming.get(0).main;
            upcoming.add(0, current);
            current = history.remove(history.size() - 1);
            position = 0;
        }
        since = System.currentTimeMillis();
        changed();
    }

    void play() {
        if (current == null && !upcoming.isEmpty()) start(upcoming.remove(0));
        else if (current == null) {
            Db db = lib.local();
            Container base = db.containers.get(0);
            playList(entries(music(db), base, db), 0, shuffle == 1, base.name);
            return;
        } else if (state != PLAYING) {
            since = System.currentTimeMillis();
            state = PLAYING;
        }
        changed();
    }

    void pause() {
        if (state == PLAYING) {
            position = position();
            state = PAUSED;
            changed();
        }
    }

    void seek(long ms) {
        if (current == null) return;
        position = Math.max(0, Math.min(ms, current.item.time));
        since = System.currentTimeMillis();
        changed();
    }

    void setShuffle(int on) {
        if (on == 1 && shuffle != 1) {
            List<Entry> rest = upcoming.stream().filter(e -> !e.main).collect(Collectors.toList());
            upcoming.removeAll(rest);
            Collections.shuffle(rest, random);
            upcoming.addAll(rest);
        }
        shuffle = on;
        changed();
    }

    /** Moves to the next item when the current one has played to its end. */
    void tick() {
        if (state == PLAYING && current != null && current.item.time > 0 && position() >= current.item.time) next(false);
    }

    /** Long poll: returns at once if the caller's revision is stale, else when something changes or at the deadline. */
    Dmap awaitStatus(int seen, long waitMs) throws InterruptedException {
        long end = System.currentTimeMillis() + waitMs;
        tick();
        while (seen == revision && System.currentTimeMillis() < end) {
            long left = end - System.currentTimeMillis();
            if (state == PLAYING && current != null && current.item.time > 0)
                left = Math.min(left, current.item.time - position() + 1);
            wait(Math.max(1, left));
            tick();
        }
        return status();
    }

    Dmap status() {
        Dmap d = new Dmap("cmst").num("mstt", 200).num("cmsr", revision).num("caps", state).num("cash", shuffle)
                .num("carp", repeat).num("cavs", visualizer ? 1 : 0);
        if (current == null) return d;
        Item it = current.item;
        d.num("casc", it.kind == Library.SONG ? 1 : 0).num("caks", station != null ? skips : 0);
        if (it.kind == Library.SONG) d.num("ceGS", 1);
        d.str("cann", it.name).str("cana", it.artist).str("canl", it.album).str("cang", it.genre)
                .num("asai", it.albumPid).num("cmmk", it.kind).raw("canp", canp(current));
        if (station != null) d.str("ceNR", station.name);
        if (it.time > 0) d.num("cast", it.time).num("cant", Math.max(0, it.time - position()));
        return d;
    }

    private byte[] canp(Entry e) {
        return Dmap.ints(e.db.id, e.from == null ? 0 : e.from.id, lib.mcti(e.from, e.item), e.item.id);
    }

    /** span > 0: the next items with their two sections; span < 0: the history, oldest first. */
    Dmap upNext(int span) {
        List<Entry> list = span < 0 ? history.subList(Math.max(0, history.size() + span), history.size())
                : upcoming.subList(0, Math.min(span, upcoming.size()));
        Dmap mlcl = new Dmap("mlcl");
        for (Entry e : list)
            mlcl.add(new Dmap("mlit").raw("ceQs", canp(e)).str("ceQn", e.item.name).str("ceQr", e.item.artist)
                    .str("ceQa", e.item.album).str("ceQg", e.item.genre));
        if (span >= 0) {
            long mains = upcoming.stream().filter(e -> e.main).count();
            Dmap sections = new Dmap("ceQS").add(new Dmap("mlit").str("ceQk", "main").str("ceQl", "Up Next")
                    .str("ceQh", "(" + mains + ")").num("ceQm", mains));
            if (upcoming.size() > mains) sections.add(new Dmap("mlit").str("ceQk", "subm").str("ceQl", "Continue")
                    .str("ceQh", playingName).num("ceQm", upcoming.size() - mains));
            mlcl.add(sections);
        }
        return new Dmap("ceQR").num("mstt", 200).num("mtco", list.size()).num("mrco", list.size()).add(mlcl);
    }

    /** Clears up next's main part, its subm part or the history; mode is the part's name as hex. */
    void clear(String mode) {
        Long m = Library.number(mode);
        String part = m == null ? "" : new String(java.nio.ByteBuffer.allocate(4).putInt(m.intValue()).array());
        if (part.equals("hist")) history.clear();
        else upcoming.removeIf(e -> e.main == part.equals("main"));
        changed();
    }

    void remove(int position) {
        if (position >= 1 && position <= upcoming.size()) upcoming.remove(position - 1);
        changed();
    }

    /** Moves up next item {@code from} (1-based) to just after item {@code after} of the list as it was (0: to the top). */
    void move(int from, int after) {
        if (from < 1 || from > upcoming.size() || after < 0 || after > upcoming.size()) return;
        Entry moving = upcoming.get(from - 1), anchor = after == 0 ? null : upcoming.get(after - 1);
        if (anchor != moving) {
            upcoming.remove(moving);
            int at = anchor == null ? 0 : upcoming.indexOf(anchor) + 1;
            upcoming.add(at, moving);
            long mains = upcoming.stream().filter(e -> e.main && e != moving).count();
            moving.main = at < mains;
        }
        changed();
    }

    /** Plays up next item {@code index} (1-based), dropping the ones before it, or history item index (1: most recent). */
    void playNow(int index, boolean fromHistory) {
        if (fromHistory && index >= 1 && index <= history.size()) {
            Entry e = history.remove(history.size() - index);
            start(e);
        } else if (!fromHistory && index >= 1 && index <= upcoming.size()) {
            upcoming.subList(0, index - 1).clear();
            start(upcoming.remove(0));
        }
        changed();
    }

    List<Item> music(Db db) {
        return db.items.stream().filter(i -> i.kind == Library.SONG || i.kind == Library.VIDEO).collect(Collectors.toList());
    }
}
