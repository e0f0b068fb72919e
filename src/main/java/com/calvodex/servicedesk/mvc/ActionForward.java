package com.calvodex.servicedesk.mvc;

import org.json.JSONObject;

/** What a plugin handler's action answers: a JSON object the caller hands on. */
public class ActionForward extends JSONObject {
}
