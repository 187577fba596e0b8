/*
 * Builds and opens the app's SQLite database through Room, with three tables: `Application`,
 * `Channel`, and `Epg`, whose rows point to a channel. `createOpenHelper` wraps a delegate that
 * creates, drops, opens and checks the schema, then hands it to the configured SQLite helper
 * factory. On open, foreign keys are switched on and invalidation tracking starts before any
 * registered callbacks run. Each DAO accessor builds its instance once and shares it across
 * threads, and `clearAllTables` empties every table in one transaction.
 */
package fr.allano.remote.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import fr.allano.remote.database.dao.ApplicationDao;
import fr.allano.remote.database.dao.ApplicationDaoImpl;
import fr.allano.remote.database.dao.ChannelDao;
import fr.allano.remote.database.dao.ChannelDaoImpl;
import fr.allano.remote.database.dao.EpgChannelDao;
import fr.allano.remote.database.dao.EpgChannelDaoImpl;
import fr.allano.remote.database.dao.EpgDao;
import fr.allano.remote.database.dao.EpgDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public final class RemoteDatabase_Impl extends RemoteDatabase {
  /**
   * Each DAO field is volatile so the unlocked first read in its accessor sees a fully built
   * object; it stays null until that DAO is first requested.
   */
  private volatile ChannelDao channelDao;

  private volatile EpgDao epgDao;

  private volatile EpgChannelDao epgChannelDao;

  private volatile ApplicationDao applicationDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate carries schema version 45, and RoomOpenHelper checks the two hash strings
    // passed after it against the one stored in room_master_table when deciding whether the
    // existing file matches.
    final RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(45) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Runs only when the database file is first created, so changing a column here also needs
        // a migration and matching edits in validateMigration below.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Application` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `appName` TEXT, `packageName` TEXT, `component` TEXT, `data` TEXT, `action` TEXT, `logoUrl` TEXT, `description` TEXT, `descriptionEn` TEXT, `suggestion` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Channel` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `positionId` INTEGER NOT NULL, `epgChannelNumber` INTEGER NOT NULL, `logo` TEXT, `name` TEXT, `url` TEXT, `device` TEXT)");
        // Deleting a `Channel` row cascades to its `Epg` rows, but only on connections where
        // onOpen has enabled foreign keys.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Epg` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `externalId` TEXT, `eventId` TEXT, `title` TEXT, `thumb` TEXT, `genre` TEXT, `categoryGenre` TEXT, `startTime` INTEGER, `endTime` INTEGER, `duration` INTEGER NOT NULL, `channel_id` INTEGER NOT NULL, FOREIGN KEY(`channel_id`) REFERENCES `Channel`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Unlike the tables, this has no IF NOT EXISTS, so it depends on createAllTables running
        // only on an empty database; validateMigration expects this exact index name.
        _db.execSQL("CREATE  INDEX `index_Epg_channel_id` ON `Epg` (`channel_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id 42 keeps room_master_table at a single row holding the
        // current hash.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"935bd6a4cfb3d828205b8e483d295f72\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the three entity tables are dropped; room_master_table is left for createAllTables
        // to overwrite.
        _db.execSQL("DROP TABLE IF EXISTS `Application`");
        _db.execSQL("DROP TABLE IF EXISTS `Channel`");
        _db.execSQL("DROP TABLE IF EXISTS `Epg`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // The callback list may be null when none were registered, hence the guard before the
        // indexed loop.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set first so the invalidation tracker and user callbacks see the opened
        // database.
        mDatabase = _db;
        // SQLite leaves foreign key enforcement off per connection by default, so without this the
        // `Epg` cascade would never fire.
        _db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Rebuilds the expected schema table by table and compares it with TableInfo.read of the
        // real file; each Column takes name, type, not-null flag and primary key position, which
        // is 1 for id and 0 elsewhere.
        final HashMap<String, TableInfo.Column> _columnsApplication = new HashMap<String, TableInfo.Column>(10);
        _columnsApplication.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsApplication.put("appName", new TableInfo.Column("appName", "TEXT", false, 0));
        _columnsApplication.put("packageName", new TableInfo.Column("packageName", "TEXT", false, 0));
        _columnsApplication.put("component", new TableInfo.Column("component", "TEXT", false, 0));
        _columnsApplication.put("data", new TableInfo.Column("data", "TEXT", false, 0));
        _columnsApplication.put("action", new TableInfo.Column("action", "TEXT", false, 0));
        _columnsApplication.put("logoUrl", new TableInfo.Column("logoUrl", "TEXT", false, 0));
        _columnsApplication.put("description", new TableInfo.Column("description", "TEXT", false, 0));
        _columnsApplication.put("descriptionEn", new TableInfo.Column("descriptionEn", "TEXT", false, 0));
        _columnsApplication.put("suggestion", new TableInfo.Column("suggestion", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysApplication = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesApplication = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoApplication = new TableInfo("Application", _columnsApplication, _foreignKeysApplication, _indicesApplication);
        final TableInfo _existingApplication = TableInfo.read(_db, "Application");
        if (! _infoApplication.equals(_existingApplication)) {
          throw new IllegalStateException("Migration didn't properly handle Application(fr.allano.remote.database.Application).\n"
                  + " Expected:\n" + _infoApplication + "\n"
                  + " Found:\n" + _existingApplication);
        }
        // `Channel` is expected to have no foreign keys and no indices, so any extra index in the
        // real file fails the comparison.
        final HashMap<String, TableInfo.Column> _columnsChannel = new HashMap<String, TableInfo.Column>(7);
        _columnsChannel.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsChannel.put("positionId", new TableInfo.Column("positionId", "INTEGER", true, 0));
        _columnsChannel.put("epgChannelNumber", new TableInfo.Column("epgChannelNumber", "INTEGER", true, 0));
        _columnsChannel.put("logo", new TableInfo.Column("logo", "TEXT", false, 0));
        _columnsChannel.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsChannel.put("url", new TableInfo.Column("url", "TEXT", false, 0));
        _columnsChannel.put("device", new TableInfo.Column("device", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChannel = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChannel = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChannel = new TableInfo("Channel", _columnsChannel, _foreignKeysChannel, _indicesChannel);
        final TableInfo _existingChannel = TableInfo.read(_db, "Channel");
        if (! _infoChannel.equals(_existingChannel)) {
          throw new IllegalStateException("Migration didn't properly handle Channel(fr.allano.remote.database.Channel).\n"
                  + " Expected:\n" + _infoChannel + "\n"
                  + " Found:\n" + _existingChannel);
        }
        final HashMap<String, TableInfo.Column> _columnsEpg = new HashMap<String, TableInfo.Column>(11);
        _columnsEpg.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsEpg.put("externalId", new TableInfo.Column("externalId", "TEXT", false, 0));
        _columnsEpg.put("eventId", new TableInfo.Column("eventId", "TEXT", false, 0));
        _columnsEpg.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        _columnsEpg.put("thumb", new TableInfo.Column("thumb", "TEXT", false, 0));
        _columnsEpg.put("genre", new TableInfo.Column("genre", "TEXT", false, 0));
        _columnsEpg.put("categoryGenre", new TableInfo.Column("categoryGenre", "TEXT", false, 0));
        _columnsEpg.put("startTime", new TableInfo.Column("startTime", "INTEGER", false, 0));
        _columnsEpg.put("endTime", new TableInfo.Column("endTime", "INTEGER", false, 0));
        _columnsEpg.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0));
        _columnsEpg.put("channel_id", new TableInfo.Column("channel_id", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEpg = new HashSet<TableInfo.ForeignKey>(1);
        // Arguments are the referenced table, ON DELETE action, ON UPDATE action, local columns
        // and referenced columns; they must mirror the CREATE TABLE clause exactly.
        _foreignKeysEpg.add(new TableInfo.ForeignKey("Channel", "CASCADE", "NO ACTION", Arrays.asList("channel_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesEpg = new HashSet<TableInfo.Index>(1);
        // The false marks the index as non-unique, matching the plain CREATE INDEX above.
        _indicesEpg.add(new TableInfo.Index("index_Epg_channel_id", false, Arrays.asList("channel_id")));
        final TableInfo _infoEpg = new TableInfo("Epg", _columnsEpg, _foreignKeysEpg, _indicesEpg);
        final TableInfo _existingEpg = TableInfo.read(_db, "Epg");
        if (! _infoEpg.equals(_existingEpg)) {
          throw new IllegalStateException("Migration didn't properly handle Epg(fr.allano.remote.database.EpgProgram).\n"
                  + " Expected:\n" + _infoEpg + "\n"
                  + " Found:\n" + _existingEpg);
        }
      }
    }, "935bd6a4cfb3d828205b8e483d295f72", "ff9bae5f1c2dd341c19f36bd8f155933");
    // The helper is registered as the callback, so the SQLite layer calls back into it to create,
    // upgrade or open the file.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
            .name(configuration.name)
            .callback(openHelper)
            .build();
    // The factory supplied in the configuration builds the helper; the database itself is opened
    // later on first access.
    final SupportSQLiteOpenHelper _db = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _db;
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread, since three full-table deletes can block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Epg rows reference Channel rows, so the check waits for the end of the transaction.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      // Deleting `Channel` already cascades to `Epg`; the later `Epg` delete clears whatever rows
      // remain.
      _db.execSQL("DELETE FROM `Application`");
      _db.execSQL("DELETE FROM `Channel`");
      _db.execSQL("DELETE FROM `Epg`");
      super.setTransactionSuccessful();
    } finally {
      // If any delete throws, setTransactionSuccessful is skipped and endTransaction rolls the
      // whole clear back.
      super.endTransaction();
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // These names must match the table names exactly; writes to them notify observers registered
    // through the tracker.
    return new InvalidationTracker(this, "Application","Channel","Epg");
  }

  @Override
  public ChannelDao channelDao() {
    // Fast path reads the volatile field without locking; the second null check inside the lock
    // stops two racing threads from each creating a DAO.
    if (channelDao != null) {
      return channelDao;
    } else {
      synchronized(this) {
        if(channelDao == null) {
          channelDao = new ChannelDaoImpl(this);
        }
        return channelDao;
      }
    }
  }

  @Override
  public EpgDao epgDao() {
    // Same lazy, locked creation as channelDao, keyed on this database object.
    if (epgDao != null) {
      return epgDao;
    } else {
      synchronized(this) {
        if(epgDao == null) {
          epgDao = new EpgDaoImpl(this);
        }
        return epgDao;
      }
    }
  }

  @Override
  public EpgChannelDao epgChannelDao() {
    // Same pattern; the lock is the database instance, shared with the other accessors.
    if (epgChannelDao != null) {
      return epgChannelDao;
    } else {
      synchronized(this) {
        if(epgChannelDao == null) {
          epgChannelDao = new EpgChannelDaoImpl(this);
        }
        return epgChannelDao;
      }
    }
  }

  @Override
  public ApplicationDao applicationDao() {
    // Same pattern, so every accessor returns one DAO per database instance.
    if (applicationDao != null) {
      return applicationDao;
    } else {
      synchronized(this) {
        if(applicationDao == null) {
          applicationDao = new ApplicationDaoImpl(this);
        }
        return applicationDao;
      }
    }
  }
}
