package sims.hibernate;

/**
 * Access to a technology
 */
public class STechnologyAccess extends Persistent {
}
