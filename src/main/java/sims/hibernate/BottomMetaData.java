package sims.hibernate;

/**
 * The metadata of a field of the bottom level
 */
public class BottomMetaData extends TempMetaData {
}
