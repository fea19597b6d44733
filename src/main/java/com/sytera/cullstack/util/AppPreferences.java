/*
 * Keeps every user setting of the application in one java.util.prefs user node and exposes it
 * through static typed getters and setters, so callers never handle raw keys. Passwords,
 * passphrases and OAuth tokens go through getSecret, putSecret and removeSecret instead. Those use
 * a Keyring that is opened once, and fall back to an in-memory map that lasts only for the current
 * run. Many accessors clamp or normalise values on write, on read or on both, so a stored value
 * and the returned one can differ. Several readers derive a value from older keys when the newer
 * key is absent, and they never write that value back.
 */
package com.sytera.cullstack.util;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.prefs.Preferences;

import com.github.javakeyring.Keyring;

/**
 * A holder with only static members: the private constructor prevents instances, and all state
 * lives in PREFS, the secret map and the cached Keyring.
 */
public final class AppPreferences {
    /**
     * userNodeForPackage derives the node path from this class's package, so moving the class to
     * another package switches to an empty node and every setting reads as its default.
     */
    private static final Preferences PREFS = Preferences.userNodeForPackage(AppPreferences.class);

    /**
     * These key strings are the persisted identity of each setting. Renaming one orphans the
     * stored value, and the getter falls back to its default. The password key also serves as the
     * Keyring account name.
     */
    private static final String KEY_WEBDAV_URL = "webdav.url";
    private static final String KEY_WEBDAV_USER = "webdav.username";
    private static final String KEY_WEBDAV_PASS = "webdav.password";
    private static final String KEY_WEBDAV_BYPASS_SSL = "webdav.bypassSsl";
    private static final String KEY_LAST_DIRECTORY = "ui.lastDirectory";
    private static final String KEY_PANE2_LAST_DIR = "ui.pane2LastDirectory";
    private static final String KEY_MOBILE_IMPORT_DIR = "import.mobileBaseDir";
    private static final String KEY_LAST_COPY_MOVE_DIR = "ui.lastCopyMoveDir";
    private static final String KEY_LAST_COPY_MOVE_REMOTE = "ui.lastCopyMoveRemote";
    private static final String KEY_LAST_COPY_MOVE_KIND = "ui.lastCopyMoveKind";
    private static final String KEY_THUMBNAIL_SIZE = "ui.thumbnailSize";
    private static final String KEY_STARTUP_FOLDER = "ui.startupFolder";
    private static final String KEY_DARK_MODE = "ui.darkMode";
    private static final String KEY_THEME_STYLE = "ui.themeStyle";
    private static final String KEY_DIVIDER_POS = "ui.dividerPosition";
    private static final String KEY_PREVIEW_DIVIDER_POS = "ui.previewDividerPosition";
    private static final String KEY_GRID_SPLIT_POS = "ui.gridSplitPosition";
    private static final String KEY_WINDOW_WIDTH = "ui.windowWidth";
    private static final String KEY_WINDOW_HEIGHT = "ui.windowHeight";
    private static final String KEY_WINDOW_X = "ui.windowX";
    private static final String KEY_WINDOW_Y = "ui.windowY";
    private static final String KEY_WINDOW_MAXIMIZED = "ui.windowMaximized";
    private static final String KEY_PREVIEW_PANE = "ui.previewPane";
    private static final String KEY_SIDEBAR_VISIBLE = "ui.sidebarVisible";
    private static final String KEY_SPLIT_GRID = "ui.splitGrid";
    private static final String KEY_SHOW_HIDDEN = "ui.showHidden";
    private static final String KEY_EXTENSIONS = "ui.allowedExtensions";
    private static final String KEY_IMAGE_EXTENSIONS = "ui.allowedImageExtensions";
    private static final String KEY_VIDEO_EXTENSIONS = "ui.allowedVideoExtensions";
    private static final String KEY_MEDIA_FILTER_MODE = "ui.mediaFilterMode";
    private static final String KEY_CACHE_MAX_GB = "cache.maxGB";
    private static final String KEY_AI_ENABLED = "ai.enabled";
    private static final String KEY_AI_NEURAL_ENGINE = "ai.useNeuralEngine";
    private static final String KEY_AI_ISOLATE_RESULTS = "ai.isolateResults";
    private static final String KEY_AI_INTEL_GPU = "ai.intelGpu";
    private static final String KEY_CLIP_VARIANT = "ai.clipVariant";
    private static final String KEY_CLIP_SIM_THRESHOLD = "ai.clipSimThreshold";
    private static final String KEY_AI_DETECTION_ENABLED = "ai.detection.enabled";
    private static final String KEY_CULL_AI_CHIPS = "culling.ai.chips.visible";
    private static final String KEY_SEMANTIC_BADGES = "ai.semanticBadges.enabled";
    private static final String KEY_SEMANTIC_BADGE_PROMPTS = "ai.semanticBadges.prompts";
    private static final String KEY_THRESHOLD_NSFW = "ai.threshold.nsfw";
    private static final String KEY_THRESHOLD_AI_IMAGE = "ai.threshold.aiImage";
    private static final String KEY_THRESHOLD_CLOSED_EYE = "ai.threshold.closedEye";
    private static final String KEY_THRESHOLD_FACE_CONF = "ai.threshold.faceConf";
    private static final String KEY_THRESHOLD_PERSON_CONF = "ai.threshold.personConf";
    private static final String KEY_THRESHOLD_FACE_MATCH = "ai.threshold.faceMatch";
    private static final String KEY_LIBRARY_FOLDER = "ui.libraryFolder";
    private static final String KEY_SHOW_SPLASH = "ui.showSplash";
    private static final String KEY_GRID_FILENAMES = "ui.gridShowFilenames";
    private static final String KEY_SHOW_IPTC = "ui.showIptcEditor";
    private static final String KEY_SLIDESHOW_SECS = "ui.slideshowIntervalSeconds";
    private static final String KEY_SCRUB_SECONDS = "video.scrubStepSeconds";
    private static final String KEY_VIDEO_METAL = "video.metalExperimental";
    private static final String KEY_FORCE_SW_VIDEO = "video.forceSoftwareDecode";
    private static final String KEY_VIDEO_MODE = "video.mode";
    private static final String KEY_SUBTITLES = "video.subtitlesEnabled";
    private static final String KEY_STACK_DEFAULT_EXPANDED = "ui.stackDefaultExpanded";
    private static final String KEY_SHOW_EXIF = "ui.showExifPanel";
    private static final String KEY_DEFAULT_SORT_FIELD = "ui.defaultSortField";
    private static final String KEY_DEFAULT_SORT_ASC = "ui.defaultSortAsc";
    private static final String KEY_CHECK_UPDATES = "updates.autoCheck";
    private static final String KEY_RAW_FULL_DECODE = "raw.fullDecode";
    private static final String KEY_LAST_UPDATE_CHECK = "updates.lastCheckEpochMs";
    private static final String KEY_DISMISSED_VERSION = "updates.dismissedVersion";
    private static final String KEY_REMIND_LATER_UNTIL = "updates.remindLaterEpochMs";
    private static final String KEY_FAVORITES = "ui.favorites";
    private static final String KEY_GP_ACCESS_TOKEN = "googlephotos.accessToken";
    private static final String KEY_GP_REFRESH_TOKEN = "googlephotos.refreshToken";
    private static final String KEY_GP_ACCOUNT = "googlephotos.accountName";

    /** Default accepted image extensions as a comma list. No leading dots. */
    public static final String DEFAULT_IMAGE_EXTENSIONS =
            "jpg,jpeg,png,gif,bmp,webp,tiff,tif,psd,hdr,ico,heic,heif,"
                    + "cr2,cr3,nef,nrw,arw,srf,sr2,raf,dng,orf,pef,rw2,raw,x3f";

    /** Default accepted video extensions as a comma list. No leading dots. */
    public static final String DEFAULT_VIDEO_EXTENSIONS =
            "mp4,mov,m4v,avi,wmv,flv,webm,mkv,m2ts,ts,3gp";

    /** Combined legacy default. */
    public static final String DEFAULT_EXTENSIONS = DEFAULT_IMAGE_EXTENSIONS + "," + DEFAULT_VIDEO_EXTENSIONS;

    /**
     * The password and key-passphrase keys are used only as account names for the secret helpers
     * and as keys of plain values to be moved out of PREFS.
     */
    private static final String KEY_SFTP_HOST = "sftp.host";
    private static final String KEY_SFTP_PORT = "sftp.port";
    private static final String KEY_SFTP_USER = "sftp.username";
    private static final String KEY_SFTP_PASS = "sftp.password";
    private static final String KEY_SFTP_KEYFILE = "sftp.keyFile";
    private static final String KEY_SFTP_KEYPASS = "sftp.keyPassphrase";
    private static final String KEY_SFTP_HOST_STRICT = "sftp.hostKeyStrict";
    private static final String KEY_SFTP_AUTH_MODE = "sftp.authMode";

    // Per-pane visible-column selection (list view). Stored as a comma list of column keys.
    private static final String KEY_PANE_COLUMNS = "ui.pane%d.columns";
    /**
     * Also the fallback getPaneColumns uses whenever the stored list is missing or blank.
     */
    public static final String DEFAULT_PANE_COLUMNS = "name,size,resolution,rating,flag,tags";

    /**
     * Read and written only through the migration-flag accessors; nothing in this class resets it.
     */
    private static final String KEY_LEGACY_MIGRATED = "connections.legacyMigrated";
    private static final String KEY_SUB_FONT_FAMILY = "video.subtitleFontFamily";
    private static final String KEY_SUB_FONT_SIZE = "video.subtitleFontSize";
    private static final String KEY_SUB_TEXT_COLOR = "video.subtitleTextColor";
    private static final String KEY_SUB_BANNER_COLOR = "video.subtitleBannerColor";
    private static final String KEY_SUB_BANNER_OPACITY = "video.subtitleBannerOpacity";
    private static final String KEY_SUB_BANNER_ENABLED = "video.subtitleBannerEnabled";
    private static final String KEY_NETWORK_THUMBS = "network.thumbnails";
    private static final String KEY_RENAME_TEMPLATE = "rename.template";
    private static final String KEY_EXPORT_FORMAT = "export.format";
    private static final String KEY_EXPORT_MAX_DIM = "export.maxDim";
    private static final String KEY_EXPORT_QUALITY = "export.quality";
    private static final String KEY_EXPORT_XFER_EXIF = "export.transferExif";
    private static final String KEY_CONVERT_FORMAT = "convert.format";
    private static final String KEY_CONVERT_QUALITY = "convert.quality";
    private static final String KEY_UI_FONT_PX = "ui.font.px";

    /**
     * Passwords, passphrases and tokens are kept in the system's credential store (Keychain,
     * Credential Manager or Secret Service) under this service name, with the key as the account,
     * and never in PREFS. Where no store answers they last for this run only.
     */
    private static final String SECRET_SERVICE = "cullstack";
    /**
     * Holds secrets when no Keyring could be opened or a Keyring write failed, and its entries are
     * lost at exit. ConcurrentHashMap refuses null values, so putSecret needs a non-null value;
     * setGooglePhotosTokens turns null into "" before calling it.
     */
    private static final Map<String, String> SECRETS_THIS_RUN = new ConcurrentHashMap<>();
    /**
     * Both fields are read and written only inside the synchronized secretStore(), which makes the
     * one-time open visible to every thread.
     */
    private static Keyring secretStore;
    private static boolean secretStoreTried;

    private AppPreferences() {
    }

    /** The credential store, opened once; null where the system has none. */
    private static synchronized Keyring secretStore() {
        // Only the first call tries to open the store; later calls return the cached result,
        // including a cached null.
        if (!secretStoreTried) {
            // Set before the attempt, so a store that failed to open is not retried on every
            // secret access during the run.
            secretStoreTried = true;
            // Any exception, such as having no supported backend, leaves the store null, which
            // sends every later secret to SECRETS_THIS_RUN.
            try { secretStore = Keyring.create(); } catch (Exception e) { secretStore = null; }
        }
        return secretStore;
    }

    /** A secret, or "" when none is stored; one an earlier version left in PREFS moves to the store. */
    private static String getSecret(String key) {
        // A non-null result means a plain value still sits under this key in PREFS. putSecret
        // moves it into the store or the run map and deletes it from PREFS, so it is read from
        // PREFS at most once.
        String plain = PREFS.get(key, null);
        if (plain != null) putSecret(key, plain);
        Keyring store = secretStore();
        try {
            // When a store exists, its answer wins. A lookup that throws, for example because
            // nothing is stored under the key, falls through to the run map.
            if (store != null) return store.getPassword(SECRET_SERVICE, key);
        } catch (Exception notStored) { /* nor in the store: maybe kept for this run */ }
        // Example: with no Keyring, setSFTPPassword("x") puts "x" in the map, and getSFTPPassword
        // returns "x" until exit; after a restart it returns "".
        return SECRETS_THIS_RUN.getOrDefault(key, "");
    }

    private static void putSecret(String key, String value) {
        // Removing first ensures no plain copy stays in PREFS, whatever happens with the store
        // below.
        PREFS.remove(key);
        Keyring store = secretStore();
        try {
            // The early return skips the run map on success. If setPassword throws, control drops
            // to the map instead, so the value can still be read this run.
            if (store != null) { store.setPassword(SECRET_SERVICE, key, value); return; }
        } catch (Exception e) { /* kept for this run below */ }
        SECRETS_THIS_RUN.put(key, value);
    }

    /**
     * Clears all three places a secret can live, so a later getSecret returns "". A delete that
     * throws, such as for a key never stored, is ignored.
     */
    private static void removeSecret(String key) {
        PREFS.remove(key);
        SECRETS_THIS_RUN.remove(key);
        Keyring store = secretStore();
        try { if (store != null) store.deletePassword(SECRET_SERVICE, key); } catch (Exception none) {}
    }

    public static String getWebDAVUrl() {
        return PREFS.get(KEY_WEBDAV_URL, "");
    }

    /**
     * Preferences.put throws NullPointerException on a null value, so url must be non-null; the
     * other setters here that pass their argument straight to put share this precondition.
     */
    public static void setWebDAVUrl(String url) {
        PREFS.put(KEY_WEBDAV_URL, url);
    }

    public static String getWebDAVUsername() {
        return PREFS.get(KEY_WEBDAV_USER, "");
    }

    public static void setWebDAVUsername(String username) {
        PREFS.put(KEY_WEBDAV_USER, username);
    }

    /**
     * Goes through getSecret, so the first read also moves any plain value under this key from
     * PREFS into the credential store.
     */
    public static String getWebDAVPassword() {
        return getSecret(KEY_WEBDAV_PASS);
    }

    /**
     * Written only through putSecret; the value must be non-null because the run-map fallback
     * cannot hold null.
     */
    public static void setWebDAVPassword(String password) {
        putSecret(KEY_WEBDAV_PASS, password);
    }

    public static boolean isWebDAVBypassSSL() {
        return PREFS.getBoolean(KEY_WEBDAV_BYPASS_SSL, false);
    }

    public static void setWebDAVBypassSSL(boolean bypassSSL) {
        PREFS.putBoolean(KEY_WEBDAV_BYPASS_SSL, bypassSSL);
    }

    /**
     * Afterwards the WebDAV getters return "", "", "" and false. The password is removed from
     * PREFS, the run map and the store alike.
     */
    public static void clearWebDAVCredentials() {
        PREFS.remove(KEY_WEBDAV_URL);
        PREFS.remove(KEY_WEBDAV_USER);
        removeSecret(KEY_WEBDAV_PASS);
        PREFS.remove(KEY_WEBDAV_BYPASS_SSL);
    }

    public static String getSFTPHost() {
        return PREFS.get(KEY_SFTP_HOST, "");
    }

    public static void setSFTPHost(String host) {
        PREFS.put(KEY_SFTP_HOST, host);
    }

    /**
     * An absent key reads as 22; setSFTPPort stores any int without a range check.
     */
    public static int getSFTPPort() {
        return PREFS.getInt(KEY_SFTP_PORT, 22);
    }

    public static void setSFTPPort(int port) {
        PREFS.putInt(KEY_SFTP_PORT, port);
    }

    public static String getSFTPUsername() {
        return PREFS.get(KEY_SFTP_USER, "");
    }

    public static void setSFTPUsername(String username) {
        PREFS.put(KEY_SFTP_USER, username);
    }

    /**
     * Same secret path as the WebDAV password, under its own key.
     */
    public static String getSFTPPassword() {
        return getSecret(KEY_SFTP_PASS);
    }

    public static void setSFTPPassword(String password) {
        putSecret(KEY_SFTP_PASS, password);
    }

    public static String getSFTPKeyFile() {
        return PREFS.get(KEY_SFTP_KEYFILE, "");
    }

    public static void setSFTPKeyFile(String keyFile) {
        PREFS.put(KEY_SFTP_KEYFILE, keyFile);
    }

    /**
     * The key-file path stays plain in PREFS while its passphrase goes through the secret helpers.
     */
    public static String getSFTPKeyPassphrase() {
        return getSecret(KEY_SFTP_KEYPASS);
    }

    public static void setSFTPKeyPassphrase(String passphrase) {
        putSecret(KEY_SFTP_KEYPASS, passphrase);
    }

    public static boolean isSFTPHostKeyStrict() {
        return PREFS.getBoolean(KEY_SFTP_HOST_STRICT, false);
    }

    public static void setSFTPHostKeyStrict(boolean strict) {
        PREFS.putBoolean(KEY_SFTP_HOST_STRICT, strict);
    }

    /** SFTP authentication mode. Default "password". */
    public static String getSFTPAuthMode() {
        // The setter stores any string unchecked, so callers that compare against known modes must
        // handle other values.
        return PREFS.get(KEY_SFTP_AUTH_MODE, "password");
    }

    public static void setSFTPAuthMode(String authMode) {
        PREFS.put(KEY_SFTP_AUTH_MODE, authMode);
    }

    // ----- non-destructive editing -----

    private static final String KEY_EDIT_NON_DESTRUCTIVE = "edit.nonDestructive";

    /** Whether image edits are saved as a non-destructive recipe by default. */
    public static boolean isNonDestructiveEdit() {
        // Defaults to true, unlike most toggles in this class; its key constant sits beside the
        // accessors rather than in the key list above.
        return PREFS.getBoolean(KEY_EDIT_NON_DESTRUCTIVE, true);
    }

    public static void setNonDestructiveEdit(boolean value) {
        PREFS.putBoolean(KEY_EDIT_NON_DESTRUCTIVE, value);
    }

    /** Whether the browser panes show a synthetic {@code ..} parent-directory row. */
    public static boolean isUseDotDotParent() {
        // The key is a literal repeated in this getter and its setter; both must change together.
        return PREFS.getBoolean("ui.dotDotParent", false);
    }

    public static void setUseDotDotParent(boolean value) {
        PREFS.putBoolean("ui.dotDotParent", value);
    }

    // ----- per-pane column selection -----

    /** Returns the user-selected list-view columns for a pane. */
    public static Set<String> getPaneColumns(int pane) {
        // The key is built per pane; for example, pane 2 gives "ui.pane2.columns".
        String raw = PREFS.get(String.format(KEY_PANE_COLUMNS, pane), DEFAULT_PANE_COLUMNS);
        // A stored blank list falls back to the defaults, so an empty column selection written by
        // setPaneColumns reads back as DEFAULT_PANE_COLUMNS.
        if (raw == null || raw.isBlank()) raw = DEFAULT_PANE_COLUMNS;
        // LinkedHashSet keeps the stored order and drops repeats; for example, " name, size,,name"
        // yields [name, size].
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (String k : raw.split(",")) {
            String t = k.trim();
            if (!t.isEmpty()) out.add(t);
        }
        return out;
    }

    public static void setPaneColumns(int pane, java.util.Collection<String> columns) {
        // A null collection is written as "", which reads back as the default columns. A column
        // key containing a comma would be split in two on read.
        String joined = columns == null ? "" : String.join(",", columns);
        PREFS.put(String.format(KEY_PANE_COLUMNS, pane), joined);
    }

    // ----- one-time migration of the legacy single remote connection -----

    public static boolean isLegacyConnectionsMigrated() {
        // Defaults to false, so a fresh profile reports the migration as not yet done.
        return PREFS.getBoolean(KEY_LEGACY_MIGRATED, false);
    }

    public static void setLegacyConnectionsMigrated(boolean value) {
        PREFS.putBoolean(KEY_LEGACY_MIGRATED, value);
    }

    /**
     * Afterwards getSFTPPort returns 22 and getSFTPAuthMode returns "password" again. Both secret
     * keys are cleared from PREFS, the run map and the store.
     */
    public static void clearSFTPCredentials() {
        PREFS.remove(KEY_SFTP_HOST);
        PREFS.remove(KEY_SFTP_PORT);
        PREFS.remove(KEY_SFTP_USER);
        removeSecret(KEY_SFTP_PASS);
        PREFS.remove(KEY_SFTP_KEYFILE);
        removeSecret(KEY_SFTP_KEYPASS);
        PREFS.remove(KEY_SFTP_HOST_STRICT);
        PREFS.remove(KEY_SFTP_AUTH_MODE);
    }

    public static String getLastDirectory() {
        // While the key is absent, user.home is looked up on each call, so the default follows the
        // current system property.
        return PREFS.get(KEY_LAST_DIRECTORY, System.getProperty("user.home"));
    }

    public static void setLastDirectory(String path) {
        PREFS.put(KEY_LAST_DIRECTORY, path);
    }

    public static String getPane2LastDirectory() {
        return PREFS.get(KEY_PANE2_LAST_DIR, "");
    }

    public static void setPane2LastDirectory(String path) {
        // Null becomes "", which is also the unset default, so callers can clear the path without
        // a separate remove.
        PREFS.put(KEY_PANE2_LAST_DIR, path == null ? "" : path);
    }

    /** Base directory for mobile imports. Empty = unset. */
    public static String getMobileImportDirectory() {
        // The shared base directory, also used by the per-device overloads when no device id is
        // given.
        return PREFS.get(KEY_MOBILE_IMPORT_DIR, "");
    }

    public static void setMobileImportDirectory(String path) {
        PREFS.put(KEY_MOBILE_IMPORT_DIR, path == null ? "" : path);
    }

    // ----- Auto-ingest / import watch folder -----

    /** Folder watched for newly arrived files. */
    public static String getIngestWatchDir() { return PREFS.get("ingest.watchDir", ""); }
    /**
     * The ingest setters all map null to "", matching the "" default of their getters.
     */
    public static void setIngestWatchDir(String path) { PREFS.put("ingest.watchDir", path == null ? "" : path); }

    /** Destination the ingested files go into. */
    public static String getIngestDestDir() { return PREFS.get("ingest.destDir", ""); }
    public static void setIngestDestDir(String path) { PREFS.put("ingest.destDir", path == null ? "" : path); }

    /** Rename template for ingested files. Defaults to {datetime}_{name}.{ext}. */
    public static String getIngestTemplate() { return PREFS.get("ingest.template", "{datetime}_{name}.{ext}"); }
    /**
     * A null template is stored as "", and the getter then returns "" rather than the default
     * template.
     */
    public static void setIngestTemplate(String t) { PREFS.put("ingest.template", t == null ? "" : t); }

    /** Copyright text for ingested photos. Free text. */
    public static String getIngestCopyright() { return PREFS.get("ingest.copyright", ""); }
    public static void setIngestCopyright(String s) { PREFS.put("ingest.copyright", s == null ? "" : s); }

    /** Creator name for ingested photos. */
    public static String getIngestCreator() { return PREFS.get("ingest.creator", ""); }
    public static void setIngestCreator(String s) { PREFS.put("ingest.creator", s == null ? "" : s); }

    /** Per-device import base path, keyed by a hash of the device id. Empty = unset. */
    public static String getMobileImportDirectory(String deviceId) {
        // Null or empty ids share the base setting. Otherwise the key gets the id's hashCode in
        // hex; for example, "abc" hashes to 96354 and gives "import.mobileBaseDir.17862". Ids with
        // equal hashCode share one entry.
        if (deviceId == null || deviceId.isEmpty()) return getMobileImportDirectory();
        return PREFS.get(KEY_MOBILE_IMPORT_DIR + "." + Integer.toHexString(deviceId.hashCode()), "");
    }

    public static void setMobileImportDirectory(String deviceId, String path) {
        // Builds the same key as the getter, so a read with the same id finds what was written.
        if (deviceId == null || deviceId.isEmpty()) { setMobileImportDirectory(path); return; }
        PREFS.put(KEY_MOBILE_IMPORT_DIR + "." + Integer.toHexString(deviceId.hashCode()),
                path == null ? "" : path);
    }

    public static String getLastCopyMoveDir() {
        return PREFS.get(KEY_LAST_COPY_MOVE_DIR, "");
    }

    public static void setLastCopyMoveDir(String path) {
        PREFS.put(KEY_LAST_COPY_MOVE_DIR, path == null ? "" : path);
    }

    public static String getLastCopyMoveRemote() {
        return PREFS.get(KEY_LAST_COPY_MOVE_REMOTE, "");
    }

    public static void setLastCopyMoveRemote(String remote) {
        PREFS.put(KEY_LAST_COPY_MOVE_REMOTE, remote == null ? "" : remote);
    }

    /** Which picker was last used: "local" or "remote". */
    public static String getLastCopyMoveKind() {
        return PREFS.get(KEY_LAST_COPY_MOVE_KIND, "local");
    }

    public static void setLastCopyMoveKind(String kind) {
        // Anything other than "remote" in any letter case, null included, is stored as "local", so
        // only those two values are ever written.
        PREFS.put(KEY_LAST_COPY_MOVE_KIND, "remote".equalsIgnoreCase(kind) ? "remote" : "local");
    }

    public static List<String> getFavoritePaths() {
        // All favorites live as one newline-separated string under a single key.
        String raw = PREFS.get(KEY_FAVORITES, "");
        // An empty stored string gives a fresh mutable empty list, not a shared constant.
        if (raw.isEmpty()) {
            return new ArrayList<>();
        }
        List<String> paths = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        // Each entry is trimmed, blanks are skipped and repeats are dropped in first-seen order;
        // for example, "a\n a\n\nb" yields [a, b].
        for (String value : raw.split("\n")) {
            String path = value.trim();
            if (!path.isEmpty() && seen.add(path)) {
                paths.add(path);
            }
        }
        // Returns a new mutable list on each call, which addFavoritePath and removeFavoritePath
        // edit before writing back.
        return paths;
    }

    public static void setFavoritePaths(List<String> paths) {
        // A null or empty list writes "" rather than removing the key; both read back as an empty
        // list.
        if (paths == null || paths.isEmpty()) {
            PREFS.put(KEY_FAVORITES, "");
            return;
        }
        Set<String> seen = new LinkedHashSet<>();
        StringBuilder builder = new StringBuilder();
        for (String value : paths) {
            // Null entries are skipped instead of being written as text.
            if (value == null) {
                continue;
            }
            String path = value.trim();
            // Uses the same trim-and-dedupe rules as the reader, so what is written reads back
            // unchanged.
            if (!path.isEmpty() && seen.add(path)) {
                // The separator goes only between entries, so there is no trailing newline.
                if (builder.length() > 0) {
                    builder.append('\n');
                }
                builder.append(path);
            }
        }
        PREFS.put(KEY_FAVORITES, builder.toString());
    }

    public static void addFavoritePath(String path) {
        // Null or blank paths are ignored.
        if (path == null || path.isBlank()) {
            return;
        }
        List<String> favorites = getFavoritePaths();
        // Compares the untrimmed argument with trimmed stored entries. A padded duplicate such as
        // " /x" still collapses to one entry, because setFavoritePaths trims and dedupes.
        if (favorites.contains(path)) {
            return;
        }
        // New favorites go to the end, keeping the existing order.
        favorites.add(path);
        setFavoritePaths(favorites);
    }

    public static void removeFavoritePath(String path) {
        if (path == null) {
            return;
        }
        List<String> favorites = getFavoritePaths();
        // Matches exactly against the trimmed stored entries, and writes back only when an entry
        // was actually removed.
        if (favorites.remove(path)) {
            setFavoritePaths(favorites);
        }
    }

    public static int getThumbnailSize() {
        // Clamped to 80..230 on read as well as on write, so an out-of-range stored value such as
        // 300 comes back as 230.
        return Math.max(80, Math.min(230, PREFS.getInt(KEY_THUMBNAIL_SIZE, 150)));
    }

    public static void setThumbnailSize(int size) {
        PREFS.putInt(KEY_THUMBNAIL_SIZE, Math.max(80, Math.min(230, size)));
    }

    public static String getStartupFolder() {
        return PREFS.get(KEY_STARTUP_FOLDER, "last");
    }

    public static void setStartupFolder(String value) {
        // Any value other than "home" in any case, null included, is stored as "last".
        PREFS.put(KEY_STARTUP_FOLDER, "home".equalsIgnoreCase(value) ? "home" : "last");
    }

    public static boolean isShowSplash() {
        return PREFS.getBoolean(KEY_SHOW_SPLASH, true);
    }

    public static void setShowSplash(boolean showSplash) {
        PREFS.putBoolean(KEY_SHOW_SPLASH, showSplash);
    }

    public static boolean isGridShowFilenames() {
        return PREFS.getBoolean(KEY_GRID_FILENAMES, false);
    }

    public static void setGridShowFilenames(boolean value) {
        PREFS.putBoolean(KEY_GRID_FILENAMES, value);
    }

    /** Whether the IPTC editor pane is shown. On by default. */
    public static boolean isShowIptcEditor() {
        return PREFS.getBoolean(KEY_SHOW_IPTC, true);
    }

    public static void setShowIptcEditor(boolean value) {
        PREFS.putBoolean(KEY_SHOW_IPTC, value);
    }

    public static int getSlideshowIntervalSeconds() {
        // Clamped to 1..600 both ways; for example, 0 becomes 1 and 900 becomes 600.
        return Math.max(1, Math.min(600, PREFS.getInt(KEY_SLIDESHOW_SECS, 5)));
    }

    public static void setSlideshowIntervalSeconds(int seconds) {
        PREFS.putInt(KEY_SLIDESHOW_SECS, Math.max(1, Math.min(600, seconds)));
    }

    /** Seconds a video skips per scrub step. Default 5, range 1..60. */
    public static int getScrubStepSeconds() {
        // Clamped to 1..60 on read too, so a stored 0 reads as 1.
        return Math.max(1, Math.min(60, PREFS.getInt(KEY_SCRUB_SECONDS, 5)));
    }

    public static void setScrubStepSeconds(int seconds) {
        PREFS.putInt(KEY_SCRUB_SECONDS, Math.max(1, Math.min(60, seconds)));
    }

    /**
     * Video decoding mode: "hardware", "software" or "metal".
     * If not set explicitly, it is derived from the older metal and force-software flags,
     * then from the operating system.
     */
    public static String getVideoMode() {
        // The null default tells "never set" apart from any stored string; a stored mode is
        // returned exactly as stored.
        String saved = PREFS.get(KEY_VIDEO_MODE, null);
        if (saved != null) return saved;

        // Migrate from existing flags
        if (PREFS.getBoolean(KEY_VIDEO_METAL, false)) return "metal";
        if (PREFS.getBoolean(KEY_FORCE_SW_VIDEO, false)) return "software";
        
        // Platform-aware defaults
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("mac")) return "metal";
        if (os.contains("win") || os.contains("nux") || os.contains("nix")) return "hardware";
        return "software";
    }

    public static void setVideoMode(String mode) {
        // The comparison is exact and case-sensitive, so "Metal", "HARDWARE" or null all store
        // "hardware".
        if (!("software".equals(mode) || "metal".equals(mode))) {
            mode = "hardware"; // Default to hardware for unknown or invalid
        }
        PREFS.put(KEY_VIDEO_MODE, mode);
    }

    /** Backward compatible accessor for Metal mode. */
    public static boolean isVideoMetalEnabled() {
        // Derived through getVideoMode, so the old metal flag key is read only while no mode has
        // been stored.
        return "metal".equals(getVideoMode());
    }

    public static void setVideoMetalEnabled(boolean enabled) {
        // Turning metal off always selects "hardware", even if "software" was the mode before
        // metal was chosen.
        setVideoMode(enabled ? "metal" : "hardware");
    }

    /** Backward compatible accessor for Software mode. */
    public static boolean isForceSoftwareVideoDecode() {
        // True only for "software", whether stored or derived from the older flags.
        return "software".equals(getVideoMode());
    }

    /** Whether subtitles are shown in the video player. Default true. */
    public static boolean isSubtitlesEnabled() {
        return PREFS.getBoolean(KEY_SUBTITLES, true);
    }

    public static void setSubtitlesEnabled(boolean value) {
        PREFS.putBoolean(KEY_SUBTITLES, value);
    }

    public static String getSubtitleFontFamily() {
        String v = PREFS.get(KEY_SUB_FONT_FAMILY, "Arial");
        // Missing or blank names read as "Arial", and the setter applies the same rule on write.
        return (v == null || v.isBlank()) ? "Arial" : v;
    }

    public static void setSubtitleFontFamily(String value) {
        PREFS.put(KEY_SUB_FONT_FAMILY, (value == null || value.isBlank()) ? "Arial" : value);
    }

    /** Subtitle cue font size, 12..48. Default 24. */
    public static int getSubtitleFontSize() {
        // Clamped to 12..48 both ways; a stored 60 reads as 48.
        return Math.max(12, Math.min(48, PREFS.getInt(KEY_SUB_FONT_SIZE, 24)));
    }

    public static void setSubtitleFontSize(int size) {
        PREFS.putInt(KEY_SUB_FONT_SIZE, Math.max(12, Math.min(48, size)));
    }

    /** Subtitle text color as a {@code #RRGGBB} hex string. Default white. */
    public static String getSubtitleTextColor() {
        // Validated on read too, so a malformed stored color reads as white and a lower-case one
        // comes back upper-cased.
        return validHexColor(PREFS.get(KEY_SUB_TEXT_COLOR, "#FFFFFF"), "#FFFFFF");
    }

    public static void setSubtitleTextColor(String hex) {
        PREFS.put(KEY_SUB_TEXT_COLOR, validHexColor(hex, "#FFFFFF"));
    }

    /** Subtitle banner background color as a {@code #RRGGBB} hex string. Default black. */
    public static String getSubtitleBannerColor() {
        return validHexColor(PREFS.get(KEY_SUB_BANNER_COLOR, "#000000"), "#000000");
    }

    public static void setSubtitleBannerColor(String hex) {
        PREFS.put(KEY_SUB_BANNER_COLOR, validHexColor(hex, "#000000"));
    }

    /** Subtitle banner opacity as a percentage, 0..100. Default 70. */
    public static int getSubtitleBannerOpacity() {
        // Clamped to 0..100 both ways.
        return Math.max(0, Math.min(100, PREFS.getInt(KEY_SUB_BANNER_OPACITY, 70)));
    }

    public static void setSubtitleBannerOpacity(int percent) {
        PREFS.putInt(KEY_SUB_BANNER_OPACITY, Math.max(0, Math.min(100, percent)));
    }

    /** Whether a banner is drawn behind subtitle text. Default true. */
    public static boolean isSubtitleBannerEnabled() {
        return PREFS.getBoolean(KEY_SUB_BANNER_ENABLED, true);
    }

    public static void setSubtitleBannerEnabled(boolean enabled) {
        PREFS.putBoolean(KEY_SUB_BANNER_ENABLED, enabled);
    }

    /** Validates a {@code #RRGGBB} string, returning the fallback when malformed. */
    private static String validHexColor(String hex, String fallback) {
        // The whole string must be # followed by six hex digits. For example, "#ff8800" returns
        // "#FF8800", while "ff8800", "#fff" or null return the fallback.
        return hex != null && hex.matches("#[0-9a-fA-F]{6}") ? hex.toUpperCase() : fallback;
    }

    public static void setForceSoftwareVideoDecode(boolean force) {
        // Passing false writes "hardware", so it also clears a stored "metal" mode.
        setVideoMode(force ? "software" : "hardware");
    }

    public static boolean isStackDefaultExpanded() {
        return PREFS.getBoolean(KEY_STACK_DEFAULT_EXPANDED, false);
    }

    public static void setStackDefaultExpanded(boolean expanded) {
        PREFS.putBoolean(KEY_STACK_DEFAULT_EXPANDED, expanded);
    }

    public static boolean isShowExifPanel() {
        return PREFS.getBoolean(KEY_SHOW_EXIF, true);
    }

    public static void setShowExifPanel(boolean show) {
        PREFS.putBoolean(KEY_SHOW_EXIF, show);
    }

    /** Default sort field name, e.g. "NAME". */
    public static String getDefaultSortField() {
        return PREFS.get(KEY_DEFAULT_SORT_FIELD, "NAME");
    }

    public static void setDefaultSortField(String value) {
        // Null or blank input is ignored, leaving the previously stored field in place.
        if (value != null && !value.isBlank()) PREFS.put(KEY_DEFAULT_SORT_FIELD, value);
    }

    public static boolean getDefaultSortAsc() {
        return PREFS.getBoolean(KEY_DEFAULT_SORT_ASC, true);
    }

    public static void setDefaultSortAsc(boolean value) {
        PREFS.putBoolean(KEY_DEFAULT_SORT_ASC, value);
    }

    public static boolean isCheckUpdates() {
        return PREFS.getBoolean(KEY_CHECK_UPDATES, true);
    }

    public static void setCheckUpdates(boolean value) {
        PREFS.putBoolean(KEY_CHECK_UPDATES, value);
    }

    /** Whether RAW files are fully decoded (default false = fast preview). */
    public static boolean isRawFullDecode() {
        return PREFS.getBoolean(KEY_RAW_FULL_DECODE, false);
    }

    public static void setRawFullDecode(boolean value) {
        PREFS.putBoolean(KEY_RAW_FULL_DECODE, value);
    }

    // --- update-check state ---

    /** Epoch ms of the last update check (0 = never). */
    public static long getLastUpdateCheckEpochMs() {
        // The 0 default stands for "never checked".
        return PREFS.getLong(KEY_LAST_UPDATE_CHECK, 0L);
    }

    public static void setLastUpdateCheckEpochMs(long value) {
        PREFS.putLong(KEY_LAST_UPDATE_CHECK, value);
    }

    /** The update version the user chose to skip ("" = none). */
    public static String getDismissedUpdateVersion() {
        return PREFS.get(KEY_DISMISSED_VERSION, "");
    }

    public static void setDismissedUpdateVersion(String value) {
        // Null is stored as "", the same as "no dismissed version".
        PREFS.put(KEY_DISMISSED_VERSION, value == null ? "" : value);
    }

    /** Epoch ms up to which the user snoozed update prompts (0 = not snoozed). */
    public static long getRemindLaterUntilEpochMs() {
        return PREFS.getLong(KEY_REMIND_LATER_UNTIL, 0L);
    }

    public static void setRemindLaterUntilEpochMs(long value) {
        PREFS.putLong(KEY_REMIND_LATER_UNTIL, value);
    }

    public static boolean isDarkMode() {
        return PREFS.getBoolean(KEY_DARK_MODE, false);
    }

    public static void setDarkMode(boolean darkMode) {
        PREFS.putBoolean(KEY_DARK_MODE, darkMode);
    }

    /** Theme style id. Default "cupertino". */
    public static String getThemeStyle() {
        return PREFS.get(KEY_THEME_STYLE, "cupertino");
    }

    public static void setThemeStyle(String style) {
        // Null reverts to the "cupertino" default instead of reaching Preferences.put.
        PREFS.put(KEY_THEME_STYLE, style == null ? "cupertino" : style);
    }

    public static double getDividerPosition() {
        // Divider fractions are returned and stored as given, with no clamp to 0..1 on either
        // side.
        return PREFS.getDouble(KEY_DIVIDER_POS, 0.28);
    }

    public static void setDividerPosition(double position) {
        PREFS.putDouble(KEY_DIVIDER_POS, position);
    }

    public static double getPreviewDividerPosition() {
        return PREFS.getDouble(KEY_PREVIEW_DIVIDER_POS, 0.78);
    }

    public static void setPreviewDividerPosition(double position) {
        PREFS.putDouble(KEY_PREVIEW_DIVIDER_POS, position);
    }

    /** Vertical split inside the center grid column (folder grid height fraction). */
    public static double getGridSplitPosition() {
        return PREFS.getDouble(KEY_GRID_SPLIT_POS, 0.50);
    }

    public static void setGridSplitPosition(double position) {
        PREFS.putDouble(KEY_GRID_SPLIT_POS, position);
    }

    public static double getWindowWidth() {
        // Only defaults are supplied for the window size; no minimum is enforced here.
        return PREFS.getDouble(KEY_WINDOW_WIDTH, 1100.0);
    }

    public static void setWindowWidth(double width) {
        PREFS.putDouble(KEY_WINDOW_WIDTH, width);
    }

    public static double getWindowHeight() {
        return PREFS.getDouble(KEY_WINDOW_HEIGHT, 680.0);
    }

    public static void setWindowHeight(double height) {
        PREFS.putDouble(KEY_WINDOW_HEIGHT, height);
    }

    /** How the full-image viewer opens. Any stored value other than FULL/WINDOW
     *  (including the old "FILLING") resolves to WINDOW. */
    public enum ViewerOpenMode { FULL, WINDOW }

    public static ViewerOpenMode getViewerOpenMode() {
        // The newer key takes precedence; only when it is absent is the older boolean consulted.
        String v = PREFS.get("ui.viewerOpenMode", null);
        if (v == null) {
            // Migrate the older boolean preference.
            if (PREFS.get("ui.viewerOpenFullScreen", null) == null) return ViewerOpenMode.WINDOW;
            // getBoolean returns its default, true, for a stored value that is neither "true" nor
            // "false" (ignoring case), so such a value maps to FULL. Nothing is written back.
            return PREFS.getBoolean("ui.viewerOpenFullScreen", true)
                    ? ViewerOpenMode.FULL : ViewerOpenMode.WINDOW;
        }
        if ("FILLING".equals(v)) return ViewerOpenMode.WINDOW;
        // valueOf is case-sensitive, so "full" or any unknown name falls back to WINDOW rather
        // than throwing.
        try { return ViewerOpenMode.valueOf(v); } catch (IllegalArgumentException e) { return ViewerOpenMode.WINDOW; }
    }

    public static void setViewerOpenMode(ViewerOpenMode mode) {
        // Mode must be non-null, since name() is called on it. Once this key is written, the older
        // boolean is never read again.
        PREFS.put("ui.viewerOpenMode", mode.name());
    }

    /** Remembered full-image viewer window bounds (-1 = unset). */
    public static double getViewerX() { return PREFS.getDouble("ui.viewerX", -1.0); }
    public static double getViewerY() { return PREFS.getDouble("ui.viewerY", -1.0); }
    public static double getViewerWidth() { return PREFS.getDouble("ui.viewerWidth", -1.0); }
    public static double getViewerHeight() { return PREFS.getDouble("ui.viewerHeight", -1.0); }

    /**
     * All four values are written in one call, so the getters see a matching set.
     */
    public static void setViewerBounds(double x, double y, double w, double h) {
        PREFS.putDouble("ui.viewerX", x);
        PREFS.putDouble("ui.viewerY", y);
        PREFS.putDouble("ui.viewerWidth", w);
        PREFS.putDouble("ui.viewerHeight", h);
    }

    // --- Favorites sidebar section ---

    public static boolean isFavoritesCollapsed() {
        return PREFS.getBoolean("ui.favoritesCollapsed", false);
    }

    public static void setFavoritesCollapsed(boolean value) {
        PREFS.putBoolean("ui.favoritesCollapsed", value);
    }

    /** Favorites sort mode. Default "MANUAL". */
    public static String getFavoritesSortMode() {
        return PREFS.get("ui.favoritesSort", "MANUAL");
    }

    public static void setFavoritesSortMode(String value) {
        // Stored without validation, and the value must be non-null; the same holds for the other
        // sort-mode setters.
        PREFS.put("ui.favoritesSort", value);
    }

    /** Saved-filters sort mode. Default "MANUAL". */
    public static String getSavedFiltersSortMode() {
        return PREFS.get("ui.savedFiltersSort", "MANUAL");
    }

    public static void setSavedFiltersSortMode(String value) {
        PREFS.put("ui.savedFiltersSort", value);
    }

    public static boolean isSavedFiltersCollapsed() {
        return PREFS.getBoolean("ui.savedFiltersCollapsed", false);
    }

    public static void setSavedFiltersCollapsed(boolean value) {
        PREFS.putBoolean("ui.savedFiltersCollapsed", value);
    }

    /** Tag sort mode. Default "MANUAL". */
    public static String getTagSortMode() {
        return PREFS.get("ui.tagSort", "MANUAL");
    }

    public static void setTagSortMode(String value) {
        PREFS.put("ui.tagSort", value);
    }

    public static boolean isTagsCollapsed() {
        // The tags section defaults to collapsed, unlike the favorites and saved-filters sections.
        return PREFS.getBoolean("ui.tagsCollapsed", true);
    }

    public static void setTagsCollapsed(boolean value) {
        PREFS.putBoolean("ui.tagsCollapsed", value);
    }

    public static boolean isPreviewPane() {
        return PREFS.getBoolean(KEY_PREVIEW_PANE, false);
    }

    public static void setPreviewPane(boolean previewPane) {
        PREFS.putBoolean(KEY_PREVIEW_PANE, previewPane);
    }

    /**
     * The -1 default marks an unsaved position, matching the viewer bounds convention.
     */
    public static double getWindowX() { return PREFS.getDouble(KEY_WINDOW_X, -1); }
    public static double getWindowY() { return PREFS.getDouble(KEY_WINDOW_Y, -1); }
    public static void setWindowX(double x) { PREFS.putDouble(KEY_WINDOW_X, x); }
    public static void setWindowY(double y) { PREFS.putDouble(KEY_WINDOW_Y, y); }

    public static boolean isWindowMaximized() {
        return PREFS.getBoolean(KEY_WINDOW_MAXIMIZED, false);
    }

    public static void setWindowMaximized(boolean maximized) {
        PREFS.putBoolean(KEY_WINDOW_MAXIMIZED, maximized);
    }

    public static boolean isSidebarVisible() {
        return PREFS.getBoolean(KEY_SIDEBAR_VISIBLE, true);
    }

    public static void setSidebarVisible(boolean visible) {
        PREFS.putBoolean(KEY_SIDEBAR_VISIBLE, visible);
    }

    public static boolean isSplitGrid() {
        return PREFS.getBoolean(KEY_SPLIT_GRID, false);
    }

    public static void setSplitGrid(boolean split) {
        PREFS.putBoolean(KEY_SPLIT_GRID, split);
    }

    public static boolean isShowHidden() {
        return PREFS.getBoolean(KEY_SHOW_HIDDEN, false);
    }

    public static void setShowHidden(boolean show) {
        PREFS.putBoolean(KEY_SHOW_HIDDEN, show);
    }

    // ----- filters -----

    /**
     * The effective extension filter. Composed from the split image/video lists,
     * or the legacy combined list if only that has ever been set.
     */
    public static String getAllowedExtensions() {
        // Whether either split list holds a non-empty value decides the source; a split list
        // stored as "" counts as unset here.
        String legacy = PREFS.get(KEY_EXTENSIONS, "");
        boolean hasSplit = !PREFS.get(KEY_IMAGE_EXTENSIONS, "").isEmpty()
                || !PREFS.get(KEY_VIDEO_EXTENSIONS, "").isEmpty();
        // Honour a pre-split combined list if only that has been saved.
        if (!hasSplit && !legacy.isEmpty()) {
            // For example, with only the combined key saved as "jpg,png", that string is returned
            // unchanged.
            return legacy;
        }
        // Otherwise the two split getters are joined, each using its default when absent. With the
        // image list stored as "" and the video list as "mp4", the result is ",mp4", and
        // getAllowedExtensionSet drops the empty part.
        return getAllowedImageExtensions() + "," + getAllowedVideoExtensions();
    }

    public static void setAllowedExtensions(String extensions) {
        // Writes only the combined key, which getAllowedExtensions uses only while both split keys
        // are absent or empty.
        PREFS.put(KEY_EXTENSIONS, extensions);
    }

    // ----- per-format (split) filters -----

    public static String getAllowedImageExtensions() {
        // An absent key gives the defaults, but a stored "" is returned as "", so a cleared list
        // differs from one never set.
        return PREFS.get(KEY_IMAGE_EXTENSIONS, DEFAULT_IMAGE_EXTENSIONS);
    }

    public static void setAllowedImageExtensions(String extensions) {
        PREFS.put(KEY_IMAGE_EXTENSIONS, extensions == null ? "" : extensions);
    }

    public static String getAllowedVideoExtensions() {
        return PREFS.get(KEY_VIDEO_EXTENSIONS, DEFAULT_VIDEO_EXTENSIONS);
    }

    public static void setAllowedVideoExtensions(String extensions) {
        PREFS.put(KEY_VIDEO_EXTENSIONS, extensions == null ? "" : extensions);
    }

    // ----- disk cache -----

    /** Max disk-cache size (GB). Default 10. Negative values are stored as 0. */
    public static int getCacheMaxGB() {
        // Read without clamping; only the setter turns negatives into 0.
        return PREFS.getInt(KEY_CACHE_MAX_GB, 10);
    }

    public static void setCacheMaxGB(int gigabytes) {
        PREFS.putInt(KEY_CACHE_MAX_GB, Math.max(0, gigabytes));
    }

    // ----- AI auto-culling -----

    /** Master AI-culling toggle; default off. */
    public static boolean isAIEnabled() {
        return PREFS.getBoolean(KEY_AI_ENABLED, false);
    }

    public static boolean isIsolateAiResults() { return PREFS.getBoolean(KEY_AI_ISOLATE_RESULTS, false); }
    public static void setIsolateAiResults(boolean v) { PREFS.putBoolean(KEY_AI_ISOLATE_RESULTS, v); }
    public static boolean isAiDetectionEnabled() { return PREFS.getBoolean(KEY_AI_DETECTION_ENABLED, false); }
    public static void setAiDetectionEnabled(boolean v) { PREFS.putBoolean(KEY_AI_DETECTION_ENABLED, v); }
    public static boolean isCullAiChipsVisible() { return PREFS.getBoolean(KEY_CULL_AI_CHIPS, true); }
    public static void setCullAiChipsVisible(boolean v) { PREFS.putBoolean(KEY_CULL_AI_CHIPS, v); }
    /** Comma-separated prompts for the semantic badges. */
    public static String getSemanticBadgePrompts() {
        // The default is three prompts in one comma-separated string; the setter stores null as
        // "".
        return PREFS.get(KEY_SEMANTIC_BADGE_PROMPTS,
                "a bride and groom kissing,people laughing together,guests dancing");
    }
    public static void setSemanticBadgePrompts(String v) { PREFS.put(KEY_SEMANTIC_BADGE_PROMPTS, v == null ? "" : v); }
    /** Master switch for the semantic badges. Off by default. */
    public static boolean isSemanticBadgesEnabled() { return PREFS.getBoolean(KEY_SEMANTIC_BADGES, false); }
    public static void setSemanticBadgesEnabled(boolean v) { PREFS.putBoolean(KEY_SEMANTIC_BADGES, v); }

    /** Where remote-folder thumbnails are shown. */
    public enum NetworkThumbnails { BOTH, PHOTOS_ONLY, OFF }

    public static NetworkThumbnails getNetworkThumbnails() {
        try {
            // valueOf is case-sensitive, so any unknown or differently cased stored name falls
            // back to PHOTOS_ONLY.
            return NetworkThumbnails.valueOf(PREFS.get(KEY_NETWORK_THUMBS,
                    NetworkThumbnails.PHOTOS_ONLY.name()));
        } catch (IllegalArgumentException e) {
            return NetworkThumbnails.PHOTOS_ONLY;
        }
    }

    public static void setNetworkThumbnails(NetworkThumbnails value) {
        // Value must be non-null, since name() is called on it.
        PREFS.put(KEY_NETWORK_THUMBS, value.name());
    }

    // ----- AI thresholds -----
    // Score floors stored as whole-percent ints, clamped to 0..100 on write.

    /** Min NSFW score (%). Default 50. */
    public static int getNsfwThresholdPct() { return PREFS.getInt(KEY_THRESHOLD_NSFW, 50); }
    public static void setNsfwThresholdPct(int v) { PREFS.putInt(KEY_THRESHOLD_NSFW, clampPct(v)); }

    /** Min "AI generated" score (%). Default 85. */
    public static int getAiImageThresholdPct() { return PREFS.getInt(KEY_THRESHOLD_AI_IMAGE, 85); }
    public static void setAiImageThresholdPct(int v) { PREFS.putInt(KEY_THRESHOLD_AI_IMAGE, clampPct(v)); }

    /** Min closed-eye probability (%). Default 50. */
    public static int getClosedEyeThresholdPct() { return PREFS.getInt(KEY_THRESHOLD_CLOSED_EYE, 50); }
    public static void setClosedEyeThresholdPct(int v) { PREFS.putInt(KEY_THRESHOLD_CLOSED_EYE, clampPct(v)); }

    /** Min face-detection confidence (%). Default 30. */
    public static int getFaceConfThresholdPct() { return PREFS.getInt(KEY_THRESHOLD_FACE_CONF, 30); }
    public static void setFaceConfThresholdPct(int v) { PREFS.putInt(KEY_THRESHOLD_FACE_CONF, clampPct(v)); }

    /** Min person-detection confidence (%). Default 25. */
    public static int getPersonConfThresholdPct() { return PREFS.getInt(KEY_THRESHOLD_PERSON_CONF, 25); }
    public static void setPersonConfThresholdPct(int v) { PREFS.putInt(KEY_THRESHOLD_PERSON_CONF, clampPct(v)); }

    /** Min face-match score (%). Default 35. */
    public static int getFaceMatchThresholdPct() { return PREFS.getInt(KEY_THRESHOLD_FACE_MATCH, 35); }
    public static void setFaceMatchThresholdPct(int v) { PREFS.putInt(KEY_THRESHOLD_FACE_MATCH, clampPct(v)); }

    /**
     * Bounds are inclusive: 0 and 100 pass unchanged.
     */
    private static int clampPct(int v) { return Math.max(0, Math.min(100, v)); }

    public static void setAIEnabled(boolean enabled) {
        PREFS.putBoolean(KEY_AI_ENABLED, enabled);
    }

    /** Whether AI models may run on the Neural Engine. Default true. */
    public static boolean isAIUseNeuralEngine() {
        // Defaults to true, so the Neural Engine is allowed until turned off.
        return PREFS.getBoolean(KEY_AI_NEURAL_ENGINE, true);
    }

    public static void setAIUseNeuralEngine(boolean enabled) {
        PREFS.putBoolean(KEY_AI_NEURAL_ENGINE, enabled);
    }

    /** Whether AI models may use the Intel GPU. Default false. */
    public static boolean isAIIntelGpu() {
        return PREFS.getBoolean(KEY_AI_INTEL_GPU, false);
    }

    public static void setAIIntelGpu(boolean enabled) {
        PREFS.putBoolean(KEY_AI_INTEL_GPU, enabled);
    }

    /**
     * The chosen execution provider for {@code modelKey}, or {@code null} when none is stored.
     */
    public static String getModelEp(String modelKey) {
        if (modelKey == null) return null;
        // Each model key gets its own entry under "ai.modelEp.", and a stored "" reads as null,
        // the same as absent. Preferences keys are limited to 80 characters, so a modelKey over 69
        // characters makes get and put throw IllegalArgumentException.
        String v = PREFS.get("ai.modelEp." + modelKey, "");
        return v.isEmpty() ? null : v;
    }

    public static void setModelEp(String modelKey, String ep) {
        if (modelKey == null) return;
        // A null ep removes the entry; a null modelKey is ignored by both accessors.
        if (ep == null) PREFS.remove("ai.modelEp." + modelKey);
        else PREFS.put("ai.modelEp." + modelKey, ep);
    }

    // ----- CLIP tagging -----

    /** True once the per-machine AI calibration has completed. */
    public static boolean isAICalibrated() {
        // Defaults to false, so calibration counts as pending on a fresh profile.
        return PREFS.getBoolean("ai.calibrated", false);
    }

    public static void setAICalibrated(boolean calibrated) {
        PREFS.putBoolean("ai.calibrated", calibrated);
    }

    /** CLIP variant for auto-tagging: "l14" or "b32" (default). */
    public static String getClipVariant() {
        String v = PREFS.get(KEY_CLIP_VARIANT, "b32");
        // Only "l14" and "b32" pass on read or write; anything else, null included, becomes "b32".
        return ("l14".equals(v) || "b32".equals(v)) ? v : "b32";
    }

    public static void setClipVariant(String variant) {
        PREFS.put(KEY_CLIP_VARIANT, ("l14".equals(variant) || "b32".equals(variant)) ? variant : "b32");
    }

    /** Minimum CLIP cosine similarity, as an integer percentage, for a tag to be applied.
     *  Range 5..50. Default 18. */
    public static int getClipSimilarityThresholdPct() {
        // Clamped to 5..50 on both sides; for example, a stored 70 reads as 50.
        return Math.max(5, Math.min(50, PREFS.getInt(KEY_CLIP_SIM_THRESHOLD, 18)));
    }

    public static float getClipSimilarityThreshold() {
        // Converts percent to a fraction: the default 18 gives 0.18f.
        return getClipSimilarityThresholdPct() / 100f;
    }

    public static void setClipSimilarityThresholdPct(int pct) {
        PREFS.putInt(KEY_CLIP_SIM_THRESHOLD, Math.max(5, Math.min(50, pct)));
    }

    // ----- image / video filter mode -----

    /** Which media types to show: "both", "images", or "videos". */
    public static String getMediaFilterMode() {
        String v = PREFS.get(KEY_MEDIA_FILTER_MODE, "both");
        // Unknown values become "both" on read and on write.
        return ("images".equals(v) || "videos".equals(v)) ? v : "both";
    }

    public static void setMediaFilterMode(String mode) {
        PREFS.put(KEY_MEDIA_FILTER_MODE, ("images".equals(mode) || "videos".equals(mode)) ? mode : "both");
    }

    // ----- library folder -----

    /** Library folder. Falls back to ~/Pictures/Cullstack when not explicitly set. */
    public static String getLibraryFolder() {
        String v = PREFS.get(KEY_LIBRARY_FOLDER, "");
        // A blank or unset value falls back to the path below, which is computed on each call and
        // never stored. For example, user.home "/home/u" gives "/home/u/Pictures/Cullstack".
        if (v != null && !v.isBlank()) return v;
        return new File(System.getProperty("user.home"), "Pictures/Cullstack").getAbsolutePath();
    }

    public static void setLibraryFolder(String path) {
        // Null is stored as "", which makes the getter use the fallback path again.
        PREFS.put(KEY_LIBRARY_FOLDER, path == null ? "" : path);
    }

    // ----- Google Photos OAuth tokens -----

    public static String getGooglePhotosAccessToken() { return getSecret(KEY_GP_ACCESS_TOKEN); }
    public static String getGooglePhotosRefreshToken() { return getSecret(KEY_GP_REFRESH_TOKEN); }
    public static String getGooglePhotosAccountName() { return PREFS.get(KEY_GP_ACCOUNT, ""); }

    public static void setGooglePhotosTokens(String accessToken, String refreshToken, String accountName) {
        // Null tokens are written as "" rather than removed, which reads the same as an absent
        // secret.
        putSecret(KEY_GP_ACCESS_TOKEN, accessToken == null ? "" : accessToken);
        putSecret(KEY_GP_REFRESH_TOKEN, refreshToken == null ? "" : refreshToken);
        PREFS.put(KEY_GP_ACCOUNT, accountName == null ? "" : accountName);
    }

    public static void clearGooglePhotosTokens() {
        // Removes both tokens from every place a secret can live, then drops the account name.
        removeSecret(KEY_GP_ACCESS_TOKEN);
        removeSecret(KEY_GP_REFRESH_TOKEN);
        PREFS.remove(KEY_GP_ACCOUNT);
    }

    /** Rename template using prompt/seed tokens. Default: "{prompt}_{seed}.{ext}". */
    public static String getRenameTemplate() {
        return PREFS.get(KEY_RENAME_TEMPLATE, "{prompt}_{seed}.{ext}");
    }

    public static void setRenameTemplate(String template) {
        // The template is stored unchecked and must be non-null.
        PREFS.put(KEY_RENAME_TEMPLATE, template);
    }

    /** Default Export format. Default "jpg". */
    public static String getExportFormat() {
        return PREFS.get(KEY_EXPORT_FORMAT, "jpg");
    }

    public static void setExportFormat(String format) {
        PREFS.put(KEY_EXPORT_FORMAT, format);
    }

    /** Export max longest-edge in pixels. Default 2048. */
    public static int getExportMaxDim() {
        // Neither the export size nor the export quality is clamped, unlike the convert quality
        // below.
        return PREFS.getInt(KEY_EXPORT_MAX_DIM, 2048);
    }

    public static void setExportMaxDim(int px) {
        PREFS.putInt(KEY_EXPORT_MAX_DIM, px);
    }

    /** Export quality. Default 85. */
    public static int getExportQuality() {
        return PREFS.getInt(KEY_EXPORT_QUALITY, 85);
    }

    public static void setExportQuality(int q) {
        PREFS.putInt(KEY_EXPORT_QUALITY, q);
    }

    /** Whether exported files retain the source EXIF metadata. */
    public static boolean isExportTransferExif() {
        // Defaults to true, so metadata transfer is on until turned off.
        return PREFS.getBoolean(KEY_EXPORT_XFER_EXIF, true);
    }

    public static void setExportTransferExif(boolean v) {
        PREFS.putBoolean(KEY_EXPORT_XFER_EXIF, v);
    }

    // ----- Convert dialog defaults -----

    private static final Set<String> CONVERT_FORMATS = Set.of("jpg", "png", "heic", "webp");

    /** Default Convert output format: "jpg", "png", "heic", or "webp". Default "jpg". */
    public static String getConvertFormat() {
        String v = PREFS.get(KEY_CONVERT_FORMAT, "jpg");
        // Normalised on read too, so a stored "PNG" reads "png" and an unsupported "tiff" reads
        // "jpg".
        return normalizeConvertFormat(v == null ? "jpg" : v);
    }

    public static void setConvertFormat(String format) {
        PREFS.put(KEY_CONVERT_FORMAT, normalizeConvertFormat(format));
    }

    private static String normalizeConvertFormat(String format) {
        if (format == null) return "jpg";
        // Lowercases before the membership check; unsupported names and null both give "jpg".
        String lower = format.toLowerCase();
        return CONVERT_FORMATS.contains(lower) ? lower : "jpg";
    }

    /** Default Convert quality, 60–100. Default 92. */
    public static int getConvertQuality() {
        // Clamped to 60..100 both ways; a stored 40 reads as 60.
        return Math.max(60, Math.min(100, PREFS.getInt(KEY_CONVERT_QUALITY, 92)));
    }

    public static void setConvertQuality(int q) {
        PREFS.putInt(KEY_CONVERT_QUALITY, Math.max(60, Math.min(100, q)));
    }

    /** Base UI font size in px, 10..24. Default 14. */
    public static int getUiFontPx() {
        // Clamped to 10..24 both ways.
        return Math.max(10, Math.min(24, PREFS.getInt(KEY_UI_FONT_PX, 14)));
    }

    public static void setUiFontPx(int px) {
        PREFS.putInt(KEY_UI_FONT_PX, Math.max(10, Math.min(24, px)));
    }

    /**
     * The pane number is appended to these prefixes; for example, pane 1 uses "tabs.paths.1" and
     * "tabs.active.1".
     */
    private static final String KEY_TABS_PATHS = "tabs.paths.";
    private static final String KEY_TABS_ACTIVE = "tabs.active.";

    // ----- state restoration (active pane, pane view mode, conflict/delete policy, language) -----

    private static final String KEY_ACTIVE_PANE = "ui.activePane";
    /**
     * Formatted per pane like the column key, for example "ui.pane1.viewMode".
     */
    private static final String KEY_PANE_VIEW_MODE = "ui.pane%d.viewMode";
    private static final String KEY_VIDEO_SNAPSHOT_FORMAT = "video.snapshotFormat";
    private static final String KEY_CONFLICT_POLICY = "ui.conflictPolicy";
    private static final String KEY_DELETE_POLICY = "ui.deletePolicy";
    private static final String KEY_LANGUAGE = "ui.language";

    // ----- custom crop aspect presets -----

    private static final String KEY_CROP_CUSTOM_PRESETS = "ui.cropCustomPresets";

    /** Store pane tab state. Paths separated by newline, active index 0-based.
     *  Nothing is stored when the joined paths exceed 8000 chars. */
    public static void setPaneTabs(int pane, List<String> paths, int activeIndex) {
        // Paths must be non-null. Entries are joined by newlines, so an entry containing a newline
        // would read back as two tabs.
        String joined = String.join("\n", paths);
        // Over 8000 characters nothing is written, leaving any earlier tabs and index in place.
        // The limit stays under the 8192-character value limit that Preferences.put enforces.
        if (joined.length() > 8000) return;
        PREFS.put(KEY_TABS_PATHS + pane, joined);
        // A negative index is stored as 0, but the index is not capped to the number of paths, so
        // readers must bound-check it.
        PREFS.putInt(KEY_TABS_ACTIVE + pane, Math.max(0, activeIndex));
    }

    /** Retrieve saved tab paths for a pane. Returns empty list if unset. */
    public static List<String> getPaneTabPaths(int pane) {
        String raw = PREFS.get(KEY_TABS_PATHS + pane, "");
        // An empty result is the immutable List.of(), while a non-empty one is a mutable
        // ArrayList.
        if (raw.isEmpty()) return List.of();
        // split drops trailing empty strings; for example, a stored "/a\n/b" gives [/a, /b].
        return new ArrayList<>(java.util.Arrays.asList(raw.split("\n")));
    }

    /** Retrieve saved active-tab index for a pane. */
    public static int getPaneTabActiveIndex(int pane) {
        return PREFS.getInt(KEY_TABS_ACTIVE + pane, 0);
    }

    /** Active pane: 1 = pane1 (default), 2 = pane2. */
    public static int getActivePane() { return PREFS.getInt(KEY_ACTIVE_PANE, 1); }
    /**
     * Any value other than 2 is stored as 1; the getter returns the stored int without checking
     * it.
     */
    public static void setActivePane(int pane) { PREFS.putInt(KEY_ACTIVE_PANE, pane == 2 ? 2 : 1); }

    /** Saved viewMode for a pane. Default "GRID". */
    public static String getPaneViewMode(int pane) {
        return PREFS.get(String.format(KEY_PANE_VIEW_MODE, pane), "GRID");
    }
    public static void setPaneViewMode(int pane, String viewMode) {
        // A blank or null mode removes the key, so the getter returns "GRID" again.
        if (viewMode == null || viewMode.isBlank()) {
            PREFS.remove(String.format(KEY_PANE_VIEW_MODE, pane));
        } else {
            PREFS.put(String.format(KEY_PANE_VIEW_MODE, pane), viewMode);
        }
    }

    /** Format used when saving a video frame snapshot. Default "png". */
    public static String getVideoSnapshotFormat() {
        return PREFS.get(KEY_VIDEO_SNAPSHOT_FORMAT, "png");
    }
    public static void setVideoSnapshotFormat(String format) {
        // The format is stored unchecked and must be non-null.
        PREFS.put(KEY_VIDEO_SNAPSHOT_FORMAT, format);
    }

    /** Conflict-resolve policy name: "ask" | "keepBoth" | "overwrite" | "skip". Default "ask". */
    public static String getConflictPolicy() {
        String v = PREFS.get(KEY_CONFLICT_POLICY, "ask");
        // The "ask" default keeps v non-null for the switch; any unknown stored name reads as
        // "ask".
        switch (v) { case "keepBoth": case "overwrite": case "skip": case "ask": return v; default: return "ask"; }
    }
    public static void setConflictPolicy(String policy) {
        // Null removes the key, which reads back as "ask"; unknown names are stored as "ask".
        if (policy == null) { PREFS.remove(KEY_CONFLICT_POLICY); return; }
        switch (policy) { case "keepBoth": case "overwrite": case "skip": case "ask": PREFS.put(KEY_CONFLICT_POLICY, policy); break; default: PREFS.put(KEY_CONFLICT_POLICY, "ask"); }
    }

    /** Local delete behavior: "trash" (default) or "permanent". */
    public static String getDeletePolicy() {
        // Only the exact string "permanent" counts; anything else reads and writes as "trash".
        return "permanent".equals(PREFS.get(KEY_DELETE_POLICY, "trash")) ? "permanent" : "trash";
    }
    public static void setDeletePolicy(String policy) {
        PREFS.put(KEY_DELETE_POLICY, "permanent".equals(policy) ? "permanent" : "trash");
    }

    /** True when local deletes skip the trash. */
    public static boolean isPermanentDelete() { return "permanent".equals(getDeletePolicy()); }

    /** Override language tag; "" = use system default. */
    public static String getLanguage() { return PREFS.get(KEY_LANGUAGE, ""); }
    public static void setLanguage(String lang) {
        // A blank or null value removes the key so that "" comes back; other values are stored
        // trimmed.
        if (lang == null || lang.isBlank()) PREFS.remove(KEY_LANGUAGE);
        else PREFS.put(KEY_LANGUAGE, lang.trim());
    }

    /** Saved user-added crop aspect presets. Each entry is {name, width, height};
     *  width and height are positive integers stored as strings. */
    public static List<String[]> getCropCustomPresets() {
        // One preset per line, in the form "name|width|height", for example "Square|1|1".
        String raw = PREFS.get(KEY_CROP_CUSTOM_PRESETS, "");
        List<String[]> result = new ArrayList<>();
        if (raw == null || raw.isBlank()) return result;
        for (String line : raw.split("\n")) {
            // The limit of 3 keeps any further "|" in the height part, so "Wide|16|9|x" fails the
            // number parse and is skipped.
            String[] parts = line.split("\\|", 3);
            // Lines without both separators, such as a blank line, are skipped.
            if (parts.length != 3) continue;
            try {
                int w = Integer.parseInt(parts[1].trim());
                int h = Integer.parseInt(parts[2].trim());
                // Rejects non-positive sizes and blank names. The name is trimmed and the numbers
                // re-rendered, so "007" becomes "7".
                if (w > 0 && h > 0 && !parts[0].isBlank()) {
                    result.add(new String[]{parts[0].trim(), String.valueOf(w), String.valueOf(h)});
                }
            } catch (NumberFormatException ignored) { /* skip malformed line */ }
        }
        return result;
    }

    /** Replaces the saved custom presets with the given list. Entries must be {name, width, height}. */
    public static void setCropCustomPresets(List<String[]> presets) {
        // A null or empty list removes the key. A list whose entries all fail writes "", which
        // also reads back as empty.
        if (presets == null || presets.isEmpty()) { PREFS.remove(KEY_CROP_CUSTOM_PRESETS); return; }
        StringBuilder sb = new StringBuilder();
        for (String[] p : presets) {
            if (p == null || p.length < 3) continue;
            // Newlines and "|" would break the line format, so they become a space and "/"; for
            // example, "4|3 print" becomes "4/3 print".
            String name = p[0].replace("\n", " ").replace("|", "/").trim();
            if (name.isEmpty()) continue;
            try {
                // Unlike the reader, width and height are not trimmed here, so " 16" fails to
                // parse and that entry is skipped.
                int w = Integer.parseInt(p[1]);
                int h = Integer.parseInt(p[2]);
                // Each entry ends with a newline, and the reader's split drops the resulting
                // trailing empty part.
                if (w > 0 && h > 0) sb.append(name).append('|').append(w).append('|').append(h).append('\n');
            } catch (NumberFormatException ignored) { /* skip */ }
        }
        PREFS.put(KEY_CROP_CUSTOM_PRESETS, sb.toString());
    }

    /** Parsed set of lower-case extensions (no dots) currently allowed. */
    public static Set<String> getAllowedExtensionSet() {
        // Built from getAllowedExtensions, so the combined-key fallback applies here too.
        Set<String> result = new java.util.HashSet<>();
        for (String part : getAllowedExtensions().split(",")) {
            // Lowercases, strips one leading dot and drops empties; for example, " .JPG, png,,"
            // gives {jpg, png}. The HashSet keeps no order.
            String ext = part.trim().toLowerCase();
            if (ext.startsWith(".")) ext = ext.substring(1);
            if (!ext.isEmpty()) result.add(ext);
        }
        return result;
    }

    /** Parsed lower-case image extensions (no dots). */
    public static Set<String> getAllowedImageExtensionSet() {
        // Reads the image list directly, so unlike getAllowedExtensionSet it ignores the combined
        // key.
        return splitCsvToSet(getAllowedImageExtensions());
    }

    /** Parsed lower-case video extensions (no dots). */
    public static Set<String> getAllowedVideoExtensionSet() {
        // Likewise reads only the video list, with its defaults when the key is absent.
        return splitCsvToSet(getAllowedVideoExtensions());
    }

    private static Set<String> splitCsvToSet(String csv) {
        Set<String> result = new java.util.HashSet<>();
        // Null gives an empty set; otherwise parts are cleaned by the same rules as
        // getAllowedExtensionSet.
        if (csv == null) return result;
        for (String part : csv.split(",")) {
            String ext = part.trim().toLowerCase();
            if (ext.startsWith(".")) ext = ext.substring(1);
            if (!ext.isEmpty()) result.add(ext);
        }
        return result;
    }
}
