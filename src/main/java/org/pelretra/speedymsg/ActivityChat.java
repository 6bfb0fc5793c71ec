/*
 * Shows one chat's message history and sends text, emoji, gallery photos and camera photos through
 * the TDLib client. onCreate wires the views, takes the chat from app.currentChat and calls
 * refresh, which asks for the group or private chat header; each header result fills the action
 * bar and calls getFeeds for a page of history. History pages and send results come back to
 * onResult, which puts each message into the shared date-ordered messages list through orderedAdd
 * on the UI thread, and AdapterChat renders that same list. Scrolling near the oldest loaded
 * message asks for the next older page, gated by isRunning and historyIsOver.
 */
package org.pelretra.speedymsg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.util.AQUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

import org.drinkless.td.libcore.telegram.Client;
import org.drinkless.td.libcore.telegram.TdApi;
import org.pelretra.speedymsg.Emoji.Emoji;
import org.pelretra.speedymsg.Emoji.EmojiView;

/**
 * Every request sent with this as handler lands in onResult, which dispatches on the result's
 * constructor id.
 */
public class ActivityChat extends ActivityBase implements SwipeRefreshLayout.OnRefreshListener, Client.ResultHandler {
    private static final int REQUEST_TAKE_PHOTO = 111;
    /**
     * Static, so every instance of this activity shares it; onCreate sets it from app.currentChat,
     * and every request below uses its id.
     */
    private static TdApi.Chat chat;
    private RecyclerView gridView;
    private TextView noMessage;
    private ImageView chatAvatar;
    private TextView chatTitle;
    private TextView chatDesc;
    private Menu menu;
    /**
     * Held oldest first by date; the adapter is given this same list, so any change here must be
     * followed by an adapter notification on the UI thread.
     */
    private LinkedList<TdApi.Message> messages = new LinkedList<>();
    private AdapterChat adapter;
    /**
     * fromId starts at the chat's top message id and is moved one past it after the first history
     * result. offset is how many loaded messages the next page skips: 0 for the newest page,
     * messages.size() when paging older. limit is the page size, reset to 50 by refresh.
     */
    private int fromId, offset, limit = 50;
    private LinearLayout imageContainer;
    private FrameLayout chatPanel, attachPanel;
    private ImageView send, attach;
    private RelativeLayout takePhoto, choosePhoto;
    private EmojiView emojiView;
    private StaggeredGridLayoutManager mLayoutManager;
    /**
     * Selected gallery image paths, each stored as both key and value; a HashMap has no fixed
     * iteration order, so the photos go out in no fixed order.
     */
    private HashMap<String, String> checkedImg = new HashMap<>();
    private TextView textChoosePhoto;
    private EditText sendText;
    private File photoFile = null;
    private Animation animFadeIn, animFadeOut;
    /**
     * True while either fade animation runs, so the scroll listener does not start a second
     * animation over it.
     */
    private boolean animationProcess = false;
    /**
     * Set when a later history page comes back empty and cleared when a page has messages; while
     * true, scrolling requests no more pages.
     */
    private boolean historyIsOver = false;
    /**
     * Set by getFeeds and cleared by the result handlers, so scrolling does not send a second
     * history request while one is pending.
     */
    private boolean isRunning = false;
    /**
     * Filled from the header result: a group leaves muteUserId 0 and sets muteChatId to the group
     * id, a private chat sets both. Both stay 0 until a header arrives, and the menu actions check
     * them.
     */
    private int muteUserId = 0;
    private long muteChatId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        View mABView = LayoutInflater.from(activity).inflate(R.layout.actionbar_chat, null);
        chatAvatar = (ImageView) mABView.findViewById(R.id.chatAvatar);
        chatTitle = (TextView) mABView.findViewById(R.id.chatTitle);
        chatDesc = (TextView) mABView.findViewById(R.id.chatDescr);
        actionBar.setCustomView(mABView);
        actionBar.setDisplayShowCustomEnabled(true);

        setContentView(R.layout.activity_chat);
        noMessage = (TextView) findViewById(R.id.noMessage);

        // The list is built in code and added to chatContainer further down; a one-column vertical
        // staggered grid behaves as a plain vertical list.
        gridView = new RecyclerView(activity);
        gridView.setHasFixedSize(true);
        mLayoutManager = new StaggeredGridLayoutManager(1,
                StaggeredGridLayoutManager.VERTICAL);
        gridView.setLayoutManager(mLayoutManager);
        gridView.setItemAnimator(new DefaultItemAnimator());
        // Cleared before the adapter takes the list, so the adapter starts empty.
        messages.clear();
        adapter = new AdapterChat(activity, messages);
        gridView.setAdapter(adapter);

        emojiView = (EmojiView) findViewById(R.id.emoPanel);

        RelativeLayout chatContainer = (RelativeLayout) findViewById(R.id.chatContainer);
        attachPanel = (FrameLayout) findViewById(R.id.attachPanel);
        chatPanel = (FrameLayout) findViewById(R.id.chatPanel);
        aq.id(chatPanel).visible();
        aq.id(attachPanel).gone();
        sendText = (EditText) findViewById(R.id.sendText);
        send = (ImageView) findViewById(R.id.send);
        attach = (ImageView) findViewById(R.id.attach);
        takePhoto = (RelativeLayout) findViewById(R.id.takePhoto);
        choosePhoto = (RelativeLayout) findViewById(R.id.choosePhoto);
        imageContainer = (LinearLayout) findViewById(R.id.imageContainer);
        textChoosePhoto = (TextView) findViewById(R.id.textChoosePhoto);

        // аниме для появления и исчезновения кнопки скролл доун
        animFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.grow_from_top);
        // The button is made visible when the animation starts, so the grow animation has
        // something to show.
        animFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animationProcess = true;
                aq.id(R.id.scrollDown).visible();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animationProcess = false;
                aq.id(R.id.scrollDown).visible();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        animFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shrink_from_top);
        // The button stays visible while it shrinks and becomes GONE only at the end, which is the
        // state onShow looks for.
        animFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animationProcess = true;
                aq.id(R.id.scrollDown).visible();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animationProcess = false;
                aq.id(R.id.scrollDown).gone();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        aq.id(R.id.scrollDown).getImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The newest message is last, so this jumps to the bottom.
                gridView.scrollToPosition(messages.size() - 1);
                aq.id(R.id.scrollDown).animate(animFadeOut);
            }
        });

        // onHide and onShow re-check the button's visibility and skip while an animation runs, so
        // repeated threshold crossings do not stack animations.
        gridView.setOnScrollListener(new HidingScrollListener() {
            @Override
            public void onHide() {
                if (!animationProcess && aq.id(R.id.scrollDown).getView().getVisibility() == View.VISIBLE) {
                    aq.id(R.id.scrollDown).animate(animFadeOut);
                }
            }

            @Override
            public void onShow() {
                if (!animationProcess && aq.id(R.id.scrollDown).getView().getVisibility() == View.GONE) {
                    aq.id(R.id.scrollDown).animate(animFadeIn);
                }
            }
        });

        // An empty field shows the attach button in place of send, and any text swaps them, so the
        // two never show together.
        sendText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    send.setVisibility(View.GONE);
                    attach.setVisibility(View.VISIBLE);
                } else {
                    send.setVisibility(View.VISIBLE);
                    attach.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The gallery picker is rebuilt on every open, dropping any earlier selection.
        attach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                aq.id(chatPanel).gone();
                aq.id(attachPanel).visible();
                fillImages();
            }
        });

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden only while fewer than 3 messages are loaded.
                if (messages != null && messages.size() < 3) {
                    hideKeyboard();
                }
                // The result arrives in onResult as a Message and is inserted through orderedAdd;
                // the field is cleared at once, without waiting for that result.
                client.send(new TdApi.SendMessage(chat.id, new TdApi.InputMessageText(sendText.getText().toString())), ActivityChat.this);
                sendText.setText("");
            }
        });

        aq.id(takePhoto).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aq.id(chatPanel).visible();
                aq.id(attachPanel).gone();
                dispatchTakePictureIntent();
            }
        });

        aq.id(choosePhoto).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing picked, only a toast is shown and the panel stays open.
                if (checkedImg.size() == 0) {
                    Toast.makeText(activity, R.string.choose_some_photo, Toast.LENGTH_LONG).show();
                } else {
                    aq.id(chatPanel).visible();
                    aq.id(attachPanel).gone();
                    imageContainer.removeAllViews();
                    // One SendMessage per picked path; results come to onResult like text sends.
                    // The thumbnails and the selection are cleared, so the next attach rebuilds
                    // the grid.
                    Iterator it = checkedImg.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pair = (Map.Entry) it.next();
                        String path = (String) pair.getKey();
                        client.send(new TdApi.SendMessage(chat.id, new TdApi.InputMessagePhoto(path)), ActivityChat.this);
                    }
                    checkedImg.clear();
                    aq.id(textChoosePhoto).text(R.string.choose_photo);
                }
            }
        });

        chatContainer.addView(gridView);
        chat = app.currentChat;
        // If app.currentChat is null or has no top message, the exception ends the activity here,
        // before the unread count, emoji panel and first refresh are set up.
        try {
            fromId = chat.topMessage.id;
        } catch (Exception e) {
            AQUtility.debug(e.getMessage());
            finish();
            return;
        }
        // Stores the chat's unread count in the app's map under the chat id.
        app.unreadCount.put(chat.id, chat.unreadCount);
        aq.id(emojiView).gone();

        emojiView.setListener(new EmojiView.Listener() {
            public void onBackspace() {
                AQUtility.debug("");
                // Backspace is sent as a DEL key press, so the EditText deletes at the cursor as
                // if typed.
                sendText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            }

            public void onEmojiSelected(String symbol) {
                AQUtility.debug(symbol);
                // The selection end is -1 when the field has no cursor, so it is clamped to 0 and
                // the emoji goes at the start. Example: cursor at 5 and a 2-char result from
                // replaceEmoji leaves the cursor at 7.
                int i = sendText.getSelectionEnd();
                if (i < 0) {
                    i = 0;
                }
                // Any exception while building or inserting the emoji is ignored.
                try {
                    Paint.FontMetricsInt fontMetrics = sendText.getPaint().getFontMetricsInt();
                    CharSequence emoji = Emoji.replaceEmoji(symbol, fontMetrics, app.dp(20));
                    sendText.setText(sendText.getText().insert(i, emoji));
                    int j = i + emoji.length();
                    sendText.setSelection(j, j);
                } catch (Exception e) {
                }
            }
        });
        final InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        aq.id(R.id.imageSmiles).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between the emoji panel and the soft keyboard, swapping the icon to show
                // which one a tap will bring up next.
                final boolean isSmilesPanelVisible = aq.id(emojiView).getView().getVisibility() == View.VISIBLE;
                if (isSmilesPanelVisible) {
                    aq.id(emojiView).gone();
                    send.requestFocus();
                    sendText.requestFocus();
                    aq.id(R.id.imageSmiles).image(R.mipmap.ic_smiles);

                    if (inputManager != null)
                        inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                } else {
                    hideKeyboard();
                    aq.id(emojiView).visible();
                    aq.id(R.id.imageSmiles).image(R.mipmap.ic_msg_panel_kb);
                }
            }
        });

        // First load; the header result then triggers the first history page.
        refresh();
    }

    /**
     * The page returns to onResult as Messages; isRunning blocks scroll-triggered requests until a
     * handler there clears it.
     */
    void getFeeds() {
        isRunning = true;
        client.send(new TdApi.GetChatHistory(chat.id, fromId, offset, limit), this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.back_slide_in, R.anim.back_slide_out);
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    void refresh() {
        // Resetting offset makes the next page the newest one again.
        offset = 0;
        limit = 50;
        // Chats of any other type send no request, so no history is loaded for them.
        if (chat == null || chat.type == null) {
            finish();
            return;
        }
        if (chat.type instanceof TdApi.GroupChatInfo) {
            client.send(new TdApi.GetGroupChatFull((int) chat.id), this);
        }
        if (chat.type instanceof TdApi.PrivateChatInfo) {
            client.send(new TdApi.GetChat((int) chat.id), this);
        }
    }

    @Override
    public void onResult(TdApi.TLObject object) {
        switch (object.getConstructor()) {
            // Group header: counts participants whose status is online. Example: 10 participants
            // with 3 online formats group_chat_online with 10 and 3.
            case App.GroupChatFull: {
                muteUserId = 0;
                muteChatId = ((TdApi.GroupChatFull) object).groupChat.id;
                TdApi.ChatParticipant[] participants = ((TdApi.GroupChatFull) object).participants;
                int online = 0;
                for (int i = 0; i < participants.length; i++) {
                    TdApi.UserStatus status = participants[i].user.status;
                    if (status instanceof TdApi.UserStatusOnline) {
                        online++;
                    }
                }
                final String onlineUsers = String.format(getString(R.string.group_chat_online), participants.length, online);
                final String title = ((TdApi.GroupChatFull) object).groupChat.title;
                final TdApi.File photoSmall = ((TdApi.GroupChatFull) object).groupChat.photoSmall;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The initials circle is drawn first and replaced by the group photo once
                        // findFileAndDrawOrDownload has it.
                        aq.id(chatAvatar).image(app.drawCircle(45, app.getInitials(app.getChatTitle(chat))));
                        chatTitle.setText(title);
                        chatDesc.setText(onlineUsers);
                        app.findFileAndDrawOrDownload(photoSmall, "circle", chatAvatar);
                    }
                });
                app.putUsers(participants);
                getFeeds();
            }
            break;
            case App.Chat: {
                // GetChat is only sent for private chats in refresh, so this cast matches the
                // type.
                final TdApi.User user = ((TdApi.PrivateChatInfo) ((TdApi.Chat) object).type).user;
                muteUserId = user.id;
                muteChatId = ((TdApi.Chat) object).id;
                final TdApi.File photoUserSmall = user.photoSmall;
                // wasOnline encodes the status for the UI: -1 for online, the last-seen time for
                // offline, and 0 for any other status, which shows an empty line.
                int wasOnline = 0;
                switch (user.status.getConstructor()) {
                    case App.UserStatusOnline:
                        wasOnline = -1;
                        break;
                    case App.UserStatusOffline:
                        TdApi.UserStatusOffline userStatusOffline = (TdApi.UserStatusOffline) user.status;
                        wasOnline = userStatusOffline.wasOnline;
                        break;
                }
                final int wasonlinefinal = wasOnline;
                String.format(getString(R.string.group_chat_descr), user.status.toString());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        aq.id(chatAvatar).image(app.drawCircle(45, app.getInitials(app.getAuthor(user))));
                        chatTitle.setText(app.getAuthor(user));
                        if (wasonlinefinal > 0) {
                            chatDesc.setText(String.format(getString(R.string.group_chat_descr), app.convertTime(wasonlinefinal)));
                        } else if (wasonlinefinal == -1) {
                            chatDesc.setText(R.string.online);
                        } else {
                            chatDesc.setText("");
                        }
                        app.findFileAndDrawOrDownload(photoUserSmall, "circle", chatAvatar);
                    }
                });
                app.putUser(user);
                getFeeds();
            }
            break;
            // Each message of a page is inserted without adapter notices, and one
            // notifyDataSetChanged covers the batch. Each orderedAdd posts through runOnUiThread
            // before the Runnable below is posted, so the list already holds the whole page when
            // that Runnable runs.
            case App.Messages: {
                TdApi.Messages items = (TdApi.Messages) object;
                if (items != null && items.messages != null && items.messages.length != 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            noMessage.setVisibility(View.GONE);
                        }
                    });
                    historyIsOver = false;
                    final int added = items.messages.length;
                    for (int i = 0; i < items.messages.length; i++)
                        orderedAdd(items.messages[i], false);
                    // First result for this screen: fromId is moved one past the top message and
                    // refresh runs again, reloading the header and a page from the new fromId.
                    // Messages already in the list are skipped by id in orderedAdd, and isRunning
                    // stays set through this second round.
                    if (fromId == chat.topMessage.id) {
                        fromId = chat.topMessage.id + 1;
                        refresh();
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                                // offset 0 means the newest page, so the view jumps to the bottom.
                                // An older page lands at the top, and scrolling to added + 4 keeps
                                // the view near where it was. Example: 50 added to 70 loaded gives
                                // 120 items, and the view moves to position 54.
                                if (offset == 0) {
                                    aq.id(R.id.scrollDown).gone();
                                    gridView.scrollToPosition(messages.size() - 1);
                                } else if (messages.size() > added + 4)
                                    gridView.scrollToPosition(added + 4);

                                if (messages.size() > 0) {
                                    noMessage.setVisibility(View.GONE);
                                } else {
                                    noMessage.setVisibility(View.VISIBLE);
                                }
                                isRunning = false;
                            }
                        });
                    }
                } else {
                    // Empty page: on the first round the same fromId bump and refresh happen;
                    // after that, an empty page ends paging.
                    if (fromId == chat.topMessage.id) {
                        fromId = chat.topMessage.id + 1;
                        refresh();
                    } else {
                        historyIsOver = true;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (messages.size() > 0) {
                                    noMessage.setVisibility(View.GONE);
                                } else {
                                    noMessage.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                }
            }
            break;
            // A single Message comes from a send; it is inserted with per-item adapter notices and
            // a scroll to the newest message.
            case App.Message: {
                orderedAdd((TdApi.Message) object, true);
                isRunning = false;
            }
            break;
            default: {
                // Error code 3 gets a fixed no-chat text, and other errors show the server's text.
                // Every result reaching this branch is logged and clears isRunning.
                if (object instanceof TdApi.Error) {
                    TdApi.Error error = (TdApi.Error) object;
                    if (error.code == 3) {
                        Toast.makeText(getApplicationContext(), R.string.err_nochat, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), error.text, Toast.LENGTH_LONG).show();
                    }
                }
                AQUtility.debug("ActivityChatHandler", object.toString());
                isRunning = false;
            }
            break;
        }
    }

    /**
     * Inserts one message into messages in date order on the UI thread, skipping it if its id is
     * already there. The walk stops at the first message with a strictly later date and puts the
     * new one before it, so equal dates keep arrival order; with none later it appends. The list
     * is sorted, so a copy with the same id and date is reached before the stop, and a re-fetched
     * page adds nothing twice.
     */
    public void orderedAdd(final TdApi.Message message, final boolean updateAdapter) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                noMessage.setVisibility(View.GONE);
                ListIterator<TdApi.Message> itr = messages.listIterator();
                int index = 0;
                while (itr.hasNext()) {
                    TdApi.Message elementInList = itr.next();
                    if (elementInList.id == message.id) {
                        return;
                    }
                    index++;
                    // Example: dates [10, 20, 30] and new date 15. The 10 passes with index 1; the
                    // 20 stops the walk with index 2; previous() steps back so add() puts 15 at
                    // position 1, giving [10, 15, 20, 30]. Position 1 now holds the new message
                    // and the 20 moved to 2, so the adapter hears that 1 changed and 2 was
                    // inserted.
                    if (elementInList.date > message.date) {
                        itr.previous();
                        itr.add(message);
                        if (updateAdapter) {
                            adapter.notifyItemChanged(index - 1);
                            adapter.notifyItemInserted(index);
                            gridView.scrollToPosition(messages.size() - 1);
                            aq.id(R.id.scrollDown).gone();
                        }
                        return;
                    }
                }
                // No later message: index equals the old size, so the new last position is
                // reported as inserted; e.g. 3 items gives position 3.
                itr.add(message);
                if (updateAdapter) {
                    adapter.notifyItemInserted(index);
                    gridView.scrollToPosition(messages.size() - 1);
                    aq.id(R.id.scrollDown).gone();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes the attach panel, then the emoji panel; only when neither is open does
        // the default key handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (attachPanel.getVisibility() == View.VISIBLE) {
                aq.id(attachPanel).gone();
                aq.id(chatPanel).visible();
                return true;
            } else if (aq.id(emojiView).getView().getVisibility() == View.VISIBLE) {
                aq.id(emojiView).gone();
                hideKeyboard();
                aq.id(R.id.imageSmiles).image(R.mipmap.ic_smiles);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns paths of external-storage images whose path contains "DCIM" or "Camera". Any
     * exception, including one from a null cursor, ends the scan and returns what was gathered so
     * far; the cursor is closed in finally either way.
     */
    public ArrayList<String> getAllImagesPath(Activity activity) {
        Uri uri;
        Cursor cursor = null;
        ArrayList<String> listOfAllImages = new ArrayList<String>();
        try {
            uri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};

            cursor = activity.getContentResolver().query(uri, projection, null, null, null);

            int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

            // The bucket name column is only checked for existence; if it is missing,
            // getColumnIndexOrThrow throws and the list comes back empty.
            cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            while (cursor.moveToNext()) {
                String absolutePathOfImage = cursor.getString(column_index_data);
                if (absolutePathOfImage.contains("DCIM") || absolutePathOfImage.contains("Camera"))
                    listOfAllImages.add(absolutePathOfImage);
            }
        } catch (Exception ignore) {
        } finally {
            try {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception ignore) {
            }
        }
        return listOfAllImages;
    }

    /**
     * Rebuilds the picker: old thumbnails and the selection are cleared, then up to 100 images
     * each get a 200dp cell with a 180dp center-cropped thumbnail. Each cell's tag is its file
     * path, which the click handler uses as the selection key.
     */
    public void fillImages() {
        imageContainer.removeAllViews();
        checkedImg.clear();
        aq.id(textChoosePhoto).text(R.string.choose_photo);

        ArrayList<String> filePaths = getAllImagesPath(activity);
        final int size = app.dp(200);
        final int sizeImg = app.dp(180);
        for (int i = 0; i < Math.min(100, filePaths.size()); i++) {
            RelativeLayout layout = new RelativeLayout(getApplicationContext());
            layout.setLayoutParams(new ViewGroup.LayoutParams(size, size));
            layout.setGravity(Gravity.CENTER);

            ImageView imageView = new ImageView(getApplicationContext());
            imageView.setLayoutParams(new ViewGroup.LayoutParams(sizeImg, sizeImg));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            aq.id(imageView).image(new File(filePaths.get(i)), sizeImg / 2);

            layout.addView(imageView);
            aq.id(layout).tag(filePaths.get(i));
            aq.id(layout).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RelativeLayout relativeLayout = (RelativeLayout) v;
                    String tag = (String) relativeLayout.getTag();
                    // Deselect replaces the cell contents with a fresh thumbnail, which drops the
                    // check overlay; select adds a check icon in the top right corner. The label
                    // then shows the count, e.g. 3 picked formats send_photos with 3, or the plain
                    // prompt at 0.
                    if (checkedImg.containsKey(tag)) {
                        checkedImg.remove(tag);
                        relativeLayout.removeAllViews();
                        ImageView imageView = new ImageView(getApplicationContext());
                        imageView.setLayoutParams(new ViewGroup.LayoutParams(sizeImg, sizeImg));
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        aq.id(imageView).image(new File(tag), sizeImg / 2);
                        relativeLayout.addView(imageView);

                        relativeLayout.invalidate();
                    } else {
                        checkedImg.put(tag, tag);
                        ImageView imageChecked = new ImageView(getApplicationContext());
                        imageChecked.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_attach_check));
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        imageChecked.setPadding(0, 20, 80, 0);
                        imageChecked.setLayoutParams(params);
                        relativeLayout.addView(imageChecked);

                        relativeLayout.invalidate();
                    }
                    if (checkedImg.size() == 0) aq.id(textChoosePhoto).text(R.string.choose_photo);
                    else
                        aq.id(textChoosePhoto).text(String.format(getString(R.string.send_photos), checkedImg.size()));
                }
            });

            imageContainer.addView(layout);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful camera capture is sent, using the file dispatchTakePictureIntent
        // prepared; a cancelled capture sends nothing.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            if (photoFile != null) {
                client.send(new TdApi.SendMessage(chat.id, new TdApi.InputMessagePhoto(photoFile.getAbsolutePath())), ActivityChat.this);
            }
        }
    }

    /**
     * Launches a camera app only when one can handle the intent and a target file could be
     * created. EXTRA_OUTPUT asks the camera to write into that file, and photoFile is kept in a
     * field so onActivityResult can send it.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            photoFile = null;
            try {
                photoFile = app.createImageFile();
            } catch (Exception ignore) {
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The same menu is used for group and private chats; the reference is kept in the menu
        // field.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_chat_group, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.back_slide_in, R.anim.back_slide_out);
                break;
            case R.id.action_clear_history:
                // The local list is cleared once the service has deleted the history.
                app.client.send(new TdApi.DeleteChatHistory(chat.id), new Client.ResultHandler() {
                    @Override
                    public void onResult(TdApi.TLObject object) {
                        if (object instanceof TdApi.Error) return;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                messages.clear();
                                adapter.notifyDataSetChanged();
                                // The list was just cleared, so this shows the empty-state text.
                                if(messages.size() > 0){
                                    noMessage.setVisibility(View.GONE);
                                }else{
                                    noMessage.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                });
                break;
            case R.id.action_leave_group:
                // Only groups qualify, since muteChatId is set with muteUserId 0 only after a
                // GroupChatFull result. The current user (app.meId) is removed, the raw result is
                // shown with newlines and braces stripped, and the screen closes whatever the
                // result was.
                if (muteChatId != 0 && muteUserId == 0) {
                    app.client.send(new TdApi.DeleteChatParticipant(muteChatId, app.meId), new Client.ResultHandler() {
                        @Override
                        public void onResult(final TdApi.TLObject object) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), object.toString().replace("\n", "").replace("{", "").replace("}", ""), Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            });
                        }
                    });
                }
                break;
            case R.id.action_mute:
                // Needs a header result first. The settings result is shown as a toast, then an
                // empty string is saved in the default shared preferences with the chat id as key.
                if (muteChatId != 0) {
                    app.client.send(new TdApi.SetNotificationSettings(
                                    new TdApi.NotificationSettingsForChat(muteChatId),
                                    new TdApi.NotificationSettings(Integer.MAX_VALUE, "default", true, 1)),
                            new Client.ResultHandler() {
                                @Override
                                public void onResult(final TdApi.TLObject object) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), object.toString().replace("\n", "").replace("{", "").replace("}", ""), Toast.LENGTH_LONG).show();
                                            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("" + muteChatId, "").commit();
                                        }
                                    });
                                }
                            });
                }
                if (muteUserId != 0) {
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Focuses v and, if some view holds focus afterward, toggles the soft keyboard.
     */
    public void showKeyboard(View v) {
        v.requestFocus();
        View view = ActivityChat.this.getCurrentFocus();
        if (view != null) {
            final InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null)
                inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    /**
     * Shows or hides the scroll-down button once scrolling in one direction passes 20 pixels, and
     * asks for older history when the view nears the oldest loaded message. Subclasses supply
     * onHide and onShow.
     */
    public abstract class HidingScrollListener extends RecyclerView.OnScrollListener {
        private static final int HIDE_THRESHOLD = 20;
        /**
         * Sum of dy while scrolling in the direction that would flip the button: down while it
         * shows, up while it is hidden. Reset after each flip.
         */
        private int scrolledDistance = 0;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            boolean controlsVisible = aq.id(R.id.scrollDown).getView().getVisibility() == View.VISIBLE;
            // The threshold is checked before this call's dy is added. Example: with the button
            // visible, three scrolls of dy 8 bring the sum to 24, and the next call fires onHide
            // and resets it to 0.
            if (scrolledDistance > HIDE_THRESHOLD && controlsVisible) {
                onHide();
                controlsVisible = false;
                scrolledDistance = 0;
            } else if (scrolledDistance < -HIDE_THRESHOLD && !controlsVisible) {
                onShow();
                controlsVisible = true;
                scrolledDistance = 0;
            }

            if (controlsVisible && dy > 0 || !controlsVisible && dy < 0) {
                scrolledDistance += dy;
            }

            // Takes the largest first-visible position across spans; this grid has one span.
            StaggeredGridLayoutManager layoutMgr = (StaggeredGridLayoutManager) gridView.getLayoutManager();
            int[] visibleItems = layoutMgr.findFirstVisibleItemPositions(null);
            int firstVisibleItem = 0;
            for (int item : visibleItems) {
                firstVisibleItem = Math.max(firstVisibleItem,item);
            }
            // Items are sorted oldest first, so a first visible position of 1 to 4 means the view
            // is near the oldest loaded message and the next older page is fetched. A position of
            // 0 or none never triggers a fetch. isRunning stops overlapping requests, and
            // historyIsOver stops paging after an empty page.
            if (firstVisibleItem > 0 && firstVisibleItem < 5 && !isRunning && !historyIsOver) {
                if (messages != null && messages.size() > 0) {
                    // The next page skips everything already loaded; e.g. with 50 messages the
                    // request uses offset 50.
                    offset = messages.size();
                    getFeeds();
                }
            }
        }

        /**
         * Called when downward scrolling passes the threshold while the button shows.
         */
        public abstract void onHide();

        /**
         * Called when upward scrolling passes the threshold while the button is hidden.
         */
        public abstract void onShow();
    }
}
