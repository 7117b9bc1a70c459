package de.ei.eas2.threads.tt;

/**
 * Gives TTHandler (package de.ei.eas2.threads) the JSON of an event, since TTEvent.asJSON() is protected.
 */
public final class TTEventJson
{
  private TTEventJson()
  {
  }

  public static String json(TTEvent event)
  {
    return event.asJSON();
  }
}
