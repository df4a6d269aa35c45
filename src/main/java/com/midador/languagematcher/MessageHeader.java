/*
 * Plain holder for a byte type code, a byte sequence number and count, and a text.
 */
package com.midador.languagematcher;

class MessageHeader {
	byte typeCode;
	byte seqNo;
	byte seqCount;
	String text;
}
