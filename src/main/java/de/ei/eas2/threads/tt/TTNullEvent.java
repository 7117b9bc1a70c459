package de.ei.eas2.threads.tt;

/**
 * Handed out by TTEventFactory when no TT handler runs: suppressed, so TTHandler never posts it.
 */
class TTNullEvent extends TTEvent
{
  private static final long serialVersionUID = 1L;

  TTNullEvent()
  {
    super();

    suppress();

    prepareJSON(); // at end of most specialized constructor
  }

}
