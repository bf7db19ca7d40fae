package sims.hibernate;

/**
 * A relation between records
 */
public class Relation extends Persistent {
}
