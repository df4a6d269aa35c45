package com.midador.codes;

/**
 * Has no members; only the implicit public constructor exists.
 */
public final class ResourceHolder {
}
