package sims.hibernate;

/**
 * A type of data file
 */
public class DataType extends Persistent {
}
