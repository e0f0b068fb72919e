/* Stand-in for the task engine: what a project task class implements; the engine makes one with its no-argument constructor and calls executeTask with the task's input. */
package com.adventnet.taskengine;

import java.util.Map;

public interface Task {

    void executeTask(Map<?, ?> taskInput) throws Exception;
}
