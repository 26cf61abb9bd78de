/*
 * Turns GIF bytes into one ARGB bitmap. read checks the header and global colour table, then walks
 * the blocks. Each graphic control extension sets disposal and transparency for the next image
 * only. Each image is LZW-decoded into colour indices and painted onto the shared int canvas
 * mImage, after the previous image's disposal is applied. Reading stops once frame mCertainFrame
 * is painted, at the trailer, or on a format or read error, so setDecodeCertainFrame must be
 * called before read; getBitmap then copies whatever the canvas holds.
 */
package com.mi.suliao.business.utils;

import android.graphics.Bitmap;

import com.mi.suliao.log.VoipLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a GIF (87a/89a) up to one chosen frame: the frames before it are drawn in turn on the
 * image's canvas, as their disposal methods say, and getBitmap gives the canvas once the chosen
 * frame is drawn (or the last frame, for a shorter file).
 */
public class GifDecoder {

    public static final int STATUS_OK = 0;
    public static final int STATUS_FORMAT_ERROR = 1;
    public static final int STATUS_OPEN_ERROR = 2;

    /**
     * LZW codes are at most 12 bits wide, so the string table holds 4096 entries; once it is full,
     * the code width stops growing.
     */
    private static final int MAX_CODES = 4096;

    private InputStream mIn;
    private int mStatus;
    /**
     * Index of the frame to stop after; the frames before it only serve to build up the canvas.
     */
    private int mCertainFrame;
    private int mFrameCount;

    private int mWidth;
    private int mHeight;
    private int[] mGlobalColors;
    /**
     * The canvas: mWidth x mHeight ARGB pixels, row by row, allocated at the first frame and drawn
     * on by each frame in turn; 0 is a transparent pixel.
     */
    private int[] mImage;
    /**
     * Copy of the canvas taken before a frame whose disposal is 3; it is put back before the next
     * frame is drawn.
     */
    private int[] mSavedImage;

    // Graphic control of the next frame, and what the last frame leaves to be disposed of.
    private int mDispose;
    private boolean mTransparency;
    private int mTransIndex;
    private int mLastDispose;
    private int mLastX, mLastY, mLastW, mLastH;

    /**
     * A sub-block's length byte is at most 255, so 256 bytes always suffice.
     */
    private final byte[] mBlock = new byte[256];
    /**
     * decodeImageData sets this to -1 first, so readImage can tell whether the image data's
     * terminator was already read.
     */
    private int mBlockSize;

    /** The index (from 0) of the frame getBitmap gives; 0 by default. */
    public void setDecodeCertainFrame(int frame) {
        mCertainFrame = frame;
    }

    /** Reads the GIF from in and closes it; STATUS_OK, or why it failed. */
    public int read(InputStream in) {
        if (in == null) {
            mStatus = STATUS_OPEN_ERROR;
            return mStatus;
        }
        mIn = new BufferedInputStream(in);
        mStatus = STATUS_OK;
        mFrameCount = 0;
        // Cleared so a decoder used twice gives null, not the previous file's canvas, when nothing
        // is decoded.
        mImage = null;
        try {
            readHeader();
            if (mStatus == STATUS_OK) {
                readContents();
            }
        } catch (IOException e) {
            VoipLog.e(e);
            mStatus = STATUS_FORMAT_ERROR;
        } finally {
            try {
                mIn.close();
            } catch (IOException e) {
                VoipLog.e(e);
            }
        }
        // A file with no image block is an error, since there is nothing to show.
        if (mFrameCount == 0 && mStatus == STATUS_OK) {
            mStatus = STATUS_FORMAT_ERROR;
        }
        return mStatus;
    }

    /** The decoded frame, or null when nothing could be decoded. */
    public Bitmap getBitmap() {
        if (mImage == null) {
            return null;
        }
        return Bitmap.createBitmap(mImage, mWidth, mHeight, Bitmap.Config.ARGB_8888);
    }

    private int readByte() throws IOException {
        int b = mIn.read();
        if (b < 0) {
            throw new IOException("GIF data ends early");
        }
        return b;
    }

    private int readShort() throws IOException {
        // Little-endian: the bytes 0x40 0x01 give 0x140 = 320.
        return readByte() | (readByte() << 8);
    }

    /** Reads one data sub-block into mBlock; returns its size, 0 for the block terminator. */
    private int readBlock() throws IOException {
        mBlockSize = readByte();
        int n = 0;
        // read may return fewer bytes than asked, so it loops until the whole sub-block is in.
        while (n < mBlockSize) {
            int count = mIn.read(mBlock, n, mBlockSize - n);
            if (count < 0) {
                throw new IOException("GIF data ends early");
            }
            n += count;
        }
        return mBlockSize;
    }

    /** Skips sub-blocks up to and including the terminator. */
    private void skipBlocks() throws IOException {
        while (readBlock() > 0) {
            // nothing to keep
        }
    }

    private int[] readColorTable(int size) throws IOException {
        // Always 256 slots, whatever size says, so any 8-bit index, mTransIndex included, stays in
        // range; unused slots are 0, that is, transparent.
        int[] table = new int[256];
        for (int i = 0; i < size; i++) {
            // Alpha is forced to 0xff, so only the transparent entry becomes 0, which draw skips.
            table[i] = 0xff000000 | (readByte() << 16) | (readByte() << 8) | readByte();
        }
        return table;
    }

    private void readHeader() throws IOException {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            id.append((char) readByte());
        }
        // Only the signature is checked; the three version characters are read and ignored.
        if (!id.toString().startsWith("GIF")) {
            mStatus = STATUS_FORMAT_ERROR;
            return;
        }
        mWidth = readShort();
        mHeight = readShort();
        int packed = readByte();
        readByte(); // background colour index: disposed areas become transparent instead
        readByte(); // pixel aspect ratio
        if ((packed & 0x80) != 0) {
            // Bit 0x80 marks a global table; the low three bits give its size as 2 << n, so 0
            // gives 2 colours and 7 gives 256.
            mGlobalColors = readColorTable(2 << (packed & 7));
        }
    }

    private void readContents() throws IOException {
        while (mStatus == STATUS_OK) {
            int code = readByte();
            // 0x2C starts an image, 0x21 an extension (0xF9 being graphic control), 0x3B the
            // trailer; stray zero bytes are passed over.
            if (code == 0x2C) {
                readImage();
                // mFrameCount counts frames drawn, so with mCertainFrame 0 this returns after the
                // first image.
                if (mFrameCount > mCertainFrame) {
                    return;
                }
            } else if (code == 0x21) {
                if (readByte() == 0xF9) {
                    readGraphicControl();
                } else {
                    skipBlocks();
                }
            } else if (code == 0x3B) {
                return;
            } else if (code != 0) {
                mStatus = STATUS_FORMAT_ERROR;
            }
        }
    }

    private void readGraphicControl() throws IOException {
        readByte(); // block size, 4
        int packed = readByte();
        // Disposal sits in bits 2 to 4: packed 0x09 gives disposal 2 with transparency set.
        mDispose = (packed & 0x1c) >> 2;
        mTransparency = (packed & 1) != 0;
        readShort(); // delay: frames are not timed here
        mTransIndex = readByte();
        readByte(); // terminator
    }

    private void readImage() throws IOException {
        int x = readShort();
        int y = readShort();
        int w = readShort();
        int h = readShort();
        int packed = readByte();
        boolean interlace = (packed & 0x40) != 0;
        int[] colors = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : mGlobalColors;
        if (colors == null) {
            mStatus = STATUS_FORMAT_ERROR;
            return;
        }
        // The table is cloned so that clearing the transparent entry affects this frame alone.
        if (mTransparency) {
            colors = colors.clone();
            colors[mTransIndex] = 0;
        }
        byte[] pixels = decodeImageData(w * h);
        // If decoding stopped before the terminator, the rest of the image data is skipped so the
        // next byte read starts a block.
        if (mBlockSize != 0) {
            skipBlocks();
        }
        draw(pixels, colors, x, y, w, h, interlace);
        mFrameCount++;
        // Disposal and area are kept for the next draw; the control values are reset so a frame
        // without its own extension is drawn opaque with no disposal.
        mLastDispose = mDispose;
        mLastX = x;
        mLastY = y;
        mLastW = w;
        mLastH = h;
        mDispose = 0;
        mTransparency = false;
    }

    private void draw(byte[] pixels, int[] colors, int x, int y, int w, int h, boolean interlace) {
        if (mImage == null) {
            mImage = new int[mWidth * mHeight];
        }
        // What the previous frame asked to be done with its area once shown.
        if (mLastDispose == 2) {
            // Disposal 2 clears the previous frame's area to transparent, clipped to the canvas.
            for (int row = mLastY; row < Math.min(mLastY + mLastH, mHeight); row++) {
                for (int col = mLastX; col < Math.min(mLastX + mLastW, mWidth); col++) {
                    mImage[row * mWidth + col] = 0;
                }
            }
        } else if (mLastDispose == 3 && mSavedImage != null) {
            System.arraycopy(mSavedImage, 0, mImage, 0, mImage.length);
        }
        if (mDispose == 3) {
            // Taken after the previous disposal but before this frame is drawn, so the next frame
            // can restore it.
            mSavedImage = mImage.clone();
        }
        // Interlaced rows come in four passes: every 8th from 0, every 8th from 4, every 4th from
        // 2, every 2nd from 1; for h = 10 the order is 0, 8, 4, 2, 6, 1, 3, 5, 7, 9.
        int pass = 1;
        int step = 8;
        int next = 0;
        for (int i = 0; i < h; i++) {
            int line = i;
            if (interlace) {
                while (next >= h) {
                    pass++;
                    next = pass == 2 ? 4 : (pass == 3 ? 2 : 1);
                    step = pass == 2 ? 8 : (pass == 3 ? 4 : 2);
                }
                line = next;
                next += step;
            }
            int row = y + line;
            if (row >= mHeight) {
                continue;
            }
            for (int j = 0; j < w && x + j < mWidth; j++) {
                int color = colors[pixels[i * w + j] & 0xff];
                // Colour 0 is the transparent entry, so the canvas keeps what lies beneath.
                if (color != 0) {
                    mImage[row * mWidth + x + j] = color;
                }
            }
        }
    }

    /** LZW-decodes the colour indices of one frame; missing pixels are index 0. */
    private byte[] decodeImageData(int count) throws IOException {
        // Starts zeroed, so pixels the code stream never reaches stay at index 0.
        byte[] pixels = new byte[count];
        int dataSize = readByte();
        // With a minimum code size of 2, clear is 4, end 5, the first free code 6, and codes start
        // 3 bits wide.
        int clear = 1 << dataSize;
        int end = clear + 1;
        int available = clear + 2;
        int codeSize = dataSize + 1;
        int codeMask = (1 << codeSize) - 1;
        int oldCode = -1;
        // Each table code stands for its prefix code followed by one suffix byte; the stack
        // receives a string's bytes last to first, and popping reverses them.
        short[] prefix = new short[MAX_CODES];
        byte[] suffix = new byte[MAX_CODES];
        byte[] stack = new byte[MAX_CODES + 1];
        for (int code = 0; code < clear && code < MAX_CODES; code++) {
            suffix[code] = (byte) code;
        }
        int datum = 0, bits = 0, left = 0, pos = 0, first = 0, top = 0, out = 0;
        mBlockSize = -1;
        while (out < count) {
            if (top == 0) {
                // Bits are gathered low-first from the sub-blocks into datum until a whole code is
                // there.
                if (bits < codeSize) {
                    if (left == 0) {
                        left = readBlock();
                        if (left == 0) {
                            break;
                        }
                        pos = 0;
                    }
                    datum |= (mBlock[pos++] & 0xff) << bits;
                    bits += 8;
                    left--;
                    continue;
                }
                int code = datum & codeMask;
                datum >>= codeSize;
                bits -= codeSize;
                // A code past the next free one cannot be valid, and end closes the data; either
                // stops decoding.
                if (code > available || code == end) {
                    break;
                }
                if (code == clear) {
                    codeSize = dataSize + 1;
                    codeMask = (1 << codeSize) - 1;
                    available = clear + 2;
                    oldCode = -1;
                    continue;
                }
                // The first code after a clear is a literal, output with no table entry added.
                if (oldCode == -1) {
                    stack[top++] = suffix[code];
                    oldCode = code;
                    first = code;
                    continue;
                }
                int inCode = code;
                // A code not yet in the table stands for the previous string plus its own first
                // byte, so that byte is pushed first and the previous string is decoded below it.
                if (code == available) {
                    stack[top++] = (byte) first;
                    code = oldCode;
                }
                while (code > clear) {
                    stack[top++] = suffix[code];
                    code = prefix[code];
                }
                first = suffix[code] & 0xff;
                stack[top++] = (byte) first;
                if (available < MAX_CODES) {
                    prefix[available] = (short) oldCode;
                    suffix[available] = (byte) first;
                    available++;
                    // The width grows when the next free code needs one more bit: available 8 with
                    // mask 7 makes codes 4 bits wide and the mask 15.
                    if ((available & codeMask) == 0 && available < MAX_CODES) {
                        codeSize++;
                        codeMask += available;
                    }
                }
                oldCode = inCode;
            }
            pixels[out++] = stack[--top];
        }
        return pixels;
    }
}
