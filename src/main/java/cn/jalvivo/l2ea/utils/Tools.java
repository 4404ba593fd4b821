/*
 * Gathers helpers shared across the app: reading streams, asynchronous JSON API calls, UTC date
 * text, a persisted device ID, Markdown rendering into TextViews, relative time text and the saved
 * login state. An instance binds a Context and a Handler created on the constructing thread.
 * requestApi does its network work on a new thread and posts each result back through that
 * Handler. Login data lives in one private SharedPreferences file. saveUserInfo writes it, and the
 * other login methods read it; checkLogin uses the saved timestamp to decide whether to fetch
 * fresh user info through requestApi.
 */
package cn.jalvivo.l2ea.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.widget.TextView;

import cn.jalvivo.l2ea.datas.User;

import com.choota.dev.ctimeago.TimeAgo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.UUID;

import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.json.JSONException;
import org.json.JSONObject;

import ru.noties.markwon.Markwon;
import ru.noties.markwon.SpannableConfiguration;
import ru.noties.markwon.renderer.SpannableRenderer;
import ru.noties.markwon.spans.SpannableTheme;

public class Tools {
    private Context context;
    private Handler handler;
    /**
     * Converts dp to pixels, rounding half up: 10 at density 2.75 gives 27.5 + 0.5 = 28.
     */
    public static int dp(Context context, int val) {
        float d = context.getResources().getDisplayMetrics().density;
        return (int)(val * d + .5f);
    }
    public Tools(Context context) {
        this.context = context;
        // new Handler() binds to the current thread's Looper. The constructor must therefore run
        // on a thread that has one, such as the main thread; otherwise the Handler constructor
        // throws.
        this.handler = new Handler();

        Request.setup(context);
    }

    /**
     * Reads 2048-char chunks until read returns -1, using the platform default charset. An
     * IOException is printed, and the text read up to that point is returned. The stream is left
     * open for the caller to close.
     */
    public static String readString(InputStream in) {
        InputStreamReader reader = new InputStreamReader(in);
        StringBuilder res = new StringBuilder();
        char[] buf = new char[2048];
        try {
            while (true) {
                int readed = reader.read(buf);
                if (readed < 0) {
                    break;
                }
                res.append(buf, 0, readed);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return res.toString();
    }
    /**
     * Allocates as many bytes as available() reports and fills them with one read call. If
     * available() itself throws, null is returned.
     */
    public static byte[] readBuffer(InputStream in) {
        byte[] buffer = null;
        try {
            buffer = new byte[in.available()];
            in.read(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer;
    }

    /**
     * Keeps the server's full JSON reply next to the message, so callers can inspect fields beyond
     * msg.
     */
    public static class ApiException extends Exception {
        Object customerData;
        public ApiException(Object customerData) {
            this.customerData = customerData;
        }
        public ApiException(String msg, Object customerData) {
            super(msg);
            this.customerData = customerData;
        }
    }
    public interface OnApiRequestComplete {
        public void run(JSONObject obj, Exception error);
    }
    /**
     * Shortcut for a GET request with no body.
     */
    public void requestApi(String urlString, OnApiRequestComplete onApiRequestComplete) {
        requestApi(urlString, "GET", null, onApiRequestComplete);
    }
    // Performs the request on a background thread and delivers the result on the handler's thread
    public void requestApi(String urlString, String method, JSONObject content, OnApiRequestComplete onApiRequestComplete) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(urlString);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod(method);
                    // Connect and read timeouts are 8 and 10 seconds. A timeout lands in the outer
                    // catch and reaches the callback as the error.
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(10000);
                    connection.setRequestProperty("Referer","https://video-site.example");
                    // A body is sent only when content is non-null. Content-Length comes from the
                    // encoded byte count, not the character count.
                    if (content != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-type", "application/json; charset=UTF-8");

                        byte[] bytes = content.toString().getBytes();
                        connection.setRequestProperty("Content-Length", "" + bytes.length);
                        OutputStream out = connection.getOutputStream();
                        out.write(bytes);
                        out.close();
                    }

                    // HttpURLConnection throws here for error statuses of 400 and above, so such
                    // replies go to the outer catch instead of being parsed.
                    InputStream in = connection.getInputStream();
                    String res = Tools.readString(in);
                    in.close();
                    // The reply must be a JSON object; a parse failure also goes to the outer
                    // catch.
                    JSONObject obj = new JSONObject(res);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A code of 0 means success. Any other code becomes an
                                // ApiException that carries the reply's msg and the whole object.
                                // A missing code or msg raises JSONException, which the callback
                                // receives as the error.
                                if (obj.getInt("code") == 0) {
                                    onApiRequestComplete.run(obj, null);
                                } else {
                                    onApiRequestComplete.run(null, new ApiException(obj.getString("msg"), obj));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                onApiRequestComplete.run(null, e);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // Failures are posted as well, so in every path the callback runs on the
                    // handler's thread, with obj null whenever there is an error.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onApiRequestComplete.run(null, e);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Expects timestamps with milliseconds and a literal Z suffix.
     */
    static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    static {
        // The 'Z' marks UTC time, whatever the device's own time zone is.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    /**
     * Returns null instead of throwing when the text does not match the pattern.
     */
    public static Date parseDate(String dateString) {
        try {
            return format.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }
    public static String formatDate(Date date) {
        return format.format(date);
    }

    /**
     * Returns null whenever getString throws, for example when the key is absent, so callers can
     * treat missing fields as null.
     */
    public static String readFrom(JSONObject obj, String key) {
        try {
            return obj.getString(key);
        } catch (JSONException e) {
            return  null;
        }
    }

    /**
     * Cached after the first successful read or generation, so later calls skip the file.
     */
    private static String udid = null;
    public static String UDID(Context context) {
        if (udid == null) {
            // Kept in the app's private files directory, so the ID stays the same across launches
            // until app data is cleared.
            File file = new File(context.getFilesDir().toString()+"/udid.t");
            if (file.exists()) {
                // read
                try {
                    FileInputStream in = new FileInputStream(file);
                    udid = readString(in);
                    in.close();
                    return udid;
                } catch (IOException e) {
                    // If reading fails, udid stays null, and a new ID is generated and written
                    // below.
                    e.printStackTrace();
                }
            }

            if (udid == null) {
                String model = android.os.Build.MODEL;
                String manu = android.os.Build.MANUFACTURER;
                // Hashes model, manufacturer and the current UTC time into a name-based (version
                // 3, MD5) UUID. Because of the timestamp, each generation gives a different ID, so
                // only the saved file keeps the ID stable.
                String ser = model + manu + formatDate(new Date());
                udid = UUID.nameUUIDFromBytes(ser.getBytes()).toString();
                try {
                    if (file.exists()) file.delete();
                    // Overwrites any earlier file. A write failure is only printed: the ID still
                    // holds for this process, but a new one is made on the next launch if no file
                    // exists.
                    FileWriter writer = new FileWriter(file, false);
                    writer.write(udid);
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return udid;
    }

    public Handler getHandler() {
        return handler;
    }
    public Context getContext() {
        return context;
    }

    Markdown markdown;
    /**
     * Holds the Markwon parser, configuration and renderer. They are built on the first
     * setMarkdown call and reused after that.
     */
    private class Markdown {
        Parser parser;
        SpannableConfiguration configuration;
        SpannableRenderer renderer;
    }
    public void setMarkdown(TextView textView, String content) {
        if (markdown == null) {
            markdown = new Markdown();
            markdown.parser = Markwon.createParser();
            // A heading break height of 0 stops Markwon from drawing a break line under headings.
            markdown.configuration = SpannableConfiguration.builder(context)
                    .theme(SpannableTheme.builderWithDefaults(context)
                            .headingBreakHeight(0)
                            .build())
                    .build();
            markdown.renderer = new SpannableRenderer();
        }
        Node node = markdown.parser.parse(content);
        CharSequence text = markdown.renderer.render(markdown.configuration, node);
        // Drawables and table rows of the previous text are unscheduled before the text is
        // replaced, then scheduled for the new text. This keeps async images and tables tied to
        // the current content when one view, such as a list cell, is reused.
        Markwon.unscheduleDrawables(textView);
        Markwon.unscheduleTableRows(textView);
        textView.setText(text);
        Markwon.scheduleDrawables(textView);
        Markwon.scheduleTableRows(textView);
    }

    TimeAgo timeAgo = null;
    /**
     * The TimeAgo formatter is made once with this Context's locale and then reused.
     */
    public String timeAgo(Date date) {
        if (timeAgo == null) {
            timeAgo = new TimeAgo().locale(context);
        }
        return timeAgo.getTimeAgo(date);
    }

    static final String USER_PREFERENCES_NAME = "USER_DATA";
    /**
     * Stores the session with the current time in milliseconds, which checkLogin compares later.
     * commit writes synchronously before returning.
     */
    public void saveUserInfo(User user, String session, int per) {
        SharedPreferences state = context.getSharedPreferences(USER_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = state.edit();
        editor.putString("session", session);
        editor.putLong("date",new Date().getTime());
        editor.putString("avatar",user.avatar);
        editor.putString("name",user.name);
        editor.putString("type",user.type);
        editor.putInt("permission", per);
        editor.commit();
    }
    /**
     * Login counts as present whenever a session key exists, whatever its age or value.
     */
    public boolean hasLoginState() {
        SharedPreferences state = context.getSharedPreferences(USER_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return state.contains("session");
    }
    public void clearUserInfo() {
        SharedPreferences state = context.getSharedPreferences(USER_PREFERENCES_NAME, Context.MODE_PRIVATE);
        state.edit().clear().commit();
    }
    /**
     * Missing fields come back as empty strings. Permission and session are not copied into the
     * User.
     */
    public User getUserInfo() {
        SharedPreferences state = context.getSharedPreferences(USER_PREFERENCES_NAME, Context.MODE_PRIVATE);
        User user = new User();
        user.type = state.getString("type", "");
        user.avatar = state.getString("avatar", "");
        user.name = state.getString("name","");
        return user;
    }
    public String getUserSession() {
        SharedPreferences state = context.getSharedPreferences(USER_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return state.getString("session", "");
    }

    public interface OnUserInfoUpdate {
        void onUpdate(User user);
    }
    // Refreshes the user info when the saved state is older than one day
    public void checkLogin(OnUserInfoUpdate update) {
        SharedPreferences state = context.getSharedPreferences(USER_PREFERENCES_NAME, Context.MODE_PRIVATE);
        long lastDate = state.getLong("date", 0);
        Date currentDate = new Date();
        // diff is the moment exactly one day ago. For example, with a save at 10:00 yesterday and
        // now 10:01 today, diff is 10:01 yesterday, which is later than the save, so a refresh is
        // requested. With no saved date, lastDate is 0 and a refresh always happens.
        long diff = currentDate.getTime() - 24*60*60*1000;
        if (diff > lastDate) {
            // The session is added to the query string without URL encoding. Only a success
            // reaches update; errors are dropped, and the saved date is not changed here.
            requestApi(Configs.BACKEND_HOST + "/users/info?s=" + getUserSession(), new OnApiRequestComplete() {
                @Override
                public void run(JSONObject obj, Exception error) {
                    if (error == null) {
                        User user = new User(obj);
                        update.onUpdate(user);
                    }
                }
            });
        }
    }

    /**
     * Splits on & and then on =, and skips any piece that does not give exactly two parts: "a",
     * "a=b=c", and "a=" (split drops the trailing empty string). Only values are URL-decoded. Keys
     * stay raw, later duplicates overwrite earlier ones, and any text before a ? stays part of the
     * first key.
     */
    public static HashMap<String, String> parseQuery(String url) {
        HashMap<String, String> hash = new HashMap<>();
        String[] strings = url.split("&");
        for (String s: strings) {
            String[] kv = s.split("=");
            if (kv.length == 2) {
                try {
                    hash.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return hash;
    }
}
