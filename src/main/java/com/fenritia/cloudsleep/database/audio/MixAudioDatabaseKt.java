package com.fenritia.cloudsleep.database.audio;

/** 混声数据库使用的内部用户标识。 */
public final class MixAudioDatabaseKt {

    /** 官方内容的 owner，使用空字符串占位。 */
    public static final String OFFICIAL_OWNER_USER_ID = "";

    /** 游客模式使用的本地 owner 标识。 */
    public static final String GUEST_OWNER_USER_ID = "__guest__";
}
