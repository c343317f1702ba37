/*
 * Persists practice contexts and training records in two SQLite tables through Room, reads them
 * back for one owner, and moves a record's sync state from PENDING to SYNCED. Both inserts use
 * INSERT OR IGNORE, so a conflicting row is skipped rather than overwritten. Each write opens its
 * own transaction. acknowledge and store run the superclass's logic inside one transaction, so any
 * database calls it makes there join that transaction and commit or roll back together. Reads map
 * columns by name into StoredTrainingRecord, and four nullable columns come back as Java null.
 */
package com.ixtario.app.records;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TrainingRecordDao_Impl extends TrainingRecordDao {
  // Database that every adapter, shared statement and query in this DAO runs against, and whose
  // transaction methods frame each write.
  private final RoomDatabase __db;

  // Holds the compiled insert for practice_contexts and reuses it across calls, so the SQL in
  // createQuery is prepared once per DAO instance.
  private final EntityInsertionAdapter<StoredPracticeContext> __insertionAdapterOfStoredPracticeContext;

  // Same reuse as the context adapter, for the eleven-column training_records insert.
  private final EntityInsertionAdapter<StoredTrainingRecord> __insertionAdapterOfStoredTrainingRecord;

  // Borrowed per call through acquire and returned through release, so the UPDATE text is compiled
  // once and reused between calls.
  private final SharedSQLiteStatement __preparedStmtOfMarkSyncedIfPending;

  // Builds the two adapters and the shared UPDATE eagerly, but each one compiles its SQL only when
  // first used.
  public TrainingRecordDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStoredPracticeContext = new EntityInsertionAdapter<StoredPracticeContext>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR IGNORE skips a row that would break a uniqueness or key constraint instead of raising
        // an error, so an existing context with the same key stays unchanged.
        return "INSERT OR IGNORE INTO `practice_contexts` (`ownerId`,`planId`,`json`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final StoredPracticeContext entity) {
        // Positions 1 to 3 follow the column order in createQuery. None of the three has a null
        // check, so the entity must supply all three values.
        statement.bindString(1, entity.getOwnerId());
        statement.bindString(2, entity.getPlanId());
        statement.bindString(3, entity.getJson());
      }
    };
    this.__insertionAdapterOfStoredTrainingRecord = new EntityInsertionAdapter<StoredTrainingRecord>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The eleven placeholders line up with bind positions 1 to 11 below. Reordering the column
        // list without also reordering bind would store values in the wrong columns.
        return "INSERT OR IGNORE INTO `training_records` (`owner_id`,`id`,`exercise_id`,`started_at`,`ended_at`,`valid_samples`,`sync_state`,`background_version`,`plan_id`,`reps`,`metrics_json`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final StoredTrainingRecord entity) {
        // The first seven columns are bound with no null check. Columns 8 to 11 are the optional
        // ones and are handled below.
        statement.bindString(1, entity.getOwnerId());
        statement.bindString(2, entity.getId());
        statement.bindString(3, entity.getExerciseId());
        statement.bindString(4, entity.getStartedAt());
        statement.bindString(5, entity.getEndedAt());
        // validSamples is bound as a long. find reads it back with getInt.
        statement.bindLong(6, entity.getValidSamples());
        statement.bindString(7, entity.getSyncState());
        // An explicit bindNull writes SQL NULL. The IS NOT NULL filter in queryPractices relies on
        // this to tell a practice row from a plain one.
        if (entity.getBackgroundVersion() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getBackgroundVersion());
        }
        if (entity.getPlanId() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getPlanId());
        }
        if (entity.getReps() == null) {
          statement.bindNull(10);
        } else {
          // reps is an Integer unboxed to long here. The null branch above keeps a missing count
          // distinct from a count of zero.
          statement.bindLong(10, entity.getReps());
        }
        if (entity.getMetricsJson() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getMetricsJson());
        }
      }
    };
    this.__preparedStmtOfMarkSyncedIfPending = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The sync_state = 'PENDING' guard makes the update one-way and repeatable. The first call
        // on a pending row changes 1 row. A second call, or a call on a row in any other state,
        // changes 0 rows and leaves it untouched.
        final String _query = "UPDATE training_records SET sync_state = 'SYNCED' WHERE owner_id = ? AND id = ? AND sync_state = 'PENDING'";
        return _query;
      }
    };
  }

  @Override
  public long insertContext(final StoredPracticeContext context) {
    // Room guard that rejects this blocking call when it is made inside a suspending Room
    // transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the new row id. If OR IGNORE skipped the row, Android's SQLite binding returns -1,
      // so a caller can detect a duplicate from the result.
      final long _result = __insertionAdapterOfStoredPracticeContext.insertAndReturnId(context);
      // Marks the commit before endTransaction runs in finally. If the insert throws, this line is
      // skipped and endTransaction rolls the transaction back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  protected long insert(final StoredTrainingRecord record) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Same return rule as insertContext: the row id on success, -1 when an existing record
      // caused the row to be ignored.
      final long _result = __insertionAdapterOfStoredTrainingRecord.insertAndReturnId(record);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int acknowledge(final String ownerId, final String currentUserId, final String id,
      final Integer status, final String ackId, final String ackStatus) {
    // Wraps the inherited acknowledge logic in one transaction, so all of its reads and writes are
    // applied together or not at all. Unlike the plain inserts, there is no suspending-transaction
    // guard here.
    __db.beginTransaction();
    try {
      // The call is qualified with super because this class overrides acknowledge, so an
      // unqualified call would recurse into this same method. All six arguments pass through
      // unchanged.
      int _result = TrainingRecordDao_Impl.super.acknowledge(ownerId, currentUserId, id, status, ackId, ackStatus);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public StoreResult store(final StoredTrainingRecord record) {
    __db.beginTransaction();
    try {
      // The inherited store logic runs inside the transaction. If it throws, the transaction is
      // never marked successful and endTransaction rolls back whatever it wrote.
      StoreResult _result = TrainingRecordDao_Impl.super.store(record);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  protected int markSyncedIfPending(final String ownerId, final String id) {
    __db.assertNotSuspendingTransaction();
    // Borrows the shared compiled UPDATE. The outer finally hands it back through release, so the
    // next caller can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkSyncedIfPending.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, ownerId);
    _argIndex = 2;
    _stmt.bindString(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        // Returns the changed-row count, which is 1 when a PENDING row for this owner and id
        // existed and 0 otherwise. This tells the caller whether the state actually moved.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfMarkSyncedIfPending.release(_stmt);
    }
  }

  @Override
  public List<StoredPracticeContext> contexts(final String ownerId) {
    final String _sql = "SELECT * FROM practice_contexts WHERE ownerId = ?";
    // Takes a pooled query object sized for one argument. The finally block releases it back to
    // the pool after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, ownerId);
    __db.assertNotSuspendingTransaction();
    // Runs the query directly on the database, with no cursor copy and no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Looks up column indices by name once, before the loop. A missing column throws here
      // instead of inside the row mapping.
      final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerId");
      final int _cursorIndexOfPlanId = CursorUtil.getColumnIndexOrThrow(_cursor, "planId");
      final int _cursorIndexOfJson = CursorUtil.getColumnIndexOrThrow(_cursor, "json");
      // The list is presized to the row count. When no contexts match, an empty list is returned,
      // never null.
      final List<StoredPracticeContext> _result = new ArrayList<StoredPracticeContext>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final StoredPracticeContext _item;
        final String _tmpOwnerId;
        // These three columns are read with getString and no NULL check, matching the
        // unconditional binds in the insert adapter.
        _tmpOwnerId = _cursor.getString(_cursorIndexOfOwnerId);
        final String _tmpPlanId;
        _tmpPlanId = _cursor.getString(_cursorIndexOfPlanId);
        final String _tmpJson;
        _tmpJson = _cursor.getString(_cursorIndexOfJson);
        _item = new StoredPracticeContext(_tmpOwnerId,_tmpPlanId,_tmpJson);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public StoredTrainingRecord find(final String ownerId, final String id) {
    // LIMIT 1 stops after the first match for this owner and id.
    final String _sql = "SELECT * FROM training_records WHERE owner_id = ? AND id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, ownerId);
    _argIndex = 2;
    _statement.bindString(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "owner_id");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfExerciseId = CursorUtil.getColumnIndexOrThrow(_cursor, "exercise_id");
      final int _cursorIndexOfStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "started_at");
      final int _cursorIndexOfEndedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "ended_at");
      final int _cursorIndexOfValidSamples = CursorUtil.getColumnIndexOrThrow(_cursor, "valid_samples");
      final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_state");
      final int _cursorIndexOfBackgroundVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "background_version");
      final int _cursorIndexOfPlanId = CursorUtil.getColumnIndexOrThrow(_cursor, "plan_id");
      final int _cursorIndexOfReps = CursorUtil.getColumnIndexOrThrow(_cursor, "reps");
      final int _cursorIndexOfMetricsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "metrics_json");
      final StoredTrainingRecord _result;
      // When no row matches, moveToFirst returns false and the method returns null instead of
      // throwing.
      if (_cursor.moveToFirst()) {
        final String _tmpOwnerId;
        _tmpOwnerId = _cursor.getString(_cursorIndexOfOwnerId);
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpExerciseId;
        _tmpExerciseId = _cursor.getString(_cursorIndexOfExerciseId);
        final String _tmpStartedAt;
        _tmpStartedAt = _cursor.getString(_cursorIndexOfStartedAt);
        final String _tmpEndedAt;
        _tmpEndedAt = _cursor.getString(_cursorIndexOfEndedAt);
        final int _tmpValidSamples;
        _tmpValidSamples = _cursor.getInt(_cursorIndexOfValidSamples);
        final String _tmpSyncState;
        _tmpSyncState = _cursor.getString(_cursorIndexOfSyncState);
        final String _tmpBackgroundVersion;
        // Each nullable column is checked with isNull before it is read. This keeps a stored NULL
        // as Java null, so for example a NULL reps is not read as 0.
        if (_cursor.isNull(_cursorIndexOfBackgroundVersion)) {
          _tmpBackgroundVersion = null;
        } else {
          _tmpBackgroundVersion = _cursor.getString(_cursorIndexOfBackgroundVersion);
        }
        final String _tmpPlanId;
        if (_cursor.isNull(_cursorIndexOfPlanId)) {
          _tmpPlanId = null;
        } else {
          _tmpPlanId = _cursor.getString(_cursorIndexOfPlanId);
        }
        final Integer _tmpReps;
        if (_cursor.isNull(_cursorIndexOfReps)) {
          _tmpReps = null;
        } else {
          _tmpReps = _cursor.getInt(_cursorIndexOfReps);
        }
        final String _tmpMetricsJson;
        if (_cursor.isNull(_cursorIndexOfMetricsJson)) {
          _tmpMetricsJson = null;
        } else {
          _tmpMetricsJson = _cursor.getString(_cursorIndexOfMetricsJson);
        }
        // The constructor arguments follow the same eleven-column order the insert adapter binds.
        _result = new StoredTrainingRecord(_tmpOwnerId,_tmpId,_tmpExerciseId,_tmpStartedAt,_tmpEndedAt,_tmpValidSamples,_tmpSyncState,_tmpBackgroundVersion,_tmpPlanId,_tmpReps,_tmpMetricsJson);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  protected List<StoredTrainingRecord> queryPractices(final String ownerId) {
    // A row counts as a practice only if at least one of background_version, plan_id or reps is
    // set. A row with only metrics_json filled is left out. Rows with equal ended_at are ordered
    // by ascending id, so ids a and b come back as a then b.
    final String _sql = "SELECT * FROM training_records WHERE owner_id = ?\n        AND (background_version IS NOT NULL OR plan_id IS NOT NULL OR reps IS NOT NULL)\n        ORDER BY ended_at DESC, id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, ownerId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "owner_id");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfExerciseId = CursorUtil.getColumnIndexOrThrow(_cursor, "exercise_id");
      final int _cursorIndexOfStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "started_at");
      final int _cursorIndexOfEndedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "ended_at");
      final int _cursorIndexOfValidSamples = CursorUtil.getColumnIndexOrThrow(_cursor, "valid_samples");
      final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_state");
      final int _cursorIndexOfBackgroundVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "background_version");
      final int _cursorIndexOfPlanId = CursorUtil.getColumnIndexOrThrow(_cursor, "plan_id");
      final int _cursorIndexOfReps = CursorUtil.getColumnIndexOrThrow(_cursor, "reps");
      final int _cursorIndexOfMetricsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "metrics_json");
      // Like contexts, this returns an empty list rather than null when no practice rows match.
      final List<StoredTrainingRecord> _result = new ArrayList<StoredTrainingRecord>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final StoredTrainingRecord _item;
        final String _tmpOwnerId;
        _tmpOwnerId = _cursor.getString(_cursorIndexOfOwnerId);
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpExerciseId;
        _tmpExerciseId = _cursor.getString(_cursorIndexOfExerciseId);
        final String _tmpStartedAt;
        _tmpStartedAt = _cursor.getString(_cursorIndexOfStartedAt);
        final String _tmpEndedAt;
        _tmpEndedAt = _cursor.getString(_cursorIndexOfEndedAt);
        final int _tmpValidSamples;
        _tmpValidSamples = _cursor.getInt(_cursorIndexOfValidSamples);
        final String _tmpSyncState;
        _tmpSyncState = _cursor.getString(_cursorIndexOfSyncState);
        final String _tmpBackgroundVersion;
        if (_cursor.isNull(_cursorIndexOfBackgroundVersion)) {
          _tmpBackgroundVersion = null;
        } else {
          _tmpBackgroundVersion = _cursor.getString(_cursorIndexOfBackgroundVersion);
        }
        final String _tmpPlanId;
        if (_cursor.isNull(_cursorIndexOfPlanId)) {
          _tmpPlanId = null;
        } else {
          _tmpPlanId = _cursor.getString(_cursorIndexOfPlanId);
        }
        final Integer _tmpReps;
        if (_cursor.isNull(_cursorIndexOfReps)) {
          _tmpReps = null;
        } else {
          // As in find, the isNull check keeps a missing reps count as null instead of 0.
          _tmpReps = _cursor.getInt(_cursorIndexOfReps);
        }
        final String _tmpMetricsJson;
        if (_cursor.isNull(_cursorIndexOfMetricsJson)) {
          _tmpMetricsJson = null;
        } else {
          _tmpMetricsJson = _cursor.getString(_cursorIndexOfMetricsJson);
        }
        _item = new StoredTrainingRecord(_tmpOwnerId,_tmpId,_tmpExerciseId,_tmpStartedAt,_tmpEndedAt,_tmpValidSamples,_tmpSyncState,_tmpBackgroundVersion,_tmpPlanId,_tmpReps,_tmpMetricsJson);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  protected List<StoredTrainingRecord> queryPending(final String ownerId, final int limit) {
    // Returns the oldest pending rows first, with ties on started_at broken by id. The limit is
    // bound as a number. In SQLite a limit of 0 returns no rows, and a negative limit removes the
    // cap entirely.
    final String _sql = "SELECT * FROM training_records WHERE owner_id = ? AND sync_state = 'PENDING' ORDER BY started_at, id LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, ownerId);
    _argIndex = 2;
    // The int limit is widened to long for binding. A caller passing 10 gets at most 10 pending
    // records.
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "owner_id");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfExerciseId = CursorUtil.getColumnIndexOrThrow(_cursor, "exercise_id");
      final int _cursorIndexOfStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "started_at");
      final int _cursorIndexOfEndedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "ended_at");
      final int _cursorIndexOfValidSamples = CursorUtil.getColumnIndexOrThrow(_cursor, "valid_samples");
      final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_state");
      final int _cursorIndexOfBackgroundVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "background_version");
      final int _cursorIndexOfPlanId = CursorUtil.getColumnIndexOrThrow(_cursor, "plan_id");
      final int _cursorIndexOfReps = CursorUtil.getColumnIndexOrThrow(_cursor, "reps");
      final int _cursorIndexOfMetricsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "metrics_json");
      // If nothing is pending, the loop never runs and an empty list is returned.
      final List<StoredTrainingRecord> _result = new ArrayList<StoredTrainingRecord>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final StoredTrainingRecord _item;
        final String _tmpOwnerId;
        _tmpOwnerId = _cursor.getString(_cursorIndexOfOwnerId);
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpExerciseId;
        _tmpExerciseId = _cursor.getString(_cursorIndexOfExerciseId);
        final String _tmpStartedAt;
        _tmpStartedAt = _cursor.getString(_cursorIndexOfStartedAt);
        final String _tmpEndedAt;
        _tmpEndedAt = _cursor.getString(_cursorIndexOfEndedAt);
        final int _tmpValidSamples;
        _tmpValidSamples = _cursor.getInt(_cursorIndexOfValidSamples);
        final String _tmpSyncState;
        _tmpSyncState = _cursor.getString(_cursorIndexOfSyncState);
        final String _tmpBackgroundVersion;
        if (_cursor.isNull(_cursorIndexOfBackgroundVersion)) {
          _tmpBackgroundVersion = null;
        } else {
          _tmpBackgroundVersion = _cursor.getString(_cursorIndexOfBackgroundVersion);
        }
        final String _tmpPlanId;
        if (_cursor.isNull(_cursorIndexOfPlanId)) {
          _tmpPlanId = null;
        } else {
          _tmpPlanId = _cursor.getString(_cursorIndexOfPlanId);
        }
        final Integer _tmpReps;
        if (_cursor.isNull(_cursorIndexOfReps)) {
          _tmpReps = null;
        } else {
          _tmpReps = _cursor.getInt(_cursorIndexOfReps);
        }
        final String _tmpMetricsJson;
        if (_cursor.isNull(_cursorIndexOfMetricsJson)) {
          _tmpMetricsJson = null;
        } else {
          _tmpMetricsJson = _cursor.getString(_cursorIndexOfMetricsJson);
        }
        // The returned records keep their stored sync_state, which is PENDING here because of the
        // WHERE clause.
        _item = new StoredTrainingRecord(_tmpOwnerId,_tmpId,_tmpExerciseId,_tmpStartedAt,_tmpEndedAt,_tmpValidSamples,_tmpSyncState,_tmpBackgroundVersion,_tmpPlanId,_tmpReps,_tmpMetricsJson);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // This DAO needs no type converters, because every column maps directly to a String or an
    // integer.
    return Collections.emptyList();
  }
}
