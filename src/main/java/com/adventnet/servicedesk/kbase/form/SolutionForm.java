/*
 * Carries the fields of one solution that access decisions need: its id, approval status id, last
 * modifier, public flag and user-group flag. SolutionUtil.getSolutionDetails fills it from the
 * Solution and SolutionInfo rows. The values are kept only as plain bean properties.
 */
package com.adventnet.servicedesk.kbase.form;

import org.apache.struts.action.ActionForm;

/** The form bean of a knowledge-base solution: who may see, approve or edit it reads these. */
public class SolutionForm extends ActionForm {

    private Long solutionID;
    private Long approvalStatusID;
    private Long lastModifiedBy;
    private boolean isPublic;
    private boolean hasSolutionHaveUG;

    public Long getSolutionID() {
        return solutionID;
    }

    public void setSolutionID(Long solutionID) {
        this.solutionID = solutionID;
    }

    public Long getApprovalStatusID() {
        return approvalStatusID;
    }

    public void setApprovalStatusID(Long approvalStatusID) {
        this.approvalStatusID = approvalStatusID;
    }

    public Long getLastModifiedBy() {
        return lastModifiedBy;
    }

    public void setLastModifiedBy(Long lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }

    /**
     * Under JavaBeans naming, getIsPublic and setIsPublic expose a property called isPublic rather
     * than public.
     */
    public boolean getIsPublic() {
        return isPublic;
    }

    public void setIsPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    /** Whether the solution is limited to user groups (SolutionUGMapping rows). */
    public boolean getHasSolutionHaveUG() {
        return hasSolutionHaveUG;
    }

    public void setHasSolutionHaveUG(boolean hasSolutionHaveUG) {
        this.hasSolutionHaveUG = hasSolutionHaveUG;
    }
}
