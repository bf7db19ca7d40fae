package sims.hibernate;

/**
 * The version of the database
 */
public class VersionNumber extends Persistent {
}
