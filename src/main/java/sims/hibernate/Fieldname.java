package sims.hibernate;

import java.util.Arrays;
import java.util.List;

/**
 * The ordered column names of a record
 */
public final class Fieldname {
  private static final List COLUMNS = Arrays.asList(new String[] {"visibleName", "owner", "ownerGroup",
          "st1", "st2", "it1", "ft1", "dt1", "vt1", "ivt1"});

  // Returns the position of the column, -1 when unknown
  public static int getRowNumber(String column) {
    return COLUMNS.indexOf(column);
  }
}
