package com.ixnera.android.app.domain;

import android.content.res.Resources;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.ixnera.android.app.R;
import com.ixnera.android.app.domain.devices.DeviceVarianceStamp;
import com.ixnera.android.app.util.StrikeHtmlTagHandler;
import com.ixnera.android.app.util.StringUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class Device {

	/**
	 * Keys read from the per-device object inside the price JSON, which is keyed by device id.
	 */
	public static final String Promotion = "promotion";
	public static final String ListPrice = "listPrice";
	public static final String SalePrice = "salePrice";
	public static final String SaleStandardShipPrice = "saleStandardShip";
	
	private String id;
	private String name;
	private int frameMaskResNoBg;
	private int frameMaskRes;
	private int shadowRes;
	private int frameBorderRes;
	/**
	 * One entry per shape template; a single 0 entry means no shapes.
	 */
	private int[] frameMaskMaskRes; // mainly used by t-shirts
	private int secondFrameMaskRes;
	private float[][] secondTransformPoints;
	/**
	 * Prices are integer cents, for example 2595 for 25.95 in the display currency.
	 */
	private int price = 0; // in cents
	private int standardShipPrice = 0; // in cents
	private int expressShipPrice = 0; // in cents
	private int stock = 0;
	private String productDetailsUrl;
	private String[] optionArray;
	private int minimalSize = 0;
	private int desStringRes = 0;
	private int detailsStringRes = 0;
	private int shippingStringRes = 0;
	private int guaranteeStringRes = 0;
	private int productImageLinksArrayRes = 0;
	private IDeviceVarianceManager varianceManager;
	private int varienceThumbRes;
	private String varienceName;
	private String nonVarianceName;
	
	public Device() {}
	
	public Device(String deviceId,
			String deviceName, int frameMaskResNoBg, int frameMaskRes,
			int shadowRes, int frameBorderRes, int[] frameMaskMaskRes,
			int secondFrameMaskRes, float[][] secondTransformPoints,
			int price, int standardShipPrice, int expressShipPrice, String productDetailsUrl, 
			String[] optionsArray, int minimalSize, 
			int descriptionStringRes, int detailsStringRes, int shippingStringRes, int guaranteeStringRes, 
			int productImageLinksArrayRes,
			IDeviceVarianceManager varianceManager) {
		super();
		this.id = deviceId;
		this.name = deviceName;
		this.frameMaskResNoBg = frameMaskResNoBg;
		this.frameMaskRes = frameMaskRes;
		this.shadowRes = shadowRes;
		this.frameBorderRes = frameBorderRes;
		this.frameMaskMaskRes = frameMaskMaskRes;
		this.secondFrameMaskRes = secondFrameMaskRes;
		this.secondTransformPoints = secondTransformPoints;
		this.price = price;
		this.standardShipPrice = standardShipPrice;
		this.expressShipPrice = expressShipPrice;
		this.productDetailsUrl = productDetailsUrl;
		this.optionArray = optionsArray;
		this.minimalSize = minimalSize;
		this.desStringRes = descriptionStringRes;
		this.detailsStringRes = detailsStringRes;
		this.shippingStringRes = shippingStringRes;
		this.guaranteeStringRes = guaranteeStringRes;
		this.productImageLinksArrayRes = productImageLinksArrayRes;
		this.varianceManager = varianceManager;
	}
	
	public IDeviceVarianceManager getDeviceVarianceManager() {
		return varianceManager;
	}

	public int getVarienceThumbRes() {
		return varienceThumbRes;
	}
	public Device setVarienceThumbRes(int varienceThumbRes) {
		this.varienceThumbRes = varienceThumbRes;
		return this;
	}
	
	public String getVarienceName() {
		return varienceName;
	}
	public Device setVarienceName(String varienceName) {
		this.varienceName = varienceName;
		return this;
	}

	/**
	 * Lookup order is the selected variance's name, then an explicitly set name, then getName(),
	 * which may itself come from the variance.
	 */
	public String getNonVarienceName() {
		// getSelectedDeviceVariance is called again after the null check, so it must not return
		// null whenever a manager is present.
		if (varianceManager != null && varianceManager.getSelectedDeviceVariance().getNonVarienceName() != null) {
			return varianceManager.getSelectedDeviceVariance().getNonVarienceName();
		} else {
			if (nonVarianceName != null) {
				return nonVarianceName;
			} else {
				return getName(); // default non variance name is same name with device name
			}
		}
	}
	public Device setNonVarienceName(String nonVarienceName) {
		this.nonVarianceName = nonVarienceName;
		return this;
	}

	/**
	 * For each resource getter here, 0 means "no resource" and falls back to this device's own
	 * value; a variance cannot override with 0.
	 */
	public int getFrameMaskResNoBg() {
		if (varianceManager != null) {
			if (varianceManager.getSelectedDeviceVariance().getFrameMaskResNoBg() != 0) {
				return varianceManager.getSelectedDeviceVariance().getFrameMaskResNoBg();
			}
		}
		return frameMaskResNoBg;
	}

	public int getFrameMaskRes() {
		if (varianceManager != null) {
			if (varianceManager.getSelectedDeviceVariance().getFrameMaskRes() != 0) {
				return varianceManager.getSelectedDeviceVariance().getFrameMaskRes();
			}
		}
		return frameMaskRes;
	}

	public int getFrameBorderRes() {
		if (varianceManager != null) {
			if (varianceManager.getSelectedDeviceVariance().getFrameBorderRes() != 0) {
				return varianceManager.getSelectedDeviceVariance().getFrameBorderRes();
			}
		}
		return frameBorderRes;
	}

	public int getShadowRes() {
		if (varianceManager != null) {
			if (varianceManager.getSelectedDeviceVariance().getShadowRes() != 0) {
				return varianceManager.getSelectedDeviceVariance().getShadowRes();
			}
		}
		return shadowRes;
	}

	/**
	 * Without a variance, more than one mask-mask resource means shapes are available; the
	 * catalog's single {0} entry means none, while the t-shirts list nine templates.
	 */
	public boolean hasShapes() {
		if (varianceManager != null) {
			return varianceManager.getSelectedDeviceVariance().hasShapes();
		} else {
			return getFrameMaskMaskRes().length > 1;
		}
	}

	/**
	 * A variance's empty array falls back to this device's array. Callers such as hasShapes expect
	 * a non-null array, and every catalog entry supplies one.
	 */
	public int[] getFrameMaskMaskRes() {
		if (varianceManager != null) {
			if (varianceManager.getSelectedDeviceVariance().getFrameMaskMaskRes().length > 0) {
				return varianceManager.getSelectedDeviceVariance().getFrameMaskMaskRes();
			}
		}
		return frameMaskMaskRes;
	}

	public int getSecondFrameMaskRes() {
		if (varianceManager != null) {
			if (varianceManager.getSelectedDeviceVariance().getSecondFrameMaskRes() != 0) {
				return varianceManager.getSelectedDeviceVariance().getSecondFrameMaskRes();
			}
		}
		return secondFrameMaskRes;
	}

	/**
	 * Without a variance, a second preview needs both a second mask and at least one row of
	 * transform points; entries with new float[0][] have none.
	 */
	public boolean hasSecondPreview() {
		if (varianceManager != null) {
			return varianceManager.getSelectedDeviceVariance().hasSecondPreview();
		} else {
			return (secondFrameMaskRes != 0 && secondTransformPoints != null && secondTransformPoints.length > 0);
		}
	}

	/**
	 * Each row holds four x,y pairs, eight numbers, for the corners of the second preview area.
	 */
	public float[][] getSecondTransformPoints() {
		if (varianceManager != null) {
			if (varianceManager.getSelectedDeviceVariance().getSecondTransformPoints().length > 0) {
				return varianceManager.getSelectedDeviceVariance().getSecondTransformPoints();
			}
		}
		return secondTransformPoints;
	}

	/**
	 * A variance price of 0 counts as "not set" and falls through to this device's own price, so a
	 * variance can never be priced at zero. A salePrice entry under this device's id in the JSON
	 * overrides the built-in price; for example {"Mouse Pad":{"salePrice":795}} gives 795 instead
	 * of 995. A non-numeric salePrice falls back to price.
	 */
	public int getPrice(JSONObject productPriceJsonObj) {
		if (varianceManager != null && varianceManager.getSelectedDeviceVariance().getPrice(productPriceJsonObj) != 0) {
			return varianceManager.getSelectedDeviceVariance().getPrice(productPriceJsonObj);			
		} else {
			if (productPriceJsonObj != null) {
				String keyfortest = getId();
				if (productPriceJsonObj.has(keyfortest)) {
					JSONObject deviceJson = productPriceJsonObj.optJSONObject(keyfortest);
					if (deviceJson != null) {
						if (deviceJson.has(SalePrice)) {
							return deviceJson.optInt(SalePrice, price);
						}
					}
				}
			}
			return price;
		}
	}

	/**
	 * Same lookup order as getPrice but keyed on saleStandardShip; a variance shipping price of 0
	 * falls through to this device's values.
	 */
	public int getStandardShipPrice(JSONObject productPriceJsonObj) {
		if (varianceManager != null && varianceManager.getSelectedDeviceVariance().getStandardShipPrice(productPriceJsonObj) != 0) {
			return varianceManager.getSelectedDeviceVariance().getStandardShipPrice(productPriceJsonObj);			
		} else {
			if (productPriceJsonObj != null) {
				String keyfortest = getId();
				if (productPriceJsonObj.has(keyfortest)) {
					JSONObject deviceJson = productPriceJsonObj.optJSONObject(keyfortest);
					if (deviceJson != null) {
						if (deviceJson.has(SaleStandardShipPrice)) {
							return deviceJson.optInt(SaleStandardShipPrice, standardShipPrice);
						}
					}
				}
			}
			return standardShipPrice;
		}
	}

	/**
	 * Express shipping has no JSON override; only the variance or the built-in value applies.
	 */
	public int getExpressShipPrice() {
		if (varianceManager != null && varianceManager.getSelectedDeviceVariance().getExpressShipPrice() != 0) {
			return varianceManager.getSelectedDeviceVariance().getExpressShipPrice();			
		} else {
			return expressShipPrice;
		}
	}

	/**
	 * With a variance manager the selected variance's id is returned, which can differ from
	 * getId(); the map stays keyed by the device id.
	 */
	public String getVarianceId() {
		if (varianceManager != null ) {
			return varianceManager.getSelectedDeviceVariance().getId();			
		} else {
			return getId();
		}
	}
	
	@SuppressWarnings("deprecation")
	public void setVarianceId(String varianceDeviceId) {
		if (varianceManager != null) {
			if (varianceManager.setSelectedDeviceVarianceById(varianceDeviceId)) {
				Crashlytics.log(Log.INFO, "case", "Device " + getId() + " called setVarianceId to " + varianceDeviceId);
			} else {
				Crashlytics.log(Log.ERROR, "case", "Error! Device " + getId() + " called setVarianceId to " + varianceDeviceId);
			}
		} else {
			Crashlytics.log(Log.ERROR, "case", "Device " + getId() + " has no varianceManager. But called setVarianceId with id " + varianceDeviceId);
		}
	}
	
	public String getId() {
		return id;
	}
	
	/**
	 * An empty variance name counts as unset, so the device name is used.
	 */
	public String getName() {
		if (varianceManager != null && !StringUtils.isEmptyString(varianceManager.getSelectedDeviceVariance().getName())) {
			return varianceManager.getSelectedDeviceVariance().getName();
		} else {
			return name;
		}
	}

	public String getProductDetailsUrl() {
		if (varianceManager != null && !StringUtils.isEmptyString(varianceManager.getSelectedDeviceVariance().getProductDetailsUrl())) {
			return varianceManager.getSelectedDeviceVariance().getProductDetailsUrl();
		} else {
			return productDetailsUrl;
		}
	}

	/**
	 * Checks length, so a variance must return a non-null array even when it has no options.
	 */
	public String[] getOptionArray() {
		if (varianceManager != null && varianceManager.getSelectedDeviceVariance().getOptionArray().length > 0) {
			return varianceManager.getSelectedDeviceVariance().getOptionArray();
		} else {
			return optionArray;
		}
	}
	
	public int getMinimalSize() {
		if (varianceManager != null && varianceManager.getSelectedDeviceVariance().getMinimalSize() != 0) {
			return varianceManager.getSelectedDeviceVariance().getMinimalSize();
		} else {
			return minimalSize;
		}
	}
	
	/**
	 * The variance text is used only if its string form is non-empty; the fallback reads the
	 * string resource and parses it as HTML.
	 */
	public Spanned getDescription(Resources res) {
		if (varianceManager != null && !StringUtils.isEmptyString(varianceManager.getSelectedDeviceVariance().getDescription(res).toString())) {
			return varianceManager.getSelectedDeviceVariance().getDescription(res);
		} else {
			return Html.fromHtml(res.getString(desStringRes));
		}
	}
	
	public Spanned getDetails(Resources res) {
		if (varianceManager != null && !StringUtils.isEmptyString(varianceManager.getSelectedDeviceVariance().getDetails(res).toString())) {
			return varianceManager.getSelectedDeviceVariance().getDetails(res);
		} else {
			return Html.fromHtml(res.getString(detailsStringRes));
		}
	}
	
	/**
	 * Whether the variance handles shipping text depends on its standard shipping price being
	 * non-zero, not on its text. Otherwise the template's *|shippingfee|* placeholder is replaced
	 * with the standard shipping price, so JSON overrides of shipping also show in the text.
	 */
	public Spanned getShipping(Resources res, JSONObject productPriceJsonObj) {
		if (varianceManager != null && varianceManager.getSelectedDeviceVariance().getStandardShipPrice(productPriceJsonObj) != 0) {
			return varianceManager.getSelectedDeviceVariance().getShipping(res, productPriceJsonObj);
		} else {
			String shippingtemplate = res.getString(shippingStringRes);
			String shippingDesWithPriceReplaced = shippingtemplate.replace("*|shippingfee|*", StringUtils.centIntegerToDollorString(getStandardShipPrice(productPriceJsonObj), true));
			return Html.fromHtml(shippingDesWithPriceReplaced);
		}
	}
	
	public Spanned getGuarantee(Resources res) {
		if (varianceManager != null && !StringUtils.isEmptyString(varianceManager.getSelectedDeviceVariance().getGuarantee(res).toString())) {
			return varianceManager.getSelectedDeviceVariance().getGuarantee(res);
		}  else {
			return Html.fromHtml(res.getString(guaranteeStringRes));
		}
	}
	
	/**
	 * An empty variance array falls back to this device's string-array resource.
	 */
	public String[] getProductImagesLinks(Resources res) {
		if (varianceManager != null && varianceManager.getSelectedDeviceVariance().getProductImagesLinks(res).length > 0) {
			return varianceManager.getSelectedDeviceVariance().getProductImagesLinks(res);
		} else {
			return res.getStringArray(productImageLinksArrayRes);
		}
	}
	
	/**
	 * Returns an empty Spanned rather than null when nothing applies, so callers can always call
	 * toString on the result.
	 */
	public Spanned getPromotionString(JSONObject productPriceJsonObj) {
		if (varianceManager != null && !StringUtils.isEmptyString(varianceManager.getSelectedDeviceVariance().getPromotionString(productPriceJsonObj).toString())) {
			return varianceManager.getSelectedDeviceVariance().getPromotionString(productPriceJsonObj);
		} else {
			if (productPriceJsonObj != null) {
				String keyfortest = getId();
				if (productPriceJsonObj.has(keyfortest)) {
					JSONObject deviceJson = productPriceJsonObj.optJSONObject(keyfortest);
					if (deviceJson != null) {
						if (deviceJson.has(Promotion)) {
							return Html.fromHtml(deviceJson.optString(Promotion, ""));
						}
					}
				}
			}
			return Html.fromHtml("");
		}
	}
	
	/**
	 * A strike-through list price is shown only when the list price is above the sale price and
	 * the sale price is not negative; for example list 2995 and sale 2495 show the sale price
	 * followed by the struck 2995. Both keys must be present. If the sale price is not below the
	 * list price, the sale price alone is shown when positive; otherwise the built-in price is
	 * used.
	 */
	public Spanned getDisplaySalePrice(JSONObject productPriceJsonObj, boolean withProductName) {
		if (varianceManager != null && !StringUtils.isEmptyString(varianceManager.getSelectedDeviceVariance().getDisplaySalePrice(productPriceJsonObj, withProductName).toString())) {
			return varianceManager.getSelectedDeviceVariance().getDisplaySalePrice(productPriceJsonObj, withProductName);
		} else {
			if (productPriceJsonObj != null) {
				String keyfortest = getId();
				if (productPriceJsonObj.has(keyfortest)) {
					JSONObject deviceJson = productPriceJsonObj.optJSONObject(keyfortest);
					if (deviceJson != null) {
						if (deviceJson.has(ListPrice) && deviceJson.has(SalePrice)) {
							int listPrice = deviceJson.optInt(ListPrice, price);
							int salePrice = deviceJson.optInt(SalePrice, price);
							// A sale price of 0 with a higher list price still takes this branch
							// and shows a zero price, whereas getPrice would return that 0 as
							// well.
							if (listPrice > salePrice && salePrice >= 0) {
								return Html.fromHtml(
												(withProductName ? getName() + " " : "") + 
												StringUtils.centIntegerToDollorString(salePrice, false) + " " +
												"<strike><small><font color=\"#555555\">" + 
													StringUtils.centIntegerToDollorString(listPrice, false) + 
												"</font></small></strike>",
												null,
												new StrikeHtmlTagHandler());
							} else if (salePrice > 0) {
								return Html.fromHtml(
										(withProductName ? getName() + " " : "") + 
										StringUtils.centIntegerToDollorString(salePrice, false));
							}
						}
					}
				}
			}
			
			// Fallback when the JSON is null, lacks this device, lacks either key, or gives a sale
			// price of 0 or less that is not below the list price.
			String formattedSalePrice = StringUtils.centIntegerToDollorString(price, false);
			return Html.fromHtml(
					(withProductName ? getName() + " " : "") + 							
					formattedSalePrice);
		}
	}
	
	private static HashMap<String, Device> devicesMap;
	/**
	 * Built once on first call and then shared; a later entry with an id already present replaces
	 * the earlier one, so ids in the catalog must stay unique. The lazy build is not synchronized.
	 */
	public static HashMap<String, Device> getDevicesMap() {
		if (devicesMap == null) {
			devicesMap = new HashMap<String, Device>();
			for (int i = 0; i < devices.length; i++) {
				devicesMap.put(devices[i].getId(), devices[i]);
			}
		}
		return devicesMap;
	}
	/**
	 * Returns null for an unknown id, and the lookup is case sensitive, unlike getCategoryIndex.
	 */
	public static Device getDeviceById(String deviceId) {
		return getDevicesMap().get(deviceId);
	}
	
	/* BEGIN category specific fields */
	public static final String[] CATEGORY_ARRAY = new String[] {
		"Case", 
		"Tshirt",
		"Frame",
		"Fun",
		"Puzzle",
		"Canvas"
	};
	public static final int[] CATEGORY_ARRAY_ICONS = new int[] {
		R.drawable.ic_category_case_selector,
		R.drawable.ic_category_tshirt_selector,
		R.drawable.ic_category_frame_selector,
		R.drawable.ic_category_fun_selector,
		R.drawable.ic_category_puzzle_selector,
		R.drawable.ic_category_canvas_selector
	};
	
	// The Custom Stamp item of the Fun category is hidden until this time (epoch millis)
	private static long funCategoryCutoffMillis = 1388232152000l;
	
	/**
	 * Matches ignoring case and keeps the last match; an unknown or null category yields 0, so it
	 * silently falls back to the first category rather than failing.
	 */
	public static int getCategoryIndex(String category) {
		int index = 0;
		for (int i = 0; i < CATEGORY_ARRAY.length; i++) {
			if (CATEGORY_ARRAY[i].equalsIgnoreCase(category)) {
				index = i;
			}
		}
		return index;
	}
	
	/**
	 * The index must be within CATEGORY_ARRAY, or the array access throws before any branch runs.
	 * The "Mugs" branch is never reached, because that name is not in CATEGORY_ARRAY.
	 */
	public static Device[] getDeviceArrayForCategory(int categoryIndex) {
		Device[] deviceArray;
		String category = CATEGORY_ARRAY[categoryIndex];
		if (category.equals("Case")){
			deviceArray = new Device[] {
				getDeviceById("Galaxy S4 Case"),
				getDeviceById("Galaxy S3 Case"),
				getDeviceById("iPhone 5/5S Case"),
				getDeviceById("iPad Mini Case"),
				getDeviceById("iPad 2/3/4 Case"),
			};
		} else if (category.equals("Tshirt")){
			deviceArray = new Device[] {
					getDeviceById("shirt_t64000_male"),
					getDeviceById("shirt_t64000_female")
			};
		} else if (category.equals("Mugs")){
			deviceArray = new Device[] {
					getDeviceById("Galaxy S3 Case"),
					getDeviceById("iPhone 4/4S Case"),
					getDeviceById("Galaxy S3 Case"),
					getDeviceById("iPhone 4/4S Case"),
					};
		} else if (category.equals("Frame")){
			deviceArray = new Device[] {
					getDeviceById("ornamend_heart"),
					getDeviceById("ornamend_round"),
					getDeviceById("ornamend_star"),
					getDeviceById("coaster_cork"),
					getDeviceById("Jewelry Box Golden Oak"),
					getDeviceById("Jewelry Box Ebony Black")
					};
		} else if (category.equals("Fun")) {
			// Before the cutoff time the Fun category lists five items without Custom Stamp; after
			// it, six with Custom Stamp first. The check runs on each call, so the list changes
			// while the app is running once the device clock passes the cutoff.
			if ( System.currentTimeMillis() > funCategoryCutoffMillis) {
				deviceArray = new Device[] {
						getDeviceById("Custom Stamp"),
						getDeviceById("Mouse Pad"),
						getDeviceById("Playing Cards"),
						getDeviceById("Laptop/Tablet Sleeve 10in"),
						getDeviceById("Laptop Sleeve 13in"),
						getDeviceById("Laptop Sleeve 15in")
						};
			} else {
				deviceArray = new Device[] {
						getDeviceById("Mouse Pad"),
						getDeviceById("Playing Cards"),
						getDeviceById("Laptop/Tablet Sleeve 10in"),
						getDeviceById("Laptop Sleeve 13in"),
						getDeviceById("Laptop Sleeve 15in")
						};
			}
		} else if (category.equals("Puzzle")) {
			deviceArray = new Device[] {
					getDeviceById("Heart Puzzle"),
					getDeviceById("30 Pieces Puzzle"),
					getDeviceById("110 Pieces Puzzle")
					};
		} else if (category.equals("Canvas")) {
			deviceArray = new Device[] {
					getDeviceById("8 x 8 Canvas"),
					getDeviceById("12 x 12 Canvas"),
					getDeviceById("16 x 16 Canvas"),
					getDeviceById("20 x 16 Canvas"),
					getDeviceById("24 x 20 Canvas"),
					getDeviceById("30 x 24 Canvas")
					};
		} else {
			// Reached only when CATEGORY_ARRAY holds a name with no branch here; the caller then
			// gets an empty array instead of an exception.
			Crashlytics.log(Log.ERROR, "cases", "getDeviceArrayForCategory categoryIndex is " + categoryIndex);
			deviceArray = new Device[] {};
		}
		return deviceArray;
	}
	/* END category specific fields */
	
	private static Device devices[] = {
		new Device(
				"Galaxy S3 Case",
				"Galaxy S3 Case",
				R.drawable.frame_s3_side_nobg,
				R.drawable.frame_s3_bg,
				0,
				R.drawable.frame_s3_border,
				new int[] {0},
				R.drawable.frame_s3_side_bg,
				new float[][] {
					{224,120, 374,123, 313,550, 188,534},
					{265,117, 366,132, 323,542, 226,548}
				},						// transformPoints
				2595,					// price in cents
				350,					// shipping price in cents
				695,					// express shipping price in cents
				"http://cdn.example/info_s3.html",	// product details url
				new String[] {
						"ProductOptionActivity.OptionRequestFinish"
				},						// optionsArray
				610,					// minimalSize
				R.string.prod_s3_des,			// product description String res
				R.string.prod_s3_details,		// product details String res
				R.string.prod_s3_shipping,		// product shipping String res
				R.string.prod_general_guarantee,		// product guarantee String res				
				R.array.prod_s3_images_array,	// prod_s3_images_array
				null					// IDeviceVarianceManager
				),
		new Device(
				"Galaxy S4 Case",
				"Galaxy S4 Case",
				R.drawable.frame_s4_side_nobg,
				R.drawable.frame_s4_bg,
				0,
				R.drawable.frame_s4_border,
				new int[] {0},
				R.drawable.frame_s4_side_bg,
				new float[][] {
						{178,168, 310,175, 229,502, 374,531},
						{216,157, 312,179, 255,493, 355,515}
				},						// transformPoints
				3495,					// price in cents
				350,					// shipping price in cents
				350,					// express shipping price in cents
				"http://cdn.example/info_s4.html",	// product details url
				new String[] {},					// optionArray
				610,					// minimalSize
				R.string.prod_s4_des,			// product description String res
				R.string.prod_s4_details,		// product details String res
				R.string.prod_s4_shipping,		// product shipping String res
				R.string.prod_general_guarantee,		// product guarantee String res				
				R.array.prod_s4_images_array,	// prod_s4_images_array
				null					// IDeviceVarianceManager
				),
		new Device(
				"iPhone 4/4S Case",
				"iPhone 4/4S Case",
				R.drawable.frame_i4_side_nobg,
				R.drawable.frame_i4_bg,
				0,
				R.drawable.frame_i4_border,
				new int[] {0},
				R.drawable.frame_i4_side_bg,
				new float[][] {
						{180.15f,103.65f, 419.85f,103.65f, 420.7f,501.45f, 180.15f,498.05f},
						{203.95f,109.6f, 374.8f,101.1f, 377.35f,511.65f, 203.95f,498.9f}
				},						// transformPoints
				2595,					// price in cents
				350,					// shipping price in cents
				695,					// express shipping price in cents
				"http://cdn.example/info_i4.html",	// product details url
				new String[] {
						"ProductOptionActivity.OptionRequestFinish"
				},						// optionsArray
				600,					// minimalSize
				R.string.prod_i4_des,			// product description String res
				R.string.prod_i4_details,		// product details String res
				R.string.prod_i4_shipping,		// product shipping String res
				R.string.prod_general_guarantee,		// product guarantee String res				
				R.array.prod_i4_images_array,	// prod_i4_images_array
				null					// IDeviceVarianceManager
				),
		new Device(
				"iPhone 5/5S Case",
				"iPhone 5/5S Case",
				R.drawable.frame_i5_side_nobg,
				R.drawable.frame_i5_bg,
				0,
				R.drawable.frame_i5_border,
				new int[] {0},
				R.drawable.frame_i5_side_bg,
				new float[][] {
						{189.07f,99.8f, 416.13f,98.93f, 415.27f,505.4f, 189.93f,503.67f},
						{207.27f,97.2f, 367.6f,92f, 370.2f,509.73f, 209.87f,506.27f}
				},						// transformPoints
				2595,					// price in cents
				350,					// shipping price in cents
				695,					// express shipping price in cents
				"http://cdn.example/info_i5.html",	// product details url
				new String[] {
						"ProductOptionActivity.OptionRequestFinish"
				},						// optionsArray
				630,					// minimalSize
				R.string.prod_i5_des,			// product description String res
				R.string.prod_i5_details,		// product details String res
				R.string.prod_i5_shipping,		// product shipping String res
				R.string.prod_general_guarantee,		// product guarantee String res				
				R.array.prod_i5_images_array,	// prod_i5_images_array
				null					// IDeviceVarianceManager
				),
		new Device(
				"Heart Puzzle",
				"Heart Puzzle",
				R.drawable.frame_puzzle_heart_nobg,
				R.drawable.frame_puzzle_heart_bg,
				0,
				0,
				new int[] {0},
				0,
				new float[0][],
				1995,					// price in cents
				350,					// shipping price in cents
				695,					// express shipping price in cents
				"http://cdn.example/info_heart_puzzle.html",	// product details url
				new String[] {},						// optionsArray
				910,					// minimalSize
				R.string.prod_puzzleheart_des,			// product description String res
				R.string.prod_puzzleheart_details,		// product details String res
				R.string.prod_puzzleheart_shipping,		// product shipping String res
				R.string.prod_general_guarantee,		// product guarantee String res				
				R.array.prod_puzzleheart_images_array,	// prod_puzzleheart_images_array
				null					// IDeviceVarianceManager
				),
		new Device(
				"30 Pieces Puzzle",
				"30 Pieces Puzzle",
				R.drawable.frame_puzzle_30_nobg,
				R.drawable.frame_puzzle_30_bg,
				0,
				0,
				new int[] {0},
				0,
				new float[0][],
				1995,					// price in cents
				350,					// shipping price in cents
				695,					// express shipping price in cents
				"http://cdn.example/info_puzzles.html",	// product details url
				new String[] {},						// optionsArray
				1200,					// minimalSize
				R.string.prod_puzzle30_des,			// product description String res
				R.string.prod_puzzle30_details,		// product details String res
				R.string.prod_puzzle30_shipping,		// product shipping String res
				R.string.prod_general_guarantee,		// product guarantee String res				
				R.array.prod_puzzle30_images_array,	// prod_puzzle30_images_array
				null					// IDeviceVarianceManager
				),
		new Device(
				"110 Pieces Puzzle",
				"110 Pieces Puzzle",
				R.drawable.frame_puzzle_110_nobg,
				R.drawable.frame_puzzle_110_bg,
				0,
				0,
				new int[] {0},
				0,
				new float[0][],
				1995,					// price in cents
				350,					// shipping price in cents
				695,					// express shipping price in cents
				"http://cdn.example/info_puzzles.html",	// product details url
				new String[] {},						// optionsArray
				1200,					// minimalSize
				R.string.prod_puzzle110_des,			// product description String res
				R.string.prod_puzzle110_details,		// product details String res
				R.string.prod_puzzle110_shipping,		// product shipping String res
				R.string.prod_general_guarantee,		// product guarantee String res				
				R.array.prod_puzzle110_images_array,	// prod_puzzle110_images_array
				null					// IDeviceVarianceManager
				),
		new Device(
				"Mouse Pad",
				"Mouse Pad",
				R.drawable.frame_mousepad_nobg,
				R.drawable.frame_mousepad_bg,
				0,
				0,
				new int[] {0},
				0,
				new float[0][],
				995,					// price in cents
				350,					// shipping price in cents
				695,					// express shipping price in cents
				"http://cdn.example/info_mousepad.html",	// product details url
				new String[] {},						// optionsArray
				1200,					// minimalSize
				R.string.prod_mousepad_des,			// product description String res
				R.string.prod_mousepad_details,		// product details String res
				R.string.prod_mousepad_shipping,		// product shipping String res
				R.string.prod_general_guarantee,		// product guarantee String res				
				R.array.prod_mousepad_images_array,	// prod_mousepad_images_array
				null					// IDeviceVarianceManager
				),
		new Device(
				"Laptop/Tablet Sleeve 10in",
				"Laptop/Tablet Sleeve 10in",
				R.drawable.frame_sleeve_10_nobg,
				R.drawable.frame_sleeve_10_bg,
				0,
				0,
				new int[] {0},
				0,
				new float[0][],
				2495,					// price in cents
				350,					// shipping price in cents
				695,					// express shipping price in cents
				"http://cdn.example/info_laptopsleeve.html",	// product details url
				new String[] {},						// optionsArray
				1700,					// minimalSize
				R.string.prod_laptopsleeve10_des,			// product description String res
				R.string.prod_laptopsleeve10_details,		// product details String res
				R.string.prod_laptopsleeve10_shipping,		// product shipping String res
				R.string.prod_general_guarantee,		// product guarantee String res				
				R.array.prod_laptopsleeve10_images_array,	// prod_laptopsleeve10_images_array
				null					// IDeviceVarianceManager
				),
		new Device(
				"Laptop Sleeve 13in",
				"Laptop Sleeve 13in",
				R.drawable.frame_sleeve_13_nobg,
				R.drawable.frame_sleeve_13_bg,
				0,
				0,
				new int[] {0},
				0,
				new float[0][],
				2595,					// price in cents
				350,					// shipping price in cents
				695,					// express shipping price in cents
				"http://cdn.example/info_laptopsleeve.html",	// product details url
				new String[] {},						// optionsArray
				2000,					// minimalSize
				R.string.prod_laptopsleeve13_des,			// product description String res
				R.string.prod_laptopsleeve13_details,		// product details String res
				R.string.prod_laptopsleeve13_shipping,		// product shipping String res
				R.string.prod_general_guarantee,		// product guarantee String res				
				R.array.prod_laptopsleeve13_images_array,	// prod_laptopsleeve13_images_array
				null					// IDeviceVarianceManager
				),
		new Device(
				"Laptop Sleeve 15in",
				"Laptop Sleeve 15in",
				R.drawable.frame_sleeve_15_nobg,
				R.drawable.frame_sleeve_15_bg,
				0,
				0,
				new int[] {0},
				0,
				new float[0][],
				2695,					// price in cents
				350,					// shipping price in cents
				695,					// express shipping price in cents
				"http://cdn.example/info_laptopsleeve.html",	// product details url
				new String[] {},						// optionsArray
				2000,					// minimalSize
				R.string.prod_laptopsleeve15_des,			// product description String res
				R.string.prod_laptopsleeve15_details,	// product details String res
				R.string.prod_laptopsleeve15_shipping,	// product shipping String res
				R.string.prod_general_guarantee,		// product guarantee String res				
				R.array.prod_laptopsleeve15_images_array,	// prod_laptopsleeve15_images_array
				null					// IDeviceVarianceManager
				),
		new Device(
				"8 x 8 Canvas",
				"8 x 8 Canvas",
				R.drawable.canvas12x12_frame,
				R.drawable.canvas12x12_frame,
				0,
				0,
				new int[] {0},
				0,
				new float[0][],
				2295,					// price in cents
				995,					// shipping price in cents
				995,					// express shipping price in cents
				"http://cdn.example/info_canvasprint.html",	// product details url
				new String[] {},						// optionsArray
				480,					// minimalSize
				R.string.prod_canvas8x8_des,			// product description String res
				R.string.prod_canvas8x8_details,	// product details String res
				R.string.prod_canvas8x8_shipping,		// product shipping String res
				R.string.prod_general_guarantee,		// product guarantee String res				
				R.array.prod_canvas8x8_images_array,	// prod_canvas8x8_images_array
				null					// IDeviceVarianceManager
				),		
		new Device(
				"12 x 12 Canvas",
				"12 x 12 Canvas",
				R.drawable.canvas12x12_frame,
				R.drawable.canvas12x12_frame,
				0,
				0,
				new int[] {0},
				0,
				new float[0][],
				2995,					// price in cents
				995,					// shipping price in cents
				995,					// express shipping price in cents
				"http://cdn.example/info_canvasprint.html",	// product details url
				new String[] {},						// optionsArray
				745,					// minimalSize
				R.string.prod_canvas12x12_des,			// product description String res
				R.string.prod_canvas12x12_details,	// product details String res
				R.string.prod_canvas12x12_shipping,		// product shipping String res
				R.string.prod_general_guarantee,		// product guarantee String res				
				R.array.prod_canvas12x12_images_array,	// prod_canvas12x12_images_array
				null					// IDeviceVarianceManager
				),
		new Device(
				"16 x 16 Canvas",
				"16 x 16 Canvas",
				R.drawable.canvas16x16_frame,
				R.drawable.canvas16x16_frame,
				0,
				0,
				new int[] {0},
				0,
				new float[0][],
				3895,					// price in cents
				995,					// shipping price in cents
				995,					// express shipping price in cents
				"http://cdn.example/info_canvasprint.html",	// product details url
				new String[] {},						// optionsArray
				925,					// minimalSize
				R.string.prod_canvas16x16_des,			// product description String res
				R.string.prod_canvas16x16_details,	// product details String res
				R.string.prod_canvas16x16_shipping,		// product shipping String res
				R.string.prod_general_guarantee,		// product guarantee String res				
				R.array.prod_canvas16x16_images_array,	// prod_canvas16x16_images_array
				null					// IDeviceVarianceManager
				),
		new Device(
				"20 x 16 Canvas",
				"20 x 16 Canvas",
				R.drawable.canvas20x16_frame,
				R.drawable.canvas20x16_frame,
				0,
				0,
				new int[] {0},
				0,
				new float[0][],
				3995,					// price in cents
				995,					// shipping price in cents
				995,					// express shipping price in cents
				"http://cdn.example/info_canvasprint.html",	// product details url
				new String[] {},						// optionsArray
				1175,					// minimalSize
				R.string.prod_canvas20x16_des,			// product description String res
				R.string.prod_canvas20x16_details,	// product details String res
				R.string.prod_canvas20x16_shipping,		// product shipping String res
				R.string.prod_general_guarantee,		// product guarantee String res				
				R.array.prod_canvas20x16_images_array,	// prod_canvas20x16_images_array
				null					// IDeviceVarianceManager
				),
		new Device(
				"24 x 20 Canvas",
				"24 x 20 Canvas",
				R.drawable.canvas24x20_frame,
				R.drawable.canvas24x20_frame,
				0,
				0,
				new int[] {0},
				0,
				new float[0][],
				6995,					// price in cents
				995,					// shipping price in cents
				995,					// express shipping price in cents
				"http://cdn.example/info_canvasprint.html",	// product details url
				new String[] {},						// optionsArray
				1250,					// minimalSize
				R.string.prod_canvas24x20_des,			// product description String res
				R.string.prod_canvas24x20_details,	// product details String res
				R.string.prod_canvas24x20_shipping,		// product shipping String res
				R.string.prod_general_guarantee,		// product guarantee String res				
				R.array.prod_canvas24x20_images_array,	// prod_canvas24x20_images_array
				null					// IDeviceVarianceManager
				),
		new Device(
				"30 x 24 Canvas",
				"30 x 24 Canvas",
				R.drawable.canvas30x24_frame,
				R.drawable.canvas30x24_frame,
				0,
				0,
				new int[] {0},
				0,
				new float[0][],
				8995,					// price in cents
				995,					// shipping price in cents
				995,					// express shipping price in cents
				"http://cdn.example/info_canvasprint.html",	// product details url
				new String[] {},						// optionsArray
				1425,					// minimalSize
				R.string.prod_canvas30x24_des,			// product description String res
				R.string.prod_canvas30x24_details,	// product details String res
				R.string.prod_canvas30x24_shipping,		// product shipping String res
				R.string.prod_general_guarantee,		// product guarantee String res				
				R.array.prod_canvas30x24_images_array,	// prod_canvas30x24_images_array
				null					// IDeviceVarianceManager
				),
		new Device(
				"Playing Cards",
				"Playing Cards",
				R.drawable.frame_playingcards_nobg,
				R.drawable.frame_playingcards_bg,
				0,
				0,
				new int[] {0},
				0,
				new float[0][],
				2495,					// price in cents
				350,					// shipping price in cents
				695,					// express shipping price in cents
				"http://cdn.example/info_playingcards.html",	// product details url
				new String[] {},						// optionsArray
				740,					// minimalSize
				R.string.prod_playingcards_des,			// product description String res
				R.string.prod_playingcards_details,		// product details String res
				R.string.prod_playingcards_shipping,		// product shipping String res
				R.string.prod_general_guarantee,		// product guarantee String res				
				R.array.prod_playingcards_images_array,	// prod_playingcards_images_array
				null					// IDeviceVarianceManager
				),
		new Device(
				"ornamend_heart",
				"Ornament Heart",
				R.drawable.frame_ornament_heart_nobg,
				R.drawable.frame_ornament_heart_bg,
				0,
				0,
				new int[] {0},
				0,
				new float[0][],
				1295,					// price in cents
				350,					// shipping price in cents
				695,					// express shipping price in cents
				"http://cdn.example/info_ornaments.html",	// product details url
				new String[] {},						// optionsArray
				500,					// minimalSize
				R.string.prod_ornamentheart_des,			// product description String res
				R.string.prod_ornamentheart_details,		// product details String res
				R.string.prod_ornamentheart_shipping,		// product shipping String res
				R.string.prod_general_guarantee,		// product guarantee String res				
				R.array.prod_ornamentheart_images_array,	// prod_ornamentheart_images_array
				null					// IDeviceVarianceManager
				),	
		new Device(
				"ornamend_round",
				"Ornament Round",
				R.drawable.frame_ornament_round_nobg,
				R.drawable.frame_ornament_round_bg,
				0,
				0,
				new int[] {0},
				0,
				new float[0][],
				1295,					// price in cents
				350,					// shipping price in cents
				695,					// express shipping price in cents
				"http://cdn.example/info_ornaments.html",	// product details url
				new String[] {},						// optionsArray
				500,					// minimalSize
				R.string.prod_ornamentround_des,			// product description String res
				R.string.prod_ornamentround_details,		// product details String res
				R.string.prod_ornamentround_shipping,		// product shipping String res
				R.string.prod_general_guarantee,		// product guarantee String res				
				R.array.prod_ornamentround_images_array,	// prod_ornamentround_images_array
				null					// IDeviceVarianceManager
				),
		new Device(
				"ornamend_star",
				"Ornament Star",
				R.drawable.frame_ornament_star_nobg,
				R.drawable.frame_ornament_star_bg,
				0,
				0,
				new int[] {0},
				0,
				new float[0][],
				1295,					// price in cents
				350,					// shipping price in cents
				695,					// express shipping price in cents
				"http://cdn.example/info_ornaments.html",	// product details url
				new String[] {},						// optionsArray
				500,					// minimalSize
				R.string.prod_ornamentstar_des,			// product description String res
				R.string.prod_ornamentstar_details,		// product details String res
				R.string.prod_ornamentstar_shipping,		// product shipping String res
				R.string.prod_general_guarantee,		// product guarantee String res				
				R.array.prod_ornamentstar_images_array,	// prod_ornamentstar_images_array
				null					// IDeviceVarianceManager
				),			
		new Device(
				"coaster_cork",
				"Coaster Set of 4",
				R.drawable.frame_coster_cork_nobg,
				R.drawable.frame_coster_cork_bg,
				0,
				0,
				new int[] {0},
				0,
				new float[0][],
				1995,					// price in cents
				350,					// shipping price in cents
				695,					// express shipping price in cents
				"http://cdn.example/info_coastersetof4.html",	// product details url
				new String[] {},						// optionsArray
				670,					// minimalSize
				R.string.prod_coasterset_des,			// product description String res
				R.string.prod_coasterset_details,		// product details String res
				R.string.prod_coasterset_shipping,		// product shipping String res
				R.string.prod_general_guarantee,		// product guarantee String res				
				R.array.prod_coasterset_images_array,	// prod_coasterset_images_array
				null					// IDeviceVarianceManager
				),
		new Device(
				"shirt_t64000_male",
				"Male Tshirt",
				R.drawable.frame_shirt_male_no_bg,
				R.drawable.frame_shirt_male_bg,
				R.drawable.shadow_shirt_male,
				0,
				new int[] {
						R.drawable.template_shirt_male_full,
						R.drawable.template_shirt_male_square,
						R.drawable.template_shirt_male_heart,
						R.drawable.template_shirt_male_mountain,
						R.drawable.template_shirt_male_puzzle,
						R.drawable.template_shirt_male_round_corner_square,
						R.drawable.template_shirt_male_shield,
						R.drawable.template_shirt_male_circle,
						R.drawable.template_shirt_male_tripple_arrows
				},
				0,
				new float[0][],
				2995,					// price in cents
				550,					// shipping price in cents
				550,					// express shipping price in cents
				"http://cdn.example/info_shortsleevemen.html",	// product details url
				new String[] {
						"ProductOptionActivity.OptionRequestTshirtColorMale",
						"ProductOptionActivity.OptionRequestTshirtSize"
				},						// optionsArray
				2000,					// minimalSize
				R.string.prod_tshirtmen_des,			// product description String res
				R.string.prod_tshirtmen_details,		// product details String res
				R.string.prod_tshirtmen_shipping,		// product shipping String res
				R.string.prod_general_guarantee,		// product guarantee String res				
				R.array.prod_tshirtmen_images_array,	// prod_tshirtmen_images_array
				null	// IDeviceVarianceManager
				),
		new Device(
				"shirt_t64000_female",
				"Female Tshirt",
				R.drawable.frame_shirt_female_no_bg,
				R.drawable.frame_shirt_female_bg,
				R.drawable.shadow_shirt_female,
				0,
				new int[] {
						R.drawable.template_shirt_female_full,
						R.drawable.template_shirt_female_square,
						R.drawable.template_shirt_female_heart,
						R.drawable.template_shirt_female_mountain,
						R.drawable.template_shirt_female_puzzle,
						R.drawable.template_shirt_female_roundcorner_square,
						R.drawable.template_shirt_female_shield,
						R.drawable.template_shirt_female_circle,
						R.drawable.template_shirt_female_tripple_arrows
				},
				0,
				new float[0][],
				2995,					// price in cents
				550,					// shipping price in cents
				550,					// express shipping price in cents
				"http://cdn.example/info_shortsleevewomen.html",	// product details url
				new String[] {
						"ProductOptionActivity.OptionRequestTshirtColorFemale",
						"ProductOptionActivity.OptionRequestTshirtSize"
				},						// optionsArray
				1800,					// minimalSize
				R.string.prod_tshirtwomen_des,			// product description String res
				R.string.prod_tshirtwomen_details,		// product details String res
				R.string.prod_tshirtwomen_shipping,		// product shipping String res
				R.string.prod_general_guarantee,		// product guarantee String res				
				R.array.prod_tshirtwomen_images_array,	// prod_tshirtwomen_images_array
				null	// IDeviceVarianceManager
				),
		new Device(
				"iPad Mini Case",
				"iPad Mini Case",
				R.drawable.frame_ipadmini_nobg,
				R.drawable.frame_ipadmini_bg,
				0,
				R.drawable.frame_ipadmini_border,
				new int[] {0},
				0,
				new float[0][],
				2195,					// price in cents
				350,					// shipping price in cents
				695,					// express shipping price in cents
				"http://cdn.example/info_ipadmini.html",	// product details url
				new String[] {
						"ProductOptionActivity.OptionRequestFinish"
				},						// optionsArray
				1100,					// minimalSize
				R.string.prod_ipadmini_des,			// product description String res
				R.string.prod_ipadmini_details,		// product details String res
				R.string.prod_ipadmini_shipping,		// product shipping String res
				R.string.prod_general_guarantee,		// product guarantee String res				
				R.array.prod_ipadmini_images_array,	// prod_ipadmini_images_array
				null					// IDeviceVarianceManager
				),
		new Device(
				"iPad 2/3/4 Case",
				"iPad 2/3/4 Case",
				R.drawable.frame_ipad_nobg,
				R.drawable.frame_ipad_bg,
				0,
				R.drawable.frame_ipad_border,
				new int[] {0},
				0,
				new float[0][],
				2595,					// price in cents
				350,					// shipping price in cents
				695,					// express shipping price in cents
				"http://cdn.example/info_ipad.html",	// product details url
				new String[] {
						"ProductOptionActivity.OptionRequestFinish"
				},						// optionsArray
				1230,					// minimalSize
				R.string.prod_ipad_des,			// product description String res
				R.string.prod_ipad_details,		// product details String res
				R.string.prod_ipad_shipping,			// product shipping String res
				R.string.prod_general_guarantee,		// product guarantee String res				
				R.array.prod_ipad_images_array,	// prod_ipad_images_array
				null					// IDeviceVarianceManager
				),
		new Device(
				"Jewelry Box Golden Oak",
				"Jewelry Box Golden Oak",
				R.drawable.frame_jewelybox_goldenoak_side_nobg,
				R.drawable.frame_jewelybox_goldenoak_front_bg,
				0,
				0,
				new int[] {0},
				R.drawable.frame_jewelybox_goldenoak_side_bg,
				new float[][] {
					{124,130, 474,130, 474,479, 124,479},
					{109,201, 334,168, 478,239, 206,298}
				},						// transformPoints
				2695,					// price in cents
				950,					// shipping price in cents
				1340,					// express shipping price in cents
				"http://cdn.example/info_jewelrybox_goldenoak.html",	// product details url
				new String[] {},						// optionsArray
				850,					// minimalSize
				R.string.prod_jewelrybox_goldenoak_des,			// product description String res
				R.string.prod_jewelrybox_goldenoak_details,		// product details String res
				R.string.prod_jewelrybox_goldenoak_shipping,		// product shipping String res
				R.string.prod_general_guarantee,		// product guarantee String res				
				R.array.prod_jewelrybox_goldenoak_images_array,	// prod_jewelrybox_goldenoak_images_array
				null					// IDeviceVarianceManager
				),		
		new Device(
				"Jewelry Box Ebony Black",
				"Jewelry Box Ebony Black",
				R.drawable.frame_jewelybox_black_side_nobg,
				R.drawable.frame_jewelybox_black_front_bg,
				0,
				0,
				new int[] {0},
				R.drawable.frame_jewelybox_black_side_bg,
				new float[][] {
					{124,128, 473,128, 473,479, 124,479},
					{122,246, 301,149, 483,240, 302,356}
				},						// transformPoints
				2695,					// price in cents
				950,					// shipping price in cents
				1340,					// express shipping price in cents
				"http://cdn.example/info_jewelrybox_black.html",	// product details url
				new String[] {},						// optionsArray
				850,					// minimalSize
				R.string.prod_jewelrybox_black_des,			// product description String res
				R.string.prod_jewelrybox_black_details,		// product details String res
				R.string.prod_jewelrybox_black_shipping,		// product shipping String res
				R.string.prod_general_guarantee,		// product guarantee String res				
				R.array.prod_jewelrybox_black_images_array,	// prod_jewelrybox_black_images_array
				null					// IDeviceVarianceManager
				),
		new Device(
				"Custom Stamp",
				"Custom Stamp",
				R.drawable.frame_stamp_34,
				R.drawable.frame_stamp_34_bg,
				0,
				0,
				new int[] {0},
				0,
				new float[0][],
				1455,					// price in cents
				350,					// shipping price in cents
				695,					// express shipping price in cents
				"http://cdn.example/info_stamps.html",	// product details url
				new String[] {},						// optionsArray
				450,					// minimalSize
				R.string.prod_stamp_des,			// product description String res
				R.string.prod_stamp_details,		// product details String res
				R.string.prod_stamp_shipping,		// product shipping String res
				R.string.prod_stamp_guarantee,		// product guarantee String res				
				R.array.prod_stamp_images_array,	// prod_stamp_images_array
				new DeviceVarianceStamp()					// IDeviceVarianceManager
				)
	};
	
}
