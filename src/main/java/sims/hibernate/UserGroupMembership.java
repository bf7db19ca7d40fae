/*
 * Links one user to one user group. Rights lookups join it with the group's rights to find what a
 * member may do.
 */
package sims.hibernate;

/**
 * A user's membership of a group
 */
public class UserGroupMembership extends Persistent {
  private User user;
  private UserGroup userGroup;

  public User getUser() {
    return user;
  }

  public void setUser(User user) {
    this.user = user;
  }

  public UserGroup getUserGroup() {
    return userGroup;
  }

  public void setUserGroup(UserGroup userGroup) {
    this.userGroup = userGroup;
  }
}
