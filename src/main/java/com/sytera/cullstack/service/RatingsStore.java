/*
 * Keeps each item's stars, flag, colour label and tag ids in one Properties map, loaded once when
 * the singleton is first built and rewritten to disk in full after every change. Keys are a prefix
 * such as "stars.", "flag.", "color." or "tags." plus the item's StableKey, and tag definitions
 * sit under "tag.<id>". A default value is stored by removing its key, so the file holds only
 * entries that differ from the defaults. The public methods synchronize on the one instance, so
 * map edits and file writes never interleave.
 */
package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stars, flags, colour labels and tags per item, kept in ~/.cullstack/ratings.properties and
 * written after every change. Items are keyed by {@link StableKey}.
 */
public final class RatingsStore {

    private static final Logger log = LoggerFactory.getLogger(RatingsStore.class);

    public enum Flag { NONE, PICK, REJECT }

    public enum ColorLabel {
        NONE("transparent"), RED("#e53935"), ORANGE("#fb8c00"), YELLOW("#fdd835"),
        GREEN("#43a047"), BLUE("#1e88e5"), PURPLE("#8e24aa"), PINK("#d81b60");

        private final String hex;

        ColorLabel(String hex) { this.hex = hex; }

        public String swatchHex() { return hex; }
    }

    /** A tag as stored: "tag.&lt;id&gt;" = "&lt;colour&gt;|&lt;name&gt;". */
    public record Tag(long id, String name, String color) {}

    private static RatingsStore instance;

    private final File file = new File(System.getProperty("user.home"), ".cullstack/ratings.properties");
    private final Properties props;

    private RatingsStore() {
        // Loaded once here; later reads come only from the map, not from the file.
        props = load(file);
    }

    public static synchronized RatingsStore get() {
        if (instance == null) instance = new RatingsStore();
        return instance;
    }

    public synchronized int getStars(FileItem item) {
        // A missing key reads as 0; a stored value that is not an integer throws
        // NumberFormatException.
        return Integer.parseInt(props.getProperty("stars." + StableKey.of(item), "0"));
    }

    public synchronized void setStars(FileItem item, int stars) {
        // Zero is stored as no entry, so setStars(item, 0) deletes the "stars." key rather than
        // writing "0".
        put("stars." + StableKey.of(item), stars == 0 ? null : Integer.toString(stars));
    }

    public synchronized Flag getFlag(FileItem item) {
        // valueOf needs the exact constant name, such as "PICK".
        return Flag.valueOf(props.getProperty("flag." + StableKey.of(item), "NONE"));
    }

    public synchronized void setFlag(FileItem item, Flag flag) {
        put("flag." + StableKey.of(item), flag == null || flag == Flag.NONE ? null : flag.name());
    }

    public synchronized ColorLabel getColor(FileItem item) {
        return ColorLabel.valueOf(props.getProperty("color." + StableKey.of(item), "NONE"));
    }

    public synchronized void setColor(FileItem item, ColorLabel color) {
        put("color." + StableKey.of(item), color == null || color == ColorLabel.NONE ? null : color.name());
    }

    /** Every tag, by id. */
    public synchronized List<Tag> allTags() {
        List<Tag> tags = new ArrayList<>();
        for (String key : props.stringPropertyNames()) {
            if (!key.startsWith("tag.")) continue;
            String[] v = props.getProperty(key).split("\\|", 2);
            // The limit of 2 keeps any later '|' in the name: "c|a|b" gives colour "c" and name
            // "a|b". Without a '|', the whole value is both name and colour. substring(4) drops
            // the "tag." prefix.
            tags.add(new Tag(Long.parseLong(key.substring(4)), v.length > 1 ? v[1] : v[0], v[0]));
        }
        // Sorted by id, since stringPropertyNames gives no fixed order.
        tags.sort((a, b) -> Long.compare(a.id(), b.id()));
        return tags;
    }

    public synchronized List<Tag> tagsForFile(FileItem item) {
        List<String> ids = tagIds(item);
        // Ids are matched as decimal strings, the form tagIds stores them in.
        return allTags().stream().filter(t -> ids.contains(Long.toString(t.id()))).toList();
    }

    public synchronized void addTagToFile(FileItem item, long tagId) {
        List<String> ids = tagIds(item);
        // Adding an id already present does nothing and skips the write, so each id appears once.
        if (ids.contains(Long.toString(tagId))) return;
        ids.add(Long.toString(tagId));
        put("tags." + StableKey.of(item), String.join(",", ids));
    }

    public synchronized void removeTagFromFile(FileItem item, long tagId) {
        List<String> ids = tagIds(item);
        if (!ids.remove(Long.toString(tagId))) return;
        // Removing the last id deletes the key instead of storing an empty string.
        put("tags." + StableKey.of(item), ids.isEmpty() ? null : String.join(",", ids));
    }

    private List<String> tagIds(FileItem item) {
        String v = props.getProperty("tags." + StableKey.of(item), "");
        // Wrapped in an ArrayList because Arrays.asList is fixed-size and callers add or remove
        // ids; "" gives an empty list, not [""].
        return v.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(v.split(",")));
    }

    /** Sets or (for null) removes a value, then writes the file. */
    private void put(String key, String value) {
        // Properties rejects null values, so null means remove.
        if (value == null) props.remove(key); else props.setProperty(key, value);
        // A failed write is only logged; the change stays in memory.
        save(props, file);
    }

    /** The properties in {@code f}, empty when it is missing or unreadable. */
    static Properties load(File f) {
        Properties p = new Properties();
        if (f.isFile()) {
            try (Reader in = new FileReader(f, StandardCharsets.UTF_8)) {
                p.load(in);
            } catch (IOException e) {
                log.warn("Could not read {}: {}", f, e.getMessage());
            }
        }
        return p;
    }

    static void save(Properties p, File f) {
        // Creates ~/.cullstack on the first save.
        f.getParentFile().mkdirs();
        try (Writer out = new FileWriter(f, StandardCharsets.UTF_8)) {
            p.store(out, null);
        } catch (IOException e) {
            log.warn("Could not write {}: {}", f, e.getMessage());
        }
    }
}
