/*
 * Maps the app's emoji to images. Five pages list the emoji, and each page's images sit side by
 * side on one sheet with the same index. replaceEmoji covers each occurrence in a text with an
 * EmojiSpan, which loads its page's sheet when it first draws and copies the cell at its index.
 * load is synchronized and caches each decoded sheet, so loadEmojiAsync can decode a page ahead of
 * time while a span drawing on the UI thread waits for it and does not decode it twice.
 */
package org.pelretra.speedymsg.Emoji;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ReplacementSpan;

import org.pelretra.speedymsg.App;
import org.pelretra.speedymsg.R;

/**
 * The emoji the app knows, in five pages. Each page's images stand side by side in one sheet,
 * which loadEmojiAsync decodes off the main thread; replaceEmoji covers each emoji in a text with
 * a span that draws its image.
 */
public class Emoji {
    /**
     * An emoji's column in its row is its cell index on that page's sheet.
     */
    public static final String[][] pages = {
            {"\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE0D", "\uD83D\uDE09", "\uD83D\uDE22", "\uD83D\uDE21"},
            {"\uD83D\uDC4D", "\uD83D\uDC4E", "\uD83D\uDC4F", "\uD83D\uDE4F", "\uD83D\uDC4B", "\uD83D\uDCAA"},
            {"\uD83D\uDC31", "\uD83D\uDC36", "\uD83C\uDF38", "\uD83C\uDF32", "\uD83C\uDF1E", "\uD83C\uDF19"},
            {"\uD83C\uDF4E", "\uD83C\uDF55", "\uD83C\uDF70", "\uD83C\uDF82", "\uD83C\uDF81", "\uD83C\uDFC0"},
            {"\uD83D\uDC96", "\uD83C\uDF1F", "\uD83D\uDD25", "\uD83D\uDCAF", "\uD83C\uDF89", "\uD83D\uDCA4"}};
    /**
     * sheets, bitmaps and pages share the page index; a null slot in bitmaps means that sheet is
     * not decoded yet.
     */
    private static final int[] sheets = {R.drawable.emoji_page0, R.drawable.emoji_page1,
            R.drawable.emoji_page2, R.drawable.emoji_page3, R.drawable.emoji_page4};
    private static final Bitmap[] bitmaps = new Bitmap[sheets.length];

    /**
     * The thread only warms the cache; nothing waits for it, and a later draw that finds the sheet
     * missing decodes it itself.
     */
    public static void loadEmojiAsync(final int page) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                load(page);
            }
        }).start();
    }

    /**
     * inScaled is off so the sheet keeps its pixel size on every screen density, which keeps the
     * cell arithmetic in draw exact.
     */
    private static synchronized Bitmap load(int page) {
        if (bitmaps[page] == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            bitmaps[page] = BitmapFactory.decodeResource(App.applicationContext.getResources(), sheets[page], options);
        }
        return bitmaps[page];
    }

    /**
     * All pages are scanned, and each emoji in the text gets its own span whose width is size
     * pixels.
     */
    public static CharSequence replaceEmoji(CharSequence cs, Paint.FontMetricsInt fontMetrics, int size) {
        SpannableString s = new SpannableString(cs);
        String text = cs.toString();
        for (int page = 0; page < pages.length; page++) {
            for (int i = 0; i < pages[page].length; i++) {
                String emoji = pages[page][i];
                // The next search starts just past the current match, so repeats like the same
                // emoji three times in a row get three separate spans and never overlap.
                for (int at = text.indexOf(emoji); at >= 0; at = text.indexOf(emoji, at + emoji.length())) {
                    s.setSpan(new EmojiSpan(page, i, size, fontMetrics), at, at + emoji.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return s;
    }

    /** Draws one emoji's image at the given size, centred on the text line by the font metrics. */
    public static class EmojiSpan extends ReplacementSpan {
        public final int page, index;
        private final int size;
        private final Paint.FontMetricsInt fontMetrics;

        EmojiSpan(int page, int index, int size, Paint.FontMetricsInt fontMetrics) {
            this.page = page;
            this.index = index;
            this.size = size;
            this.fontMetrics = fontMetrics;
        }

        /**
         * The text's own font metrics are copied so the line keeps its usual height even when size
         * is taller than the text.
         */
        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            if (fm != null && fontMetrics != null) {
                fm.ascent = fontMetrics.ascent;
                fm.descent = fontMetrics.descent;
                fm.top = fontMetrics.top;
                fm.bottom = fontMetrics.bottom;
            }
            return size;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            // A sheet that fails to decode leaves this span blank instead of throwing.
            Bitmap sheet = load(page);
            if (sheet == null) return;
            // Each cell is taken to be a square whose side equals the sheet height; with a
            // 64-pixel sheet, index 2 reads x 128 to 192.
            int cell = sheet.getHeight();
            // ascent is negative, so the middle sits above the baseline: with y 100, ascent -40
            // and descent 10 the middle is 85, and a size of 28 draws from 71 to 99.
            float middle = fontMetrics != null ? y + (fontMetrics.ascent + fontMetrics.descent) / 2f : (top + bottom) / 2f;
            canvas.drawBitmap(sheet, new Rect(index * cell, 0, (index + 1) * cell, cell),
                    new RectF(x, middle - size / 2f, x + size, middle + size / 2f), paint);
        }
    }
}
