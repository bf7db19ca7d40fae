package sims.hibernate;

/**
 * The metadata of a field of the middle level
 */
public class MiddleMetaData extends TempMetaData {
}
