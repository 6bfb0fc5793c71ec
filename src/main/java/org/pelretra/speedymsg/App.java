/*
 * The application object starts the TG client, receives its pushed updates and holds caches and
 * helpers that activities share. At startup onCreate sets the client's directory and update
 * handler, preloads emoji and builds a byte-sized bitmap LRU cache. To load an image, an activity
 * calls findFileAndDrawOrDownload, which registers the ImageView under a file id and requests a
 * download. When UpdateFile arrives, the handler stores the path in localFiles and drawImageViews
 * redraws every registered view on its activity's UI thread, choosing the rendering from the
 * view's tag. A new message goes to the open chat, refreshes the chat list, or becomes a
 * notification.
 */
package org.pelretra.speedymsg;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.androidquery.util.AQUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.drinkless.td.libcore.telegram.Client;
import org.drinkless.td.libcore.telegram.TG;
import org.drinkless.td.libcore.telegram.TdApi;
import org.pelretra.speedymsg.Emoji.Emoji;

/**
 * The class also serves as the result handler for the DownloadFile requests it sends, so those
 * replies end up in onResult.
 */
public class App extends Application implements Client.ResultHandler {
    /**
     * Constructor identifiers compared with TdApi.TLObject.getConstructor(); the update switch in
     * onCreate branches on four of them.
     */
    public static final int GroupChatFull = 296037107;
    public static final int User = -1042736918;
    public static final int Chat = -437749334;
    public static final int PrivateChatInfo = -241270753;
    public static final int GroupChatInfo = 1106069512;
    public static final int UserStatusOnline = -306628279;
    public static final int UserStatusOffline = 9203775;
    public static final int UpdateNewMessage = -563105266;
    public static final int MessageText = 934458430;
    public static final int MessagePhoto = -1641650969;
    public static final int MessageVideo = -1822371691;
    public static final int MessageDocument = -410248975;
    public static final int MessageSticker = 1779022878;
    public static final int MessageGeoPoint = 530135168;
    public static final int Message = 274269903;
    public static final int Chats = -203185581;
    public static final int Messages = -1942796183;
    public static final int UpdateUserStatus = 469489699;
    public static final int UpdateFile = 1610308606;
    public static final int MessageAudio = 239258829;
    public static final int UpdateFileProgress = 1340921194;
    public static final int MessageChatAddParticipant = 1826239662;
    public static final int MessageChatChangePhoto = 319630249;
    public static final int MessageChatChangeTitle = 748272449;
    public static final int MessageGroupChatCreate = -1856328772;
    public static final int Stickers = 1974859260;

    /**
     * Screen density scale, set in onCreate; dp multiplies by it, so it stays 1 until onCreate has
     * run.
     */
    public static float density = 1;


    public static TdApi.User me;
    /**
     * Read by the update handler when ActivityChat is in front, to tell whether a new message
     * belongs to the chat on screen.
     */
    public static TdApi.Chat currentChat;
    public Client client = null;
    /**
     * Checked by the update handler: when it is null or finishing, every new message becomes a
     * notification.
     */
    public Activity currentActivity = null;





    /**
     * User id to user, filled by putUser and putUsers; sendNotification takes the sender's name
     * from here.
     */
    public HashMap<Integer, TdApi.User> users = new HashMap<Integer, TdApi.User>();
    /**
     * Latest status update per user id; each new update for a user replaces the older one.
     */
    public HashMap<Integer, TdApi.UpdateUserStatus> userStatus = new HashMap<Integer, TdApi.UpdateUserStatus>();

    /**
     * Static and volatile so that code on other threads sees the values set in onCreate.
     */
    public static volatile Handler applicationHandler;
    public static volatile Context applicationContext;

    /**
     * View waiting for a download, mapped to the file id. Weak keys let views of destroyed
     * activities drop out. The map is synchronized, but iterating it still needs the map's lock,
     * which both loops below take.
     */
    public  Map<ImageView,Integer> imageViews =
            Collections.synchronizedMap(new WeakHashMap<ImageView, Integer>());
    /**
     * Views that show a percentage while their file id downloads; read by the UpdateFileProgress
     * branch.
     */
    public  Map<ImageView,Integer> imageProgress =
            Collections.synchronizedMap(new WeakHashMap<ImageView, Integer>());

    /**
     * Compared with a message's sender id in sendNotification, so messages from this id raise no
     * notification.
     */
    public static int meId = 0;

    @Override
    public void onCreate(){
        super.onCreate();
        applicationContext =  getApplicationContext();
        // Bound to the main looper, so posted work runs on the UI thread.
        applicationHandler = new Handler(applicationContext.getMainLooper());
        AQUtility.setDebug(false);
        density = getResources().getDisplayMetrics().density;
        // The files directory is created if needed before it is handed to TG.setDir.
        if (!getFilesDir().exists()){
            getFilesDir().mkdirs();
        }

        TG.setDir(getFilesDir().toString());
        // Every update pushed by the client passes through this switch; unmatched kinds are only
        // logged.
        TG.setUpdatesHandler(new Client.ResultHandler() {
            @Override
            public void onResult(final TdApi.TLObject object) {
                switch (object.getConstructor()) {
                    case UpdateNewMessage: {
                        TdApi.UpdateNewMessage updateNewMessage = (TdApi.UpdateNewMessage) object;

                        // With no live activity there is nothing to update, so the user is told
                        // through a notification.
                        if (currentActivity == null || currentActivity.isFinishing()){
                            sendNotification(applicationContext, updateNewMessage);
                            break;
                        }
                        // Only in ActivityChat does a message of the open chat get inserted in
                        // place; a message of another chat gives a notification. An activity that
                        // is neither ActivityChat nor ActivityChats gets no update, and no
                        // notification is sent.
                        if (currentActivity instanceof ActivityChat) {
                            if (updateNewMessage.message.chatId == currentChat.id) {
                                ((ActivityChat) currentActivity).orderedAdd(updateNewMessage.message,true);
                            } else{
                                sendNotification(applicationContext, updateNewMessage);
                            }
                        }

                        // The chat list is reloaded so its order and previews pick up the new
                        // message.
                        if (currentActivity instanceof ActivityChats) {
                            ((ActivityChats) currentActivity).refresh(false);
                        }
                        break;
                    }
                    case UpdateUserStatus: {
                        TdApi.UpdateUserStatus updateUserStatus = (TdApi.UpdateUserStatus) object;
                        userStatus.put(updateUserStatus.userId, updateUserStatus);
                        break;
                    }
                    case UpdateFile: {
                        TdApi.UpdateFile updateFile = (TdApi.UpdateFile) object;
                        AQUtility.debug("UpdateFile", object.toString());
                        // The path must be stored before drawImageViews runs, because
                        // drawImageViews reads it back from localFiles.
                        localFiles.put(updateFile.fileId, updateFile.path);
                        drawImageViews(updateFile.fileId);
                        break;
                    }
                    case UpdateFileProgress: {
                        AQUtility.debug("UpdateFileProgress", object.toString());
                        final TdApi.UpdateFileProgress updateFileProgress = (TdApi.UpdateFileProgress)object;
                        // Progress is drawn only while the download is unfinished; the finished
                        // file is drawn by the UpdateFile branch.
                        if (updateFileProgress.ready < updateFileProgress.size) synchronized (imageProgress) {
                            for(Map.Entry<ImageView,Integer> pair : imageProgress.entrySet()) {
                                if (!pair.getValue().equals(updateFileProgress.fileId)) continue;
                                final ImageView imageView = pair.getKey();
                                if (imageView != null){
                                    Activity activity = null;
                                    try{
                                        // A view whose context is not an Activity makes the cast
                                        // throw; the error is logged and the view is skipped.
                                        activity = (Activity)imageView.getContext();
                                    }catch (Exception e){
                                        AQUtility.debug("UploadFileErr", e.getMessage());
                                    }
                                    if (activity != null && !activity.isFinishing()) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The 100L makes the multiplication long, so large
                                                // sizes don't overflow int. Example: ready 512 of
                                                // size 2048 gives 51200 / 2048 = 25 percent.
                                                imageView.setImageBitmap(getProgress((int) (updateFileProgress.ready * 100L / updateFileProgress.size)));
                                            }
                                        });
                                    }
                                }
                                // Only the first view found for the file id is updated on each
                                // progress event.
                                break;
                            }
                        }
                        break;}
                    default:
                        AQUtility.debug("setUpdatesHandler", object.toString());
                }
            }
        });

            client = TG.getClientInstance();


        // Emoji pages 0 to 4 start loading in the background so they are ready when first shown.
        Emoji.loadEmojiAsync(0);
        Emoji.loadEmojiAsync(1);
        Emoji.loadEmojiAsync(2);
        Emoji.loadEmojiAsync(3);
        Emoji.loadEmojiAsync(4);

        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        int memoryClass = am.getMemoryClass();

        // memoryClass is in megabytes. Taking a quarter and then doubling it leaves half of the
        // app's memory for the cache: memoryClass 64 gives 67108864, then 16777216, then 33554432
        // bytes.
        int memory = 1024 * 1024 * memoryClass;
        memory/=4;
        memory*=2;
        AQUtility.debug("cashesize", "" + memory);

        // Since sizeOf returns byte counts, the capacity is a number of bytes, not of entries.
        lruCache = new LruCache<String, Bitmap>(memory)
        {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldBitmap, Bitmap newBitmap) {
                // A bitmap that leaves the cache may still be shown, so the garbage collector frees it.
            }
        };

        lruCache.evictAll();
    }

    /**
     * Plain bitmaps are keyed by path and round ones by "circle" plus path, so one file can be
     * cached in both forms.
     */
    private LruCache<String, Bitmap> lruCache;
    /**
     * File id to local path, filled from UpdateFile; a hit here lets findFileAndDrawOrDownload
     * draw without downloading.
     */
    public Map<Integer, String> localFiles =
            Collections.synchronizedMap(new HashMap<Integer, String>());
    public Map<Long, Integer> unreadCount =
            Collections.synchronizedMap(new HashMap<Long, Integer>());

    public Set<TdApi.Sticker> stickers =
            Collections.synchronizedSet(new HashSet<TdApi.Sticker>());

    /**
     * Redraws every view waiting for the file id. path is null if the id was never stored. A view
     * whose tag is neither the id nor one of the special kinds ("circle", "play", a mime type with
     * "/", "video") is removed from the map. Views that are drawn stay registered.
     */
    public void drawImageViews(Integer id){
        String path = localFiles.get(id);
        synchronized (imageViews) {
            for(Iterator<Map.Entry<ImageView, Integer>> it = imageViews.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<ImageView, Integer> pair = it.next();
                if (!pair.getValue().equals(id)) continue;
                String tag = (String)pair.getKey().getTag();
                if (!tag.equals("" + id) && !tag.equals("circle") && !tag.equals("play") && !tag.contains("/") && !tag.equals("video")) {
                    it.remove();
                }else{

                    App.this.drawImageView(pair.getKey(), path);
                }
                AQUtility.debug("File", path);
            }
        }
    }
    /**
     * Posts the drawing to the view's activity and returns true when an activity was found, not
     * when drawing succeeded. The tag picks the rendering: "circle" gives a round bitmap, "play"
     * an audio button, a tag with "/" is used as a document mime type, "video" a video button,
     * anything else the plain cached bitmap.
     */
    public boolean drawImageView(final ImageView imageView, final String path){
        boolean result = false;
        if (imageView != null){
            Activity activity = null;
            try{
                activity = (Activity)imageView.getContext();
            }catch (Exception e){
                AQUtility.debug("UploadFileErr", e.getMessage());
            }
            if (activity != null && !activity.isFinishing()) {
                result = true;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String tag = "" + imageView.getTag();
                        if (tag.equals("circle")) {
                            imageView.setImageBitmap(getCircleBitmapFromPath(path));
                        } else if (tag.equals("play")) {
                            setPlay(imageView, path);
                        } else if (tag.contains("/")) {
                            setDoc(imageView, path, tag);
                        } else if (tag.equals("video")){
                            setVideo(imageView, path);
                        } else {
                            imageView.setImageBitmap(App.this.getBitmap(path));
                        }
                        imageView.postInvalidate();
                    }
                });
            }else{
                AQUtility.debug("UploadFileErr");
            }
        }
        return result;
    }

    /**
     * Shows a play button. On each tap the file is copied to tmp.ogg in external storage,
     * replacing the previous copy, and opened with an audio viewer. Any failure is shown as a
     * toast.
     */
    public void setPlay(final ImageView imageView, final String path){
        imageView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_file_play));
        imageView.setBackgroundResource(R.drawable.circle_blue);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_VIEW);
                    File file = new File(Environment.getExternalStorageDirectory().getPath() + "/tmp.ogg");


                    copy(new File(path), file);
                    i.setDataAndType(Uri.fromFile(file) , "audio/*");
                    Activity activity = (Activity)imageView.getContext();
                    if (activity != null && !activity.isFinishing()) {
                        activity.startActivity(i);
                    }
                } catch (Exception e) {
                    AQUtility.debug(e.toString());
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * The tag doubles as mimeType, so the viewer is chosen by the document's type. The copy goes
     * to the same "tmp" file that setVideo writes.
     */
    public void setDoc(final ImageView imageView, final String path, final String mimeType){
        imageView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_file));
        imageView.setBackgroundResource(R.drawable.circle_gray);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_VIEW);
                    File file = new File(Environment.getExternalStorageDirectory().getPath() + "/tmp");
                    copy(new File(path), file);
                    i.setDataAndType(Uri.fromFile(file), mimeType);

                    Activity activity = (Activity)imageView.getContext();
                    if (activity != null && !activity.isFinishing()) {
                        activity.startActivity(i);
                    }

                } catch (Exception e) {
                    AQUtility.debug(e.toString());
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    public void setVideo(final ImageView imageView, final String path){
        imageView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_play));
        imageView.setBackgroundResource(R.drawable.circle_blue);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_VIEW);
                    File file = new File(Environment.getExternalStorageDirectory().getPath() + "/tmp");
                    copy(new File(path), file);
                    i.setDataAndType(Uri.fromFile(file) , "video/*");

                    Activity activity = (Activity)imageView.getContext();
                    if (activity != null && !activity.isFinishing()) {
                        activity.startActivity(i);
                    }

                } catch (Exception e) {
                    AQUtility.debug(e.toString());
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Streams src into dst through a 1 KB buffer; FileOutputStream truncates an existing dst, and
     * try-with-resources closes both streams even when a read or write fails.
     */
    public void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of file, which ends the loop.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }
    /**
     * A recycled cached bitmap counts as a miss and is decoded again. The decode is sampled down
     * toward 600x600. A null path or a failed decode is not cached, and the null result is
     * returned.
     */
    public Bitmap getBitmap(String path){
        Bitmap bm = lruCache.get(path);
        if (bm == null || bm.isRecycled()){

            AQUtility.debug("tocache", path);
            bm = decodeSampledBitmapFromFile(path, 600, 600);
            if (path != null && bm != null){
                lruCache.put(path, bm);
            }
        } else{
            AQUtility.debug("fromcache", path);
        }
        return bm;
    }

    /**
     * Decodes the file, then draws an oval and paints the image with SRC_IN, so only pixels inside
     * the oval stay. A non-square image gives an ellipse. Only the round result is cached, so the
     * decoded source is recycled. Returns null if decoding fails.
     */
    public Bitmap getCircleBitmapFromPath(String path){
        Bitmap output = null;
        Bitmap bitmap = lruCache.get("circle" + path);
        if (bitmap == null || bitmap.isRecycled()){
            AQUtility.debug("tocachecircle", path);
            bitmap = decodeSampledBitmapFromFile(path, 600, 600);
            if (bitmap == null) return null;
            output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF = new RectF(rect);
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(Color.RED);
            canvas.drawOval(rectF, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
            bitmap.recycle();

            lruCache.put("circle" + path, output);
        }else{
            AQUtility.debug("fromcachecircle", path);
            output = bitmap;
        }
        return output;
    }

    /**
     * Palette for placeholder circles; getStubColor picks one of the 14 by string hash.
     */
    private final int[] STUB_COLORS = {
            0xffa8e2ff,
            0xff7eb8dd,
            0xff6e90a5,
            0xffd6dda1,
            0xffcdda67,
            0xffb5d0b3,
            0xffe56555,
            0xfff28c48,
            0xffeec764,
            0xff76c84d,
            0xff5fbed5,
            0xff549cdd,
            0xff8e85ee,
            0xfff2749a,
    };

    /**
     * The tag is set first because drawImageView reads it. For a FileEmpty with a positive id and
     * no known path, a plain image's tag becomes the id, so drawImageViews can match it later. An
     * earlier view waiting on the same id with a plain tag means a download was already requested:
     * that entry is dropped and no new request is sent. Views with special tags don't count, so
     * they send a request each time. A FileLocal is drawn straight from its path.
     */
    public void findFileAndDrawOrDownload(TdApi.File fileAvatar, String tag, final ImageView imageView){
        imageView.setTag(tag);
        if (fileAvatar != null) {
            if (fileAvatar instanceof TdApi.FileEmpty) {
                TdApi.FileEmpty file = ((TdApi.FileEmpty) fileAvatar);
                if (file.id > 0) {

                    if (localFiles.containsKey(file.id)) {
                        drawImageView(imageView, localFiles.get(file.id));
                    } else {
                        AQUtility.debug("Put", file.id);
                        if (!tag.equals("circle") && !tag.equals("play") && !tag.contains("/") && !tag.equals("video")) {
                            imageView.setTag("" + file.id);
                        }
                        boolean isFound = false;
                        synchronized (imageViews) {
                            for(Iterator<Map.Entry<ImageView, Integer>> it = imageViews.entrySet().iterator(); it.hasNext(); ) {
                                Map.Entry<ImageView, Integer> pair = it.next();
                                if (pair.getValue().equals(file.id)){
                                    String s = (String)pair.getKey().getTag();
                                    if (s.equals("" + file.id) ) {
                                        isFound = true;
                                        it.remove();
                                    }
                                }
                            }
                            imageViews.put(imageView, file.id);
                        }
                        if (!isFound) {
                            client.send(new TdApi.DownloadFile(file.id), this);
                        }
                    }
                }
            }
            if (fileAvatar instanceof TdApi.FileLocal) {
                drawImageView(imageView, ((TdApi.FileLocal) fileAvatar).path);
            }
        }
    }

    /**
     * Rounds up: density 1.5 and value 11 give 16.5, then 17.
     */
    public static int dp(float value) {
        return (int)Math.ceil(density * value);
    }

    /**
     * Returns an empty string for chat types other than private and group.
     */
    public String getChatTitle(TdApi.Chat chat){
        String result = "";
        TdApi.ChatInfo chatInfo = chat.type;
        if (chatInfo instanceof TdApi.PrivateChatInfo){
            result = getAuthor(((TdApi.PrivateChatInfo) chatInfo).user);
        }
        if (chatInfo instanceof TdApi.GroupChatInfo){
            result = ((TdApi.GroupChatInfo) chatInfo).groupChat.title;
        }
        return result;
    }
    public String getAuthor(TdApi.User user){
        if (user == null){
            return "";
        }

        // The username is used only when both names are empty, because the joined full name is
        // then a lone space.
        String result = user.username;

        String fullName = user.firstName + " " + user.lastName;
        if (!fullName.equals(" ")){
            result = fullName;
        }
        return result;
    }

    /**
     * Collects up to two letters equal to their title case (capitals, and letters with no case).
     * "John Smith" gives "JS". If fewer than two are found, the first two characters are used:
     * "Anna" gives "An" and "alice" gives "al". An empty string gives "".
     */
    public String getInitials(String s){
        String result = s.substring(0, Math.min(2, s.length()));
        Character c;
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < s.length(); j++) {
            c = s.charAt(j);
            if (sb.length() == 2) break;
            if (c == Character.toTitleCase(c) && Character.isLetter(c)) {
                sb.append(c);
            }
        }
        if (sb.length() >= 2)
            result = sb.toString();
        return result;
    }

    /**
     * hashCode % 14 lies in -13..13, and abs maps it to a valid index 0..13. Null returns 0, which
     * is a transparent colour.
     */
    public int getStubColor(String str) {
        if (str == null) {
            return 0;
        }
        return STUB_COLORS[Math.abs(str.hashCode()% STUB_COLORS.length)];
    }

    /**
     * The diameter is in dp, but the text size is a fixed 50 pixels. Putting the baseline a third
     * of the text size below the centre roughly centres the text vertically.
     */
    public Bitmap drawCircle(int diameter, String txt) {
        int d = dp(diameter);
        Bitmap b = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getStubColor(txt));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(d / 2, d / 2, d / 2, paint);

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.parseColor("#FFFFFF"));
        paint.setTextSize(50);
        canvas.drawText("" + txt, d / 2, d / 2 + paint.getTextSize() / 3, paint);
        return b;
    }

    /**
     * The output has b's size. A circle of the dp diameter is drawn at the top-left, and SRC_IN
     * then keeps b only inside that circle.
     */
    public Bitmap drawAvatar(int diameter, Bitmap b) {
        int d = dp(diameter);
        Bitmap mutableBitmap = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mutableBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(d / 2, d / 2, d / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(b, 0, 0, paint);
        return mutableBitmap;
    }

    /**
     * Progress ring on a 300x300 bitmap: a pale disc of radius 130, an arc starting at 270 degrees
     * (the top) and the number in the middle. The sweep uses integer maths, so i = 33 gives 11880
     * / 100 = 118 degrees.
     */
    public Bitmap getProgress(int i) {
        int height = 300;
        int width = 300;

        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(Color.parseColor("#EBF2F7"));

        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(width / 2, height / 2, width / 2 - 10 * 2, paint);

        paint.setStrokeWidth(20);
        paint.setStyle(Paint.Style.FILL);

        RectF oval = new RectF();
        paint.setStyle(Paint.Style.STROKE);
        oval.set(20, 20, width - 20, height - 20);
        paint.setColor(Color.parseColor("#6FADE0"));
        canvas.drawArc(oval, 270, i * 360 / 100, false, paint);

        paint.setColor(Color.parseColor("#6FADE0"));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(140);
        canvas.drawText("" + i, width / 2, width / 2 + paint.getTextSize() / 3, paint);
        return b;
    }

    /**
     * Same layout as getProgress with a green disc and white text. The arc follows the same
     * i*360/100 sweep, so values of 100 or more close the ring.
     */
    public Bitmap getUnread(int i) {
        int height = 300;
        int width = 300;

        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);


        paint.setColor(Color.parseColor("#7DCD85"));
        paint.setStrokeWidth(10);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(width / 2, height / 2, width / 2 - 10, paint);

        paint.setColor(Color.parseColor("#7DCD85"));
        paint.setStrokeWidth(10);
        paint.setStyle(Paint.Style.FILL);
        RectF oval = new RectF();
        paint.setStyle(Paint.Style.STROKE);
        oval.set(10, 10, width - 10, height - 10);
        canvas.drawArc(oval, 270, i * 360 / 100, false, paint);


        paint.setStrokeWidth(0);
        Paint paint2 = new Paint();
        paint2.setTextAlign(Paint.Align.CENTER);
        paint2.setColor(Color.WHITE);
        paint2.setTextSize(150);
        canvas.drawText("" + i, width / 2, width / 2 + paint2.getTextSize() / 3, paint2);
        return b;
    }

    /**
     * time is in seconds and is cast to long before multiplying, so it doesn't overflow int. Today
     * gives "h:mm AM/PM". Another year gives "dd.MM.yyyy". The same month gives "dd.MM h:mm", for
     * example the 3rd at 14:07 gives "03.", the month and " 2:07 PM". Any other month of this year
     * gives "dd.MM". Date.getYear counts from 1900 and getMonth from 0, hence the +1900 and +1.
     */
    public String convertTime(int time){
        Date date = new Date((long) time * 1000);
        StringBuilder s = new StringBuilder();

        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DAY_OF_MONTH) ;
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);

        if (year == date.getYear() + 1900 && month == date.getMonth() && day == date.getDate()) {
            s = appendTime(s,date);

        } else {
            if(date.getDate()<10) s.append("0");
            s.append(""+date.getDate());
            s.append(".");
            if(date.getMonth()+1<10) s.append("0");
            s.append(""+(date.getMonth()+1));

            if (date.getYear() + 1900 != year) {
                s.append(".");
                s.append("" + (date.getYear() + 1900));
            } else {
                if (month == date.getMonth()){
                    s.append(" ");
                    s = appendTime(s,date);
                }
            }

        }
        return s.toString();
    }

    /**
     * 12-hour clock: hour 0 shows as 12 AM, 12 as 12 PM, 13 as 1 PM; minutes are zero-padded.
     */
    private StringBuilder appendTime(StringBuilder s,Date date){
        String postfix = " AM";
        if(date.getHours()<12) {
            s.append(""+(date.getHours() == 0 ? 12 : date.getHours()));
        }else {
            s.append(""+(date.getHours() == 12 ? 12 : date.getHours()-12));
            postfix = " PM";
        }
        s.append(":");
        if(date.getMinutes()<10) s.append("0");
        s.append(""+date.getMinutes());
        s.append(postfix);
        return s;
    }

    /**
     * Returns an empty string for today. Otherwise it gives the zero-padded day and the full month
     * name in the default locale, plus the year when it differs from the current one.
     */
    public String convertDate(int time){
        Date date = new Date((long) time * 1000);
        StringBuilder s = new StringBuilder();

        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DAY_OF_MONTH) ;
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);

        // Today's messages get no date
        if (year == date.getYear() + 1900 && month == date.getMonth() && day == date.getDate()) {

        } else {

            if(date.getDate()<10) s.append("0");
            s.append(""+date.getDate());
            s.append(" ");
            s.append(DateFormat.format("MMMM", date));

            if (date.getYear() + 1900 != year) {
                s.append(" ");
                s.append("" + (date.getYear() + 1900));
            }

        }
        return s.toString();
    }


    /**
     * Every participant's user goes through putUser, replacing any cached entry with the same id.
     */
    public void putUsers(TdApi.ChatParticipant[] chatParticipants){
        for (int i = 0; i < chatParticipants.length; i++) {
            TdApi.ChatParticipant chatParticipant = chatParticipants[i];
            putUser(chatParticipant.user);
        }
    }
    public void putUser(TdApi.User user){
        users.put(user.id, user);
    }


    /**
     * Replies to requests sent with this object as handler are only logged; the downloaded file
     * itself arrives as an UpdateFile update.
     */
    @Override
    public void onResult(TdApi.TLObject object) {
        AQUtility.debug(object.toString());
    }


    /**
     * Doubles the sample size while both halved sides, divided by it, still exceed the request, so
     * the decoded image stays at least the requested size. A 2400x1800 image with 600x600
     * requested has halves 1200 and 900. At size 1, 900 > 600 and 1200 > 600, so it becomes 2. At
     * size 2, 450 is not above 600, so 2 is returned and the image decodes at 1200x900.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
    /**
     * The first pass reads only the bounds; the second decodes with the computed sample size.
     * decodeFile returns null for a file it can't decode, and the callers in this class check for
     * null.
     */
    public static Bitmap decodeSampledBitmapFromFile(String res, int reqWidth, int reqHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(res, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDither = true;
        return BitmapFactory.decodeFile(res, options);
    }

    private void setPic() {
        int targetW = 0;
        int targetH = 0;

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile("", bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = Math.min(photoW/targetW, photoH/targetH);

        // Decode the image file
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap oldBitmap = BitmapFactory.decodeFile("", bmOptions);
    }

    /**
     * The name comes from the current time, in the public Pictures directory, which is created if
     * missing. Only a File object is returned; nothing is written.
     */
    public File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if( !storageDir.exists() ) {
            storageDir.mkdirs();
        }
        return new File(storageDir + "/" + imageFileName + ".jpg");
    }

    /**
     * Asks the media scanner to index the file so galleries can list it.
     */
    public void galleryAddPic(String mCurrentPhotoPath) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mCurrentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }


    public void copyToClipboard(String s){
        ClipboardManager clipboard = (ClipboardManager) App.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", s);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * A network that is still connecting also counts as online.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * One fixed id, so each new notification replaces the one before.
     */
    public static final int NOTIFICATION_ID = 1;
    StringBuilder msgStr;

    /**
     * Any value stored in default preferences under the chat id suppresses notifications for that
     * chat. The title is the sender's name from users, empty if the sender isn't cached. The text
     * is the message for text messages and "New message" otherwise. Tapping opens ActivityChats.
     */
    private void sendNotification(Context context, TdApi.UpdateNewMessage updateNewMessage) {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(App.applicationContext);
        if  (shared.contains(""+updateNewMessage.message.chatId)){
            return;
        }

        Intent intent = new Intent(context, ActivityChats.class);
        String subTitle = "New message";
        if (updateNewMessage.message.message instanceof TdApi.MessageText){
            subTitle = ((TdApi.MessageText) updateNewMessage.message.message).text;
        }

        String title = getAuthor(users.get(updateNewMessage.message.fromId));

        msgStr = new StringBuilder();
        if (updateNewMessage.message.fromId != App.meId) {
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder nb =
                    new NotificationCompat.Builder(context).setContentTitle(title)
                            .setContentText(subTitle)
                            .setAutoCancel(true)
                            .setContentIntent(contentIntent)
                            .setSmallIcon(R.mipmap.ic_noti)
                            .setDefaults(Notification.DEFAULT_VIBRATE)
                            .setTicker(msgStr);
            NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            nm.notify(NOTIFICATION_ID, nb.build());
        }

    }



}
