package sims.hibernate;

/**
 * A type of relation
 */
public class RelationType extends Persistent {
}
