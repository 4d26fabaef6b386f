package com.dorvelia.mergematchnative.billing

/**
 * 计费相关错误。
 */
class BillingException(
    val errorCode: String,
    message: String
) : Exception(message)
