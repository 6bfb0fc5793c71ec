/*
 * Main chat list screen. It asks the shared client for up to 200 chats and receives the replies in
 * onResult, which posts its list and view updates through runOnUiThread. The same handler also
 * takes the GetMe and GetStickers replies that each chat reply triggers, filling the drawer header
 * and the App's sticker list. A navigation drawer shows the user's avatar, name and phone above a
 * logout entry, and both pull-to-refresh and every resume reload the list from the start.
 */
package org.pelretra.speedymsg;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.ListIterator;

import org.drinkless.td.libcore.telegram.Client;
import org.drinkless.td.libcore.telegram.TdApi;

public class ActivityChats extends ActivityBase
        implements SwipeRefreshLayout.OnRefreshListener, Client.ResultHandler {
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Backing list shared with AdapterChats; the adapter only learns of a change through a notify
     * call, so each mutation is followed by one.
     */
    private LinkedList<TdApi.Chat> chats = new LinkedList<>();
    private AdapterChats adapter;
    private StaggeredGridLayoutManager mLayoutManager;
    private RecyclerView gridView;
    private ListView drawerListView;
    /**
     * Offset sent with GetChats. The shown code only ever sets it to 0, and while it is 0 each
     * reply replaces the list instead of extending it.
     */
    private int fromId;
    private ImageView avatar;
    private TextView name;
    private TextView phone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chats);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        DrawerLayout mDrawerLayout;
        ActionBarDrawerToggle mDrawerToggle;
        mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerToggle.syncState();
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh);
        drawerListView = (ListView) findViewById(R.id.left_drawer);

        // Added as a list header, this view takes drawer position 0, so the drawer_list entries
        // start at position 1.
        View header = getLayoutInflater().inflate(R.layout.drawer_header, null);
        avatar = (ImageView) header.findViewById(R.id.avatar);
        name = (TextView) header.findViewById(R.id.name);
        phone = (TextView) header.findViewById(R.id.phone);

        drawerListView.addHeaderView(header);
        drawerListView.setAdapter(new ArrayAdapter(
                this, R.layout.row_drawer, R.id.title, getResources().getStringArray(R.array.drawer_list)));
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                switch (position) {
                    // Position 1 is the first drawer_list entry after the header. Whatever
                    // AuthReset replies, the user is sent back to ActivityLauncher, which reads
                    // the auth state again.
                    case 1: //logout
                        ActivityChats.this.app.client.send(new TdApi.AuthReset(true), new Client.ResultHandler() {
                                    @Override
                                    public void onResult(TdApi.TLObject object) {
                                        Intent i = new Intent(activity, ActivityLauncher.class);
                                        startActivity(i);
                                        finish();
                                    }
                                }
                        );
                        break;

                    default:
                        break;
                }
            }
        });


        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        // The RecyclerView is built in code and placed inside the SwipeRefreshLayout so a pull on
        // the list fires onRefresh; a one-column staggered grid lays it out as a plain vertical
        // list.
        gridView = new RecyclerView(activity);
        gridView.setHasFixedSize(true);
        mLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        gridView.setLayoutManager(mLayoutManager);
        gridView.setItemAnimator(new DefaultItemAnimator());
        swipeRefreshLayout.addView(gridView);

        chats.clear();
        adapter = new AdapterChats(activity, chats);
        gridView.setAdapter(adapter);

        fromId = 0;
        // The spinner stays until the first Chats reply turns it off.
        swipeRefreshLayout.setRefreshing(true);
        actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.messages);

        // onResume also runs after onCreate and sends a second GetChats; since fromId is 0, each
        // reply replaces the list, so the two replies do not double it.
        getFeeds();

        if (!app.isOnline()) {
            actionBar.setTitle(R.string.waiting_network);
        } else {
            actionBar.setTitle(R.string.messages);
        }
    }

    /**
     * Asks for up to 200 chats from fromId; replies come to onResult because this activity is the
     * handler.
     */
    void getFeeds() {
        client.send(new TdApi.GetChats(fromId, 200), this);
    }

    @Override
    public void onRefresh() {
        refresh(false);
    }

    /**
     * When hidden is true (from onResume) the spinner is not shown. The clear is posted to the UI
     * thread, and the request is sent straight away.
     */
    void refresh(boolean hidden) {
        // Reset before the posted clear runs, so the request below always goes out with 0.
        fromId = 0;

        runOnUiThread(new Runnable() {
            public void run() {
                chats.clear();
                adapter.notifyDataSetChanged();
                if (!hidden) {
                    swipeRefreshLayout.setRefreshing(true);
                }
            }
        });
        getFeeds();

    }

    /**
     * Dispatches on the reply's constructor id; replies other than the three handled cases only
     * refresh the title.
     */
    public void onResult(final TdApi.TLObject object) {

        switch (object.getConstructor()) {

            case App.Chats:
                final TdApi.Chats items = (TdApi.Chats) object;


                // The list and adapter are touched only on the UI thread, so the reply's chats are
                // copied into the list inside the posted runnable.
                runOnUiThread(new Runnable() {
                    public void run() {

                        if (fromId == 0) {

                            chats.clear();
                        }

                        for (int i = 0; i < items.chats.length; i++) {

                            chats.add(items.chats[i]);
                        }
                        adapter.notifyDataSetChanged();
                        if (chats.size() >= 0) {
                            gridView.scrollToPosition(0);
                        }
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
                // Every chat reply re-requests the current user for the drawer header, and
                // requests stickers again only while App.stickers is still empty.
                client.send(new TdApi.GetMe(), this);
                if (app.stickers.size() == 0) {
                    client.send(new TdApi.GetStickers(), this);
                }
                break;

            case App.Stickers:
                // A reply to a request sent before the first reply came adds nothing.
                if (app.stickers.size() > 0) break;
                TdApi.Stickers stickersArr = (TdApi.Stickers) object;
                for (int i = 0; i < stickersArr.stickers.length; i++) {
                    TdApi.Sticker sticker = stickersArr.stickers[i];
                    app.stickers.add(sticker);
                }
                break;

            // Caches the user in App and records its id as meId before filling the drawer header.
            case App.User:
                app.putUser((TdApi.User) object);
                final TdApi.User me = (TdApi.User) object;
                app.meId = me.id;

                runOnUiThread(new Runnable() {
                    public void run() {

                    // A circle with the user's initials is drawn first; the small photo is then
                    // handed to findFileAndDrawOrDownload with the same ImageView and the circle
                    // style.
                    aq.id(avatar).image(app.drawCircle(60, app.getInitials(app.getAuthor(me))));
                    if(me!=null) {
                        app.findFileAndDrawOrDownload(me.photoSmall, "circle", aq.id(avatar).getImageView());
                    }
                    name.setText(me.firstName + " " + me.lastName);
                    // The number is shown with a leading "+".
                    phone.setText("+" + me.phoneNumber);
                    }
                });
                break;


        }
        // Runs after every reply, so the title follows App.isOnline: the waiting-for-network text
        // while offline, the messages title otherwise.
        runOnUiThread(new Runnable() {
            public void run() {
                if (!app.isOnline()) {
                    actionBar.setTitle(R.string.waiting_network);
                } else {
                    actionBar.setTitle(R.string.messages);
                }
            }
        });

    }

    /**
     * Inserts a chat keeping the list in descending topMessage.date order. It walks from the front
     * and places the chat before the first element whose date is less than or equal to its own.
     * Meeting a chat with the same id first stops the walk and leaves the list unchanged; ids past
     * the insertion point are not compared. Example: with dates [30, 20, 10], a new date of 25
     * goes in front of 20, at position 1.
     */
    public void orderedAdd(TdApi.Chat chat, boolean updateAdapter) {
        int index = 0;
        boolean duplicate = false;
        final ListIterator<TdApi.Chat> itr = chats.listIterator();
        for (; itr.hasNext(); ) {
            TdApi.Chat elementInList = itr.next();
            if (elementInList.id == chat.id) {
                duplicate = true;
                break;
            }
            index++;
            if (elementInList.topMessage.date <= chat.topMessage.date) {
                // Steps back over the element just read, so add places the new chat in front of
                // it.
                itr.previous();
                itr.add(chat);
                if (updateAdapter) {
                    // index counts the elements read, including the one just matched; the closing
                    // notifyDataSetChanged redraws every row.
                    final int finalindex = index;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            adapter.notifyItemChanged(finalindex - 1);
                            adapter.notifyItemInserted(finalindex);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
                return;
            }
        }
        // Reached when no element has an older or equal date: the chat is appended at index, which
        // then equals the list size. For example, [30, 20] and a date of 5 gives position 2. A
        // duplicate found during the walk skips this.
        if (!duplicate) {
            itr.add(chat);
            final int finalIndex = index;
            if (updateAdapter) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        adapter.notifyItemInserted(finalIndex);
                    }
                });
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        refresh(true);

    }
}
