/*
 * Keeps directory entries in the SQLite table enterprise_directory through Room, with one column
 * for each DirectoryDetails field of the same name. Writes go through three adapters and a set of
 * reusable single-purpose statements. The adapters are a REPLACE-on-conflict insert, a delete
 * keyed on userId and a full-row update keyed on userId. The statements change one to three
 * columns of the row picked by userId, reset status columns, or delete rows by source. Each write
 * runs in its own transaction, committed only if the statement returns normally. Reads run a
 * pooled query, copy cursor rows into new DirectoryDetails objects, then close the cursor and
 * release the query in finally blocks. The LiveData reads keep their query and re-run it whenever
 * the invalidation tracker reports that enterprise_directory changed.
 */
package com.dalrivio.ccbw3.BroadWorks;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements DirectoryDetailsDao against the single RoomDatabase handed to the constructor. Every
 * adapter and shared statement below is created once per instance and tied to that database, so
 * repeated calls reuse the same SQL objects instead of rebuilding them. Each method checks the
 * transaction context, works in its own transaction or cursor, and frees what it acquired before
 * returning or throwing.
 */
@SuppressWarnings("unchecked")
public final class DirectoryDetailsDao_Impl implements DirectoryDetailsDao {
  /**
   * The database every method uses for transactions, queries and change tracking. The adapters and
   * shared statements are constructed against this same instance, so they belong to it and are not
   * meant to be used with another database.
   */
  private final RoomDatabase __db;

  /**
   * Writes whole DirectoryDetails rows with INSERT OR REPLACE, used by both insert and insertAll.
   * When a new row collides with an existing one on a uniqueness constraint, the old row is
   * removed and the new one written. Re-inserting an entry therefore refreshes it rather than
   * failing.
   */
  private final EntityInsertionAdapter<DirectoryDetails> __insertionAdapterOfDirectoryDetails;

  /**
   * Deletes by userId alone: delete(DirectoryDetails) binds only that field, so the other fields
   * of the passed object play no part in which row goes.
   */
  private final EntityDeletionOrUpdateAdapter<DirectoryDetails> __deletionAdapterOfDirectoryDetails;

  /**
   * Rewrites all 27 columns of the row whose userId equals the entity's userId. It is the
   * statement behind updateHookStatus(DirectoryDetails), despite that method's name.
   */
  private final EntityDeletionOrUpdateAdapter<DirectoryDetails> __updateAdapterOfDirectoryDetails;

  /**
   * Backs clearAllExcept: deletes rows whose source differs from the bound value.
   */
  private final SharedSQLiteStatement __preparedStmtOfClearAllExcept;

  /**
   * Backs clear(String): deletes rows whose source equals the bound value.
   */
  private final SharedSQLiteStatement __preparedStmtOfClear;

  /**
   * Backs the no-argument clear(), which deletes every row. The _1 suffix only separates it from
   * the one-argument form above.
   */
  private final SharedSQLiteStatement __preparedStmtOfClear_1;

  /**
   * Backs updateHookStatus(String, String): sets hookStatus for one userId.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateHookStatus;

  /**
   * Backs updateCallState: sets callState for one userId.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateCallState;

  /**
   * Backs updateDND: sets the dnd flag for one userId.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateDND;

  /**
   * Backs the two-argument updatePresence, which writes pa_active only and leaves pa_presence and
   * pa_expirationTime untouched.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdatePresence;

  /**
   * Backs updateFavorite: sets the favorite flag for one userId.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateFavorite;

  /**
   * Backs clearAllHookStatusAndPresence: resets hook and presence columns on all rows at once and
   * reports how many rows changed.
   */
  private final SharedSQLiteStatement __preparedStmtOfClearAllHookStatusAndPresence;

  /**
   * Backs updateIsVirtual: sets isVirtualUser for one userId.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateIsVirtual;

  /**
   * Backs the four-argument updatePresence, which writes pa_active, pa_presence and
   * pa_expirationTime in one statement. Readers therefore never see a new active flag paired with
   * an old presence text.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdatePresence_1;

  /**
   * Backs clearAllExceptSelf: deletes the rows of one source while keeping the row of one given
   * userId.
   */
  private final SharedSQLiteStatement __preparedStmtOfClearAllExceptSelf;

  /**
   * Builds the three entity adapters and eleven shared statements once. Each anonymous class only
   * supplies its SQL text and, for the adapters, how a DirectoryDetails is bound. Constructing
   * them does not run any SQL. A statement is compiled when first acquired and then reused across
   * calls.
   */
  public DirectoryDetailsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDirectoryDetails = new EntityInsertionAdapter<DirectoryDetails>(__db) {
      @Override
      public String createQuery() {
        // Column order here fixes placeholder positions 1 to 27 used by bind below. Adding,
        // removing or reordering a column means changing this list, both bind methods and every
        // cursor reader in this class together. Otherwise values land in the wrong columns.
        return "INSERT OR REPLACE INTO `enterprise_directory` (`userId`,`firstName`,`lastName`,`groupId`,`serviceProvider`,`number`,`extension`,`additionalDetails_mobile`,`additionalDetails_department`,`additionalDetails_emailAddress`,`additionalDetails_title`,`dnd`,`pa_active`,`pa_presence`,`pa_expirationTime`,`hookStatus`,`callState`,`displayName`,`sortName`,`alternate_sortName`,`isVirtualUser`,`isCallCenter`,`source`,`searchdata`,`favorite`,`nameLooksLikeAPhoneNumber`,`phone_contact_id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DirectoryDetails value) {
        // bindString does not take null on Android, so each nullable String is routed to bindNull
        // instead. The reader methods turn NULL back into a null field, so null round-trips.
        if (value.userId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.userId);
        }
        if (value.firstName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.firstName);
        }
        if (value.lastName == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.lastName);
        }
        if (value.groupId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.groupId);
        }
        if (value.serviceProvider == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.serviceProvider);
        }
        if (value.number == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.number);
        }
        if (value.extension == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.extension);
        }
        if (value.additionalDetails_mobile == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.additionalDetails_mobile);
        }
        if (value.additionalDetails_department == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.additionalDetails_department);
        }
        if (value.additionalDetails_emailAddress == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.additionalDetails_emailAddress);
        }
        if (value.additionalDetails_title == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.additionalDetails_title);
        }
        // Booleans are stored as integers: true is written as 1 and false as 0. Queries elsewhere
        // in this class compare with these exact numbers, for example favorite=1 in countFavorites
        // and isVirtualUser=0 in getFavorites.
        final int _tmp;
        _tmp = value.dnd ? 1 : 0;
        stmt.bindLong(12, _tmp);
        final int _tmp_1;
        _tmp_1 = value.pa_active ? 1 : 0;
        stmt.bindLong(13, _tmp_1);
        if (value.pa_presence == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.pa_presence);
        }
        if (value.pa_expirationTime == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.pa_expirationTime);
        }
        if (value.hookStatus == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.hookStatus);
        }
        if (value.callState == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.callState);
        }
        if (value.displayName == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.displayName);
        }
        if (value.sortName == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.sortName);
        }
        if (value.alternate_sortName == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.alternate_sortName);
        }
        // isVirtualUser and isCallCenter follow the same 1/0 encoding as dnd, so a row written
        // here with isVirtualUser false is one that getFavorites' isVirtualUser=0 filter keeps.
        final int _tmp_2;
        _tmp_2 = value.isVirtualUser ? 1 : 0;
        stmt.bindLong(21, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.isCallCenter ? 1 : 0;
        stmt.bindLong(22, _tmp_3);
        if (value.source == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.source);
        }
        if (value.searchdata == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, value.searchdata);
        }
        // favorite is written as 1 or 0, which is what countFavorites and getFavorites test with
        // favorite=1. A different encoding would silently drop rows from both.
        final int _tmp_4;
        _tmp_4 = value.favorite ? 1 : 0;
        stmt.bindLong(25, _tmp_4);
        final int _tmp_5;
        _tmp_5 = value.nameLooksLikeAPhoneNumber ? 1 : 0;
        stmt.bindLong(26, _tmp_5);
        // phone_contact_id is a primitive long, so it has no null branch and is always bound as a
        // number.
        stmt.bindLong(27, value.phone_contact_id);
      }
    };
    this.__deletionAdapterOfDirectoryDetails = new EntityDeletionOrUpdateAdapter<DirectoryDetails>(__db) {
      @Override
      public String createQuery() {
        // Matches on userId only. If the entity's userId is null, the bound NULL makes `userId =
        // NULL` evaluate to NULL rather than true, so no row is deleted.
        return "DELETE FROM `enterprise_directory` WHERE `userId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DirectoryDetails value) {
        if (value.userId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.userId);
        }
      }
    };
    this.__updateAdapterOfDirectoryDetails = new EntityDeletionOrUpdateAdapter<DirectoryDetails>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint conflict fail the statement and throw, rather than replacing
        // or skipping. The enclosing transaction in updateHookStatus(DirectoryDetails) then ends
        // without being marked successful. There are 28 placeholders: 27 for the SET list in
        // column order plus one for the WHERE key.
        return "UPDATE OR ABORT `enterprise_directory` SET `userId` = ?,`firstName` = ?,`lastName` = ?,`groupId` = ?,`serviceProvider` = ?,`number` = ?,`extension` = ?,`additionalDetails_mobile` = ?,`additionalDetails_department` = ?,`additionalDetails_emailAddress` = ?,`additionalDetails_title` = ?,`dnd` = ?,`pa_active` = ?,`pa_presence` = ?,`pa_expirationTime` = ?,`hookStatus` = ?,`callState` = ?,`displayName` = ?,`sortName` = ?,`alternate_sortName` = ?,`isVirtualUser` = ?,`isCallCenter` = ?,`source` = ?,`searchdata` = ?,`favorite` = ?,`nameLooksLikeAPhoneNumber` = ?,`phone_contact_id` = ? WHERE `userId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DirectoryDetails value) {
        if (value.userId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.userId);
        }
        if (value.firstName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.firstName);
        }
        if (value.lastName == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.lastName);
        }
        if (value.groupId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.groupId);
        }
        if (value.serviceProvider == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.serviceProvider);
        }
        if (value.number == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.number);
        }
        if (value.extension == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.extension);
        }
        if (value.additionalDetails_mobile == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.additionalDetails_mobile);
        }
        if (value.additionalDetails_department == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.additionalDetails_department);
        }
        if (value.additionalDetails_emailAddress == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.additionalDetails_emailAddress);
        }
        if (value.additionalDetails_title == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.additionalDetails_title);
        }
        final int _tmp;
        _tmp = value.dnd ? 1 : 0;
        stmt.bindLong(12, _tmp);
        final int _tmp_1;
        _tmp_1 = value.pa_active ? 1 : 0;
        stmt.bindLong(13, _tmp_1);
        if (value.pa_presence == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.pa_presence);
        }
        if (value.pa_expirationTime == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.pa_expirationTime);
        }
        if (value.hookStatus == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.hookStatus);
        }
        if (value.callState == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.callState);
        }
        if (value.displayName == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.displayName);
        }
        if (value.sortName == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.sortName);
        }
        if (value.alternate_sortName == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.alternate_sortName);
        }
        final int _tmp_2;
        _tmp_2 = value.isVirtualUser ? 1 : 0;
        stmt.bindLong(21, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.isCallCenter ? 1 : 0;
        stmt.bindLong(22, _tmp_3);
        if (value.source == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.source);
        }
        if (value.searchdata == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, value.searchdata);
        }
        final int _tmp_4;
        _tmp_4 = value.favorite ? 1 : 0;
        stmt.bindLong(25, _tmp_4);
        final int _tmp_5;
        _tmp_5 = value.nameLooksLikeAPhoneNumber ? 1 : 0;
        stmt.bindLong(26, _tmp_5);
        stmt.bindLong(27, value.phone_contact_id);
        // userId is bound a second time for WHERE. SET and WHERE see the same value, so this
        // update cannot move a row to a new userId. It finds the row by the entity's userId and
        // writes userId back unchanged. If no row has that userId, zero rows change and no error
        // occurs.
        if (value.userId == null) {
          stmt.bindNull(28);
        } else {
          stmt.bindString(28, value.userId);
        }
      }
    };
    this.__preparedStmtOfClearAllExcept = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // `source != ?` never matches a row whose source is NULL, because NULL compared with
        // anything is NULL. Such rows survive. A null argument likewise makes the condition NULL
        // for every row, so nothing is deleted.
        final String _query = "DELETE FROM enterprise_directory WHERE source!=?";
        return _query;
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Equality with the bound source. Passing null deletes nothing, because `source = NULL` is
        // never true; rows with a NULL source cannot be removed through this statement.
        final String _query = "DELETE FROM enterprise_directory WHERE source=?";
        return _query;
      }
    };
    this.__preparedStmtOfClear_1 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every row in the table is removed.
        final String _query = "DELETE FROM enterprise_directory";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateHookStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholder 1 is the new hookStatus and placeholder 2 the userId. This is the reverse of
        // the Java method's parameter order, so the caller binds in SQL order, not argument order.
        final String _query = "UPDATE enterprise_directory SET hookStatus=? WHERE userId=? ";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateCallState = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE enterprise_directory SET callState=? WHERE userId=? ";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateDND = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // dnd receives the 1/0 integer bound by updateDND, in the same encoding the adapters use.
        final String _query = "UPDATE enterprise_directory SET dnd=? WHERE userId=? ";
        return _query;
      }
    };
    this.__preparedStmtOfUpdatePresence = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Writes only pa_active. pa_presence and pa_expirationTime keep whatever they held, which
        // differs from the four-argument presence update.
        final String _query = "UPDATE enterprise_directory SET pa_active=? WHERE userId=? ";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateFavorite = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE enterprise_directory SET favorite=? WHERE userId=? ";
        return _query;
      }
    };
    this.__preparedStmtOfClearAllHookStatusAndPresence = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Touches all rows and no placeholders. hookStatus and pa_presence become NULL, pa_active
        // and dnd become 0, but pa_expirationTime becomes an empty string, not NULL. A reader
        // afterwards sees pa_expirationTime as "" rather than null. callState, favorite and the
        // other columns are left as they were.
        final String _query = "UPDATE enterprise_directory SET hookStatus=null,  pa_active=0,  dnd=0, pa_expirationTime='', pa_presence=null";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateIsVirtual = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE enterprise_directory SET isVirtualUser=? WHERE userId=? ";
        return _query;
      }
    };
    this.__preparedStmtOfUpdatePresence_1 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Four placeholders: 1 pa_active, 2 pa_presence, 3 pa_expirationTime, 4 userId. The
        // binding code in updatePresence follows this order rather than the method's parameter
        // order.
        final String _query = "UPDATE enterprise_directory SET pa_active=?, pa_presence=?, pa_expirationTime=? WHERE userId=? ";
        return _query;
      }
    };
    this.__preparedStmtOfClearAllExceptSelf = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes rows of the given source except the one whose userId equals the second argument.
        // With source "Enterprise" and userId "u1", rows (Enterprise, u2) and (Enterprise, u3) go
        // while (Enterprise, u1) stays. A null userId makes `userId != NULL` NULL for every row,
        // so nothing is deleted.
        final String _query = "DELETE FROM enterprise_directory WHERE source=? AND userId!=?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final DirectoryDetails... details) {
    // Room's guard against running this blocking call from inside a suspending transaction. It
    // comes before any statement is touched, so a call from that context fails without changing
    // the table.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each row is bound with the insertion adapter's bind and run through INSERT OR REPLACE. A
      // second entry in the same call that collides with the first replaces it, so the last one
      // wins.
      __insertionAdapterOfDirectoryDetails.insert(details);
      // Marks the transaction for commit. It is reached only when every insert returned normally;
      // if one throws, this line is skipped and the finally block rolls everything back.
      __db.setTransactionSuccessful();
    } finally {
      // endTransaction in finally both commits a successful transaction and rolls back a failed
      // one. Leaving it out would keep the database inside an open transaction after an exception.
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<DirectoryDetails> details) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfDirectoryDetails.insert(details);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final DirectoryDetails details) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfDirectoryDetails.handle(details);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateHookStatus(final DirectoryDetails details) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfDirectoryDetails.handle(details);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearAllExcept(final String source) {
    __db.assertNotSuspendingTransaction();
    // acquire hands out the field's reusable compiled statement, which stays tied to this call
    // until the release in the finally block below.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAllExcept.acquire();
    // There is a single placeholder, so the index starts and stays at 1.
    int _argIndex = 1;
    if (source == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, source);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after endTransaction so the statement is given back only once the transaction is
      // closed. Because it sits in finally, a throwing execute still returns the statement for the
      // next caller.
      __preparedStmtOfClearAllExcept.release(_stmt);
    }
  }

  @Override
  public void clear(final String source) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    int _argIndex = 1;
    if (source == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, source);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear_1.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClear_1.release(_stmt);
    }
  }

  @Override
  public void updateHookStatus(final String userId, final String new_status) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateHookStatus.acquire();
    int _argIndex = 1;
    // new_status goes to placeholder 1 because it belongs to the SET clause. A null status stores
    // SQL NULL.
    if (new_status == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, new_status);
    }
    // The index is reassigned rather than incremented, so each value lands at a fixed position no
    // matter which null branch ran before.
    _argIndex = 2;
    if (userId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, userId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateHookStatus.release(_stmt);
    }
  }

  @Override
  public void updateCallState(final String userId, final String state) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateCallState.acquire();
    int _argIndex = 1;
    if (state == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, state);
    }
    _argIndex = 2;
    if (userId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, userId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateCallState.release(_stmt);
    }
  }

  @Override
  public void updateDND(final String userId, final boolean state) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDND.acquire();
    int _argIndex = 1;
    final int _tmp;
    // Converts the boolean into the same 1/0 encoding the adapters use, so later comparisons such
    // as dnd=0 behave the same for rows written either way.
    _tmp = state ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    if (userId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, userId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateDND.release(_stmt);
    }
  }

  @Override
  public void updatePresence(final String userId, final boolean active) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePresence.acquire();
    int _argIndex = 1;
    final int _tmp;
    _tmp = active ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    if (userId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, userId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdatePresence.release(_stmt);
    }
  }

  @Override
  public void updateFavorite(final String userId, final boolean favorite) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateFavorite.acquire();
    int _argIndex = 1;
    final int _tmp;
    _tmp = favorite ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    if (userId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, userId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateFavorite.release(_stmt);
    }
  }

  @Override
  public int clearAllHookStatusAndPresence() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAllHookStatusAndPresence.acquire();
    __db.beginTransaction();
    try {
      // The change count is read inside the try, before the commit. If setTransactionSuccessful
      // were never reached, the returned number would describe a write that was rolled back; the
      // exception path avoids that by not returning at all.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearAllHookStatusAndPresence.release(_stmt);
    }
  }

  @Override
  public void updateIsVirtual(final String userId, final boolean virtual) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateIsVirtual.acquire();
    int _argIndex = 1;
    final int _tmp;
    _tmp = virtual ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    if (userId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, userId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateIsVirtual.release(_stmt);
    }
  }

  @Override
  public void updatePresence(final String userId, final boolean active, final String presence,
      final String expirationTime) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePresence_1.acquire();
    // Binding order is pa_active, pa_presence, pa_expirationTime, then userId at 4, matching the
    // four placeholders of the shared statement.
    int _argIndex = 1;
    final int _tmp;
    _tmp = active ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    if (presence == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, presence);
    }
    _argIndex = 3;
    if (expirationTime == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, expirationTime);
    }
    _argIndex = 4;
    if (userId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, userId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdatePresence_1.release(_stmt);
    }
  }

  @Override
  public void clearAllExceptSelf(final String source, final String userId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAllExceptSelf.acquire();
    int _argIndex = 1;
    if (source == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, source);
    }
    _argIndex = 2;
    if (userId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, userId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearAllExceptSelf.release(_stmt);
    }
  }

  @Override
  public List<DirectoryDetails> getAll() {
    final String _sql = "SELECT * FROM enterprise_directory";
    // acquire takes a pooled query object sized for 0 bind arguments; the release in finally
    // returns it to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Runs the query directly on the calling thread with no cancellation signal, outside any
    // transaction.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once before the loop and reused for every row.
      // getColumnIndexOrThrow fails immediately if the table lacks one of the 27 columns, rather
      // than quietly leaving fields unset.
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
      final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
      final int _cursorIndexOfServiceProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceProvider");
      final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
      final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
      final int _cursorIndexOfAdditionalDetailsMobile = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_mobile");
      final int _cursorIndexOfAdditionalDetailsDepartment = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_department");
      final int _cursorIndexOfAdditionalDetailsEmailAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_emailAddress");
      final int _cursorIndexOfAdditionalDetailsTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_title");
      final int _cursorIndexOfDnd = CursorUtil.getColumnIndexOrThrow(_cursor, "dnd");
      final int _cursorIndexOfPaActive = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_active");
      final int _cursorIndexOfPaPresence = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_presence");
      final int _cursorIndexOfPaExpirationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_expirationTime");
      final int _cursorIndexOfHookStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "hookStatus");
      final int _cursorIndexOfCallState = CursorUtil.getColumnIndexOrThrow(_cursor, "callState");
      final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
      final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "sortName");
      final int _cursorIndexOfAlternateSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "alternate_sortName");
      final int _cursorIndexOfIsVirtualUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isVirtualUser");
      final int _cursorIndexOfIsCallCenter = CursorUtil.getColumnIndexOrThrow(_cursor, "isCallCenter");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfSearchdata = CursorUtil.getColumnIndexOrThrow(_cursor, "searchdata");
      final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
      final int _cursorIndexOfNameLooksLikeAPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "nameLooksLikeAPhoneNumber");
      final int _cursorIndexOfPhoneContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_contact_id");
      // getCount is used as the initial capacity, so the list does not have to grow while the rows
      // are copied.
      final List<DirectoryDetails> _result = new ArrayList<DirectoryDetails>(_cursor.getCount());
      // moveToNext starts before the first row, so the loop visits each row exactly once and does
      // nothing on an empty cursor.
      while(_cursor.moveToNext()) {
        final DirectoryDetails _item;
        _item = new DirectoryDetails();
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _item.userId = null;
        } else {
          _item.userId = _cursor.getString(_cursorIndexOfUserId);
        }
        if (_cursor.isNull(_cursorIndexOfFirstName)) {
          _item.firstName = null;
        } else {
          _item.firstName = _cursor.getString(_cursorIndexOfFirstName);
        }
        if (_cursor.isNull(_cursorIndexOfLastName)) {
          _item.lastName = null;
        } else {
          _item.lastName = _cursor.getString(_cursorIndexOfLastName);
        }
        if (_cursor.isNull(_cursorIndexOfGroupId)) {
          _item.groupId = null;
        } else {
          _item.groupId = _cursor.getString(_cursorIndexOfGroupId);
        }
        if (_cursor.isNull(_cursorIndexOfServiceProvider)) {
          _item.serviceProvider = null;
        } else {
          _item.serviceProvider = _cursor.getString(_cursorIndexOfServiceProvider);
        }
        if (_cursor.isNull(_cursorIndexOfNumber)) {
          _item.number = null;
        } else {
          _item.number = _cursor.getString(_cursorIndexOfNumber);
        }
        if (_cursor.isNull(_cursorIndexOfExtension)) {
          _item.extension = null;
        } else {
          _item.extension = _cursor.getString(_cursorIndexOfExtension);
        }
        if (_cursor.isNull(_cursorIndexOfAdditionalDetailsMobile)) {
          _item.additionalDetails_mobile = null;
        } else {
          _item.additionalDetails_mobile = _cursor.getString(_cursorIndexOfAdditionalDetailsMobile);
        }
        if (_cursor.isNull(_cursorIndexOfAdditionalDetailsDepartment)) {
          _item.additionalDetails_department = null;
        } else {
          _item.additionalDetails_department = _cursor.getString(_cursorIndexOfAdditionalDetailsDepartment);
        }
        if (_cursor.isNull(_cursorIndexOfAdditionalDetailsEmailAddress)) {
          _item.additionalDetails_emailAddress = null;
        } else {
          _item.additionalDetails_emailAddress = _cursor.getString(_cursorIndexOfAdditionalDetailsEmailAddress);
        }
        if (_cursor.isNull(_cursorIndexOfAdditionalDetailsTitle)) {
          _item.additionalDetails_title = null;
        } else {
          _item.additionalDetails_title = _cursor.getString(_cursorIndexOfAdditionalDetailsTitle);
        }
        // Integer columns become booleans by `!= 0`, so any nonzero stored value reads as true,
        // not just 1.
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDnd);
        _item.dnd = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfPaActive);
        _item.pa_active = _tmp_1 != 0;
        if (_cursor.isNull(_cursorIndexOfPaPresence)) {
          _item.pa_presence = null;
        } else {
          _item.pa_presence = _cursor.getString(_cursorIndexOfPaPresence);
        }
        if (_cursor.isNull(_cursorIndexOfPaExpirationTime)) {
          _item.pa_expirationTime = null;
        } else {
          _item.pa_expirationTime = _cursor.getString(_cursorIndexOfPaExpirationTime);
        }
        if (_cursor.isNull(_cursorIndexOfHookStatus)) {
          _item.hookStatus = null;
        } else {
          _item.hookStatus = _cursor.getString(_cursorIndexOfHookStatus);
        }
        if (_cursor.isNull(_cursorIndexOfCallState)) {
          _item.callState = null;
        } else {
          _item.callState = _cursor.getString(_cursorIndexOfCallState);
        }
        if (_cursor.isNull(_cursorIndexOfDisplayName)) {
          _item.displayName = null;
        } else {
          _item.displayName = _cursor.getString(_cursorIndexOfDisplayName);
        }
        if (_cursor.isNull(_cursorIndexOfSortName)) {
          _item.sortName = null;
        } else {
          _item.sortName = _cursor.getString(_cursorIndexOfSortName);
        }
        if (_cursor.isNull(_cursorIndexOfAlternateSortName)) {
          _item.alternate_sortName = null;
        } else {
          _item.alternate_sortName = _cursor.getString(_cursorIndexOfAlternateSortName);
        }
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsVirtualUser);
        _item.isVirtualUser = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsCallCenter);
        _item.isCallCenter = _tmp_3 != 0;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _item.source = null;
        } else {
          _item.source = _cursor.getString(_cursorIndexOfSource);
        }
        if (_cursor.isNull(_cursorIndexOfSearchdata)) {
          _item.searchdata = null;
        } else {
          _item.searchdata = _cursor.getString(_cursorIndexOfSearchdata);
        }
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfFavorite);
        _item.favorite = _tmp_4 != 0;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfNameLooksLikeAPhoneNumber);
        _item.nameLooksLikeAPhoneNumber = _tmp_5 != 0;
        // phone_contact_id is read with getLong into a primitive, matching the bindLong used when
        // writing.
        _item.phone_contact_id = _cursor.getLong(_cursorIndexOfPhoneContactId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query is released. Both sit in finally, so a failure while
      // mapping a row still frees them.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public DirectoryDetails getDetailsForUserMatching(final String phoneNumber) {
    // The three placeholders all carry the same value. With "1234", number "+15551234567" matches
    // through LIKE, and extension "1234" matches exactly, while extension "12345" does not match
    // through the extension test. LIKE treats % and _ in the argument as wildcards. LIMIT 1
    // without ORDER BY leaves which of several matches comes back unspecified.
    final String _sql = "SELECT * from enterprise_directory WHERE number like '%' || ? || '%' OR additionalDetails_mobile like '%' || ? || '%' OR extension=?  LIMIT 1";
    // The argument count 3 must equal the number of ? in the SQL. Adding a condition with a
    // placeholder means raising it and adding a bind step.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // A null phoneNumber binds NULL to all three positions. '%' || NULL is NULL and extension=NULL
    // is NULL, so no row matches and the method returns null.
    if (phoneNumber == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, phoneNumber);
    }
    _argIndex = 2;
    if (phoneNumber == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, phoneNumber);
    }
    _argIndex = 3;
    if (phoneNumber == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, phoneNumber);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
      final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
      final int _cursorIndexOfServiceProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceProvider");
      final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
      final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
      final int _cursorIndexOfAdditionalDetailsMobile = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_mobile");
      final int _cursorIndexOfAdditionalDetailsDepartment = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_department");
      final int _cursorIndexOfAdditionalDetailsEmailAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_emailAddress");
      final int _cursorIndexOfAdditionalDetailsTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_title");
      final int _cursorIndexOfDnd = CursorUtil.getColumnIndexOrThrow(_cursor, "dnd");
      final int _cursorIndexOfPaActive = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_active");
      final int _cursorIndexOfPaPresence = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_presence");
      final int _cursorIndexOfPaExpirationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_expirationTime");
      final int _cursorIndexOfHookStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "hookStatus");
      final int _cursorIndexOfCallState = CursorUtil.getColumnIndexOrThrow(_cursor, "callState");
      final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
      final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "sortName");
      final int _cursorIndexOfAlternateSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "alternate_sortName");
      final int _cursorIndexOfIsVirtualUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isVirtualUser");
      final int _cursorIndexOfIsCallCenter = CursorUtil.getColumnIndexOrThrow(_cursor, "isCallCenter");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfSearchdata = CursorUtil.getColumnIndexOrThrow(_cursor, "searchdata");
      final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
      final int _cursorIndexOfNameLooksLikeAPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "nameLooksLikeAPhoneNumber");
      final int _cursorIndexOfPhoneContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_contact_id");
      final DirectoryDetails _result;
      // moveToFirst is false when there is no row, which leads to the null result below; at most
      // one row exists because of LIMIT 1.
      if (_cursor.moveToFirst()) {
        _result = new DirectoryDetails();
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _result.userId = null;
        } else {
          _result.userId = _cursor.getString(_cursorIndexOfUserId);
        }
        if (_cursor.isNull(_cursorIndexOfFirstName)) {
          _result.firstName = null;
        } else {
          _result.firstName = _cursor.getString(_cursorIndexOfFirstName);
        }
        if (_cursor.isNull(_cursorIndexOfLastName)) {
          _result.lastName = null;
        } else {
          _result.lastName = _cursor.getString(_cursorIndexOfLastName);
        }
        if (_cursor.isNull(_cursorIndexOfGroupId)) {
          _result.groupId = null;
        } else {
          _result.groupId = _cursor.getString(_cursorIndexOfGroupId);
        }
        if (_cursor.isNull(_cursorIndexOfServiceProvider)) {
          _result.serviceProvider = null;
        } else {
          _result.serviceProvider = _cursor.getString(_cursorIndexOfServiceProvider);
        }
        if (_cursor.isNull(_cursorIndexOfNumber)) {
          _result.number = null;
        } else {
          _result.number = _cursor.getString(_cursorIndexOfNumber);
        }
        if (_cursor.isNull(_cursorIndexOfExtension)) {
          _result.extension = null;
        } else {
          _result.extension = _cursor.getString(_cursorIndexOfExtension);
        }
        if (_cursor.isNull(_cursorIndexOfAdditionalDetailsMobile)) {
          _result.additionalDetails_mobile = null;
        } else {
          _result.additionalDetails_mobile = _cursor.getString(_cursorIndexOfAdditionalDetailsMobile);
        }
        if (_cursor.isNull(_cursorIndexOfAdditionalDetailsDepartment)) {
          _result.additionalDetails_department = null;
        } else {
          _result.additionalDetails_department = _cursor.getString(_cursorIndexOfAdditionalDetailsDepartment);
        }
        if (_cursor.isNull(_cursorIndexOfAdditionalDetailsEmailAddress)) {
          _result.additionalDetails_emailAddress = null;
        } else {
          _result.additionalDetails_emailAddress = _cursor.getString(_cursorIndexOfAdditionalDetailsEmailAddress);
        }
        if (_cursor.isNull(_cursorIndexOfAdditionalDetailsTitle)) {
          _result.additionalDetails_title = null;
        } else {
          _result.additionalDetails_title = _cursor.getString(_cursorIndexOfAdditionalDetailsTitle);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDnd);
        _result.dnd = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfPaActive);
        _result.pa_active = _tmp_1 != 0;
        if (_cursor.isNull(_cursorIndexOfPaPresence)) {
          _result.pa_presence = null;
        } else {
          _result.pa_presence = _cursor.getString(_cursorIndexOfPaPresence);
        }
        if (_cursor.isNull(_cursorIndexOfPaExpirationTime)) {
          _result.pa_expirationTime = null;
        } else {
          _result.pa_expirationTime = _cursor.getString(_cursorIndexOfPaExpirationTime);
        }
        if (_cursor.isNull(_cursorIndexOfHookStatus)) {
          _result.hookStatus = null;
        } else {
          _result.hookStatus = _cursor.getString(_cursorIndexOfHookStatus);
        }
        if (_cursor.isNull(_cursorIndexOfCallState)) {
          _result.callState = null;
        } else {
          _result.callState = _cursor.getString(_cursorIndexOfCallState);
        }
        if (_cursor.isNull(_cursorIndexOfDisplayName)) {
          _result.displayName = null;
        } else {
          _result.displayName = _cursor.getString(_cursorIndexOfDisplayName);
        }
        if (_cursor.isNull(_cursorIndexOfSortName)) {
          _result.sortName = null;
        } else {
          _result.sortName = _cursor.getString(_cursorIndexOfSortName);
        }
        if (_cursor.isNull(_cursorIndexOfAlternateSortName)) {
          _result.alternate_sortName = null;
        } else {
          _result.alternate_sortName = _cursor.getString(_cursorIndexOfAlternateSortName);
        }
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsVirtualUser);
        _result.isVirtualUser = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsCallCenter);
        _result.isCallCenter = _tmp_3 != 0;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _result.source = null;
        } else {
          _result.source = _cursor.getString(_cursorIndexOfSource);
        }
        if (_cursor.isNull(_cursorIndexOfSearchdata)) {
          _result.searchdata = null;
        } else {
          _result.searchdata = _cursor.getString(_cursorIndexOfSearchdata);
        }
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfFavorite);
        _result.favorite = _tmp_4 != 0;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfNameLooksLikeAPhoneNumber);
        _result.nameLooksLikeAPhoneNumber = _tmp_5 != 0;
        _result.phone_contact_id = _cursor.getLong(_cursorIndexOfPhoneContactId);
      } else {
        // No match is reported as null rather than an empty object, so callers must check before
        // reading fields.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public DirectoryDetails getDetailsFor(final String userId) {
    // A null userId binds NULL, and `userId = NULL` matches no row, so the result is null.
    final String _sql = "SELECT * from enterprise_directory where userId=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
      final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
      final int _cursorIndexOfServiceProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceProvider");
      final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
      final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
      final int _cursorIndexOfAdditionalDetailsMobile = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_mobile");
      final int _cursorIndexOfAdditionalDetailsDepartment = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_department");
      final int _cursorIndexOfAdditionalDetailsEmailAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_emailAddress");
      final int _cursorIndexOfAdditionalDetailsTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_title");
      final int _cursorIndexOfDnd = CursorUtil.getColumnIndexOrThrow(_cursor, "dnd");
      final int _cursorIndexOfPaActive = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_active");
      final int _cursorIndexOfPaPresence = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_presence");
      final int _cursorIndexOfPaExpirationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_expirationTime");
      final int _cursorIndexOfHookStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "hookStatus");
      final int _cursorIndexOfCallState = CursorUtil.getColumnIndexOrThrow(_cursor, "callState");
      final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
      final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "sortName");
      final int _cursorIndexOfAlternateSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "alternate_sortName");
      final int _cursorIndexOfIsVirtualUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isVirtualUser");
      final int _cursorIndexOfIsCallCenter = CursorUtil.getColumnIndexOrThrow(_cursor, "isCallCenter");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfSearchdata = CursorUtil.getColumnIndexOrThrow(_cursor, "searchdata");
      final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
      final int _cursorIndexOfNameLooksLikeAPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "nameLooksLikeAPhoneNumber");
      final int _cursorIndexOfPhoneContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_contact_id");
      final DirectoryDetails _result;
      // Only the first row is read; if several rows shared the userId, the others would be
      // ignored.
      if (_cursor.moveToFirst()) {
        _result = new DirectoryDetails();
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _result.userId = null;
        } else {
          _result.userId = _cursor.getString(_cursorIndexOfUserId);
        }
        if (_cursor.isNull(_cursorIndexOfFirstName)) {
          _result.firstName = null;
        } else {
          _result.firstName = _cursor.getString(_cursorIndexOfFirstName);
        }
        if (_cursor.isNull(_cursorIndexOfLastName)) {
          _result.lastName = null;
        } else {
          _result.lastName = _cursor.getString(_cursorIndexOfLastName);
        }
        if (_cursor.isNull(_cursorIndexOfGroupId)) {
          _result.groupId = null;
        } else {
          _result.groupId = _cursor.getString(_cursorIndexOfGroupId);
        }
        if (_cursor.isNull(_cursorIndexOfServiceProvider)) {
          _result.serviceProvider = null;
        } else {
          _result.serviceProvider = _cursor.getString(_cursorIndexOfServiceProvider);
        }
        if (_cursor.isNull(_cursorIndexOfNumber)) {
          _result.number = null;
        } else {
          _result.number = _cursor.getString(_cursorIndexOfNumber);
        }
        if (_cursor.isNull(_cursorIndexOfExtension)) {
          _result.extension = null;
        } else {
          _result.extension = _cursor.getString(_cursorIndexOfExtension);
        }
        if (_cursor.isNull(_cursorIndexOfAdditionalDetailsMobile)) {
          _result.additionalDetails_mobile = null;
        } else {
          _result.additionalDetails_mobile = _cursor.getString(_cursorIndexOfAdditionalDetailsMobile);
        }
        if (_cursor.isNull(_cursorIndexOfAdditionalDetailsDepartment)) {
          _result.additionalDetails_department = null;
        } else {
          _result.additionalDetails_department = _cursor.getString(_cursorIndexOfAdditionalDetailsDepartment);
        }
        if (_cursor.isNull(_cursorIndexOfAdditionalDetailsEmailAddress)) {
          _result.additionalDetails_emailAddress = null;
        } else {
          _result.additionalDetails_emailAddress = _cursor.getString(_cursorIndexOfAdditionalDetailsEmailAddress);
        }
        if (_cursor.isNull(_cursorIndexOfAdditionalDetailsTitle)) {
          _result.additionalDetails_title = null;
        } else {
          _result.additionalDetails_title = _cursor.getString(_cursorIndexOfAdditionalDetailsTitle);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDnd);
        _result.dnd = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfPaActive);
        _result.pa_active = _tmp_1 != 0;
        if (_cursor.isNull(_cursorIndexOfPaPresence)) {
          _result.pa_presence = null;
        } else {
          _result.pa_presence = _cursor.getString(_cursorIndexOfPaPresence);
        }
        if (_cursor.isNull(_cursorIndexOfPaExpirationTime)) {
          _result.pa_expirationTime = null;
        } else {
          _result.pa_expirationTime = _cursor.getString(_cursorIndexOfPaExpirationTime);
        }
        if (_cursor.isNull(_cursorIndexOfHookStatus)) {
          _result.hookStatus = null;
        } else {
          _result.hookStatus = _cursor.getString(_cursorIndexOfHookStatus);
        }
        if (_cursor.isNull(_cursorIndexOfCallState)) {
          _result.callState = null;
        } else {
          _result.callState = _cursor.getString(_cursorIndexOfCallState);
        }
        if (_cursor.isNull(_cursorIndexOfDisplayName)) {
          _result.displayName = null;
        } else {
          _result.displayName = _cursor.getString(_cursorIndexOfDisplayName);
        }
        if (_cursor.isNull(_cursorIndexOfSortName)) {
          _result.sortName = null;
        } else {
          _result.sortName = _cursor.getString(_cursorIndexOfSortName);
        }
        if (_cursor.isNull(_cursorIndexOfAlternateSortName)) {
          _result.alternate_sortName = null;
        } else {
          _result.alternate_sortName = _cursor.getString(_cursorIndexOfAlternateSortName);
        }
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsVirtualUser);
        _result.isVirtualUser = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsCallCenter);
        _result.isCallCenter = _tmp_3 != 0;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _result.source = null;
        } else {
          _result.source = _cursor.getString(_cursorIndexOfSource);
        }
        if (_cursor.isNull(_cursorIndexOfSearchdata)) {
          _result.searchdata = null;
        } else {
          _result.searchdata = _cursor.getString(_cursorIndexOfSearchdata);
        }
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfFavorite);
        _result.favorite = _tmp_4 != 0;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfNameLooksLikeAPhoneNumber);
        _result.nameLooksLikeAPhoneNumber = _tmp_5 != 0;
        _result.phone_contact_id = _cursor.getLong(_cursorIndexOfPhoneContactId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<DirectoryDetails>> filterUsersAsLiveData(final String search) {
    // search is placed into the SQL text as-is, not bound, so it must be a complete SQL boolean
    // expression over this table's columns. With search "favorite=1" the WHERE becomes (source =
    // 'enterpriseDirectory' OR favorite=1). A null search becomes the text "null", leaving only
    // the enterpriseDirectory rows. `firstName!=lastName` also drops rows where either name is
    // NULL.
    final String _sql = "select * from enterprise_directory WHERE (source = 'enterpriseDirectory' OR " + search + ")  AND (firstName!=lastName)  ORDER BY firstName,lastName";
    // With no placeholders, the argument count is 0. Any value needed by the filter must already
    // be written into search.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The false argument means the query runs outside a transaction. The Callable may run many
    // times, so the statement must outlive any single call.
    return __db.getInvalidationTracker().createLiveData(new String[]{"enterprise_directory"}, false, new Callable<List<DirectoryDetails>>() {
      @Override
      public List<DirectoryDetails> call() throws Exception {
        // Runs on each refresh the LiveData performs, reusing the same query object every time;
        // the results are rebuilt from scratch each run.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
          final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfServiceProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceProvider");
          final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
          final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
          final int _cursorIndexOfAdditionalDetailsMobile = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_mobile");
          final int _cursorIndexOfAdditionalDetailsDepartment = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_department");
          final int _cursorIndexOfAdditionalDetailsEmailAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_emailAddress");
          final int _cursorIndexOfAdditionalDetailsTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_title");
          final int _cursorIndexOfDnd = CursorUtil.getColumnIndexOrThrow(_cursor, "dnd");
          final int _cursorIndexOfPaActive = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_active");
          final int _cursorIndexOfPaPresence = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_presence");
          final int _cursorIndexOfPaExpirationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_expirationTime");
          final int _cursorIndexOfHookStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "hookStatus");
          final int _cursorIndexOfCallState = CursorUtil.getColumnIndexOrThrow(_cursor, "callState");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "sortName");
          final int _cursorIndexOfAlternateSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "alternate_sortName");
          final int _cursorIndexOfIsVirtualUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isVirtualUser");
          final int _cursorIndexOfIsCallCenter = CursorUtil.getColumnIndexOrThrow(_cursor, "isCallCenter");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfSearchdata = CursorUtil.getColumnIndexOrThrow(_cursor, "searchdata");
          final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
          final int _cursorIndexOfNameLooksLikeAPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "nameLooksLikeAPhoneNumber");
          final int _cursorIndexOfPhoneContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_contact_id");
          // A fresh list is built per refresh, so observers receive a new list object rather than
          // a mutated old one.
          final List<DirectoryDetails> _result = new ArrayList<DirectoryDetails>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final DirectoryDetails _item;
            _item = new DirectoryDetails();
            if (_cursor.isNull(_cursorIndexOfUserId)) {
              _item.userId = null;
            } else {
              _item.userId = _cursor.getString(_cursorIndexOfUserId);
            }
            if (_cursor.isNull(_cursorIndexOfFirstName)) {
              _item.firstName = null;
            } else {
              _item.firstName = _cursor.getString(_cursorIndexOfFirstName);
            }
            if (_cursor.isNull(_cursorIndexOfLastName)) {
              _item.lastName = null;
            } else {
              _item.lastName = _cursor.getString(_cursorIndexOfLastName);
            }
            if (_cursor.isNull(_cursorIndexOfGroupId)) {
              _item.groupId = null;
            } else {
              _item.groupId = _cursor.getString(_cursorIndexOfGroupId);
            }
            if (_cursor.isNull(_cursorIndexOfServiceProvider)) {
              _item.serviceProvider = null;
            } else {
              _item.serviceProvider = _cursor.getString(_cursorIndexOfServiceProvider);
            }
            if (_cursor.isNull(_cursorIndexOfNumber)) {
              _item.number = null;
            } else {
              _item.number = _cursor.getString(_cursorIndexOfNumber);
            }
            if (_cursor.isNull(_cursorIndexOfExtension)) {
              _item.extension = null;
            } else {
              _item.extension = _cursor.getString(_cursorIndexOfExtension);
            }
            if (_cursor.isNull(_cursorIndexOfAdditionalDetailsMobile)) {
              _item.additionalDetails_mobile = null;
            } else {
              _item.additionalDetails_mobile = _cursor.getString(_cursorIndexOfAdditionalDetailsMobile);
            }
            if (_cursor.isNull(_cursorIndexOfAdditionalDetailsDepartment)) {
              _item.additionalDetails_department = null;
            } else {
              _item.additionalDetails_department = _cursor.getString(_cursorIndexOfAdditionalDetailsDepartment);
            }
            if (_cursor.isNull(_cursorIndexOfAdditionalDetailsEmailAddress)) {
              _item.additionalDetails_emailAddress = null;
            } else {
              _item.additionalDetails_emailAddress = _cursor.getString(_cursorIndexOfAdditionalDetailsEmailAddress);
            }
            if (_cursor.isNull(_cursorIndexOfAdditionalDetailsTitle)) {
              _item.additionalDetails_title = null;
            } else {
              _item.additionalDetails_title = _cursor.getString(_cursorIndexOfAdditionalDetailsTitle);
            }
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDnd);
            _item.dnd = _tmp != 0;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfPaActive);
            _item.pa_active = _tmp_1 != 0;
            if (_cursor.isNull(_cursorIndexOfPaPresence)) {
              _item.pa_presence = null;
            } else {
              _item.pa_presence = _cursor.getString(_cursorIndexOfPaPresence);
            }
            if (_cursor.isNull(_cursorIndexOfPaExpirationTime)) {
              _item.pa_expirationTime = null;
            } else {
              _item.pa_expirationTime = _cursor.getString(_cursorIndexOfPaExpirationTime);
            }
            if (_cursor.isNull(_cursorIndexOfHookStatus)) {
              _item.hookStatus = null;
            } else {
              _item.hookStatus = _cursor.getString(_cursorIndexOfHookStatus);
            }
            if (_cursor.isNull(_cursorIndexOfCallState)) {
              _item.callState = null;
            } else {
              _item.callState = _cursor.getString(_cursorIndexOfCallState);
            }
            if (_cursor.isNull(_cursorIndexOfDisplayName)) {
              _item.displayName = null;
            } else {
              _item.displayName = _cursor.getString(_cursorIndexOfDisplayName);
            }
            if (_cursor.isNull(_cursorIndexOfSortName)) {
              _item.sortName = null;
            } else {
              _item.sortName = _cursor.getString(_cursorIndexOfSortName);
            }
            if (_cursor.isNull(_cursorIndexOfAlternateSortName)) {
              _item.alternate_sortName = null;
            } else {
              _item.alternate_sortName = _cursor.getString(_cursorIndexOfAlternateSortName);
            }
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsVirtualUser);
            _item.isVirtualUser = _tmp_2 != 0;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsCallCenter);
            _item.isCallCenter = _tmp_3 != 0;
            if (_cursor.isNull(_cursorIndexOfSource)) {
              _item.source = null;
            } else {
              _item.source = _cursor.getString(_cursorIndexOfSource);
            }
            if (_cursor.isNull(_cursorIndexOfSearchdata)) {
              _item.searchdata = null;
            } else {
              _item.searchdata = _cursor.getString(_cursorIndexOfSearchdata);
            }
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfFavorite);
            _item.favorite = _tmp_4 != 0;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfNameLooksLikeAPhoneNumber);
            _item.nameLooksLikeAPhoneNumber = _tmp_5 != 0;
            _item.phone_contact_id = _cursor.getLong(_cursorIndexOfPhoneContactId);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here. Unlike the one-shot reads, the query must stay usable
          // for the next refresh.
          _cursor.close();
        }
      }

      // The statement is released only when the Callable is collected, because every refresh
      // re-executes the same statement.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public List<DirectoryDetails> filterUsersAsList(final String search) {
    // search goes verbatim into the parentheses, so a null search produces WHERE (null) and
    // returns an empty list. An empty string would leave "()" in the SQL, which is not a valid
    // expression.
    final String _sql = "select * from enterprise_directory WHERE (" + search + ")  AND (firstName!=lastName)  ORDER BY firstName,lastName";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
      final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
      final int _cursorIndexOfServiceProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceProvider");
      final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
      final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
      final int _cursorIndexOfAdditionalDetailsMobile = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_mobile");
      final int _cursorIndexOfAdditionalDetailsDepartment = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_department");
      final int _cursorIndexOfAdditionalDetailsEmailAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_emailAddress");
      final int _cursorIndexOfAdditionalDetailsTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_title");
      final int _cursorIndexOfDnd = CursorUtil.getColumnIndexOrThrow(_cursor, "dnd");
      final int _cursorIndexOfPaActive = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_active");
      final int _cursorIndexOfPaPresence = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_presence");
      final int _cursorIndexOfPaExpirationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_expirationTime");
      final int _cursorIndexOfHookStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "hookStatus");
      final int _cursorIndexOfCallState = CursorUtil.getColumnIndexOrThrow(_cursor, "callState");
      final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
      final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "sortName");
      final int _cursorIndexOfAlternateSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "alternate_sortName");
      final int _cursorIndexOfIsVirtualUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isVirtualUser");
      final int _cursorIndexOfIsCallCenter = CursorUtil.getColumnIndexOrThrow(_cursor, "isCallCenter");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfSearchdata = CursorUtil.getColumnIndexOrThrow(_cursor, "searchdata");
      final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
      final int _cursorIndexOfNameLooksLikeAPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "nameLooksLikeAPhoneNumber");
      final int _cursorIndexOfPhoneContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_contact_id");
      final List<DirectoryDetails> _result = new ArrayList<DirectoryDetails>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DirectoryDetails _item;
        _item = new DirectoryDetails();
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _item.userId = null;
        } else {
          _item.userId = _cursor.getString(_cursorIndexOfUserId);
        }
        if (_cursor.isNull(_cursorIndexOfFirstName)) {
          _item.firstName = null;
        } else {
          _item.firstName = _cursor.getString(_cursorIndexOfFirstName);
        }
        if (_cursor.isNull(_cursorIndexOfLastName)) {
          _item.lastName = null;
        } else {
          _item.lastName = _cursor.getString(_cursorIndexOfLastName);
        }
        if (_cursor.isNull(_cursorIndexOfGroupId)) {
          _item.groupId = null;
        } else {
          _item.groupId = _cursor.getString(_cursorIndexOfGroupId);
        }
        if (_cursor.isNull(_cursorIndexOfServiceProvider)) {
          _item.serviceProvider = null;
        } else {
          _item.serviceProvider = _cursor.getString(_cursorIndexOfServiceProvider);
        }
        if (_cursor.isNull(_cursorIndexOfNumber)) {
          _item.number = null;
        } else {
          _item.number = _cursor.getString(_cursorIndexOfNumber);
        }
        if (_cursor.isNull(_cursorIndexOfExtension)) {
          _item.extension = null;
        } else {
          _item.extension = _cursor.getString(_cursorIndexOfExtension);
        }
        if (_cursor.isNull(_cursorIndexOfAdditionalDetailsMobile)) {
          _item.additionalDetails_mobile = null;
        } else {
          _item.additionalDetails_mobile = _cursor.getString(_cursorIndexOfAdditionalDetailsMobile);
        }
        if (_cursor.isNull(_cursorIndexOfAdditionalDetailsDepartment)) {
          _item.additionalDetails_department = null;
        } else {
          _item.additionalDetails_department = _cursor.getString(_cursorIndexOfAdditionalDetailsDepartment);
        }
        if (_cursor.isNull(_cursorIndexOfAdditionalDetailsEmailAddress)) {
          _item.additionalDetails_emailAddress = null;
        } else {
          _item.additionalDetails_emailAddress = _cursor.getString(_cursorIndexOfAdditionalDetailsEmailAddress);
        }
        if (_cursor.isNull(_cursorIndexOfAdditionalDetailsTitle)) {
          _item.additionalDetails_title = null;
        } else {
          _item.additionalDetails_title = _cursor.getString(_cursorIndexOfAdditionalDetailsTitle);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDnd);
        _item.dnd = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfPaActive);
        _item.pa_active = _tmp_1 != 0;
        if (_cursor.isNull(_cursorIndexOfPaPresence)) {
          _item.pa_presence = null;
        } else {
          _item.pa_presence = _cursor.getString(_cursorIndexOfPaPresence);
        }
        if (_cursor.isNull(_cursorIndexOfPaExpirationTime)) {
          _item.pa_expirationTime = null;
        } else {
          _item.pa_expirationTime = _cursor.getString(_cursorIndexOfPaExpirationTime);
        }
        if (_cursor.isNull(_cursorIndexOfHookStatus)) {
          _item.hookStatus = null;
        } else {
          _item.hookStatus = _cursor.getString(_cursorIndexOfHookStatus);
        }
        if (_cursor.isNull(_cursorIndexOfCallState)) {
          _item.callState = null;
        } else {
          _item.callState = _cursor.getString(_cursorIndexOfCallState);
        }
        if (_cursor.isNull(_cursorIndexOfDisplayName)) {
          _item.displayName = null;
        } else {
          _item.displayName = _cursor.getString(_cursorIndexOfDisplayName);
        }
        if (_cursor.isNull(_cursorIndexOfSortName)) {
          _item.sortName = null;
        } else {
          _item.sortName = _cursor.getString(_cursorIndexOfSortName);
        }
        if (_cursor.isNull(_cursorIndexOfAlternateSortName)) {
          _item.alternate_sortName = null;
        } else {
          _item.alternate_sortName = _cursor.getString(_cursorIndexOfAlternateSortName);
        }
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsVirtualUser);
        _item.isVirtualUser = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsCallCenter);
        _item.isCallCenter = _tmp_3 != 0;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _item.source = null;
        } else {
          _item.source = _cursor.getString(_cursorIndexOfSource);
        }
        if (_cursor.isNull(_cursorIndexOfSearchdata)) {
          _item.searchdata = null;
        } else {
          _item.searchdata = _cursor.getString(_cursorIndexOfSearchdata);
        }
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfFavorite);
        _item.favorite = _tmp_4 != 0;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfNameLooksLikeAPhoneNumber);
        _item.nameLooksLikeAPhoneNumber = _tmp_5 != 0;
        _item.phone_contact_id = _cursor.getLong(_cursorIndexOfPhoneContactId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // The query is released right after use because, unlike the LiveData variants, it will not
      // run again.
      _statement.release();
    }
  }

  @Override
  public LiveData<List<DirectoryDetails>> fetchAllUsersAsLiveData() {
    // The source literal is fixed in the SQL. Rows stored under another source value, including
    // 'Enterprise' as used by getFavorites, do not appear here.
    final String _sql = "select * from enterprise_directory WHERE source = 'enterpriseDirectory' and (firstName!=lastName) ORDER BY firstName,lastName";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Watches only enterprise_directory. The Callable below reads only that table, so no other
    // table's changes are needed to stay current.
    return __db.getInvalidationTracker().createLiveData(new String[]{"enterprise_directory"}, false, new Callable<List<DirectoryDetails>>() {
      @Override
      public List<DirectoryDetails> call() throws Exception {
        // Runs on each refresh with the same pooled query. The query is freed by finalize below
        // rather than here, so it survives between refreshes.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
          final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfServiceProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceProvider");
          final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
          final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
          final int _cursorIndexOfAdditionalDetailsMobile = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_mobile");
          final int _cursorIndexOfAdditionalDetailsDepartment = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_department");
          final int _cursorIndexOfAdditionalDetailsEmailAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_emailAddress");
          final int _cursorIndexOfAdditionalDetailsTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_title");
          final int _cursorIndexOfDnd = CursorUtil.getColumnIndexOrThrow(_cursor, "dnd");
          final int _cursorIndexOfPaActive = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_active");
          final int _cursorIndexOfPaPresence = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_presence");
          final int _cursorIndexOfPaExpirationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_expirationTime");
          final int _cursorIndexOfHookStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "hookStatus");
          final int _cursorIndexOfCallState = CursorUtil.getColumnIndexOrThrow(_cursor, "callState");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "sortName");
          final int _cursorIndexOfAlternateSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "alternate_sortName");
          final int _cursorIndexOfIsVirtualUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isVirtualUser");
          final int _cursorIndexOfIsCallCenter = CursorUtil.getColumnIndexOrThrow(_cursor, "isCallCenter");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfSearchdata = CursorUtil.getColumnIndexOrThrow(_cursor, "searchdata");
          final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
          final int _cursorIndexOfNameLooksLikeAPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "nameLooksLikeAPhoneNumber");
          final int _cursorIndexOfPhoneContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_contact_id");
          final List<DirectoryDetails> _result = new ArrayList<DirectoryDetails>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final DirectoryDetails _item;
            _item = new DirectoryDetails();
            if (_cursor.isNull(_cursorIndexOfUserId)) {
              _item.userId = null;
            } else {
              _item.userId = _cursor.getString(_cursorIndexOfUserId);
            }
            if (_cursor.isNull(_cursorIndexOfFirstName)) {
              _item.firstName = null;
            } else {
              _item.firstName = _cursor.getString(_cursorIndexOfFirstName);
            }
            if (_cursor.isNull(_cursorIndexOfLastName)) {
              _item.lastName = null;
            } else {
              _item.lastName = _cursor.getString(_cursorIndexOfLastName);
            }
            if (_cursor.isNull(_cursorIndexOfGroupId)) {
              _item.groupId = null;
            } else {
              _item.groupId = _cursor.getString(_cursorIndexOfGroupId);
            }
            if (_cursor.isNull(_cursorIndexOfServiceProvider)) {
              _item.serviceProvider = null;
            } else {
              _item.serviceProvider = _cursor.getString(_cursorIndexOfServiceProvider);
            }
            if (_cursor.isNull(_cursorIndexOfNumber)) {
              _item.number = null;
            } else {
              _item.number = _cursor.getString(_cursorIndexOfNumber);
            }
            if (_cursor.isNull(_cursorIndexOfExtension)) {
              _item.extension = null;
            } else {
              _item.extension = _cursor.getString(_cursorIndexOfExtension);
            }
            if (_cursor.isNull(_cursorIndexOfAdditionalDetailsMobile)) {
              _item.additionalDetails_mobile = null;
            } else {
              _item.additionalDetails_mobile = _cursor.getString(_cursorIndexOfAdditionalDetailsMobile);
            }
            if (_cursor.isNull(_cursorIndexOfAdditionalDetailsDepartment)) {
              _item.additionalDetails_department = null;
            } else {
              _item.additionalDetails_department = _cursor.getString(_cursorIndexOfAdditionalDetailsDepartment);
            }
            if (_cursor.isNull(_cursorIndexOfAdditionalDetailsEmailAddress)) {
              _item.additionalDetails_emailAddress = null;
            } else {
              _item.additionalDetails_emailAddress = _cursor.getString(_cursorIndexOfAdditionalDetailsEmailAddress);
            }
            if (_cursor.isNull(_cursorIndexOfAdditionalDetailsTitle)) {
              _item.additionalDetails_title = null;
            } else {
              _item.additionalDetails_title = _cursor.getString(_cursorIndexOfAdditionalDetailsTitle);
            }
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDnd);
            _item.dnd = _tmp != 0;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfPaActive);
            _item.pa_active = _tmp_1 != 0;
            if (_cursor.isNull(_cursorIndexOfPaPresence)) {
              _item.pa_presence = null;
            } else {
              _item.pa_presence = _cursor.getString(_cursorIndexOfPaPresence);
            }
            if (_cursor.isNull(_cursorIndexOfPaExpirationTime)) {
              _item.pa_expirationTime = null;
            } else {
              _item.pa_expirationTime = _cursor.getString(_cursorIndexOfPaExpirationTime);
            }
            if (_cursor.isNull(_cursorIndexOfHookStatus)) {
              _item.hookStatus = null;
            } else {
              _item.hookStatus = _cursor.getString(_cursorIndexOfHookStatus);
            }
            if (_cursor.isNull(_cursorIndexOfCallState)) {
              _item.callState = null;
            } else {
              _item.callState = _cursor.getString(_cursorIndexOfCallState);
            }
            if (_cursor.isNull(_cursorIndexOfDisplayName)) {
              _item.displayName = null;
            } else {
              _item.displayName = _cursor.getString(_cursorIndexOfDisplayName);
            }
            if (_cursor.isNull(_cursorIndexOfSortName)) {
              _item.sortName = null;
            } else {
              _item.sortName = _cursor.getString(_cursorIndexOfSortName);
            }
            if (_cursor.isNull(_cursorIndexOfAlternateSortName)) {
              _item.alternate_sortName = null;
            } else {
              _item.alternate_sortName = _cursor.getString(_cursorIndexOfAlternateSortName);
            }
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsVirtualUser);
            _item.isVirtualUser = _tmp_2 != 0;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsCallCenter);
            _item.isCallCenter = _tmp_3 != 0;
            if (_cursor.isNull(_cursorIndexOfSource)) {
              _item.source = null;
            } else {
              _item.source = _cursor.getString(_cursorIndexOfSource);
            }
            if (_cursor.isNull(_cursorIndexOfSearchdata)) {
              _item.searchdata = null;
            } else {
              _item.searchdata = _cursor.getString(_cursorIndexOfSearchdata);
            }
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfFavorite);
            _item.favorite = _tmp_4 != 0;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfNameLooksLikeAPhoneNumber);
            _item.nameLooksLikeAPhoneNumber = _tmp_5 != 0;
            _item.phone_contact_id = _cursor.getLong(_cursorIndexOfPhoneContactId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query acquired at the top of the method belongs to this Callable. It is released when
      // the Callable is finalized because each refresh runs it again.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public List<DirectoryDetails> fetchAllUsersAsList() {
    // There is no source filter and no ORDER BY here, unlike fetchAllUsersAsLiveData, so the two
    // can return different rows in different orders.
    final String _sql = "select * from enterprise_directory WHERE  (firstName!=lastName)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
      final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
      final int _cursorIndexOfServiceProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceProvider");
      final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
      final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
      final int _cursorIndexOfAdditionalDetailsMobile = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_mobile");
      final int _cursorIndexOfAdditionalDetailsDepartment = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_department");
      final int _cursorIndexOfAdditionalDetailsEmailAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_emailAddress");
      final int _cursorIndexOfAdditionalDetailsTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_title");
      final int _cursorIndexOfDnd = CursorUtil.getColumnIndexOrThrow(_cursor, "dnd");
      final int _cursorIndexOfPaActive = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_active");
      final int _cursorIndexOfPaPresence = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_presence");
      final int _cursorIndexOfPaExpirationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_expirationTime");
      final int _cursorIndexOfHookStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "hookStatus");
      final int _cursorIndexOfCallState = CursorUtil.getColumnIndexOrThrow(_cursor, "callState");
      final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
      final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "sortName");
      final int _cursorIndexOfAlternateSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "alternate_sortName");
      final int _cursorIndexOfIsVirtualUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isVirtualUser");
      final int _cursorIndexOfIsCallCenter = CursorUtil.getColumnIndexOrThrow(_cursor, "isCallCenter");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfSearchdata = CursorUtil.getColumnIndexOrThrow(_cursor, "searchdata");
      final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
      final int _cursorIndexOfNameLooksLikeAPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "nameLooksLikeAPhoneNumber");
      final int _cursorIndexOfPhoneContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_contact_id");
      final List<DirectoryDetails> _result = new ArrayList<DirectoryDetails>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DirectoryDetails _item;
        _item = new DirectoryDetails();
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _item.userId = null;
        } else {
          _item.userId = _cursor.getString(_cursorIndexOfUserId);
        }
        if (_cursor.isNull(_cursorIndexOfFirstName)) {
          _item.firstName = null;
        } else {
          _item.firstName = _cursor.getString(_cursorIndexOfFirstName);
        }
        if (_cursor.isNull(_cursorIndexOfLastName)) {
          _item.lastName = null;
        } else {
          _item.lastName = _cursor.getString(_cursorIndexOfLastName);
        }
        if (_cursor.isNull(_cursorIndexOfGroupId)) {
          _item.groupId = null;
        } else {
          _item.groupId = _cursor.getString(_cursorIndexOfGroupId);
        }
        if (_cursor.isNull(_cursorIndexOfServiceProvider)) {
          _item.serviceProvider = null;
        } else {
          _item.serviceProvider = _cursor.getString(_cursorIndexOfServiceProvider);
        }
        if (_cursor.isNull(_cursorIndexOfNumber)) {
          _item.number = null;
        } else {
          _item.number = _cursor.getString(_cursorIndexOfNumber);
        }
        if (_cursor.isNull(_cursorIndexOfExtension)) {
          _item.extension = null;
        } else {
          _item.extension = _cursor.getString(_cursorIndexOfExtension);
        }
        if (_cursor.isNull(_cursorIndexOfAdditionalDetailsMobile)) {
          _item.additionalDetails_mobile = null;
        } else {
          _item.additionalDetails_mobile = _cursor.getString(_cursorIndexOfAdditionalDetailsMobile);
        }
        if (_cursor.isNull(_cursorIndexOfAdditionalDetailsDepartment)) {
          _item.additionalDetails_department = null;
        } else {
          _item.additionalDetails_department = _cursor.getString(_cursorIndexOfAdditionalDetailsDepartment);
        }
        if (_cursor.isNull(_cursorIndexOfAdditionalDetailsEmailAddress)) {
          _item.additionalDetails_emailAddress = null;
        } else {
          _item.additionalDetails_emailAddress = _cursor.getString(_cursorIndexOfAdditionalDetailsEmailAddress);
        }
        if (_cursor.isNull(_cursorIndexOfAdditionalDetailsTitle)) {
          _item.additionalDetails_title = null;
        } else {
          _item.additionalDetails_title = _cursor.getString(_cursorIndexOfAdditionalDetailsTitle);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDnd);
        _item.dnd = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfPaActive);
        _item.pa_active = _tmp_1 != 0;
        if (_cursor.isNull(_cursorIndexOfPaPresence)) {
          _item.pa_presence = null;
        } else {
          _item.pa_presence = _cursor.getString(_cursorIndexOfPaPresence);
        }
        if (_cursor.isNull(_cursorIndexOfPaExpirationTime)) {
          _item.pa_expirationTime = null;
        } else {
          _item.pa_expirationTime = _cursor.getString(_cursorIndexOfPaExpirationTime);
        }
        if (_cursor.isNull(_cursorIndexOfHookStatus)) {
          _item.hookStatus = null;
        } else {
          _item.hookStatus = _cursor.getString(_cursorIndexOfHookStatus);
        }
        if (_cursor.isNull(_cursorIndexOfCallState)) {
          _item.callState = null;
        } else {
          _item.callState = _cursor.getString(_cursorIndexOfCallState);
        }
        if (_cursor.isNull(_cursorIndexOfDisplayName)) {
          _item.displayName = null;
        } else {
          _item.displayName = _cursor.getString(_cursorIndexOfDisplayName);
        }
        if (_cursor.isNull(_cursorIndexOfSortName)) {
          _item.sortName = null;
        } else {
          _item.sortName = _cursor.getString(_cursorIndexOfSortName);
        }
        if (_cursor.isNull(_cursorIndexOfAlternateSortName)) {
          _item.alternate_sortName = null;
        } else {
          _item.alternate_sortName = _cursor.getString(_cursorIndexOfAlternateSortName);
        }
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsVirtualUser);
        _item.isVirtualUser = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsCallCenter);
        _item.isCallCenter = _tmp_3 != 0;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _item.source = null;
        } else {
          _item.source = _cursor.getString(_cursorIndexOfSource);
        }
        if (_cursor.isNull(_cursorIndexOfSearchdata)) {
          _item.searchdata = null;
        } else {
          _item.searchdata = _cursor.getString(_cursorIndexOfSearchdata);
        }
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfFavorite);
        _item.favorite = _tmp_4 != 0;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfNameLooksLikeAPhoneNumber);
        _item.nameLooksLikeAPhoneNumber = _tmp_5 != 0;
        _item.phone_contact_id = _cursor.getLong(_cursorIndexOfPhoneContactId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int countUsers() {
    final String _sql = "SELECT COUNT(*) from enterprise_directory";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) always yields one row, so the else branch returning 0 only covers a cursor that
      // unexpectedly has none.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int countFavorites() {
    // Matches the stored value 1 exactly. Rows written by this class's adapters and updateFavorite
    // use 1 for true.
    final String _sql = "SELECT COUNT(*) from enterprise_directory WHERE favorite=1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public String getDisplayName(final String userId) {
    // COLLATE NOCASE on the comparison makes "U1" find a row stored as "u1". If several rows
    // differ only in case, which one is read is unspecified because there is no ORDER BY.
    final String _sql = "SELECT displayName from enterprise_directory WHERE userId=? COLLATE NOCASE";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      // Only the first row is used; moveToFirst is false when no userId matched.
      if (_cursor.moveToFirst()) {
        // A NULL displayName is returned as null instead of an empty string.
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getString(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public String getHookStatus(final String userId) {
    // Case-insensitive userId match, so the status can be found by a userId whose case differs
    // from the stored one.
    final String _sql = "SELECT hookStatus from enterprise_directory WHERE userId=? COLLATE NOCASE";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      if (_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getString(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DirectoryDetails> getFavorites() {
    // All three conditions must hold. A favorite with isVirtualUser 1, or one from another source
    // such as 'enterpriseDirectory', is excluded.
    final String _sql = "select * from enterprise_directory WHERE favorite=1 and isVirtualUser=0 and source='Enterprise'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
      final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
      final int _cursorIndexOfServiceProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceProvider");
      final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
      final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
      final int _cursorIndexOfAdditionalDetailsMobile = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_mobile");
      final int _cursorIndexOfAdditionalDetailsDepartment = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_department");
      final int _cursorIndexOfAdditionalDetailsEmailAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_emailAddress");
      final int _cursorIndexOfAdditionalDetailsTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_title");
      final int _cursorIndexOfDnd = CursorUtil.getColumnIndexOrThrow(_cursor, "dnd");
      final int _cursorIndexOfPaActive = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_active");
      final int _cursorIndexOfPaPresence = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_presence");
      final int _cursorIndexOfPaExpirationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_expirationTime");
      final int _cursorIndexOfHookStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "hookStatus");
      final int _cursorIndexOfCallState = CursorUtil.getColumnIndexOrThrow(_cursor, "callState");
      final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
      final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "sortName");
      final int _cursorIndexOfAlternateSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "alternate_sortName");
      final int _cursorIndexOfIsVirtualUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isVirtualUser");
      final int _cursorIndexOfIsCallCenter = CursorUtil.getColumnIndexOrThrow(_cursor, "isCallCenter");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfSearchdata = CursorUtil.getColumnIndexOrThrow(_cursor, "searchdata");
      final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
      final int _cursorIndexOfNameLooksLikeAPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "nameLooksLikeAPhoneNumber");
      final int _cursorIndexOfPhoneContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_contact_id");
      final List<DirectoryDetails> _result = new ArrayList<DirectoryDetails>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DirectoryDetails _item;
        _item = new DirectoryDetails();
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _item.userId = null;
        } else {
          _item.userId = _cursor.getString(_cursorIndexOfUserId);
        }
        if (_cursor.isNull(_cursorIndexOfFirstName)) {
          _item.firstName = null;
        } else {
          _item.firstName = _cursor.getString(_cursorIndexOfFirstName);
        }
        if (_cursor.isNull(_cursorIndexOfLastName)) {
          _item.lastName = null;
        } else {
          _item.lastName = _cursor.getString(_cursorIndexOfLastName);
        }
        if (_cursor.isNull(_cursorIndexOfGroupId)) {
          _item.groupId = null;
        } else {
          _item.groupId = _cursor.getString(_cursorIndexOfGroupId);
        }
        if (_cursor.isNull(_cursorIndexOfServiceProvider)) {
          _item.serviceProvider = null;
        } else {
          _item.serviceProvider = _cursor.getString(_cursorIndexOfServiceProvider);
        }
        if (_cursor.isNull(_cursorIndexOfNumber)) {
          _item.number = null;
        } else {
          _item.number = _cursor.getString(_cursorIndexOfNumber);
        }
        if (_cursor.isNull(_cursorIndexOfExtension)) {
          _item.extension = null;
        } else {
          _item.extension = _cursor.getString(_cursorIndexOfExtension);
        }
        if (_cursor.isNull(_cursorIndexOfAdditionalDetailsMobile)) {
          _item.additionalDetails_mobile = null;
        } else {
          _item.additionalDetails_mobile = _cursor.getString(_cursorIndexOfAdditionalDetailsMobile);
        }
        if (_cursor.isNull(_cursorIndexOfAdditionalDetailsDepartment)) {
          _item.additionalDetails_department = null;
        } else {
          _item.additionalDetails_department = _cursor.getString(_cursorIndexOfAdditionalDetailsDepartment);
        }
        if (_cursor.isNull(_cursorIndexOfAdditionalDetailsEmailAddress)) {
          _item.additionalDetails_emailAddress = null;
        } else {
          _item.additionalDetails_emailAddress = _cursor.getString(_cursorIndexOfAdditionalDetailsEmailAddress);
        }
        if (_cursor.isNull(_cursorIndexOfAdditionalDetailsTitle)) {
          _item.additionalDetails_title = null;
        } else {
          _item.additionalDetails_title = _cursor.getString(_cursorIndexOfAdditionalDetailsTitle);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDnd);
        _item.dnd = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfPaActive);
        _item.pa_active = _tmp_1 != 0;
        if (_cursor.isNull(_cursorIndexOfPaPresence)) {
          _item.pa_presence = null;
        } else {
          _item.pa_presence = _cursor.getString(_cursorIndexOfPaPresence);
        }
        if (_cursor.isNull(_cursorIndexOfPaExpirationTime)) {
          _item.pa_expirationTime = null;
        } else {
          _item.pa_expirationTime = _cursor.getString(_cursorIndexOfPaExpirationTime);
        }
        if (_cursor.isNull(_cursorIndexOfHookStatus)) {
          _item.hookStatus = null;
        } else {
          _item.hookStatus = _cursor.getString(_cursorIndexOfHookStatus);
        }
        if (_cursor.isNull(_cursorIndexOfCallState)) {
          _item.callState = null;
        } else {
          _item.callState = _cursor.getString(_cursorIndexOfCallState);
        }
        if (_cursor.isNull(_cursorIndexOfDisplayName)) {
          _item.displayName = null;
        } else {
          _item.displayName = _cursor.getString(_cursorIndexOfDisplayName);
        }
        if (_cursor.isNull(_cursorIndexOfSortName)) {
          _item.sortName = null;
        } else {
          _item.sortName = _cursor.getString(_cursorIndexOfSortName);
        }
        if (_cursor.isNull(_cursorIndexOfAlternateSortName)) {
          _item.alternate_sortName = null;
        } else {
          _item.alternate_sortName = _cursor.getString(_cursorIndexOfAlternateSortName);
        }
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsVirtualUser);
        _item.isVirtualUser = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsCallCenter);
        _item.isCallCenter = _tmp_3 != 0;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _item.source = null;
        } else {
          _item.source = _cursor.getString(_cursorIndexOfSource);
        }
        if (_cursor.isNull(_cursorIndexOfSearchdata)) {
          _item.searchdata = null;
        } else {
          _item.searchdata = _cursor.getString(_cursorIndexOfSearchdata);
        }
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfFavorite);
        _item.favorite = _tmp_4 != 0;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfNameLooksLikeAPhoneNumber);
        _item.nameLooksLikeAPhoneNumber = _tmp_5 != 0;
        _item.phone_contact_id = _cursor.getLong(_cursorIndexOfPhoneContactId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int countUsers(final String source) {
    // Bound as a parameter, unlike the search overloads, so the source text needs no quoting.
    final String _sql = "SELECT COUNT(*) from enterprise_directory WHERE source=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (source == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, source);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<DirectoryDetails>> filterUsersAsLiveData(final SupportSQLiteQuery query) {
    // The caller keeps ownership of query: it is reused on every refresh and never released here.
    return __db.getInvalidationTracker().createLiveData(new String[]{"enterprise_directory"}, false, new Callable<List<DirectoryDetails>>() {
      @Override
      public List<DirectoryDetails> call() throws Exception {
        // The caller's query is run as given. Its selected columns decide which fields the
        // converter below can fill.
        final Cursor _cursor = DBUtil.query(__db, query, false, null);
        try {
          final List<DirectoryDetails> _result = new ArrayList<DirectoryDetails>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final DirectoryDetails _item;
            // The converter tolerates missing columns. A query that selects only some columns
            // still produces entries, with the unselected fields left as the no-argument
            // constructor set them.
            _item = __entityCursorConverter_comDalrivioCcbw3BroadWorksDirectoryDetails(_cursor);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  @Override
  public List<DirectoryDetails> filterUsersAsList(final SupportSQLiteQuery query) {
    __db.assertNotSuspendingTransaction();
    // Runs on the calling thread with no cancellation signal, after the transaction-context check.
    final Cursor _cursor = DBUtil.query(__db, query, false, null);
    try {
      final List<DirectoryDetails> _result = new ArrayList<DirectoryDetails>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DirectoryDetails _item;
        _item = __entityCursorConverter_comDalrivioCcbw3BroadWorksDirectoryDetails(_cursor);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Only the cursor is closed; the SupportSQLiteQuery came from the caller and is not pooled
      // by this class.
      _cursor.close();
    }
  }

  /**
   * Returns an empty list: the entity's columns are plain strings, integers and a long, handled
   * directly by the bind and read code, so no type converters are needed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  /**
   * Maps the current cursor row to a new DirectoryDetails while tolerating absent columns. The
   * cursor must already be positioned on a row; the method reads that row only and does not move
   * the cursor.
   */
  private DirectoryDetails __entityCursorConverter_comDalrivioCcbw3BroadWorksDirectoryDetails(
      final Cursor cursor) {
    // getColumnIndex returns -1 for a column the query did not select, unlike
    // getColumnIndexOrThrow, which the fixed queries use. Each lookup repeats per row because this
    // method is called once per row.
    final int _cursorIndexOfUserId = cursor.getColumnIndex("userId");
    final int _cursorIndexOfFirstName = cursor.getColumnIndex("firstName");
    final int _cursorIndexOfLastName = cursor.getColumnIndex("lastName");
    final int _cursorIndexOfGroupId = cursor.getColumnIndex("groupId");
    final int _cursorIndexOfServiceProvider = cursor.getColumnIndex("serviceProvider");
    final int _cursorIndexOfNumber = cursor.getColumnIndex("number");
    final int _cursorIndexOfExtension = cursor.getColumnIndex("extension");
    final int _cursorIndexOfAdditionalDetailsMobile = cursor.getColumnIndex("additionalDetails_mobile");
    final int _cursorIndexOfAdditionalDetailsDepartment = cursor.getColumnIndex("additionalDetails_department");
    final int _cursorIndexOfAdditionalDetailsEmailAddress = cursor.getColumnIndex("additionalDetails_emailAddress");
    final int _cursorIndexOfAdditionalDetailsTitle = cursor.getColumnIndex("additionalDetails_title");
    final int _cursorIndexOfDnd = cursor.getColumnIndex("dnd");
    final int _cursorIndexOfPaActive = cursor.getColumnIndex("pa_active");
    final int _cursorIndexOfPaPresence = cursor.getColumnIndex("pa_presence");
    final int _cursorIndexOfPaExpirationTime = cursor.getColumnIndex("pa_expirationTime");
    final int _cursorIndexOfHookStatus = cursor.getColumnIndex("hookStatus");
    final int _cursorIndexOfCallState = cursor.getColumnIndex("callState");
    final int _cursorIndexOfDisplayName = cursor.getColumnIndex("displayName");
    final int _cursorIndexOfSortName = cursor.getColumnIndex("sortName");
    final int _cursorIndexOfAlternateSortName = cursor.getColumnIndex("alternate_sortName");
    final int _cursorIndexOfIsVirtualUser = cursor.getColumnIndex("isVirtualUser");
    final int _cursorIndexOfIsCallCenter = cursor.getColumnIndex("isCallCenter");
    final int _cursorIndexOfSource = cursor.getColumnIndex("source");
    final int _cursorIndexOfSearchdata = cursor.getColumnIndex("searchdata");
    final int _cursorIndexOfFavorite = cursor.getColumnIndex("favorite");
    final int _cursorIndexOfNameLooksLikeAPhoneNumber = cursor.getColumnIndex("nameLooksLikeAPhoneNumber");
    final int _cursorIndexOfPhoneContactId = cursor.getColumnIndex("phone_contact_id");
    // Created before any column is read, so fields whose column is absent keep the constructor's
    // values.
    final com.dalrivio.ccbw3.BroadWorks.DirectoryDetails _result = new com.dalrivio.ccbw3.BroadWorks.DirectoryDetails();
    // The -1 check skips a missing column. With "SELECT userId, displayName FROM
    // enterprise_directory", only userId and displayName are assigned and the other 25 fields stay
    // untouched.
    if (_cursorIndexOfUserId != -1) {
        if (cursor.isNull(_cursorIndexOfUserId)) {
          _result.userId = null;
        } else {
          _result.userId = cursor.getString(_cursorIndexOfUserId);
        }
    }
    if (_cursorIndexOfFirstName != -1) {
        if (cursor.isNull(_cursorIndexOfFirstName)) {
          _result.firstName = null;
        } else {
          _result.firstName = cursor.getString(_cursorIndexOfFirstName);
        }
    }
    if (_cursorIndexOfLastName != -1) {
        if (cursor.isNull(_cursorIndexOfLastName)) {
          _result.lastName = null;
        } else {
          _result.lastName = cursor.getString(_cursorIndexOfLastName);
        }
    }
    if (_cursorIndexOfGroupId != -1) {
        if (cursor.isNull(_cursorIndexOfGroupId)) {
          _result.groupId = null;
        } else {
          _result.groupId = cursor.getString(_cursorIndexOfGroupId);
        }
    }
    if (_cursorIndexOfServiceProvider != -1) {
        if (cursor.isNull(_cursorIndexOfServiceProvider)) {
          _result.serviceProvider = null;
        } else {
          _result.serviceProvider = cursor.getString(_cursorIndexOfServiceProvider);
        }
    }
    if (_cursorIndexOfNumber != -1) {
        if (cursor.isNull(_cursorIndexOfNumber)) {
          _result.number = null;
        } else {
          _result.number = cursor.getString(_cursorIndexOfNumber);
        }
    }
    if (_cursorIndexOfExtension != -1) {
        if (cursor.isNull(_cursorIndexOfExtension)) {
          _result.extension = null;
        } else {
          _result.extension = cursor.getString(_cursorIndexOfExtension);
        }
    }
    if (_cursorIndexOfAdditionalDetailsMobile != -1) {
        if (cursor.isNull(_cursorIndexOfAdditionalDetailsMobile)) {
          _result.additionalDetails_mobile = null;
        } else {
          _result.additionalDetails_mobile = cursor.getString(_cursorIndexOfAdditionalDetailsMobile);
        }
    }
    if (_cursorIndexOfAdditionalDetailsDepartment != -1) {
        if (cursor.isNull(_cursorIndexOfAdditionalDetailsDepartment)) {
          _result.additionalDetails_department = null;
        } else {
          _result.additionalDetails_department = cursor.getString(_cursorIndexOfAdditionalDetailsDepartment);
        }
    }
    if (_cursorIndexOfAdditionalDetailsEmailAddress != -1) {
        if (cursor.isNull(_cursorIndexOfAdditionalDetailsEmailAddress)) {
          _result.additionalDetails_emailAddress = null;
        } else {
          _result.additionalDetails_emailAddress = cursor.getString(_cursorIndexOfAdditionalDetailsEmailAddress);
        }
    }
    if (_cursorIndexOfAdditionalDetailsTitle != -1) {
        if (cursor.isNull(_cursorIndexOfAdditionalDetailsTitle)) {
          _result.additionalDetails_title = null;
        } else {
          _result.additionalDetails_title = cursor.getString(_cursorIndexOfAdditionalDetailsTitle);
        }
    }
    // Boolean columns use the same `!= 0` rule as the fixed queries, but only when the column was
    // selected; otherwise the field keeps its default.
    if (_cursorIndexOfDnd != -1) {
        final int _tmp;
        _tmp = cursor.getInt(_cursorIndexOfDnd);
        _result.dnd = _tmp != 0;
    }
    if (_cursorIndexOfPaActive != -1) {
        final int _tmp_1;
        _tmp_1 = cursor.getInt(_cursorIndexOfPaActive);
        _result.pa_active = _tmp_1 != 0;
    }
    if (_cursorIndexOfPaPresence != -1) {
        if (cursor.isNull(_cursorIndexOfPaPresence)) {
          _result.pa_presence = null;
        } else {
          _result.pa_presence = cursor.getString(_cursorIndexOfPaPresence);
        }
    }
    if (_cursorIndexOfPaExpirationTime != -1) {
        if (cursor.isNull(_cursorIndexOfPaExpirationTime)) {
          _result.pa_expirationTime = null;
        } else {
          _result.pa_expirationTime = cursor.getString(_cursorIndexOfPaExpirationTime);
        }
    }
    if (_cursorIndexOfHookStatus != -1) {
        if (cursor.isNull(_cursorIndexOfHookStatus)) {
          _result.hookStatus = null;
        } else {
          _result.hookStatus = cursor.getString(_cursorIndexOfHookStatus);
        }
    }
    if (_cursorIndexOfCallState != -1) {
        if (cursor.isNull(_cursorIndexOfCallState)) {
          _result.callState = null;
        } else {
          _result.callState = cursor.getString(_cursorIndexOfCallState);
        }
    }
    if (_cursorIndexOfDisplayName != -1) {
        if (cursor.isNull(_cursorIndexOfDisplayName)) {
          _result.displayName = null;
        } else {
          _result.displayName = cursor.getString(_cursorIndexOfDisplayName);
        }
    }
    if (_cursorIndexOfSortName != -1) {
        if (cursor.isNull(_cursorIndexOfSortName)) {
          _result.sortName = null;
        } else {
          _result.sortName = cursor.getString(_cursorIndexOfSortName);
        }
    }
    if (_cursorIndexOfAlternateSortName != -1) {
        if (cursor.isNull(_cursorIndexOfAlternateSortName)) {
          _result.alternate_sortName = null;
        } else {
          _result.alternate_sortName = cursor.getString(_cursorIndexOfAlternateSortName);
        }
    }
    if (_cursorIndexOfIsVirtualUser != -1) {
        final int _tmp_2;
        _tmp_2 = cursor.getInt(_cursorIndexOfIsVirtualUser);
        _result.isVirtualUser = _tmp_2 != 0;
    }
    if (_cursorIndexOfIsCallCenter != -1) {
        final int _tmp_3;
        _tmp_3 = cursor.getInt(_cursorIndexOfIsCallCenter);
        _result.isCallCenter = _tmp_3 != 0;
    }
    if (_cursorIndexOfSource != -1) {
        if (cursor.isNull(_cursorIndexOfSource)) {
          _result.source = null;
        } else {
          _result.source = cursor.getString(_cursorIndexOfSource);
        }
    }
    if (_cursorIndexOfSearchdata != -1) {
        if (cursor.isNull(_cursorIndexOfSearchdata)) {
          _result.searchdata = null;
        } else {
          _result.searchdata = cursor.getString(_cursorIndexOfSearchdata);
        }
    }
    if (_cursorIndexOfFavorite != -1) {
        final int _tmp_4;
        _tmp_4 = cursor.getInt(_cursorIndexOfFavorite);
        _result.favorite = _tmp_4 != 0;
    }
    if (_cursorIndexOfNameLooksLikeAPhoneNumber != -1) {
        final int _tmp_5;
        _tmp_5 = cursor.getInt(_cursorIndexOfNameLooksLikeAPhoneNumber);
        _result.nameLooksLikeAPhoneNumber = _tmp_5 != 0;
    }
    // phone_contact_id is only set when selected; an unselected column leaves the primitive long
    // at the value the constructor gave it.
    if (_cursorIndexOfPhoneContactId != -1) {
        _result.phone_contact_id = cursor.getLong(_cursorIndexOfPhoneContactId);
    }
    // Returns a new object per call, so the list built by the callers holds one independent object
    // per row.
    return _result;
  }
}
