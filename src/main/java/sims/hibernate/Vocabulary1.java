package sims.hibernate;

/**
 * The entries of the first vocabulary named in systemConst.xml
 */
public class Vocabulary1 extends Persistent {
}
