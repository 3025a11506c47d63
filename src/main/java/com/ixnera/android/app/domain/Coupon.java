/*
 * Represents a discount coupon stored as a Parse object. Each property is kept in the object's
 * field map under the string key constants, and the getters and setters read and write those keys.
 * calculateSaveValue combines the stored type, value, product list, expiration and minimum order
 * with a list of order items to return the amount a coupon takes off the order, or 0 when it does
 * not apply.
 */
package com.ixnera.android.app.domain;

import android.util.Log;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds this subclass to the Parse class named "Coupon".
 */
@ParseClassName("Coupon")
public class Coupon extends ParseObject {
	public static final String Coupon = "Coupon";
	/**
	 * The coupon id is not stored under this key: get/setCouponIdParse map onto the Parse objectId
	 * instead.
	 */
	public static final String CouponIdParse = "CouponIDParse";
	public static final String Title = "Title";
	public static final String Code = "Code";
	public static final String Description = "Description";
	public static final String ShortDescription = "ShortDescription";
	public static final String ImageUrl = "ImageUrl";
	public static final String Expiration = "Expiration";
	public static final String ShareUrl = "ShareUrl";
	public static final String Count = "Count";
	public static final String Products = "Products";
	public static final String Type = "Type";
	public static final String Value = "Value";
	public static final String Public = "Public";
	public static final String MinOrderValue = "MinOrderValue";

	/**
	 * Stored under the Type key and compared with equals in calculateSaveValue. Any other string,
	 * or null, yields a value of 0.
	 */
	public static final String TypePercentage = "TypePercentage";
	public static final String TypeCash = "TypeCash";
	public static final String TypeFreeItem = "TypeFreeItem";

	public Coupon() {
		super();
	}

	public Coupon(String title, 
			      String code, 
			      String description, 
			      String shortDescription, 
			      String imageUrl,
			      long expirationTimeLong, 
			      ArrayList<String> products, 
			      String type, 
			      int value) {
		super();
	}
	
	/**
	 * Returns the ParseObject objectId, not a stored field.
	 */
	public String getCouponIdParse() {
		return getObjectId();
	}
	
	public void setCouponIdParse(String couponIdParse)	{
		setObjectId(couponIdParse);
	}
	
	public String getTitle() {
		return getString(Title);
	}
	
	public String getCode() {
		return getString(Code);
	}
	
	public String getDescription() {
		return getString(Description);
	}
	public String getShortDescription() {
		return getString(ShortDescription);
	}
	public String getImageUrl() {
		return getString(ImageUrl);
	} 
	/**
	 * Epoch milliseconds, compared against System.currentTimeMillis in calculateSaveValue.
	 */
	public long getExpirationTimeLong() {
		return getLong(Expiration);
	}
	public String getShareUrl() {
		return getString(ShareUrl);
	}
	public void setShareUrl(String mShareUrl) {
		put(ShareUrl, mShareUrl);
	}

	public void setTitle(String title) {
		put(Title, title);
	}

	public void setCode(String code) {
		put(Code, code);
	}

	public void setDescription(String description)	{
		put(Description, description);
	}

	public void setShortDescription(String shortdescription) {
		put(ShortDescription, shortdescription);
	}

	public void setImageUrl(String imageUrl) {
		put(ImageUrl, imageUrl);
	}

	public void setExpirationTimeLong(long expirationTimeLong) {
		put(Expiration, expirationTimeLong);
	}

	/**
	 * Unchecked cast: the elements are treated as device ids and matched against OrderItem device
	 * ids.
	 */
	public List<String> getProducts() {
		return (List<String>)getList(Products);
	}

	public String getType() {
		return getString(Type);
	}

	public int getValue() {
		return getInt(Value);
	}

	/**
	 * Replaces the stored product list, so products left out of the new list no longer apply.
	 */
	public void setProducts(ArrayList<String> products) {
		put(Products, products);
	}

	public void setType(String type) {
		put(Type, type);
	}

	public void setValue(int value) {
		put(Value, value);
	}

	public int getMinOrderValue() {
		return getInt(MinOrderValue);
	}

	public void setMinOrderValue(int minOrderValue) {
		put(MinOrderValue, minOrderValue);
	}

	// 
	// calculate the value to use when the applied order items are specified
	//
	public int calculateSaveValue(ArrayList<OrderItem> ois) {
		String type = getType();
		List<String> products = getProducts();
		int value = getValue();

		int orderTotalBeforeCoupon = 0;
		// Sums count times price, e.g. 2 × 999 + 1 × 500 = 2498. This runs before the empty check,
		// and on an empty list it simply stays 0.
		for (OrderItem oi : ois) {
			int price = oi.getmPrice();
			orderTotalBeforeCoupon += oi.getmCount() * price;
		}

		//
		// First check the basic values before coupon calculation
		//
		if (ois.isEmpty()) {
			Log.i("case", "Coupon calculate value: empty order");
			return 0;
		}
		// Strictly greater, so the coupon still applies at exactly its expiration instant.
		if (System.currentTimeMillis() > getExpirationTimeLong()) {
			Log.i("case", "Coupon calculate value: expired");
			return 0;
		}
		// A total equal to the minimum passes.
		if (orderTotalBeforeCoupon < getMinOrderValue()) {
			Log.i("case", "Coupon calculate value: order value less than min " + orderTotalBeforeCoupon + "<" + getMinOrderValue());
			return 0;
		}

		//
		// One by one check the coupon type
		//
		if (TypeCash.equals(type)) {
			Log.i("case", "Coupon calculate value: cash coupon " + value);
			// A cash coupon ignores the product list and is not capped at the order total.
			return value;
		} else if (TypePercentage.equals(type)) {
			Log.i("case", "Coupon calculate value: percentage coupon " + value);
			int appliedProductsValue = 0;
			for (OrderItem oi : ois) {
				// Here the product list may contain "All" as a wildcard (see matchProduct).
				if (matchProduct(products, oi.getmDeviceId())) {
					appliedProductsValue += (oi.getmPrice() * oi.getmCount());
				}
			}

			// Only items whose device matches the coupon's products count toward the base. For
			// example, value 20 on 1500 of matching items gives 20*1500/100 = 300; a fraction of a
			// cent is rounded to the nearest cent.
			value = (int) Math.round(value * appliedProductsValue / 100.0);
			return value;
		} else if (TypeFreeItem.equals(type)) {
			Log.i("case", "Coupon calculate value: buy one get one free " + value);
			// The coupon value applies when the order contains a listed product
			int productCount = 0;
			boolean productMatch = false;
			for (int i = 0; i < ois.size(); i++) {
				productCount += ois.get(i).getmCount();
				if (products.contains(ois.get(i).getmDeviceId())) {
					productMatch = true;
				}
			}
			if (productCount <= 0 || !productMatch) {
				return 0;
			} else {
				return value;
			}
		}

		Log.i("case", "Coupon calculate value: coupon type unknown " + type);
		return 0;
	}

	/**
	 * "All" in the coupon's product list matches every device id. Otherwise the id must be listed
	 * exactly.
	 */
	private boolean matchProduct(List<String> couponProducts, String orderItemDeviceId) {
		return couponProducts.contains("All") || couponProducts.contains(orderItemDeviceId);
	}
}
