/*
 * A list-row cell built in code, with a bold single-line title on the left and a smaller grey
 * label on the right. Callers set the text of both through the getters. The generic customer field
 * lets a caller attach any item to the cell and read it back later; nothing in the cell reads it.
 */
package cn.jalvivo.l2ea.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TitleCell<T> extends RelativeLayout {

    /**
     * The caller's item of type T; null until setCustomer is called.
     */
    T customer;

    public T getCustomer() {
        return customer;
    }

    public void setCustomer(T customer) {
        this.customer = customer;
    }

    public TitleCell(Context context) {
        super(context);
        init(context);
    }

    public TitleCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TitleCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel: at density 2.75, dp(18) gives
     * (int)(49.5 + 0.5) = 50.
     */
    int dp(int v) {
        float density = getContext().getResources().getDisplayMetrics().density;
        return (int)(v * density + 0.5f);
    }

    TextView titleLabel;
    TextView otherLabel;

    public TextView getTitleLabel() {
        return titleLabel;
    }

    public TextView getOtherLabel() {
        return otherLabel;
    }

    void init(Context context) {

        int padding = dp(10);

        titleLabel = new TextView(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dp(18));
        // Top and bottom margins are 1.5 units, using integer division on pixels: at density 2.75,
        // 28 * 3 / 2 = 42.
        lp.setMargins(padding, padding * 3 / 2, padding, padding * 3 / 2);
        titleLabel.setGravity(Gravity.TOP);
        titleLabel.setLayoutParams(lp);
        titleLabel.setSingleLine(true);
        // A long title is cut in the middle with an ellipsis, so both its start and its end stay
        // visible on one line.
        titleLabel.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        titleLabel.getPaint().setFakeBoldText(true);
        titleLabel.setTextColor(Color.rgb(80, 80, 80));

        addView(titleLabel);

        otherLabel = new TextView(context);
        RelativeLayout.LayoutParams other_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dp(18));
        other_lp.setMargins(padding, padding, padding, padding);
        // Both labels span the full width and overlap; right gravity keeps this label's text at
        // the right edge, and CENTER_VERTICAL centres it in the cell's height.
        other_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        other_lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        otherLabel.setGravity(Gravity.RIGHT);
        otherLabel.setLayoutParams(other_lp);
        otherLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        otherLabel.setTextColor(Color.rgb(170, 170, 170));

        addView(otherLabel);
    }
}
