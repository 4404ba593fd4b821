/*
 * Builds a comment record from a JSON object: string fields come through Tools.readFrom, and the
 * date is parsed only when its string is non-null.
 */
package cn.jalvivo.l2ea.datas;

import cn.jalvivo.l2ea.utils.Tools;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment {
	public String _id;
	public String content;
	public Date date;
	public int rate;
	public String owner;

	public Comment(JSONObject obj) {
		_id = Tools.readFrom(obj, "_id");
		content = Tools.readFrom(obj, "content");
		String dateStr = Tools.readFrom(obj, "date");
		if (dateStr != null)
			date = Tools.parseDate(dateStr);
		owner = Tools.readFrom(obj, "owner");
		// A missing or non-integer rate throws JSONException, which is ignored, leaving rate at 0.
		try {
			rate = obj.getInt("rate");
		} catch (JSONException e) {
		}
	}
}
