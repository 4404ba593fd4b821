/*
 * Moves a notice (id, title, content, date) between three forms: it is built from JSON, written to
 * an Android Bundle by getBundle, and rebuilt from that Bundle by the second constructor. In the
 * Bundle the date is text from Tools.formatDate, parsed back with Tools.parseDate.
 */
package cn.jalvivo.l2ea.datas;

import android.os.Bundle;

import cn.jalvivo.l2ea.utils.Tools;

import java.util.Date;

import org.json.JSONObject;

public class Notice {

	public Notice(JSONObject obj) {
		_id = Tools.readFrom(obj, "_id");
		title = Tools.readFrom(obj, "title");
		content = Tools.readFrom(obj, "content");
		String dateStr = Tools.readFrom(obj, "date");
		date = Tools.parseDate(dateStr);
	}

	public Notice(Bundle b) {
		_id = b.getString("_id");
		title = b.getString("title");
		content = b.getString("content");
		String dateStr = b.getString("date");
		if (dateStr != null)
			date = Tools.parseDate(dateStr);
	}

	/**
	 * Only non-null fields are written, so getString in the Bundle constructor yields null for the
	 * absent ones.
	 */
	public Bundle getBundle() {
		Bundle ret = new Bundle();
		if (_id != null)
			ret.putString("_id", _id);
		if (title != null)
			ret.putString("title", title);
		if (content != null)
			ret.putString("content", content);
		if (date != null)
			ret.putString("date", Tools.formatDate(date));
		return ret;
	}

	public String _id;
	public String title;
	public String content;
	public Date date;

}
