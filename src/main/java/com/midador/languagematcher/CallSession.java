package com.midador.languagematcher;

import java.util.ArrayList;
import java.util.LinkedList;

import org.webrtc.PeerConnectionFactory;

import com.midador.core.Countdown;

/**
 * Per-call data. Hangup replaces the whole object, so each call starts from these defaults. -1
 * marks times not yet set.
 */
class CallSession
{
	public CallSession() {
	    callTimer = new Countdown();
	}

	PeerConnectionFactory peerFactory;
	PeerConnectionClient localPeer;
	PeerConnectionClient remotePeer;

	LinkedList outgoingQueue;
	ArrayList pendingMessages;
	Countdown callTimer;
	String sessionHandle;
	String remoteGroupId;

	int sendMode;
	int timeoutSec = 1800;
	int statsId;
	int tempCount;
	boolean cancelPending;
	boolean active;
	boolean ready;

	boolean remoteReady;
	boolean reconnecting;
	boolean remoteSdpSet;
	boolean modernPath = true;
	long connectTime = -1;
	long talkTime = -1;
}
