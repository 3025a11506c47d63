package com.ixnera.android.app.domain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;

import com.ixnera.android.app.Setting;
import com.ixnera.android.app.util.BitmapUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DevicePriceTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void pricesComeFromTheStoredPriceJson() {
		// as the splash stores the cloud function's answer
		Setting.saveProductPriceJsonString(ctx, "{\"Mouse Pad\":{\"salePrice\":795,\"listPrice\":995,"
				+ "\"saleStandardShip\":0,\"promotion\":\"<b>Sale</b>\"}}");
		JSONObject json = Setting.getProductPriceJsonObject(ctx);

		Device pad = Device.getDeviceById("Mouse Pad");
		assertEquals(795, pad.getPrice(json));
		assertEquals(0, pad.getStandardShipPrice(json));
		assertEquals("Sale", pad.getPromotionString(json).toString());
		Spanned display = pad.getDisplaySalePrice(json, false);
		assertEquals("$7.95 $9.95", display.toString());
		StrikethroughSpan[] struck = display.getSpans(0, display.length(), StrikethroughSpan.class);
		assertEquals(1, struck.length);
		assertEquals("$9.95", display.subSequence(display.getSpanStart(struck[0]), display.getSpanEnd(struck[0])).toString());
		String shipping = pad.getShipping(ctx.getResources(), json).toString();
		assertTrue(shipping, shipping.contains("FREE"));
		assertFalse(shipping, shipping.contains("shippingfee"));

		// a product the JSON doesn't name keeps its own prices
		Device puzzle = Device.getDeviceById("30 Pieces Puzzle");
		assertEquals(1995, puzzle.getPrice(json));
		assertEquals("$19.95", puzzle.getDisplaySalePrice(json, false).toString());
		assertTrue(puzzle.getShipping(ctx.getResources(), json).toString().contains("$3.50"));
	}

	@Test
	public void scaledTransformPointsLeaveTheCatalogueUntouched() {
		float[] catalogue = Device.getDeviceById("Galaxy S3 Case").getSecondTransformPoints()[0];
		float[] before = catalogue.clone();
		// the product list scales them to its 300dp preview, twice per row and again on every bind
		float[] scaled = BitmapUtils.getScalarArray(catalogue, 0.5f);
		BitmapUtils.getScalarArray(catalogue, 0.5f);
		assertEquals(before[0] * 0.5f, scaled[0], 0f);
		assertArrayEquals(before, Device.getDeviceById("Galaxy S3 Case").getSecondTransformPoints()[0], 0f);
	}
}
