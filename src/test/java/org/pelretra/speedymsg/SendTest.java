/*
 * Tests the compose bar. The send and attach buttons swap as the input fills and empties, and
 * sending appends the text as the last row and clears the input. The smiles button toggles the
 * emoji panel, whose keys insert at the cursor with an EmojiSpan and whose last tab deletes. A
 * sent emoji keeps its span in the chat row.
 */
package org.pelretra.speedymsg;

import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.drinkless.td.libcore.telegram.TdApi;
import org.junit.Test;
import org.pelretra.speedymsg.Emoji.Emoji;
import org.pelretra.speedymsg.Emoji.EmojiView;

import static org.junit.Assert.assertEquals;

public class SendTest extends AppTestBase {
    private ActivityChat chatWithBob() {
        signIn();
        TdApi.User bob = client.createAccount("+15550002", "Bob", "Brown");
        client.sendFrom(bob.id, me.id, now() - 10, new TdApi.MessageText("hi"));
        return openChat(bob.id);
    }

    /**
     * Reads the message view of the row at the last adapter position, where a newly sent text is
     * expected.
     */
    private static TextView lastRow(ActivityChat chat) {
        RecyclerView list = recycler(chat.getWindow().getDecorView());
        return (TextView) row(chat, list.getAdapter().getItemCount() - 1).itemView.findViewById(R.id.message);
    }

    @Test
    public void sendsATextAndSwapsSendAndAttachAsTheInputFillsAndEmpties() {
        ActivityChat chat = chatWithBob();
        EditText input = (EditText) chat.findViewById(R.id.sendText);
        View send = chat.findViewById(R.id.send);
        View attach = chat.findViewById(R.id.attach);
        // With empty input only attach shows; typing hides attach and shows send.
        assertEquals(View.GONE, send.getVisibility());
        input.setText("hello Bob");
        assertEquals(View.VISIBLE, send.getVisibility());
        assertEquals(View.GONE, attach.getVisibility());
        send.performClick();
        idle();
        assertEquals("hello Bob", lastRow(chat).getText().toString());
        // After sending, the input is cleared and the buttons swap back.
        assertEquals("", input.getText().toString());
        assertEquals(View.VISIBLE, attach.getVisibility());
        assertEquals(View.GONE, send.getVisibility());
    }

    @Test
    public void theEmojiPanelInsertsAtTheCursorAndItsBackspaceDeletes() {
        ActivityChat chat = chatWithBob();
        EditText input = (EditText) chat.findViewById(R.id.sendText);
        EmojiView panel = (EmojiView) chat.findViewById(R.id.emoPanel);
        View smiles = chat.findViewById(R.id.imageSmiles);
        assertEquals(View.GONE, panel.getVisibility());
        smiles.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());

        input.setText("ab");
        input.setSelection(1);
        // The panel's child 0 is the tab strip and child 1 the key grid of the selected tab.
        ViewGroup tabs = (ViewGroup) panel.getChildAt(0);
        ViewGroup keys = (ViewGroup) panel.getChildAt(1);
        // Tab 2, key 1 is Emoji.pages[2][1]. It lands at cursor 1 between "a" and "b", and the
        // cursor moves past all of its chars.
        tabs.getChildAt(2).performClick();
        keys.getChildAt(1).performClick();
        String emoji = Emoji.pages[2][1];
        assertEquals("a" + emoji + "b", input.getText().toString());
        assertEquals(1 + emoji.length(), input.getSelectionEnd());
        assertEquals(1, input.getText().getSpans(0, input.length(), Emoji.EmojiSpan.class).length);

        // The last tab acts as backspace and removes the whole emoji, however many chars it spans,
        // leaving "ab". Key 0 of page 2 is then typed before the panel is closed.
        tabs.getChildAt(tabs.getChildCount() - 1).performClick();
        assertEquals("ab", input.getText().toString());
        keys.getChildAt(0).performClick();
        smiles.performClick();
        assertEquals(View.GONE, panel.getVisibility());

        chat.findViewById(R.id.send).performClick();
        idle();
        Spanned sent = (Spanned) lastRow(chat).getText();
        Emoji.EmojiSpan[] spans = sent.getSpans(0, sent.length(), Emoji.EmojiSpan.class);
        assertEquals(1, spans.length);
        // The sent row must hold one EmojiSpan covering exactly Emoji.pages[2][0].
        assertEquals(Emoji.pages[2][0], sent.subSequence(sent.getSpanStart(spans[0]), sent.getSpanEnd(spans[0])).toString());
    }
}
