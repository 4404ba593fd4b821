/*
 * Shows the main screen: a paged list of videos fetched from the backend, with one native ad
 * placed among them, a drawer listing notices, and a toolbar menu whose items depend on the login
 * state. onCreate wires the views and starts the first video and notice requests; loadVideos and
 * loadNotices send API calls whose callbacks pass JSON to loadPageComplete and
 * loadNoticesComplete. Those fill the shared videos and notices lists and notify the adapters. The
 * video adapter's last row is a loading cell, and binding it requests the next page. The flags
 * loading, loadingNotices and activing keep requests and activity launches from overlapping.
 */
package cn.jalvivo.l2ea;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.jalvivo.l2ea.datas.Notice;
import cn.jalvivo.l2ea.datas.User;
import cn.jalvivo.l2ea.datas.Video;
import cn.jalvivo.l2ea.utils.CustomTypefaceSpan;
import cn.jalvivo.l2ea.utils.Configs;
import cn.jalvivo.l2ea.utils.Tools;
import cn.jalvivo.l2ea.views.ImageCell;
import cn.jalvivo.l2ea.views.LoadingCell;
import cn.jalvivo.l2ea.views.TitleCell;
import cn.jalvivo.l2ea.views.UserView;
import cn.jalvivo.update.Update;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiNative;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the drawer's item listener, which only closes the drawer.
 */
public class MainActivity extends L2eActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    ListView listView;
    NavigationView navigationView;
    BaseAdapter adapter;
    /**
     * Index of the last video page that loaded successfully; the next page requested is page + 1.
     */
    int page = 0;
    /**
     * Items asked for per request; a page shorter than this means no further pages.
     */
    final int REQUEST_COUNT = 14;
    LoadingCell videoLoadingCell;
    /**
     * True while a video request is in flight; loadVideos refuses to start another until
     * loadPageComplete clears it.
     */
    boolean   loading = false;
    boolean   loadingNotices = false;
    /**
     * Holds Video objects mixed with InMobiNative ads, so every reader checks the element type
     * with instanceof.
     */
    ArrayList<Object> videos = new ArrayList<>();
    ArrayList<Notice> notices = new ArrayList<>();
    /**
     * Extra HTTP headers sent with each video cover request; the ad icons are loaded without them.
     */
    HashMap<String, String> imageHeaders;
    boolean isLogin;
    UserView userView;
    SwipeRefreshLayout refreshLayout;
    FloatingActionButton floatingButton;
    BaseAdapter noticesAdapter;
    ListView noticesView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Starts unset so the first tap on a video or notice may launch its screen.
        activing = false;
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append("L2E");
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Dhurjati-Regular.ttf");
        // The custom font spans all three characters of "L2E", and the next span shrinks only the
        // middle "2" to 80% size.
        builder.setSpan(new CustomTypefaceSpan("", typeface), 0, 3, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(0.8f), 1, 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(builder);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        listView = findViewById(R.id.list_view);
        imageHeaders = new HashMap<>();
        // Cover image requests carry a Referer header.
        imageHeaders.put("Referer", "https://l2e.example/");
        videoLoadingCell = new LoadingCell(this);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // One extra row for the loading cell, but none while the list is empty: 14 videos
                // plus one ad give 16 rows, with row 15 being the loading cell.
                return videos.size() == 0?0:videos.size() + 1;
            }

            @Override
            public Object getItem(int i) {
                return i;
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                if (i == videos.size())
                {
                    // the loading cell at the end triggers loading of the next page
                    if (videoLoadingCell.getStatus() == LoadingCell.STATUS_LOADING && !loading) {
                        loadVideos(page + 1, false);
                    }
                    return videoLoadingCell;
                } else {
                    CellView cellView;
                    // Recycled rows are reused only if they are CellViews; the loading cell comes
                    // back here too and is not a CellView, so a new wrapper is made.
                    if (view instanceof CellView)
                        cellView = (CellView) view;
                    else
                        cellView = new CellView(MainActivity.this);

                    Object object = videos.get(i);
                    if (object instanceof Video) {
                        Video video = (Video)object;
                        ImageCell<Video> cell;
                        // An ImageCell left in a recycled wrapper is rebound in place rather than
                        // rebuilt.
                        if (cellView.getContentView() instanceof ImageCell)
                            cell = (ImageCell<Video>) cellView.getContentView();
                        else {
                            cell = new ImageCell(MainActivity.this);
                            cellView.setContentView(cell);
                        }
                        // The customer object is what the click listener later reads to decide
                        // between playing a video and opening an ad.
                        cell.setCustomer(video);
                        cell.getImageView().setUrl(video.cover, imageHeaders);
                        cell.getTitleLabel().setText(video.name);
                        cell.getDescriptionLabel().setText(video.des);
                        cell.getOtherLabel().setText(getTools().timeAgo(video.date));
                        cell.setVisibility(View.VISIBLE);
                        // Removes any ad view left in this cell from an earlier ad row.
                        cell.setContentView(null);
                    } else if (object instanceof InMobiNative) {
                        InMobiNative nativeAd = (InMobiNative)object;
                        ImageCell<InMobiNative> cell;
                        if (cellView.getContentView() instanceof ImageCell)
                            cell = (ImageCell<InMobiNative>) cellView.getContentView();
                        else {
                            cell = new ImageCell(MainActivity.this);
                            cellView.setContentView(cell);
                        }
                        // An ad created by loadNativeAd may not have loaded yet; its row stays
                        // hidden until onAdLoadSucceeded refreshes the list.
                        if (nativeAd.isReady()) {
                            cell.setCustomer(nativeAd);
                            cell.getImageView().setUrl(nativeAd.getAdIconUrl());
                            cell.getTitleLabel().setText(nativeAd.getAdTitle());
                            cell.getDescriptionLabel().setText(nativeAd.getAdDescription());
                            cell.getOtherLabel().setText("广告");

                            // The ad SDK builds its own view at the cell's current width, and it
                            // is placed inside the cell.
                            cell.setContentView(nativeAd.getPrimaryViewOfWidth(MainActivity.this, cell, cell, cell.getWidth()));
                            cell.setVisibility(View.VISIBLE);
                        } else {
                            cell.setVisibility(View.GONE);
                        }
                    }
                    return cellView;
                }
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (view instanceof CellView) {
                    // Every CellView holds an ImageCell once getView has bound it, so its customer
                    // tells which kind of row was tapped.
                    ImageCell cell = (ImageCell) ((CellView)view).getContentView();
                    Object obj = cell.getCustomer();
                    if (obj instanceof Video) {
                        // Ignores further taps until onStop clears the flag, so repeated taps open
                        // only one player.
                        if (!activing){
                            activing = true;

                            Video video = (Video)obj;
                            Intent intent = new Intent(MainActivity.this, VideoPlayerActivity.class);
                            intent.putExtras(video.getBundle());
                            startActivity(intent);
                        }
                    } else if (obj instanceof InMobiNative) {
                        InMobiNative nativeAd = (InMobiNative)obj;
                        nativeAd.reportAdClickAndOpenLandingPage();
                    }
                }
            }
        });

        // Both lists start at page 0 with clearing on, so they fill from empty.
        loadVideos(0, true);
        loadNotices(0, true);
        // The notices list lives in a layout inflated into the navigation drawer.
        final View headerView = getLayoutInflater().inflate(R.layout.nav_content, navigationView);
        noticesView = headerView.findViewById(R.id.notices_view);
        noticesAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return notices.size();
            }

            @Override
            public Object getItem(int i) {
                return notices.get(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                TitleCell<Notice> cell;
                // Recycled views in this list are always TitleCells created here, so the cast is
                // taken as given.
                if (view == null) {
                    cell = new TitleCell(MainActivity.this);
                } else {
                    cell = (TitleCell<Notice>) view;
                }

                Notice notice = notices.get(i);
                cell.setCustomer(notice);
                cell.getTitleLabel().setText(notice.title);
                cell.getOtherLabel().setText(getTools().timeAgo(notice.date));
                return cell;
            }
        };
        noticesView.setAdapter(noticesAdapter);
        noticesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Bounds check against the current list plus the same single-launch guard as the
                // video list.
                if (i < notices.size() && !activing) {
                    activing = true;
                    Notice notice = notices.get(i);
                    Intent intent = new Intent(MainActivity.this, NoticeActivity.class);
                    intent.putExtras(notice.getBundle());
                    startActivity(intent);
                }
            }
        });

        Intent intent = new Intent();
        intent.setClassName(this,ResourcesService.class.getName());
        // Starts ResourcesService by class name each time this activity is created.
        startService(intent);//开启服务

        refreshLayout = findViewById(R.id.refresh);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorNavBar));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads page 0 and replaces the list; if a request is already in flight it
                // returns false, and that request's callback still stops the spinner.
                if (!loadVideos(0, true)) {
                }
            }
        });
        // Remembered so onStart can tell whether login or logout happened in another screen.
        isLogin = getTools().hasLoginState();
        floatingButton = findViewById(R.id.floatingButton);
        floatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

        Update update = new Update(this, Configs.UPDATE_URL);
        // Runs an update check against Configs.UPDATE_URL at each creation.
        update.start();
    }

    /**
     * Single-launch guard shared by both lists' click listeners; it is set on launch and cleared
     * in onStop, when the launched screen covers this one.
     */
    boolean activing;

    @Override
    protected void onStop() {
        super.onStop();
        activing = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rebuilds the menu only when the login state changed while away; onCreateOptionsMenu then
        // stores the new state in isLogin.
        if(isLogin != getTools().hasLoginState()) {
            invalidateOptionsMenu();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only leaves the activity when the drawer is shut.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Asks for page p of REQUEST_COUNT videos; clear = true replaces the list, false appends.
     * Returns false without a request when one is already running.
     */
    boolean loadVideos(final int p, final boolean clear) {
        if (loading)
            return false;

        loading = true;
        getTools().requestApi(Configs.BACKEND_HOST + "/videos?p=" + p + "&c=" + REQUEST_COUNT, new Tools.OnApiRequestComplete() {
            @Override
            public void run(JSONObject obj, Exception error) {
                // The page index advances only on success, so after a failed page 2 the loading
                // row asks for page 2 again.
                if (error == null)
                    page = p;
                loadPageComplete(obj, error, clear);
                // Stops the pull-to-refresh spinner whether the request succeeded or failed.
                refreshLayout.setRefreshing(false);
            }
        });
        return true;
    }

    void loadPageComplete(JSONObject obj, Exception error, boolean clear) {
        // Cleared before parsing so a failure or bad JSON does not block later requests.
        loading = false;
        if (error == null) {
            try {
                // The old list is dropped only after a successful response, so a failed refresh
                // keeps what was shown.
                if (clear)
                    videos.clear();
                JSONArray arr = obj.getJSONArray("result");
                int len = arr.length();
                for (int i = 0; i < len; i++) {
                    JSONObject vd = arr.getJSONObject(i);
                    videos.add(new Video(vd));
                    // The ad is added once, right after the list reaches exactly 10 entries; later
                    // appended pages start above 10 and add none, while a cleared reload adds a
                    // fresh ad again.
                    if (videos.size() == 10) {
                        videos.add(loadNativeAd());
                    }
                }
                // Counts only server results, not the ad: 14 results keep the loading row active,
                // 9 turn it off.
                videoLoadingCell.setStatus(len < REQUEST_COUNT?LoadingCell.STATUS_NONE:LoadingCell.STATUS_LOADING);
                adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.read_failed), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.read_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same single-flight pattern as loadVideos, guarded by loadingNotices.
     */
    void loadNotices(int p, final boolean clear) {
        if (loadingNotices) {
            return;
        }
        loadingNotices = true;
        getTools().requestApi(Configs.BACKEND_HOST + "/notices?p=" + p + "&c=" + REQUEST_COUNT, new Tools.OnApiRequestComplete() {
            @Override
            public void run(JSONObject obj, Exception error) {
                loadNoticesComplete(obj, error, clear);
            }
        });
    }

    /**
     * Creates the native ad for placement ID Configs.FeedADID and starts loading it, returning at
     * once so the caller can insert it into the list before it is ready.
     */
    InMobiNative loadNativeAd() {
        InMobiNative nativeAd = new InMobiNative(this, Configs.FeedADID, new InMobiNative.NativeAdListener(){
            @Override
            public void onAdLoadSucceeded(@NonNull InMobiNative inMobiNative) {
                // Rebinding the list lets getView find the ad ready and show its row.
                adapter.notifyDataSetChanged();
                Log.i("ADTest", "onAdLoadSucceeded");
            }

            @Override
            public void onAdLoadFailed(@NonNull InMobiNative inMobiNative, @NonNull InMobiAdRequestStatus inMobiAdRequestStatus) {
                Log.i("ADTest", "onAdLoadFailed : " + inMobiAdRequestStatus.getMessage());
                if (inMobiAdRequestStatus.getStatusCode() == InMobiAdRequestStatus.StatusCode.AD_NO_LONGER_AVAILABLE) // reload the ad if it is no longer available
                    inMobiNative.load();
            }

            @Override
            public void onAdFullScreenDismissed(InMobiNative inMobiNative) {
                Log.i("ADTest", "onAdFullScreenDismissed");
            }

            @Override
            public void onAdFullScreenWillDisplay(InMobiNative inMobiNative) {
                Log.i("ADTest", "onAdFullScreenWillDisplay");
            }

            @Override
            public void onAdFullScreenDisplayed(InMobiNative inMobiNative) {
                Log.i("ADTest", "onAdFullScreenDisplayed");
            }

            @Override
            public void onUserWillLeaveApplication(InMobiNative inMobiNative) {
                Log.i("ADTest", "onUserWillLeaveApplication");
            }

            @Override
            public void onAdImpressed(@NonNull InMobiNative inMobiNative) {
                Log.i("ADTest", "onAdImpressed");
            }

            @Override
            public void onAdClicked(@NonNull InMobiNative inMobiNative) {
                Log.i("ADTest", "onAdClicked");
            }

            @Override
            public void onMediaPlaybackComplete(@NonNull InMobiNative inMobiNative) {
                Log.i("ADTest", "onMediaPlaybackComplete");
            }

            @Override
            public void onAdStatusChanged(@NonNull InMobiNative inMobiNative) {
                Log.i("ADTest", "onAdStatusChanged");
            }

            @Override
            public void onUserSkippedMedia(@NonNull InMobiNative inMobiNative) {
                Log.i("ADTest", "onUserSkippedMedia");
            }
        });
        nativeAd.load();
        return nativeAd;
    }

    /**
     * Parses the notices response and appends each item, then refreshes the drawer list; any error
     * or bad JSON shows the read-failed toast.
     */
    void loadNoticesComplete(JSONObject obj, Exception error, boolean clear) {
        loadingNotices = false;
        if (error == null) {
            try {
                if (clear)
                    notices.clone();
                JSONArray arr = obj.getJSONArray("result");
                int count = arr.length();
                for (int i = 0; i < count; i++) {
                    JSONObject nd = arr.getJSONObject(i);
                    notices.add(new Notice(nd));
                }
                noticesAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.read_failed), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.read_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Read again here because invalidateOptionsMenu brings the menu back through this method
        // after login or logout.
        isLogin = getTools().hasLoginState();
        if (isLogin) {
            User user = getTools().getUserInfo();
            // When logged in, the user's name item is always shown in the toolbar and shows a
            // UserView instead of plain text.
            MenuItem item = menu.add(Menu.NONE, 2, Menu.NONE, user.name);
            item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            userView = new UserView(this);
            userView.setData(user);
            item.setActionView(userView);

            // Tapping the user view offers a logout item.
            userView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popupMenu = new PopupMenu(MainActivity.this ,v);
                    MenuItem item1 = popupMenu.getMenu().add(R.string.action_logout);
                    item1.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            getTools().clearUserInfo();
                            // Clearing the user info and rebuilding the menu switches the toolbar
                            // to the logged-out layout.
                            invalidateOptionsMenu();
                            return true;
                        }
                    });

                    popupMenu.show();
                }
            });
            menu.add(Menu.NONE, 2, Menu.NONE, "搜索");
            menu.add(Menu.NONE, 3, Menu.NONE, "设置");

        } else {
            MenuItem menuItem = menu.add(Menu.NONE, 1, Menu.NONE, getResources().getString(R.string.action_login));
            // The person icon is tinted grey with SRC_IN, so its shape keeps its alpha and takes
            // the new colour.
            Drawable drawable  = getResources().getDrawable(R.drawable.ic_person_white_24dp);
            drawable.setColorFilter(Color.rgb(100, 100, 100), PorterDuff.Mode.SRC_IN);
            menuItem.setIcon(drawable);
            menu.add(Menu.NONE, 2, Menu.NONE, "搜索");
            menu.add(Menu.NONE, 3, Menu.NONE, "设置");
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Item IDs: 1 opens login, 2 opens search, 3 opens settings; anything else goes to the
        // superclass.
        switch (id) {
            case 1: {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                return true;
            }
            case 2: {
                Intent intent = new Intent(this, SearchActivity.class);
                startActivity(intent);
                return true;
            }
            case 3:{
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Drawer items perform no action beyond closing the drawer.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * List row wrapper that holds one swappable child, so a recycled row can keep its ImageCell or
     * receive a new one.
     */
    class CellView extends RelativeLayout {
        View contentView;
        public CellView(Context context) {
            super(context);
        }

        public View getContentView() {
            return contentView;
        }

        public void setContentView(View contentView) {
            // The old child is detached before the new one is attached, so the wrapper never holds
            // two children; passing null just empties it.
            if (this.contentView != null)
                removeView(this.contentView);
            this.contentView = contentView;
            if (contentView != null)
                addView(contentView);
        }
    }
}
