/*
 * Shows a chat's TDLib messages in a RecyclerView, one row per message, with the row layout picked
 * by the message content's constructor id. getItemViewType returns that id, onCreateViewHolder
 * maps it to a chat row, a service-status row or a blank fallback row, and onBindViewHolder fills
 * the row for that same id. Every content row first passes through processMessage, which resets
 * recycled views and fills author, avatar, online dot, text, time and date headers. Media cases
 * then show their own section and look up files through App's shared localFiles, users, userStatus
 * and unreadCount maps.
 */
package org.pelretra.speedymsg;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;

import java.util.Date;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.drinkless.td.libcore.telegram.Client;
import org.drinkless.td.libcore.telegram.TdApi;
import org.pelretra.speedymsg.Emoji.Emoji;

/**
 * Binds message rows and also serves as a TDLib result handler whose only action is logging each
 * result.
 */
public class AdapterChat extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Client.ResultHandler {
    private Activity activity;
    private AQuery aq;
    /**
     * Held by reference, not copied, so binding always reads the caller's live list; position i is
     * an index into it.
     */
    private LinkedList<TdApi.Message> data;
    private App app;
    /**
     * Font metrics from the first bound message TextView, cached and reused for emoji sizing on
     * every later row.
     */
    private Paint.FontMetricsInt fontMetrics = null;

    public AdapterChat(Activity _activity, LinkedList<TdApi.Message> data) {
        activity = _activity;
        this.data = data;
        aq = new AQuery(activity);
        app = ((App) activity.getApplication());
    }

    /**
     * Holds every view a content row can need; one layout is shared by text, photo, sticker, geo,
     * audio, video and document messages, and each bind hides or shows the sections it uses.
     */
    public static class ViewHolderMessage extends RecyclerView.ViewHolder {
        private TextView author;
        private TextView message;
        private ImageView photo;
        private TextView time;
        private TextView dataTitle;
        private ImageView avatar;
        private ImageView countMsg;
        private ImageView status;
        private RelativeLayout rowContainer;

        private TextView textDocTop;
        private TextView textDocBtm;
        private TextView audioDur;
        private ImageView imageDoc;
        private ImageView imageAudio;

        private ImageView imageVideo;
        private ImageView imageVideoBtn;
        private SeekBar audioSeekBar;
        private RelativeLayout videoLayout;
        private RelativeLayout audioLayout;
        private RelativeLayout docLayout;

        public ViewHolderMessage(View holderView) {
            super(holderView);
            author = (TextView) holderView.findViewById(R.id.author);
            message = (TextView) holderView.findViewById(R.id.message);
            photo = (ImageView) holderView.findViewById(R.id.imagePhoto);
            dataTitle = (TextView) holderView.findViewById(R.id.dataTitle);
            time = (TextView) holderView.findViewById(R.id.time);
            avatar = (ImageView) holderView.findViewById(R.id.avatar);
            countMsg = (ImageView) holderView.findViewById(R.id.countMsg);
            status = (ImageView) holderView.findViewById(R.id.status);
            rowContainer = (RelativeLayout) holderView.findViewById(R.id.rowContainer);

            imageDoc = (ImageView) holderView.findViewById(R.id.imageDoc);
            textDocTop = (TextView) holderView.findViewById(R.id.textDocTop);
            textDocBtm = (TextView) holderView.findViewById(R.id.textDocBtm);

            imageAudio = (ImageView) holderView.findViewById(R.id.imageAudio);
            audioDur = (TextView) holderView.findViewById(R.id.audioDur);
            audioSeekBar = (SeekBar) holderView.findViewById(R.id.audioSeekBar);

            audioLayout = (RelativeLayout) holderView.findViewById(R.id.audioLayout);
            docLayout = (RelativeLayout) holderView.findViewById(R.id.docLayout);
            videoLayout = (RelativeLayout) holderView.findViewById(R.id.videoLayout);

            imageVideo = (ImageView) holderView.findViewById(R.id.imageVideo);
            imageVideoBtn = (ImageView) holderView.findViewById(R.id.imageVideoBtn);


        }
    }

    /**
     * Row for group service events, where only a single status line is filled in.
     */
    public static class ViewHolderStatus extends RecyclerView.ViewHolder {
        private TextView statusMsg;

        public ViewHolderStatus(View holderView) {
            super(holderView);
            statusMsg = (TextView) holderView.findViewById(R.id.statusMsg);
        }
    }

    /**
     * Fallback row for content types with no dedicated handling; it reuses the status layout and
     * is bound to empty text.
     */
    public static class ViewHolderUnknown extends RecyclerView.ViewHolder {
        private TextView statusMsg;

        public ViewHolderUnknown(View holderView) {
            super(holderView);
            statusMsg = (TextView) holderView.findViewById(R.id.statusMsg);
        }
    }

    @Override
    public void onResult(TdApi.TLObject object) {
        AQUtility.debug(object.toString());
    }



    /**
     * viewType is a TdApi constructor id from getItemViewType, so the groups here must match the
     * cases in onBindViewHolder, which casts the holder to the class chosen here.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        RecyclerView.ViewHolder holder;


        switch (viewType) {
            case TdApi.MessageText.CONSTRUCTOR:
            case TdApi.MessageVideo.CONSTRUCTOR:
            case TdApi.MessagePhoto.CONSTRUCTOR:
            case TdApi.MessageSticker.CONSTRUCTOR:
            case TdApi.MessageAudio.CONSTRUCTOR:
            case TdApi.MessageGeoPoint.CONSTRUCTOR:
            case TdApi.MessageDocument.CONSTRUCTOR:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_chat, parent, false);
                holder = new ViewHolderMessage(v);
                break;
            case TdApi.MessageChatAddParticipant.CONSTRUCTOR:
            case TdApi.MessageChatChangeTitle.CONSTRUCTOR:
            case TdApi.MessageChatChangePhoto.CONSTRUCTOR:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_status, parent, false);
                holder = new ViewHolderStatus(v);
                break;
            // Any other constructor gets ViewHolderUnknown, which is exactly what the default
            // branch of onBindViewHolder casts to.
            default:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_status, parent, false);
                holder = new ViewHolderUnknown(v);
                break;
        }

        return holder;
    }


    /**
     * Fills a recycled holder for position i; each media case calls processMessage first, because
     * that call hides every media section and the case then re-shows its own.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int i) {

        // An empty or missing list, or a position past its end, leaves the holder untouched.
        if (data == null) return;
        if (data.size() == 0) return;
        if (i >= data.size()) return;

        final TdApi.Message message = data.get(i);

        ViewHolderMessage holder;
        ViewHolderStatus holderStatus;

        // Scale factor for media sizes; at 1 a 320x240 video thumbnail is sized to 320x240 pixels.
        double multiplicator = 1;

        switch (getItemViewType(i)) {
            case TdApi.MessageText.CONSTRUCTOR:
                processMessage(viewHolder, message, i);
                break;
            case TdApi.MessageVideo.CONSTRUCTOR:
                holder = (ViewHolderMessage) viewHolder;
                processMessage(viewHolder, message, i);
                aq.id(holder.videoLayout).visible();
                final TdApi.Video video = ((TdApi.MessageVideo) message.message).video;
                aq.id(holder.imageVideo).width((int) (video.width * multiplicator), false).height((int) (video.height * multiplicator), false);
                // The thumbnail is drawn immediately while the full video may still need
                // downloading below.
                app.findFileAndDrawOrDownload(video.thumb.photo, "", aq.id(holder.imageVideo).getImageView());

                // FileEmpty marks a file that is not on disk yet; localFiles may still hold a path
                // for its id from an earlier download, in which case the play control is set up
                // directly.
                if (video.video instanceof TdApi.FileEmpty) {
                    final TdApi.FileEmpty videoFile = (TdApi.FileEmpty) video.video;
                    final ImageView videoImage = aq.id(holder.imageVideoBtn).getImageView();

                    if (app.localFiles.containsKey(videoFile.id)) {
                        app.setVideo(videoImage, app.localFiles.get(videoFile.id));
                    } else {
                        aq.id(videoImage).image(R.mipmap.ic_download_blue);
                        aq.id(videoImage).background(R.drawable.circle_gray);
                        // Tapping the download icon shows progress at 0, registers the view under
                        // the file id in imageProgress, and starts the download with the "video"
                        // mode.
                        aq.id(videoImage).clicked(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                aq.id(videoImage).image(app.getProgress(0));
                                app.imageProgress.put(videoImage, videoFile.id);
                                app.findFileAndDrawOrDownload(videoFile, "video", videoImage);
                            }
                        });
                    }
                }

                // A FileLocal already carries its path, so the video control is bound without any
                // download step.
                if (video.video instanceof TdApi.FileLocal) {
                    final TdApi.FileLocal videoFile = ((TdApi.FileLocal) video.video);
                    app.setVideo(holder.imageVideoBtn, videoFile.path);
                }

                break;
            case TdApi.MessagePhoto.CONSTRUCTOR:


                holder = (ViewHolderMessage) viewHolder;
                processMessage(viewHolder, message, i);
                // Clearing first keeps a recycled row from briefly showing the previous message's
                // image.
                aq.id(holder.photo).clear();
                aq.id(holder.photo).visible();

                final TdApi.Photo photo = ((TdApi.MessagePhoto) message.message).photo;

                TdApi.PhotoSize[] photoSize = photo.photos;

                // Picks the third size when more than two exist, otherwise the last: 4 sizes give
                // index 2, 2 sizes give 1, 1 size gives 0.
                final int photoIndex = photoSize.length > 2 ? 2 : photoSize.length - 1;
                final TdApi.File photoFile = photoSize[photoIndex].photo;

                // A single size that reports width 0 falls back to an 800x600 placeholder box so
                // the view still takes space.
                if (photoIndex == 0 && photoSize[photoIndex].width == 0) {
                    aq.id(holder.photo).width(800, false).height(600, false);
                } else {
                    aq.id(holder.photo).width((int) (photoSize[photoIndex].width * multiplicator), false).height((int) (photoSize[photoIndex].height * multiplicator), false);
                }
                AQUtility.debug("Photo", photoFile.toString());
                app.findFileAndDrawOrDownload(photoFile, "", aq.id(holder.photo).getImageView());

                final ImageView photoView = holder.photo;
                // Tapping the photo opens the full viewer with a shared-element transition from
                // this view.
                holder.photo.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The path stays empty unless the file is local or its download already
                        // recorded a path in localFiles; chat and message ids are passed as
                        // strings.
                        String path = "";
                        if (photoFile instanceof TdApi.FileEmpty) {
                            TdApi.FileEmpty file = ((TdApi.FileEmpty) photoFile);
                            if (app.localFiles.containsKey(file.id)) {
                                path = app.localFiles.get(file.id);
                            }
                        }
                        if (photoFile instanceof TdApi.FileLocal) {
                            TdApi.FileLocal fileLocal = ((TdApi.FileLocal) photoFile);
                            path = fileLocal.path;
                        }

                        Intent i = new Intent(activity, ActivityPhotoView.class);

                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, photoView, "test");
                        i.putExtra("file", path);
                        i.putExtra("chatid", String.valueOf(message.chatId));
                        i.putExtra("id", String.valueOf(message.id));
                        ActivityCompat.startActivity(activity, i, options.toBundle());


                    }
                });


                break;
            case TdApi.MessageSticker.CONSTRUCTOR:
                holder = (ViewHolderMessage) viewHolder;
                processMessage(viewHolder, message, i);
                aq.id(holder.photo).visible();
                final TdApi.Sticker sticker = ((TdApi.MessageSticker) message.message).sticker;
                // Stickers reporting 0x0 get a 482x512 box before the image loads; otherwise their
                // own size is used.
                if (sticker.width == 0 && sticker.height == 0) {
                    aq.id(holder.photo).width((int) (482 * multiplicator), false).height((int) (512 * multiplicator), false);
                } else {
                    aq.id(holder.photo).width((int) (sticker.width * multiplicator), false).height((int) (sticker.height * multiplicator), false);
                }
                app.findFileAndDrawOrDownload(sticker.sticker, "", aq.id(holder.photo).getImageView());
                break;
            case TdApi.MessageGeoPoint.CONSTRUCTOR:
                holder = (ViewHolderMessage) viewHolder;
                processMessage(viewHolder, message, i);
                aq.id(holder.photo).visible();

                // Coordinates as "lat,lon", used both for the static map image request and for the
                // geo: URI.
                final String geo = ((TdApi.MessageGeoPoint) message.message).geoPoint.latitude + "," + ((TdApi.MessageGeoPoint) message.message).geoPoint.longitude;
                // The view is sized to 800x800 to match the size requested from the map service.
                aq.id(holder.photo).width(800, false).height(800, false);
                aq.id(holder.photo).image("http://maps.googleapis.com/maps/api/staticmap?center=" + geo + "&zoom=16&size=800x800&maptype=roadmap&markers=color:red|" + geo);
                aq.id(holder.photo).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If starting the map activity throws, for example because no app handles
                        // geo URIs, the tap simply does nothing.
                        try {
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("geo:" + geo));
                            activity.startActivity(intent);
                        } catch (Exception e) {
                        }
                    }
                });

                break;

            case TdApi.MessageAudio.CONSTRUCTOR:
                holder = (ViewHolderMessage) viewHolder;
                processMessage(viewHolder, message, i);
                aq.id(holder.audioLayout).visible();
                final TdApi.Audio audio = ((TdApi.MessageAudio) message.message).audio;
                aq.id(holder.audioSeekBar).visible();
                // Duration in seconds sets the seek bar range and the label: 125 seconds gives min
                // 2, sec 5, shown as " 2:05" since %2d pads with a space.
                int sec = audio.duration;
                aq.id(holder.audioSeekBar).getSeekBar().setMax(sec);
                int min = sec / 60;
                sec = sec % 60;
                aq.id(holder.audioDur).text(String.format("%2d:%02d", min, sec));

                if (audio.audio instanceof TdApi.FileEmpty) {
                    final TdApi.FileEmpty audioFile = ((TdApi.FileEmpty) audio.audio);
                    final ImageView audioImage = aq.id(holder.imageAudio).getImageView();

                    // An already downloaded file goes straight to the play control; otherwise a
                    // download icon starts the download in "play" mode on tap.
                    if (app.localFiles.containsKey(audioFile.id)) {
                        app.setPlay(holder.imageAudio, app.localFiles.get(audioFile.id));
                    } else {
                        aq.id(holder.imageAudio).image(R.mipmap.ic_download_blue);
                        aq.id(holder.imageAudio).background(R.drawable.circle_gray);
                        aq.id(holder.imageAudio).clicked(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                app.findFileAndDrawOrDownload(audioFile, "play", audioImage);
                            }
                        });
                    }
                }

                // A local audio file is wired to the play control with its path.
                if (audio.audio instanceof TdApi.FileLocal) {
                    final TdApi.FileLocal audioFile = ((TdApi.FileLocal) audio.audio);
                    app.setPlay(holder.imageAudio, audioFile.path);
                }

                break;
            case TdApi.MessageDocument.CONSTRUCTOR:

                holder = (ViewHolderMessage) viewHolder;
                processMessage(viewHolder, message, i);

                aq.id(holder.docLayout).visible();
                final TdApi.Document doc = ((TdApi.MessageDocument) message.message).document;
                aq.id(holder.textDocTop).text(doc.fileName);
                aq.id(holder.textDocBtm).text(doc.mimeType);

                // The MIME type is captured for the click handler and passed as the download mode,
                // so opening the file can depend on it.
                final String mimeType = doc.mimeType;

                if (doc.document instanceof TdApi.FileEmpty) {
                    final TdApi.FileEmpty docFile = ((TdApi.FileEmpty) doc.document);
                    final ImageView docImage = aq.id(holder.imageDoc).getImageView();

                    if (app.localFiles.containsKey(docFile.id)) {
                        app.setDoc(docImage, app.localFiles.get(docFile.id), mimeType);
                    } else {
                        aq.id(docImage).image(R.mipmap.ic_download_blue);
                        aq.id(docImage).background(R.drawable.circle_gray);
                        // Tapping shows a progress image at 10 and registers the view in
                        // imageProgress under the file id before the download starts.
                        aq.id(docImage).clicked(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                aq.id(docImage).image(app.getProgress(10));
                                app.imageProgress.put(docImage, docFile.id);
                                app.findFileAndDrawOrDownload(docFile, mimeType, docImage);
                            }
                        });
                    }

                }

                if (doc.document instanceof TdApi.FileLocal) {
                    final TdApi.FileLocal docFile = ((TdApi.FileLocal) doc.document);

                    app.setDoc(holder.imageDoc, docFile.path, doc.mimeType);
                }

                break;
            case TdApi.MessageChatChangeTitle.CONSTRUCTOR:
                holderStatus = (ViewHolderStatus) viewHolder;
                // Service texts name the sender from the shared users map; a title change puts the
                // new name on its own line.
                String title = app.getAuthor(app.users.get(message.fromId)) + " changed the group name to\n" + ((TdApi.MessageChatChangeTitle) message.message).title;
                aq.id(holderStatus.statusMsg).text(title);

                break;
            case TdApi.MessageChatChangePhoto.CONSTRUCTOR:
                holderStatus = (ViewHolderStatus) viewHolder;
                String changePhoto = app.getAuthor(app.users.get(message.fromId)) + " changed the group photo";
                aq.id(holderStatus.statusMsg).text(changePhoto);

                break;
            case TdApi.MessageChatAddParticipant.CONSTRUCTOR:
                holderStatus = (ViewHolderStatus) viewHolder;
                // Names both the user who added and the added participant, each looked up by user
                // id.
                String add = app.getAuthor(app.users.get(message.fromId)) + " added " + app.getAuthor(app.users.get(((TdApi.MessageChatAddParticipant) message.message).user.id));
                aq.id(holderStatus.statusMsg).text(add);

                break;
            default:
                // Unknown content shows an empty line so a recycled row keeps no stale text.
                ViewHolderUnknown holderUnknown = (ViewHolderUnknown) viewHolder;
                aq.id(holderUnknown.statusMsg).text("");

                break;
        }


    }

    /**
     * Shared binding for every content row: resets recycled state, then fills status dot, text
     * with links and emoji, author, avatar, long-press copy, time and the date or unread header.
     */
    private void processMessage(final RecyclerView.ViewHolder viewHolder, final TdApi.Message message, int i) {

        final ViewHolderMessage holder = (ViewHolderMessage) viewHolder;

        // All optional sections are hidden first because a recycled holder keeps the visibility
        // set for its previous message.
        aq.id(holder.author).text("");

        aq.id(holder.photo).gone();
        aq.id(holder.audioLayout).gone();
        aq.id(holder.docLayout).gone();
        aq.id(holder.videoLayout).gone();
        aq.id(holder.status).gone();

        // The online dot shows only if the sender's latest status is online and its expiry, in
        // Unix seconds, is still later than now.
        if (app.userStatus.containsKey(message.fromId)) {
            final TdApi.UpdateUserStatus status = app.userStatus.get(message.fromId);

            if (status.status instanceof TdApi.UserStatusOnline) {
                if (((TdApi.UserStatusOnline) status.status).expires > System.currentTimeMillis() / 1000) {
                    aq.id(holder.status).visible();
                }
            }

        }

        // Non-text messages keep an empty string, so their text view is cleared and no links are
        // found.
        CharSequence s = "";
        if (message.message instanceof TdApi.MessageText) {
            // Forwarded text gets a prefix with the original author's name and a line break before
            // the body.
            if (message.forwardFromId > 0) {
                s = activity.getString(R.string.fwd) + " " + app.getAuthor(app.users.get(message.forwardFromId)) + ":\n" + ((TdApi.MessageText) message.message).text;
            } else {
                s = ((TdApi.MessageText) message.message).text;
            }

            if (fontMetrics == null) {
                fontMetrics = aq.id(holder.message).getTextView().getPaint().getFontMetricsInt();
            }
            // Emoji are replaced at a 20dp size using the cached metrics of the message font.
            s = Emoji.replaceEmoji(s, fontMetrics, App.dp(20));
        }

        // Turn @mentions and #hashtags into links
        Pattern mentionsPattern = null;
        try {
            // Mentions need 5 to 32 letters, digits or underscores after @; hashtags take word
            // characters and dots. Each must start the text or follow whitespace.
            mentionsPattern = Pattern.compile("(^|\\s)@[a-zA-Z\\d_]{5,32}|(^|\\s)#[\\w\\.]+");
            Matcher matcher = mentionsPattern.matcher(s);
            int start;
            int end;
            while (matcher.find()) {
                start = matcher.start();
                end = matcher.end();
                // When the match began with the preceding whitespace character, start moves past
                // it so only "@name" or "#tag" becomes the link.
                if (s.charAt(start) != '@' && s.charAt(start) != '#') {
                    start++;
                }
                // The span's URL is the mention or hashtag text itself, and the link is drawn
                // without an underline.
                URLSpanNoUnderline url = new URLSpanNoUnderline(s.subSequence(start, end).toString());
                ((Spannable) s).setSpan(url, start, end, 0);
            }
        } catch (Exception e) {}


        aq.id(holder.message).text(s);
        aq.id(holder.author).text(app.getAuthor(app.users.get(message.fromId)));
        TdApi.User user = app.users.get(message.fromId);
        // Initials in a 60-pixel circle appear first; when the user is known, their small photo is
        // loaded in circle mode over it.
        aq.id(holder.avatar).image(app.drawCircle(60, app.getInitials(app.getAuthor(user))));

        if (user != null) {
            app.findFileAndDrawOrDownload(user.photoSmall, "circle", aq.id(holder.avatar).getImageView());
        }
        // Copy uses the displayed text, so a forwarded message's copy includes the forward prefix.
        final String text = s.toString();
        holder.message.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Long press opens a contextual action bar whose copy item puts the text on the
                // clipboard and closes the bar.
                activity.startActionMode(new ActionMode.Callback() {
                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        mode.getMenuInflater().inflate(R.menu.menu_contextactionbar_text, menu);
                        return true;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        boolean result = true;
                        switch (item.getItemId()) {
                            case R.id.action_copy:
                                app.copyToClipboard(text);
                                mode.finish();
                                break;
                            case R.id.action_reply:
                                break;
                            default:
                                result = false;
                        }
                        return result;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                    }
                });
                return true;
            }
        });

        aq.id(holder.time).text(app.convertTime(message.date));

        int curDate = message.date;
        // Rows after the first show a date header only when the calendar day, in local time,
        // differs from the previous row's; a 23:50 message followed by one at 00:10 gets a header.
        if (i > 0) {
            TdApi.Message prev = data.get(i - 1);
            Date cDate = new Date(curDate * 1000L);
            Date pDate = new Date(prev.date * 1000L);

            aq.id(holder.dataTitle).text("");
            aq.id(holder.dataTitle).visible();

            if (pDate.getYear() != cDate.getYear() || pDate.getMonth() != cDate.getMonth() || pDate.getDate() != cDate.getDate())
            {
                aq.id(holder.dataTitle).text(app.convertDate(curDate));
                aq.id(holder.dataTitle).visible();
            } else {
                aq.id(holder.dataTitle).gone();
            }
        } else {
            aq.id(holder.dataTitle).text(app.convertDate(curDate));
            aq.id(holder.dataTitle).visible();
        }

        // When the messages from this row to the end equal the chat's unread count, this row heads
        // the unread block: with 50 messages and 3 unread, row 47 shows "3 new messages" in place
        // of the date.
        if (data.size() - i == app.unreadCount.get(message.chatId)) {
            aq.id(holder.dataTitle).text(String.valueOf(app.unreadCount.get(message.chatId)) + " new messages");
            aq.id(holder.dataTitle).visible();
        }

    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * The view type is the content's TDLib constructor id, so onCreateViewHolder and
     * onBindViewHolder must both list the same ids.
     */
    @Override
    public int getItemViewType(int i) {
        TdApi.Message message = data.get(i);
        return message.message.getConstructor();
    }

    /**
     * Keeps the link colour from URLSpan but turns off the underline after the base styling is
     * applied.
     */
    public class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }


}
