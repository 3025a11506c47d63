/*
 * Holds event-name and attribute-key constants for usage tracking, with helpers to build
 * single-entry string maps for event attributes and to find a two-letter country code. Order
 * amounts are turned into coarse buckets rather than exact values. The country lookup tries the
 * SIM, then the network, then the configured locale, and reports exceptions to Crashlytics.
 */
package com.ixnera.android.app.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.Locale;

public class TrackingUtil {
    public static final String EMPTY = "Empty";

    /**
     * Names for screen-view events, one per screen.
     */
    public static final String Event_Show_Home = "Home";
    public static final String Event_Show_Tutorial = "Tutorial";
    public static final String Event_Show_Preview = "DesignPreview";
    public static final String Event_Show_Checkout = "Checkout";
    public static final String Event_Show_Checkout_PayPal = "CheckoutPayPal";
    public static final String Event_Show_ChooseImage = "ChooseImage";
    public static final String Event_Show_Cart = "Cart";
    public static final String Event_Show_EditDesign = "Edit";
    public static final String Event_Show_ChooseProduct = "ChooseProduct";

    public static final String Event_Bought = "Bought";//Payment completed
    public static final String Event_ChooseImageSource = "ChooseImageSource";//choose which image source
    public static final String Event_UseFbPhoto = "UseFbPhoto";//Using facebook image
    public static final String Event_UseInstagramPhoto = "UseInstagramPhoto";//Using instagram image
    public static final String Event_UseBingPhoto = "UseBingPhoto";//Using bing image
    public static final String Event_ReceiveShareImage = "ReceiveShareImage";//Received shared image
    public static final String Event_LoginSource = "LoginSource";//login source,which provider
    public static final String Event_PreviewShare = "PreviewShare";//when user click share buttons in design preview page
    public static final String Event_IdeaShare = "IdeaShare";//when user click share buttons in ideas detail page
    public static final String Event_IdeaLike = "IdeaLike";//when user click like buttons in ideas detail page

    /**
     * Names for warning events raised on the image and checkout screens.
     */
    public static final String Event_ImageWarning = "ImageWarning";
    public static final String Event_CheckoutWarning = "CheckoutWarning";
    public static final String Event_CheckoutPaypalWarning = "CheckoutPaypalWarning";

    /**
     * Keys used in the attribute maps built below.
     */
    public static final String LABEL = "Label";
    public static final String OrderAmount = "Amount";

    /**
     * A new mutable map is built on each call, holding just the one label-value pair.
     */
    public static HashMap<String, String> buildHashMap(String label, String value) {
        HashMap<String, String> vs = new HashMap<>();
        vs.put(label, value);
        return vs;
    }

    public static HashMap<String, String> buildHashMapWithBucket(String label, int amountInCnCents) {
        // Both divisions are integer divisions that truncate toward zero. For 2599 cents, 2599/100
        // is 25 and 25/10 is 2, so the value is "below 2". Math.round and Math.floor cannot change
        // these already whole numbers.
        int dollarAmount = Math.round(amountInCnCents / 100);
        int bucketNumber = (int)Math.round(Math.floor(dollarAmount / 10));
        String value = "below " + bucketNumber;

        return buildHashMap(label, value);
    }

    public static String getCountryCode(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // A SIM country is used only when it is exactly two characters, and it is lowercased
            // with Locale.US so the result is the same on every device locale.
            String countryCodeValue = tm.getSimCountryIso();
            if (countryCodeValue != null && countryCodeValue.length() == 2) return countryCodeValue.toLowerCase(Locale.US);

            // network country is unreliable on CDMA phones
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                // Network country is tried only on non-CDMA phones and only after the SIM lookup
                // gave no two-character code.
                countryCodeValue = tm.getNetworkCountryIso();
                if (countryCodeValue != null && countryCodeValue.length() == 2) // network country code is available
                    return countryCodeValue.toLowerCase(Locale.US);
            }

        } catch (Exception e) {
            // A failure here, such as a null TelephonyManager, is logged and the method falls
            // through to the locale fallback.
            Crashlytics.logException(e);
        }

        // The "Locale-" prefix marks a code taken from the device configuration rather than from
        // the SIM or network, and it is not lowercased.
        return "Locale-" + context.getResources().getConfiguration().locale.getCountry();
    }

}
