/*
 * Moves stored events from the SQLite table EventTable2 to the network in batches. schedulePoll
 * adds a PollRequest to the shared queue and, unless a poll is already scheduled or running, posts
 * pollTask to the worker handler. pollTask drains the queue and submits a database order that runs
 * queryEvents. queryEvents prunes the table, marks up to 200 ready rows as sendState '2' and hands
 * them to HttpSession. onRequestComplete then deletes rows that were sent or returns failed rows
 * to state '1', and polls again while rows remain.
 */
package com.up.ads.analysis.session.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.up.ads.analysis.config.debug.DebugFlags;
import com.up.ads.analysis.db.manager.CursorReader;
import com.up.ads.analysis.database.order.DbOrder;
import com.up.ads.analysis.database.order.DbOrderCallback;
import com.zaltavik.analysis.device.Logger;
import com.up.ads.analysis.session.DbSession;
import com.up.ads.analysis.session.EventQueue;
import com.up.ads.analysis.session.SerialTaskQueue;
import com.up.ads.analysis.http.session.HttpRequest;
import com.up.ads.analysis.http.session.HttpSession;
import com.up.ads.analysis.http.session.RequestCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EventDbQueue extends SerialTaskQueue<PollRequest> implements RequestCallback, EventQueue {

	/**上一次请求发送时间*/
	private long lastRequestTime;

	/**数据库查询次数*/
	private int queryCount;

	/**内部控制暂停发送数据*/
	private boolean userIdRequested;
	/**
	 * pollTask sends nothing until dbSession.checkUserId returns true; after a failed check,
	 * userIdRequested blocks further checks until resumePoll clears it.
	 */
	private boolean userIdReady;

	/**数据库中是否还有等待发送的数据*/
	private boolean hasPendingEvents;

	/**
	 * 请求队列, 执行实际的网络访问操作
	 * <ol>
	 * <li>作为数据库入口, 所有数据库操作通过 {@link #dbSession}完成.</li>
	 * <li>作为网络访问层的入口, 所有涉及网络访问的通过 {@link #requestQueue}来完成.</li>
	 * <li>作为队列管理者, 对数据发送产生影响的内容通过 {@link #handler} 来执行.</li>
	 * </ol>
	 */
	private HttpSession requestQueue;

	private DbSession dbSession;

	/**
	 * 在工作线程中依次取出轮询请求, 通过 {@link #dbSession} 查询数据库中等待发送的数据.
	 */
	private Runnable pollTask = new Runnable() {
	
		@Override
		public void run() {
			// Clearing scheduled while executing is set means a schedulePoll during this run only
			// queues a request, which the loop below then drains.
			lockRead();
			EventDbQueue.this.scheduled = false;
			EventDbQueue.this.executing = true;
			unlockRead();

			boolean goon = true;

			// If the check fails, the queued requests stay in the list and no database query runs
			// until resumePoll clears userIdRequested.
			if (dbSession != null && !userIdReady) {
				if (!userIdRequested) {
					userIdReady = dbSession.checkUserId();
				}

				if (!userIdReady) {
					userIdRequested = true;
					goon = false;

					if (DebugFlags.debugEnabled) {
						Logger.log("tryExeQueryRequest, userid，未获取");
					}
				}
			}

			while(goon) {
				PollRequest param = null;
				lockRead();
				// Removing the last request clears executing under the lock, so a schedulePoll
				// arriving after this sees the queue idle and posts a new task.
				if (queue.size() > 0) {
					param = queue.remove(0);
				}
				else {
					goon = false;
					EventDbQueue.this.executing = false;
				}
				unlockRead();

				if (param != null) {
					// Requests less than 20 apart from the last query are dropped; for example,
					// lastRequestTime 1000 and timestamp 1015 give a dxtime of 15, so the request
					// is skipped.
					if (lastRequestTime > 0 && param.timestamp > 0) {
						long dxtime = param.timestamp - lastRequestTime;
						if (Math.abs(dxtime) < 20) {
							if (DebugFlags.verbose) {
								Logger.log("tryExeQueryRequest, 两次请求的间隔时间太短, dxtime: " + dxtime);
							}
							continue;
						}
					}

					if (dbSession != null) {
						lastRequestTime = System.currentTimeMillis();

						// The query runs inside a dbSession order; any Throwable from queryEvents
						// is caught and printed so it does not escape the callback.
						dbSession.submit(new DbOrderCallback() {
							
							@Override
							public void runOnStore(DbOrder order, CursorReader reader) {
								;
							}
							
							@Override
							public void runOnDatabase(DbOrder order, SQLiteDatabase db) {
								try {
									queryEvents(db);
								}
								catch(Throwable e) {
									e.printStackTrace();
								}
							}
							
							@Override
							public void onDone(DbOrder order, boolean isSuccess) {
								;
							}
						}, null);
					}
					else {
						if (DebugFlags.debugEnabled) {
							Logger.log("tryExeQueryRequest, 未设置_dbSessionCallback，无法查询发送数据");
						}
					}
				}
			}

			// Also needed when the user id check stopped the loop before it ran, which leaves
			// executing set to true.
			lockRead();
			EventDbQueue.this.executing = false;
			unlockRead();
		}
	};

	/**
	 * The HttpSession reports finished requests back through onRequestComplete.
	 */
	public EventDbQueue() {
		requestQueue = new HttpSession();
		requestQueue.setCallback(this);
	}

	/**
	 * 把指定条件的数据在表中的发送标记值+1.
	 * @param db SQLite实例
	 * @param where 查询条件
	 */
	private void resetEventsFor(SQLiteDatabase db, String where) {
		if (DebugFlags.verbose) {
			Logger.log("doResetEventInDBGcd， 更新条件: " + where);
		}

		// Conditions shorter than three characters are ignored, so the UPDATE cannot run without a
		// WHERE clause.
		if (where == null || where.length() < 3) {
			return;
		}
			
		// Each failure raises the retry counter extra_int, puts the row back in sendState '1' and
		// records failtime, which keeps the row out of queries for 20 seconds.
		String sql = "UPDATE  EventTable2 set extra_int = extra_int + 1, sendState='1',failtime= " + System.currentTimeMillis() + where;
		db.execSQL(sql);
		if (DebugFlags.verbose) {
			Logger.log("doResetEventInDBGcd, 更新 sendState = 1 完成");
		}
	}

	/**
	 * 把指定条件的数据从表中删除.
	 * @param db SQLite实例
	 * @param where 查询条件
	 */
	private void deleteEventsFor(SQLiteDatabase db, String where) {
		if (DebugFlags.verbose) {
			Logger.log("doDeleteEventInDBGcd， 删除条件：" + where);
		}
		
		// The condition is appended as it is, so it has to start with a space and WHERE, as
		// onRequestComplete builds it.
		String sql = "DELETE FROM  EventTable2" + where;
		db.execSQL(sql);
		if (DebugFlags.verbose) {
			Logger.log("doDeleteEventInDBGcd, 删除 完成");
		}
	}

	/**
	 * 从数据库中查询数据.
	 * @param db SQLite 实例
	 */
	void queryEvents(SQLiteDatabase db) {
		if (db == null) {
			return;
		}

		if (DebugFlags.verbose) {
			Logger.log("doQueryEventInDBThread callback");
		}
		
		// isOutput is computed before queryCount is incremented, so runs 0, 10, 20 and so on trim
		// the backlog, and runs 0, 5, 10 and so on purge rows retried more than 16 times.
		boolean isOutput = queryCount % 10 == 0;

		if (queryCount % 5 == 0) {
			String delSql =  "Delete from EventTable2 WHERE extra_int > 16";
			db.execSQL(delSql);
			if (DebugFlags.verbose) {
				Logger.log("doQueryEventInDBGcd, 删除数据，delSql: " + delSql);
			}
		}

		int waitingCount = 0;
		// A row is ready when it is in sendState '1' and has either never failed or failed more
		// than 20 seconds ago; with now at 100000 and failtime at 75000, 25000 > 20000, so the row
		// qualifies.
		String where = " WHERE sendState='1' AND (failtime=0 OR " + System.currentTimeMillis() +  "-failtime>" + 20 + "*1000)";

		String sql = "SELECT count(*) FROM EventTable2" + where;

		CursorReader countReader = new CursorReader();
		Cursor cursor = db.rawQuery(sql, null);
		countReader.setCursor(cursor);
		boolean isNext = countReader.hasRow();
		if (isNext) {
			countReader.reset();
			waitingCount = countReader.getIntAt(0, 0);
			if (DebugFlags.debugEnabled) {
				Logger.log("doQueryEventInDBGcd, 当前表中总可发送的数据: " + waitingCount);
			}
		}
		else {
			if (DebugFlags.verbose) {
				Logger.log("doQueryEventInDBGcd, 检查统计表当前可发送的数据总量失败: " + sql);
			}
		}

		countReader.close();

		queryCount++;

		// With 6500 ready rows, deleteCount is 500, and the 500 ready rows with the lowest level
		// and oldest date are removed; the recount that follows covers the whole table, not only
		// ready rows.
		if (isOutput && waitingCount > 6000) {
			int deleteCount = waitingCount - 6000;
			if (DebugFlags.verbose) {
				Logger.log("doQueryEventInDBGcd, 准备删除 " + deleteCount + " 条数据");
			}

			String whereStr = where + " ORDER  BY level ASC, date ASC LIMIT "+deleteCount+" OFFSET 0 ";
			String sqlStr = "SELECT id FROM EventTable2" + whereStr;
			String delSql = "Delete from EventTable2 WHERE ID in (" + sqlStr + ")";

			db.execSQL(delSql);
			if (DebugFlags.verbose) {
				Logger.log("doQueryEventInDBGcd, 删除数据，delSql: " + delSql);
			}

			CursorReader remainingReader = new CursorReader();
			remainingReader.setCursor(db.rawQuery("SELECT count(*) FROM EventTable2", null));
			isNext = remainingReader.hasRow();
			if (isNext) {
				remainingReader.reset();
				waitingCount = remainingReader.getIntAt(0, 0);
				remainingReader.close();
				if (DebugFlags.verbose) {
					Logger.log("doQueryEventInDBGcd, 删除后，剩余数: " + waitingCount);
				}
			}
			else {
				if (DebugFlags.verbose) {
					Logger.log("doQueryEventInDBGcd, 执行删除后查询语句失败: " + "SELECT count(*) FROM EventTable2");
				}
			}
		}

		if (waitingCount > 0) {
			if (isOutput && DebugFlags.verbose) {
				Logger.log("doQueryEventInDBGcd, 当前表中有数据: " + waitingCount);
			}
			
			// A batch favours the highest level, then the newest date, then the earliest failure,
			// and is capped at 200 rows.
			String selectSql="SELECT ID,key,value FROM EventTable2" + where + " ORDER  BY level DESC, date DESC, failtime ASC LIMIT 200  OFFSET 0 ";

			/**初始化读取类*/
			CursorReader rowReader = new CursorReader();
			/**执行sql语句*/
			rowReader.setCursor(db.rawQuery(selectSql, null));
			isNext = rowReader.hasRow();
			if (isNext) {
				/**移到开头*/
				rowReader.reset();

				List requestParams = new ArrayList();
				/**设置坐标为开始查询之前*/
				rowReader.reset();

				// Builds an SQL list such as " ( 4,7,9 ) "; the trailing comma is removed after
				// the loop.
				StringBuilder ids = new StringBuilder().append(" ( ");

				while (rowReader.hasRow()) {
					HashMap item = new HashMap();
					item.put("ID", rowReader.getInt("ID"));
					item.put("key", rowReader.getString("key"));
					item.put("value", rowReader.getString("value"));

					requestParams.add(item);
					
					ids.append(rowReader.getInt("ID")).append(",");

					rowReader.moveToNext();
				}

				rowReader.close();
			
				if (requestParams.size() > 0) {
					ids.deleteCharAt(ids.length() - 1);
					ids.append(" ) ");
					if (DebugFlags.verbose) {
						Logger.log("doQueryEventInDBGcd, 当前表中有数据: " + requestParams.size());
						Logger.log("doQueryEventInDBGcd, 更新条件：" + ids);
					}

					// sendState '2' falls outside the ready condition, so later polls do not
					// resend rows that are still being sent.
					String updateSql = "UPDATE EventTable2 set sendState='2' WHERE ID IN " + ids.toString();
					db.execSQL(updateSql);
					if (DebugFlags.verbose) {
						Logger.log("doQueryEventInDBGcd, 更新 sendState = 2 成功");
					}

					// For example, 250 ready rows minus a batch of 200 leaves 50, which sets
					// hasPendingEvents and can trigger another poll.
					waitingCount -= requestParams.size();

					requestQueue.submitData(requestParams);
				}
				else {
					if (DebugFlags.verbose) {
						Logger.log("doQueryEventInDBGcd, 当前表中没有符合条件的数据: ");
					}
				}

				if (DebugFlags.verbose) {
					Logger.log("doQueryEventInDBGcd, 第 " + queryCount + " 次执行查询完毕.");
				}

				if (waitingCount > 0) {
					hasPendingEvents = true;

					// A follow-up poll is posted after 10 ms only when the HTTP session is not
					// busy and the network is connected; otherwise hasPendingEvents lets
					// onRequestComplete restart polling later.
					if (!requestQueue.isBusy()) {
						if (dbSession.isNetworkConnected()) {
							handler.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									schedulePoll();
								}
							}, 10);
						}
						else if (DebugFlags.debugEnabled){
							Logger.log("网络未连接，放弃本次数据库轮循");
						}
					}
				}
				else {
					hasPendingEvents = false;
				}
			}
		}
	}

	// ------ implements RequestCallback

	@Override
	public void onRequestComplete(final HttpRequest request, final boolean isSuccess) {
		if (DebugFlags.verbose) {
			Logger.log("requestComplete, [Request-" + request.id + "-P" + request.getPriority() + "] 等待异步执行, success: " + isSuccess);
		}

		if (dbSession != null) {
			dbSession.submit(new DbOrderCallback() {
				
				@Override
				public void runOnStore(DbOrder order, CursorReader reader) {
					;
				}
				
				@Override
				public void runOnDatabase(DbOrder order, SQLiteDatabase db) {
					// order.param carries the id string passed as request.getEventIds() at submit;
					// on failure, the request's failed ids replace it.
					String ids = (String)order.param;

					if (request != null && ids != null) {
						if (!isSuccess) {
							ids = request.getFailedIds();
						}

						// A trailing comma is trimmed, for example "3,5," becomes "3,5", so the IN
						// list stays valid.
						if (ids.endsWith(",")) {
							ids = ids.substring(0, ids.length()-1);
						}

						String where = " WHERE ID IN (" + ids + ")";
						if (!isSuccess) {
							resetEventsFor(db, where);
						}
						else {
							deleteEventsFor(db, where);
						}
					}	
					
					if (DebugFlags.verbose) {
						Logger.log("requestComplete, 是否需要轮询数据：" + (hasPendingEvents ? "YES" : "NO"));
					}

					// Because && binds tighter than ||, polling also restarts whenever no request
					// is running, even when hasPendingEvents is false.
					if (hasPendingEvents && !requestQueue.isBusy() || requestQueue.getRunningCount() == 0){
						if (DebugFlags.verbose) {
							Logger.log("requestComplete, httpSession不是很繁忙，仍然偿试轮询");
						}
						schedulePoll();
					}
				}
				
				@Override
				public void onDone(DbOrder order, boolean isSuccess) {
					;
				}
			}, request.getEventIds());
		}
	}

	// ------ implements EventQueue

	@Override
	public void setDbSession(DbSession dbSession) {
		this.dbSession = dbSession;
	}

	@Override
	public void schedulePoll() {
		// Polls are refused while HttpSession holds more than 16 queued requests, so reading from
		// the database waits for sending to catch up.
		boolean dbAllowed = requestQueue == null || requestQueue.getQueueSize() <= 16;
		if (dbAllowed) {
			lockWrite();
			queue.add(PollRequest.create());
			// The flags are copied under the lock so that only the caller that changes scheduled
			// from false to true posts pollTask.
			boolean executing = EventDbQueue.this.executing;
			boolean scheduled = EventDbQueue.this.scheduled;
			if (!executing && !scheduled) {
				EventDbQueue.this.scheduled = true;
			}
			unlockWrite();

			if (!executing && !scheduled) {
				handler.postDelayed(pollTask, 10);
			}
		}
	}

	@Override
	public void resumePoll() {
		// Acts only after a failed user id check, so pollTask calls checkUserId again.
		if (userIdRequested) {
			userIdRequested = false;
			schedulePoll();
		}
	}

	@Override
	public boolean isConnected() {
		// setDbSession must have been called before this; a null dbSession throws
		// NullPointerException.
		return dbSession.isNetworkConnected();
	}
}
