/*
 * An empty subclass whose state and behaviour all come from EntityBeanObject.
 */
package com.calvodex.sdpod.v3api.bean;

/** The bean of the zia_training_job entity: the training job of a prediction (a ZIA_TrainingJob row). */
public class TrainingJob extends EntityBeanObject {

    public TrainingJob() {
    }
}
