/**
 * Pairs an integer code with a label string, both set by the constructor.
 */
class CodeLabel {
  public int code = 0;
  public String label;

  public CodeLabel(int code, String label) {
    this.code = code;
    this.label = label;
  }
}
