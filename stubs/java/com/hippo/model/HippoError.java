/*
 * Stand-in for the chat SDK's error (see HippoConfig).
 */
package com.hippo.model;

public class HippoError {
}
