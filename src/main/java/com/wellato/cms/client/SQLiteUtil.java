/*
 * Holds the one JDBC connection to the events database and runs its statements; open must come
 * first. open closes any earlier connection and creates CMSEvents if absent. Every method is
 * synchronized on the class, so the insert transaction cannot interleave with other reads or
 * updates. Rows are read oldest first by their autoincrement id.
 */
package com.wellato.cms.client;

import com.wellato.cms.common.KonyCMSException;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONObject;

/**
 * The events database: table CMSEvents in a SQLite file in the data folder. One row an event, its
 * JSON text, and a request ID that a failed send sets.
 */
class SQLiteUtil
{
  private static Connection connection;

  static synchronized void open(File dataDir) throws SQLException
  {
    if(connection != null)
    {
      connection.close();
    }
    // A later init reopens the same cms.db, so stored events outlive the connection.
    connection = DriverManager.getConnection("jdbc:sqlite:" + new File(dataDir, "cms.db").getPath());
    Statement statement = connection.createStatement();
    try
    {
      statement.executeUpdate("CREATE TABLE IF NOT EXISTS CMSEvents (id INTEGER PRIMARY KEY AUTOINCREMENT,"
          + " event TEXT NOT NULL, requestID TEXT)");
    }
    finally
    {
      statement.close();
    }
  }

  static synchronized long getRecordInCMSTable(String table)
  {
    try
    {
      // The table name is spliced into the SQL; a failure is logged and reads as 0.
      return count("SELECT COUNT(*) FROM " + table);
    }
    catch(Exception e)
    {
      KonyLogger.getSharedInstance().logException("Counting the rows of " + table + " failed", e);
      return 0;
    }
  }

  static synchronized int getCountOfEventsWithRequestID() throws KonyCMSException
  {
    try
    {
      return (int)count("SELECT COUNT(*) FROM CMSEvents WHERE requestID IS NOT NULL");
    }
    catch(Exception e)
    {
      throw new KonyCMSException(e);
    }
  }

  private static long count(String sql) throws SQLException
  {
    Statement statement = connection.createStatement();
    try
    {
      ResultSet resultSet = statement.executeQuery(sql);
      // COUNT(*) always yields exactly one row, so the result of next() needs no check.
      resultSet.next();
      return resultSet.getLong(1);
    }
    finally
    {
      statement.close();
    }
  }

  /**
   * Writes all events in one transaction, so either all of them are stored or none.
   */
  static synchronized void executeInsert(String table, Vector<Hashtable> events) throws KonyCMSException
  {
    try
    {
      // With auto-commit off, every row joins one transaction; an empty vector commits nothing.
      connection.setAutoCommit(false);
      PreparedStatement statement = connection.prepareStatement("INSERT INTO " + table + " (event) VALUES (?)");
      try
      {
        for(Hashtable event : events)
        {
          statement.setString(1, new JSONObject(event).toString());
          statement.executeUpdate();
        }
        connection.commit();
      }
      finally
      {
        statement.close();
      }
    }
    catch(Exception e)
    {
      try
      {
        // Rollback drops rows already inserted; a failing rollback is only logged, so the original
        // error is the one thrown.
        connection.rollback();
      }
      catch(Exception rollbackException)
      {
        KonyLogger.getSharedInstance().logException("Rollback failed", rollbackException);
      }
      throw new KonyCMSException(e);
    }
    finally
    {
      try
      {
        // Restored on every path so that later single-statement updates commit on their own.
        connection.setAutoCommit(true);
      }
      catch(SQLException e)
      {
        KonyLogger.getSharedInstance().logException("Restoring auto-commit failed", e);
      }
    }
  }

  /**
   * The count oldest events, or all of them for -1.
   */
  static synchronized Vector<Hashtable> getOldestEvents(int count) throws SQLException
  {
    Vector<Hashtable> events = new Vector<Hashtable>();
    PreparedStatement statement = connection.prepareStatement("SELECT event FROM CMSEvents ORDER BY id LIMIT ?");
    try
    {
      // In SQLite a negative LIMIT means no limit, which is how -1 returns every row; a count of 3
      // over ids 4 to 9 yields ids 4, 5 and 6.
      statement.setInt(1, count);
      ResultSet resultSet = statement.executeQuery();
      while(resultSet.next())
      {
        // Each stored JSON text is turned back into a Hashtable, so callers get maps like the ones
        // inserted.
        events.addElement(new Hashtable<String, Object>(new JSONObject(resultSet.getString(1)).toMap()));
      }
    }
    finally
    {
      statement.close();
    }
    return events;
  }

  static synchronized void executeUpdate(String sql, Object... values) throws SQLException
  {
    PreparedStatement statement = connection.prepareStatement(sql);
    try
    {
      for(int i = 0; i < values.length; i++)
      {
        // Placeholders are bound 1-based in argument order, so values must follow the order of ?
        // in sql, e.g. a requestID before a LIMIT count.
        statement.setObject(i + 1, values[i]);
      }
      statement.executeUpdate();
    }
    finally
    {
      statement.close();
    }
  }
}
