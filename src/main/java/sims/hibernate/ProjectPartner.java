package sims.hibernate;

/**
 * A partner of the project
 */
public class ProjectPartner extends Persistent {
}
