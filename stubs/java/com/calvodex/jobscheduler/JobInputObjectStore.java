/* Stand-in for the job scheduler service: objects handed to a job beside its JSON input, by name. */
package com.calvodex.jobscheduler;

import java.util.HashMap;

public class JobInputObjectStore extends HashMap<String, Object> {
}
