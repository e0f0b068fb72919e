/* Stand-in for the multi-helpdesk layer: the list type its lookups return. */
package com.calvodex.mdh;

import java.util.ArrayList;

public class CustomList<T> extends ArrayList<T> {
}
