/*
 * Groups four string fields: name, not_id, hour and day.
 */
package com.galrilio.egyptianseries2.models.data;

public class ProgramsScheduleModel {

    private String name;
    private String not_id;
    private String hour;
    private String day;

}
