/*
 * Labels for request kinds: authentication modes, payload formats and HTTP verbs; no behaviour is
 * attached here.
 */
package jp.ac.lanrodor.spirit.util;

public enum REQUEST_TYPE {
    BASIC,
    SSLBASIC,
    ADFS,
    SSLADFS,
    POST_MESSAGE,
    SEND_REQUEST,
    GET_REQUEST,
    JSON_GET,
    IMAGE_GET,
    MULTIPART_POST,
    JSON_POST,
    GET,
    POST,
    DELETE,
    PUT
}
