/*
 * Declaration order is the severity order; DefaultLogger compares the ordinals.
 */
package com.dynatrace.openkit.api;

/**
 * Log levels, from the most to the least severe. A logger set to a level writes that level and
 * every more severe one.
 */
public enum LogLevel {
    ERROR,
    WARN,
    INFO,
    DEBUG
}
