/*
 * Turns a raw response string into a typed result.
 */
package com.dalsaria.update.parser;

public interface ResponseParser<T> {
    T parse(String response);
}
