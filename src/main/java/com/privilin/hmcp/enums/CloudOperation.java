/*
 * The two directions of a file transfer that OnCloudOperationListener reports.
 */
package com.privilin.hmcp.enums;

public enum CloudOperation {
    UPLOAD,
    DOWNLOAD
}
