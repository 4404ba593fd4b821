/*
 * Builds a list row in code. A 60 dp thumbnail sits at the top left, with a bold one-line title
 * and a two-line description indented to its right. A grey label and a badge image are pinned to
 * the right, and an optional content view sits below. All three constructors run init, so every
 * child exists before any getter is called; callers fill them through the getters. customer stores
 * an arbitrary value of type T with the row.
 */
package cn.jalvivo.l2ea.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ImageCell<T> extends RelativeLayout {
  /**
   * This is the package's own URL-loading ImageView, not the platform one.
   */
  ImageView imageView;
  TextView titleLabel;
  TextView otherLabel;
  TextView descriptionLabel;
  /**
   * The platform ImageView, unlike imageView above.
   */
  android.widget.ImageView newView;
  View contentView;
  private T customer;

  public ImageCell(Context context) {
    super(context);
    init(context);
  }

  public ImageCell(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public ImageCell(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }


  public ImageView getImageView() {
    return imageView;
  }

  public TextView getTitleLabel() {
    return titleLabel;
  }

  public TextView getDescriptionLabel() {
    return descriptionLabel;
  }

  public android.widget.ImageView getNewView() {
    return newView;
  }

  public TextView getOtherLabel() {
    return otherLabel;
  }

  /**
   * Rounds to the nearest pixel, so 10 dp at density 1.5 gives 15.
   */
  int dpToPx(int dp) {
    float density = getContext().getResources().getDisplayMetrics().density;
    return (int) (dp * density + 0.5f);
  }

  private void init(Context context) {
    imageView = new ImageView(context);

    imageView.setBackgroundColor(Color.WHITE);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Elevation exists only from API 21 on. The value is in pixels, not dp.
      imageView.setElevation(6);
    }

    // The base unit for margins: 10 dp.
    int one = dpToPx(10);


    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dpToPx(60), dpToPx(60));
    layoutParams.setMargins(one, one, one, 0);
    imageView.setLayoutParams(layoutParams);
    addView(imageView);

    titleLabel = new TextView(context);
    layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dpToPx(18));
    // The 80 dp left margin is the 10 dp margin plus the 60 dp thumbnail plus a 10 dp gap. The 40
    // dp right margin keeps the title short of the right side, where otherLabel and newView are
    // aligned.
    layoutParams.setMargins(dpToPx(80), one, one * 4, one);
    titleLabel.setGravity(Gravity.TOP);
    titleLabel.setLayoutParams(layoutParams);
    titleLabel.setSingleLine(true);
    titleLabel.setEllipsize(TextUtils.TruncateAt.MIDDLE);
    titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
    titleLabel.getPaint().setFakeBoldText(true);
    titleLabel.setTextColor(Color.rgb(80, 80, 80));
    addView(titleLabel);

    otherLabel = new TextView(context);
    layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dpToPx(18));
    layoutParams.setMargins(one, one, one, one);
    // otherLabel is aligned to the right edge and shares the title's top margin.
    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
    otherLabel.setGravity(Gravity.RIGHT);
    otherLabel.setLayoutParams(layoutParams);
    otherLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
    otherLabel.setTextColor(Color.rgb(170, 170, 170));
    addView(otherLabel);

    descriptionLabel = new TextView(context);
    layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    // The description starts 33 dp down: the title's 10 dp top margin plus its 18 dp height, plus
    // a 5 dp gap.
    layoutParams.setMargins(dpToPx(80), dpToPx(33), dpToPx(10), dpToPx(10));
    descriptionLabel.setGravity(Gravity.TOP);
    descriptionLabel.setLayoutParams(layoutParams);
    descriptionLabel.setLines(2);
    descriptionLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
    descriptionLabel.setEllipsize(TextUtils.TruncateAt.END);
    addView(descriptionLabel);

    newView = new android.widget.ImageView(context);
    layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    layoutParams.setMargins(dpToPx(80), dpToPx(10), dpToPx(10), dpToPx(10));
    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    newView.setLayoutParams(layoutParams);
    addView(newView);

  }

  public T getCustomer() {
    return customer;
  }

  public void setCustomer(T customer) {
    this.customer = customer;
  }

  /**
   * Replaces any previous content view, and null simply removes it. The 80 dp top margin places
   * the view below the thumbnail, which ends at 70 dp.
   */
  public void setContentView(View view) {
    if (this.contentView != null) {
      removeView(contentView);
    }

    this.contentView = view;

    if (view != null) {
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      int one = dpToPx(10);
      layoutParams.setMargins(one, one * 8, one, one);
      contentView.setLayoutParams(layoutParams);
      addView(contentView);
    }
  }
}
