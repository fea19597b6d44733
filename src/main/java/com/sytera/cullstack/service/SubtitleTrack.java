package com.sytera.cullstack.service;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One subtitle track (SRT or WebVTT) as timed cues. */
public final class SubtitleTrack {

    private record Cue(long startUs, long endUs, String text) {}

    /** "00:01:02,500 --> 00:01:04.000": hours optional (WebVTT), comma or dot before millis. */
    private static final Pattern TIMING = Pattern.compile(
            "(?:(\\d+):)?(\\d{1,2}):(\\d{2})[,.](\\d{3})\\s*-->\\s*(?:(\\d+):)?(\\d{1,2}):(\\d{2})[,.](\\d{3})");

    private final File file;
    private final List<Cue> cues;

    private SubtitleTrack(File file, List<Cue> cues) {
        this.file = file;
        this.cues = cues;
    }

    /** The sidecar this track came from; null for one extracted from the video. */
    public File file() { return file; }

    /** The cue text shown at {@code us}, overlapping cues joined by lines; "" between cues. */
    public String textAt(long us) {
        StringBuilder sb = new StringBuilder();
        for (Cue c : cues) {
            if (c.startUs() > us) break;
            if (us < c.endUs()) sb.append(sb.length() > 0 ? "\n" : "").append(c.text());
        }
        return sb.toString();
    }

    /** .srt and .vtt files beside the video named after it ("clip.srt", "clip.en.vtt"), by name. */
    public static List<File> findSidecars(File video) {
        File dir = video == null ? null : video.getAbsoluteFile().getParentFile();
        File[] found = dir == null ? null : dir.listFiles((d, n) -> {
            String lower = n.toLowerCase();
            String base = baseName(video.getName());
            return (lower.endsWith(".srt") || lower.endsWith(".vtt"))
                    && (baseName(n).equals(base) || n.startsWith(base + "."));
        });
        if (found == null) return List.of();
        Arrays.sort(found, Comparator.comparing(File::getName));
        return List.of(found);
    }

    /** The menu label of a sidecar: its file name. */
    public static String labelFor(File sidecar) {
        return sidecar.getName();
    }

    public static SubtitleTrack parse(File file) throws java.io.IOException {
        return parse(Files.readString(file.toPath(), StandardCharsets.UTF_8), file);
    }

    /** Reads SRT or WebVTT text: blocks split by blank lines, each with a timing line. */
    static SubtitleTrack parse(String text, File file) {
        List<Cue> cues = new ArrayList<>();
        String normalized = text.replace("\uFEFF", "").replace("\r\n", "\n").replace('\r', '\n');
        for (String block : normalized.split("\n\\s*\n")) {
            String[] lines = block.strip().split("\n");
            for (int i = 0; i < lines.length; i++) {
                Matcher m = TIMING.matcher(lines[i]);
                if (!m.find()) continue;
                String body = String.join("\n", Arrays.copyOfRange(lines, i + 1, lines.length))
                        .replaceAll("<[^>]*>", "").replaceAll("\\{\\\\[^}]*}", "").strip();
                if (!body.isEmpty()) cues.add(new Cue(us(m, 1), us(m, 5), body));
                break;
            }
        }
        cues.sort(Comparator.comparingLong(Cue::startUs));
        return new SubtitleTrack(file, cues);
    }

    private static long us(Matcher m, int g) {
        long h = m.group(g) == null ? 0 : Long.parseLong(m.group(g));
        long ms = ((h * 60 + Long.parseLong(m.group(g + 1))) * 60 + Long.parseLong(m.group(g + 2))) * 1000
                + Long.parseLong(m.group(g + 3));
        return ms * 1000;
    }

    private static String baseName(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
