package sims.hibernate;

/**
 * A user; the name is the login
 */
public class User extends Persistent {
}
