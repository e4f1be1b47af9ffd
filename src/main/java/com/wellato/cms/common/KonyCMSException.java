package com.wellato.cms.common;

public class KonyCMSException extends Exception
{
  /**
   * Null unless the two-argument constructor set it.
   */
  private String errorCode;

  public KonyCMSException(String message)
  {
    super(message);
  }

  public KonyCMSException(String message, String errorCode)
  {
    super(message);
    this.errorCode = errorCode;
  }

  /**
   * Carries another exception, such as the one a failed init recorded, with its message.
   */
  public KonyCMSException(Exception cause)
  {
    // Takes the cause's message, so getMessage matches the recorded exception; a null cause throws
    // NullPointerException.
    super(cause.getMessage(), cause);
  }

  public String getErrorCode()
  {
    return errorCode;
  }
}
