/*
 * Lists a video's subtitle streams and extracts one as text. probe opens the file with the FFmpeg
 * libraries and reads its stream info, then turns each subtitle stream into a Track, numbered
 * among subtitle streams only. extract passes that number to the ffmpeg program as a 0:s:N map,
 * reads SRT from its output and hands it to SubtitleTrack.parse. Tracks from probe are what
 * extract expects.
 */
package com.sytera.cullstack.service;

import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_PROP_TEXT_SUB;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_descriptor_get;
import static org.bytedeco.ffmpeg.global.avformat.avformat_close_input;
import static org.bytedeco.ffmpeg.global.avformat.avformat_find_stream_info;
import static org.bytedeco.ffmpeg.global.avformat.avformat_open_input;
import static org.bytedeco.ffmpeg.global.avutil.AVMEDIA_TYPE_SUBTITLE;
import static org.bytedeco.ffmpeg.global.avutil.av_dict_get;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bytedeco.ffmpeg.avcodec.AVCodecDescriptor;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVDictionaryEntry;
import org.bytedeco.javacpp.PointerPointer;

/** Subtitle streams inside a video, read with FFmpeg. */
public final class EmbeddedSubtitles {

    /** One subtitle stream; {@code subIndex} counts subtitle streams only (FFmpeg's 0:s:N). */
    public static final class Track {
        public final int subIndex;
        /**
         * False both for streams whose codec lacks the text-subtitle property and for codec ids
         * FFmpeg has no descriptor for.
         */
        public final boolean textBased;
        public final String codec;
        private final String language, title;

        Track(int subIndex, boolean textBased, String codec, String language, String title) {
            this.subIndex = subIndex;
            this.textBased = textBased;
            this.codec = codec;
            this.language = language;
            this.title = title;
        }

        /** Title and language where the file names them, e.g. "Commentary (eng)", else "Track 2". */
        public String displayName() {
            // Example: subIndex 1 with no title and language "eng" gives "Track 2 (eng)".
            String name = title != null ? title : "Track " + (subIndex + 1);
            return language != null ? name + " (" + language + ")" : name;
        }
    }

    private EmbeddedSubtitles() {}

    /** The video's subtitle streams; empty when it has none or can't be opened. */
    public static List<Track> probe(File video) {
        FfmpegSupport.configureLogging();
        List<Track> tracks = new ArrayList<>();
        AVFormatContext ctx = new AVFormatContext(null);
        // A failed open leaves nothing to close, so this returns before the try whose finally
        // closes the input.
        if (video == null || avformat_open_input(ctx, video.getAbsolutePath(), null, null) < 0) return tracks;
        try {
            // On failure the empty list is returned and the finally still closes the context.
            if (avformat_find_stream_info(ctx, (PointerPointer<?>) null) < 0) return tracks;
            for (int i = 0; i < ctx.nb_streams(); i++) {
                AVStream st = ctx.streams(i);
                if (st.codecpar().codec_type() != AVMEDIA_TYPE_SUBTITLE) continue;
                AVCodecDescriptor d = avcodec_descriptor_get(st.codecpar().codec_id());
                // The list's size is the count of subtitle streams seen so far. A file whose only
                // subtitle is stream 3 gets subIndex 0, matching ffmpeg's 0:s:0.
                tracks.add(new Track(tracks.size(),
                        d != null && (d.props() & AV_CODEC_PROP_TEXT_SUB) != 0,
                        d != null ? d.name().getString() : "unknown",
                        tag(st.metadata(), "language"), tag(st.metadata(), "title")));
            }
        } finally {
            avformat_close_input(ctx);
        }
        return tracks;
    }

    private static String tag(AVDictionary dict, String key) {
        AVDictionaryEntry e = av_dict_get(dict, key, null, 0);
        return e == null ? null : e.value().getString();
    }

    /** A text stream converted to SRT by the ffmpeg program and parsed; its file() is null. */
    public static SubtitleTrack extract(File video, Track track) throws Exception {
        // "-" sends the SRT to standard output, and "-nostdin" stops ffmpeg from reading the
        // console. Error output is discarded.
        Process p = new ProcessBuilder(FfmpegSupport.program(), "-nostdin", "-v", "error",
                "-i", video.getAbsolutePath(), "-map", "0:s:" + track.subIndex, "-f", "srt", "-")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Output is read to the end before waitFor, so ffmpeg cannot stall on a full pipe.
        String srt = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Any output already read is dropped when the exit code is non-zero.
        if (p.waitFor() != 0) throw new java.io.IOException("ffmpeg exit " + p.exitValue());
        return SubtitleTrack.parse(srt, null);
    }
}
