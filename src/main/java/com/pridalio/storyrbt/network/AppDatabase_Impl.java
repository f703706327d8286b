/*
 * Builds the Room database that holds six tables and hands out one DAO implementation per table.
 * createOpenHelper gives a RoomOpenHelper a delegate that creates, drops and opens the schema.
 * createInvalidationTracker watches the same six tables. Each DAO getter builds its implementation
 * on the first call and returns that same instance afterwards. The table names are listed in
 * TABLES, in createAllTables and in the tracker's list, so a new table has to be added in all
 * three places.
 */
package com.pridalio.storyrbt.network;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.RoomOpenHelper.Delegate;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.room.RoomMasterTable;

import com.pridalio.storyrbt.network.dao.ContactResponseDao;
import com.pridalio.storyrbt.network.dao.ContactResponseDao_Impl;
import com.pridalio.storyrbt.network.dao.LocalContactDao;
import com.pridalio.storyrbt.network.dao.LocalContactDao_Impl;
import com.pridalio.storyrbt.network.dao.PaymentTypesDao;
import com.pridalio.storyrbt.network.dao.PaymentTypesDao_Impl;
import com.pridalio.storyrbt.network.dao.PlansDao;
import com.pridalio.storyrbt.network.dao.PlansDao_Impl;
import com.pridalio.storyrbt.network.dao.StoryDao;
import com.pridalio.storyrbt.network.dao.StoryDao_Impl;
import com.pridalio.storyrbt.network.dao.SubscriptionDao;
import com.pridalio.storyrbt.network.dao.SubscriptionDao_Impl;

import java.util.HashMap;

/**
 * Room implementation of AppDatabase (written in the generated style, no annotation processor): the
 * tables read and written by the DAO implementations.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Passed to RoomOpenHelper as both the identity hash and the legacy hash, and written into the
  // room master table when the tables are created. RoomOpenHelper compares it with the stored
  // value when it opens an existing file.
  private static final String IDENTITY_HASH = "5b2f0b3c4a8e4f7a9d1c2e3f4a5b6c7d";

  // dropAllTables and clearAllTables walk this array, so its order is the order in which tables
  // are dropped or emptied.
  private static final String[] TABLES = {"Stories", "SubscriptionStatus", "SubscriptionPlan", "Payment", "Contact", "LocalContact"};

  // Each DAO field is volatile and is set at most once, under the database's lock, by its getter.
  // Any thread that reads a non-null value therefore sees a fully built DAO.
  private volatile LocalContactDao _localContactDao;

  private volatile StoryDao _storyDao;

  private volatile PlansDao _plansDao;

  private volatile PaymentTypesDao _paymentTypesDao;

  private volatile SubscriptionDao _subscriptionDao;

  private volatile ContactResponseDao _contactResponseDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 2 is the schema version. RoomOpenHelper compares it with the version stored in the file to
    // decide between creating the tables and running migrations.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // storyID is the primary key and the only NOT NULL column. The model's Boolean fields map
        // to nullable INTEGER columns, so a missing value is stored as NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Stories` (`storyID` TEXT NOT NULL, `storyTitle` TEXT, `isDefault` INTEGER, `videos` TEXT, `isCopied` INTEGER, `AssignedPhoneNumber` TEXT, `AssignedProfileUrl` TEXT, `AssignedName` TEXT, `phoneNumber` TEXT, `profileUrl` TEXT, `contactName` TEXT, PRIMARY KEY(`storyID`))");
        // planId is the primary key, so the table keeps at most one status row per plan id.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `SubscriptionStatus` (`isSubscribed` INTEGER NOT NULL, `isSubscriptionActive` INTEGER NOT NULL, `subscribtionValidTill` TEXT, `planId` TEXT NOT NULL, `nextPlanId` TEXT, PRIMARY KEY(`planId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `SubscriptionPlan` (`id` TEXT NOT NULL, `name` TEXT, `amount` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Payment` (`id` INTEGER NOT NULL, `name` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Contact` (`userID` TEXT NOT NULL, `contactName` TEXT, `profileURL` TEXT, `isAssigned` INTEGER NOT NULL, PRIMARY KEY(`userID`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `LocalContact` (`fullName` TEXT, `phoneNumber` TEXT NOT NULL, `photoUri` TEXT, PRIMARY KEY(`phoneNumber`))");
        // The master table and its hash row are written last, so a later open can check the stored
        // identity.
        _db.execSQL(RoomMasterTable.CREATE_QUERY);
        _db.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH));
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // DROP TABLE IF EXISTS lets this run on a file where some of the tables were never
        // created.
        for (String _table : TABLES) {
          _db.execSQL("DROP TABLE IF EXISTS `" + _table + "`");
        }
        // Registered callbacks learn of the destructive migration only after every table has been
        // dropped.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database is stored and the invalidation tracker is set up before any registered
        // onOpen callback runs.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes any FTS sync triggers before migrations start.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    // The open helper is built from the configuration's factory with the database name and this
    // callback. A null name gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables and no views, so both maps are empty and only the six named
    // tables are observed.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, java.util.Set<String>> _viewTables = new HashMap<String, java.util.Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Stories", "SubscriptionStatus", "SubscriptionPlan", "Payment", "Contact", "LocalContact");
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread, because it empties every table and then vacuums the file.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // All the DELETE statements share one transaction, so either every table is emptied or none
    // is.
    try {
      super.beginTransaction();
      for (String _table : TABLES) {
        _db.execSQL("DELETE FROM `" + _table + "`");
      }
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Once the transaction has ended, a full WAL checkpoint copies the log back into the main
      // file before compaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite cannot run VACUUM inside a transaction, so the compaction is skipped when the
      // caller still holds an outer one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public LocalContactDao localContactDao() {
    // The fast path reads the volatile field without locking. On a miss, the field is checked
    // again under the lock, so two threads never both build a DAO.
    if (_localContactDao != null) {
      return _localContactDao;
    } else {
      synchronized(this) {
        if(_localContactDao == null) {
          _localContactDao = new LocalContactDao_Impl(this);
        }
        return _localContactDao;
      }
    }
  }

  @Override
  public StoryDao storyDao() {
    if (_storyDao != null) {
      return _storyDao;
    } else {
      synchronized(this) {
        if(_storyDao == null) {
          _storyDao = new StoryDao_Impl(this);
        }
        return _storyDao;
      }
    }
  }

  @Override
  public PlansDao plansDao() {
    if (_plansDao != null) {
      return _plansDao;
    } else {
      synchronized(this) {
        if(_plansDao == null) {
          _plansDao = new PlansDao_Impl(this);
        }
        return _plansDao;
      }
    }
  }

  @Override
  public PaymentTypesDao paymentTypesDao() {
    if (_paymentTypesDao != null) {
      return _paymentTypesDao;
    } else {
      synchronized(this) {
        if(_paymentTypesDao == null) {
          _paymentTypesDao = new PaymentTypesDao_Impl(this);
        }
        return _paymentTypesDao;
      }
    }
  }

  @Override
  public SubscriptionDao subscriptionDao() {
    if (_subscriptionDao != null) {
      return _subscriptionDao;
    } else {
      synchronized(this) {
        if(_subscriptionDao == null) {
          _subscriptionDao = new SubscriptionDao_Impl(this);
        }
        return _subscriptionDao;
      }
    }
  }

  @Override
  public ContactResponseDao contactResponseDao() {
    if (_contactResponseDao != null) {
      return _contactResponseDao;
    } else {
      synchronized(this) {
        if(_contactResponseDao == null) {
          _contactResponseDao = new ContactResponseDao_Impl(this);
        }
        return _contactResponseDao;
      }
    }
  }
}
