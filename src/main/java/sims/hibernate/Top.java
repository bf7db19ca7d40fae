package sims.hibernate;

/**
 * A record of the top level (a person)
 */
public class Top extends SimsData {
}
