/*
 * Provides one shared Room database that exposes four DAOs for channels, program guide channels,
 * program guide data and applications. Room generates the concrete subclass behind the abstract
 * DAO accessors.
 */
package fr.allano.remote.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import fr.allano.remote.database.dao.ApplicationDao;
import fr.allano.remote.database.dao.ChannelDao;
import fr.allano.remote.database.dao.EpgChannelDao;
import fr.allano.remote.database.dao.EpgDao;

public abstract class RemoteDatabase extends RoomDatabase {

  public abstract ChannelDao channelDao();

  public abstract EpgChannelDao epgChannelDao();

  public abstract EpgDao epgDao();

  public abstract ApplicationDao applicationDao();

  private static volatile RemoteDatabase instance;

  public static synchronized RemoteDatabase getInstance(Context context) {
    if (instance == null) {
      synchronized (RemoteDatabase.class) {
        // The application context is used, so the shared instance does not hold on to an activity.
        instance = buildDatabase(context.getApplicationContext());
      }
    }
    return instance;
  }

  private static RemoteDatabase buildDatabase(final Context appContext) {
    // On a schema version change the database is dropped and rebuilt, so stored rows are lost
    // rather than migrated.
    return Room.databaseBuilder(appContext, RemoteDatabase.class, "RemoteAndroidTVDb").fallbackToDestructiveMigration().build();
  }
}
