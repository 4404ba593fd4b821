/*
 * A video thumbnail card: a 120dp grey image area set from the video's cover URL, with a 48dp
 * gradient strip along the bottom that shows the video name in white. setVideo binds a Video, and
 * setSelected turns the name orange when selected and white otherwise. Tools.dp converts every
 * size from dp to pixels.
 */
package cn.jalvivo.l2ea.views;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.ActivityCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jalvivo.l2ea.R;
import cn.jalvivo.l2ea.datas.Video;
import cn.jalvivo.l2ea.utils.Tools;

public class VideoCard extends RelativeLayout {

    public VideoCard(Context context) {
        super(context);
        init(context);
    }

    public VideoCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    ImageView backgroundView;
    RelativeLayout gradientView;
    TextView textView;
    Video video;

    void init(Context context) {

        backgroundView = new ImageView(context);
        backgroundView.setBackgroundColor(Color.GRAY);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Tools.dp(context, 120));
        backgroundView.setLayoutParams(lp);

        addView(backgroundView);

        gradientView = new RelativeLayout(context);
        RelativeLayout.LayoutParams gradientLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Tools.dp(context, 48));
        // Pins the strip to the card's bottom; it is added after the image, so it draws over the
        // image's lower part.
        gradientLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        gradientView.setLayoutParams(gradientLp);
        gradientView.setBackground(ActivityCompat.getDrawable(context, R.drawable.gradient));
        int padding = Tools.dp(context, 10);
        // Half a unit (5dp) of side padding keeps the text off the strip's edges; the text view
        // has no layout rules, so it sits at the strip's top-left.
        gradientView.setPadding(padding / 2, 0, padding / 2, 0);

        addView(gradientView);

        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        gradientView.addView(textView);

        // Insets the image and the strip 5dp from every edge of the card.
        setPadding(padding / 2, padding / 2, padding / 2, padding / 2);
    }

    public void setVideo(Video video) {
        this.video = video;

        backgroundView.setUrl(video.cover);
        textView.setText(video.name);
    }

    /**
     * Records the flag in this field only; the override does not call super.setSelected, so only
     * the text colour reflects selection.
     */
    boolean selected = false;

    @Override
    public void setSelected(boolean selected) {

        this.selected = selected;

        // Selected uses the orange rgb(255, 188, 44); unselected restores the white set in init.
        if(selected)
            textView.setTextColor(Color.rgb(255, 188, 44));
        else
            textView.setTextColor(Color.WHITE);
    }
}
