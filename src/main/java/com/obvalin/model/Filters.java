package com.obvalin.model;

/**
 * The task list filters that the agent has chosen.
 */
public class Filters {
}
