/*
 * Implements StoryDao on a RoomDatabase by writing and reading the Stories table through prepared
 * SQL. Each AssignedStory maps to one row of eleven columns: its id and title; two nullable flags
 * stored as 1, 0 or NULL; its video list flattened to one string by DataTypeConverter; and two
 * embedded contact objects. AssignedSubcriber fills the Assigned* columns, and
 * AssignedToSubscriber fills phoneNumber, profileUrl and contactName. Writes run inside a database
 * transaction, so a failure rolls back the whole call. The three readers share the same
 * row-to-object mapping, and each closes its cursor and releases its query object in a finally
 * block.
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

import com.pridalio.storyrbt.network.DataTypeConverter;
import com.pridalio.storyrbt.pojo.AssignedStory;
import com.pridalio.storyrbt.pojo.AssignedSubcriber;
import com.pridalio.storyrbt.pojo.AssignedToSubscriber;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class StoryDao_Impl implements StoryDao {
  // Database that every statement and transaction here goes through; the adapters and shared
  // statements below are built against it.
  private final RoomDatabase __db;

  // Writes stories with INSERT OR REPLACE, filling each statement through the bind method below.
  private final EntityInsertionAdapter<AssignedStory> __insertionAdapterOfAssignedStory;

  // Deletes a story by its storyID alone; the other fields of the passed object play no part.
  private final EntityDeletionOrUpdateAdapter<AssignedStory> __deletionAdapterOfAssignedStory;

  // Pooled UPDATE of the isCopied flag; each use must acquire it and release it afterwards so the
  // next call can get it again.
  private final SharedSQLiteStatement __preparedStmtOfUpdateStoryIsCopiedValue;

  // Pooled DELETE of every story row, under the same acquire and release rule.
  private final SharedSQLiteStatement __preparedStmtOfClearStories;

  // Keeps the database and builds the four helpers used by the methods below; the SQL each returns
  // from createQuery is fixed text.
  public StoryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAssignedStory = new EntityInsertionAdapter<AssignedStory>(__db) {
      @Override
      public String createQuery() {
        // Placeholders 1 to 11 follow this column order, and bind must fill them in exactly the
        // same order. OR REPLACE removes an existing row that clashes on a key or unique
        // constraint before the new one is written.
        return "INSERT OR REPLACE INTO `Stories` (`storyID`,`storyTitle`,`isDefault`,`videos`,`isCopied`,`AssignedPhoneNumber`,`AssignedProfileUrl`,`AssignedName`,`phoneNumber`,`profileUrl`,`contactName`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AssignedStory value) {
        // Each nullable text field binds SQL NULL when it is null, so bindString is only ever
        // called with a non-null value.
        if (value.getStoryID() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getStoryID());
        }
        if (value.getStoryTitle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getStoryTitle());
        }
        // The Boolean keeps three states in the column: true binds 1, false binds 0 and null binds
        // SQL NULL. This lets the readers restore null rather than false.
        final Integer _tmp;
        if (value.getIsDefault() == null) {
          _tmp = null;
        } else {
          _tmp = value.getIsDefault() ? 1 : 0;
        }
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        // The video list is flattened into one text column by DataTypeConverter.ListToString; if
        // that returns null, the column is set to NULL.
        final String _tmp_1 = DataTypeConverter.ListToString(value.getVideos());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }
        // The copied flag in column 5 follows the same three-state rule.
        final Integer _tmp_2;
        if (value.getCopied() == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = value.getCopied() ? 1 : 0;
        }
        if (_tmp_2 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_2);
        }
        // The first embedded object spreads over columns 6 to 8: AssignedPhoneNumber,
        // AssignedProfileUrl and AssignedName.
        final AssignedSubcriber _tmpAssignedSubcriber = value.getAssignedSubcriber();
        if (_tmpAssignedSubcriber != null) {
          if (_tmpAssignedSubcriber.getPhoneNumber() == null) {
            stmt.bindNull(6);
          } else {
            stmt.bindString(6, _tmpAssignedSubcriber.getPhoneNumber());
          }
          if (_tmpAssignedSubcriber.getProfileUrl() == null) {
            stmt.bindNull(7);
          } else {
            stmt.bindString(7, _tmpAssignedSubcriber.getProfileUrl());
          }
          if (_tmpAssignedSubcriber.getContactName() == null) {
            stmt.bindNull(8);
          } else {
            stmt.bindString(8, _tmpAssignedSubcriber.getContactName());
          }
        } else {
          // A missing object is written as three NULLs. Readers turn three NULLs back into a null
          // object, so an object whose three fields are all null also reads back as null.
          stmt.bindNull(6);
          stmt.bindNull(7);
          stmt.bindNull(8);
        }
        // The second embedded object fills columns 9 to 11: phoneNumber, profileUrl and
        // contactName. This phoneNumber column is the one getStoryByPhoneNumber searches.
        final AssignedToSubscriber _tmpAssignedToSubscriber = value.getAssignedToSubscriber();
        if (_tmpAssignedToSubscriber != null) {
          if (_tmpAssignedToSubscriber.getPhoneNumber() == null) {
            stmt.bindNull(9);
          } else {
            stmt.bindString(9, _tmpAssignedToSubscriber.getPhoneNumber());
          }
          if (_tmpAssignedToSubscriber.getProfileUrl() == null) {
            stmt.bindNull(10);
          } else {
            stmt.bindString(10, _tmpAssignedToSubscriber.getProfileUrl());
          }
          if (_tmpAssignedToSubscriber.getContactName() == null) {
            stmt.bindNull(11);
          } else {
            stmt.bindString(11, _tmpAssignedToSubscriber.getContactName());
          }
        } else {
          stmt.bindNull(9);
          stmt.bindNull(10);
          stmt.bindNull(11);
        }
      }
    };
    this.__deletionAdapterOfAssignedStory = new EntityDeletionOrUpdateAdapter<AssignedStory>(__db) {
      @Override
      public String createQuery() {
        // Only storyID identifies the row. A null storyID binds NULL, which equals nothing in SQL,
        // so no row is removed.
        return "DELETE FROM `Stories` WHERE `storyID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AssignedStory value) {
        if (value.getStoryID() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getStoryID());
        }
      }
    };
    this.__preparedStmtOfUpdateStoryIsCopiedValue = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Parameter 1 is the flag and parameter 2 the id, the reverse of the Java argument order;
        // updateStoryIsCopiedValue binds them in this order.
        final String _query = "UPDATE Stories SET isCopied = ? WHERE storyId =?";
        return _query;
      }
    };
    this.__preparedStmtOfClearStories = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Stories";
        return _query;
      }
    };
  }

  // Writes every story in the list within one transaction. If any insert throws,
  // setTransactionSuccessful is skipped and endTransaction rolls back the whole batch. An empty
  // list just opens and commits an empty transaction.
  @Override
  public void insertAll(List<AssignedStory> stories) {
    // Room check that refuses to run this blocking call inside a suspending transaction; every
    // method here begins with it.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAssignedStory.insert(stories);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Removes the row whose storyID equals the story's id, inside its own transaction; a story with
  // no matching row leaves the table unchanged.
  @Override
  public void delete(AssignedStory assignedStory) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfAssignedStory.handle(assignedStory);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Sets isCopied on the row with the given id, storing true as 1 and false as 0. An unknown id
  // updates nothing and raises no error.
  @Override
  public void updateStoryIsCopiedValue(String storyId, boolean isCopied) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStoryIsCopiedValue.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, isCopied ? 1 : 0);
    _argIndex = 2;
    // A null id binds NULL, and storyId = NULL matches no row, so nothing changes.
    if (storyId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, storyId);
    }
    // Binding happens before the transaction opens; the update and its commit then happen
    // together.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released only after the transaction has ended, even when the update
      // throws, so the next caller can acquire it again.
      __preparedStmtOfUpdateStoryIsCopiedValue.release(_stmt);
    }
  }

  // Deletes every story row in one transaction; the table itself stays.
  @Override
  public void clearStories() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearStories.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearStories.release(_stmt);
    }
  }

  // Reads every row into a new list in whatever order SQLite returns, since the query has no ORDER
  // BY. An empty table gives an empty list, not null.
  @Override
  public List<AssignedStory> getAllStories() {
    final String _sql = "SELECT * FROM Stories";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Runs the query without copying the cursor and without a cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop; a missing column throws at
      // once rather than letting a wrong index be read.
      final int _cursorIndexOfStoryID = CursorUtil.getColumnIndexOrThrow(_cursor, "storyID");
      final int _cursorIndexOfStoryTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "storyTitle");
      final int _cursorIndexOfIsDefault = CursorUtil.getColumnIndexOrThrow(_cursor, "isDefault");
      final int _cursorIndexOfVideos = CursorUtil.getColumnIndexOrThrow(_cursor, "videos");
      final int _cursorIndexOfCopied = CursorUtil.getColumnIndexOrThrow(_cursor, "isCopied");
      final int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "AssignedPhoneNumber");
      final int _cursorIndexOfProfileUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "AssignedProfileUrl");
      final int _cursorIndexOfContactName = CursorUtil.getColumnIndexOrThrow(_cursor, "AssignedName");
      final int _cursorIndexOfPhoneNumber_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneNumber");
      final int _cursorIndexOfProfileUrl_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "profileUrl");
      final int _cursorIndexOfContactName_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "contactName");
      // Sized from the row count so the list need not grow while it fills.
      final List<AssignedStory> _result = new ArrayList<AssignedStory>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AssignedStory _item;
        final AssignedSubcriber _tmpAssignedSubcriber;
        // The embedded object is null only when all three of its columns are NULL. Example:
        // AssignedPhoneNumber NULL, AssignedProfileUrl NULL and AssignedName 'x' still create an
        // AssignedSubcriber whose phone and profile are null and whose name is 'x'.
        if (_cursor.isNull(_cursorIndexOfPhoneNumber) && _cursor.isNull(_cursorIndexOfProfileUrl)
            && _cursor.isNull(_cursorIndexOfContactName)) {
          _tmpAssignedSubcriber = null;
        } else {
          _tmpAssignedSubcriber = new AssignedSubcriber();
          final String _tmpPhoneNumber;
          _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
          _tmpAssignedSubcriber.setPhoneNumber(_tmpPhoneNumber);
          final String _tmpProfileUrl;
          _tmpProfileUrl = _cursor.getString(_cursorIndexOfProfileUrl);
          _tmpAssignedSubcriber.setProfileUrl(_tmpProfileUrl);
          final String _tmpContactName;
          _tmpContactName = _cursor.getString(_cursorIndexOfContactName);
          _tmpAssignedSubcriber.setContactName(_tmpContactName);
        }
        final AssignedToSubscriber _tmpAssignedToSubscriber;
        // The second object follows the same all-three-NULL rule, over phoneNumber, profileUrl and
        // contactName.
        if (_cursor.isNull(_cursorIndexOfPhoneNumber_1) && _cursor.isNull(_cursorIndexOfProfileUrl_1)
            && _cursor.isNull(_cursorIndexOfContactName_1)) {
          _tmpAssignedToSubscriber = null;
        } else {
          _tmpAssignedToSubscriber = new AssignedToSubscriber();
          final String _tmpPhoneNumber_1;
          _tmpPhoneNumber_1 = _cursor.getString(_cursorIndexOfPhoneNumber_1);
          _tmpAssignedToSubscriber.setPhoneNumber(_tmpPhoneNumber_1);
          final String _tmpProfileUrl_1;
          _tmpProfileUrl_1 = _cursor.getString(_cursorIndexOfProfileUrl_1);
          _tmpAssignedToSubscriber.setProfileUrl(_tmpProfileUrl_1);
          final String _tmpContactName_1;
          _tmpContactName_1 = _cursor.getString(_cursorIndexOfContactName_1);
          _tmpAssignedToSubscriber.setContactName(_tmpContactName_1);
        }
        _item = new AssignedStory();
        final String _tmpStoryID;
        _tmpStoryID = _cursor.getString(_cursorIndexOfStoryID);
        _item.setStoryID(_tmpStoryID);
        final String _tmpStoryTitle;
        _tmpStoryTitle = _cursor.getString(_cursorIndexOfStoryTitle);
        _item.setStoryTitle(_tmpStoryTitle);
        final Boolean _tmpIsDefault;
        final Integer _tmp;
        // NULL turns back into a null Boolean. Any stored number other than 0 reads as true, so 1
        // gives true and 0 gives false.
        if (_cursor.isNull(_cursorIndexOfIsDefault)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfIsDefault);
        }
        if (_tmp == null) {
          _tmpIsDefault = null;
        } else {
          _tmpIsDefault = _tmp != 0;
        }
        _item.setIsDefault(_tmpIsDefault);
        // The video text is converted back with DataTypeConverter.stringToList, which receives
        // null when the column is NULL.
        _item.setVideos(DataTypeConverter.stringToList(_cursor.getString(_cursorIndexOfVideos)));
        final Boolean _tmpCopied;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCopied)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfCopied);
        }
        if (_tmp_1 == null) {
          _tmpCopied = null;
        } else {
          _tmpCopied = _tmp_1 != 0;
        }
        _item.setCopied(_tmpCopied);
        _item.setAssignedSubcriber(_tmpAssignedSubcriber);
        _item.setAssignedToSubscriber(_tmpAssignedToSubscriber);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor and the pooled query object are freed whether the mapping finished or threw.
      _cursor.close();
      _statement.release();
    }
  }

  // Looks up one story by exact storyID with the same column mapping as getAllStories, and returns
  // null when no row matches.
  @Override
  public AssignedStory getStoryById(String storyId) {
    final String _sql = "SELECT * FROM Stories WHERE storyID=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds NULL; storyID = NULL is never true, so the method then returns null.
    if (storyId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, storyId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfStoryID = CursorUtil.getColumnIndexOrThrow(_cursor, "storyID");
      final int _cursorIndexOfStoryTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "storyTitle");
      final int _cursorIndexOfIsDefault = CursorUtil.getColumnIndexOrThrow(_cursor, "isDefault");
      final int _cursorIndexOfVideos = CursorUtil.getColumnIndexOrThrow(_cursor, "videos");
      final int _cursorIndexOfCopied = CursorUtil.getColumnIndexOrThrow(_cursor, "isCopied");
      final int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "AssignedPhoneNumber");
      final int _cursorIndexOfProfileUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "AssignedProfileUrl");
      final int _cursorIndexOfContactName = CursorUtil.getColumnIndexOrThrow(_cursor, "AssignedName");
      final int _cursorIndexOfPhoneNumber_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneNumber");
      final int _cursorIndexOfProfileUrl_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "profileUrl");
      final int _cursorIndexOfContactName_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "contactName");
      final AssignedStory _result;
      // Only the first row is mapped; if no row came back, the result is null.
      if(_cursor.moveToFirst()) {
        final AssignedSubcriber _tmpAssignedSubcriber;
        if (_cursor.isNull(_cursorIndexOfPhoneNumber) && _cursor.isNull(_cursorIndexOfProfileUrl)
            && _cursor.isNull(_cursorIndexOfContactName)) {
          _tmpAssignedSubcriber = null;
        } else {
          _tmpAssignedSubcriber = new AssignedSubcriber();
          final String _tmpPhoneNumber;
          _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
          _tmpAssignedSubcriber.setPhoneNumber(_tmpPhoneNumber);
          final String _tmpProfileUrl;
          _tmpProfileUrl = _cursor.getString(_cursorIndexOfProfileUrl);
          _tmpAssignedSubcriber.setProfileUrl(_tmpProfileUrl);
          final String _tmpContactName;
          _tmpContactName = _cursor.getString(_cursorIndexOfContactName);
          _tmpAssignedSubcriber.setContactName(_tmpContactName);
        }
        final AssignedToSubscriber _tmpAssignedToSubscriber;
        if (_cursor.isNull(_cursorIndexOfPhoneNumber_1) && _cursor.isNull(_cursorIndexOfProfileUrl_1)
            && _cursor.isNull(_cursorIndexOfContactName_1)) {
          _tmpAssignedToSubscriber = null;
        } else {
          _tmpAssignedToSubscriber = new AssignedToSubscriber();
          final String _tmpPhoneNumber_1;
          _tmpPhoneNumber_1 = _cursor.getString(_cursorIndexOfPhoneNumber_1);
          _tmpAssignedToSubscriber.setPhoneNumber(_tmpPhoneNumber_1);
          final String _tmpProfileUrl_1;
          _tmpProfileUrl_1 = _cursor.getString(_cursorIndexOfProfileUrl_1);
          _tmpAssignedToSubscriber.setProfileUrl(_tmpProfileUrl_1);
          final String _tmpContactName_1;
          _tmpContactName_1 = _cursor.getString(_cursorIndexOfContactName_1);
          _tmpAssignedToSubscriber.setContactName(_tmpContactName_1);
        }
        _result = new AssignedStory();
        final String _tmpStoryID;
        _tmpStoryID = _cursor.getString(_cursorIndexOfStoryID);
        _result.setStoryID(_tmpStoryID);
        final String _tmpStoryTitle;
        _tmpStoryTitle = _cursor.getString(_cursorIndexOfStoryTitle);
        _result.setStoryTitle(_tmpStoryTitle);
        final Boolean _tmpIsDefault;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfIsDefault)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfIsDefault);
        }
        if (_tmp == null) {
          _tmpIsDefault = null;
        } else {
          _tmpIsDefault = _tmp != 0;
        }
        _result.setIsDefault(_tmpIsDefault);
        _result.setVideos(DataTypeConverter.stringToList(_cursor.getString(_cursorIndexOfVideos)));
        final Boolean _tmpCopied;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCopied)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfCopied);
        }
        if (_tmp_1 == null) {
          _tmpCopied = null;
        } else {
          _tmpCopied = _tmp_1 != 0;
        }
        _result.setCopied(_tmpCopied);
        _result.setAssignedSubcriber(_tmpAssignedSubcriber);
        _result.setAssignedToSubscriber(_tmpAssignedToSubscriber);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Finds a story whose phoneNumber column, the one filled from AssignedToSubscriber, contains the
  // given text anywhere. When several rows match, only the first returned is mapped; when none
  // match, the result is null.
  @Override
  public AssignedStory getStoryByPhoneNumber(String phoneNumber) {
    // The pattern is built in SQL around the argument: '123' becomes '%123%', which matches a
    // stored number such as '9912345'.
    final String _sql = "SELECT * FROM Stories WHERE Stories.phoneNumber LIKE '%' || ? || '%'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null argument makes the whole pattern NULL, so LIKE yields NULL for every row and the
    // method returns null.
    if (phoneNumber == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, phoneNumber);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfStoryID = CursorUtil.getColumnIndexOrThrow(_cursor, "storyID");
      final int _cursorIndexOfStoryTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "storyTitle");
      final int _cursorIndexOfIsDefault = CursorUtil.getColumnIndexOrThrow(_cursor, "isDefault");
      final int _cursorIndexOfVideos = CursorUtil.getColumnIndexOrThrow(_cursor, "videos");
      final int _cursorIndexOfCopied = CursorUtil.getColumnIndexOrThrow(_cursor, "isCopied");
      final int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "AssignedPhoneNumber");
      final int _cursorIndexOfProfileUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "AssignedProfileUrl");
      final int _cursorIndexOfContactName = CursorUtil.getColumnIndexOrThrow(_cursor, "AssignedName");
      final int _cursorIndexOfPhoneNumber_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneNumber");
      final int _cursorIndexOfProfileUrl_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "profileUrl");
      final int _cursorIndexOfContactName_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "contactName");
      final AssignedStory _result;
      if(_cursor.moveToFirst()) {
        final AssignedSubcriber _tmpAssignedSubcriber;
        if (_cursor.isNull(_cursorIndexOfPhoneNumber) && _cursor.isNull(_cursorIndexOfProfileUrl)
            && _cursor.isNull(_cursorIndexOfContactName)) {
          _tmpAssignedSubcriber = null;
        } else {
          _tmpAssignedSubcriber = new AssignedSubcriber();
          final String _tmpPhoneNumber;
          _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
          _tmpAssignedSubcriber.setPhoneNumber(_tmpPhoneNumber);
          final String _tmpProfileUrl;
          _tmpProfileUrl = _cursor.getString(_cursorIndexOfProfileUrl);
          _tmpAssignedSubcriber.setProfileUrl(_tmpProfileUrl);
          final String _tmpContactName;
          _tmpContactName = _cursor.getString(_cursorIndexOfContactName);
          _tmpAssignedSubcriber.setContactName(_tmpContactName);
        }
        final AssignedToSubscriber _tmpAssignedToSubscriber;
        if (_cursor.isNull(_cursorIndexOfPhoneNumber_1) && _cursor.isNull(_cursorIndexOfProfileUrl_1)
            && _cursor.isNull(_cursorIndexOfContactName_1)) {
          _tmpAssignedToSubscriber = null;
        } else {
          _tmpAssignedToSubscriber = new AssignedToSubscriber();
          final String _tmpPhoneNumber_1;
          _tmpPhoneNumber_1 = _cursor.getString(_cursorIndexOfPhoneNumber_1);
          _tmpAssignedToSubscriber.setPhoneNumber(_tmpPhoneNumber_1);
          final String _tmpProfileUrl_1;
          _tmpProfileUrl_1 = _cursor.getString(_cursorIndexOfProfileUrl_1);
          _tmpAssignedToSubscriber.setProfileUrl(_tmpProfileUrl_1);
          final String _tmpContactName_1;
          _tmpContactName_1 = _cursor.getString(_cursorIndexOfContactName_1);
          _tmpAssignedToSubscriber.setContactName(_tmpContactName_1);
        }
        // The row is mapped field by field exactly as in getStoryById; a change to the column
        // layout must be made in all three readers and in the insertion adapter's bind.
        _result = new AssignedStory();
        final String _tmpStoryID;
        _tmpStoryID = _cursor.getString(_cursorIndexOfStoryID);
        _result.setStoryID(_tmpStoryID);
        final String _tmpStoryTitle;
        _tmpStoryTitle = _cursor.getString(_cursorIndexOfStoryTitle);
        _result.setStoryTitle(_tmpStoryTitle);
        final Boolean _tmpIsDefault;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfIsDefault)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfIsDefault);
        }
        if (_tmp == null) {
          _tmpIsDefault = null;
        } else {
          _tmpIsDefault = _tmp != 0;
        }
        _result.setIsDefault(_tmpIsDefault);
        _result.setVideos(DataTypeConverter.stringToList(_cursor.getString(_cursorIndexOfVideos)));
        final Boolean _tmpCopied;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCopied)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfCopied);
        }
        if (_tmp_1 == null) {
          _tmpCopied = null;
        } else {
          _tmpCopied = _tmp_1 != 0;
        }
        _result.setCopied(_tmpCopied);
        _result.setAssignedSubcriber(_tmpAssignedSubcriber);
        _result.setAssignedToSubscriber(_tmpAssignedToSubscriber);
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
