/*
 * Implements the Epg writes over a RoomDatabase, using one insertion adapter and one shared delete
 * statement, both built once in the constructor. Each public method runs inside its own database
 * transaction.
 */
package fr.allano.remote.database.dao;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import fr.allano.remote.database.DateConverter;
import fr.allano.remote.database.EpgProgram;

import java.util.List;

/**
 * Epg table writes, in the shape of Room's generated code.
 */
public final class EpgDaoImpl implements EpgDao {
  private final RoomDatabase __db;

  private final DateConverter __dateConverter = new DateConverter();

  private final EntityInsertionAdapter __insertionAdapterOfEpgProgram;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public EpgDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEpgProgram = new EntityInsertionAdapter<EpgProgram>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE overwrites a row whose key conflicts, and nullif(?, 0) stores an id of
        // 0 as NULL rather than as the value 0.
        return "INSERT OR REPLACE INTO `Epg`(`id`,`externalId`,`eventId`,`title`,`thumb`,`genre`,`categoryGenre`,`startTime`,`endTime`,`duration`,`channel_id`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EpgProgram value) {
        stmt.bindLong(1, value.getId());
        bindString(stmt, 2, value.getExternalId());
        bindString(stmt, 3, value.getEventId());
        bindString(stmt, 4, value.getTitle());
        bindString(stmt, 5, value.getThumb());
        bindString(stmt, 6, value.getGenre());
        bindString(stmt, 7, value.getCategoryGenre());
        // Start and end times are converted by DateConverter into Long timestamps, and a null
        // result is bound as SQL NULL instead of being unboxed.
        final Long _tmp = __dateConverter.toTimestamp(value.getStartTime());
        if (_tmp == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp);
        }
        final Long _tmp_1 = __dateConverter.toTimestamp(value.getEndTime());
        if (_tmp_1 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, _tmp_1);
        }
        stmt.bindLong(10, value.getDuration());
        stmt.bindLong(11, value.getChannelId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM Epg";
      }
    };
  }

  /**
   * Binds NULL for a null string, since SupportSQLiteStatement.bindString takes no null value.
   */
  private static void bindString(SupportSQLiteStatement stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  @Override
  public void insert(List<EpgProgram> programs) {
    // The whole list is written in one transaction, so rows commit together. If insert throws,
    // setTransactionSuccessful is skipped and endTransaction rolls back every row of that list.
    __db.beginTransaction();
    try {
      __insertionAdapterOfEpgProgram.insert(programs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The shared statement is acquired before the transaction and released in finally, after
    // endTransaction, so it is handed back even when the delete fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }
}
