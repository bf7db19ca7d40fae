package renranix.com;

/**
 * The person whose samples are viewed (null: all)
 */
public final class ViewSampleManager {
  private Long personId = null;

  public Long getPersonId() {
    return personId;
  }

  public void setPersonId(Long personId) {
    this.personId = personId;
  }
}
