/*
 * Maps one user profile to a row of the user_info table and back. UserInfoEntity carries the
 * columns, and an index keeps user_id unique. The id column comes from BaseEntity and is bound by
 * the insert, update and delete adapters. fromUserInfoData writes the current time into updatedAt
 * on every conversion. toUserInfoData drops updatedAt and id, so a round trip through UserInfo
 * loses both.
 */
package com.fenritia.cloudsleep.database.user

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import com.fenritia.cloudsleep.profile.UserInfo
import model.BaseEntity

/**
 * 用户信息实体类 - 用于Room数据库存储
 */
@Entity(
    tableName = "user_info",
    indices = [Index(value = ["user_id"], unique = true)]
)
data class UserInfoEntity(
    @ColumnInfo("user_id")
    val userId: String,                 // 用户ID

    @ColumnInfo("user_name")
    val userName: String,               // 用户名

    @ColumnInfo("user_phone")
    val userPhone: String,              // 手机号

    @ColumnInfo("user_usage_duration")
    val userUsageDuration: Int,         // 使用时长

    @ColumnInfo("user_use_days")
    val userUseDays: Int,               // 使用天数

    @ColumnInfo("user_level")
    val userLevel: Int,                 // 用户等级

    @ColumnInfo("user_level_name")
    val userLevelName: String,          // 用户等级名

    @ColumnInfo("gender")
    val gender: Int,                    // 性别

    @ColumnInfo("birthday")
    val birthday: String,               // 生日

    @ColumnInfo("region")
    val region: String,                 // 地区

    @ColumnInfo("data_synced")
    val dataSynced: Boolean,            // 是否已同步

    @ColumnInfo("updated_at")
    val updatedAt: Long,                // 更新时间戳

) : BaseEntity() {

    /**
     * The factory takes no id, so a new entity gets whatever id BaseEntity gives it.
     */
    companion object {
        /**
         * 从 UserInfo 数据类创建实体
         */
        fun fromUserInfoData(data: UserInfo): UserInfoEntity {
            // updatedAt always comes from the clock at conversion time, never from data, so
            // converting the same UserInfo twice gives two different timestamps.
            val currentTime = System.currentTimeMillis()
            return UserInfoEntity(
                userId = data.userId,
                userName = data.userName,
                userPhone = data.userPhone,
                userUsageDuration = data.userUsageDuration,
                userUseDays = data.userUseDays,
                userLevel = data.userLevel,
                userLevelName = data.userLevelName,
                gender = data.gender,
                birthday = data.birthday,
                region = data.region,
                dataSynced = data.dataSynced,
                updatedAt = currentTime
            )
        }
    }

    /**
     * 转换为 UserInfo 数据类
     */
    fun toUserInfoData(): UserInfo {
        // id and updatedAt are not copied into UserInfo. Converting the result back with
        // fromUserInfoData gives a fresh timestamp and does not carry the old id.
        return UserInfo(
            userId = userId,
            userName = userName,
            userPhone = userPhone,
            userUsageDuration = userUsageDuration,
            userUseDays = userUseDays,
            userLevel = userLevel,
            userLevelName = userLevelName,
            gender = gender,
            birthday = birthday,
            region = region,
            dataSynced = dataSynced
        )
    }
}
