/*
 * Mutable record for one queued database request, holding SQL or a callback.
 */
package com.up.ads.analysis.database.order;

public class DbOrder {
  public DbOrderType type;

  public String sql;
  public String tableName;
  public Object param;
  public DbOrderCallback callback;


}
