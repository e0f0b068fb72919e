/* Stand-in for the v3 API framework: a field's value before and after a change. */
package com.calvodex.sdpod.v3api;

public class FieldDiff {

    private final String fieldName;
    private final Object oldValue;
    private final Object newValue;

    public FieldDiff(String fieldName, Object oldValue, Object newValue) {
        this.fieldName = fieldName;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
