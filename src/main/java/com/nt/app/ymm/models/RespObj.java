package com.nt.app.ymm.models;

/**
 * Response envelope: a code, a message and a payload of type T.
 */
public class RespObj<T> {
    public String msg;
    public T data;
    public int code;
}
