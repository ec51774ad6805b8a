// Stand-in for the host's enrollment template model: the module sets the user and login too; the host's lookup reads the customer and template type.
package com.me.mdm.server.enrollment.api.model.enrollmenttemplate;

public class EnrollmentTemplateModel {

    private Long customerId;
    private int templateType;

    public void setUserId(Long userId) {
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
    }
}
