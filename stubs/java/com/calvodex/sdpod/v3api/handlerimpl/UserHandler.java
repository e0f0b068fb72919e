/* Stand-in for the v3 API framework: the handler of the user entity (its select query and search criteria come from EntityHandler). */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.handler.EntityHandler;

public class UserHandler extends EntityHandler {
}
