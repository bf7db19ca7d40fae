package sims.hibernate;

/**
 * A type of protocol file
 */
public class ProtocolType extends Persistent {
}
