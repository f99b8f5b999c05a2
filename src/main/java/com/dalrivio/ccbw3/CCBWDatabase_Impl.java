package com.dalrivio.ccbw3;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.dalrivio.ccbw3.BroadWorks.DirectoryDetailsDao;
import com.dalrivio.ccbw3.BroadWorks.DirectoryDetailsDao_Impl;

/**
 * Room's implementation of CCBWDatabase, written in the form the annotation processor would
 * generate it (Room finds it by the "_Impl" name). The 27 columns are the ones that
 * DirectoryDetailsDao_Impl binds; userId is the primary key, so its INSERT OR REPLACE replaces a
 * user's row.
 */
@SuppressWarnings("unchecked")
public final class CCBWDatabase_Impl extends CCBWDatabase {
  private volatile DirectoryDetailsDao _directoryDetailsDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `enterprise_directory` (`userId` TEXT NOT NULL, `firstName` TEXT, `lastName` TEXT, `groupId` TEXT, `serviceProvider` TEXT, `number` TEXT, `extension` TEXT, `additionalDetails_mobile` TEXT, `additionalDetails_department` TEXT, `additionalDetails_emailAddress` TEXT, `additionalDetails_title` TEXT, `dnd` INTEGER NOT NULL, `pa_active` INTEGER NOT NULL, `pa_presence` TEXT, `pa_expirationTime` TEXT, `hookStatus` TEXT, `callState` TEXT, `displayName` TEXT, `sortName` TEXT, `alternate_sortName` TEXT, `isVirtualUser` INTEGER NOT NULL, `isCallCenter` INTEGER NOT NULL, `source` TEXT, `searchdata` TEXT, `favorite` INTEGER NOT NULL, `nameLooksLikeAPhoneNumber` INTEGER NOT NULL, `phone_contact_id` INTEGER NOT NULL, PRIMARY KEY(`userId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ccbw3-enterprise_directory-1')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `enterprise_directory`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
      }
    }, "ccbw3-enterprise_directory-1", "ccbw3-enterprise_directory-1");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "enterprise_directory");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `enterprise_directory`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public DirectoryDetailsDao detailsDao() {
    if (_directoryDetailsDao != null) {
      return _directoryDetailsDao;
    } else {
      synchronized(this) {
        if(_directoryDetailsDao == null) {
          _directoryDetailsDao = new DirectoryDetailsDao_Impl(this);
        }
        return _directoryDetailsDao;
      }
    }
  }
}
