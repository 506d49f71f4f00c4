package org.enhydra.shark.api;

/** STAND-IN for the workflow engine's (Shark) transaction, which cannot be had: a marker only. */
public interface SharkTransaction {
}
