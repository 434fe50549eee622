package com.dradedor.cofidoc.utils;

/**
 * Action of an OBJECTS_TO_PUSH entry; stored and sent by its name.
 */
public enum CRUDenum {
    ADD,
    UPDATE,
    DELETE
}
