package gg.valsatra.tickwait;

/** Host and plan labels as typed in chat or the console. */
final class Labels {

  private Labels() {}

  /**
   * One plain line for chat and the uploaded report: colour codes and control characters go,
   * runs of whitespace become one space, and the ends are trimmed. Null gives "".
   */
  static String clean(String raw) {
    if (raw == null) {
      return "";
    }
    return raw.replaceAll("§.?", "")
        .replaceAll("\\s+", " ")
        .replaceAll("\\p{Cc}", "")
        .trim();
  }
}
