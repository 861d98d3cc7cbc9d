/*
 * Decodes one ICY metadata block from a ByteBuffer into a Metadata holding a single IcyInfo. It
 * tries UTF-8 first, then ISO-8859-1. Parsed text is scanned for key='value'; pairs, and only the
 * stream title and URL are kept. The raw bytes are attached in every case, and when neither
 * charset decodes, both text fields are null.
 */
package app.icy;

import Z.c_2;

import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.common.base.e;
import com.google.common.base.m_2;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.media.d;

public final class IcyMetadataDecoder extends d {
    /**
     * Flag 32 is Pattern.DOTALL, so keys and values may span newlines; both groups are reluctant,
     * so "StreamTitle='A';StreamUrl='B';" yields two matches. A value containing "';" is cut at
     * that point.
     */
    public static final Pattern metadataPattern = Pattern.compile("(.+?)='(.*?)';", 32);
    public final CharsetDecoder utf8Decoder = e.c.newDecoder();
    public final CharsetDecoder latin1Decoder = e.b.newDecoder();

    @Override
    public final Metadata c(c_2 inputBuffer, ByteBuffer byteBuffer) {
        CharsetDecoder charsetDecoder = this.utf8Decoder;
        CharsetDecoder charsetDecoder2 = this.latin1Decoder;
        String metadataText;
        // Try UTF-8 first, then fall back to ISO-8859-1; each decoder is reset and the buffer rewound afterwards
        try {
            metadataText = charsetDecoder.decode(byteBuffer).toString();
        } catch (CharacterCodingException ignored) {
            metadataText = null;
        } finally {
            charsetDecoder.reset();
            ((Buffer) byteBuffer).rewind();
        }
        if (metadataText == null) {
            try {
                metadataText = charsetDecoder2.decode(byteBuffer).toString();
            } catch (CharacterCodingException ignored) {
                metadataText = null;
            } finally {
                charsetDecoder2.reset();
                ((Buffer) byteBuffer).rewind();
            }
        }
        // The rewinds above reset position to 0, so this copy holds every byte from 0 to the
        // limit, whichever decode path ran.
        byte[] rawMetadata = new byte[byteBuffer.limit()];
        byteBuffer.get(rawMetadata);
        String streamTitle = null;
        if (metadataText == null) {
            Metadata.Entry[] entries = {new IcyInfo(null, null, rawMetadata)};
            return new Metadata(entries);
        }
        Matcher matcher = metadataPattern.matcher(metadataText);
        String streamUrl = null;
        // Each search starts where the previous match ended; when a key repeats, the last value
        // wins.
        for (int i = 0; matcher.find(i); i = matcher.end()) {
            String key = matcher.group(1);
            String value = matcher.group(2);
            if (key != null) {
                // Only keys that m_2.p turns into exactly "streamurl" or "streamtitle" are kept;
                // all others are skipped.
                String normalizedKey = m_2.p(key);
                if (normalizedKey.equals("streamurl")) {
                    streamUrl = value;
                } else if (normalizedKey.equals("streamtitle")) {
                    streamTitle = value;
                }
            }
        }
        Metadata.Entry[] entries = {new IcyInfo(streamTitle, streamUrl, rawMetadata)};
        return new Metadata(entries);
    }
}
