/*
 * Shows a remote image, cropped to fill, over a grey background. setUrl stores the url and headers
 * and schedules runnable 50 ms later. runnable frees the current bitmap, detaches any pending
 * request and starts a GET with extra headers; on completion it decodes the downloaded file into
 * the inner view. When built inside an L2eActivity, the view registers itself so onRelease can
 * drop the scheduled load, the listener and the bitmap.
 */
package cn.jalvivo.l2ea.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import cn.jalvivo.l2ea.L2eActivity;
import cn.jalvivo.l2ea.utils.Request;

import java.util.HashMap;
import java.util.Set;

public class ImageView extends RelativeLayout implements L2eActivity.OnReleaseListener {
  public android.widget.ImageView imageView;
  String url;
  Bitmap bitmap;
  /**
   * The request still loading. Its listener is cleared before a newer request replaces it, so a
   * superseded request no longer reaches this view.
   */
  Request currentRequest;
  Handler handler;
  HashMap<String, String> headers;

  Runnable runnable = new Runnable() {
    @Override
    public void run() {
      if (bitmap != null) {
        // The previous bitmap is recycled before a new load starts, so each view holds at most one
        // decoded image.
        bitmap.recycle();
        bitmap = null;
        imageView.setImageBitmap(null);
      }

      if (currentRequest != null) {
        currentRequest.setListener(null);
        currentRequest = null;
      }

      if (url != null) {

        Request r = Request.get(getContext(), url);
        r.setReadCache(true);

        if (headers != null) {
          Set<String> keys = headers.keySet();
          for (String key : keys) {
            r.addHeader(key, headers.get(key));
          }
        }

        r.setListener(new Request.OnStatusListener() {
          @Override
          public void onProgress(Request request, float progress) {

          }

          @Override
          public void onComplete(final Request request) {
            request.setListener(null);
            currentRequest = null;
            try {
              // decodeFile returns null for an undecodable file, which leaves the view empty.
              bitmap = BitmapFactory.decodeFile(request.getPath());
              imageView.setImageBitmap(bitmap);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }

          @Override
          public void onFailed(Exception e) {
            currentRequest.setListener(null);
            currentRequest = null;
          }

          @Override
          public void onCancel(Request request) {

          }
        });

        currentRequest = r;
        r.start();
      }
    }
  };

  public ImageView(Context context) {
    super(context);
    init(context);
  }

  public ImageView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public ImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  void init(Context context) {
    if (context instanceof L2eActivity) {
      L2eActivity activity = (L2eActivity) context;
      activity.addRelease(this);

    }

    this.setBackgroundColor(Color.rgb(0x88, 0x88, 0x88));
    imageView = new android.widget.ImageView(context);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    imageView.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
    imageView.setLayoutParams(params);
    addView(imageView);
    // new Handler() binds to the looper of the constructing thread, so runnable runs on the thread
    // that built the view.
    handler = new Handler();
  }

  public void setUrl(String url) {
    setUrl(url, null);
  }

  /**
   * A null url clears the image. Setting the same url again is a no-op. The 50 ms delay means that, under
   * rapid changes, only the last url is loaded.
   */
  public void setUrl(String url, HashMap<String, String> headers) {
    if (!TextUtils.equals(url, this.url)) {

      imageView.setImageBitmap(null);
      this.url = url;
      this.headers = headers;
      handler.removeCallbacks(runnable);
      handler.postDelayed(runnable, 50);
    }
  }

  @Override
  public void onRelease() {
    handler.removeCallbacks(runnable);
    if (bitmap != null) {
      bitmap.recycle();
      bitmap = null;
      imageView.setImageBitmap(null);
    }

    if (currentRequest != null) {
      currentRequest.setListener(null);
      currentRequest = null;
    }
  }

  public android.widget.ImageView getImageView() {
    return imageView;


  }
}
