/*
 * Holds application-wide state and helpers shared by the screens. This covers stored preferences
 * (measurement count, rated flag and user id), the current measurement data and server config,
 * analytics and logging, and building signed API URLs. onCreate loads preferences and sets up
 * crash reporting, analytics and a Gson instance that maps underscore-separated JSON names. Each
 * build*Url method fills a template with the user id and a timestamp in seconds, then appends a
 * signature computed over its query parameters. getUserIdentifier, setConfig and buildResultsUrl
 * touch gatheredData, so setGatheredData must come first. Recommended products are pushed to one
 * optional listener whenever they are set.
 */
package cz.galveto.dsl.tools;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import cz.galveto.dsl.R;
import cz.galveto.dsl.entities.ConfigResponse;
import cz.galveto.dsl.entities.GatheredData;
import cz.galveto.dsl.entities.ProductEntry;

import io.fabric.sdk.android.Fabric;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;
import java.util.UUID;

public class MyApplication extends Application {
    private String API_CONFIG = "https://endpoint.example/mobile-app-get-settings?user_identifier=%s&timestamp=%s";
    private String API_HISTORY = "https://endpoint.example/mobile-app-get-history?user_identifier=%s&timestamp=%s";
    /**
     * Ten %s slots, filled by buildResultsUrl in this order: server, ping, download, upload,
     * connection, latitude, longitude, device, user and timestamp.
     */
    private String API_RESULT = "https://endpoint.example/mobile-app-save-results?server=%s&ping=%s&download=%s&upload=%s&connection_identifier=%s&latitude=%s&longitude=%s&device_identifier=%s&user_identifier=%s&timestamp=%s";

    public static final boolean DEBUG = false;

    public static int BUFFER_SIZE = 1024 * 4;

    public static int SMALL_BUFFER_SIZE = 1024;

    public static final long DURATION = 1000 * 10;

    public static final long IGNORE_DELAY = 1000 * 2;

    public static final long PLOT_INTERVAL = 400;

    public static final int CHART_SIZE = 8 * 2;

    /**
     * The span from MIN_ANGLE to MAX_ANGLE is 225-(-45)=270.
     */
    public static float MIN_ANGLE = -45;

    public static float MAX_ANGLE = 225;

    public static long UPDATE_DELAY = 200;

    /**
     * UPDATE through PLOT_GRAPH are distinct int codes 0 to 6, and they must stay unique.
     */
    public static final int UPDATE = 0;

    public static final int COMPLETED = 1;

    public static final int SHOW_TOAST = 2;

    public static final int NOT_COMPLETED = 3;

    public static final int SHOW_DOWNLOAD_RESULT = 4;

    public static final int SHOW_UPLOAD_RESULT = 5;

    public static final int PLOT_GRAPH = 6;

    /**
     * Thirteen ascending values, starting at 0 and ending at 100.
     */
    public static double[] METER_THRESHOLDS = new double[]{0, 1d, 2d, 3d, 4d, 6d, 8d, 12d, 16d, 20d, 30d, 50d, 100d};

    public static final int PING_PACKETS = 5;

    /**
     * Network type codes from -1 to 5. getTextNetworkType maps each one to a label, and any other
     * value falls to "unknown".
     */
    public static final int UNKNOWN = -1;

    public static final int GPRS = 0;

    public static final int EDGE = 1;

    public static final int CDMA = 2;

    public static final int G3 = 3;

    public static final int WIFI = 4;

    public static final int LTE = 5;

    private Gson gson;

    public static final DecimalFormat df0 = new DecimalFormat("0");
    public static final DecimalFormat df1 = new DecimalFormat("0.0");
    /**
     * DecimalFormat built from a pattern uses the default locale's separator, so for example 2.5
     * formats as "2.50" or "2,50".
     */
    public static final DecimalFormat df2 = new DecimalFormat("0.00");
    private static GoogleAnalytics analytics;
    private static Tracker tracker;

    public TelephonyManager telephonyManager;

    public ConnectivityManager connectivityManager;

    public NetworkInfo networkInfo;

    public Location lastLocation;

    public String kmlUrl;

    public static enum SpeedMetric {
        DOWNLOAD, UPLOAD, PING
    }
    /**
     * Static and mutable, so it is shared by all screens; it starts at DOWNLOAD.
     */
    public static SpeedMetric currentMetric = SpeedMetric.DOWNLOAD;

    private ConfigResponse config;

    /**
     * Set once by initPrefs. Every preference getter and setter below needs initPrefs to have run
     * first.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor edit;

    private GatheredData gatheredData;


    // number of measures
    private int measuresCount = 0;

    // rated
    private boolean rated = false;

    @Override
    public void onCreate() {
        super.onCreate();
        initPrefs();
        Fabric.with(this, new Crashlytics());
        // analytics instance; the tracker is created lazily
        analytics = GoogleAnalytics.getInstance(this);

        // With this naming policy, a Java field named fooBar is read from and written to the JSON
        // key foo_bar.
        gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    }

    /**
     * Synchronized, so concurrent first calls create only one static tracker.
     */
    synchronized public Tracker getDefaultTracker() {
        if (tracker == null) {
            tracker = analytics.newTracker(R.xml.global_tracker);
        }
        return tracker;
    }


    public void trackPage(Context context, String page) {
        try {
            Tracker t = getDefaultTracker();
            t.setScreenName(page);
            t.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Exception e) {
            MyApplication.logError(e);
        }
    }

    public void trackEvent(Context context, String category, String action, int value) {
        try {
            Tracker t = getDefaultTracker();
            // The event category is fixed. The category argument becomes the action, and the
            // action argument becomes the label.
            t.send(new HitBuilders.EventBuilder().setCategory("Android DSL").setAction(category).setLabel(action).setValue(value).build());
        } catch (Exception e) {
            MyApplication.logError(e);
        }
    }

    public static void logDebug(String text) {
        Log.d("JHG_Debug", text);
    }

    public static void logError(Exception error) {
        StringWriter s = new StringWriter();
        // Writes the full stack trace into the log, not just the message.
        error.printStackTrace(new PrintWriter(s));
        Log.e("JHG_Debug", s.toString());
    }

    public int getMeasuresCount() {
        return measuresCount;
    }

    public void setMeasuresCount(int measuresCount) {
        this.measuresCount = measuresCount;
        // commit writes synchronously, so the count survives an immediate process exit.
        edit.putInt("measuresCount", measuresCount).commit();
    }

    public boolean isRated() {
        return rated;
    }

    public void setRated(boolean rated) {
        this.rated = rated;
        edit.putBoolean("rated", rated).commit();
    }

    public void initPrefs() {
        // Only the first call reads storage. After that, the in-memory fields are the source of
        // truth and setters keep storage in step with them.
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            edit = prefs.edit();
            measuresCount = prefs.getInt("measuresCount", 0);
            rated = prefs.getBoolean("rated", false);
        }
    }

    public String getTextNetworkType(int type) {
        String network;
        switch (type) {
            case GPRS:
                network = getString(R.string.gprs);
                break;
            case EDGE:
                network = getString(R.string.edge);
                break;
            case CDMA:
                network = getString(R.string.cdma);
                break;
            case G3:
                network = getString(R.string.g3);
                break;
            case LTE:
                network = getString(R.string.lte);
                break;
            case WIFI:
                network = getString(R.string.wifi);
                break;
            default:
                network = getString(R.string.unknown);
                break;
        }
        return network;
    }

    public void showToast(CharSequence text, int duration) {
        Toast toast = Toast.makeText(this, text, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Tries locality, then sub-admin area, then admin area. If all three are empty, the result can
     * be null or empty.
     */
    public String getCityFromAddress(Address address) throws Exception {
        String city = address.getLocality();

        if (TextUtils.isEmpty(city)) {
            city = address.getSubAdminArea();
        }

        if (TextUtils.isEmpty(city)) {
            city = address.getAdminArea();
        }

        return city;
    }

    public String loadUserId() {
        return prefs.getString("deviceId", null);
    }

    public void saveUserId(String id) {
        // apply stores asynchronously, but the in-memory preferences see the value at once, so
        // loadUserId returns it right away.
        edit.putString("deviceId", id).apply();
    }

    public GatheredData getGatheredData() {
        return gatheredData;
    }

    public void setGatheredData(GatheredData gatheredData) {
        this.gatheredData = gatheredData;
    }

    public ConfigResponse getConfig() {
        return config;
    }

    public void setConfig(ConfigResponse config) {
        this.config = config;
        // A null config is stored and the method returns early, leaving gatheredData unchanged.
        if (config == null) {
            return;
        }
        // On Wi-Fi the provider comes from the server config; on mobile the provider already
        // gathered is kept.
        if (gatheredData.connectionType == WIFI) {
            gatheredData.realProvider = config.getProvider();
        } else {
            gatheredData.realProvider = gatheredData.provider;
        }
        gatheredData.ip = config.getRemoteAddr();
    }

    public Gson getGson() {
        return gson;
    }

    public String buildConfigUrl() {
        String url = String.format(API_CONFIG, getUserIdentifier(), getApiTimestamp());
        url = appendSignature(url);
        logDebug("configUrl built: " + url);
        return url;
    }

    public String buildHistoryUrl() {
        String url = String.format(API_HISTORY, getUserIdentifier(), getApiTimestamp());
        url = appendSignature(url);
        logDebug("historyUrl built: " + url);
        return url;
    }

    public String buildResultsUrl() {
        String connectionTypeVerbose = gatheredData.connectionTypeVerbose;
        String deviceName = gatheredData.deviceName;
        try {
            // Only these two values are URL-encoded. If encoding throws, the raw values are used
            // as they are.
            connectionTypeVerbose = URLEncoder.encode(connectionTypeVerbose, "UTF-8");
            deviceName = URLEncoder.encode(deviceName, "UTF-8");
        } catch (Exception e) {
            logError(e);
        }
        // config must be non-null here, and it is cleared to null by the restart button.
        String url = String.format(API_RESULT, config.getServer(), gatheredData.ping, gatheredData.bps, gatheredData.upload
                , connectionTypeVerbose, gatheredData.lat, gatheredData.lon, deviceName, getUserIdentifier(), getApiTimestamp());
        url = appendSignature(url);
        logDebug("resultsUrl built: " + url);
        return url;
    }

    // signs the query parameters as a JSON-like string followed by the salt
    private String appendSignature(String url) {
        // For example, a=1&b=2 becomes {"a":"1","b":"2"} followed by the salt. Its MD5 hex is then
        // added as the signature.
        final StringBuilder sb = new StringBuilder();
        sb.append("{");
        final Uri uri = Uri.parse(url);
        final Set<String> paramNames = uri.getQueryParameterNames();
        boolean first = true;
        // The names come in the order Uri returns them. The server must build the same string in
        // the same order for the signature to match.
        for (final String name : paramNames) {
            if (!first) {
                sb.append(",");
            }
            // Values are decoded by getQueryParameter and inserted without escaping quotes.
            sb.append("\"" + name + "\":\"" + uri.getQueryParameter(name) + "\"");
            first = false;
        }
        sb.append("}YOUR_SIGNATURE_SALT");

        // The signature parameter is added after hashing, so it is not part of the signed string.
        url += "&signature=" + md5(sb.toString());
        return url;
    }

    public String getUserIdentifier() {
        String id = loadUserId();

        if (id == null) {
            // A random UUID with its dashes removed gives 32 hex characters, and it is stored for
            // all later calls.
            id = UUID.randomUUID().toString().replace("-", "");
            saveUserId(id);
        }
        // Side effect: each URL build also records the id in gatheredData.
        gatheredData.userId = id;
        return id;
    }

    public static final String md5(final String s) {
        try {
            final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset.
            messageDigest.update(s.getBytes());
            final byte[] digest = messageDigest.digest();
            final StringBuilder hexString = new StringBuilder();
            for (final byte aDigest : digest) {
                // Masking with 0xFF turns negative bytes into 0 to 255. Padding turns, for
                // example, 0x0A ("a") into "0a", so 16 digest bytes always give 32 characters.
                String h = Integer.toHexString(0xFF & aDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (Exception e) {
            logError(e);
        }
        // Returns an empty string when the digest fails.
        return "";
    }

    public static long getApiTimestamp() {
        // Milliseconds divided by 1000 gives whole seconds since the epoch.
        return new Date().getTime() / 1000;
    }

    /**
     * A single slot: setting a new listener replaces the old one, and null disables notifications.
     */
    private SimpleCallbackListener onRecommendedProductsUpdatedListener;
    
    public void setOnRecommendedProductsUpdatedListener(SimpleCallbackListener listener){
        onRecommendedProductsUpdatedListener = listener;
    }

    private ArrayList<ProductEntry> recommendedProducts;
    public ArrayList<ProductEntry> getRecommendedProducts() {
        return recommendedProducts;
    }
    public void setRecommendedProducts(ArrayList<ProductEntry> recommendedProducts) {
        this.recommendedProducts = recommendedProducts;
        // The listener is called right after assignment, on the caller's thread.
        if (onRecommendedProductsUpdatedListener != null) {
            onRecommendedProductsUpdatedListener.callback();
        }
    }
}
