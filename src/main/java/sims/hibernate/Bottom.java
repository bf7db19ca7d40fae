package sims.hibernate;

/**
 * A record of the bottom level (an aliquot) of a middle record
 */
public class Bottom extends SimsData {
  private Middle parent;

  public Middle getParent() {
    return parent;
  }

  public void setParent(Middle parent) {
    this.parent = parent;
  }
}
