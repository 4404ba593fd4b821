/*
 * Builds a vertical native-ad card in code, with three rows. The first row holds an icon, a bold
 * title and a star rating, the second receives the ad's primary view, and the third holds
 * description text and a call-to-action button. The card starts invisible and asks InMobi for one
 * native ad at the end of init. When the load succeeds, the card becomes visible and updateData
 * copies the ad's assets into the child views. A tap on the button or on the card opens the ad's
 * landing page, but only once the ad reports itself ready.
 */
package cn.jalvivo.l2ea.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jalvivo.l2ea.R;
import cn.jalvivo.l2ea.utils.Configs;

import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiNative;

public class PauseAD extends LinearLayout {

    // InMobi placement id of the native ad unit
    private static final long PLACEMENT_ID = Configs.PauseADID;

    /**
     * Created and loaded at the end of init; the two click listeners read it only when tapped,
     * after init has returned, and check isReady first.
     */
    InMobiNative nativeAd;

    ImageView iconView;
    TextView titleLabel;
    SimpleRatingBar ratingBar;
    TextView descriptionLabel;
    Button enterButton;

    RelativeLayout row1;
    RelativeLayout row2;
    LinearLayout row3;

    public PauseAD(Context context) {
        super(context);
        init(context);
    }

    public PauseAD(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PauseAD(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel: at density 2.75, dp(10) gives
     * (int)(27.5 + 0.5) = 28.
     */
    int dp(int v) {
        float density = getContext().getResources().getDisplayMetrics().density;
        return (int)(v * density + 0.5f);
    }

    void init(Context context) {

        setBackground(ActivityCompat.getDrawable(context, R.drawable.pause_ad_background));
        setOrientation(LinearLayout.VERTICAL);

        // row 1
        row1 = new RelativeLayout(context);
        // One 10dp unit, reused for the card padding and as the base for the icon size and the
        // child offsets below.
        int padding = dp(10);
        setPadding(padding, padding, padding, padding);

        iconView = new ImageView(context);
        // The icon is a 40dp square (4 units); no layout rules are added, so it sits at the row's
        // top-left.
        RelativeLayout.LayoutParams iconLp = new RelativeLayout.LayoutParams(padding * 4, padding * 4);
        iconLp.setMargins(0, 0, 0, padding);
        iconView.setLayoutParams(iconLp);

        titleLabel = new TextView(context);
        RelativeLayout.LayoutParams titleLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dp(18));
        // The row is a RelativeLayout with no positioning rules, so children overlap unless
        // offset; a 5-unit (50dp) left margin places the title right of the 40dp icon with a 10dp
        // gap.
        titleLp.setMargins(padding * 5, 0, padding, 0);
        titleLabel.getPaint().setFakeBoldText(true);
        titleLabel.setLayoutParams(titleLp);

        RelativeLayout ratingBarHolder = new RelativeLayout(context);
        // Passing a root to inflate attaches the inflated layout to ratingBarHolder, so the bar is
        // fetched as its first child; the cast needs the layout's root to be a SimpleRatingBar.
        LayoutInflater.from(context).inflate(R.layout.ratingbar, ratingBarHolder);
        ratingBar = (SimpleRatingBar) ratingBarHolder.getChildAt(0);
        RelativeLayout.LayoutParams ratingLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The 18dp top margin equals the title's 18dp height, so the stars start just below the
        // title and share its 50dp left offset.
        ratingLp.setMargins(padding * 5, (int)(padding * 1.8f), padding, 0);
        ratingBarHolder.setLayoutParams(ratingLp);

        row1.addView(iconView);
        row1.addView(titleLabel);
        row1.addView(ratingBarHolder);

        addView(row1);

        // row 2
        row2 = new RelativeLayout(context);
        // Stays empty until updateData adds the ad's primary view to it.
        addView(row2);

        // row 3
        row3 = new LinearLayout(context);
        row3.setOrientation(LinearLayout.HORIZONTAL);

        descriptionLabel = new TextView(context);
        LinearLayout.LayoutParams desLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Weight 1 lets the description share the row's width with the wrap_content button beside
        // it.
        desLp.weight = 1;
        descriptionLabel.setLayoutParams(desLp);
        row3.addView(descriptionLabel);

        enterButton = new Button(context);
        LinearLayout.LayoutParams btLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        btLp.setMargins(0, padding, 0, 0);
        enterButton.setLayoutParams(btLp);
        enterButton.setTextColor(ActivityCompat.getColorStateList(context, R.color.ad_button_text));
        enterButton.setBackground(ActivityCompat.getDrawable(context, R.drawable.ad_button));
        row3.addView(enterButton);
        enterButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isReady check makes a tap before the ad is ready do nothing.
                if (nativeAd.isReady())
                    nativeAd.reportAdClickAndOpenLandingPage();
            }
        });

        addView(row3);

        // hidden until an ad has been loaded
        setVisibility(INVISIBLE);

        // Only the load-success callback acts: it shows the card, then fills it. Every other
        // listener method is empty, so a failed load leaves the card invisible.
        nativeAd = new InMobiNative(context, PLACEMENT_ID, new InMobiNative.NativeAdListener() {
            @Override
            public void onAdLoadSucceeded(@NonNull InMobiNative inMobiNative) {
                setVisibility(VISIBLE);
                updateData();
            }

            @Override
            public void onAdLoadFailed(@NonNull InMobiNative inMobiNative, @NonNull InMobiAdRequestStatus inMobiAdRequestStatus) {

            }

            @Override
            public void onAdFullScreenDismissed(InMobiNative inMobiNative) {

            }

            @Override
            public void onAdFullScreenWillDisplay(InMobiNative inMobiNative) {

            }

            @Override
            public void onAdFullScreenDisplayed(InMobiNative inMobiNative) {

            }

            @Override
            public void onUserWillLeaveApplication(InMobiNative inMobiNative) {

            }

            @Override
            public void onAdImpressed(@NonNull InMobiNative inMobiNative) {

            }

            @Override
            public void onAdClicked(@NonNull InMobiNative inMobiNative) {

            }

            @Override
            public void onMediaPlaybackComplete(@NonNull InMobiNative inMobiNative) {

            }

            @Override
            public void onAdStatusChanged(@NonNull InMobiNative inMobiNative) {

            }

            @Override
            public void onUserSkippedMedia(@NonNull InMobiNative inMobiNative) {

            }


        });
        // Loading starts after all child views and the listener exist, so the success callback
        // finds every view it fills.
        nativeAd.load();

        // The whole card is a second click target, with the same readiness check as the button.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (nativeAd.isReady())
                    nativeAd.reportAdClickAndOpenLandingPage();
            }
        });
    }

    /**
     * Reads the loaded ad's assets into the views; within this class it is called only from
     * onAdLoadSucceeded, after the ad has loaded.
     */
    void updateData() {
        // row1
        iconView.setUrl(nativeAd.getAdIconUrl());
        titleLabel.setText(nativeAd.getAdTitle());

        // row2
        View primaryView = nativeAd.getPrimaryViewOfWidth(getContext(), row2, row2, row2.getWidth());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Leaves a 10dp gap between the primary view and row 3.
        lp.setMargins(0, 0, 0, dp(10));
        row2.addView(primaryView, lp);

        // row3
        descriptionLabel.setText(nativeAd.getAdDescription());
        enterButton.setText(nativeAd.getAdCtaText());
        ratingBar.setRating(nativeAd.getAdRating());
    }
}
