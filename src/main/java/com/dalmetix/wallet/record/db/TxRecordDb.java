/*
 * Stores transaction and trade records in one SQLite table, one row per chain, coin, contract and
 * transaction id. Each row holds the object as Gson JSON plus a type code. Writes hold the write
 * half of a fair read-write lock and reads hold the read half, and each operation opens the
 * database, works and closes it. Inserts first look up a row with the same key and reuse its id,
 * so storing a record again replaces it instead of adding a copy. Queries return rows in the order
 * they were stored.
 */
package com.dalmetix.wallet.record.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dalmetix.wallet.bean.TradeListBean;
import com.dalmetix.wallet.bean.TransactionsBean;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class TxRecordDb extends SQLiteOpenHelper {

    private static TxRecordDb instance;

    /**
     * Fair mode grants the lock roughly in arrival order. A thread holding the write lock may also
     * take the read lock, which the insert methods rely on when they call the find methods.
     */
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);

    /**
     * onUpgrade does nothing, so changing this number leaves an existing table and its rows as
     * they are. CREATE_TABLE_SQL runs only when the database is first created.
     */
    private static final int DB_VERSION = 1004;
    private static final String DB_NAME = "kcash_db";

    private static final String TABLE_NAME = "transaction_record";

    /**
     * These names must match the column names spelled out in CREATE_TABLE_SQL; they are not
     * derived from it.
     */
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_COIN_NAME = "coinName";
    private static final String COLUMN_CONTRACT_ID = "contractId";
    private static final String COLUMN_CHAIN_NAME = "chainName";
    private static final String COLUMN_TRANSACTION_ID = "transactionId";
    private static final String COLUMN_TRANSACTION_TS = "transactionTs";
    private static final String COLUMN_TRANSACTION_TYPE = "transactionType";
    private static final String COLUMN_TRANSACTION_DATA = "transactionData";

    /**
     * No unique constraint covers the record key, so only the insert methods' look-up keeps a key
     * from being stored twice.
     */
    static final String CREATE_TABLE_SQL = "create table if not exists " + TABLE_NAME +
            "(id INTEGER PRIMARY KEY AUTOINCREMENT,coinName TEXT,contractId TEXT,chainName TEXT,transactionId TEXT,transactionTs INTEGER,transactionType INTEGER,transactionData TEXT)";

    /**
     * Written to transactionType; no query here filters on it.
     */
    private static final int TYPE_TRANSACTION = 1;
    private static final int TYPE_TRADE = 2;

    private Gson gson;

    /**
     * A null gson is replaced with a default instance.
     */
    public TxRecordDb(Context context, Gson gson) {
        super(context, DB_NAME, null, DB_VERSION);
        this.gson = gson;
        if (this.gson == null) {
            this.gson = new GsonBuilder().create();
        }
    }

    /**
     * Deletes all rows of both kinds for every key, without taking the lock.
     */
    public void clearAll() {
        SQLiteDatabase database = getWritableDatabase();
        database.delete(TABLE_NAME, null, null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Unwraps the rows from queryRecords and drops their ids. Returns an empty list, never null,
     * when nothing matches or the read fails.
     */
    public <T> List<T> queryList(String chainName, String coinName, String contractId, Type type) {
        List<T> dataList = new ArrayList<>();
        List<Row<T>> rowList = queryRecords(chainName, coinName, contractId, type, null);
        if (rowList != null && rowList.size() > 0) {
            for (Row<T> item : rowList) {
                dataList.add(item.data);
            }
        }
        return dataList;
    }

    /**
     * Chooses the writer by the runtime class of data. Any other type, null included, returns -1
     * without touching the database.
     */
    public <T> long insert(String chainName, String coinName, String contractId, T data) {
        if (data instanceof TransactionsBean.DataBean.TxsBean) {
            return insertTransaction(chainName, coinName, contractId, (TransactionsBean.DataBean.TxsBean) data);
        } else if (data instanceof TradeListBean.DataBean.DataListBean) {
            return insertTrade(chainName, coinName, contractId, (TradeListBean.DataBean.DataListBean) data);
        } else {
            return -1;
        }
    }

    /**
     * An empty or null chain or contract is matched as "", the form the inserts store. Returns the
     * number of rows deleted, or -1 if the delete throws.
     */
    public long delete(String chainName, String coinName, String contractId, String transactionId) {
        long ret = -1;
        lock.writeLock().lock();
        SQLiteDatabase database = null;
        try {
            database = this.getWritableDatabase();
             ret = database.delete(TABLE_NAME,
                    COLUMN_CHAIN_NAME + " = ? and " + COLUMN_COIN_NAME + " = ? and " + COLUMN_CONTRACT_ID + "= ? and " + COLUMN_TRANSACTION_ID + " = ?",
                    new String[]{TextUtils.isEmpty(chainName) ? "" : chainName, coinName, TextUtils.isEmpty(contractId) ? "" : contractId, transactionId});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                database.close();
            }
        }
        lock.writeLock().unlock();
        return ret;
    }

    private long insertTransaction(String chainName, String coinName, String contractId, TransactionsBean.DataBean.TxsBean data) {
        long rowId = -1;
        SQLiteDatabase database = null;
        lock.writeLock().lock();
        try {
            database = this.getWritableDatabase();

            // Stays -1 unless a row with the same key exists. In that case its id goes into
            // values, so replace overwrites that row instead of adding another.
            long recordId = -1;
            Row<TransactionsBean.DataBean.TxsBean> findRecord = findTransaction(chainName, coinName, contractId, data.getHash(), database);
            if (findRecord != null && findRecord.rowId > 0) {
                recordId = findRecord.rowId;
            }

            ContentValues values = new ContentValues();
            if (recordId >= 0) {
                values.put(COLUMN_ID, recordId);
            }
            // This is the insert time in milliseconds, not the transaction's own time.
            // Re-inserting a record moves it to the end of the stored order.
            values.put(COLUMN_TRANSACTION_TS, System.currentTimeMillis());
            values.put(COLUMN_COIN_NAME, coinName);
            // Empty values become "" so that delete and the queries, which map them the same way,
            // can find the row.
            values.put(COLUMN_CONTRACT_ID, TextUtils.isEmpty(contractId) ? "" : contractId);
            values.put(COLUMN_CHAIN_NAME, TextUtils.isEmpty(chainName) ? "" : chainName);
            values.put(COLUMN_TRANSACTION_ID, data.getHash());
            values.put(COLUMN_TRANSACTION_TYPE, TYPE_TRANSACTION);
            String jsonData = gson.toJson(data);
            values.put(COLUMN_TRANSACTION_DATA, jsonData);
            // replace returns the row id, or -1 on failure, which TxRecordUtil.insert reports as
            // an error.
            rowId = database.replace(TABLE_NAME, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                database.close();
            }
        }
        lock.writeLock().unlock();
        return rowId;
    }

    /**
     * Same look-up and replace as insertTransaction, keyed by tx_id and stored with TYPE_TRADE.
     */
    private long insertTrade(String chainName, String coinName, String contractId, TradeListBean.DataBean.DataListBean data) {
        long rowId = -1;
        SQLiteDatabase database = null;
        lock.writeLock().lock();
        try {
            database = this.getWritableDatabase();

            long recordId = -1;
            Row<TradeListBean.DataBean.DataListBean> findRecord = findTrade(chainName, coinName, contractId, data.getTx_id(), database);
            if (findRecord != null && findRecord.rowId > 0) {
                recordId = findRecord.rowId;
            }

            ContentValues values = new ContentValues();
            if (recordId >= 0) {
                values.put(COLUMN_ID, recordId);
            }
            values.put(COLUMN_TRANSACTION_TS, System.currentTimeMillis());
            values.put(COLUMN_COIN_NAME, coinName);
            values.put(COLUMN_CONTRACT_ID, TextUtils.isEmpty(contractId) ? "" : contractId);
            values.put(COLUMN_CHAIN_NAME, TextUtils.isEmpty(chainName) ? "" : chainName);
            values.put(COLUMN_TRANSACTION_ID, data.getTx_id());
            values.put(COLUMN_TRANSACTION_TYPE, TYPE_TRADE);
            String jsonData = gson.toJson(data);
            values.put(COLUMN_TRANSACTION_DATA, jsonData);
            rowId = database.replace(TABLE_NAME, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                database.close();
            }
        }
        lock.writeLock().unlock();
        return rowId;
    }

    /**
     * Returns the first stored row for the key, or null when there is none or the read fails. When
     * given a database it reads through that handle and leaves it open; insertTransaction passes
     * one while holding the write lock.
     */
    private Row<TransactionsBean.DataBean.TxsBean> findTransaction(String chainName, String coinName, String contractId, String transactionId, SQLiteDatabase database) {
        lock.readLock().lock();
        Row<TransactionsBean.DataBean.TxsBean> txsBeanRow = null;
        String orderByTs = COLUMN_TRANSACTION_TS;
        SQLiteDatabase readableDatabase = null;

        try {
            readableDatabase = database == null ? this.getReadableDatabase() : database;

            Cursor cursor = readableDatabase.query(TABLE_NAME, null, COLUMN_CHAIN_NAME + " = ? and " + COLUMN_COIN_NAME + " = ? and " + COLUMN_CONTRACT_ID + "= ? and " + COLUMN_TRANSACTION_ID + " = ?", new String[]{TextUtils.isEmpty(chainName) ? "" : chainName, coinName, TextUtils.isEmpty(contractId) ? "" : contractId, transactionId}, null, null, orderByTs);
            if (cursor != null && cursor.getCount() > 0) {
                // Only the first row is read. With ascending transactionTs order that is the
                // oldest insert, which matters only if the key was stored twice.
                if (cursor.moveToNext()) {
                    int idColumn = cursor.getColumnIndex(COLUMN_ID);
                    int dataColumn = cursor.getColumnIndex(COLUMN_TRANSACTION_DATA);
                    long id = cursor.getLong(idColumn);
                    String jsonData = cursor.getString(dataColumn);
                    TransactionsBean.DataBean.TxsBean txsBean = gson.fromJson(jsonData, TransactionsBean.DataBean.TxsBean.class);
                    txsBeanRow = new Row<>(id, txsBean);
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // only close a database opened here; a caller's database stays open
            if (database == null && readableDatabase != null) {
                readableDatabase.close();
            }
        }
        lock.readLock().unlock();
        return txsBeanRow;
    }

    /**
     * Trade version of findTransaction; it parses the JSON as a DataListBean.
     */
    private Row<TradeListBean.DataBean.DataListBean> findTrade(String chainName, String coinName, String contractId, String transactionId, SQLiteDatabase database) {
        lock.readLock().lock();
        Row<TradeListBean.DataBean.DataListBean> dataListBeanRow = null;
        String orderByTs = COLUMN_TRANSACTION_TS;
        SQLiteDatabase readableDatabase = null;

        try {
            readableDatabase = database == null ? this.getReadableDatabase() : database;

            Cursor cursor = readableDatabase.query(TABLE_NAME, null, COLUMN_CHAIN_NAME + " = ? and " + COLUMN_COIN_NAME + " = ? and " + COLUMN_CONTRACT_ID + "= ? and " + COLUMN_TRANSACTION_ID + " = ?", new String[]{TextUtils.isEmpty(chainName) ? "" : chainName, coinName, TextUtils.isEmpty(contractId) ? "" : contractId, transactionId}, null, null, orderByTs);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToNext()) {
                    int idColumn = cursor.getColumnIndex(COLUMN_ID);
                    int dataColumn = cursor.getColumnIndex(COLUMN_TRANSACTION_DATA);
                    long id = cursor.getLong(idColumn);
                    String jsonData = cursor.getString(dataColumn);
                    TradeListBean.DataBean.DataListBean dataListBean = gson.fromJson(jsonData, TradeListBean.DataBean.DataListBean.class);
                    dataListBeanRow = new Row<>(id, dataListBean);
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // only close a database opened here; a caller's database stays open
            if (database == null && readableDatabase != null) {
                readableDatabase.close();
            }
        }
        lock.readLock().unlock();
        return dataListBeanRow;
    }

    /**
     * Selects by chain, coin and contract only, not by transactionType, so every row for the key
     * is parsed with the given type. Rows come back oldest insert first. A failure part way
     * returns the rows parsed before it.
     */
    private <T> List<Row<T>> queryRecords(String chainName, String coinName, String contractId, Type type, SQLiteDatabase database) {
        List<Row<T>> txsBeanList = new ArrayList<>();
        lock.readLock().lock();
        String orderByTs = COLUMN_TRANSACTION_TS;
        SQLiteDatabase readableDatabase = null;


        try {
            readableDatabase = database == null ? this.getReadableDatabase() : database;

            Cursor cursor = readableDatabase.query(TABLE_NAME, null, COLUMN_CHAIN_NAME + " = ? and " + COLUMN_COIN_NAME + " = ? and " + COLUMN_CONTRACT_ID + "= ?", new String[]{TextUtils.isEmpty(chainName) ? "" : chainName, coinName, TextUtils.isEmpty(contractId) ? "" : contractId}, null, null, orderByTs);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    int idColumn = cursor.getColumnIndex(COLUMN_ID);
                    int dataColumn = cursor.getColumnIndex(COLUMN_TRANSACTION_DATA);
                    long id = cursor.getLong(idColumn);
                    String jsonData = cursor.getString(dataColumn);
                    // The runtime Type tells Gson what to build, since the generic T itself is
                    // erased.
                    T data = gson.fromJson(jsonData, type);
                    Row<T> txsBean = new Row<>(id, data);
                    txsBeanList.add(txsBean);
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // only close a database opened here; a caller's database stays open
            if (database == null && readableDatabase != null) {
                readableDatabase.close();
            }
        }
        lock.readLock().unlock();
        return txsBeanList;
    }

    /**
     * Pairs the table id with the parsed object so the insert methods can reuse the id.
     */
    static class Row<T> {
        public Row(long rowId, T data) {
            this.rowId = rowId;
            this.data = data;
        }

        public long rowId;
        public T data;
    }
}
