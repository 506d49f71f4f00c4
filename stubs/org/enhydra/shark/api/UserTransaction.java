package org.enhydra.shark.api;

/** STAND-IN for the workflow engine's (Shark) user transaction, which cannot be had: a marker only. */
public interface UserTransaction {
}
