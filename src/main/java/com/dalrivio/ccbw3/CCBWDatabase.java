package com.dalrivio.ccbw3;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.dalrivio.ccbw3.BroadWorks.DirectoryDetailsDao;

/**
 * The app's Room database: one table, enterprise_directory, holding every contact source
 * (enterprise, personal, group common and phone). Callers query it from the main thread too.
 */
public abstract class CCBWDatabase extends RoomDatabase {
    private static CCBWDatabase mInstance = null;

    public abstract DirectoryDetailsDao detailsDao();

    public static synchronized CCBWDatabase getInstance(Context context) {
        if (mInstance == null) {
            mInstance = Room.databaseBuilder(context.getApplicationContext(), CCBWDatabase.class, "ccbw3.db")
                    .allowMainThreadQueries()
                    .build();
        }
        return mInstance;
    }
}
