/*
 * Stores and reads subscription state in the SQLite table SubscriptionStatus through Room, one row
 * per SubscriptionStatus object. The constructor builds three reusable statements on the shared
 * RoomDatabase: an insert-or-replace, a delete keyed on planId, and a delete of every row. Each
 * write method runs its statement inside its own transaction. getSubscriptionStatus runs a plain
 * SELECT and copies only the first returned row into a new object. Every method runs synchronously
 * on the calling thread.
 */
package com.pridalio.storyrbt.network.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.pridalio.storyrbt.pojo.SubscriptionStatus;

@SuppressWarnings("unchecked")
public final class SubscriptionDao_Impl implements SubscriptionDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SubscriptionStatus> __insertionAdapterOfSubscriptionStatus;

  private final EntityDeletionOrUpdateAdapter<SubscriptionStatus> __deletionAdapterOfSubscriptionStatus;

  private final SharedSQLiteStatement __preparedStmtOfClearStatus;

  public SubscriptionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Because planId is the primary key, INSERT OR REPLACE overwrites an existing row with the
    // same planId instead of failing. Inserting the same plan twice therefore leaves one row
    // holding the latest values.
    this.__insertionAdapterOfSubscriptionStatus = new EntityInsertionAdapter<SubscriptionStatus>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `SubscriptionStatus` (`isSubscribed`,`isSubscriptionActive`,`subscribtionValidTill`,`planId`,`nextPlanId`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SubscriptionStatus value) {
        // SQLite has no boolean column type, so each flag is stored as 1 for true and 0 for false.
        // getSubscriptionStatus reverses this by treating any nonzero integer as true.
        final int _tmp;
        _tmp = value.isSubscribed() ? 1 : 0;
        stmt.bindLong(1, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isSubscriptionActive() ? 1 : 0;
        stmt.bindLong(2, _tmp_1);
        // Placeholder positions 3 to 5 must follow the column order in the INSERT text above. A
        // null string is bound as SQL NULL instead of being passed to bindString.
        if (value.getSubscribtionValidTill() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSubscribtionValidTill());
        }
        if (value.getPlanId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPlanId());
        }
        if (value.getNextPlanId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getNextPlanId());
        }
      }
    };
    // Removes only the row whose planId matches the given object; the object's other fields play
    // no part in the match.
    this.__deletionAdapterOfSubscriptionStatus = new EntityDeletionOrUpdateAdapter<SubscriptionStatus>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `SubscriptionStatus` WHERE `planId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SubscriptionStatus value) {
        if (value.getPlanId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPlanId());
        }
      }
    };
    // One prepared statement reused across calls: acquire hands it out and release returns it, so
    // clearStatus must release it even when the delete throws.
    this.__preparedStmtOfClearStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM SubscriptionStatus";
        return _query;
      }
    };
  }

  @Override
  public void insertStatus(SubscriptionStatus status) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If insert throws, setTransactionSuccessful is skipped, and endTransaction in the finally
      // block rolls the write back.
      __insertionAdapterOfSubscriptionStatus.insert(status);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(SubscriptionStatus status) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfSubscriptionStatus.handle(status);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearStatus() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction starts and released only after it ends in the finally block,
    // so the shared statement is returned even on failure.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearStatus.acquire();
    __db.beginTransaction();
    try {
      // Removes every row regardless of planId, leaving the table empty, so a later
      // getSubscriptionStatus returns null.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearStatus.release(_stmt);
    }
  }

  @Override
  public SubscriptionStatus getSubscriptionStatus() {
    final String _sql = "SELECT * FROM SubscriptionStatus";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfIsSubscribed = CursorUtil.getColumnIndexOrThrow(_cursor, "isSubscribed");
      final int _cursorIndexOfIsSubscriptionActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isSubscriptionActive");
      final int _cursorIndexOfSubscribtionValidTill = CursorUtil.getColumnIndexOrThrow(_cursor, "subscribtionValidTill");
      final int _cursorIndexOfPlanId = CursorUtil.getColumnIndexOrThrow(_cursor, "planId");
      final int _cursorIndexOfNextPlanId = CursorUtil.getColumnIndexOrThrow(_cursor, "nextPlanId");
      final SubscriptionStatus _result;
      // Only the first row is read even if the table holds several plans. With rows for planId "a"
      // and "b", the result reflects whichever row SQLite returns first. An empty table yields
      // null.
      if(_cursor.moveToFirst()) {
        _result = new SubscriptionStatus();
        final boolean _tmpIsSubscribed;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsSubscribed);
        _tmpIsSubscribed = _tmp != 0;
        _result.setSubscribed(_tmpIsSubscribed);
        final boolean _tmpIsSubscriptionActive;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsSubscriptionActive);
        _tmpIsSubscriptionActive = _tmp_1 != 0;
        _result.setSubscriptionActive(_tmpIsSubscriptionActive);
        _result.setSubscribtionValidTill(_cursor.getString(_cursorIndexOfSubscribtionValidTill));
        _result.setPlanId(_cursor.getString(_cursorIndexOfPlanId));
        _result.setNextPlanId(_cursor.getString(_cursorIndexOfNextPlanId));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
