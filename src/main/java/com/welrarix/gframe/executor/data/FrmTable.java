/*
 * Describes a table as a name plus an ordered list of column definitions. addColumn appends in
 * call order, either a given column or one built from a name, type and length, with no check for
 * repeated names. getDataType reports the fixed code 3, and clear leaves the name and columns as
 * they are.
 */
package com.welrarix.gframe.executor.data;

import java.util.ArrayList;
import java.util.List;

public class FrmTable extends FrmDataObjBase{

    private String name;
    private List<FrmTableColumn> columns=new ArrayList<FrmTableColumn>();

    public FrmTable() {
    }

    public FrmTable(String tableName) {
      this.name = tableName;
    }

    public void setName(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    public void addColumn(String columnName, String columnType,
                          int columnLength) {
      FrmTableColumn column = new FrmTableColumn();
      column.setName(columnName);
      column.setType(columnType);
      column.setLength(columnLength);
      columns.add(column);
    }

    public void addColumn(FrmTableColumn column) {
      columns.add(column);
    }

    @Override
    public int getDataType() {
      return 3;
    }

    @Override
    public void clear() {

    }

}
