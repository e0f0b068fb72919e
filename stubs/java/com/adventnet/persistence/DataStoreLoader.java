/* Stand-in for the persistence layer's start-up: when the webapp starts, the in-memory store loads its schema, the initial data and the sd.data file. */
package com.adventnet.persistence;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class DataStoreLoader implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent event) {
        DataStore.tableName("AaaUser"); // the store's first use loads it
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
    }
}
