/*
 * Builds one DMAP element as bytes: a four-character ASCII tag, a four-byte big-endian body
 * length, then the body, which holds fields and child elements in the order they were added;
 * bytes() wraps the body under the tag.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Set;

/**
 * Builds one DMAP element: 4-char tag, 4-byte big-endian length, value. Numbers get the width the
 * app's decoder reads for their tag (its byte, short and long lists); every other number is 4 bytes.
 */
final class Dmap {
    private static final Set<String> BYTES = Set.of("caps", "cash", "carp", "mikd", "msau", "msal", "mslr", "muty",
            "aePS", "aeSP", "aeSG", "abpl", "asur", "aeHV", "aeHD", "ashp", "aeMK", "aeGs", "caia", "caiv", "caip",
            "ceGS", "aeRf", "aeHS");
    private static final Set<String> SHORTS = Set.of("casc", "caks", "astn", "asyr");
    private static final Set<String> LONGS = Set.of("mper", "msma", "asai", "mrpr");

    private final String tag;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    Dmap(String tag) {
        this.tag = tag;
    }

    Dmap num(String t, long v) {
        int width = BYTES.contains(t) ? 1 : SHORTS.contains(t) ? 2 : LONGS.contains(t) ? 8 : 4;
        ByteBuffer b = ByteBuffer.allocate(8).putLong(v);
        return raw(t, java.util.Arrays.copyOfRange(b.array(), 8 - width, 8));
    }

    Dmap str(String t, String v) {
        return raw(t, (v == null ? "" : v).getBytes(StandardCharsets.UTF_8));
    }

    Dmap raw(String t, byte[] v) {
        body.writeBytes(t.getBytes(StandardCharsets.US_ASCII));
        body.writeBytes(ByteBuffer.allocate(4).putInt(v.length).array());
        body.writeBytes(v);
        return this;
    }

    Dmap add(Dmap child) {
        body.writeBytes(child.bytes());
        return this;
    }

    /** A list reply: status, counts, and the items under mlcl. */
    static Dmap list(String tag, java.util.List<Dmap> items, int total) {
        Dmap list = new Dmap("mlcl");
        items.forEach(list::add);
        return new Dmap(tag).num("mstt", 200).num("muty", 0).num("mtco", total).num("mrco", items.size()).add(list);
    }

    static byte[] ints(int... values) {
        ByteBuffer b = ByteBuffer.allocate(values.length * 4);
        for (int v : values) b.putInt(v);
        return b.array();
    }

    byte[] bytes() {
        byte[] v = body.toByteArray();
        return ByteBuffer.allocate(8 + v.length).put(tag.getBytes(StandardCharsets.US_ASCII)).putInt(v.length).put(v).array();
    }
}
