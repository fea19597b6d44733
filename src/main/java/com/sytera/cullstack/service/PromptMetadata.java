package com.sytera.cullstack.service;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;
import com.drew.metadata.xmp.XmpDirectory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Whether an image carries the generation metadata that AI image tools write into it: a prompt
 * or sampler settings in PNG text chunks or EXIF comments, a node graph, or the IPTC digital
 * source type for trained algorithmic media. Files are read off the caller's thread; answers are
 * remembered per path, size and time.
 */
public final class PromptMetadata {

    private static final String[] MARKERS = {
            "negative prompt:", "sampler:", "cfg scale:", "\"prompt\"", "class_type",
            "trainedalgorithmicmedia", "stable diffusion", "midjourney", "dall-e", "novelai", "invokeai"
    };

    private static final Map<String, Boolean> KNOWN = new ConcurrentHashMap<>();
    private static final Set<String> PENDING = ConcurrentHashMap.newKeySet();

    private static final ExecutorService READER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "prompt-metadata");
        t.setDaemon(true);
        return t;
    });

    private PromptMetadata() {}

    /**
     * The remembered answer, or null while it is unknown; in that case the file is read in the
     * background and {@code onKnown} runs (on that thread) once the answer is there.
     */
    public static Boolean isLikelyAiIfKnown(File file, long size, long mtime, Runnable onKnown) {
        if (file == null) return null;
        String key = file.getAbsolutePath() + "|" + size + "|" + mtime;
        Boolean known = KNOWN.get(key);
        if (known != null || !PENDING.add(key)) return known;
        READER.execute(() -> {
            KNOWN.put(key, readsAsGenerated(file));
            PENDING.remove(key);
            if (onKnown != null) onKnown.run();
        });
        return null;
    }

    private static boolean readsAsGenerated(File file) {
        try {
            Metadata md = ImageMetadataReader.readMetadata(file);
            List<String> texts = new ArrayList<>();
            for (Directory d : md.getDirectories()) {
                for (Tag t : d.getTags()) texts.add(t.getTagName() + ": " + t.getDescription());
                if (d instanceof XmpDirectory x) texts.addAll(x.getXmpProperties().values());
            }
            for (String text : texts) {
                String s = String.valueOf(text).toLowerCase();
                for (String m : MARKERS) if (s.contains(m)) return true;
            }
        } catch (Exception ignored) { /* unreadable metadata: no verdict either way */ }
        return false;
    }
}
