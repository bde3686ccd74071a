/*
 * Builds the SQL column definition string for this measurement group's enum columns through
 * DbUtils. A suffix mode other than NO_SESSION_SUFFIXES selects every Column but builds them with
 * no session suffixes, while NO_SESSION_SUFFIXES selects NAME alone.
 */
package com.raltatia.datacollection.measurements;

import com.raltatia.datacollection.util.ColumnDefinition;
import com.raltatia.datacollection.util.DbUtils;

public class Columns {
  public static String getColumnList(DbUtils.SessionSuffixMode suffixMode) {
    ColumnDefinition columnDefinition[];
    if (suffixMode != DbUtils.SessionSuffixMode.NO_SESSION_SUFFIXES) {
      columnDefinition = Column.values();
      suffixMode = DbUtils.SessionSuffixMode.NO_SESSION_SUFFIXES;
    }
    else {
      columnDefinition = new ColumnDefinition[] {Column.NAME};
    }
    return DbUtils.buildColumnDefinitions(columnDefinition, suffixMode);
  }

  public enum Column
    implements ColumnDefinition {

    /**
     * Each constant carries a schema version (3000000 for both) and its value class, and getName
     * returns the constant's name, so renaming a constant renames its column.
     */
    NAME(3000000,
      String.class),
    SESSION_INTERRUPTED(3000000,
      Boolean.class);

    final Class type;
    final int version;

    Column(int version,
           Class type) {
      this.type = type;
      this.version = version;
    }

    @Override
    public String getName() {
      return this.name();
    }

    @Override
    public Class getType() {
      return type;
    }

    @Override
    public int getVersion() {
      return version;
    }
  }
}
