/* Stand-in for the v3 API framework: an API path read into its entity, id, parent navigation and trailing operation name. */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

public class URIParseResult {

    public Entity entity;
    public Long entityId;
    public NavigationInfo navigationInfo;
    public String firstTokenInPath;
    public String operation;
}
