/*
 * Result of authenticate: opened, refused or bad URI, or interrupted.
 */
package com.connectsdk.service.samsung;

public enum TVReply {
    ALLOWED,
    DENIED,
    TIMEOUT
}
