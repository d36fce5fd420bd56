/*
 * Outcome code handed to both IRequestCallback methods; two values only.
 */
package com.garnelin.request.models;

public enum RequestCode {
    Success,
    Failed
}
