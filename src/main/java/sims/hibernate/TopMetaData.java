package sims.hibernate;

/**
 * The metadata of a field of the top level
 */
public class TopMetaData extends TempMetaData {
}
