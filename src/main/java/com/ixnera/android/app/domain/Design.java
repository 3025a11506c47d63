/*
 * Models a design record as a Parse object. Most getters and setters read and write one Parse
 * field under a key constant, while the Parse object id, an in-memory Matrix and a JSON form sit
 * beside those fields. newDesign gives a record a random local id and fills its string, list and
 * number fields with non-null defaults, so toJsonString emits every key that loadFromJsonString
 * later requires. toBundle, loadFromBundle and copyDesign all pass through that JSON text, while
 * the ParseFile fields and the user stay only in Parse.
 */
package com.ixnera.android.app.domain;

import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The annotation value matches the Design constant below, and Parse uses it to map stored objects
 * of that class to this subclass.
 */
@ParseClassName("Design")
public class Design extends ParseObject {

    //Parse class
    public static final String Design = "Design";

    public static final String DesignIdLocal = "DesignIdLocal";
    /**
     * DesignIdParse is only a JSON key, because the Parse-side id is the object id, read and
     * written through getObjectId and setObjectId.
     */
    public static final String DesignIdParse = "DesignIdParse";
    /**
     * User is written by setmUser and is never read back or put into the JSON form.
     */
    public static final String User = "User";

    /**
     * Price is -1 on a record made by newDesign.
     */
    public static final String Price = "Price";
    public static final String DeviceName = "DeviceName";
    public static final String DeviceId = "DeviceId";

    /**
     * Each file has three keys: a local path string, a ParseFile and its URL string. Only the
     * local and URL keys go into the JSON form.
     */
    public static final String ThumbFileOneLocal = "Thumb1Local";
    public static final String ThumbFileOneServer = "Thumb1Server";
    public static final String ThumbFileOneServerUrl = "Thumb1ServerUrl";

    public static final String ThumbFileTwoLocal = "Thumb2Local";
    public static final String ThumbFileTwoServer = "Thumb2Server";
    public static final String ThumbFileTwoServerUrl = "Thumb2ServerUrl";

    public static final String SourceFileLocal = "SourceLocal";
    public static final String SourceFileServer = "SourceServer";
    public static final String SourceFileServerUrl = "SourceServerUrl";

    public static final String Options = "Options";

    public static final String UploadStatus = "UploadStatus";

    /**
     * Matrix names only the nine-number array in the JSON form, since mMatrix is not kept among
     * the Parse fields.
     */
    public static final String Matrix = "Matrix";

    /**
     * A new Android Matrix is the identity. This value is not saved to Parse, and toJsonString and
     * loadFromJsonString are the only paths that carry it.
     */
    private Matrix mMatrix = new Matrix();

    public static Design newDesign() {
        Design newD = new Design();

        Random rand = new Random();
        // nextInt(0xfffffff) gives 0 up to 0xffffffe, so each part has at most seven hex digits.
        // toHexString does not pad, so 255 and 4096 give "Dff1000", and ids vary in length.
        int randomNum = rand.nextInt(0xfffffff);
        int randomNum2 = rand.nextInt(0xfffffff);
        newD.setmDesignIdLocal("D" + Integer.toHexString(randomNum) + Integer.toHexString(randomNum2));

        // Make sure every field of a newly created Design is not null
        newD.setmThumbFileOneLocal("");
        // JSONObject.put with a null value removes the key, and loadFromJsonString fails on a
        // missing key, so these empty values let a fresh record go through JSON and back.
        newD.setmThumbFileOneServerUrl("");
        newD.setmThumbFileTwoLocal("");
        newD.setmThumbFileTwoServerUrl("");
        newD.setmSourceFileLocal("");
        newD.setmSourceFileServerUrl("");
        newD.setmOptions(new ArrayList<String>());
        newD.setmPrice(-1);
        newD.setmDeviceName("");
        newD.setmDeviceId("");
        newD.setmUploadStatus(0);

        return newD;
    }

    public Design() {
        super();
    }

    // These methods map Design fields with Parse server fields

    public String getmDesignIdLocal() {
        return getString(DesignIdLocal);
    }

    public void setmDesignIdLocal(String localDesignId) {
        put(DesignIdLocal, localDesignId);
    }

    public String getmDesignIdParse() {
        // This is not a stored field but the Parse object id, which is null until Parse assigns
        // one or setmDesignIdParse sets it.
        return getObjectId();
    }

    public void setmDesignIdParse(String parseDesignId) {
        setObjectId(parseDesignId);
    }

    public String getmThumbFileOneLocal() {
        return getString(ThumbFileOneLocal);
    }

    public void setmThumbFileOneLocal(String mThumbFileOneLocal) {
        put(ThumbFileOneLocal, mThumbFileOneLocal);
    }

    public ParseFile getmThumbFileOneServer() {
        return getParseFile(ThumbFileOneServer);
    }

    public void setmThumbFileOneServer(ParseFile mThumbFileOneServerParseFile) {
        put(ThumbFileOneServer, mThumbFileOneServerParseFile);
    }

    public String getmThumbFileOneServerUrl() {
        return getString(ThumbFileOneServerUrl);
    }

    public void setmThumbFileOneServerUrl(String mThumbFileOneServerUrl) {
        put(ThumbFileOneServerUrl, mThumbFileOneServerUrl);
    }

    public String getmThumbFileTwoLocal() {
        return getString(ThumbFileTwoLocal);
    }

    public void setmThumbFileTwoLocal(String mThumbFileTwoLocal) {
        put(ThumbFileTwoLocal, mThumbFileTwoLocal);
    }

    public ParseFile getmThumbFileTwoServer() {
        return getParseFile(ThumbFileTwoServer);
    }

    public void setmThumbFileTwoServer(ParseFile mThumbFileTwoServerParseFile) {
        put(ThumbFileTwoServer, mThumbFileTwoServerParseFile);
    }

    public String getmThumbFileTwoServerUrl() {
        return getString(ThumbFileTwoServerUrl);
    }

    public void setmThumbFileTwoServerUrl(String mThumbFileTwoServerUrl) {
        put(ThumbFileTwoServerUrl, mThumbFileTwoServerUrl);
    }

    public String getmSourceFileLocal() {
        return getString(SourceFileLocal);
    }

    public void setmSourceFileLocal(String mSourceFileLocal) {
        put(SourceFileLocal, mSourceFileLocal);
    }

    public ParseFile getmSourceFileServer() {
        return getParseFile(SourceFileServer);
    }

    public void setmSourceFileServer(ParseFile mSourceFileServerParseFile) {
        put(SourceFileServer, mSourceFileServerParseFile);
    }

    public String getmSourceFileServerUrl() {
        return getString(SourceFileServerUrl);
    }

    public void setmSourceFileServerUrl(String mSourceFileServerUrl) {
        put(SourceFileServerUrl, mSourceFileServerUrl);
    }

    public int getmPrice() {
        return getInt(Price);
    }

    public void setmPrice(int mPrice) {
        put(Price, mPrice);
    }

    public String getmDeviceName() {
        return getString(DeviceName);
    }

    public void setmDeviceName(String mDeviceName) {
        put(DeviceName, mDeviceName);
    }

    public String getmDeviceId() {
        return getString(DeviceId);
    }

    public void setmDeviceId(String mDeviceId) {
        put(DeviceId, mDeviceId);
    }

    public List<String> getmOptions() {
        return getList(Options);
    }

    public void setmOptions(List<String> options) {
        // first remove so we don't end up having duplicate options
        remove(Options);
        // addAll appends to the Parse array, so without the remove the new options would follow
        // the old ones.
        addAll(Options, options);
    }

    public int getmUploadStatus() {
        return getInt(UploadStatus);
    }

    public void setmUploadStatus(int mUploadStatus) {
        put(UploadStatus, mUploadStatus);
    }

    public Matrix getmMatrix() {
        // Returns the live instance, so loadFromJsonString and callers change this record's matrix
        // in place.
        return mMatrix;
    }

    public void setmMatrix(Matrix mMatrix) {
        // Stores the reference as given, so later changes to the passed Matrix show up here and in
        // toJsonString.
        this.mMatrix = mMatrix;
    }

    public void setmUser(ParseUser user) {
        put(User, user);
    }

    public String getmOptionString() {
        StringBuffer sb = new StringBuffer();
        // For options ["red","large"] the result is "red large " with a trailing space, and a null
        // or empty list gives "".
        if (getmOptions() != null && !getmOptions().isEmpty()) {
            for (String option : getmOptions()) {
                sb.append(option);
                sb.append(" ");
            }
        }
        return sb.toString();
    }

    // Following code are to do serialization and de-serialization
    public Bundle toBundle() {
        Bundle b = new Bundle();
        // The whole record travels as one JSON string under DesignInJson, so only the fields that
        // toJsonString writes survive the Bundle.
        b.putString("DesignInJson", toJsonString());
        return b;
    }

    public boolean loadFromBundle(Bundle b) {
        String jsonString = b.getString("DesignInJson");
        return loadFromJsonString(jsonString);
    }

    public String toJsonString() {
        JSONObject jo = new JSONObject();

        try {
            jo.put(DesignIdLocal, this.getmDesignIdLocal());
            // Before Parse assigns an object id the key is left out, and loadFromJsonString then
            // leaves the id untouched.
            if (this.getmDesignIdParse() != null) {
                jo.put(DesignIdParse, this.getmDesignIdParse());
            }

            jo.put(DeviceName, this.getmDeviceName());
            jo.put(DeviceId, this.getmDeviceId());
            jo.put(Price, this.getmPrice());

            JSONArray optionsJsonArray = new JSONArray(this.getmOptions());
            jo.put(Options, optionsJsonArray);

            //Thumb File One
            jo.put(ThumbFileOneLocal, this.getmThumbFileOneLocal());
            jo.put(ThumbFileOneServerUrl, this.getmThumbFileOneServerUrl());

            //Thumb File Two
            jo.put(ThumbFileTwoLocal, this.getmThumbFileTwoLocal());
            jo.put(ThumbFileTwoServerUrl, this.getmThumbFileTwoServerUrl());

            //Source File
            jo.put(SourceFileLocal, this.getmSourceFileLocal());
            jo.put(SourceFileServerUrl, this.getmSourceFileServerUrl());

            //matrix, need to convert matrix[9] to JSON array
            float[] matrixValue = new float[9];
            // getValues fills the nine slots in row-major order, the same order that setValues
            // reads on load.
            this.mMatrix.getValues(matrixValue);
            JSONArray matrixValueJSONArray = new JSONArray();
            for (int i = 0; i < 9; i++) {
                matrixValueJSONArray.put(matrixValue[i]);
            }
            jo.put(Matrix, matrixValueJSONArray);

            jo.put(UploadStatus, this.getmUploadStatus());

        } catch (JSONException e) {
            // On a JSONException the error is logged and the JSON built so far is still returned.
            Log.e("case", "Design toJsongString", e);
        }

        return jo.toString();
    }

    public boolean loadFromJsonString(String s) {
        try {
            // getString, getInt and getJSONArray throw on a missing key, and the catch then
            // returns false. Fields set before that point stay changed.
            JSONObject jo = new JSONObject(s);

            this.setmDesignIdLocal(jo.getString(DesignIdLocal));
            if (jo.has(DesignIdParse)) {
                this.setmDesignIdParse(jo.getString(DesignIdParse));
            }

            this.setmDeviceName(jo.getString(DeviceName));
            this.setmDeviceId(jo.getString(DeviceId));
            this.setmPrice(jo.getInt(Price));

            JSONArray optionsJsonArray = jo.getJSONArray(Options);
            ArrayList<String> optionList = new ArrayList<String>();
            if (optionsJsonArray != null && optionsJsonArray.length() > 0) {
                for (int i = 0; i < optionsJsonArray.length(); i++) {
                    optionList.add(optionsJsonArray.getString(i));
                }
            }
            this.setmOptions(optionList);

            //Thumb File One
            this.setmThumbFileOneLocal(jo.getString(ThumbFileOneLocal));
            this.setmThumbFileOneServerUrl(jo.getString(ThumbFileOneServerUrl));

            //Thumb File Two
            this.setmThumbFileTwoLocal(jo.getString(ThumbFileTwoLocal));
            this.setmThumbFileTwoServerUrl(jo.getString(ThumbFileTwoServerUrl));

            //Source File
            this.setmSourceFileLocal(jo.getString(SourceFileLocal));
            this.setmSourceFileServerUrl(jo.getString(SourceFileServerUrl));

            //Matrix
            float[] matrixValue = new float[9];
            JSONArray matrixValueJSONArray = jo.getJSONArray(Matrix);
            for (int i = 0; i < 9; i++) {
                // Each number is read as a double and narrowed to float. Fewer than nine entries
                // throw, and the load ends with false.
                matrixValue[i] = (float) matrixValueJSONArray.getDouble(i);
            }
            // setValues writes into the existing matrix instead of replacing the object.
            this.getmMatrix().setValues(matrixValue);

            this.setmUploadStatus(jo.getInt(UploadStatus));

        } catch (JSONException e) {
            Log.e("case", "Design loadFromJsonString", e);
            return false;
        }

        return true;
    }

    public Design copyDesign() {
        Design copy = new Design();
        // The copy carries only the JSON fields: ids, device strings, price, options, file paths
        // and URLs, upload status and matrix values, with no ParseFile or user. Its matrix is a
        // separate object holding the same values.
        copy.loadFromJsonString(this.toJsonString());
        return copy;
    }
}
