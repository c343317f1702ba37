/*
 * Keeps balance attempts in the balance_attempts table of a RoomDatabase and reads them back.
 * insert binds the entity's fourteen fields, in column order, to a prepared INSERT inside a
 * transaction. load selects one user's rows in ascending revision and rebuilds each entity column
 * by column. The four nullable measurement columns go through bindNull on the way in and isNull on
 * the way out, so an absent value comes back as null rather than 0. The insertion adapter is built
 * once in the constructor and reused, and its column list and bind indices must stay in step.
 */
package com.ixtario.app.onboarding;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class BackgroundAttemptDao_Impl implements BackgroundAttemptDao {
  // Shared by both methods for transactions and queries; it is also passed to the insertion
  // adapter.
  private final RoomDatabase __db;

  // Reuses one compiled INSERT statement. The column list in createQuery and the 1-based indices
  // in bind must name the same columns in the same order, or values land in the wrong columns.
  private final EntityInsertionAdapter<StoredBalanceAttempt> __insertionAdapterOfStoredBalanceAttempt;

  public BackgroundAttemptDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStoredBalanceAttempt = new EntityInsertionAdapter<StoredBalanceAttempt>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT: a second row for the same userId and revision throws instead of replacing the
        // stored attempt.
        return "INSERT OR ABORT INTO `balance_attempts` (`userId`,`revision`,`posture`,`outcome`,`phase`,`durationMs`,`coverage`,`meanProjectionDegrees`,`standardDeviationDegrees`,`rangeDegrees`,`maxGapMs`,`classifierVersion`,`capturedAtEpochMs`,`conditionsConfirmed`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final StoredBalanceAttempt entity) {
        // Placeholder indices are 1-based and follow the column list: 1 is userId, 2 is revision,
        // and so on up to 14 for conditionsConfirmed.
        statement.bindString(1, entity.getUserId());
        statement.bindLong(2, entity.getRevision());
        statement.bindString(3, entity.getPosture());
        statement.bindString(4, entity.getOutcome());
        statement.bindString(5, entity.getPhase());
        statement.bindLong(6, entity.getDurationMs());
        statement.bindDouble(7, entity.getCoverage());
        // The four measurements are absent for interrupted and incomplete attempts.
        if (entity.getMeanProjectionDegrees() == null) {
          // Stores SQL NULL, not 0, so load can tell a missing mean apart from a mean of 0
          // degrees.
          statement.bindNull(8);
        } else {
          statement.bindDouble(8, entity.getMeanProjectionDegrees());
        }
        if (entity.getStandardDeviationDegrees() == null) {
          statement.bindNull(9);
        } else {
          statement.bindDouble(9, entity.getStandardDeviationDegrees());
        }
        if (entity.getRangeDegrees() == null) {
          statement.bindNull(10);
        } else {
          statement.bindDouble(10, entity.getRangeDegrees());
        }
        if (entity.getMaxGapMs() == null) {
          statement.bindNull(11);
        } else {
          // maxGapMs is whole milliseconds, so it is bound as a long to match its INTEGER column.
          statement.bindLong(11, entity.getMaxGapMs());
        }
        statement.bindString(12, entity.getClassifierVersion());
        statement.bindLong(13, entity.getCapturedAtEpochMs());
        // SQLite has no boolean type, so the flag is stored as 1 or 0.
        final int _tmp = entity.getConditionsConfirmed() ? 1 : 0;
        statement.bindLong(14, _tmp);
      }
    };
  }

  @Override
  public void insert(final StoredBalanceAttempt attempt) {
    __db.assertNotSuspendingTransaction();
    // The single insert runs in its own transaction so that it either completes or leaves nothing
    // behind.
    __db.beginTransaction();
    try {
      // On a duplicate key the ABORT clause makes this throw. setTransactionSuccessful is then
      // skipped, endTransaction rolls back, and the exception reaches the caller.
      __insertionAdapterOfStoredBalanceAttempt.insert(attempt);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<StoredBalanceAttempt> load(final String userId) {
    // Ascending revision is the order RoomBackgroundStore.restore replays, and it checks that the
    // revisions run 1, 2, 3 without a gap.
    final String _sql = "SELECT * FROM balance_attempts WHERE userId = ? ORDER BY revision";
    // Takes a pooled query with one argument slot. It must be given back through release, which
    // the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, userId);
    __db.assertNotSuspendingTransaction();
    // false keeps the cursor as returned instead of copying it into memory, and null means no
    // cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop, so the column order of
      // SELECT * does not matter. A missing column throws here instead of yielding a wrong value.
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
      final int _cursorIndexOfPosture = CursorUtil.getColumnIndexOrThrow(_cursor, "posture");
      final int _cursorIndexOfOutcome = CursorUtil.getColumnIndexOrThrow(_cursor, "outcome");
      final int _cursorIndexOfPhase = CursorUtil.getColumnIndexOrThrow(_cursor, "phase");
      final int _cursorIndexOfDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "durationMs");
      final int _cursorIndexOfCoverage = CursorUtil.getColumnIndexOrThrow(_cursor, "coverage");
      final int _cursorIndexOfMeanProjectionDegrees = CursorUtil.getColumnIndexOrThrow(_cursor, "meanProjectionDegrees");
      final int _cursorIndexOfStandardDeviationDegrees = CursorUtil.getColumnIndexOrThrow(_cursor, "standardDeviationDegrees");
      final int _cursorIndexOfRangeDegrees = CursorUtil.getColumnIndexOrThrow(_cursor, "rangeDegrees");
      final int _cursorIndexOfMaxGapMs = CursorUtil.getColumnIndexOrThrow(_cursor, "maxGapMs");
      final int _cursorIndexOfClassifierVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "classifierVersion");
      final int _cursorIndexOfCapturedAtEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "capturedAtEpochMs");
      final int _cursorIndexOfConditionsConfirmed = CursorUtil.getColumnIndexOrThrow(_cursor, "conditionsConfirmed");
      // An account with no rows gets an empty list, never null.
      final List<StoredBalanceAttempt> _result = new ArrayList<StoredBalanceAttempt>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final StoredBalanceAttempt _item;
        final String _tmpUserId;
        _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        final long _tmpRevision;
        _tmpRevision = _cursor.getLong(_cursorIndexOfRevision);
        final String _tmpPosture;
        _tmpPosture = _cursor.getString(_cursorIndexOfPosture);
        final String _tmpOutcome;
        _tmpOutcome = _cursor.getString(_cursorIndexOfOutcome);
        final String _tmpPhase;
        _tmpPhase = _cursor.getString(_cursorIndexOfPhase);
        final long _tmpDurationMs;
        _tmpDurationMs = _cursor.getLong(_cursorIndexOfDurationMs);
        final double _tmpCoverage;
        _tmpCoverage = _cursor.getDouble(_cursorIndexOfCoverage);
        // As with reps in the training records, isNull keeps an absent value from reading as 0.
        final Double _tmpMeanProjectionDegrees;
        // For example, a row whose mean is NULL yields a null field. A row holding 2.5 yields 2.5.
        if (_cursor.isNull(_cursorIndexOfMeanProjectionDegrees)) {
          _tmpMeanProjectionDegrees = null;
        } else {
          _tmpMeanProjectionDegrees = _cursor.getDouble(_cursorIndexOfMeanProjectionDegrees);
        }
        final Double _tmpStandardDeviationDegrees;
        if (_cursor.isNull(_cursorIndexOfStandardDeviationDegrees)) {
          _tmpStandardDeviationDegrees = null;
        } else {
          _tmpStandardDeviationDegrees = _cursor.getDouble(_cursorIndexOfStandardDeviationDegrees);
        }
        final Double _tmpRangeDegrees;
        if (_cursor.isNull(_cursorIndexOfRangeDegrees)) {
          _tmpRangeDegrees = null;
        } else {
          _tmpRangeDegrees = _cursor.getDouble(_cursorIndexOfRangeDegrees);
        }
        final Long _tmpMaxGapMs;
        if (_cursor.isNull(_cursorIndexOfMaxGapMs)) {
          _tmpMaxGapMs = null;
        } else {
          _tmpMaxGapMs = _cursor.getLong(_cursorIndexOfMaxGapMs);
        }
        final String _tmpClassifierVersion;
        _tmpClassifierVersion = _cursor.getString(_cursorIndexOfClassifierVersion);
        final long _tmpCapturedAtEpochMs;
        _tmpCapturedAtEpochMs = _cursor.getLong(_cursorIndexOfCapturedAtEpochMs);
        final boolean _tmpConditionsConfirmed;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfConditionsConfirmed);
        // Any non-zero value reads as true. The bind step writes only 1 or 0, so 1 becomes true
        // and 0 becomes false.
        _tmpConditionsConfirmed = _tmp != 0;
        _item = new StoredBalanceAttempt(_tmpUserId,_tmpRevision,_tmpPosture,_tmpOutcome,_tmpPhase,_tmpDurationMs,_tmpCoverage,_tmpMeanProjectionDegrees,_tmpStandardDeviationDegrees,_tmpRangeDegrees,_tmpMaxGapMs,_tmpClassifierVersion,_tmpCapturedAtEpochMs,_tmpConditionsConfirmed);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query released even when building an entity throws partway
      // through the rows.
      _cursor.close();
      _statement.release();
    }
  }

  // No type converters are used: enums arrive as names, already turned into strings by
  // StoredBalanceAttempt.from.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // The list is empty and immutable, and the database implementation reports it for this DAO.
    return Collections.emptyList();
  }
}
