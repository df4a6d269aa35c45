/*
 * Key and value of one optional media constraint, copied by createConnection into a
 * MediaConstraints.KeyValuePair.
 */
package com.midador.languagematcher;

class ConstraintPair {
    String key;
    String value;
}
