package renranix.com;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.query.Query;

import renranix.pri.WebappConfig;
import sims.hibernate.MetadataManager;
import sims.hibernate.Top;

/**
 * One user's session: the user's views, filter and queries of the records
 */
public final class UserHttpSess {
  private static MetadataManager metadataManager = null;

  private String userName;
  private ViewBatchManager viewBatchManager = new ViewBatchManager();
  private ViewSampleManager viewSampleManager = new ViewSampleManager();
  private ViewAliquotManager viewAliquotManager = new ViewAliquotManager();
  private FilterObject filterObject;

  public UserHttpSess(String userName) {
    this.userName = userName;
    filterObject = new FilterObject(this, getMetadataManager());
  }

  // Loads the metadata shared by all sessions from the database
  public static void init() {
    metadataManager = new MetadataManager(WebappConfig.getSamplesSessionFactory());
  }

  public MetadataManager getMetadataManager() {
    return metadataManager;
  }

  public ViewBatchManager getViewBatchManager() {
    return viewBatchManager;
  }

  public ViewSampleManager getViewSampleManager() {
    return viewSampleManager;
  }

  public ViewAliquotManager getViewAliquotManager() {
    return viewAliquotManager;
  }

  public FilterObject getFilterObject() {
    return filterObject;
  }

  // Returns the top records, through the filter when it is set
  public List getAllPersons(int first) {
    String hql = (filterObject.isFilter() ? "select distinct myTop from Top as myTop" + filterObject.getPersonString(false)
            : "from Top as myTop where myTop.technology is null");
    return getList(hql + " order by myTop.id", null, null, first);
  }

  // Returns the middle records of the person (all when null), through the filter when it is set
  public List getAllSamples(Long personId, int first) {
    String hql = (filterObject.isFilter() ? "select distinct myMiddle from Middle as myMiddle" + filterObject.getSampleString(false)
            : "from Middle as myMiddle where myMiddle.technology is null");
    if (personId != null) {
      hql += " and myMiddle.parent.id = :personId";
    }
    return getList(hql + " order by myMiddle.id", personId, null, first);
  }

  // Returns the bottom records of the person and the sample (all when null), through the filter when it is set
  public List getAllAliquots(Long personId, Long sampleId, int first) {
    String hql = (filterObject.isFilter() ? "select distinct myBottom from Bottom as myBottom" + filterObject.getAliquotString(false)
            : "from Bottom as myBottom where myBottom.technology is null");
    if (personId != null) {
      hql += " and myBottom.parent.parent.id = :personId";
    }
    if (sampleId != null) {
      hql += " and myBottom.parent.id = :sampleId";
    }
    return getList(hql + " order by myBottom.id", personId, sampleId, first);
  }

  // Runs the query; first < 0: all rows, else one page from first
  private List getList(String hql, Long personId, Long sampleId, int first) {
    Session session = WebappConfig.getSamplesSessionFactory().openSession();
    try {
      Query query = session.createQuery(hql);
      if (personId != null) {
        query.setParameter("personId", personId);
      }
      if (sampleId != null) {
        query.setParameter("sampleId", sampleId);
      }
      if (first >= 0) {
        query.setFirstResult(first);
        query.setMaxResults(WebappConfig.getViewLimit());
      }
      return query.list();
    }
    finally {
      session.close();
    }
  }

  // Returns 3000 for the owner, else the greatest rights of the user's groups named as the record's group, else 0
  public int getGrantedRights(Top top) {
    if (userName.equals(top.getOwner())) {
      return 3000;
    }
    Session session = WebappConfig.getSamplesSessionFactory().openSession();
    try {
      Integer rights = (Integer) session.createQuery("select max(r.rights) from UserGroupRights r, UserGroupMembership m"
              + " where m.user.visibleName = :user and m.userGroup = r.userGroup and r.userGroup.visibleName = :group")
              .setParameter("user", userName).setParameter("group", top.getOwnerGroup()).uniqueResult();
      return (rights != null ? rights.intValue() : 0);
    }
    finally {
      session.close();
    }
  }

  // Returns the ids and names of the entries of a vocabulary, as Object[] {Long, String}
  public List getAllIdAndNames(Class cl) {
    return getList("select id, visibleName from " + cl.getName() + " order by visibleName", null, null, -1);
  }
}
