package sims.hibernate;

/**
 * A group of users; the name is the group name
 */
public class UserGroup extends Persistent {
}
