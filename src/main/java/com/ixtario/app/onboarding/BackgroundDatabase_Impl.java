/*
 * Opens the SQLite database that holds balance_attempts and hands out one shared DAO for it.
 * createOpenHelper wires a RoomOpenHelper delegate into the platform open helper. The delegate
 * creates the table on first open, checks on every open that the live columns match the expected
 * ones, and passes open, create and destructive-migration events to the registered callbacks.
 * createInvalidationTracker registers the table for change tracking, and clearAllTables empties
 * it. The converter and migration hooks return empty collections, in keeping with a single schema
 * version.
 */
package com.ixtario.app.onboarding;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class BackgroundDatabase_Impl extends BackgroundDatabase {
  // volatile is needed for the double-checked locking in attempts(). Without it, another thread
  // could see a reference to a DAO whose fields are not yet set.
  private volatile BackgroundAttemptDao _backgroundAttemptDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Version 1, the only one; RoomBackgroundStore registers no migrations. The identity hash, kept
    // in room_master_table, is the MD5 of the CREATE TABLE statement.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // One row per attempt; userId and revision together are the key, so a revision is stored
        // once per account.
        db.execSQL("CREATE TABLE IF NOT EXISTS `balance_attempts` (`userId` TEXT NOT NULL, `revision` INTEGER NOT NULL, `posture` TEXT NOT NULL, `outcome` TEXT NOT NULL, `phase` TEXT NOT NULL, `durationMs` INTEGER NOT NULL, `coverage` REAL NOT NULL, `meanProjectionDegrees` REAL, `standardDeviationDegrees` REAL, `rangeDegrees` REAL, `maxGapMs` INTEGER, `classifierVersion` TEXT NOT NULL, `capturedAtEpochMs` INTEGER NOT NULL, `conditionsConfirmed` INTEGER NOT NULL, PRIMARY KEY(`userId`, `revision`))");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Drops the table and then tells each callback, so that listeners know the stored attempts
        // were discarded.
        db.execSQL("DROP TABLE IF EXISTS `balance_attempts`");
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase is set before the invalidation tracker and the callbacks run, since they work
        // against the open database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // The expected schema. The Column arguments are name, type, not-null and primary-key
        // position. userId is position 1 and revision is position 2, matching PRIMARY KEY(userId,
        // revision); 0 marks a column outside the key.
        final HashMap<String, TableInfo.Column> _columnsBalanceAttempts = new HashMap<String, TableInfo.Column>(14);
        _columnsBalanceAttempts.put("userId", new TableInfo.Column("userId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBalanceAttempts.put("revision", new TableInfo.Column("revision", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBalanceAttempts.put("posture", new TableInfo.Column("posture", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBalanceAttempts.put("outcome", new TableInfo.Column("outcome", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBalanceAttempts.put("phase", new TableInfo.Column("phase", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBalanceAttempts.put("durationMs", new TableInfo.Column("durationMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBalanceAttempts.put("coverage", new TableInfo.Column("coverage", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBalanceAttempts.put("meanProjectionDegrees", new TableInfo.Column("meanProjectionDegrees", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBalanceAttempts.put("standardDeviationDegrees", new TableInfo.Column("standardDeviationDegrees", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBalanceAttempts.put("rangeDegrees", new TableInfo.Column("rangeDegrees", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBalanceAttempts.put("maxGapMs", new TableInfo.Column("maxGapMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBalanceAttempts.put("classifierVersion", new TableInfo.Column("classifierVersion", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBalanceAttempts.put("capturedAtEpochMs", new TableInfo.Column("capturedAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBalanceAttempts.put("conditionsConfirmed", new TableInfo.Column("conditionsConfirmed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBalanceAttempts = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBalanceAttempts = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBalanceAttempts = new TableInfo("balance_attempts", _columnsBalanceAttempts, _foreignKeysBalanceAttempts, _indicesBalanceAttempts);
        // Reads the schema actually on disk. TableInfo.equals compares columns, foreign keys and
        // indices, so an extra or retyped column fails the check.
        final TableInfo _existingBalanceAttempts = TableInfo.read(db, "balance_attempts");
        if (!_infoBalanceAttempts.equals(_existingBalanceAttempts)) {
          // The message lists expected and found schemas side by side. RoomOpenHelper turns an
          // invalid result into an exception at open time.
          return new RoomOpenHelper.ValidationResult(false, "balance_attempts(com.ixtario.app.onboarding.StoredBalanceAttempt).\n"
                  + " Expected:\n" + _infoBalanceAttempts + "\n"
                  + " Found:\n" + _existingBalanceAttempts);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "b96600109cf1fff11e9c09c153cd8a12", "b96600109cf1fff11e9c09c153cd8a12");
    // The file name comes from the configuration. A null name gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Both maps are empty because there are no FTS shadow tables or views. Only balance_attempts
    // is watched for changes.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "balance_attempts");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless main-thread queries were allowed when the database was
    // built.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Deletes the rows but keeps the table, so the schema and identity hash stay valid.
      _db.execSQL("DELETE FROM `balance_attempts`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint moves WAL pages into the main file first, so the VACUUM that follows can
      // reclaim their space. VACUUM is skipped while an outer transaction is still open, because
      // SQLite rejects it inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps the DAO to its converter list, which is empty.
    _typeConvertersMap.put(BackgroundAttemptDao.class, BackgroundAttemptDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public BackgroundAttemptDao attempts() {
    // The fast path reads the volatile field without locking once the DAO exists.
    if (_backgroundAttemptDao != null) {
      return _backgroundAttemptDao;
    } else {
      synchronized(this) {
        // The second check inside the lock ensures that two threads racing past the first check
        // still create only one DAO.
        if(_backgroundAttemptDao == null) {
          _backgroundAttemptDao = new BackgroundAttemptDao_Impl(this);
        }
        return _backgroundAttemptDao;
      }
    }
  }
}
