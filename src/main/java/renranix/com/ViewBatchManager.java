package renranix.com;

import java.util.HashSet;

/**
 * The records the user marked for a batch
 */
public final class ViewBatchManager {
  private HashSet selected = new HashSet();

  public boolean isSelected(Long id) {
    return selected.contains(id);
  }

  public void setSelected(Long id, boolean isSelected) {
    if (isSelected) {
      selected.add(id);
    }
    else {
      selected.remove(id);
    }
  }
}
