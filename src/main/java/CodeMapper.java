public final class CodeMapper {
  int index;
  int count;
  int limit;

  public CodeMapper() {
    // Only limit starts at -1; index and count stay 0.
    limit = -1;
  }

  // Maps 2 to 2, 3 to 0 and every other code to 3.
  public static int convertCode(int code) {
    return code != 2 ? (code == 3 ? 0 : 3) : 2;
  }
}
