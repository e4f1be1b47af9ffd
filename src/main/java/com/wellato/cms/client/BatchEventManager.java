package com.wellato.cms.client;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads, deletes and tags the oldest stored events, a batch at a time.
 */
class BatchEventManager
{
  /**
   * Rows per batch. setBatchSize changes it within 1..eventBufferMaxCount.
   */
  static int batchSize = 50;

  /** The ID of the batch in flight; it stays until a send succeeds, so a resent batch keeps it. */
  static String requestID;

  /**
   * Picks the count rows with the lowest ids, so delete and tag act on the oldest events first.
   */
  private static final String OLDEST = " WHERE id IN (SELECT id FROM CMSEvents ORDER BY id LIMIT ?)";

  static int getBatchSize()
  {
    return batchSize;
  }

  static Vector<Hashtable> getAllEventsFromDB()
  {
    return getBatchEventsFromDB(-1);
  }

  static Vector<Hashtable> getBatchEventsFromDB(int count)
  {
    try
    {
      return SQLiteUtil.getOldestEvents(count);
    }
    catch(Exception e)
    {
      // A read failure gives an empty Vector, which callers cannot tell apart from an empty table.
      KonyLogger.getSharedInstance().logException("Reading events from DB failed", e);
      return new Vector<Hashtable>();
    }
  }

  static boolean deleteBatchEventsFromDB(int count)
  {
    return updateBatch("DELETE FROM CMSEvents" + OLDEST, count);
  }

  static boolean updateBatchWithRequestID(int count)
  {
    // requestID is bound first and count second, matching the order of the two placeholders.
    return updateBatch("UPDATE CMSEvents SET requestID = ?" + OLDEST, requestID, count);
  }

  /**
   * Returns false instead of throwing, so the network callbacks can still reset their flags.
   */
  private static boolean updateBatch(String sql, Object... values)
  {
    try
    {
      SQLiteUtil.executeUpdate(sql, values);
      return true;
    }
    catch(Exception e)
    {
      KonyLogger.getSharedInstance().logException("Updating events in DB failed", e);
      return false;
    }
  }
}
