// Stand-in for the host's enrollment templates: the templates created while the host runs, numbered in order.
package com.me.mdm.core.enrollment;

import com.me.mdm.server.enrollment.api.model.enrollmenttemplate.EnrollmentTemplateModel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

public final class EnrollmentTemplateHandler {

    private static final List<EnrollmentTemplateModel> TEMPLATES = new CopyOnWriteArrayList<>();

    private EnrollmentTemplateHandler() {
    }

    public static void addTemplate(EnrollmentTemplateModel model) {
        TEMPLATES.add(model);
    }

    // The ids (list index + 1) of the customer's templates of that type.
    public static JSONArray getTemplateIdsForTemplateType(int templateType, Long userId, Long customerId) {
        JSONArray ids = new JSONArray();
        for (int i = 0; i < TEMPLATES.size(); i++) {
            EnrollmentTemplateModel model = TEMPLATES.get(i);
            if (model.getTemplateType() == templateType && customerId.equals(model.getCustomerId())) {
                ids.put(i + 1L);
            }
        }
        return ids;
    }
}
