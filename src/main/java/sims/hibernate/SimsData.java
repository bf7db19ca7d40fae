/*
 * Holds the owner, group and generic typed columns shared by records of every level, and turns a
 * chosen set of columns into strings for export. Callers pass column positions from Fieldname,
 * such as MetadataManager's index arrays, and getValue maps these to fields in the same order as
 * Fieldname's list.
 */
package sims.hibernate;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A record of one of the three levels: its owner and its generic fields
 */
public abstract class SimsData extends Persistent {
  private String owner;
  private String ownerGroup;
  /**
   * technology has no Fieldname position, so it is never exported. The unfiltered user queries
   * list only records where it is null.
   */
  private Long technology;
  private String st1;
  private String st2;
  private Integer it1;
  private Double ft1;
  private Date dt1;
  private Long vt1;
  private Long ivt1;

  public String getOwner() {
    return owner;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  public String getOwnerGroup() {
    return ownerGroup;
  }

  public void setOwnerGroup(String ownerGroup) {
    this.ownerGroup = ownerGroup;
  }

  public Long getTechnology() {
    return technology;
  }

  public void setTechnology(Long technology) {
    this.technology = technology;
  }

  public String getSt1() {
    return st1;
  }

  public void setSt1(String st1) {
    this.st1 = st1;
  }

  public String getSt2() {
    return st2;
  }

  public void setSt2(String st2) {
    this.st2 = st2;
  }

  public Integer getIt1() {
    return it1;
  }

  public void setIt1(Integer it1) {
    this.it1 = it1;
  }

  public Double getFt1() {
    return ft1;
  }

  public void setFt1(Double ft1) {
    this.ft1 = ft1;
  }

  public Date getDt1() {
    return dt1;
  }

  public void setDt1(Date dt1) {
    this.dt1 = dt1;
  }

  public Long getVt1() {
    return vt1;
  }

  public void setVt1(Long vt1) {
    this.vt1 = vt1;
  }

  public Long getIvt1() {
    return ivt1;
  }

  public void setIvt1(Long ivt1) {
    this.ivt1 = ivt1;
  }

  // Returns the value of the column at the given Fieldname row number
  private Object getValue(int row) {
    // The case numbers must stay in step with Fieldname's column order. Any other number, such as
    // the -1 of an unknown key, gives null.
    switch (row) {
      case 0: return getVisibleName();
      case 1: return owner;
      case 2: return ownerGroup;
      case 3: return st1;
      case 4: return st2;
      case 5: return it1;
      case 6: return ft1;
      case 7: return dt1;
      case 8: return vt1;
      case 9: return ivt1;
      default: return null;
    }
  }

  // Returns the values of the columns whose Fieldname row numbers are given; dates as yyyy-MM-dd
  public String[] getValueArrayForExport(byte[] indexes, int count) {
    String[] values = new String[count];
    // count must not exceed indexes.length. Example: indexes {0, 5} with it1 = 42 gives
    // {visibleName, "42"}, and a null column stays null in the array.
    for (int i = 0; i < count; i++) {
      Object value = getValue(indexes[i]);
      if (value instanceof Date) {
        values[i] = new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
      }
      else if (value != null) {
        values[i] = value.toString();
      }
    }
    return values;
  }
}
