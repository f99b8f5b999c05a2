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

    @Query("DELETE FROM enterprise_directory WHERE userId <> :selfId")
    void clearAllExceptSelf(final String selfId);

    @Query("DELETE FROM enterprise_directory WHERE userId <> :userId")
    void clearAllExcept(final String userId);

    @Query("DELETE FROM enterprise_directory WHERE userId = :userId")
    void clear(final String userId);

    @RawQuery(observedEntities = DirectoryDetails.class)
    List<DirectoryDetails> filterUsersAsList(SupportSQLiteQuery query);

    @RawQuery(observedEntities = DirectoryDetails.class)
    LiveData<List<DirectoryDetails>> filterUsersAsLiveData(SupportSQLiteQuery query);

    @Query("SELECT * from enterprise_directory WHERE :where ORDER BY sortName COLLATE NOCASE ASC")
    List<DirectoryDetails> filterUsersAsList(String where);

    @Query("SELECT * from enterprise_directory WHERE :where ORDER BY sortName COLLATE NOCASE ASC")
    LiveData<List<DirectoryDetails>> filterUsersAsLiveData(String where);

    @Query("SELECT * from enterprise_directory ORDER BY sortName COLLATE NOCASE ASC")
    List<DirectoryDetails> fetchAllUsersAsList();

    @Query("SELECT * from enterprise_directory ORDER BY sortName COLLATE NOCASE ASC")
    LiveData<List<DirectoryDetails>> fetchAllUsersAsLiveData();

    @Query("SELECT * FROM enterprise_directory WHERE userId = :userId LIMIT 1")
    DirectoryDetails getDetailsFor(final String userId);

    @Query("SELECT * FROM enterprise_directory WHERE sequenceId = (SELECT MIN(sequenceId) FROM enterprise_directory WHERE((userId = :userId) COLLATE NOCASE)) LIMIT 1")
    DirectoryDetails getDetailsForUserMatching(final String userId);

    @Query("SELECT displayName FROM enterprise_directory WHERE((userId = :userId) COLLATE NOCASE)")
    String getDisplayName(final String userId);

    @Query("SELECT hookStatus FROM enterprise_directory WHERE((userId = :userId) COLLATE NOCASE)")
    String getHookStatus(final String userId);

    @Query("SELECT COUNT(userId) FROM enterprise_directory")
    int countUsers();

    @Query("SELECT COUNT(userId) FROM enterprise_directory WHERE :where")
    int countUsers(final String where);

    @Query("SELECT COUNT(userId) FROM enterprise_directory WHERE favorite = 1")
    int countFavorites();

    @Query("UPDATE enterprise_directory SET isVirtual = :isVirtual WHERE userId = :userId")
    void updateIsVirtual(final String userId, boolean isVirtual);

    @Query("UPDATE enterprise_directory SET enableCallBlocking = :enabled WHERE userId = :userId")
    void updateDND(final String userId, boolean enabled);

    @Query("SELECT * from enterprise_directory WHERE favorite > 0 ORDER BY sortName COLLATE NOCASE ASC")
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

    @Query(value = "UPDATE enterprise_directory SET presence = :presence, isActive = :active, isDND = 1 WHERE userId = :userId COLLATE NOCASE")
    void updatePresence(final String userId, final boolean active, final String presence, final String expirationTime);

    @Query(value = "UPDATE enterprise_directory SET isActive = :active WHERE userId = :userId COLLATE NOCASE")
    void updatePresence(final String userId, final boolean active);

    @Query(value = "UPDATE enterprise_directory SET hookStatus = '', callState = '', isActive = 0, presence = ''")
    int clearAllHookStatusAndPresence();

}
