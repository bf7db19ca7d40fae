package sims.hibernate;

/**
 * A task waiting to be done
 */
public class PendingTask extends Persistent {
}
