package com.ixtario.app.records;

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
public final class TrainingRecordDatabase_Impl extends TrainingRecordDatabase {
  private volatile TrainingRecordDao _trainingRecordDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Version 3. An older file is brought here by MIGRATION_1_2 and MIGRATION_2_3, and must then
    // match the tables below exactly, or opening fails. The identity hash, kept in
    // room_master_table, is the MD5 of the two CREATE TABLE statements.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // owner_id and id together are the record key, and ownerId and planId the context key; the
        // OR IGNORE inserts rely on them to report a duplicate as -1.
        db.execSQL("CREATE TABLE IF NOT EXISTS `training_records` (`owner_id` TEXT NOT NULL, `id` TEXT NOT NULL, `exercise_id` TEXT NOT NULL, `started_at` TEXT NOT NULL, `ended_at` TEXT NOT NULL, `valid_samples` INTEGER NOT NULL, `sync_state` TEXT NOT NULL, `background_version` TEXT, `plan_id` TEXT, `reps` INTEGER, `metrics_json` TEXT, PRIMARY KEY(`owner_id`, `id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `practice_contexts` (`ownerId` TEXT NOT NULL, `planId` TEXT NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`ownerId`, `planId`))");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `training_records`");
        db.execSQL("DROP TABLE IF EXISTS `practice_contexts`");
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
        final HashMap<String, TableInfo.Column> _columnsTrainingRecords = new HashMap<String, TableInfo.Column>(11);
        _columnsTrainingRecords.put("owner_id", new TableInfo.Column("owner_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTrainingRecords.put("id", new TableInfo.Column("id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTrainingRecords.put("exercise_id", new TableInfo.Column("exercise_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTrainingRecords.put("started_at", new TableInfo.Column("started_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTrainingRecords.put("ended_at", new TableInfo.Column("ended_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTrainingRecords.put("valid_samples", new TableInfo.Column("valid_samples", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTrainingRecords.put("sync_state", new TableInfo.Column("sync_state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTrainingRecords.put("background_version", new TableInfo.Column("background_version", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTrainingRecords.put("plan_id", new TableInfo.Column("plan_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTrainingRecords.put("reps", new TableInfo.Column("reps", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTrainingRecords.put("metrics_json", new TableInfo.Column("metrics_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTrainingRecords = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTrainingRecords = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTrainingRecords = new TableInfo("training_records", _columnsTrainingRecords, _foreignKeysTrainingRecords, _indicesTrainingRecords);
        final TableInfo _existingTrainingRecords = TableInfo.read(db, "training_records");
        if (!_infoTrainingRecords.equals(_existingTrainingRecords)) {
          return new RoomOpenHelper.ValidationResult(false, "training_records(com.ixtario.app.records.StoredTrainingRecord).\n"
                  + " Expected:\n" + _infoTrainingRecords + "\n"
                  + " Found:\n" + _existingTrainingRecords);
        }
        final HashMap<String, TableInfo.Column> _columnsPracticeContexts = new HashMap<String, TableInfo.Column>(3);
        _columnsPracticeContexts.put("ownerId", new TableInfo.Column("ownerId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPracticeContexts.put("planId", new TableInfo.Column("planId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPracticeContexts.put("json", new TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPracticeContexts = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPracticeContexts = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPracticeContexts = new TableInfo("practice_contexts", _columnsPracticeContexts, _foreignKeysPracticeContexts, _indicesPracticeContexts);
        final TableInfo _existingPracticeContexts = TableInfo.read(db, "practice_contexts");
        if (!_infoPracticeContexts.equals(_existingPracticeContexts)) {
          return new RoomOpenHelper.ValidationResult(false, "practice_contexts(com.ixtario.app.records.StoredPracticeContext).\n"
                  + " Expected:\n" + _infoPracticeContexts + "\n"
                  + " Found:\n" + _existingPracticeContexts);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "e3ae203e6e432b856da2326e58728050", "e3ae203e6e432b856da2326e58728050");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "training_records", "practice_contexts");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `training_records`");
      _db.execSQL("DELETE FROM `practice_contexts`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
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
    _typeConvertersMap.put(TrainingRecordDao.class, TrainingRecordDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // There are no auto migrations; the steps from version 1 are the MIGRATION_1_2 and MIGRATION_2_3
  // that RoomPracticeStore registers.
  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public TrainingRecordDao records() {
    if (_trainingRecordDao != null) {
      return _trainingRecordDao;
    } else {
      synchronized(this) {
        if(_trainingRecordDao == null) {
          _trainingRecordDao = new TrainingRecordDao_Impl(this);
        }
        return _trainingRecordDao;
      }
    }
  }
}
