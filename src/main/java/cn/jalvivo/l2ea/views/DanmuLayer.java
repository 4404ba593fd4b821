/*
 * Draws time-synced comments (danmus) over a video, fed by a WebSocket into a time-sorted list.
 * requestDanmu connects and merges each binary answer into allDanmus on the UI thread, keeping
 * danmuOffset on the next entry not yet spawned. onDraw reads the clock from the DataSource, turns
 * entries whose time has passed into pooled DanmuItems, and moves each item with the mover chosen
 * by its type. Both onDraw and each answer call currentTime, so setDataSource must come first.
 * resume keeps frames coming at about FRAME per second until pause, and start or seekTo reposition
 * the cursor.
 */
package cn.jalvivo.l2ea.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import cn.jalvivo.l2ea.SettingsActivity;
import cn.jalvivo.l2ea.datas.Danmu;
import cn.jalvivo.l2ea.utils.BufferReader;
import cn.jalvivo.l2ea.utils.Configs;
import cn.jalvivo.l2ea.utils.Tools;

import com.codebutler.android_websockets.WebSocketClient;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DanmuLayer extends RelativeLayout {

  /**
   * Target frames per second. Movers scale their per-frame step by delta*FRAME, so a delta of 1/60
   * s gives exactly one base step, and frames are queued every 1000/60, about 16 ms.
   */
  static final int FRAME = 60;
  /**
   * Danmu.type values. They index processers in this order, and any type past the last one falls
   * back to index 0, right-to-left.
   */
  static final int TYPE_R2L = 0;
  static final int TYPE_L2R = 1;
  static final int TYPE_TOP = 2;
  static final int TYPE_BOTTOM = 3;

  public DanmuLayer(Context context) {
    super(context);
  }

  public DanmuLayer(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DanmuLayer(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }


  /**
   * Supplies playback time in milliseconds. Danmu times are in seconds and are multiplied by 1000
   * before being compared with it.
   */
  public interface DataSource {
    long currentTime();
  }

  /**
   * onReady is posted when an answer arrives while lastRequestTime is still 0; start resets it to
   * 0.
   */
  public interface OnEventListener {
    /**
     * run on ui thread
     */
    void onReady();

    void onInsert(ArrayList<Danmu> danmus);
  }


  /**
   * One strategy per danmu type. reset places a new item and picks its row; process advances it by
   * delta seconds and returns false once the item should leave the screen.
   */
  private interface DanmuProcesser {
    boolean process(DanmuItem item, float delta);
    void reset(DanmuItem item, ArrayList<DanmuItem> displayItems);
  }

  /**
   * Items are reused from cachedItems, so setData rebinds every field from the new danmu and the
   * mover's reset then sets the position.
   */
  private class DanmuItem {
    Paint paint = new Paint();
    int color;
    String code;
    float x, y;
    int line;
    Danmu data;
    float width;
    int type;
    double during;
    DanmuProcesser processer;

    public DanmuItem() {

    }

    public void setData(Danmu danmu) {
      data = danmu;
      this.type = danmu.type;
      int id = danmu.type >= processers.length ? 0 : danmu.type;
      this.processer = processers[id];

      paint.setTextSize(dpToPx(20));
      this.color = danmu.color;
      this.code = danmu.code;
      paint.setColor(color);
      Rect rect = new Rect();
      // Width is measured at the 20 dp text size. The movers use it for the start position, the
      // centring and the scroll speed.
      paint.getTextBounds(danmu.text, 0, danmu.text.length(), rect);
      width = rect.width();
      // reset must run last because it reads width and data. This item is not yet in displayItems,
      // so it does not count against its own row.
      processer.reset(this, displayItems);
    }

    public boolean process(float delta) {
      return processer.process(this, delta);
    }

    public void onDraw(Canvas canvas) {
      if (data != null && data.text != null) {
        // y is the top of the row, but drawText takes a baseline, so one LINE_HEIGHT is added to
        // put the text inside its row.
        canvas.drawText(data.text, x, y + LINE_HEIGHT, paint);
      }
    }
  }


  private DanmuProcesser r2l_processer = new DanmuProcesser() {
    @Override
    public boolean process(DanmuItem item, float delta) {
      // The base step is width*0.01+0.5 px, clamped to 0.5..2. For example, a 100 px item moves
      // 1.5 px per 1/60 s frame, which is 90 px per second; items 150 px or wider move 2 px.
      item.x -= Math.max(Math.min(item.width * .01 + .5, 2), .5) * delta * FRAME;
      // The item stays alive until its right edge has passed the left side.
      return item.x > -item.width;
    }

    @Override
    public void reset(DanmuItem item, ArrayList<DanmuItem> displayItems) {
      final int width = DanmuLayer.this.getWidth();
      int line = checkLine(new LineChecker() {
        @Override
        public boolean check(DanmuItem d) {
          // A right-to-left item holds its row until its tail has fully entered from the right
          // edge.
          return d.type == TYPE_R2L && d.x + d.width > width;
        }
      });

      item.line = line;
      // The item starts just past the right edge.
      item.x = width;
      item.y = line * LINE_HEIGHT;
    }
  };

  private DanmuProcesser l2r_processer = new DanmuProcesser() {
    @Override
    public boolean process(DanmuItem item, float delta) {
      item.x += Math.max(Math.min(item.width * .01 + .5, 2), .5) * delta * FRAME;
      // The item stays alive until its left edge passes the right side.
      return item.x < DanmuLayer.this.getWidth();
    }

    @Override
    public void reset(DanmuItem item, ArrayList<DanmuItem> displayItems) {
      // The item starts fully left of the screen, and it holds its row while its left edge is
      // still off-screen.
      item.x = -item.width;
      int line = checkLine(d -> d.type == TYPE_L2R && d.x < 0);
      item.line = line;
      item.y = line * LINE_HEIGHT;
    }
  };

  private DanmuProcesser top_processer = new DanmuProcesser() {
    @Override
    public boolean process(DanmuItem item, float delta) {
      item.during -= delta;
      return item.during > 0;
    }

    @Override
    public void reset(DanmuItem item, ArrayList<DanmuItem> displayItems) {
      int width = DanmuLayer.this.getWidth();
      // The item is centred horizontally and does not move. Any live top item holds its row until
      // it expires, so top rows fill downward.
      item.x = (width - item.width) / 2f;
      int line = checkLine(d -> d.type == TYPE_TOP);
      item.line = line;
      item.y = line * LINE_HEIGHT;
      // A during of 0 becomes 240 frames, 4 seconds. It counts down by delta, in seconds, each frame.
      item.during = item.data.during == 0 ? 240f / FRAME : item.data.during;
    }
  };

  private DanmuProcesser bottom_processer = new DanmuProcesser() {
    @Override
    public boolean process(DanmuItem item, float delta) {
      item.during -= delta;
      return item.during > 0;
    }

    @Override
    public void reset(DanmuItem item, ArrayList<DanmuItem> displayItems) {
      int width = DanmuLayer.this.getWidth();
      item.x = (width - item.width) / 2f;
      int line = checkLine(d -> d.type == TYPE_BOTTOM);
      item.line = line;
      // Rows count up from the bottom: row 0 has y = height - LINE_HEIGHT, the last full row.
      item.y = getHeight() - (line + 1) * LINE_HEIGHT;
      item.during = item.data.during == 0 ? 240f / FRAME : item.data.during;
    }
  };

  /**
   * This array is declared after the four movers so their fields are already set when it
   * initializes. The index order must match the TYPE_ values.
   */
  DanmuProcesser[] processers = {r2l_processer, l2r_processer, top_processer, bottom_processer};
  /**
   * Row height in px, equal to the text size. Field initializers run after the super constructor,
   * so getContext is available here.
   */
  final int LINE_HEIGHT = dpToPx(20);

  /**
   * Clock value of the previous frame, or the seek target. onDraw's delta is measured from it.
   */
  long lastTime;
  DataSource dataSource;
  WebSocketClient client;
  /**
   * Time value from the last answer. A value of 0 means no answer yet, so the next URL omits lt
   * and the answer fires ready.
   */
  long lastRequestTime = 0;
  ArrayList<Danmu> allDanmus = new ArrayList<>();
  /**
   * Index of the first entry in allDanmus not yet spawned. Entries before it have been shown or
   * skipped.
   */
  int danmuOffset = 0;
  ArrayList<DanmuItem> displayItems = new ArrayList<>();
  /**
   * Pool of finished items, reused by getItem instead of allocating new ones.
   */
  ArrayDeque<DanmuItem> cachedItems = new ArrayDeque<>();
  /**
   * While this is true, a disconnect schedules no further request.
   */
  boolean stoped = true;
  boolean paused = true;
  OnEventListener onEventListener;
  Tools tools;
  String hash;

  /**
   * Rounds to the nearest pixel. For example, 20 dp at density 2.625 is 52.5, which becomes 53.
   */
  int dpToPx(int dp) {
    float density = getContext().getResources().getDisplayMetrics().density;
    return (int) (dp * density + 0.5f);
  }

  private interface LineChecker {
    boolean check(DanmuLayer.DanmuItem d);
  }

  /**
   * Returns the first row with no matching item, otherwise the lowest-indexed row with the fewest.
   * For example, counts [2,1,1] give row 1. If the view is shorter than one row, lineCount is 0
   * and row 0 is returned.
   */
  int checkLine(final LineChecker checker) {

    // 行数
    int lineCount = getHeight() / LINE_HEIGHT;

    int[] lines = new int[lineCount];

    for (int i = 0, t = displayItems.size(); i < t; i++) {
      DanmuItem d = displayItems.get(i);
      if (checker.check(d)) {
        // Items placed while the view was taller can sit on rows beyond the current count; they
        // are ignored.
        if (d.line < lines.length) {
          lines[d.line] += 1;
        }
      }
    }

    int line = 0;
    int last_line_count = 99;
    for (int i = 0, t = lines.length; i < t; i++) {
      int lc = lines[i];

      if (lc == 0) {
        line = i;
        break;
      }

      if (lc < last_line_count) {
        last_line_count = lc;
        line = i;
      }
    }

    return line;
  }

  public void setOnEventListener(OnEventListener onEventListener) {
    this.onEventListener = onEventListener;
  }

  public void setDataSource(DataSource dataSource) {
    this.dataSource = dataSource;
  }

  public void start(String hash, Tools tools) {
    // Starting again, for another video, drops the previous video's requests, danmus and cursor,
    // so the first answer is asked for without lt and fires ready.
    stop();
    allDanmus.clear();
    lastRequestTime = 0;
    seekTo(0);
    this.hash = hash;
    this.tools = tools;
    // From here on, each disconnect of the socket schedules another request 20 s later.
    stoped = false;
    requestDanmu();
  }

  public void stop() {
    stoped = true;
    // the client is cleared once it has disconnected
    if (client != null) {
      client.disconnect();
    }
    // Drops any reconnect that onDisconnect has already queued.
    removeCallbacks(requestRunnable);
  }

  private void ready() {
    if (onEventListener != null) {
      onEventListener.onReady();
    }
  }

  Runnable requestRunnable = new Runnable() {
    @Override
    public void run() {
      requestDanmu();
    }
  };

  /**
   * Builds the socket URL from the backend host, the video hash and the max count, then connects.
   * Answers are merged in onMessage(byte[]), and each disconnect while running leads to a new
   * request.
   */
  void requestDanmu() {
    String ms = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(SettingsActivity.MAX_DANMU_KEY, "10000");
    int max = 10000;

    // A setting that is not a number keeps 10000, and 0 is treated as 10000 too.
    try {
      max = Integer.parseInt(ms);
    } catch (Exception e) {

    }

    if (max == 0) {
      max = 10000;
    }

    String url = Configs.BACKEND_HOST + "/danmus_ws?h=" + hash + "&m=" + max;
    // After the first answer, lt carries that answer's time value.
    if (lastRequestTime != 0) {
      url += "&lt=" + lastRequestTime;
    }

    // An http or https host is switched to ws or wss; any other scheme passes through unchanged.
    if (url.indexOf("https://") == 0) {
      url = url.replace("https://", "wss://");
    } else if (url.indexOf("http://") == 0) {
      url = url.replace("http://", "ws://");
    }

    client = new WebSocketClient(URI.create(url), new WebSocketClient.Listener() {
      @Override
      public void onConnect() {

      }

      @Override
      public void onMessage(String message) {
        // Text frames are only logged.
        Log.i("onMessage", message);
      }

      @Override
      public void onMessage(final byte[] data) {
        // The socket calls this on its own thread; the merge runs on the UI thread, where onDraw and
        // seekTo use allDanmus and danmuOffset.
        if (Looper.myLooper() != Looper.getMainLooper()) {
          post(() -> onMessage(data));
          return;
        }
        BufferReader reader = new BufferReader(data);
        // The first byte selects the message kind. Only 0 is handled; other kinds are read and
        // dropped.
        byte code = reader.readByte();
        switch (code) {
          case 0: {
            // This time value becomes lastRequestTime after the merge.
            long time = reader.readLong();
            long currentTime = dataSource.currentTime();
            ArrayList<Danmu> danmus = new ArrayList<>();
            Danmu.read(reader, danmus);

            // sort
            Collections.sort(danmus, new Comparator<Danmu>() {
              @Override
              public int compare(Danmu o1, Danmu o2) {
                return o1.time > o2.time ? 1 : (o1.time < o2.time ? -1 : 0);
              }
            });

            int off_all = 0;
            int off_new = 0;
            int total_all = allDanmus.size();
            int total_new = danmus.size();

            // Each new entry goes before the first existing entry with a later time, so equal
            // times land after existing ones. An insertion before the cursor moves the cursor up,
            // so it still points at the same unshown entry; one at the cursor whose time (seconds,
            // against currentTime in milliseconds) has passed counts as shown.
            while (off_all < total_all && off_new < total_new) {
              Danmu dn = danmus.get(off_new);
              while (off_all < total_all) {
                Danmu da = allDanmus.get(off_all);
                if (dn.time < da.time) {
                  allDanmus.add(off_all, dn);
                  // For example, with times [1,5,9] and danmuOffset 2 (at 9), a new 3 goes in at
                  // index 1, which is below the cursor. danmuOffset becomes 3 and still points at
                  // 9.
                  if ((off_all == danmuOffset && dn.time * 1000 <= currentTime) || off_all < danmuOffset) {
                    danmuOffset++;
                  }
                  off_all++;
                  total_all++;
                  ++off_new;

                  break;
                } else {
                  ++off_all;
                }
              }
            }

            // New entries later than every existing one, or all of them when the list was empty,
            // are appended. They land at or after danmuOffset, so onDraw spawns any whose time has
            // passed.
            while (off_new < total_new) {
              Danmu danmu = danmus.get(off_new);
              allDanmus.add(danmu);
              ++off_new;
            }

            if (lastRequestTime == 0) {
              // 第一次
              post(new Runnable() {
                @Override
                public void run() {
                  ready();
                }
              });
            }

            lastRequestTime = time;


          } break;
        }
      }

      @Override
      public void onDisconnect(int code, String reason) {
        client = null;
        if (!stoped) {
          // Any disconnect while running queues a new request 20 s later; stop removes it.
          postDelayed(requestRunnable, 20 * 1000);
        }
      }

      @Override
      public void onError(Exception error) {
        Log.i("onError", error.toString());
      }
    }, null);
    client.connect();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    canvas.drawColor(0, PorterDuff.Mode.CLEAR);


    long currentTime = dataSource.currentTime();
    // delta is the number of seconds since the previous frame. For example, going from 1016 ms to
    // 1033 ms gives 0.017.
    float delta = (currentTime - lastTime) / 1000f;

    while (danmuOffset < allDanmus.size()) {
      Danmu danmu = allDanmus.get(danmuOffset);
      // Danmu times are in seconds and are converted here to milliseconds.
      long ti = (long) (danmu.time * 1000);

      // Entries flagged cloud_ban are passed over and never drawn.
      if (danmu.cloud_ban) {
        danmuOffset++;
        continue;
      }

      // The list is sorted, so the first entry still in the future ends the scan.
      if (ti < currentTime) {
        DanmuItem item = getItem();
        item.setData(danmu);
        displayItems.add(item);
        danmuOffset++;
      } else {
        break;
      }
    }

    lastTime = currentTime;

    for (int i = 0, t = displayItems.size(); i < t; i++) {
      DanmuItem item = displayItems.get(i);
      // Items spawned this frame also get the full delta, so they move on their first frame.
      if (item.process(delta)) {
        // draw it
        item.onDraw(canvas);
      } else {
        // remove it

        displayItems.remove(i);
        cachedItems.push(item);
        // Steps back so the element shifted into index i is not skipped.
        --i;
        --t;
      }
    }

    // While not paused, the next frame is queued about 16 ms out. pause just ends this chain after
    // the current frame.
    if (!paused) {
      this.postInvalidateDelayed((long) (1000f / FRAME));
    }
  }

  public void seekTo(long time) {
    // Every on-screen item goes back to the pool.
    for (DanmuItem item: displayItems) {
      cachedItems.push(item);
    }

    displayItems.clear();

    // Milliseconds are floored to whole seconds. If no entry is at or after that time, danmuOffset
    // goes past the last entry. The next frame's delta counts from the new time.
    double dtime = Math.floor(time / 1000.0);
    danmuOffset = allDanmus.size();
    lastTime = time;

    for (int i = 0, t = allDanmus.size(); i < t; i++) {
      Danmu d = allDanmus.get(i);
      // For example, 12345 ms floors to 12, so the cursor lands on the first entry with time 12 or
      // later.
      if (d.time >= dtime) {
        danmuOffset = i;
        break;
      }
    }
  }

  public void resume() {
    if (paused) {
      paused = false;
      // A layout group skips onDraw by default, so drawing is switched on here; postInvalidate
      // then starts the frame chain.
      this.setWillNotDraw(false);
      this.postInvalidate();
    }
  }

  public void pause() {
    if (!paused) {
      paused = true;
    }
  }

  private DanmuItem getItem() {
    // The pool is used last-in, first-out, and a new item is made only when the pool is empty.
    return cachedItems.size() > 0 ? cachedItems.pop() : new DanmuItem();
  }

  /**
   * Shows a danmu at once without adding it to allDanmus, so a seek removes it and it is not shown
   * again.
   */
  public void addTemporary(Danmu danmu) {

    DanmuItem item = getItem();
    item.setData(danmu);
    displayItems.add(item);

  }
}
