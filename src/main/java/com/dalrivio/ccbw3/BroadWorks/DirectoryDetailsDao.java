/*
 * Room data-access interface for the enterprise_directory table of DirectoryDetails rows, which
 * are grouped by source and looked up by userId. Writes are either whole-entity inserts, deletes
 * and updates, or targeted UPDATE statements that change one group of columns for one userId:
 * favorite, hook status, call state, DND or presence. Reads return plain lists or single values
 * for synchronous callers, and LiveData for observers. The raw-query methods run SQL built at
 * runtime, and they still declare DirectoryDetails as observed.
 */
package com.dalrivio.ccbw3.BroadWorks;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.RawQuery;
import androidx.room.Update;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.List;

@SuppressWarnings("unused")
@Dao
public interface DirectoryDetailsDao {

    @Insert
    void insert(DirectoryDetails... details);

    @Delete
    void delete(DirectoryDetails details);

    @Query("DELETE FROM enterprise_directory")
    void clear();

    /**
     * Deletes the rows of one source but keeps any row in it whose userId equals the given one;
     * rows of other sources are untouched.
     */
    @Query("DELETE FROM enterprise_directory WHERE source=:source AND userId!=:userId")
    void clearAllExceptSelf(final String source, final String userId);

    /**
     * The inverse of clear(source): only rows of the given source survive.
     */
    @Query("DELETE FROM enterprise_directory WHERE source!=:source")
    void clearAllExcept(final String source);

    @Query("DELETE FROM enterprise_directory WHERE source=:source")
    void clear(final String source);

    @Query("SELECT * FROM enterprise_directory")
    List<DirectoryDetails> getAll();

    @RawQuery(observedEntities = DirectoryDetails.class)
    List<DirectoryDetails> filterUsersAsList(SupportSQLiteQuery query);

    /**
     * Because observedEntities names DirectoryDetails, Room re-runs this runtime SQL and emits a
     * new list whenever enterprise_directory changes.
     */
    @RawQuery(observedEntities = DirectoryDetails.class)
    LiveData<List<DirectoryDetails>> filterUsersAsLiveData(SupportSQLiteQuery query);

    // The search is a where clause, not a value: DirectoryDetailsDao_Impl runs it as part of the SQL.
    List<DirectoryDetails> filterUsersAsList(String search);

    LiveData<List<DirectoryDetails>> filterUsersAsLiveData(String search);

    /**
     * Rows whose firstName equals lastName are skipped; a NULL in either column makes the
     * comparison NULL in SQL, so those rows drop out as well.
     */
    @Query("select * from enterprise_directory WHERE  (firstName!=lastName)")
    List<DirectoryDetails> fetchAllUsersAsList();

    @Query("select * from enterprise_directory WHERE source = 'enterpriseDirectory' and (firstName!=lastName) ORDER BY firstName,lastName")
    LiveData<List<DirectoryDetails>> fetchAllUsersAsLiveData();

    @Query("SELECT * FROM enterprise_directory WHERE userId = :userId LIMIT 1")
    DirectoryDetails getDetailsFor(final String userId);

    /**
     * Substring match on number or mobile, exact match on extension. For example, "1234" matches a
     * number "+15551234". An empty phoneNumber gives the pattern '%%', which matches any non-null
     * number. With LIMIT 1 and no ORDER BY, SQLite decides which matching row comes back.
     */
    @Query("SELECT * from enterprise_directory WHERE number like '%' || :phoneNumber || '%' OR additionalDetails_mobile like '%' || :phoneNumber || '%' OR extension=:phoneNumber  LIMIT 1")
    DirectoryDetails getDetailsForUserMatching(final String phoneNumber);

    /**
     * COLLATE NOCASE makes the userId comparison ignore ASCII case; Room returns the first
     * matching row's value, or null if none match.
     */
    @Query("SELECT displayName FROM enterprise_directory WHERE userId = :userId COLLATE NOCASE")
    String getDisplayName(final String userId);

    @Query("SELECT hookStatus FROM enterprise_directory WHERE userId = :userId COLLATE NOCASE")
    String getHookStatus(final String userId);

    /**
     * COUNT(userId) skips rows with a NULL userId, whereas countUsers(source) uses COUNT(*) and
     * counts every row of that source.
     */
    @Query("SELECT COUNT(userId) FROM enterprise_directory")
    int countUsers();

    @Query("SELECT COUNT(*) from enterprise_directory WHERE source=:source")
    int countUsers(final String source);

    @Query("SELECT COUNT(userId) FROM enterprise_directory WHERE favorite = 1")
    int countFavorites();

    @Query("UPDATE enterprise_directory SET isVirtualUser=:virtual WHERE userId=:userId")
    void updateIsVirtual(final String userId, boolean virtual);

    @Query("UPDATE enterprise_directory SET dnd=:state WHERE userId=:userId")
    void updateDND(final String userId, boolean state);

    @Query("select * from enterprise_directory WHERE favorite=1 and isVirtualUser=0 and source='Enterprise'")
    List<DirectoryDetails> getFavorites();

    @Query("UPDATE enterprise_directory SET favorite = :favorite WHERE userId = :userId")
    void updateFavorite(final String userId, final boolean favorite);

    @Update
    void updateHookStatus(DirectoryDetails details);

    @Query("UPDATE enterprise_directory SET hookStatus = :hookStatus WHERE userId = :userId")
    void updateHookStatus(final String userId, final String hookStatus);

    @Query("UPDATE enterprise_directory SET callState = :callState WHERE userId = :userId")
    void updateCallState(final String userId, final String callState);

    @Insert
    void insertAll(List<DirectoryDetails>  details);

    @Query(value = "UPDATE enterprise_directory SET pa_active=:active, pa_presence=:presence, pa_expirationTime=:expirationTime WHERE userId=:userId")
    void updatePresence(final String userId, final boolean active, final String presence, final String expirationTime);

    @Query(value = "UPDATE enterprise_directory SET pa_active=:active WHERE userId=:userId")
    void updatePresence(final String userId, final boolean active);

    /**
     * Resets the live state of every row at once; the int result is the number of rows changed.
     * The expiration time is set to an empty string, while presence and hookStatus are set to
     * NULL.
     */
    @Query(value = "UPDATE enterprise_directory SET hookStatus=null,  pa_active=0,  dnd=0, pa_expirationTime='', pa_presence=null")
    int clearAllHookStatusAndPresence();

}
