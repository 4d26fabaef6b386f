/*
 * Checks a Game Stats event from the bridge and turns it into the Play Games SDK's
 * PlayerGameEvent. validate is the gate: it checks the event name, the property count and then
 * each property in order. The first failure is returned as an INVALID_ARGUMENT PgsException.
 * toSdkEvent takes only the resulting ValidatedGameStatsEvent and copies its typed values into a
 * PlayerGameEvent.Builder.
 */
package com.dorvelia.mergematchnative.playgames

import com.google.android.gms.games.playergameevent.PlayerGameEvent
import com.dorvelia.mergematchnative.playgames.model.PgsGameStatsEvent
import com.dorvelia.mergematchnative.playgames.model.PgsGameStatsProperty
import java.util.Locale

/**
 * Validates and converts a Game Stats event into the SDK model, rejecting
 * malformed, duplicate or sensitive names and ambiguous property values.
 */
class PlayerGameEventMapper {
    /**
     * The event name is checked before the property count, so an event with a valid name and 21
     * properties fails on the count before any property is examined.
     */
    fun validate(event: PgsGameStatsEvent): Result<ValidatedGameStatsEvent> {
        if (!NAME_PATTERN.matches(event.eventName)) return invalid("Invalid Game Stats event name")
        if (isSensitiveName(event.eventName)) {
            return invalid("Sensitive Game Stats event name is not allowed")
        }
        if (event.properties.size > MAX_PROPERTIES) {
            return invalid("Game Stats event has too many properties")
        }

        val names = mutableSetOf<String>()
        // The return inside map exits validate itself, so the first bad property ends validation
        // and later properties are never checked.
        val validatedProperties = event.properties.map { property ->
            if (!NAME_PATTERN.matches(property.name)) {
                return invalid("Invalid Game Stats property name: ${property.name}")
            }
            // Duplicates are matched case-sensitively, so "Score" and "score" both pass, while the
            // sensitive-name check lowercases first.
            if (!names.add(property.name)) {
                return invalid("Duplicate Game Stats property: ${property.name}")
            }
            if (isSensitiveName(property.name)) {
                return invalid("Sensitive Game Stats property is not allowed: ${property.name}")
            }
            validateProperty(property).getOrElse { return Result.failure(it) }
        }
        return Result.success(ValidatedGameStatsEvent(event.eventName, validatedProperties))
    }

    /**
     * Each branch passes the value with its own static type, which selects the matching
     * addProperty overload for long, double, String or boolean.
     */
    fun toSdkEvent(event: ValidatedGameStatsEvent): PlayerGameEvent {
        val builder = PlayerGameEvent.Builder(event.eventName)
        event.properties.forEach { property ->
            when (property) {
                is ValidatedGameStatsProperty.LongValue ->
                    builder.addProperty(property.name, property.value)
                is ValidatedGameStatsProperty.DoubleValue ->
                    builder.addProperty(property.name, property.value)
                is ValidatedGameStatsProperty.StringValue ->
                    builder.addProperty(property.name, property.value)
                is ValidatedGameStatsProperty.BooleanValue ->
                    builder.addProperty(property.name, property.value)
            }
        }
        return builder.build()
    }

    private fun validateProperty(property: PgsGameStatsProperty): Result<ValidatedGameStatsProperty> {
        // Exactly one of the four value fields must be set, whatever valueType says. A property
        // with valueType LONG but only doubleValue set passes this count and then fails in the
        // LONG branch.
        val populatedValueCount = listOf(
            property.longValue, property.doubleValue, property.stringValue, property.boolValue
        ).count { it != null }
        if (populatedValueCount != 1) {
            return invalid("Game Stats property must contain exactly one typed value: ${property.name}")
        }
        return when (property.valueType) {
            TYPE_LONG -> {
                val value = property.longValue
                if (value != null) {
                    Result.success(ValidatedGameStatsProperty.LongValue(property.name, value))
                } else {
                    invalid("Game Stats LONG property is missing its value: ${property.name}")
                }
            }
            TYPE_DOUBLE -> {
                val value = property.doubleValue
                if (value == null) {
                    invalid("Game Stats DOUBLE property is missing its value: ${property.name}")
                } else if (value.isFinite()) {
                    Result.success(ValidatedGameStatsProperty.DoubleValue(property.name, value))
                } else {
                    invalid("Game Stats DOUBLE property must be finite: ${property.name}")
                }
            }
            TYPE_STRING -> {
                val value = property.stringValue
                if (value != null) {
                    Result.success(ValidatedGameStatsProperty.StringValue(property.name, value))
                } else {
                    invalid("Game Stats STRING property is missing its value: ${property.name}")
                }
            }
            TYPE_BOOLEAN -> {
                val value = property.boolValue
                if (value != null) {
                    Result.success(ValidatedGameStatsProperty.BooleanValue(property.name, value))
                } else {
                    invalid("Game Stats BOOLEAN property is missing its value: ${property.name}")
                }
            }
            else -> invalid("Unsupported Game Stats property type: ${property.valueType}")
        }
    }

    private fun isSensitiveName(name: String): Boolean {
        val normalized = name.lowercase(Locale.ROOT)
        // This is a substring match, so names like "user_token_count" or "OAuthScore" are rejected
        // even when they hold no secret.
        return SENSITIVE_NAME_PARTS.any { normalized.contains(it) }
    }

    private fun <T> invalid(message: String): Result<T> {
        return Result.failure(PgsException(PgsErrorCode.INVALID_ARGUMENT, message))
    }

    companion object {
        private const val MAX_PROPERTIES = 20
        /**
         * Allows 1 to 50 ASCII letters, digits or underscores, and applies to both event and
         * property names.
         */
        private val NAME_PATTERN = Regex("^[A-Za-z0-9_]{1,50}$")
        private val SENSITIVE_NAME_PARTS = listOf(
            "auth_code", "authcode", "oauth", "token", "secret",
            "password", "credential", "player_id", "playerid"
        )
        /**
         * valueType is compared exactly, so a lowercase "long" falls to the unsupported-type
         * branch.
         */
        private const val TYPE_LONG = "LONG"
        private const val TYPE_DOUBLE = "DOUBLE"
        private const val TYPE_STRING = "STRING"
        private const val TYPE_BOOLEAN = "BOOLEAN"
    }
}
