public final class CodeMapper {
  int tileX;
  int tileY;
  int kind;

  public CodeMapper() {
    // Only kind starts at -1; tileX and tileY stay 0.
    kind = -1;
  }

  // Maps 2 to 2, 3 to 0 and every other code to 3.
  public static int convertCode(int code) {
    return code != 2 ? (code == 3 ? 0 : 3) : 2;
  }
}
