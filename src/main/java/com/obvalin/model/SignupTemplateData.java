package com.obvalin.model;

/**
 * The sign-up template: its class name is the key under which the profile hands the template's
 * name to the verification screen.
 */
public class SignupTemplateData {
}
