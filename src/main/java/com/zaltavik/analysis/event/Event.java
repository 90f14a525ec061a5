package com.zaltavik.analysis.event;

public class Event {
    /**
     * Random id from createEvent, also written as the record's final field.
     */
    public String eventId;
    public String name;
    public long timestamp; // 保存時間
    public int retries;
    public String value;
    public int flag;
    public int level; // 事件級別 1低 2中 3高
}
