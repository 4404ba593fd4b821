/*
 * Builds one comment row in code. A 54dp image sits at the top left, a bold name and the Markdown
 * content are offset 80dp from the left, and the relative time is pinned at the top right. setData
 * fills these views from a Comment, looking up its owner in the users map. It relies on the shared
 * Tools for the Markdown and time text.
 */
package cn.jalvivo.l2ea.views;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jalvivo.l2ea.R;
import cn.jalvivo.l2ea.datas.Comment;
import cn.jalvivo.l2ea.datas.User;
import cn.jalvivo.l2ea.utils.Tools;

import java.util.HashMap;

public class CommentCell extends RelativeLayout {
    Tools tools;
    /**
     * Uses the same dp-to-pixel rounding as Tools.dp, taking density from this view's context.
     */
    int dp(int val) {
        float d = getContext().getResources().getDisplayMetrics().density;
        return (int)(val * d + .5f);
    }
    private Comment comment;
    /**
     * Takes a shared Tools, so every cell built with it reuses one Markdown renderer and one
     * TimeAgo formatter.
     */
    public CommentCell(Tools tools) {
        super(tools.getContext());
        this.tools = tools;
        init(tools.getContext());
    }
    ImageView imageView;
    TextView nameLabel, contentView, timeLabel;
    private void init(Context context) {
        imageView = new ImageView(context);
        int space = dp(10);
        LayoutParams params = new LayoutParams(dp(54),dp(54));
        params.setMargins(space, space, space, space);
        imageView.setLayoutParams(params);
        addView(imageView);
        // Elevation exists only from API 21 (Lollipop), so older devices show no shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imageView.setElevation(6.0f);
        }

        nameLabel = new TextView(context);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // A left margin of 80dp (space*8) clears the 54dp image plus its 10dp margins on both
        // sides (74dp), leaving a 6dp gap.
        params.setMargins(space * 8, space, space, space);
        nameLabel.setLayoutParams(params);
        nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        nameLabel.getPaint().setFakeBoldText(true);
        nameLabel.setTextColor(context.getResources().getColor(R.color.colorAccent));
        addView(nameLabel);

        contentView = new TextView(context);
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The 30dp top margin places the content below the name. No rules position the children
        // relative to each other, so these margins alone set the layout.
        params.setMargins(space*8, space*3, space, space);
        contentView.setLayoutParams(params);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

        contentView.setTextColor(context.getResources().getColor(R.color.colorGray));
        addView(contentView);

        timeLabel = new TextView(context);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(space, space, space, space);
        // Pinned to the right edge, while the other children sit at the top left and are placed
        // only by their margins.
        params.addRule(ALIGN_PARENT_RIGHT, TRUE);
        timeLabel.setLayoutParams(params);
        timeLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        timeLabel.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));

        addView(timeLabel);


    }
    public void setData(Comment comment, HashMap<String, User> users) {
        this.comment = comment;
        // If the owner is not in users, a placeholder name is shown and setUrl receives null.
        if (users.containsKey(comment.owner)) {
            User user = users.get(comment.owner);
            imageView.setUrl(user.avatar);
            nameLabel.setText(user.name);
        } else {
            imageView.setUrl(null);
            nameLabel.setText("Unkown");
        }
        tools.setMarkdown(contentView, comment.content);
        // A null date clears the label, so a reused cell does not keep an earlier comment's time.
        if (comment.date != null) {
            timeLabel.setText(tools.timeAgo(comment.date));
        } else {
            timeLabel.setText("");
        }
    }

}
