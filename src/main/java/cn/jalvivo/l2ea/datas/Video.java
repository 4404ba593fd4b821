/*
 * Describes a video (name, id, cover, description, date, hash, tags) and converts it between a
 * JSON object and an Android Bundle. getBundle and the Bundle constructor use the same keys. The
 * date travels as text from Tools.formatDate and is parsed back with Tools.parseDate, so a Video
 * can pass through a Bundle and be rebuilt with the same fields.
 */
package cn.jalvivo.l2ea.datas;

import android.os.Bundle;

import cn.jalvivo.l2ea.utils.Tools;

import java.util.Date;

import org.json.JSONObject;

public class Video {
	public String name;
	public String _id;
	public String cover;
	public String des;
	public Date date;
	public String hash;
	public String tags;

	public Video(JSONObject obj) {
		name = Tools.readFrom(obj, "name");
		_id = Tools.readFrom(obj, "_id");
		cover = Tools.readFrom(obj, "cover");
		des = Tools.readFrom(obj, "des");
		String dateStr = Tools.readFrom(obj, "date");
		date = Tools.parseDate(dateStr);
		hash = Tools.readFrom(obj, "hash");
		tags = Tools.readFrom(obj, "tags");
	}

	public Video(Bundle b) {
		name = b.getString("name");
		_id = b.getString("_id");
		cover = b.getString("cover");
		des = b.getString("des");
		String dateStr = b.getString("date");
		if (dateStr != null)
			date = Tools.parseDate(dateStr);
		hash = b.getString("hash");
		tags = b.getString("tags");
	}

	/**
	 * Null fields are left out, so the Bundle constructor gets null for them from getString.
	 */
	public Bundle getBundle() {
		Bundle ret = new Bundle();
		if (name != null)
			ret.putString("name", name);
		if (_id != null)
			ret.putString("_id", _id);
		if (cover != null)
			ret.putString("cover", cover);
		if (des != null)
			ret.putString("des", des);
		if (date != null)
			ret.putString("date", Tools.formatDate(date));
		if (hash != null)
			ret.putString("hash", hash);
		if (tags != null)
			ret.putString("tags", tags);
		return ret;
	}
}
