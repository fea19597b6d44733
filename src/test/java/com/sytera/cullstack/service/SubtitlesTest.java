/*
 * Covers subtitles for the video player and in-place video rotation. Sidecar files are matched by
 * the video's base name, SRT and WebVTT text is parsed into cues that are queried by time in
 * microseconds, embedded text tracks are listed and extracted from a container, and rotation adds
 * to the angle already stored. Every file is created in a temporary folder.
 */
package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.*;

import com.sytera.cullstack.TestMedia;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Subtitles and video rotation under the video player. */
class SubtitlesTest {

    @TempDir File dir;

    @Test
    void sidecarsAreFoundByTheVideosName() throws Exception {
        // clipper.srt shares the prefix but not the base name followed by a dot, other.srt belongs
        // to another video, and clip.txt is no subtitle type.
        for (String n : new String[]{"clip.mp4", "clip.srt", "clip.en.vtt", "clipper.srt", "other.srt", "clip.txt"}) {
            new File(dir, n).createNewFile();
        }
        // The result comes in name order, so clip.en.vtt precedes clip.srt.
        assertEquals(List.of(new File(dir, "clip.en.vtt"), new File(dir, "clip.srt")),
                SubtitleTrack.findSidecars(new File(dir, "clip.mp4")));
    }

    @Test
    void srtTimingAndMarkup() throws Exception {
        File srt = new File(dir, "a.srt");
        // Begins with a byte-order mark and uses CRLF line ends; the first cue has italic markup
        // over two lines, the second an alignment override code.
        Files.writeString(srt.toPath(), "\uFEFF1\r\n00:00:01,000 --> 00:00:02,500\r\n<i>Hello</i>\r\nthere\r\n\r\n"
                + "2\r\n01:00:00,000 --> 01:00:01,000\r\n{\\an8}Late\r\n");
        SubtitleTrack t = SubtitleTrack.parse(srt);
        // 999_999 µs lies just before the first cue's one-second start.
        assertEquals("", t.textAt(999_999));
        assertEquals("Hello\nthere", t.textAt(1_000_000));
        // 2.5 s is the first cue's end time, which is exclusive.
        assertEquals("", t.textAt(2_500_000), "the end is exclusive");
        // 3_600_500_000 µs is one hour and half a second, inside the second cue; the override code
        // is stripped from the text.
        assertEquals("Late", t.textAt(3_600_500_000L));
        assertEquals(srt, t.file());
    }

    @Test
    void webVttWithoutHoursAndWithCueSettings() throws Exception {
        File vtt = new File(dir, "a.vtt");
        // The times have no hour field, the first cue has an identifier line and an align setting,
        // and its text is wrapped in a voice tag.
        Files.writeString(vtt.toPath(), "WEBVTT\n\nintro\n00:01.000 --> 00:02.000 align:start\n<v Ann>Hi</v>\n\n"
                + "00:01.500 --> 00:03.000\nBoth\n");
        SubtitleTrack t = SubtitleTrack.parse(vtt);
        assertEquals("Hi", t.textAt(1_200_000));
        // At 1.7 s both cues are active and their lines are joined with a newline in start order.
        assertEquals("Hi\nBoth", t.textAt(1_700_000), "overlapping cues");
        assertEquals("Both", t.textAt(2_500_000));
    }

    @Test
    void embeddedTextTrackIsProbedAndExtracted() throws Exception {
        File srt = new File(dir, "s.srt");
        Files.writeString(srt.toPath(), "1\n00:00:00,200 --> 00:00:01,000\nInside\n");
        File mkv = new File(dir, "e.mkv");
        // Builds a two-second MKV from a test pattern, with the SRT muxed in as a text subtitle
        // stream tagged eng.
        TestMedia.ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-i", srt.getPath(), "-t", "2",
                "-c:v", "mpeg4", "-c:s", "srt", "-metadata:s:s:0", "language=eng", mkv.getPath());
        List<EmbeddedSubtitles.Track> tracks = EmbeddedSubtitles.probe(mkv);
        assertEquals(1, tracks.size());
        assertTrue(tracks.get(0).textBased);
        // The display name joins the 1-based track number and the language.
        assertEquals("Track 1 (eng)", tracks.get(0).displayName());
        SubtitleTrack t = EmbeddedSubtitles.extract(mkv, tracks.get(0));
        assertEquals("Inside", t.textAt(500_000));
        // An extracted track has no sidecar, so file() is null.
        assertNull(t.file());
        // A missing file probes to an empty list rather than an error.
        assertTrue(EmbeddedSubtitles.probe(new File(dir, "missing.mkv")).isEmpty());
    }

    @Test
    void rotationAddsToTheCurrentAngleAndFailureLeavesTheFile() throws Exception {
        File mp4 = TestMedia.video(new File(dir, "r.mp4"), 64, 48, 10);
        List<Long> progress = new java.util.ArrayList<>();
        // The callback receives progress values while the file is rewritten.
        VideoEditService.rotateInPlace(mp4, 90, progress::add);
        assertEquals(90, TestMedia.rotation(mp4));
        assertFalse(progress.isEmpty());
        VideoEditService.rotateInPlace(mp4, -90, us -> {});
        // 90 − 90 − 90 gives −90, which reads back as 270.
        VideoEditService.rotateInPlace(mp4, -90, us -> {});
        assertEquals(270, TestMedia.rotation(mp4));

        File bad = new File(dir, "bad.mp4");
        Files.writeString(bad.toPath(), "not a video");
        // A file that is not a video makes rotation throw and keeps its bytes as they were.
        assertThrows(Exception.class, () -> VideoEditService.rotateInPlace(bad, 90, us -> {}));
        assertEquals("not a video", Files.readString(bad.toPath()));
        // The sorted listing shows that no temporary file remains beside the two videos.
        assertEquals(List.of("bad.mp4", "r.mp4"), List.of(dir.list()).stream().sorted().toList(), "no temporary file left");
    }
}
