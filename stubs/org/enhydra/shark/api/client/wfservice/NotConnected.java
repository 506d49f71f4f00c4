package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.client.wfbase.BaseException;

/** STAND-IN for the workflow engine's (Shark) "not connected" exception, which cannot be had. */
public class NotConnected extends BaseException {
}
