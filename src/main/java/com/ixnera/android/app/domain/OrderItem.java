/*
 * Maps one line of an order onto a Parse "OrderItem" object holding a product reference, price,
 * count, chosen shipping and per-item shipping prices. It is built either from a Design, marked
 * customized and carrying the design's local id, price and options, or from an Idea, marked not
 * customized and carrying the idea's server id and first thumbnail URL. Orders keep items as
 * nested JSON, so toJsonObject and loadFromJsonObject form the round trip Order relies on, and the
 * string and Bundle forms wrap that same JSON.
 */
package com.ixnera.android.app.domain;

import android.os.Bundle;
import android.util.Log;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONException;
import org.json.JSONObject;

@ParseClassName("OrderItem")
public class OrderItem extends ParseObject {
	/**
	 * Values meant for the Shipping field; the constructors store whatever string they are given.
	 */
	public static final String SHIP_STANDARD = "Standard Shipping";
	public static final String SHIP_EXPRESS = "Premium Shipping";
	
	public static final String OrderItem = "OrderItem";

	public static final String DesignIdLocal = "DesignIdLocal";

	public static final String DesignIdParse = "DesignIdParse";

	public static final String DeviceName = "DeviceName";

	public static final String DeviceId = "DeviceId";

	public static final String Price = "Price";

	/**
	 * The stored keys are Thumb1Local and Thumb1Server, not the constant names; Parse and the JSON
	 * use the keys.
	 */
	public static final String ThumbFileOneLocal = "Thumb1Local";
	
	public static final String ThumbFileOneServer = "Thumb1Server";

	public static final String Option = "Option";

	/**
	 * Unlike in Order, this is a plain field and not the Parse object id; both constructors set it
	 * to empty.
	 */
	public static final String OrderIdParse = "OrderIdParse";

	public static final String Count = "Count";

	public static final String Shipping = "Shipping";

	public static final String StandardShipPrice = "StandardShipPrice";
	public static final String ExpressShipPrice = "ExpressShipPrice";

	public static final String ProductionState = "ProductionState";

	public static final String ShipTrackNumber = "ShipTrackNumber";

	public static final String Customized = "Customized";

	public static final String User = "User";

	/**
	 * Copies the design's local id, device fields, price, local thumbnail and option string; the
	 * server id and thumbnail URL start empty and Customized is true. Strings get empty rather
	 * than null values because org.json drops a key put with null, and loadFromJsonObject would
	 * then fail on it.
	 */
	public OrderItem(Design design, int count, String shipping,
			int standardshipprice, int expressshipprice) {
		setmDesignIdLocal(design.getmDesignIdLocal());
		setmDesignIdParse("");
		setmDeviceName(design.getmDeviceName());
		setmDeviceId(design.getmDeviceId());
		setmPrice(design.getmPrice());
		setmThumbFileOneLocal(design.getmThumbFileOneLocal());
		setmThumbFileOneServerUrl("");
		setmOption(design.getmOptionString());
		setmCount(count);
		setmShipping(shipping);
		setmStandardShipPrice(standardshipprice);
		setmExpressShipPrice(expressshipprice);
		setmProductionState("");
		setmOrderIdParse("");
		setmShipTrackNumber("");
		setmCustomized(true);
	}

	/**
	 * Uses the idea's server id as both design ids and names the device category-name, so category
	 * A and name B give A-B. The price comes from the argument and Customized is false. The idea's
	 * thumbnail list needs at least one entry, since get(0) throws on an empty list.
	 */
	public OrderItem(Idea idea, int count, int price, String shipping,
			int standardshipprice, int expressshipprice) {
		setmDesignIdLocal(idea.getIdeaIdParse());
		setmDesignIdParse(idea.getIdeaIdParse());
		setmDeviceName(idea.getCategory() + "-" + idea.getIdeaName());
		setmDeviceId("");
		setmPrice(price);
		setmThumbFileOneLocal("");
		setmThumbFileOneServerUrl(idea.getThumbUrlArray().get(0));
		setmOption("");
		setmCount(count);
		setmShipping(shipping);
		setmStandardShipPrice(standardshipprice);
		setmExpressShipPrice(expressshipprice);
		setmProductionState("");
		setmOrderIdParse("");
		setmShipTrackNumber("");
		setmCustomized(false);
	}

	/**
	 * The no-argument form leaves every field unset; Order and the JSON loaders create items this
	 * way before filling them.
	 */
	public OrderItem() {

	}

	public String getmDesignIdLocal() {
		return getString(DesignIdLocal);
	}
	public String getmDesignIdParse() {
		return getString(DesignIdParse);
	}

	public String getmDeviceName() {
		return getString(DeviceName);
	}

	public String getmDeviceId() {
		return getString(DeviceId);
	}

	public int getmPrice() {
		return getInt(Price);
	}

	public String getmThumbFileOneLocal() {
		return getString(ThumbFileOneLocal);
	}
	
	public String getmThumbFileOneServerUrl() {
		return getString(ThumbFileOneServer);
	}

	public String getmOption() {
		return getString(Option);
	}

	public String getmOrderIdParse() {
		return getString(OrderIdParse);
	}

	public int getmCount() {
		return getInt(Count);
	}

	public String getmShipping() {
		return getString(Shipping);
	}

	public int getmStandardShipPrice() {
		return getInt(StandardShipPrice);
	}
	public int getmExpressShipPrice() {
		return getInt(ExpressShipPrice);
	}
	public void setmCount(int mCount) {
		put(Count, mCount);
	}

	public void setmShipping(String mShipping) {
		put(Shipping, mShipping);
	}

	public void setmStandardShipPrice(int mShipPrice) {
		put(StandardShipPrice, mShipPrice);
	}
	public void setmExpressShipPrice(int mShipPrice) {
		put(ExpressShipPrice, mShipPrice);
	}

	public void setmDesignIdLocal(String mDesignId) {
		put(DesignIdLocal, mDesignId);
	}
	
	public void setmDesignIdParse(String mDesignId) {
		put(DesignIdParse, mDesignId);
	}

	public void setmDeviceName(String mDeviceName) {
		put(DeviceName, mDeviceName);
	}

	public void setmDeviceId(String mDeviceId) {
		put(DeviceId, mDeviceId);
	}

	public void setmPrice(int mPrice) {
		put(Price, mPrice);
	}

	public void setmThumbFileOneLocal(String mThumbFileOneLocal) {
		put(ThumbFileOneLocal, mThumbFileOneLocal);
	}
	
	public void setmThumbFileOneServerUrl(String mThumbFileOneServer) {
		put(ThumbFileOneServer, mThumbFileOneServer);
	}

	public void setmOption(String mOption) {
		put(Option, mOption);
	}

	public void setmOrderIdParse(String mOrderId) {
		put(OrderIdParse, mOrderId);
	}

	public String getmProductionState() {
		return getString(ProductionState);
	}

	public void setmProductionState(String mProductionState) {
		put(ProductionState, mProductionState);
	}

	public String getmShipTrackNumber() {
		return getString(ShipTrackNumber);
	}

	public void setmShipTrackNumber(String mShipTrackNumber) {
		put(ShipTrackNumber, mShipTrackNumber);
	}

	public boolean getmCustomized() {
		return getBoolean(Customized);
	}

	public void setmCustomized(boolean mCustomized) {
		put(Customized, mCustomized);
	}

	public void setUser(ParseUser owner) {
		put(User, owner);
	}

	/**
	 * Carries the whole item as one JSON string under DesignJsonString, so the object id and User
	 * pointer are not included.
	 */
	public Bundle toBundle() {
		Bundle b = new Bundle();
		b.putString("DesignJsonString", toJsonString());
		return b;
	}

	/**
	 * Returns false without changes when the key is absent; otherwise returns the result of
	 * loadFromJsonString.
	 */
	public boolean loadFromBundle(Bundle b) {
		if (b.containsKey("DesignJsonString")) {
			return loadFromJsonString(b.getString("DesignJsonString"));
		}
		return false;
	}
	
	/**
	 * Writes all 16 fields under their key constants, leaving out the User pointer and object id.
	 * A JSONException is logged and the partly filled object is returned.
	 */
	public JSONObject toJsonObject(){
		JSONObject jo = new JSONObject();
		try {
			jo.put(DesignIdLocal, getmDesignIdLocal());
			jo.put(DesignIdParse, getmDesignIdParse());
			jo.put(DeviceName, getmDeviceName());
			jo.put(DeviceId, getmDeviceId());
			jo.put(Price, getmPrice());
			jo.put(ThumbFileOneLocal, getmThumbFileOneLocal());
			jo.put(ThumbFileOneServer, getmThumbFileOneServerUrl());
			jo.put(Option, getmOption());
			jo.put(OrderIdParse, getmOrderIdParse());
			jo.put(Count, getmCount());
			jo.put(Shipping, getmShipping());
			jo.put(StandardShipPrice, getmStandardShipPrice());
			jo.put(ExpressShipPrice, getmExpressShipPrice());
			jo.put(ProductionState, getmProductionState());
			jo.put(ShipTrackNumber, getmShipTrackNumber());
			jo.put(Customized, getmCustomized());

		} catch (JSONException e) {
			Log.e("cases", "OrderItem toJsonObject", e);
		}
		return jo;
	}

	public String toJsonString() {
		JSONObject jo = toJsonObject();
		return jo.toString();
	}

	/**
	 * Each of the 16 keys must be present with a usable type. The first failure throws, leaving
	 * earlier setters applied and later fields unchanged, and false is returned.
	 */
	public boolean loadFromJsonObject(JSONObject jo) {
		boolean flag = false;
		try {
			setmDesignIdLocal(jo.getString(DesignIdLocal));
			setmDesignIdParse(jo.getString(DesignIdParse));
			setmDeviceName(jo.getString(DeviceName));
			setmDeviceId(jo.getString(DeviceId));
			setmPrice(jo.getInt(Price));
			setmThumbFileOneLocal(jo.getString(ThumbFileOneLocal));
			setmThumbFileOneServerUrl(jo.getString(ThumbFileOneServer));
			setmOption(jo.getString(Option));
			setmOrderIdParse(jo.getString(OrderIdParse));
			setmCount(jo.getInt(Count));
			setmShipping(jo.getString(Shipping));
			setmStandardShipPrice(jo.getInt(StandardShipPrice));
			setmExpressShipPrice(jo.getInt(ExpressShipPrice));
			setmProductionState(jo.getString(ProductionState));
			setmShipTrackNumber(jo.getString(ShipTrackNumber));
			setmCustomized(jo.getBoolean(Customized));

			flag = true;
		} catch (JSONException e) {
			Log.e("cases", "OrderItem loadFromJsonObject", e);
		}
		return flag;
	}
	
	/**
	 * Returns false when the text is not a JSON object or when loadFromJsonObject fails.
	 */
	public boolean loadFromJsonString(String jsonString) {
		boolean flag = false;
		try {
			JSONObject jo = new JSONObject(jsonString);
			flag= loadFromJsonObject(jo);
			
		} catch (JSONException e) {
			Log.e("cases", "OrderItem loadFromJsonString", e);
		}
		return flag;
	}
}
