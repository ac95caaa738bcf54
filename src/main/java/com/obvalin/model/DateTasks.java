package com.obvalin.model;

/**
 * The tasks of the days of a month, as the month calendar may be told of them.
 */
public class DateTasks {
}
