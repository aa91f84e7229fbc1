package ch.zalvorio.util;

/**
 * An error as a code and a message.
 */
public class DefaultError {
  public final String code;
  public final String message;

  public DefaultError(String code, String message) {
    this.code = code;
    this.message = message;
  }
}
