/*
 * Reads and writes the Channel table through the given Room database. Inserts go through one
 * insertion adapter that binds a Channel's getters to the INSERT OR REPLACE placeholders, and they
 * run in a transaction so that a list lands whole or not at all. The three reads bind their
 * arguments into a pooled query and share one helper that maps cursor rows back to Channel objects
 * and frees both the cursor and the query.
 */
package fr.allano.remote.database.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import fr.allano.remote.database.Channel;

import java.util.ArrayList;
import java.util.List;

/**
 * Channel table access, in the shape of Room's generated code.
 */
public final class ChannelDaoImpl implements ChannelDao {
  private final RoomDatabase __db;

  /**
   * Built once in the constructor and reused by every insert call.
   */
  private final EntityInsertionAdapter __insertionAdapterOfChannel;

  public ChannelDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfChannel = new EntityInsertionAdapter<Channel>(__db) {
      @Override
      public String createQuery() {
        // nullif turns id 0 into NULL, so a new channel gets the next AUTOINCREMENT id.
        return "INSERT OR REPLACE INTO `Channel`(`id`,`positionId`,`epgChannelNumber`,`logo`,`name`,`url`,`device`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Channel value) {
        // Bind positions follow the column list in createQuery: id first, then positionId from
        // getNumber, epgChannelNumber, logo, name, url, and device from getBrand.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getNumber());
        stmt.bindLong(3, value.getEpgChannelNumber());
        // Nullable strings are bound as NULL, since bindString does not accept null.
        if (value.getLogoUrl() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getLogoUrl());
        }
        if (value.getName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getName());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getUrl());
        }
        if (value.getBrand() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getBrand());
        }
      }
    };
  }

  @Override
  public void insert(List<Channel> channels) {
    // If insert throws, setTransactionSuccessful is skipped, and endTransaction rolls back every
    // row of the list.
    __db.beginTransaction();
    try {
      __insertionAdapterOfChannel.insert(channels);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Channel> getAllChannels() {
    final String _sql = "SELECT * FROM Channel";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return query(_statement);
  }

  @Override
  public List<Channel> getChannelsByEpgNumber(int epgChannelNumber) {
    final String _sql = "SELECT * FROM Channel WHERE epgChannelNumber = ?";
    // The second argument of acquire is the number of ? placeholders the query has.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, epgChannelNumber);
    return query(_statement);
  }

  @Override
  public List<Channel> getChannelsByDevice(String device) {
    final String _sql = "SELECT * FROM Channel WHERE device = ? ORDER BY positionId";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null device binds NULL, and device = NULL is never true in SQL, so the result is then
    // empty.
    if (device == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, device);
    }
    return query(_statement);
  }

  /**
   * Takes ownership of the statement and releases it, so callers must not use it again.
   */
  private List<Channel> query(RoomSQLiteQuery _statement) {
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfPositionId = _cursor.getColumnIndexOrThrow("positionId");
      final int _cursorIndexOfEpgChannelNumber = _cursor.getColumnIndexOrThrow("epgChannelNumber");
      final int _cursorIndexOfLogo = _cursor.getColumnIndexOrThrow("logo");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      final int _cursorIndexOfDevice = _cursor.getColumnIndexOrThrow("device");
      // An empty result gives an empty list.
      final List<Channel> _result = new ArrayList<Channel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        // The id comes from the row, so a channel read here replaces its own row if it is inserted
        // again.
        final Channel _item = new Channel(
            _cursor.getInt(_cursorIndexOfId),
            _cursor.getInt(_cursorIndexOfPositionId),
            _cursor.getInt(_cursorIndexOfEpgChannelNumber),
            _cursor.getString(_cursorIndexOfLogo),
            _cursor.getString(_cursorIndexOfName),
            _cursor.getString(_cursorIndexOfUrl),
            _cursor.getString(_cursorIndexOfDevice));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
