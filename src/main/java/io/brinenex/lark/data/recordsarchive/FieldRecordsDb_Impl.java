/*
 * Defines the database subclass for one table, field_records, with 14 columns. getFieldRecordDao
 * lazily creates a single FieldRecordDao_Impl bound to this instance. h builds a callback that
 * creates or drops the table, forwards events to each listener held in h, and checks the on-disk
 * column layout against an expected one. The callback, together with configuration.b and
 * configuration.c, goes into a builder whose result configuration.a turns into the helper that is
 * returned.
 */
package io.brinenex.lark.data.recordsarchive;

import androidx.room.i_2;
import androidx.room.j0_2;
import androidx.room.o_2;

import recordsdao.FieldRecordDao;
import recordsdao.FieldRecordDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import v0.g_2;
import v0.h_2;

public final class FieldRecordsDb_Impl extends FieldRecordsDb {
  /**
   * volatile lets the unlocked first read in getFieldRecordDao see a fully built instance; it
   * stays null until the first call.
   */
  private volatile FieldRecordDao _fieldRecordDao;

  @Override
  public FieldRecordDao getFieldRecordDao() {
    if (_fieldRecordDao != null) {
      return _fieldRecordDao;
    } else {
      // The second null check inside the lock stops two threads that both missed the fast path
      // from each creating an instance.
      synchronized(this) {
        if(_fieldRecordDao == null) {
          _fieldRecordDao = new FieldRecordDao_Impl(this);
        }
        return _fieldRecordDao;
      }
    }
  }

  @Override
  protected o_2 g() {
    // Both maps are empty, so only the table name field_records is passed on.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new o_2(this, _shadowTablesMap, _viewTables, "field_records");
  }

  @Override
  protected h_2 h(i_2 configuration) {
    // The two string literals after the anonymous class go to j0_2 with it; the first is the same
    // literal written into room_master_table below.
    final j0_2 _openCallback = new j0_2(configuration, new j0_2.a_2(2) {
      @Override
      public void a(g_2 _db) {
        // record_id is the only NOT NULL column and the primary key. The four location_ columns
        // are REAL and the rest TEXT. This DDL must agree with the column map in g, or that check
        // reports a mismatch.
        _db.r("CREATE TABLE IF NOT EXISTS `field_records` (`record_id` TEXT NOT NULL, `recordName` TEXT, `recordType` TEXT, `comment` TEXT, `fileName` TEXT, `fileFormat` TEXT, `answer` TEXT, `location_name` TEXT, `location_latitude` REAL, `location_longitude` REAL, `location_altitude` REAL, `location_accuracy` REAL, `time_dateTime` TEXT, `time_timeZone` TEXT, PRIMARY KEY(`record_id`))");
        _db.r("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row under id 42, overwriting it if this runs again.
        _db.r("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3f6b96acdc4d4c847ebe21bb8139559b')");
      }

      @Override
      public void b(g_2 _db) {
        // The table is dropped first and listeners are notified afterwards; h is null-checked
        // because it may be unset.
        _db.r("DROP TABLE IF EXISTS `field_records`");
        if (FieldRecordsDb_Impl.this.h != null) {
          for (int _i = 0, _size = FieldRecordsDb_Impl.this.h.size(); _i < _size; _i++) {
            FieldRecordsDb_Impl.this.h.get(_i).b(_db);
          }
        }
      }

      @Override
      protected void c(g_2 _db) {
        if (FieldRecordsDb_Impl.this.h != null) {
          for (int _i = 0, _size = FieldRecordsDb_Impl.this.h.size(); _i < _size; _i++) {
            FieldRecordsDb_Impl.this.h.get(_i).a(_db);
          }
        }
      }

      @Override
      public void d(g_2 _db) {
        // Field a is assigned before w and the listener loop run, so both are handed the same _db.
        FieldRecordsDb_Impl.this.a = _db;
        FieldRecordsDb_Impl.this.w(_db);
        if (FieldRecordsDb_Impl.this.h != null) {
          for (int _i = 0, _size = FieldRecordsDb_Impl.this.h.size(); _i < _size; _i++) {
            FieldRecordsDb_Impl.this.h.get(_i).c(_db);
          }
        }
      }

      @Override
      public void e(g_2 _db) {
      }

      @Override
      public void f(g_2 _db) {
        // The only action here is passing _db to t0.c_2.a.
        t0.c_2.a(_db);
      }

      @Override
      protected j0_2.b_2 g(g_2 _db) {
        // The 14 entries mirror the CREATE TABLE columns. record_id alone is given true and 1,
        // matching its NOT NULL primary key.
        final HashMap<String, t0.g_2.a_2> _columnsFieldRecords = new HashMap<String, t0.g_2.a_2>(14);
        _columnsFieldRecords.put("record_id", new t0.g_2.a_2("record_id", "TEXT", true, 1, null, 1));
        _columnsFieldRecords.put("recordName", new t0.g_2.a_2("recordName", "TEXT", false, 0, null, 1));
        _columnsFieldRecords.put("recordType", new t0.g_2.a_2("recordType", "TEXT", false, 0, null, 1));
        _columnsFieldRecords.put("comment", new t0.g_2.a_2("comment", "TEXT", false, 0, null, 1));
        _columnsFieldRecords.put("fileName", new t0.g_2.a_2("fileName", "TEXT", false, 0, null, 1));
        _columnsFieldRecords.put("fileFormat", new t0.g_2.a_2("fileFormat", "TEXT", false, 0, null, 1));
        _columnsFieldRecords.put("answer", new t0.g_2.a_2("answer", "TEXT", false, 0, null, 1));
        _columnsFieldRecords.put("location_name", new t0.g_2.a_2("location_name", "TEXT", false, 0, null, 1));
        _columnsFieldRecords.put("location_latitude", new t0.g_2.a_2("location_latitude", "REAL", false, 0, null, 1));
        _columnsFieldRecords.put("location_longitude", new t0.g_2.a_2("location_longitude", "REAL", false, 0, null, 1));
        _columnsFieldRecords.put("location_altitude", new t0.g_2.a_2("location_altitude", "REAL", false, 0, null, 1));
        _columnsFieldRecords.put("location_accuracy", new t0.g_2.a_2("location_accuracy", "REAL", false, 0, null, 1));
        _columnsFieldRecords.put("time_dateTime", new t0.g_2.a_2("time_dateTime", "TEXT", false, 0, null, 1));
        _columnsFieldRecords.put("time_timeZone", new t0.g_2.a_2("time_timeZone", "TEXT", false, 0, null, 1));
        // The foreign-key and index sets stay empty, as the DDL declares neither.
        final HashSet<t0.g_2.b_2> _foreignKeysFieldRecords = new HashSet<t0.g_2.b_2>(0);
        final HashSet<t0.g_2.d_2> _indicesFieldRecords = new HashSet<t0.g_2.d_2>(0);
        final t0.g_2 _infoFieldRecords = new t0.g_2("field_records", _columnsFieldRecords, _foreignKeysFieldRecords, _indicesFieldRecords);
        final t0.g_2 _existingFieldRecords = t0.g_2.a(_db, "field_records");
        // On mismatch the result is false, with a message holding both descriptions. Otherwise it
        // is true with a null message.
        if (! _infoFieldRecords.equals(_existingFieldRecords)) {
          return new j0_2.b_2(false, "field_records(io.brinenex.lark.model.fielddata.FieldRecord).\n"
                  + " Expected:\n" + _infoFieldRecords + "\n"
                  + " Found:\n" + _existingFieldRecords);
        }
        return new j0_2.b_2(true, null);
      }
    }, "3f6b96acdc4d4c847ebe21bb8139559b", "a2d33dd8b65d14fda8419912151d37f3");
    final h_2.b_2 _sqliteConfig = h_2.b_2.a(configuration.b).c(configuration.c).b(_openCallback).a();
    final h_2 _helper = configuration.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  public List<s0.b_2> j(Map<Class<? extends s0.a_2>, s0.a_2> autoMigrationSpecsMap) {
    // The map argument is ignored; Arrays.asList() with no arguments yields an empty fixed-size
    // list.
    return Arrays.asList();
  }

  @Override
  public Set<Class<? extends s0.a_2>> o() {
    // A new empty set is returned on each call.
    final HashSet<Class<? extends s0.a_2>> _autoMigrationSpecsSet = new HashSet<Class<? extends s0.a_2>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> p() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The single key FieldRecordDao.class maps to whatever list
    // FieldRecordDao_Impl.getRequiredConverters returns.
    _typeConvertersMap.put(FieldRecordDao.class, FieldRecordDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
