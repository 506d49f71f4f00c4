package org.enhydra.shark.api.client.wfbase;

import org.enhydra.shark.api.RootException;

/** STAND-IN for the workflow engine's (Shark) base exception, which cannot be had. */
public class BaseException extends RootException {
}
