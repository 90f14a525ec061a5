/*
 * Three event priorities, from low to high, in declaration order.
 */
package com.zaltavik.analysis.event;

public enum EventLevel {
    ALYEventLevel_Low_Prority,
    ALYEventLevel_Mid_Prority,
    ALYEventLevel_High_Prority
}
