/*
 * Decodes a block of PGS subtitle data into bitmap cues. g loads the bytes into buffer, inflates
 * them first when they begin with a zlib header, then walks the segments one at a time. Palette,
 * bitmap-fragment and size/position segments fill cueState. Each end segment turns the gathered
 * state into a cue, adds it to the result, and clears the state. The buffers, inflater and
 * cueState are fields reused across calls, and cueState is reset at the start of every call.
 */
package app.subtitle.pgs;

import H0.B_2;
import H0.L_2;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.Inflater;

import u0.f;
import u0.g_2;
import app.subtitle.pgs.a_2;

public final class PgsDecoder extends f {

    public final B_2 buffer = new B_2();

    /**
     * Reused destination for decompressed bytes, so every call that inflates writes into the same
     * object.
     */
    public final B_2 inflatedBuffer = new B_2();

    /**
     * Created on the first compressed input and reused by later calls.
     */
    public Inflater inflater;

    /**
     * Carries palette, sizes, position and bitmap bytes from earlier segments of a call to the end
     * segment that consumes them.
     */
    public final a_2 cueState = new a_2();

    @Override
    public final g_2 g(byte[] data, int size, boolean reset) {
        B_2 buffer = this.buffer;
        buffer.E(data, size);
        // 0x78 marks a zlib-compressed payload
        if (buffer.a() > 0 && buffer.e() == 120) {
            if (this.inflater == null) {
                this.inflater = new Inflater();
            }
            Inflater inflater = this.inflater;
            B_2 inflated = this.inflatedBuffer;
            // When this returns true, buffer is reloaded with the inflated bytes; otherwise the
            // original bytes are parsed unchanged.
            if (L_2.F(buffer, inflated, inflater)) {
                buffer.E(inflated.a, inflated.c);
            }
        }
        // Clears any set left unfinished by the previous call, so it cannot mix with this call's
        // segments.
        a_2 state = this.cueState;
        state.d = 0;
        state.e = 0;
        state.f = 0;
        state.g = 0;
        state.h = 0;
        state.i = 0;
        B_2 bitmapData = state.a;
        bitmapData.D(0);
        state.c = false;
        ArrayList list = new ArrayList();
        while (buffer.a() >= 3) {
            int limit = buffer.c;
            int segmentType = buffer.v();
            int segmentLength = buffer.A();
            // Each pass handles one segment: its type and length are read, and segmentEnd marks
            // where the next segment header starts.
            int segmentEnd = buffer.b + segmentLength;
            int[] palette = state.b;
            // A segment that claims to run past the data limit is not parsed.
            if (segmentEnd > limit) {
                buffer.G(limit);
            } else if (segmentType != 128) {
                switch (segmentType) {
                    // palette entries given as YCbCr plus alpha
                    case 20:
                        // Two leading bytes, then 5 bytes per entry. For example, a length of 27
                        // gives 27 / 5 = 5 entries.
                        if (segmentLength % 5 == 2) {
                            buffer.H(2);
                            // Indices not listed in this segment stay 0, which as an ARGB value is
                            // fully transparent.
                            Arrays.fill(palette, 0);
                            int entryCount = segmentLength / 5;
                            int entry = 0;
                            while (entry < entryCount) {
                                int index = buffer.v();
                                int y = buffer.v();
                                int cr = buffer.v();
                                int cb = buffer.v();
                                int alpha = buffer.v();
                                double luma = (double) y;
                                double crOffset = (double) (cr - 128);
                                double cbOffset = (double) (cb - 128);
                                // Alpha sits in the top byte and the converted red, green and blue
                                // follow. For example, y=128, cr=200, cb=128 gives a red argument
                                // of 1.402 * 72 + 128 = 228 after truncation, with a blue argument
                                // of 128.
                                palette[index] = (alpha << 24) | (L_2.i((int) ((1.402d * crOffset) + luma), 0, 255) << 16) | (L_2.i((int) ((luma - (0.34414d * cbOffset)) - (crOffset * 0.71414d)), 0, 255) << 8) | L_2.i((int) ((cbOffset * 1.772d) + luma), 0, 255);
                                entry++;
                            }
                            // Marks the palette as present; the end segment builds no cue without
                            // it.
                            state.c = true;
                            break;
                        }
                        break;
                    // run-length encoded bitmap data, possibly split over several segments
                    case 21:
                        if (segmentLength >= 4) {
                            buffer.H(3);
                            // Only a fragment with this flag set carries the total length and the
                            // bitmap size, and it resizes bitmapData for the new bitmap.
                            boolean firstFragment = (buffer.v() & 128) != 0;
                            int remaining = segmentLength - 4;
                            if (firstFragment) {
                                if (remaining >= 7) {
                                    int totalLength = buffer.x();
                                    if (totalLength >= 4) {
                                        state.h = buffer.A();
                                        state.i = buffer.A();
                                        bitmapData.D(totalLength - 4);
                                        // The 7 extra header bytes are subtracted. For example, a
                                        // 50-byte segment leaves 39 bytes of bitmap data.
                                        remaining = segmentLength - 11;
                                    } else {
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                            int position = bitmapData.b;
                            int dataLimit = bitmapData.c;
                            if (position < dataLimit && remaining > 0) {
                                // Copies no more than the space left. With 100 bytes remaining and
                                // 40 free, only 40 are copied and the rest of the fragment is
                                // dropped.
                                int min = Math.min(remaining, dataLimit - position);
                                buffer.f(bitmapData.a, position, min);
                                bitmapData.G(position + min);
                                break;
                            }
                        }
                        break;
                    // plane size and bitmap position
                    case 22:
                        // Stores plane width and height in d and e and the bitmap position in f
                        // and g; shorter segments are ignored.
                        if (segmentLength >= 19) {
                            state.d = buffer.A();
                            state.e = buffer.A();
                            buffer.H(11);
                            state.f = buffer.A();
                            state.g = buffer.A();
                            break;
                        }
                        break;
                }
                // After any non-end segment, including unknown types and ones too short to parse,
                // the read point moves to segmentEnd, whatever the case itself consumed.
                buffer.G(segmentEnd);
            } else {
                // end of the set: build a cue from the collected state
                if (state.d != 0 && state.e != 0 && state.h != 0 && state.i != 0) {
                    int dataLimit = bitmapData.c;
                    // A cue is built only when bitmap data exists, every fragment has filled it up
                    // to its limit, and a palette was read.
                    if (!(dataLimit == 0 || bitmapData.b != dataLimit || !state.c)) {
                        bitmapData.G(0);
                        // For example, a 960 by 120 bitmap gives 115200 pixels.
                        int pixelCount = state.h * state.i;
                        int[] pixels = new int[pixelCount];
                        int pixel = 0;
                        while (pixel < pixelCount) {
                            // A nonzero index is a single pixel of that palette colour; 0 starts a
                            // run code.
                            int colorIndex = bitmapData.v();
                            int next;
                            if (colorIndex != 0) {
                                next = pixel + 1;
                                pixels[pixel] = palette[colorIndex];
                            } else {
                                int flags = bitmapData.v();
                                // A zero flag byte consumes two bytes and writes no pixel.
                                if (flags == 0) {
                                    continue;
                                }
                                int runLength;
                                // Without bit 64 the run length is the low 6 bits. With it, those
                                // bits become the high part of a longer length: flags 69 followed
                                // by 16 gives (5 << 8) | 16 = 1296.
                                if ((flags & 64) == 0) {
                                    runLength = flags & 63;
                                } else {
                                    runLength = ((flags & 63) << 8) | bitmapData.v();
                                }
                                int runColor;
                                // Without bit 128 the run is colour 0, which is transparent; with
                                // it, the next byte picks a palette entry.
                                if ((flags & 128) == 0) {
                                    runColor = 0;
                                } else {
                                    runColor = palette[bitmapData.v()];
                                }
                                // Clipped to pixelCount so a run that overshoots cannot write past
                                // the array.
                                next = Math.min(runLength + pixel, pixelCount);
                                Arrays.fill(pixels, pixel, next, runColor);
                            }
                            pixel = next;
                        }
                        Bitmap createBitmap = Bitmap.createBitmap(pixels, state.h, state.i, Bitmap.Config.ARGB_8888);
                        float bitmapX = (float) state.f;
                        float planeWidth = (float) state.d;
                        float bitmapY = (float) state.g;
                        float planeHeight = (float) state.e;
                        // Position and size are expressed as fractions of the plane. For example,
                        // plane 1920 by 1080, bitmap at 480, 900 and size 960 by 120 give 0.25,
                        // 0.833, 0.5 and 0.111.
                        float width = ((float) state.h) / planeWidth;
                        float height = ((float) state.i) / planeHeight;
                        u0.b_2 cue = new u0.b_2(null, null, null, createBitmap, bitmapY / planeHeight, 0, 0, bitmapX / planeWidth, 0, Integer.MIN_VALUE,
                                -3.4028235E38F, width, height, false, -16777216, Integer.MIN_VALUE, 0.0F);
                        list.add(cue);
                    }
                }
                // The state is cleared after every end segment, whether or not a cue was built, so
                // the next set starts empty.
                state.d = 0;
                state.e = 0;
                state.f = 0;
                state.g = 0;
                state.h = 0;
                state.i = 0;
                bitmapData.D(0);
                state.c = false;
                buffer.G(segmentEnd);
            }
        }
        // The list cannot be modified and is empty when no set ended with complete data.
        return new D0.b_2(Collections.unmodifiableList(list), 3);
    }
}
