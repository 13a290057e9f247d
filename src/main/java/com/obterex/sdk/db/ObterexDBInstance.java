/*
 * Keeps two SQLite tables behind one process-wide helper: queued BI events, each with its JSON,
 * time stamp, stream tag and fpid, and purchase cargo keyed by SKU and purchase token. getInstance
 * builds the helper lazily from the current activity's application context, so the first call
 * needs an activity to be current. Each data method is synchronized on the helper, or, for the two
 * cargo lookups, goes through the synchronized queryCargo, so calls from different threads run one
 * at a time. Rows come back in id order, which with AUTOINCREMENT is insertion order, and they
 * carry their row id so later updates and deletes can target them.
 */
package com.obterex.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obterex.sdk.bi.events.EventTag;
import com.obterex.sdk.db.bean.BiBean;
import com.obterex.sdk.db.bean.PayThroughCargo;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's database: BI events kept while offline, and the cargo of purchases in progress.
 */
public class ObterexDBInstance extends SQLiteOpenHelper {
    private static final String DB_NAME = "obterex_sdk.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_BI = "bi_bean";
    private static final String TABLE_CARGO = "pay_through_cargo";
    private static ObterexDBInstance instance;

    private ObterexDBInstance(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized ObterexDBInstance getInstance() {
        if (instance == null) {
            // The application context is kept rather than the activity, so the singleton does not
            // hold on to an activity after it is destroyed.
            instance = new ObterexDBInstance(ContextUtils.getCurrentActivity().getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The tag column holds EventTag suffixes such as ".core", which getAllBiBeansByTag and
        // removeTimeOutBeans match against; time_stamp is compared with millisecond clocks.
        db.execSQL("CREATE TABLE " + TABLE_BI + " (id INTEGER PRIMARY KEY AUTOINCREMENT, bi_json TEXT, time_stamp INTEGER, tag TEXT, fpid TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_CARGO + " (id INTEGER PRIMARY KEY AUTOINCREMENT, sku_id TEXT, through_cargo TEXT, purchase_token TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void addBiBean(BiBean bean) {
        ContentValues values = new ContentValues();
        values.put("bi_json", bean.getBi_json());
        values.put("time_stamp", bean.getTimeStamp());
        values.put("tag", bean.getTag());
        values.put("fpid", bean.getFpid());
        // insert returns the new row id, or -1 on failure, and that is what the bean then carries.
        bean.setId(getWritableDatabase().insert(TABLE_BI, null, values));
    }

    public synchronized List<BiBean> getAllBiBeansByTag(EventTag tag) {
        List<BiBean> beans = new ArrayList<>();
        // Matches rows whose tag equals the suffix, e.g. ".custom" for EventTag.Custom;
        // try-with-resources closes the cursor even if a column lookup throws.
        try (Cursor cursor = getReadableDatabase().query(TABLE_BI, null, "tag = ?",
                new String[]{tag.getTagSuffix()}, null, null, "id")) {
            while (cursor.moveToNext()) {
                BiBean bean = new BiBean();
                bean.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
                bean.setBiJson(cursor.getString(cursor.getColumnIndexOrThrow("bi_json")));
                bean.setTimeStamp(cursor.getLong(cursor.getColumnIndexOrThrow("time_stamp")));
                bean.setTag(cursor.getString(cursor.getColumnIndexOrThrow("tag")));
                bean.setFpid(cursor.getString(cursor.getColumnIndexOrThrow("fpid")));
                beans.add(bean);
            }
        }
        return beans;
    }

    /**
     * Deletes the rows of the tag stamped more than ageMillis ago; true when any was deleted.
     */
    public synchronized boolean removeTimeOutBeans(long ageMillis, EventTag tag) {
        // Uses the server-aligned clock once a server time has been saved, else device time; e.g.
        // now 1,000,000 and ageMillis 600,000 delete rows stamped before 400,000.
        long now = SystemUtil.getAppLiveTime();
        if (now <= 0) {
            now = System.currentTimeMillis();
        }
        return getWritableDatabase().delete(TABLE_BI, "tag = ? AND time_stamp < ?",
                new String[]{tag.getTagSuffix(), String.valueOf(now - ageMillis)}) > 0;
    }

    public synchronized void deleteBiBeanByAllObject(List<BiBean> beans) {
        SQLiteDatabase db = getWritableDatabase();
        for (BiBean bean : beans) {
            // One delete per bean by id; a bean that was never stored (id 0 or -1) matches no row.
            db.delete(TABLE_BI, "id = ?", new String[]{String.valueOf(bean.getId())});
        }
    }

    /**
     * Inserts a new row, or updates the row the cargo was read from.
     */
    public synchronized void addPayThroughCargo(PayThroughCargo cargo) {
        ContentValues values = new ContentValues();
        values.put("sku_id", cargo.getSku_id());
        values.put("through_cargo", cargo.getThrough_cargo());
        values.put("purchase_token", cargo.getPurchase_token());
        // A positive id means the cargo came from a stored row, through queryCargo or an earlier
        // insert, so it is rewritten in place; id 0 inserts and stores the new id on the cargo.
        if (cargo.getId() > 0) {
            getWritableDatabase().update(TABLE_CARGO, values, "id = ?", new String[]{String.valueOf(cargo.getId())});
        } else {
            cargo.setId(getWritableDatabase().insert(TABLE_CARGO, null, values));
        }
    }

    public List<PayThroughCargo> getThroughCargoByPurchaseToken(String purchaseToken) {
        return queryCargo("purchase_token = ?", purchaseToken);
    }

    public List<PayThroughCargo> getThroughCargoBySKU(String skuId) {
        return queryCargo("sku_id = ?", skuId);
    }

    /**
     * An empty token deletes the rows that have none yet.
     */
    public synchronized void deletePayThroughCargoByToken(String purchaseToken) {
        // IFNULL makes a NULL column compare as '', so such rows are matched instead of being
        // skipped as a plain SQL comparison with NULL would be.
        getWritableDatabase().delete(TABLE_CARGO, "IFNULL(purchase_token, '') = ?", new String[]{purchaseToken});
    }

    public synchronized void deletePayThroughCargoByObject(PayThroughCargo cargo) {
        getWritableDatabase().delete(TABLE_CARGO, "id = ?", new String[]{String.valueOf(cargo.getId())});
    }

    /**
     * Shared by the SKU and token lookups; the selection must hold exactly one ? for arg, and rows
     * come back oldest first.
     */
    private synchronized List<PayThroughCargo> queryCargo(String selection, String arg) {
        List<PayThroughCargo> cargos = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE_CARGO, null, selection,
                new String[]{arg}, null, null, "id")) {
            while (cursor.moveToNext()) {
                PayThroughCargo cargo = new PayThroughCargo();
                cargo.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
                cargo.setSku_id(cursor.getString(cursor.getColumnIndexOrThrow("sku_id")));
                cargo.setThrough_cargo(cursor.getString(cursor.getColumnIndexOrThrow("through_cargo")));
                cargo.setPurchase_token(cursor.getString(cursor.getColumnIndexOrThrow("purchase_token")));
                cargos.add(cargo);
            }
        }
        return cargos;
    }
}
