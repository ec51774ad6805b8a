// Stand-in for the host's enrollment template service: adds a template to the host's template list.
package com.me.mdm.server.enrollment.api.service.enrollmenttemplate;

import com.me.mdm.core.enrollment.EnrollmentTemplateHandler;
import com.me.mdm.server.enrollment.api.model.enrollmenttemplate.EnrollmentTemplateModel;

public class EnrollmentTemplateService {

    public void createEnrollmentTemplateService(EnrollmentTemplateModel model) {
        EnrollmentTemplateHandler.addTemplate(model);
    }
}
