/*
 * Groups an integer result, a response-package MessageModel, a SettingsModel and a
 * ProgramsScheduleModel into one response shape.
 */
package com.galrilio.egyptianseries2.models.response;

import com.galrilio.egyptianseries2.models.data.ProgramsScheduleModel;
import com.galrilio.egyptianseries2.models.data.SettingsModel;

public class GetAllResponseModel {

    private int result;
    private MessageModel message;
    private SettingsModel settings;
    private ProgramsScheduleModel programsSchedule;
}
