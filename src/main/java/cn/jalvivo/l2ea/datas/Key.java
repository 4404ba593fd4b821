/*
 * Holds a key entry's id, pinyin and value strings, each read from JSON through Tools.readFrom.
 */
package cn.jalvivo.l2ea.datas;

import cn.jalvivo.l2ea.utils.Tools;

import org.json.JSONObject;

public class Key {
	public String _id;
	public String pinyin;
	public String value;

	public Key(JSONObject json) {
		_id = Tools.readFrom(json, "_id");
		pinyin = Tools.readFrom(json, "pinyin");
		value = Tools.readFrom(json, "value");
	}
}
