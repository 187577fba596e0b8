/*
 * Runs SELECT * on the Application table through the given Room database and maps each cursor row
 * to an Application. Column positions are looked up by name once, before the loop. The cursor and
 * the pooled query are released in finally, whether mapping succeeds or throws.
 */
package fr.allano.remote.database.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import fr.allano.remote.database.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * Application table reads, in the shape of Room's generated code.
 */
public final class ApplicationDaoImpl implements ApplicationDao {
  private final RoomDatabase __db;

  public ApplicationDaoImpl(RoomDatabase __db) {
    this.__db = __db;
  }

  @Override
  public List<Application> getAll() {
    final String _sql = "SELECT * FROM Application";
    // acquire takes a query from Room's pool with 0 bind arguments; release below gives it back.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // getColumnIndexOrThrow fails at once if the result lacks a column, before any row is read.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfAppName = _cursor.getColumnIndexOrThrow("appName");
      final int _cursorIndexOfPackageName = _cursor.getColumnIndexOrThrow("packageName");
      final int _cursorIndexOfComponent = _cursor.getColumnIndexOrThrow("component");
      final int _cursorIndexOfData = _cursor.getColumnIndexOrThrow("data");
      final int _cursorIndexOfAction = _cursor.getColumnIndexOrThrow("action");
      final int _cursorIndexOfLogoUrl = _cursor.getColumnIndexOrThrow("logoUrl");
      final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
      final int _cursorIndexOfDescriptionEn = _cursor.getColumnIndexOrThrow("descriptionEn");
      final int _cursorIndexOfSuggestion = _cursor.getColumnIndexOrThrow("suggestion");
      // Sized to the row count up front; an empty table gives an empty list, not null.
      final List<Application> _result = new ArrayList<Application>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        // The constructor takes logoUrl after descriptionEn, not in column order; suggestion is an
        // integer column, and any non-zero value reads as true.
        final Application _item = new Application(
            _cursor.getString(_cursorIndexOfAppName),
            _cursor.getString(_cursorIndexOfPackageName),
            _cursor.getString(_cursorIndexOfComponent),
            _cursor.getString(_cursorIndexOfData),
            _cursor.getString(_cursorIndexOfAction),
            _cursor.getString(_cursorIndexOfDescription),
            _cursor.getString(_cursorIndexOfDescriptionEn),
            _cursor.getString(_cursorIndexOfLogoUrl),
            _cursor.getInt(_cursorIndexOfSuggestion) != 0);
        // id is not a constructor argument, so it is set afterwards.
        _item.setAppId(_cursor.getInt(_cursorIndexOfId));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
