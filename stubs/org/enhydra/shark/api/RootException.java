package org.enhydra.shark.api;

/** STAND-IN for the workflow engine's (Shark) root exception, which cannot be had. */
public class RootException extends Exception {
}
