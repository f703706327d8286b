/*
 * Implements PlansDao on the shared Room database. An insertion adapter binds each
 * SubscriptionPlan into an INSERT OR REPLACE, and a shared compiled DELETE empties the table.
 * getAllPlans and getPlanById map cursor rows back to plan objects by column name. Every call runs
 * synchronously on the caller's thread, and each write runs in its own transaction.
 */
package com.pridalio.storyrbt.network.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.pridalio.storyrbt.pojo.SubscriptionPlan;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class PlansDao_Impl implements PlansDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SubscriptionPlan> __insertionAdapterOfSubscriptionPlan;

  private final SharedSQLiteStatement __preparedStmtOfClearPlans;

  public PlansDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSubscriptionPlan = new EntityInsertionAdapter<SubscriptionPlan>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `SubscriptionPlan` (`id`,`name`,`amount`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SubscriptionPlan value) {
        // All three columns are text, and a null getter value binds NULL. id feeds the NOT NULL
        // primary key, so it must be set before a plan is inserted.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getAmount() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getAmount());
        }
      }
    };
    this.__preparedStmtOfClearPlans = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM SubscriptionPlan";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(List<SubscriptionPlan> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is written in one transaction. A plan whose id already exists replaces the
      // stored row, and an empty list writes nothing.
      __insertionAdapterOfSubscriptionPlan.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearPlans() {
    __db.assertNotSuspendingTransaction();
    // The compiled DELETE is borrowed here and returned in the finally block, after the
    // transaction ends.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearPlans.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearPlans.release(_stmt);
    }
  }

  @Override
  public List<SubscriptionPlan> getAllPlans() {
    final String _sql = "SELECT * FROM SubscriptionPlan";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name, so a missing column throws instead of reading the wrong index.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
      // The list is sized to the row count, and an empty table returns an empty list.
      final List<SubscriptionPlan> _result = new ArrayList<SubscriptionPlan>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SubscriptionPlan _item = new SubscriptionPlan();
        _item.setId(_cursor.getString(_cursorIndexOfId));
        _item.setName(_cursor.getString(_cursorIndexOfName));
        _item.setAmount(_cursor.getString(_cursorIndexOfAmount));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public SubscriptionPlan getPlanById(String id) {
    final String _sql = "SELECT * FROM SubscriptionPlan WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null id binds NULL. In SQL, id = NULL is never true, so the query finds no row and the
    // method returns null.
    if (id == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, id);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
      final SubscriptionPlan _result;
      // id is the primary key, so at most one row can match, and only that first row is read.
      if(_cursor.moveToFirst()) {
        _result = new SubscriptionPlan();
        _result.setId(_cursor.getString(_cursorIndexOfId));
        _result.setName(_cursor.getString(_cursorIndexOfName));
        _result.setAmount(_cursor.getString(_cursorIndexOfAmount));
      } else {
        // With no matching row the result is null, so callers must check it before use.
        _result = null;
      }
      return _result;
    } finally {
      // The cursor and the query object are released on both the normal path and the exception
      // path.
      _cursor.close();
      _statement.release();
    }
  }
}
