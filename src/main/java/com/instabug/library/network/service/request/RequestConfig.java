package com.instabug.library.network.service.request;

/**
 * The settings of one request, carried in a RequestBundle. No member of it is read yet.
 */
public class RequestConfig {
}
