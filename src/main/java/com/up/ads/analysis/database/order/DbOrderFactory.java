/*
 * Static builders for DbOrder. createSqlOrder stores SQL with a caller-chosen type, while
 * createCallbackOrder always uses ALYDBOrderTypeExeVoidCall with a callback and parameter; neither
 * sets tableName.
 */
package com.up.ads.analysis.database.order;

public class DbOrderFactory {


  public static DbOrder createSqlOrder(String sql, DbOrderType orderType) {
    DbOrder order = new DbOrder();
    order.sql = sql;
    order.type = orderType;
    return order;
  }


  public static DbOrder createCallbackOrder(DbOrderCallback callback, Object param) {
    DbOrder order = new DbOrder();
    order.type = DbOrderType.ALYDBOrderTypeExeVoidCall;
    order.callback = callback;
    order.param = param;
    return order;
  }

}
