// Stand-in for the host's enrollment template model: the fields the module sets.
package com.me.mdm.server.enrollment.api.model.enrollmenttemplate;

public class EnrollmentTemplateModel {

    private Long userId;
    private Long customerId;
    private int templateType;
    private Long logInId;

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    public int getTemplateType() {
        return templateType;
    }

    public void setTemplateType(int templateType) {
        this.templateType = templateType;
    }

    public void setLogInId(Long logInId) {
        this.logInId = logInId;
    }
}
