package fr.allano.bboxapi.model;

/**
 * Detail level of the programmes the EPG API answers with (query parameter mode).
 */
public enum ViewMode {
  SIMPLE("simple"),
  /** Also the cast and the other airings. */
  FULL("full");

  private final String value;

  ViewMode(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
