package sims.hibernate;

import renranix.com.Util;

/**
 * The metadata of a field of one level: the name is the field key (e.g. st1)
 */
public class TempMetaData extends Persistent {
  private String longName;
  private int colNumb;
  private int positionInFilter;

  public String getLongName() {
    return longName;
  }

  public void setLongName(String longName) {
    this.longName = longName;
  }

  public int getColNumb() {
    return colNumb;
  }

  public void setColNumb(int colNumb) {
    this.colNumb = colNumb;
  }

  public int getPositionInFilter() {
    return positionInFilter;
  }

  public void setPositionInFilter(int positionInFilter) {
    this.positionInFilter = positionInFilter;
  }

  // Returns the class of the vocabulary or identificy the field names, else null
  public Class getBaseClass() {
    String key = getVisibleName();
    try {
      if (VocabulName.getNameType(key) == 4) {
        return Class.forName(VocabulName.getClassNameVT(MyUtil.getIntegerValue(key.substring(2))));
      }
      if (VocabulName.getNameType(key) == 11) {
        return VocabulName.getIdentificyClass(MyUtil.getIntegerValue(key.substring(3)));
      }
    }
    catch (Exception ex) {
      Util.writeLog("getBaseClass", ex.getMessage(), key);
    }
    return null;
  }
}
