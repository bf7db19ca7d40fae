package sims.hibernate;

/**
 * A technology of records
 */
public class STechnology extends Persistent {
}
