package com.calvodex.servicedesk.release.handler;

import com.calvodex.sdpod.v3api.handlerimpl.ReleaseHandler;

/** The base of the release API handlers: the release handler's authorization and the engine's hooks. */
public class ReleaseBaseHandler extends ReleaseHandler {
}
