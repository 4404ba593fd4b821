/*
 * Holds a user's avatar, name, type and id. The JSON constructor reads each through
 * Tools.readFrom, and the empty constructor leaves them null.
 */
package cn.jalvivo.l2ea.datas;

import cn.jalvivo.l2ea.utils.Tools;

import org.json.JSONObject;

public class User {
	public String avatar;
	public String name;
	public String type;
	public String _id;

	public User(JSONObject json) {
		avatar = Tools.readFrom(json, "avatar");
		name = Tools.readFrom(json, "name");
		type = Tools.readFrom(json, "type");
		_id = Tools.readFrom(json, "_id");
	}

	public User() {
	}
}
