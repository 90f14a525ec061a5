/*
 * Operations a database order can request, from insert to a void call.
 */
package com.up.ads.analysis.database.order;

public enum DbOrderType {
  ALYDBOrderTypeInsertData,
  ALYDBOrderTypeQueryData,
  ALYDBOrderTypeUpdateData,
  ALYDBOrderTypeDeleteData,
  ALYDBOrderTypeResetSendState,
  ALYDBOrderTypeExeVoidCall
}
