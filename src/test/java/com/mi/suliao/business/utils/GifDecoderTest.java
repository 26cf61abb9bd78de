/*
 * Builds tiny GIF files byte by byte in memory and checks what GifDecoder draws for a chosen
 * frame. twoFrameGif writes a header with a two-colour palette, a full-size first frame and a
 * smaller second frame placed inside it, each followed by LZW data packed by writeImageData.
 * decode asks the decoder for one frame and returns its bitmap, so frame 1 shows frame 0's pixels
 * wherever it does not paint. A second test builds an interlaced frame of two rows and checks both
 * rows.
 */
package com.mi.suliao.business.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GifDecoderTest {

    /** LZW codes of the given bit widths, packed low bit first into one data sub-block. */
    private static void writeImageData(ByteArrayOutputStream out, int[] codes, int[] widths) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // acc holds bits not yet written, and bits counts them.
        int acc = 0, bits = 0;
        for (int i = 0; i < codes.length; i++) {
            // Each code is shifted above the pending bits, so earlier codes sit in the lower bits,
            // as GIF packs them.
            acc |= codes[i] << bits;
            bits += widths[i];
            // Whole bytes leave from the bottom. For example, codes 4 and 0 at width 3 fill six
            // bits. Adding code 6 makes nine bits with acc = 388, so 388 & 0xff = 132 is written
            // and acc keeps 1 in one bit.
            while (bits >= 8) {
                data.write(acc & 0xff);
                acc >>= 8;
                bits -= 8;
            }
        }
        // Leftover bits are flushed as a last byte whose high bits are zero.
        if (bits > 0) {
            data.write(acc & 0xff);
        }
        out.write(2); // minimum code size: clear is 4, end 5
        // The sub-block's length byte. One block is enough here because the data stays far below
        // 255 bytes.
        out.write(data.size());
        out.write(data.toByteArray(), 0, data.size());
        // A zero-length block ends the image data.
        out.write(0);
    }

    /** 4x2, palette red/blue: frame 0 all red; frame 1 paints (1,1) and (2,1) blue. */
    private static byte[] twoFrameGif() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] head = { 'G', 'I', 'F', '8', '9', 'a', 4, 0, 2, 0, (byte) 0x80, 0, 0,
                (byte) 0xff, 0, 0, 0, 0, (byte) 0xff };
        out.write(head, 0, head.length);
        byte[] frame0 = { 0x2C, 0, 0, 0, 0, 4, 0, 2, 0, 0 };
        out.write(frame0, 0, frame0.length);
        // clear, 0, then the table's own entries (0,0) and (0,0,0), which widen codes to 4 bits.
        writeImageData(out, new int[] { 4, 0, 6, 7, 6, 5 }, new int[] { 3, 3, 3, 3, 4, 4 });
        byte[] frame1 = { 0x2C, 1, 0, 1, 0, 2, 0, 1, 0, 0 };
        out.write(frame1, 0, frame1.length);
        // Frame 1's codes are clear, palette index 1 twice, then end, all at width 3.
        writeImageData(out, new int[] { 4, 1, 1, 5 }, new int[] { 3, 3, 3, 3 });
        // The GIF trailer byte ends the file after the second frame.
        out.write(0x3B);
        return out.toByteArray();
    }

    private static Bitmap decode(int frame) {
        GifDecoder decoder = new GifDecoder();
        decoder.setDecodeCertainFrame(frame);
        assertEquals(GifDecoder.STATUS_OK, decoder.read(new ByteArrayInputStream(twoFrameGif())));
        // The bitmap is read after read has returned STATUS_OK for the chosen frame.
        return decoder.getBitmap();
    }

    @Test
    public void decodesTheChosenFrameOverTheOnesBefore() {
        Bitmap first = decode(0);
        assertEquals(4, first.getWidth());
        assertEquals(2, first.getHeight());
        for (int x = 0; x < 4; x++) {
            assertEquals(Color.RED, first.getPixel(x, 0));
            assertEquals(Color.RED, first.getPixel(x, 1));
        }
        Bitmap second = decode(1);
        // (0,1), (3,1) and (1,0) are not among frame 1's painted pixels and keep frame 0's red, so
        // frame 1 is drawn over frame 0 rather than on a blank canvas.
        assertEquals(Color.RED, second.getPixel(0, 1));
        assertEquals(Color.BLUE, second.getPixel(1, 1));
        assertEquals(Color.BLUE, second.getPixel(2, 1));
        assertEquals(Color.RED, second.getPixel(3, 1));
        assertEquals(Color.RED, second.getPixel(1, 0));
    }

    @Test
    public void drawsEveryRowOfAnInterlacedFrameOfTwoRows() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] head = { 'G', 'I', 'F', '8', '9', 'a', 2, 0, 2, 0, (byte) 0x80, 0, 0,
                (byte) 0xff, 0, 0, 0, 0, (byte) 0xff };
        out.write(head, 0, head.length);
        // 2x2, interlaced: the rows come in pass order, row 0 (red) then row 1 (blue).
        byte[] frame = { 0x2C, 0, 0, 0, 0, 2, 0, 2, 0, 0x40 };
        out.write(frame, 0, frame.length);
        // The codes are clear, indices 0 and 0 for row 0, indices 1 and 1 for row 1, then end.
        writeImageData(out, new int[] { 4, 0, 0, 1, 1, 5 }, new int[] { 3, 3, 3, 3, 4, 4 });
        out.write(0x3B);
        GifDecoder decoder = new GifDecoder();
        decoder.setDecodeCertainFrame(0);
        assertEquals(GifDecoder.STATUS_OK, decoder.read(new ByteArrayInputStream(out.toByteArray())));
        Bitmap bitmap = decoder.getBitmap();
        // Each row keeps its own colour, so with two rows neither is skipped or overwritten by the
        // other.
        for (int x = 0; x < 2; x++) {
            assertEquals(Color.RED, bitmap.getPixel(x, 0));
            assertEquals(Color.BLUE, bitmap.getPixel(x, 1));
        }
    }
}
