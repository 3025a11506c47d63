/*
 * Stores designs, cart order items and liked idea ids in a local SQLite database, with design and
 * cart rows holding the whole object as a JSON string beside its local design id, and announces
 * design and cart changes to static listener lists. Callers share one helper obtained through get.
 * Each read or write method is synchronized on it, opens the database, runs its statements and
 * closes the database before returning, so no two of these calls on the helper overlap. Writes run
 * inside a transaction that commits only when no exception is thrown. Exceptions are logged and
 * swallowed, and listeners run afterwards on the caller's thread, only when the write reported
 * success. A design update patches one JSON key in place and can trigger cleaning of the design's
 * files once its upload status reads 100.
 */
package com.ixnera.android.app.domain;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ixnera.android.app.Setting;
import com.ixnera.android.app.util.FileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class MDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Gates most info and debug logs; error logs are written regardless of this flag.
     */
    private static final boolean DEBUGLOG = Setting.ALL_LOG;

    /**
     * Receives design changes after the write has ended, on the thread that made the change, while
     * that thread still holds this helper's lock.
     */
    public interface DesignUpdateListener{
        void onDesignAdded(String designid);

        /**
         * uploadStatus is the design's "UploadStatus" value after the update, or -99 when no row
         * matched designid.
         */
        void onDesignUpdate(String designid, String key, int uploadStatus);

        void onDesignRemoved(String designid);
    }

    public interface CartUpdateListener {
        void onOrderItemAdded(String orderDesignIdLocal);

        /**
         * remove is true when the item's count fell below one and its rows were deleted;
         * statusUpdate tells whether newStatus was written, and newStatus only matters when it is
         * true.
         */
        void onOrderItemUpdate(String orderDesignIdLocal, boolean remove, boolean statusUpdate, int newStatus);
    }

    /**
     * Listeners are kept in static lists and notified in the order they were added. A listener
     * added twice is logged and kept once. The lists are copy-on-write, so a listener may be added
     * or removed on any thread, or from its own callback, while another call notifies them.
     */
    private static CopyOnWriteArrayList<DesignUpdateListener> designUpdateListeners = new CopyOnWriteArrayList<>();

    /**
     * The duplicate check uses equals, so two listeners that compare equal count as the same one
     * and only the first is kept.
     */
    public static void addDesignUpdateListener(DesignUpdateListener l){
        if(!designUpdateListeners.contains(l)){
            designUpdateListeners.add(l);
        }else{
            Log.e("case", "MDatabaseHelper: addDesignUpdateListener listener already exists");
        }
    }

    /**
     * Removes the first equal entry; a listener that is not registered is only logged.
     */
    public static void removeDesignUpdateListener(DesignUpdateListener l){
        if(!designUpdateListeners.remove(l)){
            Log.e("case", "MDatabaseHelper: addDesignUpdateListener listener not found");
        }
    }

    private static CopyOnWriteArrayList<CartUpdateListener> cartUpdateListeners = new CopyOnWriteArrayList<>();

    public static void addCartUpdateListener(CartUpdateListener l){
        if(!cartUpdateListeners.contains(l)){
            cartUpdateListeners.add(l);
        }else{
            Log.e("case", "MDatabaseHelper: addCartUpdateListener listener already exists");
        }
    }
    public static void removeCartUpdateListener(CartUpdateListener l){
        if(!cartUpdateListeners.remove(l)){
            Log.e("case", "MDatabaseHelper: removeCartUpdateListener listener not found");
        }
    }

    /**
     * Created lazily by get and then reused by every caller of get.
     */
    private static MDatabaseHelper INSTANCE = null;
    /**
     * Taken from the first get call and later handed to FileUtils when a design's files are
     * cleaned.
     */
    private static Context mContext = null;//only used when accessing other helper(s)

    public static final String FILE = "cococase.db";
    /**
     * Passed to SQLiteOpenHelper; raising it makes the helper call onUpgrade on existing
     * databases, which leaves their tables as they are, while onCreate runs only for a new
     * database file.
     */
    private static int currentVersion = 1;

    /**
     * Only the first call's context is kept; contexts passed on later calls are ignored.
     */
    public static synchronized MDatabaseHelper get(Context c) {
        if (INSTANCE == null) {
            mContext = c;
            INSTANCE = new MDatabaseHelper(c);
        }
        return INSTANCE;
    }

    public MDatabaseHelper(Context context) {
        super(context, FILE, null, currentVersion);
    }

    public static final String TABLE_DEVICE = "table_device";
    public static final String TABLE_DESIGN = "table_design";
    public static final String TABLE_CART = "table_cart";
    public static final String TABLE_ORDER = "table_order";

    public static final String TABLE_IDEAS = "table_idea";

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs once, when the database file is first created, and makes four tables. No column is
        // unique, so the same design id or idea id can appear in several rows.
        db.execSQL("CREATE TABLE "+TABLE_DEVICE+" (_id integer primary key autoincrement, id text, " +
                "price integer, standardshipprice integer, expressshipprice integer)");
        db.execSQL("CREATE TABLE "+TABLE_DESIGN+" (_id integer primary key autoincrement, designid text, json text)");
        db.execSQL("CREATE TABLE "+TABLE_CART+" (_id integer primary key autoincrement, designid text, json text, status integer)");
        db.execSQL("CREATE TABLE "+TABLE_IDEAS+" (_id integer primary key autoincrement, ideaid text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //do nothing
    }

    /**
     * Deletes the rows of all four tables in one transaction while keeping their schema; if any
     * delete throws, the transaction rolls back and every row stays. No listener is told.
     */
    public synchronized void resetDB(){
        SQLiteDatabase db=null;
        try {
            db=getWritableDatabase();
            db.beginTransaction();
            // wipe out db
            db.delete(TABLE_CART, null, null);
            db.delete(TABLE_DESIGN, null, null);
            db.delete(TABLE_DEVICE, null, null);

            db.delete(TABLE_IDEAS, null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("case", "MDatabaseHelper resetDB", e);
        }finally {
            // endTransaction commits only if setTransactionSuccessful was reached and otherwise
            // rolls back; the database is closed after each call and reopened by the next
            // getWritableDatabase.
            if(db != null){
                db.endTransaction();
                db.close();
                db=null;
            }
        }
    }

    /**
     * Always inserts a new row rather than replacing one, so adding an id that is already stored
     * leaves two rows, and later lookups by id use the first row returned. insertOrThrow turns a
     * failed insert into an exception, which leaves success false and skips the listeners.
     */
    public synchronized void addDesignToDatabase(Design d){
        SQLiteDatabase db = null;
        boolean success=false;
        try {
            db=this.getWritableDatabase();
            db.beginTransaction();
            ContentValues cv = new ContentValues();
            cv.put("designid", d.getmDesignIdLocal());
            cv.put("json", d.toJsonString());
            db.insertOrThrow(TABLE_DESIGN, null, cv);
            db.setTransactionSuccessful();
            success=true;
        } catch (Exception e) {
            Log.e("case", "MDatabaseHelper addDesignToDatabase", e);
        }finally{
            if(db != null){
                db.endTransaction();
                db.close();
                db=null;
            }
        }
        if(DEBUGLOG) {
            Log.i("case", "MDatabaseHelper add design " + d.getmDesignIdLocal());
        }
        // Listeners run after the database is closed, so they may call back into this helper; they
        // still run under this method's lock, so calls from other threads wait until every
        // listener returns.
        if(success){
            for(DesignUpdateListener l:designUpdateListeners){
                l.onDesignAdded(d.getmDesignIdLocal());
            }
        }

    }

    /**
     * Reads the stored JSON, sets one key with JSONObject.put rules and writes the whole JSON
     * back; every row with this id receives the same JSON.
     */
    public synchronized void updateDesignInDatabase(String designid, String key, Object value){
        SQLiteDatabase db = null;
        boolean success=false;
        // Filled only when a row is found; this object is what cleanDesignFiles receives.
        Design d = new Design();
        // Stays -99 when no row has this id, and listeners then receive -99.
        int uploadstatus=-99;
        try {
            db=this.getWritableDatabase();
            db.beginTransaction();

            String[] whereArgs = {String.valueOf(designid)};
            Cursor cur = db.query(TABLE_DESIGN, null, "designid=?", whereArgs, null, null, null);
            if(cur.moveToFirst()) {
                int jsonIndex = cur.getColumnIndex("json");
                String designJsonString = cur.getString(jsonIndex);
                JSONObject designJsonObj = new JSONObject(designJsonString);
                designJsonObj.put(key, value);
                // getInt throws if "UploadStatus" is absent or not numeric, which rolls the change
                // back and skips the listeners. Example: key "UploadStatus" with value 100 is put
                // first, getInt then reads 100, and the files are cleaned below.
                uploadstatus=designJsonObj.getInt("UploadStatus");
                d.loadFromJsonString(designJsonObj.toString());
                ContentValues cv = new ContentValues();
                cv.put("json", designJsonObj.toString());
                db.update(TABLE_DESIGN, cv, "designid=?", whereArgs);
            }
            cur.close();
            db.setTransactionSuccessful();
            // Also reached when no row matched, so listeners still fire for an unknown id.
            success=true;
        } catch (Exception e) {
            Log.e("case", "MDatabaseHelper updateDesignInDatabase", e);
        }finally{
            if(db != null){
                db.endTransaction();
                db.close();
                db=null;
            }
        }
        if(DEBUGLOG) {
            Log.d("case", "MDatabaseHelper update design " + designid + " " + key);
        }
        // Tested on the value that was read, whether or not the write committed.
        if(uploadstatus==100){
            if(DEBUGLOG) {
                Log.d("case", "MDatabaseHelper design upload status is 100, to clearn design files " + designid);
            }
            FileUtils.cleanDesignFiles(mContext, d, true);
        }
        if(success){
            for(DesignUpdateListener l:designUpdateListeners){
                l.onDesignUpdate(designid, key, uploadstatus);
            }
        }
    }

    /**
     * Returns the first matching design, or null when the id is missing or reading fails, so
     * callers must handle null.
     */
    public synchronized Design getDesignFromDatabase(String designid){
        Design ret=null;
        SQLiteDatabase db = null;
        try {
            db=getReadableDatabase();

            Cursor cur = db.query(TABLE_DESIGN, null, "designid=?", new String[]{String.valueOf(designid)}, null, null, null);
            if(cur.moveToFirst()){
                int jsonIndex=cur.getColumnIndex("json");
                ret = new Design();
                ret.loadFromJsonString(cur.getString(jsonIndex));
            }else{
                Log.e("case", "MDatabaseHelper getDesignFromDatabase design not found for id " + designid + " !!!");
            }
            cur.close();
        } catch (Exception e) {
            Log.e("case", "MDatabaseHelper getDesignFromDatabase", e);
        }finally{
            if(db != null){
                db.close();
                db=null;
            }
        }
        return ret;
    }

    /**
     * Returns every stored design in query order, or an empty list for an empty table. If a row
     * fails to parse, the designs read before it are still returned.
     */
    public synchronized ArrayList<Design> getAllDesignsFromDatabase(){
        ArrayList<Design> ret = new ArrayList<Design>();
        SQLiteDatabase db = null;
        try {
            db=getReadableDatabase();

            Cursor cur = db.query(TABLE_DESIGN, null, null, null, null, null, null);
            if (cur.moveToFirst()) {
                int jsonIndex = cur.getColumnIndex("json");
                do {
                    Design design = new Design();
                    design.loadFromJsonString(cur.getString(jsonIndex));
                    ret.add(design);
                } while (cur.moveToNext());
            }
            cur.close();
        } catch (Exception e) {
            Log.e("case", "MDatabaseHelper getAllDesignsFromDatabase", e);
        }finally {
            if(db != null){
                db.close();
                db=null;
            }
        }
        return ret;
    }

    /**
     * Values of the cart status column; addOrderItem always writes the active value.
     */
    public static final int TABLE_CART_STATUS_ACTIVE=0;
    public static final int TABLE_CART_STATUS_ARCHIVE=1;

    public synchronized void addOrderItem(OrderItem oi){
        SQLiteDatabase db = null;
        boolean success=false;
        try {
            db=this.getWritableDatabase();
            db.beginTransaction();
            ContentValues cv = new ContentValues();
            cv.put("designid", oi.getmDesignIdLocal());
            cv.put("json", oi.toJsonString());
            cv.put("status", TABLE_CART_STATUS_ACTIVE);
            db.insertOrThrow(TABLE_CART, null, cv);
            db.setTransactionSuccessful();
            success=true;
        } catch (Exception e) {
            Log.e("case", "MDatabaseHelper addOrderItem", e);
        }finally{
            if(db != null){
                db.endTransaction();
                db.close();
                db=null;
            }
        }
        if(DEBUGLOG) {
            Log.i("case", "MDatabaseHelper add orderItem " + oi.getmDesignIdLocal());
        }
        if(success){
            for(CartUpdateListener l:cartUpdateListeners){
                l.onOrderItemAdded(oi.getmDesignIdLocal());
            }
        }
    }

    /**
     * A count below one deletes every cart row with the item's id; otherwise every such row gets
     * the item's JSON and, only when updateStatus is true, newStatus. Example: count 0 deletes the
     * rows, and listeners then get remove as true. Matching no row still counts as success.
     */
    public synchronized void updateOrderItem(OrderItem oi, boolean updateStatus, int newStatus) {
        boolean success=false;
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            db.beginTransaction();
            if(oi.getmCount()<1){
                String[] whereArgs = {String.valueOf(oi.getmDesignIdLocal())};
                db.delete(TABLE_CART, "designid=?", whereArgs);
            }else {
                ContentValues cv = new ContentValues();
                cv.put("json", oi.toJsonString());
                if(updateStatus) {
                    cv.put("status", newStatus);
                }

                String[] whereArgs = {String.valueOf(oi.getmDesignIdLocal())};
                db.update(TABLE_CART, cv, "designid=?", whereArgs);
            }
            db.setTransactionSuccessful();
            success=true;
        } catch (Exception e) {
            Log.e("case", "MDatabaseHelper updateOrderItem", e);
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
                db = null;
            }
        }
        if(DEBUGLOG) {
            Log.i("case", "MDatabaseHelper updateOrderItem " + oi.getmDesignIdLocal());
        }
        if(success){
            for(CartUpdateListener l:cartUpdateListeners){
                // The remove flag repeats the count test above, so it agrees with whether the rows
                // were deleted.
                l.onOrderItemUpdate(oi.getmDesignIdLocal(), oi.getmCount()<1, updateStatus, newStatus);
            }
        }
    }

    public synchronized ArrayList<OrderItem> getOrderItemList(int status){
        ArrayList<OrderItem> ret = new ArrayList<OrderItem>();
        SQLiteDatabase db = null;
        try {
            db=getReadableDatabase();
            // status is an int, so concatenation gives a fixed clause such as "status=1"; only
            // rows with that exact status are returned.
            String whereArgements = "status=" + status;
            Cursor cur = db.query(TABLE_CART, null, whereArgements, null, null, null, null);
            if (cur.moveToFirst()) {
                int jsonIndex = cur.getColumnIndex("json");
                do {
                    OrderItem oi = new OrderItem();
                    oi.loadFromJsonString(cur.getString(jsonIndex));
                    ret.add(oi);
                } while (cur.moveToNext());
            }
            cur.close();
        } catch (Exception e) {
            Log.e("case", "MDatabaseHelper getOrderItemList", e);
        }finally {
            if(db != null){
                db.close();
                db=null;
            }
        }
        return ret;
    }

    /**
     * Returns the status of the first matching row, or -1 when none matches or reading fails; -1
     * is neither status constant.
     */
    public synchronized int getOrderItemStatus(String orderDesignId){
        int ret =-1;
        SQLiteDatabase db = null;
        try {
            db=getReadableDatabase();
            String[] whereArgements = {String.valueOf(orderDesignId)};
            Cursor cur = db.query(TABLE_CART, null, "designid=?", whereArgements, null, null, null);
            if (cur.moveToFirst()) {
                int statusIndex = cur.getColumnIndex("status");
                ret=cur.getInt(statusIndex);
            }
            cur.close();
        } catch (Exception e) {
            Log.e("case", "MDatabaseHelper addOrderItem", e);
        }finally {
            if(db != null){
                db.close();
                db=null;
            }
        }
        return ret;
    }

    /**
     * Changes only the status column and leaves the JSON as it is. Returns true even when no row
     * has this id, since the count of updated rows is not read.
     */
    public synchronized boolean updateOrderItemStatus(String orderDesignId, int newStatus){
        boolean success=false;
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            db.beginTransaction();
            ContentValues cv = new ContentValues();
            cv.put("status", newStatus);
            String[] whereArgs = {String.valueOf(orderDesignId)};
            db.update(TABLE_CART, cv, "designid=?", whereArgs);
            db.setTransactionSuccessful();
            success=true;
        } catch (Exception e) {
            Log.e("case", "MDatabaseHelper updateOrderItemStatus", e);
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
                db = null;
            }
        }
        // Written on every call, including failed ones.
        Log.d("case", "MDatabaseHelper updateOrderItemStatus to " + newStatus);
        if(success){
            for(CartUpdateListener listener:cartUpdateListeners){
                listener.onOrderItemUpdate(orderDesignId, false, true, newStatus);
            }
        }
        return success;
    }

    //BEGIN ideas

    public synchronized boolean isIdeaLiked(String ideaId){
        // True when at least one row holds the id. This is a plain query with no transaction.
        boolean success=false;
        SQLiteDatabase db = null;
        try {
            db=this.getWritableDatabase();
            String[] whereArgs = {String.valueOf(ideaId)};
            Cursor c=db.query(TABLE_IDEAS, null, "ideaid=?", whereArgs, null, null, null);
            if(c!=null){
                if(c.moveToFirst()){
                    success=true;
                }
            }
            if(c!=null && !c.isClosed()){
                c.close();
            }
        } catch (Exception e) {
            Log.e("case", "MDatabaseHelper addIdeaLiked", e);
        }finally{
            if(db != null){
                db.close();
                db=null;
            }
        }
        if(DEBUGLOG) {
            Log.i("case", "MDatabaseHelper isIdeaLiked " + ideaId + "  " + success);
        }
        return success;
    }

    /**
     * Liking the same id twice stores two rows, and removeIdeaLiked deletes them all. insert
     * reports a failed insert by returning -1 instead of throwing, and that value is not read, so
     * success means only that no exception escaped.
     */
    public synchronized boolean addIdeaLiked(String ideaId){
        SQLiteDatabase db = null;
        boolean success=false;
        try {
            db=this.getWritableDatabase();
            db.beginTransaction();
            ContentValues cv = new ContentValues();
            cv.put("ideaid", ideaId);
            db.insert(TABLE_IDEAS, null, cv);
            db.setTransactionSuccessful();
            success=true;
        } catch (Exception e) {
            Log.e("case", "MDatabaseHelper addIdeaLiked", e);
        }finally{
            if(db != null){
                db.endTransaction();
                db.close();
                db=null;
            }
        }
        if(DEBUGLOG) {
            Log.i("case", "MDatabaseHelper addIdeaLiked " + ideaId);
        }
        return success;
    }

    /**
     * Replaces the stored ids with the list in one transaction, and an exception rolls back to the
     * old rows. An empty list returns true without touching the table, so it never clears the
     * likes; repeated ids in the list become repeated rows.
     */
    public synchronized boolean resetIdeaLiked(List<String> ideaIdList){

        if(ideaIdList.isEmpty()){
            return true;
        }
        SQLiteDatabase db = null;
        boolean success=false;
        try {
            db=this.getWritableDatabase();
            db.beginTransaction();
            db.delete(TABLE_IDEAS, null, null);
            for(String ideaId:ideaIdList){
                ContentValues cv = new ContentValues();
                cv.put("ideaid", ideaId);
                db.insert(TABLE_IDEAS, null, cv);
            }
            db.setTransactionSuccessful();
            success=true;
        } catch (Exception e) {
            Log.e("case", "MDatabaseHelper addIdeaLiked", e);
        }finally{
            if(db != null){
                db.endTransaction();
                db.close();
                db=null;
            }
        }
        if(DEBUGLOG) {
            Log.i("case", "MDatabaseHelper resetIdeaLiked " + ideaIdList.size());
        }
        return success;
    }

    /**
     * Deletes every row with this id and returns true even when none existed.
     */
    public synchronized boolean removeIdeaLiked(String ideaId){
        boolean success=false;
        SQLiteDatabase db = null;
        try{
            db=this.getWritableDatabase();
            db.beginTransaction();
            String[] whereArgs = {String.valueOf(ideaId)};
            db.delete(TABLE_IDEAS, "ideaid=?", whereArgs);
            db.setTransactionSuccessful();
            success=true;
        }catch(Exception e){
            Log.e("case", "MDatabaseHelper removeIdeaLiked", e);
        }finally{
            if(db != null){
                db.endTransaction();
                db.close();
                db=null;
            }
        }
        if(DEBUGLOG) {
            Log.i("case", "MDatabaseHelper removeIdeaLiked " + ideaId);
        }
        return success;
    }
    //END ideas
}
