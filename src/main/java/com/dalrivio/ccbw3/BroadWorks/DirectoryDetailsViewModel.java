/*
 * AndroidViewModel that exposes directory rows from the shared CCBWDatabase as LiveData. The
 * constructor starts with the default list: source 'enterpriseDirectory', sorted by name. Each
 * filtered request replaces the held LiveData with a raw-query result, so later
 * getEnterpriseDirectory() and size() calls follow the most recent filter.
 */
package com.dalrivio.ccbw3.BroadWorks;

import android.app.Application;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.sqlite.db.SimpleSQLiteQuery;

import com.dalrivio.ccbw3.CCBWDatabase;

import java.util.List;

public class DirectoryDetailsViewModel extends AndroidViewModel {

    private static final String TAG = "ccbw3." + DirectoryDetailsViewModel.class.getSimpleName();

    public interface IdCallback {
        void onUserUpdated(final String id);
    }

    private CCBWDatabase mDB;
    private IdCallback mCallback;
    private LiveData<List<DirectoryDetails>> enterpriseDirectory;

    public DirectoryDetailsViewModel(final Application application) {
        super(application);
        Log.d(TAG, "init()");
        mDB = CCBWDatabase.getInstance(application.getApplicationContext());
        enterpriseDirectory = mDB.detailsDao().fetchAllUsersAsLiveData();
    }

    public LiveData<List<DirectoryDetails>> getEnterpriseDirectory(final String filter, final String byFirstnameLastname) {

        // filter is inserted as the whole WHERE condition, so it must be a complete SQL boolean
        // expression. The ESCAPE makes '_' literal, so last names starting with an underscore are
        // dropped. Only the exact string "Firstname, LastName" sorts by sortName; any other value
        // sorts by alternate_SortName.
        String sql = "SELECT * from enterprise_directory"
                + " WHERE " + filter
                + " AND (lastName is null OR lastName NOT LIKE '\\_%' ESCAPE '\\')" // Not all users contain the lastname field.
                + " AND ( nameLooksLikeAPhoneNumber=0 ) "
                + "  ORDER BY "
                + ("Firstname, LastName".equals(byFirstnameLastname)
                ? "sortName"
                : "alternate_SortName")
                + " COLLATE NOCASE ASC";
        Log.d(TAG, "getEnterpriseDirectory(" + filter + ") -> " + sql);
        // If building the query throws, the error is logged and the previously held LiveData is
        // returned unchanged. SQLiteException extends SQLException, so it must be caught first.
        try {
            enterpriseDirectory = mDB.detailsDao().filterUsersAsLiveData(new SimpleSQLiteQuery(sql, null));
        }
        catch (SQLiteException ex) {
            Log.e(TAG, "getEnterpriseDirectory(" + filter + ") -> SQLiteException: " + ex.getMessage());
        }
        catch(SQLException ex) {
            Log.e(TAG, "getEnterpriseDirectory(" + filter + ") -> SQLException: " + ex.getMessage());
        }
        return enterpriseDirectory;
    }

    public LiveData<List<DirectoryDetails>> getEnterpriseDirectory(final String filter) {
        return getEnterpriseDirectory(filter, "Firstname, LastName");
    }

    /**
     * Reads the latest emitted list. It returns 0 until Room has delivered a value, which happens
     * asynchronously once the LiveData is observed.
     */
    public int size() {
        if (enterpriseDirectory != null && enterpriseDirectory.getValue() != null) {
            return enterpriseDirectory.getValue().size();
        }
        return 0;
    }

    public LiveData<List<DirectoryDetails>> getEnterpriseDirectory() {
        Log.d(TAG, "getEnterpriseDirectory()");
        return enterpriseDirectory;
    }
}
