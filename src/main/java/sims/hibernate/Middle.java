package sims.hibernate;

/**
 * A record of the middle level (a sample) of a top record
 */
public class Middle extends SimsData {
  private Top parent;

  public Top getParent() {
    return parent;
  }

  public void setParent(Top parent) {
    this.parent = parent;
  }
}
