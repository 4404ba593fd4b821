// Stand-in for the InMobi ad SDK's InMobiNative (an ad service, not rebuilt): every load fills
// with a plain placeholder ad and reports success on the main looper; nothing is fetched or opened.
package com.inmobi.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class InMobiNative {
    public interface NativeAdListener {
        void onAdLoadSucceeded(InMobiNative ad);

        void onAdLoadFailed(InMobiNative ad, InMobiAdRequestStatus status);

        void onAdFullScreenDismissed(InMobiNative ad);

        void onAdFullScreenWillDisplay(InMobiNative ad);

        void onAdFullScreenDisplayed(InMobiNative ad);

        void onUserWillLeaveApplication(InMobiNative ad);

        void onAdImpressed(InMobiNative ad);

        void onAdClicked(InMobiNative ad);

        void onMediaPlaybackComplete(InMobiNative ad);

        void onAdStatusChanged(InMobiNative ad);

        void onUserSkippedMedia(InMobiNative ad);
    }

    static final int COLOR = Color.rgb(66, 133, 244);
    static final int PRIMARY_HEIGHT_DP = 120;

    final Context context;
    final long placementId;
    final NativeAdListener listener;
    final Handler handler = new Handler(Looper.getMainLooper());
    boolean ready;

    public InMobiNative(Context context, long placementId, NativeAdListener listener) {
        this.context = context;
        this.placementId = placementId;
        this.listener = listener;
    }

    public void load() {
        handler.post(() -> {
            ready = true;
            listener.onAdLoadSucceeded(this);
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Gives a file URI for a locally drawn icon, where the InMobi SDK gives the served ad's icon
     * URL.
     */
    public String getAdIconUrl() {
        File file = new File(context.getCacheDir(), "inmobi_placeholder_icon.png");
        if (!file.exists()) {
            Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(COLOR);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                file.delete();
            }
        }
        return Uri.fromFile(file).toString();
    }

    /**
     * Title, description, call-to-action text and rating are fixed here, while in the InMobi SDK
     * they come from the loaded ad.
     */
    public String getAdTitle() {
        return "广告";
    }

    public String getAdDescription() {
        return "这是一条广告";
    }

    public String getAdCtaText() {
        return "查看";
    }

    public float getAdRating() {
        return 4.5f;
    }

    /**
     * Ignores convertView and builds a new 120 dp labelled box on every call, where the InMobi SDK
     * returns the ad's own primary view.
     */
    public View getPrimaryViewOfWidth(Context context, View convertView, ViewGroup parent, int width) {
        TextView view = new TextView(context);
        view.setBackgroundColor(COLOR);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setText("广告");
        int height = (int) (PRIMARY_HEIGHT_DP * context.getResources().getDisplayMetrics().density);
        view.setLayoutParams(new ViewGroup.LayoutParams(width > 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT, height));
        return view;
    }

    public void reportAdClickAndOpenLandingPage() {
        handler.post(() -> listener.onAdClicked(this));
    }
}
