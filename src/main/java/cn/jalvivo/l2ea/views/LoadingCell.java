/*
 * A footer row showing one centred line of text that reads either loading or no-more. It starts in
 * STATUS_LOADING, and setStatus changes the text only when the status actually changes. Any value
 * other than STATUS_LOADING shows the no-more text.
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

import cn.jalvivo.l2ea.R;

public class LoadingCell extends RelativeLayout {
  TextView textView;
  public final static int STATUS_LOADING = 1;
  public final static int STATUS_NONE = 2;
  int status = STATUS_LOADING;

  public LoadingCell(Context context) {
    super(context);
    init(context);
  }

  public LoadingCell(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public LoadingCell(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  /**
   * Rounds to the nearest pixel, so 28 dp at density 2 gives 56.
   */
  int dpToPx(int dp) {
    float density = getContext().getResources().getDisplayMetrics().density;
    return (int) (dp * density + 0.5f);
  }

  private void init(Context context) {
    textView = new TextView(context);
    int one = dpToPx(10);
    // The text is 28 dp tall with 10 dp margins on every side, which makes a 48 dp row.
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dpToPx(28));
    layoutParams.setMargins(one, one, one, one);
    textView.setGravity(Gravity.CENTER);
    textView.setLayoutParams(layoutParams);
    textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
    textView.setTextColor(Color.rgb(80, 80, 80));
    addView(textView);
    // The text is set here to match the initial status, because setStatus skips updates when the
    // value is unchanged.
    textView.setText(R.string.loading);
    status = STATUS_LOADING;
  }


  public void setStatus(int status) {
    if (this.status != status) {
      this.status = status;

      if (status == STATUS_LOADING) {
        textView.setText(R.string.loading);
      } else {
        textView.setText(R.string.no_more);
      }
    }
  }

  public int getStatus() {
    return status;
  }
}
