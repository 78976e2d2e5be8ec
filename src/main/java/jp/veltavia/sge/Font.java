/*
 * Draws each code point of a string into a fixed-size, alpha-only glyph cell and passes all the
 * pixels, plus a metrics table, to native code in one call. make hands the work to
 * sge.runOnUiThreadWait, and make_ does the drawing. make_ creates the canvas and paint on first
 * use, and rebuilds the bitmap and baseline only when the pixel height changes. It then draws
 * glyphs one at a time into that shared bitmap and copies each into a direct buffer.
 */
package jp.veltavia.sge;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.nio.ByteBuffer;

public class Font {
    private int nativeClassL;
    private int nativeClassH;
    private SGE sge;
    private int px;
    private Bitmap bitmap;
    private Canvas canvas;
    private Paint paint;
    private int baseline;

    /**
     * nativeClassL takes the low 32 bits of the native id and nativeClassH the high 32 bits; both
     * lead the table sent back.
     */
    public Font(SGE sge, long id) {
        this.sge = sge;
        nativeClassL = (int)(id & 0xffffffff);
        nativeClassH = (int)((id >> 32) & 0xffffffff);
    }

    //文字列の指定
    private void make_(String text, int px) {
        if (canvas == null) {
            canvas = new Canvas();
            //カラーの設定
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setARGB(255, 0, 0, 0);
        }

        int width = px * 2;
        // this.px starts at 0, so the first call with a nonzero height builds the bitmap.
        if (px != this.px) {
            this.px = px;

            // Shrinks the text size in 0.1 steps from px - 1 until the rounded-up line height is
            // below px - 1. For px = 32 it stops at the first size whose ceil(descent - ascent) is
            // 30 or less.
            float t = px - 1;
            Paint.FontMetrics metrics;
            do {
                paint.setTextSize(t);
                metrics = paint.getFontMetrics();
                t -= 0.1f;
            } while ((int)Math.ceil(metrics.descent - metrics.ascent) >= px - 1);

            baseline = (int)Math.ceil(-metrics.ascent);
            if (bitmap != null) {
                bitmap.recycle();
            }
            // ALPHA_8 uses one byte per pixel, so a cell is width * px bytes and the buffer below
            // holds length cells back to back.
            bitmap = Bitmap.createBitmap(width, px, Bitmap.Config.ALPHA_8);
            canvas.setBitmap(bitmap);
        }

        int[] codePoints = toCodePointArray(text);
        int length = codePoints.length;
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(width * px * length);

        int[] widths = new int[length];
        for (int i=0; i<length; i++) {
            String word = new String(codePoints, i, 1);
            int w = (int)Math.ceil(paint.measureText(word)) + 1;
            // A glyph wider than the cell keeps width 0 and its cell is left blank.
            if (w > width) {
                Debug.logE("width over !: " + w + "/" + width);
                byteBuffer.position(byteBuffer.position() + width * px);
                continue;
            }

            widths[i] = w;
            bitmap.eraseColor(0x00000000);
            canvas.drawText(word, 0, baseline, paint);
            // copyPixelsToBuffer moves the buffer position forward by one cell, which keeps cell i
            // at byte i * width * px.
            bitmap.copyPixelsToBuffer(byteBuffer);
        }

        final int headLength = 7;
        // Layout: id low and high, cell width, cell height, glyph count, baseline, array offset,
        // one width per glyph, then each glyph's end offset in UTF-16 units. For "a𝄞" the end
        // offsets are 1 and 3, since the second code point is a surrogate pair. An empty string
        // sends only the seven head entries.
        int[] tail = new int[headLength + length + length];
        tail[0] = nativeClassL;
        tail[1] = nativeClassH;
        tail[2] = width;
        tail[3] = px;
        tail[4] = length;
        tail[5] = baseline;
        int offset = 0;
        for (int i=0; i<length; i++) {
            tail[headLength + i] = widths[i];
            offset = text.offsetByCodePoints(offset, 1);
            tail[headLength + length + i] = offset;
        }

        // A direct buffer may expose no array; then its whole capacity is copied into a heap array
        // and the offset is 0.
        if (byteBuffer.hasArray()) {
            tail[6] = byteBuffer.arrayOffset();
            JNI.onListenerResult(tail, byteBuffer.array());
        } else {
            tail[6] = 0;
            byte[] data = new byte[byteBuffer.capacity()];
            byteBuffer.rewind();
            byteBuffer.get(data);
            JNI.onListenerResult(tail, data);
        }
    }

    /**
     * Works on code points, not chars, so a surrogate pair becomes a single glyph.
     */
    private int[] toCodePointArray(String text) {
        int len = text.length();
        int[] codePoints = new int[text.codePointCount(0, len)];
        int cp = 0;
        for (int i=0; i<len;) {
            codePoints[cp] = text.codePointAt(i);
            i = text.offsetByCodePoints(i, 1);
            cp++;
        }
        return codePoints;
    }

    public void make(final String text, final int px) {
        sge.runOnUiThreadWait(new Runnable() {
            public void run() {
                make_(text, px);
            }
        });
    }
}
