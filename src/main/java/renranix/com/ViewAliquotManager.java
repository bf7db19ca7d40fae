package renranix.com;

/**
 * The person and the sample whose aliquots are viewed (null: all)
 */
public final class ViewAliquotManager {
  private Long personId = null;
  private Long sampleId = null;

  public Long getPersonId() {
    return personId;
  }

  public Long getSampleId() {
    return sampleId;
  }

  public void setPersonAndSampleId(Long personId, Long sampleId) {
    this.personId = personId;
    this.sampleId = sampleId;
  }
}
