package com.midador.languagematcher;

/**
 * Holds three single-byte header fields and an accompanying text value.
 */
class MessageHeader {
	byte typeCode;
	byte flags;
	byte priority;
	String text;
}
