/*
 * Maps a shop order onto a Parse "Order" object: each getter and setter reads or writes one named
 * field. Addresses and order items are kept as nested JSON rather than as separate objects.
 * emptyOrder gives every field except the item list a starting value. toJsonString and
 * loadFromJsonString copy the whole order to and from one JSON text, using the same key constants
 * and carrying the Parse object id under OrderIdParse. Items pass through getmOrderItemList and
 * setmOrderItemList, which convert between OrderItem objects and the stored JSON array, so editing
 * a returned item changes nothing until the list is set again.
 */
package com.ixnera.android.app.domain;

import android.util.Log;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ParseClassName("Order") 
public class Order extends ParseObject {
	
	/**
	 * Values written to the ProductionState field; emptyOrder starts each order at Pending.
	 */
	public static final String PRODUCTION_STATE_PENDING = "Pending";
	public static final String PRODUCTION_STATE_SENT = "Sent";
	
	/**
	 * Values written to the ShipStatus field; emptyOrder starts each order at Not Shipped.
	 */
	public static final String SHIP_STATUS_PENDING = "Not Shipped";
	public static final String SHIP_STATUS_PART_SHIPPED = "Partially Shipped";
	public static final String SHIP_STATUS_SHIPPED = "Shipped";
	
	/**
	 * The key constants below serve both as Parse field names and as JSON keys in toJsonString and
	 * loadFromJsonString.
	 */
	public static final String Order = "Order";

	/**
	 * Used only as a JSON key; in Parse the id is the object id itself, read and set through
	 * getObjectId and setObjectId.
	 */
	public static final String OrderIdParse = "OrderIdParse";

	public static final String OrderNumber = "OrderNumber";

	public static final String BillingAddress = "BillingAddress";

	public static final String ShippingAddress = "ShippingAddress";

	public static final String ShippingCharge = "ShippingCharge";

	public static final String ProductCharge = "ProductCharge";

	public static final String Tax = "Tax";

	public static final String TotalCharge = "TotalCharge";

	public static final String PaymentPaid = "PaymentPaid";

	public static final String PaymentTransactionId = "PaymentTransactionId";

	public static final String PaymentSource = "PaymentSource";

	public static final String ShipStatus = "ShipStatus";

	public static final String ShipDate = "ShipDate";

	public static final String ProductionState = "ProductionState";

	public static final String OrderEmailSent = "OrderEmailSent";
	
	public static final String OrderItemListParseObject = "OrderItemListParseObject";


	/**
	 * Holds the items as a JSONArray of OrderItem.toJsonObject results, not as OrderItem objects
	 * of their own.
	 */
	public static final String OrderItemListJSONArray = "OrderItemListJSONArray";

	public static final String User = "User";

	public static final String UserEmail = "UserEmail";

	/**
	 * Stored as a Parse list and replaced whole by setmTrackingNumberArray.
	 */
	public static final String TrackingNumberArray = "TrackingNumberArray";
	
	public static final String CouponCode = "CouponCode";
	public static final String CouponSave = "CouponSave";
	public static final String StandardShippingFee= "StandardShippingFee";
	public static final String ExpressShippingFee= "ExpressShippingFee";
	
	/**
	 * Builds an unsaved order whose getters used by toJsonString all find values, so the JSON it
	 * writes holds each key that loadFromJsonString requires. Money amounts start at 0, strings
	 * empty, flags false and both states at their pending values.
	 */
	public static Order emptyOrder() {
		Order order = new Order();
		// Order number is 9000000 plus a random value from 0 to 999999, e.g. Math.random() of 0.4567
		// gives 9456700; a million values are possible, so two orders rarely share a number.
		order.setmOrderNumber((int) (9000000 + Math.round(Math.random() * 999999)));
		// Storing fresh addresses means the address getters return non-null Address objects for
		// this order.
		order.setmBillingAddress(new Address());
		order.setmShippingAddress(new Address());
		
		order.setmStandardShippingFee(0);
		order.setmExpressShippingFee(0);
		order.setmShippingCharge(0);
		order.setmProductCharge(0);
		order.setmTax(0);
		order.setmCouponCode("");
		order.setmCouponSave(0);
		order.setmTotalCharge(0);
		order.setmPaymentPaid(false);
		order.setmPaymentTransactionId("");
		order.setmPaymentSource("");
		order.setmShipStatus(SHIP_STATUS_PENDING);
		order.setmShipDate("");
		order.setmProductionState(PRODUCTION_STATE_PENDING);
		order.setmOrderEmailSent(false);
		order.setmUserEmail("");
		order.setmTrackingNumberArray(new ArrayList<String>());
		return order;
	}

	/**
	 * Returns the Parse object id, which is null until the object is saved or setmOrderIdParse is
	 * called; toJsonString checks for that null.
	 */
	public String getmOrderIdParse() {
		return getObjectId();
	}

	/**
	 * Setting the object id makes this instance stand for the server object with that id, which is
	 * how loadFromJsonString reattaches a parsed order.
	 */
	public void setmOrderIdParse(String mOrderId) {
		setObjectId(mOrderId);
	}

	public int getmOrderNumber() {
		return getInt(OrderNumber);
	}

	public void setmOrderNumber(int orderNumber) {
		put(OrderNumber, orderNumber);
	}

	/**
	 * Builds a new Address from the stored JSON on each call, so changing the result alters
	 * nothing until it is passed to setmBillingAddress; returns null when the field holds no JSON
	 * object.
	 */
	public Address getmBillingAddress() {
		JSONObject jsonObject = getJSONObject(BillingAddress);
		Address a = null;
		if (jsonObject != null) {
			a = new Address();
			a.loadFromJSONObject(jsonObject);
		}
		return a;
	}

	public void setmShippingAddress(Address mAddress) {
		put(ShippingAddress, mAddress.toJSONObject());
	}

	/**
	 * Same pattern as getmBillingAddress, for the shipping field.
	 */
	public Address getmShippingAddress() {
		JSONObject jsonObject = getJSONObject(ShippingAddress);
		Address a = null;
		if (jsonObject != null) {
			a = new Address();
			a.loadFromJSONObject(jsonObject);
		}
		return a;
	}

	public void setmBillingAddress(Address mAddress) {
		put(BillingAddress, mAddress.toJSONObject());
	}

	public String getmCouponCode() {
		return getString(CouponCode);
	}
	public int getmCouponSave() {
		return getInt(CouponSave);
	}
	public void setmCouponCode(String c) {
		put(CouponCode,c);
	}
	public void setmCouponSave(int s) {
		put(CouponSave,s);
	}
	public int getmStandardShippingFee() {
		return getInt(StandardShippingFee);
	}
	public void setmStandardShippingFee(int stanardshipping) {
		put(StandardShippingFee, stanardshipping);
	}
	public int getmExpressShippingFee() {
		return getInt(ExpressShippingFee);
	}
	public void setmExpressShippingFee(int expressShippingFee) {
		put(ExpressShippingFee, expressShippingFee);
	}
	
	public int getmShippingCharge() {
		return getInt(ShippingCharge);
	}

	public void setmShippingCharge(int shippingcharge) {
		put(ShippingCharge, shippingcharge);
	}

	public int getmProductCharge() {
		return getInt(ProductCharge);
	}

	public void setmProductCharge(int productCharge) {
		put(ProductCharge, productCharge);
	}

	public int getmTax() {
		return getInt(Tax);
	}

	public void setmTax(int mTax) {
		put(Tax, mTax);
	}

	public int getmTotalCharge() {
		return getInt(TotalCharge);
	}

	public void setmTotalCharge(int mTotalCharge) {
		put(TotalCharge, mTotalCharge);
	}

	public boolean getmPaymentPaid() {
		return getBoolean(PaymentPaid);
	}

	public void setmPaymentPaid(boolean paid) {
		put(PaymentPaid, paid);
	}

	public String getmPaymentTransactionId(){
		return getString(PaymentTransactionId);
	}
	public String getmPaymentSource(){
		return getString(PaymentSource);
	}
	public void setmPaymentTransactionId(String mPaymentTransactionId){
		put(PaymentTransactionId, mPaymentTransactionId);
	}
	public void setmPaymentSource(String mPaymentSource){
		put(PaymentSource, mPaymentSource);
	}
	public String getmShipStatus() {
		return getString(ShipStatus);
	}

	public void setmShipStatus(String mShipStatus) {
		put(ShipStatus, mShipStatus);
	}

	public String getmShipDate() {
		return getString(ShipDate);
	}

	public void setmShipDate(String mShipDate) {
		put(ShipDate, mShipDate);
	}

	public String getmProductionState() {
		return getString(ProductionState);
	}

	public void setmProductionState(String mProductionState) {
		put(ProductionState, mProductionState);
	}

	public boolean getmOrderEmailSent() {
		return getBoolean(OrderEmailSent);
	}

	public void setmOrderEmailSent(boolean mOrderEmailSent) {
		put(OrderEmailSent, mOrderEmailSent);
	}
	
	/**
	 * addAll appends to any list already stored, so the old value is removed first to make this a
	 * replacement: setting [A] and then [B, C] leaves [B, C], not [A, B, C].
	 */
	public void setmTrackingNumberArray(List<String> trackingNumbers) {
		remove(TrackingNumberArray);
		addAll(TrackingNumberArray, trackingNumbers);
	}
	
	public List<String> getmTrackingNumberArray() {
		return getList(TrackingNumberArray);
	}
	public void setmUserEmail(String email) {
		put(UserEmail,email);
	}
	public String getmUserEmail() {
		return getString(UserEmail);
	}
	/**
	 * Rebuilds OrderItem objects from the stored JSON array on every call; an absent array gives
	 * an empty list.
	 */
	public ArrayList<OrderItem> getmOrderItemList() {
		ArrayList<OrderItem> oiList = new ArrayList<OrderItem>();
		try {
			JSONArray ja = getJSONArray(OrderItemListJSONArray);
			Log.w("cases", "Order getmOrderItemList readInnerArray size "
					+ (ja == null ? "null" : ja.length()));
			// The null check sits in the loop condition, so an absent field gives zero passes
			// instead of an exception.
			for (int i = 0; ja != null && i < ja.length(); i++) {
				OrderItem oi = new OrderItem();
				// The result of loadFromJsonObject is ignored, so an element missing a key still
				// yields an item holding only the fields read before that key.
				oi.loadFromJsonObject(ja.getJSONObject(i));
				oiList.add(oi);
			}
		} catch (JSONException e) {
			// A JSONException stops the loop, so the list returned holds the items read before the
			// bad element.
			Log.e("cases", "Order loadFromParseObject", e);
		}
		Log.i("cases", "Order getmOrderItemList " + oiList.size());
		return oiList;
	}

	/**
	 * Serializes each item with toJsonObject and replaces the whole stored array; the JSON holds
	 * neither the items' object ids nor their User pointers.
	 */
	public void setmOrderItemList(ArrayList<OrderItem> OrderItemList) {		
		JSONArray ja = new JSONArray();
		for (OrderItem oi : OrderItemList) {
			ja.put(oi.toJsonObject());
		}		
		put(OrderItemListJSONArray, ja);
		Log.i("cases", "Order setmOrderItemList " + OrderItemList.size()+";"+ja.length());
	}

	/**
	 * Stores a pointer to the owning user; toJsonString does not write it, so it is lost in a JSON
	 * round trip.
	 */
	public void setUser(ParseUser owner) {
		put(User, owner);
	}

	/**
	 * Writes each field under its key constant so that loadFromJsonString can read it back;
	 * OrderIdParse is added only when an object id exists. A JSONException is logged and the
	 * object built so far is returned as text.
	 */
	@SuppressWarnings("rawtypes")
	public String toJsonString() {
		JSONObject jo = new JSONObject();
		try {
			if (getmOrderIdParse() != null) {
				jo.put(OrderIdParse, getmOrderIdParse());
			}
			jo.put(OrderNumber, getmOrderNumber());
			// Both addresses must be stored, as emptyOrder ensures, because their getters return
			// null for an absent field.
			jo.put(ShippingAddress, getmShippingAddress().toJSONObject());
			jo.put(BillingAddress, getmBillingAddress().toJSONObject());
			jo.put(StandardShippingFee, getmStandardShippingFee());
			jo.put(ExpressShippingFee, getmExpressShippingFee());
			jo.put(ShippingCharge, getmShippingCharge());
			jo.put(ProductCharge, getmProductCharge());
			jo.put(CouponCode, getmCouponCode());
			jo.put(CouponSave, getmCouponSave());
			jo.put(Tax, getmTax());
			jo.put(TotalCharge, getmTotalCharge());
			jo.put(PaymentPaid, getmPaymentPaid());
			jo.put(PaymentTransactionId, getmPaymentTransactionId());
			jo.put(PaymentSource, getmPaymentSource());
			jo.put(ShipStatus, getmShipStatus());
			jo.put(ShipDate, getmShipDate());
			jo.put(ProductionState, getmProductionState());
			jo.put(OrderEmailSent, getmOrderEmailSent());
			jo.put(UserEmail, getmUserEmail());
			
			JSONArray trackingNumbersJsonArray = new JSONArray(
					getmTrackingNumberArray());
			jo.put(TrackingNumberArray, trackingNumbersJsonArray);

			// Items are read from the stored array and serialized again, giving the same shape
			// setmOrderItemList stores.
			JSONArray orderItemArray = new JSONArray();
			for(OrderItem oi:getmOrderItemList()){
				orderItemArray.put(oi.toJsonObject());
			}
			jo.put(OrderItemListJSONArray, orderItemArray);
			
		} catch (JSONException e) {
			Log.e("case", "Order toJsonString", e);
		}
		return jo.toString();
	}

	/**
	 * Fills this order from JSON shaped like toJsonString's output and returns true only when
	 * every step succeeds. Each key but OrderIdParse is required; the first missing or mistyped
	 * one throws, the remaining fields are skipped and false is returned, while setters already
	 * run keep their new values.
	 */
	public boolean loadFromJsonString(String jsonString) {
		boolean flag = false;
		try {
			JSONObject jo = new JSONObject(jsonString);
			// Without OrderIdParse the object id is left as it was, so an order never saved stays
			// unsaved.
			if (jo.has(OrderIdParse))
				setmOrderIdParse(jo.getString(OrderIdParse));
			// if could not jo.get ,the entire try() stop and execute catch().
			JSONObject baddressJsonObj = jo.getJSONObject(BillingAddress);
			Address ba = new Address();
			ba.loadFromJSONObject(baddressJsonObj);
			setmBillingAddress(ba);
			JSONObject saddressJsonObj = jo.getJSONObject(ShippingAddress);
			Address sa = new Address();
			sa.loadFromJSONObject(saddressJsonObj);
			setmShippingAddress(sa);
			setmOrderNumber(jo.getInt(OrderNumber));
			setmStandardShippingFee(jo.getInt(StandardShippingFee));
			setmExpressShippingFee(jo.getInt(ExpressShippingFee));
			setmShippingCharge(jo.getInt(ShippingCharge));
			setmProductCharge(jo.getInt(ProductCharge));
			setmCouponCode(jo.getString(CouponCode));
			setmCouponSave(jo.getInt(CouponSave));
			setmTax(jo.getInt(Tax));
			setmTotalCharge(jo.getInt(TotalCharge));
			setmPaymentPaid(jo.getBoolean(PaymentPaid));
			setmPaymentTransactionId(jo.getString(PaymentTransactionId));
			setmPaymentSource(jo.getString(PaymentSource));
			setmShipStatus(jo.getString(ShipStatus));
			setmShipDate(jo.getString(ShipDate));
			setmProductionState(jo.getString(ProductionState));
			setmOrderEmailSent(jo.getBoolean(OrderEmailSent));
			setmUserEmail(jo.getString(UserEmail));
			
			// Tracking numbers are copied into a Java list because setmTrackingNumberArray takes a
			// List.
			JSONArray trackingNumbersJsonArray = jo
					.getJSONArray(TrackingNumberArray);
			ArrayList<String> trackingNumbersList = new ArrayList<String>();
			for(int i=0;i<trackingNumbersJsonArray.length();i++){
				trackingNumbersList.add(trackingNumbersJsonArray.getString(i));
			}
			setmTrackingNumberArray(trackingNumbersList);
			
			JSONArray orderJSONArray=jo.getJSONArray(OrderItemListJSONArray);
			ArrayList<OrderItem> orderlist = new ArrayList<OrderItem>();
			// Each item is loaded into an OrderItem and serialized again by setmOrderItemList; an
			// item that fails to load is still kept, partly filled, and does not make this method
			// return false.
			for(int i=0;i<orderJSONArray.length();i++){
				OrderItem oi = new OrderItem();
				oi.loadFromJsonObject(orderJSONArray.getJSONObject(i));
				orderlist.add(oi);
			}
			setmOrderItemList(orderlist);
			flag = true;
		} catch (JSONException e) {
			Log.e("case", "Order loadFromJsonString", e);
		}
		return flag;
	}
	
	
}
