package cn.selsafen.biaoqing.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import cn.selsafen.biaoqing.jsondata.AwardS2C;
import cn.selsafen.biaoqing.jsondata.CommonS2C;
import cn.selsafen.biaoqing.jsondata.DeviceInfoC2S;
import cn.selsafen.biaoqing.jsondata.RemainsS2C;
import cn.selsafen.biaoqing.jsondata.UserInfoS2C;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Every request the screens make. Each one is a GET of SERVER + path with its parameters in the
 * query string, run on a background thread through HttpConnectionWithSSL; the callback gets the
 * reply body (or, for downloadFile, the path of the saved file).
 */
public class NetManager {
    /** The one server address setting. */
    public static String SERVER = System.getProperty("biaoqing.server", "http://127.0.0.1:18080/");

    private static final IHttpRequestCallback IGNORE = new IHttpRequestCallback() {
        @Override
        public void onHttpSuccess(String response) {
        }

        @Override
        public void onHttpFailure(int errorCode) {
        }
    };

    /**
     * Sends url (plus params as its query) up to tries times until one answers 200. With
     * newThread false it runs on the calling thread, as HttpReportThread does from its own thread.
     */
    public void HttpRequestFunc(final String params, final String url, final String method,
                                final IHttpRequestCallback callback, final int tries, boolean newThread) {
        Runnable request = new Runnable() {
            @Override
            public void run() {
                String full = params.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + params;
                int errcode = -1;
                for (int i = 0; i < tries; i++) {
                    try {
                        File file = File.createTempFile("net", ".txt");
                        HttpConnectionWithSSL conn = new HttpConnectionWithSSL();
                        boolean ok = conn.HttpsPost(full, method, params, file.getPath());
                        String body = readFile(file);
                        file.delete();
                        if (ok) {
                            callback.onHttpSuccess(body);
                            return;
                        }
                        errcode = conn.mErrorCode != 0 ? conn.mErrorCode : -1;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                callback.onHttpFailure(errcode);
            }
        };
        if (newThread) {
            new Thread(request).start();
        } else {
            request.run();
        }
    }

    private static String readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /** GET SERVER + path with the name/value pairs in kv, URL-encoded (null sends ""). */
    private static void get(String path, IHttpRequestCallback callback, String... kv) {
        StringBuilder query = new StringBuilder();
        try {
            for (int i = 0; i + 1 < kv.length; i += 2) {
                query.append(i == 0 ? "" : "&").append(kv[i]).append('=')
                        .append(URLEncoder.encode(kv[i + 1] == null ? "" : kv[i + 1], "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        new NetManager().HttpRequestFunc(query.toString(), SERVER + path, "GET", callback, 1, true);
    }

    /** Saves url to dir/localName and hands the file's full path to onHttpSuccess. */
    public static void downloadFile(final String url, String localName, String dir, final IHttpRequestCallback callback) {
        final String path = new File(dir, localName).getPath();
        new Thread() {
            @Override
            public void run() {
                HttpConnectionWithSSL conn = new HttpConnectionWithSSL();
                if (conn.HttpsPost(url, "GET", "", path)) {
                    callback.onHttpSuccess(path);
                } else {
                    callback.onHttpFailure(conn.mErrorCode != 0 ? conn.mErrorCode : -1);
                }
            }
        }.start();
    }

    // ---------------- emoticons ----------------
    public static void get_all_emotion(IHttpRequestCallback callback) {
        get("get_all_emotion", callback);
    }

    public void get_emotion_package(String att, String value, IHttpRequestCallback callback) {
        get("get_emotion_package", callback, "att", att, "value", value);
    }

    public void search_emotion(String text, IHttpRequestCallback callback) {
        get("search_emotion", callback, "text", text);
    }

    public void get_emotion_tab(String label, IHttpRequestCallback callback) {
        get("get_emotion_tab", callback, "label", label);
    }

    public void flag_emotion(String id) {
        get("flag_emotion", IGNORE, "id", id);
    }

    public void delete_emotion(String id, IHttpRequestCallback callback) {
        get("delete_emotion", callback, "id", id);
    }

    public static void favorite_emotion(String id, String token, IHttpRequestCallback callback) {
        get("favorite_emotion", callback, "id", id, "token", token);
    }

    /** The favourites of the logged-in user. */
    public void favoritelist(IHttpRequestCallback callback) {
        get("favoritelist", callback, "userId", UserInfoS2C.getUserId(), "token", UserInfoS2C.getToken());
    }

    // ---------------- account ----------------
    public static void bind_wx_code(Activity activity, String code, IHttpRequestCallback callback) {
        get("bind_wx_code", callback, "code", code, "imei", DeviceInfoC2S.get_imei());
    }

    public void bind_qq_data(String pfkey, String imei, String openid, String nickname, String headimgurl,
                             String city, String province, String year, String gender, String pf,
                             String access_token, IHttpRequestCallback callback) {
        get("bind_qq_data", callback, "pfkey", pfkey, "imei", imei, "openid", openid, "nickname", nickname,
                "headimgurl", headimgurl, "city", city, "province", province, "year", year, "gender", gender,
                "pf", pf, "access_token", access_token);
    }

    /** Saves the user the server knows under userId, then sends USER_INFO_REFRESH. */
    public static void getUserinfo(String userId, final Activity activity) {
        get("getUserinfo", new IHttpRequestCallback() {
            @Override
            public void onHttpSuccess(String body) {
                if (new Gson().fromJson(body, CommonS2C.class).errcode == 0) {
                    UserInfoS2C.save(activity, body);
                }
                activity.sendBroadcast(new Intent("USER_INFO_REFRESH"));
            }

            @Override
            public void onHttpFailure(int errorCode) {
            }
        }, "userId", userId);
    }

    /** Sends USER_DATA_REFRESH carrying the balance (total, today, income) when the reply has it. */
    public static void queryremains(String userId, final Context context) {
        get("queryremains", new IHttpRequestCallback() {
            @Override
            public void onHttpSuccess(String body) {
                RemainsS2C remains = new Gson().fromJson(body, RemainsS2C.class);
                Intent intent = new Intent("USER_DATA_REFRESH");
                if (remains != null && remains.code == 0 && remains.data != null) {
                    intent.putExtra("total", remains.data.total);
                    intent.putExtra("today", remains.data.today);
                    intent.putExtra("income", remains.data.income);
                }
                context.sendBroadcast(intent);
            }

            @Override
            public void onHttpFailure(int errorCode) {
            }
        }, "userId", userId);
    }

    /** Fills AwardS2C.getInstance() with the two amounts, then sends AWARD_REFRESH. */
    public void queryaward(final Activity activity) {
        get("queryaward", new IHttpRequestCallback() {
            @Override
            public void onHttpSuccess(String body) {
                AwardS2C award = new Gson().fromJson(body, AwardS2C.class);
                AwardS2C.getInstance().invite_award = award.invite_award;
                AwardS2C.getInstance().bind_invite_code = award.bind_invite_code;
                activity.sendBroadcast(new Intent("AWARD_REFRESH"));
            }

            @Override
            public void onHttpFailure(int errorCode) {
            }
        });
    }

    public static void queryclaim(Context context, IHttpRequestCallback callback) {
        get("queryclaim", callback);
    }

    public static void get_Rule_ColorString(IHttpRequestCallback callback) {
        get("get_Rule_ColorString", callback);
    }

    public void brothers(String userId, Activity activity, IHttpRequestCallback callback) {
        get("brothers", callback, "userId", userId);
    }

    public static void queryversion(Activity activity, IHttpRequestCallback callback) {
        get("queryversion", callback, "version", CommonUtils.getASVersionName(activity),
                "channel", CommonUtils.getChannel(activity));
    }

    public void invitecode(Activity activity, String code, String userId, IHttpRequestCallback callback) {
        get("invitecode", callback, "code", code, "userId", userId);
    }

    public void withdraw(Activity activity, String name, String account, String paytype, Double amount,
                         String userId, String token, IHttpRequestCallback callback) {
        get("withdraw", callback, "name", name, "account", account, "paytype", paytype,
                "amount", String.valueOf(amount), "userId", userId, "token", token);
    }

    /** The amounts a withdrawal may take: {"alipay":[...],"wechart":[...]}. */
    public static void withdraw_limit(IHttpRequestCallback callback) {
        get("withdraw_limit", callback);
    }

    public void paycode(Activity activity, String userId, String code, IHttpRequestCallback callback) {
        get("paycode", callback, "userId", userId, "code", code);
    }

    // ---------------- tasks and reports ----------------
    /** follow false asks for the income list, true for the follow list. */
    public void request4TaskV2(String userId, Activity activity, IHttpRequestCallback callback, boolean follow) {
        get("request4TaskV2", callback, "userId", userId, "follow", follow ? "1" : "0");
    }

    public void log_upload(String userId) {
        get("log_upload", IGNORE, "userId", userId, "imei", DeviceInfoC2S.get_imei());
    }

    /** Posts the package names installed on this device. */
    public void postlocalapplist(String userId, Context context) {
        StringBuilder apps = new StringBuilder();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            apps.append(apps.length() == 0 ? "" : ",").append(info.packageName);
        }
        get("postlocalapplist", IGNORE, "userId", userId, "apps", apps.toString());
    }
}
