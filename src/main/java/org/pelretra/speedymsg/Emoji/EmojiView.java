/*
 * Builds the emoji keyboard in code. A top row has one tab per page, shown as that page's first
 * emoji, plus a backspace key. The second row is rebuilt by showPage with one key for each emoji
 * on the chosen page. Both kinds of key report to the listener set by setListener, and presses are
 * dropped while none is set.
 */
package org.pelretra.speedymsg.Emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.pelretra.speedymsg.App;

/**
 * The emoji panel: a row of page tabs with a backspace key, and the keys of the page shown.
 */
public class EmojiView extends LinearLayout {
    /**
     * Until setListener is called this is null, and every key press is ignored.
     */
    private Listener listener;
    private final LinearLayout keys;

    public interface Listener {
        void onBackspace();

        void onEmojiSelected(String symbol);
    }

    public EmojiView(Context context) {
        this(context, null);
    }

    public EmojiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout tabs = new LinearLayout(context);
        // page is copied into a final local so each tab's listener keeps its own page number.
        for (int p = 0; p < Emoji.pages.length; p++) {
            final int page = p;
            tabs.addView(key(Emoji.pages[p][0], new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPage(page);
                }
            }));
        }
        tabs.addView(key("\u232B", new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onBackspace();
            }
        }));
        addView(tabs);
        keys = new LinearLayout(context);
        addView(keys);
        // The panel starts on the first page, so the keys row is never empty.
        showPage(0);
    }

    /**
     * The symbol goes through replaceEmoji, so keys show the sheet images at 28 dp instead of the
     * system font's glyphs.
     */
    private TextView key(String symbol, OnClickListener onClick) {
        TextView key = new TextView(getContext());
        key.setText(Emoji.replaceEmoji(symbol, key.getPaint().getFontMetricsInt(), App.dp(28)));
        key.setGravity(Gravity.CENTER);
        key.setPadding(0, App.dp(8), 0, App.dp(8));
        // A width of zero with weight 1 splits the row equally, so six keys each take a sixth.
        key.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        key.setOnClickListener(onClick);
        return key;
    }

    /**
     * Old keys are removed first; otherwise each tab press would add another page's keys after
     * those already shown.
     */
    private void showPage(int page) {
        keys.removeAllViews();
        for (final String symbol : Emoji.pages[page]) {
            keys.addView(key(symbol, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onEmojiSelected(symbol);
                }
            }));
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
