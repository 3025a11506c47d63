package com.ixnera.android.app.domain;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A postal address (shipping or billing) of an Order, stored as a nested JSON object.
 */
public class Address {

	public static final String Name = "Name";
	public static final String Street1 = "Street1";
	public static final String City = "City";
	public static final String State = "State";
	public static final String Zip = "Zip";

	public String name = "";
	public String street1 = "";
	public String city = "";
	public String state = "";
	public String zip = "";

	public Address() {
	}

	public JSONObject toJSONObject() {
		JSONObject jo = new JSONObject();
		try {
			jo.put(Name, name);
			jo.put(Street1, street1);
			jo.put(City, city);
			jo.put(State, state);
			jo.put(Zip, zip);
		} catch (JSONException e) {
			Log.e("case", "Address toJSONObject", e);
		}
		return jo;
	}

	/**
	 * Missing keys leave the field empty.
	 */
	public void loadFromJSONObject(JSONObject jo) {
		name = jo.optString(Name, "");
		street1 = jo.optString(Street1, "");
		city = jo.optString(City, "");
		state = jo.optString(State, "");
		zip = jo.optString(Zip, "");
	}

	/**
	 * The address on one line, starting with a line break so it can follow other text.
	 */
	public String getSummary() {
		StringBuilder sb = new StringBuilder();
		String[] parts = { name, street1, city, (state + " " + zip).trim() };
		for (String p : parts) {
			if (p != null && p.trim().length() > 0) {
				sb.append(sb.length() == 0 ? "" : ", ").append(p.trim());
			}
		}
		return "\n" + sb.toString();
	}
}
