package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.client.wfbase.BaseException;

/** STAND-IN for the workflow engine's (Shark) "connect failed" exception, which cannot be had. */
public class ConnectFailed extends BaseException {
}
