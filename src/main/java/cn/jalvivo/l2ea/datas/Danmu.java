/*
 * Holds a timed on-screen comment, built either from JSON or by read, which decodes a binary
 * stream of tagged fields into a caller's list. The JSON constructor ignores absent or unreadable
 * numeric fields, so they keep their defaults.
 */
package cn.jalvivo.l2ea.datas;

import cn.jalvivo.l2ea.utils.BufferReader;
import cn.jalvivo.l2ea.utils.Tools;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Danmu {
	public String _id;
	public double time;
	public int type;
	public String text;
	public String owner;
	public String code;
	public Date date;
	public double during;
	/**
	 * Defaults to 0xFFFFFFFF. The JSON constructor keeps that value unless ex.color can be read.
	 */
	public int color = 0XFFFFFFFF;
	public int size;
	public boolean cloud_ban = false;

	public Danmu(JSONObject json) {
		_id = Tools.readFrom(json, "_id");
		try {
			time = json.getDouble("time");
		} catch (JSONException e) {
		}
		try {
			type = json.getInt("type");
		} catch (JSONException e) {
		}
		text = Tools.readFrom(json, "text");
		owner = Tools.readFrom(json, "owner");
		code = Tools.readFrom(json, "code");
		String dateStr = Tools.readFrom(json, "date");
		if (dateStr != null)
			date = Tools.parseDate(dateStr);
		color = 0XFFFFFFFF;
		try {
			JSONObject ex = json.getJSONObject("ex");
			color = ex.getInt("color");
		} catch (JSONException e) {
		}
		try {
			during = json.getDouble("during");
		} catch (JSONException e) {
		}
		// A missing or zero during becomes 3.
		if (during == 0)
			during = 3;

		try {
			cloud_ban = json.getBoolean("cloud_ban");
		} catch (JSONException e) {
		}
	}

	public Danmu() {
	}

	static String readString(BufferReader buffer) {
		int len = buffer.readInt();
		return buffer.readString(len);
	}

	/**
	 * Each record is a run of triples: the byte 8, a tag, then a value. Tags 0 to 9 choose the
	 * field; any other tag reads no value. The non-8 byte that ends a record is discarded. The
	 * byte after it starts another record if it is 8, and is returned otherwise. So
	 * 8,1,<float>,0,5 adds one Danmu whose time is set, then returns 5.
	 */
	public static byte read(BufferReader buffer, ArrayList<Danmu> ret) {

		byte next;
		while ((next = buffer.readByte()) == 8) {
			Danmu d = new Danmu();
			while (next == 8) {
				byte field = buffer.readByte();
				switch (field) {
				case 0:
					d._id = readString(buffer);
					break;
				case 1:
					d.time = buffer.readFloat();
					break;
				case 2:
					d.type = buffer.readByte();
					break;
				case 3:
					d.text = readString(buffer);
					break;
				case 4:
					long date = buffer.readLong();
					d.date = new Date(date);
					break;
				case 5:
					d.code = readString(buffer);
					break;
				case 6:
					d.during = buffer.readFloat();
					break;
				case 7:
					d.color = buffer.readInt();
					break;
				case 8:
					d.size = buffer.readInt();
					break;
				case 9:
					d.owner = readString(buffer);
					break;
				}
				next = buffer.readByte();

			}
			ret.add(d);
		}
		return next;
	}
}
