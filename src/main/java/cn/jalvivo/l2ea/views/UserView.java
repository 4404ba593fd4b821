/*
 * A tappable row over a ripple background, with a 32dp avatar on the left and the user's name to
 * its right, both vertically centred. setData keeps the User and copies its avatar URL and name
 * into the two views.
 */
package cn.jalvivo.l2ea.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jalvivo.l2ea.R;
import cn.jalvivo.l2ea.datas.User;

public class UserView extends RelativeLayout {

    ImageView avatarView;
    TextView nameLabel;

    public UserView(Context context) {
        super(context);
        init(context);
    }

    public UserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UserView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Converts dp to pixels through the view's own resources, rounded to the nearest pixel: dp(32)
     * at density 2 gives 64.
     */
    int dp(int v) {
        float density = getResources().getDisplayMetrics().density;
        return (int)(v * density + 0.5f);
    }

    void init(Context context) {

        avatarView = new ImageView(context);
        LayoutParams lp = new LayoutParams(dp(32), dp(32));
        lp.addRule(CENTER_VERTICAL, TRUE);
        avatarView.setLayoutParams(lp);

        addView(avatarView);

        nameLabel = new TextView(context);
        LayoutParams nameLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // A 38dp left margin clears the 32dp avatar with a 6dp gap before the name.
        nameLp.setMargins(dp(38), 0, dp(10), 0);
        nameLp.addRule(CENTER_VERTICAL, TRUE);
        nameLabel.setLayoutParams(nameLp);

        addView(nameLabel);

        setBackground(getResources().getDrawable(R.drawable.ripple));
    }

    User data;

    /**
     * d must be non-null, since its avatar and name fields are read at once.
     */
    public void setData(User d) {
        data = d;

        avatarView.setUrl(d.avatar);
        nameLabel.setText(d.name);
    }
}
