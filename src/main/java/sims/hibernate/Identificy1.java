package sims.hibernate;

/**
 * The entries of the first identificy named in systemConst.xml
 */
public class Identificy1 extends Persistent {
}
