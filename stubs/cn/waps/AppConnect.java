// Stand-in for the ad network's SDK (cn.waps), which no registry serves. It holds a balance of 0
// and no online parameters until a test sets them; its walls and pages only log what was asked.
package cn.waps;

import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class AppConnect {
    private static final String TAG = "AppConnect";
    private static AppConnect instance;

    private final Context context;
    private final Map<String, String> config = new HashMap<String, String>();
    private int points = 0;
    private AppListener offersCloseListener;

    private AppConnect(Context context) {
        this.context = context;
    }

    /** One instance for the application. */
    public static synchronized AppConnect getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new AppConnect(app);
        }
        return instance;
    }

    /** For tests only: the balance that getPoints answers. */
    public void setPoints(int points) {
        this.points = points;
    }

    /** For tests only: an online parameter that getConfig_Sync answers. */
    public void setConfig(String key, String value) {
        config.put(key, value);
    }

    public void getPoints(UpdatePointsNotifier notifier) {
        notifier.getUpdatePoints("金币", points);
    }

    /** Null when the parameter is unknown, as when the server can't be reached. */
    public String getConfig_Sync(String key) {
        return config.get(key);
    }

    public void showBannerAd(Context ctx, LinearLayout layout) {
        TextView banner = new TextView(ctx);
        banner.setText("广告");
        layout.addView(banner);
    }

    public void setOffersCloseListener(AppListener listener) {
        offersCloseListener = listener;
    }

    public void initPopAd(Context ctx) {
        Log.i(TAG, "initPopAd");
    }

    public void initUninstallAd(Context ctx) {
        Log.i(TAG, "initUninstallAd");
    }

    public void showOffers(Context ctx) {
        showWall("showOffers");
    }

    public void showAppOffers(Context ctx) {
        showWall("showAppOffers");
    }

    public void showMore(Context ctx) {
        Log.i(TAG, "showMore");
    }

    public void showFeedback(Context ctx) {
        Log.i(TAG, "showFeedback");
    }

    // A wall with nothing to show closes at once.
    private void showWall(String what) {
        Log.i(TAG, what);
        if (offersCloseListener != null) {
            offersCloseListener.onOffersClose();
        }
    }
}
