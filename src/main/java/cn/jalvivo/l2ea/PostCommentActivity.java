/*
 * Lets the user write a comment on a notice and send it to the comments endpoint, with a switch
 * that slides between the text editor and a rendered markdown preview. The notice id and title
 * come from Intent extras set by NoticeActivity. The title becomes the "Re:" toolbar title, and
 * the id is posted as hash together with the content and the user session. The activity closes
 * once the POST succeeds.
 */
package cn.jalvivo.l2ea;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalvivo.l2ea.utils.Configs;
import cn.jalvivo.l2ea.utils.Tools;

import org.json.JSONException;
import org.json.JSONObject;

public class PostCommentActivity extends L2eActivity {
    EditText textInput;
    TextView previewContent;
    Switch previewSwitch;
    /**
     * Sent as the hash field of the POST body.
     */
    String hash;    // 通知ID
    String title;   // 通知 标题
    ValueAnimator animator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_comment);
        Toolbar toolbar = findViewById(R.id.toolbar);
        hash = getIntent().getStringExtra("hash");
        title = getIntent().getStringExtra("title");
        // Without a title the toolbar keeps its default title.
        if(title != null) {
            toolbar.setTitle("Re:" + title);
        }
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PostCommentActivity.this.finish();
            }
        });
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        textInput = findViewById(R.id.textInput);
        textInput.requestFocus();
        textInput.setBackgroundColor(Color.TRANSPARENT);
        previewContent = findViewById(R.id.previewContent);
        previewSwitch = findViewById(R.id.previewSwitch);
        previewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    // The preview is rendered only when the switch turns on, from the text at that
                    // moment.
                    getTools().setMarkdown(previewContent, textInput.getText().toString());
                    showPreview();
                }
                else {
                    missPreview();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu item id 1 is the send action that onOptionsItemSelected handles.
        MenuItem item = menu.add(Menu.NONE, 1, Menu.NONE, "发送");
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        Resources res = getResources();
        Drawable drawable = res.getDrawable(R.drawable.ic_check_white_24dp);
        // SRC_IN tints the white check icon grey while keeping its shape.
        drawable.setColorFilter(Color.rgb(100, 100, 100), PorterDuff.Mode.SRC_IN);
        item.setIcon(drawable);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();


        if (id == 1) {
            String value = textInput.getText().toString().trim();
            // Input is trimmed first, so " a " becomes "a"; anything shorter than 2 characters
            // only shows the no_input message.
            if(value.length() < 2) {
                Toast.makeText(this, R.string.no_input, Toast.LENGTH_LONG).show();
            }
            else {
                try {
                    // Disabled while the request is in flight so repeated taps don't post the
                    // comment twice. It is enabled again in the callback, or right away when
                    // building the body fails.
                    item.setEnabled(false);
                    String url = Configs.BACKEND_HOST + "/comments";
                    JSONObject data = new JSONObject();
                    data.put("content", value);
                    data.put("hash", PostCommentActivity.this.hash);
                    data.put("session", getTools().getUserSession());
                    getTools().requestApi(url, "POST", data, new Tools.OnApiRequestComplete() {
                        @Override
                        public void run(JSONObject data, Exception error) {
                            if(error == null) {
                                // On success the activity closes, returning to the previous
                                // screen.
                                PostCommentActivity.this.finish();
                            }
                            else {
                                Toast.makeText(PostCommentActivity.this, PostCommentActivity.this.getResources().getString(R.string.send_failed) + ":" + error.getMessage(), Toast.LENGTH_LONG).show();
                            }
                            item.setEnabled(true);
                        }
                    });
                } catch (JSONException e) {
                    item.setEnabled(true);
                    e.printStackTrace();
                    Toast.makeText(this, getResources().getString(R.string.send_failed) + ":" + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
            return true;
        }

        // Returning false leaves other items to the default handling.
        return false;
    }

    /**
     * Shared by both animators. At value v the editor moves left by v times its width and the
     * preview sits at (1 - v) times the width; e.g. width 400 and v 0.5 put them at -200 and 200,
     * so they slide side by side.
     */
    ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float width = textInput.getWidth();
            float value = (float)animation.getAnimatedValue();
            textInput.setTranslationX(- value * width);
            previewContent.setTranslationX((1 - value) * width);
        }
    };
    private void showPreview() {
        // Cancelling a running animator first stops two animators from writing the translations at
        // once; the new one restarts from its start value, so a half-finished slide jumps.
        if(animator != null && animator.isRunning()) {
            animator.cancel();
        }
        // The preview must be visible before it slides in; missPreview leaves it visible and only
        // moves it off to the right.
        previewContent.setVisibility(View.VISIBLE);
        animator = ValueAnimator.ofFloat(0, 1);
        animator.addUpdateListener(updateListener);
        animator.start();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden as the editor slides away.
        imm.hideSoftInputFromWindow(textInput.getWindowToken(), 0);
    }
    private void missPreview() {
        if(animator != null && animator.isRunning()) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(1, 0);
        animator.addUpdateListener(updateListener);
        animator.start();
        // Focus returns to the editor and the keyboard is toggled back for typing.
        textInput.requestFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
