package unnamed;

/**
 * Takes plain text messages, with or without a log level.
 */
public interface MessageSink {

  /**
   * Writes a message.
   * @param message The message.
   */
  void log(String message);

  /**
   * Writes a message with a log level.
   * @param logLevel Priority/log level of the message.
   * @param message The message to log.
   */
  void log(int logLevel, String message);

  /**
   * Flushes pending content.
   */
  void flush();
}
