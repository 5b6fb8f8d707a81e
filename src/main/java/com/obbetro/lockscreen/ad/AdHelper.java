package com.obbetro.lockscreen.ad;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.waps.AppConnect;

public class AdHelper {
    /**
     * Lays a full-width banner over the activity's current content; every call adds another
     * layout.
     */
    public static void showHuDongAd(Activity ctx) {
        LinearLayout adlayout = new LinearLayout(ctx);
        adlayout.setGravity(Gravity.CENTER_HORIZONTAL);// 设置内容相对横向居中
        // The content parent is a FrameLayout, so the banner goes to the bottom by gravity.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);//布局参数
        AppConnect.getInstance(ctx).showBannerAd(ctx, adlayout);//展示banner广告
        layoutParams.gravity = Gravity.BOTTOM;// align="bottom"
        // 将广告布局加入到界面中
        ctx.addContentView(adlayout, layoutParams);
        Log.e("mtest", "showHuDongAd");
    }
}
