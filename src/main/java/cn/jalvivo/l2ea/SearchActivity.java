/*
 * Searches videos by keyword. Typed text starts a delayed suggestion fetch that fills the search
 * view's dropdown. A submitted query or a picked suggestion loads the first result page into the
 * list, and drawing the trailing loading row asks for the next page. Pull-to-refresh reloads page
 * 0 of the keyword that last loaded successfully. The loading flag lets only one video request run
 * at a time: loadVideos sets it and loadPageComplete clears it, while page and searchedKeyWord
 * change only on a successful reply. Tapping a result opens the player, and activing blocks
 * further taps until onStop.
 */
package cn.jalvivo.l2ea;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import cn.jalvivo.l2ea.datas.Key;
import cn.jalvivo.l2ea.datas.Video;
import cn.jalvivo.l2ea.utils.Configs;
import cn.jalvivo.l2ea.utils.Tools;
import cn.jalvivo.l2ea.views.ImageCell;
import cn.jalvivo.l2ea.views.LoadingCell;
import cn.jalvivo.l2ea.views.TitleCell;

import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends L2eActivity
        implements MaterialSearchView.OnQueryTextListener
{
    ListView listView;
    SwipeRefreshLayout refreshView;
    MaterialSearchView searchView;
    /**
     * Headers sent with each cover image request; filled once in onCreate.
     */
    HashMap<String, String> imageHeaders;
    /**
     * Footer row drawn after the last video; its status decides whether drawing it requests
     * another page.
     */
    LoadingCell videoLoadingCell;
    SharedPreferences preferences;
    /**
     * adapter feeds the results list, and searchAdapter feeds the search view's suggestion
     * dropdown.
     */
    BaseAdapter adapter;
    BaseAdapter searchAdapter;

    /**
     * Page size sent to the server. A shorter page is the last one.
     */
    public static final int REQUEST_COUNT = 20;
    /**
     * Number of the last page loaded successfully; the next page requested is page + 1.
     */
    int page = 0;
    /**
     * True from when loadVideos sends a request until loadPageComplete runs; while it is set,
     * further video loads are refused.
     */
    boolean loading = false;
    /**
     * Set when a result opens the player and cleared in onStop, so repeated taps before the player
     * covers this screen open it once.
     */
    boolean activing = false;

    /**
     * Results in the list, in server order across pages; emptied when a load with clear set
     * succeeds.
     */
    ArrayList<Video> videos = new ArrayList<>();
    /**
     * Suggestions for the current typed text; emptied whenever non-empty text changes.
     */
    ArrayList<Key> keys = new ArrayList<>();
    String keyWord;
    /**
     * Keyword of the results on screen. Paging and pull-to-refresh load it, not the typed text.
     */
    String searchedKeyWord;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SearchActivity.this.finish();
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        searchView = findViewById(R.id.searchView);

        // Opens the search box 100 ms later through the handler, so the screen starts with the
        // search input shown.
        getTools().getHandler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                searchView.showSearch(true);
            }
        },100);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        searchView.setOnQueryTextListener(this);

        searchAdapter = new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                // With no suggestions one status row is still shown, so the count is never 0.
                return keys.size() == 0 ? 1 : keys.size();
            }

            @Override
            public Object getItem(int i)
            {
                return null;
            }

            @Override
            public long getItemId(int i)
            {
                return 0;
            }

            @Override
            public View getView(int i, View convertView, ViewGroup viewGroup)
            {
                // Reuses the recycled row when there is one; rows in this dropdown are only ever
                // TitleCell instances made below.
                TitleCell<Key> cell = (TitleCell) convertView;

                if(cell == null)
                {
                    cell = new TitleCell<Key>(SearchActivity.this);
                }

                // The status row shows the prompt text when nothing is typed, and Loading... while
                // typed text waits for its suggestions.
                if(keys.size() == 0)
                {
                    if(keyWord == null || keyWord.length() == 0)
                    {
                        cell.getTitleLabel().setText("请输入...");
                    }else{
                        cell.getTitleLabel().setText("Loading...");
                    }

                }else{
                    Key key = keys.get(i);
                    cell.getTitleLabel().setText(key.value);
                    cell.getOtherLabel().setText(key.pinyin);
                }

                return cell;
            }
        };

        searchView.setAdapter(searchAdapter);
        searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps on the status row are ignored. A suggestion is submitted exactly as if its
                // value had been typed and searched.
                if(keys.size() > 0)
                {
                    Key key = keys.get(position);
                    SearchActivity.this.onQueryTextSubmit(key.value);
                    searchView.closeSearch();
                }
            }
        });

        videoLoadingCell = new LoadingCell(this);
        listView = findViewById(R.id.listView);
        refreshView = findViewById(R.id.refreshView);

        refreshView.setColorSchemeColors(getResources().getColor(R.color.colorNavBar));

        refreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh()
            {
                // Refresh reloads page 0 of the keyword on screen, replacing the list. When no
                // search has been done or a load is already running, no callback will stop the
                // spinner, so it is stopped here.
                if(searchedKeyWord != null && searchedKeyWord.length() > 0)
                {
                    if(!loadVideos(0,searchedKeyWord,true))
                    {
                        refreshView.setRefreshing(false);
                    }

                }else{
                    refreshView.setRefreshing(false);
                }
            }
        });

        imageHeaders = new HashMap<>();
        // Every cover image request carries this Referer header.
        imageHeaders.put("Referer","https://videos.example/");

        adapter = new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                // One extra row holds the loading footer after the videos; with no videos the list
                // is empty, footer included.
                return videos.size() == 0 ? 0 : videos.size() + 1;
            }

            @Override
            public Object getItem(int i)
            {
                return i;
            }

            @Override
            public long getItemId(int i)
            {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup)
            {
                View viewRet = null;

                // Index videos.size() is the footer row. If it is drawn while its status is
                // STATUS_LOADING and no request is running, page + 1 is requested. For example,
                // with page 0 and 20 videos, drawing index 20 requests page 1, which is appended.
                if(i == videos.size())
                {
                    // more pages may follow, load the next one
                    if(videoLoadingCell.getStatus() == LoadingCell.STATUS_LOADING && !loading)
                    {
                        loadVideos(page + 1,searchedKeyWord,false);
                    }

                    viewRet = videoLoadingCell;

                }else{
                    ImageCell<Video> cell;
                    // A recycled view may be the footer cell, so only an ImageCell is reused;
                    // otherwise a new cell is made.
                    if(view instanceof ImageCell)
                    {
                        cell = (ImageCell<Video>)view;
                        viewRet = cell;
                    }else{
                        viewRet = cell = new ImageCell<>(SearchActivity.this);
                    }

                    Video video = videos.get(i);
                    // The Video is stored in the cell, so a tap reads it back from the view rather
                    // than by list index.
                    cell.setCustomer(video);
                    cell.getImageView().setUrl(video.cover,imageHeaders);
                    cell.getTitleLabel().setText(video.name);
                    cell.getDescriptionLabel().setText(video.des);
                    cell.getOtherLabel().setText(getTools().timeAgo(video.date));
                }

                return viewRet;
            }
        };

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Footer taps are ignored, since only ImageCell rows carry a Video. activing stops
                // a second tap from starting another player.
                if(view instanceof ImageCell && !activing)
                {
                    activing = true;

                    ImageCell<Video> cell = (ImageCell<Video>)view;
                    Video video = cell.getCustomer();
                    Intent intent = new Intent(SearchActivity.this, VideoPlayerActivity.class);
                    intent.putExtras(video.getBundle());
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Single menu item with id 1. setMenuItem lets the search view open from this item.
        MenuItem item = menu.add(Menu.NONE, 1, Menu.NONE, "搜索");
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        Drawable drawable = getResources().getDrawable(R.drawable.ic_action_action_search);
        // Tints the icon grey (110,110,110), replacing its own colours.
        drawable.setColorFilter(Color.rgb(110,110,110), PorterDuff.Mode.SRC_IN);
        item.setIcon(drawable);

        searchView.setMenuItem(item);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Cleared once another screen such as the player fully covers this one, so result taps
        // work again on return.
        activing = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    @Override
    public boolean onQueryTextSubmit(String query)
    {
        // An empty query, or one submitted while a load runs, is not handled, and false is returned.
        if(query.length() > 0 && loadVideos(0,query,true))
        {
            searchView.closeSearch();
            // The title becomes the search title string, a colon and the query; returning true
            // marks the submit as handled.
            getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_search) + ":" + query);
            return true;
        }

        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText)
    {
        // keyWord is the typed text, which the suggestion fetch reads.
        keyWord = newText;

        // Each change cancels the pending fetch and reschedules it 1000 ms later, so only text
        // left unchanged for a second is sent. Emptied text only cancels the pending fetch.
        getTools().getHandler().removeCallbacks(onSearchTime);

        if(keyWord.length() > 0)
        {
            getTools().getHandler().postDelayed(onSearchTime,1000);
            // Old suggestions are dropped at once, so the status row shows Loading... until the
            // reply arrives.
            keys.clear();
            searchAdapter.notifyDataSetChanged();
        }

        return false;
    }

    // Async Request Keys
    Runnable onSearchTime = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                // Captures the text at send time so the reply can be compared with keyWord when it
                // arrives.
                String word = keyWord;
                String url = Configs.BACKEND_HOST + "/keys?k=" + URLEncoder.encode(word,"UTF-8");
                getTools().requestApi(url, new Tools.OnApiRequestComplete()
                {
                    @Override
                    public void run(JSONObject obj, Exception error)
                    {
                        // A reply for text that has changed since is dropped.
                        if(error == null && word.equals(keyWord))
                        {
                            try
                            {
                                // The list is replaced rather than appended, so it holds only this
                                // reply's keys.
                                keys.clear();

                                JSONArray arr = obj.getJSONArray("result");
                                int t = arr.length();

                                for(int i = 0; i < t; i++)
                                {
                                    keys.add(new Key(arr.getJSONObject(i)));
                                }

                                searchAdapter.notifyDataSetChanged();

                            }catch(JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }catch(UnsupportedEncodingException e)
            {
                // UTF-8 is a charset every Java platform must support, so this branch is not
                // expected to run.
                e.printStackTrace();
            }
        }
    };

    // Async Request Videos
    boolean loadVideos(int pageNum,String keyword,boolean clear)
    {
        // Returns true only when a request was sent; its callback later clears loading and stops
        // the spinner. Returns false when a request is already running or the URL cannot be built.
        if(!loading)
        {
            loading = true;
            String url;
            try
            {
                // Example: page 1 for "cat" requests /videos?p=1&t=s&c=20&k=cat on the backend
                // host.
                url = Configs.BACKEND_HOST + "/videos?p=" + pageNum + "&t=s&c=" + REQUEST_COUNT + "&k=";
                url += URLEncoder.encode(keyword,"UTF-8");

            }catch(UnsupportedEncodingException e)
            {
                e.printStackTrace();
                return false;
            }

            getTools().requestApi(url, new Tools.OnApiRequestComplete()
            {
                @Override
                public void run(JSONObject obj, Exception error)
                {
                    if(error == null)
                    {
                        // page and searchedKeyWord change only on success, so after a failed page
                        // the next load reuses the previous position and keyword.
                        SearchActivity.this.page = pageNum;
                        SearchActivity.this.searchedKeyWord = keyword;
                    }
                    loadPageComplete(obj,error,clear);
                    // Stops the pull-to-refresh spinner after every reply, whether or not the load
                    // came from a refresh.
                    refreshView.setRefreshing(false);
                }
            });

            return true;
        }else{
            return false;
        }
    }

    /**
     * Runs in the request callback. It clears loading first, so later loads are allowed whatever
     * the outcome.
     */
    void loadPageComplete(JSONObject obj,Exception error,boolean clear)
    {
        loading = false;

        if(error == null)
        {
            try
            {
                // clear is set for a new search or a refresh, so page 0 replaces the list; paging
                // appends instead.
                if(clear)
                    videos.clear();

                // Each entry becomes one Video appended in order. For example, 20 entries keep the
                // footer in STATUS_LOADING, while 7 set STATUS_NONE and paging stops.
                JSONArray arr = obj.getJSONArray("result");
                int len = arr.length();

                for(int i = 0; i < len; i++)
                {
                    JSONObject vd = arr.getJSONObject(i);
                    videos.add(new Video(vd));
                }

                // a short page means there is nothing more to load
                videoLoadingCell.setStatus(len < REQUEST_COUNT ? LoadingCell.STATUS_NONE : LoadingCell.STATUS_LOADING);

                // Redrawing the list draws the footer again, which can trigger the next page.
                adapter.notifyDataSetChanged();

            }catch (JSONException e)
            {
                e.printStackTrace();
                // the list may already be cleared or partly filled
                adapter.notifyDataSetChanged();
                Toast.makeText(this,getString(R.string.read_failed), Toast.LENGTH_SHORT).show();
            }

        }else{
            // A failed request leaves the list, page and footer status unchanged.
            Toast.makeText(this,getString(R.string.read_failed), Toast.LENGTH_SHORT).show();
        }
    }
}
