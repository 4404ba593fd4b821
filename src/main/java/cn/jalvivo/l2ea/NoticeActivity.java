/*
 * Shows one notice and its paged comments in a single ListView. The first row is the rendered
 * notice body, the second is the comment header, then come one row per comment and a trailing
 * loading cell. The notice first comes from the Intent extras; readNotice then replaces it with
 * the server copy, fades out the cover layer and sets hasNotice before asking for the first
 * comment page. readComments is the only path that fetches comments, and its loading flag blocks
 * overlapping requests from pull-to-refresh, the header switch, onStart and the loading cell.
 * updateComments either replaces or appends the fetched rows, and the send button opens
 * PostCommentActivity when logged in, otherwise LoginActivity.
 */
package cn.jalvivo.l2ea;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalvivo.l2ea.datas.Comment;
import cn.jalvivo.l2ea.datas.Notice;
import cn.jalvivo.l2ea.datas.User;
import cn.jalvivo.l2ea.utils.Configs;
import cn.jalvivo.l2ea.utils.Tools;
import cn.jalvivo.l2ea.views.CommentCell;
import cn.jalvivo.l2ea.views.LoadingCell;

import com.choota.dev.ctimeago.TimeAgo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeActivity extends L2eActivity {
    /**
     * Set from the Intent extras in onCreate and then replaced by the server response in
     * readNotice; its _id goes into every request URL and is passed on when posting a comment.
     */
    Notice data;
    TimeAgo timeAgo;
    LoadingCell loadingCell;
    RelativeLayout contentView; // 内容容器
    TextView markdownView;   // 通知内容
    ListView listView;
    BaseAdapter adapter;
    /**
     * Total reported by the server and shown in the header as "(count)"; it can exceed
     * comments.size() because comments arrive in pages.
     */
    private int commentCount = 0;
    SwipeRefreshLayout refreshLayout;
    RelativeLayout coverLayer;  // 状态遮罩层
    RelativeLayout commentHeader;   // 评论表头
    TextView commentCountLabel;
    ImageButton switchButton;   // 切换按钮
    Button sendButton;   // 发送评论按钮
    /**
     * True while a comment request is in flight; readComments checks and sets it, and the response
     * callback clears it whether the request succeeded or failed.
     */
    boolean loading = false;
    /**
     * Becomes true only after readNotice succeeds; until then onStart and the loading cell do not
     * request comments.
     */
    boolean hasNotice = false;
    ArrayList<Comment> comments = new ArrayList<>();
    /**
     * Keyed by user _id so CommentCell can look up each comment's author; users from later pages
     * overwrite earlier entries with the same id.
     */
    HashMap<String, User> users = new HashMap<>();    // 评论用户数据。
    final int COMMENT_PAGE_COUNT = 20;     // 请求评论的时候，每次请求 20 条
    /**
     * When true, readComments adds t=b to the query; the switch button in the comment header
     * toggles it.
     */
    boolean commentInside = false;

    /**
     * Converts dp to pixels with rounding, e.g. dp(10) at density 2.0 gives (int)(20.5) = 20.
     */
    int dp(int v) {
        float scale = getResources().getDisplayMetrics().density; // 屏幕密度
        return (int) (v * scale + 0.5f);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        listView = findViewById(R.id.list_view);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        int borderWidth = dp(10);
        // Margins of 10, 20, 10 and 60 dp around the notice text: left, top, right, bottom.
        lp.setMargins(borderWidth, 2 * borderWidth, borderWidth, 6 * borderWidth);
        markdownView = new TextView(this);
        markdownView.setLayoutParams(lp);
        markdownView.setTextColor(getResources().getColor(R.color.black_overlay));
        contentView = new RelativeLayout(this);
        contentView.addView(markdownView);
        contentView.setBackgroundColor(Color.WHITE);
        timeAgo = new TimeAgo().locale(this);
        loadingCell = new LoadingCell(this);
        // Starts in the loading state so that the first time the list shows its last row, the cell
        // can trigger paging.
        loadingCell.setStatus(LoadingCell.STATUS_LOADING);
        commentHeader = new RelativeLayout(this);
        getLayoutInflater().inflate(R.layout.comments_header, commentHeader);
        commentCountLabel = commentHeader.findViewById(R.id.commentCount);

        // Row layout: position 0 is contentView, 1 is commentHeader, 2 to size+1 are comments and
        // size+2 is loadingCell. With 5 comments getCount returns 8 and position 7 is the loading
        // cell.
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return NoticeActivity.this.comments.size() + 3;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            // Separate types keep ListView from handing a notice, header or loading view to a
            // comment row as convertView, which is what lets the CommentCell cast in getView hold.
            @Override
            public int getItemViewType(int position) {
                if(position == 0) {
                    return 0;
                }
                else if(position == 1){
                    return 1;
                }
                else if(NoticeActivity.this.comments.size() + 2 == position){
                    return 3;
                }
                return 2;
            }

            @Override
            public int getViewTypeCount() {
                return 4;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View r = null;
                if(position == 0) {
                    r = NoticeActivity.this.contentView;
                }
                else if(position == 1) {
                    r = NoticeActivity.this.commentHeader;
                }
                else if(position == NoticeActivity.this.comments.size() + 2) {
                    // the loading cell at the end triggers loading of the next page
                    if(loadingCell.getStatus() == LoadingCell.STATUS_LOADING && !loading && hasNotice) {
                        // Requests the next page only when the last page was full (status still
                        // loading), no request is running and the notice is loaded. page only
                        // advances when a response arrives, so a failed request is retried with
                        // the same page number the next time the cell is shown.
                        readComments(page + 1, false);
                    }
                    r = NoticeActivity.this.loadingCell;
                }
                else {
                    // Comment rows start at position 2, so position 2 shows comments.get(0).
                    int p = position - 2;
                    Comment data = NoticeActivity.this.comments.get(p);
                    // Recycled comment rows are rebound with setData instead of creating a new
                    // cell.
                    if(convertView == null) {
                        r = new CommentCell(getTools());
                    }
                    else {
                        r = (CommentCell)convertView;
                    }
                    ((CommentCell)r).setData(data, NoticeActivity.this.users);
                }
                return r;
            }
        };
        listView.setAdapter(adapter);

        Intent intent = getIntent();
        if(intent != null) {
            Bundle extras = intent.getExtras();
            // Showing the passed-in notice right away fills the title and body before the server
            // copy arrives.
            if(extras != null) {
                data = new Notice(extras);
                updateNotice();
            }
        }

        // Must come after data is set from the extras, because the URL uses data._id.
        readNotice();

        coverLayer = findViewById(R.id.coverLayer);

        refreshLayout = findViewById(R.id.refresh);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorNavBar));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A false return means a request is already running and this refresh started
                // nothing, so the spinner is stopped at once.
                if(!readComments(0, true)) {
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        switchButton = commentHeader.findViewById(R.id.switchButton);
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped before readComments so the new request already carries the
                // chosen filter. If a request is running, nothing starts, the flag is flipped back
                // and the button look stays as it was.
                commentInside = !commentInside;
                if(readComments(0, true)) {
                    if(commentInside) {
                        switchButton.setBackground(getResources().getDrawable(R.drawable.dark_button));
                        switchButton.setImageDrawable(getResources().getDrawable(R.drawable.dark_dot));
                    }
                    else {
                        switchButton.setBackground(getResources().getDrawable(R.drawable.press_button));
                        switchButton.setImageDrawable(getResources().getDrawable(R.drawable.dot));
                    }
                }
                else {
                    commentInside = !commentInside;
                }
            }
        });
        sendButton = findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posting needs a login state; otherwise the user is sent to LoginActivity and
                // must tap send again after logging in.
                if(getTools().hasLoginState()) {
                    Intent it = new Intent(NoticeActivity.this, PostCommentActivity.class);
                    // PostCommentActivity reads these two extras as the notice id and title.
                    it.putExtra("hash", data._id);
                    it.putExtra("title", data.title);
                    startActivity(it);
                }
                else {
                    Intent it = new Intent(NoticeActivity.this, LoginActivity.class);
                    startActivity(it);
                }
            }
        });
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    /**
     * Fills the toolbar title, the relative-time subtitle and the rendered body from data; the
     * body is left as it is when content is null.
     */
    private void updateNotice() {
        if(data != null) {
            getSupportActionBar().setTitle(data.title);
            getSupportActionBar().setSubtitle(timeAgo.getTimeAgo(data.date));
            if(data.content != null) {
                getTools().setMarkdown(markdownView, data.content);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void readNotice() {
        // Relies on data having been built from the Intent extras. The callback's data parameter
        // shadows the field, so the field is written through NoticeActivity.this.
        String url = Configs.BACKEND_HOST + "/notices/" + data._id;
        getTools().requestApi(url, new Tools.OnApiRequestComplete() {
            @Override
            public void run(JSONObject data, Exception error) {
                if(error == null) {
                    try {
                        NoticeActivity.this.data = new Notice(data.getJSONObject("result"));
                        NoticeActivity.this.updateNotice();
                        // Fades the cover from opaque to clear over 300 ms; fillAfter keeps it
                        // clear until onAnimationEnd hides it with GONE.
                        AlphaAnimation animation = new AlphaAnimation(1f, 0f);
                        animation.setDuration(300);
                        animation.setFillAfter(true);
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                NoticeActivity.this.coverLayer.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        coverLayer.startAnimation(animation);
                        // Set before the first comment request so that later paging and onStart
                        // reloads are allowed.
                        hasNotice = true;
                        NoticeActivity.this.readComments(0, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(NoticeActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    // On failure the cover layer stays visible and no comments are requested.
                    Toast.makeText(NoticeActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * 读取评论内容
     *
     * @param page 第几页
     * @param clear 是否清空原始数据，重新载入
     *
     * @return 如果开始加载则返回 true，已在加载中则返回 false
     * */
    private boolean readComments(final int page, final boolean clear) {
        // Local flag holding the return value; it shadows the field this.loading that guards
        // against overlapping requests.
        boolean loading;
        if(this.loading) {
            loading = false;
        }
        else {
            loading = true;
            this.loading = true;
            // For page 2 this asks for p=2&c=20 with the notice id as h, so pages are chunks of
            // COMMENT_PAGE_COUNT counted from 0.
            String url = Configs.BACKEND_HOST + "/comments?p=" + page + "&c=" + this.COMMENT_PAGE_COUNT + "&h=" + this.data._id;
            if(commentInside) {
                url += "&t=b";
            }
            getTools().requestApi(url, new Tools.OnApiRequestComplete() {
                @Override
                public void run(JSONObject data, Exception error) {
                    if(error == null) {
                        try {
                            JSONObject result = data.getJSONObject("result");
                            NoticeActivity.this.commentCount = result.getInt("count");
                            JSONArray commentData = result.getJSONArray("comments");
                            JSONArray usersData = result.getJSONArray("users");
                            // All comments and users are parsed before the list, user map or page
                            // change, so a JSONException leaves them untouched.
                            Comment[] comments = new Comment[commentData.length()];
                            for(int i=0, s=commentData.length(); i<s; i++) {
                                comments[i] = new Comment(commentData.getJSONObject(i));
                            }
                            User[] users = new User[usersData.length()];
                            for(int i=0, s=usersData.length(); i<s; i++) {
                                users[i] = new User(usersData.getJSONObject(i));
                            }
                            // The page is recorded only on success; the loading cell adds one to
                            // it for the next request.
                            NoticeActivity.this.page = page;
                            NoticeActivity.this.commentCountLabel.setText("(" + commentCount + ")"); // 更新评论总数字样
                            NoticeActivity.this.updateComments(comments, users, clear);
                            // A page shorter than 20 ends paging by switching the cell to
                            // STATUS_NONE. A full page of exactly 20 keeps it loading, so one more
                            // request is made and may return nothing.
                            NoticeActivity.this.loadingCell.setStatus(comments.length < COMMENT_PAGE_COUNT ? LoadingCell.STATUS_NONE : LoadingCell.STATUS_LOADING);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(NoticeActivity.this, "读取评论失败", Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(NoticeActivity.this, "读取评论失败", Toast.LENGTH_LONG).show();
                    }
                    // Runs after success and after every failure, so the spinner stops and the
                    // next request is allowed.
                    NoticeActivity.this.refreshLayout.setRefreshing(false);
                    NoticeActivity.this.loading = false;
                }
            });
        }
        return loading;
    }

    /**
     * With clear, the list and user map are emptied first, as for refresh, the switch and the
     * first page; otherwise rows are appended for the next page.
     */
    private void updateComments(Comment[] comments, User[] users, boolean clear) {
        if(clear) {
            this.comments.clear();
            this.users.clear();
        }
        for(Comment comment : comments) {
            this.comments.add(comment);
        }
        for(User user : users) {
            this.users.put(user._id, user);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Index of the last comment page loaded, starting at 0; readComments sets it.
     */
    int page = 0;
    @Override
    protected void onStart() {
        super.onStart();
        // Reloads the first page each time the activity becomes visible again after the notice
        // loaded, e.g. on returning from PostCommentActivity. On the first start hasNotice is
        // still false, so only readNotice requests comments.
        if(this.hasNotice) {
            this.readComments(0, true);
        }
    }
}
