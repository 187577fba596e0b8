package fr.allano.bboxapi.model;

/**
 * Kind of recommendation: programmes on now, or starting later today.
 */
public enum RecommendationType {
  TODAY("today"),
  NOW("now");

  private final String value;

  RecommendationType(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
