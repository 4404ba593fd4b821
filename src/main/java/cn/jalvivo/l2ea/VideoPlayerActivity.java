package cn.jalvivo.l2ea;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalvivo.l2ea.datas.Danmu;
import cn.jalvivo.l2ea.datas.Video;
import cn.jalvivo.l2ea.source.BlockDataSource;
import cn.jalvivo.l2ea.source.BlocksManager;
import cn.jalvivo.l2ea.source.MC;
import cn.jalvivo.l2ea.utils.Configs;
import cn.jalvivo.l2ea.utils.Tools;
import cn.jalvivo.l2ea.views.DanmuLayer;
import cn.jalvivo.l2ea.views.VideoCard;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves block requests for the player's data source and listens to the player's video and
 * playback events.
 */
public class VideoPlayerActivity extends L2eActivity
  implements BlockDataSource.SourceService, VideoListener, Player.EventListener
{
  RelativeLayout coverView;
  Toolbar navBar;
  RelativeLayout controlBar;
  View progressCoverBar;
  ImageButton pauseButton;
  ImageButton bigPauseButton;
  RelativeLayout progressBar;
  ImageView progressHandler;
  RelativeLayout layersView;
  RelativeLayout danmuCover;
  AVLoadingIndicatorView loadingView;
  Button danmuSendButton;
  EditText danmuInput;
  DanmuLayer danmuLayer;
  ImageView failedImage;
  /**
   * Shown while playback is paused and hidden while it plays, as set in onPlayerStateChanged.
   */
  RelativeLayout adContainer;
  LinearLayout otherVideosContainer;
  ImageButton otherVideosClose;
  RecyclerView otherVideos;
  TextView description;
  TextView otherTitle;
  RecyclerView.Adapter othersAdapter;

  /**
   * Snapshot of the play state taken by releaseVideo and used once by initializeVideo, which then
   * sets it back to null.
   */
  private class ResumeData
  {
    boolean paused;
    long position;
  }

  /**
   * Current video; its hash is used for service enter/leave, danmu loading, saving and the
   * selected card in the related grid.
   */
  Video data;
  /**
   * Backs the related-video grid; it is cleared on each play and refilled by the related-list
   * response.
   */
  ArrayList<Video> others = new ArrayList<>();

  /**
   * While true, updateTime leaves the progress handle where the finger put it.
   */
  boolean draggingProgress = false;
  /**
   * Total duration in milliseconds, read in onTimelineChanged; it stays 0 until a seekable
   * timeline arrives.
   */
  long totalDuring;
  TextView videoTime;

  ValueAnimator navAnimator;
  ValueAnimator controlAnimator;

  /**
   * Block callbacks that are still wanted, touched only on the Tools handler; a finished block is
   * delivered only while its callback is still listed here.
   */
  ArrayList<BlockDataSource.OnComplete> cbList = new ArrayList<>();

  /**
   * Starts true because the controls are visible when the layout first appears.
   */
  private boolean controllerShowing = true;

  /**
   * Null until the service connects and again after it disconnects; play prepares the player only
   * when this is set.
   */
  IResourcesService resourcesService;
  ServiceConnection connection;
  /**
   * Acquired in onResume and released in onPause, so the two calls stay paired.
   */
  PowerManager.WakeLock wakeLock;
  /**
   * Shared by showDanmuSender and missDanmuSender so that each can cancel the other's slide before
   * starting its own.
   */
  ValueAnimator danmuAnimator;
  /**
   * Reposts itself every 1000 ms until it is removed when playback pauses or the player is
   * released.
   */
  Runnable timerRunnable = new Runnable()
  {
    public void run()
    {
      VideoPlayerActivity.this.updateTime();
      VideoPlayerActivity.this.getTools().getHandler().postDelayed(VideoPlayerActivity.this.timerRunnable, 1000L);
    }
  };

  /**
   * Scheduled by disappearControl and cancelled by cancelDisappear; it hides the controls when it
   * fires.
   */
  Runnable disappearRunnable = new Runnable()
  {
    public void run()
    {
      VideoPlayerActivity.this.missController();
    }
  };

  SimpleExoPlayer player;
  ResumeData resumeData;

  /**
   * Number of readiness signals still awaited. At 0 the video is ready, and only then do taps on
   * the cover toggle the controls.
   */
  int readyStatus = 0;
  /**
   * Guards showDanmuSender and missDanmuSender against running twice in a row.
   */
  boolean senderDisplay = false;
  /**
   * Play state saved when the danmu sender opens, so missDanmuSender can restore it.
   */
  boolean oldPlayWhenReady;

  /**
   * The order matters: the player must exist before the PlayerView is attached, and every view
   * must be looked up before the listeners or the final play call use it.
   */
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.activity_video_player);

    makePlay();
    PlayerView playerView = findViewById(R.id.simpleExoPlayerView);
    playerView.setPlayer(this.player);
    playerView.setUseController(false);

    // Binding is asynchronous, so resourcesService is still null when play runs later in this
    // method; onConnected repeats play once the service is available.
    bindRemoteService();
    BlockDataSource.sourceService = this;

    this.coverView = findViewById(R.id.coverView);
    this.navBar = findViewById(R.id.navBar);
    this.controlBar = findViewById(R.id.controlBar);
    // An empty listener makes the bar clickable, so taps on it are consumed instead of passing to
    // views beneath it.
    this.controlBar.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
      }
    });
    setSupportActionBar(this.navBar);

    this.coverView.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // Taps are ignored while the video is still loading (readyStatus above 0).
        if (VideoPlayerActivity.this.readyStatus == 0)
        {
          if (VideoPlayerActivity.this.controllerShowing)
            VideoPlayerActivity.this.missController();
          else
            VideoPlayerActivity.this.displayController();
        }
      }
    });
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    this.navBar.setNavigationOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // Stops the danmu layer before the activity finishes.
        VideoPlayerActivity.this.danmuLayer.stop();
        VideoPlayerActivity.this.finish();
      }
    });

    this.layersView = findViewById(R.id.layersView);
    this.loadingView = findViewById(R.id.loadingView);
    this.pauseButton = findViewById(R.id.pauseButton);
    this.bigPauseButton = findViewById(R.id.bigPauseButton);
    this.videoTime = findViewById(R.id.videoTime);
    this.progressBar = findViewById(R.id.progressBar);
    this.progressHandler = findViewById(R.id.progressHandler);
    this.progressCoverBar = findViewById(R.id.progressCoverBar);
    this.danmuCover = findViewById(R.id.danmuCover);
    this.danmuSendButton = findViewById(R.id.danmuSendButton);
    this.danmuInput = findViewById(R.id.danmuInput);
    this.danmuLayer = findViewById(R.id.danmuLayer);
    this.failedImage = findViewById(R.id.failedImage);
    this.adContainer = findViewById(R.id.adContainer);

    this.otherVideosContainer = findViewById(R.id.otherVideosContainer);
    this.otherVideosClose = findViewById(R.id.otherVideosClose);
    this.otherVideos = findViewById(R.id.otherVideos);
    this.description = findViewById(R.id.description);
    this.otherTitle = findViewById(R.id.otherTitle);

    // Gives the danmu layer the player position, or 0 while the player is released between onStop
    // and onStart.
    this.danmuLayer.setDataSource(new DanmuLayer.DataSource()
    {
      public long currentTime() {
        return player != null ? player.getCurrentPosition() : 0L;
      }
    });
    this.danmuLayer.setOnEventListener(new DanmuLayer.OnEventListener()
    {
      // One of the two readiness signals that checkReady counts down; the other is the first
      // rendered frame.
      public void onReady() {
        VideoPlayerActivity.this.checkReady();
      }

      public void onInsert(ArrayList<Danmu> arr)
      {
      }
    });
    View.OnClickListener pauseListener = new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // Toggles only while the controls are visible, so a tap on the fading or hidden big button
        // does nothing.
        if (VideoPlayerActivity.this.controllerShowing)
          if (player.getPlayWhenReady())
            player.setPlayWhenReady(false);
          else
            player.setPlayWhenReady(true);
      }
    };
    this.pauseButton.setOnClickListener(pauseListener);
    this.bigPauseButton.setOnClickListener(pauseListener);

    // Returns true for every event so that the bar keeps receiving the move and up events of a
    // drag.
    this.progressBar.setOnTouchListener(new View.OnTouchListener()
    {
      public boolean onTouch(View v, MotionEvent e)
      {
        int maxw;
        float p;
        switch (e.getAction())
        {
        case MotionEvent.ACTION_DOWN:
          VideoPlayerActivity.this.draggingProgress = true;
          VideoPlayerActivity.this.cancelDisappear();
          break;
        // Maps the finger x to a fraction of the handle's travel. Example: a 500 px bar with a 20
        // px handle gives maxw 480, so a release at x 240 gives p 0.5, and with totalDuring 120000
        // the player seeks to 60000 ms.
        case MotionEvent.ACTION_UP:
          maxw = progressBar.getWidth() - progressHandler.getWidth();
          p = Math.max(Math.min(e.getX() / maxw, 1.0F), 0.0F);
          player.seekTo((long)(totalDuring * p));
          VideoPlayerActivity.this.updateTime();
        // ACTION_UP falls through to here, so both release and cancel end the drag and restart the
        // 5 s auto-hide while playing.
        case MotionEvent.ACTION_CANCEL:
          VideoPlayerActivity.this.draggingProgress = false;
          if (VideoPlayerActivity.this.player.getPlayWhenReady())
            VideoPlayerActivity.this.disappearControl(5000L);
          break;
        case MotionEvent.ACTION_MOVE:
          if (VideoPlayerActivity.this.draggingProgress)
          {
            maxw = progressBar.getWidth() - progressHandler.getWidth();
            p = Math.max(Math.min(e.getX() / maxw, 1.0F), 0.0F);
            // During a drag only the handle moves; the seek happens on release.
            progressHandler.setX(maxw * p);
          }
          break;
        }

        return true;
      }
    });
    this.danmuCover.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        VideoPlayerActivity.this.missDanmuSender();
      }
    });

    this.danmuSendButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        VideoPlayerActivity.this.sendDanmu();
      }
    });
    this.otherVideosClose.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        VideoPlayerActivity.this.otherVideosContainer.setVisibility(View.GONE);
      }
    });
    // Four-column vertical grid of related videos.
    this.otherVideos.setLayoutManager(new GridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false));
    this.othersAdapter = new RecyclerView.Adapter()
    {
      public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
      {
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(new VideoCard(VideoPlayerActivity.this))
        {
          public String toString()
          {
            return super.toString();
          }
        };
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
            // The position is read at click time, so it reflects the card's current binding rather
            // than the position it had when the holder was created.
            VideoPlayerActivity.this.onOtherClicked(holder.getAdapterPosition());
          }
        });
        return holder;
      }

      public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
      {
        VideoCard videoCard = (VideoCard)holder.itemView;
        Video v = VideoPlayerActivity.this.others.get(position);
        videoCard.setVideo(v);
        // Highlights the card of the video now playing.
        videoCard.setSelected(v.hash.equals(VideoPlayerActivity.this.data.hash));
      }

      public int getItemCount()
      {
        return VideoPlayerActivity.this.others.size();
      }
    };
    this.otherVideos.setAdapter(this.othersAdapter);

    PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
    // FULL_WAKE_LOCK keeps the screen and keyboard lit while held, between onResume and onPause.
    this.wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");

    Intent intent = getIntent();
    Bundle bundle;
    // Without extras nothing plays and readyStatus stays 0.
    if (intent != null) {
      bundle = intent.getExtras();
      if (bundle != null) {
        // playback starts once both the first frame and the danmu layer are ready
        this.readyStatus = 2;
        play(new Video(bundle));
        this.danmuLayer.start(this.data.hash, getTools());
      }
    }
  }

  /**
   * A click on the video already playing is ignored. Otherwise the loading layer comes back, the
   * controls and the list are hidden, and the new video and its danmus start.
   */
  void onOtherClicked(int position) {
    Video v = this.others.get(position);
    if (!v.hash.equals(this.data.hash)) {
      this.bigPauseButton.setVisibility(View.GONE);
      this.layersView.setVisibility(View.VISIBLE);
      this.loadingView.show();
      missController();
      this.otherVideosContainer.setVisibility(View.GONE);
      // The loading layer fades again once the new video's first frame and danmus are in.
      this.readyStatus = 2;
      play(v);
      this.danmuLayer.start(v.hash, getTools());
    }
  }
  /**
   * Creates a fresh player with adaptive track selection and registers this activity for its video
   * and playback events. It is called again by initializeVideo after a release.
   */
  private void makePlay() {
    TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(new DefaultBandwidthMeter());
    TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
    LoadControl loadControl = new DefaultLoadControl();
    this.player = ExoPlayerFactory.newSimpleInstance(this, trackSelector, loadControl);
    this.player.addVideoListener(this);
    this.player.addListener(this);
  }

  /**
   * Binds ResourcesService by class name within this package; onConnected receives the proxy.
   */
  private void bindRemoteService()
  {
    Intent intent = new Intent();
    intent.setClassName(this, ResourcesService.class.getName());
    this.connection = new ServiceConnection() {
      public void onServiceConnected(ComponentName name, IBinder service) {
        VideoPlayerActivity.this.onConnected(IResourcesService.Stub.asInterface(service));
      }

      public void onServiceDisconnected(ComponentName name) {
        VideoPlayerActivity.this.resourcesService = null;
      }
    };
    bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
  }

  /**
   * When a video was chosen before the connection existed, play had skipped preparing the player,
   * so it runs again here now that blocks can be fetched.
   */
  void onConnected(IResourcesService rs) {
    this.resourcesService = rs;
    if (this.data != null)
      try {
        this.resourcesService.enter(this.data.hash);
        play(this.data);
      } catch (RemoteException e) {
        e.printStackTrace();
      }
  }

  void play(Video v)
  {
    if (v.hash != null) {
      Video old = this.data;
      this.data = v;
      if (this.resourcesService != null) {
        try {
          // leave is skipped when replaying the same hash, so a replay does not drop the video the
          // service is holding.
          if ((old != null) && (!old.hash.equals(this.data.hash)))
            this.resourcesService.leave(old.hash);
          this.resourcesService.enter(this.data.hash);
        } catch (RemoteException e) {
          e.printStackTrace();
        }

        DataSource.Factory dataSourceFactory = new BlockDataSource.Factory(this);
        ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // The hash is the URI host, which BlockDataSource uses to fetch blocks through request.
        String url = "hash://" + v.hash;
        ExtractorMediaSource videoSource = new ExtractorMediaSource(Uri.parse(url), dataSourceFactory, extractorsFactory, null, null);
        this.player.prepare(videoSource);
      }
      getTools().requestApi(Configs.BACKEND_HOST + "/videos/info?h=" + v.hash, new Tools.OnApiRequestComplete()
      {
        public void run(JSONObject obj, Exception error) {
          Log.i("Request Video", String.valueOf(obj));
        }
      });
    }

    // This runs even when the hash is null, so the UI shows v while data still holds the previous
    // video.
    this.description.setText("视频简介: " + v.des);
    this.otherTitle.setText(v.name);
    this.navBar.setTitle(v.name);
    // Empties the grid at once so the previous video's related list is not shown while the new
    // request is pending.
    this.others.clear();
    this.othersAdapter.notifyDataSetChanged();
    // related videos are looked up by the first tag starting with '@'
    for (String tag : v.tags.split(","))
      if (tag.length() > 0 && tag.charAt(0) == '@')
      {
        try
        {
          String url = Configs.BACKEND_HOST + "/videos?p=0&t=n" + "&k=" + URLEncoder.encode(tag.substring(1), "utf-8");
          getTools().requestApi(url, new Tools.OnApiRequestComplete()
          {
            public void run(JSONObject obj, Exception error)
            {
              // On error the grid stays empty, because it was cleared before the request.
              if (error == null)
                try {
                  JSONArray arr = obj.getJSONArray("result");
                  VideoPlayerActivity.this.others.clear();
                  int t = arr.length();
                  for (int i = 0; i < t; i++) {
                    VideoPlayerActivity.this.others.add(new Video(arr.getJSONObject(i)));
                  }
                  VideoPlayerActivity.this.othersAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                  e.printStackTrace();
                }
            }
          });
        }
        catch (UnsupportedEncodingException e)
        {
          e.printStackTrace();
        }

        return;
      }
  }

  /**
   * Id 2 opens the related videos and id 1 opens the danmu sender, both always shown as icons; id
   * 3 saves the video and goes to the overflow menu.
   */
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuItem item = menu.add(Menu.NONE, 2, Menu.NONE, "相关视频");
    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    item.setIcon(R.drawable.ic_apps_white_24dp);
    item = menu.add(Menu.NONE, 1, Menu.NONE, "发送弹幕");
    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    item.setIcon(R.drawable.ic_border_color_white_24dp);
    menu.add(Menu.NONE, 3, Menu.NONE, "保存视频");
    return true;
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    boolean ret = true;
    if (item.getItemId() == 1)
      showDanmuSender();
    else if (item.getItemId() == 2) {
      this.otherVideosContainer.setVisibility(View.VISIBLE);
      // Playback pauses while the related list covers the screen.
      this.player.setPlayWhenReady(false);
    } else if (item.getItemId() == 3) {
      saveVideo();
    } else {
      ret = false;
    }
    return ret;
  }

  /**
   * Joins the video's local block files in index order into one "<name>.mp4" in the public
   * Documents folder.
   */
  private void saveVideo() {
    int REQUEST_EXTERNAL_STORAGE = 1;
    String[] PERMISSIONS_STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
    int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permission != PackageManager.PERMISSION_GRANTED) {
      // Without write permission it only asks for it; the user must choose save again once it is
      // granted.
      ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
    } else {
      File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
      if (!dir.exists()) {
        dir.mkdirs();
      }
      File outfile = new File(dir.toString() + "/" + this.data.name + ".mp4");
      try {
        // The canonical path must lie directly under the Documents folder, so a name containing
        // ".." or separators that would leave it is rejected with an IOException.
        if (!outfile.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
          throw new IOException("Invalid file name: " + this.data.name);
        }
        FileOutputStream out = new FileOutputStream(outfile);
        // The block count is the part of the hash after its first 32 characters and an optional
        // 'g'. For example, 32 characters followed by "g12" gives blocks 0 to 11. A shorter hash or
        // a non-numeric suffix throws here.
        boolean g = this.data.hash.charAt(32) == 'g';
        int count = Integer.parseInt(this.data.hash.substring(g ? 33 : 32));
        byte[] buffer = new byte[5120];
        // Blocks are read from BlocksManager.blocksFolder/<hash>/ under the file name MC.encrypt
        // gives for each index, and appended through a 5120-byte buffer.
        for (int i = 0; i < count; i++) {
          String filename = MC.encrypt(this.data.hash, i);
          File file = new File(BlocksManager.blocksFolder + "/" + this.data.hash + "/" + filename);
          FileInputStream in = new FileInputStream(file);
          // A version 'g' block file starts with the 16-byte MD5 of its content.
          if (g)
            in.skip(16);
          while (true) {
            int readed = in.read(buffer);
            if (readed == -1) break;
            out.write(buffer, 0, readed);
          }

          in.close();
        }

        out.close();
        Toast.makeText(this, "Save:" + outfile.toString(), Toast.LENGTH_LONG).show(); } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Tears down in this order: release the player, leave the hash in the service, unbind, and clear
   * the static source so no later block read routes to this activity.
   */
  protected void onDestroy()
  {
    super.onDestroy();
    if (this.player != null) {
      this.player.release();
    }

    try
    {
      // The catch also covers a null service or null data, for example when the service never
      // connected.
      this.resourcesService.leave(this.data.hash);
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (this.connection != null) {
      unbindService(this.connection);
    }
    BlockDataSource.sourceService = null;
  }

  /**
   * Runs on the Tools handler: asks the service to wait for block idx of hash and records cb as
   * pending. When the service reports the block, the completion is posted back to the same handler
   * and delivered only if cancel has not removed cb by then.
   */
  public void request(final String hash, final int idx, final BlockDataSource.OnComplete cb)
  {
    getTools().getHandler().post(new Runnable()
    {
      public void run() {
        // When the service is not connected the request is dropped and cb is never called.
        if (VideoPlayerActivity.this.resourcesService != null)
          try {
            VideoPlayerActivity.this.resourcesService.waitFor(hash, idx, new IResourcesCallback.Stub()
            {
              public void onBlockComplete(final String hash, final int idx)
                throws RemoteException
              {
                VideoPlayerActivity.this.getTools().getHandler().post(new Runnable()
                {
                  public void run() {
                    // Drops the completion if cancel already removed the callback, or if it has
                    // already been delivered.
                    if (!VideoPlayerActivity.this.cbList.contains(cb)) return;
                    cb.onComplete(hash, idx);
                    VideoPlayerActivity.this.cbList.remove(cb);
                  }
                });
              }
            });
            // The add comes after waitFor, yet it is in place before any completion runs: the
            // completion is posted to this same handler and can only run after this runnable ends.
            VideoPlayerActivity.this.cbList.add(cb);
          } catch (RemoteException e) {
            e.printStackTrace();
          }
      }
    });
  }

  /**
   * Posted to the same handler as request, so removals keep their order relative to the requests
   * and completions.
   */
  public void cancel(final BlockDataSource.OnComplete cb)
  {
    getTools().getHandler().post(new Runnable() {
      public void run() {
        VideoPlayerActivity.this.cbList.remove(cb);
      }
    });
  }

  public void unregisterReceiver(BroadcastReceiver receiver)
  {
    super.unregisterReceiver(receiver);
  }

  /**
   * Slides the nav bar and the control bar back to translation 0 over 300 ms, fades the big pause
   * button in, and restarts the 5 s auto-hide if the player is set to play.
   */
  private void displayController()
  {
    if (!this.controllerShowing) {
      // The bar height is cached on first use, when the bar has already been laid out.
      if (this.controlHeight == 0) {
        this.controlHeight = this.controlBar.getHeight();
        this.controlTop = this.controlBar.getTop();
      }
      if ((this.navAnimator != null) && (this.navAnimator.isRunning())) {
        this.navAnimator.cancel();
      }
      // Each animation starts from the bar's current translation, so a reversal in mid-slide
      // continues smoothly after the old animator is cancelled.
      this.navAnimator = ValueAnimator.ofFloat(this.navBar.getTranslationY(), 0.0F);
      this.navAnimator.setDuration(300L);
      this.navAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
      {
        public void onAnimationUpdate(ValueAnimator animation) {
          VideoPlayerActivity.this.navBar.setTranslationY((float) animation.getAnimatedValue());
        }
      });
      this.navAnimator.start();
      if ((this.controlAnimator != null) && (this.controlAnimator.isRunning())) {
        this.controlAnimator.cancel();
      }
      this.controlAnimator = ValueAnimator.ofFloat(this.controlBar.getTranslationY(), 0.0F);
      this.controlAnimator.setDuration(300L);
      this.controlAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
      {
        public void onAnimationUpdate(ValueAnimator animation) {
          VideoPlayerActivity.this.controlBar.setTranslationY((float) animation.getAnimatedValue());
        }
      });
      this.controlAnimator.start();
      AlphaAnimation aanim = new AlphaAnimation(0.0F, 1.0F);
      aanim.setDuration(300L);
      aanim.setFillAfter(true);
      this.bigPauseButton.startAnimation(aanim);

      this.controllerShowing = true;
      this.bigPauseButton.setVisibility(View.VISIBLE);
      this.bigPauseButton.setEnabled(true);
      this.navBar.setEnabled(true);
      this.controlBar.setEnabled(true);
      if (this.player.getPlayWhenReady())
        disappearControl(5000L);
    }
  }

  /**
   * Slides the nav bar up and the control bar down by controlHeight over 300 ms, fades the big
   * pause button out and cancels any pending auto-hide.
   */
  private void missController()
  {
    if (this.controllerShowing) {
      if (this.controlHeight == 0) {
        this.controlHeight = this.controlBar.getHeight();
      }
      if ((this.navAnimator != null) && (this.navAnimator.isRunning())) {
        this.navAnimator.cancel();
      }
      // The nav bar moves by the control bar's height rather than its own.
      this.navAnimator = ValueAnimator.ofFloat(this.navBar.getTranslationY(), -this.controlHeight);
      this.navAnimator.setDuration(300L);
      this.navAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
      {
        public void onAnimationUpdate(ValueAnimator animation) {
          VideoPlayerActivity.this.navBar.setTranslationY((float) animation.getAnimatedValue());
        }
      });
      this.navAnimator.start();
      if ((this.controlAnimator != null) && (this.controlAnimator.isRunning())) {
        this.controlAnimator.cancel();
      }
      this.controlAnimator = ValueAnimator.ofFloat(this.controlBar.getTranslationY(), this.controlHeight);
      this.controlAnimator.setDuration(300L);
      this.controlAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
      {
        public void onAnimationUpdate(ValueAnimator animation) {
          VideoPlayerActivity.this.controlBar.setTranslationY((float) animation.getAnimatedValue());
        }
      });
      this.controlAnimator.start();
      AlphaAnimation aanim = new AlphaAnimation(1.0F, 0.0F);
      aanim.setDuration(300L);
      aanim.setFillAfter(true);
      aanim.setAnimationListener(new Animation.AnimationListener()
      {
        public void onAnimationStart(Animation animation)
        {
        }

        public void onAnimationEnd(Animation animation)
        {
          // The button becomes GONE only after the fade ends, so the fade stays visible.
          VideoPlayerActivity.this.bigPauseButton.setVisibility(View.GONE);
        }

        public void onAnimationRepeat(Animation animation)
        {
        }
      });
      this.bigPauseButton.startAnimation(aanim);

      this.controllerShowing = false;
      this.bigPauseButton.setEnabled(false);
      this.navBar.setEnabled(false);
      this.controlBar.setEnabled(false);
      cancelDisappear();
    }
  }

  public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio)
  {
  }

  /**
   * One of the two readiness signals counted down by checkReady.
   */
  public void onRenderedFirstFrame() {
    checkReady();
  }

  /**
   * Control bar height cached by displayController and missController; 0 means it has not been
   * measured yet.
   */
  private int controlHeight;
  private int controlTop;
  /**
   * Reads the duration only when the first window is seekable; otherwise totalDuring keeps its
   * previous value.
   */
  public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
    if (timeline.getPeriodCount() > 0) {
      Timeline.Window window = new Timeline.Window();
      if (timeline.getWindow(0, window).isSeekable)
      {
        Timeline.Period period = new Timeline.Period();
        this.totalDuring = timeline.getPeriod(0, period).getDurationMs();
        updateTime();
      }
    }
  }

  public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections)
  {
  }

  public void onLoadingChanged(boolean isLoading)
  {
  }

  private void cancelDisappear() {
    getTools().getHandler().removeCallbacks(this.disappearRunnable);
  }

  /**
   * Cancels first, so only one hide is ever pending, counted from the latest call.
   */
  private void disappearControl(long time) {
    cancelDisappear();
    getTools().getHandler().postDelayed(this.disappearRunnable, time);
  }

  /**
   * While the player is set to play, it starts the 1 s timer, schedules the auto-hide and hides
   * the ad container. While paused, it stops both and shows the container.
   */
  public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    if (playWhenReady) {
      getTools().getHandler().postDelayed(this.timerRunnable, 1000L);
      if (this.controllerShowing)
        disappearControl(5000L);
      this.pauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_white_24dp));
      this.bigPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_circle_filled_white_48dp));
      this.adContainer.setVisibility(View.GONE);
    } else {
      getTools().getHandler().removeCallbacks(this.timerRunnable);
      cancelDisappear();
      this.pauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_white_24dp));
      this.bigPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_circle_filled_white_48dp));
      this.adContainer.setVisibility(View.VISIBLE);
    }
  }

  public void onRepeatModeChanged(int repeatMode)
  {
  }

  public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled)
  {
  }

  /**
   * Shows the failure image and stops the spinner; the loading layer is left in place.
   */
  public void onPlayerError(ExoPlaybackException error) {
    this.failedImage.setVisibility(View.VISIBLE);
    this.loadingView.hide();
    error.printStackTrace();
  }

  public void onPositionDiscontinuity(int reason)
  {
  }

  public void onPlaybackParametersChanged(PlaybackParameters playbackParameters)
  {
  }

  /**
   * Keeps the danmu layer in step after every seek, from the progress bar or from initializeVideo.
   */
  public void onSeekProcessed()
  {
    this.danmuLayer.seekTo(this.player.getCurrentPosition());
  }

  /**
   * Formats milliseconds as mm:ss; for example 125000 gives t 125, so "02:05". Minutes are not
   * wrapped into hours.
   */
  private String timeString(long time) {
    long t = time / 1000L;
    long min = t / 60L;
    long sec = t % 60L;
    return String.format("%02d:%02d", min, sec);
  }
  /**
   * Updates the time label, the handle and the filled cover bar. Example: at 30000 of 120000 ms, p
   * is 0.25, so with maxw 480 the handle sits at x 120 and the cover bar is 120 px wide.
   */
  private void updateTime() {
    this.videoTime.setText(timeString(this.player.getCurrentPosition()) + "/" + timeString(this.totalDuring));
    int maxw = this.progressBar.getWidth() - this.progressHandler.getWidth();
    float p = Math.max(Math.min((float)this.player.getCurrentPosition() / this.totalDuring, 1.0F), 0.0F);
    if (!this.draggingProgress)
      this.progressHandler.setX(maxw * p);
    this.progressCoverBar.getLayoutParams().width = (int)(maxw * p);
  }

  /**
   * Saves play state and position, then releases the player and nulls it; the null is what lets
   * onStart and onResume know they must rebuild it.
   */
  private void releaseVideo()
  {
    this.resumeData = new ResumeData();
    this.resumeData.paused = (!this.player.getPlayWhenReady());
    this.resumeData.position = this.player.getCurrentPosition();
    this.player.release();
    this.player = null;
    getTools().getHandler().removeCallbacks(this.timerRunnable);
  }

  /**
   * Does nothing unless releaseVideo ran first. It rebuilds the player, prepares the current video
   * again, then restores the play state and the position.
   */
  private void initializeVideo()
  {
    if (this.resumeData != null) {
      makePlay();
      PlayerView playerView = findViewById(R.id.simpleExoPlayerView);
      playerView.setPlayer(this.player);
      if (this.data != null)
        play(this.data);
      this.player.setPlayWhenReady(!this.resumeData.paused);
      // The seek comes after play, so it applies to the source that has just been prepared.
      this.player.seekTo(this.resumeData.position);
      this.resumeData = null;
    }
  }

  protected void onResume()
  {
    super.onResume();
    this.wakeLock.acquire();
    // The null check means only the first of onStart and onResume rebuilds the player; on API 23
    // and below the player is kept across pause and stop.
    if ((Util.SDK_INT > 23) && (this.player == null))
      initializeVideo();
  }

  protected void onStart()
  {
    super.onStart();
    if ((Util.SDK_INT > 23) && (this.player == null))
      initializeVideo();
  }

  protected void onPause()
  {
    super.onPause();
    // Releases the wake lock acquired in onResume.
    this.wakeLock.release();
    // Whichever of onPause and onStop runs first releases the player; the second sees null and
    // skips.
    if ((Util.SDK_INT > 23) && (this.player != null))
      releaseVideo();
  }

  protected void onStop()
  {
    super.onStop();
    if ((Util.SDK_INT > 23) && (this.player != null))
      releaseVideo();
  }

  /**
   * Replays the saved video, which also prepares the player and reloads the related list.
   */
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    Bundle video = savedInstanceState.getBundle("video");
    if (video != null) {
      this.data = new Video(video);
      play(this.data);
    }
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Saves the current video as a bundle under "video" for onRestoreInstanceState.
   */
  protected void onSaveInstanceState(Bundle outState)
  {
    if (this.data != null) {
      outState.putBundle("video", this.data.getBundle());
    }
    super.onSaveInstanceState(outState);
  }

  /**
   * Each call uses up one awaited signal. When the count reaches 0 it fades out the loading layer,
   * schedules the controls to hide after 1 s, starts playback, resumes danmus and shows the big
   * pause button. Calls made at 0 do nothing.
   */
  private void checkReady()
  {
    if (this.readyStatus > 0) {
      this.readyStatus -= 1;
      if (this.readyStatus == 0) {
        AlphaAnimation anim = new AlphaAnimation(1.0F, 0.0F);
        anim.setFillAfter(true);
        anim.setDuration(300L);
        anim.setAnimationListener(new Animation.AnimationListener()
        {
          public void onAnimationStart(Animation animation)
          {
          }

          public void onAnimationEnd(Animation animation)
          {
            VideoPlayerActivity.this.layersView.setVisibility(View.GONE);
            VideoPlayerActivity.this.loadingView.hide();
          }

          public void onAnimationRepeat(Animation animation)
          {
          }
        });
        this.layersView.startAnimation(anim);
        disappearControl(1000L);
        this.player.setPlayWhenReady(true);
        this.danmuLayer.resume();
        this.bigPauseButton.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Converts dp to pixels rounded to nearest; for example 36 at density 1.5 gives 54.5, which
   * becomes 54.
   */
  int dp(int value)
  {
    float scale = getResources().getDisplayMetrics().density;
    return (int)(value * scale + 0.5F);
  }

  /**
   * Fades the cover's black background from alpha 0 to 120, slides the input panel down from
   * above, then focuses the input and toggles the soft keyboard. Playback is paused, and its prior
   * state is kept for missDanmuSender.
   */
  private void showDanmuSender() {
    if (!this.senderDisplay) {
      this.senderDisplay = true;
      float h;
      this.danmuCover.setVisibility(View.VISIBLE);
      this.danmuCover.setBackgroundColor(Color.TRANSPARENT);
      final View view = this.danmuCover.getChildAt(0);
      ValueAnimator animator = ValueAnimator.ofInt(0, 120);
      animator.setDuration(300L);
      animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
      {
        public void onAnimationUpdate(ValueAnimator animation)
        {
          VideoPlayerActivity.this.danmuCover.setBackgroundColor(Color.argb((int) animation.getAnimatedValue(), 0, 0, 0));
        }
      });
      animator.start();
      if ((this.danmuAnimator != null) && (this.danmuAnimator.isRunning())) {
        this.danmuAnimator.cancel();
      }
      // Before the first layout the panel height is 0, so 36 dp is used as its height.
      h = view.getHeight();
      if (h == 0.0F)
        h = dp(36);
      this.danmuAnimator = ValueAnimator.ofFloat(-h, 0.0F);
      this.danmuAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
      {
        public void onAnimationUpdate(ValueAnimator animation) {
          view.setTranslationY((float) animation.getAnimatedValue());
        }
      });
      this.danmuAnimator.addListener(new Animator.AnimatorListener()
      {
        public void onAnimationStart(Animator animation) {
        }

        public void onAnimationEnd(Animator animation) {
          VideoPlayerActivity.this.danmuInput.requestFocus();
          InputMethodManager imm = (InputMethodManager)VideoPlayerActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }

        public void onAnimationCancel(Animator animation) {
        }

        public void onAnimationRepeat(Animator animation) {
        }
      });
      this.danmuAnimator.setDuration(300L);
      this.danmuAnimator.start();
      this.oldPlayWhenReady = this.player.getPlayWhenReady();
      this.player.setPlayWhenReady(false);
    }
  }

  /**
   * Reverses showDanmuSender: fades the background out, slides the panel up, hides the cover at
   * the end, restores the saved play state and hides the keyboard.
   */
  private void missDanmuSender() {
    if (this.senderDisplay) {
      this.senderDisplay = false;
      ValueAnimator animator = ValueAnimator.ofInt(120, 0);
      animator.setDuration(300L);
      animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
      {
        public void onAnimationUpdate(ValueAnimator animation)
        {
          VideoPlayerActivity.this.danmuCover.setBackgroundColor(Color.argb((int) animation.getAnimatedValue(), 0, 0, 0));
        }
      });
      animator.start();
      final View view = this.danmuCover.getChildAt(0);
      if ((this.danmuAnimator != null) && (this.danmuAnimator.isRunning())) {
        this.danmuAnimator.cancel();
      }
      // Starts from the panel's current translation, so a slide-in that was cut short reverses
      // from where it stopped.
      this.danmuAnimator = ValueAnimator.ofFloat(view.getTranslationY(), -view.getHeight());
      this.danmuAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
      {
        public void onAnimationUpdate(ValueAnimator animation) {
          view.setTranslationY((float) animation.getAnimatedValue());
        }
      });
      this.danmuAnimator.addListener(new Animator.AnimatorListener()
      {
        public void onAnimationStart(Animator animation) {
        }

        public void onAnimationEnd(Animator animation) {
          VideoPlayerActivity.this.danmuCover.setVisibility(View.GONE);
        }

        public void onAnimationCancel(Animator animation) {
        }

        public void onAnimationRepeat(Animator animation) {
        }
      });
      this.danmuAnimator.setDuration(300L);
      this.danmuAnimator.start();
      this.player.setPlayWhenReady(this.oldPlayWhenReady);

      InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(this.danmuInput.getWindowToken(), 0);
    }
  }

  /**
   * Posts the trimmed text to /danmus with the current hash, the content position in seconds and
   * type 0. On success it shows the danmu locally as temporary, clears the input and closes the
   * sender; otherwise it shows a toast. Empty input only gets a prompt toast.
   */
  private void sendDanmu()
  {
    try {
      final String value = this.danmuInput.getText().toString().trim();
      if (value.length() > 0) {
        String url = Configs.BACKEND_HOST + "/danmus";

        JSONObject json = new JSONObject();

        // Milliseconds become seconds; for example 83500 gives 83.5.
        final double time = this.player.getContentPosition() / 1000.0F;

        json.put("hash", this.data.hash);
        json.put("text", value);
        json.put("time", time);
        json.put("type", 0);

        getTools().requestApi(url, "POST", json, new Tools.OnApiRequestComplete()
        {
          public void run(JSONObject obj, Exception error)
          {
            if (error == null) {
              Danmu danmu = new Danmu();
              danmu.time = time;
              danmu.text = value;
              VideoPlayerActivity.this.danmuLayer.addTemporary(danmu);
              VideoPlayerActivity.this.danmuInput.setText("");
              VideoPlayerActivity.this.missDanmuSender();
            } else {
              Toast.makeText(VideoPlayerActivity.this, "弹幕发送失败", Toast.LENGTH_LONG).show();
            }
            // The button is enabled again after either outcome.
            VideoPlayerActivity.this.danmuSendButton.setEnabled(true);
          } } );
        // Disabled while the request is in flight, to prevent a second send.
        this.danmuSendButton.setEnabled(false);
      } else {
        Toast.makeText(this, "先输入内容", Toast.LENGTH_LONG).show();
      }
    } catch (Exception e) {
      e.printStackTrace();
      Toast.makeText(this, "弹幕发送失败", Toast.LENGTH_LONG).show();
    }
  }
}
