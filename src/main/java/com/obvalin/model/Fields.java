package com.obvalin.model;

/**
 * The details of a task beyond its address and time, such as its custom fields.
 */
public class Fields {
}
