/*
 * Implements PaymentTypesDao on the shared Room database. An insertion adapter binds each Payment
 * into an INSERT OR REPLACE, a shared compiled DELETE empties the table, and getPaymentTypes maps
 * rows back by column name. Each write runs in its own transaction on the calling thread.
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

import com.pridalio.storyrbt.pojo.Payment;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class PaymentTypesDao_Impl implements PaymentTypesDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Payment> __insertionAdapterOfPayment;

  private final SharedSQLiteStatement __preparedStmtOfClearPaymentTypes;

  public PaymentTypesDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPayment = new EntityInsertionAdapter<Payment>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Payment` (`id`,`name`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Payment value) {
        // id is bound as a number into the primary key column, so a later Payment with the same id
        // replaces the earlier row.
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
      }
    };
    this.__preparedStmtOfClearPaymentTypes = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Payment";
        return _query;
      }
    };
  }

  @Override
  public void insertTypes(List<Payment> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // One transaction covers the whole list, so either every row is written or none is.
      __insertionAdapterOfPayment.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearPaymentTypes() {
    __db.assertNotSuspendingTransaction();
    // The compiled DELETE is borrowed here and handed back in the finally block, after the
    // transaction has ended.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearPaymentTypes.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearPaymentTypes.release(_stmt);
    }
  }

  @Override
  public List<Payment> getPaymentTypes() {
    final String _sql = "SELECT * FROM Payment";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name, so a missing column throws rather than reading the wrong index.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final List<Payment> _result = new ArrayList<Payment>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Payment _item = new Payment();
        // A NULL name reads back as null. An empty table gives an empty list.
        _item.setId(_cursor.getInt(_cursorIndexOfId));
        _item.setName(_cursor.getString(_cursorIndexOfName));
        _result.add(_item);
      }
      return _result;
    } finally {
      // Cleanup runs even when mapping a row fails.
      _cursor.close();
      _statement.release();
    }
  }
}
