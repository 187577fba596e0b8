/*
 * Runs fixed SQL over the join of the epg and channel tables and turns each result row into a new
 * EpgChannel. Every method follows the same path. It builds or takes its SQL, acquires a
 * RoomSQLiteQuery sized to the placeholders, and converts any Date arguments through the shared
 * DateConverter. It then binds each argument by index, runs the query, resolves column indices by
 * name, and copies every column of every row into an item. A finally block closes the cursor and
 * then releases the statement. The methods differ only in their WHERE filters and in whether they
 * group by epgChannelNumber.
 */
package fr.allano.remote.database.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.StringUtil;

import fr.allano.remote.database.DateConverter;
import fr.allano.remote.database.EpgChannel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reads joined epg and channel rows into EpgChannel objects. Each method binds its arguments in
 * placeholder order, maps every column of every row, and then frees the cursor and statement.
 */
public final class EpgChannelDaoImpl implements EpgChannelDao {
  /**
   * All queries in this class run through this database.
   */
  private final RoomDatabase database;

  /**
   * Turns Date arguments into the numbers bound to startTime and endTime, and turns the stored
   * numbers back into Dates for each row.
   */
  private final DateConverter dateConverter = new DateConverter();

  /**
   * The database is only stored here. Each query method later hands its bound statement to
   * database.query, so every method reads from this one database.
   */
  public EpgChannelDaoImpl(RoomDatabase database) {
    this.database = database;
  }

  /**
   * Returns at most one row per epgChannelNumber for the given position and device, starting at or
   * after startTime. The list is ordered by positionId.
   */
  @Override
  public List<EpgChannel> getEpgChannelsForNumber(int number, String device, Date startTime) {
    // The inner query keeps only rows for this position that start at or after startTime. The
    // outer GROUP BY then reduces them to one row per epgChannelNumber. The final ORDER BY
    // positionId sets the list order; the inner ORDER BY startTime DESC does not set it.
    final String _sql = "SELECT DISTINCT * FROM (SELECT epg.*, channel.* FROM epg INNER JOIN channel ON channel_id = channel.id WHERE startTime>=? AND positionId=? AND device=? ORDER BY startTime DESC) AS T GROUP BY epgChannelNumber ORDER BY positionId";
    // The count passed to acquire must equal the number of '?' placeholders in _sql. Bind indices
    // start at 1 and follow the order of the placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    // The first '?' in _sql belongs to startTime>=?, so the converted start time must be bound at
    // index 1. The same converter turns stored numbers back into Dates in the loop below.
    final Long _tmp = dateConverter.toTimestamp(startTime);
    // When the converter gives null, the placeholder is bound as SQL NULL. Any comparison with
    // NULL is never true, so the query then returns an empty list.
    if (_tmp == null) {
      _statement.bindNull(1);
    } else {
      // Reached only when _tmp is not null, so unboxing the Long into bindLong cannot throw here.
      _statement.bindLong(1, _tmp);
    }
    // number is compared with positionId here, while getNextEpgChannelsForNumber compares its
    // number with epgChannelNumber. Callers must pass the value that matches the column each
    // method filters on.
    _statement.bindLong(2, number);
    // device=NULL is never true in SQL, so a null device yields an empty list rather than rows for
    // all devices.
    if (device == null) {
      _statement.bindNull(3);
    } else {
      // device is bound as text, so the match is exact and case sensitive under SQLite's default
      // text comparison.
      _statement.bindString(3, device);
    }
    // The query runs on the calling thread, and Room by default rejects such calls from the main
    // thread. The returned cursor starts before the first row, which is why the loop advances with
    // moveToNext before reading anything.
    final Cursor _cursor = database.query(_statement);
    try {
      // getColumnIndexOrThrow throws IllegalArgumentException if a column is absent from the
      // joined result. Renaming a column in either table therefore breaks every method in this
      // class at this point.
      final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
      final int _cursorIndexOfEventId = _cursor.getColumnIndexOrThrow("eventId");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfThumb = _cursor.getColumnIndexOrThrow("thumb");
      final int _cursorIndexOfGenre = _cursor.getColumnIndexOrThrow("genre");
      final int _cursorIndexOfCategoryGenre = _cursor.getColumnIndexOrThrow("categoryGenre");
      final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("startTime");
      final int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("endTime");
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
      // Rows for any other position are filtered out by the WHERE clause, so every item returned
      // by this method carries positionId equal to number.
      final int _cursorIndexOfPositionId = _cursor.getColumnIndexOrThrow("positionId");
      // epgChannelNumber is the column the outer GROUP BY collapses on. Example: three matching
      // rows with epgChannelNumber 5 and two with 7 come back as two items. With no aggregate in
      // the query, the other columns in each group come from whichever row SQLite picks.
      final int _cursorIndexOfEpgChannelNumber = _cursor.getColumnIndexOrThrow("epgChannelNumber");
      final int _cursorIndexOfLogo = _cursor.getColumnIndexOrThrow("logo");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      // The list is sized to the row count so it does not grow while the loop adds one item per
      // row.
      final List<EpgChannel> _result = new ArrayList<EpgChannel>(_cursor.getCount());
      // moveToNext returns false once it is past the last row. An empty result therefore skips the
      // loop and returns an empty list, never null.
      while(_cursor.moveToNext()) {
        final EpgChannel _item;
        // A fresh EpgChannel is built for every row and none is reused, so each list entry is a
        // separate object that callers can change without affecting the others.
        _item = new EpgChannel();
        final String _tmpExternalId;
        // Reads go through the indices resolved before the loop, so the lookup by column name
        // happens once per query, not once per row.
        _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
        _item.setExternalId(_tmpExternalId);
        final String _tmpEventId;
        _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
        _item.setEventId(_tmpEventId);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _item.setTitle(_tmpTitle);
        final String _tmpThumb;
        _tmpThumb = _cursor.getString(_cursorIndexOfThumb);
        _item.setThumb(_tmpThumb);
        final String _tmpGenre;
        _tmpGenre = _cursor.getString(_cursorIndexOfGenre);
        _item.setGenre(_tmpGenre);
        final String _tmpCategoryGenre;
        _tmpCategoryGenre = _cursor.getString(_cursorIndexOfCategoryGenre);
        _item.setCategoryGenre(_tmpCategoryGenre);
        final Date _tmpStartTime;
        final Long _tmp_1;
        // isNull is checked before getLong so that a NULL start time reaches the converter as null
        // instead of as a number.
        if (_cursor.isNull(_cursorIndexOfStartTime)) {
          _tmp_1 = null;
        } else {
          // getLong is reached only for a non-NULL value, so the boxed Long here always holds a
          // real stored number.
          _tmp_1 = _cursor.getLong(_cursorIndexOfStartTime);
        }
        // What toDate returns for null depends on DateConverter. Whatever it is becomes the item's
        // start time unchanged.
        _tmpStartTime = dateConverter.toDate(_tmp_1);
        _item.setStartTime(_tmpStartTime);
        final Date _tmpEndTime;
        final Long _tmp_2;
        // End time uses the same NULL-then-convert pattern as start time, with its own temporary
        // so that the two values stay independent.
        if (_cursor.isNull(_cursorIndexOfEndTime)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfEndTime);
        }
        _tmpEndTime = dateConverter.toDate(_tmp_2);
        _item.setEndTime(_tmpEndTime);
        final long _tmpDuration;
        // duration, positionId and epgChannelNumber are read as primitives with no null check, so
        // a NULL in those columns cannot become null on the item.
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        // duration is copied as read, and no check against startTime or endTime is made here.
        _item.setDuration(_tmpDuration);
        final int _tmpPositionId;
        _tmpPositionId = _cursor.getInt(_cursorIndexOfPositionId);
        _item.setPositionId(_tmpPositionId);
        final int _tmpEpgChannelNumber;
        _tmpEpgChannelNumber = _cursor.getInt(_cursorIndexOfEpgChannelNumber);
        _item.setEpgChannelNumber(_tmpEpgChannelNumber);
        final String _tmpLogo;
        _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
        _item.setLogo(_tmpLogo);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        _item.setUrl(_tmpUrl);
        // Items are appended in cursor order, so the list keeps exactly the order the SQL
        // produced.
        _result.add(_item);
      }
      // Returning from inside try still runs the finally block before the caller receives the
      // list.
      return _result;
    } finally {
      // Closing the cursor comes first and still runs when getColumnIndexOrThrow or a setter
      // throws, so an exception never leaves the cursor open.
      _cursor.close();
      // release hands the RoomSQLiteQuery back to Room's shared pool, so _statement must not be
      // touched after this call.
      _statement.release();
    }
  }

  /**
   * Returns rows for the given position and device whose programs cover the whole window from..to,
   * grouped by epgChannelNumber.
   */
  @Override
  public List<EpgChannel> getEpgChannelsForNumberInRange(int number, String device, Date from,
      Date to) {
    // The two bounds check opposite ends, so a row matches only when its program covers the whole
    // window from..to. Example: from=1000 and to=1200 match a row running 900–1300, but not one
    // running 1100–1300, which starts after from.
    final String _sql = "SELECT epg.*, channel.* FROM epg INNER JOIN channel ON channel_id = channel.id WHERE startTime<=? AND endTime>=? AND positionId=? AND device=? GROUP BY epgChannelNumber";
    // Four placeholders are bound below in SQL order: from, to, number and device at indices 1 to
    // 4.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    // from is bound to startTime<=?. Binding it to the endTime test instead would turn the cover
    // test into an overlap test, and a program running 1100–1300 would then match the window
    // 1000..1200.
    final Long _tmp = dateConverter.toTimestamp(from);
    if (_tmp == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindLong(1, _tmp);
    }
    // Nothing checks that from comes before to. With from=1200 and to=1000 the tests become
    // startTime<=1200 and endTime>=1000. Any program overlapping 1000..1200, such as one running
    // 1100–1150, then passes.
    final Long _tmp_1 = dateConverter.toTimestamp(to);
    if (_tmp_1 == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindLong(2, _tmp_1);
    }
    // As in getEpgChannelsForNumber, number is compared with positionId, not with
    // epgChannelNumber.
    _statement.bindLong(3, number);
    if (device == null) {
      _statement.bindNull(4);
    } else {
      _statement.bindString(4, device);
    }
    // Both time bounds, the position and the device are already bound, so the statement is
    // complete before it runs.
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
      final int _cursorIndexOfEventId = _cursor.getColumnIndexOrThrow("eventId");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfThumb = _cursor.getColumnIndexOrThrow("thumb");
      final int _cursorIndexOfGenre = _cursor.getColumnIndexOrThrow("genre");
      final int _cursorIndexOfCategoryGenre = _cursor.getColumnIndexOrThrow("categoryGenre");
      final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("startTime");
      final int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("endTime");
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
      final int _cursorIndexOfPositionId = _cursor.getColumnIndexOrThrow("positionId");
      // The GROUP BY in this query keeps one row per epgChannelNumber. There is no ORDER BY, so
      // the list order is unspecified, and the other columns of each group come from a row SQLite
      // chooses.
      final int _cursorIndexOfEpgChannelNumber = _cursor.getColumnIndexOrThrow("epgChannelNumber");
      final int _cursorIndexOfLogo = _cursor.getColumnIndexOrThrow("logo");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      final List<EpgChannel> _result = new ArrayList<EpgChannel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final EpgChannel _item;
        _item = new EpgChannel();
        final String _tmpExternalId;
        _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
        _item.setExternalId(_tmpExternalId);
        final String _tmpEventId;
        _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
        _item.setEventId(_tmpEventId);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _item.setTitle(_tmpTitle);
        final String _tmpThumb;
        _tmpThumb = _cursor.getString(_cursorIndexOfThumb);
        _item.setThumb(_tmpThumb);
        final String _tmpGenre;
        _tmpGenre = _cursor.getString(_cursorIndexOfGenre);
        _item.setGenre(_tmpGenre);
        final String _tmpCategoryGenre;
        _tmpCategoryGenre = _cursor.getString(_cursorIndexOfCategoryGenre);
        _item.setCategoryGenre(_tmpCategoryGenre);
        final Date _tmpStartTime;
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfStartTime)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfStartTime);
        }
        // A row with NULL startTime cannot pass startTime<=? in this query, so in practice the
        // converter gets a stored number here, not null.
        _tmpStartTime = dateConverter.toDate(_tmp_2);
        _item.setStartTime(_tmpStartTime);
        final Date _tmpEndTime;
        final Long _tmp_3;
        if (_cursor.isNull(_cursorIndexOfEndTime)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getLong(_cursorIndexOfEndTime);
        }
        // In the same way, endTime>=? rejects NULL end times, so each item here gets an end time
        // converted from a stored number.
        _tmpEndTime = dateConverter.toDate(_tmp_3);
        _item.setEndTime(_tmpEndTime);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _item.setDuration(_tmpDuration);
        final int _tmpPositionId;
        _tmpPositionId = _cursor.getInt(_cursorIndexOfPositionId);
        _item.setPositionId(_tmpPositionId);
        final int _tmpEpgChannelNumber;
        _tmpEpgChannelNumber = _cursor.getInt(_cursorIndexOfEpgChannelNumber);
        _item.setEpgChannelNumber(_tmpEpgChannelNumber);
        final String _tmpLogo;
        _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
        _item.setLogo(_tmpLogo);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        _item.setUrl(_tmpUrl);
        _result.add(_item);
      }
      // The list holds at most one item per epgChannelNumber for this position and device.
      return _result;
    } finally {
      // The cursor is closed and the statement released on every path, including a throw while
      // mapping rows.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Same as getEpgChannelsForNumber, but it filters by device and categoryGenre instead of
   * position. The result has one row per epgChannelNumber, ordered by positionId.
   */
  @Override
  public List<EpgChannel> getEpgChannelsForDevice(String device, String category, Date startTime) {
    // categoryGenre must equal category exactly; SQLite's = compares text with case sensitivity by
    // default.
    final String _sql = "SELECT DISTINCT * FROM (SELECT epg.*, channel.* FROM epg INNER JOIN channel ON channel_id = channel.id WHERE startTime>=? AND device=? AND categoryGenre=? ORDER BY startTime DESC) AS T GROUP BY epgChannelNumber ORDER BY positionId";
    // Three placeholders are bound in SQL order: startTime, device and categoryGenre. The
    // parameter order device, category, startTime differs from that order.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    // Index 1 is the start time even though startTime is the method's last parameter.
    final Long _tmp = dateConverter.toTimestamp(startTime);
    if (_tmp == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindLong(1, _tmp);
    }
    if (device == null) {
      _statement.bindNull(2);
    } else {
      // device goes to index 2, ahead of category, to match the order of the tests in the inner
      // WHERE.
      _statement.bindString(2, device);
    }
    // A null category is bound as NULL and matches no categoryGenre, not even rows whose
    // categoryGenre is NULL.
    if (category == null) {
      _statement.bindNull(3);
    } else {
      // The category text is bound as is, with no trimming or case folding, so callers must pass
      // the stored spelling.
      _statement.bindString(3, category);
    }
    // Nothing in the SQL limits the position, so rows from every position of this device can
    // appear, one per epgChannelNumber.
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
      final int _cursorIndexOfEventId = _cursor.getColumnIndexOrThrow("eventId");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfThumb = _cursor.getColumnIndexOrThrow("thumb");
      final int _cursorIndexOfGenre = _cursor.getColumnIndexOrThrow("genre");
      // categoryGenre on each returned item always equals category, because rows with any other
      // value or NULL fail the equality test.
      final int _cursorIndexOfCategoryGenre = _cursor.getColumnIndexOrThrow("categoryGenre");
      final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("startTime");
      final int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("endTime");
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
      final int _cursorIndexOfPositionId = _cursor.getColumnIndexOrThrow("positionId");
      // The grouping key is epgChannelNumber even though the filter is by category. Two positions
      // that share one epgChannelNumber therefore collapse into a single item.
      final int _cursorIndexOfEpgChannelNumber = _cursor.getColumnIndexOrThrow("epgChannelNumber");
      final int _cursorIndexOfLogo = _cursor.getColumnIndexOrThrow("logo");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      final List<EpgChannel> _result = new ArrayList<EpgChannel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final EpgChannel _item;
        _item = new EpgChannel();
        final String _tmpExternalId;
        _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
        _item.setExternalId(_tmpExternalId);
        final String _tmpEventId;
        _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
        _item.setEventId(_tmpEventId);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _item.setTitle(_tmpTitle);
        final String _tmpThumb;
        _tmpThumb = _cursor.getString(_cursorIndexOfThumb);
        _item.setThumb(_tmpThumb);
        final String _tmpGenre;
        _tmpGenre = _cursor.getString(_cursorIndexOfGenre);
        _item.setGenre(_tmpGenre);
        final String _tmpCategoryGenre;
        // The value copied here is the same category the caller passed, since the WHERE clause
        // requires equality.
        _tmpCategoryGenre = _cursor.getString(_cursorIndexOfCategoryGenre);
        _item.setCategoryGenre(_tmpCategoryGenre);
        final Date _tmpStartTime;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfStartTime)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfStartTime);
        }
        // startTime>=? already excluded NULL start times, so toDate receives a stored number for
        // every row in this method.
        _tmpStartTime = dateConverter.toDate(_tmp_1);
        _item.setStartTime(_tmpStartTime);
        final Date _tmpEndTime;
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfEndTime)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfEndTime);
        }
        _tmpEndTime = dateConverter.toDate(_tmp_2);
        _item.setEndTime(_tmpEndTime);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _item.setDuration(_tmpDuration);
        final int _tmpPositionId;
        _tmpPositionId = _cursor.getInt(_cursorIndexOfPositionId);
        _item.setPositionId(_tmpPositionId);
        final int _tmpEpgChannelNumber;
        _tmpEpgChannelNumber = _cursor.getInt(_cursorIndexOfEpgChannelNumber);
        _item.setEpgChannelNumber(_tmpEpgChannelNumber);
        final String _tmpLogo;
        _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
        _item.setLogo(_tmpLogo);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        _item.setUrl(_tmpUrl);
        // Every item is added, and the SQL has already removed duplicates per channel number.
        _result.add(_item);
      }
      // The list is ordered by positionId through the outer query's ORDER BY.
      return _result;
    } finally {
      // The cursor is closed before the pooled statement is released, matching the order in the
      // other methods.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns programs in the given category on the device that cover the whole window from..to and
   * have duration of at least 20.
   */
  @Override
  public List<EpgChannel> getEpgChannelsForDeviceInRange(String device, String category, Date from,
      Date to) {
    // Rows with duration below 20 are dropped. There is no GROUP BY here, so a channel appears
    // once for each covering row, and the list order is unspecified.
    final String _sql = "SELECT epg.*, channel.* FROM epg INNER JOIN channel ON channel_id = channel.id WHERE startTime<=? AND endTime>=? AND duration>=20 AND device=? AND categoryGenre=?";
    // Four placeholders are bound in SQL order: from, to, device and category. The 20 in
    // duration>=20 is written into the SQL text, so no argument can change that threshold.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    // from tests the start of each program, so a program must begin at or before from to be kept.
    final Long _tmp = dateConverter.toTimestamp(from);
    if (_tmp == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindLong(1, _tmp);
    }
    // to tests the end of each program, so a program must still be running at to. Example: with
    // from=1000 and to=1200, a program running 900–1300 with duration 400 is kept.
    final Long _tmp_1 = dateConverter.toTimestamp(to);
    if (_tmp_1 == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindLong(2, _tmp_1);
    }
    if (device == null) {
      _statement.bindNull(3);
    } else {
      _statement.bindString(3, device);
    }
    // A null category is bound as NULL, and categoryGenre=NULL is never true, so the result is
    // then empty.
    if (category == null) {
      _statement.bindNull(4);
    } else {
      _statement.bindString(4, category);
    }
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
      final int _cursorIndexOfEventId = _cursor.getColumnIndexOrThrow("eventId");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfThumb = _cursor.getColumnIndexOrThrow("thumb");
      final int _cursorIndexOfGenre = _cursor.getColumnIndexOrThrow("genre");
      final int _cursorIndexOfCategoryGenre = _cursor.getColumnIndexOrThrow("categoryGenre");
      final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("startTime");
      final int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("endTime");
      // Every item here has duration of at least 20, because of the WHERE clause. A row with
      // duration 19 never reaches the loop, while one with duration 20 does.
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
      final int _cursorIndexOfPositionId = _cursor.getColumnIndexOrThrow("positionId");
      final int _cursorIndexOfEpgChannelNumber = _cursor.getColumnIndexOrThrow("epgChannelNumber");
      final int _cursorIndexOfLogo = _cursor.getColumnIndexOrThrow("logo");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      final List<EpgChannel> _result = new ArrayList<EpgChannel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final EpgChannel _item;
        _item = new EpgChannel();
        final String _tmpExternalId;
        _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
        _item.setExternalId(_tmpExternalId);
        final String _tmpEventId;
        _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
        _item.setEventId(_tmpEventId);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _item.setTitle(_tmpTitle);
        final String _tmpThumb;
        _tmpThumb = _cursor.getString(_cursorIndexOfThumb);
        _item.setThumb(_tmpThumb);
        final String _tmpGenre;
        _tmpGenre = _cursor.getString(_cursorIndexOfGenre);
        _item.setGenre(_tmpGenre);
        final String _tmpCategoryGenre;
        _tmpCategoryGenre = _cursor.getString(_cursorIndexOfCategoryGenre);
        _item.setCategoryGenre(_tmpCategoryGenre);
        final Date _tmpStartTime;
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfStartTime)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfStartTime);
        }
        _tmpStartTime = dateConverter.toDate(_tmp_2);
        _item.setStartTime(_tmpStartTime);
        final Date _tmpEndTime;
        final Long _tmp_3;
        if (_cursor.isNull(_cursorIndexOfEndTime)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getLong(_cursorIndexOfEndTime);
        }
        _tmpEndTime = dateConverter.toDate(_tmp_3);
        _item.setEndTime(_tmpEndTime);
        final long _tmpDuration;
        // duration is read as a primitive long. A NULL duration would already have failed
        // duration>=20 in the SQL.
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _item.setDuration(_tmpDuration);
        final int _tmpPositionId;
        _tmpPositionId = _cursor.getInt(_cursorIndexOfPositionId);
        _item.setPositionId(_tmpPositionId);
        final int _tmpEpgChannelNumber;
        _tmpEpgChannelNumber = _cursor.getInt(_cursorIndexOfEpgChannelNumber);
        _item.setEpgChannelNumber(_tmpEpgChannelNumber);
        final String _tmpLogo;
        _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
        _item.setLogo(_tmpLogo);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        _item.setUrl(_tmpUrl);
        _result.add(_item);
      }
      // Without grouping, the list can hold several programs per channel when more than one covers
      // the window.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns one row per epgChannelNumber whose title contains query and which starts at or after
   * startTime. The list is ordered by positionId.
   */
  @Override
  public List<EpgChannel> getNextEpgChannelsForDevice(String query, String device, Date startTime) {
    // The bound query text is wrapped in '%' wildcards, so any title containing it matches.
    // SQLite's LIKE ignores ASCII case by default. A '%' or '_' inside query also acts as a
    // wildcard, because the pattern has no ESCAPE clause.
    final String _sql = "SELECT DISTINCT * FROM (SELECT epg.*, channel.* FROM epg INNER JOIN channel ON channel_id = channel.id WHERE startTime>=? AND device=? AND title LIKE '%' || ? || '%' ORDER BY startTime DESC) AS T GROUP BY epgChannelNumber ORDER BY positionId";
    // Three placeholders are bound in SQL order: startTime, device and the title text. The
    // parameter order query, device, startTime differs from that order.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    // Index 1 again receives the start time, which is the last parameter of this method.
    final Long _tmp = dateConverter.toTimestamp(startTime);
    if (_tmp == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindLong(1, _tmp);
    }
    if (device == null) {
      _statement.bindNull(2);
    } else {
      // device is bound at index 2, so it must follow the start time and precede the title text.
      _statement.bindString(2, device);
    }
    // A null query makes the whole pattern NULL, and LIKE NULL is never true, so the method
    // returns an empty list rather than every title.
    if (query == null) {
      _statement.bindNull(3);
    } else {
      // The text fills the middle of '%' || ? || '%'. Example: "news" becomes "%news%", which
      // matches the title "Evening News" because LIKE ignores ASCII case.
      _statement.bindString(3, query);
    }
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
      final int _cursorIndexOfEventId = _cursor.getColumnIndexOrThrow("eventId");
      // Each returned item's title contains the query text, compared without regard to ASCII case,
      // since rows failing the LIKE never reach the cursor.
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfThumb = _cursor.getColumnIndexOrThrow("thumb");
      final int _cursorIndexOfGenre = _cursor.getColumnIndexOrThrow("genre");
      final int _cursorIndexOfCategoryGenre = _cursor.getColumnIndexOrThrow("categoryGenre");
      final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("startTime");
      final int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("endTime");
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
      final int _cursorIndexOfPositionId = _cursor.getColumnIndexOrThrow("positionId");
      final int _cursorIndexOfEpgChannelNumber = _cursor.getColumnIndexOrThrow("epgChannelNumber");
      final int _cursorIndexOfLogo = _cursor.getColumnIndexOrThrow("logo");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      final List<EpgChannel> _result = new ArrayList<EpgChannel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final EpgChannel _item;
        _item = new EpgChannel();
        final String _tmpExternalId;
        _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
        _item.setExternalId(_tmpExternalId);
        final String _tmpEventId;
        _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
        _item.setEventId(_tmpEventId);
        final String _tmpTitle;
        // The title is copied from the row as stored, not from the search text, so its case can
        // differ from query.
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _item.setTitle(_tmpTitle);
        final String _tmpThumb;
        _tmpThumb = _cursor.getString(_cursorIndexOfThumb);
        _item.setThumb(_tmpThumb);
        final String _tmpGenre;
        _tmpGenre = _cursor.getString(_cursorIndexOfGenre);
        _item.setGenre(_tmpGenre);
        final String _tmpCategoryGenre;
        _tmpCategoryGenre = _cursor.getString(_cursorIndexOfCategoryGenre);
        _item.setCategoryGenre(_tmpCategoryGenre);
        final Date _tmpStartTime;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfStartTime)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfStartTime);
        }
        // A start time that passed startTime>=? is never NULL, so toDate always gets a stored
        // number here.
        _tmpStartTime = dateConverter.toDate(_tmp_1);
        _item.setStartTime(_tmpStartTime);
        final Date _tmpEndTime;
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfEndTime)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfEndTime);
        }
        _tmpEndTime = dateConverter.toDate(_tmp_2);
        _item.setEndTime(_tmpEndTime);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _item.setDuration(_tmpDuration);
        final int _tmpPositionId;
        _tmpPositionId = _cursor.getInt(_cursorIndexOfPositionId);
        _item.setPositionId(_tmpPositionId);
        final int _tmpEpgChannelNumber;
        _tmpEpgChannelNumber = _cursor.getInt(_cursorIndexOfEpgChannelNumber);
        _item.setEpgChannelNumber(_tmpEpgChannelNumber);
        final String _tmpLogo;
        _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
        _item.setLogo(_tmpLogo);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        _item.setUrl(_tmpUrl);
        _result.add(_item);
      }
      // The list holds one item per epgChannelNumber, ordered by positionId through the outer
      // query.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns programs on the device whose title contains query and which cover the whole window
   * from..to.
   */
  @Override
  public List<EpgChannel> getNextEpgChannelsForDeviceInRange(String query, String device, Date from,
      Date to) {
    // The time test matches only programs that cover the whole window from..to. The title test is
    // the same substring LIKE as in getNextEpgChannelsForDevice. There is no grouping, so one
    // channel can appear once for each matching row.
    final String _sql = "SELECT epg.*, channel.* FROM epg INNER JOIN channel ON channel_id = channel.id WHERE startTime<=? AND endTime>=? AND device=? AND title LIKE '%' || ? || '%'";
    // Four placeholders are bound in SQL order: from, to, device and then query. The method takes
    // query first, so the bind indices do not follow the parameter order.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    // from is bound to startTime<=? and to to endTime>=?, so only programs covering the whole
    // window can pass.
    final Long _tmp = dateConverter.toTimestamp(from);
    if (_tmp == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindLong(1, _tmp);
    }
    final Long _tmp_1 = dateConverter.toTimestamp(to);
    if (_tmp_1 == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindLong(2, _tmp_1);
    }
    if (device == null) {
      _statement.bindNull(3);
    } else {
      _statement.bindString(3, device);
    }
    // query lands on the last index, 4, because the LIKE test is the last condition in the WHERE
    // clause.
    if (query == null) {
      _statement.bindNull(4);
    } else {
      // The text is bound as a parameter, so quotes in it are not parsed as SQL. Only LIKE's own
      // wildcards keep a special meaning.
      _statement.bindString(4, query);
    }
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
      final int _cursorIndexOfEventId = _cursor.getColumnIndexOrThrow("eventId");
      // Every returned title contains the query text under LIKE's ASCII case folding.
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfThumb = _cursor.getColumnIndexOrThrow("thumb");
      final int _cursorIndexOfGenre = _cursor.getColumnIndexOrThrow("genre");
      final int _cursorIndexOfCategoryGenre = _cursor.getColumnIndexOrThrow("categoryGenre");
      final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("startTime");
      final int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("endTime");
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
      final int _cursorIndexOfPositionId = _cursor.getColumnIndexOrThrow("positionId");
      final int _cursorIndexOfEpgChannelNumber = _cursor.getColumnIndexOrThrow("epgChannelNumber");
      final int _cursorIndexOfLogo = _cursor.getColumnIndexOrThrow("logo");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      final List<EpgChannel> _result = new ArrayList<EpgChannel>(_cursor.getCount());
      // Each matching program becomes its own item, even when several share one channel.
      while(_cursor.moveToNext()) {
        final EpgChannel _item;
        _item = new EpgChannel();
        final String _tmpExternalId;
        _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
        _item.setExternalId(_tmpExternalId);
        final String _tmpEventId;
        _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
        _item.setEventId(_tmpEventId);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _item.setTitle(_tmpTitle);
        final String _tmpThumb;
        _tmpThumb = _cursor.getString(_cursorIndexOfThumb);
        _item.setThumb(_tmpThumb);
        final String _tmpGenre;
        _tmpGenre = _cursor.getString(_cursorIndexOfGenre);
        _item.setGenre(_tmpGenre);
        final String _tmpCategoryGenre;
        _tmpCategoryGenre = _cursor.getString(_cursorIndexOfCategoryGenre);
        _item.setCategoryGenre(_tmpCategoryGenre);
        final Date _tmpStartTime;
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfStartTime)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfStartTime);
        }
        _tmpStartTime = dateConverter.toDate(_tmp_2);
        _item.setStartTime(_tmpStartTime);
        final Date _tmpEndTime;
        final Long _tmp_3;
        if (_cursor.isNull(_cursorIndexOfEndTime)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getLong(_cursorIndexOfEndTime);
        }
        _tmpEndTime = dateConverter.toDate(_tmp_3);
        _item.setEndTime(_tmpEndTime);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _item.setDuration(_tmpDuration);
        final int _tmpPositionId;
        _tmpPositionId = _cursor.getInt(_cursorIndexOfPositionId);
        _item.setPositionId(_tmpPositionId);
        final int _tmpEpgChannelNumber;
        _tmpEpgChannelNumber = _cursor.getInt(_cursorIndexOfEpgChannelNumber);
        _item.setEpgChannelNumber(_tmpEpgChannelNumber);
        final String _tmpLogo;
        _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
        _item.setLogo(_tmpLogo);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        _item.setUrl(_tmpUrl);
        _result.add(_item);
      }
      // The list order is whatever SQLite produced, since the SQL has no ORDER BY.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns one row per epgChannelNumber for the device, starting at or after startTime with
   * duration of at least 20. The list is ordered by positionId.
   */
  @Override
  public List<EpgChannel> getEpgChannelsAtTime(String device, Date startTime) {
    // This is the same shape as getEpgChannelsForNumber, but it spans every position for the
    // device and drops rows with duration below 20. The result has one row per epgChannelNumber,
    // ordered by positionId.
    final String _sql = "SELECT DISTINCT * FROM (SELECT epg.*, channel.* FROM epg INNER JOIN channel ON channel_id = channel.id WHERE startTime>=? AND device=? AND duration>=20 ORDER BY startTime DESC) AS T GROUP BY epgChannelNumber ORDER BY positionId";
    // Only two placeholders exist, startTime and device, because neither a position nor a category
    // is filtered.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    // The start time is bound at index 1 for the inner startTime>=? test.
    final Long _tmp = dateConverter.toTimestamp(startTime);
    if (_tmp == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindLong(1, _tmp);
    }
    if (device == null) {
      _statement.bindNull(2);
    } else {
      // device is bound at index 2 and filters every position of that device.
      _statement.bindString(2, device);
    }
    // Rows with duration below 20 are removed inside the inner query, before the outer GROUP BY
    // picks one row per channel number.
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
      final int _cursorIndexOfEventId = _cursor.getColumnIndexOrThrow("eventId");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfThumb = _cursor.getColumnIndexOrThrow("thumb");
      final int _cursorIndexOfGenre = _cursor.getColumnIndexOrThrow("genre");
      final int _cursorIndexOfCategoryGenre = _cursor.getColumnIndexOrThrow("categoryGenre");
      final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("startTime");
      final int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("endTime");
      // Every item carries a duration of at least 20, because shorter programs were filtered out
      // before grouping.
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
      final int _cursorIndexOfPositionId = _cursor.getColumnIndexOrThrow("positionId");
      // Items are unique by epgChannelNumber. Example: programs of duration 15 and 30 on channel 4
      // leave only the duration-30 one as a candidate for channel 4.
      final int _cursorIndexOfEpgChannelNumber = _cursor.getColumnIndexOrThrow("epgChannelNumber");
      final int _cursorIndexOfLogo = _cursor.getColumnIndexOrThrow("logo");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      final List<EpgChannel> _result = new ArrayList<EpgChannel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final EpgChannel _item;
        _item = new EpgChannel();
        final String _tmpExternalId;
        _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
        _item.setExternalId(_tmpExternalId);
        final String _tmpEventId;
        _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
        _item.setEventId(_tmpEventId);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _item.setTitle(_tmpTitle);
        final String _tmpThumb;
        _tmpThumb = _cursor.getString(_cursorIndexOfThumb);
        _item.setThumb(_tmpThumb);
        final String _tmpGenre;
        _tmpGenre = _cursor.getString(_cursorIndexOfGenre);
        _item.setGenre(_tmpGenre);
        final String _tmpCategoryGenre;
        _tmpCategoryGenre = _cursor.getString(_cursorIndexOfCategoryGenre);
        _item.setCategoryGenre(_tmpCategoryGenre);
        final Date _tmpStartTime;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfStartTime)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfStartTime);
        }
        _tmpStartTime = dateConverter.toDate(_tmp_1);
        _item.setStartTime(_tmpStartTime);
        final Date _tmpEndTime;
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfEndTime)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfEndTime);
        }
        _tmpEndTime = dateConverter.toDate(_tmp_2);
        _item.setEndTime(_tmpEndTime);
        final long _tmpDuration;
        // The value read here is at least 20 for every row, as the inner WHERE requires.
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _item.setDuration(_tmpDuration);
        final int _tmpPositionId;
        _tmpPositionId = _cursor.getInt(_cursorIndexOfPositionId);
        _item.setPositionId(_tmpPositionId);
        final int _tmpEpgChannelNumber;
        _tmpEpgChannelNumber = _cursor.getInt(_cursorIndexOfEpgChannelNumber);
        _item.setEpgChannelNumber(_tmpEpgChannelNumber);
        final String _tmpLogo;
        _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
        _item.setLogo(_tmpLogo);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        _item.setUrl(_tmpUrl);
        _result.add(_item);
      }
      // The list is ordered by positionId and holds one item per epgChannelNumber for the device.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns every program on the device that covers the whole window from..to, across all
   * channels.
   */
  @Override
  public List<EpgChannel> getEpgChannelsInRange(String device, Date from, Date to) {
    // The time test keeps programs that cover the whole window from..to, for every channel of the
    // device. There is no grouping or ordering, so the list can hold several rows per channel in
    // any order.
    final String _sql = "SELECT epg.*, channel.* FROM epg INNER JOIN channel ON channel_id = channel.id WHERE startTime<=? AND endTime>=? AND device=?";
    // Three placeholders are bound in SQL order: from, to and device.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    // from is bound to startTime<=?, so a program must start no later than from.
    final Long _tmp = dateConverter.toTimestamp(from);
    if (_tmp == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindLong(1, _tmp);
    }
    // to is bound to endTime>=?, so a program must run at least until to.
    final Long _tmp_1 = dateConverter.toTimestamp(to);
    if (_tmp_1 == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindLong(2, _tmp_1);
    }
    // Neither position nor category is filtered, so device is the only limit on which channels
    // appear.
    if (device == null) {
      _statement.bindNull(3);
    } else {
      _statement.bindString(3, device);
    }
    // With all three arguments bound, the query scans every joined row of the device for covering
    // programs.
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
      final int _cursorIndexOfEventId = _cursor.getColumnIndexOrThrow("eventId");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfThumb = _cursor.getColumnIndexOrThrow("thumb");
      final int _cursorIndexOfGenre = _cursor.getColumnIndexOrThrow("genre");
      final int _cursorIndexOfCategoryGenre = _cursor.getColumnIndexOrThrow("categoryGenre");
      final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("startTime");
      final int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("endTime");
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
      final int _cursorIndexOfPositionId = _cursor.getColumnIndexOrThrow("positionId");
      final int _cursorIndexOfEpgChannelNumber = _cursor.getColumnIndexOrThrow("epgChannelNumber");
      final int _cursorIndexOfLogo = _cursor.getColumnIndexOrThrow("logo");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      // The list capacity equals the row count, which can include several rows per channel.
      final List<EpgChannel> _result = new ArrayList<EpgChannel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final EpgChannel _item;
        _item = new EpgChannel();
        final String _tmpExternalId;
        _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
        _item.setExternalId(_tmpExternalId);
        final String _tmpEventId;
        _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
        _item.setEventId(_tmpEventId);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _item.setTitle(_tmpTitle);
        final String _tmpThumb;
        _tmpThumb = _cursor.getString(_cursorIndexOfThumb);
        _item.setThumb(_tmpThumb);
        final String _tmpGenre;
        _tmpGenre = _cursor.getString(_cursorIndexOfGenre);
        _item.setGenre(_tmpGenre);
        final String _tmpCategoryGenre;
        _tmpCategoryGenre = _cursor.getString(_cursorIndexOfCategoryGenre);
        _item.setCategoryGenre(_tmpCategoryGenre);
        final Date _tmpStartTime;
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfStartTime)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfStartTime);
        }
        _tmpStartTime = dateConverter.toDate(_tmp_2);
        _item.setStartTime(_tmpStartTime);
        final Date _tmpEndTime;
        final Long _tmp_3;
        if (_cursor.isNull(_cursorIndexOfEndTime)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getLong(_cursorIndexOfEndTime);
        }
        _tmpEndTime = dateConverter.toDate(_tmp_3);
        _item.setEndTime(_tmpEndTime);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _item.setDuration(_tmpDuration);
        final int _tmpPositionId;
        _tmpPositionId = _cursor.getInt(_cursorIndexOfPositionId);
        _item.setPositionId(_tmpPositionId);
        final int _tmpEpgChannelNumber;
        _tmpEpgChannelNumber = _cursor.getInt(_cursorIndexOfEpgChannelNumber);
        _item.setEpgChannelNumber(_tmpEpgChannelNumber);
        final String _tmpLogo;
        _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
        _item.setLogo(_tmpLogo);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        _item.setUrl(_tmpUrl);
        _result.add(_item);
      }
      // No grouping or ordering is applied, so callers needing one item per channel must reduce
      // the list themselves.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the rows whose eventId is among the given ids and whose device matches. Ids with no
   * matching row are simply absent, and the list order is unspecified.
   */
  @Override
  public List<EpgChannel> findByLabels(String device, String... eventId) {
    // The SQL is assembled at call time because the number of IN placeholders depends on how many
    // ids are passed. That is also why it is not a fixed string like in the other methods.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // epg.* and channel.* are selected, so the mapping below can read the same columns as every
    // other method.
    _stringBuilder.append("SELECT epg.*, channel.* FROM epg INNER JOIN channel ON channel_id = channel.id WHERE eventId IN (");
    // A null eventId array throws NullPointerException here, before any query runs. An empty array
    // produces "IN ()", which SQLite treats as never true, so the method returns an empty list.
    final int _inputSize = eventId.length;
    // one placeholder per event id
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // The closing parenthesis ends the id list before the device test is appended.
    _stringBuilder.append(")");
    _stringBuilder.append(" AND device=");
    _stringBuilder.append("?");
    // Example: two ids give "... WHERE eventId IN (?,?) AND device=?".
    final String _sql = _stringBuilder.toString();
    // The device placeholder comes after all the ids. Example: three ids give "IN (?,?,?) AND
    // device=?", so _argCount is 4 and device is bound at index 4.
    final int _argCount = 1 + _inputSize;
    // The total of one plus the number of ids must stay within SQLite's limit on bound parameters
    // for a single statement.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    // Bind indices start at 1, so the first id goes to the first placeholder inside IN.
    int _argIndex = 1;
    // Null ids are bound as SQL NULL. IN never matches NULL, so those entries add no rows and
    // cause no error.
    for (String _item : eventId) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        // A duplicate id takes its own placeholder, but IN tests membership, so a matching row
        // still appears only once.
        _statement.bindString(_argIndex, _item);
      }
      // After the loop, _argIndex has moved past every id placeholder.
      _argIndex ++;
    }
    // This is set from _inputSize rather than taken from the loop counter, so device always lands
    // on the last placeholder whatever the loop did.
    _argIndex = 1 + _inputSize;
    if (device == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, device);
    }
    // Ids and device are both bound before the query runs, so every placeholder has a value.
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
      // eventId on each item is one of the passed ids, since only rows passing the IN test are
      // returned.
      final int _cursorIndexOfEventId = _cursor.getColumnIndexOrThrow("eventId");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfThumb = _cursor.getColumnIndexOrThrow("thumb");
      final int _cursorIndexOfGenre = _cursor.getColumnIndexOrThrow("genre");
      final int _cursorIndexOfCategoryGenre = _cursor.getColumnIndexOrThrow("categoryGenre");
      final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("startTime");
      final int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("endTime");
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
      final int _cursorIndexOfPositionId = _cursor.getColumnIndexOrThrow("positionId");
      final int _cursorIndexOfEpgChannelNumber = _cursor.getColumnIndexOrThrow("epgChannelNumber");
      final int _cursorIndexOfLogo = _cursor.getColumnIndexOrThrow("logo");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      // The capacity equals the number of matched rows, which is at most the number of stored rows
      // with those ids and device, not the number of ids passed.
      final List<EpgChannel> _result = new ArrayList<EpgChannel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        // The item is named _item_1 because _item is already the loop variable over the ids above.
        final EpgChannel _item_1;
        _item_1 = new EpgChannel();
        final String _tmpExternalId;
        _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
        _item_1.setExternalId(_tmpExternalId);
        final String _tmpEventId;
        _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
        _item_1.setEventId(_tmpEventId);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _item_1.setTitle(_tmpTitle);
        final String _tmpThumb;
        _tmpThumb = _cursor.getString(_cursorIndexOfThumb);
        _item_1.setThumb(_tmpThumb);
        final String _tmpGenre;
        _tmpGenre = _cursor.getString(_cursorIndexOfGenre);
        _item_1.setGenre(_tmpGenre);
        final String _tmpCategoryGenre;
        _tmpCategoryGenre = _cursor.getString(_cursorIndexOfCategoryGenre);
        _item_1.setCategoryGenre(_tmpCategoryGenre);
        final Date _tmpStartTime;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfStartTime)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfStartTime);
        }
        // Start times here were not filtered by the SQL, so a NULL startTime can reach the
        // converter as null in this method.
        _tmpStartTime = dateConverter.toDate(_tmp);
        _item_1.setStartTime(_tmpStartTime);
        final Date _tmpEndTime;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfEndTime)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfEndTime);
        }
        // The same holds for end times, since this query has no time condition.
        _tmpEndTime = dateConverter.toDate(_tmp_1);
        _item_1.setEndTime(_tmpEndTime);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _item_1.setDuration(_tmpDuration);
        final int _tmpPositionId;
        _tmpPositionId = _cursor.getInt(_cursorIndexOfPositionId);
        _item_1.setPositionId(_tmpPositionId);
        final int _tmpEpgChannelNumber;
        _tmpEpgChannelNumber = _cursor.getInt(_cursorIndexOfEpgChannelNumber);
        _item_1.setEpgChannelNumber(_tmpEpgChannelNumber);
        final String _tmpLogo;
        _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
        _item_1.setLogo(_tmpLogo);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item_1.setName(_tmpName);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        _item_1.setUrl(_tmpUrl);
        // Rows are added in cursor order, which need not follow the order of the ids passed in.
        _result.add(_item_1);
      }
      // Ids with no matching row on this device produce no entry, so the list can be shorter than
      // eventId.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns every program on the given epgChannelNumber and device that starts at or after from.
   */
  @Override
  public List<EpgChannel> getNextEpgChannelsForNumber(int number, String device, Date from) {
    // number is compared with epgChannelNumber here, not with positionId. There is no GROUP BY and
    // no ORDER BY, so every program on that channel from the given time onward comes back in
    // unspecified order.
    final String _sql = "SELECT epg.*, channel.* FROM epg INNER JOIN channel ON channel_id = channel.id WHERE startTime>=? AND device=? AND epgChannelNumber=?";
    // Three placeholders are bound in SQL order: startTime, device and epgChannelNumber. The
    // parameter order number, device, from differs from that order.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    // from is bound at index 1 for the startTime>=? test, so programs that began before it are
    // left out even if they are still running.
    final Long _tmp = dateConverter.toTimestamp(from);
    if (_tmp == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindLong(1, _tmp);
    }
    if (device == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindString(2, device);
    }
    // Bound last, at index 3, number is widened to long and compared with epgChannelNumber.
    _statement.bindLong(3, number);
    // All three placeholders are filled, so the query returns every program on that channel number
    // and device from the given time onward.
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
      final int _cursorIndexOfEventId = _cursor.getColumnIndexOrThrow("eventId");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfThumb = _cursor.getColumnIndexOrThrow("thumb");
      final int _cursorIndexOfGenre = _cursor.getColumnIndexOrThrow("genre");
      final int _cursorIndexOfCategoryGenre = _cursor.getColumnIndexOrThrow("categoryGenre");
      final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("startTime");
      final int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("endTime");
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
      final int _cursorIndexOfPositionId = _cursor.getColumnIndexOrThrow("positionId");
      // Every item carries epgChannelNumber equal to number, because of the WHERE clause.
      final int _cursorIndexOfEpgChannelNumber = _cursor.getColumnIndexOrThrow("epgChannelNumber");
      final int _cursorIndexOfLogo = _cursor.getColumnIndexOrThrow("logo");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      // A channel with many upcoming programs yields one item per program, so the list can be
      // long.
      final List<EpgChannel> _result = new ArrayList<EpgChannel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final EpgChannel _item;
        _item = new EpgChannel();
        final String _tmpExternalId;
        _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
        _item.setExternalId(_tmpExternalId);
        final String _tmpEventId;
        _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
        _item.setEventId(_tmpEventId);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _item.setTitle(_tmpTitle);
        final String _tmpThumb;
        _tmpThumb = _cursor.getString(_cursorIndexOfThumb);
        _item.setThumb(_tmpThumb);
        final String _tmpGenre;
        _tmpGenre = _cursor.getString(_cursorIndexOfGenre);
        _item.setGenre(_tmpGenre);
        final String _tmpCategoryGenre;
        _tmpCategoryGenre = _cursor.getString(_cursorIndexOfCategoryGenre);
        _item.setCategoryGenre(_tmpCategoryGenre);
        final Date _tmpStartTime;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfStartTime)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfStartTime);
        }
        _tmpStartTime = dateConverter.toDate(_tmp_1);
        _item.setStartTime(_tmpStartTime);
        final Date _tmpEndTime;
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfEndTime)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfEndTime);
        }
        _tmpEndTime = dateConverter.toDate(_tmp_2);
        _item.setEndTime(_tmpEndTime);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _item.setDuration(_tmpDuration);
        final int _tmpPositionId;
        _tmpPositionId = _cursor.getInt(_cursorIndexOfPositionId);
        _item.setPositionId(_tmpPositionId);
        final int _tmpEpgChannelNumber;
        _tmpEpgChannelNumber = _cursor.getInt(_cursorIndexOfEpgChannelNumber);
        _item.setEpgChannelNumber(_tmpEpgChannelNumber);
        final String _tmpLogo;
        _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
        _item.setLogo(_tmpLogo);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        _item.setUrl(_tmpUrl);
        _result.add(_item);
      }
      // Callers needing time order must sort the returned list themselves, since the SQL sets
      // none.
      return _result;
    } finally {
      // As in every method here, the cursor is closed before the statement is released, including
      // when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }
}
