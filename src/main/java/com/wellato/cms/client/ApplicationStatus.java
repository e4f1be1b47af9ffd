package com.wellato.cms.client;

import java.util.List;
import java.util.Vector;

/**
 * The app reports here that it went to the background or came back; every listener is told.
 */
public class ApplicationStatus
{
  public interface Listener
  {
    void onBecameForeground();

    void onBecameBackground();
  }

  List<Listener> listeners = new Vector<Listener>();

  /**
   * Package-private, so apps can report state changes but cannot add listeners.
   */
  void addListener(Listener listener)
  {
    listeners.add(listener);
  }

  /**
   * Listeners run in the order they were added, on the calling thread.
   */
  public void wentToBackground()
  {
    for(Listener listener : listeners)
    {
      listener.onBecameBackground();
    }
  }

  public void cameToForeground()
  {
    for(Listener listener : listeners)
    {
      listener.onBecameForeground();
    }
  }
}
