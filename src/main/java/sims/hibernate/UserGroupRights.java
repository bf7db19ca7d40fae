package sims.hibernate;

/**
 * The rights of a group's members on the records of the group
 */
public class UserGroupRights extends Persistent {
  private UserGroup userGroup;
  private int rights;

  public UserGroup getUserGroup() {
    return userGroup;
  }

  public void setUserGroup(UserGroup userGroup) {
    this.userGroup = userGroup;
  }

  public int getRights() {
    return rights;
  }

  public void setRights(int rights) {
    this.rights = rights;
  }
}
