/*
 * Keeps small items that must survive restarts in one serialized Hashtable file, cms-items.ser, in
 * the data folder. The constructor loads the file if present and lets read errors propagate. Each
 * change rewrites the whole file under the object's lock.
 */
package com.wellato.cms.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

/**
 * Stored items, kept as one serialized Hashtable in the data folder and rewritten on each change.
 */
class StorageManager
{
  private final File file;

  private Hashtable<String, Object> items = new Hashtable<String, Object>();

  @SuppressWarnings("unchecked")
  StorageManager(File dataDir) throws IOException, ClassNotFoundException
  {
    file = new File(dataDir, "cms-items.ser");
    if(file.exists())
    {
      ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
      try
      {
        items = (Hashtable<String, Object>)in.readObject();
      }
      finally
      {
        in.close();
      }
    }
  }

  synchronized Object getItem(String key)
  {
    return items.get(key);
  }

  synchronized void storeItem(String key, Object value)
  {
    // Hashtable rejects a null value, so storing null throws; removeItem is the way to drop a key.
    items.put(key, value);
    save();
  }

  synchronized void removeItem(String key)
  {
    // Removing an absent key skips the rewrite.
    if(items.remove(key) != null)
    {
      save();
    }
  }

  private void save()
  {
    try
    {
      ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
      try
      {
        out.writeObject(items);
      }
      finally
      {
        out.close();
      }
    }
    catch(IOException e)
    {
      // A failed write is only logged while memory keeps the change, so the change is lost at the
      // next load; values that are not Serializable fail this way too.
      KonyLogger.getSharedInstance().logException("Storing items failed", e);
    }
  }
}
