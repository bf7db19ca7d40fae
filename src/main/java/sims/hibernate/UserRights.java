package sims.hibernate;

/**
 * Rights of a user
 */
public class UserRights extends Persistent {
}
