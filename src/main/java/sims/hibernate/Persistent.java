package sims.hibernate;

/**
 * Base of all persistent classes: the id and the name shown to the user
 */
public abstract class Persistent {
  private Long id;
  private String visibleName;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getVisibleName() {
    return visibleName;
  }

  public void setVisibleName(String visibleName) {
    this.visibleName = visibleName;
  }
}
