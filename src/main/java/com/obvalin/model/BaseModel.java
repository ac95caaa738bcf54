package com.obvalin.model;

/**
 * An answer whose data the app does not read; only its success or failure counts.
 */
public class BaseModel {
}
