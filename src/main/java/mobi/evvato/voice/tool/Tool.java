/*
 * Static helpers for text, images, keyboard, network, storage, broadcasts, logging and version
 * tracking. The only shared state is the smiley table and the pattern the static block builds from
 * it once. replaceSmiles uses both for parseSmiles, isSingleSmile and proceedEmo. loadImage,
 * loadImageAsync and loadImageBlurred all pass the URL through loadableUri. The first two take
 * their Universal Image Loader options from imageOptions, which draws letter stubs with
 * createIconStub. Database work and the badge broadcast go to App.tm, so the caller's thread is
 * not blocked.
 */
package mobi.evvato.voice.tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.format.Formatter;
import android.text.style.MetricAffectingSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobi.evvato.voice.App;
import mobi.evvato.voice.connectors.DbHelper;
import mobi.evvato.voice.model.ChatMember;
import mobi.evvato.voice.model.ChatUser;
import mobi.evvato.voice.model.Dialog;
import mobi.evvato.voice.model.FMessage;
import mobi.evvato.voice.widgets.ResizeTransform;

/**
 * Static helpers shared by screens, adapters and services.
 */
public final class Tool {

    /**
     * Typed smileys and the emoji they become, in pairs, longer codes first.
     */
    private static final String[] SMILES = {
            ":'(", "\uD83D\uDE22", ":-)", "\uD83D\uDE0A", ":-(", "\uD83D\uDE1E", ";-)", "\uD83D\uDE09",
            ":-D", "\uD83D\uDE03", ":-P", "\uD83D\uDE1B", ":-p", "\uD83D\uDE1B", ":-O", "\uD83D\uDE2E",
            ":-*", "\uD83D\uDE18", ":)", "\uD83D\uDE0A", ":(", "\uD83D\uDE1E", ";)", "\uD83D\uDE09",
            ":D", "\uD83D\uDE03", ":P", "\uD83D\uDE1B", ":p", "\uD83D\uDE1B", ":O", "\uD83D\uDE2E",
            ":o", "\uD83D\uDE2E", ":*", "\uD83D\uDE18", ":|", "\uD83D\uDE10", "B)", "\uD83D\uDE0E",
            "<3", "\u2764"};

    /**
     * A smiley counts only as a word of its own, so "http://" or "a:)" stay as typed.
     */
    private static final Pattern SMILE_PATTERN;

    static {
        // Joins every code, never the emoji, into one alternation. Pattern.quote keeps ")", "(",
        // "*" and "|" literal. The lookarounds need whitespace or a text edge on both sides, so
        // "ok :)" matches but "ok:)" does not.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < SMILES.length; i += 2) {
            sb.append(sb.length() == 0 ? "" : "|").append(Pattern.quote(SMILES[i]));
        }
        SMILE_PATTERN = Pattern.compile("(?<!\\S)(" + sb + ")(?!\\S)");
    }

    /**
     * All members are static; no instances are made.
     */
    private Tool() {
    }

    public static boolean isEmptyString(String s) {
        return s == null || s.length() == 0;
    }

    public static String getP2PchatId(ChatUser cu) {
        return getP2PchatId(cu, false);
    }

    /**
     * Returns "user+" and the user id. When the user is stored, its P2P dialog row is created or
     * refreshed on App.tm, off the caller's thread. fromSearch does not change the id.
     */
    public static String getP2PchatId(ChatUser cu, boolean fromSearch) {
        // The id is returned at once, before the background work runs. An empty user id gives just
        // "user+" and schedules nothing.
        final String userId = cu.getUserId();
        final String chatId = "user+" + userId;
        if (!isEmptyString(userId)) {
            App.tm.exec(new Runnable() {
                @Override
                public void run() {
                    try {
                        DbHelper db = DbHelper.getInstance();
                        ChatUser stored = db.findChatUserById(userId, false, 103);
                        // Only users already in the database get a dialog row. An unknown user
                        // leaves the database untouched.
                        if (stored == null) {
                            return;
                        }
                        // An existing dialog is reused. A new one is marked P2P and named after
                        // the stored user.
                        Dialog d = db.findDialog(chatId, false, true);
                        if (d == null) {
                            d = new Dialog();
                            d.setChatId(chatId);
                            d.setP2p(true);
                            d.setName(stored.getName());
                        }
                        // The user is added as a member only when the dialog has none, so repeated
                        // calls add no duplicates.
                        if (d.getMembers().isEmpty()) {
                            d.addMember(new ChatMember(userId, "user"));
                        }
                        // The stored icon replaces the dialog's only when the user has one, so an
                        // empty icon never clears it.
                        if (!isEmptyString(stored.getIconUrl())) {
                            d.setIconUrl(stored.getIconUrl());
                        }
                        db.saveDialog(d);
                    } catch (Exception e) {
                        App.track(e);
                    }
                }
            });
        }
        return chatId;
    }

    /**
     * Digits of the number, "+" kept and a leading "00" read as "+"; "" when unknown.
     */
    public static String normalizePhone(Context ctx, String raw) {
        if (isEmptyString(raw)) {
            return "";
        }
        // Every character but 0-9 is dropped. "00 49 30 12" gives "+493012", "+7 123-45" gives
        // "+712345", and "(012) 345" gives "012345". Input with no digits gives "", or "+" if it
        // started with "+".
        String digits = raw.replaceAll("[^0-9]", "");
        if (digits.startsWith("00")) {
            return "+" + digits.substring(2);
        }
        return raw.trim().startsWith("+") ? "+" + digits : digits;
    }

    /**
     * Typed smileys become emoji, and every emoji is drawn with the bundled Symbola font.
     */
    public static CharSequence parseSmiles(String text) {
        if (isEmptyString(text)) {
            return "";
        }
        // Smileys are replaced first, so the emoji they become also get the font span below.
        SpannableStringBuilder sb = new SpannableStringBuilder(replaceSmiles(text));
        Typeface tf = null;
        try {
            tf = TypefaceUtils.get(TypefaceUtils.Type.symbolaemoji);
        } catch (RuntimeException e) {
            App.track(e);
        }
        if (tf != null) {
            String s = sb.toString();
            // Walks by code point, so an emoji made of a surrogate pair gets one span covering
            // both chars.
            for (int i = 0; i < s.length(); ) {
                int cp = s.codePointAt(i);
                int next = i + Character.charCount(cp);
                if (isEmoji(cp)) {
                    sb.setSpan(new EmojiSpan(tf), i, next, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                i = next;
            }
        }
        return sb;
    }

    /**
     * True when the text is one smiley code or one emoji.
     */
    public static boolean isSingleSmile(String text) {
        if (isEmptyString(text)) {
            return false;
        }
        // Dropping the variation selector U+FE0F lets an emoji followed by it count as one code
        // point. ":)" gives true, ":) :)" and "a" give false.
        String s = replaceSmiles(text).replace("\uFE0F", "");
        return s.codePointCount(0, s.length()) == 1 && isEmoji(s.codePointAt(0));
    }

    /**
     * Converts the smileys of a plain message's model "text" in place.
     */
    public static void proceedEmo(FMessage fm) {
        // Encrypted messages, messages without a model, and those whose "text" is not a string are
        // left alone.
        if (fm.isEncrypted() || fm.getModel() == null || !(fm.getModel().opt("text") instanceof String)) {
            return;
        }
        try {
            fm.getModel().put("text", replaceSmiles(fm.getModel().optString("text")));
        } catch (Exception e) {
            App.track(e);
        }
    }

    private static String replaceSmiles(String text) {
        Matcher m = SMILE_PATTERN.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // Linear search for the matched code to find its emoji, which is the next table entry.
            for (int i = 0; i < SMILES.length; i += 2) {
                if (SMILES[i].equals(m.group(1))) {
                    // quoteReplacement keeps any "$" or "\" in the replacement literal instead of
                    // reading it as a group reference.
                    m.appendReplacement(sb, Matcher.quoteReplacement(SMILES[i + 1]));
                    break;
                }
            }
        }
        // Copies the text after the last match; with no matches it copies the whole text.
        m.appendTail(sb);
        return sb.toString();
    }

    private static boolean isEmoji(int cp) {
        // Only code points in these two blocks count. Letters, digits and any symbol outside them
        // give false.
        return (cp >= 0x1F000 && cp <= 0x1FAFF) || (cp >= 0x2600 && cp <= 0x27BF);
    }

    private static class EmojiSpan extends MetricAffectingSpan {
        private final Typeface tf;

        EmojiSpan(Typeface tf) {
            this.tf = tf;
        }

        /**
         * Setting the typeface for both drawing and measuring keeps line widths in step with the
         * drawn glyphs.
         */
        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setTypeface(tf);
        }

        @Override
        public void updateMeasureState(TextPaint tp) {
            tp.setTypeface(tf);
        }
    }

    /**
     * Percent-encodes the characters a URL may not hold, leaving reserved ones and existing
     * escapes; never null.
     */
    public static String getEncodedUrl(String url) {
        return url == null ? "" : Uri.encode(url, ":/?#[]@!$&'()*+,;=%-._~");
    }

    /**
     * A local path becomes a file URI, and a URL that the image loader holds on disk becomes the
     * URI of that file. Anything else comes back unchanged.
     */
    public static String fromCache(String uriOrPath) {
        if (isEmptyString(uriOrPath)) {
            return uriOrPath;
        }
        if (uriOrPath.startsWith("/")) {
            return "file://" + uriOrPath;
        }
        File f = DiskCacheUtils.findInCache(uriOrPath, ImageLoader.getInstance().getDiskCache());
        // The file must still exist; an entry the cache has dropped gives back the original URL.
        return f != null && f.exists() ? "file://" + f.getAbsolutePath() : uriOrPath;
    }

    public static void showToast(Context ctx, String text) {
        Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
    }

    public static void showAlert(Context ctx, String title, String message) {
        new AlertDialog.Builder(ctx).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public static float convertDpToPixel(float dp, Context ctx) {
        return dp * ctx.getResources().getDisplayMetrics().density;
    }

    public static float convertPixelsToDp(float px, Context ctx) {
        return px / ctx.getResources().getDisplayMetrics().density;
    }

    public static void hideSoftKeyboard(Activity a) {
        View v = a.getCurrentFocus();
        // With nothing focused, the decor view supplies the window token the input manager needs.
        hideSoftKeyboard(a, v != null ? v : a.getWindow().getDecorView());
    }

    public static void hideSoftKeyboard(Context ctx, View v) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public static void showKeyboard(Activity a) {
        View v = a.getCurrentFocus();
        // Does nothing when no view has focus.
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * True when something covers more than 15% of the window from below.
     */
    public static boolean isOpenKeyboard(Activity a) {
        View root = a.getWindow().getDecorView();
        Rect r = new Rect();
        root.getWindowVisibleDisplayFrame(r);
        int height = root.getRootView().getHeight();
        // Example: a window height of 2000 and a visible bottom of 1200 give 800 > 300, so true.
        return height - r.bottom > height * 0.15;
    }

    /**
     * Sends the launcher badge broadcast on App.tm. A null ctx means the application.
     */
    public static void updateIconDialogUnreadCount(final int count, Context ctx) {
        // The background task holds the application context rather than the given screen.
        final Context c = ctx != null ? ctx.getApplicationContext() : App.getInstance();
        App.tm.exec(new Runnable() {
            @Override
            public void run() {
                Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
                // Without a launcher activity there is no class name to report, so nothing is
                // sent.
                if (launch == null || launch.getComponent() == null) {
                    return;
                }
                Intent i = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
                i.putExtra("badge_count", count);
                i.putExtra("badge_count_package_name", c.getPackageName());
                i.putExtra("badge_count_class_name", launch.getComponent().getClassName());
                c.sendBroadcast(i);
            }
        });
    }

    /**
     * size is in dp (a pixel value only loads a larger copy); 0 means neither resize nor letter
     * stub. Without a loadable URL, or on failure, the stub drawn from name is shown, else the
     * placeholder.
     */
    public static void loadImage(Context ctx, String url, String name, ImageView iv, float size, int placeholderRes) {
        // An unloadable URL becomes null, and the loader then shows the options' empty-URI image:
        // the stub or placeholder.
        ImageLoader.getInstance().displayImage(loadableUri(url), iv, imageOptions(ctx, name, size, placeholderRes));
    }

    /**
     * As loadImage, for a listener. Without a loadable URL the stub or placeholder bitmap, or
     * null, goes to onLoadingComplete.
     */
    public static void loadImageAsync(Context ctx, String url, String name, ImageLoadingListener l, float size, int placeholderRes) {
        String uri = loadableUri(url);
        // With no loadable URL the listener is called at once on the caller's thread, with a null
        // view.
        if (uri == null) {
            Bitmap empty = null;
            if (size > 0 && !isEmptyString(name)) {
                empty = createIconStub(ctx, name, 0, (int) convertDpToPixel(size, ctx));
            } else if (placeholderRes != 0) {
                empty = BitmapFactory.decodeResource(ctx.getResources(), placeholderRes);
            }
            l.onLoadingComplete(url, null, empty);
        } else {
            ImageLoader.getInstance().loadImage(uri, imageOptions(ctx, name, size, placeholderRes), l);
        }
    }

    /**
     * Blurs natively when the library loaded, otherwise shows a strongly downscaled copy.
     */
    public static void loadImageBlurred(String url, ImageView iv) {
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(true)
                .preProcessor(new BitmapProcessor() {
                    @Override
                    public Bitmap process(Bitmap bmp) {
                        // Fallback: 800x600 becomes 80x60, and tiny sides never drop below 1 px.
                        if (NdkBlur.libFailed) {
                            return Bitmap.createScaledBitmap(bmp, Math.max(1, bmp.getWidth() / 10),
                                    Math.max(1, bmp.getHeight() / 10), true);
                        }
                        // Blurs a mutable ARGB_8888 copy, since the blur writes into the bitmap it
                        // is given.
                        Bitmap copy = bmp.copy(Bitmap.Config.ARGB_8888, true);
                        NdkBlur.blurBitmap(copy, 20);
                        return copy;
                    }
                }).build();
        ImageLoader.getInstance().displayImage(loadableUri(url), iv, options);
    }

    private static String loadableUri(String url) {
        // Null for an empty URL or one whose scheme the loader does not know, such as a bare path
        // like "/sdcard/a.jpg".
        return isEmptyString(url) || ImageDownloader.Scheme.ofUri(url) == ImageDownloader.Scheme.UNKNOWN ? null : url;
    }

    private static DisplayImageOptions imageOptions(Context ctx, String name, float size, int placeholderRes) {
        // Example: 48 dp at density 2.0 gives 96 px for both the stub and the resize.
        final int px = (int) convertDpToPixel(size, ctx);
        Drawable empty = null;
        if (px > 0 && !isEmptyString(name)) {
            empty = new BitmapDrawable(ctx.getResources(), createIconStub(ctx, name, 0, px));
        } else if (placeholderRes != 0) {
            empty = ctx.getResources().getDrawable(placeholderRes);
        }
        // One drawable serves while loading, for an empty URI and on failure.
        // resetViewBeforeLoading clears a reused view's old image first.
        DisplayImageOptions.Builder b = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).resetViewBeforeLoading(true)
                .showImageOnLoading(empty).showImageForEmptyUri(empty).showImageOnFail(empty);
        // The resize preprocessor runs only for a positive size, so 0 keeps images at their loaded
        // size.
        if (px > 0) {
            b.preProcessor(new BitmapProcessor() {
                @Override
                public Bitmap process(Bitmap bmp) {
                    return new ResizeTransform(px).transform(bmp);
                }
            });
        }
        return b.build();
    }

    /**
     * A size x size round stub with the first letter of name. color 0 picks a colour from the
     * name.
     */
    public static Bitmap createIconStub(Context ctx, String name, int color, int size) {
        // A null name is treated as "", which draws the circle with no letter.
        String n = name == null ? "" : name.trim();
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The hue comes from the name's hash made non-negative modulo 360: "Ann" hashes to 65985,
        // giving hue 105. So the same name always gets the same colour.
        paint.setColor(color != 0 ? color : Color.HSVToColor(new float[]{(n.hashCode() & 0x7fffffff) % 360, 0.5f, 0.8f}));
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        if (n.length() > 0) {
            paint.setColor(Color.WHITE);
            paint.setTextSize(size / 2f);
            paint.setTextAlign(Paint.Align.CENTER);
            // offsetByCodePoints takes the whole first code point, so a letter outside the basic
            // plane is not split.
            String letter = n.substring(0, n.offsetByCodePoints(0, 1)).toUpperCase(Locale.getDefault());
            // Subtracting half of ascent plus descent centres the text vertically on the circle's
            // middle.
            canvas.drawText(letter, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        }
        return bmp;
    }

    /**
     * The MediaStore URI of the image file, adding a row when it has none; the file URI when the
     * store refuses.
     */
    public static Uri getImageContentUri(Context ctx, File f) {
        Uri base = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        try {
            // Looks for an existing row whose file path equals this file's.
            Cursor c = ctx.getContentResolver().query(base, new String[]{MediaStore.Images.Media._ID},
                    MediaStore.Images.Media.DATA + "=?", new String[]{f.getAbsolutePath()}, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        return ContentUris.withAppendedId(base, c.getLong(0));
                    }
                } finally {
                    // The cursor is closed on every path, including the early return.
                    c.close();
                }
            }
            // A row is added only for a file that exists; otherwise the file URI is returned.
            if (f.exists()) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
                Uri uri = ctx.getContentResolver().insert(base, cv);
                if (uri != null) {
                    return uri;
                }
            }
        } catch (RuntimeException e) {
            App.track(e);
        }
        return Uri.fromFile(f);
    }

    /**
     * Reads 8 KB chunks until end of stream. The stream is left open for the caller to close.
     */
    public static byte[] getBytes(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = is.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * A new unique path in the shared pictures folder, for files other apps write.
     */
    public static String getRandomFileName(String ext) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        // Locale.US keeps lowercasing fixed whatever the device locale: "JPG" always becomes
        // "jpg".
        return new File(dir, UUID.randomUUID() + "." + ext.toLowerCase(Locale.US)).getAbsolutePath();
    }

    public static boolean isMediaMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Deletes the app's cached downloads (the image loader's files among them) and returns the
     * freed size, e.g. " 2.4 MB".
     */
    public static String cleanupMedia() {
        Context ctx = App.getInstance();
        // A missing external cache dir counts as 0 freed.
        long freed = clearDir(ctx.getCacheDir()) + clearDir(ctx.getExternalCacheDir());
        // The leading space is part of the result, e.g. " 2.4 MB".
        return " " + Formatter.formatShortFileSize(ctx, freed);
    }

    private static long clearDir(File dir) {
        long freed = 0;
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // A subdirectory is emptied first, then removed. Only file sizes count toward the
                // freed total.
                if (f.isDirectory()) {
                    freed += clearDir(f);
                    f.delete();
                } else {
                    long len = f.length();
                    // A file's size is counted only if its delete succeeds.
                    if (f.delete()) {
                        freed += len;
                    }
                }
            }
        }
        return freed;
    }

    public static boolean isOnline(Context ctx) {
        NetworkInfo ni = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    public static boolean isWifi(Context ctx) {
        NetworkInfo ni = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Only a connected active network of the Wi-Fi type counts; mobile data gives false.
        return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static void subscribeBroadcast(Context ctx, BroadcastReceiver r, IntentFilter filter) {
        ctx.registerReceiver(r, filter);
    }

    /**
     * A receiver that was never registered is ignored.
     */
    public static void unsubscribeBroadcast(Context ctx, BroadcastReceiver r) {
        try {
            ctx.unregisterReceiver(r);
        } catch (IllegalArgumentException e) {
            App.log("receiver not registered");
        }
    }

    /**
     * Copies the bundled asset fileName to dir/fileName.
     */
    public static void dumpFiletoDisk(String dir, String fileName) {
        try {
            InputStream in = App.getInstance().getAssets().open(fileName);
            FileOutputStream out = new FileOutputStream(new File(dir, fileName));
            out.write(getBytes(in));
            out.close();
            in.close();
        } catch (IOException e) {
            App.track(e);
        }
    }

    /**
     * synchronized, so lines from concurrent callers do not interleave in the file, which is
     * opened in append mode each time.
     */
    public static synchronized void addToLog(String line) {
        try {
            FileWriter w = new FileWriter(App.logFile, true);
            w.write(line + "\n");
            w.close();
        } catch (IOException e) {
            // no writable storage: the line only goes to logcat
        }
    }

    /**
     * True once after every change of versionCode, the first start included.
     */
    public static boolean isVerChanged(Context ctx) {
        int ver;
        try {
            ver = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            App.track(e);
            return false;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The -1 default never equals a real code, so the first start returns true. With 41 stored
        // and 42 running it returns true and stores 42; the next call returns false.
        if (pref.getInt("ver_code", -1) == ver) {
            return false;
        }
        // commit writes synchronously, so a call made right after sees the new code.
        pref.edit().putInt("ver_code", ver).commit();
        return true;
    }
}
