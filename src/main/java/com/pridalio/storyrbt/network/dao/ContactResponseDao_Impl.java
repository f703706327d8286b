/*
 * Implements ContactResponseDao on the shared Room database. An insertion adapter binds each
 * Contact into an INSERT OR REPLACE, a shared compiled statement runs the DELETE, and getAll maps
 * cursor rows back to Contact objects by column name. Every call runs synchronously on the
 * caller's thread, and each write runs in its own transaction.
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

import com.pridalio.storyrbt.pojo.Contact;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class ContactResponseDao_Impl implements ContactResponseDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Contact> __insertionAdapterOfContact;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public ContactResponseDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfContact = new EntityInsertionAdapter<Contact>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Contact` (`userID`,`contactName`,`profileURL`,`isAssigned`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Contact value) {
        // Placeholders 1 to 3 are text columns, and a null getter value binds NULL. userID feeds
        // the NOT NULL primary key, so it must be set before a contact is inserted.
        if (value.getUserID() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUserID());
        }
        if (value.getContactName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getContactName());
        }
        if (value.getProfileURL() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getProfileURL());
        }
        // isAssigned is stored as 1 or 0 in its NOT NULL INTEGER column.
        stmt.bindLong(4, value.isAssigned() ? 1 : 0);
      }
    };
    // The DELETE is compiled once and reused, so clear borrows it and hands it back on each call.
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Contact";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(List<Contact> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is written in one transaction, so a failing row rolls back the rows before
      // it. An empty list writes nothing.
      __insertionAdapterOfContact.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released after the transaction ends, so it is free for the next clear
      // call.
      __preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public List<Contact> getAll() {
    final String _sql = "SELECT * FROM Contact";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are located by name, so a missing column throws instead of reading the wrong
      // index.
      final int _cursorIndexOfUserID = CursorUtil.getColumnIndexOrThrow(_cursor, "userID");
      final int _cursorIndexOfContactName = CursorUtil.getColumnIndexOrThrow(_cursor, "contactName");
      final int _cursorIndexOfProfileURL = CursorUtil.getColumnIndexOrThrow(_cursor, "profileURL");
      final int _cursorIndexOfIsAssigned = CursorUtil.getColumnIndexOrThrow(_cursor, "isAssigned");
      final List<Contact> _result = new ArrayList<Contact>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Contact _item = new Contact();
        _item.setUserID(_cursor.getString(_cursorIndexOfUserID));
        _item.setContactName(_cursor.getString(_cursorIndexOfContactName));
        _item.setProfileURL(_cursor.getString(_cursorIndexOfProfileURL));
        // Any non-zero stored value reads back as true.
        _item.setAssigned(_cursor.getInt(_cursorIndexOfIsAssigned) != 0);
        _result.add(_item);
      }
      // An empty table yields an empty list, never null.
      return _result;
    } finally {
      // The cursor is closed and the query object released even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
